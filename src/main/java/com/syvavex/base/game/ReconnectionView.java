/*
 * Overlays the game while the opponent is disconnected, showing a countdown first in a wait panel
 * and, once the reconnection timer is ready, in a choose panel with abort, take-win and wait-again
 * buttons. setState binds the game state and takes its reconnection timer, and the view listens to
 * the state and timer only while attached. An opponent-lost event shows the view and follows the
 * timer, while a reconnect or the end of the game hides it and drops the timer. Once a button's
 * command is reported sent, the buttons give way to a progress bar.
 */
package com.syvavex.base.game;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvavex.base.R;
import com.syvavex.base.game.model.BaseGameState;
import com.syvavex.base.game.model.Color;
import com.syvavex.base.game.model.OnGameStateChangedListener;
import com.syvavex.base.game.model.ReconnectionTimer;

public class ReconnectionView extends FrameLayout implements OnGameStateChangedListener, ReconnectionTimer.OnTimerTickListener {

	private BaseGameState state;
	private ViewGroup waitContainer;
	private ViewGroup chooseContainer;

	private TextView waitTimeView;
	private TextView chooseTimeView;

	private ProgressBar progressBar;
	private Button abortButton;
	private Button takeWinButton;
	private Button waitAgainButton;
	
	private ReconnectionTimer timer;

	/**
	 * Keeps startListening and stopListening idempotent, since setState and attach or detach both
	 * call them.
	 */
	private boolean isListeningToState;

	public ReconnectionView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Both panels contain a view with id timeView, so each one is looked up inside its own
		// container.
		waitContainer = (ViewGroup) findViewById(R.id.waitContainer);
		waitTimeView = (TextView) waitContainer.findViewById(R.id.timeView);

		chooseContainer = (ViewGroup) findViewById(R.id.chooseContainer);
		chooseTimeView = (TextView) chooseContainer.findViewById(R.id.timeView);

		progressBar = (ProgressBar) chooseContainer.findViewById(R.id.progressBar);
		abortButton = (Button) chooseContainer.findViewById(R.id.abort);
		takeWinButton = (Button) chooseContainer.findViewById(R.id.takeWin);
		waitAgainButton = (Button) chooseContainer.findViewById(R.id.waitAgain);

		abortButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each button acts only when a timer exists; refreshButton then swaps the buttons
				// for the progress bar once the timer reports its command sent.
				if (timer != null) {
					timer.abortGame();
				}
				refreshButton();
			}
		});
		takeWinButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (timer != null) {
					timer.takeWin();
				}
				refreshButton();
			}
		});

		waitAgainButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (timer != null) {
					timer.waitAgain();
				}
				refreshButton();
			}
		});
	}

	private void startListening() {
		if (isListeningToState) {
			return;
		}
		isListeningToState = true;
		if (state != null) {
			state.addOnGameStateChangedListener(this);
		}
		if (timer != null) {
			timer.addOnTimerTickListener(this);
		}
	}

	private void stopListening() {
		if (!isListeningToState) {
			return;
		}
		isListeningToState = false;
		if (state != null) {
			state.removeOnGameStateChangedListener(this);
		}
		if (timer != null) {
			timer.removeOnTimerTickListener(this);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// In the layout editor no state exists, so no listeners are registered.
		if (isInEditMode()) {
			return;
		}
		startListening();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (isInEditMode()) {
			return;
		}
		stopListening();
	}

	public BaseGameState getState() {
		return state;
	}

	/**
	 * state must not be null. The old state and timer are unregistered before the new ones are
	 * read, and the view is then put straight into its shown or hidden mode instead of waiting for
	 * the next event.
	 */
	public void setState(BaseGameState state) {
		stopListening();
		this.state = state;
		this.timer = state.getReconnectionTimer();
		startListening();
		if (timer != null) {
			onOpponentLostConnection();
			onTimerTick();
		} else {
			onOpponentReconnected();
		}
	}

	@Override
	public void onTimerTick() {
		if (timer != null) {
			int time = timer.getSecondsRemaining();
			// Example: 75 seconds left shows 01:15 in both panels.
			String timeStr = String.format("%02d:%02d", time / 60, time % 60);
			waitTimeView.setText(timeStr);
			chooseTimeView.setText(timeStr);
			if (timer.isReady()) {
				waitContainer.setVisibility(GONE);
				chooseContainer.setVisibility(VISIBLE);
			} else {
				waitContainer.setVisibility(VISIBLE);
				chooseContainer.setVisibility(GONE);
			}
			refreshButton();
		}
	}

	@Override
	public void onConnectionProblemsEnd() {
	}

	@Override
	public void onConnectionProblemsStart() {
	}

	/**
	 * The end of the game hides the overlay the same way a reconnect does.
	 */
	@Override
	public void onGameFinished() {
		onOpponentReconnected();
	}

	@Override
	public void onGameStarted() {
	}

	@Override
	public void onOpponentLostConnection() {
		refreshButton();
		setVisibility(VISIBLE);
		// The timer is read afresh from the state at each disconnect and must be non-null here.
		timer = state.getReconnectionTimer();
		timer.addOnTimerTickListener(this);
		onTimerTick();
	}

	@Override
	public void onOpponentReconnected() {
		refreshButton();
		setVisibility(GONE);
		// With timer set to null, later button taps and ticks do nothing until the next
		// disconnect.
		if (timer != null) {
			timer.removeOnTimerTickListener(this);
			timer = null;
		}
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
	public void onScoreChanged() {
	}

	/**
	 * A ready timer is handled as a tick, which switches from the wait panel to the choose panel.
	 */
	@Override
	public void onTimerReady() {
		onTimerTick();
	}

	@Override
	public void onTurnChanged(Color playerTurn) {
	}
	
	/**
	 * The buttons become only INVISIBLE while busy, so they keep their space, whereas the progress
	 * bar is GONE when idle.
	 */
	private void refreshButton() {
		if (timer != null && timer.isCommandSent()) {
			takeWinButton.setVisibility(INVISIBLE);
			abortButton.setVisibility(INVISIBLE);
			waitAgainButton.setVisibility(INVISIBLE);
			progressBar.setVisibility(VISIBLE);
		} else {
			takeWinButton.setVisibility(VISIBLE);
			abortButton.setVisibility(VISIBLE);
			waitAgainButton.setVisibility(VISIBLE);
			progressBar.setVisibility(GONE);
		}
	}

}
