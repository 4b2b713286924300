/*
 * Shows one status message, with an optional action button beside it, and follows a BaseGameState
 * so the text changes when the game's status message does. Messages go through displayMessage,
 * which asks ButtonType whether the text names a button. If it does, the button shows that type's
 * label and mainLine gets the rest of the text. A press on the button goes, by the current button
 * type, to one callback of OnStatusLineButtonClickListener. The view subscribes to its state from
 * attach to detach, and a message set before inflation is kept and shown once the child views are
 * found.
 */
package com.syvavex.base.game;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvavex.base.R;
import com.syvavex.base.game.model.BaseGameState;
import com.syvavex.base.game.model.OnStatusMessageChangedListener;

public class StatusLine extends RelativeLayout implements OnStatusMessageChangedListener {
	
	/**
	 * Sizes meant for setTextSize, which reads them as sp.
	 */
	public static final float DEFAULT_TEXT_SIZE = 14;
	public static final float SMALL_TEXT_SIZE = 11;
	
	private TextView mainLine;
	private Button button;
	private BaseGameState state;
	/**
	 * Set on attach and cleared on detach, so repeated starts or stops do nothing and the view
	 * never registers twice with the same state.
	 */
	private boolean isListeningToState;
	private CharSequence message;
	/**
	 * Only one step of history: the message that was current before the latest displayMessage
	 * call.
	 */
	private CharSequence previousMessage;
	private ButtonType buttonType;
	
	protected OnStatusLineButtonClickListener onStatusLineButtonClickListener;

	public StatusLine(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		mainLine = (TextView)findViewById(R.id.mainLine);
		button = (Button)findViewById(R.id.button);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no button for the current message, or no listener set, the press is
				// ignored.
				if (buttonType == null) {
					return;
				}
				if (onStatusLineButtonClickListener != null) {
					switch (buttonType) {
					case CONTINUE:
						onStatusLineButtonClickListener.onContinueClicked();
						break;
					case NEWGAME:
						onStatusLineButtonClickListener.onNewGameClicked();
						break;
					case START:
						onStatusLineButtonClickListener.onStartClicked();
						break;
					case UNDO:
						onStatusLineButtonClickListener.onUndoClicked();
						break;
					case SHOW:
						onStatusLineButtonClickListener.onShowClicked();
						break;
					case CONFIRM:
						onStatusLineButtonClickListener.onConfirmClicked();
						break;
					case SCORE:
						onStatusLineButtonClickListener.onScoreClicked();
						break;
					case PASS:
						onStatusLineButtonClickListener.onPassClicked();
						break;
					case INVITE:
						onStatusLineButtonClickListener.onInviteClicked();
						break;
					case CANCEL:
						onStatusLineButtonClickListener.onCancelClicked();
						break;
					case KNOCK:
						onStatusLineButtonClickListener.onKnockClicked();
						break;
					}
				}
			}
		});

		// Shows a message passed to displayMessage before inflation, when mainLine was still null;
		// this is skipped in the layout editor.
		if (!isInEditMode()) {
			displayMessage(message);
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

	public BaseGameState getState() {
		return state;
	}

	/**
	 * resString is a string resource id, resolved with the view's context.
	 */
	public void displayMessage(int resString) {
		displayMessage(getContext().getString(resString));
	}
	
	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params) {
		super.setLayoutParams(params);
	}
	
	/**
	 * Goes back one step only. displayMessage first records the current message as previous, and
	 * then previousMessage is cleared, so a second call right after does nothing. Example: show A,
	 * then B; restoring shows A and leaves previousMessage null.
	 */
	public void restorePreviousMessage() {
		if (!TextUtils.isEmpty(previousMessage)) {
			displayMessage(previousMessage);
			previousMessage = null;
		}
	}
	
	/**
	 * The message is stored even before the child views are inflated, so onFinishInflate can show
	 * it later. An empty or null message clears the text and hides the button.
	 */
	public void displayMessage(CharSequence message) {
		previousMessage = this.message;
		this.message = message;
		if (mainLine != null) {
			if (TextUtils.isEmpty(message)) {
				mainLine.setText("");
				button.setVisibility(View.GONE);
			} else {
				// Worked out again for every non-empty message, so the click handler always acts
				// on the button of the latest message.
				buttonType = ButtonType.buttonTypeForMessage(message);
				if (buttonType != null) {
					button.setVisibility(View.VISIBLE);
					button.setText(buttonType.text);
					mainLine.setText(buttonType.messageWithoutButton(message));
				} else {
					mainLine.setText(message);
					button.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Unsubscribes from the old state first, so the view never listens to two states. The new
	 * state must be non-null because its status message is read at once.
	 */
	public void setState(BaseGameState state) {
		stopListening();
		this.state = state;
		displayMessage(state.getStatusMessage());
		startListening();
	}

	private void startListening() {
		if (isListeningToState) {
			return;
		}
		isListeningToState = true;
		if (state != null) {
			state.addOnStatusMessageChangedListener(this);
		}
	}
	
	private void stopListening() {
		if (!isListeningToState) {
			return;
		}
		isListeningToState = false;
		if (state != null) {
			state.removeOnStatusMessageChangedListener(this);
		}
	}
	
	public void setTextColor(int color) {
		mainLine.setTextColor(color);
		button.setTextColor(color);
	}

	/**
	 * Returns pixels, while setTextSize takes sp, so this value can't be passed straight back
	 * unless the scaled density is 1.
	 */
	public float getTextSize() {
		return mainLine.getTextSize();
	}
	
	public void setTextSize(float textSize) {
		mainLine.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		button.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
	}

	/**
	 * The size is applied before the text, so the new message appears at its own size.
	 */
	@Override
	public void onStatusMessageChanged(String newStatusMessage,
			float newStatusTextSize) {
		setTextSize(newStatusTextSize);
		displayMessage(newStatusMessage);
	}

	public OnStatusLineButtonClickListener getOnStatusLineButtonClickListener() {
		return onStatusLineButtonClickListener;
	}

	public void setOnStatusLineButtonClickListener(
			OnStatusLineButtonClickListener onStatusLineButtonClickListener) {
		this.onStatusLineButtonClickListener = onStatusLineButtonClickListener;
	}

	public static interface OnStatusLineButtonClickListener {
		void onNewGameClicked();
		void onContinueClicked();
		void onStartClicked();
		void onUndoClicked();
		void onShowClicked();
		void onConfirmClicked();
		void onScoreClicked();
		void onPassClicked();
		void onInviteClicked();
		void onCancelClicked();
		void onKnockClicked();
	}

	/**
	 * A no-op adapter: subclass it and override only the callbacks a screen needs.
	 */
	public static class OnStatusLineClickDefaultListener implements OnStatusLineButtonClickListener {
		
		@Override
		public void onNewGameClicked() {
			//Default empty implementation
		}
		
		@Override
		public void onContinueClicked() {
			//Default empty implementation
		}
		
		@Override
		public void onStartClicked() {
			//Default empty implementation
		}
		
		@Override
		public void onUndoClicked() {
			//Default empty implementation
		}
		
		@Override
		public void onShowClicked() {
			//Default empty implementation
		}
		
		@Override
		public void onConfirmClicked() {
			//Default empty implementation
		}
		
		@Override
		public void onScoreClicked() {
			//Default empty implementation
		}
		
		@Override
		public void onPassClicked() {
			//Default empty implementation
		}
		
		@Override
		public void onInviteClicked() {
			//Default empty implementation
		}
		
		@Override
		public void onCancelClicked() {
			//Default empty implementation
		}
		
		@Override
		public void onKnockClicked() {
			//Default empty implementation
		}
	}
}
