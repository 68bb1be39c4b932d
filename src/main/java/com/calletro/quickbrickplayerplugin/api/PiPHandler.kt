/*
 * Puts the activity into picture-in-picture with a 16:9 window and remote action buttons built
 * from the current state of playerView's player, and turns button presses back into player calls.
 * Each button is a broadcast PendingIntent carrying a control type extra; a receiver registered
 * once by enterPipMode maps that type to play or pause, ff or rw. After play or pause the params
 * are rebuilt and reapplied so the toggle button matches. unregisterReceiver undoes the
 * registration and clears the field, so a later enterPipMode registers again.
 */
package com.calletro.quickbrickplayerplugin.api

import android.app.Activity
import android.app.AppOpsManager
import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Resources
import android.graphics.drawable.Icon
import android.os.Build
import android.text.TextUtils
import android.util.Rational
import android.view.View

import com.calletro.quickbrickplayerplugin.react.QuickBrickDefaultPlayerView
import com.calletro.util.APLogger
import com.calletro.util.OSUtil

import com.calletro.quickbrickplayerplugin.R

class PiPHandler(
    private val activity: Activity?,
    val playerView: QuickBrickDefaultPlayerView
) {
    /**
     * Non-null only while registered; it stops repeated enterPipMode calls from registering a
     * second receiver.
     */
    private var receiver: BroadcastReceiver? = null

    fun enterPipMode() {
        // The permission check only logs; entry is still attempted whatever it returns.
        if (!isPipPermitted(activity)) {
            APLogger.warn(LOG_TAG, "No permission for PiP")
        }

        activity?.enterPictureInPictureMode(buildPipParams())

        if (receiver == null) {
            receiver = createReceiver()
            activity?.registerReceiver(receiver, IntentFilter(ACTION_PLAYER_PIP_CONTROL), Context.RECEIVER_NOT_EXPORTED)
        }
    }

    /**
     * Besides returning the params, the also block pushes them to the activity, so calling this
     * again refreshes the buttons of a window already in PiP; the receiver relies on that after
     * play or pause.
     */
    fun buildPipParams(): PictureInPictureParams {
        val aspectRatio = Rational(16, 9)

        return PictureInPictureParams.Builder()
            .setAspectRatio(aspectRatio)
            .setActions(buildActions())
            .build()
            .also {
                activity?.setPictureInPictureParams(it)
            }
    }

    fun buildActions(): MutableList<RemoteAction> {
        val buttons = mutableListOf<RemoteAction>()
        // The explicit == false and == true comparisons handle a null player: both seek buttons
        // are skipped and the play branch is taken, so the list is just PLAY.
        if (playerView.player?.isCurrentWindowLive == false) {
            buttons.add(createAction(PiPAction.SEEK_BACKWARD))
        }

        if (playerView.player?.isPlaying == true) {
            buttons.add(createAction(PiPAction.PAUSE))
        } else {
            buttons.add(createAction(PiPAction.PLAY))
        }

        if (playerView.player?.isCurrentWindowLive == false) {
            buttons.add(createAction(PiPAction.SEEK_FORWARD))
        }

        // Reverses the order for right-to-left system locales, turning rewind, pause, forward into
        // forward, pause, rewind; it reads the system configuration, not the activity's.
        if (TextUtils.getLayoutDirectionFromLocale(Resources.getSystem().configuration.locales[0]) == View.LAYOUT_DIRECTION_RTL) {
            buttons.reverse()
        }
        return buttons
    }

    /**
     * The request code keeps the PendingIntents apart, since intents differing only in extras
     * match one another; PLAY and PAUSE share request code and control type, so they resolve to
     * the same broadcast.
     */
    fun createAction(action: PiPAction): RemoteAction {
        return RemoteAction(
            getActionIcon(action.iconName, action.iconRes),
            getActionLabel(action),
            getActionHint(action),
            PendingIntent.getBroadcast(
                activity,
                action.requestCode,
                Intent(ACTION_PLAYER_PIP_CONTROL).putExtra(CONTROL_TYPE, action.controlType),
                PendingIntent.FLAG_IMMUTABLE
            )
        )
    }

    /**
     * A nonzero identifier from OSUtil.getDrawableResourceIdentifier for iconName wins; a null
     * activity, a null name or a result of 0 falls back to iconRes, so for PLAY a lookup returning
     * 0 yields R.drawable.ic_pip_play.
     */
    fun getActionIcon(iconName: String?, iconRes: Int): Icon {
        val resolvedIconRes = activity?.let {
            iconName?.let {
                OSUtil.getDrawableResourceIdentifier(iconName).takeIf { it != 0 }
            }
        } ?: iconRes

        return Icon.createWithResource(activity, resolvedIconRes)
    }

    /**
     * Order: the view's accessibilityProps entry under the hint key, then the titleRes string,
     * then an empty string when there is no activity; getActionLabel does the same with the label
     * key.
     */
    fun getActionHint(action: PiPAction): String {
        return playerView.accessibilityProps[action.accessibilityHint]?.toString()
            ?: activity?.getString(action.titleRes) ?: ""
    }

    fun getActionLabel(action: PiPAction): String {
        return playerView.accessibilityProps[action.accessibilityLabel]?.toString()
            ?: activity?.getString(action.titleRes) ?: ""
    }

    fun createReceiver(): BroadcastReceiver {
        return object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent == null || intent.action != ACTION_PLAYER_PIP_CONTROL) return

                // A missing extra reads as 0, which matches no branch, so the broadcast is
                // dropped.
                when (intent.getIntExtra(CONTROL_TYPE, 0)) {
                    CONTROL_TYPE_PLAY -> {
                        playerView.player?.run {
                            // The choice comes from isPlaying, not from which button was pressed,
                            // because PLAY and PAUSE carry the same control type.
                            if (isPlaying) {
                                pause()
                            } else {
                                play()
                            }
                        }
                        buildPipParams()
                    }
                    CONTROL_TYPE_FAST_FORWARD -> {
                        playerView.player?.run {
                            ff(seekStep)
                        }
                    }
                    CONTROL_TYPE_REWIND -> {
                        playerView.player?.run {
                            rw(seekStep)
                        }
                    }
                }
            }
        }
    }

    /**
     * The catch swallows the IllegalArgumentException the framework throws for a receiver it does
     * not hold.
     */
    fun unregisterReceiver() {
        try {
            receiver?.let {
                activity?.unregisterReceiver(receiver)
                receiver = null
            }
        } catch (ignored: IllegalArgumentException) {
            // The receiver was not registered
        }
    }

    /**
     * Each button maps to accessibilityProps keys, a title string, a drawable name with a fallback
     * resource, a control type for the receiver and a request code.
     */
    enum class PiPAction {
        PLAY,
        PAUSE,
        SEEK_FORWARD,
        SEEK_BACKWARD;

        val accessibilityHint: String
            get() = when (this) {
                PLAY -> "accessibility_play_hint"
                PAUSE -> "accessibility_pause_hint"
                SEEK_FORWARD -> "accessibility_forward_hint"
                SEEK_BACKWARD -> "accessibility_rewind_hint"
            }
        val accessibilityLabel: String
            get() = when (this) {
                PLAY -> "accessibility_play_label"
                PAUSE -> "accessibility_pause_label"
                SEEK_FORWARD -> "accessibility_forward_label"
                SEEK_BACKWARD -> "accessibility_rewind_label"
            }

        val titleRes: Int
            get() = when (this) {
                PLAY -> R.string.pip_play
                PAUSE -> R.string.pip_pause
                SEEK_FORWARD -> R.string.pip_seek_forward
                SEEK_BACKWARD -> R.string.pip_seek_backward
            }

        val controlType: Int
            get() = when (this) {
                PLAY -> CONTROL_TYPE_PLAY
                PAUSE -> CONTROL_TYPE_PLAY
                SEEK_FORWARD -> CONTROL_TYPE_FAST_FORWARD
                SEEK_BACKWARD -> CONTROL_TYPE_REWIND
            }

        val iconName: String
            get() = when (this) {
                PLAY -> "pip_play"
                PAUSE -> "pip_pause"
                SEEK_FORWARD -> "pip_seek_forward"
                SEEK_BACKWARD -> "pip_seek_backward"
            }

        val iconRes: Int
            get() = when (this) {
                PLAY -> R.drawable.ic_pip_play
                PAUSE -> R.drawable.ic_pip_pause
                SEEK_FORWARD -> R.drawable.ic_pip_seek_forward
                SEEK_BACKWARD -> R.drawable.ic_pip_seek_backward
            }

        val requestCode: Int
            get() = when (this) {
                PLAY -> REQUEST_PLAY_PAUSE
                PAUSE -> REQUEST_PLAY_PAUSE
                SEEK_FORWARD -> REQUEST_FAST_FORWARD
                SEEK_BACKWARD -> REQUEST_REWIND
            }
    }

    companion object {
        private const val LOG_TAG = "PiPHandler"
        private const val ACTION_PLAYER_PIP_CONTROL = "action_player_pip_control"
        private const val CONTROL_TYPE = "control_type"

        /**
         * Control types travel in the intent extra and are read in onReceive; 0 is not among them,
         * and it is what getIntExtra returns when the extra is absent.
         */
        private const val CONTROL_TYPE_FAST_FORWARD = 1
        private const val CONTROL_TYPE_REWIND = 2
        private const val CONTROL_TYPE_PLAY = 3

        private const val REQUEST_FAST_FORWARD = 4
        private const val REQUEST_REWIND = 5
        private const val REQUEST_PLAY_PAUSE = 6

        /**
         * Returns false below Android O or when the context is null, since a null manager makes
         * the comparison with MODE_ALLOWED fail; from Q on it uses unsafeCheckOpNoThrow, before
         * that checkOpNoThrow, both for this process's uid.
         */
        fun isPipPermitted(context: Context?): Boolean {
            val packageName = context?.packageName
            val manager = context?.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager?

            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        manager?.unsafeCheckOpNoThrow(
                            AppOpsManager.OPSTR_PICTURE_IN_PICTURE, android.os.Process.myUid(), packageName
                                ?: "",
                        ) == AppOpsManager.MODE_ALLOWED
                    } else {
                        manager?.checkOpNoThrow(
                            AppOpsManager.OPSTR_PICTURE_IN_PICTURE, android.os.Process.myUid(), packageName
                                ?: "",
                        ) == AppOpsManager.MODE_ALLOWED
                    }
        }
    }
}
