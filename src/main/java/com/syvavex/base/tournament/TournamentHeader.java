/*
 * Sets a tournament list header title from a tournament status, with one string resource for each
 * of the pending, started and finished states. When inflation finishes, the title view is looked
 * up once, and the entry fee label is shrunk for one locale.
 */
package com.syvavex.base.tournament;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvavex.base.R;
import com.syvavex.base.model.Tournament;

class TournamentHeader extends LinearLayout {
    private TextView titleView;

    public TournamentHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleView = (TextView) findViewById(R.id.titleView);
        // When the locale string is "de", the entry fee label is set to 10 dip.
        if (getContext().getString(R.string.locale).equals("de")) {
            TextView view = (TextView) findViewById(R.id.entryFeeView);
            view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        }
    }

    /**
     * A null status throws, because a switch on an enum reads its ordinal; any status without a
     * case leaves the title unchanged.
     */
    public void setStatus(Tournament.Status tournamentStatus) {
        switch (tournamentStatus) {
            case PENDING: {
                titleView.setText(R.string.tournaments_header_title_pending);
                break;
            }

            case STARTED: {
                titleView.setText(R.string.tournaments_header_title_started);
                break;
            }

            case FINISHED: {
                titleView.setText(R.string.tournaments_header_title_finished);
                break;
            }
        }
    }
}
