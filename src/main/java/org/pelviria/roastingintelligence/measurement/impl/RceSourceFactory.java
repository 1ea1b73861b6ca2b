/*
 * Maps this roaster's channels to units and creates its one Modbus source from the configured
 * network address.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.util.Collection;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.model.Channel;

public class RceSourceFactory extends NetworkSourceFactory {

	@Override
	public Unit getUnit(String measureName) {
		// Temperatures are Celsius; gas and airflow, including their control channels, are
		// percent; drum speed and its control channel are rpm; any other name gives null.
		if (Channel.BEAN_TEMPERATURE.equals(measureName)
				|| Channel.EXHAUST_TEMPERATURE.equals(measureName)) {
			return Unit.CELSIUS;
		} else if (Channel.GAS.equals(measureName)
                || Channel.AIRFLOW.equals(measureName)
                || Channel.GAS_CONTROL.equals(measureName)
                || Channel.AIRFLOW_CONTROL.equals(measureName)) {
			return Unit.PERCENT;
		} else if (Channel.DRUM_SPEED.equals(measureName)
				|| Channel.DRUM_SPEED_CONTROL.equals(measureName)) {
			return Unit.RPM;
		}

		return null;
	}

	@Override
	protected String getDefaultIpAddress() {
		return "";
	}

	@Override
	public MeasurementSource[] getMeasurementSources(
			Collection<Channel> channels) throws IOException {

		// One source per call whatever channels are passed; any exception during construction
		// becomes an IOException with a fixed message.
		try {
			return new MeasurementSource[] { new RceMitsubishiSource(this,
					_inetAddress) };
		} catch (Exception ex) {
			throw new IOException("Error initializing measurement source");
		}
	}

}
