/*
 * List row that shows a year in the child TextView with id yearLabel, with the text set to opaque
 * white. The label is bound in onFinishInflate, so setYear works only after inflation.
 */
package com.syvavex.base.utils;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvavex.base.R;

public class YearListCell extends RelativeLayout {

    TextView yearLabel;
    Integer year;

    public YearListCell(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public Integer getYear() {
        return year;
    }

    /**
     * Integer.toString unboxes y, so a null year throws a NullPointerException.
     */
    public void setYear(Integer y) {
        year = y;
        yearLabel.setText(Integer.toString(y));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        this.yearLabel=(TextView)findViewById(R.id.yearLabel);
        this.yearLabel.setTextColor(Color.argb(255, 255, 255, 255));
    }
}
