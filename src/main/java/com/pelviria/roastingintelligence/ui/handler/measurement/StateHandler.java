/*
 * Same contract as for measurements, but for a control state and its possibly null Boolean value.
 */
package com.pelviria.roastingintelligence.ui.handler.measurement;

import org.pelviria.roastingintelligence.model.ControlState;

public interface StateHandler {

	public void propagateValues(ControlState state, Boolean value, StateHandlerChain chain);
	
}
