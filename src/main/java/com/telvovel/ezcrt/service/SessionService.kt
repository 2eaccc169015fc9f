/*
 * Runs as a foreground service whose ongoing notification shows how many session tabs are open and
 * offers a "Disconnect all" action. On creation it registers a low-importance channel and enters
 * the foreground with a zero-count notification. It then collects the app's tab list on the main
 * thread, reposting the notification with the new count or stopping when the list is empty. The
 * action sends ACTION_DISCONNECT_ALL back here, which calls closeAll and stops. The scope is
 * cancelled on destroy so the collector ends with the service.
 */
package com.telvovel.ezcrt.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.telvovel.ezcrt.EzCrtApp
import com.telvovel.ezcrt.R
import com.telvovel.ezcrt.ui.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Foreground service that keeps the process alive while sessions are open, with a notification
 * showing the open-session count and a "Disconnect all" action.
 */
class SessionService : Service() {

    /**
     * SupervisorJob stops one failed child from cancelling the scope, and Main keeps notify and
     * stopSelf on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onCreate() {
        super.onCreate()
        val nm = getSystemService(NotificationManager::class.java)
        val chan = NotificationChannel(CHANNEL, "Open sessions", NotificationManager.IMPORTANCE_LOW)
        chan.setShowBadge(false)
        nm.createNotificationChannel(chan)
        // The special-use type exists only from API 34, so older releases pass 0.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE else 0
        ServiceCompat.startForeground(this, ID, build(0), type)
        // Keep the notification's count live, and stop once the last tab closes.
        val sessions = (application as EzCrtApp).sessions
        scope.launch {
            // An empty list stops the service. A non-empty list reposts under the same ID, so the
            // notification updates in place.
            sessions.tabs.collect { ts ->
                if (ts.isEmpty()) stopSelf() else nm.notify(ID, build(ts.size))
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null or other intent falls through, and only the return value applies.
        if (intent?.action == ACTION_DISCONNECT_ALL) {
            (application as EzCrtApp).sessions.closeAll()
            stopSelf()
        }
        return START_NOT_STICKY
    }

    /**
     * The system calls this when a time-limited foreground service runs out; stopping ends it.
     */
    override fun onTimeout(startId: Int, fgsType: Int) = stopSelf()

    override fun onBind(intent: Intent?): IBinder? = null

    private fun build(n: Int): Notification {
        val open = PendingIntent.getActivity(this, 0,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE)
        val stop = PendingIntent.getService(this, 1,
            Intent(this, SessionService::class.java).setAction(ACTION_DISCONNECT_ALL), PendingIntent.FLAG_IMMUTABLE)
        return NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_term)
            .setContentTitle(if (n == 1) "1 session open" else "$n sessions open")
            .setContentText("EzCrt keeps your terminals connected")
            .setOngoing(true).setOnlyAlertOnce(true)
            .setContentIntent(open)
            .addAction(0, "Disconnect all", stop)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .build()
    }

    /**
     * Cancelling ends the tab collector so it cannot notify or stop after destruction.
     */
    override fun onDestroy() { scope.cancel(); super.onDestroy() }

    companion object {
        const val CHANNEL = "sessions"
        const val ID = 7
        const val ACTION_DISCONNECT_ALL = "com.telvovel.ezcrt.DISCONNECT_ALL"
    }
}
