package com.mivorio.dev842139.app1022214;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Audio583473PlaybackTest
{
	@Test
	public void tapPlaysThenPauseAndStopFromTheControls() throws Exception
	{
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		Host host = new Host();
		final AudioService service = host.service(AudioService.class);
		Audio583473 activity = Robolectric.buildActivity(Audio583473.class).setup().get();
		final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		// the playlist comes from the manager (the podcast feed is not served here, so it adds no episodes)
		assertTrue(host.await(() -> list.getChildCount() > 0, 15000));
		View play = activity.findViewById(R.id.play), pause = activity.findViewById(R.id.pause);
		TextView title = (TextView) activity.findViewById(R.id.track_title);
		TextView time = (TextView) activity.findViewById(R.id.time_current);

		list.getChildAt(0).performClick();
		assertTrue(host.await(service::isPlaying, 5000));
		assertEquals(View.GONE, play.getVisibility());
		assertEquals(View.VISIBLE, pause.getVisibility());
		assertEquals("Silence", title.getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertEquals("0:02", time.getText().toString());

		pause.performClick();
		assertTrue(host.await(service::isPaused, 5000));
		assertEquals(View.VISIBLE, play.getVisibility());
		assertEquals(View.GONE, pause.getVisibility());

		shadowOf(activity).clickMenuItem(R.id.stop);
		assertTrue(host.await(service::isStopped, 5000));
		assertEquals("0:00", time.getText().toString());
		assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
	}
}
