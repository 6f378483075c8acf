/*
 * Checks under Robolectric that playing feedback again releases the earlier MediaPlayer. A shadow
 * create listener records every player in creation order, and after three plays only the last one
 * is still started.
 */
package app.device

import android.media.MediaPlayer
import com.torroren.android.sdk.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.State.END
import org.robolectric.shadows.ShadowMediaPlayer.State.STARTED

@RunWith(RobolectricTestRunner::class)
class FeedbackHandlerTest {
    @Test
    fun eachSoundReleasesThePlayerOfTheSoundBefore() {
        val players = mutableListOf<MediaPlayer>()
        // Every data source reports a 300 ms duration and no preparation delay, so each shadow
        // player can prepare and start at once.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(300, 0) }
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }

        repeat(3) { FeedbackHandler.playFeedback(RuntimeEnvironment.getApplication(), R.raw.harp_high_note, true, false) }

        // END is the shadow state after release(), so three plays must leave two released players
        // and one playing.
        assertEquals(listOf(END, END, STARTED), players.map { shadowOf(it).state })
    }
}
