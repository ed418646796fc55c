/*
 * Plays raw sound resources, each on a new MediaPlayer that starts itself when preparation
 * finishes and releases itself on completion; the list keeps players referenced until they finish.
 */
package cylavik.espadaninja

import android.content.Context
import android.media.MediaPlayer
import android.support.annotation.RawRes

class MediaPlayers(context: Context) {

    private val context: Context = context.applicationContext
    private val playersInUse = mutableListOf<MediaPlayer>()

    private fun buildPlayer() = MediaPlayer().apply {
        setOnPreparedListener(MediaPlayer.OnPreparedListener {
            start()
        })
        setOnCompletionListener(MediaPlayer.OnCompletionListener {
            it.release()
            playersInUse.remove(it)
        })
    }

    fun playSound(@RawRes rawResId: Int) {
        // Returns without playing if no descriptor is available.
        val descriptor = context.resources.openRawResourceFd(rawResId) ?: return

        val player = buildPlayer()
        playersInUse.add(player)
        player.setDataSource(
                descriptor.fileDescriptor,
                descriptor.startOffset,
                descriptor.declaredLength)
        descriptor.close()
        // Prepares asynchronously; playback begins in the prepared listener.
        player.prepareAsync()
    }
}
