/*
 * Plays a looping coin animation from the numbered drawables coin_01, coin_02 and onward, looked
 * up by name at construction. While the view is attached, a main-thread runnable advances to the
 * next frame every 200 ms and requests a redraw, and detaching removes it. The view measures to
 * the first frame's exact size and draws the current frame at its top left.
 */
package com.syvavex.base.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CoinView extends View {

	private List<Bitmap> frames;
	private int currentFrame;
	private Handler mainLoopHandler = new Handler(Looper.getMainLooper());

	public CoinView(Context context, AttributeSet attrs) {
		super(context, attrs);
		String packageName = getContext().getPackageName();
		frames = new ArrayList<Bitmap>(8);
		// Load coin_01, coin_02, ... until a frame resource is missing
		for (int i = 1;; i++) {
			String drawableName = String.format(Locale.US, "coin_%02d", i);
			// getIdentifier returns 0 when no drawable has that name, so loading stops at the
			// first gap; with coin_01 to coin_08 present, eight frames load.
			int resId = getResources().getIdentifier(drawableName, "drawable", packageName);
			if (resId == 0) {
				break;
			}
			frames.add(BitmapFactory.decodeResource(getResources(), resId));
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		mainLoopHandler.postDelayed(changeFrame, 200);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mainLoopHandler.removeCallbacks(changeFrame);
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.drawBitmap(frames.get(currentFrame), 0, 0, null);
	}

	private Runnable changeFrame = new Runnable() {

		@Override
		public void run() {
			// Example: with eight frames the index runs 0 to 7 and then wraps to 0.
			currentFrame++;
			if (currentFrame == frames.size()) {
				currentFrame = 0;
			}
			invalidate();
			mainLoopHandler.postDelayed(changeFrame, 200);
		}
	};

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The measure specs from the parent are ignored.
		Bitmap drawable = frames.get(0);
		setMeasuredDimension(
				MeasureSpec.makeMeasureSpec(drawable.getWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(drawable.getHeight(), MeasureSpec.EXACTLY));

	}
}
