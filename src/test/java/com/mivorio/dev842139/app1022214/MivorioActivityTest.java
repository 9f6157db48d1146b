/*
 * Checks how the web and audio screens look once started, through their action bar titles, menus
 * and control colours, and checks MivorioActivity.ParentChecker. Screen subclasses the web screen
 * so each case can set the parent class names it reports, and it is registered in the package
 * manager as an activity of the app.
 */
package com.mivorio.dev842139.app1022214;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MivorioActivityTest
{
	/**
	 * Compared by assertEquals with the filters on the play button and the share icon; it matches
	 * when they tint white with SRC_IN.
	 */
	private static final PorterDuffColorFilter WHITE = new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

	@Test
	public void webScreenStartsWithTitleAndMenu()
	{
		Facebook69499 activity = Robolectric.buildActivity(Facebook69499.class).setup().get();
		ActionBar actionBar = activity.getSupportActionBar();
		assertEquals("Facebook", actionBar.getTitle());
		// Masking the display options with DISPLAY_HOME_AS_UP gives 0, so the web screen shows no
		// up arrow.
		assertEquals(0, actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
		assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh));
	}

	@Test
	public void audioScreenStartsWithTitleMenuAndControlsInActionBarColours()
	{
		// Host creates AudioService and registers its binder first, so a bind the screen makes is
		// answered.
		new Host().service(AudioService.class);
		Audio583473 activity = Robolectric.buildActivity(Audio583473.class).setup().get();
		ActionBar actionBar = activity.getSupportActionBar();
		assertEquals("Audio", actionBar.getTitle());
		// The controls take the action bar's background and its white text; the black share icon is tinted white.
		int primary = activity.getResources().getColor(R.color.primary);
		assertEquals(primary, ((ColorDrawable) activity.findViewById(R.id.music_controls).getBackground()).getColor());
		assertEquals(WHITE, ((ImageButton) activity.findViewById(R.id.play)).getColorFilter());
		Menu menu = shadowOf(activity).getOptionsMenu();
		assertEquals(WHITE, menu.findItem(R.id.share).getIcon().getColorFilter());
	}

	@Test
	public void parentIsReachableOnlyWhenAnotherActivityOfTheAppIsNamed()
	{
		// Only built, not set up: the checker needs the package manager and the parent names, not
		// a running screen.
		Screen screen = Robolectric.buildActivity(Screen.class).get();
		ActivityInfo info = new ActivityInfo();
		info.name = Screen.class.getName();
		info.packageName = screen.getPackageName();
		// Registers Screen as an activity of the app's package so the checker can find it there.
		shadowOf(screen.getPackageManager()).addOrUpdateActivity(info);
		MivorioActivity.ParentChecker checker = new MivorioActivity.ParentChecker();

		screen.parents = new String[] { Audio583473.class.getName() };
		// A named activity of the app other than the screen itself makes the parent reachable.
		assertTrue(checker.isReachable(screen, "material"));
		screen.parents = new String[0];
		assertFalse(checker.isReachable(screen, "material"));
		screen.parents = new String[] { Screen.class.getName(), "com.mivorio.dev842139.app1022214.NoSuchScreen" };
		// Naming only the screen itself and a class that does not exist leaves no reachable
		// parent.
		assertFalse(checker.isReachable(screen, "material"));
	}

	public static class Screen extends Facebook69499
	{
		/**
		 * Set by each case before the checker runs and returned by the override.
		 */
		String[] parents;

		@Override
		public String[] getParentClassNamesArray()
		{
			return parents;
		}
	}
}
