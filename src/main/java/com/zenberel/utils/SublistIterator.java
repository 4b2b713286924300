/*
 * Yields every non-empty subset of a list in turn. A counter serves as a bitmask whose set bits
 * pick elements in list order.
 */
package com.zenberel.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SublistIterator<T> implements Iterator<List<T>> {
	private static final int MAX_MASTER_LIST_SIZE = 10;
	private List<T> masterList;
	private long subsetsCount;
	/**
	 * The counter starts at 1 so the empty subset is skipped. For three elements it runs 1 through
	 * 7; for example, 5 (binary 101) gives elements 0 and 2.
	 */
	private long cursor = 0x01;

	public SublistIterator(List<T> masterList) {
		if (masterList.size() > MAX_MASTER_LIST_SIZE) {
			throw new IllegalArgumentException("Input array is too big: " + masterList.size());
		}
		this.masterList = masterList;
		// This is the subset count including the empty one, 1024 at the maximum size of 10.
		this.subsetsCount = 0x01 << masterList.size();
	}

	@Override
	public boolean hasNext() {
		return cursor < subsetsCount;
	}

	@Override
	public List<T> next() {
		List<T> valueHolder = new ArrayList<T>(masterList.size());
		for (int i = 0; i < masterList.size(); i++) {
			if ((cursor & (0x01 << i)) > 0) {
				valueHolder.add(masterList.get(i));
			}
		}
		cursor++;
		return valueHolder;
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}
}
