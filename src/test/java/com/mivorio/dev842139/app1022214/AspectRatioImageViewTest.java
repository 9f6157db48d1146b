/*
 * Checks how AspectRatioImageView sizes itself for a 200x100 bitmap under each fixedDimension
 * value and under a limiting ancestor. The helper builds a fresh parent and view for every case,
 * so no measurement carries over from one case to the next. The assertions read only the measured
 * size.
 */
package com.mivorio.dev842139.app1022214;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
	private static AspectRatioImageView measure(String fixed, String widthRatio, int parentWidth, int width, int height)
	{
		FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
		// The view's limitingParent attribute names this id, so this parent is the ancestor whose
		// width the ratio applies to.
		parent.setId(R.id.recycler);
		parent.setLayoutParams(new FrameLayout.LayoutParams(parentWidth, parentWidth));
		AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
				Robolectric.buildAttributeSet().addAttribute(R.attr.fixedDimension, fixed)
						.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.limitingParent, "@id/recycler").build());
		parent.addView(view);
		view.setImageDrawable(new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(),
				Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
		// Both specs are EXACTLY. A value of 999 on an axis the view computes checks that the view
		// replaces the given size rather than keeping it.
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		return view;
	}

	@Test
	public void keepsTheDrawablesAspectRatioAlongTheFixedAxes()
	{
		// Fixed width 300 with a 200x100 drawable gives height 150.
		assertEquals(150, measure("1", "1.0", 1000, 300, 999).getMeasuredHeight());
		// Fixed height 150 gives width 300; both fixed fit 300x300 uniformly into 300x150.
		assertEquals(300, measure("2", "1.0", 1000, 999, 150).getMeasuredWidth());
		AspectRatioImageView both = measure("3", "1.0", 1000, 300, 300);
		assertEquals(300, both.getMeasuredWidth());
		assertEquals(150, both.getMeasuredHeight());
		// The ancestor with parentId limits the width to half of its 400: 200 wide, 100 high.
		assertEquals(100, measure("1", "0.5", 400, 300, 999).getMeasuredHeight());
	}
}
