/*
 * Caps the size a RelativeLayout is offered during measurement at limits read from XML attributes.
 * Normal RelativeLayout measuring then runs on the reduced specs.
 */
package com.zenberel.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.syvavex.base.R;

public class MaxWidthRelativeLayout extends RelativeLayout {
	/**
	 * Integer.MAX_VALUE means no cap. Both fields keep it when the attribute is absent or the
	 * one-argument constructor is used.
	 */
	private int maxWidth = Integer.MAX_VALUE;
	private int maxHeight = Integer.MAX_VALUE;

	public MaxWidthRelativeLayout(Context context) {
		super(context);
	}

	public MaxWidthRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.MaxWidth);
		maxWidth = attributes.getDimensionPixelSize(R.styleable.MaxWidth_maxWidth, Integer.MAX_VALUE);
		maxHeight = attributes.getDimensionPixelSize(R.styleable.MaxWidth_maxHeight, Integer.MAX_VALUE);
		attributes.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int width;

		// Only the size is clamped and the parent's mode is kept. For example, a parent offering
		// EXACTLY 1200px with maxWidth 800px measures the layout as EXACTLY 800px.
		if (widthSize > maxWidth) {
			width = maxWidth;
		} else {
			width = widthSize;
		}

		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int height;

		if (heightSize > maxHeight) {
			height = maxHeight;
		} else {
			height = heightSize;
		}
		super.onMeasure(MeasureSpec.makeMeasureSpec(width, widthMode), MeasureSpec.makeMeasureSpec(height, heightMode));
	}
}
