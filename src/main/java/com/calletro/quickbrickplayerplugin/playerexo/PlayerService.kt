package com.calletro.quickbrickplayerplugin.playerexo

import android.app.Notification
import android.app.NotificationManager
import android.app.ServiceStartNotAllowedException
import android.content.Intent
import android.os.Binder
import android.os.Build
import android.os.IBinder

import androidx.lifecycle.LifecycleService
import androidx.lifecycle.Observer

import com.calletro.quickbrickplayerplugin.api.IPlayer
import com.calletro.quickbrickplayerplugin.playerexo.utility.NotificationMediaControlsHelper
import com.calletro.util.APLogger
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import com.google.android.exoplayer2.util.NotificationUtil

import app.player.PlayerHolder
import androidx.core.app.NotificationCompat
import com.calletro.quickbrickplayerplugin.R

class PlayerService : LifecycleService(), Observer<IPlayer> {
    companion object {
        const val TAG = "LifecycleService"
    }

    /**
     * Binder handed to clients; gives them direct access to the service.
     */
    class LocalBinder(val service: PlayerService) : Binder()

    // Binder given to clients.
    private lateinit var binder: LocalBinder
    private lateinit var sharedPlayer: PlayerHolder
    private var player: PlayerExo? = null

    private fun createNotification(): Notification {
        val channelTitleRes = R.string.notifications_control_channel_title
        NotificationUtil.createNotificationChannel(
            this,
            NotificationMediaControlsHelper.notificationChannel,
            channelTitleRes,
            R.string.notifications_control_channel_description,
            NotificationManager.IMPORTANCE_LOW
        )

        return NotificationCompat.Builder(this, NotificationMediaControlsHelper.notificationChannel)
            .setSmallIcon(com.google.android.exoplayer2.ui.R.drawable.exo_notification_small_icon)
            .setContentTitle(getString(channelTitleRes))
            .setContentText(null)
            .setOngoing(true)
            .build()
    }

    /**
     * Calls startForeground and returns true on success, or false if a
     * ServiceStartNotAllowedException is thrown, which indicates that the service was not
     * allowed to enter the foreground state at that time.
     *
     * @param notificationId  The notification ID to display.
     * @param notification    The notification object to display.
     */
    private fun startForegroundSafely(notificationId: Int, notification: Notification): Boolean {
        // ServiceStartNotAllowedException exists only from Android S on, so the catch is limited
        // to those versions; earlier versions call startForeground directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                startForeground(notificationId, notification)
            } catch (e: ServiceStartNotAllowedException) {
                return false
            }
        } else {
            startForeground(notificationId, notification)
        }
        return true
    }

    override fun onBind(intent: Intent): IBinder {
        super.onBind(intent)
        return binder
    }

    override fun onCreate() {
        super.onCreate()
        binder = LocalBinder(this)

        // Entering the foreground comes first, because a foreground service that is started has to
        // call startForeground promptly. If that is refused, the service stops before it touches
        // the shared player.
        if (!startForegroundSafely(NotificationMediaControlsHelper.getNotificationId(), createNotification())) {
            APLogger.error(TAG, "Failed to start foreground service")
            stopSelf()
            return
        }

        sharedPlayer = PlayerHolder.getOrCreate()
        // The service only works with a player already placed in PlayerHolder; with none there
        // it stops instead of creating one.
        player = sharedPlayer.getPlayerLiveData().value as PlayerExo?
        if (player == null) {
            APLogger.error(TAG, "No player in PlayerHolder state")
            stopSelf()
            return
        }

        // retain is called only once a player has been found, and onDestroy releases only when
        // player is set, so the two calls stay paired.
        sharedPlayer.acquire()
        // Observing with the service as lifecycle owner lets onChanged stop the service when the
        // player is cleared from the view model.
        sharedPlayer.getPlayerLiveData().observe(this, this)

        player?.setNotificationListener(object : PlayerNotificationManager.NotificationListener {
            override fun onNotificationPosted(notificationId: Int, notification: Notification, ongoing: Boolean) {
                // An ongoing media notification keeps or re-enters foreground state. When playback
                // controls stop being ongoing, the service leaves the foreground but keeps the
                // notification shown.
                if (ongoing) {
                    if (!startForegroundSafely(notificationId, notification)) {
                        APLogger.error(TAG, "Failed to start foreground service")
                        stopSelf()
                    }
                } else {
                    stopForeground(false)
                }
            }
        })
        player?.enableNowPlaying(true)

        APLogger.info(TAG, "Service was created")
    }

    override fun onDestroy() {
        super.onDestroy()
        if (player != null) {
            // The shared player outlives the service, so it lets go of the listener that calls it.
            player?.setNotificationListener(null)
            sharedPlayer.release()
        }

        APLogger.info(TAG, "Service was stopped")
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Playback stops on task removal only when the player asks for it and the removed task was
        // started by a launcher ACTION_MAIN intent.
        if (player?.shouldStopOnTaskRemoval() == true && Intent.ACTION_MAIN == rootIntent?.action) {
            APLogger.info(TAG, "Stopping background playback since app task was removed")
            stopSelf()
        }
    }

    override fun onChanged(player: IPlayer?) {
        if (player == null) {
            // Stop the service since the player was removed from PlayerHolder
            stopSelf()
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // START_STICKY asks the system to recreate the service if it kills it. onCreate then
        // checks again for a player and stops when there is none.
        return START_STICKY
    }
}
