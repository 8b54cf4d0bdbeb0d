/*
 * Cuts the clip at StandInDvr.CLIP into H.264 access units, wraps each in a video MediaFrame
 * packet and feeds VideoDecoder: one picture is checked, a unit after a reported loss is refused
 * and a later one decodes. AudioDecoder is checked with a step index past its table.
 */
package com.torletra.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torletra.network.Packet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import standin.dvr.StandInDvr;

/**
 * The app's IMonApplication loads libffmpegutils; frames are the stand-in DVR's clip, one access
 * unit each, as the DVR sends them.
 */
@RunWith (RobolectricTestRunner.class)
public class VideoDecoderTest {

	/** The clip's access units: NAL units up to and including each slice (one slice a picture). */
	private static List<byte[]> accessUnits () throws Exception {
		byte[] clip = Files.readAllBytes (Paths.get (StandInDvr.CLIP));
		List<byte[]> units = new ArrayList<byte[]> ();
		ByteArrayOutputStream unit = new ByteArrayOutputStream ();
		int start = 0;
		while (start < clip.length) {
			// Starts 3 bytes on to step over the current start code, then scans for the next 00 00
			// 01.
			int next = start + 3;
			while (next + 3 <= clip.length && !(clip[next] == 0 && clip[next + 1] == 0 && clip[next + 2] == 1))
				next++;
			// With no further start code the NAL unit runs to the clip's end; otherwise a zero
			// just before 00 00 01 belongs to a four-byte start code and is left for the next
			// unit.
			int end = next + 3 > clip.length ? clip.length : (clip[next - 1] == 0 ? next - 1 : next);
			unit.write (clip, start, end - start);
			int nalStart = clip[start + 2] == 1 ? start + 3 : start + 4;
			// The low five bits of the NAL header are its type; in H.264, 1 and 5 are coded
			// slices, so parameter sets before a slice join that slice's unit.
			int type = clip[nalStart] & 0x1F;
			if (type == 1 || type == 5) {
				units.add (unit.toByteArray ());
				unit.reset ();
			}
			start = end;
		}
		return units;
	}

	private static MediaFrame frame (byte[] unit, int channel, int syncIndex) {
		Packet packet = new Packet (0x103);
		packet.putUint16 (MediaFrame.MediaFrameTypeVideo);
		packet.putUint16 (syncIndex);
		packet.putInt (1);
		packet.putInt (1 << channel);
		packet.putInt (unit.length);
		packet.putInt64 (0);
		packet.put (new byte[] { (byte) 0xE8, 0x07, 3, 15, 10, 0, 0, 0 }, 8);
		packet.putUint16 (352);
		packet.putUint16 (240);
		packet.putInt (1000);
		packet.putInt64 (1000);
		packet.putInt (1 << channel);
		packet.putInt (0);
		packet.putInt64 (0);
		packet.put (unit, unit.length);
		packet.pack ();
		// seekToPayload after pack leaves reading at the start of the frame header for MediaFrame.
		packet.seekToPayload ();
		return new MediaFrame (packet);
	}

	@Test
	public void decodesAClipFrameAndSkipsToTheKeyFrameAfterALoss () throws Exception {
		List<byte[]> units = accessUnits ();
		assertEquals (20, units.size ());
		VideoDecoder decoder = new VideoDecoder ();
		assertTrue (decoder.initVideoDecoder ());
		try {
			AVFrame picture = new AVFrame ();
			assertTrue (decoder.decodeMediaFrame (frame (units.get (0), 3, 0), picture, 0, 0));
			assertEquals (352, picture.width ());
			assertEquals (240, picture.height ());
			Set<Integer> colours = new HashSet<Integer> ();
			for (int i = 0; i < 352 * 240; i++)
				colours.add (picture.data ()[i] | 0xFF000000);
			assertTrue ("colours " + colours.size (), colours.size () > 50);

			// After a loss on channel 3, unit 1 is refused and decoding resumes only with unit 5.
			decoder.frameLost (3);
			assertFalse (decoder.decodeMediaFrame (frame (units.get (1), 3, 1), picture, 0, 0));
			assertTrue (decoder.decodeMediaFrame (frame (units.get (5), 3, 0), picture, 0, 0));
		} finally {
			// In finally so the decoder is freed even when an assertion fails.
			decoder.destroyDecoder ();
		}
	}

	@Test
	public void hr320AudioWithAStepIndexPastTheTableDecodes () {
		// A damaged 16-byte header: step index 100, while the step size table ends at 88.
		ByteBuffer frame = ByteBuffer.allocate (24);
		frame.put (10, (byte) 100);
		CodecInfo codec = new CodecInfo ();
		codec.product = CodecInfo.ProductHR320;
		assertEquals (32, AudioDecoder.decode (frame, 24, codec, ByteBuffer.allocate (32)));
	}
}
