package com.torletra.base;

import java.io.IOException;

/**
 * Standard Base64 with padding and no line breaks, over the platform's codec.
 */
public final class Base64 {
	private Base64() { }

	public static String encodeBytes(byte[] source) {
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}

	public static byte[] decode(String s) throws IOException {
		try {
			return android.util.Base64.decode(s, android.util.Base64.NO_WRAP);
		} catch (IllegalArgumentException e) {
			throw new IOException(e.getMessage());
		}
	}
}
