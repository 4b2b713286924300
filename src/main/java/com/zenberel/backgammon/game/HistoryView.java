/*
 * A scrolling text view that shows a MovesHistory as text and refreshes on each change while
 * attached to a window. setDataSource swaps the history and shows it at once. A refresh stays
 * pinned to the bottom only if the view was already scrolled there.
 */
package com.zenberel.backgammon.game;

import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.widget.TextView;

import com.syvavex.base.game.model.OnHistoryChangedListener;
import com.zenberel.backgammon.game.model.MovesHistory;

public class HistoryView extends TextView implements OnHistoryChangedListener
{
	private boolean isListeningToState;
	private MovesHistory history;
	
	public HistoryView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setMovementMethod(new ScrollingMovementMethod());
	}
	
	private void startListening()
	{
		if(isListeningToState)
			return;
		
		isListeningToState = true;
		
		if (history != null)
		    history.addOnHistoryChangedListener(this);
	}
	
	private void stopListening()
	{
		if(!isListeningToState)
			return;
		
		isListeningToState = false;
		
		if (history != null)
		    history.removeOnHistoryChangedListener(this);
	}
	
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		startListening();
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		stopListening();
	}
	
	void setDataSource(MovesHistory history)
	{
		stopListening();
		this.history = history;
		onHistoryChanged();
		startListening();
	}
	
	public void onHistoryChanged()
	{
		// Needs a non-null history; setDataSource(null) would fail here.
		String newText = history.toString();
		
		boolean scrollToBottom = false;
		int sumOfPadding = getPaddingTop() + getPaddingBottom();
		
		if (getLayout() != null)
		{
			// At the bottom means the end of the text fits in the visible area. With text 500
			// tall, scroll 300 and 200 visible, 500 - 500 = 0, so the view follows new lines.
			int bottom = getLayout().getLineTop(getLineCount());
			
			if (bottom - (getScrollY() + (getHeight() - sumOfPadding)) <= 0)
			    scrollToBottom = true;
		}
		
		setText(newText);
		
		if(scrollToBottom)
		{
			// Scrolls only when the new text is taller than the visible area.
			int delta = getLayout().getLineTop(this.getLineCount()) - (this.getHeight() - sumOfPadding);
			if (delta > 0)
				this.scrollTo(0,delta);
		}
	}
}
