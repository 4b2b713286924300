/*
 * One row of the main hall table list, showing a BaseTable's number, both seats' names and
 * ratings, and its match and ticket text. Views are looked up in onFinishInflate, so the row must
 * come from layout inflation before setRowItem is called; setRowItem then fills every label and
 * decides per seat whether to show the player's name or a join button. Join buttons ask the TCP
 * client's data provider to join the table in play mode, name labels open chat player info for
 * that seat, and rating labels on ladder tables open ladder info for a seated player. refresh
 * hides the ticket column in ONLY_FREE mode.
 */
package com.syvavex.base.mainhall.old;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.Mode;
import com.syvavex.base.R;
import com.syvavex.base.chat.ChatPlayerInfoActivity;
import com.syvavex.base.data.network.TCPClient;
import com.syvavex.base.domain.helpers.SendMessageHelper;
import com.syvavex.base.ladder.presentation.activities.playerInfo.LadderPlayerInfoActivity;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.Player;
import com.zenberel.utils.Log;

public class MainHallRow extends LinearLayout {
    TextView tableIdLabel;
    TextView blackNameLabel;
    TextView whiteNameLabel;

    TextView blackRateLabel;
    TextView whiteRateLabel;
    TextView matchLabel;
    TextView ticketsLabel;

    Button whitePlayButton;
    Button blackPlayButton;

    FrameLayout whiteFrame;
    FrameLayout blackFrame;

    /**
     * Click listeners read this field when clicked, so they act on whichever table was set most
     * recently, which matters when the adapter reuses the row.
     */
    BaseTable item = null;
    /**
     * Resolved once per row from the application singleton when the row is created.
     */
    private TCPClient client = BaseApplication.getInstance().getConnectManager().getTcpClient();

    public MainHallRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseTable getRowItem() {
        return item;
    }

    public void setRowItem(BaseTable item) {
        this.item = item;

        // A null item returns early, leaving the views showing whatever they held before.
        if (item == null)
            return;

        tableIdLabel.setText(item.getTableNumber());
        blackNameLabel.setText(this.item.getBlackPlayerName());
        whiteNameLabel.setText(this.item.getWhitePlayerName());
        blackRateLabel.setText(this.item.getBlackPlayerRating());
        whiteRateLabel.setText(this.item.getWhitePlayerRating());
        matchLabel.setText(this.item.getMatchString());
        ticketsLabel.setText(this.item.getTicketString());


        // Visibility is reset first because a reused row may still carry the previous table's
        // state.
        whitePlayButton.setVisibility(GONE);
        blackPlayButton.setVisibility(GONE);
        blackNameLabel.setVisibility(VISIBLE);
        whiteNameLabel.setVisibility(VISIBLE);

        // An avatar is fetched only for a seated player; money players get a blue name, others
        // black.
        Bitmap bb = null;
        if (this.item.getBlackPlayer() != null) {
            bb = this.item.getBlackPlayer().getAvatar(Player.AvatarSize.SMALL);
            if (this.item.getBlackPlayer().isMoneyPlayer()) {
                blackNameLabel.setTextColor(0xff0000ff);
            } else {
                blackNameLabel.setTextColor(0xff000000);
            }
        }
        // Clearing the drawable when there is no avatar keeps a reused row from showing an earlier
        // player's picture.
        if (bb == null) {
            blackNameLabel.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    null, null);
        } else {
            BitmapDrawable db = new BitmapDrawable(getResources(), bb);
            blackNameLabel.setCompoundDrawablesWithIntrinsicBounds(db, null,
                    null, null);
        }

        Bitmap wb = null;
        if (this.item.getWhitePlayer() != null) {
            wb = this.item.getWhitePlayer().getAvatar(Player.AvatarSize.SMALL);
            if (this.item.getWhitePlayer().isMoneyPlayer()) {
                whiteNameLabel.setTextColor(0xff0000ff);
            } else {
                whiteNameLabel.setTextColor(0xff000000);
            }
        }

        if (wb == null) {
            whiteNameLabel.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    null, null);
        } else {
            BitmapDrawable db = new BitmapDrawable(getResources(), wb);
            whiteNameLabel.setCompoundDrawablesWithIntrinsicBounds(db, null,
                    null, null);
        }

        // An empty seat shows its join button instead of a name; on ladder tables the rating label
        // is replaced by ladder text in green at 12 dp, otherwise it keeps the rating text set
        // above.
        if (this.item.getBlackPlayer() == null) {
            blackPlayButton.setVisibility(VISIBLE);
            blackNameLabel.setVisibility(GONE);

            if (this.item.isLadderGame()) {
                blackRateLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                blackRateLabel.setText(R.string.MB_LADDER);
                blackRateLabel.setTextColor(0xFF00A000);
            }
        } else {
            blackPlayButton.setVisibility(GONE);
            blackNameLabel.setVisibility(VISIBLE);

            // Restores the normal 16 dp black style, which an earlier ladder table shown in this
            // row may have changed.
            blackRateLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            blackRateLabel.setTextColor(Color.BLACK);
        }

        if (this.item.getWhitePlayer() == null) {
            whitePlayButton.setVisibility(VISIBLE);
            whiteNameLabel.setVisibility(GONE);
            if (this.item.isLadderGame()) {
                whiteRateLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                whiteRateLabel.setText(R.string.MB_LADDER);
                whiteRateLabel.setTextColor(0xFF00A000);
            }
        } else {
            whitePlayButton.setVisibility(GONE);
            whiteNameLabel.setVisibility(VISIBLE);
            whiteRateLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            whiteRateLabel.setTextColor(Color.BLACK);
        }

        // Invite-only tables hide both join buttons, overriding the per-seat choice above.
        if (this.item.getOpt().inviteOnly) {
            blackPlayButton.setVisibility(GONE);
            whitePlayButton.setVisibility(GONE);
        }
    }

    public Button getBlackPlayButton() {
        return blackPlayButton;
    }

    public Button getWhitePlayButton() {
        return whitePlayButton;
    }

    public TextView getBlackNameLabel() {
        return blackNameLabel;
    }

    public TextView getWhiteNameLabel() {
        return whiteNameLabel;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        tableIdLabel = (TextView) findViewById(R.id.table_id);
        blackNameLabel = (TextView) findViewById(R.id.black_name);
        whiteNameLabel = (TextView) findViewById(R.id.white_name);

        blackRateLabel = (TextView) findViewById(R.id.black_rate);
        whiteRateLabel = (TextView) findViewById(R.id.white_rate);
        matchLabel = (TextView) findViewById(R.id.row_match);
        ticketsLabel = (TextView) findViewById(R.id.row_tickets);

        whitePlayButton = (Button) findViewById(R.id.whitePlayButton);
        blackPlayButton = (Button) findViewById(R.id.blackPlayButton);

        whiteFrame = (FrameLayout) findViewById(R.id.whiteFrame);
        blackFrame = (FrameLayout) findViewById(R.id.blackFrame);

        // Shared by both seat buttons: joinTable receives only the table id and PLAY mode, not the
        // seat colour, and nothing happens until the data provider has a current player.
        OnClickListener joinButtonListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (client.getDataProvider().getCurrentPlayer() != null) {
                    Log.d(getClass().getSimpleName(), ("call joinTable from MainHallActivity, second item click"));

                    client.getDataProvider().joinTable(
                            getContext(), item.getTid(),
                            SendMessageHelper.JoinMode.PLAY, false, null);
                }
            }
        };
        blackPlayButton.setOnClickListener(joinButtonListener);
        whitePlayButton.setOnClickListener(joinButtonListener);

        // Non-focusable buttons let the enclosing list row still receive item clicks.
        whitePlayButton.setFocusable(false);
        blackPlayButton.setFocusable(false);

        blackNameLabel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // An empty seat has no player to show, so the click is ignored.
                if (item.getBlackPlayer() == null)
                    return;

                Intent intent = new Intent(getContext(),
                        ChatPlayerInfoActivity.class);
                intent.putExtra("PLAYER_EXTRA", item.getBlackPlayer().getPid());
                getContext().startActivity(intent);
            }
        });

        whiteNameLabel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (item.getWhitePlayer() == null)
                    return;

                Intent intent = new Intent(getContext(),
                        ChatPlayerInfoActivity.class);
                intent.putExtra("PLAYER_EXTRA", item.getWhitePlayer().getPid());
                getContext().startActivity(intent);
            }
        });

        OnClickListener ladderClickListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Used by both rating labels; the white player is taken first, falling back to
                // black. Example: white seat empty and black seated opens the black player's
                // ladder info.
                if (!item.isLadderGame())
                    return;

                Player opponent = item.getWhitePlayer();

                if (opponent == null) {
                    opponent = item.getBlackPlayer();
                }

                if (opponent == null)
                    return;

                LadderPlayerInfoActivity.Companion.newInstance(getContext(), opponent.getPid());

            }
        };

        whiteRateLabel.setOnClickListener(ladderClickListener);
        blackRateLabel.setOnClickListener(ladderClickListener);
    }


    /**
     * Called after setRowItem by the adapter, so the ticket column follows the mode in effect at
     * bind time.
     */
    public void refresh() {
        if (Mode.Companion.getCurrentMode() == Mode.ONLY_FREE) {
            ticketsLabel.setVisibility(GONE);
        } else {
            ticketsLabel.setVisibility(VISIBLE);
        }
    }
}
