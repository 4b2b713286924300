/*
 * Builds and shows the action dialog for one table: it checks the table's options and the current
 * user's money status to decide whether playing and watching are offered as buttons or explained
 * as plain text. The play and watch clicks send a join request through the data provider, which is
 * taken from the TCP client when the helper is created, and then dismiss the dialog. The created
 * dialog is kept so the click handlers and hideDialog can close it, and each call replaces it.
 */
package com.syvavex.base.ui.dialogs

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.syvavex.base.BaseActivity
import com.syvavex.base.BaseApplication
import com.syvavex.base.Game
import com.syvavex.base.R
import com.syvavex.base.domain.helpers.SendMessageHelper
import com.syvavex.base.httpserver.HTTPClient
import com.syvavex.base.misc.DataProvider
import com.syvavex.base.model.BaseTable
import com.syvavex.base.purchaseTickets.TicketPurchase
import com.zenberel.utils.DIPConvertor
import com.zenberel.utils.Log

class TableJoinDialogHelper(private val context: Context) {

    /**
     * Holds the most recently created dialog; showTableJoinDialog overwrites it without dismissing
     * the previous one, so hideDialog reaches only the latest.
     */
    private var joinDialog: DialogInterface? = null
    /**
     * Resolved once at construction; if there is no TCP client it stays null and the play and
     * watch buttons only close the dialog.
     */
    private val dataProvider: DataProvider? = BaseApplication.getInstance().connectManager.tcpClient?.dataProvider

    fun showTableJoinDialog(table: BaseTable) {
        val builder = AlertDialog.Builder(context)

        builder.setTitle(context.getString(R.string.main_hall_table_action_title) + table.getTableNumber())

        // Each failing check below clears a flag and overwrites the message, so the last failing
        // check decides the text: a full table that is also invite-only shows the invite-only
        // message.
        var showJoin = true
        var showWatch = true
        var joinErrorMessage = ""
        var watchErrorMessage = ""

        if (table.isAllPlaying()) {
            joinErrorMessage = context.getString(R.string.join_table_too_full)
            showJoin = false
        }

        if (table.getOpt().inviteOnly) {
            joinErrorMessage = context.getString(R.string.join_table_invite_only)
            showJoin = false
        }

        // For paid tables, a changed balance aborts with a reconnection prompt and no table dialog
        // is shown.
        if (table.getOpt().cost > 0) {
            val httpClient = HTTPClient.getInstance()
            if (httpClient.didBalanceChange()) {
                HTTPClient.showReconnectionRequaredDialog()
                return
            }
            if (httpClient.currentUserInfo?.isMoneyPlayer == false) {
                joinErrorMessage = context.getString(R.string.join_table_not_money)
                showJoin = false
                showWatch = false
            }

            // Example: with cost 100 and a balance of 40, the balance is below the half-cost
            // threshold of 50, so both playing and watching are refused.
            if (httpClient.currentUserInfo?.getAccountBalance()!! < table.getOpt().cost / 2) {
                joinErrorMessage = context.getString(R.string.join_table_too_poor)
                showJoin = false
                showWatch = false
            }
            // At this point showWatch is false only because of the money checks above, so the
            // buy-tickets button appears for non-money or short-balance users, not for every paid
            // table.
            if (showWatch == false) {
                builder.setPositiveButton(
                    R.string.buy_tickets,
                    DialogInterface.OnClickListener { dialog, which ->
                        if (BaseActivity.getCurrentActivity() != null && !BaseActivity.getCurrentActivity()!!.isFinishing()) {
                            TicketPurchase.getInstance().startBuyTickets(
                                BaseActivity.getCurrentActivity()!! as AppCompatActivity
                            )
                        }
                    })
            }
        }


        // Watching a paid table is refused whenever the cost is above zero, and this runs after
        // the buy-tickets decision has already been made.
        if (table.getOpt().cost > 0) {
            watchErrorMessage = context.getString(R.string.join_table_no_watch_ticket)
            showWatch = false

        }
        if (table.getOpt().noWatchers) {
            watchErrorMessage = context.getString(R.string.join_table_no_watch_allowed)
            showWatch = false
        }

        // When an action is allowed, its message variable is reused as the button label.
        if (showJoin) {
            joinErrorMessage = context.getString(R.string.main_hall_table_action_play)
        }
        if (showWatch) {
            watchErrorMessage = context.getString(R.string.main_hall_table_action_watch)
        }

        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
        layout.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )

        // These are fixed 30dp-high rows with 8dp margins, used for the explanatory texts that
        // replace refused buttons.
        val paramsTV =
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                DIPConvertor.dptopx(30)
            )
        paramsTV.leftMargin = DIPConvertor.dptopx(8)
        paramsTV.rightMargin = DIPConvertor.dptopx(8)
        paramsTV.topMargin = DIPConvertor.dptopx(8)
        paramsTV.bottomMargin = DIPConvertor.dptopx(8)

        var params =
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        params.gravity = Gravity.CENTER_HORIZONTAL

        // For this game id, a header showing the table's long match string is added above the
        // actions; its second text assignment replaces the join message.
        if (Game.getInstance().getGameId() == 9) {
            val paramsMatch =
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
            paramsMatch.leftMargin = DIPConvertor.dptopx(8)
            paramsMatch.rightMargin = DIPConvertor.dptopx(8)
            paramsMatch.topMargin = DIPConvertor.dptopx(8)
            paramsMatch.bottomMargin = DIPConvertor.dptopx(8)
            val textView = TextView(context)
            textView.setTextColor(context.resources.getColor(R.color.text_black))
            textView.layoutParams = paramsMatch
            textView.textSize = 18f
            textView.text = joinErrorMessage
            textView.text = table.getMatchStringLong()
            layout.addView(textView)
        }

        if (showJoin) {
            val firstButton = Button(context)
            firstButton.layoutParams = params
            firstButton.text = joinErrorMessage
            firstButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    Log.d(
                        this.javaClass.getSimpleName(),
                        "call joinTable from MainHallActivity, first item click"
                    )
                    // Requests a seat in PLAY mode; the dialog is dismissed right after sending,
                    // without waiting for a result.
                    dataProvider?.joinTable(
                        context,
                        table.getTid(),
                        SendMessageHelper.JoinMode.PLAY,
                        false,
                        null
                    )
                    joinDialog?.dismiss()
                }

            })
            layout.addView(firstButton)
        } else {
            val firstText = TextView(context)
            firstText.setTextColor(context.resources.getColor(R.color.text_black))
            firstText.layoutParams = paramsTV
            firstText.textSize = 18f
            firstText.text = joinErrorMessage
            layout.addView(firstText)
        }
        if (showWatch) {
            val secondButton = Button(context)
            secondButton.layoutParams = params
            secondButton.text = watchErrorMessage
            secondButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    Log.d(this.javaClass.getSimpleName(), "call joinTable from MainHallActivity, second item click")
                    // The observed table id is stored on the data provider before the WATCH
                    // request is sent.
                    dataProvider?.observationTableID = table.getTid()
                    dataProvider?.joinTable(
                        context,
                        table.getTid(),
                        SendMessageHelper.JoinMode.WATCH,
                        false,
                        null
                    )
                    joinDialog?.dismiss()
                }
            })
            layout.addView(secondButton)
        } else {
            val secondText = TextView(context)
            secondText.layoutParams = paramsTV
            secondText.textSize = 18f
            secondText.setTextColor(context.resources.getColor(R.color.text_black))
            secondText.text = watchErrorMessage
            layout.addView(secondText)
        }

        builder.setView(layout)
        builder.setNegativeButton(R.string.cancel, DialogInterface.OnClickListener { dialog, which ->
            dialog.dismiss()
        })

        // Stored before it is shown, so that both action buttons and hideDialog can dismiss it.
        joinDialog = builder.create()
        (joinDialog as AlertDialog?)?.show()

    }

    /**
     * Closes the last created dialog, and does nothing if none has been created yet.
     */
    fun hideDialog(){
        joinDialog?.dismiss()
    }


}
