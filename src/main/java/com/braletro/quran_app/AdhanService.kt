package com.braletro.quran_app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.MediaPlayer
import android.os.Build
import android.os.IBinder

/// خدمة الأذان في المقدّمة: تشغّل الصوت وتعرض الشاشة ثم تتوقف.
class AdhanService : Service() {

    /** The adhan being played, or null when nothing plays. */
    internal var player: MediaPlayer? = null

    override fun onBind(i: Intent?): IBinder? = null

    override fun onStartCommand(i: Intent?, flags: Int, startId: Int): Int {
        when (i?.action) {
            "com.braletro.quran_app.ADHAN_START" -> start(i)
            "com.braletro.quran_app.ADHAN_STOP" -> end()
        }
        return START_NOT_STICKY
    }

    /**
     * Goes into the foreground at once. The notification's full-screen intent opens AdhanActivity
     * with the alarm's extras (name, time, place), so the screen shows even over the lock screen.
     */
    private fun start(i: Intent) {
        val b = if (Build.VERSION.SDK_INT >= 26) {
            // Notification channels exist from API 26.
            getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
                NotificationChannel("adhan", getString(R.string.adhan), NotificationManager.IMPORTANCE_HIGH))
            Notification.Builder(this, "adhan")
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(this).setPriority(Notification.PRIORITY_MAX)
        }
        val screen = Intent(this, AdhanActivity::class.java)
            .putExtras(i)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val pi = PendingIntent.getActivity(this, 0, screen,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val n = b.setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle(getString(R.string.adhan_now))
            .setContentText(i.getStringExtra("name"))
            .setCategory(Notification.CATEGORY_ALARM)
            .setContentIntent(pi)
            .setFullScreenIntent(pi, true)
            .build()
        if (Build.VERSION.SDK_INT >= 29) startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        else startForeground(1, n)
        player?.release()
        player = MediaPlayer.create(this, R.raw.adhan)?.apply {
            // انتهاء الأذان الطبيعي: تُغلق الشاشة عبر ADHAN_DONE الخاص بهذا التطبيق فقط
            setOnCompletionListener {
                sendBroadcast(Intent("com.braletro.quran_app.ADHAN_DONE").setPackage(packageName))
                end()
            }
            start()
        }
    }

    /** Stops and releases the player if one plays, removes the notification and stops the service. */
    private fun end() {
        player?.run { if (isPlaying) stop(); release() }
        player = null
        if (Build.VERSION.SDK_INT >= 24) stopForeground(STOP_FOREGROUND_REMOVE)
        else @Suppress("DEPRECATION") stopForeground(true)
        stopSelf()
    }
}
