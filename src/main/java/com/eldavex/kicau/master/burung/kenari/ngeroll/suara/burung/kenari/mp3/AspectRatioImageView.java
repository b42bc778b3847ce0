package com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Sizes the image from its drawable's intrinsic aspect ratio, optionally capped by a scaled
 * ancestor's size; without a usable drawable or flag it measures like a plain ImageView.
 */
public class AspectRatioImageView extends ImageView {

	private final boolean useWidthRatio;
	private final boolean useHeightRatio;
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs,
								int defStyle) {
		super(context, attrs, defStyle);

		TypedArray ta = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle,
				0);

		// The constraint attribute is a flag set: bit 1 constrains by width, bit 2 by height.
		useWidthRatio = (ta.getInt(R.styleable.AspectRatioImageView_constraint, 0) & 1) == 1;
		useHeightRatio = (ta.getInt(R.styleable.AspectRatioImageView_constraint, 0) & 2) == 2;

		// Resource id -1 means no ancestor is used as a size cap.
		parentId = ta.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
		// Both ratios default to 1.0, and the ancestor lookup only runs when at least one of them
		// differs from 1.0.
		widthRatio = ta.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = ta.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

		ta.recycle();
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec,
							 final int heightMeasureSpec) {
		final int paddingWidth = getPaddingLeft() + getPaddingRight();
		final int paddingHeight = getPaddingTop() + getPaddingBottom();
		final double maxAvailableWidth = MeasureSpec.getSize(widthMeasureSpec)
				- paddingWidth;
		final double maxAvailableHeight = MeasureSpec
				.getSize(heightMeasureSpec) - paddingHeight;

		double maxWidth = maxAvailableWidth;
		double maxHeight = maxAvailableHeight;

		// Check whether we must stick with the parent view's size.
		if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			// NOTE: We use the measured size of the view, so it should have
			// been measured already.

			View parent = (View) this.getParent();
			// First, try to find the element by Id.
			while (parent != null) {
				if (parent.getId() == parentId) {
					ViewGroup.LayoutParams lp = parent.getLayoutParams();
					if (lp != null) {
						double parentWidth;
						// A fixed layout size wins over the measured size; MATCH_PARENT and
						// WRAP_CONTENT are negative, so those fall back to the last measurement.
						if (lp.width > 0) {
							parentWidth = lp.width * widthRatio
									- paddingWidth;
						} else {
							parentWidth = parent.getMeasuredWidth()
									* widthRatio - paddingWidth;
						}

						double parentHeight;
						if (lp.height > 0) {
							parentHeight = lp.height * heightRatio
									- paddingHeight;
						} else {
							parentHeight = parent.getMeasuredHeight()
									* heightRatio - paddingHeight;
						}

						// The ancestor only ever lowers the cap, and a non-positive result
						// (padding larger than the scaled size) is ignored.
						if (parentWidth > 0 && maxAvailableWidth > parentWidth) {
							maxWidth = parentWidth;
						}
						if (parentHeight > 0 && maxAvailableHeight > parentHeight) {
							maxHeight = parentHeight;
						}
					}

					// Stops at the nearest ancestor with the id, even when its layout params are
					// null.
					break;
				}

				parent = (View) parent.getParent();
			}
		}

		final Drawable d = this.getDrawable();

		if (d != null) {
			if (useWidthRatio && useHeightRatio) {
				// width and height constrained

				final double originalWidth = d.getIntrinsicWidth();
				final double originalHeight = d.getIntrinsicHeight();

				// Check if we have proper (i.e. > 0) intrinsic dimensions, which
				// we need to scale the image bounds.
				if (originalWidth > 0 && originalHeight > 0) {
					// Example: a 200x100 drawable in a 400x400 box gives scaleW 2 and scaleH 4, so
					// scale 2 yields 400x200 plus padding.
					final double scaleW = Math.abs(maxWidth / originalWidth);
					final double scaleH = Math.abs(maxHeight / originalHeight);

					// Choose the smaller of both scale factors - this makes
					// sure that the image
					// will always fit inside the set boundaries (but might
					// underuse the space).
					final double scale = Math.min(scaleW, scaleH);

					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) (originalWidth
									* scale + 0.5)
									+ paddingWidth, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int) (originalHeight
									* scale + 0.5)
									+ paddingHeight, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (useWidthRatio) {
				// Just constrain by width
				final double originalWidth = d.getIntrinsicWidth();

				if (originalWidth > 0) {
					super.onMeasure(
							widthMeasureSpec,
							MeasureSpec.makeMeasureSpec((int) (0.5 + maxWidth
									* d.getIntrinsicHeight() / originalWidth)
									+ paddingHeight, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (useHeightRatio) {
				// Just constrain by height
				final double originalHeight = d.getIntrinsicHeight();

				if (originalHeight > 0) {
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) (0.5 + maxHeight
									* d.getIntrinsicWidth() / originalHeight)
									+ paddingWidth, MeasureSpec.EXACTLY),
							heightMeasureSpec);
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
}
