package com.dorveria.transduck.record

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioRecord
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.dorveria.stubs.StandInTextureView
import com.dorveria.transduck.AppTestCase
import com.dorveria.transduck.R
import com.dorveria.transduck.feature.audio.view.dialogfragment.LoadingAnimationDialogFragment
import com.dorveria.transduck.feature.audio.view.fragment.AudioRecordFragment
import com.dorveria.transduck.feature.preview.view.fragment.PreviewFragment
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAudioRecord
import rx.Scheduler
import rx.plugins.RxJavaHooks
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * A sound the tests make: stretches of silence and of a 440 Hz tone taking turns, in milliseconds
 * (silence first), as 16-bit little-endian PCM.
 */
class Sound(private vararg val silenceThenToneMs: Int) {

    /** Where the tone sounds, in milliseconds. */
    val toneRanges: List<LongRange> = ArrayList<LongRange>().apply {
        // Start of the current stretch. For Sound(400, 800, 300): tone at 400..1200.
        var t = 0L
        // Odd places are tones, even ones silence.
        silenceThenToneMs.forEachIndexed { i, ms ->
            if (i % 2 == 1) add(t..t + ms)
            t += ms
        }
    }

    val lengthMs: Int = silenceThenToneMs.sum()

    /** The sample at frame index i. */
    fun sample(i: Long, sampleRate: Int): Int {
        // The frame's time: frame 8000 at 16000 Hz is 500 ms.
        val ms = i * 1000 / sampleRate
        // The range's last is excluded here, though LongRange includes it.
        return if (toneRanges.any { ms >= it.first && ms < it.last }) {
            (8000 * Math.sin(2 * Math.PI * 440 * i / sampleRate)).toInt()
        } else 0
    }

    fun pcm(sampleRate: Int, channels: Int): ByteArray {
        // 1200 ms at 16000 Hz is 19200 frames; in stereo, 76800 bytes.
        val frames = lengthMs.toLong() * sampleRate / 1000
        val out = ByteArray((frames * channels * 2).toInt())
        for (f in 0 until frames) write(sample(f, sampleRate), out, (f * channels * 2).toInt(), channels)
        return out
    }
}

/**
 * Writes the same sample to every channel, low byte first; shr keeps the sign, so negative samples
 * come out right.
 */
private fun write(sample: Int, to: ByteArray, at: Int, channels: Int) {
    for (c in 0 until channels) {
        to[at + c * 2] = sample.toByte()
        to[at + c * 2 + 1] = (sample shr 8).toByte()
    }
}

/**
 * The device's microphone in the tests: each recording (each AudioRecord the app opens) hears the
 * next of takes, no faster than real time, then silence.
 */
class Microphone(private vararg val takes: Sound) {

    /**
     * Which take the next AudioRecord gets; those past the last take get none and hear silence.
     */
    private val next = AtomicInteger()
    /**
     * Keyed by instance, so two records that compare equal still each keep their own source.
     */
    private val sources = IdentityHashMap<AudioRecord, ShadowAudioRecord.AudioRecordSource>()

    fun install() {
        // Robolectric asks for the source on every read, so each AudioRecord keeps the one it got.
        ShadowAudioRecord.setSourceProvider { record -> synchronized(sources) { sources.getOrPut(record) { source(record) } } }
    }

    private fun source(record: AudioRecord): ShadowAudioRecord.AudioRecordSource {
        val take = takes.getOrNull(next.getAndIncrement())
        val rate = record.sampleRate
        val channels = record.channelCount
        return object : ShadowAudioRecord.AudioRecordSource {
            private var startNanos = 0L
            private var frames = 0L

            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                // Real time is counted from the first read, not from when the record was made.
                if (startNanos == 0L) startNanos = System.nanoTime()
                // Whole frames only: a remainder of sizeInBytes is left unwritten and not counted
                // in the returned size.
                val count = sizeInBytes / (2 * channels)
                for (k in 0 until count) {
                    write(take?.sample(frames + k, rate) ?: 0, audioData, offsetInBytes + k * channels * 2, channels)
                }
                frames += count
                // Sleep until the clock catches up with what was delivered: 1600 frames at 16000
                // Hz is due 100 ms after the first read.
                val wait = startNanos + frames * 1_000_000_000L / rate - System.nanoTime()
                // Thread.sleep takes the wait split into milliseconds and the nanoseconds left
                // over.
                if (wait > 0) Thread.sleep(wait / 1_000_000, (wait % 1_000_000).toInt())
                return count * 2 * channels
            }
        }
    }
}

/**
 * Answers the app's pending permission request as the system's permission dialog does when the
 * user allows all it asks (the answer arrives at once; idle() lets what follows run).
 */
fun AppTestCase.allowRequestedPermissions() {
    // The request goes out as a started activity; nothing can be answered until it appears.
    waitFor { shadowOf(activity).peekNextStartedActivityForResult() != null }
    val request = shadowOf(activity).nextStartedActivityForResult.intent
    val names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
    // Granted first, so checks the app makes on receiving the result already see the permissions.
    shadowOf(activity.application).grantPermissions(*names)
    // The result carries the names and one PERMISSION_GRANTED each, as the system's answer does.
    shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent()
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(names.size) { PackageManager.PERMISSION_GRANTED }))
}

/** Watches the loading dialogs shown from now on: the hints they showed, and how many closed. */
class LoadingDialogs(test: AppTestCase) {
    /**
     * Filled by fragment callbacks while the test reads them.
     */
    val hints: MutableList<String> = Collections.synchronizedList(ArrayList<String>())
    @Volatile
    var closed = 0

    init {
        // Not recursive: only dialogs in the activity's own fragment manager are watched.
        test.activity.supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, savedInstanceState: Bundle?) {
                if (f !is LoadingAnimationDialogFragment) return
                val hint = v.findViewById<TextView>(R.id.text_view_hint)
                // The hint shown at creation, then each text it changes to.
                add(hint.text)
                hint.addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(text: Editable) = add(text)

                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                })
            }

            override fun onFragmentViewDestroyed(fm: FragmentManager, f: Fragment) {
                if (f is LoadingAnimationDialogFragment) closed++
            }
        }, false)
    }

    private fun add(hint: CharSequence?) {
        // Empty hints and repeats of the one just before are skipped, so a hint set twice in a row
        // is listed once.
        if (!hint.isNullOrEmpty() && hint.toString() != hints.lastOrNull()) hints.add(hint.toString())
    }
}

/** The sentences the preview on top was opened with, as (text, start ms, end ms). */
fun AppTestCase.previewSentences(): List<Triple<String, Long, Long>> {
    val preview = topFragment() as PreviewFragment
    // The sentences reach the preview as a JSON array in its arguments.
    return JsonParser.parseString(preview.arguments!!.getString("sentence_list_string")).asJsonArray.map {
        val sentence = it.asJsonObject
        Triple(sentence["text"].asString, sentence["start"].asLong, sentence["end"].asLong)
    }
}

/** A view of the page on top. */
fun AppTestCase.view(id: Int): View = topFragment().view!!.findViewById(id)

/** The recorder's timer, "mm:ss". */
fun AppTestCase.timer() = (view(R.id.text_view_input_min) as TextView).text.toString() + ":" +
        (view(R.id.text_view_input_sec) as TextView).text

/** The frames the recorder's wave has drawn so far. */
fun AppTestCase.waveFrames() = Shadow.extract<StandInTextureView>(view(R.id.voice_wave_view)).frames().size

/**
 * From the home page: the record button, start, the permissions, the countdown; then the
 * recording runs, its timer on clock when one is given.
 */
fun AppTestCase.startRecording(clock: Scheduler? = null) {
    startApp()
    click(activity.findViewById(R.id.iv_record))
    assertTrue(topFragment() is AudioRecordFragment)
    click(view(R.id.image_view_record_start))
    // The first request comes from the start button, before the countdown.
    allowRequestedPermissions()
    assertTrue("the countdown plays", (view(R.id.lottie_animation_view) as LottieAnimationView).isAnimating)
    idle()
    // Set after the countdown but before the second permission answer starts the recording, so the
    // timer ticks on clock.
    if (clock != null) RxJavaHooks.setOnComputationScheduler { clock }
    allowRequestedPermissions()
    idle()
    assertEquals(View.GONE, view(R.id.lottie_animation_view).visibility)
    assertEquals(View.VISIBLE, view(R.id.image_view_record_pause).visibility)
}

/**
 * Records take (from the home page) until the timer shows 00:01, pauses and completes; the loading
 * dialog that follows is watched.
 */
fun AppTestCase.recordAndComplete(take: Sound): LoadingDialogs {
    Microphone(take).install()
    startRecording()
    waitFor { timer() == "00:01" }
    click(view(R.id.image_view_record_pause))
    // Watching starts before complete, so the dialog complete opens is caught.
    val dialogs = LoadingDialogs(this)
    click(view(R.id.image_view_record_complete))
    return dialogs
}
