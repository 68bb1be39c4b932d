package com.calletro.player_protocol.api

/**
 * Told when a player event has been handled, e.g. when the dependent plugins are done with the end
 * of a play item; isPlayNextItem says whether playback should go on to the next item.
 */
interface PlayerEventCompletionListener {
    /**
     * False: playback does not go on to the next item.
     */
    fun onFinish(isPlayNextItem: Boolean)
}
