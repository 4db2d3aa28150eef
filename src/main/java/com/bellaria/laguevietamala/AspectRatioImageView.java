/*
 * Sizes an ImageView so its drawable keeps its intrinsic aspect ratio while fitting the space
 * offered by the measure specs, optionally also capped by a fraction of a chosen ancestor's size.
 * The constructor reads the constrain flags, ancestor id and ratios once from styled attributes.
 * onMeasure derives the content bounds, scales the drawable and passes exact specs to ImageView's
 * own measuring. With no drawable, no constrain flag, or a non-positive intrinsic size in the
 * dimension used, the incoming specs pass through unchanged.
 */
package com.bellaria.laguevietamala;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An ImageView which handles constraining by the aspect ratio of its Drawable
 */
public class AspectRatioImageView extends ImageView {

	private final boolean constrainWidth;
	private final boolean constrainHeight;

	/**
	 * Id of the ancestor whose size can cap the bounds; the nearest ancestor with this id is used.
	 */
	private final int parentId;
	/**
	 * Fractions of the ancestor's width and height used as bounds; both default to 1, and when
	 * both are 1 the ancestor lookup is skipped entirely.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(final Context context, final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs, defStyle);
		final TypedArray array = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);
		// the constrained-dimension flags: bit 1 = width, bit 2 = height
		constrainWidth = (array.getInt(R.styleable.AspectRatioImageView_constrain, 0) & 1) == 1;
		constrainHeight = (array.getInt(R.styleable.AspectRatioImageView_constrain, 0) & 2) == 2;
		// NO_ID means no ancestor id was given, which skips the ancestor lookup in onMeasure.
		parentId = array.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
		widthRatio = array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		heightRatio = array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		// Every attribute has already been copied into fields, so the array can be returned for
		// reuse here.
		array.recycle();
	}


	@Override
	protected void onMeasure(final int widthMeasureSpec,
			final int heightMeasureSpec) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec), heightMode = MeasureSpec
				.getMode(heightMeasureSpec);
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec), heightSize = MeasureSpec
				.getSize(heightMeasureSpec);

		final int paddingWidth = getPaddingLeft() + getPaddingRight();
		final int paddingHeight = getPaddingTop() + getPaddingBottom();
		// Bounds are the content area: the spec size minus padding, so padding is added back after
		// scaling.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

		if (parentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			View parent = (View) getParent();
			while (parent != null) {
				if (parent.getId() == parentId) {
					final ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
					if (layoutParams != null) {
						final double parentWidth;
						// A non-positive layout width covers MATCH_PARENT, WRAP_CONTENT and zero,
						// so the ancestor's last measured width is used instead; for example 800
						// measured, ratio 0.5 and padding 20 give 380.
						if (layoutParams.width <= 0) {
							parentWidth = parent.getMeasuredWidth() * widthRatio - paddingWidth;
						}
						else {
							parentWidth = layoutParams.width * widthRatio - paddingWidth;
						}

						final double parentHeight;
						if (layoutParams.height <= 0) {
							parentHeight = parent.getMeasuredHeight() * heightRatio - paddingHeight;
						}
						else {
							parentHeight = layoutParams.height * heightRatio - paddingHeight;
						}

						// The ancestor can only shrink a bound, never grow it, and a non-positive
						// ancestor bound is ignored.
						if (parentWidth > 0 && maxWidth > parentWidth) {
							maxWidth = parentWidth;
						}
						if (parentHeight > 0 && maxHeight > parentHeight) {
							maxHeight = parentHeight;
						}
					}
					break;
				}

				parent = (View) parent.getParent();
			}
		}

		final Drawable mDrawable = getDrawable();
		if (null != mDrawable) {
			if (constrainWidth && constrainHeight) {
				final double drawableWidth = mDrawable.getIntrinsicWidth();
				final double drawableHeight = mDrawable.getIntrinsicHeight();

				if (drawableWidth > 0 && drawableHeight > 0) {
					final double scale_width = Math.abs(maxWidth / drawableWidth);
					final double scale_height = Math.abs(maxHeight / drawableHeight);

					// Taking the smaller scale fits both bounds; for example bounds 400x300 and a
					// 200x100 drawable give scales 2 and 3, so 2 is used and the content becomes
					// 400x200.
					final double bestScale = Math.min(scale_width, scale_height);
					final int newWidth = (int) (drawableWidth * bestScale + 0.5) + paddingWidth;
					final int newHeight = (int) (drawableHeight * bestScale + 0.5) + paddingHeight;

					super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
					return;
				}
			}
			else if (constrainWidth) {
				final double drawableWidth = mDrawable.getIntrinsicWidth();
				final double drawableHeight = mDrawable.getIntrinsicHeight();

				if (drawableWidth > 0) {
					// Only the height is forced; for example maxWidth 300 and a 600x400 drawable
					// give 300*400/600 = 200 plus vertical padding, while the width spec is passed
					// on unchanged.
					final int newHeight = (int) (maxWidth * drawableHeight / drawableWidth + 0.5) + paddingHeight;

					super.onMeasure(widthMeasureSpec,
							MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
					return;
				}
			}
			else if (constrainHeight) {
				final double drawableWidth = mDrawable.getIntrinsicWidth();
				final double drawableHeight = mDrawable.getIntrinsicHeight();
				if (drawableHeight > 0) {
					// Mirror of the width case: the width follows from the available height, and
					// the height spec is passed on unchanged.
					final int newWidth = (int) (maxHeight * drawableWidth / drawableHeight + 0.5) + paddingWidth;

					super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY),
							heightMeasureSpec);
					return;
				}
			}
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
