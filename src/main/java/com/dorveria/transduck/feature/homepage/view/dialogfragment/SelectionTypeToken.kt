/*
 * Captures the ShareItem type so Gson can parse JSON into that model.
 */
package com.dorveria.transduck.feature.homepage.view.dialogfragment

import com.google.gson.reflect.TypeToken
import com.dorveria.transduck.api.model.ShareItem

class SelectionTypeToken internal constructor() : TypeToken<ShareItem>()
