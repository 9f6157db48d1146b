/*
 * Drives the audio screen against a real AudioService under Robolectric's media player shadow.
 * playFirstTrack is the shared setup: it fixes every track's duration, gets the service from the
 * host, waits for the list to fill and taps the first row. The tests read the controls and advance
 * the main looper's clock so that timed updates run. They compare texts, visibility and colour
 * filters, and one test recreates the activity to check that the shuffle and repeat modes survive.
 */
package com.mivorio.dev842139.app1022214;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.ColorFilter;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Audio583473PlaybackTest
{
	private final Host host = new Host();
	private AudioService service;

	/** Opens the screen, taps its first track and waits until it plays; every track lasts durationMillis. */
	private Audio583473 playFirstTrack(int durationMillis) throws Exception
	{
		// The provider answers for every data source, so whichever track is tapped lasts
		// durationMillis.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(durationMillis, 0));
		// The service is kept in a field so that the tests can poll its play state.
		service = host.service(AudioService.class);
		Audio583473 activity = Robolectric.buildActivity(Audio583473.class).setup().get();
		final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		// the playlist comes from the manager (the podcast feed is not served here, so it adds no episodes)
		assertTrue(host.await(() -> list.getChildCount() > 0, 15000));
		list.getChildAt(0).performClick();
		assertTrue(host.await(service::isPlaying, 5000));
		return activity;
	}

	@Test
	public void tapPlaysThenPauseAndStopFromTheControls() throws Exception
	{
		Audio583473 activity = playFirstTrack(60000);
		View play = activity.findViewById(R.id.play), pause = activity.findViewById(R.id.pause);
		TextView title = (TextView) activity.findViewById(R.id.track_title);
		TextView time = (TextView) activity.findViewById(R.id.time_current);
		assertEquals(View.GONE, play.getVisibility());
		assertEquals(View.VISIBLE, pause.getVisibility());
		assertEquals("Silence", title.getText().toString());
		// Moving the looper's clock on by 2,000 ms lets the time updates run, and 2,000 ms formats
		// as "0:02".
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertEquals("0:02", time.getText().toString());

		pause.performClick();
		assertTrue(host.await(service::isPaused, 5000));
		assertEquals(View.VISIBLE, play.getVisibility());
		assertEquals(View.GONE, pause.getVisibility());

		// Stop is an options-menu item, so it is clicked through the activity's shadow rather than
		// as a view.
		shadowOf(activity).clickMenuItem(R.id.stop);
		assertTrue(host.await(service::isStopped, 5000));
		assertEquals("0:00", time.getText().toString());
		assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
	}

	@Test
	public void draggingTheSeekBarWhilePausedKeepsTheNewPositionAndTheTimeBlinks() throws Exception
	{
		Audio583473 activity = playFirstTrack(120000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		activity.findViewById(R.id.pause).performClick();
		assertTrue(host.await(service::isPaused, 5000));

		SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
		TextView time = (TextView) activity.findViewById(R.id.time_current);
		// The listener is taken from the shadow so that the test can replay a user's drag: start,
		// move with fromUser true, stop.
		SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
		drag.onStartTrackingTouch(bar);
		// setProgress reports fromUser false, so onProgressChanged is called again with true, as a
		// real drag would.
		bar.setProgress(90000);
		drag.onProgressChanged(bar, 90000, true);
		drag.onStopTrackingTouch(bar);
		// The visibility just after the drag is the reference for the blink: it must differ after
		// 500 ms and be back after another 500 ms.
		int visibility = time.getVisibility();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// 90,000 ms is 90 s, shown as "1:30". The paused service takes the new position even
		// though it is not playing.
		assertEquals(90000, service.getCurrentPosition());
		assertEquals("1:30", time.getText().toString());
		assertEquals(90000, bar.getProgress());
		assertNotEquals(visibility, time.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(visibility, time.getVisibility());
		assertEquals("1:30", time.getText().toString());
	}

	@Test
	public void shuffleAndRepeatButtonsShowTheirModeAndKeepItAfterARestart()
	{
		host.service(AudioService.class);
		ActivityController<Audio583473> controller = Robolectric.buildActivity(Audio583473.class).setup();
		ImageButton shuffle = (ImageButton) controller.get().findViewById(R.id.indicator_shuffle);
		ImageButton repeat = (ImageButton) controller.get().findViewById(R.id.indicator_repeat);
		// The filter is read before any click, and both buttons start with it, so it serves as the
		// off reference.
		ColorFilter off = shuffle.getColorFilter();
		assertEquals(off, repeat.getColorFilter());

		shuffle.performClick();
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		ColorFilter on = shuffle.getColorFilter();
		assertNotEquals(off, on);
		repeat.performClick();
		// Repeat cycles from off to the current song, to all songs and back to off, and both on
		// modes share one filter.
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		assertEquals(on, repeat.getColorFilter());
		repeat.performClick();
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		assertEquals(on, repeat.getColorFilter());

		// recreate destroys and rebuilds the activity, so the buttons are looked up again and
		// their modes must come from stored state.
		controller.recreate();
		shuffle = (ImageButton) controller.get().findViewById(R.id.indicator_shuffle);
		repeat = (ImageButton) controller.get().findViewById(R.id.indicator_repeat);
		assertEquals(on, shuffle.getColorFilter());
		assertEquals(on, repeat.getColorFilter());
		shuffle.performClick();
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		assertEquals(off, shuffle.getColorFilter());
		repeat.performClick();
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		assertEquals(off, repeat.getColorFilter());
	}
}
