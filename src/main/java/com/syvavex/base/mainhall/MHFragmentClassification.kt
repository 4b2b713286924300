/*
 * Enumerates two classifications, TABLES and PLAYERS, with no extra state.
 */
package com.syvavex.base.mainhall

enum class MHFragmentClassification {
    TABLES, PLAYERS
}
