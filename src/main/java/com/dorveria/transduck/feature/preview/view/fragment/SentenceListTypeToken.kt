/*
 * Carries the generic ArrayList<Sentence> type so Gson can rebuild the serialized sentence list
 * argument.
 */
package com.dorveria.transduck.feature.preview.view.fragment

import com.google.gson.reflect.TypeToken
import com.dorveria.transduck.feature.preview.sentence.Sentence

import java.util.ArrayList

class SentenceListTypeToken : TypeToken<ArrayList<Sentence>>()
