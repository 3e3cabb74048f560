package com.dorveria.transduck

import android.os.Looper
import android.support.v4.app.Fragment
import android.view.View
import com.dorveria.stubs.AppHost
import com.dorveria.stubs.StandIns
import com.dorveria.transduck.activity.MainActivity
import com.dorveria.transduck.common.event.bus.PrefsHelper
import com.dorveria.transduck.feature.account.session.UserSession
import org.junit.After
import org.junit.BeforeClass
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.util.concurrent.TimeUnit

/**
 * Runs the app from its start against the stand-ins: startApp() builds MainActivity as the launcher
 * does; idle() lets the main looper and the background work catch up.
 */
abstract class AppTestCase {

    lateinit var activity: MainActivity

    private var controller: ActivityController<MainActivity>? = null

    fun startApp(firstStart: Boolean = false): MainActivity {
        // Set before the activity is built, so its start already sees the value.
        PrefsHelper.putBoolean("IS_FIRST_LOGIN", firstStart)
        // setup() takes the activity through create, start and resume, as a launch does.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller!!.get()
        idle()
        return activity
    }

    /**
     * Signs out and closes the app after each test, as leaving it does: the session and the bus
     * (RxBus) outlive a test, and an activity left open would still take the next test's fragments.
     */
    @After
    fun closeApp() {
        UserSession.getInstance().logout()
        // The activity is taken down in the order it leaves the screen: pause, stop, destroy.
        controller?.pause()?.stop()?.destroy()
        controller = null
    }

    /** Runs the main looper until nothing is left, waiting up to timeoutMs for work on other threads. */
    fun idle(timeoutMs: Long = 300) {
        val deadline = System.currentTimeMillis() + timeoutMs
        // Keeps idling for the full timeout even when the looper empties early, so work posted
        // from other threads in that window still runs. The default 300 ms gives about 15 rounds.
        do {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        } while (System.currentTimeMillis() < deadline)
        // A final pass runs anything posted during the last sleep.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Idles until condition holds, failing after timeoutMs. */
    fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "condition not met within $timeoutMs ms" }
            // idleFor advances the main looper's clock by 50 ms each round, so delayed posts come
            // due.
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
            Thread.sleep(20)
        }
    }

    /** Clicks as a user does, after the app's click throttle (ThrottleGuard, 500 ms) lets it through. */
    fun click(view: View) {
        // 510 ms exceeds the 500 ms throttle, so back-to-back clicks are not swallowed.
        Thread.sleep(510)
        // performClick returns false when no listener is set, which fails here.
        check(view.performClick()) { "nothing handles a click on $view" }
        idle()
    }

    /** The fragment on top of the app's back stack (the one the user sees). */
    fun topFragment(): Fragment = activity.supportFragmentManager.fragments.last { it.isVisible }

    fun texts(view: View = activity.window.decorView): List<String> = AppHost.visibleTexts(view)

    companion object {
        // Runs once per test class, before any of its tests.
        @BeforeClass
        @JvmStatic
        fun startStandIns() = StandIns.start()
    }
}
