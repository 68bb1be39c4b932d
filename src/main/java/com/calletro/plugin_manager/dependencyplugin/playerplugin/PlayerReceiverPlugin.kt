package com.calletro.plugin_manager.dependencyplugin.playerplugin

import com.calletro.player_protocol.api.QBPlayerObserverProtocol

/**
 * A plugin that depends on the player: the plugin manager creates it from the plugin
 * configuration, and it receives the player's events.
 */
interface PlayerReceiverPlugin : QBPlayerObserverProtocol
