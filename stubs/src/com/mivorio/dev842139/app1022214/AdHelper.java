// Stand-in for the ad network's helper: this program has no ad network, so it loads no ad and
// leaves the ad slot empty and gone.
package com.mivorio.dev842139.app1022214;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

class AdHelper
{
	static void loadBannerAd(Activity activity, LinearLayout layout)
	{
		clearSlot(layout);
	}

	/**
	 * The size is ignored, since no ad is requested.
	 */
	static void loadAd(Activity activity, LinearLayout layout, AdConfig.AdSize size)
	{
		clearSlot(layout);
	}

	static void refresh()
	{
		// No ad was loaded, so there is none to refresh.
	}

	/**
	 * The layout is null on screens without an ad slot.
	 */
	private static void clearSlot(LinearLayout layout)
	{
		if (layout != null)
		{
			layout.removeAllViews();
			layout.setVisibility(View.GONE);
		}
	}
}
