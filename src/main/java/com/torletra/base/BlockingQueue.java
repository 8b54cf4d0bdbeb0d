package com.torletra.base;

import java.util.LinkedList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A bounded FIFO. push() blocks while full and pop() while empty. wakeup() releases both; it is
 * kept pending until a pop() returns null for it, so a wakeup sent before the consumer waits is not
 * lost. lock()/unlock() take the queue's own lock, so a caller can make several steps one.
 */
public class BlockingQueue<T> {

	public interface OnBlockingQueueListener<T> {
		void onClear(T element);
	}

	private final ReentrantLock _lock = new ReentrantLock();
	private final Condition _notEmpty = _lock.newCondition();
	private final Condition _notFull = _lock.newCondition();
	private final LinkedList<T> _elements = new LinkedList<T>();
	private final int _capacity;
	private OnBlockingQueueListener<T> _listener;
	private boolean _wakeupPending = false;

	public BlockingQueue(int capacity) {
		_capacity = capacity;
	}

	public void setListener(OnBlockingQueueListener<T> listener) {
		_listener = listener;
	}

	/**
	 * Returns false when woken by wakeup() while the queue is still full.
	 */
	public boolean push(T element) {
		_lock.lock();
		try {
			while (_elements.size() >= _capacity) {
				if (_wakeupPending)
					return false;
				_notFull.await();
			}
			_elements.add(element);
			_notEmpty.signal();
			return true;
		} catch (InterruptedException e) {
			return false;
		} finally {
			_lock.unlock();
		}
	}

	/**
	 * Returns null when woken by wakeup().
	 */
	public T pop() {
		_lock.lock();
		try {
			while (_elements.isEmpty() && !_wakeupPending)
				_notEmpty.await();
			if (_wakeupPending) {
				_wakeupPending = false;
				return null;
			}
			T element = _elements.poll();
			_notFull.signal();
			return element;
		} catch (InterruptedException e) {
			return null;
		} finally {
			_lock.unlock();
		}
	}

	public void clear() {
		_lock.lock();
		try {
			while (!_elements.isEmpty()) {
				T element = _elements.poll();
				if (_listener != null)
					_listener.onClear(element);
			}
			_notFull.signalAll();
		} finally {
			_lock.unlock();
		}
	}

	public boolean isEmpty() {
		_lock.lock();
		try {
			return _elements.isEmpty();
		} finally {
			_lock.unlock();
		}
	}

	public void wakeup() {
		_lock.lock();
		try {
			_wakeupPending = true;
			_notEmpty.signalAll();
			_notFull.signalAll();
		} finally {
			_lock.unlock();
		}
	}

	public void lock() {
		_lock.lock();
	}

	public void unlock() {
		_lock.unlock();
	}
}
