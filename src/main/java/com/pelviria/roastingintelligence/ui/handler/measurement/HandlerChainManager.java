package com.pelviria.roastingintelligence.ui.handler.measurement;

import com.pelviria.roastingintelligence.model.CombinedMeasure;

import java.util.Collection;
import java.util.LinkedList;

import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.ControlState;

/**
 * HandlerChainManager contains the chains of handlers that act on events, e.g. if a new value for a channel
 * arrives, propagateValues(Channel, CombinedMeasure) is called and all handlers get a chance to modify something in the UI.
 */
public class HandlerChainManager {

	//TODO: maybe there is a better datastructure here
	private final LinkedList<MeasurementHandler> handlers = new LinkedList<MeasurementHandler>();
	private final LinkedList<StateHandler> stateHandlers = new LinkedList<StateHandler>();

	/**
	 * The order is control handlers, then channel status handlers, with the default handler last.
	 * The default handler only sees an event if every earlier handler passes it on.
	 */
	public HandlerChainManager(MeasurementHandler defaultHandler, Collection<MeasurementHandler> controlHandlers,
			Collection<MeasurementHandler> channelStatusHandlers, Collection<StateHandler> controlStateHandlers) {
		handlers.addAll(controlHandlers); //TODO: sort
		handlers.addAll(channelStatusHandlers); //TODO: sort
		handlers.add(defaultHandler);
		
		stateHandlers.addAll(controlStateHandlers);
	}

	public void propagateValues(Channel channel, CombinedMeasure combinedMeasure) {		
		// A fresh chain is needed for each event because a chain's iterator cannot be reused.
		new HandlerChain(handlers).propagateValues(channel, combinedMeasure);
	}
	
	public void propagateValues(ControlState state, Boolean value) {		
		// Same as above for state events. An empty handler list means nothing happens.
		new StateHandlerChain(stateHandlers).propagateValues(state, value);
	}
	
}
