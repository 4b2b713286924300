/*
 * Shows two dice side by side, each one a background image with a pips image layered on top. The
 * constructor sizes and places the four images and the container. setColor picks a die's
 * background, setPoints picks the pips, and grayOut returns both dice to the disabled background
 * with no pips. drawableStateChanged reads the current table's game state through the TCP client's
 * data provider. It darkens the backgrounds while the view is pressed, but only when moves are
 * allowed in the ACTIVATE or CONTINUE1 phase.
 */
package com.zenberel.backgammon.game;

import android.content.Context;
import android.graphics.PorterDuff;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.BaseApplication;
import com.syvavex.base.R;
import com.syvavex.base.data.network.TCPClient;
import com.zenberel.backgammon.game.model.GameState;
import com.zenberel.backgammon.model.Table;
import com.zenberel.utils.DIPConvertor;

public class DiceView extends RelativeLayout {
	enum DieColor {
		WHITE(0), BLACK(1), DISABLED(2), DISABLED_HALF_WHITE(3), DISABLED_HALF_BLACK(
				4);

		public int value;

		DieColor(int value) {
			this.value = value;
		}
	};

	private ImageView firstBack;
	private ImageView secondBack;
	private ImageView firstPoints;
	private ImageView secondPoints;
	private int width = 0;
	private TCPClient tcpClient;

	DiceView(Context c, int top, int left) {
		super(c);		
		tcpClient = BaseApplication.Companion.getInstance().getConnectManager().getTcpClient();

		firstBack = new ImageView(c);
		secondBack = new ImageView(c);
		firstPoints = new ImageView(c);
		secondPoints = new ImageView(c);
		// The order of adding sets the draw order: each background comes before its pips, so the
		// pips draw on top.
		addView(firstBack);
		addView(firstPoints);
		addView(secondBack);
		addView(secondPoints);
		firstBack.setImageResource(R.drawable.dice_plr_2);
		secondBack.setImageResource(R.drawable.dice_plr_2);

		// The second die is shifted right by one die plus a 10dp gap. With diceSize 40 and a 20px
		// gap, it starts at 60 and the total width is 100.
		int space = DIPConvertor.dptopx(10);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				GameBoard.diceSize, GameBoard.diceSize);
		lp.topMargin = 0;
		lp.leftMargin = 0;
		firstBack.setLayoutParams(lp);
		firstPoints.setLayoutParams(lp);

		lp = new RelativeLayout.LayoutParams(GameBoard.diceSize,
				GameBoard.diceSize);
		lp.leftMargin = GameBoard.diceSize + space;
		lp.topMargin = 0;
		secondBack.setLayoutParams(lp);
		secondPoints.setLayoutParams(lp);

		width = 2 * GameBoard.diceSize + space;

		lp = new RelativeLayout.LayoutParams(2 * GameBoard.diceSize + space,
				GameBoard.diceSize);
		lp.leftMargin = left;
		lp.topMargin = top;
		this.setLayoutParams(lp);
	}

	public int getContainerWidth() {
		return width;
	}

	public void grayOut() {
		firstBack.setImageResource(R.drawable.dice_plr_2);
		secondBack.setImageResource(R.drawable.dice_plr_2);
		firstPoints.setImageBitmap(null);
		secondPoints.setImageBitmap(null);
	}

	/**
	 * number picks the die: 1 is the first, 2 the second, and any other value changes nothing.
	 */
	public void setColor(DieColor c, int number) {
		if (number == 1) {
			switch (c) {
			case WHITE:
				firstBack.setImageResource(R.drawable.dice_plr_0);
				break;
			case BLACK:
				firstBack.setImageResource(R.drawable.dice_plr_1);
				break;
			case DISABLED:
				firstBack.setImageResource(R.drawable.dice_plr_2);
				break;
			case DISABLED_HALF_WHITE:
				firstBack.setImageResource(R.drawable.dice_plr_0_half);
				break;
			case DISABLED_HALF_BLACK:
				firstBack.setImageResource(R.drawable.dice_plr_1_half);
				break;
			}
		}
		if (number == 2) {
			switch (c) {
			case WHITE:
				secondBack.setImageResource(R.drawable.dice_plr_0);
				break;
			case BLACK:
				secondBack.setImageResource(R.drawable.dice_plr_1);
				break;
			case DISABLED:
				secondBack.setImageResource(R.drawable.dice_plr_2);
				break;
			case DISABLED_HALF_WHITE:
				secondBack.setImageResource(R.drawable.dice_plr_0_half);
				break;
			case DISABLED_HALF_BLACK:
				secondBack.setImageResource(R.drawable.dice_plr_1_half);
				break;
			}
		}
	}

	int first, second;

	public void setPoints(int f, int s) {
		// The check runs before the stored values change, so bad input leaves first and second as
		// they were.
		if ((f < 1) || (f > 6) || (s < 1) || (s > 6))
			throw new IllegalStateException("Unknown dice's points ("
					+ Integer.toString(f) + ", " + Integer.toString(s) + ")");

		first = f;
		second = s;
		
		switch (f) {
		case 1:
			firstPoints.setImageResource(R.drawable.dice_p_1);
			break;
		case 2:
			firstPoints.setImageResource(R.drawable.dice_p_2);
			break;
		case 3:
			firstPoints.setImageResource(R.drawable.dice_p_3);
			break;
		case 4:
			firstPoints.setImageResource(R.drawable.dice_p_4);
			break;
		case 5:
			firstPoints.setImageResource(R.drawable.dice_p_5);
			break;
		case 6:
			firstPoints.setImageResource(R.drawable.dice_p_6);
			break;
		}

		switch (s) {
		case 1:
			secondPoints.setImageResource(R.drawable.dice_p_1);
			break;
		case 2:
			secondPoints.setImageResource(R.drawable.dice_p_2);
			break;
		case 3:
			secondPoints.setImageResource(R.drawable.dice_p_3);
			break;
		case 4:
			secondPoints.setImageResource(R.drawable.dice_p_4);
			break;
		case 5:
			secondPoints.setImageResource(R.drawable.dice_p_5);
			break;
		case 6:
			secondPoints.setImageResource(R.drawable.dice_p_6);
			break;
		}
	}

	public void setImageFilter(Integer color) {
		if (color == null) {
			firstBack.setColorFilter(null);
			secondBack.setColorFilter(null);
		} else {
			// SRC_ATOP tints only the drawn pixels of the background images. The pips images are
			// left untouched.
			firstBack.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
			secondBack.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		}
	}

    @Override
    protected void drawableStateChanged() {
        // With no current activity the state logic is skipped, but super is still called.
        if (BaseActivity.getCurrentActivity() != null) {
			Table myTable = (Table)tcpClient.getDataProvider().getMyTable();
			GameState gameState = myTable == null ? null : (GameState)myTable.getGameState();
            // While the game forbids moving, or the phase is neither ACTIVATE nor CONTINUE1, the
            // dice keep their normal look even when pressed.
            if(gameState != null && (!gameState.canMove() || (gameState.getPhase() != GameState.Phase.ACTIVATE && gameState.getPhase() != GameState.Phase.CONTINUE1))) {
                if(previousState != State.NORMAL)
                    changeToNormalState();
            } else {
                // A disabled view is given the unfiltered look.
                if (!isEnabled()) {
                    if(previousState != State.DISABLED)
                        changeToNormalState();
                } else if (isPressed()) {
                    if(previousState != State.PRESSED)
                        changeToPressedState();
                } else {
                    if(previousState != State.NORMAL)
                        changeToNormalState();
                }
            }
        }
        super.drawableStateChanged();
    }

    protected enum State { UNDEFINED, NORMAL, DISABLED, FOCUSED, PRESSED }

    /**
     * Caches the last applied look, so the filter is reset and the view invalidated only when the
     * look changes.
     */
    protected State previousState = State.NORMAL;

    protected void changeToNormalState() {
        setImageFilter(null);
        previousState = State.NORMAL;
        invalidate();
    }

    protected void changeToPressedState() {
        setImageFilter(0x7B000000);
        previousState = State.PRESSED;
        invalidate();
    }
}
