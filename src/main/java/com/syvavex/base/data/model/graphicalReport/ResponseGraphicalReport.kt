/*
 * Wraps a non-null list of table descriptions; nothing here forbids an empty list or enforces
 * order.
 */
package com.syvavex.base.data.model.graphicalReport

data class ResponseGraphicalReport(
        val table: List<GraphicalReportTableDescription>
)
