/*
 * Checks AspectRatioImageView's measuring under Robolectric. measure builds a view from
 * attributes, gives it a 100x50 drawable (a 2:1 ratio) and measures it with AT_MOST 300 by 200.
 * The first test varies which sides are constrained. The second puts the view in a parent
 * referenced by parentId and scales it by that parent's width.
 */
package com.bellaria.laguevietamala;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.GradientDrawable;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
	/**
	 * A view of the given XML attributes, showing a 100x50 drawable, measured within 300x200.
	 */
	static AspectRatioImageView measure(String constrain, FrameLayout parent, String... more)
	{
		// constrain is always set; more holds name/value pairs, so its length must be even.
		org.robolectric.android.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.constrain, constrain);
		for (int i = 0; i < more.length; i += 2)
			attrs.addAttribute(more[i].equals("parentId") ? R.attr.parentId : more[i].equals("widthRatio") ? R.attr.widthRatio : R.attr.heightRatio, more[i + 1]);
		AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
		GradientDrawable drawable = new GradientDrawable();
		drawable.setSize(100, 50);
		view.setImageDrawable(drawable);
		// The view must be inside the parent for parentId to find it as an ancestor.
		if (parent != null)
			parent.addView(view);
		view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(200, MeasureSpec.AT_MOST));
		return view;
	}

	/**
	 * In the height case, 200 high gives 400 wide, more than the 300 AT_MOST width, so a side that
	 * follows the ratio is not capped by its spec.
	 */
	@Test
	public void measuresToTheDrawablesAspectRatio()
	{
		// Both constrained: the smaller scale (3) wins, 300x150.
		AspectRatioImageView both = measure("width|height", null);
		assertEquals(300, both.getMeasuredWidth());
		assertEquals(150, both.getMeasuredHeight());
		// Width constrained: height follows the width.
		assertEquals(150, measure("width", null).getMeasuredHeight());
		// Height constrained: width follows the height.
		assertEquals(400, measure("height", null).getMeasuredWidth());
	}

	@Test
	public void anAncestorLimitsTheSizeByItsRatio()
	{
		FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
		parent.setId(R.id.recycler);
		// The parent is never measured or laid out, so only these layout params give it a 200 px
		// width.
		parent.setLayoutParams(new FrameLayout.LayoutParams(200, 400));
		// Half the ancestor's 200 px width: 100x50.
		AspectRatioImageView view = measure("width|height", parent, "parentId", "@id/recycler", "widthRatio", "0.5");
		// 0.5 x 200 = 100 wide, and the 2:1 ratio gives 50 high.
		assertEquals(100, view.getMeasuredWidth());
		assertEquals(50, view.getMeasuredHeight());
		// Both ratios 1: the ancestor is not consulted.
		assertEquals(300, measure("width|height", parent, "parentId", "@id/recycler").getMeasuredWidth());
	}
}
