/*
 * Gates failure handling on one process-wide flag. With enableAssert(true), a failed check throws
 * AssertionError. Otherwise assertFail logs the message at error level with a fresh Throwable, so
 * the log carries the caller's stack trace.
 */
package com.torletra.base;

import android.util.Log;

/**
 * Throws AssertionError on a failed check when enabled (debuggable builds); otherwise only logs.
 */
public final class Assertion {
	private static final String LOG_TAG = "Assertion";

	private static volatile boolean _enabled = false;

	private Assertion() { }

	public static void enableAssert(boolean on) {
		_enabled = on;
	}

	public static void assertTrue(boolean condition) {
		if (!condition)
			assertFail("assertion failed");
	}

	public static void assertFail() {
		assertFail("assertion failed");
	}

	public static void assertFail(String message) {
		if (_enabled)
			throw new AssertionError(message);

		Log.e(LOG_TAG, message, new Throwable());
	}
}
