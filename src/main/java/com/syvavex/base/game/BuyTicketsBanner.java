/*
 * Non-cancelable dialog offering to buy tickets. onBannerPositionReached shows it only when there
 * is a current activity, a player without a money account, full mode and a qualifying game count.
 * Every show() starts a one-second countdown on the main-looper handler that keeps the close
 * button disabled and labelled with the remaining time until it reaches zero. The banner image and
 * the buy button both start a purchase on the current activity and dismiss the dialog.
 */
package com.syvavex.base.game;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.BaseApplication;
import com.syvavex.base.Mode;
import com.syvavex.base.R;
import com.syvavex.base.data.network.TCPClient;
import com.syvavex.base.misc.DataProvider;
import com.syvavex.base.model.Player;
import com.syvavex.base.purchaseTickets.TicketPurchase;

/**
 * Баннер с предложением купить билеты.
 * Показывается в полной версии игрокам без денежного счёта, начиная с пятой партии, через партию.
 * Кнопка закрытия становится доступной через несколько секунд после показа.
 */
public class BuyTicketsBanner extends AlertDialog {
    private static final int WAIT_TIME_SECONDS = 5;
    /**
     * Static handler on the main looper, shared by all banners, so the countdown always updates
     * buttons on the UI thread.
     */
    private static Handler mainLoopHandler = new Handler(Looper.getMainLooper());
    private Button cancelButton;
    private Button buyTicketsButton;
    /**
     * Counts down from WAIT_TIME_SECONDS to 0. The close button becomes enabled only at 0.
     */
    private int secondsUntilUserCanCancel;

    public static void onBannerPositionReached() {
        BaseActivity currenActivity = BaseActivity.getCurrentActivity();

        if (currenActivity == null) {
            return;
        }

        TCPClient tcpClient = BaseApplication.getInstance().getConnectManager().getTcpClient();
        DataProvider dataProvider = tcpClient.getDataProvider();
        Player currentPlayer = dataProvider.getCurrentPlayer();

        // No banner when there is no current player or when the player has a money account.
        if (currentPlayer == null || currentPlayer.isMoneyPlayer()) {
            return;
        }

        if (Mode.Companion.getCurrentMode() != Mode.FULL) {
            return;
        }

        // Баннер показываем начиная с пятой партии и только после нечётных партий
        int games = currentPlayer.getStatistics().getNGames();
        // Shown for 5 or more games when the count is odd: 5, 7 and 9 qualify, while 4 and 6 do
        // not.
        if (games < 5 || games % 2 != 1) {
            return;
        }

        // The current activity is read again just before the dialog is built and checked for null
        // a second time.
        currenActivity = BaseActivity.getCurrentActivity();

        if (currenActivity != null) {
            new BuyTicketsBanner(currenActivity).show();
        }
    }

    public static void show(Context context) {
        new BuyTicketsBanner(context).show();
    }

    protected BuyTicketsBanner(Context context) {
        super(context);

        // With both disabled, back and outside touches do nothing, so only the buttons can close
        // the dialog.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflated with a null parent, so layout parameters on the root of the layout are not
        // applied.
        ViewGroup rootLayout =
                (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.buy_tickets_banner, null);

        ImageView bannerView = (ImageView) rootLayout.findViewById(R.id.bannerView);
        cancelButton = (Button) rootLayout.findViewById(R.id.cancelButton);
        buyTicketsButton = (Button) rootLayout.findViewById(R.id.buyTicketsButton);

        View.OnClickListener goToPurchase = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity currentActivity = BaseActivity.getCurrentActivity();

                // A purchase starts only when an activity exists and is not finishing. The dialog
                // is dismissed in every case.
                if (currentActivity != null && !currentActivity.isFinishing()) {
                    TicketPurchase.Companion.getInstance().startBuyTickets(currentActivity, null);
                }

                dismiss();
            }
        };

        bannerView.setOnClickListener(goToPurchase);
        buyTicketsButton.setOnClickListener(goToPurchase);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        setContentView(rootLayout);
    }

    @Override
    public void show() {
        super.show();

        // Reset on each show, so showing the banner again restarts the full wait.
        secondsUntilUserCanCancel = WAIT_TIME_SECONDS;
        refreshCancelButton();

        // The runnable reschedules itself while time remains: from 5 it ticks 4, 3, 2, 1, 0 at
        // one-second intervals and stops after the fifth tick, about 5 s after show.
        mainLoopHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                secondsUntilUserCanCancel--;
                refreshCancelButton();

                if (secondsUntilUserCanCancel > 0) {
                    mainLoopHandler.postDelayed(this, DateUtils.SECOND_IN_MILLIS);
                }
            }
        }, DateUtils.SECOND_IN_MILLIS);
    }

    /**
     * At 0 the button reads close and is enabled. Otherwise it is disabled and reads wait text,
     * count and unit, with the singular unit only for 1, so 3 gives the plural and 1 the singular.
     */
    private void refreshCancelButton() {
        if (secondsUntilUserCanCancel == 0) {
            cancelButton.setText(R.string.MB_CLOSE);
            cancelButton.setEnabled(true);
        } else {
            cancelButton.setText(String.format(
                    "%s %d %s", getContext().getString(R.string.wait_2), secondsUntilUserCanCancel,
                    secondsUntilUserCanCancel == 1 ? getContext().getString(R.string.second) : getContext().getString(R.string.seconds)));
            cancelButton.setEnabled(false);
        }
    }
}
