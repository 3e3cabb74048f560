/*
 * Gives Gson the WordDance type to parse the opened-work argument.
 */
package com.dorveria.transduck.feature.preview.view.fragment

import com.google.gson.reflect.TypeToken
import com.dorveria.transduck.feature.dance.model.WordDance

class WordDanceTypeToken : TypeToken<WordDance>()
