/*
 * Builds the short and long text labels shown for a backgammon table from its options, player
 * slots and owner id, all held by the base class. getMatchString yields a compact code, such as
 * "5pt./Cr X" for maxPoints 5, minPoints -1, invite-only and rated. getMatchStringLong adds the
 * table number, owner name, time settings, cost and ladder flag, drawing several labels from the
 * application's string resources.
 */
package com.zenberel.backgammon.model;

import com.syvavex.base.R;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.Player;
import com.syvavex.base.model.TableOptions;
import com.zenberel.backgammon.BackgammonApplication;

public class Table extends BaseTable {
    public Table(int tid, TableOptions opt) {
        super(tid, opt);
    }

    @Override
    public String getMatchString() {
        StringBuilder sb = new StringBuilder();
        sb.append(opt.maxPoints);
        sb.append("pt.");

        // The suffix is added only when minPoints is -1 and maxPoints is not 1; minPoints 0 gives
        // "noDbl", and any other value adds nothing.
        if (opt.minPoints == -1 && opt.maxPoints != 1)
            sb.append("/Cr");
        else if (opt.minPoints == 0)
            sb.append("noDbl");


        if (opt.inviteOnly) {
            sb.append(" X");
        }

        // A non-rated game is marked by "-R" at the end, after any invite-only marker.
        if (!opt.ratingGame) {
            sb.append("-R");
        }
        return sb.toString();
    }

    /**
     * Needs the application instance to exist, because labels are looked up through it rather than
     * through a passed-in context.
     */
    private String getString(int resId){
        return BackgammonApplication.getInstance().getString(resId);
    }

    @Override
    public String getMatchStringLong() {
        StringBuilder sb = new StringBuilder();

        sb.append("<");
        sb.append(getTableNumber());
        sb.append("> * ");
        sb.append(getString(R.string.MB_CREATEDBY)).append(": ");

        // Scans all 12 player slots and appends the name of each player whose pid equals ownerId;
        // if no slot matches, nothing follows the "created by" label.
        for (int i = 0; i < 12; ++i) {
            Player p = players[i];
            if (p != null) {
                if (p.getPid() == ownerId)
                    sb.append(p.getName());
            }
        }

        // Per-move timing and the points and doubling text are written only when withTime is
        // false; when it is true, only the total game time and its added time are shown.
        if (!opt.withTime) {
            if (opt.withTimePerMove){
                sb.append(", ");
                sb.append(convertInt(opt.timePerMove, 60, false));
                sb.append(' ').append(getString(R.string.TABLE_TIME_LIMIT));
            } else {
                sb.append("* ").append(getString(R.string.TABLE_NO_TIME_LIMIT));

            }

            sb.append(", ");
            sb.append(opt.maxPoints);
            sb.append("pt.");


            // Applies the same minPoints and maxPoints test as getMatchString, but with longer
            // suffix wording.
            if (opt.minPoints == -1 && opt.maxPoints != 1)
                sb.append("crw");
            else if (opt.minPoints == 0)
                sb.append("no double");

        } else {
            sb.append("* ").append(getString(R.string.TABLE_TOTAL_TIME)).append(": ").append(opt.timeGame).append("/").append(opt.timeGameAdd);
        }


        // Cost and ladder parts are appended in both time branches, each led by a comma.
        if (opt.cost != 0) {
            sb.append(", ");
            sb.append(convertInt(opt.cost, 2, false));
            sb.append(getString(R.string.MB_TICKET1));
        }

        if (opt.ladder) {
            sb.append(", ").append(getString(R.string.TABLE_LADDER));
        }


        return sb.toString();
    }
}
