/*
 * Binding returns a binder whose service property leads back to this instance, so a bound client
 * can call its methods directly. showProjectionNotification registers the channel, moves the
 * service to the foreground with an ongoing notification and only then sets isProjecting.
 * onDestroy fires callback only when that flag was set, then drops it.
 */
package ru.selnedor.dorbedex

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Binder
import android.os.Build
import android.os.IBinder
import app.frame.ChannelFactory
import app.session.NotificationIcon

/**
 * Foreground service that keeps a conference's screen projection alive. ProjectionController binds
 * it, shows its notification once connected, and is called back when the service stops.
 */
class ConferenceProjectionService : Service() {
    inner class ProjectionBinder : Binder() {
        val service: ConferenceProjectionService
            get() = this@ConferenceProjectionService
    }

    private val binder = ProjectionBinder()

    /** Called once when projection stops on the service's side. */
    var callback: (() -> Unit)? = null

    var isProjecting = false
        private set

    override fun onBind(intent: Intent): IBinder = binder

    fun showProjectionNotification() {
        val manager = getSystemService(NotificationManager::class.java)!!
        manager.createNotificationChannel(
            ChannelFactory.createChannel(CHANNEL_ID, "Screen sharing", NotificationManager.IMPORTANCE_LOW),
        )
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(NotificationIcon.smallIconRes)
            .setContentTitle("DORBEDEX")
            .setContentText("Screen sharing is on")
            .setOngoing(true)
            .build()
        // From API 29 the three-argument form declares the media projection foreground type;
        // earlier releases only have the two-argument form.
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        // Set last, so if startForeground throws the flag stays false and onDestroy will not fire
        // callback.
        isProjecting = true
    }

    override fun onDestroy() {
        val wasProjecting = isProjecting
        // Cleared before the callback runs, so code it triggers already sees the service as not
        // projecting.
        isProjecting = false
        if (wasProjecting) callback?.invoke()
        callback = null
        super.onDestroy()
    }

    private companion object {
        const val CHANNEL_ID = "conference_projection"
        const val NOTIFICATION_ID = 170404
    }
}
