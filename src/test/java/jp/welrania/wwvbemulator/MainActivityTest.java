/*
 * Robolectric tests run MainActivity through its lifecycle and check its layout, the saved
 * daylight-saving choice, the clock text, the tone sent each second against a UTC frame, the tone
 * buffers, pausing and release. They read private fields and playing tracks by reflection through
 * Start's helpers. Activities built in one test share the application's "pref" file, so a choice
 * saved by one is read by the next.
 */
package jp.welrania.wwvbemulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioTrack;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.RadioGroup;

import com.google.android.gms.ads.AdView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void launchShowsTheLayoutKeepsTheScreenOnAndStartsSending() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		// With no saved choice, the group starts on dst0.
		assertEquals(R.id.dst0, ((RadioGroup) activity.findViewById(R.id.group)).getCheckedRadioButtonId());
		assertTrue((activity.getWindow().getAttributes().flags
				& WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertTrue(activity.findViewById(R.id.adView) instanceof AdView);
		// The banner from the layout is the same object that MainActivity keeps in mAdView.
		assertSame(activity.findViewById(R.id.adView), Start.field(activity, "mAdView"));
		for (String name : Start.TRACKS) {
			assertEquals(AudioTrack.STATE_INITIALIZED, ((AudioTrack) Start.field(activity, name)).getState());
		}
		assertTrue(Start.text(activity, R.id.textview3).matches("\\d\\d:\\d\\d:\\d\\d"));
	}

	@Test
	public void daylightSavingChoiceIsSavedAndRestored() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.findViewById(R.id.dst1).performClick();
		assertEquals("1", preferences().getString("key", null));
		assertEquals(1, Start.field(activity, "dstflag"));

		// A second activity in the same test reads the "1" saved by the first, so it starts with
		// dst1 checked.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(R.id.dst1, ((RadioGroup) activity.findViewById(R.id.group)).getCheckedRadioButtonId());
		assertEquals(1, Start.field(activity, "dstflag"));
		activity.findViewById(R.id.dst0).performClick();
		assertEquals("0", preferences().getString("key", null));
		assertEquals(0, Start.field(activity, "dstflag"));
	}

	@Test
	public void clockShowsLocalDateDayOfYearAndTime() {
		TimeZone zone = TimeZone.getDefault();
		// Chatham Islands time is 12:45 or 13:45 ahead of UTC: hour, minute and often the day differ.
		TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Chatham"));
		try {
			MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			long now = System.currentTimeMillis();
			String shown = Start.text(activity, R.id.textview1) + "|" + Start.text(activity, R.id.textview2) + "|"
					+ Start.text(activity, R.id.textview3);
			// The clock may tick between setup and reading now, so the previous second is also
			// accepted; for example, text set at 12:00:00.999 and now read at 12:00:01.001.
			assertTrue(shown, shown.equals(clock(now)) || shown.equals(clock(now - 1000)));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	/**
	 * The expected text is weekday and day, then a newline, then month and year; day of year after
	 * "Julian Day: "; then the time, with the three views joined by "|".
	 */
	private static String clock(long time) {
		return new SimpleDateFormat("EEEE d'\n'MMMM yyyy'|Julian Day: 'D'|'HH:mm:ss", Locale.US)
				.format(new Date(time));
	}

	// BCD weight of each second of the frame: minute 1-8, hour 12-18, day of year 22-33, year 45-53.
	private static final int[] WEIGHT = {0, 40, 20, 10, 0, 8, 4, 2, 1, 0, 0, 0, 20, 10, 0, 8, 4, 2, 1,
			0, 0, 0, 200, 100, 0, 80, 40, 20, 10, 0, 8, 4, 2, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 80, 40,
			20, 10, 0, 8, 4, 2, 1, 0, 0, 0, 0, 0, 0};

	@Test
	public void eachSecondSendsItsBitOfTheUtcFrame() throws Exception {
		// Saved before the activity is created, so it starts with dstflag 1; under it, seconds 57
		// and 58 are expected as 1 bits.
		preferences().edit().putString("key", "1").commit();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// A whole frame, one second at a time: each call of the runnable waits for the next second.
		for (int i = 0; i < 61; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
			// The runnable has just sent the bit of the second that began at this boundary.
			long sent = System.currentTimeMillis() / 1000 * 1000;
			Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			utc.setTimeInMillis(sent);
			int second = utc.get(Calendar.SECOND);
			int[] value = {utc.get(Calendar.MINUTE), utc.get(Calendar.HOUR_OF_DAY),
					utc.get(Calendar.DAY_OF_YEAR), utc.get(Calendar.YEAR) % 100};
			// Seconds 0-8 carry the minute, 9-18 the hour, 19-33 the day of year, and the rest the
			// two-digit year.
			int field = second < 9 ? 0 : second < 19 ? 1 : second < 34 ? 2 : 3;
			// The scale picks the decimal digit a weight belongs to. For day 245 at second 22, the
			// weight is 200 and the scale 100, so 245/100%10 = 2 and 2 & 2 ≠ 0 gives a 1 bit. At
			// second 23 the weight is 100, so 2 & 1 = 0 gives a 0 bit.
			int scale = WEIGHT[second] >= 100 ? 100 : WEIGHT[second] >= 10 ? 10 : 1;
			// Second 55 carries whether the UTC year is a leap year.
			boolean one = second == 55 ? new GregorianCalendar().isLeapYear(utc.get(Calendar.YEAR))
					: second == 57 || second == 58 || (value[field] / scale % 10 & WEIGHT[second] / scale) != 0;
			// Markers fall at second 0 and at 9, 19, …, 59.
			boolean marker = second % 10 == 9 || second == 0;
			String expected = marker ? "audioTrack02" : one ? "audioTrack05" : "audioTrack08";
			// The tone must be seen this many ms after the boundary, within −20 to +250 ms; for a
			// 1 bit, between 480 and 749 ms.
			int lead = marker ? 800 : one ? 500 : 200;

			// The bit's thread stops the last tone at once; the new one plays until the runnable runs
			// again, so wait until it plays.
			Thread.sleep(100);
			String playing = Start.playing(activity);
			// Polls every 5 ms, giving up 2 s after the boundary so a missing tone fails the
			// assertion rather than hanging.
			while (playing.isEmpty() && System.currentTimeMillis() - sent < 2000) {
				Thread.sleep(5);
				playing = Start.playing(activity);
			}
			long after = System.currentTimeMillis() - sent;
			assertEquals("second " + second, expected, playing);
			assertTrue("second " + second + " after " + after, after >= lead - 20 && after < lead + 250);
		}
	}

	@Test
	public void tonesAreHalfScale20kHzSinesFollowedBySilence() throws Exception {
		// Only create is run, which is enough to build the tracks for these checks.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
		double[] seconds = {0.2, 0.5, 0.8};
		for (int t = 0; t < 3; t++) {
			// For example, 0.2 s at 44100 Hz gives 8820 samples.
			int samples = (int) (seconds[t] * 44100);
			// The track's buffer is sized at four bytes an entry, two frames of 16-bit mono.
			assertEquals(4 * samples, ((AudioTrack) Start.field(activity, Start.TRACKS[t])).getBufferSizeInFrames());
			activity.generateBuffer(seconds[t]);
			// The buffer holds twice the tone's samples: the sine first, then as many zeros.
			assertEquals(2 * samples, activity.buffer.length);
			for (int i = 0; i < activity.buffer.length; i++) {
				// Half of full scale at 20 kHz, sampled at 44100 Hz, cast to short the same way as
				// the expected values.
				double tone = i < samples ? 0.5 * Math.sin(2 * Math.PI * 20000 * i / 44100) : 0;
				assertEquals(i + " of " + seconds[t], (short) (tone * Short.MAX_VALUE), activity.buffer[i]);
			}
		}
	}

	@Test
	public void nothingIsSentWhilePaused() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		String before = Start.text(controller.get(), R.id.textview3);
		controller.pause();
		// Three seconds pass on the looper while paused, yet the shown time stays as it was.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(before, Start.text(controller.get(), R.id.textview3));
		controller.resume();
		// After resume, a single idle of the looper is enough to change the shown time.
		shadowOf(Looper.getMainLooper()).idle();
		assertNotEquals(before, Start.text(controller.get(), R.id.textview3));
	}

	@Test
	public void audioreleaseStopsReleasesAndClearsTheTracks() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
		AudioTrack[] tracks = new AudioTrack[3];
		for (int t = 0; t < 3; t++) {
			tracks[t] = (AudioTrack) Start.field(activity, Start.TRACKS[t]);
		}
		// One track is playing when released, so release is checked on a playing track as well as
		// on stopped ones.
		tracks[1].play();
		activity.audiorelease();
		for (int t = 0; t < 3; t++) {
			assertEquals(AudioTrack.PLAYSTATE_STOPPED, tracks[t].getPlayState());
			assertEquals(AudioTrack.STATE_UNINITIALIZED, tracks[t].getState());
			assertNull(Start.field(activity, Start.TRACKS[t]));
		}
	}

	/**
	 * The same file and key that MainActivity saves the daylight-saving choice under.
	 */
	private static SharedPreferences preferences() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("pref", Context.MODE_PRIVATE);
	}
}
