/*
 * Robolectric tests for the path from alarm to service. A broadcast to AdhanReceiver must request
 * AdhanService with ADHAN_START and the alarm's extras. The service must go foreground with a
 * full-screen intent to AdhanActivity and play the sound. The sound's end or an ADHAN_STOP must
 * release the player and stop the service. The last test checks that the receiver opens the screen
 * directly when a foreground service cannot be started.
 */
package com.braletro.quran_app

import android.content.ComponentName
import android.content.ContextWrapper
import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AdhanServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val alarm = Intent(app, AdhanReceiver::class.java)
        .putExtra("name", "العصر").putExtra("time", "٣:١٥").putExtra("place", "الرياض")

    /**
     * The shadow media player reports a 10,000 ms duration and no preparation delay for every
     * source. Playback therefore starts at once and completes after ten seconds of looper time.
     */
    @Before fun adhanLastsTenSeconds() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(10_000, 0) }
    }

    private fun assertAlarmExtras(i: Intent) {
        assertEquals(listOf("العصر", "٣:١٥", "الرياض"), listOf("name", "time", "place").map { i.getStringExtra(it) })
    }

    /** The alarm fires: returns the service start that the receiver asks for. */
    private fun alarmFires(): Intent {
        app.sendBroadcast(alarm)
        // Idling the main looper delivers the broadcast, so the receiver's service request is
        // recorded.
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(app).nextStartedService
    }

    /** The system runs the service start that the alarm asks for. */
    private fun serviceStartedByAlarm(): ServiceController<AdhanService> =
        Robolectric.buildService(AdhanService::class.java, alarmFires()).create().startCommand(0, 1)

    private fun screenIntent(s: AdhanService): Intent =
        shadowOf(shadowOf(s).lastForegroundNotification.fullScreenIntent).savedIntent

    @Test fun alarmStartsServiceWithExtras() {
        val start = alarmFires()
        assertEquals(AdhanService::class.java.name, start.component!!.className)
        assertEquals("com.braletro.quran_app.ADHAN_START", start.action)
        assertAlarmExtras(start)
    }

    @Test fun serviceIsForegroundShowsScreenAndPlays() {
        val s = serviceStartedByAlarm().get()
        val screen = screenIntent(s)
        assertEquals(AdhanActivity::class.java.name, screen.component!!.className)
        assertAlarmExtras(screen)
        assertTrue(s.player!!.isPlaying)
    }

    @Test fun soundEndClosesScreenAndStopsService() {
        val s = serviceStartedByAlarm().get()
        val screen = Robolectric.buildActivity(AdhanActivity::class.java, screenIntent(s)).setup().get()
        // This is one millisecond past the 10 s duration, so the completion listener runs. It
        // broadcasts ADHAN_DONE, which finishes the screen, and calls end().
        ShadowLooper.idleMainLooper(10_001, TimeUnit.MILLISECONDS)
        assertTrue(screen.isFinishing)
        assertNull(s.player)
        assertTrue(shadowOf(s).isForegroundStopped)
        assertTrue(shadowOf(s).isStoppedBySelf)
    }

    @Test fun stopEndsPlayerAndService() {
        val stop = Intent(app, AdhanService::class.java).setAction("com.braletro.quran_app.ADHAN_STOP")
        val c = serviceStartedByAlarm()
        // The player is kept before the stop because end() sets the player field to null.
        val player = c.get().player!!
        c.withIntent(stop).startCommand(0, 2)
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
        assertTrue(shadowOf(c.get()).isForegroundStopped)
        assertTrue(shadowOf(c.get()).isStoppedBySelf)

        // A stop that reaches a service playing nothing just stops it.
        val idle = Robolectric.buildService(AdhanService::class.java, stop).create().startCommand(0, 1).get()
        assertTrue(shadowOf(idle).isStoppedBySelf)
    }

    @Test fun receiverOpensScreenWhenServiceCannotStart() {
        // Only startForegroundService throws, as when a background start is refused. Every other
        // call goes to the real application, so the activity start is recorded on the app's
        // shadow.
        val limited = object : ContextWrapper(app) {
            override fun startForegroundService(service: Intent): ComponentName =
                throw IllegalStateException("background start not allowed")
        }
        AdhanReceiver().onReceive(limited, alarm)
        val screen = shadowOf(app).nextStartedActivity
        assertEquals(AdhanActivity::class.java.name, screen.component!!.className)
        assertAlarmExtras(screen)
        // NEW_TASK is needed to start an activity from a context that is not an activity.
        assertTrue(screen.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }
}
