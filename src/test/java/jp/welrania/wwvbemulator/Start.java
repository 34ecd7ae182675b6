package jp.welrania.wwvbemulator;

import static org.robolectric.Shadows.shadowOf;

import android.media.AudioTrack;
import android.os.Looper;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, not a test: the host's part of a device. It runs MainActivity through create, start
 * and resume, then turns the main looper so that the app's runnable sends one bit a second, and
 * prints each second what the screen shows and which tone plays. mvn test -Dtest=Start
 * -Dseconds=N
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void run() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		for (int i = Integer.getInteger("seconds", 65); i > 0; i--) {
			// The runnable reposts itself after 800 ms and waits there for the next second to send
			// its bit; the bit's tone starts within 800 ms of it.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
			System.out.print(text(activity, R.id.textview1).replace('\n', ' ') + " | "
					+ text(activity, R.id.textview2) + " | " + text(activity, R.id.textview3));
			Thread.sleep(Math.max(0, 900 - System.currentTimeMillis() % 1000));
			System.out.println(" | " + tone(activity));
		}
	}

	static String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String tone(MainActivity activity) throws Exception {
		String playing = playing(activity);
		return playing.isEmpty() ? "no tone" : playing.replace("audioTrack08", "0 bit: 0.8 s tone")
				.replace("audioTrack05", "1 bit: 0.5 s tone").replace("audioTrack02", "marker: 0.2 s tone");
	}

	/** MainActivity's tracks for a marker, a 1 bit and a 0 bit. */
	static final String[] TRACKS = {"audioTrack02", "audioTrack05", "audioTrack08"};

	/** The names of those of MainActivity's three tracks that are playing, space-separated. */
	static String playing(MainActivity activity) throws Exception {
		String playing = "";
		for (String name : TRACKS) {
			if (((AudioTrack) field(activity, name)).getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
				playing += (playing.isEmpty() ? "" : " ") + name;
			}
		}
		return playing;
	}

	/** A private field of MainActivity. */
	static Object field(MainActivity activity, String name) throws Exception {
		Field field = MainActivity.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(activity);
	}
}
