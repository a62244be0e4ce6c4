/*
 * Shows the adhan screen over the lock screen and keeps the display on, handing the name, time and
 * place extras to an AdhanSceneView. Its stop button sends ADHAN_STOP to AdhanService and then
 * closes the screen, and an ADHAN_DONE broadcast closes it too.
 */
package com.braletro.quran_app

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.view.WindowManager

/// شاشة الأذان الكاملة المعروضة فوق شاشة القفل.
class AdhanActivity : Activity() {

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // API 27 added activity methods for showing over the lock screen and waking the display;
        // older releases need the window flags instead.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }
        @Suppress("DEPRECATION")
        window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
        )
        val name = intent.getStringExtra("name") ?: ""
        val time = intent.getStringExtra("time") ?: ""
        val place = intent.getStringExtra("place") ?: ""
        setContentView(AdhanSceneView(this, name, time, place) {
            startService(Intent(this, AdhanService::class.java).setAction("com.braletro.quran_app.ADHAN_STOP"))
            finish()
        })
        // تُغلق عند انتهاء الأذان الطبيعي أيضًا
        val f = IntentFilter("com.braletro.quran_app.ADHAN_DONE")
        // API 33 requires an export flag on runtime receivers. done is already set here because
        // Kotlin runs property initializers in the constructor, before onCreate.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(done, f, Context.RECEIVER_NOT_EXPORTED)
        else registerReceiver(done, f)
    }

    private val done = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) { finish() }
    }

    override fun onDestroy() {
        // Unregistering a receiver that was never registered throws, so the error is swallowed in
        // case onCreate stopped early.
        try { unregisterReceiver(done) } catch (_: Throwable) {}
        super.onDestroy()
    }
}
