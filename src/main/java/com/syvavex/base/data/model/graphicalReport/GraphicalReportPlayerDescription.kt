/*
 * Describes one player as nullable strings plus an Int isWinner whose range is unconstrained here.
 */
package com.syvavex.base.data.model.graphicalReport

data class GraphicalReportPlayerDescription(
    val id: String?,
    val isWinner: Int,
    val posStart: String?,
    val posFinish: String?,
    val name: String?
)
