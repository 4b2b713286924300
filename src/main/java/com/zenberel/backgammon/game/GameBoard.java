/*
 * Draws a backgammon board as child views of this layout and turns touches on it into moves sent
 * over the shared TCP client. Once a GameState is set and the view has a size, init derives every
 * pixel size in calcBoardMetrics, then lays out the background, 24 point images, labels, dice and
 * 28 checker stacks holding 30 checker views. refreshState then deals those views onto the stacks
 * from the model board, and onMove animates single moves. The touch listener picks a checker on
 * ACTION_DOWN, drags it with a StaticAnimation offset, and on release resolves a destination,
 * sends the move and feeds it back into the state. Dice views are recoloured whenever the dice
 * listener fires.
 */
package com.zenberel.backgammon.game;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.R;
import com.syvavex.base.data.network.TCPClient;
import com.syvavex.base.data.preferences.SettingPreferences;
import com.syvavex.base.domain.helpers.SendMessageHelper;
import com.syvavex.base.game.model.Color;
import com.zenberel.backgammon.BackgammonApplication;
import com.zenberel.backgammon.game.model.Checker;
import com.zenberel.backgammon.game.model.Dice;
import com.zenberel.backgammon.game.model.GameState;
import com.zenberel.backgammon.game.model.Move;
import com.zenberel.backgammon.game.model.OnBoardPositionChangeListener;
import com.zenberel.backgammon.game.model.OnDiceListener;
import com.zenberel.utils.DIPConvertor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Random;

/**
 * Board view that also listens to the model board, so onPositionReset and onMove keep the checker
 * views in step with the model.
 */
public class GameBoard extends RelativeLayout implements OnBoardPositionChangeListener {
	
	/**
	 * Border thickness in dp for small boards; calcBoardMetrics multiplies it by density to get
	 * bW, and borderLarge is used instead when isLarge.
	 */
	private final int borderSmall = 13;
	private final int borderLarge = 20;
	/**
	 * Dice and doubling cube sizes in dp; dice are scaled to 0.75 on small boards, while the cube
	 * is scaled only by density.
	 */
	private final int diceSizeEtalon = 52;
	private final int dCubeSizeEtalon = 27;
	
	//how many pixels are left
	int scrapPixels;
	
	// view size	and border placement
	static float density;
	/**
	 * Board size in pixels from calcBoardMetrics: the height equals the view height, and the width
	 * is capped at 1.3 times the height.
	 */
	private int boardWidth;
	private int boardHeight;
	/**
	 * View size read from getWidth and getHeight in init, so an init before layout gives zero to
	 * everything derived from them.
	 */
	private int viewHeight;
	private int viewWidth;
	
	/**
	 * Size of one point image: the width is a sixth of partWidth, and the height is half the
	 * height left after the cube and four borders, less 10 pixels.
	 */
	int arrowWidth;
	int arrowHeight;
	
	//board size	
	int newBoardWidth;
	/**
	 * Width of the bar column (one checker plus two borders), drawn left of the board part when
	 * isMyHomeLeft, else right of it.
	 */
	int newBarWidth;
	int newBoardHeight;
	int newBarHeight;
	/**
	 * Width of one half of the playing area, six points wide; the two halves are separated by a
	 * gap of two borders.
	 */
	int partWidth;
	int barWidth;
	/**
	 * Checker diameter in pixels, static so all instances share it; it is a thirteenth of the
	 * board width left after five borders.
	 */
	static int checkerSize;

	/**
	 * Drag limits for the top-left corner of a dragged checker, applied in ACTION_MOVE.
	 */
	int borderLeftFrom;  int borderLeftTo;
	int borderTopFrom;   int borderTopTo;
	
	//dices and doubling cube
	static int diceSize = 52;
	/**
	 * Doubling cube size in pixels; getDoubleCubeLayout scales this field by 1.5 on large boards
	 * before using it.
	 */
	int dCubeSize;
	
	//whether the large board layout is used
	static boolean isLarge = false;
	
	//are you playing from left corner or right
	boolean isMyHomeLeft = false;
	
	// java model of the board
	private  com.zenberel.backgammon.game.model.GameBoard board = null;
	/**
	 * Current game state; most layout and touch code calls getState() without a null check, so it
	 * must be set before init runs.
	 */
	private  GameState state = null;
	
	// meat of board: arrows, digits, board background
	int bW;
	
	private  ImageView backgroundBoard;
	private  ImageView backgroundBar;
	/**
	 * Point images; index i holds point i + 1.
	 */
	private  Arrow[] arrows = new Arrow[24];
	/**
	 * Bear-off highlight images in the bar column; index 0 is lit for white, index 1 for black.
	 */
	private  ImageView drops[] = new ImageView[2];
	/**
	 * Highlight images for the gap between the halves; index 0 is lit for white, index 1 for
	 * black.
	 */
	private  ImageView barHightlight[] = new ImageView[2];
	
	/**
	 * Point labels, indexed by the loop counter minus one as set in initDigits.
	 */
	private  TextView[] digits = new TextView[24];
	
	/**
	 * Created in initDice; refreshDice does nothing while it is null.
	 */
	DiceView diceView = null;
	
	/**
	 * One stack per board position: points 1 to 24 in order, then bars 26 and 27, then homes 25
	 * and 0, as built in initCheckerPositions; index 0 is point 1.
	 */
	List<CheckerViewStack> checkerViewStacks = new ArrayList<CheckerViewStack>();
	
	List<UserMove> userMoves = new ArrayList<UserMove>();
	
	/**
	 * Shared client from the application's connect manager; sending moves and recolouring the dice
	 * both need it connected with a table.
	 */
	private TCPClient tcpClient;
	
	/**
	 * Only fetches the client and the density here; layout waits for init because it needs the
	 * view's size and the state.
	 */
	public GameBoard(Context context){
        super(context, null);
        tcpClient =
				BaseApplication.Companion.getInstance().getConnectManager().getTcpClient();
		calcScreenMetrics(context);
    }
	
	public GameBoard(Context context, AttributeSet attrs) {
		super(context, attrs);
		tcpClient =
				BaseApplication.Companion.getInstance().getConnectManager().getTcpClient();
		calcScreenMetrics(context);
	}

	/**
	 * Builds all child views and needs the view laid out and the state set. isMyHomeLeft must be
	 * set first because Arrow and every init step read it. initBackground must run before the rest
	 * because it computes the sizes they use. Children added earlier are drawn beneath later ones.
	 */
	void init(Context context){
		viewWidth = getWidth();
		viewHeight = getHeight();
		// The home-left layout is used only when the preference is on and the local player is
		// black; otherwise the bar column is on the right.
		isMyHomeLeft = (SettingPreferences.Companion.getInstance().getIsMyHome() && getState().getMyColor() == Color.BLACK);
		initBackground(context);
		initArrows(context);
		initDigits(context);
		initDice(context);
		initCheckerPositions(context);
		this.setOnTouchListener(touchListener);	
	}
	
	/**
	 * The arithmetic is done in integers before rounding: with scrapPixels 4 and position 15, 4 *
	 * 2 / 7 is 1, and times 15 % 12 = 3 that gives 3.
	 */
	private int getScrapPixels(int position){
		return Math.round(scrapPixels * 2 / 7 * (position % 12));
	}

	
	private void initDice(Context context) {
		// Centres the dice vertically; horizontally they sit one and a half borders into the board
		// part, which starts after the bar column when home is left.
		int bottom = (boardHeight - diceSize) / 2;		
		int left = isMyHomeLeft ? newBarWidth + Math.round(bW * 1.5f) : Math.round(bW * 1.5f);
		diceView = new DiceView(context, bottom, left);
		addView(diceView);
		// Taps on the dice reach onDiceClickListener only if one has been set.
		diceView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (onDiceClickListener != null)
					onDiceClickListener.onDiceClicked();
			}
		});
	}

	/**
	 * Creates the 28 checker stacks and the 30 checker views. A top-row stack starts at bW - 2 and
	 * a bottom-row stack at boardHeight + 2 - checkerSize - bW. The inversion flag is true exactly
	 * for top-row point stacks.
	 */
	private void initCheckerPositions(Context context){
		for (int i = 1; i <= 24; i++){
			int top = 0;
			int left = 0;
			boolean inversion = false;
			// Points 1 to 12 take the top row when home is left or the player is black, otherwise
			// the bottom row; points 13 to 24 take the other row.
			if (i<= 12){
				if (isMyHomeLeft){
					top = bW - 2;
					// The column offset uses integer division and then centres the checker over
					// the point. With partWidth 316, arrowWidth 52, checkerSize 52 and i = 3, the
					// column part is 2 * 316 / 6 = 105 and centring adds 0.
					left = (newBarWidth + Math.round((i-1) % 12 * partWidth / 6) + ((arrowWidth - checkerSize) / 2));
					inversion = true;
				}
				else{
					if (getState().getMyColor() == Color.WHITE){
						top = (boardHeight + 2) - checkerSize - bW;
						// (12 - i) % 12 puts point 12 in the first column and point 1 in the last.
						left = (bW + Math.round((12-i) % 12 * partWidth / 6) + ((arrowWidth - checkerSize) / 2));
						inversion = false;
					}
					else{
						top = bW - 2;
						left = (bW + Math.round((12-i) % 12 * partWidth / 6) + ((arrowWidth - checkerSize) / 2));
						inversion = true;
					}
				}
			}
			else{
				if (isMyHomeLeft){
					top = boardHeight + 2 - checkerSize - bW;
					// (24 - i) % 12 puts point 24 in the first column after the bar column and
					// point 13 in the last.
					left = (newBarWidth + Math.round((24-i) % 12 * partWidth / 6) + ((arrowWidth - checkerSize) / 2));
					inversion = false;
				}
				else{
					if (getState().getMyColor() == Color.WHITE){
						top = bW - 2;
						left = (bW + Math.round((i-1) % 12 * partWidth / 6) + ((arrowWidth - checkerSize) / 2));
						inversion = true;
					}
					else{
						top = boardHeight + 2 - checkerSize - bW;
						left = (bW + Math.round((i-1) % 12 * partWidth / 6) + ((arrowWidth - checkerSize) / 2));
						inversion = false;
					}
				}				
			}
			// Points in the second half of each row are pushed right by two borders to skip the
			// gap: points 1 to 6 and 19 to 24 with home on the right, points 7 to 18 with home on
			// the left.
			if ((	!isMyHomeLeft) && (((i <=24) && (i>18)) || ((i<=6) && (i>=1))))
				left += bW * 2;
			else if ((isMyHomeLeft) && (i > 6) && (i <=18))
				left += bW * 2;
			supportInit(context, i, arrowHeight, top, left, inversion);
		}
		
		// Bar stacks take both their height and their distance from the edge from this value: half
		// the height left after four borders and the cube, less one checker.
		int barHeight = Math.round(((boardHeight - (bW * 4) - dCubeSize) / 2 - checkerSize));
		for (int i = 26; i <= 27; i++){
			int left;
			int top;
			boolean inversion = false;
			if (isMyHomeLeft){
				// The x is the centre of the two-border gap between the halves, and it is shifted
				// left by half a checker below.
				left = newBarWidth + partWidth + bW;
			}
			else{
				left = partWidth + bW * 2;
			}
			left -= (checkerSize / 2);
			if (i == 26){
				// Stack 26 sits barHeight from the top for black and at boardHeight - barHeight
				// for white; stack 27 takes the other place.
				top = (getState().getMyColor() == Color.BLACK) ? barHeight : boardHeight - barHeight;
				inversion = true;
			}
			else{
				top = (getState().getMyColor() == Color.BLACK) ? boardHeight - barHeight : barHeight;
				inversion = false;
			}
			// For black, both bar stacks flip their inversion flag along with their vertical
			// places.
			inversion = (getState().getMyColor() == Color.BLACK) ? !inversion : inversion;
			supportInit(context, i, barHeight, top, left, inversion);
		}
		
		// Home stacks sit in the bar column: at bW when home is left, else just past newBoardWidth
		// plus a border, less a density-scaled fraction of a checker.
		int homeHeight = Math.round((boardHeight - (bW * 4) - dCubeSize - checkerSize) / 2);
		int left = (int) ((isMyHomeLeft) ? bW : (newBoardWidth + bW - ((density * checkerSize) / 38)));
		for (int i = 25; i <= 26; i++){
			boolean inversion = false;
			int top;
			// i % 26 maps 25 to 25 and 26 to 0. Stack 0 goes to the bottom row for white and to
			// the top row for black, and stack 25 goes to the other row.
			int k = i % 26;
			if (k == 0){
				top = (getState().getMyColor() == Color.BLACK) ? bW - 2 : (boardHeight + 2) - checkerSize - bW;
				inversion = false;
			}
			else{
				top = (getState().getMyColor() == Color.BLACK) ? (boardHeight + 2) - checkerSize - bW : bW - 2;
				inversion = true;
			}
			inversion = (getState().getMyColor() == Color.BLACK) ? !inversion : inversion;
			supportInit(context, k, homeHeight, top, left, inversion);
		}
		
		CheckerView cv = null;
		// Views 0 to 14 are white and views 15 to 29 black, all parked on the first stack (point
		// 1). refreshState later deals them out by colour, so 15 views per colour is the most it
		// can place of either colour.
		for (int i = 0; i < 30; i++){
			if (i < 15){
				cv = new CheckerView(context, Color.WHITE, density);
			}
			else{
				cv = new CheckerView(context, Color.BLACK, density);
			}
			addView(cv.getImageView());
			checkerViewStacks.get(0).stack.add(cv);
		}
	}
	
	/**
	 * Registers the stack in checkerViewStacks, whose order is the stack order described above,
	 * and draws it while it is still empty.
	 */
	private void supportInit(Context context, int position, int height, int top, int left, boolean inverse){
		CheckerViewStack cvs = new CheckerViewStack(position, height, top, left, inverse);
		checkerViewStacks.add(cvs);
		cvs.draw();
	}
	
	/**
	 * Creates the 24 point images, alternating light and dark by index, and places them with the
	 * same row and column scheme as the checker stacks. It then adds the drop and bar highlight
	 * images above them.
	 */
	private void initArrows(Context context)
	{				
		for (int i = 0; i < arrows.length; i++) { 
			if (i % 2 == 0){
				arrows[i] = new Arrow(context, i + 1, ArrowColor.NORMAL_LIGHT);
			}
			else{
				arrows[i] = new Arrow(context, i + 1, ArrowColor.NORMAL_DARK);
			}
			addView(arrows[i]);
		}
		
		//init dual arrows
		for (int i = 12; i < arrows.length; i++){
			RelativeLayout.LayoutParams dArrowParams;  
			// Index i covers points 13 to 24. With home left, arrows[35 - i] goes to column i % 12
			// of the bottom row, so i = 12 places point 24 first. Otherwise point i + 1 goes to
			// column i % 12, in the top row for white and the bottom row for black.
			if (isMyHomeLeft)
			{
				int i1 = newBarWidth + Math.round(i % 12 * partWidth / 6);
				// Small boards place the image one pixel nearer the outer edge than large boards;
				// every branch has the same one-pixel difference.
				int i2 = isLarge ? newBoardHeight - arrowHeight - bW : newBoardHeight - arrowHeight - bW + 1;
				// Columns 6 to 11 (i from 18 to 23) are in the second half and skip the two-border
				// gap.
				if (i > 17){
					i1 += bW * 2;
				}
				dArrowParams = new RelativeLayout.LayoutParams(arrowWidth, arrowHeight);
				dArrowParams.topMargin = i2;
				dArrowParams.leftMargin = i1;
				arrows[35 - i].setLayoutParams(dArrowParams);
				arrows[35 - i].setScaleType(ImageView.ScaleType.FIT_XY);
			}
			else
			{			
				if (getState().getMyColor() == Color.WHITE){
					int i1 = bW + Math.round(((float)  i % 12) * (float)  partWidth / 6);
					int i2 = isLarge ? bW : bW - 1;
					if (i > 17){
						i1 += bW * 2;
					}
					dArrowParams = new RelativeLayout.LayoutParams(arrowWidth, arrowHeight);
					dArrowParams.topMargin = i2;
					dArrowParams.leftMargin = i1;
					arrows[i].setLayoutParams(dArrowParams);
					arrows[i].setScaleType(ImageView.ScaleType.FIT_XY);
				}
				else{
					int i1 = bW + Math.round(i % 12 * partWidth / 6);
					int i2 = isLarge ? newBoardHeight - arrowHeight - bW : newBoardHeight - arrowHeight - bW + 1;
					if (i > 17){
						i1 += bW * 2;
					}
					dArrowParams = new RelativeLayout.LayoutParams(arrowWidth, arrowHeight);
					dArrowParams.topMargin = i2;
					dArrowParams.leftMargin = i1;
					arrows[i].setLayoutParams(dArrowParams);
					arrows[i].setScaleType(ImageView.ScaleType.FIT_XY);
				}
			}							
		}
		
		for (int i = 0; i < 12; i++){
			RelativeLayout.LayoutParams dArrowParams;
			// Points 1 to 12: with home left, point i + 1 goes to column i of the top row.
			// Otherwise arrows[11 - i] goes to column i, so point 12 comes first, in the bottom
			// row for white and the top row for black.
			if (isMyHomeLeft){
				int i1 = newBarWidth + Math.round(((float)  i % 12) * (float)  partWidth / 6);
				int i2 = isLarge ? bW : bW - 1;
				if (i > 5){
					i1 += bW * 2;
				}
				dArrowParams = new RelativeLayout.LayoutParams(arrowWidth, arrowHeight);
				dArrowParams.topMargin = i2;
				dArrowParams.leftMargin = i1;
				arrows[i].setLayoutParams(dArrowParams);
				arrows[i].setScaleType(ImageView.ScaleType.FIT_XY);
			}
			else{
				if (getState().getMyColor() == Color.WHITE){
					int i1 = bW + Math.round(i % 12 * partWidth / 6);
					int i2 = isLarge ? newBoardHeight - arrowHeight - bW : newBoardHeight - arrowHeight - bW + 1;
					if (i > 5){
						i1 += bW * 2;
					}
					dArrowParams = new RelativeLayout.LayoutParams(arrowWidth, arrowHeight);
					dArrowParams.topMargin = i2;
					dArrowParams.leftMargin = i1;
					arrows[11-i].setLayoutParams(dArrowParams);
					arrows[11-i].setScaleType(ImageView.ScaleType.FIT_XY);
				}
				else{
					int i1 = bW + Math.round(((float)  i % 12) * (float)  partWidth / 6);
					int i2 = isLarge ? bW : bW - 1;
					if (i > 5){
						i1 += bW * 2;
					}
					dArrowParams = new RelativeLayout.LayoutParams(arrowWidth, arrowHeight);
					dArrowParams.topMargin = i2;
					dArrowParams.leftMargin = i1;
					arrows[11-i].setLayoutParams(dArrowParams);
					arrows[11-i].setScaleType(ImageView.ScaleType.FIT_XY);
				}
			}			
		}
		
		//init drops
		//top
		int i1 = isMyHomeLeft ? bW : newBoardWidth + bW;
		// Each drop covers half of the bar column height left after the cube and four borders. The
		// one lit for the local player (drops[0] for white, drops[1] for black) is in the lower
		// half, where getStackDestination looks for a bear-off drop.
		int i2 = (getState().getMyColor() == Color.BLACK ) ? bW : (newBoardHeight + dCubeSize) / 2 + bW;
		RelativeLayout.LayoutParams dArrowParams = new RelativeLayout.LayoutParams(newBarWidth 
				- bW * 2, (newBoardHeight - dCubeSize - bW * 4) / 2);
		dArrowParams.topMargin = i2;
		dArrowParams.leftMargin = i1;
		drops[0] = new ImageView(getContext());
		drops[0].setLayoutParams(dArrowParams);
		drops[0].setScaleType(ImageView.ScaleType.FIT_XY);
		//bottom		
		i1 = isMyHomeLeft ? bW : newBoardWidth + bW;
		i2 = (getState().getMyColor() == Color.BLACK ) ? (newBoardHeight + dCubeSize) / 2 + bW : bW;
		dArrowParams = new RelativeLayout.LayoutParams(newBarWidth 
				- bW * 2, (newBoardHeight - dCubeSize - bW * 4) / 2);
		dArrowParams.topMargin = i2;
		dArrowParams.leftMargin = i1;
		drops[1] = new ImageView(getContext());	
		drops[1].setLayoutParams(dArrowParams);
		drops[1].setScaleType(ImageView.ScaleType.FIT_XY);
		addView(drops[1]);
		addView(drops[0]);
		// Bringing the highlights to the front keeps them above the point images added before
		// them.
		bringChildToFront(drops[0]);
		bringChildToFront(drops[1]);
		
		//init bar highlight
		//top
		i1 = isMyHomeLeft ? newBarWidth + partWidth : partWidth + bW;
		// Bar highlights cover the two-border gap between the halves. The local player's one
		// (index 0 for white, 1 for black) is in the upper half, which matches the bar drop zone
		// in getStackDestination.
		i2 = (getState().getMyColor() == Color.BLACK ) ? (newBoardHeight + dCubeSize) / 2 + bW : bW;
		dArrowParams = new RelativeLayout.LayoutParams(bW * 2,
				(newBoardHeight - dCubeSize - bW * 4) / 2);
		dArrowParams.topMargin = i2;
		dArrowParams.leftMargin = i1;
		barHightlight[0] = new ImageView(getContext());	
		barHightlight[0].setLayoutParams(dArrowParams);
		barHightlight[0].setScaleType(ImageView.ScaleType.FIT_XY);
		//bottom
		i1 = isMyHomeLeft ? newBarWidth + partWidth : partWidth + bW;
		i2 = (getState().getMyColor() == Color.BLACK ) ? bW : (newBoardHeight + dCubeSize) / 2 + bW;
		dArrowParams = new RelativeLayout.LayoutParams(bW * 2,
				(newBoardHeight - dCubeSize - bW * 4) / 2);
		dArrowParams.topMargin = i2;
		dArrowParams.leftMargin = i1;
		barHightlight[1] = new ImageView(getContext());
		barHightlight[1].setLayoutParams(dArrowParams);
		barHightlight[1].setScaleType(ImageView.ScaleType.FIT_XY);
		addView(barHightlight[1]);
		addView(barHightlight[0]);
		bringChildToFront(barHightlight[0]);
		bringChildToFront(barHightlight[1]);
	}
	
	/**
	 * Adds the point labels with the same row and column layout as the point images, showing the
	 * player's own numbering. For example, with home on the right and white playing, the bottom
	 * row reads 12 down to 1 from left to right.
	 */
	private void initDigits(Context context)
	{
		int digitSize = (isLarge) ? 16 : 11; 
		
		//init dual digits
		for (int i = 13; i <= arrows.length; i++){
			TextView tv = new TextView(context);
			RelativeLayout.LayoutParams dDigit;
			int i1 = -4;
			int i2 = 0;
			if (isMyHomeLeft)
			{
				i1 = newBarWidth + Math.round(((float)  (i - 1)) % 12 * (float)  partWidth / 6);
				i2 = newBoardHeight - bW;
				if (i > 18){
					i1 += bW * 2;
				}
				// With home on the left, the bottom row is labelled 37 - i, so loop value 13 shows
				// 24 in the first column.
				tv.setText(Integer.toString(37 - i));
			}
			else
			{
				
				if (getState().getMyColor() == Color.WHITE){
					i1 = bW + Math.round(((float)  (i - 1)) % 12 * (float)  partWidth / 6);
					// Top-row labels get a small negative margin so they sit over the outer
					// border; bottom-row labels start at the inner edge of the bottom border.
					i2 = isLarge ? -2 : -4;
					if (i > 18){
						i1 += bW * 2;
					}
					tv.setText(Integer.toString(i));
				}
				else{
					i1 = bW + Math.round(((float)  (i - 1)) % 12 * (float)  partWidth / 6);
					i2 = newBoardHeight - bW;
					if (i > 18){
						i1 += bW * 2;
					}
					tv.setText(Integer.toString(i));
				}
			}
			dDigit= new RelativeLayout.LayoutParams(arrowWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
			dDigit.leftMargin = i1;
			dDigit.topMargin = i2;
			tv.setLayoutParams(dDigit);
			tv.setTextColor(0xfff2da28);
			tv.setTextSize(digitSize);
			// Gravity value 1 centres the text horizontally within the arrow-wide label.
			tv.setGravity(1);
			tv.setTextAppearance(getContext(), R.style.boldText);
			this.addView(tv);
			// The array slot follows the loop counter, not the label text; with home on the left,
			// digits[12] shows 24.
			digits[i - 1] = tv;
		}
		
		for (int i = 1; i <= 12; i++){			
			TextView tv = new TextView(context);
			RelativeLayout.LayoutParams dDigit;
			int i1 = 0;
			int i2 = 0;
			if (isMyHomeLeft)
			{
				i1 = newBarWidth + Math.round(((float) (i-1)) * partWidth / 6);
				i2 = isLarge ? -2 : -4;
				if (i > 6){
					i1 += bW * 2;
				}
				tv.setText(Integer.toString(i));
			}					
			else
			{
				if (getState().getMyColor() == Color.WHITE){
					i1 = bW + Math.round(((float)  (i-1)) % 12 * (float) partWidth / 6);
					i2 = boardHeight - bW;
					if (i > 6){
						i1 += bW * 2;
					}
					tv.setText(Integer.toString(13 - i));
				}
				else{
					i1 = bW + Math.round(((float) (i-1)) * partWidth / 6);
					i2 = isLarge ? -2 : -4;
					if (i > 6){
						i1 += bW * 2;
					}
					tv.setText(Integer.toString(13 - i));
				}
			}				
			dDigit= new RelativeLayout.LayoutParams(arrowWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
			dDigit.leftMargin = i1;
			dDigit.topMargin = i2;		
			tv.setLayoutParams(dDigit);
			tv.setTextColor(0xfff2da28);
			tv.setGravity(1);
			tv.setTextAppearance(getContext(), R.style.boldText);
			tv.setTextSize(digitSize);
			
			this.addView(tv);
			digits[i - 1] = tv;
		}
	}
	
	//init of background, layout is here
	private void initBackground(Context context){
		RelativeLayout.LayoutParams backgroundLayout;
		
		// Every size used by the other init steps comes from here, so it must run before them and
		// after viewWidth and viewHeight have been read.
		calcBoardMetrics();

		//init board main part
		backgroundBoard = new ImageView(context);
		backgroundBoard.setBackgroundColor(0x0fff0000);
		backgroundLayout = new RelativeLayout.LayoutParams(newBoardWidth, newBoardHeight);
		//init bar
		backgroundBar = new ImageView(context);
    	backgroundBar.setBackgroundColor(0x0fff0000);
    	RelativeLayout.LayoutParams backgroundBarLayout = new RelativeLayout.LayoutParams(newBarWidth, newBarHeight);    	  	    	
        
    	// Home left puts the bar column at x 0 and shifts the board part right by the bar column's
    	// width; otherwise the bar column follows the board part. The drawables also differ by
    	// side and by isLarge.
    	if (isMyHomeLeft)
    	{   	
    		backgroundBarLayout.leftMargin = 0;
    		backgroundBarLayout.topMargin = 0;          	    
            backgroundLayout.leftMargin = newBarWidth;
            backgroundLayout.topMargin = 0;        	    		       
            if (isLarge){
            	backgroundBoard.setBackgroundResource(R.drawable.board_left_large);
        		backgroundBar.setBackgroundResource(R.drawable.bar_left_large);
            }
            else
            {
            	backgroundBoard.setBackgroundResource(R.drawable.board_left);
        		backgroundBar.setBackgroundResource(R.drawable.bar_left);
            }
    	}    	
    	else
    	{
    		backgroundLayout.leftMargin = 0;
    		backgroundLayout.topMargin = 0;          	    
            backgroundBarLayout.leftMargin = newBoardWidth;
            backgroundBarLayout.topMargin = 0;
            if (isLarge){
            	backgroundBoard.setBackgroundResource(R.drawable.board_right_large);
        		backgroundBar.setBackgroundResource(R.drawable.bar_right_large);
            }
            else
            {
            	backgroundBoard.setBackgroundResource(R.drawable.board_right);
        		backgroundBar.setBackgroundResource(R.drawable.bar_right);
            }            
    	}
    	addView(backgroundBoard, backgroundLayout);
    	addView(backgroundBar, backgroundBarLayout);	   
	}
	
	/**
	 * Stores the display density in the static field, so every GameBoard shares the last value
	 * read.
	 */
	private void calcScreenMetrics(Context context){
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		density = metrics.density;
	}
	
	/**
	 * Recomputes the large-board test from the whole display instead of the view size, with the
	 * same formula as calcBoardMetrics, so the result can differ from the isLarge field. Example:
	 * 1920 by 1080 pixels at density 2 gives margin 192, which is not above 240, so space is 240.
	 * The board width is min(1404, 1680) = 1404, which is above 1200, so it returns true.
	 */
	public static boolean isLarge(){
		
		WindowManager wm = (WindowManager)BackgammonApplication.getInstance().getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		int viewWidth = metrics.widthPixels;
		int viewHeight = metrics.heightPixels;
		float density = metrics.density;
		
		float margin = Math.round(viewWidth * 0.1);
		int space = 0;
		// When the tenth-of-width margin exceeds 120 dp, space is that tenth multiplied by density
		// as well; otherwise space is fixed at 120 dp.
		if (margin > 120 * density){
			space = (int) Math.round(viewWidth * 0.1 * density);
		}
		else
		{
			space = (int) (120 * density);
		}
		
		int boardWidth = Math.min((int) Math.round(viewHeight * 1.3), viewWidth - space);
		if (boardWidth > 600 * density){
			return true;
		}
		return false;
	}
	
	private Dice getDice(){
		return getState().getDice();
	}

	/**
	 * Derives every layout size from the view size and the density. Example: a 1000 by 600 view at
	 * density 1.5 gives space 180 and boardWidth min(780, 820) = 780, which is not large. It also
	 * gives bW 19, checkerSize 52, partWidth 316, newBarWidth 90, newBoardWidth 690, arrowHeight
	 * 232 and arrowWidth 52.
	 */
	private void calcBoardMetrics(){
		
		float margin = Math.round(viewWidth * 0.1);
		int space = 0;
		if (margin > 120 * density){
			space = (int) Math.round(viewWidth * 0.1 * density);
		}
		else
		{
			space = (int) (120 * density);
		}
		
		boardWidth = Math.min((int) Math.round(viewHeight * 1.3), viewWidth - space);
		boardHeight = viewHeight;
		
		// isLarge is static and is set again here on every measurement, so a rebuild at a smaller
		// size goes back to the small layout.
		isLarge = boardWidth > 600 * density;
				
		this.bW = (isLarge) ? ((int) (Math.floor(borderLarge * density))) : ((int)(Math.floor(borderSmall * density))); 
		diceSize = (int) (this.diceSizeEtalon * density * ((isLarge) ? 1 : 0.75));		
		dCubeSize = (int) (this.dCubeSizeEtalon * density);
		// Five borders, two six-point halves and one checker-wide strip make up the width, so each
		// half is about six checkers wide and the bar column is one checker plus two borders.
		checkerSize = (boardWidth - bW * 5) / 13;
		barWidth = checkerSize;
		newBoardHeight = boardHeight;
		newBarHeight = boardHeight;
		partWidth = (boardWidth - bW * 5 - checkerSize) / 2; 
		newBarWidth = (checkerSize + bW * 2);
		newBoardWidth = boardWidth - newBarWidth;
		// keep the board part an even width
		if (newBoardWidth % 2 == 1){
			newBoardWidth += 1;
			newBarWidth -= 1;
		}
		
		arrowHeight = (boardHeight - dCubeSize - bW * 4) / 2  - 10;
		arrowWidth = partWidth / 6;
		// Pixels of partWidth not covered by six whole point widths: 316 - 6 * 52 = 4 in the
		// example above.
		scrapPixels = (partWidth - (arrowWidth * 6));
		// The left and top limits add the view's own offset in its parent; the right and bottom
		// limits do not.
		borderLeftFrom = getLeft() + bW;
		borderLeftTo = newBoardWidth + newBarWidth - bW;
		borderTopFrom = getTop() + bW;
		borderTopTo = newBoardHeight - bW;	
	}
	
	/*-----------[Interface methods]-----------------*/
	@Override
	public void onPositionReset() {
		// Re-applies the current state so every checker view is dealt out again from the model;
		// nothing happens before a state has been set.
		if (state != null){
			setState(state);
		}		
	}
	
	/**
	 * Moves the top view of the source stack to the destination stack and animates it from where
	 * it was drawn. The destination's next slot is asked for before the view is added, so it is
	 * the slot the view will take. If the touch code already queued that point in skipAnimation,
	 * the entry is removed and no second animation runs. A missing stack throws
	 * IllegalStateException.
	 */
	@Override
	public void onMove(Checker checker, int from, int to) {
		CheckerViewStack cvsFrom = null;
		CheckerViewStack cvsTo = null;
		
		for (CheckerViewStack cvs : this.checkerViewStacks){
			if (cvs.getPosition() == from)
				cvsFrom = cvs;
			if (cvs.getPosition() == to)
				cvsTo = cvs;
		}
		
		if ((cvsFrom == null) || (cvsTo == null))
			throw new IllegalStateException("can't find from/to checker positions stack");
			
		// The last element is the top of the stack; it is removed and the source stack is redrawn
		// without it.
		CheckerView cv = cvsFrom.stack.get(cvsFrom.stack.size() - 1);
		cvsFrom.stack.remove(cvsFrom.stack.size() - 1);
		cvsFrom.draw();
		int toY = cvsTo.drawToNext(null);
		int toX = cvsTo.getLeft();
		int fromY = cv.getTop();
		int fromX = cv.getLeft();
		// Brought to the front so it passes over other checkers while it animates.
		bringChildToFront(cv.getImageView());
		cvsTo.stack.offer(cv);
		cv.setStack(cvsTo);
		CheckerView.Point finishAnimationPoint = new CheckerView.Point(toX, toY);
		if (! cv.skipAnimation.contains(finishAnimationPoint))
			cv.moveWithAnimation(new CheckerView.Point(fromX, fromY), finishAnimationPoint);
		else
			cv.skipAnimation.remove(finishAnimationPoint);
	}	
	
	/**
	 * Recolours the dice only when the client is connected and has a table; otherwise the dice
	 * keep their look. Consumed values come first, then the sorted available ones, and the first
	 * two are shown, larger first. Two entries mean a plain roll, more mean a double, and fewer
	 * grey the dice out. Lit dice take the colour of the side whose turn it is.
	 */
	private void refreshDice(Dice dice) {
		if (diceView == null)
			return;
		
		if (tcpClient != null) {
			if (tcpClient.isConnected()) {
				if (tcpClient.getDataProvider().getMyTable() != null) {
					com.syvavex.base.game.model.Color touchedPetraColor =
							tcpClient.getDataProvider().getMyTable().getGameState().getCurrentTurn();
					
					List<Integer> consumedMoves = dice.getConsumedMoves();
					List<Integer> availableMoves = dice.getAvailableMoves();
					List<Integer> moves = new ArrayList<>();
					Collections.sort(availableMoves);
					for (Integer integer : consumedMoves) {
						moves.add(Integer.valueOf(integer));
					}
					for (Integer integer : availableMoves) {
						moves.add(Integer.valueOf(integer));
					}
					
					if (moves.size() < 2) {
						diceView.grayOut();
						return;
					}
					
					// Example: a roll of 2 and 5 with the 5 played gives moves [5, 2], so the dice
					// show 5 and 2.
					int first = moves.get(0);
					int second = moves.get(1);
					
					if (second > first) {
				    	first = second;
				    	second = moves.get(0);
					}
					
					diceView.setPoints(first, second);
					
					// In a plain roll each die stands for one move. With one move left, die 1
					// stays lit if diceView.first equals the remaining value, else die 2 does, and
					// the other die is disabled.
					if (moves.size() == 2){
						if (availableMoves.size() == 0){
							diceView.setColor(DiceView.DieColor.DISABLED, 1);
							diceView.setColor(DiceView.DieColor.DISABLED, 2);
						}
						else if (availableMoves.size() == 1){
							if (touchedPetraColor == Color.WHITE) {
								if (diceView.first == availableMoves.get(0)){
									diceView.setColor(DiceView.DieColor.DISABLED, 2);
									diceView.setColor(DiceView.DieColor.WHITE, 1);
								}
								else{
									diceView.setColor(DiceView.DieColor.DISABLED, 1);
									diceView.setColor(DiceView.DieColor.WHITE, 2);
								}
							}
							else {
								if (diceView.first == availableMoves.get(0)){
									diceView.setColor(DiceView.DieColor.DISABLED, 2);
									diceView.setColor(DiceView.DieColor.BLACK, 1);
								}
								else{
									diceView.setColor(DiceView.DieColor.DISABLED, 1);
									diceView.setColor(DiceView.DieColor.BLACK, 2);
								}
							}
						}
						else {
							if (touchedPetraColor == Color.WHITE){
								diceView.setColor(DiceView.DieColor.WHITE, 1);
								diceView.setColor(DiceView.DieColor.WHITE, 2);
							}
							else {
								diceView.setColor(DiceView.DieColor.BLACK, 1);
								diceView.setColor(DiceView.DieColor.BLACK, 2);
							}
						}
					}
					else {
						// In a double each die stands for two of the four moves, and die 1 greys
						// first, then die 2. Example: a double 3 with one move played leaves three
						// moves available, so die 1 is half lit and die 2 is fully lit.
						if (availableMoves.size() == 0){
							diceView.setColor(DiceView.DieColor.DISABLED, 1);
							diceView.setColor(DiceView.DieColor.DISABLED, 2);
						}
						else if (availableMoves.size() == 1){
							if (touchedPetraColor == Color.WHITE) {
								diceView.setColor(DiceView.DieColor.DISABLED, 1);
								diceView.setColor(DiceView.DieColor.DISABLED_HALF_WHITE, 2);
							}
							else {
								diceView.setColor(DiceView.DieColor.DISABLED, 1);
								diceView.setColor(DiceView.DieColor.DISABLED_HALF_BLACK, 2);
							}
						}							
						else if (availableMoves.size() == 2){
							if (touchedPetraColor == Color.WHITE) {
								diceView.setColor(DiceView.DieColor.DISABLED, 1);
								diceView.setColor(DiceView.DieColor.WHITE, 2);
							}
							else {
								diceView.setColor(DiceView.DieColor.DISABLED, 1);
								diceView.setColor(DiceView.DieColor.BLACK, 2);
							}
						}
						else if (availableMoves.size() == 3){
							if (touchedPetraColor == Color.WHITE) {
								diceView.setColor(DiceView.DieColor.DISABLED_HALF_WHITE, 1);
								diceView.setColor(DiceView.DieColor.WHITE, 2);
							}
							else {
								diceView.setColor(DiceView.DieColor.DISABLED_HALF_BLACK, 1);
								diceView.setColor(DiceView.DieColor.BLACK, 2);
							}
						}
						else{
							if (touchedPetraColor == Color.WHITE)
							{
								diceView.setColor(DiceView.DieColor.WHITE, 1);
								diceView.setColor(DiceView.DieColor.WHITE, 2);
							}
							else {
								diceView.setColor(DiceView.DieColor.BLACK, 1);
								diceView.setColor(DiceView.DieColor.BLACK, 2);
							}
						}
					}
				}
			}
		}
	}
	
	int getBoardWidth(){
		return boardWidth;
	}
	
	/**
	 * Centres the cube in the bar column and vertically on the board. On large boards dCubeSize is
	 * first scaled by 1.5 in place, and the layout is 4 pixels narrower and 8 pixels shorter than
	 * that size. Small boards sit 2 pixels lower.
	 */
	RelativeLayout.LayoutParams getDoubleCubeLayout(){
		RelativeLayout.LayoutParams dCubeLayout;
		if (isLarge){
			dCubeSize *= 1.5;
			dCubeLayout = new RelativeLayout.LayoutParams(dCubeSize - 4, dCubeSize - 8);
		}
		else{
			dCubeLayout = new RelativeLayout.LayoutParams(dCubeSize, dCubeSize);
		}		
		if (isMyHomeLeft){
			dCubeLayout.leftMargin = (newBarWidth - dCubeSize) / 2;
		}
		else{
			dCubeLayout.leftMargin = newBoardWidth + (newBarWidth - dCubeSize) / 2; 
		}
		
		dCubeLayout.topMargin = isLarge ? (newBoardHeight - dCubeSize) / 2 : (newBoardHeight - dCubeSize) / 2 + 2;
		
		return dCubeLayout;
	}
	
	/**
	 * Places the status line right of the dice container, plus one and a half borders and 3 dp,
	 * and offsets it by the bar column when home is left. It is 66 dp high and vertically centred,
	 * and its width is newBoardWidth minus that left edge minus 3 dp. Needs initDice to have run.
	 */
	RelativeLayout.LayoutParams getStatusLineLayout(){		
		int paddingWidth = 3;
		int left = isMyHomeLeft 
				? diceView.getContainerWidth() + Math.round(1.5f * bW) + DIPConvertor.dptopx(3) + newBarWidth
				: diceView.getContainerWidth() + Math.round(1.5f * bW) + DIPConvertor.dptopx(3);				
		int height = DIPConvertor.dptopx(66);  
		int width = newBoardWidth - left - DIPConvertor.dptopx(paddingWidth);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		int top = (boardHeight - height) / 2;
		params.leftMargin = left;
		params.topMargin = top;
		return params;
	}
	
	/*-----------[Model interaction]-----------------*/
	void clear(){
		// Without a board, refreshState returns at once until setState runs again.
		board = null;
	}
	
	GameState getState(){
		return state;
	}
	
	/**
	 * Binds the state and its board. Checker views are redistributed only after init has created
	 * the stacks. The dice are refreshed in either case, which does nothing before initDice.
	 */
	void setState(GameState state){
		board = state.getBoard();
		this.state = state;
		if (checkerViewStacks.size() > 0)
		{
			refreshState();
		}
		refreshDice(getDice());
	}
	
	/**
	 * Gathers every checker view by colour and empties all stacks. Then, for positions 0 to 27, it
	 * fills the matching stack from the model's checkers at that position, in order, and redraws
	 * it. Every model position needs a view stack, and the 28 stacks cover 0 to 27. Does nothing
	 * without a state or a board.
	 */
	void refreshState(){
		if (state == null || board == null)
			return;
		refreshDice(getDice());
		CheckerViewStack cvsTo = null;
		Queue<CheckerView> whiteCheckers = new LinkedList<CheckerView>();
		Queue<CheckerView> blackCheckers = new LinkedList<CheckerView>();
		for (CheckerViewStack cvs : checkerViewStacks){
			for (CheckerView cv : cvs.stack){
				if (cv.getColor() == Color.WHITE)				
					whiteCheckers.offer(cv);
				else
					blackCheckers.offer(cv);
			}
			cvs.stack.clear();
		}
		
		for (int i = 0; i <= 27; i++){		
			for (CheckerViewStack cv : checkerViewStacks){
				// The inner scan leaves cvsTo null unless it breaks on a match.
				if (i == cv.getPosition()){
					cvsTo = cv;
					break;
				}
				cvsTo = null;
			}
			for (Checker ch : board.getStack(i).getCheckers()){
				CheckerView cv;
				if (ch.getColor() == Color.WHITE){
					cv = whiteCheckers.poll();
					cv.setStack(cvsTo);
				}
				else{
					cv = blackCheckers.poll();
					cv.setStack(cvsTo);
				}
				cvsTo.stack.add(cv);
			}
			cvsTo.draw();
		}		
	}
	
	/**
	 * Throws away every child view and stack and runs init again, which rereads the view size. The
	 * new checker views all start on point 1, so setState or refreshState is needed afterwards to
	 * place them.
	 */
	void rebuild(){
		backgroundBar = null;
		backgroundBoard = null;
		for (int i = 0; i < arrows.length; i++){
			arrows[i] = null;
		}
		for (int i = 0; i < digits.length; i++){
			digits[i] = null;
		}
		drops[0] = null;
		drops[1] = null;
		barHightlight[0] = null;
		barHightlight[1] = null;
		diceView = null;
		// Clears drag offsets first so no checker view keeps a StaticAnimation.
		for (CheckerViewStack cvs : this.checkerViewStacks) {
			for (CheckerView checkerView : cvs.stack) {
				if (checkerView.getImageView().getAnimation() instanceof StaticAnimation)
					checkerView.getImageView().clearAnimation();
			}
		}
		this.removeAllViews();
		this.checkerViewStacks.clear();
		init(this.getContext());
	}
	
	public OnDiceClickListener getOnDiceClickListener() {
		return onDiceClickListener;
	}

	public void setOnDiceClickListener(OnDiceClickListener onDiceClickListener) {
		this.onDiceClickListener = onDiceClickListener;
	}

	/*-------------------[LISTENERS]--------------------*/
	OnDiceListener diceListener = new OnDiceListener() {
		
		// Refreshes the dice, then runs the fade animation. While it plays, changeDicePoint shows
		// random faces every 150 ms and taps on the dice are disabled. At its end the random faces
		// stop and the real dice are shown again.
		@Override
		public void onDiceRolled() {
			refreshDice(getDice());
			Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_animation);
			animation.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					handler.postDelayed(changeDicePoint, 150);
					diceView.setEnabled(false);
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					handler.removeCallbacks(changeDicePoint);
					refreshDice(getDice());
					diceView.setEnabled(true);
				}
			});
			if (diceView != null)
				diceView.startAnimation(animation);
		}
		
		@Override
		public void onTurnConsumed(int turn) {
			refreshDice(getDice());
		}
		
		@Override
		public void onTurnUndo(int turn) {
			refreshDice(getDice());
		}
	};
	
	/**
	 * Created while the view is constructed, so it posts to that thread's looper.
	 */
	final Handler handler = new Handler();			
	/**
	 * Shows two random faces from 1 to 5 and reposts itself every 150 ms until onAnimationEnd
	 * removes it.
	 */
	final Runnable changeDicePoint = new Runnable() {
		Random random = new Random();
		
		@Override
		public void run() {
			diceView.setPoints(random.nextInt(5) + 1, random.nextInt(5) + 1);

			
			handler.postDelayed(this, 150);
		}
	};
	
	/**
	 * A colour plus a source and a destination point.
	 */
	class UserMove{
		
		UserMove(Color color, int from, int to){
			this.color = color;
			this.to = to;
			this.from = from;
		}
		
		int to;
		int from;
		Color color;
		
		/**
		 * The text is R for black or W for white, then the source, a bar character and the
		 * distance; a black move from 5 to 9 gives R5|4.
		 */
		@Override
		public String toString(){
			StringBuilder sb = new StringBuilder();
			int bar = 0;
			if (this.color == Color.BLACK){
				sb.append("R");
			}
			else{
				sb.append("W");
			}
			if ((this.from == 27) && (this.color == Color.WHITE)){
				bar = 2;
			}
			else if ((this.from == 26) && (this.color == Color.BLACK)){
				bar = 26;
			}
			sb.append(this.from).append("|").append(Math.abs(to - from - bar));
			return sb.toString();
		}
		
		public int getDiceNumber(){
			int bar = 0;
			if ((this.from == 27) && (this.color == Color.WHITE)){
				bar = 2;
			}
			else if ((this.from == 26) && (this.color == Color.BLACK)){
				bar = 26;
			}
			return Math.abs(to - from - bar);
		}
		
		@Override
		public int hashCode(){
			return 11 + to * 7 + from * 17;
		}
		
		/**
		 * Two moves are equal when colour and distance match, whatever their points.
		 */
		@Override
		public boolean equals(Object object){
			if ((object == null) || (!(object instanceof UserMove)))
				return false;
			UserMove um = (UserMove) object;
			return((um.color == this.color) && (um.getDiceNumber() == this.getDiceNumber()));
		}
	}
	
	/**
	 * Keeps one drag's state across events. ACTION_DOWN sets the checker, the offsets, a
	 * CheckerPosition snapshot and the available distances, and the later ACTION_MOVE and
	 * ACTION_UP read them.
	 */
	OnTouchListener touchListener = new OnTouchListener() {
		
		// Checker being dragged; null when the last ACTION_DOWN hit nothing usable.
		CheckerView currentCheckerView = null;
		
		int x, y;
		
		// Pointer position at ACTION_DOWN, used for the tap test and for the drag offset.
		int clickX, clickY;
		
		// The drag animation; it is non-null only while a drag is live, which gates ACTION_MOVE.
		StaticAnimation currentCheckerOffset = null;
		// Pointer offset from the checker's top-left, with half a checker added to the vertical
		// offset.
		private int offsetX;
		private int offsetY;
		// Extra shift subtracted from the animation offset: none sideways and one checker upward.
		private int offsetX2;
		private int offsetY2;
		// Top-left of the dragged checker in board pixels; the drop tests use its centre, currentX
		// or currentY plus half a checker.
		private int currentX;
		private int currentY;
		// Distances the touched checker can move, taken from CheckerPosition at ACTION_DOWN.
		private List<Integer> moves;
		// Pixel radius for picking a checker and for snapping to a point.
		final int TAB_ZONE = 100;
		
		RelativeLayout.LayoutParams params;
		private CheckerPosition cp;
		
		// Ends the drag animation. Without rollback the image is pinned at its dragged place, half
		// a checker above currentY, so any following animation starts there. With rollback the
		// stack is redrawn. Point colours and highlights are reset in both cases.
		private void stopDrag(boolean rollback){
			if (currentCheckerView != null){
				currentCheckerView.getImageView().clearAnimation();
				currentCheckerOffset = null;
				if (!rollback){
					params.leftMargin = currentX;
					params.topMargin = currentY - checkerSize / 2;
					currentCheckerView.getImageView().setLayoutParams(params);					
				}
				else
				{
					currentCheckerView.getStack().draw();
				}
			}
			resetArrowColor();
		}
		
		long clickStart;
		
		// Handles a tap. With distances available it plays one die: the larger of two unequal ones
		// if it is still available, unless the stack at changeSourcePoint for the smaller one
		// holds a single opposing checker. It targets the home stack when the move reaches or
		// passes home. With no distances, it undoes the last move if that move ended on this point
		// and undo is allowed. Returns true when it issued a move or an undo.
		private boolean singleClick(){
			List<Move> history = getState().getMovesHistory().getMoves();
			if (this.moves.size() > 0){
				int diceIndicator = this.moves.get(0);
				List<Integer> diceHistory = getState().getDice().getAvailableMoves();
				if ((!this.cp.wasDouble()) && (this.moves.size() >= 2) && (this.moves.get(0) < this.moves.get(1)) && (diceHistory.contains(this.moves.get(1)))){
					diceIndicator = this.moves.get(1);
					Color currentColor = this.currentCheckerView.getColor();
					int destPosition = this.cp.changeSourcePoint(this.currentCheckerView.getStack().getPosition(), this.moves.get(0), this.cp.getCurrentPosition());
					CheckerViewStack cvsCurrent = getCheckerViewStack(destPosition);								
					if ((cvsCurrent != null) && (cvsCurrent.stack != null) && (cvsCurrent.stack.size() == 1)){
						if (cvsCurrent.stack.getFirst().getColor() != currentColor){
							diceIndicator = this.moves.get(0);
						}
					}
				}
				if (this.currentCheckerView.getColor() == Color.WHITE){
					// Bar 27 counts as point 25 for white, so with die 3 the target is 27 - 3 - 2
					// = 22; a result of 0 or less goes to home stack 0.
					int bar = (this.currentCheckerView.getStack().getPosition() == 27) ? -2 : 0;
					if (this.currentCheckerView.getStack().getPosition() - diceIndicator <= 0){
						CheckerViewStack cvsTo = getCheckerViewStack(0);
						sendMove(this.currentCheckerView.getStack().getPosition(), diceIndicator, cvsTo, true, false);
					}
					else{
						CheckerViewStack cvsTo = getCheckerViewStack(this.currentCheckerView.getStack().getPosition() - diceIndicator + bar);
						sendMove(this.currentCheckerView.getStack().getPosition(), diceIndicator, cvsTo, true, false);
					}
				}						
				else{
					// Bar 26 counts as point 0 for black, so with die 4 the target is 26 + 4 - 26
					// = 4; a result of 25 or more goes to home stack 25.
					int bar = (this.currentCheckerView.getStack().getPosition() == 26) ? -26 : 0;
					if (this.currentCheckerView.getStack().getPosition() + diceIndicator + bar >= 25){
						CheckerViewStack cvsTo = getCheckerViewStack(25);
						sendMove(this.currentCheckerView.getStack().getPosition(), diceIndicator, cvsTo, true, false);
					}
					else{
						CheckerViewStack cvsTo = getCheckerViewStack(this.currentCheckerView.getStack().getPosition() + diceIndicator + bar);
						sendMove(this.currentCheckerView.getStack().getPosition(), diceIndicator, cvsTo, true, false);
					}
				}
				return true;
			}
			else{
				if (history.size() > 0){
					Move lastMove = history.get(history.size() - 1);
					if ((getState().canUndo()) && (lastMove.to == this.currentCheckerView.getStack().getPosition())){
						CheckerViewStack cvsTo = getCheckerViewStack(lastMove.from);
						// An undo is sent as the last move's dice indication negated, back to its
						// source, keeping its offBar flag.
						sendMove(lastMove.to, lastMove.diceIndication * -1, cvsTo, true, lastMove.offBar);
						return true;
					}					
				}
			}
			return false;
		}
		
		// Distances of every move in the history, collected at ACTION_DOWN and cleared after each
		// drop.
		private List<Integer> undos = new ArrayList<Integer>();
		// Die picked by getStackDestination for the current drop and read by dropFinish; it keeps
		// its previous value when getStackDestination sets none.
		private int diceIndication = -1;
		
		// Turns a drop into moves. After getStackDestination picks a stack, it tries, in order, an
		// undo of the last move, a bear-off, and a normal move of one or several dice. If none
		// applies, or the drop hits no stack, the checker animates back to its stack.
		private void dropFinish(){
			Dice dice = getDice();						
			boolean refresh = false;
			CheckerViewStack cvsDest;
			cvsDest = getStackDestination();
			List<Integer> bufferMoves = new ArrayList<Integer>();
			if (cvsDest != null)
			{				
				int diff = Math.abs(cvsDest.getPosition() - this.currentCheckerView.getStack().getPosition());				
				// bar corrects distances that involve a bar stack, 2 for 27 and 26 for 26, so
				// abs(bar - diff) is the die used. Example: white from 27 to 22 gives diff 5 and
				// distance 3; black from 26 to 3 gives diff 23 and distance 3.
				int bar = 0;
				if (this.currentCheckerView.getStack().getPosition() == 27 || cvsDest.getPosition() == 27)
				{
					bar = 2;
				}
				else if (this.currentCheckerView.getStack().getPosition() == 26 || cvsDest.getPosition() == 26)
				{
					bar = 26;
				}
				int homePosition = (this.currentCheckerView.getColor() == Color.WHITE) ? 0 : 25;
				// Direction factor: 1 for white and for black moves to or from stack 26, -1 for
				// other black moves. A normal move must land at source minus factor times diff,
				// and an undo at source plus factor times diff.
				int courseBlack = ((this.currentCheckerView.getColor() == Color.BLACK) && (this.currentCheckerView.getStack().getPosition() == 26) 
						|| (cvsDest.getPosition() == 26)) ? 1 : -1;						
				int color = (this.currentCheckerView.getColor() == Color.WHITE) ? 1 : courseBlack;
				List<Move> history = getState().getMovesHistory().getMoves();								
				// Undo case: the drop lands back on the last move's source. Example: after white
				// moved 13 to 8, dropping that checker on 13 gives 8 + 5 = 13, so the last dice
				// indication is sent negated.
				if ((history.size() > 0) && (history.get(history.size() - 1).from == this.currentCheckerView.getStack().getPosition() - color * -1 * diff) && (undos.contains(diff)) && (this.currentCheckerView.getStack().getPosition() - color * -1  * diff == cvsDest.getPosition())){					
					if (getState().canUndo()){
						sendMove(this.currentCheckerView.getStack().getPosition(), history.get(history.size() - 1).diceIndication * -1, cvsDest, true, history.get(history.size() - 1).offBar);	
						refresh = true;
					}
				}
				else if (cp.isHomeComplete(null) && (this.currentCheckerView.getStack().getPosition() != homePosition) && (cvsDest.getPosition() == homePosition) && (dice.getAvailableMoves().size() > 0) && (cp.isAvailableMove(this.currentCheckerView.getStack().getPosition(), diceIndication, cp.getCurrentPosition()))
						&& ((Math.abs(-1 * diff + bar) <= dice.getAvailableMoves().get(0)) || ((dice.getAvailableMoves().size() == 2) && (Math.abs(-1 * diff + bar) <= dice.getAvailableMoves().get(1)))))
				{
					// The bear-off case applies when home is complete, the checker is not already
					// home, it was dropped on its home stack, and the distance is within one of
					// the first two available dice. The test below decides whether the move is
					// sent.
					if (this.currentCheckerView.getColor() == Color.WHITE){
						int firstMovePosition = cp.getFirstHomeCompletePoint(Color.WHITE);
						refresh =  (this.currentCheckerView.getStack().getPosition() >= firstMovePosition) || (diff <= this.currentCheckerView.getStack().getPosition());
					}
					else{
						int firstMovePosition = cp.getFirstHomeCompletePoint(Color.BLACK);
						refresh =  (this.currentCheckerView.getStack().getPosition() <= firstMovePosition) || (diff <= 25 - this.currentCheckerView.getStack().getPosition());
					}
					if (refresh){					
						sendMove(this.currentCheckerView.getStack().getPosition(), diceIndication, cvsDest, true, false);						
					}
				}				
				else if (this.moves.contains(Math.abs(-1 * diff + bar))																	
						&& (this.currentCheckerView.getStack().getPosition() + color * -1 * diff == cvsDest.getPosition())
						&& ((cvsDest.stack.peek() == null) || (cvsDest.stack.peek().getColor() == this.currentCheckerView.getColor()) || (cvsDest.stack.size() == 1)))
				{																		
					// The normal-move case applies when the distance is one the checker has and
					// the direction matches. The destination must also be empty, have a first
					// checker of the mover's colour, or hold a single checker.
					List<Integer> dices = dice.getAvailableMoves();									

					//multi move
					if (!dices.contains(Math.abs(diff - bar))){						
						// The distance is no single die, so it is played as several. The checker
						// first animates straight to the final point, which is queued in
						// skipAnimation so the model's last onMove does not animate it again.
						// Available dice are summed in order until they equal the distance: with 2
						// and 5 available, a distance of 7 gives [2, 5].
						additionalAnimaton(this.currentCheckerView, cvsDest);
						int sumMoves = 0;
						for (int i = 0; (sumMoves != Math.abs(diff - bar)) && (i < dice.getAvailableMoves().size()); i++){
							sumMoves += dice.getAvailableMoves().get(i);
							bufferMoves.add(dice.getAvailableMoves().get(i));
						}
						//the distance can't be made up of the available dice: move the checker back
						if (sumMoves != Math.abs(diff - bar)){
							this.currentCheckerView.moveWithAnimation(new CheckerView.Point(currentX, currentY), new CheckerView.Point(this.currentCheckerView.getLeft(), this.currentCheckerView.getTop()));
							return;
						}
						int tempPosition = this.currentCheckerView.getStack().getPosition();
						int[] currentPosition = new CheckerPosition(getState()).getCurrentPosition();
						// When the first die fails checkOffbarPosition and the second passes, the
						// order stays first then second only if the point after the first die
						// holds one opposing checker; otherwise it is reversed.
						if ((bufferMoves.size() == 2) && (!cp.checkOffbarPosition(tempPosition, bufferMoves.get(0), currentPosition)) && (cp.checkOffbarPosition(tempPosition, bufferMoves.get(1), currentPosition))){
							int one = bufferMoves.get(0);
							int two = bufferMoves.get(1);
							bufferMoves.clear();
							CheckerViewStack stack = getCheckerViewStack(this.currentCheckerView.getColor() == Color.BLACK ? tempPosition - bar + one : Math.abs(tempPosition - bar - one));
							if ((stack != null) && (stack.stack != null) && (stack.stack.size() == 1) && (stack.stack.getFirst().getColor() != this.currentCheckerView.getColor())){
								bufferMoves.add(one);
								bufferMoves.add(two);
							}
							else
							{
								bufferMoves.add(two);
								bufferMoves.add(one);
							}
						}
						int i = 0;
						// Plays each die of the combination that is legal from the current
						// intermediate point, then rescans from the start. The loop ends once no
						// buffered die is legal, and then the remaining dice are left unplayed.
						while((bufferMoves.size() > 0) && (i < bufferMoves.size())){				
							int tmpCource = bufferMoves.get(i);
							CheckerViewStack stack = (this.currentCheckerView.getColor() == Color.BLACK ? getCheckerViewStack(tempPosition - bar + tmpCource) : getCheckerViewStack(Math.abs(tempPosition - bar - tmpCource)));
							if (cp.isAvailableMove(tempPosition, tmpCource, currentPosition)){
								bufferMoves.remove(i);
								if (bufferMoves.size() > 0)
								{
									// Each intermediate point is queued in skipAnimation so the
									// checker shows no separate stop there.
									int destP = (Color.BLACK == this.currentCheckerView.getColor()) ? tempPosition + tmpCource : tempPosition - color * tmpCource;
									for (CheckerViewStack cvs : GameBoard.this.checkerViewStacks)
									{
										if (cvs.getPosition() == destP - bar)
										{
											//no separate animation for the intermediate point
											CheckerView.Point skipLastStep = getFinihAimationPoint(cvs, this.currentCheckerView.getColor());
											this.currentCheckerView.skipAnimation.add(skipLastStep);
											break;
										}
									}
								}
								// The local position snapshot is advanced so the next die is
								// tested from the new point; each step is sent without its own
								// animation.
								currentPosition = cp.makeMove(tempPosition, tmpCource, currentPosition);
								sendMove(tempPosition, tmpCource, stack, false, false);
								// Example: white from bar 27 with die 3 goes to 27 - 3 - 2 = 22,
								// and black from 26 with die 3 goes to 26 + 3 - 26 = 3. bar is
								// then zeroed because later steps start on a point.
								tempPosition += (Color.BLACK == this.currentCheckerView.getColor() ? tmpCource : -color * tmpCource) - bar;
								bar = 0;
								i = 0;
							}
							else{
								i++;
							}
						}
					}
					else{
						sendMove(this.currentCheckerView.getStack().getPosition(), diceIndication, cvsDest, true, false);
					}
					refresh = true;
				}
			}
			
			if (!refresh){
				this.currentCheckerView.moveWithAnimation(new CheckerView.Point(currentX, currentY), new CheckerView.Point(this.currentCheckerView.getLeft(), this.currentCheckerView.getTop()));
			}
		}
		
		// Counts a negative dice indication as an undo, marks a hit when the destination's first
		// checker is the opponent's, and optionally animates. The move is sent only with a
		// connected client and a table: it goes out with the table id and the mover's elapsed
		// clock time, and the same text is applied to the local state. Returns whether that
		// happened.
		private boolean sendMove(int startMove, int diceIndication, CheckerViewStack cvsTo, boolean aniambtion, boolean offBar){
			if (diceIndication < 0)							
				getState().increaseUndos();
			boolean barOff = (cvsTo.stack.peek() != null) && (cvsTo.stack.peek().getColor() != this.currentCheckerView.getColor()) ? true : offBar;
			if (aniambtion){
				additionalAnimaton(this.currentCheckerView, cvsTo);
			}
			if (tcpClient != null) {
				if (tcpClient.isConnected()) {
					if (tcpClient.getDataProvider().getMyTable() != null)
					{
						Move move = new Move(this.currentCheckerView.getColor(), startMove, cvsTo.getPosition(), barOff, diceIndication);
						SendMessageHelper.Companion.getInstance(tcpClient).sendMove(move.toString(), tcpClient.getDataProvider().getMyTable().getTid(), state.getClock().getElapsedTime(this.currentCheckerView.getColor()));
						state.onMoveRecieved(tcpClient.getDataProvider().getCurrentPlayer(), move.toString(), false);
						return true;
					}
				}
			}
			return false;
		}
		
		// Animates from the drag position to the destination's next slot and queues that slot in
		// skipAnimation, so onMove for this move skips its own animation.
		private void additionalAnimaton(CheckerView cv, CheckerViewStack cvsTo) {
			CheckerView.Point startAnimationPoint = new CheckerView.Point(currentX, currentY);
			CheckerView.Point finishAnimationPoint = getFinihAimationPoint(cvsTo, cv.getColor());
			cv.setPoint(startAnimationPoint);
			// then move it with skip animation to finish point
			cv.skipAnimation.add(finishAnimationPoint);
			cv.moveWithAnimation(startAnimationPoint, finishAnimationPoint);
		}
		
		// The x is the stack's left edge, and the y is the next slot drawToNext gives for that
		// colour.
		private CheckerView.Point getFinihAimationPoint(CheckerViewStack cvsTo, Color color) {
			return new CheckerView.Point(cvsTo.getLeft(), cvsTo.drawToNext(color));
		}
		
		// Finds the stack a drop targets and sets diceIndication on the way. It first tests the
		// upper half of the bar gap (26 for black, 27 for white). It then tests the lower part of
		// the bar column as home (25 for black, 0 for white). Last, it looks for the nearest point
		// image among the points the available distances lead to, plus the last move's source.
		private CheckerViewStack getStackDestination()
		{
			Dice dice = getDice();
			CheckerViewStack cvsDest = null;
			int bar = 0;
			if (this.currentCheckerView.getStack().getPosition() == 27)
			{
				bar = 2;
			}
			else if (this.currentCheckerView.getStack().getPosition() == 26)
			{
				bar = 26;
			}
			
			if (getState().getMyColor() == Color.BLACK)
			{
				// Bar zone: the checker's centre lies within the two-border gap between the halves
				// and above (newBarHeight - 2 bW - dCubeSize) / 2.
				if (isMyHomeLeft && (currentX + checkerSize / 2 > partWidth + newBarWidth) 
						&& (currentX + checkerSize / 2 < partWidth + bW * 2 + newBarWidth)
						&& (currentY + checkerSize / 2 < (newBarHeight - bW * 2 - dCubeSize) / 2))
				{
					cvsDest = getCheckerViewStack(26);
				}
				else if (!isMyHomeLeft &&  (currentX + checkerSize / 2 > partWidth + bW) 
						&& (currentX + checkerSize / 2 < partWidth + bW * 3)
						&& (currentY + checkerSize / 2 < (newBarHeight - bW * 2 - dCubeSize) / 2))
				{
					cvsDest = getCheckerViewStack(26);
				}
			}
			else if (getState().getMyColor() == Color.WHITE)
			{
				if ((currentX + checkerSize / 2 > partWidth + bW) &&
						(currentX + checkerSize / 2 < partWidth + bW * 3) && 
						(currentY + checkerSize / 2 < (newBarHeight - bW * 2 - dCubeSize) / 2))
				{
					cvsDest = getCheckerViewStack(27);
				}
			}
			if (cvsDest != null)
			{								
				if (dice.getAvailableMoves().contains(Math.abs(cvsDest.getPosition() - this.currentCheckerView.getStack().getPosition() - bar)))
				{
					diceIndication = Math.abs(cvsDest.getPosition() - this.currentCheckerView.getStack().getPosition() - bar);
				}
			}
			// Home zone: the centre lies in the bar column and below (newBarHeight - 2 bW +
			// dCubeSize) / 2, where the local player's drop highlight sits.
			if (cvsDest == null)
			{
				if ((getState().getMyColor() == Color.BLACK) && 
						((!isMyHomeLeft && (currentX + checkerSize / 2 > newBoardWidth) && (currentY + checkerSize / 2 > (newBarHeight - bW * 2 + dCubeSize) / 2)) ||
						(isMyHomeLeft && (currentX + checkerSize / 2 < newBarWidth) && (currentY + checkerSize / 2 > (newBarHeight - bW * 2 + dCubeSize) / 2))))
				{
					cvsDest = getCheckerViewStack(25);
				}
				
				else if ((getState().getMyColor() == Color.WHITE) && 
						(currentX + checkerSize / 2 > newBoardWidth) && 
						(currentY + checkerSize / 2 > (newBarHeight - bW * 2 + dCubeSize) / 2)) 
				{
					cvsDest = getCheckerViewStack(0);
				}
				if (cvsDest != null)
				{
					// Die for a bear-off: the exact distance if available, else the first value
					// when more than two remain, the larger of two, the only one, or 0 when none
					// remain.
					if (dice.getAvailableMoves().contains((Math.abs(cvsDest.getPosition() - this.currentCheckerView.getStack().getPosition()))))
					{
						diceIndication = Math.abs(cvsDest.getPosition() - this.currentCheckerView.getStack().getPosition());
					}
					else if (dice.getAvailableMoves().size() > 2)
					{
						diceIndication = dice.getAvailableMoves().get(0); 
					}
					else if (dice.getAvailableMoves().size() == 2)
					{
						diceIndication = Math.max(dice.getAvailableMoves().get(0), dice.getAvailableMoves().get(1));
					}
					else if (dice.getAvailableMoves().size() == 1)
					{
						diceIndication = dice.getAvailableMoves().get(0);
					}
					else
					{
						diceIndication = 0;
					}
				}
			}
			if (cvsDest == null)
			{
				// Nearest-point search: a drop inside a candidate point's rectangle wins at once;
				// otherwise the closest candidate within reach is kept.
				int courtPoint = -1;									
				int minDist = TAB_ZONE + 1;
				List<Integer> dArrowsToCheck = new ArrayList<Integer>();
				int tempPosition = this.currentCheckerView.getStack().getPosition();
				int[] currentPosition = cp.getCurrentPosition();
				
				// Candidate points come from changeSourcePoint for each distance, and the last
				// move's source is added so a drop there can undo.
				for (Integer i : moves) {
					dArrowsToCheck.add(cp.changeSourcePoint(tempPosition, i, currentPosition));
				}
				List<Move> history = getState().getMovesHistory().getMoves();
				
				if (history.size() > 0){
					dArrowsToCheck.add(history.get(history.size() - 1).from);					
				}
				
				boolean oneClick = false;
				loop:
					for (Integer ii : dArrowsToCheck){
						if (oneClick) {
							break;
						}
						// Only the point image whose position equals the candidate is examined.
						for (Arrow arrow : getArrows()){
							// The lateral distance is to the nearer side edge of the point image,
							// and the vertical distance is to its nearer end.
							int lageral_distance = Math.min(Math.abs(currentX + checkerSize / 2 - arrow.getLeft()), 
									Math.abs(currentX + checkerSize / 2 - arrow.getLeft() - arrow.getWidth()));
							int vertical_distance = Math.min(Math.abs(currentY + checkerSize / 2 - arrow.getTop()), 
									Math.abs(currentY + checkerSize / 2 - arrow.getTop() - arrow.getHeight()));
							if (ii == arrow.getPosition()){
								if ((currentY + checkerSize / 2 > arrow.getTop()) && (currentY + checkerSize / 2 < arrow.getTop() + arrow.getHeight()) 
										&& (lageral_distance < TAB_ZONE) && (currentX + checkerSize / 2 > arrow.getLeft()) 
										&& (currentX + checkerSize / 2 < arrow.getLeft() + arrow.getWidth()))
								{									
									courtPoint = ii;
									oneClick = true;
									break loop;
								}
								else if (((currentY + checkerSize / 2 > arrow.getTop()) && (currentY + checkerSize / 2 < arrow.getTop() + arrow.getHeight()) 
										&& (lageral_distance < TAB_ZONE))
										|| (Math.sqrt(lageral_distance * lageral_distance + vertical_distance * vertical_distance) < minDist))
								{
									// A candidate is kept if the centre lies within the point's
									// height and within TAB_ZONE sideways, or if its edge distance
									// beats the best so far.
									minDist = (int) Math.sqrt(lageral_distance * lageral_distance + vertical_distance * vertical_distance);
									courtPoint = ii;
								}
							}
						}
					}
				// The chosen point sets diceIndication only when its distance, corrected by bar,
				// equals an available die.
				if (courtPoint != -1){
					for (Integer ii : dice.getAvailableMoves())
					{
						if (ii == Math.abs(this.currentCheckerView.getStack().getPosition() - courtPoint - bar))
						{
							diceIndication = ii;
						}
					}
					cvsDest = getCheckerViewStack(courtPoint);					
				}				
			}
			return cvsDest;
		}
		
		// Consumes every event. When the state allows no move, any drag is rolled back and nothing
		// else happens.
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (!getState().canMove()) {
				stopDrag(true);
				return true;
			}
			switch(event.getAction())
			{
				// A cancel is finished like a drop.
				case MotionEvent.ACTION_CANCEL:
				{
					stopDrag(false);
					if (currentCheckerView != null)
					dropFinish();
					undos.clear();
				}
				break;
				case MotionEvent.ACTION_UP:
				{
					// A tap lasts at most 400 ms, travels at most one checker size, and counts
					// only with the single-click preference on. If singleClick issues nothing, the
					// tap falls back to dropFinish, and any longer gesture always goes to
					// dropFinish.
					long clickDuration = System.currentTimeMillis() - clickStart;
					int distanceMove = (int) Math.sqrt((event.getX() - clickX) * (event.getX() - clickX) + (event.getY() - clickY) * (event.getY() - clickY));
					boolean singleClick = SettingPreferences.Companion.getInstance().getSingleClickMove();
					stopDrag(false);
					boolean doMove = false;
					if ((currentCheckerView != null)&& ((singleClick && (clickDuration <= 400) && (distanceMove <= checkerSize)) ? !singleClick() : !doMove)) {
						dropFinish();
					}
					undos.clear();
				}
					break;
				case MotionEvent.ACTION_DOWN:
					// Clears drag offsets left on any checker before a new drag starts.
					for (CheckerViewStack cvs : checkerViewStacks) {
						for (CheckerView cv : cvs.stack) {
							if (cv.getImageView().getAnimation() instanceof StaticAnimation){
								cv.getImageView().clearAnimation();
							}
						}
					}
					params = new RelativeLayout.LayoutParams(checkerSize, checkerSize);
					x = (int) event.getX();
					y = (int) event.getY();
					CheckerView checkerViewTouch = getTouchedCheckerView(x, y);
					currentCheckerView = checkerViewTouch;
					// Touches that hit no checker, or hit one that is still animating, start no
					// drag.
					if ((currentCheckerView == null) || currentCheckerView.isAnimating()) {
						currentCheckerView = null;
						return true;
					}
					offsetX = x - currentCheckerView.getLeft();
					// The image is drawn one checker above where the finger moved it, and currentY
					// lies halfway between, which is the value the drop tests use.
					offsetY = y - currentCheckerView.getTop() + checkerSize / 2;
					offsetX2 = 0;
					offsetY2 = checkerSize;
					currentX = currentCheckerView.getLeft();
					currentY = currentCheckerView.getTop();
					clickX = (int) event.getX();
					clickY = (int) event.getY();
					clickStart = System.currentTimeMillis();
					// Snapshot of the position used for the whole drag; the available distances
					// come from it.
					cp = new CheckerPosition(getState());
					moves = cp.checkerAvailableMoves(currentCheckerView.getStack().getPosition());
					boolean isUndo = false;
					List<Move> history = getState().getMovesHistory().getMoves();
					
					// The checker's point is an undo source when the last move ended there.
					if ((history.size() > 0) && (history.get(history.size() - 1).to == currentCheckerView.getStack().getPosition())){
						isUndo = true;
					}			
					
					// A drag starts only with a distance to play or an allowed undo from this
					// point.
					if ((moves.size() == 0) && (!isUndo || (isUndo && (!getState().canUndo())))) {
						currentCheckerView = null;
						return true;
					}
					currentCheckerOffset = new StaticAnimation();
					currentCheckerView.getImageView().startAnimation(currentCheckerOffset);
					bringChildToFront(currentCheckerView.getImageView());					
					
					for (Move move : history) {
						int diff = Math.abs(move.to - move.from);								
						undos.add(diff);						
					}
					
					// Signed distance for undo highlighting: negated for most moves, and diff - 26
					// for a black move from bar 26. Examples: white 13 to 8 gives -5, which
					// highlights point 13; black 26 to 3 gives -3, which lights the bar highlight
					// instead of a point.
					List<Integer> am = new ArrayList<Integer>();
					if (history.size() > 0) {
						int diff = Math.abs(history.get(history.size() - 1).to - history.get(history.size() - 1).from);
						if ((getState().getMyColor() == Color.BLACK) && (history.get(history.size() - 1).from == 26)) {
							diff -= 26;
						}
						else{
							diff *= -1;
						}
						am.add(diff);
					}
					
					//move
					highlightArrows(currentCheckerView.getStack().getPosition(), moves, ArrowColor.MOVE);
					highlightDrop(currentCheckerView.getStack().getPosition(), moves);
					
					//undo
					if (isUndo){
						highlightBar(currentCheckerView.getStack().getPosition(), am);
						highlightArrows(currentCheckerView.getStack().getPosition(), am, ArrowColor.UNDO);
					}					
					
					break;
				case MotionEvent.ACTION_MOVE:
					// Clamps the dragged top-left to the border limits and to zero, then moves the
					// image by the pointer's travel from the click point, minus one checker
					// upward.
					if (currentCheckerOffset != null) {
						x = (int) event.getX();
						y = (int) event.getY();
						if (x - offsetX < borderLeftFrom) {
							x = borderLeftFrom + offsetX;
						}
						if (x - offsetX > borderLeftTo - checkerSize) {
							x = borderLeftTo - checkerSize + offsetX;
						}
						if (y - offsetY < borderTopFrom) {
							y = borderTopFrom + offsetY;
						}
						if (y - offsetY > borderTopTo - checkerSize) {
							y = borderTopTo - checkerSize + offsetY;
						}
						if (x - offsetX < 0) {
							x = offsetX;
						}
						if (y - offsetY < 0) {
							y = offsetY;
						}
						currentX = x - offsetX;
						currentY = y - offsetY;
						currentCheckerOffset.setOffsetX(x - clickX - offsetX2);
						currentCheckerOffset.setOffsetY(y - clickY - offsetY2);
					}
					break;
			}			
			return true;
		}
		
		// Picks the checker whose centre is nearest the touch within TAB_ZONE. A checker of the
		// colour that owns its bar stack (white on 27, black on 26) is moved to the end of its
		// stack and returned. Otherwise the stack's last checker is returned if it has the local
		// player's colour and lies less than 100 pixels from the touched one; else the result is
		// null.
		private CheckerView getTouchedCheckerView(int x, int y) {
			int minDist = TAB_ZONE + 1;
			
			CheckerView courtCheckerView = null;
			for (CheckerViewStack cvs : checkerViewStacks) {
				for (CheckerView checkerView : cvs.stack) {
					int dist = (int) Math.sqrt((checkerView.getLeft() + checkerSize / 2 - x) * (checkerView.getLeft() + checkerSize / 2 - x) 	+ 
							(checkerView.getTop() + checkerSize / 2 - y) * (checkerView.getTop() + checkerSize / 2 - y));
							if ((dist < TAB_ZONE) && (dist < minDist)){
								minDist = dist;
								courtCheckerView = checkerView;
							}
				}
			}
			if (courtCheckerView == null)
				return null;
			if (((courtCheckerView.getStack().getPosition() == 27) && (courtCheckerView.getColor() == Color.WHITE)) || ((courtCheckerView.getStack().getPosition() == 26) && (courtCheckerView.getColor() == Color.BLACK))){
				CheckerViewStack stack = courtCheckerView.getStack();
				// Rebuilding the list leaves the touched checker last, which is the one onMove
				// removes.
				LinkedList<CheckerView> tempCheckers = new LinkedList<CheckerView>();
				for (CheckerView cv : stack.stack){
					if (cv != courtCheckerView)
						tempCheckers.add(cv);
				}
				stack.stack.clear();
				for (CheckerView cv : tempCheckers){
					stack.stack.offer(cv);
				}
				stack.stack.offer(courtCheckerView);
				return courtCheckerView;
			}
			else{
				CheckerView topCheckerView = courtCheckerView.getStack().stack.get(courtCheckerView.getStack().stack.size() - 1);
				if ((getState().getMyColor() == topCheckerView.getColor()) && (Math.pow(topCheckerView.getLeft() - courtCheckerView.getLeft(), 2) + Math.pow(topCheckerView.getTop()- courtCheckerView.getTop(), 2) < 10000))
				{
					return topCheckerView;
				}
				else{
					return null;
				}
			}	
			
		}
	};
	
    private OnDiceClickListener onDiceClickListener;

	@Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

    }

    /**
     * Callback for taps on the dice.
     */
    interface OnDiceClickListener {
        void onDiceClicked();
    }

	/**
	 * Image of one point, 1 to 24. invercion is true for points drawn in the top row, which get
	 * the up-facing drawables. It follows the same row split as the checker stacks, with black on
	 * the right-hand layout flipping it.
	 */
	private class Arrow extends ImageView{
		
		private int position;
		private ArrowColor color;
		private boolean invercion;
		
		public Arrow(Context context, int position, ArrowColor color)
		{
			super(context, null);
			this.position = position;
			this.color = color;
			if (isMyHomeLeft)
			{
				invercion = (position >=1) && (position<=12) ? true : false;
			}
			else
			{
				invercion = (position >=1) && (position<=12) ? false : true;
			}
			
			if ((!isMyHomeLeft) && (getState().getMyColor() == Color.BLACK)){
				invercion = !invercion;
			}
			setColor(color);
		}
		
		public boolean isInverce(){
			return invercion;
		}			
		
		public int getPosition(){
			return position;
		}
		
		public ArrowColor getColor(){
			return color;			
		}
		
		/**
		 * Picks the drawable from the colour, the orientation and isLarge; isLarge must already be
		 * set by calcBoardMetrics.
		 */
		public void setColor(ArrowColor color)
		{
			this.color= color;
			switch(color)
			{
				case NORMAL_LIGHT:
					if (!invercion)
					{
						if (isLarge)
						{
							this.setImageResource(R.drawable.normal_light_down_large);
						}
						else
						{
							this.setImageResource(R.drawable.normal_light_down);
						}
					}
					else
					{
						if (isLarge)
						{
							this.setImageResource(R.drawable.normal_light_up_large);
						}
						else
						{
							this.setImageResource(R.drawable.normal_light_up);
						}
					}	
					break;
				case NORMAL_DARK:
					if (!invercion)
					{
						if (isLarge)
						{
							this.setImageResource(R.drawable.normal_dark_down_large);
						}
						else
						{
							this.setImageResource(R.drawable.normal_dark_down);
						}
					}
					else
					{
						if (isLarge)
						{
							this.setImageResource(R.drawable.normal_dark_up_large);
						}
						else
						{
							this.setImageResource(R.drawable.normal_dark_up);
						}
					}	
					break;
				case MOVE:
					if (!invercion)
					{
						if (isLarge)
						{
							this.setImageResource(R.drawable.move_down_large);
						}
						else
						{
							this.setImageResource(R.drawable.move_down);
						}
					}
					else
					{
						if (isLarge)
						{
							this.setImageResource(R.drawable.move_up_large);
						}
						else
						{
							this.setImageResource(R.drawable.move_up);
						}
					}	
					break;
				case UNDO:
					if (!invercion)
					{
						if (isLarge)
						{
							this.setImageResource(R.drawable.undo_down_large);
						}
						else
						{
							this.setImageResource(R.drawable.undo_down);
						}
					}
					else
					{
						if (isLarge)
						{
							this.setImageResource(R.drawable.undo_up_large);
						}
						else
						{
							this.setImageResource(R.drawable.undo_up);
						}
					}	
					break;
			}			
		}
		
		
	}
	
	/**
	 * Enum for colors to highlight arrows
	 *
	 */
	private enum ArrowColor{
		/**
		 * Light and dark alternate by array index; MOVE marks points a dragged checker can reach,
		 * and UNDO marks the point an undo returns to.
		 */
		NORMAL_LIGHT(0),
		NORMAL_DARK(1),
		MOVE(3),
		UNDO(2);
		
		public int value;
		
		ArrowColor(int value)
		{
			this.value = value;
		}
	}
	
	/**
	 * resets all arrows to their regular states and clears the bar and drop highlights
	 */
	private List<Arrow> getArrows(){
		// A fixed-size list view over the arrows array.
		return Arrays.asList(arrows);
	}
	
	/**
	 * Restores the alternating point colours and clears all four highlights; needs init to have
	 * created them.
	 */
	void resetArrowColor(){
		for (int i = 0; i < arrows.length; i++){
			if (i % 2 == 0){
				arrows[i].setColor(ArrowColor.NORMAL_LIGHT);
			}
			else
			{
				arrows[i].setColor(ArrowColor.NORMAL_DARK);
			}
		}
			barHightlight[0].setImageBitmap(null);
			barHightlight[1].setImageBitmap(null);
			drops[0].setImageBitmap(null);
			drops[1].setImageBitmap(null);
	}
	
	/**
	 * Highlight arrows
	 * @param position source point
	 * @param history move distances to highlight
	 * @param color highlight color
	 */
	
	void highlightArrows(int position, List<Integer> history, ArrowColor color){
		// Each distance names a point: white subtracts it, black adds it, and the index is that
		// point minus one. Bar 27 counts as 25 and bar 26 as 0, so white entering with 3 lights
		// index 21, point 22. Indices outside 0 to 23, such as those for bearing off, are skipped.
		for (int ii : history){			
			if (getState().getMyColor() == Color.WHITE){
				if (position == 27){
					position = 25;
				}
				
				int courtPoint = position - ii - 1;
				if ((courtPoint >= 0) && (courtPoint < 24)) {
					arrows[courtPoint].setColor(color);
				}
			}
			else{
				if (position == 26)
					position = 0;
				int courtPoint = position + ii - 1;
				if ((courtPoint < 24) && (courtPoint >= 0)) {
					arrows[courtPoint].setColor(color);
				}
			}
		}
		
	}
	
	void highlightBar(int position, List<Integer> history)
	{
		// Lights the local player's bar highlight when a signed distance leads back to the bar, 27
		// for white or 0 for black, as with the undo distances from ACTION_DOWN.
		for (int ii : history)
		{
			if (getState().getMyColor() == Color.WHITE)
			{
				int courtPoint = position - ii;
				if (courtPoint == 27)
				{				    
				    barHightlight[0].setImageResource(R.drawable.bar);
				}
			}
			else
			{
				int courtPoint = position + ii;
				if (courtPoint == 0)
				{
				    barHightlight[1].setImageResource(R.drawable.bar);
				}
			}
		}
	}
	
	void highlightDrop(int position, List<Integer> history)
	{
		// Lights the local player's drop when a distance reaches or passes home and both
		// isHomeComplete and isAvailableMove hold for it.
		CheckerPosition cp = new CheckerPosition(getState());
		for (int ii : history)
		{
			if (getState().getMyColor() == Color.WHITE)
			{
				int courtPoint = position - ii;
				if ((courtPoint <= 0) && (cp.isHomeComplete(null)) && (cp.isAvailableMove(position, ii, null)))
				{				    
				    drops[0].setImageResource(R.drawable.drop_down);
				}
			}
			else
			{
				int courtPoint = position + ii;
				if ((courtPoint >= 25) && (cp.isHomeComplete(null)) && (cp.isAvailableMove(position, ii, null)))
				{
				    drops[1].setImageResource(R.drawable.drop_down);
				}
			}
		}
	}
	
	/**
	 * Returns the checker view stack at the given position, or null if there is none.
	 */
	CheckerViewStack getCheckerViewStack(int position)
	{
		// Linear scan over the 28 stacks; returns null for a position with no stack.
		for (CheckerViewStack cvs : checkerViewStacks)
		{
			if (cvs.getPosition() == position)
			{
				return cvs;
			}
		}
		return null;
	}
}
