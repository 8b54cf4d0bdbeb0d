package com.torletra.base;

import java.util.Collection;
import java.util.LinkedList;

/**
 * A fixed set of reusable objects. consume() never blocks: it returns null when every object is
 * in use.
 */
public class Pool<T> {
	private final LinkedList<T> _free = new LinkedList<T>();

	public Pool() { }

	public synchronized void init(Collection<? extends T> items) {
		_free.clear();
		_free.addAll(items);
	}

	public synchronized T consume() {
		return _free.poll();
	}

	public synchronized void release(T item) {
		if (item != null && !_free.contains(item))
			_free.add(item);
	}
}
