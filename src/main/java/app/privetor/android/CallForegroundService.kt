/*
 * Keeps an ongoing call in a foreground service, shown as a low-importance notification with
 * actions to return to the app and to hang up. start() sends a start command carrying a video flag
 * and sets wanted. stop() clears wanted and stops the service, and a start command that arrives
 * afterwards stops itself once it has entered the foreground. Tapping hang-up returns to
 * onStartCommand as ACTION_END, which signals hangups to whatever collects it and stops the
 * service.
 */
package app.privetor.android

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.flow.MutableSharedFlow

class CallForegroundService : Service() {
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A hang-up tap only signals and stops; it posts no notification and never reaches
        // startForeground.
        if (intent?.action == ACTION_END) {
            hangups.tryEmit(Unit)
            stopSelf()
            return START_NOT_STICKY
        }
        // This runs on every start command, and reusing the same channel id does not create a
        // duplicate channel.
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, "Текущий звонок", NotificationManager.IMPORTANCE_LOW).apply {
                setShowBadge(false)
            },
        )
        // SINGLE_TOP with CLEAR_TOP brings the existing MainActivity forward instead of stacking a
        // new copy.
        val open =
            PendingIntent.getActivity(
                this,
                10,
                Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        // This targets this same service, so tapping Завершить comes back through onStartCommand
        // with ACTION_END.
        val hang =
            PendingIntent.getService(
                this,
                11,
                Intent(this, CallForegroundService::class.java).setAction(ACTION_END),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        val notification =
            NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.sym_action_call)
                .setContentTitle("Privetor · звонок")
                .setContentText("Нажмите, чтобы вернуться к разговору")
                .setContentIntent(open)
                .setOngoing(true)
                .setCategory(Notification.CATEGORY_CALL)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Завершить", hang)
                .build()
        // A missing extra counts as an audio-only call.
        if (!enterForeground(notification, intent?.getBooleanExtra(EXTRA_VIDEO, false) == true)) {
            // No foreground type could be entered, so the service stops.
            stopSelf()
            return START_NOT_STICKY
        }
        if (!wanted) {
            // stop() was called before this command arrived.
            stopSelf()
        }
        return START_NOT_STICKY
    }

    // From API 30 the foreground type is tried with the camera first (for a
    // video call with the camera granted), then with the microphone alone.
    private fun enterForeground(notification: Notification, video: Boolean): Boolean {
        // Below API 30 no type is passed, and success is assumed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            ServiceCompat.startForeground(this, ID, notification, 0)
            return true
        }
        val microphone =
            if (isGranted(Manifest.permission.RECORD_AUDIO)) ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE else 0
        val camera =
            if (video && isGranted(Manifest.permission.CAMERA)) ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA else 0
        // For example, a video call with both permissions tries CAMERA|MICROPHONE and then
        // MICROPHONE. For an audio call, distinct collapses the two equal entries. With no
        // permissions, the filter leaves nothing and the result is false.
        return listOf(camera or microphone, microphone).distinct().filter { it != 0 }.any { type ->
            try {
                // A rejected type throws, for example a SecurityException, and the catch moves on
                // to the next entry.
                ServiceCompat.startForeground(this, ID, notification, type)
                true
            } catch (_: RuntimeException) {
                false
            }
        }
    }

    // Only types whose permission is granted are requested.
    private fun isGranted(permission: String) =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        /**
         * Every startForeground call uses this one id, so repeated start commands replace one
         * notification.
         */
        private const val ID = 41
        private const val CHANNEL = "current_call"
        private const val ACTION_END = "end"
        private const val EXTRA_VIDEO = "video"
        /**
         * tryEmit never suspends, and one extra slot lets a busy collector still receive the tap.
         * With no collector at all, the signal is lost.
         */
        val hangups = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

        // Cleared by stop(), so a start command that arrives afterwards stops the service again.
        private var wanted = false

        fun start(context: Context, video: Boolean): Boolean = try {
            context.startService(
                Intent(context, CallForegroundService::class.java).putExtra(EXTRA_VIDEO, video),
            )
            // Set only when startService did not throw. A RuntimeException leaves wanted
            // unchanged, and start returns false.
            wanted = true
            true
        } catch (_: RuntimeException) {
            false
        }

        fun stop(context: Context) {
            // Cleared before stopping, so a start command still queued sees false and stops
            // itself.
            wanted = false
            runCatching {
                context.stopService(Intent(context, CallForegroundService::class.java))
            }
        }
    }
}
