/*
 * Supplies a fixed sampling interval, 1000 by default or the value given to the constructor, and
 * the current time in milliseconds from NanoTime.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import org.pelviria.roastingintelligence.measurement.TimeEmitter;
import org.pelviria.roastingintelligence.util.NanoTime;

public class DefaultTimeEmitter implements TimeEmitter {

	/**
	 * Only the one-argument constructor changes this default.
	 */
	private long _samplingInterval = 1000l;

	public DefaultTimeEmitter(final long pSamplingInterval) {
		_samplingInterval = pSamplingInterval;
	}

	public DefaultTimeEmitter() {}
	
	@Override
	public long getInterval() {
		return _samplingInterval;
	}

	@Override
	public long getTime() {
		return NanoTime.currentTimeMillis();
	}

}
