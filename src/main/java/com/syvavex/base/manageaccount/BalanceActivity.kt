/*
 * Shows an account statement for a chosen date range. initControls starts DataPickerHelper, and
 * refresh sends the start and end dates as year, month and day strings through
 * AccountStatementInteractor. A zero response code passes the rows to parseResult, which refills
 * the list adapter and then writes header dates, balances and footer totals through
 * setTotalPeriod. Tapping a match or virtual-goods row opens a web page for that entry in
 * WebViewActivity. One progress dialog is shared by refresh, dismissProgressDialog and onDestroy.
 */
package com.syvavex.base.manageaccount

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView

import com.syvavex.base.BaseActivity
import com.syvavex.base.BaseApplication
import com.syvavex.base.R
import com.syvavex.base.data.model.account.AccountRequest
import com.syvavex.base.data.model.account.AccountResponse
import com.syvavex.base.data.network.NetworkClient
import com.syvavex.base.data.network.interactors.AccountStatementInteractor
import com.syvavex.base.domain.helpers.DataPickerHelper
import com.syvavex.base.httpserver.HTTPClient
import com.syvavex.base.manageaccount.BalanceCell.BalanceItemType
import com.syvavex.base.purchaseTickets.TicketPurchase
import com.syvavex.base.support.WebViewActivity
import com.zenberel.utils.Log
import com.zenberel.utils.MessageBox
import com.zenberel.utils.SafeProgressDialog

import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

class BalanceActivity : BaseActivity() {

	/**
	 * The adapter is built over this list, so adapter.clear and adapter.add change its contents;
	 * parseResult fills a separate local list.
	 */
	private lateinit var list: List<BalanceCell.BalanceItem>
	private var adapter: Adapter? = null
	/**
	 * Null when no dialog is showing; refresh creates one only when this is null, so overlapping
	 * refreshes share a single dialog.
	 */
	var progressDialog: ProgressDialog? = null
	private val dataPickerHelper = DataPickerHelper(this)
	private val api = NetworkClient.getInstance().api
	private val accountStatmentInteractor = AccountStatementInteractor(api)

	companion object {
		var df: SimpleDateFormat? = null

        // Runs once when the class is loaded: dates print as "MMM dd yyyy" in the locale named by
        // the R.string.locale resource, in the device's default time zone.
        init {
            val balanceLocal = BaseApplication.getInstance().getString(R.string.locale)
            df = SimpleDateFormat("MMM dd yyyy", Locale(balanceLocal))
			df!!.timeZone = TimeZone.getDefault();
        }

	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.balance_layout)
		val context = this
		val headerView = LayoutInflater.from(context).inflate(R.layout.balance_list_header, null)
		val lv = findViewById<ListView>(R.id.listView)
		// The header and footer are added before the adapter is set, the order older ListView
		// versions require for addHeaderView.
		lv?.addHeaderView(headerView)
		val footerView = LayoutInflater.from(context).inflate(R.layout.balance_list_footer, null)
		footerView.isClickable = true
		// Consumes clicks on the footer
		footerView.setOnClickListener { }
		findViewById<ListView>(R.id.listView)?.addFooterView(footerView)
		this.setOnItemClickListener()
		list = ArrayList<BalanceCell.BalanceItem>()
		adapter = Adapter(context, list)
		findViewById<ListView>(R.id.listView).adapter = adapter
		initControls()
	}

	private fun setOnItemClickListener() {
		findViewById<ListView>(R.id.listView)?.onItemClickListener = AdapterView.OnItemClickListener { view, v, listPosition, id ->
			// The list's header row comes first, so the adapter's item is listPosition less the headers.
			val position = listPosition - (view as ListView).headerViewsCount
            // Negative positions are the header, and position equal to count is the footer, so
            // both are ignored.
            if (position >= 0 && position < adapter?.count ?: 0) {
				val item = HTTPClient.getInstance()
                when (adapter?.getItem(position)?.type) {
					BalanceItemType.MATCH -> {
						// The row's id and the HTTPClient user and session go into the query, and
						// the result is passed through BaseApplication.url before being opened
						// under the "url" extra.
						val link = BaseApplication.url(String.format("https://www.syvavex.com/cgi-bin/show_mt.plx?tid=%s&partner=GC&a_usr=%s&a_sid=%s",
                                adapter?.getItem(position)?.id,
                                URLEncoder.encode(item!!.user),
                                item.session))
						val intent = Intent(this@BalanceActivity, WebViewActivity::class.java)
						intent.putExtra("url", link)
						startActivity(intent)
					}
					BalanceItemType.VIRTUAL_GOODS -> {
						val link = BaseApplication.url(String.format("https://www.syvavex.com/cgi-bin/vgoodinfo.plx?id=%s&a_usr=%s&a_sid=%s",
                                adapter?.getItem(position)?.id,
								item!!.user,
                                item.session))
						val intent = Intent(this@BalanceActivity, WebViewActivity::class.java)
						intent.putExtra("url", link)
						startActivity(intent)
					}
					else -> {}
				}
			}

		}
	}

	private fun initControls() {
		val lostTicketsLabel = findViewById<TextView>(R.id.withdrawnTitcketsLabel)
		lostTicketsLabel?.setTextColor(-0x100000)
		val wonTicketsLabel = findViewById<TextView>(R.id.addedTitcketsLabel)
		wonTicketsLabel?.setTextColor(-0xff8000)
		dataPickerHelper.launchDataPicker()
		dataPickerHelper.firstUpdate()
	}

	fun onSubmit(v: View) {
		dataPickerHelper.onSubmit()
	}

	fun refresh(dateStart: Calendar?, dateEnd: Calendar?) {
		if (null == progressDialog) {
			progressDialog = SafeProgressDialog.show(this, getString(R.string.loading), getString(R.string.wait))
		}

		val sYearStart = dateStart?.get(Calendar.YEAR)
		// Calendar.MONTH is zero-based, so March (2) is sent as "3"; a null dateStart gives "1"
		// here from the ?: 0 default.
		val sMonthStart = (dateStart?.get(Calendar.MONTH) ?: 0) + 1
		val sDayStart = dateStart?.get(Calendar.DAY_OF_MONTH)

		val sYearEnd = dateEnd?.get(Calendar.YEAR)
		val sMonthEnd = (dateEnd?.get(Calendar.MONTH) ?: 0) + 1
		val sDayEnd = dateEnd?.get(Calendar.DAY_OF_MONTH)

		val requestModel = AccountRequest(
			null,
            null,
            sYearStart.toString(),
            sYearEnd.toString(),
            sMonthStart.toString(),
            sMonthEnd.toString(),
            sDayStart.toString(),
            sDayEnd.toString()
		)
        // The callback handles both failure paths the same way: dismiss the dialog first, then
        // show a message.
        accountStatmentInteractor.getAccountStatement(requestModel) { responce: AccountResponse?, throwable: Throwable? ->
            if (throwable != null || responce == null) {
				// On a transport error or null response the progress dialog is dismissed before
				// the error message is shown.
				dismissProgressDialog()
				MessageBox.show(this, R.string.error, R.string.try_again)
			} else {
				dismissProgressDialog()
				// Only code 0 is treated as success; any other code shows the server's descr text.
				when (responce.code) {
					0 -> parseResult(responce, dateStart, dateEnd)
					else -> MessageBox.show(this, R.string.error, responce.descr)
				}
			}
		}
	}

	/**
	 * Clears the adapter, builds one BalanceItem per row, sums positive and non-positive amounts
	 * separately, and tracks the first and last row stamps for the header.
	 */
	private fun parseResult(result: AccountResponse, dateStart: Calendar?, dateEnd: Calendar?) {
		adapter?.clear()
		var list = arrayListOf<BalanceCell.BalanceItem>()
		try {
			var stamp = ""
			var start = ""
			var isFirst = true
			var balancePlus = 0.0
			var balanceMinus = 0.0

			// If rows is null, the !! throws inside the try, so the list stays empty and
			// setTotalPeriod is skipped.
			for (row in result.rows!!) {

				val type =
                    if (row.type == null) BalanceItemType.UNKNOWN else BalanceCell.BalanceItemType.fromString(
                        row.type
                    )
				val id = row.eventId
				val description = row.description
				val time = String.format("%s %s, %s", getString(R.string.account_statement_time), row.date, row.time)
				val amount = row.amount
				val balance = String.format("%s %s", getString(R.string.account_statement_balance), row.acctStamp)
				list.add(BalanceCell.BalanceItem(id, description, time, amount, balance, type))

				// A missing amount counts as 0.0 and lands in the minus total; amounts "5", "-3"
				// and "0" give balancePlus 5.0 and balanceMinus -3.0. A non-numeric amount throws
				// and ends the loop.
				val currentBalance = row.amount?.toDouble() ?: 0.0
				if (currentBalance > 0) {
					balancePlus += currentBalance
				} else {
					balanceMinus += currentBalance
				}
				// stamp ends as the last row's acctStamp, while start keeps the first row's.
				stamp = row.acctStamp ?: ""
				if (isFirst) {
					isFirst = false
					start = row.acctStamp ?: ""
				}
			}
			// The last row's stamp is passed as startBalance and the first row's as endBalance.
			setTotalPeriod(dateStart, stamp, dateEnd, start, result.rows!!.size, balancePlus, balanceMinus)

		} catch (e: Exception) {
            if (Log.LOG_ENABLED) {
                Log.d("Cannot get account statement")
			e.printStackTrace()
			}
		}

		// Items are added after the try, so rows parsed before an exception are still shown.
		for (item in list) {
			adapter?.add(item)
		}
	}

	/**
	 * Fills balance_header2 with start date, startBalance, end date and endBalance in that order,
	 * echoes both dates into the edit fields, and writes the row count and both totals into the
	 * footer labels.
	 */
	private fun setTotalPeriod(dateStart: Calendar?, startBalance: String, dateEnd: Calendar?, endBalance: String, size: Int, plusTotal: Double, minusTotal: Double) {
		val headerText = String.format(resources.getString(R.string.balance_header2),
                df?.format(dateStart?.time), startBalance, df?.format(dateEnd?.time), endBalance)

		val headerTextView = findViewById<TextView>(R.id.balance_header_text)
		headerTextView?.text = headerText

        Log.d(df?.format(dateStart?.time))
		findViewById<EditText>(R.id.startEdit)?.setText(df?.format(dateStart?.time))
		findViewById<EditText>(R.id.endEdit)?.setText(df?.format(dateEnd?.time))

		findViewById<TextView>(R.id.totalLabel)?.let {
			it.text = String.format(resources.getString(R.string.balance_footer1), size)
		}
		findViewById<TextView>(R.id.addedTitcketsLabel)?.let {
			it.text = String.format(resources.getString(R.string.balance_footer2), plusTotal)
		}
		findViewById<TextView>(R.id.withdrawnTitcketsLabel)?.let {
			it.text = String.format(resources.getString(R.string.balance_footer3), minusTotal)
		}
	}


	fun buyTickets(v: View) {
		val buttonFooter = findViewById<Button>(R.id.buyTickets)
		// The button stays disabled until TicketPurchase calls the completion block, which blocks
		// repeated taps while a purchase is running.
		buttonFooter.isEnabled = false
        BaseActivity.analyticsManager?.logEvent("buy_tickets_click")
        BaseActivity.analyticsManager?.logEvent("buy_tickets_account_statement")

        TicketPurchase.getInstance().startBuyTickets(this)
        {
			val buttonFooter = findViewById<Button>(R.id.buyTickets)
			buttonFooter.isEnabled = true
		}
	}

	private fun dismissProgressDialog() {
		// Resetting the field to null lets the next refresh create a new dialog.
		progressDialog?.let {
			it.dismiss()
			progressDialog = null
		}
	}

	override fun onDestroy() {
		super.onDestroy()

		dismissProgressDialog()
	}

	override fun isAuthorizationRequires() = true

	class Adapter(context: Context, obj: List<BalanceCell.BalanceItem>)
		: ArrayAdapter<BalanceCell.BalanceItem>(context, R.layout.balance_cell, obj) {

		/**
		 * Reuses convertView as a BalanceCell when given one, otherwise inflates balance_cell, and
		 * binds the item at position.
		 */
		override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            return ((convertView as BalanceCell?)
                ?: LayoutInflater.from(context).inflate(R.layout.balance_cell, null) as BalanceCell).apply {
                this.setBalance(getItem(position))
            }
		}
	}

}
