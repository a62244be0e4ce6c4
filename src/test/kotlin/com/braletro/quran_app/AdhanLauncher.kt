/*
 * Runs one adhan end to end under Robolectric and prints each step. The alarm broadcast reaches
 * AdhanReceiver, and the service start it requests is fed to AdhanService. The full-screen intent
 * of that service's foreground notification then opens AdhanActivity. The scene is drawn to
 * target/adhan-screen.png, and a tap on the stop button yields a stop intent that goes back to the
 * same service.
 */
package com.braletro.quran_app

import android.app.Notification
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File

/**
 * The start, not a test (`mvn test` leaves it out): plays the system's part when a prayer's alarm
 * fires, driving the app's own classes under Robolectric.
 *   mvn -q test -Dtest=AdhanLauncher -Dname=الفجر -Dtime=٤:٣٢ -Dplace="مكة المكرمة"
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xxhdpi")
class AdhanLauncher {
    private fun extras(i: Intent) = listOf("name", "time", "place").joinToString(", ") { "$it=${i.getStringExtra(it)}" }

    @Test fun start() {
        // The media framework's part: the placeholder adhan is 10 s long.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(10_000, 0) }
        val app = RuntimeEnvironment.getApplication()
        val alarm = Intent(app, AdhanReceiver::class.java)
        // Extras come from -D system properties, and a missing one becomes an empty string, just
        // as in the no-extras screen test.
        for (k in listOf("name", "time", "place")) alarm.putExtra(k, System.getProperty(k, ""))
        app.sendBroadcast(alarm)
        shadowOf(Looper.getMainLooper()).idle()
        val start = shadowOf(app).nextStartedService
        println("alarm fired: ${start.component!!.shortClassName} started with ${start.action} (${extras(start)})")

        // startCommand(0, 1) runs onStartCommand with start id 1, so the service posts its
        // notification and starts playing.
        val service = Robolectric.buildService(AdhanService::class.java, start).create().startCommand(0, 1)
        val n = shadowOf(service.get()).lastForegroundNotification
        println("notification posted: \"${n.extras.getString(Notification.EXTRA_TITLE)}\" / \"${n.extras.getString(Notification.EXTRA_TEXT)}\"" +
            ", adhan playing: ${service.get().player?.isPlaying == true}")

        // savedIntent is the intent wrapped by the full-screen PendingIntent, and it carries the
        // alarm's extras.
        val full = shadowOf(n.fullScreenIntent).savedIntent
        val screen = Robolectric.buildActivity(AdhanActivity::class.java, full).setup().get()
        val scene = sceneOf(screen)
        // The bitmap is created here rather than inside drawnTexts, so its pixels can be saved
        // afterwards.
        val bmp = Bitmap.createBitmap(scene.width, scene.height, Bitmap.Config.ARGB_8888)
        val texts = drawnTexts(scene, bmp)
        val png = File("target/adhan-screen.png")
        png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen opened (${extras(full)}): ${texts.joinToString(" | ")}; drawn to $png" +
            ", adhan playing: ${service.get().player?.isPlaying == true}")

        tap(scene)
        val stop = shadowOf(app).nextStartedService
        println("stop tapped: ${stop.component!!.shortClassName} sent ${stop.action}")
        // The same controller receives the stop intent with start id 2, as the system would
        // deliver a second start to a running service.
        service.withIntent(stop).startCommand(0, 2)
        println("service stopped: ${shadowOf(service.get()).isStoppedBySelf}, notification removed: ${shadowOf(service.get()).isForegroundStopped}")
        println("screen finished: ${screen.isFinishing}")
    }
}
