/*
 * Base class for game-table screens. On creation it takes a per-instance sequence number,
 * registers itself with the data-provider listener (removed in onDestroy), inflates the subclass
 * layout and binds the shared views, and routes a tap on the mini chat to the chat button handler.
 * Leaving the table goes through showExitDialog, which posts a Messenger dialog whose options call
 * leaveTable (asks the data provider to leave, then finishes) or reconnect, and which reports the
 * dialog's opening and closing to the game state. The menu adds simulation items in debug builds
 * and a send-logs item that is rebuilt on each update, and onMenuItemClick dispatches by item id.
 * sendLog copies the combined log to a timestamped file and offers it through a send intent.
 */
package com.syvavex.base.game;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.BaseApplication;
import com.syvavex.base.Game;
import com.syvavex.base.Messenger;
import com.syvavex.base.R;
import com.syvavex.base.SoundEngine;
import com.syvavex.base.chat.MiniChatView_old;
import com.syvavex.base.domain.helpers.CheckGuestHelper;
import com.syvavex.base.domain.managers.RateManager;
import com.syvavex.base.game.model.BaseGameState;
import com.syvavex.base.game.model.NotificationService;
import com.syvavex.base.game.model.OnGameStateChangedListener;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.menu.BaseMenuActivity;
import com.syvavex.base.menu.OnMenuItemClickListener;
import com.syvavex.base.misc.DataProvider;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.Player;
import com.syvavex.base.ui.interfaces.DataProviderListener;
import com.syvavex.base.ui.interfaces.DataProviderListenerIface;
import com.syvavex.base.ui.message.FreeWinMessage;
import com.syvavex.base.ui.navigators.ActivityNavigator;
import com.syvavex.base.utils.Sharing;
import androidx.core.content.FileProvider;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zenberel.utils.AdvancedLogger;
import com.zenberel.utils.Log;
import com.zenberel.utils.MessageBox;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Класс для игровых экранов.
 */

public abstract class BaseGameActivity extends BaseMenuActivity implements BaseTable.OnTableChangedListener,
        OnGameStateChangedListener, OnMenuItemClickListener, DataProviderListenerIface {

    /**
     * Static counter shared by every instance and advanced only in onCreate; it gives each game
     * screen a number that appears only in the create and destroy debug log lines, so the first
     * screen is 1 and the next is 2.
     */
    private static int gameActivityIdCounter = 1;
    private int gameActivityId;

    /**
     * Screen size in pixels, read from the default display once when the class is loaded. Being
     * final, both values keep whatever orientation was current at that moment.
     */
    protected static final int VIEW_WIDTH;
    protected static final int VIEW_HEIGHT;
    static {
        WindowManager wm = (WindowManager) BaseApplication.getInstance().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        VIEW_WIDTH = displayMetrics.widthPixels;
        VIEW_HEIGHT = displayMetrics.heightPixels;
    }

    /**
     * View fields bound in onCreate only when getLayout() returns a nonzero id; otherwise they
     * stay null.
     */
    protected ViewGroup rootElement;
    protected ViewGroup rightColumn;
    protected BaseTable table;
    protected ReconnectionView reconnectionView;
    protected ProgressBar connectionProblemsIndicator;
    protected ClockView clockView;
    protected MiniChatView_old miniChat;
    protected StatusLine statusLine;
    /**
     * Current game state. showExitDialog checks it for null in both branches before use.
     */
    protected BaseGameState state;
    protected Button banButton;

    /**
     * Its listener is registered on every onResume and unregistered only in onDestroy. Chat clicks
     * with a table and the debug oops menu item both go through it.
     */
    private CheckGuestHelper guestHelper = new CheckGuestHelper(this);

    /**
     * Функция возвращает id ресурса с разметкой для игрового экрана.
     * @return id ресурса с разметкой.
     */
    protected abstract int getLayout();

    protected BaseTable getTable() {
        return this.table;
    }

    public BaseGameState getState() {
        return state;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FirebaseCrashlytics.getInstance().log("onCreate BaseGameActivity");

        // Read-then-increment of the static counter, so ids start at 1 and are never reused within
        // a process.
        gameActivityId = gameActivityIdCounter;
        gameActivityIdCounter++;
        Log.d(getClass().getSimpleName(), "onCreate " + String.valueOf(gameActivityId));
        // Registered once here and removed in onDestroy.
        DataProviderListener.Companion.getInstance().registerDataProviderListener(this);

        // A layout id of 0 means no layout: the content view is not set, and neither the view
        // fields nor the chat touch listener are bound.
        if (getLayout() != 0) {
            setContentView(getLayout());
            rootElement = findViewById(R.id.rootElement);
            rightColumn = findViewById(R.id.rightColumn);
            statusLine = findViewById(R.id.statusLine);
            clockView = findViewById(R.id.clock);
            reconnectionView = findViewById(R.id.reconnectionDialog);
            miniChat = findViewById(R.id.miniChatView);
            connectionProblemsIndicator = findViewById(R.id.connectionProblemsIndicator);
            banButton = findViewById(R.id.banButton);

            // Treats a touch as a tap when the finger lifts within 10 pixels of the down point on
            // each axis and less than 500 ms after it. For example, down at (100,50) and up at
            // (105,58) 300 ms later counts as a tap and opens the chat, while the same move taking
            // 600 ms does not.
            miniChat.setOnTouchListener(new View.OnTouchListener() {
                                            // Gesture start values, overwritten on each
                                            // ACTION_DOWN and compared on the matching ACTION_UP.
                                            private float startX;
                                            private float startY;
                                            private long startTime;

                                            @Override
                                            public boolean onTouch(View v, MotionEvent event) {
                                                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                                    startX = event.getX();
                                                    startY = event.getY();
                                                    startTime = System.currentTimeMillis();
                                                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                                                    if (Math.abs(event.getX() - startX) < 10 &&
                                                            Math.abs(event.getY() - startY) < 10 &&
                                                            System.currentTimeMillis() - startTime < 500) {
                                                        onChatButtonClick(null);
                                                    }
                                                }
                                                // Returning false leaves the event unconsumed, so
                                                // the chat view's own touch handling still runs.
                                                return false;
                                            }
                                        }
            );
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        FirebaseCrashlytics.getInstance().log("onResume BaseGameActivity");
        guestHelper.registerListener();
        // The notification service is stopped each time this screen returns to the foreground.
        stopNotificationService();
    }

    @Override
    public void startMainHallActivityWhenLeaveTable() {
        startMainHallActivity();
    }

    private void startMainHallActivity() {
        new ActivityNavigator(this)
                .startMainHallActivity(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        guestHelper.unregisterListener();
        // Removes the registration made in onCreate, so the provider no longer calls back into
        // this destroyed screen.
        DataProviderListener.Companion.getInstance().unregisterDataProviderListener(this);
        Log.d(getClass().getSimpleName(), "onDestroy " + String.valueOf(gameActivityId));
    }

    /**
     * With a table, passes its id and the "CHAT" tag to the guest helper. Without one,
     * checkIsTableActive decides where to go. The view argument is unused and may be null, as the
     * chat tap handler passes null.
     */
    public void onChatButtonClick(View view) {
        if (table != null) {
            guestHelper.onChatButtonClick(table.getTid(), "CHAT", null);
        } else {
            checkIsTableActive();
        }
    }

    /**
     * Decides from the live TCP connection state. When connected, it opens the main hall with
     * CLEAR_TOP and SINGLE_TOP: if the main hall is already in the task, the activities above it
     * are removed and the existing instance receives the intent. When not connected, it switches
     * to the login screen.
     */
    public void checkIsTableActive() {
        boolean isConnected = BaseApplication.getInstance().getConnectManager().getTcpClient().isConnected();
        if (isConnected) {
            Intent intent = new Intent(this, MainHallActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        } else {
            switchToLoginScreen();
        }
    }

    public void onMenuButtonClick(View view) {
        showMenu();
    }

    /**
     * Chooses between two dialogs. When state exists and the player is playing in a game in
     * progress, a warning with forfeit-close, reconnect and cancel options is shown; otherwise a
     * plain ok/cancel close prompt is shown. Both call onExitDialogAppear before posting. Each
     * outcome, including the cancel listener for back or outside dismissal, makes exactly one
     * onExitDialogDisapper call, passing true only when the table is left.
     */
    protected void showExitDialog() {
        if (state != null && state.imPlaying() && state.isGameInProgress()) {
            state.onExitDialogAppear();
            Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
            builder.setTitle(getString(R.string.MB_WARNING));
            builder.setMessage(
                    getString(R.string.TABLE_ASK_CLOSE) +
                            getString(R.string.LOGIN_RC_FORCE));
            builder.addOption(getString(R.string.MB_CLOSE_FORFEIT), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // leaveTable runs first and finishes the activity, then the state is told the
                    // dialog closed with the table left.
                    leaveTable(true);
                    state.onExitDialogDisapper(true);
                }
            });
            builder.addOption(getString(R.string.MB_RECONNECTION), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    FirebaseCrashlytics.getInstance().log("Try reconnect from BaseGameActivity in void showExitDialog");
                    // reconnect resets the table state and navigates away before the state is told
                    // the dialog closed without leaving.
                    reconnect();
                    state.onExitDialogDisapper(false);
                }
            });
            builder.addOption(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    state.onExitDialogDisapper(false);
                }
            });
            builder.setCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    state.onExitDialogDisapper(false);
                }
            });
            Messenger.Message message = builder.create();
            // Flags the built message as carrying three options for Messenger's display.
            message.threeButtons = true;
            Messenger.getInstance().postMessage(message);
        } else {
            if (state != null) {
                state.onExitDialogAppear();
            }

            Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
            builder.setTitle(getString(R.string.TABLE_CLOSE_TITLE));
            builder.setMessage(getString(R.string.TABLE_WARN_NORMAL));
            builder.addOption(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    leaveTable(true);
                    if (state != null) {
                        state.onExitDialogDisapper(true);
                    }
                }
            });
            builder.addOption(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (state != null) {
                        state.onExitDialogDisapper(false);
                    }
                }
            });
            builder.setCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (state != null) {
                        state.onExitDialogDisapper(false);
                    }
                }
            });
            Messenger.getInstance().postMessage(builder.create());
        }
    }

    /**
     * Asks the data provider to leave the table when one exists. finish() runs either way, so the
     * screen closes even without a provider.
     */
    public void leaveTable(Boolean needStartMainHallActivity) {
        DataProvider provider = getConnectManager().getTcpClient().getDataProvider();
        if (provider != null) {
            provider.leaveTable(this, needStartMainHallActivity);
        }

        finish();
    }

    /**
     * Expects table to be non-null, since it is dereferenced directly. When the player is only
     * watching, the notification service is stopped first. The table state is then reset, the main
     * hall is opened and the connection module reconnects, in that order. Any exception is
     * recorded to Crashlytics and swallowed, so callers never see a failure.
     */
    protected void reconnect() {
        if (table.getGameState().imWatching()) {
            stopNotificationService();
        }

        try {
            FirebaseCrashlytics.getInstance().log("Try reconnect from BaseGameActivity");
            table.resetGameState();
            startMainHallActivity();
            getConnectManager().getTcpClient().getConnectionModule().reconnect();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().log("Error while trying to reconnect from BaseGameActivity");
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public void stopNotificationService() {
        Intent intent = new Intent(this, NotificationService.class);
        stopService(intent);
    }

    /**
     * Menu item ids 101 to 109 used by the switch in onMenuItemClick. MENU_SENDLOGS is managed in
     * onUpdateMenu; the others are added in onCreateMenu, and only in debug builds.
     */
    private final int MENU_SENDLOGS = 101;
    private final int MENU_SIM_PROBLEMS = 102;
    private final int MENU_SIM_ERROR = 103;
    private final int MENU_SIM_URGE = 104;
    private final int MENU_SHOW_FREE_WIN = 105;
    private final int MENU_SHOW_TICKET_WIN = 106;
    private final int MENU_SIM_PROBLEMS_DELAYED = 107;
    private final int MENU_SHOW_RATE = 108;
    private final int MENU_SHOW_OOOPS = 109;

    @Override
    protected void onCreateMenu() {
        super.onCreateMenu();

        // Simulation items are added only when the application reports a debug build, so release
        // menus never contain them.
        if (BaseApplication.getInstance().isDebugBuild()) {
            menu.addButton(MENU_SIM_URGE, R.string.simulate_urge_message, 0);
            menu.addButton(MENU_SHOW_FREE_WIN, R.string.show_free_win_dialog, 0);
            menu.addButton(MENU_SHOW_TICKET_WIN, R.string.show_ticket_win_dialog, 0);
            menu.addButton(MENU_SIM_PROBLEMS_DELAYED, R.string.break_connection_after_5s, 0);
            menu.addButton(MENU_SIM_PROBLEMS, R.string.simulate_connection_problems, 0);
            menu.addButton(MENU_SIM_ERROR, R.string.simulate_connection_error, 0);
            menu.addButton(MENU_SHOW_RATE, R.string.simulate_rate_message, 0);
            menu.addButton(MENU_SHOW_OOOPS, R.string.simulate_oops_message, 0);
        }
    }

    @Override
    public void onMenuItemClick(int item) {
        // Ids without a case fall to default and do nothing here.
        switch (item) {
            case MENU_SENDLOGS:
                sendLog("support@mail.example", Game.getInstance().getAppIdentifier() + " logs", "");
                break;
            case MENU_SIM_PROBLEMS:
                getConnectManager().getTcpClient().getConnectionModule().testConnectionError();
                break;
            case MENU_SIM_ERROR:
                getConnectManager().getTcpClient().getConnectionModule().testConnectionFailure();
                break;
            case MENU_SIM_URGE:
                getState().onUrgeRecieved();
                break;
            case MENU_SHOW_FREE_WIN:
                // Joins the two strings and appends "!" as the dialog title. The body is two
                // further strings separated by a blank line, and a sharing object is built from
                // the current state.
                String text = String.format("%s%s!", getString(R.string.you), getString(R.string.MB_WON));
                String moreBestAgaine = getString(R.string.PLAY_MY_FREE_WIN);
                String bestFromPlayStore = getString(R.string.PLAY_GET_TICKETS);
                Messenger.getInstance().postMessage(new FreeWinMessage(text, moreBestAgaine + "\n\n" + bestFromPlayStore, Sharing.createSharingObject(getState()), null));
                break;
            case MENU_SHOW_TICKET_WIN:
                // Plays the coin sound before the ticket-win message is posted, matching what a
                // real win shows.
                SoundEngine.getInstance().playSound(SoundEngine.Sound.COIN, SoundEngine.Category.GLOBAL);
                Messenger.TicketWinMessage message = new Messenger.TicketWinMessage(getString(R.string.MB_RESULTSOF), "You won.\nReason: resign.", Sharing.createSharingObject(getState()));
                Messenger.getInstance().postMessage(message, false);
                break;
            case MENU_SIM_PROBLEMS_DELAYED:
                // The Handler created here is bound to the looper of the calling thread. The
                // connection error is triggered 5000 ms later, giving time to observe the break
                // during play.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getConnectManager().getTcpClient().getConnectionModule().testConnectionError();
                    }
                }, 5000);
                break;
            case MENU_SHOW_RATE:
                RateManager.Companion.getInstance().showRate(BaseActivity.getCurrentActivity());
                break;
            case MENU_SHOW_OOOPS:
                guestHelper.testShowNeedRegistrGuestDialog();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onUpdateMenu() {
        super.onUpdateMenu();

        // The item is removed and then conditionally re-added on every update, so it never appears
        // twice and shows only while a current player exists, that player can send logs, and the
        // game id is 5.
        menu.removeButton(MENU_SENDLOGS);
        Player p = getConnectManager().getTcpClient().getDataProvider().getCurrentPlayer();
        if (p != null && p.canSendLogs() && Game.getInstance().getGameId() == 5) {
            menu.addButtonAndRebuild(MENU_SENDLOGS, R.string.send_logs, R.drawable.ic_menu_send);
        }
    }

    /**
     * Creates dst when it is missing, then transfers the whole of src from position 0 through file
     * channels. Opening a FileOutputStream truncates an existing dst first. Both channels are
     * closed in finally, and closing a channel also closes its stream.
     */
    private static void copyFile(File src, File dst) throws IOException {
        if (!dst.exists())
            dst.createNewFile();
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        try {
            inChannel = new FileInputStream(src).getChannel();
            outChannel = new FileOutputStream(dst).getChannel();
            outChannel.transferFrom(inChannel, 0, inChannel.size());
        } finally {
            if (inChannel != null) inChannel.close();
            if (outChannel != null) outChannel.close();
        }
    }

    /**
     * Runs two independent phases, saving and then sending. A save failure shows an error box but
     * does not stop the send attempt.
     */
    private void sendLog(String mail, String theme, String text) {
        File file = null;

        try {
            File dir = getExternalFilesDir(null);

            // Pattern kk prints hours 1 to 24, so midnight appears as 24. The default locale is
            // used.
            SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd-kk-mm-ss");
            String format = s.format(new Date());
            format += ".log";
            file = new File(dir, format);

            // Copies the combined log file into the timestamped file in the app's external files
            // directory.
            copyFile(AdvancedLogger.getCombinedLog(this), file);

            Toast.makeText(this, file.getAbsolutePath() + " saved.", Toast.LENGTH_LONG).show();
        } catch (Exception e1) {
            MessageBox.show(this, R.string.error, "Cannot save logs to file. " + e1.getMessage());
            Log.e("Cannot save log to file!");
            e1.printStackTrace();
        }

        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mail});
            intent.putExtra(Intent.EXTRA_SUBJECT, theme);
            // The content URI authority is the package name plus ".logs", which must match a
            // FileProvider declared for the app.
            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getPackageName() + ".logs", file));
            // Grants the receiving app read access to this content URI only.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setType("text/plain");
            this.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            MessageBox.show(this, R.string.error, "No mail application found. Cannot send logs.");
            Log.e("Cannot send log by mail!");
            ex.printStackTrace();
        }
    }
}
