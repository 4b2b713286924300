package com.zenberel.utils;

import java.util.Comparator;

/**
 * Orders in the reverse of the wrapped comparator.
 */
public class ReverseComparator<T> implements Comparator<T> {
	private final Comparator<T> comparator;

	public ReverseComparator(Comparator<T> comparator) {
		this.comparator = comparator;
	}

	@Override
	public int compare(T a, T b) {
		return comparator.compare(b, a);
	}
}
