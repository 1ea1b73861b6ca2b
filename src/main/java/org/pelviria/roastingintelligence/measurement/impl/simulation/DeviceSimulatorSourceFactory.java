/*
 * Configures the device simulator: one type, units for the five control fields, and auto mode for
 * gas and set temperature. It builds its five control states once per factory and returns the same
 * array from getSupportedStates whatever the parameters, which DeviceSimulatorSource relies on
 * when it indexes the first five entries and checks states in setState.
 */
package org.pelviria.roastingintelligence.measurement.impl.simulation;

import com.pelviria.roastingintelligence.annotation.NotMutuallyExclusiveSource;
import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.measurement.impl.DemoSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.ControlState;

@NotMutuallyExclusiveSource
public class DeviceSimulatorSourceFactory extends DemoSourceFactory {
	/**
	 * DeviceSimulatorSource reads entries 0 to 4; callers receive this array itself, so writes to
	 * it change what later calls see.
	 */
	private final ControlState[] supportedStates = new ControlState[] {
			new ControlState("burnerState", DeviceSimulatorSourceFactory.class),
			new ControlState("coolerState", DeviceSimulatorSourceFactory.class),
			new ControlState("stirrerState", DeviceSimulatorSourceFactory.class),
			new ControlState("chargeState", DeviceSimulatorSourceFactory.class),
			new ControlState("dischargeState", DeviceSimulatorSourceFactory.class)};

	@Override
	public String[] getTypes() {
		return new String[]{"Default"};
	}

	@Override
	public Unit getUnit(String measureName) {
		if ("gasControl".equals(measureName) || "airflowControl".equals(measureName)) {
			return Unit.PERCENT;
		} else if ("drumSpeedControl".equals(measureName)) {
			return Unit.RPM;
		} else if ("drumPressureControl".equals(measureName)) {
			return Unit.PASCAL;
		} else if ("setTemperatureControl".equals(measureName)) {
			return Unit.FAHRENHEIT;
		} else {
			return null;
		}
	}

	@Override
	public MeasurementSource[] getMeasurementSources(Collection<Channel> channels) throws IOException {
		return new MeasurementSource[] { new DeviceSimulatorSource(this) };
	}

	@Override
	public boolean supportsAutoMode(String measureName) {
		return "gasControl".equals(measureName) || "setTemperatureControl".equals(measureName);
	}

	@Override
	public String getAutoModeMeasurement(String measureName) {
		// Both auto-capable fields pair the same way: gasControl and setTemperatureControl each
		// give setTemperatureControl here and gasControl from getManualModeMeasurement; any other
		// name gives null.
		return supportsAutoMode(measureName) ? "setTemperatureControl" : null;
	}

	@Override
	public String getManualModeMeasurement(String measureName) {
		return supportsAutoMode(measureName) ? "gasControl" : null;
	}

	@Override
	public ControlState[] getSupportedStates(Set<SourceParameter> parameters) {
		return supportedStates;
	}
}
