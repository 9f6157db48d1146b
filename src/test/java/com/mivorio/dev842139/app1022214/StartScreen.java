/*
 * Each test's finally block stops the server even when building the screen throws, which keeps
 * port 18080 free. show lays the decor view out at the size it already has and draws it into an
 * ARGB_8888 bitmap, saved as a full-quality PNG. It then walks the same view tree to print its
 * texts.
 */
package com.mivorio.dev842139.app1022214;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;

import stubserver.StubStreamServer;

/**
 * The README's start commands: each starts the stub server, runs one launcher screen as the host
 * would, saves a PNG of what it shows under target/ and prints the texts on screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen
{
	@Test
	public void audio583473() throws Exception
	{
		StubStreamServer server = StubStreamServer.start(18080);
		try
		{
			// Every media source reports 60 s with no preparation delay, so the shadow player can
			// prepare the sample tracks.
			ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
			Host host = new Host();
			host.service(AudioService.class);
			final Audio583473 activity = Robolectric.buildActivity(Audio583473.class).setup().get();
			// The saved playlist is loaded, or the feed expanded and saved; the expansion may also fail.
			host.await(() -> java.util.EnumSet.of(LoadStatus.FRESH, LoadStatus.SAVED, LoadStatus.ERROR_EXPANDING)
					.contains(Audio583473_PlaylistManager.readStatus(activity)), 15000);
			// The await result is not checked, so after 15 s the screen is drawn in whatever state
			// it reached.
			show(activity, "target/Audio583473.png");
		} finally
		{
			server.stop();
		}
	}

	@Test
	public void facebook69499() throws Exception
	{
		StubStreamServer server = StubStreamServer.start(18080);
		try
		{
			show(Robolectric.buildActivity(Facebook69499.class).setup().get(), "target/Facebook69499.png");
		} finally
		{
			server.stop();
		}
	}

	/**
	 * EXACTLY specs at the current width and height keep the layout the same as the window's; a
	 * window of zero width or height would make createBitmap throw.
	 */
	private static void show(Activity activity, String file) throws Exception
	{
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
		root.layout(0, 0, root.getWidth(), root.getHeight());
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved " + file + "; texts on screen:");
		printTexts(root);
	}

	/**
	 * A view that is not VISIBLE is skipped together with all its children; TextView subclasses
	 * such as buttons print too.
	 */
	private static void printTexts(View view)
	{
		if (view.getVisibility() != View.VISIBLE)
		{
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
		{
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
