/*
 * Runs the in-app ticket purchase flow through the Play Billing client and the app's ticket
 * server. startBuyTickets builds a new BillingClient and connects it. On a good setup it loads SKU
 * prices into skuDetailsMap and replays existing INAPP purchases, then asks the server through
 * CAN_BUY_ACTION whether the user may buy; a code of 0 opens the pack dialog, which launches the
 * billing flow for the chosen SKU. Purchases reported by checkBillingResult or found by
 * purchaseProcessing are sent to addTickets as GOOGLE_ACK_MONEY_ACTION receipts, and the server's
 * answer decides which dialog shows and whether the purchase is consumed. The singleton shares the
 * held activity, billingClient, skuDetailsMap, selectSkuId and addTicketTaskMap across all these
 * callbacks, so they keep the state of the most recently started flow.
 */
package com.syvavex.base.purchaseTickets

import android.app.AlertDialog
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.syvavex.base.BaseActivity
import com.syvavex.base.BaseApplication
import com.syvavex.base.R
import com.syvavex.base.authorization.activities.DisturbActivity
import com.syvavex.base.data.model.ticket.TicketRequest
import com.syvavex.base.data.model.ticket.TicketResponse
import com.syvavex.base.data.network.ApiService
import com.syvavex.base.data.network.NetworkClient
import com.syvavex.base.data.network.interactors.TicketInteractor
import com.syvavex.base.httpserver.HTTPClient
import com.syvavex.base.mainhall.SignatureActivity
import com.syvavex.base.manageaccount.BalanceActivity
import com.syvavex.base.ui.navigators.ActivityNavigator
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class TicketPurchase {
    /**
     * Set by startBuyTickets and used by each dialog builder later; it stays referenced after the
     * flow ends, so dialogs call isActivityAlive before showing.
     */
    private var activity: AppCompatActivity? = null

    /**
     * Reset to the 2-ticket SKU whenever the dialog opens, so a previous choice does not carry
     * over; the dialog's list taps change it.
     */
    private var selectSkuId = SKU_2_TICKETS
    /**
     * Filled asynchronously by querySkuDetails; an SKU missing here gets a fixed fallback price
     * label in the dialog and makes launchBilling do nothing.
     */
    private var skuDetailsMap: MutableMap<String, SkuDetails> = mutableMapOf()
    private var billingClient: BillingClient? = null
    /**
     * As a SupervisorJob, a failing child launch does not cancel its siblings in coroutineScope.
     */
    private val job = SupervisorJob()
    private var coroutineScope = CoroutineScope(Dispatchers.Main + job)
    /**
     * purchaseProcessing launches addTickets only when the value for a purchase is null, either
     * because the purchase was never seen or because the server reply in addTickets reset it to
     * null; checkBillingResult overwrites the value without that check.
     */
    private val addTicketTaskMap = hashMapOf<Purchase, Job?>() //Позволяет запускать проверку покупки только один раз

    private val api: ApiService = NetworkClient.getInstance().api

    private val ticketInteractor = TicketInteractor(api)

    companion object {
        const val GOOGLE_ACK_MONEY_ACTION = "google_ack_money"
        const val CAN_BUY_ACTION = "can_buy"
        private const val SKU_2_TICKETS = "game6_tickets_2"
        private const val SKU_7_TICKETS = "game6_tickets_7"
        private const val SKU_15_TICKETS = "game6_tickets_15"
        private const val SOMETHING_WRONG = "Something wrong happened while purchasing!"
        private const val RECEIPT = "receipt"
        private const val DESCR = "descr"
        private const val BUY_TICKET_SENT_TO_SERVER = "buy_tickets_send_to_server"
        private const val BUY_TICKET_CAN_BUY = "buy_tickets_can_buy"

        // The JvmName keeps the property getter from clashing on the JVM with the explicit
        // getInstance() below.
        @get:JvmName("instanceValue")
        val instance: TicketPurchase by lazy {
            TicketPurchase()
        }

        fun getInstance() = instance
    }

    /**
     * When a signature is needed it only opens SignatureActivity, without storing the activity or
     * touching billing. finalCallback runs after the can-buy reply or when billing setup fails.
     */
    fun startBuyTickets(activity: AppCompatActivity, finalCallback: (() -> Unit)? = null) {
        if (HTTPClient.instance.needsSignature()) return activity.startActivity(Intent(activity, SignatureActivity::class.java))
        this.activity = activity

        initBillingClient()
        startConnection(finalCallback) {
            activity.runOnUiThread {
                checkUserCanBuyTicket { finalCallback?.invoke() }
            }
        }
    }

    /**
     * A null response or any code other than 0 shows an error alert, using SOMETHING_WRONG when no
     * description came back; finalCallback runs after either branch.
     */
    private fun checkUserCanBuyTicket(finalCallback: () -> Unit) {
        coroutineScope.launch {
            logEvent(BUY_TICKET_CAN_BUY)
            ticketInteractor.enqueue(CAN_BUY_ACTION, TicketRequest()) { res: TicketResponse?, _ ->
                if (res?.code == 0)
                    createPurchaseTicketsDialog()
                else
                    showErrorAlert(res?.descr ?: SOMETHING_WRONG)
                finalCallback()
            }
        }
    }

    /**
     * Any earlier client is ended before a new one is built, so each start uses a fresh
     * connection; every purchase update from the client goes into checkBillingResult.
     */
    private fun initBillingClient() {
        closeConnection()

        billingClient = BillingClient.newBuilder(BaseApplication.getInstance())
            .setListener{ billingResult, purchases ->
                checkBillingResult(billingResult, purchases)
            }
            .enablePendingPurchases()
            .build()
    }

    fun closeConnection() {
        billingClient?.endConnection()
    }

    /**
     * callback runs only on an OK setup, and finalCallback otherwise. querySkuDetails is
     * asynchronous, so the dialog may open before prices arrive and then shows the fallback
     * labels; purchaseProcessing replays stored purchases before the can-buy check.
     */
    private fun startConnection(finalCallback: (() -> Unit)?, callback: () -> Unit) {
        billingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode ==  BillingClient.BillingResponseCode.OK) {
                    querySkuDetails()
                    purchaseProcessing()

                    callback()
                } else
                    finalCallback?.invoke()
            }

            override fun onBillingServiceDisconnected() {
            }
        })
    }

    /**
     * The positive button opens the contact-us screen through the held activity.
     */
    private fun showErrorAlert(errorDescription: String?) {
        val b = android.app.AlertDialog.Builder(activity)
        b.setTitle(null)

        b.setMessage(errorDescription)
        b.setNegativeButton(R.string.ok, null)
        b.setPositiveButton(R.string.contact_us_title) { _, _ ->
            activity?.let {
                ActivityNavigator(it).startContactUsActivity()
            }
        }

        if (isActivityAlive()) {
            b.show()
        }
    }

    private fun logEvent(eventName: String) {
        BaseActivity.analyticsManager?.logEvent(eventName)
    }

    /**
     * The arguments are copied into a HashMap<String, Any?> to match the analytics manager's
     * parameter type.
     */
    private fun logEvent(eventName: String, eventArgs: HashMap<String, Any>) {
        BaseActivity.analyticsManager?.logEvent(eventName, HashMap<String, Any?>(eventArgs))
    }

    /**
     * Every listed response code is logged as "buy_tickets_billing_result" with its name under
     * DESCR. Only OK sends purchases to the server, and ITEM_ALREADY_OWNED also shows a
     * verification message; an OK with a null list does nothing more.
     */
    private fun checkBillingResult(
        billingResult: BillingResult,
        purchases: MutableList<Purchase>?
    ) {
        val params = hashMapOf<String, Any>()
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.SERVICE_TIMEOUT -> {
                params[DESCR] = "SERVICE_TIMEOUT"
                logEvent("buy_tickets_billing_result", params)
            }
            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> {
                params[DESCR] = "FEATURE_NOT_SUPPORTED"
                logEvent("buy_tickets_billing_result", params)
            }
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                params[DESCR] = "SERVICE_DISCONNECTED"
                logEvent("buy_tickets_billing_result", params)
            }
            BillingClient.BillingResponseCode.OK -> {
                params[DESCR] = "OK"
                logEvent("buy_tickets_billing_result", params)

                // Launches for every reported purchase and replaces any job already stored for
                // that purchase.
                purchases?.forEach { purchase ->
                    addTicketTaskMap[purchase] = coroutineScope.launch {
                        addTickets(purchase)
                    }
                }
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                params[DESCR] = "USER_CANCELED"
                logEvent("buy_tickets_billing_result", params)
                logEvent("buy_tickets_canceled_purchase_subscription")
            }
            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> {
                params[DESCR] = "SERVICE_UNAVAILABLE"
                logEvent("buy_tickets_billing_result", params)
            }
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
                params[DESCR] = "BILLING_UNAVAILABLE"
                logEvent("buy_tickets_billing_result", params)
            }
            BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> {
                params[DESCR] = "ITEM_UNAVAILABLE"
                logEvent("buy_tickets_billing_result", params)
            }
            BillingClient.BillingResponseCode.DEVELOPER_ERROR -> {
                params[DESCR] = "DEVELOPER_ERROR"
                logEvent("buy_tickets_billing_result", params)
            }
            BillingClient.BillingResponseCode.ERROR -> {
                params[DESCR] = "ERROR"
                logEvent("buy_tickets_billing_result", params)
                logEvent("buy_tickets_error_purchasing")
            }
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                params[DESCR] = "ITEM_ALREADY_OWNED"
                logEvent("buy_tickets_billing_result", params)
                showResultDialog("Your payment is being verified")
            }
            BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> {
                params[DESCR] = "ITEM_NOT_OWNED"
                logEvent("buy_tickets_billing_result", params)
            }
        }
    }

    /**
     * Requests the three ticket SKUs as INAPP products. A failed query or a null list leaves the
     * map as it was; entries are keyed by SKU string, so a repeated query overwrites them.
     */
    private fun querySkuDetails() {
        val skuList = ArrayList<String>()
        skuList.add(SKU_2_TICKETS)
        skuList.add(SKU_7_TICKETS)
        skuList.add(SKU_15_TICKETS)
        val params = SkuDetailsParams.newBuilder()

        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP)
        billingClient?.querySkuDetailsAsync(params.build(),
            SkuDetailsResponseListener { billingResult, skuDetailsList ->
                // Process the result.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                    for (skuDetails in skuDetailsList) {
                        skuDetailsMap[skuDetails.sku] = skuDetails
                    }
                }
            })
    }

    /**
     * The purchase's raw JSON is the receipt. Code 0 consumes the purchase only if it is already
     * acknowledged, then shows the success dialog; 84 shows a review dialog and logs a failure; 58
     * does nothing; other codes are logged with the code and description. A null response or null
     * code only resets the map entry.
     */
    private fun addTickets(purchase: Purchase) {
        logEvent(BUY_TICKET_SENT_TO_SERVER, hashMapOf(RECEIPT to purchase.originalJson))

        val ticketRequest = TicketRequest(receipt = purchase.originalJson)

        ticketInteractor.enqueue(
            GOOGLE_ACK_MONEY_ACTION,
            ticketRequest
        ) { res: TicketResponse?, _ ->
            // The entry is cleared once the server has answered, so the receipt is not sent again
            // while its check is in flight.
            addTicketTaskMap[purchase] = null
            res?.code?.let {
                when (it) {
                    0 -> {
                        logEvent("buy_tickets_update_ok", hashMapOf(RECEIPT to purchase.originalJson))

                        // An unacknowledged purchase is not consumed here, and its map entry is
                        // now null, so purchaseProcessing sends its receipt again on a later
                        // start.
                        if (purchase.isAcknowledged)
                            consumeSku(purchase)
                        showResultDialog("Tickets successfully purchased")
                    }
                    84 -> {
                        showResultDialog("Payment sent for review")
                        logEvent("buy_tickets_update_fail",
                            hashMapOf(DESCR to "Payment sent for review"))
                    }

                    58 -> {
                    }
                    else -> logEvent("buy_tickets_update_unknown_code",
                        hashMapOf(DESCR to "${res.code}: ${res.descr}"))
                }
            }
        }
    }


    /**
     * Uses the synchronous purchase query and returns when there is no client or no list.
     * Acknowledged purchases are consumed without contacting the server. Unacknowledged PURCHASED
     * or UNSPECIFIED_STATE purchases go to the server once per null map entry, and PENDING ones
     * are logged as a failure and consumed.
     */
    private fun purchaseProcessing() {
        val purchases = billingClient?.queryPurchases(BillingClient.SkuType.INAPP)?.purchasesList ?: return
        for (purchase in purchases) {
            if (!purchase.isAcknowledged) {
                when (purchase.purchaseState) {
                    Purchase.PurchaseState.UNSPECIFIED_STATE, Purchase.PurchaseState.PURCHASED -> {
                        if (addTicketTaskMap[purchase] == null) {
                            addTicketTaskMap[purchase] = coroutineScope.launch {
                                addTickets(purchase)
                            }
                        }
                    }
                    Purchase.PurchaseState.PENDING -> {
                        val params = hashMapOf<String, Any>()
                        params[DESCR] = "Гугл долго проверял запрос"
                        logEvent("buy_tickets_update_fail", params)

                        consumeSku(purchase)
                    }
                }
            } else {
                consumeSku(purchase)
            }
        }
    }

    /**
     * Shown only when the activity is alive and cannot be cancelled. OK asks the TCP connection
     * module to reconnect, ends the billing connection, and then finishes the activity only if it
     * is a BalanceActivity or DisturbActivity. An IOException is printed, and the finish step
     * still runs.
     */
    private fun showResultDialog(messageText: String) {
        if (isActivityAlive()) {
            val builder = android.app.AlertDialog.Builder(activity)
            builder.apply {
                setMessage(messageText)

                setPositiveButton(R.string.ok) { _, _ ->
                    try {
                        FirebaseCrashlytics.getInstance().log("Set ok in ticket purchase dialog")
                        BaseApplication.getInstance().connectManager.tcpClient?.connectionModule?.reconnect()

                        billingClient?.endConnection()

                    } catch (e: IOException) {
                        e.printStackTrace()
                    }

                    when (activity) {
                        is BalanceActivity -> {
                            activity?.finish()
                        }
                        is DisturbActivity -> {
                            activity?.finish()
                        }
                    }
                }
                setCancelable(false)
            }
            if (isActivityAlive())
                builder.show()
        }
    }

    /**
     * Returns false when no activity has been set or when it is finishing.
     */
    private fun isActivityAlive(): Boolean {
        activity?.let {
            return (!it.isFinishing)
        }

        return false
    }

    /**
     * Index 0 is preselected to match the reset selectSkuId. For example, tapping the second row
     * sets SKU_7_TICKETS, and Continue then logs "buy_game6_tickets_7" and "buy_tickets_continue"
     * before launching billing for that SKU.
     */
    private fun createPurchaseTicketsDialog() {
        selectSkuId = SKU_2_TICKETS

        val price2 = skuDetailsMap[SKU_2_TICKETS]?.price  ?: "\$2.99"
        val price7 = skuDetailsMap[SKU_7_TICKETS]?.price  ?: "\$8.99"
        val price15 = skuDetailsMap[SKU_15_TICKETS]?.price  ?: "\$17.99"

        val items =
            arrayOf("Set of 2 Tickets $price2", "Set of 7 Tickets $price7", "Set of 15 Tickets $price15")

        val builder = AlertDialog.Builder(activity)
        builder.setTitle(R.string.buy_tickets)
        builder.setSingleChoiceItems(items, 0) { dialog, which ->
            when (which) {
                0 -> selectSkuId = SKU_2_TICKETS
                1 -> selectSkuId = SKU_7_TICKETS
                2 -> selectSkuId = SKU_15_TICKETS
            }
        }

        builder.setPositiveButton(
            R.string.subscription_prompt_continue
        ) { dialog, which ->
            BaseActivity.analyticsManager?.logEvent("buy_$selectSkuId")
            BaseActivity.analyticsManager?.logEvent("buy_tickets_continue")

            activity?.let {
                launchBilling(selectSkuId, it)
            }
        }

        builder.setNegativeButton(R.string.subscription_prompt_cancel) { dialog, _ ->
            dialog.dismiss()
        }

        val dialog = builder.create()
        // Together with the cancel button, this means the dialog closes only through one of its
        // buttons.
        dialog.setCanceledOnTouchOutside(false)
        if (isActivityAlive())
            dialog.show()
    }

    /**
     * If the SKU's details have not loaded, Continue starts no billing flow.
     */
    private fun launchBilling(skuId: String, activity: AppCompatActivity) {
        skuDetailsMap[skuId]?.let { skuDetails ->
            val flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build()
            billingClient?.launchBillingFlow(activity, flowParams)
        }
    }

    /**
     * The consume result is ignored, and nothing happens when no client exists.
     */
    private fun consumeSku(purchase: Purchase) {
        val consumeParams =
            ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
        val listener = ConsumeResponseListener { _, _ -> }

        billingClient?.consumeAsync(consumeParams.build(), listener)
    }
}
