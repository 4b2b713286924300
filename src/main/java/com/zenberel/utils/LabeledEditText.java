package com.zenberel.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.EditText;

import com.syvavex.base.R;

public class LabeledEditText extends EditText {

	private int[] coordinates = new int[2];
	private Matrix identityMatrix = new Matrix();
	private String title;
	private TextPaint titlePaint;
	private int textWidth;
	private StaticLayout titleLayout;
	
	/**
	 * Same label scheme as LabeledButton, but with a fixed 16 dp black title.
	 */
	public LabeledEditText(Context context, AttributeSet attr) {
		super(context, attr);
		
		TypedArray a = getContext().obtainStyledAttributes(attr, R.styleable.LabeledView);
		title = a.getString(R.styleable.LabeledView_android_title);
		a.recycle();
		if (title == null)
			title = "";
		
		if (isInEditMode())
			title = "Edit mode";
		
		titlePaint = new TextPaint();
		titlePaint.setAntiAlias(true);
		titlePaint.setTextSize(DIPConvertor.dptopx(16));
		titlePaint.setColor(getResources().getColor(android.R.color.black));
		
		textWidth = (int)titlePaint.measureText(title) + DIPConvertor.dptopx(8); 
		titleLayout = new StaticLayout(title, titlePaint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
		setPadding(getPaddingLeft() + textWidth, getPaddingTop(), getPaddingRight(), getPaddingBottom());
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		canvas.save();
		// The canvas matrix is reset to identity, so the label is positioned in window coordinates
		// taken from getLocationInWindow, or at the view origin when hardware accelerated
		// (the matrix is then relative to the view). This keeps it fixed while the text scrolls.
		if (canvas.isHardwareAccelerated())
			coordinates[0] = coordinates[1] = 0;
		else
			getLocationInWindow(coordinates);
		
		canvas.setMatrix(identityMatrix);
		
		int height = getHeight();
		int top = (height - titleLayout.getHeight()) / 2;
		
		canvas.translate(coordinates[0] + getPaddingRight(), coordinates[1] + top);		
		titleLayout.draw(canvas);
		
		canvas.restore();
	}
}
