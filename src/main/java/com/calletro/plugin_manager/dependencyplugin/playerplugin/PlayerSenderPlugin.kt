package com.calletro.plugin_manager.dependencyplugin.playerplugin

import android.view.View
import com.calletro.plugin_manager.dependencyplugin.base.interfaces.SenderPlugin

/**
 * The player as its dependent plugins see it: its view, ads URL, container, the player object and
 * media source, the entry it plays, and its position and transport.
 */
interface PlayerSenderPlugin : SenderPlugin {
    var senderView: View
    var senderAdsUrl: String
    /**
     * The only nullable member, so a sender may have no container.
     */
    var pluginPlayerContainer: Any?
    var playerObject: Any
    var entry: Map<String, Any?>
    var senderMediaSource: Any

    fun playbackDuration(): Long

    fun playbackPosition(): Long

    fun pluggablePlayerPause()

    fun pluggablePlayerResume()
}
