/*
 * Commands from the debugging console are posted to the main looper, where executeCommand sends
 * each one to play, pause, an absolute seek or a relative seek on the IPlayer. Seek commands take
 * seconds as text and convert them to milliseconds. A seek is dropped with a logged error when the
 * argument is missing or unparsable, or when seekableDuration is zero.
 */
package player.exo

import android.os.Handler
import android.os.Looper

import com.calletro.debugging.ConsoleCommands
import com.calletro.quickbrickplayerplugin.api.IPlayer
import com.calletro.util.APLogger

/**
 * Provides access to the player from the debugging console, running the commands on the main thread.
 */
internal class ConsoleCommandHandler(private val player: IPlayer) : ConsoleCommands.ICommandHandler {

    companion object {
        const val TAG = "PlayerExo.ConsoleCommandHandler"

        // Command Identifier constants
        const val COMMAND_PLAY = "player.play"
        const val COMMAND_PAUSE = "player.pause"
        const val COMMAND_SEEK = "player.seek"
        const val COMMAND_SEEK_RELATIVE = "player.offset"

        // as seek commands require time, we multiply to have MS time
        private const val MILLIS_IN_SECOND = 1000L

        /**
         * Truncates toward zero, so 1.5 seconds gives 1500 and 0.0004 seconds gives 0.
         */
        fun toMillis(seconds: Float): Long {
            return (seconds * MILLIS_IN_SECOND).toLong()
        }

        private fun executeCommand(command: String, handler: ConsoleCommandHandler, argument: String?) {
            // A command not listed here is ignored without any log.
            when (command) {
                COMMAND_PLAY -> handler.player.play()
                COMMAND_PAUSE -> handler.player.pause()
                COMMAND_SEEK -> handler.seek(argument)
                COMMAND_SEEK_RELATIVE -> handler.seekRelative(argument)
            }
        }
    }

    /**
     * Because this handler is bound to the main looper, every player call runs on the main thread,
     * whichever thread calls handle.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun commands(): Set<String> {
        return setOf(
            COMMAND_PLAY,
            COMMAND_PAUSE,
            COMMAND_SEEK,
            COMMAND_SEEK_RELATIVE
        )
    }

    override fun handle(command: String, argument: String?) {
        // Returns at once, and the command runs later on the main thread.
        handler.post {
            executeCommand(command = command, handler = this, argument = argument)
        }
    }

    private fun seek(argument: String?) {
        if (argument.isNullOrEmpty()) {
            APLogger.error(TAG, "No arguments provided, absolute position in seconds expected (negative values to seek relative to the end)")
            return
        }
        val duration = player.seekableDuration
        if (duration == 0L) {
            APLogger.error(TAG, "Seek is not supported")
            return
        }

        val position = argument.toFloatOrNull()
        when {
            position == null ->
                APLogger.error(TAG, "Could not parse argument $argument, absolute position in seconds expected")
            // Clamped to the end, so with a duration of 60000 an argument of 100 seeks to 60000.
            position >= 0.0f ->
                player.seekTo(toMillis(position).coerceAtMost(duration))
            else ->
                player.seekTo((duration + toMillis(position)).coerceIn(0L, duration))
        }
    }

    private fun seekRelative(argument: String?) {
        if (argument.isNullOrEmpty()) {
            APLogger.error(TAG, "No arguments provided, delta in seconds expected")
            return
        }
        val duration = player.seekableDuration
        if (duration == 0L) {
            APLogger.error(TAG, "Seek is not supported")
            return
        }

        val position = argument.toFloatOrNull()
        when {
            position == null -> {
                APLogger.error(TAG, "Could not parse argument $argument, delta in seconds expected")
                return
            }
            // A delta smaller than one millisecond, such as 0.0004, passes this check but still
            // converts to 0.
            0.0f == position -> {
                APLogger.error(TAG, "Ignored zero relative seek")
                return
            }
            position > 0.0f -> // position is not checked against the duration
                player.ff(toMillis(position))
            else ->
                player.rw(-toMillis(position))
        }
    }
}
