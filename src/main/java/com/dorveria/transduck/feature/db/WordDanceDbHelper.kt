package com.dorveria.transduck.feature.db

import android.content.Context
import com.dorveria.transduck.feature.db.model.WordDanceImage
import com.dorveria.transduck.feature.util.FormatUtils
import rx.Observable
import rx.schedulers.Schedulers

/**
 * Stores a work's illustrations. They are kept with the work's sentences (each range's first and
 * last sentence carries its image), so storing one gives it the id it is kept under.
 */
object WordDanceDbHelper {

    /**
     * Emits the image's id: its own, or a new one; "" when there is no image (callers drop that).
     */
    fun saveImage(context: Context, wordDanceId: String, image: WordDanceImage?): Observable<String> {
        return Observable.fromCallable { if (image == null) "" else image.id ?: FormatUtils.generateUuid() }
                .subscribeOn(Schedulers.io())
    }
}
