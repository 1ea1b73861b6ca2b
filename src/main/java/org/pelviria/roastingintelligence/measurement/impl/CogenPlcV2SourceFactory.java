/*
 * Builds the Siemens S7 variant of the PLC source, always as a single CogenV2Source on the
 * configured network address. Its unit mapping covers the channels that source reports, including
 * drumPressureControl, and has no airflow entries.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.util.Collection;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.model.Channel;

public class CogenPlcV2SourceFactory extends NetworkSourceFactory {
	
	@Override
	protected String getDefaultIpAddress() {
		return "";
	}
	
	@Override
	public Unit getUnit(final String pMeasureName) {
		// Returns null for any name without a known unit.
		if ("beanTemperature".equals(pMeasureName) || "drumTemperature".equals(pMeasureName)) {
			return Unit.CELSIUS;
		}
		if ("gas".equals(pMeasureName) || "gasControl".equals(pMeasureName)) {
			return Unit.NUMBER;
		}
		if ("drumPressure".equals(pMeasureName) || "drumPressureControl".equals(pMeasureName)) {
			return Unit.PASCAL;
		}
		if ("drumSpeed".equals(pMeasureName) || "drumSpeedControl".equals(pMeasureName)) {
			return Unit.RPM;
		}
		return null;
	}

	
	@Override
	public MeasurementSource[] getMeasurementSources(final Collection<Channel> pChannels) throws IOException {
		// The channel collection does not affect what is created here.
		return new MeasurementSource[] {
			new CogenV2Source(this, _inetAddress)
		};
	}
}
