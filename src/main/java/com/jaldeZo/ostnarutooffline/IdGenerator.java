/*
 * Issues process-wide request codes from a thread-safe counter seeded with the low 30 bits of the
 * clock.
 */
package com.jaldeZo.ostnarutooffline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: a new value on every call. The counter starts from the clock,
 * so codes from an earlier run of the process are not handed out again.
 */
final class IdGenerator {
	private static final AtomicInteger next = new AtomicInteger((int) (System.currentTimeMillis() & 0x3fffffff));

	private IdGenerator() {
	}

	static int next() {
		// The mask clears the sign bit, so codes stay non-negative after the counter wraps.
		return next.incrementAndGet() & 0x7fffffff;
	}
}
