/*
 * Robolectric tests for the adhan screen. Each test opens AdhanActivity with name, time and place
 * extras, then checks the texts its scene draws, what a tap does, and how the ADHAN_DONE broadcast
 * ends the screen. The helpers sceneOf, drawnTexts and tap are shared with AdhanLauncher.
 */
package com.braletro.quran_app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The scene that AdhanActivity shows. */
fun sceneOf(a: Activity): View = a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)

/** Draws the view on bmp and returns the texts that it draws, in order. */
fun drawnTexts(v: View, bmp: Bitmap = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)): List<String> {
    val texts = mutableListOf<String>()
    // Each drawText call is recorded before it is passed on, so the list keeps the drawing order
    // and the bitmap still receives the pixels.
    v.draw(object : Canvas(bmp) {
        override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
            texts += text; super.drawText(text, x, y, paint)
        }
    })
    return texts
}

/** A finger put down at (x, y) and lifted at (upX, upY); by default on the drawn stop button. */
fun tap(v: View, x: Float = v.width * 0.5f, y: Float = v.height * 0.685f, upX: Float = x, upY: Float = y) {
    // The up event may land somewhere other than the down event, which lets a test lift the finger
    // off the button.
    v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
    v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, upX, upY, 0))
}

@RunWith(RobolectricTestRunner::class)
class AdhanActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun open(name: String, time: String, place: String): Activity = Robolectric.buildActivity(
        AdhanActivity::class.java,
        Intent().putExtra("name", name).putExtra("time", time).putExtra("place", place),
    ).setup().get()

    @Test fun sceneDrawsPrayerTimeAndPlace() {
        val texts = drawnTexts(sceneOf(open("الفجر", "٤:٣٢", "مكة المكرمة")))
        // The first text is a date, so it is dropped here and matched below by pattern:
        // Arabic-Indic digits, a month name, more digits and هـ.
        assertEquals(listOf("حان الآن موعد", "أذان الفجر", "٤:٣٢", "مكة المكرمة", "إيقاف الأذان"), texts.drop(1))
        val months = "محرم|صفر|ربيع الأول|ربيع الآخر|جمادى الأولى|جمادى الآخرة|رجب|شعبان|رمضان|شوال|ذو القعدة|ذو الحجة"
        assertTrue(texts[0], texts[0].matches(Regex("[٠-٩]+ ($months) [٠-٩]+هـ")))
    }

    @Test fun sceneWithoutExtrasDrawsPlainAdhan() {
        // With empty extras the prayer title falls back to a plain word, and the time and place
        // lines are not drawn at all.
        assertEquals(listOf("حان الآن موعد", "الأذان", "إيقاف الأذان"), drawnTexts(sceneOf(open("", "", ""))).drop(1))
    }

    @Test fun stopTapStopsServiceAndFinishes() {
        val a = open("الظهر", "١٢:٠٥", "المدينة")
        val scene = sceneOf(a)
        drawnTexts(scene)
        // Pressing on the button but lifting at 20 % of the height must neither start the stop
        // service nor finish the screen.
        tap(scene, upY = scene.height * 0.2f)
        assertNull(shadowOf(app).nextStartedService)
        assertFalse(a.isFinishing)

        tap(scene)
        val stop = shadowOf(app).nextStartedService
        assertEquals(AdhanService::class.java.name, stop.component!!.className)
        assertEquals("com.braletro.quran_app.ADHAN_STOP", stop.action)
        assertTrue(a.isFinishing)
    }

    @Test fun adhanDoneBroadcastFinishes() {
        val a = open("المغرب", "٥:٤٠", "القاهرة")
        app.sendBroadcast(Intent("com.braletro.quran_app.ADHAN_DONE").setPackage(app.packageName))
        // The broadcast reaches the screen only after the main looper runs its queued work.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(a.isFinishing)
    }
}
