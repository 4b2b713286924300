/*
 * Screen that shows a table report for a chosen date range, acting as the view half of
 * GraphicalReportPresenter. Button taps and pull-to-refresh go to the presenter, which sends
 * dates, busy state, errors and report data back through GraphicalReportViewIface. The rows live
 * in tableList, which the adapter reads by reference, so new data is copied into that same list.
 * The presenter's State is written to the Bundle on save and handed back to launch on recreation,
 * so the chosen dates survive rotation.
 */
package com.syvavex.base.ladder.graphicalReport

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.syvavex.base.BaseActivity
import com.syvavex.base.R
import com.syvavex.base.data.model.graphicalReport.GraphicalReportTableDescription
import com.syvavex.base.data.model.graphicalReport.ResponseGraphicalReport
import com.syvavex.base.data.network.ApiService
import com.syvavex.base.data.network.NetworkClient
import com.syvavex.base.data.network.interactors.GraphicalReportInteractor
import com.syvavex.base.ladder.utils.DataPickerUtils
import com.zenberel.utils.ButtonPlus
import java.util.Calendar

class GraphicalReportActivity : BaseActivity(), GraphicalReportViewIface {
    companion object {
        fun newInstance(context: Context) {
            val intent = Intent(context, GraphicalReportActivity::class.java)
            context.startActivity(intent)
        }
    }

    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var dataPicker: DataPickerUtils
    private val api: ApiService = NetworkClient.getInstance().api
    private val interactor: GraphicalReportInteractor = GraphicalReportInteractor(api)
    /**
     * Built when the activity object is constructed, before onCreate, so it holds this view before
     * any layout exists; it calls back into the view only once launch runs.
     */
    private val presenter: GraphicalReportPresenter = GraphicalReportPresenter(this, interactor)
    /**
     * Shared with the adapter, which keeps this exact instance; replacing the list instead of
     * changing its contents would leave the adapter showing stale rows.
     */
    private val tableList: MutableList<GraphicalReportTableDescription> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_ladder_graphical_report)
        dataPicker = DataPickerUtils(this)
        setClickListener()
        setRecyclerView()
        initSwipeRefresh()
        // Runs last because launch at once sets the date button texts through dataPicker and
        // starts a load. With no saved Bundle or a missing key, the cast gives null and the
        // presenter builds default dates.
        presenter.launch((savedInstanceState?.get("presenterState") as? GraphicalReportPresenter.State))
    }

    private fun initSwipeRefresh() {
        swipeRefresh = findViewById(R.id.swipeRefresh)
        swipeRefresh.setOnRefreshListener {
            // The pull spinner is stopped at once; loading progress is shown by gcProgressBar
            // through setBusyIndicatorVisible instead.
            swipeRefresh.isRefreshing = false
            presenter.refreshTable()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // state is lateinit in the presenter; launch sets it in onCreate, which runs before this.
        outState.putSerializable("presenterState", presenter.state)
    }

    override fun showGraphicalReport(report: ResponseGraphicalReport) {
        tableList.clear()
        tableList.addAll(report.table)
        this.findViewById<RecyclerView>(R.id.graphicalRecycleView).adapter?.notifyDataSetChanged()
    }

    private fun setRecyclerView(){
        this.findViewById<RecyclerView>(R.id.graphicalRecycleView).layoutManager =
            LinearLayoutManager(this)
        this.findViewById<RecyclerView>(R.id.graphicalRecycleView).adapter =
            GraphicalReportRecyclerAdapter(tableList)
    }

    private fun setClickListener() {
        this.findViewById<ButtonPlus>(R.id.backButton).setOnClickListener {
            onBackPressed()
        }
        this.findViewById<Button>(R.id.buttonPeriodFrom).setOnClickListener {
            presenter.dateButtonClicked(GraphicalReportPresenter.DATE_FROM)
        }
        this.findViewById<Button>(R.id.buttonPeriodTo).setOnClickListener {
            presenter.dateButtonClicked(GraphicalReportPresenter.DATE_TO)
        }
    }

    override fun selectDate(date: Calendar, onSelectCallback: (Int, Int, Int) -> Unit) {
        dataPicker.showDate(date, onSelectCallback)
    }

    override fun showPeriodFromDate(value: Calendar) {
        val textButton = this.findViewById<Button>(R.id.buttonPeriodFrom)
        textButton.text = dataPicker.getFormattedDate(value)
    }

    override fun showPeriodToDate(value: Calendar) {
        val textButton = this.findViewById<Button>(R.id.buttonPeriodTo)
        textButton.text = dataPicker.getFormattedDate(value)
    }

    override fun setBusyIndicatorVisible(visible: Boolean) {
        if (visible) {
            this.findViewById<View>(R.id.gcProgressBar).visibility = View.VISIBLE
        } else {
            this.findViewById<View>(R.id.gcProgressBar).visibility = View.GONE
        }
    }

    override fun showError(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    override fun isAuthorizationRequires(): Boolean {
        return true
    }
}
