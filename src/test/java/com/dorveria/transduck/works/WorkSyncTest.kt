package com.dorveria.transduck.works

import com.dorveria.transduck.AppTestCase
import com.dorveria.transduck.common.event.bus.RxBus
import com.dorveria.transduck.feature.account.signin.SignInParams
import com.dorveria.transduck.feature.dance.model.SaveWordDance
import com.dorveria.transduck.feature.dance.model.UpdateWordDance
import com.dorveria.transduck.feature.preview.event.WorkReference
import com.dorveria.transduck.feature.preview.sentence.Sentence
import com.dorveria.transduck.feature.wordDance.WordDanceRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * WordDanceSync's branches, started as the app starts them (a list's first show, a pull, the
 * WorkReference the preview posts after saving, the SignInParams the login posts).
 */
@RunWith(RobolectricTestRunner::class)
class WorkSyncTest : AppTestCase() {

    @Test
    fun theFirstSyncAfterSigningInSendsTheDevicesWorksAndBringsTheAccounts() {
        val works = Works()
        val (remote, local) = listOf("${works.mobile}-remote", "${works.mobile}-local")
        works.upload(Works.work(remote, "另一台手机上的一句"))
        startApp()
        // This work is saved before any account is signed in, so only the sync after sign-in can
        // send it to the backend.
        saveNewWork(local, "没登录时录的一句")

        works.signIn()
        // works.signIn() only sets the session; posting SignInParams is what starts the sync here.
        RxBus.post(SignInParams("arg_login_source_worddancelist_fragment"))

        val all = lists()[0]
        waitFor { all.summaries().containsAll(listOf("另一台手机上的一句", "没登录时录的一句")) }
        assertTrue(works.remote().keys.containsAll(listOf(remote, local)))
    }

    @Test
    fun anIncrementalSyncSendsLocalEditsAndBringsTheChangesMadeSince() {
        val works = Works()
        val (all, ids) = startWithWorks(works, "甲", "乙")
        val (a, b) = ids
        val c = "${works.mobile}-3"

        works.upload(Works.work(a, "另一台手机改的甲"), create = false)
        works.upload(Works.work(c, "另一台手机加的丙"))
        WordDanceRepository.update(activity, UpdateWordDance(b, plainText = "这台手机改的乙",
            sentenceList = listOf(Sentence(id = "${b}_0", text = "这台手机改的乙", start = 0, end = 3000))))
        RxBus.post(WorkReference(b))

        // The expected order is most recently updated first: b, edited here and sent during this
        // sync, then c, then a.
        waitFor { all.summaries() == listOf("这台手机改的乙", "另一台手机加的丙", "另一台手机改的甲") }
        assertEquals("这台手机改的乙", works.remote().getValue(b)["plain_text"].asString)
    }

    @Test
    fun aWorkDeletedOnAnotherDeviceLeavesTheDevice() {
        val works = Works()
        val (all, ids) = startWithWorks(works, "甲", "乙")
        val (a) = ids

        works.delete(a)
        pullToRefresh(all)

        waitFor { all.summaries() == listOf("乙") }
        assertNull(WordDanceRepository.findById(activity, a))
    }

    @Test
    fun aWorkDeletedOnThisDeviceIsDeletedOnTheBackendAtTheNextSync() {
        val works = Works()
        val (all, ids) = startWithWorks(works, "留下的一句", "同步过的一句")
        val (kept, synced) = ids
        val unsent = "${works.mobile}-3"
        saveNewWork(unsent, "还没上传的一句")

        WordDanceRepository.markDeleted(activity, synced) // as the swipe menu's delete does
        WordDanceRepository.markDeleted(activity, unsent)
        assertNotNull(WordDanceRepository.findById(activity, synced)) // kept until the backend has it
        assertNull(WordDanceRepository.findById(activity, unsent)) // never sent: gone at once
        RxBus.post(WorkReference(kept))

        // The synced work leaves the repository only after the backend has taken the deletion, so
        // this wait covers the round trip.
        waitFor { WordDanceRepository.findById(activity, synced) == null }
        assertEquals(setOf(kept), works.remote().keys)
        waitFor { all.summaries() == listOf("留下的一句") }
    }

    /** Saves a new work on the device as the preview saves one it opens for the first time. */
    private fun saveNewWork(id: String, text: String) {
        WordDanceRepository.createPrivate(activity, SaveWordDance(id, duration = 3000, plainText = text,
            audioUrl = "http://127.0.0.1:1/$id.m4a", sentenceList = listOf(Sentence(id = null, text = text, start = 0, end = 3000))))
    }

    @Test
    @Config(qualifiers = "ar")
    fun anIncrementalSyncWorksOnADeviceThatWritesArabicDigits() {
        val works = Works()
        val (all) = startWithWorks(works, "甲")
        works.upload(Works.work("${works.mobile}-2", "另一台手机加的乙"))
        pullToRefresh(all)
        waitFor { all.summaries() == listOf("另一台手机加的乙", "甲") }
    }
}
