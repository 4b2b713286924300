/*
 * LinearLayout whose measured size is clamped to optional min and max width and height from the
 * MaxWidth attributes. Unset bounds default to Integer.MIN_VALUE and MAX_VALUE, so they never
 * clamp. It measures normally first, then adjusts only the dimensions whose spec is not EXACTLY.
 */
package com.zenberel.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.syvavex.base.R;

public class MaxWidthLinearLayout extends LinearLayout {

	private int maxWidth = Integer.MAX_VALUE;
	private int maxHeight = Integer.MAX_VALUE;
	private int minWidth = Integer.MIN_VALUE;
	private int minHeight = Integer.MIN_VALUE;
	
	public MaxWidthLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.MaxWidth);
		
		maxWidth = (int)a.getDimensionPixelSize(R.styleable.MaxWidth_maxWidth, Integer.MAX_VALUE);
		maxHeight = (int)a.getDimensionPixelSize(R.styleable.MaxWidth_maxHeight, Integer.MAX_VALUE);
		
		minWidth = (int)a.getDimensionPixelSize(R.styleable.MaxWidth_minWidth, Integer.MIN_VALUE);
		minHeight = (int)a.getDimensionPixelSize(R.styleable.MaxWidth_minHeight, Integer.MIN_VALUE);
		a.recycle();
	}
	
	public MaxWidthLinearLayout(Context context) {
		super(context);
	}
	
	@Override
	protected void onMeasure(int wSpec, int hSpec) {
		super.onMeasure(wSpec, hSpec);
		
		int widthSize, heightSize;
		
		int wSpecMode = MeasureSpec.getMode(wSpec);
		int hSpecMode = MeasureSpec.getMode(hSpec);
		
		widthSize = MeasureSpec.getSize(wSpec);
		heightSize = MeasureSpec.getSize(hSpec);
		
		// An exact spec always wins. Otherwise a measured width of 500 with max 400 becomes 400,
		// and under AT_MOST 300 it is then cut to 300.
		if (wSpecMode != MeasureSpec.EXACTLY) {
			widthSize = getMeasuredWidth();
			
			if (widthSize < minWidth)
				widthSize = minWidth;
			
			if (widthSize > maxWidth)
				widthSize = maxWidth;
			
			if (wSpecMode == MeasureSpec.AT_MOST)
				widthSize = Math.min(widthSize, MeasureSpec.getSize(wSpec));
		}
		
		if (hSpecMode != MeasureSpec.EXACTLY) {
			heightSize = getMeasuredHeight();
			
			if (heightSize < minHeight)
				heightSize = minHeight;
			
			if (heightSize > maxHeight)
				heightSize = maxHeight;
			
			if (hSpecMode == MeasureSpec.AT_MOST)
				heightSize = Math.min(heightSize, MeasureSpec.getSize(hSpec));
		}
		
		setMeasuredDimension(widthSize, heightSize);
	}
}
