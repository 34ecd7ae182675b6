/*
 * Emits a time code as audio: once each second it stops any tone, waits 0.2, 0.5 or 0.8 s, then
 * plays a 20 kHz tone. The gap is chosen from the UTC minute, hour, day of year, two-digit year,
 * leap year and a stored daylight-saving choice. onCreate restores that choice, wires the radio
 * group to save it, and calls frchange to build three static AudioTracks from generateBuffer.
 * onResume starts a self-reposting Runnable on a main-thread Handler that waits for each second
 * boundary, refreshes the local date and time on screen and calls one beep method; onPause stops
 * it, and onDestroy releases the tracks and exits the process.
 */
package jp.welrania.wwvbemulator;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Calendar;
import java.util.TimeZone;

public class MainActivity extends Activity{

	private AdView mAdView;
	/**
	 * Holds 0.2 s of tone followed by silence and is played by beep08 after its 0.8 s gap, so a
	 * beep08 second is mostly silent.
	 */
	private AudioTrack audioTrack02 = null;
	/**
	 * Holds 0.5 s of tone and is played by beep05 after a 0.5 s gap.
	 */
	private AudioTrack audioTrack05 = null;
	/**
	 * Holds 0.8 s of tone and is played by beep02 after a 0.2 s gap, so its tone fills the rest of
	 * that second.
	 */
	private AudioTrack audioTrack08 = null;
	private AudioTrack audioTracktan = null;
	private AudioTrack audioTracktyou = null;

	/**
	 * Scratch sample array replaced by each generateBuffer call; after frchange it holds the 0.8 s
	 * samples, and the beep threads only test it for null.
	 */
	protected short[] buffer = null;

	/**
	 * The tracks are mono, so this does not set the output channels; it doubles the buffer length
	 * and the byte size passed to each AudioTrack.
	 */
	protected static final int CHANNEL = 2;

	/**
	 * Bits per sample; together with CHANNEL it gives 4 bytes per buffer entry in frchange.
	 */
	protected static final int BITRATE = 16;

	protected int SAMPLERATE = 44100;

	/**
	 * Tone pitch in Hz; at 44100 samples per second one 20 kHz cycle spans only about 2.2 samples.
	 */
	private double frequency = 20000;


	/**
	 * Scales the sine to half of full range, so peaks reach about ±16383 after scaling by
	 * Short.MAX_VALUE.
	 */
	private static final double amplification = 0.5;

	/**
	 * Either 0 or 1, mirrored as the string "0" or "1" under "key" in the "pref" preferences;
	 * seconds 57 and 58 send it.
	 */
	private int dstflag = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);
		
		MobileAds.initialize(this, new OnInitializationCompleteListener() {
			@Override
			public void onInitializationComplete(InitializationStatus initializationStatus) {
			}
		});
		mAdView = findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);

		RadioGroup radioGroup = findViewById(R.id.group);

		SharedPreferences data = getSharedPreferences("pref", Context.MODE_PRIVATE);
		// A missing value reads as the empty string, which leaves dstflag at 0 and the radio group
		// unchanged.
		String str = data.getString("key", "");
		if (str.equals("1")) {
			dstflag = 1;
			// Checked before the listener is attached, so restoring the saved choice does not
			// write it back.
			radioGroup.check(R.id.dst1);
		}

		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {

				SharedPreferences data = getSharedPreferences("pref", Context.MODE_PRIVATE);

				SharedPreferences.Editor editor = data.edit();
				switch (checkedId) {

					case R.id.dst0:
						dstflag = 0;
						editor.putString("key", "0");
						// commit writes synchronously, so the choice is stored even if onDestroy's
						// System.exit follows at once.
						editor.commit();
						break;
					case R.id.dst1:
						dstflag = 1;
						editor.putString("key", "1");
						editor.commit();
						break;
					default:
						break;
				}
			}
		});

		// Keeps the display on while this window is visible.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// The tracks must exist before onResume starts the Runnable, because audiostop
		// dereferences all three.
		frchange();
	}

	/**
	 * Builds the three static tracks in the order 0.2, 0.5, 0.8 s, and each write must follow its
	 * own generateBuffer call because the next call replaces buffer. The byte size is entries ×
	 * CHANNEL × BITRATE / 8; for 0.2 s that is 17640 × 2 × 16 / 8 = 70560.
	 */
	public void frchange() {

		generateBuffer(0.2);
		
		int bufferSize02 = buffer.length * CHANNEL * BITRATE / 8;
		audioTrack02 = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLERATE,
				AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
				bufferSize02, AudioTrack.MODE_STATIC);
		// In static mode the data is loaded once here and replayed later through reloadStaticData.
		audioTrack02.write(buffer, 0, buffer.length);

		generateBuffer(0.5);
		
		int bufferSize05 = buffer.length * CHANNEL * BITRATE / 8;
		audioTrack05 = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLERATE,
				AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
				bufferSize05, AudioTrack.MODE_STATIC);
		audioTrack05.write(buffer, 0, buffer.length);

		generateBuffer(0.8);
		
		int bufferSize08 = buffer.length * CHANNEL * BITRATE / 8;
		audioTrack08 = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLERATE,
				AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
				bufferSize08, AudioTrack.MODE_STATIC);
		audioTrack08.write(buffer, 0, buffer.length);

	}

	@Override
	protected void onResume() {
		if (mAdView != null) {
			mAdView.resume();
		}
		super.onResume();
		// Creates a fresh Handler on the main thread at each resume; run reposts itself through
		// this field.
		handler = new Handler();
		handler.post(runnable);
	}

	@Override
	protected void onPause() {
		if (mAdView != null) {
			mAdView.pause();
		}
		super.onPause();
		// Stops only future seconds; a beep thread already started still plays its tone.
		handler.removeCallbacks(runnable);
	}

	@Override
	protected void onDestroy() {
		if (mAdView != null) {
			mAdView.destroy();
		}
		super.onDestroy();
		// The tracks are stopped and freed before System.exit ends the whole process.
		audiorelease();
		System.exit(0);
	}

	private Handler handler = null;

	/**
	 * Each run blocks the main thread until the second changes, so the screen update and the
	 * chosen beep line up with the boundary.
	 */
	private final Runnable runnable = new Runnable() {

		String weekstr = "";
		String monthstr = "";

		int year = 0;

		int jyear = 0;
		int jmonth = 0;
		int jday = 0;
		int jhour = 0;
		int jminute = 0;
		int jsecond = 0;
		// Ranges from 1 to 366 and comes from the UTC calendar, so near midnight it can differ
		// from the local Julian Day shown on screen.
		int jdayofYear = 0;

		@Override
		public void run() {

			// Second read before waiting; the loop below repeats until the UTC second differs from
			// it.
			int beforesecond = Calendar.getInstance().get(Calendar.SECOND);

			// Wait for the next second boundary, then send one bit of the time code
			for (int i = 0; i < 1; i++) {

				// The UTC calendar supplies the transmitted fields. localcal is only used for the
				// date, weekday, hour and minute shown on screen.
				Calendar calendar = Calendar.getInstance(TimeZone
						.getTimeZone("UTC"));

				Calendar localcal = Calendar.getInstance();

				year = calendar.get(Calendar.YEAR);

				// Two-digit year: 2024 becomes the substring "24", which parses to 24 and is sent
				// at seconds 45 to 53.
				jyear = Integer.parseInt(Integer.toString(year)
						.substring(2, 4));

				jhour = calendar.get(Calendar.HOUR_OF_DAY);
				jminute = calendar.get(Calendar.MINUTE);
				jsecond = calendar.get(Calendar.SECOND);

				if (beforesecond == jsecond) {
					// i-- cancels the loop increment so the body repeats, polling every 10 ms
					// until the second rolls over.
					i--;
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {

					jdayofYear = calendar.get(Calendar.DAY_OF_YEAR);

					int myear = localcal.get(Calendar.YEAR);
					// Calendar.MONTH is zero-based, so adding 1 gives 1 to 12 for the month
					// switch.
					int mmonth = localcal.get(Calendar.MONTH) + 1;
					int mday = localcal.get(Calendar.DAY_OF_MONTH);
					int mhour = localcal.get(Calendar.HOUR_OF_DAY);
					int mminute = localcal.get(Calendar.MINUTE);
					int mdayofWeek = localcal.get(Calendar.DAY_OF_WEEK);
					int mdayofYear = localcal.get(Calendar.DAY_OF_YEAR);

					// DAY_OF_WEEK counts 1 for Sunday up to 7 for Saturday; subtracting 1 gives 0
					// to 6, so Wednesday's 4 becomes 3.
					mdayofWeek = mdayofWeek - 1;

					switch (mdayofWeek) {
						case 0:
							weekstr = "Sunday ";
							break;
						case 1:
							weekstr = "Monday ";
							break;
						case 2:
							weekstr = "Tuesday ";
							break;
						case 3:
							weekstr = "Wednesday ";
							break;
						case 4:
							weekstr = "Thursday ";
							break;
						case 5:
							weekstr = "Friday ";
							break;
						case 6:
							weekstr = "Saturday ";
							break;
					}
					switch (mmonth) {
						case 1:
							monthstr = "January ";
							break;
						case 2:
							monthstr = "February ";
							break;
						case 3:
							monthstr = "March ";
							break;
						case 4:
							monthstr = "April ";
							break;
						case 5:
							monthstr = "May ";
							break;
						case 6:
							monthstr = "June ";
							break;
						case 7:
							monthstr = "July ";
							break;
						case 8:
							monthstr = "August ";
							break;
						case 9:
							monthstr = "September ";
							break;
						case 10:
							monthstr = "October ";
							break;
						case 11:
							monthstr = "November ";
							break;
						case 12:
							monthstr = "December ";
							break;
					}

					// Gregorian rule applied to the UTC year: 2024 and 2000 are leap years, while
					// 1900 and 2023 are not; the result is sent at second 55.
					boolean leapYear = year % 4 == 0 && (year % 100 != 0 || year % 400 == 0);

					((TextView) findViewById(R.id.textview1)).setText(weekstr
							+ (Integer.toString(mday)) + "\n" + monthstr
							+ (Integer.toString(myear)));
					((TextView) findViewById(R.id.textview2))
							.setText(("Julian Day: " + mdayofYear));

					// Pads each field to two digits, so 9:05:07 shows as 09:05:07; hour and minute
					// are local, while the seconds are the UTC second.
					String hourpad = mhour < 10 ? "0" : "";
					String minutepad = mminute < 10 ? "0" : "";
					String secondpad = jsecond < 10 ? "0" : "";
					((TextView) findViewById(R.id.textview3)).setText(hourpad + mhour + ":" + minutepad + mminute + ":" + secondpad + jsecond);

					// beep08: marker, beep05: bit 1, beep02: bit 0
					switch (jsecond) {
						// Second 0 and every second ending in 9 send a marker; seconds not tied to
						// a field send a constant 0.
						case 0:
							beep08();
							break;
						case 1:
							// Minute tens use weights 40, 20, 10: minute 57 gives 1 (57 ≥ 40), 0
							// (57 % 40 = 17), 1 (57 % 20 = 17 ≥ 10), so 40 + 10 = 50.
							if (jminute >= 40) {
								beep05();
							} else {
								beep02();
							}
							break;
						case 2:
							if ((jminute % 40) >= 20) {
								beep05();
							} else {
								beep02();
							}
							break;
						case 3:
							if ((jminute % 20) >= 10) {
								beep05();
							} else {
								beep02();
							}
							break;
						case 4:
							beep02();
							break;
						case 5:
							// Minute units use weights 8, 4, 2, 1, and the repeated % 10 has no
							// effect; units 7 gives 0, 1 (7 % 8 ≥ 4), 1 (7 % 4 = 3 ≥ 2), 1 (7 %
							// 2).
							if (((jminute % 10) % 10) >= 8) {
								beep05();
							} else {
								beep02();
							}
							break;
						case 6:
							if ((((jminute % 10) % 10) % 8) >= 4) {
								beep05();
							} else {
								beep02();
							}
							break;
						case 7:
							if ((((jminute % 10) % 10) % 4) >= 2) {
								beep05();
							} else {
								beep02();
							}
							break;
						case 8:
							if ((((jminute % 10) % 10) % 2) >= 1) {
								beep05();
							} else {
								beep02();
							}
							break;
						case 9:
							beep08();
							break;
						case 10:
							beep02();
							break;
						case 11:
							beep02();
							break;
						case 12:
							// Hour tens use weights 20, 10: hour 23 gives 1, then 23 % 20 = 3
							// gives 0.
							if (jhour >= 20) {
								beep05();
							} else {
								beep02();
							}
							break;
						case 13:
							if ((jhour % 20) >= 10) {
								beep05();
							} else {
								beep02();
							}
							break;
						case 14:
							beep02();
							break;
						case 15:
							// Hour units use weights 8, 4, 2, 1, so hour 23 sends 0, 0, 1, 1.
							if (((jhour % 10) % 10) >= 8) {
								beep05();
							} else {
								beep02();
							}
							break;
						case 16:
							if ((((jhour % 10) % 10) % 8) >= 4) {
								beep05();
							} else {
								beep02();
							}
							break;
						case 17:
							if ((((jhour % 10) % 10) % 4) >= 2) {
								beep05();
							} else {
								beep02();
							}
							break;
						case 18:
							if ((((jhour % 10) % 10) % 2) >= 1) {
								beep05();
							} else {
								beep02();
							}
							break;
						case 19:
							beep08();
							break;
						case 20:
							beep02();
							break;
						case 21:
							beep02();
							break;
						case 22:
							// Day-of-year hundreds use weights 200, 100: day 256 gives 1, then 56
							// < 100 gives 0.
							if (jdayofYear >= 200) {
								beep05();
							} else {
								beep02();
							}
							break;
						case 23:
							if ((jdayofYear % 200) >= 100) {
								beep05();
							} else {
								beep02();
							}
							break;
						case 24:
							beep02();
							break;
						case 25:
							// Tens of the day of year % 100 use weights 80, 40, 20, 10: 56 gives
							// 0, 1 (56 ≥ 40), 0 (56 % 40 = 16), 1 (56 % 20 = 16 ≥ 10), so 50.
							if (((jdayofYear % 200) % 100) >= 80) {
								beep05();
							} else {
								beep02();
							}
							break;
						case 26:
							if ((((jdayofYear % 200) % 100) % 80) >= 40) {
								beep05();
							} else {
								beep02();
							}
							break;
						case 27:
							if ((((jdayofYear % 200) % 100) % 40) >= 20) {
								beep05();
							} else {
								beep02();
							}
							break;
						case 28:
							if ((((jdayofYear % 200) % 100) % 20) >= 10) {
								beep05();
							} else {
								beep02();
							}
							break;
						case 29:
							beep08();
							break;
						case 30:
							// Day-of-year units use weights 8, 4, 2, 1, so day 256 sends 0, 1, 1,
							// 0 for 6.
							if (((((jdayofYear % 200) % 100) % 10) % 10) >= 8) {
								beep05();
							} else {
								beep02();
							}
							break;
						case 31:
							if (((((jdayofYear % 200) % 100) % 10) % 8) >= 4) {
								beep05();
							} else {
								beep02();
							}
							break;
						case 32:
							if (((((jdayofYear % 200) % 100) % 10) % 4) >= 2) {
								beep05();
							} else {
								beep02();
							}
							break;
						case 33:
							if (((((jdayofYear % 200) % 100) % 10) % 2) >= 1) {
								beep05();
							} else {
								beep02();
							}
							break;
						case 34:
							beep02();
							break;
						case 35:
							beep02();
							break;
						case 36:
							beep02();
							break;
						case 37:
							beep02();
							break;
						case 38:
							beep02();
							break;
						case 39:
							beep08();
							break;
						case 40:
							beep02();
							break;
						case 41:
							beep02();
							break;
						case 42:
							beep02();
							break;
						case 43:
							beep02();
							break;
						case 44:
							beep02();
							break;
						case 45:
							// Tens of the two-digit year use weights 80, 40, 20, 10: 24 gives 0,
							// 0, 1 (24 ≥ 20), 0 (24 % 20 = 4).
							if (jyear >= 80) {
								beep05();
							} else {
								beep02();
							}
							break;
						case 46:
							if ((jyear % 80) >= 40) {
								beep05();
							} else {
								beep02();
							}
							break;
						case 47:
							if ((jyear % 40) >= 20) {
								beep05();
							} else {
								beep02();
							}
							break;
						case 48:
							if ((jyear % 20) >= 10) {
								beep05();
							} else {
								beep02();
							}
							break;
						case 49:
							beep08();
							break;
						case 50:
							// Year units use weights 8, 4, 2, 1, so 24 sends 0, 1, 0, 0 for 4.
							if ((jyear % 10) >= 8) {
								beep05();
							} else {
								beep02();
							}
							break;
						case 51:
							if (((jyear % 10) % 8) >= 4) {
								beep05();
							} else {
								beep02();
							}
							break;
						case 52:
							if (((jyear % 10) % 4) >= 2) {
								beep05();
							} else {
								beep02();
							}
							break;
						case 53:
							if (((jyear % 10) % 2) >= 1) {
								beep05();
							} else {
								beep02();
							}
							break;
						case 54:
							beep02();
							break;
						case 55:
							if (leapYear) {
								beep05();
							} else {
								beep02();
							}
							break;
						case 56:
							beep02();
							break;
						case 57:
							// Seconds 57 and 58 both carry the same stored flag: beep02 when it is
							// 0, beep05 when it is 1.
							if (dstflag == 0) {
								beep02();
							} else {
								beep05();
							}
							break;
						case 58:
							if (dstflag == 0) {
								beep02();
							} else {
								beep05();
							}
							break;
						case 59:
							beep08();
							break;
					}
				}
			}
			// Reposting 800 ms after the bit starts the next run about 200 ms before the next
			// boundary, where the wait loop takes over.
			handler.postDelayed(runnable, 800);
		}
	};

	/**
	 * Runs on a new thread so the sleep does not block the main thread: it stops whatever is
	 * playing, leaves 200 ms of silence, then plays the 0.8 s tone track. The null checks skip
	 * playback if audiorelease cleared the tracks during the sleep.
	 */
	public void beep02() {
		try {
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						audiostop();
						Thread.sleep(200);
						if ((buffer != null) && (audioTrack02 != null) && (audioTrack05 != null) && (audioTrack08 != null)) {
							// reloadStaticData rewinds the static track to its start, so play
							// sends the tone from the beginning again.
							audioTrack08.reloadStaticData();
							audioTrack08.play();
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			});
			thread.start();
		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same sequence with a 500 ms silence and the 0.5 s track, so the second holds equal parts
	 * silence and tone.
	 */
	public void beep05() {
		try {
			Thread thread = new Thread(new Runnable() {
				public void run() {
					try {
						audiostop();
						Thread.sleep(500);
						if ((buffer != null) && (audioTrack02 != null) && (audioTrack05 != null) && (audioTrack08 != null)) {
							audioTrack05.reloadStaticData();
							audioTrack05.play();
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			});
			thread.start();
		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same sequence with an 800 ms silence and the 0.2 s track, whose tone ends near the next
	 * boundary.
	 */
	public void beep08() {
		try {
			Thread thread = new Thread(new Runnable() {
				public void run() {
					try {
						audiostop();
						Thread.sleep(800);
						if ((buffer != null) && (audioTrack02 != null) && (audioTrack05 != null) && (audioTrack08 != null)) {
							audioTrack02.reloadStaticData();
							audioTrack02.play();
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			});
			thread.start();
		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Requires all three tracks to be non-null. It runs on beep worker threads and stops only
	 * tracks in the playing state, which cuts off a tone left over from the previous second.
	 */
	public void audiostop() {

		if (audioTrack02.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
			audioTrack02.stop();
		}
		if (audioTrack05.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
			audioTrack05.stop();
		}
		if (audioTrack08.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
			audioTrack08.stop();
		}
	}

	/**
	 * Drops buffer, then stops, releases and nulls each track; the nulls make pending beep threads
	 * skip play.
	 */
	public void audiorelease() {
		if (buffer != null) {
			buffer = null;
		}
		if (audioTrack02 != null) {
			audioTrack02.stop();
			audioTrack02.release();
			audioTrack02 = null;
		}
		if (audioTrack05 != null) {
			audioTrack05.stop();
			audioTrack05.release();
			audioTrack05 = null;
		}
		if (audioTrack08 != null) {
			audioTrack08.stop();
			audioTrack08.release();
			audioTrack08 = null;
		}
	}

	/**
	 * Only the first numSamples entries are filled with tone. With CHANNEL 2 the second half stays
	 * zero, so a mono track of this buffer ends in silence. For 0.2 s: 8820 tone samples in a
	 * 17640-entry buffer.
	 */
	public void generateBuffer(double second) {
		// Truncates to whole samples, so 0.5 s × 44100 gives 22050.
		int numSamples = (int) (second * SAMPLERATE);
		buffer = new short[numSamples*CHANNEL];
		for (int i = 0; i < numSamples; i++) {
			buffer[i] = (short) (generateSignal(i) * Short.MAX_VALUE);
		}
	}

	/**
	 * Converts the sample index to seconds and takes the sine at frequency. For index 1, time ≈
	 * 22.68 µs, phase ≈ 2.849 rad and sine ≈ 0.288; halved this is ≈ 0.144, which generateBuffer
	 * scales and truncates to 4725.
	 */
	public double generateSignal(int index) {
		double time = (double) index / SAMPLERATE;
		return amplification * Math.sin(2.0 * Math.PI * time * frequency);
	}
}
