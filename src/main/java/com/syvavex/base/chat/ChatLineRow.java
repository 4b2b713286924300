/*
 * Renders one chat line as a single text view: a line without a name is shown in its text colour,
 * and otherwise the name and the text are joined and each part is coloured separately with spans.
 */
package com.syvavex.base.chat;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.model.ChatLineModel;

class ChatLineRow  extends TextView {
	private ChatLineModel line;

	public ChatLineRow(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    
	    // Large screens get a fixed 18 dip text size; otherwise the size comes from the attributes
	    // or style.
	    if (BaseApplication.isLargeScreen()) {
	        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		} 
	    
	    line = null;
    }
	
	public ChatLineModel getChatLine() {
		return line;
	}
	
	public void setChatLine(ChatLineModel chatLine) {
		this.line = chatLine;
		// A null line is stored, but the current text and colour stay unchanged.
		if (chatLine != null) {
			if (TextUtils.isEmpty(chatLine.getName())) {
				setText(line.getText());
				setTextColor(line.getTextColor());
			} else {
				// For name "Ann" and text " hi", the name colour covers indices 0–3 and the text
				// colour covers 3–6.
				String fullText = line.getName() + line.getText();
				Spannable sp = new SpannableString(fullText);
				sp.setSpan(new ForegroundColorSpan(line.getNameColor()), 0, line.getName().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				sp.setSpan(new ForegroundColorSpan(line.getTextColor()), line.getName().length(), fullText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				
				setText(sp);
			}							
		}
	}
	
}
