/*
 * Wraps one checker's ImageView together with its colour and the stack it sits on, and moves it
 * between board points. setPoint places the image with absolute layout margins. moveWithAnimation
 * queues translations: only the first queued one starts at once, and each animation's end listener
 * dequeues it and starts the next, so rapid moves play back to back. Each translation first jumps
 * the layout to its target, then animates from the old offset back to zero.
 */
package com.zenberel.backgammon.game;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.syvavex.base.R;
import com.syvavex.base.game.model.Color;
import com.zenberel.utils.Log;

import java.util.LinkedList;
import java.util.Queue;

public class CheckerView {
	private final Color color; //цвет чекера
	private CheckerViewStack stack = null; //стэк на котором стоит чекер
	private ImageView image; //изображение (white или red)
	private int left = 0;
	private int top = 0;
	//анимации
	private LinkedList<Translate> animationQueue = new LinkedList<Translate>(); //очередь анимаций
	/**
	 * Copied from GameBoard.checkerSize once at construction and reused by setPoint.
	 */
	int checkerSize;
	Queue<Point> skipAnimation = new LinkedList<Point>();
	
	CheckerView(Context context, Color color, float wsp) {
		this.color = color;
		checkerSize = GameBoard.checkerSize;
		
		image = new ImageView(context);
		
		// BLACK uses the red drawable; any other colour gets the white one.
		if (color == Color.BLACK)
			image.setImageResource(R.drawable.cheker_red);
		else
			image.setImageResource(R.drawable.cheker_white);
		
		image.setLayoutParams(new RelativeLayout.LayoutParams(checkerSize, checkerSize));
		image.setScaleType(ImageView.ScaleType.FIT_XY);
		
	} 
	
	void setStack(CheckerViewStack stack) {
		this.stack = stack;	
	}
	
	CheckerViewStack getStack() {
		return stack;
	}

	Color getColor(){
		return color;
	}
	
	ImageView getImageView() {
		return image;
	}
	
	int getTop() {
		return top;
	}
	
	int getLeft() {
		return left;
	}
	
	void setPoint(Point point) {
		left = point.x;
		top  = point.y;
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(checkerSize, checkerSize);
		params.leftMargin = left;
		params.topMargin  = top;
		
		image.setLayoutParams(params);
	}
	
	void moveWithAnimation(Point from, Point to) {
		Log.i("Animation create, from "+from+", to "+to);
		//если еще не закончилась предыдущая анимация - добавляем новую в очередь
		Point tempFrom = from;
		// While animations are pending, the new one starts from the last queued target rather than
		// from `from`, so chained moves connect.
		if (animationQueue.size() > 0) {
			tempFrom = ((Translate)animationQueue.getLast()).getTo();
		}
		Translate tranformation = new Translate(tempFrom, to);
		animationQueue.offer(tranformation);
		// Started only when the queue was empty; otherwise the previous animation's onAnimationEnd
		// starts it.
		if (animationQueue.size() == 1) {
			image.startAnimation(tranformation.getAnimation());
		}
		
	}
	
	static class Point {
		int x;
		int y;
		Point(int _x, int _y) {
			this.x = _x;
			this.y = _y;
		}
		
		@Override
		public String toString() {
			return "Point ("+Integer.toString(x)+", "+Integer.toString(y)+")";
		}
	
		@Override
		public boolean equals(Object o) {
			if (o != null && o instanceof Point) {
				Point point = (Point)o;
				if (this.x == point.x && this.y == point.y) {
					return true;
				}
			}
			return false;
		}
		
		@Override
		public int hashCode() {
			// Equal x and y give equal hashes, as equals needs; for example (1, 2) gives 11 + 7 +
			// 26 = 44.
			return 11 + x * 7 + y * 13;
		};
	}
	
	public boolean isAnimating() {
		// fillAfter keeps a finished animation attached to the image, so hasEnded, not null, tells
		// whether it is still running.
		boolean result = image.getAnimation() != null && !image.getAnimation().hasEnded();
		return result;
	}
	
	private class Translate {
		private Point from;
		private Point to;
		
		public Translate(Point from, Point to) {
			this.from = from;
			this.to   = to;
		}
		
		public TranslateAnimation getAnimation() {
			// Because the layout is already at `to`, the animation runs from the offset (from -
			// to) to zero; for example from (100, 50) to (40, 50) starts 60 px right and slides to
			// 0.
			TranslateAnimation anim = new TranslateAnimation(from.x-to.x, 0, from.y-to.y, 0);
			anim.setDuration(400);
			
			anim.setInterpolator(new LinearInterpolator());
			anim.setFillAfter(true);
			anim.setFillBefore(false);
			
			anim.setAnimationListener(new Animation.AnimationListener() {			
				@Override
				public void onAnimationStart(Animation animation) {
					// The image jumps to its target position when the animation starts, and the
					// starting offset hides that jump.
					setPoint(to);
				}			
				@Override
				public void onAnimationRepeat(Animation animation) {}			
				@Override
				public void onAnimationEnd(Animation animation) {
					// The finished translation is always the queue head, since only the head is
					// ever running.
					animationQueue.poll();
					if (animationQueue.size() > 0) {
						Translate trans = animationQueue.peek();
						image.startAnimation(trans.getAnimation());
					}
				}
			});
			
			return anim;
		}
		
		public Point getFrom() {
			return from;
		}
		
		public Point getTo() {
			return to;
		}
	}
	
}
