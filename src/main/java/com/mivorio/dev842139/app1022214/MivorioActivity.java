/*
 * Each screen is set up in onCreate from the subclass's hooks: the layout comes first, then the
 * action bar is hidden or given an up arrow when ParentChecker finds a parent activity. In
 * onPostCreate the primary colour and the toolbar theme's text colour are read and passed to
 * onToolbarSwatchReady, and on Lollipop and later the primary colour can also colour the status
 * bar. onResume posts a one-shot ad reload to the decor view, and onPause removes it until
 * onDelayedAdLoad marks it done. Up navigation finishes detail screens and otherwise targets the
 * first parent that the package manager knows.
 */
package com.mivorio.dev842139.app1022214;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. The subclass supplies its layout and its answers to the hooks; the
 * base sets up the action bar from them and hands the action bar's colours to the subclass.
 * The analytics names are declared for the screens, but there is no analytics service to read them.
 */
public abstract class MivorioActivity extends AppCompatActivity
{
	/**
	 * Tells whether a screen has a parent it can navigate up to.
	 */
	public static class ParentChecker
	{
		/**
		 * A parent is a class named in the screen's parent list that is an activity of this app
		 * and not the screen itself. The style names the navigation look; only "material" is used,
		 * and it does not change which parents count.
		 */
		public boolean isReachable(MivorioActivity activity, String style)
		{
			return findParent(activity) != null;
		}

		/**
		 * Returns the first listed name that resolves to a declared activity, skipping the
		 * screen's own class. Returns null when none does, for example for an empty list.
		 */
		private ComponentName findParent(MivorioActivity activity)
		{
			for (String className : activity.getParentClassNamesArray())
			{
				if (className.equals(activity.getClass().getName()))
				{
					continue;
				}
				ComponentName component = new ComponentName(activity, className);
				try
				{
					// getActivityInfo throws NameNotFoundException for a class not declared as an
					// activity, which is how the check is made; the returned info is not used.
					activity.getPackageManager().getActivityInfo(component, 0);
					return component;
				} catch (PackageManager.NameNotFoundException e)
				{
					// Not an activity of this app: the next name is tried.
				}
			}
			return null;
		}
	}

	/**
	 * One stateless checker serves every screen.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	/**
	 * Set by onDelayedAdLoad; once true, onResume stops posting the reload.
	 */
	private boolean delayedAdLoadDone = false;
	/**
	 * Kept in one field so that onPause's removeCallbacks finds the same instance that onResume
	 * posted.
	 */
	private final Runnable delayedAdLoad = new Runnable()
	{
		@Override
		public void run()
		{
			onDelayedAdLoad();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			if (!isToolbarEnabled())
			{
				actionBar.hide();
			} else
			{
				// The up arrow appears only when the subclass reports a reachable parent; the
				// press then goes to onSupportNavigateUp.
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		// The subclass's onCreate has built its views by now, so they can take the colours.
		int backgroundColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
		// Stays -1 when the theme has no toolbar_theme, which tells onToolbarSwatchReady that no
		// foreground was given.
		int foregroundColor = -1;
		int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeRes != 0)
		{
			foregroundColor = ThemeUtils.getToolbarTextColor(ThemeUtils.createThemedContext(this, themeRes));
		}
		// setStatusBarColor exists only from Lollipop, hence the version check; a -1 background
		// leaves the status bar as it is.
		if (getHandleCustomWindowColor() && backgroundColor != -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			getWindow().setStatusBarColor(backgroundColor);
		}
		onToolbarSwatchReady(backgroundColor, foregroundColor);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The ad is loaded again once the screen is shown and laid out, so that it sees the
		// slot's real size.
		if (!delayedAdLoadDone)
		{
			// post runs the Runnable after the current layout pass. If the screen is left before
			// it runs, onPause removes it and the next resume posts it again.
			getWindow().getDecorView().post(delayedAdLoad);
		}
	}

	@Override
	protected void onPause()
	{
		getWindow().getDecorView().removeCallbacks(delayedAdLoad);
		super.onPause();
	}

	@Override
	public boolean onSupportNavigateUp()
	{
		// A detail screen goes back to the screen that opened it rather than to its parent.
		if (isDetailActivity())
		{
			finish();
			return true;
		}
		// Other screens use the Intent from getSupportParentActivityIntent; AppCompat returns
		// false here when that Intent is null.
		return super.onSupportNavigateUp();
	}

	@Override
	public Intent getSupportParentActivityIntent()
	{
		// Null when no listed name is a declared activity, so up navigation has no target.
		ComponentName parent = parentChecker.findParent(this);
		return parent == null ? null : new Intent().setComponent(parent);
	}

	/**
	 * Called after the subclass has inflated its menu with inflater. Unless keepIconColours is
	 * set, the icons are tinted in the action bar's icon colour so that they stay readable on it.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean keepIconColours)
	{
		int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (!keepIconColours && themeRes != 0)
		{
			// The action bar tints its icons with colorControlNormal.
			int color = ThemeUtils.resolveColor(ThemeUtils.createThemedContext(this, themeRes), R.attr.colorControlNormal);
			for (int i = 0; i < menu.size(); i++)
			{
				Drawable icon = menu.getItem(i).getIcon();
				if (icon != null)
				{
					// mutate gives this icon its own drawable state, so the tint does not spread
					// to other users of the same drawable.
					icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
				}
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	protected void setToolbarTitle(int titleResId)
	{
		setTitle(titleResId);
	}

	/**
	 * Runs once per screen, after its first layout. The subclass fills its ad slot again.
	 */
	public void onDelayedAdLoad()
	{
		// An override must call super to set the flag; otherwise the reload is posted on every
		// resume.
		delayedAdLoadDone = true;
	}

	/**
	 * -1 for either colour means the theme gave none.
	 */
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
	{
		// A screen with no views of its own in the action bar's colours has nothing to do.
	}

	protected abstract void setContentView();

	protected abstract boolean isParentReachable();

	/**
	 * Fully qualified class names, tried in order by findParent on every up press.
	 */
	public abstract String[] getParentClassNamesArray();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	/**
	 * True lets onPostCreate colour the status bar with the primary colour.
	 */
	protected abstract boolean getHandleCustomWindowColor();

	/**
	 * True makes the up press finish the screen instead of opening its parent.
	 */
	protected abstract boolean isDetailActivity();

	/**
	 * False hides the action bar in onCreate.
	 */
	protected abstract boolean isToolbarEnabled();
}
