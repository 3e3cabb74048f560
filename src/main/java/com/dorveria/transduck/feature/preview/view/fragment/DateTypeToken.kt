/*
 * Gives Gson the Date type to parse the creation-time argument.
 */
package com.dorveria.transduck.feature.preview.view.fragment

import com.google.gson.reflect.TypeToken

import java.util.Date

class DateTypeToken : TypeToken<Date>()
