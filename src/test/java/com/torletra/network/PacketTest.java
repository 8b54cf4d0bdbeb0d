/*
 * Writes packets with each kind of put, packs them and reads the raw bytes back as a receiver
 * frames them, checking every value, the little-endian header, PacketPool reuse and a sync packet
 * without options.
 */
package com.torletra.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@RunWith (RobolectricTestRunner.class)
public class PacketTest {

	/**
	 * A packet written and packed as a client sends it, read back as NetworkClient.received()
	 * frames it: the header in pieces, then the payload, into a pooled packet.
	 */
	@Test
	public void roundTripAsNetworkClientFramesIt () throws Exception {
		byte[] image = new byte[3000];
		// i * 7 cast to a byte wraps every 256 values, so a lost or shifted byte shows in the
		// comparison.
		for (int i = 0; i < image.length; i++)
			image[i] = (byte) (i * 7);
		Packet out = new Packet (0x305);
		out.putUint8 (0xFE);
		out.putUint16 (0xBEEF);
		out.putInt (-5);
		out.putInt64 (-2L);
		out.putString ("OSD 설정");
		out.put ("Cam1\0\0\0\0".getBytes ("UTF-8"), 8);
		out.putBool (true);
		out.put (image, image.length);
		out.pack ();

		ByteBuffer sent = out.payload ();
		byte[] wire = new byte[sent.remaining ()];
		sent.get (wire);
		// The wire form begins with the message type and then the payload length, both
		// little-endian 32-bit values.
		ByteBuffer header = ByteBuffer.wrap (wire).order (ByteOrder.LITTLE_ENDIAN);
		assertEquals (0x305, header.getInt ());
		assertEquals (wire.length - Packet.HEADER_SIZE, header.getInt ());

		Packet in = PacketPool.consume ();
		// The header is split after 3 bytes so partial headers must be joined; payloadSize is read
		// once all HEADER_SIZE bytes are in.
		in.put (wire, 0, 3);
		in.put (wire, 3, Packet.HEADER_SIZE - 3);
		assertEquals (wire.length - Packet.HEADER_SIZE, in.payloadSize ());
		in.put (wire, Packet.HEADER_SIZE, in.payloadSize ());
		// flip turns the buffer from writing to reading.
		in.payload ().flip ();

		assertEquals (0x305, in.messageType ());
		in.seekToPayload ();
		assertEquals (0xFE, in.getUint8 ());
		assertEquals (0xBEEF, in.getUint16 ());
		assertEquals (-5, in.getInt32 ());
		assertEquals (BigInteger.valueOf (-2), in.getInt64 ());
		assertEquals ("OSD 설정", in.getString ());
		// The 8-byte field is cut at its first NUL.
		assertEquals ("Cam1", in.getStringFixedSize (8));
		assertTrue (in.getBool ());
		byte[] read = new byte[image.length];
		in.get (read, read.length);
		assertArrayEquals (image, read);
		assertFalse (in.hasRemaining ());

		// a second release of a packet already back in the pool is ignored
		PacketPool.release (in);
		PacketPool.release (in);
		// Two consumes give different packets, so the packet released twice is in the pool only
		// once; it comes back at position 0 and little-endian.
		Packet first = PacketPool.consume ();
		Packet second = PacketPool.consume ();
		assertNotSame (first, second);
		Packet reused = first == in ? first : second;
		assertEquals (0, reused.position ());
		assertEquals (ByteOrder.LITTLE_ENDIAN, reused.payload ().order ());
	}

	@Test
	public void syncWithoutOptionsHasNone () {
		Packet out = new Packet (NetworkMessageType.MessageTypeSync.msgType ());
		out.put (SyncInfo.kProtocolName.getBytes (), 4);
		out.putUint8 (1);
		out.putBool (true);
		// The two zero bytes at the end leave, as asserted, encryption key 0 and no options.
		out.putUint8 (0);
		out.putUint8 (0);
		out.pack ();
		ByteBuffer sent = out.payload ();
		byte[] wire = new byte[sent.remaining ()];
		sent.get (wire);
		Packet in = PacketPool.consume ();
		in.put (wire, 0, wire.length);
		in.payload ().flip ();

		SyncInfo info = new SyncInfo ();
		info.initWithSyncPacket (in);
		assertTrue (info.isCompatibleProtocol ());
		assertEquals (0, info.encryptionKey ());
		assertFalse (info.hasSyncOption (SyncOptionType.SyncOptionTypeProfileList));
	}
}
