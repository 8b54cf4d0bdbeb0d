/*
 * Checks BitMask32's range handling, first-bit search, hex form and round trip through a Packet,
 * EventMask's type parsing, and BlockingQueue's wakeup, clear and full-queue behaviour across
 * threads.
 */
package com.torletra.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.torletra.network.Packet;
import com.torletra.network.playback.EventMask;
import com.torletra.network.playback.EventMask.EventMaskType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith (RobolectricTestRunner.class)
public class BaseTest {

	@Test
	public void bitMaskAndEventMaskRules () {
		BitMask32 mask = new BitMask32 ();
		assertEquals (-1, mask.first ());
		// bits outside 0-31 are ignored, not wrapped around
		mask.set (32);
		mask.set (-1);
		assertEquals (0, mask.asInt ());
		mask.set (31);
		mask.set (5);
		assertTrue (mask.isSet (31) && mask.isSet (5) && !mask.isSet (37));
		assertEquals (5, mask.first ());
		// Bits 31 and 5 give 0x80000000 | 0x20.
		assertEquals ("0x80000020", mask.toString ());
		mask.reset (5);
		assertEquals (31, mask.first ());

		Packet packet = new Packet (0);
		mask.writeTo (packet);
		// writeTo adds exactly four bytes after the header; seekToPayload moves back to the first
		// of them for reading.
		assertEquals (Packet.HEADER_SIZE + 4, packet.position ());
		packet.seekToPayload ();
		assertEquals (mask, new BitMask32 (packet));

		EventMask events = new EventMask ();
		assertSame (events, events.setAll ());
		events.resetAll ();
		events.setEventMask (EventMaskType.MaskTypeAll);
		// MaskTypeAll sets bits 0 to 5, so 63, and removing the sensor type still leaves
		// MaskTypeAll reported as set.
		assertEquals (63, events.asInt ());
		events.resetEventMask (EventMaskType.MaskTypeSensor);
		assertFalse (events.isEventMaskSet (EventMaskType.MaskTypeSensor));
		assertTrue (events.isEventMaskSet (EventMaskType.MaskTypeMotion));
		assertTrue (events.isEventMaskSet (EventMaskType.MaskTypeAll));
		assertFalse (events.isEventMaskSet (EventMaskType.MaskTypeUnknown));
		assertEquals (EventMaskType.MaskTypeMotion, EventMaskType.parseEventMaskType (1));
		// Type values and indexes differ: value 3 is Unknown, while indexes 2 and 6 give the
		// sensor and gravity sensor types.
		assertEquals (EventMaskType.MaskTypeUnknown, EventMaskType.parseEventMaskType (3));
		assertEquals (EventMaskType.MaskTypeSensor, EventMask.parseEventMaskTypeByIndex (2));
		assertEquals (EventMaskType.MaskTypeGravitySensor, EventMask.parseEventMaskTypeByIndex (6));
	}

	@Test
	public void blockingQueueWakeupAndClear () throws Exception {
		// Capacity 2: after 2 and 3 are pushed, push(4) blocks until space is freed.
		BlockingQueue<Integer> queue = new BlockingQueue<Integer> (2);
		List<Integer> cleared = new ArrayList<Integer> ();
		queue.setListener (cleared::add);

		// a waiting consumer is woken with null; a wakeup sent before it waits is not lost
		FutureTask<Integer> pop = new FutureTask<Integer> (queue::pop);
		new Thread (pop).start ();
		queue.wakeup ();
		// Whether or not pop has started waiting when wakeup runs, get must see null within 10 s.
		assertNull (pop.get (10, TimeUnit.SECONDS));
		queue.push (1);
		assertEquals (Integer.valueOf (1), queue.pop ());

		// clear hands every element to the listener and frees a producer waiting on a full queue
		queue.push (2);
		queue.push (3);
		// push(4) waits on the full queue; clear hands 2 and 3 to the listener in order, and the
		// push then completes and returns true.
		FutureTask<Boolean> push = new FutureTask<Boolean> (() -> queue.push (4));
		new Thread (push).start ();
		queue.clear ();
		assertTrue (push.get (10, TimeUnit.SECONDS));
		assertEquals (Arrays.asList (2, 3), cleared);
		assertEquals (Integer.valueOf (4), queue.pop ());
		assertTrue (queue.isEmpty ());

		// a producer woken while the queue is still full gives up
		queue.push (5);
		queue.push (6);
		queue.wakeup ();
		// No other thread is involved: the wakeup above is held, so this push returns false at
		// once instead of blocking.
		assertFalse (queue.push (7));
	}
}
