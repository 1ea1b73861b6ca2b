/*
 * Contract for a chain link: act on a channel's value, then call chain.propagateValues to pass it
 * on.
 */
package com.pelviria.roastingintelligence.ui.handler.measurement;

import com.pelviria.roastingintelligence.model.CombinedMeasure;

import org.pelviria.roastingintelligence.model.Channel;

public interface MeasurementHandler {

	public void propagateValues(Channel channel, CombinedMeasure combinedMeasure, HandlerChain chain);
	
	
}
