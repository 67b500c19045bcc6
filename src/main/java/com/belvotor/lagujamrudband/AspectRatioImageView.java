package com.belvotor.lagujamrudband;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView that can use image intrinsic dimensions to adjust its own width and/or height to
 * make it the correct size to display the entire image without distorting the aspect ratio
 * of the image.
 */
public class AspectRatioImageView extends ImageView {

	/**
	 * Inflation constructor; defStyle 0 means no default style attribute is applied.
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray attributes
				= context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView,  defStyle, 0);
		// adjust is a bit set: bit 1 turns on width adjustment and bit 2 height adjustment,
		// so a value of 3 turns on both.
		adjustWidth = (attributes.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
		adjustHeight = (attributes.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
		// The NO_ID default turns off the ancestor limit below.
		ratioViewId = attributes.getResourceId(R.styleable.AspectRatioImageView_ratioViewId, NO_ID);
		widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0F);
		heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0F);

		attributes.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int horPadding = getPaddingLeft() + getPaddingRight();
		int vertPadding = getPaddingTop() + getPaddingBottom();

		// Space left for the image after padding; it can be zero or negative, for example with an
		// unspecified spec of size 0.
		double actualWidthSpace = MeasureSpec.getSize(widthMeasureSpec) - horPadding;
		double actualHeightSpace = MeasureSpec.getSize(heightMeasureSpec) - vertPadding;

		// Limit the available space to a fraction of the size of the ancestor view with the given id
		if (ratioViewId != NO_ID && (widthRatio != 1 || heightRatio != 1)) {
			// Walks up the ancestors and stops at the first one whose id matches, or at the root,
			// whose parent is not a View.
			View parent = getParent() instanceof View ? (View) getParent() : null;
			while (parent != null) {
				if (parent.getId() == ratioViewId) {
					ViewGroup.LayoutParams params = parent.getLayoutParams();
					if (params != null) {
						double ratioWidth;
						double ratioHeight;

						// An explicit positive layout size wins over the measured size. Example:
						// width 600, ratio 0.5, padding 20 gives 280.
						if (params.width > 0)
							ratioWidth = params.width * widthRatio - horPadding;
						else
							ratioWidth = parent.getMeasuredWidth() * widthRatio - horPadding;

						if (params.height > 0)
							ratioHeight = params.height * heightRatio - vertPadding;
						else
							ratioHeight = parent.getMeasuredHeight() * heightRatio - vertPadding;

						// The limit only shrinks the space, and a non-positive result is ignored.
						if (ratioWidth > 0 && actualWidthSpace > ratioWidth)
							actualWidthSpace = ratioWidth;
						if (ratioHeight > 0 && actualHeightSpace > ratioHeight)
							actualHeightSpace = ratioHeight;
					}

					break;
				}
				parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
			}
		}

		Drawable drawable = getDrawable();
		if (drawable != null) {
			if (adjustWidth && adjustHeight) {
				double imageWidth = drawable.getIntrinsicWidth();
				double imageHeight = drawable.getIntrinsicHeight();
				// Drawables without an intrinsic size report -1, so they fall back to normal
				// measuring. So do two unspecified specs, which bound neither axis.
				if (imageWidth > 0 && imageHeight > 0 && (widthMode != MeasureSpec.UNSPECIFIED || heightMode != MeasureSpec.UNSPECIFIED)) {
					// Picks the scale that fits both axes. Example: a 200x100 image in 400x400
					// space gives scales 2 and 4, so it is 2 and the result is 400x200 plus
					// padding. An unspecified axis sets no bound.
					double widthScale = widthMode == MeasureSpec.UNSPECIFIED ? Double.MAX_VALUE : Math.abs(actualWidthSpace / imageWidth);
					double heightScale = heightMode == MeasureSpec.UNSPECIFIED ? Double.MAX_VALUE : Math.abs(actualHeightSpace / imageHeight);
					double scale = Math.min(widthScale, heightScale);
					// Adding .5 before the cast rounds to the nearest pixel.
					final int newWidthSpec = MeasureSpec.makeMeasureSpec((int) (imageWidth * scale + .5) + horPadding, MeasureSpec.EXACTLY);
					final int newHeightSpec = MeasureSpec.makeMeasureSpec((int) (imageHeight * scale + .5) + vertPadding, MeasureSpec.EXACTLY);
					super.onMeasure(newWidthSpec, newHeightSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustWidth) {
				// Only the width flag: the width spec passes through unchanged, and the height is
				// derived from the available width. Example: a 200x100 image with 400 space gives
				// height 200 plus vertical padding.
				double imageWidth = drawable.getIntrinsicWidth();
				if (imageWidth > 0) {
					double height = drawable.getIntrinsicHeight();
					height = height * actualWidthSpace / imageWidth;
					final int newHeightSpec = MeasureSpec.makeMeasureSpec((int) (height + .5) + vertPadding, MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, newHeightSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustHeight) {
				// Only the height flag: the height spec is kept, and the width is derived from the
				// available height.
				double imageHeight = drawable.getIntrinsicHeight();
				if (imageHeight > 0) {
					double width = drawable.getIntrinsicWidth();
					width = width * actualHeightSpace / imageHeight;
					final int newWidthSpec = MeasureSpec.makeMeasureSpec((int) (width + .5) + horPadding, MeasureSpec.EXACTLY);
					super.onMeasure(newWidthSpec, heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	private final boolean adjustWidth;
	private final boolean adjustHeight;
	private final double widthRatio;
	private final double heightRatio;
	private final int ratioViewId;
}
