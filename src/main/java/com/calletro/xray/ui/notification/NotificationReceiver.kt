/*
 * Builds broadcast PendingIntents that deliver a chosen action back to this receiver, whose
 * onReceive only logs that action.
 */
package com.calletro.xray.ui.notification

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

class NotificationReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        Log.d("NotificationReceiver", "Intent action ${intent.action}")
    }

    companion object {

        fun createPendingIntent(context: Context, action: String?): PendingIntent {
            val intent = Intent(context, NotificationReceiver::class.java).apply {
                setAction(action)
            }
            // Request code 1 is fixed, so two intents with the same action map to one
            // PendingIntent, and FLAG_CANCEL_CURRENT cancels the older one before creating the new
            // one.
            return PendingIntent.getBroadcast(
                context,
                1,
                intent,
                intentFlags
            )
        }

        /**
         * Android 12 (API S) and later require an explicit mutability flag, so FLAG_MUTABLE is
         * added only on those versions.
         */
        @JvmField
        val intentFlags: Int = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            PendingIntent.FLAG_CANCEL_CURRENT
        } else {
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_MUTABLE
        }
    }
}
