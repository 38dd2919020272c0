package app.privetor.android

import android.app.Application
import android.content.Context

/** Crash capture is installed as early as possible, and pending reports are sent once the
 *  application is created. */
class PrivetorApplication : Application() {
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // attachBaseContext runs before onCreate, so crashes during onCreate are captured too.
        CrashLog.install(this)
    }

    override fun onCreate() {
        super.onCreate()
        CrashLog.sendLater(this)
    }
}
