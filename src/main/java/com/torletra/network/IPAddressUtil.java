/*
 * Converts IPv4 text to four bytes, first byte most significant, or null for any malformed input.
 * isIPv4LiteralAddress only tests for that result.
 */
package com.torletra.network;

/**
 * Parses IPv4 literals in dotted form (a.b.c.d, and the shorter a.b.c, a.b and a forms where the
 * last part fills the remaining bytes).
 */
public final class IPAddressUtil {
	private IPAddressUtil() { }

	public static boolean isIPv4LiteralAddress(String src) {
		return textToNumericFormatV4(src) != null;
	}

	public static byte[] textToNumericFormatV4(String src) {
		if (src == null || src.length() == 0 || src.endsWith("."))
			return null;
		// The -1 limit keeps empty parts, so "1..2" yields an empty part and is rejected.
		String[] parts = src.split("\\.", -1);
		if (parts.length > 4)
			return null;

		long[] values = new long[parts.length];
		for (int i = 0; i < parts.length; i++) {
			String part = parts[i];
			// Ten digits covers the one-part form, whose largest value 4294967295 has ten digits,
			// and keeps parseLong from overflowing.
			if (part.length() == 0 || part.length() > 10)
				return null;
			for (int j = 0; j < part.length(); j++) {
				if (part.charAt(j) < '0' || part.charAt(j) > '9')
					return null;
			}
			values[i] = Long.parseLong(part);
			if (i < parts.length - 1 && values[i] > 0xFF)
				return null;
		}

		int last = parts.length - 1;
		// The last part must fit in 4 - last bytes. Example: "10.258" has last 1, so the limit is
		// 2^24 and the result is 10.0.1.2.
		if (values[last] >= (1L << (8 * (4 - last))))
			return null;

		byte[] result = new byte[4];
		for (int i = 0; i < last; i++)
			result[i] = (byte) values[i];
		for (int i = 3; i >= last; i--) {
			result[i] = (byte) values[last];
			values[last] >>= 8;
		}
		return result;
	}
}
