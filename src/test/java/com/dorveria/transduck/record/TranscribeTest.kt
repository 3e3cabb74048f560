package com.dorveria.transduck.record

import com.dorveria.stubs.MediaStandIn
import com.dorveria.stubs.StandIns
import com.dorveria.stubs.XunfeiStub
import com.dorveria.transduck.AppTestCase
import com.dorveria.transduck.feature.audio.view.fragment.AudioRecordFragment
import com.dorveria.transduck.feature.preview.view.fragment.PreviewFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Transcription of a recording (AudioTranscriber against the Xunfei stand-in): the order polled
 * until done, and the ends that open no preview.
 */
@RunWith(RobolectricTestRunner::class)
class TranscribeTest : AppTestCase() {

    @Before
    fun devices() = MediaStandIn.install()

    @After
    fun service() {
        StandIns.xunfei.processingMs = 0
        StandIns.xunfei.accessKeySecret = XunfeiStub.APP_ACCESS_KEY_SECRET
    }

    @Test
    fun aPendingOrderIsAskedAgainUntilDone() {
        // A 2500 ms processing time makes the order still pending when the app first asks, so the
        // app must ask again rather than give up.
        StandIns.xunfei.processingMs = 2500
        val dialogs = recordAndComplete(Sound(200, 500))
        waitFor(20_000) { dialogs.hints.lastOrNull() == "正在努力识别文字，\n请稍后……" }
        // The test waits a further second after the waiting hint appears. A closed count still at
        // 0 then shows that a pending answer keeps the dialog open.
        idle(1000)
        assertEquals("still waiting for the order", 0, dialogs.closed)
        waitFor(20_000) { topFragment() is PreviewFragment }
        // The single voiced part of Sound(200, 500) comes back as one sentence.
        assertEquals(listOf("第1段声音"), previewSentences().map { it.first })
    }

    @Test
    fun aRefusedUploadClosesTheDialogAndStaysOnTheRecorder() {
        StandIns.xunfei.accessKeySecret = "another secret"
        val dialogs = recordAndComplete(Sound(200, 500))
        waitFor(20_000) { dialogs.closed == 1 }
        // the refusal is shown (Qiniu's upload, alongside, may show its progress after it)
        assertTrue(dialogs.hints.toString(), "100003 签名校验失败" in dialogs.hints)
        assertTrue(topFragment() is AudioRecordFragment)
    }

    @Test
    fun aSilentRecordingGivesNoTranscriptAndNoPreview() {
        val dialogs = recordAndComplete(Sound(1500))
        waitFor(20_000) { dialogs.closed == 1 }
        assertEquals("订单失败 静音文件", dialogs.hints.last())
        assertEquals(emptyList<LongRange>(), StandIns.xunfei.uploads().last())
        assertTrue(topFragment() is AudioRecordFragment)
    }
}
