/*
 * Holds six mutable non-null strings; nothing here parses, checks or orders their contents.
 */
package com.syvavex.base.data.model.graphicalReport

data class GraphicalReportFilterModel(
        var yyf: String,
        var mmf: String,
        var ddf: String,
        var yyt: String,
        var mmt: String,
        var ddt: String
)
