/*
 * Sizes an ImageView so its box keeps the width-to-height ratio of its drawable's intrinsic size.
 * The constructor reads the styled attributes once into final fields. onMeasure starts from the
 * measure spec sizes minus padding. It then optionally lowers those limits to a fraction of a
 * chosen ancestor's size. Finally it forces one or both dimensions to EXACTLY according to the two
 * flag booleans.
 */
package com.r.n.b.musik.hip.hop;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView subclass which constrains itself to the same aspect ratio as its
 * underlying drawable, optionally limited to a fraction of an ancestor's size.
 */
public class AspectRatioImageView extends ImageView {

	/**
	 * Flag bits from aspectFlags: 0x01 makes width drive the size, 0x02 makes height drive it, and
	 * both set fits the image inside both limits.
	 */
	private final boolean widthDriven;
	private final boolean heightDriven;
	/**
	 * Resource id of the ancestor whose size caps this view. It is -1 when the attribute is
	 * absent, which turns the cap off.
	 */
	private final int parentId;
	/**
	 * Fraction of the ancestor's width, or of its height for heightRatio, that the whole view
	 * including padding may take. Both default to 1.0.
	 */
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// An aspectFlags value of 3 sets both booleans. The default of 0 sets neither, so
		// onMeasure falls back to ImageView's own measuring.
		widthDriven = (0x01 == (array.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0x00) & 0x01));
		heightDriven = (0x02 == (array.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0x00) & 0x02));
		parentId = array.getResourceId(R.styleable.AspectRatioImageView_aspectParentId, -1);
		widthRatio = array.getFloat(R.styleable.AspectRatioImageView_aspectWidthRatio, 1.0f);
		heightRatio = array.getFloat(R.styleable.AspectRatioImageView_aspectHeightRatio, 1.0f);
		// Recycled only after every attribute has been read, since a recycled TypedArray can't be
		// read.
		array.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthMeasureMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMeasureMode = MeasureSpec.getMode(heightMeasureSpec);
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		final int paddingHorizontal = this.getPaddingLeft() + this.getPaddingRight();
		final int paddingVertical = this.getPaddingTop() + this.getPaddingBottom();
		double maxAllowedWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingHorizontal;
		double maxAllowedHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingVertical;
		// The ancestor search runs only when an id is set and at least one ratio differs from 1.0,
		// so ratios of exactly 1.0 never cap anything.
		if ((this.parentId != -1) && ((this.widthRatio != 1.0) || (this.heightRatio != 1.0))) {
			ViewParent parent = getParent();
			// Climbs the parent chain to the first View with a matching id. If the chain reaches a
			// non-View parent without a match, the limits stay at the spec sizes.
			while (parent instanceof View) {
				final View parentView = (View)parent;
				if (parentView.getId() == parentId) {
					ViewGroup.LayoutParams params = parentView.getLayoutParams();
					if (params != null) {
						// A fixed layout size wins over the measured one. MATCH_PARENT and
						// WRAP_CONTENT are negative, so they fall back to the ancestor's last
						// measured size.
						double parentWidth = (params.width > 0) ? params.width : parentView.getMeasuredWidth();
						double parentHeight = (params.height > 0) ? params.height : parentView.getMeasuredHeight();
						double maxWidthProportional = (parentWidth * this.widthRatio) - paddingHorizontal;
						double maxHeightProportional = (parentHeight * this.heightRatio) - paddingVertical;
						// A cap can only lower the limit and is ignored when not positive.
						// Example: ancestor width 1000, widthRatio 0.5 and padding 20 give 480.
						// That replaces a limit of 800 but not one of 400.
						if ((maxWidthProportional > 0.0) && (maxAllowedWidth > maxWidthProportional)) {
							maxAllowedWidth = maxWidthProportional;
						}
						if ((maxHeightProportional > 0.0) && (maxAllowedHeight > maxHeightProportional)) {
							maxAllowedHeight = maxHeightProportional;
						}
					}
					break;
				}
				parent = parentView.getParent();
			}
		}

		Drawable drawable = getDrawable();
		if (drawable != null) {
			// Scales by the smaller fit ratio so the image fits both limits. Example: a 400x300
			// drawable in 200x200 gives ratios 0.5 and 0.667. It is scaled by 0.5 to 200x150, plus
			// padding.
			if (widthDriven && heightDriven) {
				double drawableWidth = drawable.getIntrinsicWidth();
				double drawableHeight = drawable.getIntrinsicHeight();
				// getIntrinsicWidth and getIntrinsicHeight return -1 when the drawable has no
				// intrinsic size, so no ratio exists and plain ImageView measuring is used.
				if ((drawableWidth > 0.0) && (drawableHeight > 0.0)) {
					final double driveWidthRatio = maxAllowedWidth / drawableWidth;
					final double driveHeightRatio = maxAllowedHeight / drawableHeight;
					final double driveRatio = Math.min(Math.abs(driveWidthRatio), Math.abs(driveHeightRatio));
					drawableWidth *= driveRatio;
					drawableHeight *= driveRatio;
					// Adding 0.5 before the int cast rounds to the nearest pixel instead of
					// truncating.
					super.onMeasure( 
							MeasureSpec.makeMeasureSpec((int)(drawableWidth + 0.5) + paddingHorizontal, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int)(drawableHeight + 0.5) + paddingVertical, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (widthDriven) {
				final double drawableWidth = drawable.getIntrinsicWidth();
				if (drawableWidth > 0.0) {
					// Width keeps the incoming spec while height is forced. Example: 300 available
					// width and a 400x200 drawable give 150 plus vertical padding.
					final double desiredHeight = maxAllowedWidth * drawable.getIntrinsicHeight() / drawableWidth;
					super.onMeasure(
							widthMeasureSpec,
							MeasureSpec.makeMeasureSpec((int)(desiredHeight + 0.5) + paddingVertical, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (heightDriven) {
				final double drawableHeight = drawable.getIntrinsicHeight();
				if (drawableHeight > 0.0) {
					// Mirror of the width-driven case: height keeps its spec and width is derived
					// from the drawable's ratio.
					final double desiredWidth = maxAllowedHeight * drawable.getIntrinsicWidth() / drawableHeight;
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int)(desiredWidth + 0.5) + paddingHorizontal, MeasureSpec.EXACTLY),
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
