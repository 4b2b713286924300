/*
 * Runs the backgammon table screen. It binds the current table and its game state, both taken from
 * the data provider, to the board, dice, doubling cube, clocks, stat panels, move history and mini
 * chat, and it sends button, menu and dialog actions to the server through the send-message
 * helper. onResume finds the table, registers this activity and its views as listeners on the
 * table, game state, board and dice, and builds the board geometry on the first global layout
 * pass. onPause removes those same listeners, so the two lists must stay matched. Table and
 * game-state callbacks then refresh button visibility, pip counts and the connection indicator,
 * while the "more" panel slides between top margin 0 and minus the screen height.
 */
package com.zenberel.backgammon.game;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.SoundEngine;
import com.syvavex.base.ads.AdManager;
import com.syvavex.base.chat.MiniChatView_old;
import com.syvavex.base.data.network.PlayCommand;
import com.syvavex.base.data.network.TCPClient;
import com.syvavex.base.data.network.TableOpMode;
import com.syvavex.base.domain.helpers.SendMessageHelper;
import com.syvavex.base.game.BaseGameActivity;
import com.syvavex.base.game.ClockView;
import com.syvavex.base.game.ReconnectionView;
import com.syvavex.base.game.StatusLine;
import com.syvavex.base.game.model.Color;
import com.syvavex.base.game.model.OnGameStateChangedListener;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.mainhall.setting.PreferencesActivity;
import com.syvavex.base.misc.DataProvider;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.InviteType;
import com.syvavex.base.model.Player;
import com.syvavex.base.model.TableOptions;
import com.syvavex.base.utils.Sharing;
import com.gccolony.backgammon.R;
import com.zenberel.backgammon.BackgammonApplication;
import com.zenberel.backgammon.game.model.Checker;
import com.zenberel.backgammon.game.model.GameState;
import com.zenberel.backgammon.game.model.Move;
import com.zenberel.backgammon.game.model.OnBoardPositionChangeListener;
import com.zenberel.backgammon.mainhall.CreateTableActivity;
import com.zenberel.utils.DIPConvertor;
import com.zenberel.utils.Log;

import java.util.List;

public class GameActivity extends BaseGameActivity implements BaseTable.OnTableChangedListener, OnGameStateChangedListener, MovesHistoryListener {

	/**
	 * Screen size in pixels, read once from the application's default display when the class
	 * loads. The more panel uses it as its full size and as its hidden offset.
	 */
	private static final int VIEW_WIDTH;
	private static final int VIEW_HEIGHT;
	static {
		WindowManager wm = (WindowManager)BackgammonApplication.getInstance().getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		VIEW_WIDTH = metrics.widthPixels;
		VIEW_HEIGHT = metrics.heightPixels;
	}

	/**
	 * Whether the more panel is meant to be open. onBackPressed checks it to close the panel
	 * before it offers to leave the table.
	 */
	private boolean moreMenuVisible;
	/**
	 * Animation that is sliding the more panel right now. It is set when the animation starts and
	 * cleared when it ends or is interrupted. While it is non-null, slideMoreMenu carries on from
	 * the panel's current animated position.
	 */
	private Animation currentAnimation;

	/**
	 * These initializers run when the activity is constructed, before onCreate, so the client,
	 * data provider and helper are ready before any view is wired.
	 */
	private TCPClient tcpClient = getConnectManager().getTcpClient();
	private DataProvider dataProvider = tcpClient.getDataProvider();
	private SendMessageHelper sendMessageHelper = SendMessageHelper.Companion.getInstance(tcpClient);

	private GameBoard gameBoard;
	private DoubleCubeView doubleCube;
	private StatusLine statusLine;
	private ClockView clockView;

	private StatView topStat;
	private StatView bottomStat;
	private TextView gameRulesView;

	// Right column
	private ViewGroup rightColumn;
	private ReconnectionView reconnectionView;
	private MiniChatView_old miniChat;
	private HistoryView historyView;
	private ProgressBar connectionProblemsIndicator;

	// InfoBar
	private ViewGroup infoBar;
	private Button inviteEveryoneButton;
	private Button joinButton;
	private Button resignButton;
	private Button abortButton;
	private TextView gameDescription;
	private Button banButton;
	private TextView ticketView;
	private TextView moreTicketView;

	private ViewGroup moreContainer;
	private ViewGroup rootElement;

	/**
	 * Ids of the bottom menu buttons. onCreateMenu adds them, onUpdateMenu hides them and
	 * onMenuItemClick dispatches them.
	 */
	public static final int MENU_EMAIL = 1;
	public static final int MENU_OPTIONS = 2;
	public static final int MENU_PREFERENCES = 3;
	public static final int MENU_HELP = 4;
	public static final int MENU_RECONNECT = 5;
	public static final int MENU_CLOSE = 6;
	public static final int MENU_SOUND = 7;
	public static final int MENU_INVITE_FRIENDS = 8;
	public static final int MENU_RESIGN = 9;

	/**
	 * Handlers for the status line buttons. onResume installs them and onPause removes them, so no
	 * click reaches a paused screen.
	 */
	private final StatusLine.OnStatusLineButtonClickListener statusLineButtonClickListener = new StatusLine.OnStatusLineClickDefaultListener() {
		@Override public void onUndoClicked() {
			Log.i("Undo button clicked");
			final List<Move> moves = getState().getMovesHistory().getMoves();
			// Undo reverses only the last move in the history. It sends the reversed move with the
			// elapsed clock time of the current turn, counts one undo, then applies the reversed
			// move locally as if the current player had sent it. An empty history does nothing.
			if (moves.size() > 0) {
				// undo one move
				final Move lastMove = moves.get(moves.size() - 1);
				sendMessageHelper.sendMove(lastMove.getReverseMove().toString(), table.getTid(), state.getClock().getElapsedTime(state.getCurrentTurn()));
				getState().increaseUndos();
				getState().onMoveRecieved(dataProvider.getCurrentPlayer(), lastMove.getReverseMove().toString(), false);
			}
		}
		@Override public void onStartClicked() {
			Log.i("Start button clicked");
			statusLine.displayMessage(R.string.VARI_PLEASE_WAIT);
			sendMessageHelper.sendPlay(PlayCommand.START, dataProvider.getCurrentPlayer().getPid(), table.getTid());
		}
		@Override public void onNewGameClicked() {
			Log.i("New game button clicked");
			statusLine.displayMessage(R.string.PLAY_WAIT_CONFIRM);
			sendMessageHelper.sendPlay(PlayCommand.RESTART, dataProvider.getCurrentPlayer().getPid(), table.getTid());
		}
		@Override public void onContinueClicked() {
			Log.i("Continue button clicked");
			statusLine.displayMessage(R.string.VARI_PLEASE_WAIT);
			// Continue is passed to the game state after the wait message is shown.
			getState().pressContinue();
		}
		@Override public void onShowClicked() {
			Log.i("Show button clicked");
			getState().showDoubleDialog();
		}

		@Override public void onInviteClicked() {
			getNavigator().startChatActivity(table.getTid(), true);
		}
	};

	/**
	 * Recomputes both pip counts after each checker move. A position reset leaves the counts as
	 * they are until the next move or turn change.
	 */
	private final OnBoardPositionChangeListener boardPositionChangeListener = new OnBoardPositionChangeListener() {
		@Override
		public void onMove(Checker checker, int from, int to) {
			updatePips();
		}

		@Override
		public void onPositionReset() {
		}
	};
	
	@Override
  protected void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
		Log.d("GameActivity.onCreate");
		
		// onCreate only looks up and wires views. Data that depends on the table is bound later in
		// onResume.
		this.rootElement = (ViewGroup)findViewById(R.id.rootElement);
		this.rightColumn = (ViewGroup)this.findViewById(R.id.rightColumn);
	
		this.statusLine = (StatusLine)findViewById(R.id.statusLine);
		this.doubleCube = new DoubleCubeView(this);
	
		
		// Right column
		this.clockView = (ClockView)findViewById(R.id.clock);
		this.topStat = (StatView)findViewById(R.id.topStat);
		this.bottomStat = (StatView)findViewById(R.id.bottomStat);
		this.gameRulesView = (TextView)findViewById(R.id.gameRulesView);
		this.reconnectionView = (ReconnectionView)findViewById(R.id.reconnectionDialog);
		this.miniChat = (MiniChatView_old)findViewById(R.id.miniChatView);
		this.connectionProblemsIndicator = (ProgressBar)findViewById(R.id.connectionProblemsIndicator);
		
		this.moreContainer = (ViewGroup)findViewById(R.id.moreContainer);
		moreContainer.setVisibility(View.VISIBLE);
		
		this.historyView = (HistoryView)this.findViewById(R.id.historyView);
		
		// InfoBar
		this.infoBar = (ViewGroup)findViewById(com.syvavex.base.R.id.infoBar);
		// Most info-bar views are found inside infoBar by the shared library's ids. The join
		// button uses this app's id, and the ban and ticket views are searched in the whole
		// activity.
		this.inviteEveryoneButton = (Button)this.infoBar.findViewById(com.syvavex.base.R.id.inviteEveryoneButton);
		this.joinButton = (Button)this.infoBar.findViewById(R.id.joinButton);
		this.resignButton = (Button)this.infoBar.findViewById(com.syvavex.base.R.id.resignButton);
		this.abortButton = (Button)this.infoBar.findViewById(com.syvavex.base.R.id.abortButton);
		this.gameDescription = (TextView)this.infoBar.findViewById(com.syvavex.base.R.id.gameDescription);
		this.banButton = (Button)this.findViewById(R.id.banButton);
		this.ticketView = (TextView)this.findViewById(R.id.ticketView);
		this.moreTicketView = (TextView)findViewById(R.id.moreTicketView);
		
		// Opaque ARGB colour for the status text.
		statusLine.setTextColor(0xfff2da28);
		statusLine.setTextSize(16);

		clockView.setBottomLineFontSize(12);

		// Keep the clock and ban button above the other right column views
		rightColumn.bringChildToFront(clockView);
		rightColumn.bringChildToFront(banButton);

		LayoutInflater inflater = LayoutInflater.from(this);
		// The board is inflated with rootElement as the parent only to get RelativeLayout params.
		// It is then added at index 0, so it is drawn beneath every other child of the root.
		this.gameBoard = (GameBoard)inflater.inflate(R.layout.game_board, rootElement, false);
		
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)gameBoard.getLayoutParams();
		layoutParams.width = ViewGroup.LayoutParams.FILL_PARENT;
		layoutParams.height = ViewGroup.LayoutParams.FILL_PARENT;
		gameBoard.setLayoutParams(layoutParams);
		
		rootElement.addView(gameBoard, 0);
		
		gameBoard.setOnDiceClickListener(new GameBoard.OnDiceClickListener() {
			@Override public void onDiceClicked() { getState().sendDice(0); }
		});

		// The cube reacts only while doubling is enabled and the phase is ACTIVATE. Confirming the
		// dialog sends PlayCommand.TAKEBACK, shows the wait message and disables the cube.
		// onTurnChanged enables it again.
		doubleCube.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// check if double is enabled
				if (!getState().getDoubleCube().isDoubleEnabled())
				{
					return;
				}
				if (getState().getPhase() != GameState.Phase.ACTIVATE)
				{
					return;
				}
				
				AlertDialog.Builder builder = new AlertDialog.Builder(GameActivity.this);
				builder.setTitle(R.string.MB_WARNING);
				builder.setMessage(com.syvavex.base.R.string.MBG_DOUBLE);
				builder.setNegativeButton(R.string.no, null);
				builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						sendMessageHelper.sendPlay(PlayCommand.TAKEBACK, dataProvider.getCurrentPlayer().getPid(), table.getTid());
						statusLine.displayMessage(R.string.PLAY_WAIT_CONFIRM);
						doubleCube.setEnabled(false);
					}
				});
				AlertDialog confirmDialog = builder.create();
				confirmDialog.show();
			}
		});
		
		
		// Treats a touch on the mini chat as a tap when the finger moves less than 10 pixels on
		// each axis and lifts within 500 ms. For example, down at (100,50) and up at (105,58)
		// after 300 ms opens the chat. It returns false, so the chat view still gets every event.
		miniChat.setOnTouchListener(new View.OnTouchListener() {
			private float startX, startY;
			private long startTime;
			
			@Override public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					startX = event.getX();
					startY = event.getY();
					startTime = System.currentTimeMillis ();
				} else if(event.getAction() == MotionEvent.ACTION_UP) {
					if (Math.abs(event.getX() - startX) < 10&&
						Math.abs(event.getY() - startY) < 10 &&
						(System.currentTimeMillis () - startTime) < 500) {
						onChatButtonClick(null);
					}
				}
				
				return false;
			}
			
		});
	}


	@Override
	protected void onResume()
	{
		super.onResume();
		Log.d("GameActivity.onResume");

		// hide the game
		rootElement.setVisibility(View.INVISIBLE);

		// Closes the more panel without animation, so each visit starts with it hidden.
		setMoreMenuVisible(false, false);

		// Without a table there is nothing to show. The screen goes to the main hall if still
		// connected, or to login if not, and skips all listener registration. onPause checks table
		// for the same case.
		table = dataProvider.getMyTable();
		if (table == null)
		{
			if (tcpClient.isConnected())
			{
				startMainHallActivity();
			}
			else
			{
				switchToLoginScreen();
			}
			return;
		}
		
		table.addOnTableChangedListener(this);
		
		// state is the base class field, and getState casts it to GameState.
		state = (GameState)table.getGameState();
		statusLine.setOnStatusLineButtonClickListener(statusLineButtonClickListener);
		statusLine.setState(state);
		clockView.setState(table, state);
		updatePips();
		doubleCube.setDataSource(getState(), getState().getDoubleCube());
		reconnectionView.setState(state);
		
		miniChat.setDataSource(table);
		
		// The top stat and top clock show the opponent, whose colour is the reverse of mine, and
		// the bottom ones show me.
		topStat.setDataSouce(getState(), getState().getMyColor().reverse());
		bottomStat.setDataSouce(getState(), getState().getMyColor());
		
		gameBoard.setState(getState());
		// Board geometry depends on the measured root, so it is built in the first global layout
		// pass. The listener removes itself, so the block runs once per resume. The root is made
		// visible in a posted runnable, after the new layout params have been applied.
		rootElement.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
   		  @Override
   		  public void onGlobalLayout() {
   		    gameBoard.rebuild();
   		    
   		    // The cube and the status line are placed using layouts that the board computes in
   		    // rebuild, so rebuild must run first.
   		    doubleCube.setLayoutParams(gameBoard.getDoubleCubeLayout());
   		    gameBoard.addView(doubleCube);
   		    
   		    statusLine.setLayoutParams(gameBoard.getStatusLineLayout());
   		    gameBoard.refreshState();
   		    gameBoard.bringChildToFront(statusLine);
	   		
   		    if (GameBoard.isLarge)
   		    	statusLine.setTextSize(27.5f);
   		    
   		    
   		    WindowManager wm = (WindowManager)GameActivity.this.getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics metrics = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(metrics);
   		    // The right column takes whatever screen width the board leaves. For example, a 1280
   		    // px screen with a 960 px board gives 320 px.
   		    final int width = metrics.widthPixels - gameBoard.getBoardWidth();
   		    ((RelativeLayout.LayoutParams)rightColumn.getLayoutParams()).width = width;
   		    
   		    // Position the reconnection dialog
   		    RelativeLayout.LayoutParams reconnectionLayout = (RelativeLayout.LayoutParams)reconnectionView.getLayoutParams();
   		    // The reconnection dialog is capped at 300x200 dp, kept 50 dp narrower and 40 dp
   		    // shorter than the board, and centred with equal margins. For example, at 2 px per dp
   		    // a 960 px board gives min(860, 600) = 600 px width and 180 px side margins.
   		    reconnectionLayout.width = Math.min(gameBoard.getBoardWidth() - DIPConvertor.dptopx(50), DIPConvertor.dptopx(300));
   		    reconnectionLayout.height = Math.min(gameBoard.getHeight() - DIPConvertor.dptopx(40), DIPConvertor.dptopx(200));
   		    reconnectionLayout.leftMargin = reconnectionLayout.rightMargin = (gameBoard.getBoardWidth() - reconnectionLayout.width) / 2;
   		    // The board's top is added, so the dialog is centred vertically on the board rather
   		    // than on the root.
   		    reconnectionLayout.topMargin = reconnectionLayout.bottomMargin = gameBoard.getTop() + (gameBoard.getHeight() - reconnectionLayout.height) / 2;
   		    
			rootElement.getViewTreeObserver().removeGlobalOnLayoutListener(this);

			rootElement.post(new Runnable() {
				@Override
				public void run() {
					rootElement.setVisibility(View.VISIBLE);
				}
			});
   		  }
		});
		// Each of these registrations is removed in onPause, which keeps one registration per
		// visible session.
		getState().getDice().addOnDiceListener(gameBoard.diceListener);
		getState().getBoard().addOnBoardPositionChangeListener(gameBoard);
		getState().getBoard().addOnBoardPositionChangeListener(boardPositionChangeListener);
		state.addOnGameStateChangedListener(this);
		
		refreshTableDescription();
		refreshGameRules();
		refreshTickets();
		refreshBanButtonVisibility();
		refreshInviteButtonVisibility();
		refreshInfoBarButtonsVisibility();
		
		rootElement.bringChildToFront(moreContainer);
		
		SoundEngine.getInstance().setGameTableVisible(true);
		
		// Watchers get no video ad and no double check. Only a participant sends
		// PLAY_CHECK_TAKEBACK on resume.
		if(!state.imWatching()) {
			AdManager.getAdMobService().showVideo(this);
		}	
		
		setHistory();
		getState().addMovesHistoryListener(this);
		if(!state.imWatching()) {
			checkDouble();
		}
	}
	
	/**
	 * Sends PLAY_CHECK_TAKEBACK for the current player at this table.
	 */
	private void checkDouble() {	
		sendMessageHelper.sendPlay(PlayCommand.PLAY_CHECK_TAKEBACK, dataProvider.getCurrentPlayer().getPid(), table.getTid());
	}
	
	/**
	 * Binds the history view to the state's moves history. onResume calls it, and so does the
	 * MovesHistoryListener registration.
	 */
	@Override
	public void setHistory() {
		historyView.setDataSource(getState().getMovesHistory());
	}

	/**
	 * CLEAR_TOP together with SINGLE_TOP returns to an existing main hall instance and removes the
	 * activities above it, rather than stacking a new one.
	 */
	private void startMainHallActivity()
	{
		Intent intent = new Intent(this, MainHallActivity.class);
       	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
       	intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
       	startActivity(intent);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Listeners were registered only if onResume found a table. An open connection indicator
		// is closed first, so the dice and status line are visible again on the next resume.
		if (table != null)
		{
			if (this.connectionProblemsIndicator.getVisibility() == View.VISIBLE)
			{
				onConnectionProblemsEnd();
			}
			
			table.removeOnTableChangedListener(this);
			getState().getBoard().removeOnBoardPositionChangeListener(this.boardPositionChangeListener);
			getState().getBoard().removeOnBoardPositionChangeListener(this.gameBoard);
			getState().getDice().removeOnDiceListener(this.gameBoard.diceListener);
			state.removeOnGameStateChangedListener(this);
			getState().removeMovesHistoryListener(this);
			SoundEngine.getInstance().setGameTableVisible(false);
			gameBoard.clear();
		}
		statusLine.setOnStatusLineButtonClickListener(null);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Log.d("GameActivity.onStop");
		// Leaving the screen with a table shows the data provider's service notification.
		if (table != null) dataProvider.showServiceNotification();
	}

	@Override
  protected void onDestroy() {
	  super.onDestroy();
	  Log.d("GameActivity.onDestroy");
  }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK)
		{
			if (table == null)
				table = dataProvider.getMyTable();
			
			TableOptions options = (TableOptions)data.getSerializableExtra("TABLE_OPTIONS");
			if (options != null)
			{
				sendMessageHelper.sendTable(table.getTid(), options);
			}
		}
	}

	@Override
	public GameState getState()
	{
		return (GameState)state;
	}
	
	@Override
	public void onBackPressed() {
		if (moreMenuVisible)
		{
			setMoreMenuVisible(false, true);
		}
		else
		{
			showExitDialog();
		}
	}
	
	/**
	 * Records the open flag before sliding, so onBackPressed reads the target state even while the
	 * animation runs.
	 */
	protected void setMoreMenuVisible(boolean visible, boolean animate)
	{
		moreMenuVisible = visible;
		slideMoreMenu(visible, animate);
	}
	
	public void onShowMoreButtonCick(View v)
	{
		setMoreMenuVisible(true, true);
	}
	
	/**
	 * A watcher sees only Join, and only when the table lets them join. A player at a full table
	 * sees Resign and Abort, both disabled when no game is in progress. A player at a table that
	 * is not full sees only Invite Everyone. The enabled flags are reset first, so a disabled
	 * state never carries over. Anyone neither watching nor playing keeps the current visibility.
	 */
	private void refreshInfoBarButtonsVisibility()
	{
		Player player = dataProvider.getCurrentPlayer();
		resignButton.setEnabled(true);
		abortButton.setEnabled(true);
		
		if (getState().imWatching())
		{
			inviteEveryoneButton.setVisibility(View.GONE);
			resignButton.setVisibility(View.GONE);
			abortButton.setVisibility(View.GONE);
			joinButton.setVisibility(table.canJoin(player) ? View.VISIBLE : View.GONE);
		}
		else if (getState().imPlaying())
		{
			if (table.isAllPlaying())
			{
				inviteEveryoneButton.setVisibility(View.GONE);
				resignButton.setVisibility(View.VISIBLE);
				abortButton.setVisibility(View.VISIBLE);
				
				if (!getState().isGameInProgress())
				{
					resignButton.setEnabled(false);
					abortButton.setEnabled(false);
				}
			}
			else
			{
				inviteEveryoneButton.setVisibility(View.VISIBLE);
				resignButton.setVisibility(View.GONE);
				abortButton.setVisibility(View.GONE);
			}
			joinButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Allows at most three invites to everyone in a burst, timed in whole seconds. A click counts
	 * only once the second has changed since the last sent invite, and the counter resets after
	 * more than 5 seconds. For example, invites at seconds 100, 101 and 102 are sent, one at 103
	 * is dropped, and one at 108 resets the count and is sent.
	 */
	public void onInviteEveryoneButtonClick(View v)
	{
		if((System.currentTimeMillis() / 1000) - inviteLastUse > 0.5)
		{
			if ((System.currentTimeMillis() / 1000) - inviteLastUse > 5.00)
				inviteUseCount = 0;
			
			if (inviteUseCount++ < 3)
			{
				inviteLastUse = System.currentTimeMillis() / 1000;			
				sendMessageHelper.sendInvite(-2, table.getTid(),InviteType.ALL);
				dataProvider.showMessage("> " + BackgammonApplication.getInstance().getString(R.string.TABLE_INVITATION_SENT),table.getTid(),0);
			}
		}
	}
	
	/**
	 * Static, so the invite throttle holds across instances of this activity. The time is stored
	 * in whole seconds.
	 */
	private static double inviteLastUse = 0;
	private static int inviteUseCount = 0;
	
	public void onJoinButtonClick(View v)
	{
		Log.d(this.getClass().getSimpleName(), "call joinTable from onJoinButtonClick"); 
		// Joins the current table in PLAY mode.
		dataProvider.joinTable(this, table.getTid(), SendMessageHelper.JoinMode.PLAY, false, null);
	}
	
	public void onResignButtonClick(View v)
	{
		GameDialogHelper helper = new GameDialogHelper();
		helper.showResignDialog(dataProvider.getCurrentPlayer(), table, this, sendMessageHelper, statusLine);
	}
	
	/**
	 * Abort asks for confirmation, then sends ABORT for the current player, shows the
	 * wait-or-keep-playing message and closes the more panel.
	 */
	public void onAbortButtonClick(View v)
	{
		final Player me = dataProvider.getCurrentPlayer();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(com.syvavex.base.R.string.PLAY_SELF_ABORT);
		builder.setNegativeButton(R.string.no, null);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				sendMessageHelper.sendPlay(PlayCommand.ABORT, me.getPid(), table.getTid());
				statusLine.displayMessage(com.syvavex.base.R.string.PLAY_WAIT_CONFIRM_OR_KEEP_PLAYING);
				setMoreMenuVisible(false, true);
			}
		});

		AlertDialog confirmDialog = builder.create();
		confirmDialog.show();
	}
	
	/**
	 * The ban targets the other seat. If seat 0 holds the current player object, seat 1 is banned;
	 * otherwise seat 0 is. Nothing is sent when that seat is empty.
	 */
	public void onBanButtonClick(View v)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.MB_WARNING);
		builder.setMessage(com.syvavex.base.R.string.PLAY_ASK_BAR);

		builder.setNegativeButton(R.string.no, null);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				
				Player playerToBan = null;
				if(table.getPlayer(0) == dataProvider.getCurrentPlayer())
					playerToBan = table.getPlayer(1);
				else
					playerToBan = table.getPlayer(0);
					
				if (playerToBan != null)
					sendMessageHelper.sendTableOp(playerToBan.getPid(), table.getTid(), TableOpMode.BAR);
			}
		});
		final AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
	
	public void onOtherButtonClick(View v) {
		showMenu();
	}

	@Override
	protected View getLayoutRootElement() {
		return rootElement;
	}

	/**
	 * Adds every menu button, and onUpdateMenu later hides those that don't apply. The sound icon
	 * follows the current music setting.
	 */
	@Override
	protected void onCreateMenu() {
		super.onCreateMenu();
		
		menu.addButton(MENU_EMAIL, com.syvavex.base.R.string.menu_email_game, R.drawable.ic_menu_send);
		menu.addButton(MENU_OPTIONS, com.syvavex.base.R.string.menu_options, com.syvavex.base.R.drawable.ic_menu_manage);
		menu.addButton(MENU_PREFERENCES, R.string.menu_preferences, R.drawable.ic_menu_preferences);
		menu.addButton(MENU_HELP, R.string.menu_help, R.drawable.ic_menu_help);
		menu.addButton(MENU_RECONNECT, R.string.menu_reconnect, com.syvavex.base.R.drawable.ic_menu_refresh);
		menu.addButton(MENU_CLOSE, com.syvavex.base.R.string.menu_close_table, com.syvavex.base.R.drawable.ic_menu_home);
		menu.addButton(MENU_INVITE_FRIENDS, com.syvavex.base.R.string.invite_facebook_friends, com.syvavex.base.R.drawable.fb_invite);
		menu.addButton(MENU_RESIGN, R.string.MB_RESIGN , com.syvavex.base.R.drawable.ic_menu_game_resign);
		boolean needSound = SoundEngine.getInstance().isMusicOn();
		menu.addButton(MENU_SOUND, com.syvavex.base.R.string.MB_SOUND, needSound ? com.syvavex.base.R.drawable.img_sound_on : com.syvavex.base.R.drawable.img_sound_off);
	}
	
	/**
	 * Email is shown only when the player's statistics exist and registration is -1. Options are
	 * shown only to a player at a table that is not yet full.
	 */
	@Override
	protected void onUpdateMenu() {
		super.onUpdateMenu();
		
		Player currPlayer = dataProvider.getCurrentPlayer();
		
		// email
		menu.setVisibility(MENU_EMAIL, currPlayer.getStatistics() != null && currPlayer.getStatistics().getRegistration() == -1);

		// options
		menu.setVisibility(MENU_OPTIONS, getState().imPlaying() && !table.isAllPlaying());
    
    	// Resign is shown under the same rule that enables the info-bar resign button: playing,
    	// full table and a game in progress.
    	menu.setVisibility(MENU_RESIGN, getState().imPlaying() && table.isAllPlaying() && getState().isGameInProgress());

	}
	
	@Override
	public void onMenuItemClick(int buttonId) {
		switch (buttonId)
		{
		case MENU_EMAIL:
			// Asks the server to email the game, then posts a sending notice to this table.
			sendMessageHelper.sendService(SendMessageHelper.ServiceType.EMAIL, dataProvider.getCurrentPlayer().getPid(), table.getTid());
			dataProvider.showMessage(getString(com.syvavex.base.R.string.MB_SENDINGMAIL), table.getTid(),0);
			break;
		
		case MENU_OPTIONS:
			Intent intent = new Intent(this, CreateTableActivity.class);
			// Opens table creation with the current options as defaults. The chosen options come
			// back in onActivityResult with request code 0.
			intent.putExtra("DEFAULT_OPTIONS", table.getOpt());
			startActivityForResult(intent, 0);
			break;
			
		case MENU_PREFERENCES:
			onPreferencesClicked(null);
			break;

		case MENU_HELP:
			Intent helpIntent = new Intent(this, BaseApplication.getInstance().getHelpActivityClass());
			helpIntent.putExtra("file:///android_asset/help/{lang}/help.html", true);
			startActivity(helpIntent);
			break;
			
		case MENU_RECONNECT :
			// Before reconnecting, the history text is saved in the application's history map
			// under the table id.
			BackgammonApplication.getBackInstance().getHistoryMap().put(getState().getTable().getTid(), this.historyView.getText().toString());
			reconnect();
			break;
			
		case MENU_CLOSE:
			showExitDialog();
			break;
			
		case MENU_SOUND :
			// Flips the music setting and shows the icon of the new state. If music was on, it is
			// now off and the off icon is shown.
			boolean needSound = SoundEngine.getInstance().isMusicOn();
			SoundEngine.getInstance().setIsMusicOn(!needSound);
			
			menu.getItemById(buttonId).setImageRes(needSound ? com.syvavex.base.R.drawable.img_sound_off : com.syvavex.base.R.drawable.img_sound_on);
			break;
		case MENU_INVITE_FRIENDS:
			Sharing.inviteFacebookFriends();	
			break;
		case MENU_RESIGN :
			onResignButtonClick(menu.getItemById(buttonId));
		default:
			super.onMenuItemClick(buttonId);
		}
	}

	public void onPreferencesClicked(View v)
	{
    this.startActivity(new Intent(this, PreferencesActivity.class));
	}
	
	/**
	 * Slides the more panel to top margin 0 when shown or -VIEW_HEIGHT when hidden. A running
	 * animation is stopped at its current translation, which is folded into topMargin, so a
	 * reversal continues from where the panel is on screen. For example, hiding from 0 on an 800
	 * px screen gives dist -800. Reversing at dy -400 sets topMargin to -400 and dist to +400.
	 */
	private void slideMoreMenu(final boolean visible, final boolean animate)
	{ 
		float dy = 0;
		int requaredTopMargin;
		float[] values = new float[9];
		final Transformation transformation = new Transformation();
		
		if (currentAnimation != null)
		{
			long curTime = AnimationUtils.currentAnimationTimeMillis();
			currentAnimation.getTransformation(curTime, transformation);
			Matrix m = transformation.getMatrix();
			m.getValues(values);
			dy = values[Matrix.MTRANS_Y];
		}
		
		RelativeLayout.LayoutParams currentLayout = (RelativeLayout.LayoutParams) moreContainer.getLayoutParams();
		if (currentAnimation != null)
		{
			// interrupt current animation
			currentLayout.topMargin += dy;
			requaredTopMargin = currentLayout.topMargin;
			// The listener is detached before cancel, so the interrupted animation cannot write
			// its own end margin over the one just set.
			currentAnimation.setAnimationListener(null);
			try
			{
				currentAnimation.cancel();
			}
			catch (Exception e) { }
			currentAnimation = null;
		}
		else
		{
			requaredTopMargin = moreContainer.getTop();
		}
		
		float newTopMargin = visible ? 0 : -VIEW_HEIGHT;
		
		final float dist = newTopMargin - requaredTopMargin;
		
        // force the view to be full size for animation
		currentLayout = (RelativeLayout.LayoutParams)moreContainer.getLayoutParams();
		currentLayout.width = VIEW_WIDTH;
		currentLayout.height = VIEW_HEIGHT;
		moreContainer.requestLayout();
     
		if (animate)
		{
			// The 300 ms translation starts at the current layout position and moves by dist.
			TranslateAnimation translateAnimation = new TranslateAnimation(0,0,0,dist);
			translateAnimation.setDuration(300);
			translateAnimation.setFillEnabled(true);
			translateAnimation.setFillBefore(true);
			
			final float requaredTopMargin2 = newTopMargin;
			translateAnimation.setAnimationListener(new Animation.AnimationListener() {
	 			@Override public void onAnimationStart(Animation animation) {
	 				currentAnimation = animation;
	 			}
	 			
	 			@Override public void onAnimationRepeat(Animation animation) {
	 			}
	 			
	 			@Override public void onAnimationEnd(Animation animation) {
	 				// Fill-after is not set, so the translation is dropped when the animation
	 				// ends. The target is written into topMargin to keep the panel where the
	 				// animation left it. Only the animation still recorded as current may commit.
	 				if (animation == currentAnimation)
	 				{
                        RelativeLayout.LayoutParams currentLayout = (RelativeLayout.LayoutParams)moreContainer.getLayoutParams();
                        currentLayout.topMargin = (int)requaredTopMargin2;
                        currentLayout.width = VIEW_WIDTH;
                        currentLayout.height = VIEW_HEIGHT;
                        moreContainer.requestLayout();
	 					currentAnimation = null;
	 				}
	 			}
	    	});	
			
			moreContainer.startAnimation(translateAnimation);
			getLayoutRootElement().invalidate();
		}
		else
		{
	        currentLayout = (RelativeLayout.LayoutParams)moreContainer.getLayoutParams();
	        // Without animation the target margin is applied at once.
	        currentLayout.topMargin = (int)newTopMargin;
	        currentLayout.width = VIEW_WIDTH;
	        currentLayout.height = VIEW_HEIGHT;
	        moreContainer.requestLayout();
		}
	}
  
  private void refreshTableDescription() {
  	gameDescription.setText(table.getMatchStringLong());
  }
  
  private void refreshGameRules() {
	  // For example, maxPoints 5 shows "5" followed by the match-points text.
	  gameRulesView.setText(Integer.toString(table.getOpt().maxPoints)+ getString(R.string._pt_match));
  }
  
  private void refreshTickets() {
	  // Tickets are hidden when cost is 0 or less. Cost 2 shows the fixed singular "1 ticket". Any
	  // other positive cost shows the table's ticket string with the plural word, on both the main
	  // and the more-panel views.
	  if(table.getOpt().cost > 0) {
		  
		  ticketView.setVisibility(View.VISIBLE);
		  moreTicketView.setVisibility(View.VISIBLE);
		  
		  if(table.getOpt().cost == 2) {
			  final String s= "1 " + getString(R.string.ticket);
			  ticketView.setText(s);
			  moreTicketView.setText(s);
		  }
		  else {
			  final String s = table.getTicketString() + " " + getString(R.string.tickets);
			  ticketView.setText(s);
			  moreTicketView.setText(s);
		  }
		  
  	}
  	else {
  		ticketView.setVisibility(View.GONE);
  		moreTicketView.setVisibility(View.GONE);
  	}
  }
  
  /**
   * The ban button is shown only to the table owner who is playing at a full table while no game
   * is in progress.
   */
  private void refreshBanButtonVisibility() {
  	Player currPlayer = dataProvider.getCurrentPlayer();
  	if (getState().imPlaying() && table.getOwner() == currPlayer.getPid() && !state.isGameInProgress() && table.isAllPlaying())
  	{
  		banButton.setVisibility(View.VISIBLE);
  	}
  	else
  	{
  		banButton.setVisibility(View.GONE);
  	}
  }
  
  /**
   * Sets the top (opponent) clock rather than a button. It is visible to watchers or at a full
   * table, and hidden while a player waits for an opponent.
   */
  private void refreshInviteButtonVisibility() {
  	if (getState().imWatching() || table.isAllPlaying())
  	{
  		clockView.setTopClockVisible(true);
  	}
  	else
  	{
  		clockView.setTopClockVisible(false);
  	}
  }
  
  /**
   * Both opponent hooks rerun the ban-button and top-clock refresh.
   */
  private void onOpponentFound() {
  	refreshBanButtonVisibility();
  	refreshInviteButtonVisibility();
  }
  
  private void onOpponentLeft() {
  	refreshBanButtonVisibility();
  	refreshInviteButtonVisibility();
  }



	private void updatePips()
	{
		// The top clock shows the opponent's pip count and the bottom clock shows mine.
		clockView.setAdditionalInfoForTopClock("Pips:"+Integer.toString(getState().getBoard().getPips(getState().getMyColor().reverse())));
		clockView.setAdditionalInfoForBottomClock("Pips:"+Integer.toString(getState().getBoard().getPips(getState().getMyColor())));
	}
  // implementation of OnTableChangedListener
  @Override
  public void onPlayersChanged() {
  	refreshTableDescription();
  	refreshInfoBarButtonsVisibility();
  	
		// A missing black or white player counts as the opponent having left.
		if (table.getBlackPlayer() == null || table.getWhitePlayer() == null)
		{
			onOpponentLeft();
		}
		else
		{
			onOpponentFound();
		}
  }

	/**
	 * New options can change the match length, description and ticket cost.
	 */
	@Override
  public void onOptionsChanged() {
		refreshGameRules();
		refreshTableDescription();
		refreshTickets();
	}
	
	// implementation of OnGameStateChangedListener
	@Override
  public void onPlayersSwap() {
  }
	
	@Override
  public void onPhaseChanged() {
  }


	@Override
  public void onGameStarted() {
		Log.d("on game started");
		refreshBanButtonVisibility();
		refreshInfoBarButtonsVisibility();
  }

	@Override
  public void onGameFinished() {
		Log.d("on game finished");
		refreshBanButtonVisibility();
		refreshInfoBarButtonsVisibility();
		// The end of a game also hides any connection indicator and shows the dice again.
		hideProgressView();
  }

	@Override
  public void onRoundStarted() {
		Log.d("on round started");
  }

	@Override
  public void onRoundFinished() {
		Log.d("on round finished");
		hideProgressView();
		// After each round a participant gets a video ad 3 seconds later. The ticks do nothing,
		// and the timer keeps a reference to this activity until it finishes.
		if (!state.imWatching()) {
            GameActivity activity = this;
            new CountDownTimer(3000, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    if (activity != null) {
                        AdManager.getAdMobService().showVideo(activity);
                    }
                }
            }.start();
		}
    }
	
	@Override
	public void onTurnChanged(Color color) {
		// Each turn change re-enables the cube that a double offer disabled, and refreshes the
		// pips.
		doubleCube.setEnabled(true);
		updatePips();
	}
	
	@Override
	public void onScoreChanged() {
	}
	
	@Override
  public void onOpponentLostConnection() {
  }

	@Override
  public void onOpponentReconnected() {
  }

	/**
	 * Puts the connection spinner where the dice are by copying the dice view's left edge into its
	 * margin, then swaps the dice for the spinner. hideProgressView reverses the swap.
	 */
	protected void showProgressView() {
		DiceView diceView = gameBoard.diceView;
		
		RelativeLayout.LayoutParams indicatorLayout = (RelativeLayout.LayoutParams)connectionProblemsIndicator.getLayoutParams();
		indicatorLayout.leftMargin = diceView.getLeft();
		
		diceView.setVisibility(View.INVISIBLE);
		connectionProblemsIndicator.setVisibility(View.VISIBLE);
	}
	
	private void hideProgressView() {
		
		gameBoard.diceView.setVisibility(View.VISIBLE);
		connectionProblemsIndicator.setVisibility(View.GONE);
	}
	
	@Override
	public void onConnectionProblemsStart() {
		// Connection problems also hide the status line, and onConnectionProblemsEnd shows it
		// again.
		showProgressView();
		statusLine.setVisibility(View.INVISIBLE);
	}
	
	@Override
	public void onConnectionProblemsEnd() {
		hideProgressView();
		statusLine.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onReject() {
		hideProgressView();
		// After a rejection, the status line goes back to its previous message.
		statusLine.restorePreviousMessage();
	}

  @Override
  protected int getLayout() {
    // The large layout is chosen when the board reports a large screen, and the shared game layout
    // otherwise.
    if (GameBoard.isLarge()) {
      return R.layout.game_large;
    } else {
      return com.syvavex.base.R.layout.game;
    }
  }

  @Override
  protected int getMenuColumnsCount() {
    // The bottom menu is laid out in six columns.
    return 6;
  }

  @Override
  public boolean isAuthorizationRequires() {
    return true;
  }

}
