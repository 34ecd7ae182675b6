package jp.welrania.wwvbemulator;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Robolectric's AudioTrack shadow writes bytes but not shorts, so a static track written with
 * write(short[], int, int) never gets its data and cannot play. This takes the samples as written.
 */
@Implements(AudioTrack.class)
public class ShadowStaticAudioTrack extends ShadowAudioTrack {

	@Implementation
	protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts,
			int format, boolean isBlocking) {
		return sizeInShorts;
	}
}
