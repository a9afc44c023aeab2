/*
 * The counter is shared by the whole process. The first call returns 1001, and the atomic
 * increment keeps codes distinct across threads.
 */
package id.raltedor.sholawatrebana;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a new one on each call.
 */
final class RequestCodes {
	private static final AtomicInteger	lastCode	= new AtomicInteger(1000);

	private RequestCodes() {
	}

	static int next() {
		return RequestCodes.lastCode.incrementAndGet();
	}
}
