package com.calletro.player_protocol.api

import com.calletro.plugin_manager.dependencyplugin.playerplugin.PlayerSenderPlugin

/**
 * The player lifecycle and progress events a player sends to those that observe it.
 */
interface QBPlayerObserverProtocol {
    /**
     * Every callback is given the player, so one observer can follow several players.
     */
    fun playerDidCreate(player: PlayerSenderPlugin)

    fun playerDidDismiss(player: PlayerSenderPlugin)

    /**
     * The observer calls completion once it is done with the finished item.
     */
    fun playerDidFinishPlayItem(player: PlayerSenderPlugin, completion: PlayerEventCompletionListener)

    fun playerProgressUpdate(player: PlayerSenderPlugin, currentTime: Long, duration: Long)
}
