/*
 * Base for state handlers that update a ControlSwitch. propagateValues looks up the switch mapped
 * to the incoming ControlState and, if one is mapped, hands it with the new state to the
 * subclass's process. It then always continues the chain. The Boolean state is passed through
 * unchanged, null included.
 */
package com.pelviria.roastingintelligence.ui.handler.measurement;

import com.pelviria.roastingintelligence.ui.components.ControlSwitch;

import java.util.Map;

import org.pelviria.roastingintelligence.model.ControlState;

public abstract class AbstractControlSwitchStateHandler implements StateHandler {

   protected final Map<ControlState, ControlSwitch> controlSwitches;

   public AbstractControlSwitchStateHandler(Map<ControlState, ControlSwitch> controlSwitches) {
      this.controlSwitches = controlSwitches;
   }

   public abstract void process(ControlState controlState, Boolean state, ControlSwitch controlSwitch);

   @Override
   public void propagateValues(ControlState controlState, Boolean state, StateHandlerChain chain) {
      ControlSwitch controlSwitch = getControlSwitches().get(controlState);
      if (controlSwitch != null) {
         process(controlState, state, controlSwitch);
      }
      chain.propagateValues(controlState, state);
   }

   public Map<ControlState, ControlSwitch> getControlSwitches() {
      return controlSwitches;
   }
}
