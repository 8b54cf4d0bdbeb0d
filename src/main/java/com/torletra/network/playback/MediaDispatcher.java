/*
 * Runs a dedicated thread that hands frame tasks from a bounded BlockingQueue to the
 * IMediaDispatcherContext one at a time, optionally after an audio/video sync delay. push() is
 * called from the receiving side and run() drains the queue on this thread. A shared counter of
 * undispatched frames lets waitUntilDispatched() block a caller until every pushed frame has been
 * delivered or cancelled. setSync() and clearSync() change the sync settings under a lock that
 * each task reads. startup() must run before queued frames are processed, and shutdown() stops the
 * loop, joins the thread, then cancels whatever is left.
 */
package com.torletra.network.playback;

import com.torletra.base.Assertion;
import com.torletra.base.BlockingQueue;
import com.torletra.base.Pool;
import com.torletra.base.Task;
import com.torletra.media.MediaFrame;
import com.torletra.media.MediaPosition;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Worker thread that hands received frames to the context one at a time through a queue of two.
 * When sync is on, a visible video frame is first held back by the delay the AVSynchronizer
 * computes. Tasks are recycled from a fixed pool, so every task must release its frame before it
 * goes back to the pool.
 */
public class MediaDispatcher extends Thread {

    /**
     * Passed to setPriority; this sits above Thread.NORM_PRIORITY (5) and below
     * Thread.MAX_PRIORITY (10).
     */
    private static final int PRIORITY = 8;

    /**
     * Capacity of the BlockingQueue; initTaskPool sizes the task pool from it.
     */
    private static final int QUEUE_SIZE = 2;

    private IMediaDispatcherContext _context;

    private BlockingQueue<PopMediaTask> _queue;

    private Pool<PopMediaTask> _poolTask;

    /**
     * Task the run loop is executing, or null between tasks; clear() reads it from another thread
     * to cancel a frame waiting out its delay.
     */
    private PopMediaTask _currentTask;

    // Frames pushed and not yet dispatched or cancelled, guarded by _lockUndispatched.
    private int _undispatched = 0;

    /**
     * Monitor for both the counter updates and the wait/notifyAll pairing in waitUntilDispatched.
     */
    private final Object _lockUndispatched = new Object();

    private AVSynchronizer _avSyncher;

    /**
     * Guards _sync, _speed, _direction and the synchronizer reset against the reads made in
     * PopMediaTask.task().
     */
    private ReentrantLock _lockSyncInfo;

    /**
     * Checked by the run loop and by waitUntilDispatched, so waiters stop waiting once shutdown
     * has begun.
     */
    private boolean _stopRequested;

    /**
     * While false, no task computes a delay and every frame is dispatched at once.
     */
    private boolean _sync = false;

    private int _speed;

    private PlayRequest.Direction _direction;

    public MediaDispatcher(IMediaDispatcherContext context) {
        setPriority(PRIORITY);

        _context = context;
        initTaskPool();

        _queue = new BlockingQueue<>(QUEUE_SIZE);
        // For a task dropped from the queue, cancel must release the frame (the assertion checks
        // it), and dispatched() balances the count taken in push() so a cleared frame never leaves
        // waitUntilDispatched hanging.
        _queue.setListener(new BlockingQueue.OnBlockingQueueListener<PopMediaTask>() {

            @Override
            public void onClear(PopMediaTask element) {
                element.cancel();
                dispatched();
                Assertion.assertTrue(element.frameReleased());
                // Returned to the pool only after the frame is released, so push() can safely
                // rebind it.
                _poolTask.release(element);
            }
        });

        _avSyncher = new AVSynchronizer();
        _lockSyncInfo = new ReentrantLock();
    }

    private void initTaskPool() {
        ArrayList<PopMediaTask> tasks = new ArrayList<>();

        // For a queue of 2 this gives 2 * 2 = 4 tasks, which covers two queued, one held by run()
        // and one being filled by push().
        final int TASK_POOL_COUNT = (QUEUE_SIZE * 2);
        for (int i = 0; i < TASK_POOL_COUNT; ++i) {
            tasks.add(new PopMediaTask());
        }

        _poolTask = new Pool<>();
        _poolTask.init(tasks);
    }

    /**
     * Each new play request resets the synchronizer for all media and stores speed and direction
     * before enabling sync, all under one lock, so a running task never sees a mix of old and new
     * settings.
     */
    public void setSync(int speed, PlayRequest.Direction direction) {
        _lockSyncInfo.lock();
        _avSyncher.reset(AVSynchronizer.MediaMask.All);
        _speed = speed;
        _direction = direction;
        _sync = true;
        _lockSyncInfo.unlock();
    }

    /**
     * Only the flag changes; speed, direction and synchronizer state stay until the next setSync.
     */
    public void clearSync() {
        _lockSyncInfo.lock();
        _sync = false;
        _lockSyncInfo.unlock();
    }

    public void push(MediaFrame frame, MediaPosition position, boolean visible) {
        PopMediaTask task = _poolTask.consume();
        task.init(frame, position, visible);
        // Counted before the task is queued: if the count came after push, run() could dispatch
        // first and take the counter from 0 to -1, and the wake-up at zero would be missed.
        synchronized (_lockUndispatched) {
            _undispatched++;
        }
        _queue.push(task);
    }

    /**
     * Queued tasks are discarded through the onClear listener, then the running task is cancelled;
     * after its delay a cancelled task returns without dispatching.
     */
    public void clear() {
        _queue.clear();

        if (null != _currentTask) {
            _currentTask.cancel();
        }
    }

    /**
     * Called once per task, from run() or from onClear; reaching zero wakes every
     * waitUntilDispatched caller.
     */
    private void dispatched() {
        synchronized (_lockUndispatched) {
            if (--_undispatched == 0) {
                _lockUndispatched.notifyAll();
            }
        }
    }

    /**
     * Returns once every frame pushed so far has been dispatched or cancelled.
     */
    public void waitUntilDispatched() {
        synchronized (_lockUndispatched) {
            // The loop re-checks after each wake-up; an interrupt returns early even though frames
            // may still be pending.
            while (_undispatched > 0 && !_stopRequested) {
                try {
                    _lockUndispatched.wait();
                } catch (InterruptedException ex) {
                    return;
                }
            }
        }
    }

    public void startup() {
        _stopRequested = false;
        // Thread.start() throws IllegalThreadStateException if called a second time, so startup()
        // can be used once per instance.
        start();
    }

    public void shutdown() {
        _stopRequested = true;
        // Wakes a pop() blocked on an empty queue; the run loop tolerates the null it may return
        // and then sees the stop flag.
        _queue.wakeup();
        try {
            join();
        } catch (InterruptedException ex) {
            // do nothing.
        }
        // Runs after join(), so no task is in flight and only queued frames remain to be cancelled
        // and released.
        clear();
    }

    @Override
    public void run() {
        while (!_stopRequested) {
            // May return null, e.g. after wakeup(), which the loop skips.
            _currentTask = _queue.pop();
            if (null != _currentTask) {
                _currentTask.run();
                dispatched();
                // The idle notice fires only when nothing else is queued, e.g. after the last
                // frame of a burst, not after each frame.
                if (_queue.isEmpty()) {
                    _context.allMediaDispatched();
                }
                // Both the dispatch path and the cancel path must set this flag before the task
                // can be pooled.
                Assertion.assertTrue(_currentTask.frameReleased());
                PopMediaTask finished = _currentTask;
                // Dropped before the task goes back to the pool, so clear() never cancels a task
                // that push() may be reusing.
                _currentTask = null;
                _poolTask.release(finished);
            }
        }
    }

    /**
     * Carries one frame through an optional sync delay to the context; instances are reused, so
     * init() rebinds all state.
     */
    private class PopMediaTask extends Task {

        private MediaFrame _frame;

        private MediaPosition _position;
        private boolean _visible;

        private boolean _frameReleased = false;

        protected void init(MediaFrame frame, MediaPosition position, boolean visible) {
            super.init();
            // Cleared on every reuse; a leftover true would let the assertions pass without the
            // new frame being released.
            _frameReleased = false;
            _frame = frame;
            _position = position;
            _visible = visible;
        }

        @Override
        protected void task() {
            long delay = 0;
            // only visible video frames are delayed for synchronization
            if (MediaFrame.MediaFrameTypeVideo == _frame.type() && _visible) {
                // The lock covers only reading sync state and computing the delay; it is released
                // before await() so setSync and clearSync are not held up by a sleeping task.
                _lockSyncInfo.lock();
                if (_sync) {
                    delay = _avSyncher.delayFromCurrent(_frame, _speed, _direction);
                }
                _lockSyncInfo.unlock();
                if (delay > 0) {
                    await(delay);
                    // A task cancelled during its delay drops the frame here without handing it to
                    // the context.
                    if (cancelled()) {
                        return;
                    }
                }
            }
            _context.dispatchMedia(_frame, _position, _visible);
            // Feeds the frame just delivered into the synchronizer, which the next
            // delayFromCurrent call works from.
            _avSyncher.updateSync(_frame);
            // Released only after dispatchMedia has returned, so the context must not keep the
            // frame beyond that call.
            _frame.release();
            _frameReleased = true;
        }

        @Override
        protected void onCancelled() {
            // The cancel path releases too, so the frame is freed whether it was delivered or
            // dropped.
            _frame.release();
            _frameReleased = true;
        }

        public boolean frameReleased() {
            return _frameReleased;
        }

    }

}
