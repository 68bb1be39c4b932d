/*
 * Relays player lifecycle and progress events from a sender plugin to the receiver plugins that
 * the base manager has registered for it. On creation it first initializes the dependent plugins
 * and then notifies them. On dismissal it notifies them first and removes them afterwards, so the
 * same receivers see both events. Finish events pass the completion listener on to each receiver.
 */
package com.calletro.plugin_manager.dependencyplugin.playerplugin

import com.calletro.player_protocol.api.PlayerEventCompletionListener
import com.calletro.player_protocol.api.QBPlayerObserverProtocol
import com.calletro.plugin_manager.dependencyplugin.base.manager.DependencyPluginManager

object PlayerDependencyPluginManager: DependencyPluginManager(), QBPlayerObserverProtocol {

    private fun triggerDependentPlugins(
        player: PlayerSenderPlugin,
        function: (PlayerSenderPlugin, PlayerReceiverPlugin) -> Unit
    ) {
        // A null result means nothing is notified, and receivers that are not PlayerReceiverPlugin
        // are skipped.
        val receivers = getReceiverPlugins(player)
            ?.filterIsInstance<PlayerReceiverPlugin>()

        receivers?.forEach {
            function(player, it)
        }
    }

    override fun playerDidCreate(player: PlayerSenderPlugin) {
        initDependentPlugin(player)
        triggerDependentPlugins(player, ::triggerPlayerDidCreate)
    }

    override fun playerDidDismiss(player: PlayerSenderPlugin) {
        triggerDependentPlugins(player, ::triggerPlayerDidDismiss)
        removeReceiverPlugins(player)
    }

    override fun playerDidFinishPlayItem(
        player: PlayerSenderPlugin,
        completion: PlayerEventCompletionListener
    ) {
        val receivers = getReceiverPlugins(player)
            ?.filterIsInstance<PlayerReceiverPlugin>()

        receivers?.forEach {
            triggerPlayerDidFinishPlayItem(player, it, completion)
        }

        // With no receivers nothing would call the listener, so it is completed with true here;
        // when receivers exist, completing it is left to them.
        if (receivers.isNullOrEmpty()) {
            completion.onFinish(true)
        }
    }

    private fun triggerPlayerDidCreate(player: PlayerSenderPlugin, receiver: PlayerReceiverPlugin) {
        receiver.playerDidCreate(player)
    }

    private fun triggerPlayerDidDismiss(player: PlayerSenderPlugin, receiver: PlayerReceiverPlugin) {
        receiver.playerDidDismiss(player)
    }

    private fun triggerPlayerDidFinishPlayItem(player: PlayerSenderPlugin, receiver: PlayerReceiverPlugin, listener: PlayerEventCompletionListener) {
        receiver.playerDidFinishPlayItem(player, listener)
    }

    override fun playerProgressUpdate(
        player: PlayerSenderPlugin,
        currentTime: Long,
        duration: Long
    ) {
        triggerDependentPlugins(player) { sender, receiver ->
            receiver.playerProgressUpdate(player, currentTime, duration)
        }
    }
}
