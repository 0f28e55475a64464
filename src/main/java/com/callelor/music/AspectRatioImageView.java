/*
 * An ImageView that can first cap its available content size to a ratio of a chosen ancestor's
 * size, then size itself to match its drawable's intrinsic shape. The constructor reads styled
 * attributes once into final fields. onMeasure uses them in two stages: it shrinks the preferred
 * size, then picks a sizing branch from the two keep flags. If no branch applies, it falls back to
 * normal ImageView measuring.
 */
package com.callelor.music;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean keepWidthRatio;
	private final boolean keepHeightRatio;
	private final int relativeToId;
	private final double widthRatio;
	private final double heightRatio;
	
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// Bit 1 of the attribute at index 0 sets keepWidthRatio and bit 2 sets keepHeightRatio, so
		// a value of 3 sets both.
		keepWidthRatio = (array.getInt(0, 0) & 0x01) == 0x01;
		keepHeightRatio = (array.getInt(0, 0) & 0x02) == 0x02;
		// A value of -1 means no ancestor is set, and onMeasure then skips the capping step.
		relativeToId = array.getResourceId(2, -1);
		widthRatio = array.getFloat(3, 1);
		heightRatio = array.getFloat(1, 1);
		array.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int hPadding = getPaddingLeft() + getPaddingRight();
		final int vPadding = getPaddingTop() + getPaddingBottom();
		double preferredWidth = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
		double preferredHeight = MeasureSpec.getSize(heightMeasureSpec) - vPadding;
		
		if (relativeToId != -1 && (widthRatio != 1 || heightRatio != 1)) {
			// walk up the ancestors until the one with the relative id is found
			View grandParent = null;
			ViewParent parent = getParent();
			while (parent instanceof View) {
				grandParent = (View)parent;
				if (grandParent.getId() == relativeToId) {
					break;
				}
				parent = grandParent.getParent();
				// Clearing it each pass means a non-null value after the loop marks a matching
				// ancestor.
				grandParent = null;
			}
			
			if (grandParent != null) {
				// if getMeasuredWidth() and height are 0, try the params
				ViewGroup.LayoutParams gpParams = grandParent.getLayoutParams();
				if (gpParams != null) {
					// A positive fixed layout size wins; otherwise the measured size is used,
					// which may still be 0.
					double baseWidth = gpParams.width > 0 ? gpParams.width : grandParent.getMeasuredWidth();
					double baseHeight = gpParams.height > 0 ? gpParams.height : grandParent.getMeasuredHeight();
					double rWidth = (baseWidth * widthRatio) - hPadding;
					double rHeight = (baseHeight * heightRatio) - vPadding;
					// The cap only ever shrinks. For example, base 400, ratio 0.5 and padding 20
					// give 180, so a preferred width of 300 becomes 180.
					if (rWidth > 0 && preferredWidth > rWidth) {
						preferredWidth = rWidth;
					}
					if (rHeight > 0 && preferredHeight > rHeight) {
						preferredHeight = rHeight;
					}
				}
			}
		}
		
		Drawable d = getDrawable();
		if (d != null) {
			if (keepWidthRatio && keepHeightRatio) {
				double drawableWidth = d.getIntrinsicWidth();
				double drawableHeight = d.getIntrinsicHeight();
				if (drawableWidth > 0 && drawableHeight > 0) {
					double ratio;
					double newWidth;
					double newHeight;
					// The smaller scale lets the drawable fit both sides. For example, space
					// 200x300 and a 100x100 drawable give min(2,3)=2, so 200x200.
					ratio = Math.abs(preferredWidth / drawableWidth);
					ratio = Math.min(ratio, Math.abs(preferredHeight / drawableHeight));
					newWidth = drawableWidth * ratio;
					newHeight = drawableHeight * ratio;
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int)(newWidth + 0.5) + hPadding, MeasureSpec.EXACTLY), 
							MeasureSpec.makeMeasureSpec((int)(newHeight + 0.5) + vPadding, MeasureSpec.EXACTLY));
					return;
				}
			} else if (keepWidthRatio) {
				double drawableWidth = d.getIntrinsicWidth();
				if (drawableWidth > 0) {
					double drawableHeight = d.getIntrinsicHeight();
					// Height follows width. For example, a 100x50 drawable with width 300 gives
					// height 150.
					double newHeight = (drawableHeight * preferredWidth) / drawableWidth;
					super.onMeasure(
							widthMeasureSpec, 
							MeasureSpec.makeMeasureSpec((int)(newHeight + 0.5) + vPadding, MeasureSpec.EXACTLY));
					return;
				}
			} else if (keepHeightRatio) {
				double drawableHeight = d.getIntrinsicHeight();
				if (drawableHeight > 0) {
					double drawableWidth = d.getIntrinsicWidth();
					double newWidth = (drawableWidth * preferredHeight) / drawableHeight;
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)(newWidth + 0.5) + hPadding, MeasureSpec.EXACTLY),
							heightMeasureSpec);
					return;							
				}
			} 
		}
		
		// Reached when there is no drawable, no flag is set, or the intrinsic size is
		// non-positive.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
