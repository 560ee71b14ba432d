/*
 * Plays a looping ring sound with optional repeating vibration, plus a one-shot closing sound that
 * calls back when it finishes. A single MediaPlayer is reused for both sounds. currentResId
 * records which raw resource is loaded, so play() resets and reloads the source only when the
 * resource changes; otherwise it stops and re-prepares the same source. startRinging clears any
 * completion listener that playThen installed earlier.
 */
package im.xinda.youdu.loader

import android.content.Context
import android.media.MediaPlayer
import android.os.Vibrator
import android.support.annotation.RawRes
import im.xinda.youdu.AppResources
import im.xinda.youdu.app.AppRuntime

class RingtonePlayer : MediaPlayer.OnErrorListener {
    private var player: MediaPlayer? = MediaPlayer()
    private var currentResId = 0

    private val vibrator =
        AppRuntime.instance.context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?

    private fun setSource(@RawRes resId: Int): RingtonePlayer {
        val fd = AppRuntime.instance.context.resources.openRawResourceFd(resId)
        try {
            player?.setDataSource(fd.fileDescriptor, fd.startOffset, fd.length)
            // Updated only after setDataSource succeeds, so a failed load leaves the previous id
            // and the next play() retries the load.
            currentResId = resId
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            fd.close()
        }
        return this
    }

    private fun vibrate(pattern: LongArray, loop: Int) {
        if (vibrator != null && vibrator.hasVibrator()) vibrator.vibrate(pattern, loop)
    }

    private fun prepare() {
        player?.prepare()
    }

    private fun play(@RawRes resId: Int, loop: Boolean) {
        // Stopping moves a playing or completed player to the Stopped state, from which prepare()
        // is allowed again.
        if (player?.isPlaying == true || currentResId == resId) player?.stop()
        // A player must be reset before it can take a new data source.
        if (currentResId != resId) {
            player?.reset()
            setSource(resId)
        }
        prepare()
        player?.isLooping = loop
        player?.start()
        // Rewinds so each call starts the sound from the beginning, even when the same resource
        // was already loaded.
        player?.seekTo(0)
    }

    fun ensurePlaying(vibrateFirst: Boolean) {
        // Restarts when nothing is playing or when the closing sound is the loaded resource.
        if (player?.isPlaying != true || currentResId != AppResources.RawRes2.phonering) startRinging(vibrateFirst)
    }

    fun startRinging(vibrateFirst: Boolean) {
        play(AppResources.RawRes2.phonering, true)
        // repeat index 0: keeps vibrating until cancelled
        if (vibrateFirst) vibrate(longArrayOf(1000L, 1000L), 0)
        // Drops a listener left by playThen so the looping ring never fires it.
        player?.setOnCompletionListener(null)
    }

    fun stop() {
        if (player?.isPlaying == true) {
            player?.stop()
        }
        vibrator?.run {
            if (hasVibrator()) cancel()
        }
    }

    fun playThen(listener: MediaPlayer.OnCompletionListener?) {
        play(AppResources.RawRes2.phone_ringclose, false)
        player?.setOnCompletionListener(object : MediaPlayer.OnCompletionListener {
            override fun onCompletion(mp: MediaPlayer?) {
                // Stops any vibration left running by startRinging before handing completion to
                // the caller.
                if (vibrator?.hasVibrator() == true) vibrator?.cancel()
                listener?.onCompletion(mp)
            }
        })
    }

    /**
     * Reports every error as handled.
     */
    override fun onError(mp: MediaPlayer?, what: Int, extra: Int) = true
}
