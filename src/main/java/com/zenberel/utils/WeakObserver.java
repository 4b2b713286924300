/*
 * Keeps listeners through weak references, so registration alone does not keep them alive. Cleared
 * entries are pruned whenever the list is walked.
 */
package com.zenberel.utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class WeakObserver<I> {
	private ArrayList<WeakReference<I>> listeners = new ArrayList<WeakReference<I>>();

	public void addListener(I listener) {
		listeners.add(new WeakReference<I>(listener));
	}

	public void removeListener(I listener) {
		for (int i = 0; i < listeners.size(); i++) {
			WeakReference<I> item = listeners.get(i);
			if (item.get() == null || item.get() == listener) {
				listeners.remove(i);
				// Stepping back after a removal keeps the element shifted into slot i from being
				// skipped.
				i--;
			}
		}
	}

	/**
	 * The returned list is a new list of strong references, separate from the internal list.
	 */
	public List<I> getListeners() {
		ArrayList<I> newListeners = new ArrayList<I>();
		for (int i = 0; i < listeners.size(); i++) {
			WeakReference<I> item = listeners.get(i);
			I listener = item.get();
			if (listener == null) {
				listeners.remove(i);
				i--;
			} else {
				newListeners.add(listener);
			}
		}
		return newListeners;
	}
}
