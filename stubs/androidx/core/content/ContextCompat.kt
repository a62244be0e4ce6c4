// Stand-in for androidx.core's ContextCompat, which Maven Central does not serve: only the member
// this app calls, doing the same work as the real one.
package androidx.core.content

import android.content.Context
import android.content.Intent
import android.os.Build

object ContextCompat {
    /** Foreground services exist from API 26; before that a plain service start does the job. */
    @JvmStatic
    fun startForegroundService(context: Context, intent: Intent) {
        if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(intent) else context.startService(intent)
    }
}
