package com.calletro.quickbrickplayerplugin.playerexo.utility

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.calletro.util.APLogger
import com.calletro.util.OSUtil
import com.facebook.react.uimanager.ThemedReactContext
import com.google.android.exoplayer2.ExoPlayer
import android.view.View

/**
 * Watches the host activity's lifecycle on TV only and gates playback through the player returned
 * by wrapPlayer. It starts out allowing playback until a pause event is seen.
 */
internal class MediaSessionTracker : LifecycleObserver {
    /**
     * Written from lifecycle callbacks and read by the wrapper on each play request. It is true on
     * mobile and false on TV only between ON_PAUSE and ON_RESUME.
     */
    private var canResumePlayback = true

    fun attach(view: View) {
        if (!OSUtil.isTv()) {
            // Do nothing for mobile.
            return
        }

        // With no activity found, no observer is attached and canResumePlayback stays at its last
        // value.
        val activity = findActivity(view) ?: return
        // Observer registration is posted to the UI thread, so it runs after this call returns
        // rather than inline.
        activity.runOnUiThread {
            activity.lifecycle.addObserver(this)
        }
    }

    fun detach(view: View) {
        if (!OSUtil.isTv()) {
            // Do nothing for mobile.
            return
        }

        val activity = findActivity(view) ?: return
        activity.runOnUiThread {
            activity.lifecycle.removeObserver(this)
        }
    }

    fun wrapPlayer(player: ExoPlayer): ExoPlayer {
        if (!OSUtil.isTv()) {
            // Do nothing for mobile.
            return player
        }

        // Callers must use the returned player and not the original for the background guard to
        // apply.
        return BackgroundGuardedPlayer(
            player,
            tracker = this,
        )
    }

    private fun findActivity(view: View): AppCompatActivity? {
        // The cast assumes the view was created by React Native. It yields null when there is no
        // current activity or it is not an AppCompatActivity, and callers then skip registration.
        return ((view.context) as ThemedReactContext).currentActivity as? AppCompatActivity
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onApplicationPause() {
        // On mobile this stays true, so backgrounding never blocks playback there.
        canResumePlayback = !OSUtil.isTv()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onApplicationResume() {
        canResumePlayback = true
    }

    // Delegates to the wrapped player but refuses to start playback while the app is paused.
    private class BackgroundGuardedPlayer(
        private val player: ExoPlayer,
        private val tracker: MediaSessionTracker,
    ) : ExoPlayer by player {
        override fun play() {
            // Only play and setPlayWhenReady(true) are gated. Every other call, including pause and
            // stop, passes straight through.
            if (tracker.canResumePlayback) {
                player.play()
            } else {
                APLogger.info("PlayerExo", "Not allowed to resume playback since app is in the background.")
            }
        }

        /**
         * A rejected call is dropped rather than queued, so the request is not replayed on resume.
         */
        override fun setPlayWhenReady(value: Boolean) {
            // Only a request to play is refused; setPlayWhenReady(false) always stops playback.
            if (!value || tracker.canResumePlayback) {
                player.setPlayWhenReady(value)
            } else {
                APLogger.info("PlayerExo", "Not allowed to resume playback since app is in the background.")
            }
        }
    }
}
