/*
 * A Callable that sleeps for a set number of milliseconds and then fails with TimeoutException
 * unless its thread is interrupted first, paired with a factory for single-thread executors.
 */
package com.evderio.ebookreader.utils;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeoutException;

public class Interrupter implements Callable<Void> {
	
	public static ExecutorService getExecutorService() {
		return Executors.newSingleThreadExecutor();
	}
	
	Runnable mOnInterrupt;
	long mTimeout;
	
	public Interrupter(long timeout) {
		mTimeout = timeout;
	}

	/**
	 * An interrupt during the sleep ends the wait normally and returns null; sleeping the full
	 * timeout throws instead.
	 */
	@Override
	public Void call() throws TimeoutException {
		try {
			Thread.sleep(mTimeout);
			throw new TimeoutException();
		} catch (InterruptedException e) {
			return null;
		}
	}

}
