/*
 * Lets the Flutter side start and stop a bound conference projection service through a method
 * channel, and ends projection when the screen locks or turns off, the app's stop broadcast
 * arrives, or the activity is destroyed. A "start" call binds the service and keeps its Result
 * pending until the connection shows the notification, the 10-second timeout fires, or teardown
 * fails it. Every stop path runs through teardown, which fails any pending result, detaches the
 * service callback, unbinds and stops the service; recordStopReason also stores the reason and
 * sends "stopRequested" to Dart. destroy runs once and undoes the registrations made in init.
 */
package ru.selnedor.dorbedex;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

class ProjectionController(
    private val activity: Activity,
    messenger: BinaryMessenger,
) : Application.ActivityLifecycleCallbacks {
    private val channel = MethodChannel(messenger, "chat.dorbedex.com/conference_projection")
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set from the bindService result so that teardown unbinds at most once per bind.
     */
    private var bound = false
    private var destroyed = false
    private var service: ConferenceProjectionService? = null
    /**
     * Result of an in-flight "start"; non-null means starting. It is answered exactly once: with
     * success in onServiceConnected, or with an error in teardown.
     */
    private var pendingResult: MethodChannel.Result? = null
    private var lastStopReason: String? = null
    /**
     * Posted 10 seconds after a successful bind; if the service has not connected by then, the
     * pending start fails with this message.
     */
    private val timeoutTask = Runnable {
        teardown("Projection service start timed out")
    }

    /**
     * Screen off and the app's own projection-stopped broadcast both end projection, each storing
     * its own reason for "status".
     */
    private val stopReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                Intent.ACTION_SCREEN_OFF -> recordStopReason("screenOff")
                "${activity.packageName}.CONFERENCE_PROJECTION_STOPPED" ->
                    recordStopReason("systemProjectionStop")
            }
        }
    }

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            // A connection that arrives after destroy, after the start was abandoned, or while the
            // screen is locked is not used; it is recorded as a service stop and torn down.
            if (destroyed || pendingResult == null || isScreenLocked) {
                recordStopReason()
                return
            }
            val projectionService =
                (binder as ConferenceProjectionService.ProjectionBinder).service
            service = projectionService
            // A stop reported by the service through this callback records "serviceStop" and tears
            // everything down.
            projectionService.callback = {
                recordStopReason()
            }
            // The timeout is cancelled only after the notification is shown; if showing it throws,
            // teardown fails the pending result instead.
            try {
                projectionService.showProjectionNotification()
                handler.removeCallbacks(timeoutTask)
                pendingResult?.success(null)
                pendingResult = null
            } catch (error: Exception) {
                teardown(error.message ?: "Projection service unavailable")
            }
        }

        override fun onServiceDisconnected(name: ComponentName) {
            // Dart is told first; teardown then fails any pending start with the disconnect
            // message.
            channel.invokeMethod("stopRequested", null)
            teardown("Projection service disconnected")
        }

        // A dead binding is handled exactly like a disconnection.
        override fun onBindingDied(name: ComponentName) {
            onServiceDisconnected(name)
        }

        // With no binder there is no service to drive, so any pending start fails.
        override fun onNullBinding(name: ComponentName) {
            teardown("Projection service unavailable")
        }
    }

    init {
        activity.application.registerActivityLifecycleCallbacks(this)
        val filter = IntentFilter(Intent.ACTION_SCREEN_OFF).apply {
            addAction("${activity.packageName}.CONFERENCE_PROJECTION_STOPPED")
        }
        // RECEIVER_NOT_EXPORTED keeps the custom stop action to broadcasts from this app, while
        // the system's screen-off broadcast is still delivered.
        ContextCompat.registerReceiver(
            activity,
            stopReceiver,
            filter,
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                "isAvailable" -> result.success(!destroyed)
                "start" -> {
                    // Refuses to start while the activity is gone or the screen is locked,
                    // answering "closed".
                    if (
                        destroyed ||
                        activity.isFinishing ||
                        activity.isDestroyed ||
                        isScreenLocked
                    ) {
                        result.error("closed", "Activity unavailable", null)
                        return@setMethodCallHandler
                    }
                    // Only one projection at a time: a pending start or a connected service
                    // answers "busy".
                    if (pendingResult != null || service != null) {
                        result.error("busy", "Projection already started", null)
                        return@setMethodCallHandler
                    }
                    // Clears the reason left by a previous session so that "status" reports only
                    // this one.
                    lastStopReason = null
                    pendingResult = result
                    try {
                        bound = activity.bindService(
                            Intent(activity, ConferenceProjectionService::class.java),
                            connection,
                            Context.BIND_AUTO_CREATE,
                        )
                        // A false return means no connection will ever arrive, so the start fails
                        // at once; otherwise the timeout is armed.
                        if (!bound) {
                            teardown("Cannot bind projection service")
                        } else {
                            handler.postDelayed(timeoutTask, 10_000)
                        }
                    } catch (error: Exception) {
                        teardown(error.message ?: "Cannot bind projection service")
                    }
                }
                "stop" -> {
                    // "stop" always succeeds, even when nothing is running, after any pending
                    // start has been failed.
                    teardown()
                    result.success(null)
                }
                "status" -> result.success(
                    mapOf(
                        "foreground" to (service?.isProjecting == true),
                        "bound" to bound,
                        "starting" to (pendingResult != null),
                        "lastStopReason" to lastStopReason,
                    ),
                )
                else -> result.notImplemented()
            }
        }
    }

    override fun onActivityStopped(target: Activity) {
        // The activity stopping behind the lock screen ends projection with the default
        // "serviceStop" reason.
        if (target === activity && isScreenLocked) {
            recordStopReason()
        }
    }

    override fun onActivityDestroyed(target: Activity) {
        if (target === activity) destroy()
    }

    override fun onActivityPaused(target: Activity) {}
    override fun onActivityResumed(target: Activity) {}
    override fun onActivityCreated(target: Activity, savedInstanceState: Bundle?) {}
    override fun onActivitySaveInstanceState(target: Activity, outState: Bundle) {}
    override fun onActivityStarted(target: Activity) {}

    // True while the keyguard is shown or the window is marked secure.
    private val isScreenLocked: Boolean
        get() = activity.getSystemService(KeyguardManager::class.java)!!.isKeyguardLocked ||
            (activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE) != 0

    fun destroy() {
        // The guard makes the unregister calls run only once; the destroyed flag also turns away
        // later "start" calls and late connections.
        if (destroyed) return
        destroyed = true
        channel.invokeMethod("stopRequested", null)
        teardown()
        channel.setMethodCallHandler(null)
        activity.unregisterReceiver(stopReceiver)
        activity.application.unregisterActivityLifecycleCallbacks(this)
    }

    private fun recordStopReason(reason: String = "serviceStop") {
        lastStopReason = reason
        channel.invokeMethod("stopRequested", null)
        teardown()
    }

    /**
     * Can be called repeatedly: each step checks or clears its own state, so a second call only
     * reissues stopService.
     */
    private fun teardown(reason: String = "Projection cancelled") {
        handler.removeCallbacks(timeoutTask)
        pendingResult?.error("projection_stopped", reason, null)
        pendingResult = null
        // The callback is cleared before the service is stopped, so a later callback from it
        // cannot start another teardown.
        service?.callback = null
        service?.stopForeground(Service.STOP_FOREGROUND_REMOVE)
        service = null
        if (bound) {
            bound = false
            activity.unbindService(connection)
        }
        activity.stopService(Intent(activity, ConferenceProjectionService::class.java))
    }
}
