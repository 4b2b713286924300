/*
 * An Animation that holds a view at a fixed offset. On every frame the transformation is a plain
 * translation by offsetX and offsetY. The animation reports itself as started and initialized and
 * never as ended, so it keeps being applied. Timing, fill, repeat, interpolator, start, cancel and
 * listener setters are overridden to do nothing. The view is moved by changing the offsets, which
 * take effect the next time a transformation is fetched.
 */
package com.zenberel.backgammon.game;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;

public class StaticAnimation extends Animation {
	private int offsetX;
	private int offsetY;

	public int getOffsetX() {
		return offsetX;
	}

	public void setOffsetX(int offsetX) {
		this.offsetX = offsetX;
	}

	public int getOffsetY() {
		return offsetY;
	}

	public void setOffsetY(int offsetY) {
		this.offsetY = offsetY;
	}

	/**
	 * currentTime is ignored. The matrix is reset to this translation on each call, so offsets
	 * (10, -5) draw the view 10 px right and 5 px up, and returning true asks for further frames.
	 */
	public boolean getTransformation(long currentTime, Transformation outTransformation) {
		outTransformation.setTransformationType(Transformation.TYPE_MATRIX);
		outTransformation.getMatrix().setTranslate(offsetX, offsetY);
		return true;
	}

	/**
	 * The scale argument is ignored, so the offsets are applied unscaled.
	 */
	public boolean getTransformation(long currentTime, Transformation outTransformation, float scale) {
		return getTransformation(currentTime, outTransformation);
	}

	@Override
	public boolean hasStarted() {
		return true;
	}

	@Override
	public boolean hasEnded() {
		return false;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {

	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
	}

	@Override
	public boolean isInitialized() {
		return true;
	}

	@Override
	public void reset() {

	}

	@Override
	public boolean willChangeBounds() {
		return true;
	}

	@Override
	public boolean willChangeTransformationMatrix() {
		return true;
	}

	@Override
	public void setDuration(long durationMillis) {

	}

	@Override
	public void cancel() {

	}

	@Override
	public void setFillAfter(boolean fillAfter) {

	}

	@Override
	public boolean isFillEnabled() {
		return true;
	}

	@Override
	public void setFillEnabled(boolean fillEnabled) {

	}

	@Override
	public void setFillBefore(boolean fillBefore) {

	}

	@Override
	public void setRepeatMode(int repeatMode) {

	}

	@Override
	public void setRepeatCount(int repeatCount) {

	}

	@Override
	public void setStartOffset(long startOffset) {

	}

	@Override
	public void restrictDuration(long durationMillis) {

	}

	@Override
	public void scaleCurrentDuration(float scale) {

	}

	@Override
	public void setStartTime(long startTimeMillis) {

	}

	@Override
	public void start() {

	}

	@Override
	public void startNow() {

	}

	@Override
	public void setInterpolator(Interpolator i) {

	}

	@Override
	public void setInterpolator(Context context, int resID) {

	}

	@Override
	public void setAnimationListener(AnimationListener listener) {

	}
}
