/*
 * Header row for the player list whose column titles act as sort buttons. Each title view carries
 * its comparator as its tag; a click flips a shared reverse flag, picks that comparator plain or
 * wrapped in ReverseComparator, sorts the attached chat player adapter and then tells registered
 * listeners. getHeader exposes the comparator currently in effect, which starts as the plain name
 * comparator.
 */
package com.syvavex.base.mainhall.old;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Adapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.R;
import com.syvavex.base.chat.ChatActivity;
import com.syvavex.base.model.Player;
import com.syvavex.base.utils.OnComparatorChangedListener;
import com.syvavex.base.utils.SortedTable;
import com.zenberel.utils.DIPConvertor;
import com.zenberel.utils.ReverseComparator;

import java.util.Comparator;
import java.util.LinkedList;

/**
 * Represents header for playerTable.
 */

public class PlayerTableHeader extends LinearLayout implements SortedTable.ISortedTable<Player> {

    ChatActivity.ChatPlayerAdapter adapter;

    TextView playerNameHeader;
    TextView playerRateHeader;
    TextView playerStatusHeader;
    TextView playerTableIdHeader;

    /**
     * Starts true so the first click gives the plain order. The flag is shared by all columns, so
     * the direction alternates on every click even when switching columns: name then rating gives
     * name ascending, then rating reversed.
     */
    boolean reverse = true;

    //Money players first, then by name ignoring case
    public Comparator<Player> nameComparator = new Comparator<Player>() {


        // A null player sorts before a non-null one; money players come before others, and ties
        // fall back to a case-insensitive name comparison.
        @Override
        public int compare(Player lhs, Player rhs) {
            if (lhs == null && rhs != null)
                return -1;

            if (lhs != null && rhs == null)
                return 1;

            if (lhs.isMoneyPlayer() && !rhs.isMoneyPlayer())
                return -1;

            if (!lhs.isMoneyPlayer() && rhs.isMoneyPlayer())
                return 1;

            return lhs.getName().compareToIgnoreCase(rhs.getName());
        }
    };

    public Comparator<Player> ratingComparator = new Comparator<Player>() {

        @Override
        public int compare(Player lhs, Player rhs) {
            if (lhs == null || rhs == null)
                return 0;

            // The sign of the difference gives the order. Example: 1500 against 1620 gives -120,
            // so the 1500 player comes first.
            return lhs.getRating() - rhs.getRating();
        }
    };

    public Comparator<Player> statusComparator = new Comparator<Player>() {

        @Override
        public int compare(Player lhs, Player rhs) {
            if (lhs == null || rhs == null)
                return 0;

            return lhs.getStatus().compareTo(rhs.getStatus());
        }
    };

    //Players without a table count as table "0"
    public Comparator<Player> tableIdComparator = new Comparator<Player>() {

        @Override
        public int compare(Player lhs, Player rhs) {
            // If either side is null the two compare as equal.
            if (lhs == null || rhs == null)
                return 0;

            String leftTid = "0";
            String rightTid = "0";

            if (lhs.getTable() != null) {
                leftTid = lhs.getTable().getTableNumber();
            }

            if (rhs.getTable() != null) {
                rightTid = rhs.getTable().getTableNumber();
            }

            // Table numbers are compared as integers, not text, so "7" sorts before "12"; a player
            // without a table compares as 0.
            return Integer.parseInt(leftTid) - Integer.parseInt(rightTid);
        }
    };

    /**
     * Notified on every header click, after the adapter has been sorted.
     */
    private LinkedList<OnComparatorChangedListener> listeners =
            new LinkedList<OnComparatorChangedListener>();

    Comparator<Player> comparator = nameComparator;

    public PlayerTableHeader(Context context) {
        super(context, null);
    }

    public PlayerTableHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only a ChatActivity.ChatPlayerAdapter is accepted; any other adapter type fails the cast.
     */
    @Override
    public void setAdapter(Adapter adapter) {
        this.adapter = (ChatActivity.ChatPlayerAdapter) adapter;
    }

    @Override
    protected void onFinishInflate() {
        playerNameHeader = (TextView) findViewById(R.id.player_name_header);
        playerRateHeader = (TextView) findViewById(R.id.player_rate_header);
        playerStatusHeader = (TextView) findViewById(R.id.player_status_header);
        playerTableIdHeader = (TextView) findViewById(R.id.player_table_id_header);

        // For the German locale the rating header text is shrunk to 10 dp, converted to pixels.
        String locale = BaseApplication.getInstance().getString(R.string.locale);
        if (locale.equals("de")) {
            playerRateHeader.setTextSize(TypedValue.COMPLEX_UNIT_PX, DIPConvertor.dptopx(10));
        }

        // Each header's tag holds the comparator that headerListener reads when that header is
        // clicked.
        playerNameHeader.setOnClickListener(headerListener);
        playerNameHeader.setTag(nameComparator);
        playerRateHeader.setOnClickListener(headerListener);
        playerRateHeader.setTag(ratingComparator);
        playerStatusHeader.setOnClickListener(headerListener);
        playerStatusHeader.setTag(statusComparator);
        playerTableIdHeader.setOnClickListener(headerListener);
        playerTableIdHeader.setTag(tableIdComparator);
    }

    private final View.OnClickListener headerListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            reverse = !reverse;
            if (!reverse) {
                // The tag is cast back to the comparator set in onFinishInflate.
                comparator = (Comparator<Player>) v.getTag();
            } else {
                comparator = new ReverseComparator<Player>((Comparator<Player>) v.getTag());
            }

            if (adapter != null) {
                adapter.sort(comparator);
            }

            //notify other listeners about comparator changing
            for (OnComparatorChangedListener listener : listeners) {
                listener.onComparatorChanged();
            }
        }
    };

    @Override
    public Comparator<Player> getHeader() {
        return comparator;
    }

    public void addOnComparatorChangedListener(OnComparatorChangedListener listener) {
        listeners.add(listener);
    }

    public void removeOnComparatorChangedListener(OnComparatorChangedListener listener) {
        listeners.remove(listener);
    }
}
