/*
 * List row that shows one string in the child TextView with id itemLabel, with the text forced to
 * black. The label is looked up in onFinishInflate, so setItem works only after inflation.
 */
package com.syvavex.base.utils;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvavex.base.R;

public class StringListCell extends RelativeLayout {

    TextView itemLabel;
    String item;

    public StringListCell(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public String getItem() {
        return item;
    }

    /**
     * Keeps the string and shows it; itemLabel must already be bound by onFinishInflate.
     */
    public void setItem(String i) {
        item = i;
        itemLabel.setText(i);
    }

    public TextView getTextView()
    {
        return itemLabel;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        this.itemLabel=(TextView)findViewById(R.id.itemLabel);
        this.itemLabel.setTextColor(Color.BLACK);
    }
}
