package com.dorveria.transduck.feature.db

import android.content.Context
import com.dorveria.transduck.feature.db.model.WordDanceImage
import com.dorveria.transduck.feature.util.FormatUtils
import rx.Observable
import rx.schedulers.Schedulers

/**
 * Gives an illustration the id it is kept under (its own, or a new one); nothing is written here,
 * since illustrations are kept with the work's sentences (each range's first and last sentence).
 */
object WordDanceDbHelper {

    /**
     * Emits the image's id: its own, or a new one; "" when there is no image (callers drop that).
     */
    fun saveImage(context: Context, wordDanceId: String, image: WordDanceImage?): Observable<String> {
        // A null image emits ""; an image without its own id gets a new UUID, which is not stored
        // back on the image.
        return Observable.fromCallable { if (image == null) "" else image.id ?: FormatUtils.generateUuid() }
                .subscribeOn(Schedulers.io())
    }
}
