/*
 * Splits an Annex-B H.264 file at its start codes into one Frame per picture, each holding the
 * non-slice units that came before it. Every SPS read along the way sets width, height and fps.
 * key marks IDR pictures, and keyIndex lets a reader go back to the IDR that a frame depends on.
 */
package standin.dvr;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Part of the stand-in DVR: the H.264 clip it shows, split into access units (one picture each,
 * with the SPS/PPS/SEI units before it), plus width, height and frame rate from the SPS.
 */
final class Clip {
	static final class Frame {
		final byte[] data;
		final boolean key;
		final int index;
		/** Index of the key frame that starts this frame's group. */
		final int keyIndex;

		Frame(byte[] data, boolean key, int index, int keyIndex) {
			this.data = data;
			this.key = key;
			this.index = index;
			this.keyIndex = keyIndex;
		}
	}

	final List<Frame> frames = new ArrayList<Frame>();
	int width;
	int height;
	int fps = 25;

	Clip(Path file) throws IOException {
		byte[] d = Files.readAllBytes(file);
		ByteArrayOutputStream unit = new ByteArrayOutputStream();
		boolean key = false;
		int keyIndex = 0;

		int start = nextStartCode(d, 0);
		while (start >= 0) {
			int nal = start + (d[start + 2] == 1 ? 3 : 4);
			int next = nextStartCode(d, nal);
			int end = next < 0 ? d.length : next;
			int type = d[nal] & 0x1F;

			// A slice whose first_mb_in_slice is not 0 continues the picture before it.
			if (type >= 1 && type <= 5 && (d[nal + 1] & 0x80) == 0 && !frames.isEmpty() && unit.size() == 0) {
				Frame last = frames.remove(frames.size() - 1);
				unit.write(last.data, 0, last.data.length);
				key = last.key;
			}
			unit.write(d, start, end - start);
			if (type == 7)
				readSps(d, nal + 1, end);
			if (type == 5)
				key = true;
			if (type >= 1 && type <= 5) {
				if (key)
					keyIndex = frames.size();
				frames.add(new Frame(unit.toByteArray(), key, frames.size(), keyIndex));
				unit.reset();
				key = false;
			}
			start = next;
		}
	}

	private static int nextStartCode(byte[] d, int from) {
		for (int i = from; i + 3 < d.length; i++) {
			if (d[i] == 0 && d[i + 1] == 0 && (d[i + 2] == 1 || (d[i + 2] == 0 && d[i + 3] == 1)))
				return i;
		}
		return -1;
	}

	private byte[] _rbsp;
	private int _bit;

	private int bits(int n) {
		int value = 0;
		for (int i = 0; i < n; i++, _bit++)
			value = (value << 1) | ((_rbsp[_bit >> 3] >> (7 - (_bit & 7))) & 1);
		return value;
	}

	private int ue() {
		int zeros = 0;
		while (bits(1) == 0)
			zeros++;
		return (1 << zeros) - 1 + bits(zeros);
	}

	private void readSps(byte[] d, int from, int to) {
		ByteArrayOutputStream rbsp = new ByteArrayOutputStream();
		for (int i = from; i < to; i++) {
			if (i >= from + 2 && d[i] == 3 && d[i - 1] == 0 && d[i - 2] == 0)
				continue;
			rbsp.write(d[i]);
		}
		_rbsp = rbsp.toByteArray();
		_bit = 0;

		int profile = bits(8);
		bits(16);
		ue();
		int chroma = 1;
		if (profile == 100 || profile == 110 || profile == 122 || profile == 244 || profile == 44 || profile == 83
				|| profile == 86 || profile == 118 || profile == 128) {
			chroma = ue();
			if (chroma == 3)
				bits(1);
			ue();
			ue();
			bits(1);
			if (bits(1) == 1)
				return; // scaling lists: the clip is made without them
		}
		ue();
		int pocType = ue();
		if (pocType == 0) {
			ue();
		} else if (pocType == 1) {
			bits(1);
			ue();
			ue();
			for (int i = ue(); i > 0; i--)
				ue();
		}
		ue();
		bits(1);
		int widthMbs = ue() + 1;
		int heightUnits = ue() + 1;
		int frameMbsOnly = bits(1);
		if (frameMbsOnly == 0)
			bits(1);
		bits(1);
		int cropX = 0, cropY = 0;
		if (bits(1) == 1) {
			cropX = ue() + ue();
			cropY = ue() + ue();
		}
		width = widthMbs * 16 - cropX * (chroma == 0 || chroma == 3 ? 1 : 2);
		height = heightUnits * 16 * (2 - frameMbsOnly) - cropY * (chroma == 1 ? 2 : 1) * (2 - frameMbsOnly);

		if (bits(1) == 1) {
			if (bits(1) == 1 && bits(8) == 255)
				bits(32);
			if (bits(1) == 1)
				bits(1);
			if (bits(1) == 1) {
				bits(4);
				if (bits(1) == 1)
					bits(24);
			}
			if (bits(1) == 1) {
				ue();
				ue();
			}
			if (bits(1) == 1) {
				long unitsInTick = bits(16) * 65536L + bits(16);
				long timeScale = bits(16) * 65536L + bits(16);
				if (unitsInTick > 0)
					fps = (int) Math.max(1, timeScale / (2 * unitsInTick));
			}
		}
	}
}
