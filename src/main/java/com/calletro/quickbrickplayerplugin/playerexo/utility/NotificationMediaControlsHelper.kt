/*
 * Builds the player's media notification, fills it with the current entry's title, summary and
 * cover art, links it to a media session, and opens the app when tapped. createNotificationManager
 * wires in NotificationDescriptionAdapter, which reads the entry from an IEntryProvider each time
 * the notification asks for content. Cover art is loaded asynchronously with Glide, and the last
 * bitmap is cached by its URL. One notification id is used both when building and when dismissing,
 * so dismiss cancels the same notification.
 */
package com.calletro.quickbrickplayerplugin.playerexo.utility

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Build
import android.support.v4.media.session.MediaSessionCompat
import androidx.core.app.NotificationManagerCompat
import com.calletro.quickbrickplayerplugin.helper.EntryHelpers
import com.calletro.util.AppContext
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerNotificationManager

object NotificationMediaControlsHelper {
    const val notificationChannel = "default_player"
    /**
     * Computed once from the class name's hash, so the builder, dismiss and getNotificationId all
     * use the same value.
     */
    private val notificationId = this.javaClass.simpleName.hashCode()

    fun createNotificationManager(
        qbPlayer: IEntryProvider,
        context: Context,
        mediaSession: MediaSessionCompat,
        notificationListener: PlayerNotificationManager.NotificationListener
    ): PlayerNotificationManager {

        val notificationManager = PlayerNotificationManager.Builder(
            context,
            notificationId, // notification id
            notificationChannel
        ).setNotificationListener(
            notificationListener
        ).setChannelNameResourceId(
            com.calletro.quickbrickplayerplugin.R.string.notifications_control_channel_title,
        ).setChannelDescriptionResourceId(
            com.calletro.quickbrickplayerplugin.R.string.notifications_control_channel_description,
        ).setMediaDescriptionAdapter(
            NotificationDescriptionAdapter(context, qbPlayer)
        ).build()

        with(notificationManager) {
            // Link Media Session
            setMediaSessionToken(mediaSession.sessionToken)
        }

        return notificationManager
    }

    class NotificationDescriptionAdapter(
        private val context: Context,
        private val provider: IEntryProvider
    ) : PlayerNotificationManager.MediaDescriptionAdapter {
        /**
         * Holds only the most recent cover, so switching between two entries reloads each image.
         */
        private var cachedCover: CachedCover? = null

        override fun getCurrentLargeIcon(
            player: Player,
            callback: PlayerNotificationManager.BitmapCallback
        ): Bitmap? {

            provider.entry?.let { entry ->
                EntryHelpers.extractCoverImage(entry)?.let { url ->
                    if (cachedCover?.imageUrl != url || cachedCover?.bitmap == null) {
                        // No cache or cache is for different cover bitmap.
                        Glide.with(context).asBitmap().load(url).into(CoverBitmapTarget(url, callback))
                    } else {
                        // Return cached image.
                        return cachedCover?.bitmap
                    }
                }
            }

            return null
        }

        override fun getCurrentContentText(player: Player): String? {
            // The summary takes priority over the title; a value that is not a String gives null
            // text.
            return (provider.entry?.get("summary")
                ?: provider.entry?.get("title")) as? String
        }

        override fun createCurrentContentIntent(player: Player): PendingIntent {
            return createContentIntent(context)
        }

        override fun getCurrentContentTitle(player: Player): String {
            // A missing entry or a non-String title gives an empty title, because this method must
            // return a non-null value.
            return (provider.entry?.get("title")) as? String ?: ""
        }

        inner class CoverBitmapTarget(private val imageUrl: String, private val callback: PlayerNotificationManager.BitmapCallback): CustomTarget<Bitmap>() {

            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                // The cache is filled before the callback, so the refresh it triggers finds the
                // bitmap already cached.
                cachedCover = CachedCover(imageUrl, resource)
                callback.onBitmap(resource)
            }

            override fun onLoadCleared(drawable: Drawable?) {}
        }
    }

    class CachedCover(val imageUrl: String, val bitmap: Bitmap)

    fun createContentIntent(context: Context): PendingIntent {
        val openAppIntent =
            context.packageManager.getLaunchIntentForPackage(context.packageName)
                ?.apply {
                    // REORDER_TO_FRONT brings a running instance of the launch activity forward
                    // instead of starting a new one.
                    flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                }

        /**
         * From Android 12 a PendingIntent must state its mutability; UPDATE_CURRENT replaces the
         * extras of an existing intent with request code 1.
         */
        val pendingIntentFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
        return PendingIntent.getActivity(
            context, 1,
            openAppIntent, pendingIntentFlags
        )
    }

    fun dismiss() {
        NotificationManagerCompat.from(AppContext.get()).cancel(notificationId)
    }

    fun getNotificationId() = notificationId

    interface IEntryProvider {
        /**
         * Read again on every adapter call, so the notification follows whatever entry is current.
         */
        val entry: Map<String, *>?
    }
}
