package app.device

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.os.Vibrator
import androidx.core.content.ContextCompat
import app.log.AppLogger

/**
 * Handling feedback functions (vibration, playing sounds). Vibration is only done
 * if the VIBRATE permission was granted before.
 */
object FeedbackHandler
{
    private var mediaPlayer: MediaPlayer? = null

    /**
     * Simple vibration function.
     */
    private fun vibrate(context: Context)
    {
        // Without the VIBRATE permission, vibration is skipped and nothing is reported.
        if(ContextCompat.checkSelfPermission(context, Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED)
        {
            val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            vibrator.vibrate(250)
        }
    }

    /**
     * Plays sound and vibrates depending on the given parameters and the current state of the device permissions.
     */
    fun playFeedback(context: Context, sound: Int, playSound: Boolean, playVibration: Boolean)
    {
        if(playSound)
        {
            try
            {
                // Each call releases the previous player and creates a new one. create returns
                // null on failure, and the ?. then skips start.
                mediaPlayer?.release()
                mediaPlayer = MediaPlayer.create(context, sound)
                mediaPlayer?.start()
            }
            catch(e: Exception)
            {
                // A failure here is only logged, so vibration below still runs.
                AppLogger.logError("MusicVibrationHandler", e)
            }
        }
        if(playVibration) vibrate(context)
    }
}
