/*
 * Requests a graphical report for the current game over a date range from a filter model. Each
 * year, month and day is sent as its own text field, and the answer arrives through the base class
 * enqueue.
 */
package com.syvavex.base.data.network.interactors

import com.syvavex.base.Game
import com.syvavex.base.data.model.graphicalReport.GraphicalReportFilterModel
import com.syvavex.base.data.model.graphicalReport.ResponseGraphicalReport
import com.syvavex.base.data.network.ApiService

class GraphicalReportInteractor(private val apiService: ApiService?) : BaseInteractor<ResponseGraphicalReport>() {
    /**
     * For example, a filter with mmf 0 and mmt 11 sends months 1 and 12, while years and days pass
     * through unchanged.
     */
    fun getReport(
        timeModel: GraphicalReportFilterModel,
        callback: (response: ResponseGraphicalReport?, throwable: Throwable?) -> Unit
    ) {
        // the filter model keeps months zero-based, the server expects them one-based
        call = apiService?.getGraphicalReport(
            Game.getInstance().gameId.toString(),
            "1",
            "999",
            timeModel.yyf,
            (timeModel.mmf.toInt() + 1).toString(),
            timeModel.ddf,
            timeModel.yyt,
            (timeModel.mmt.toInt() + 1).toString(),
            timeModel.ddt,
            "1"
        )
        super.enqueue(callback)
    }
}
