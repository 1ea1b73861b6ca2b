package com.pelviria.roastingintelligence.ui.handler.measurement;

import com.pelviria.roastingintelligence.model.CombinedMeasure;

import java.util.Collection;
import java.util.Iterator;

import org.pelviria.roastingintelligence.model.Channel;

/**
 * The chain of handlers that act on events. Each handler has to call the chain's propagateValues() method
 * to pass the event on to the next handler in the chain.
 */
public class HandlerChain {

	/**
	 * The iterator is used up as the event passes, so a chain serves exactly one event.
	 */
	private Iterator<MeasurementHandler> handlerIt;

	public HandlerChain(Collection<MeasurementHandler> handlers) {
		this.handlerIt = handlers.iterator();
	}

	public void propagateValues(Channel channel, CombinedMeasure combinedMeasure) {
		// The chain stops when handlers run out or when a handler does not call back.
		if(handlerIt.hasNext()) {			
			MeasurementHandler measureHandler = handlerIt.next();
			measureHandler.propagateValues(channel, combinedMeasure, this);
		}
	}
	
}
