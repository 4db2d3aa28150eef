/*
 * A shared AtomicInteger keeps codes unique across threads: the first call gives 1001, and each
 * later one is one higher.
 */
package com.bellaria.laguevietamala;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a fresh request code on each call.
 */
public final class RequestCodes
{
	private static final AtomicInteger counter = new AtomicInteger(1000);

	private RequestCodes()
	{
	}

	public static int next()
	{
		return counter.incrementAndGet();
	}
}
