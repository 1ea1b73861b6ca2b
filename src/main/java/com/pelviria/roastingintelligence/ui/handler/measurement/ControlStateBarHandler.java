/*
 * Applies control state values to the switches of a control state bar. process receives a state,
 * its value and its switch. A null value marks the switch as having no connection. A real value
 * clears that mark and sets the switch without writing to the device.
 */
package com.pelviria.roastingintelligence.ui.handler.measurement;

import com.pelviria.roastingintelligence.ui.components.ControlStateBar;
import com.pelviria.roastingintelligence.ui.components.ControlSwitch;

import java.util.Map;

import org.pelviria.roastingintelligence.model.ControlState;

public class ControlStateBarHandler extends AbstractControlSwitchStateHandler {

	private final ControlStateBar controlStateBar;
	
	public ControlStateBarHandler(ControlStateBar controlStateBar) {
		super(controlStateBar.getControlSwitches());
		this.controlStateBar = controlStateBar;
	}
	
	@Override
	public void process(ControlState state, Boolean value, ControlSwitch controlSwitch) {
		if(state == null) {
			return;
		}
		
		if(value == null) {
			controlSwitch.setShowNoConnection(true);
		}
		else {
			if(controlSwitch.isShowNoConnection()) {
				controlSwitch.setShowNoConnection(false);
			}
			controlSwitch.setStateWithoutDeviceWrite(value);
		}			
	}

	@Override
	public Map<ControlState, ControlSwitch> getControlSwitches() {
		return controlStateBar.getControlSwitches();
	}
}
