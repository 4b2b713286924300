/*
 * Shows a graphical report table and acts as the passive view for GraphicalReportPresenter, which
 * drives the screen through the view interface callbacks. The report rows live in tableList, which
 * the recycler adapter shares, so each new report refills that list in place. The presenter's
 * state is saved to the Bundle under "presenterState" and handed back to launch when the activity
 * is recreated. The date buttons and pull-to-refresh only forward events to the presenter, which
 * answers with date pickers, formatted dates, the busy indicator or error toasts.
 */
package com.syvavex.base.ladder.presentation.activities.graphicalReport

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
import com.syvavex.base.ladder.data.GraphicalReportRepository
import com.syvavex.base.ladder.data.NetworkClient
import com.syvavex.base.ladder.model.graphicalReport.GraphicalReportTableDescription
import com.syvavex.base.ladder.model.graphicalReport.ResponseGraphicalReport
import com.syvavex.base.ladder.utils.DataPickerUtils
import com.zenberel.utils.ButtonPlus
import java.util.Calendar

class GraphicalReportActivity : BaseActivity(), GraphicalReportViewIface {
    companion object {
        fun newInstance(context: Context) {
            // This is a plain Intent with no extras, so the screen starts with no input beyond any
            // saved presenter state.
            val intent = Intent(context, GraphicalReportActivity::class.java)
            context.startActivity(intent)
        }
    }

    private lateinit var dataPicker: DataPickerUtils
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private val repository = GraphicalReportRepository(NetworkClient())
    /**
     * The presenter is built when the activity object is created, before onCreate, and gets this
     * activity as its view; callbacks that touch the layout only work after setContentView.
     */
    private val presenter = GraphicalReportPresenter(this, repository)
    /**
     * The adapter holds this same list object, so it is cleared and refilled but never reassigned.
     */
    private val tableList = mutableListOf<GraphicalReportTableDescription>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ladder_graphical_report)
        dataPicker = DataPickerUtils(this)
        setClickListener()
        setRecyclerView()
        initSwipeRefresh()
        // This call comes last, so the layout, listeners and adapter already exist when the
        // presenter calls back. A missing or non-State saved value becomes null, and launch
        // receives that on a fresh start.
        presenter.launch(savedInstanceState?.get("presenterState") as? GraphicalReportPresenter.State)
    }

    private fun initSwipeRefresh() {
        swipeRefresh = findViewById(R.id.swipeRefresh)
        swipeRefresh.setOnRefreshListener {
            // The swipe spinner is hidden at once, and progress is shown instead through
            // setBusyIndicatorVisible.
            swipeRefresh.isRefreshing = false
            presenter.refreshTable()
        }
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        // The state is stored as Serializable under the same key that onCreate reads back.
        outState?.putSerializable("presenterState", presenter.state)
    }

    override fun showGraphicalReport(report: ResponseGraphicalReport) {
        // The list is cleared and refilled, then the adapter is notified, so the whole table is
        // redrawn even when the row count is unchanged.
        tableList.clear()
        tableList.addAll(report.table)
        findViewById<RecyclerView>(R.id.graphicalRecycleView).adapter?.notifyDataSetChanged()
    }

    private fun setRecyclerView() {
        findViewById<RecyclerView>(R.id.graphicalRecycleView).layoutManager = LinearLayoutManager(
            this
        )
        findViewById<RecyclerView>(R.id.graphicalRecycleView).adapter =
            GraphicalReportRecyclerAdapter(
                tableList
            )
    }

    private fun setClickListener() {
        findViewById<ButtonPlus>(R.id.backButton).setOnClickListener {
            onBackPressed()
        }
        findViewById<Button>(R.id.buttonPeriodFrom).setOnClickListener {
            // The string key tells the presenter which of the two period bounds to edit.
            presenter.dateButtonClicked("DATE_FROM")
        }
        findViewById<Button>(R.id.buttonPeriodTo).setOnClickListener {
            presenter.dateButtonClicked("DATE_TO")
        }
    }

    override fun selectDate(date: Calendar, onSelectCallback: (Int, Int, Int) -> Unit) {
        // The picker opens at the given date, and the chosen year, month and day are passed to the
        // callback unchanged.
        dataPicker.showDate(date) { year, month, day -> onSelectCallback(year, month, day) }
    }

    override fun showPeriodFromDate(value: Calendar) {
        findViewById<Button>(R.id.buttonPeriodFrom).text = dataPicker.getFormattedDate(value)
    }

    override fun showPeriodToDate(value: Calendar) {
        findViewById<Button>(R.id.buttonPeriodTo).text = dataPicker.getFormattedDate(value)
    }

    override fun setBusyIndicatorVisible(visible: Boolean) {
        // GONE also removes the bar from the layout, unlike INVISIBLE.
        if (visible) findViewById<View>(R.id.gcProgressBar).visibility =
            View.VISIBLE
        else findViewById<View>(R.id.gcProgressBar).visibility = View.GONE
    }

    override fun isAuthorizationRequires(): Boolean {
        return true
    }

    override fun showError(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Destruction is forwarded to the presenter, which still holds this activity as its view.
        presenter.onDestroy()
    }
}
