/*
 * Creates one serial source on the configured port and reports Celsius for bean and exhaust
 * temperature, null for every other channel.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.util.Collection;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.model.Channel;

public class SantokerSourceFactory extends SerialSourceFactory {

	@Override
	public Unit getUnit(String measureName) {
		if (Channel.BEAN_TEMPERATURE.equals(measureName)
				|| Channel.EXHAUST_TEMPERATURE.equals(measureName)) {
			return Unit.CELSIUS;
		}

		return null;
	}

	@Override
	public MeasurementSource[] getMeasurementSources(
			Collection<Channel> channels) throws IOException {
		// The channels argument is not consulted; each call builds a new source.
		return new MeasurementSource[] { new SantokerSource(this,
				_serialPortName) };
	}
}
