/*
 * Table operation modes, each mapped to an integer code from 7 to 11.
 */
package com.syvavex.base.data.network

enum class TableOpMode(val value: Int)
{
    BAR(7),
    ABORT_R(8),
    WIN_R(9),
    ABORT_PM(10),
    WIN_PM(11)
}
