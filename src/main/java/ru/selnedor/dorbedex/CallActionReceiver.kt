/*
 * Reacts to the decline broadcast from a call notification by passing its call id to
 * CallNotifier.markCallHandled. A missing id becomes an empty string, and other actions are
 * ignored.
 */
package ru.selnedor.dorbedex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.session.CallNotifier;

/**
 * Handles the decline action of call notifications.
 */
class CallActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            "chat.dorbedex.com.action.DECLINE_CALL" ->
                CallNotifier.INSTANCE.markCallHandled(context, intent.getStringExtra("callId").orEmpty())
        }
    }
}
