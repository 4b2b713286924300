/*
 * Image button that shows its state by tinting its own image instead of using state drawables.
 * Each image setter keeps the new drawable and mutates it, so the color filter does not reach
 * other users of the same drawable. drawableStateChanged checks disabled, pressed, focused and
 * normal in that order and applies a black SRC_ATOP overlay whose alpha differs by state, or
 * clears it when normal.
 */
package com.zenberel.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class ImageButtonPlus extends ImageButton {

	protected State previousState = State.NORMAL;
	protected Drawable originalImage;

	public ImageButtonPlus(Context context) {
		super(context);
	}

	public ImageButtonPlus(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ImageButtonPlus(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * previousState is compared first so the filter is not reapplied, nor the view invalidated, on
	 * every state event.
	 */
	@Override
	protected void drawableStateChanged() {
		if (!isEnabled()) {
			if (previousState != State.DISABLED)
				changeToDisabledState();
		} else if (isPressed()) {
			if (previousState != State.PRESSED)
				changeToPressedState();
		} else if (isFocused()) {
			if (previousState != State.FOCUSED)
				changeToFocusedState();
		} else {
			if (previousState != State.NORMAL)
				changeToNormalState();
		}

		super.drawableStateChanged();
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		originalImage = getDrawable();
		if (originalImage != null)
			originalImage.mutate();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		originalImage = drawable;
		if (originalImage != null)
			originalImage.mutate();
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		originalImage = getDrawable();
		if (originalImage != null)
			originalImage.mutate();
	}

	protected void changeToNormalState() {
		originalImage.setColorFilter(null);
		previousState = State.NORMAL;
		invalidate();
	}

	protected void changeToFocusedState() {
		originalImage.setColorFilter(0x4A000000, PorterDuff.Mode.SRC_ATOP);
		previousState = State.FOCUSED;
		invalidate();
	}

	protected void changeToPressedState() {
		originalImage.setColorFilter(0x7B000000, PorterDuff.Mode.SRC_ATOP);
		previousState = State.PRESSED;
		invalidate();
	}

	protected void changeToDisabledState() {
		originalImage.setColorFilter(0x8B000000, PorterDuff.Mode.SRC_ATOP);
		previousState = State.PRESSED;
		invalidate();
	}

	protected enum State {
		UNDEFINED, NORMAL, DISABLED, FOCUSED, PRESSED
	}
}
