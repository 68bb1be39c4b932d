/*
 * Keeps one shared holder whose live data carries the current player; closing it releases that
 * player and drops the instance, so the next getOrCreate builds a fresh one.
 */
package app.player

import androidx.lifecycle.MutableLiveData
import com.calletro.quickbrickplayerplugin.api.IPlayer
import player.exo.ResourceHolder

internal class PlayerHolder : ResourceHolder() {
    private val playerLiveData = MutableLiveData<IPlayer>()

    override fun close() {
        super.close()

        PlayerHolder.releaseInstance()
    }

    fun getPlayerLiveData() = playerLiveData

    companion object {
        private var instance: PlayerHolder? = null

        @JvmStatic
        @Synchronized
        fun getOrCreate(): PlayerHolder {
            if (instance == null) {
                instance = PlayerHolder()
            }

            return instance!!
        }

        @Synchronized
        fun releaseInstance() {
            // The player is captured first so observers see null before release runs on it.
            val currentPlayer = instance?.getPlayerLiveData()?.value

            instance?.getPlayerLiveData()?.value = null

            currentPlayer?.release()

            instance = null
        }
    }
}
