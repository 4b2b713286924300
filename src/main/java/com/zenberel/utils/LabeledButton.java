/*
 * Button that draws a fixed title from the android:title attribute beside its own text. The title
 * is laid out once in the constructor with the button's text size and color. The left padding is
 * widened by its width so the button's text, set right-aligned and vertically centered, stays
 * clear of it.
 */
package com.zenberel.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;

import com.syvavex.base.R;

public class LabeledButton extends Button {

	private String title;
	private TextPaint titlePaint;
	private int textWidth;
	private StaticLayout titleLayout;
	
	public LabeledButton(Context context, AttributeSet attr) {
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
		titlePaint.setTextSize(getTextSize());
		titlePaint.setColor(getCurrentTextColor());
		
		// Title width plus 8 dp of spacing; this width is both the layout width and the extra left
		// padding.
		textWidth = (int)titlePaint.measureText(title) + DIPConvertor.dptopx(8); 
		titleLayout = new StaticLayout(title, titlePaint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
		setPadding(getPaddingLeft() + textWidth, getPaddingTop(), getPaddingRight(), getPaddingBottom());
		setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		canvas.save();
		
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		// Vertically centers the title in the padded content height: height 40 and title 20 with
		// top padding 4 gives 14.
		int top = (height - titleLayout.getHeight()) / 2 + getPaddingTop();
		
		canvas.translate(getPaddingRight(), top);		
		titleLayout.draw(canvas);
		
		canvas.restore();
	}
}
