package com.torletra.base;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A reusable unit of work. cancel() before run() cancels it at once and calls onCancelled();
 * cancel() while running wakes await(), and onCancelled() is called after task() only if task()
 * saw the cancel through cancelled(). A finished task ignores cancel() until init() again.
 */
public abstract class Task {
	private enum State { READY, RUNNING, CANCELLED, DONE }

	private final ReentrantLock _lock = new ReentrantLock();
	private final Condition _cancelCondition = _lock.newCondition();
	private State _state = State.READY;
	private boolean _cancelRequested = false;
	private boolean _cancelObserved = false;

	protected void init() {
		_lock.lock();
		_state = State.READY;
		_cancelRequested = false;
		_cancelObserved = false;
		_lock.unlock();
	}

	protected abstract void task();

	protected void onCancelled() {
	}

	public void run() {
		_lock.lock();
		if (_state != State.READY) {
			_lock.unlock();
			return;
		}
		_state = State.RUNNING;
		_lock.unlock();

		task();

		_lock.lock();
		boolean observed = _cancelObserved;
		_state = State.DONE;
		_lock.unlock();

		if (observed)
			onCancelled();
	}

	public void cancel() {
		boolean cancelNow = false;
		_lock.lock();
		if (_state == State.READY) {
			_state = State.CANCELLED;
			cancelNow = true;
		} else if (_state == State.RUNNING) {
			_cancelRequested = true;
			_cancelCondition.signalAll();
		}
		_lock.unlock();

		if (cancelNow)
			onCancelled();
	}

	protected boolean cancelled() {
		_lock.lock();
		try {
			if (_cancelRequested)
				_cancelObserved = true;
			return _cancelRequested;
		} finally {
			_lock.unlock();
		}
	}

	/**
	 * Waits up to ms milliseconds, returning early when cancelled.
	 */
	protected void await(long ms) {
		_lock.lock();
		try {
			long nanos = TimeUnit.MILLISECONDS.toNanos(ms);
			while (!_cancelRequested && nanos > 0)
				nanos = _cancelCondition.awaitNanos(nanos);
		} catch (InterruptedException e) {
			// returns early
		} finally {
			_lock.unlock();
		}
	}
}
