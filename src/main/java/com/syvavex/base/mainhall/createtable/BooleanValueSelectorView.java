/*
 * Shows one labelled checkbox, with an optional reason line, bound to a NamedBoolean: each user
 * toggle writes the new state into that same object and then notifies an optional listener.
 * setNamedBoolean must run before setValue, because setValue writes through the stored object.
 */
package com.syvavex.base.mainhall.createtable;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syvavex.base.R;

public class BooleanValueSelectorView extends FrameLayout {
    private CheckBox checkbox;
    private TextView label;
    private TextView reason;

    private NamedBoolean namedBoolean;
    private OnBooleanValueSelectedListener listener;

    public BooleanValueSelectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflates the checkbox layout into this frame; the three child views are looked up once
        // and reused.
        LayoutInflater.from(context).inflate(R.layout.create_table_checkbox, this);

        checkbox = (CheckBox) findViewById(R.id.checkbox);
        label = (TextView) findViewById(R.id.label);
        reason = (TextView) findViewById(R.id.reason);
    }

    public void setNamedBoolean(NamedBoolean namedBoolean) {
        this.namedBoolean = namedBoolean;
        label.setText(namedBoolean.toString());
        checkbox.setChecked(namedBoolean.getVal());
        // The listener is attached after the initial setChecked, so loading a value does not
        // notify it.
        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                BooleanValueSelectorView.this.namedBoolean.setVal(isChecked);
                // The listener field is read at toggle time, so it may be set after
                // setNamedBoolean.
                if (listener != null) {
                    listener.onBooleanValueSelected(BooleanValueSelectorView.this.namedBoolean, buttonView);
                }
            }
        });
    }

    /**
     * setChecked notifies the listener only when the state actually changes.
     */
    public void setValue(boolean value) {
        namedBoolean.setVal(value);
        checkbox.setChecked(namedBoolean.getVal());
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only the checkbox and the label colour change; the frame itself keeps its enabled state.
        checkbox.setEnabled(enabled);
        if (enabled) {
            label.setTextColor(getResources().getColor(R.color.gray));
        } else {
            label.setTextColor(getResources().getColor(android.R.color.tab_indicator_text));
        }
    }

    /**
     * Once set, the reason stays visible; no method hides it.
     */
    public void setReason(String boolReason) {
        reason.setText(boolReason);
        reason.setVisibility(VISIBLE);
    }

    public OnBooleanValueSelectedListener getListener() {
        return listener;
    }

    public void setListener(OnBooleanValueSelectedListener listener) {
        this.listener = listener;
    }

    public interface OnBooleanValueSelectedListener {
        void onBooleanValueSelected(NamedBoolean value, CompoundButton checkbox);
    }
}
