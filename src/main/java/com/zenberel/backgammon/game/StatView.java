/*
 * Shows one side's game figures (color label, pip count, dice sum, cube value) together with that
 * side's player name, rating and avatar, and opens a player info screen when tapped. setDataSouce
 * binds a GameState and a Color, fills the player fields at once and schedules the numeric fields.
 * It then registers this view for dice, cube, table and avatar events, and attaching or detaching
 * from a window turns that registration on and off. Each refresh posts a 100 ms delayed task that
 * reads the state when it runs, so a burst of events leads to several reads of the latest values.
 */
package com.zenberel.backgammon.game;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvavex.base.chat.ChatPlayerInfoActivity;
import com.syvavex.base.game.model.Color;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.Player;
import com.gccolony.backgammon.R;
import com.zenberel.backgammon.game.model.GameState;
import com.zenberel.backgammon.game.model.OnDiceListener;
import com.zenberel.backgammon.game.model.OnDoubleCubeListener;

public class StatView extends LinearLayout implements OnDiceListener, OnDoubleCubeListener, Player.OnAvatarChangedListener, BaseTable.OnTableChangedListener {
	private TextView colorText;
	private TextView pips;
	private TextView point;
	private TextView diceSum;

	private TextView nameView;
	private TextView ratingView;
	private ImageView avatarView;

	private Color color;
	private GameState state;
	/**
	 * True while this view is registered on the current state's dice, cube and table, so repeated
	 * start or stop calls never add or remove twice.
	 */
	private boolean isListeningToState;

	private Player player;

	public StatView(Context context, AttributeSet attrs) {
		super(context, attrs);

		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps are ignored until a player is bound; otherwise the player's id travels
				// under "PLAYER_EXTRA".
				if (player == null) {
					return;
				}
				Intent intent = new Intent(getContext(), ChatPlayerInfoActivity.class);
				intent.putExtra("PLAYER_EXTRA", player.getPid());
				getContext().startActivity(intent);
			}
		});
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		colorText = (TextView) findViewById(R.id.color);
		pips = (TextView) findViewById(R.id.pips);
		diceSum = (TextView) findViewById(R.id.sum);
		point = (TextView) findViewById(R.id.point);

		nameView = (TextView) findViewById(R.id.name);
		ratingView = (TextView) findViewById(R.id.rating);
		avatarView = (ImageView) findViewById(R.id.avatar);
	}

	private void startListening() {
		// In the layout editor there is no game model, so listener wiring is skipped.
		if (isInEditMode()) {
			return;
		}
		if (isListeningToState) {
			return;
		}
		isListeningToState = true;

		// With no state bound, the flag is still set, so binding a state later must go through
		// stopListening and startListening to register.
		if (state != null) {
			state.getDice().addOnDiceListener(this);
			state.getDoubleCube().addOnDoubleCubeListener(this);
			state.getTable().addOnTableChangedListener(this);
			if (player != null) {
				player.addOnAvatarChangedListener(this);
			}
		}
	}

	private void stopListening() {
		if (isInEditMode()) {
			return;
		}
		if (!isListeningToState) {
			return;
		}
		isListeningToState = false;

		if (state != null) {
			state.getDice().removeOnDiceListener(this);
			state.getDoubleCube().removeOnDoubleCubeListener(this);
			state.getTable().removeOnTableChangedListener(this);
			if (player != null) {
				player.removeOnAvatarChangedListener(this);
			}
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		startListening();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		stopListening();
	}

	/**
	 * Moves the avatar listener from the previous player to the new one and fills name, rating and
	 * avatar; a null player blanks all three.
	 */
	private void setPlayer(Player player) {
		if (this.player != null) {
			this.player.removeOnAvatarChangedListener(this);
		}
		this.player = player;

		if (player == null) {
			nameView.setText("");
			ratingView.setText("");
			avatarView.setImageBitmap(null);
		} else {
			nameView.setText(player.getName());
			ratingView.setText(Integer.toString(player.getRating()));
			avatarView.setImageBitmap(player.getAvatar(Player.AvatarSize.MEDIUM));
		}

		if (this.player != null) {
			this.player.addOnAvatarChangedListener(this);
		}
	}

	/**
	 * Requires onFinishInflate to have run, since the text views are used. Listening stops before
	 * the fields change so that removal runs against the old state's dice, cube and table, then
	 * restarts against the new state. color must be non-null even when state is null, because its
	 * title resource is read.
	 */
	void setDataSouce(final GameState state, final Color color) {
		stopListening();
		this.state = state;
		this.color = color;

		if (state == null) {
			setPlayer(null);
		} else {
			setPlayer(state.getPlayer(color));
		}

		colorText.setText(getContext().getString(color.titleRes) + ":");
		refreshDiceSum();
		refreshPips();
		refreshPoint();
		startListening();
	}

	private void refreshDiceSum() {
		// The task reads state and color when it runs, not when posted, so it shows the values
		// current at that moment; if the state was cleared meanwhile it does nothing.
		postDelayed(new Runnable() {
			@Override
			public void run() {
				if (state == null) {
					return;
				}
				diceSum.setText(getContext().getString(com.syvavex.base.R.string.stat_dice_sum) + state.getDiceSum(color));
			}
		}, 100);
	}

	private void refreshPips() {
		postDelayed(new Runnable() {
			@Override
			public void run() {
				if (state == null) {
					return;
				}
				pips.setText(getContext().getString(com.syvavex.base.R.string.stat_pips) + state.getBoard().getPips(color));
			}
		}, 100);
	}

	private void refreshPoint() {
		postDelayed(new Runnable() {
			@Override
			public void run() {
				if (state == null) {
					return;
				}
				point.setText(getContext().getString(com.syvavex.base.R.string.stat_point) + state.getDoubleCube().getCubeValue());
			}
		}, 100);
	}

	public void onDiceRolled() {
		refreshDiceSum();
	}

	/**
	 * Playing or undoing a move changes the pip count, so both callbacks refresh pips.
	 */
	public void onTurnConsumed(int turn) {
		refreshPips();
	}

	public void onTurnUndo(int turn) {
		refreshPips();
	}

	/**
	 * Rule changes don't change the cube value shown, so nothing is refreshed.
	 */
	public void onDoubleCubeRulesChanged() {
	}

	public void onDoubleCubeChanged(Color newOwner, int newValue) {
		refreshPoint();
	}

	/**
	 * The table's players changed, so the player for this view's color is looked up again and
	 * rebound.
	 */
	public void onPlayersChanged() {
		if (state == null) {
			setPlayer(null);
		} else {
			setPlayer(state.getPlayer(color));
		}
	}

	public void onOptionsChanged() {

	}

	public void onPlayersSwap() {

	}

	@Override
	public void onNewAvatarDownloaded() {
		if (player != null) {
			avatarView.setImageBitmap(player.getAvatar(Player.AvatarSize.MEDIUM));
		}
	}

}
