package com.brameto.lagudemybanyuwangioffline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out increasing ids, e.g. distinct request codes for PendingIntents.
 */
public final class RequestIdGenerator
{
	private static final AtomicInteger lastId = new AtomicInteger();

	private RequestIdGenerator()
	{
	}

	public static int next()
	{
		return lastId.incrementAndGet();
	}
}
