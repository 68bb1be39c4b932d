package com.calletro.quickbrickplayerplugin.playerexo.utility

import android.os.Looper
import android.view.SurfaceView
import android.view.TextureView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.calletro.util.APLogger
import com.calletro.util.OSUtil
import com.facebook.react.uimanager.ThemedReactContext
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.d0_2
import com.google.android.exoplayer2.e0_2
import com.google.android.exoplayer2.q_2
import com.google.android.exoplayer2.source.i_2
import com.google.android.exoplayer2.v_2
import a7.a0_2
import d7.y_2
import q6.f_2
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
            activity.lifecycle.a(this)
        }
    }

    fun detach(view: View) {
        if (!OSUtil.isTv()) {
            // Do nothing for mobile.
            return
        }

        val activity = findActivity(view) ?: return
        activity.runOnUiThread {
            activity.lifecycle.c(this)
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
    ) : ExoPlayer {
        override fun play() {
            // Only play and setPlayWhenReady are gated. Every other call, including pause and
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
            // This also drops setPlayWhenReady(false) while the app is paused, because the guard
            // ignores the value.
            if (tracker.canResumePlayback) {
                player.setPlayWhenReady(value)
            } else {
                APLogger.info("PlayerExo", "Not allowed to resume playback since app is in the background.")
            }
        }

        override fun A() {
            player.A()
        }

        override fun B(value: Int) {
            player.B(value)
        }

        override fun C(): Long = player.C()

        override fun D(listener: Player.Listener) {
            player.D(listener)
        }

        override fun E(): Boolean = player.E()

        override fun F(): e0_2 = player.F()

        override fun G(parameters: a0_2) {
            player.G(parameters)
        }

        override fun H(): Boolean = player.H()

        override fun I(): f_2 = player.I()

        override fun J(): Int = player.J()

        override fun K(): Int = player.K()

        override fun L(value: Int): Boolean =
            player.L(value)

        override fun M(view: SurfaceView?) {
            player.M(view)
        }

        override fun N(): Boolean = player.N()

        override fun O(): Int = player.O()

        override fun P(): d0_2 = player.P()

        override fun Q(): Looper = player.Q()

        override fun R(): Boolean = player.R()

        override fun S(): a0_2 = player.S()

        override fun T(): Long = player.T()

        override fun U() {
            player.U()
        }

        override fun V() {
            player.V()
        }

        override fun W(view: TextureView?) {
            player.W(view)
        }

        override fun X() {
            player.X()
        }

        override fun Y(): com.google.android.exoplayer2.r_2 = player.Y()

        override fun Z(): Long = player.Z()

        override fun a(): ExoPlaybackException? = player.a()

        override fun setAudioAttributes(audioAttributes: AudioAttributes, handleAudioFocus: Boolean) {
            player.setAudioAttributes(audioAttributes, handleAudioFocus)
        }

        override fun b(): Int = player.b()

        override fun b0(): Boolean = player.b0()

        override fun c() {
            player.c()
        }

        override fun d(value: Int) {
            player.d(value)
        }

        override fun e(): v_2 = player.e()

        override fun f(playbackParameters: v_2) {
            player.f(playbackParameters)
        }

        override fun g(volume: Float) {
            player.g(volume)
        }

        override fun h(): Int = player.h()

        override fun i(): Long = player.i()

        override fun j(windowIndex: Int, positionMs: Long) {
            player.j(windowIndex, positionMs)
        }

        override fun l() {
            player.l()
        }

        override fun m(): q_2? = player.m()

        override fun n(value: Boolean) {
            player.n(value)
        }

        override fun o(value: Boolean) {
            player.o(value)
        }

        override fun pause() {
            player.pause()
        }

        override fun q(): Int = player.q()

        override fun r(view: TextureView?) {
            player.r(view)
        }

        override fun release() {
            player.release()
        }

        override fun s(): y_2 = player.s()

        override fun seekTo(positionMs: Long) {
            player.seekTo(positionMs)
        }

        override fun stop() {
            player.stop()
        }

        override fun t(mediaSource: i_2) {
            player.t(mediaSource)
        }

        override fun u(listener: Player.Listener) {
            player.u(listener)
        }

        override fun v() {
            player.v()
        }

        override fun w(): Boolean = player.w()

        override fun x(): Int = player.x()

        override fun y(view: SurfaceView?) {
            player.y(view)
        }

        override fun getBufferedPosition(): Long = player.bufferedPosition

        override fun getContentDuration(): Long = player.contentDuration

        override fun getContentPosition(): Long = player.contentPosition

        override fun getCurrentPosition(): Long = player.currentPosition

        override fun getDuration(): Long = player.duration

        override fun getPlayWhenReady(): Boolean = player.playWhenReady

        override fun isPlaying(): Boolean = player.isPlaying

        override fun isPlayingAd(): Boolean = player.isPlayingAd

        override fun getVideoFormat(): Format? = player.videoFormat
    }
}
