/*
 * Each row kind maps to a distinct int that serves as a RecyclerView view type.
 */
package com.syvavex.base.ladder.presentation.activities.main.ladderhalladapter

/** The ladder hall's row kinds and their RecyclerView view types. */
enum class RowType(val rowType: Int) {
    HEADER_TABLE_ROW_TYPE(0),
    PLAYERS_ROW_TYPE(1),
    FOOTER_ROW_TYPE(2),
    TOURNEYS_ROW_TYPE(3),
    NEWS_ROW_TYPE(4)
}
