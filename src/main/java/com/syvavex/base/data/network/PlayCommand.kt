/*
 * Pairs each game command with a fixed integer code in value. Codes 0 to 30 equal the ordinal, but
 * SKIP sits apart at 50, so lookups must match value rather than ordinal.
 */
package com.syvavex.base.data.network

enum class PlayCommand(val value: Int) {

    OK(0),

    RESIGN(1),

    DRAW(2),

    TAKEBACK(3),

    STALEMATE(4),

    REPEAT(5),

    WIN(6),

    RESIGN_CUR(7),

    RESIGN_DBL(8),

    START(9),

    DRAW_OK(10),

    TAKEBACK_OK(11),

    ACTION_REFUSED(12),

    CHECK_TIME(13),

    LOST(14),

    ABORT(15),

    ABORT_OK(16),

    LEAVE_S(17),

    RESTART(18),

    RESTART_OK(19),

    LEAVE(20),

    REVIEW_ABORT(21),

    KNOCK(22),

    CONTINUE(23),

    GET_DICE(24),

    TAKEBACK_NOK(25),

    CHECK_TIME_DR(26),

    RESCUR_OK(27),

    RESDBL_OK(28),

    ABORT_PM(29),
    PLAY_CHECK_TAKEBACK(30),

    SKIP(50);
}
