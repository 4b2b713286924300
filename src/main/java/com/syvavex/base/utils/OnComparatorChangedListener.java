package com.syvavex.base.utils;

/**
 * Told when a list header switches the comparator its rows are sorted by.
 */
public interface OnComparatorChangedListener {
    void onComparatorChanged();
}
