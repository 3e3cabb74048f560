package com.dorveria.transduck.feature.preview.model.event

import com.dorveria.transduck.feature.preview.model.Sentence

/**
 * Posted when a sub-page of the sentence editor (colour, illustration) confirms its edits; the
 * text page of the same work takes over the sentences and colours.
 */
class SentenceUpdatedEvent(val wordDanceId: String,
                           val sentences: ArrayList<Sentence>,
                           val textColorStandard: String,
                           val textColorMajor: String?)
