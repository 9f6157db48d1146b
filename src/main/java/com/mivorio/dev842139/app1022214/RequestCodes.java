/*
 * Issues integers unique within the process from one shared atomic counter.
 */
package com.mivorio.dev842139.app1022214;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Android tells PendingIntents apart by action, data, component
 * and request code but not by extras, so each one that carries its own extras needs a code of
 * its own.
 */
public class RequestCodes
{
	private static final AtomicInteger lastCode = new AtomicInteger();

	/**
	 * A code not handed out before in this process.
	 */
	public static int next()
	{
		// incrementAndGet is atomic, so callers on different threads get distinct codes; the first
		// code is 1.
		return lastCode.incrementAndGet();
	}
}
