/*
 * A labelled button that shows the currently chosen NamedInteger and, when tapped, opens a
 * single-choice dialog over the list given to setPossibleValues. Picking an entry stores it
 * through setSelectedValue, which also updates the button text, then notifies the listener and
 * closes the dialog. The click handler reads both the value list and the selected value without
 * null checks, so both are expected to be set before the button is tapped. An optional help icon,
 * chosen at construction, opens the application's help activity with a boolean extra.
 */
package com.syvavex.base.mainhall.createtable;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.Mode;
import com.syvavex.base.R;

import java.util.List;

public class IntegerValueSelectorView extends FrameLayout {

    /**
     * Extra key put on the help activity intent, always with the value true.
     */
    public static final String INTENT_PARAM_USER_GAME_VARIATION_URL = "INTENT_PARAM_USER_GAME_VARIATION_URL";

    public interface OnIntegerValueSelectedListener {
        public void onIntegerValueSelected(NamedInteger val);
    }

    private Button button;
    private TextView label;
    private NamedInteger selectedValue;
    private List<NamedInteger> values;
    private OnIntegerValueSelectedListener listener;
    private ImageView helpButton;

    /**
     * needHelpButton picks the layout; only the extended layout is expected to hold the
     * help_button view, which is looked up only in that case.
     */
    public IntegerValueSelectorView(Context context, AttributeSet attrs, boolean needHelpButton) {
        super(context, attrs);

        if (!needHelpButton)
            LayoutInflater.from(context).inflate(R.layout.create_table_selector, this);
        else
            LayoutInflater.from(context).inflate(R.layout.create_table_selector_extended, this);

        button = (Button) findViewById(R.id.button);
        label = (TextView) findViewById(R.id.label);


        button.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Items keep list order, so a dialog position equals the index into values.
                CharSequence[] items = new CharSequence[values.size()];
                for (int i = 0; i < values.size(); i++) {
                    items[i] = values.get(i).toString();
                }

                // Preselects the entry whose getVal matches the current one; with duplicates the
                // last match wins, and with no match the first entry is checked. Example: vals 10,
                // 30, 60 with 30 selected gives index 1.
                int index = 0;
                for (int i = 0; i < values.size(); i++) {
                    if (values.get(i).getVal() == selectedValue.getVal())
                        index = i;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setSingleChoiceItems(items, index, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        NamedInteger val = values.get(which);
                        // Stored before the listener runs, so a listener calling getSelectedValue
                        // already sees the new value.
                        setSelectedValue(val);
                        if (listener != null)
                            listener.onIntegerValueSelected(val);

                        dialog.dismiss();
                    }
                });

                builder.create().show();
            }
        });

        if (needHelpButton) {

            helpButton = (ImageView) findViewById(R.id.help_button);
            helpButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(),
                            BaseApplication.getInstance().getHelpActivityClass());
                    if (Mode.Companion.getCurrentMode() == Mode.FULL) {
                        intent.putExtra(IntegerValueSelectorView.INTENT_PARAM_USER_GAME_VARIATION_URL, true);
                    } else {
                        intent.putExtra(IntegerValueSelectorView.INTENT_PARAM_USER_GAME_VARIATION_URL, true);
                    }

                    getContext().startActivity(intent);

                }
            });
        }
    }

    public void setLabel(String text) {
        label.setText(text);
    }

    public void setPossibleValues(List<NamedInteger> values) {
        this.values = values;
    }

    /**
     * A null value clears the button text to an empty string.
     */
    public void setSelectedValue(NamedInteger val) {
        this.selectedValue = val;
        if (val == null)
            button.setText("");
        else
            button.setText(val.toString());
    }

    public NamedInteger getSelectedValue() {
        return selectedValue;
    }

    public OnIntegerValueSelectedListener getListener() {
        return listener;
    }

    public void setListener(OnIntegerValueSelectedListener listener) {
        this.listener = listener;
    }
}
