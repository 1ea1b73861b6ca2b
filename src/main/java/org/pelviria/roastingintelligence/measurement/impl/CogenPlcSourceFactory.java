/*
 * Builds the Modbus PLC source and describes its channels. It maps each channel name to a unit. It
 * adds a hidden "filter" parameter to the network parameters inherited from NetworkSourceFactory.
 * When setup turns that flag on, it wraps temperature curves in a model that removes duplicates.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.impl.RemoveDuplicatesCurveModel;

public class CogenPlcSourceFactory extends NetworkSourceFactory {
	
	/**
	 * Changed only by setup, from the "filter" parameter.
	 */
	private boolean _filtered = false;
	
	@Override
	protected String getDefaultIpAddress() {
		return "";
	}
	
	@Override
	public Unit getUnit(final String pMeasureName) {
		// Returns null for any name this source does not produce.
		if ("beanTemperature".equals(pMeasureName) || "drumTemperature".equals(pMeasureName)) {
			return Unit.CELSIUS;
		}
		if ("gas".equals(pMeasureName) || "gasControl".equals(pMeasureName)) {
			return Unit.NUMBER;
		}
		if ("drumPressure".equals(pMeasureName)) {
			return Unit.PASCAL;
		}
		if ("drumSpeed".equals(pMeasureName) || "drumSpeedControl".equals(pMeasureName)) {
			return Unit.RPM;
		}
		if ("airflow".equals(pMeasureName) || "airflowControl".equals(pMeasureName)) {
			return Unit.PERCENT;
		}
		return null;
	}

	@Override
	public Set<SourceParameter> getParameters() {
		final Set<SourceParameter> result = new LinkedHashSet<SourceParameter>(super.getParameters());
		// The current flag is stored as "true" or "false", so the parameters reflect the most
		// recent setup.
		final SourceParameter filtered = new SourceParameter("filter", Boolean.class, String.valueOf(_filtered));
		filtered.setHidden(true);
		result.add(filtered);
		// The result is a read-only copy, so callers cannot add parameters.
		return Collections.unmodifiableSet(result);
	}
	
	@Override
	public void setup(final Set<SourceParameter> pParameters)
			throws Exception {
		// The parent setup runs first, handling the network parameters and setting _inetAddress.
		super.setup(pParameters);
		for (final SourceParameter param : pParameters) {
			if ("filter".equals(param.getName())) {
				// Boolean.valueOf gives true only for "true" in any letter case; any other value,
				// including null, turns filtering off.
				_filtered = Boolean.valueOf(param.getValue());
			}
		}
	}
	
	@Override
	public MeasurementSource[] getMeasurementSources(final Collection<Channel> pChannels) throws IOException {
		// Always returns exactly one source on the factory's address. That source receives its
		// channels later through configure.
		return new MeasurementSource[] {
			new CogenPlcSource(this, _inetAddress)
		};
	}
	
	@Override
	public CurveModel getFilterCurveModel(final String pChannel, final CurveModel pSourceCurve) {
		// The regex needs at least one character before "Temperature", so beanTemperature and
		// drumTemperature match but a bare "Temperature" does not. Null means no filter is
		// applied.
		if (_filtered && pChannel.matches(".+Temperature")) {
			return new RemoveDuplicatesCurveModel(pSourceCurve);
		}
		return null;
	}

	@Override
	public boolean supportsFilterOption(Set<SourceParameter> parameters) {
		return true;
	}
}
