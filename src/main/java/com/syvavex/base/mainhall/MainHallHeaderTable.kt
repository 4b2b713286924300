/*
 * A LinearLayout header that inflates one of two header layouts into itself, chosen by the running
 * application id. Each of the three constructors repeats the same check, so the choice is made
 * once when the view is built. The extended layout is used only when the id equals one fixed
 * value; any other id gets the plain header.
 */
package com.syvavex.base.mainhall

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

import com.syvavex.base.BaseApplication
import com.syvavex.base.R

class MainHallHeaderTable : LinearLayout {
    constructor(context: Context) : super(context) {
        if (BaseApplication.instance.getApplicationId() == "com.gameclubusa.redmahjonggc") {
            inflate(getContext(), R.layout.main_hall_tables_item_header_extended, this)
        } else {
            inflate(getContext(), R.layout.main_hall_tables_item_header, this)
        }
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        if (BaseApplication.instance.getApplicationId() == "com.gameclubusa.redmahjonggc") {
            inflate(getContext(), R.layout.main_hall_tables_item_header_extended, this)
        } else {
            inflate(getContext(), R.layout.main_hall_tables_item_header, this)
        }
    }

    /**
     * Unlike the two-argument form, this one accepts a null attribute set and a default style
     * attribute, and passes both to LinearLayout before inflating.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        if (BaseApplication.instance.getApplicationId() == "com.gameclubusa.redmahjonggc") {
            inflate(getContext(), R.layout.main_hall_tables_item_header_extended, this)
        } else {
            inflate(getContext(), R.layout.main_hall_tables_item_header, this)
        }
    }
}
