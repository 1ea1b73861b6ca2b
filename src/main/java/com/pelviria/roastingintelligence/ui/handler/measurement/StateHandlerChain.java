/*
 * Passes a state value through the handlers in iteration order. Every call advances the same
 * iterator, so a chain serves one value, and it stops at any handler that does not call
 * propagateValues.
 */
package com.pelviria.roastingintelligence.ui.handler.measurement;

import java.util.Collection;
import java.util.Iterator;

import org.pelviria.roastingintelligence.model.ControlState;

public class StateHandlerChain {

	private final Iterator<StateHandler> handlerIt;

	public StateHandlerChain(Collection<StateHandler> handlers) {
		this.handlerIt = handlers.iterator();
	}

	public void propagateValues(ControlState state, Boolean value) {
		if(handlerIt.hasNext()) {			
			StateHandler stateHandler = handlerIt.next();
			stateHandler.propagateValues(state, value, this);
		}
	}
	
}
