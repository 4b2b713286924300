/*
 * Renders one tournament row: start time, name and entry fee, plus either a calculator button or
 * the first and second prize amounts, depending on the tournament's status. Child views are looked
 * up once in onFinishInflate, so setTournament and refreshTime must only be called after
 * inflation. The stored Tournament is shared with the button's click listener, which passes it on
 * to the calculator screen. refreshTime updates only the countdown text between full rebinds.
 */
package com.syvavex.base.tournament;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvavex.base.R;
import com.syvavex.base.model.Tournament;

import java.math.BigDecimal;

public class TournamentCell extends RelativeLayout {
    private TextView startTimeView;
    private TextView nameView, entryFeeView;
    private TextView calculateButton;
    private TextView firstPrizeView;
    private TextView secondPrizeView;
    private TextView startsInView;
    private ViewGroup prizesContainer;
    /**
     * Read by the click listener when the button is pressed, so the calculator always receives
     * whichever tournament is bound at that moment, and receives null if none has been set.
     */
    private Tournament tournament;

    /**
     * Takes effect only on the next setTournament call; setSingleLine itself does not redraw the
     * start time.
     */
    private boolean singleLine;

    public TournamentCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        startTimeView = (TextView) findViewById(R.id.startTimeView);
        nameView = (TextView) findViewById(R.id.nameView);
        entryFeeView = (TextView) findViewById(R.id.entryFeeView);
        calculateButton = (TextView) findViewById(R.id.calculateButton);
        prizesContainer = (ViewGroup) findViewById(R.id.prizesContainer);
        firstPrizeView = (TextView) findViewById(R.id.firstPrizeView);
        secondPrizeView = (TextView) findViewById(R.id.secondPrizeView);
        startsInView = (TextView) findViewById(R.id.startsInView);
        calculateButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), TournamentCalculatorActivity.class);
                // The Tournament travels as an intent extra, so it has to be a type that putExtra
                // accepts, such as Serializable or Parcelable.
                intent.putExtra("tournament", tournament);
                getContext().startActivity(intent);
            }
        });
    }

    /**
     * Builds text such as "1st: 25.50 Tickets" in which only the number is colored red.
     * toPlainString avoids exponent notation, so 1E+2 prints as "100". The span is exclusive at
     * both ends, so the " Tickets" appended afterwards is not colored.
     */
    private CharSequence textForPrize(String prize, BigDecimal value) {
        SpannableStringBuilder res = new SpannableStringBuilder();
        res.append(prize);
        res.append(" ");
        int start = res.length();
        res.append(value.toPlainString());
        int end = res.length();
        res.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.red)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        res.append(" Tickets");

        return res;
    }

    public Tournament getTournament() {
        return tournament;
    }

    public void setTournament(Tournament tournament) {
        this.tournament = tournament;
        // A null tournament is stored, but every view keeps its previous text and visibility.
        if (tournament != null) {
            String startTime = tournament.getStartTimeInString();
            if (singleLine) {
                // In single-line mode, line breaks in the start time become spaces, so
                // "Mon\n18:00" is shown as "Mon 18:00".
                startTimeView.setText(startTime.replace('\n', ' '));
            } else {
                startTimeView.setText(startTime);
            }
            nameView.setText(tournament.getMobileName());
            entryFeeView.setText(tournament.getEntryFeeInString());
            // Finished tournaments show their prizes and hide the calculator; started and pending
            // ones do the reverse. Any other status leaves the visibility from the previous
            // binding in place.
            if (tournament.getStatus() == Tournament.Status.FINISHED) {
                calculateButton.setVisibility(GONE);
                prizesContainer.setVisibility(VISIBLE);
                firstPrizeView.setText(textForPrize("1st:", tournament.getFirstPrizeValue()));
                secondPrizeView.setText(textForPrize("2nd:", tournament.getSecondPrizeValue()));
            } else if (tournament.getStatus() == Tournament.Status.STARTED) {
                calculateButton.setVisibility(VISIBLE);
                prizesContainer.setVisibility(GONE);
            } else if (tournament.getStatus() == Tournament.Status.PENDING) {
                calculateButton.setVisibility(VISIBLE);
                prizesContainer.setVisibility(GONE);
            }
            startsInView.setText(tournament.getStartsIn());
        }
    }

    /**
     * Refreshes only the countdown, which is cheaper than rebinding every field when the time
     * changes.
     */
    public void refreshTime() {
        if (tournament != null) {
            startsInView.setText(tournament.getStartsIn());
        }
    }

    public void setSingleLine(boolean singleLine) {
        this.singleLine = singleLine;
    }
}
