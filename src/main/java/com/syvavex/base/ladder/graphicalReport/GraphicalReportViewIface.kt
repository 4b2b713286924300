/*
 * What the graphical report screen shows: the ends of the chosen period, a date picker whose
 * callback gets three ints, a busy indicator, errors and the report.
 */
package com.syvavex.base.ladder.graphicalReport

import com.syvavex.base.data.model.graphicalReport.ResponseGraphicalReport
import java.util.Calendar

interface GraphicalReportViewIface {
    fun showPeriodFromDate(value: Calendar)
    fun showPeriodToDate(value: Calendar)
    fun selectDate(date: Calendar, onSelectCallback: (Int, Int, Int) -> Unit)
    fun setBusyIndicatorVisible(visible: Boolean)
    fun showError(message: String)
    fun showGraphicalReport(report: ResponseGraphicalReport)
}
