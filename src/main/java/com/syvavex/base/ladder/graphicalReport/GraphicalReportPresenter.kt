/*
 * Holds the selected from and to dates and turns each change into a report request. launch must
 * run first, because state is lateinit and every other entry point reads it. Each load shows the
 * busy indicator and asks the interactor for the report. The callback hides the indicator, then
 * passes on the error if there is one, otherwise the result.
 */
package com.syvavex.base.ladder.graphicalReport

import com.syvavex.base.data.model.graphicalReport.GraphicalReportFilterModel
import com.syvavex.base.data.network.interactors.GraphicalReportInteractor
import java.io.Serializable
import java.util.Calendar

class GraphicalReportPresenter(
    private val view: GraphicalReportViewIface,
    private val interactor: GraphicalReportInteractor
) {

    data class State(var dateFrom: Calendar, var dateTo: Calendar) : Serializable

    lateinit var state: State

    companion object {
        public const val DATE_FROM = "DATE_FROM"
        public const val DATE_TO: String = "DATE_TO"
        private const val FIRST_DAY_IN_MONTH = 1
    }

    fun launch(savedState: State?) {
        state = savedState ?: createState()
        view.showPeriodFromDate(state.dateFrom)
        view.showPeriodToDate(state.dateTo)
        showGraphicalReport()
    }

    private fun createState(): State {
        val dateFrom = Calendar.getInstance()
        // Calendar set(year, month, day) keeps the current year and month and moves the day to the
        // first, leaving the time of day as is; opened on the 17th of a month, dateFrom becomes
        // the 1st of that month.
        dateFrom[dateFrom[Calendar.YEAR], dateFrom[Calendar.MONTH]] = FIRST_DAY_IN_MONTH
        val dateTo = Calendar.getInstance()
        return State(dateFrom, dateTo)
    }

    fun dateButtonClicked(stateTAG: String) {
        val date = when (stateTAG) {
            DATE_FROM -> state.dateFrom
            else -> state.dateTo
        }
        // date is the same Calendar held in state, so the picker's callback edits state directly,
        // and the next load and any later save see the new value.
        view.selectDate(date) { year: Int, month: Int, day: Int ->
            date[year, month] = day
            when (stateTAG) {
                DATE_FROM -> view.showPeriodFromDate(date)
                else -> view.showPeriodToDate(date)
            }
            showGraphicalReport()
        }
    }

    private fun showGraphicalReport() {
        loadData(getTimeModel(state.dateFrom, state.dateTo))
    }

    fun refreshTable() {
        showGraphicalReport()
    }

    private fun loadData(timeModel: GraphicalReportFilterModel) {
        view.setBusyIndicatorVisible(true)
        interactor.getReport(timeModel)
        { result, error ->
            view.setBusyIndicatorVisible(false)
            when {
                error != null -> {
                    view.showError(error.message ?: "")
                }
                result != null -> {
                    view.showGraphicalReport(result)
                }
            }
        }
    }

    /**
     * Calendar.MONTH is zero-based and is sent unchanged, so a date in March gives mmf "2".
     */
    private fun getTimeModel(date_from: Calendar?, date_to: Calendar?): GraphicalReportFilterModel {
        return GraphicalReportFilterModel(
            yyf = date_from?.get(Calendar.YEAR).toString(),
            mmf = date_from?.get(Calendar.MONTH).toString(),
            ddf = date_from?.get(Calendar.DATE).toString(),
            yyt = date_to?.get(Calendar.YEAR).toString(),
            mmt = date_to?.get(Calendar.MONTH).toString(),
            ddt = date_to?.get(Calendar.DATE).toString()
        )
    }
}
