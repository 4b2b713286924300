/*
 * Pairs nullable date and event strings with a non-null, possibly empty, list of player
 * descriptions.
 */
package com.syvavex.base.data.model.graphicalReport

data class GraphicalReportTableDescription(
    val date: String?,
    val event_type: String?,
    val event: String?,
    val players: List<GraphicalReportPlayerDescription>
)
