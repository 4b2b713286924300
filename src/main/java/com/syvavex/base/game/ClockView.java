/*
 * Shows two player clock panels, the local player's at the bottom and the opponent's at the top,
 * each with name, rating, avatar, score, remaining time and a turn marker. setState binds a table,
 * a game state and that state's clock, and the view listens to all three only while it is attached
 * to a window. Once both panels exist after inflation, refresh copies every shown value from the
 * model into them. Clock callbacks update only the time and the turn marker, while score, player,
 * option and swap changes redraw both panels in full. A turn change from the game state starts the
 * clock for the player to move.
 */
package com.syvavex.base.game;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvavex.base.R;
import com.syvavex.base.chat.ChatPlayerInfoActivity;
import com.syvavex.base.game.model.BaseGameState;
import com.syvavex.base.game.model.Clock;
import com.syvavex.base.game.model.Color;
import com.syvavex.base.game.model.OnClockListener;
import com.syvavex.base.game.model.OnGameStateChangedListener;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.Player;

public class ClockView extends LinearLayout implements OnClockListener, OnGameStateChangedListener, BaseTable.OnTableChangedListener {

	private BaseTable table;
	private Clock clock;
	protected BaseGameState state;
	private ViewGroup topClockContainer;
	private ViewGroup bottomClockContainer;
	/**
	 * Wrappers around the two inflated containers; they stay null until onFinishInflate, which is
	 * why setState refreshes only when both are set.
	 */
	private PlayerClockView topClock;
	private PlayerClockView bottomClock;

	public ClockView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBottomClockVisible(boolean visible) {
		// INVISIBLE rather than GONE keeps the hidden panel's space in the layout, so the other
		// panel does not move.
		bottomClockContainer.setVisibility(visible ? VISIBLE : INVISIBLE);
	}

	public void setTopClockVisible(boolean visible) {
		topClockContainer.setVisibility(visible ? VISIBLE : INVISIBLE);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The layout must contain children with ids bottomClock and topClock. A state set before
		// inflation finished is shown here instead of in setState.
		bottomClockContainer = (ViewGroup) findViewById(R.id.bottomClock);
		topClockContainer = (ViewGroup) findViewById(R.id.topClock);
		bottomClock = new PlayerClockView(bottomClockContainer);
		topClock = new PlayerClockView(topClockContainer);
		if (state != null) {
			refresh();
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// clock is only assigned in setState, so a non-null clock means table and state are set
		// too; before setState nothing is registered, and setState registers once it runs.
		if (clock != null) {
			table.addOnTableChangedListener(this);
			clock.addOnClockListener(this);
			state.addOnGameStateChangedListener(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (clock != null) {
			table.removeOnTableChangedListener(this);
			clock.removeOnClockListener(this);
			state.removeOnGameStateChangedListener(this);

		}
		// Each panel also unregisters from its current player's avatar changes.
		if (topClock != null) {
			topClock.cleanUp();
		}
		if (bottomClock != null) {
			bottomClock.cleanUp();
		}
	}

	public BaseGameState getState() {
		return state;
	}

	/**
	 * state must not be null, since getClock is called on it at once; while attached, table and
	 * clock must also be non-null because all three are registered.
	 */
	public void setState(BaseTable table, BaseGameState state) {
		if (getWindowToken() != null && clock != null) {
			this.table.removeOnTableChangedListener(this);
			clock.removeOnClockListener(this);
			this.state.removeOnGameStateChangedListener(this);
		}
		this.table = table;
		this.state = state;
		clock = state.getClock();
		// A non-null window token means the view is already attached, so onAttachedToWindow has
		// already run and will not register again. Calling setState again while attached first
		// removes the listeners from the previous table, clock and state.
		if (getWindowToken() != null) {
			table.addOnTableChangedListener(this);
			clock.addOnClockListener(this);
			state.addOnGameStateChangedListener(this);
		}
		// Before inflation the panels are null, and onFinishInflate does the refresh instead.
		if (bottomClock != null && topClock != null) {
			refresh();
		}
	}

	public CharSequence formatScore(Color pcolor) {
		// Example: a score of 12 gives "12 " followed by the score_short string.
		return String.format("%d %s", state.getScore(pcolor), getContext().getString(R.string.score_short));
	}

	private void refresh() {
		Color color = state.getMyColor();
		// With no colour from the state, the bottom panel falls back to WHITE and the top panel
		// shows WHITE.reverse(); a colour of BLACK puts BLACK at the bottom and BLACK.reverse() on
		// top.
		if (color == null) {
			color = Color.WHITE;
		}
		Color otherColor = color.reverse();
		bottomClock.setPlayer(state.getPlayer(color));
		bottomClock.setPlayerColor(color);
		bottomClock.setScore(formatScore(color));
		bottomClock.setSeconds(clock.getRemainingTime(color));
		bottomClock.setActive(clock.getActiveClock() == color);

		topClock.setPlayer(state.getPlayer(otherColor));
		topClock.setPlayerColor(otherColor);
		topClock.setScore(formatScore(otherColor));
		topClock.setSeconds(clock.getRemainingTime(otherColor));
		topClock.setActive(clock.getActiveClock() == otherColor);
	}

	@Override
	public void onClockStoped() {
		// Both markers are cleared; the remaining times stay as last shown.
		topClock.setActive(false);
		bottomClock.setActive(false);
	}

	public void setAdditionalInfoForBottomClock(String text) {
		bottomClock.setAdditionalInfo(text);
	}

	public void setAdditionalInfoForTopClock(String text) {
		topClock.setAdditionalInfo(text);
	}
	public void setBottomLineFontSize(int size) {
		bottomClock.setBottomLineFontSize(size);
		topClock.setBottomLineFontSize(size);
	}

	/**
	 * Only the panel whose colour matches gets the marker and a fresh time reading; the other
	 * panel just loses its marker and keeps its shown time.
	 */
	private void refreshClock(PlayerClockView pClock, Color activatedColor) {
		if (pClock.playerColor == activatedColor) {
			pClock.setActive(true);
			pClock.setSeconds(clock.getRemainingTime(pClock.playerColor));
		} else {
			pClock.setActive(false);
		}
	}

	@Override
	public void onClockActivated(Color activatedColor) {
		refreshClock(bottomClock, activatedColor);
		refreshClock(topClock, activatedColor);
	}

	@Override
	public void onClockTick(Color changedColor) {
		// Only the panel showing changedColor is updated; a colour matching neither panel is
		// ignored.
		if (bottomClock.playerColor == changedColor) {
			bottomClock.setSeconds(clock.getRemainingTime(bottomClock.playerColor));
		} else if (topClock.playerColor == changedColor) {
			topClock.setSeconds(clock.getRemainingTime(topClock.playerColor));
		}
	}

	/**
	 * The game-state events from here to onRoundStarted do not affect the clocks and are left
	 * empty.
	 */
	@Override
	public void onConnectionProblemsEnd() {
	}

	@Override
	public void onConnectionProblemsStart() {
	}

	@Override
	public void onGameFinished() {
	}

	@Override
	public void onGameStarted() {
	}

	@Override
	public void onOpponentLostConnection() {
	}

	@Override
	public void onOpponentReconnected() {
	}

	@Override
	public void onPhaseChanged() {
	}

	@Override
	public void onReject() {
	}

	@Override
	public void onRoundFinished() {
	}

	@Override
	public void onRoundStarted() {
	}

	@Override
	public void onTurnChanged(Color playerTurn) {
		// This view drives the clock as well as showing it: each turn change starts the clock for
		// the player whose turn it is.
		clock.startClock(playerTurn, true);

	}

	@Override
	public void onScoreChanged() {
		// Score, player, option and swap changes all go through refresh, which rereads every field
		// of both panels from the state and clock.
		refresh();
	}

	@Override
	public void onPlayersChanged() {
		refresh();
	}

	@Override
	public void onOptionsChanged() {
		refresh();
	}

	@Override
	public void onPlayersSwap() {
		refresh();
	}

	/**
	 * Holds the child views of one clock container and the player and colour last shown in it; the
	 * outer class reads playerColor to match clock events to a panel.
	 */
	private static class PlayerClockView implements Player.OnAvatarChangedListener {

		private ViewGroup root;
		private TextView timeView;
		private TextView nameView;
		private TextView scoreView;
		private TextView ratingView;
		private TextView additionalInfoView;

		private ImageView avatarView;

		private Player player;
		private Color playerColor;
		private CharSequence score;
		private int seconds;
		private boolean active;

		private PlayerClockView(ViewGroup root) {
			this.root = root;
			timeView = (TextView) root.findViewById(R.id.time);
			nameView = (TextView) this.root.findViewById(R.id.name);
			ratingView = (TextView) this.root.findViewById(R.id.rating);
			additionalInfoView = (TextView) this.root.findViewById(R.id.additional_info);
			scoreView = (TextView) this.root.findViewById(R.id.score);

			avatarView = (ImageView) this.root.findViewById(R.id.avatar);
			// Tapping the panel opens ChatPlayerInfoActivity with the player's pid under
			// PLAYER_EXTRA; with no player set the tap does nothing.
			this.root.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (player == null) {
						return;
					}
					Intent intent = new Intent(PlayerClockView.this.root.getContext(), ChatPlayerInfoActivity.class);
					intent.putExtra("PLAYER_EXTRA", player.getPid());
					PlayerClockView.this.root.getContext().startActivity(intent);
					
				}
			});
		}

		private void setPlayer(Player player) {
			// The avatar listener moves from the previous player to the new one, so only the
			// player currently shown notifies this panel; a null player clears name, rating and
			// avatar.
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

		private void setPlayerColor(Color color) {
			playerColor = color;
			// BLACK gets the black time background with white time and score text; every other
			// colour gets the white scheme.
			if (color == Color.BLACK) {
				timeView.setBackgroundColor(root.getResources().getColor(R.color.clock_background_black));
				timeView.setTextColor(root.getResources().getColor(R.color.clock_text_white));
				scoreView.setTextColor(root.getResources().getColor(R.color.clock_text_white));
			} else {
				timeView.setBackgroundColor(root.getResources().getColor(R.color.clock_background_white));
				timeView.setTextColor(root.getResources().getColor(R.color.clock_text_black));
				scoreView.setTextColor(root.getResources().getColor(R.color.clock_text_black));
			}
		}

		private void setScore(CharSequence score) {
			this.score = score;
			scoreView.setText(score);
		}

		private void setSeconds(int seconds) {
			this.seconds = seconds;
			// Example: 125 seconds gives 02:05; minutes do not wrap into hours, so 3700 seconds
			// shows 61:40.
			timeView.setText(String.format("%02d:%02d", seconds / 60, seconds % 60));
		}

		private void setAdditionalInfo(String text) {
			additionalInfoView.setText(text);
		}

		private void setActive(boolean active) {
			this.active = active;
			// When active, the marker drawable sits to the left of the time text; otherwise all
			// compound drawables are removed.
			if (active) {
				Drawable marker = root.getResources().getDrawable(R.drawable.turn_mark);
				timeView.setCompoundDrawablesWithIntrinsicBounds(marker, null, null, null);
			} else {
				timeView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			}
		}

		@Override
		public void onNewAvatarDownloaded() {
			avatarView.setImageBitmap(player.getAvatar(Player.AvatarSize.MEDIUM));
		}

		/**
		 * Called from onDetachedFromWindow; player itself stays set, so a tap can still open the
		 * info screen.
		 */
		public void cleanUp() {
			if (player != null) {
				player.removeOnAvatarChangedListener(this);
			}
		}

		/**
		 * Sizes are in dip and apply to the rating and additional-info lines only.
		 */
		public void setBottomLineFontSize(int size) {
			ratingView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
			additionalInfoView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
		}
		
	}

}
