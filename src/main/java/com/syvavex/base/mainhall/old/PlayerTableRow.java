/*
 * Binds a chat player, or the everyone row, into four text cells after the layout inflates.
 * onFinishInflate must run before setItem, and setItem rewrites every cell on each call.
 */
package com.syvavex.base.mainhall.old;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvavex.base.R;
import com.syvavex.base.model.Player;

/**
 * One player row (chat_players_table_row): name, rating, status and table number. A null item is
 * the "everyone" row.
 */
public class PlayerTableRow extends LinearLayout {
    private Player item;
    private TextView nameLabel;
    private TextView rateLabel;
    private TextView statusLabel;
    private TextView tableIdLabel;
    /**
     * Public so callers can show it on the selected row; setItem hides it again.
     */
    public View moreInfoIcon;

    public PlayerTableRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Looks the cells up once the children exist; before this the fields are null.
        nameLabel = (TextView) findViewById(R.id.player_name);
        rateLabel = (TextView) findViewById(R.id.player_rate);
        statusLabel = (TextView) findViewById(R.id.player_status);
        tableIdLabel = (TextView) findViewById(R.id.player_table_id);
        moreInfoIcon = findViewById(R.id.moreInfoIcon);
    }

    public Player getItem() {
        return item;
    }

    /**
     * Rebinds every cell, since rows are recycled; the info icon is hidden until the row is selected.
     */
    public void setItem(Player item) {
        this.item = item;
        moreInfoIcon.setVisibility(GONE);
        if (item == null) {
            nameLabel.setText(R.string.char_everyone);
            nameLabel.setTextColor(Color.BLACK);
            // Blanking the cells means a reused row keeps nothing of an earlier player.
            rateLabel.setText("");
            statusLabel.setText("");
            tableIdLabel.setText("");
            return;
        }
        nameLabel.setText(item.getName());
        // Money players are drawn in blue and everyone else in black, and the colour is set again
        // on every bind.
        nameLabel.setTextColor(item.isMoneyPlayer() ? Color.BLUE : Color.BLACK);
        rateLabel.setText(Integer.toString(item.getRating()));
        statusLabel.setText(item.getStatus());
        // A player at no table shows an empty cell.
        tableIdLabel.setText(item.getTable() != null ? item.getTable().getTableNumber() : "");
    }
}
