package com.bellaria.laguevietamala;

/**
 * The attribute sets of the app's own views.
 */
public final class ViewAttrs
{
	private ViewAttrs()
	{
	}

	public static final class Styleable
	{
		/**
		 * Index 0 constrain flags, 1 heightRatio, 2 parentId, 3 widthRatio.
		 */
		public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

		private Styleable()
		{
		}
	}
}
