package com.syvavex.base.data.network

/**
 * The value field is the integer code sent on the wire.
 */
enum class LagMode(val value: Int) {

    /** Request for current lag  */
    LAG_REQ(1),

    /** Response with current lag  */
    LAG_RES(2)
}
