/*
 * Vertical picker that keeps one adapter item centered and snaps to the nearest item after a drag
 * or fling. Items are fixed-height cells in a very tall container, with cell 0 at the container's
 * midpoint so negative cell indices fit above it; in infinite mode every cell index wraps onto an
 * adapter position. Each scroll change creates views for the cells on screen and recycles the
 * rest. Flings run on a separate Scroller that is stepped through the main-thread handler until it
 * stops, and then the centered cell is reported to the listener.
 */
package com.zenberel.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Scroller;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeSet;

public class CenteredListView extends ScrollView {
	
	/**
	 * Cell i has its top at i * cellHeight + CONTAINER_MIDDLE, so about 50000 px of cells fit on
	 * each side of cell 0.
	 */
	private static final int CONTAINER_SIZE = 100000;
	private static final int CONTAINER_MIDDLE = CONTAINER_SIZE / 2;
	
	private int selectedIndex;
	private Adapter adapter;
	
	private LinkedList<View> viewsToReuse = new LinkedList<View>();
	private Map<Integer, View> visibleViews = new HashMap<Integer, View>(); 
	
	private OnItemSelectedListener listener;

	private int cellHeight;
	private RelativeLayout container;
	
	private Handler mainLoopHandler;
	private boolean layoutFinished = false;
	private Scroller scroller;
	private Runnable scrollerTask;
	
	private boolean infinite;
	
	public CenteredListView(Context context) {
		this(context, null);
	}
	
	public CenteredListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		if (!isInEditMode())
			mainLoopHandler = new Handler(Looper.getMainLooper());
		
		setVerticalFadingEdgeEnabled(false);
		setVerticalScrollBarEnabled(false);
		setClickable(false);
		setFocusable(false);
		
		container = new RelativeLayout(context);
		container.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, CONTAINER_SIZE));
		addView(container);
		
		// Runs on the first layout only, once getHeight is known. It sets cellHeight to the view
		// height if it is still zero, lets onScrollChanged start building cells, and centers
		// selectedIndex.
		container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override public void onGlobalLayout() {
				
				if (cellHeight == 0)
					cellHeight = getHeight();
				
				layoutFinished = true;
				// Centering offset: with cellHeight 100 and height 300, index 2 gives 200 + 50000
				// - 100 = 50100, so the cell's top sits 100 px below the view's top.
				scrollTo(0, (selectedIndex * cellHeight) + CONTAINER_MIDDLE - (getHeight() - cellHeight) / 2);
				container.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});
		
		scroller = new Scroller(getContext());
		scrollerTask = new Runnable() {
			@Override public void run() {
				scroller.computeScrollOffset();
				scrollTo(0, scroller.getCurrY());
				
				// In finite mode the fling stops as soon as the cell under the view's center
				// leaves 0..count-1.
				if (!infinite) {
					int offset = getScrollY();
					int yCoord = offset + getHeight() / 2;
					
					int newCell;
					// Integer division truncates toward zero, so 1 is subtracted below the
					// midpoint: y = 49950 with cellHeight 100 gives -50 / 100 - 1 = -1.
					if (yCoord >= CONTAINER_MIDDLE) {
						newCell = (yCoord - CONTAINER_MIDDLE) / cellHeight;
					} else {
						newCell = (yCoord - CONTAINER_MIDDLE) / cellHeight - 1;
					}
					
					if (newCell < 0)
						scroller.forceFinished(true);
					
					if (newCell >= adapter.getCount())
						scroller.forceFinished(true);
					
				}
				
				// Reposts itself every frame while the scroller runs, and snaps to the nearest
				// cell once it finishes.
				if (!scroller.isFinished())
					mainLoopHandler.post(this);
				
				else
					scrollToCenterIndex();
			}
		};
	}

	/**
	 * Does nothing when there are no items. Otherwise it smooth-scrolls the cell nearest the
	 * center into the centered position and passes its wrapped adapter position to the listener.
	 */
	private void scrollToCenterIndex() {
		
		if (adapter == null || adapter.getCount() == 0)
			return;
		
		int newSelectedIndex = currentMiddleIndex();
		selectedIndex = newSelectedIndex;
		smoothScrollTo(0, newSelectedIndex * cellHeight + CONTAINER_MIDDLE - (getHeight() - cellHeight) / 2);
		
		if (listener != null) {
			listener.onItemSelected(this, indexInAdapter(newSelectedIndex));
		}
	}

	private int currentMiddleIndex() {
		int offset = getScrollY();
		int yCoord = offset + getHeight() / 2;
		
		int newSelectedIndex;
		if (yCoord >= CONTAINER_MIDDLE) {
			newSelectedIndex = (yCoord - CONTAINER_MIDDLE) / cellHeight;
		} else {
			newSelectedIndex = (yCoord - CONTAINER_MIDDLE) / cellHeight - 1;
		}
		
		if (!infinite) {
			if (newSelectedIndex < 0)
				newSelectedIndex = 0;
			
			if (newSelectedIndex >= adapter.getCount())
				newSelectedIndex = adapter.getCount() - 1;
		}
		
		return newSelectedIndex;
	}
	
	/**
	 * Wraps any cell index into 0..count-1. With 5 items, 7 gives 2, -1 gives 4 and -5 gives 0.
	 */
	private int indexInAdapter(int viewIndex) {
		if (viewIndex >= 0)
			return viewIndex % adapter.getCount();
		
		else {
			int offset = (-viewIndex) % adapter.getCount();
			
			if (offset == 0)
				return 0;
			
			return adapter.getCount() - offset;
		}
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		
		if (!layoutFinished)
			return;
		
		if (adapter == null || adapter.getCount() == 0)
			return;
		
		int lastCompletelyVisibleCell;
		if (t >= CONTAINER_MIDDLE) {
			lastCompletelyVisibleCell = (t - CONTAINER_MIDDLE) / cellHeight;
		} else {
			lastCompletelyVisibleCell = (t - CONTAINER_MIDDLE) / cellHeight - 1;
		}
		
		int lastVisibleCell;
		if (t + getHeight() >= CONTAINER_MIDDLE) {
			lastVisibleCell = (t + getHeight() - CONTAINER_MIDDLE) / cellHeight;
		} else {
			lastVisibleCell = (t + getHeight() - CONTAINER_MIDDLE) / cellHeight - 1;
		}
		
		// Loops over a copy of the keys because entries are removed inside the loop. Views outside
		// the on-screen cell range move to the reuse list.
		for (Integer key : new TreeSet<Integer>(visibleViews.keySet())) {
			if (key < lastCompletelyVisibleCell || key > lastVisibleCell) {
				View view = visibleViews.get(key);
				container.removeView(view);
				visibleViews.remove(key);
				viewsToReuse.add(view);
			}
		}
		
		for (int i = lastCompletelyVisibleCell; i <= lastVisibleCell; i++) {
			if (visibleViews.get(i) == null) {
				
				// In finite mode, cells outside the adapter range stay empty, leaving blank space
				// beyond the first and last item.
				if (!infinite && (i < 0 || i >= adapter.getCount())) {
					continue;
				}
				
				int adapterIndex = indexInAdapter(i);
				
				View view = adapter.getView(adapterIndex, viewsToReuse.poll(), container);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, cellHeight);
				// The view is placed at its cell's top through the margin; the adapter may refill
				// a recycled view, or get null when none is left.
				params.topMargin = i * cellHeight + CONTAINER_MIDDLE;
				view.setLayoutParams(params);
				container.addView(view);
				
				visibleViews.put(i, view);
			}
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean rv = super.onTouchEvent(ev);
		
		if (rv) {
			// Snaps only when no fling is running. If ScrollView started a fling on release, the
			// fling task does the snap when it ends.
			if (ev.getAction() == MotionEvent.ACTION_UP) {
				if (scroller.isFinished())
					scrollToCenterIndex();
			} else if (ev.getAction() == MotionEvent.ACTION_DOWN) {
				mainLoopHandler.removeCallbacks(scrollerTask);
				scroller.forceFinished(true);
			}
		}
		
		return rv;
	}
	
	/**
	 * If the scroll position already equals the target, scrollTo would not fire onScrollChanged,
	 * so it is called directly to build the new cells.
	 */
	public void setAdapter(Adapter adapter) {
		this.adapter = adapter;
		
		for (Integer key : new TreeSet<Integer>(visibleViews.keySet())) {
			View view = visibleViews.get(key);
			container.removeView(view);
			visibleViews.remove(key);
			viewsToReuse.add(view);
		}
		
		selectedIndex = 0;
		int position = selectedIndex * cellHeight + CONTAINER_MIDDLE - (getHeight() - cellHeight) / 2;
		
		if (position == getScrollY()) {
			onScrollChanged(0, position, 0, 0);
		} else {
			scrollTo(0, position);
		}
	}

	public Adapter getAdapter() {
		return adapter;
	}
	
	@Override
	public void fling(int velocityY) {
		// The scroller is limited to 0..container height, so the end of the motion can be detected
		// and snapped.
		scroller.fling(getScrollX(), getScrollY(), 0, velocityY, 0, 0, 0, container.getHeight());
		mainLoopHandler.post(scrollerTask);
	}
	
	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		this.listener = listener;
	}

	public OnItemSelectedListener getOnItemSelectedListener() {
		return listener;
	}

	public void setCellHeight(int cellHeight) {
		this.cellHeight = cellHeight;
	}

	public int getCellHeight() {
		return cellHeight;
	}
	
	public void setInfinite(boolean infinite) {
		this.infinite = infinite;
	}
	
	public boolean isInfinite() {
		return infinite;
	}

	/**
	 * Moves to the cell at once, with no listener call; ignored when there are no items.
	 */
	public void setSelectedIndex(int newPosition) {
		
		if (adapter == null || adapter.getCount() == 0)
			return;
		
		this.selectedIndex = newPosition;
		
		int position = selectedIndex * cellHeight + CONTAINER_MIDDLE - (getHeight() - cellHeight) / 2;
		
		if (position == getScrollY()) {
			onScrollChanged(0, position, 0, 0);
		} else {
			scrollTo(0, position);
		}
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}
	
	public interface OnItemSelectedListener {
		public void onItemSelected(CenteredListView parent, int newPosition);
	}
	
}
