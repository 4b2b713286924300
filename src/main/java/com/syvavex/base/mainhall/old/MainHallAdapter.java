/*
 * Feeds a list view with one flat sequence: sorted tables, then a single divider row, then sorted
 * players. Positions below tables.size() map to tables, position tables.size() is the divider, and
 * later positions map to players shifted by one. replaceTables and replacePlayers copy the
 * incoming list, sort it with the current comparator and refresh the list; in ONLY_FREE mode
 * replaceTables also drops tables whose cost is above zero. Changing a comparator through the
 * update methods does not resort anything; the new order appears on the next replace call.
 */
package com.syvavex.base.mainhall.old;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.syvavex.base.Mode;
import com.syvavex.base.R;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.Player;
import com.zenberel.utils.DIPConvertor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MainHallAdapter extends BaseAdapter {
    //The tables shown above the delimeter
    protected List<BaseTable> tables;

    //The players shown below the delimeter
    protected List<Player> players;

    protected LayoutInflater inflater;

    /**
     * Applied only in replaceTables; the lists given to the constructor keep their incoming order.
     */
    private Comparator<BaseTable> tablesHeaderComparator;

    private Comparator<Player> playersHeaderComparator;

    //The delimeter, separating tables and players
    protected View delimeter;

    protected static final int CELL_TYPE_TABLE = 0;

    protected static final int CELL_TYPE_PLAYER = 1;


    /**
     * Copies both lists, so later changes to the caller's lists do not reach the adapter.
     */
    public MainHallAdapter(List<BaseTable> tables, List<Player> players, Comparator<BaseTable> tablesHeaderComparator, Comparator<Player> playersHeaderComparator) {
        this.tables = new ArrayList<BaseTable>(tables);
        this.players = new ArrayList<Player>(players);

        this.tablesHeaderComparator = tablesHeaderComparator;
        this.playersHeaderComparator = playersHeaderComparator;
    }

    public void replaceTables(List<BaseTable> tables) {
        this.tables = new ArrayList<BaseTable>(tables);

        if (Mode.Companion.getCurrentMode() == Mode.ONLY_FREE) {
            // The index moves on only when nothing was removed, because remove shifts the next
            // table into slot i. Example: costs 0, 5, 0 remove the middle table, then slot 1 is
            // checked again and its cost 0 table is kept.
            for (int i = 0; i < this.tables.size(); ) {
                BaseTable table = this.tables.get(i);
                if (table.getOpt().cost > 0) {
                    this.tables.remove(i);
                } else {
                    i++;
                }
            }
        }

        // Sorting happens after filtering, so paid tables never reach the comparator in ONLY_FREE
        // mode.
        Collections.sort(this.tables, tablesHeaderComparator);
        notifyDataSetChanged();
    }

    public void updateTableComparator(Comparator<BaseTable> newComparator) {
        this.tablesHeaderComparator = newComparator;
    }


    public void updatePlayerComparator(Comparator<Player> newComparator) {
        this.playersHeaderComparator = newComparator;
    }

    public void replacePlayers(List<Player> players) {
        this.players = new ArrayList<Player>(players);
        Collections.sort(this.players, playersHeaderComparator);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final int cellType = getItemViewType(position);

        // Type -1 marks the divider; a single View is created lazily and the same instance is
        // returned for every divider request.
        if (cellType == -1) {
            if (delimeter == null) {
                delimeter = new View(parent.getContext());

                delimeter.setBackgroundColor(0xffafafaf);
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT,
                        DIPConvertor.dptopx(2));
                delimeter.setLayoutParams(params);
            }

            return delimeter;
        } else if (cellType == CELL_TYPE_TABLE) {
            MainHallRow freePlayTableRow;

            // The cast assumes a recycled view was created for a table row.
            if (convertView != null) {
                freePlayTableRow = (MainHallRow) convertView;
            } else {
                inflater = LayoutInflater.from(parent.getContext());
                freePlayTableRow = (MainHallRow) inflater.inflate(
                        R.layout.mainhall_row, parent, false);
            }

            freePlayTableRow.setRowItem((BaseTable) getItem(position));
            // refresh shows or hides the ticket column according to the current mode.
            freePlayTableRow.refresh();

            return freePlayTableRow;
        } else if (cellType == CELL_TYPE_PLAYER) {
            PlayerTableRow playerRow;

            if (convertView != null) {
                playerRow = (PlayerTableRow) convertView;
            } else {
                inflater = LayoutInflater.from(parent.getContext());
                playerRow = (PlayerTableRow) inflater.inflate(
                        R.layout.chat_players_table_row_2, parent, false);
            }

            playerRow.setItem((Player) getItem(position));

            return playerRow;
        }

        throw new RuntimeException("Unknown cell type: " + cellType);
    }

    @Override
    public int getCount() {
        // The extra 1 is the divider row, so even with no tables and no players the count is 1.
        return tables.size() + 1 + players.size();
    }

    @Override
    public Object getItem(int i) {
        if (i == tables.size()) {
            // Delimeter
            return null;
        } else if (i < tables.size()) {
            return tables.get(i);
        }

        // Skips the tables and the divider. Example: with 3 tables, position 5 returns
        // players.get(1).
        return players.get(i - 1 - tables.size());
    }

    @Override
    public int getItemViewType(int position) {
        if (position == tables.size())
            return -1;
        else if (position < tables.size()) {
            return CELL_TYPE_TABLE;
        } else {
            return CELL_TYPE_PLAYER;
        }
    }

    /**
     * Section 0 covers table rows; the divider and players are section 1, but with no tables every
     * position is section 0.
     */
    public int getSectionIndex(int position) {
        if (tables.size() == 0)
            return 0;

        if (position >= tables.size()) {
            return 1;
        }

        return 0;
    }

    @Override
    public long getItemId(int i) {
        // Every row reports the same id of 0.
        return 0;
    }

    /**
     * Returns the adapter's own list, not a copy.
     */
    public List<BaseTable> getTables() {
        return tables;
    }

    public List<Player> getPlayers() {
        return players;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

}
