/*
 * Sits between the playback screens and the connection for list queries. A request method builds a
 * key from its parameters and, under the lock, either finds a cached result or pushes the key onto
 * the queue for its kind. After unlocking, it either notifies the cached result or sends the
 * request through the delegate. When a response arrives, the matching Received method pops a key
 * from that queue, caches the result under it and notifies the delegate if the queue allows. Event
 * lists are never cached and only pass through their queue; flush drops cached results, and
 * cleanup also empties every queue.
 */
package com.torletra.VMAXHD_Flex.networkservice;

import com.torletra.VMAXHD_Flex.RequestQueue;
import com.torletra.base.BitMask32;
import com.torletra.base.Date;
import com.torletra.base.Interval;
import com.torletra.network.playback.Calendar;
import com.torletra.network.playback.EventList;
import com.torletra.network.playback.EventListRequest;
import com.torletra.network.playback.SectionList;
import com.torletra.network.playback.TimeSliceList;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Sends playback list requests through the delegate and hands their responses back. Calendar,
 * time slice and section results are cached by their request parameters; of several outstanding
 * requests of one kind only the last response is notified. Requests come from the caller's thread,
 * responses from the selector thread.
 */
public class PlaybackRequestCoordinator {
	public interface IPlaybackRequestCoordinatorDelegate {
		public void sendRecordingCalendarRequest(Date from, Date to);
		public void sendRecordingTimeSliceListRequest(Date date, BitMask32 channelMask);
		public void sendRecordingSectionListRequest(Interval interval, BitMask32 channelMask);
		public void sendEventCalendarRequest(Date from, Date to);
		public void sendEventListRequest(EventListRequest request);
		public void sendEventListContinueRequest(int maxItemCount, boolean forward);
		public void notifyRecordingCalendarReceived(Calendar calendar);
		public void notifyRecordingTimeSliceListReceived(TimeSliceList timeSliceList);
		public void notifyRecordingSectionListReceived(SectionList sectionList);
		public void notifyEventCalendarReceived(Calendar calendar);
		public void notifyEventListReceived(EventList eventList);
	}

	private IPlaybackRequestCoordinatorDelegate _delegate;
	/**
	 * Guards all queues and caches. It is never held while the delegate is called, so a delegate
	 * that sends or requests again does not run under it.
	 */
	private ReentrantLock _lock = new ReentrantLock();

	private RequestQueue<List<Object>> _recordingCalendarQueue = RequestQueue.lastAndOnlyResponseRespondRequestQueue();
	private RequestQueue<List<Object>> _recordingTimeSliceListQueue = RequestQueue.lastAndOnlyResponseRespondRequestQueue();
	private RequestQueue<List<Object>> _recordingSectionListQueue = RequestQueue.lastAndOnlyResponseRespondRequestQueue();
	private RequestQueue<List<Object>> _eventCalendarQueue = RequestQueue.lastAndOnlyResponseRespondRequestQueue();
	// EventList and EventListContinue are both answered by an event list message.
	private RequestQueue<Object> _eventListQueue = new RequestQueue<Object>();

	/**
	 * Each cache stores results by key and keeps them until flush or cleanup.
	 */
	private HashMap<List<Object>, Calendar> _recordingCalendarCache = new HashMap<List<Object>, Calendar>();
	private HashMap<List<Object>, TimeSliceList> _recordingTimeSliceListCache = new HashMap<List<Object>, TimeSliceList>();
	private HashMap<List<Object>, SectionList> _recordingSectionListCache = new HashMap<List<Object>, SectionList>();
	private HashMap<List<Object>, Calendar> _eventCalendarCache = new HashMap<List<Object>, Calendar>();

	public PlaybackRequestCoordinator(IPlaybackRequestCoordinatorDelegate delegate) {
		_delegate = delegate;
	}

	// Keys are built from values with equals(), so equal parameters find the same result.
	private static List<Object> key(Object... values) {
		// For example, key(from, to) is a two-element list. Two such lists with equal dates in the
		// same order are equal and hash alike, so they find the same cache entry.
		return Arrays.asList(values);
	}
	private static List<Object> intervalKey(Interval interval, BitMask32 channelMask) {
		// The mask enters the key as its int value, so cameras 0 and 2 give 5 whatever the mask
		// instance. The interval enters as its separate from and to values.
		return key(interval.from(), interval.to(), channelMask.asInt());
	}

	/**
	 * True when the result is cached: pending requests of the kind are then ignored and the caller
	 * notifies the cached result. Otherwise the request is queued and the caller sends it.
	 */
	private <T> boolean cachedOrQueued(HashMap<List<Object>, T> cache, RequestQueue<List<Object>> queue, List<Object> key) {
		if (cache.containsKey(key)) {
			queue.ignoreAll();
			return true;
		}
		// The key pushed here is the one that received later pops and stores the response under.
		queue.push(key);
		return false;
	}

	/**
	 * Caches the response under the request it answers. True when it should be notified.
	 */
	private <T> boolean received(HashMap<List<Object>, T> cache, RequestQueue<List<Object>> queue, T result) {
		boolean notify = queue.shouldNotifyResponse();
		// When the pop yields no key, nothing is cached, but notify still follows the queue's
		// answer.
		List<Object> key = queue.pop();
		if (key != null) cache.put(key, result);
		return notify;
	}

	public void requestRecordingCalendar(Date from, Date to) {
		_lock.lock();
		List<Object> key = key(from, to);
		boolean cached = cachedOrQueued(_recordingCalendarCache, _recordingCalendarQueue, key);
		// Read under the lock, on the same key as the check. It is null when the request was
		// queued instead.
		Calendar calendar = _recordingCalendarCache.get(key);
		_lock.unlock();
		// The delegate is called only after unlocking.
		if (cached) _delegate.notifyRecordingCalendarReceived(calendar);
		else _delegate.sendRecordingCalendarRequest(from, to);
	}

	public void requestRecordingTimeSliceList(Date date, BitMask32 channelMask) {
		_lock.lock();
		List<Object> key = key(date, channelMask.asInt());
		boolean cached = cachedOrQueued(_recordingTimeSliceListCache, _recordingTimeSliceListQueue, key);
		TimeSliceList timeSliceList = _recordingTimeSliceListCache.get(key);
		_lock.unlock();
		if (cached) _delegate.notifyRecordingTimeSliceListReceived(timeSliceList);
		else _delegate.sendRecordingTimeSliceListRequest(date, channelMask);
	}

	public void requestRecordingSectionList(Interval interval, BitMask32 channelMask) {
		_lock.lock();
		List<Object> key = intervalKey(interval, channelMask);
		boolean cached = cachedOrQueued(_recordingSectionListCache, _recordingSectionListQueue, key);
		SectionList sectionList = _recordingSectionListCache.get(key);
		_lock.unlock();
		if (cached) _delegate.notifyRecordingSectionListReceived(sectionList);
		else _delegate.sendRecordingSectionListRequest(interval, channelMask);
	}

	public void requestEventCalendar(Date from, Date to) {
		_lock.lock();
		List<Object> key = key(from, to);
		boolean cached = cachedOrQueued(_eventCalendarCache, _eventCalendarQueue, key);
		Calendar calendar = _eventCalendarCache.get(key);
		_lock.unlock();
		if (cached) _delegate.notifyEventCalendarReceived(calendar);
		else _delegate.sendEventCalendarRequest(from, to);
	}

	public void requestEventList(EventListRequest request) {
		_lock.lock();
		// Event lists skip the cache; the queued value only marks a pending request.
		_eventListQueue.push(request);
		_lock.unlock();
		_delegate.sendEventListRequest(request);
	}

	public void requestEventListContinue(int maxItemCount, boolean forward) {
		_lock.lock();
		// The direction is pushed only to count the outstanding request. Plain and continue
		// requests share one queue because both are answered by an event list.
		_eventListQueue.push(forward);
		_lock.unlock();
		_delegate.sendEventListContinueRequest(maxItemCount, forward);
	}

	public void recordingCalendarReceived(Calendar calendar) {
		_lock.lock();
		boolean notify = received(_recordingCalendarCache, _recordingCalendarQueue, calendar);
		_lock.unlock();
		if (notify) _delegate.notifyRecordingCalendarReceived(calendar);
	}

	public void recordingTimeSliceListReceived(TimeSliceList timeSliceList) {
		_lock.lock();
		boolean notify = received(_recordingTimeSliceListCache, _recordingTimeSliceListQueue, timeSliceList);
		_lock.unlock();
		if (notify) _delegate.notifyRecordingTimeSliceListReceived(timeSliceList);
	}

	public void recordingSectionListReceived(SectionList sectionList) {
		_lock.lock();
		boolean notify = received(_recordingSectionListCache, _recordingSectionListQueue, sectionList);
		_lock.unlock();
		if (notify) _delegate.notifyRecordingSectionListReceived(sectionList);
	}

	public void eventCalendarReceived(Calendar calendar) {
		_lock.lock();
		boolean notify = received(_eventCalendarCache, _eventCalendarQueue, calendar);
		_lock.unlock();
		if (notify) _delegate.notifyEventCalendarReceived(calendar);
	}

	public void eventListReceived(EventList eventList) {
		_lock.lock();
		boolean notify = _eventListQueue.shouldNotifyResponse();
		// Nothing is cached here; the pop only retires the answered request.
		_eventListQueue.pop();
		_lock.unlock();
		if (notify) _delegate.notifyEventListReceived(eventList);
	}

	/**
	 * Drops the cached results; later requests go to the DVR again.
	 */
	public void flush() {
		_lock.lock();
		// The queues are left untouched, so a response that is still outstanding is cached under
		// its key when it arrives.
		_recordingCalendarCache.clear();
		_recordingTimeSliceListCache.clear();
		_recordingSectionListCache.clear();
		_eventCalendarCache.clear();
		_lock.unlock();
	}

	public void cleanup() {
		flush();
		_lock.lock();
		// Emptied after the caches, in a second locked section. Responses to requests made before
		// cleanup then have no queued key and are not cached.
		_recordingCalendarQueue.clear();
		_recordingTimeSliceListQueue.clear();
		_recordingSectionListQueue.clear();
		_eventCalendarQueue.clear();
		_eventListQueue.clear();
		_lock.unlock();
	}
}
