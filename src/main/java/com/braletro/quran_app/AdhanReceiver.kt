/*
 * Turns the alarm broadcast into an ADHAN_START request to AdhanService, copying every extra
 * across so the prayer details reach the service.
 */
package com.braletro.quran_app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat

/// مُطلَق المنبّه عند حلول وقت الأذان.
class AdhanReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val svc = Intent(context, AdhanService::class.java)
            .setAction("com.braletro.quran_app.ADHAN_START")
            .putExtras(intent)
        try {
            ContextCompat.startForegroundService(context, svc)
        } catch (_: Throwable) {
            // If starting the foreground service throws, the adhan screen is opened directly
            // instead; NEW_TASK is needed outside an activity, and a second failure is ignored.
            try {
                val act = Intent(context, AdhanActivity::class.java)
                    .putExtras(intent)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(act)
            } catch (_: Throwable) {}
        }
    }
}
