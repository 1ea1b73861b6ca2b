/*
 * Creates Toper sources for two control software versions, chosen by a version parameter.
 * getParameters offers the version choice ahead of the inherited network parameters, and setup
 * stores the chosen version. getMeasurementSources builds ToperV2Source for VERSION2 and
 * ToperSource otherwise. Control states are advertised only when the given parameters select
 * VERSION2.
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
import org.pelviria.roastingintelligence.model.ControlState;

/**
 * Factory class to create Toper sources.
 */
public class ToperSourceFactory extends NetworkSourceFactory {

	private static final String PARAM_VERSION = "version";

	public static enum ToperVersion {
		VERSION1, VERSION2
	}

	/**
	 * Version of the Toper control software; VERSION1 unless configured
	 * otherwise.
	 */
	private ToperVersion _toperVersion = ToperVersion.VERSION1;

	/**
	 * Five states, each tagged with this factory class; getSupportedStates hands out this same
	 * array.
	 */
	private final ControlState[] supportedStates = new ControlState[] {
			new ControlState("drumState", ToperSourceFactory.class),
			new ControlState("chargeState", ToperSourceFactory.class),
			new ControlState("dischargeState", ToperSourceFactory.class),
			new ControlState("stirrerState", ToperSourceFactory.class),
			new ControlState("coolerState", ToperSourceFactory.class) };

	/**
	 * Hook method to return default IP address.
	 * 
	 * @return default IP address.
	 */
	@Override
	protected String getDefaultIpAddress() {
		return "192.168.137.90";
	}

	@Override
	public Unit getUnit(String measureName) {
		// Temperatures are Celsius; gas, airflow and drum speed, including their control channels,
		// are percent; any other name gives null.
		switch (measureName) {
		case Channel.BEAN_TEMPERATURE:
		case Channel.EXHAUST_TEMPERATURE:
		case Channel.BURNER_TEMPERATURE:
			return Unit.CELSIUS;
		case Channel.GAS:
		case Channel.GAS_CONTROL:
		case Channel.AIRFLOW:
		case Channel.AIRFLOW_CONTROL:
		case Channel.DRUM_SPEED:
		case Channel.DRUM_SPEED_CONTROL:
			return Unit.PERCENT;

		default:
			return null;
		}

	}

	@Override
	public Set<SourceParameter> getParameters() {
		Set<SourceParameter> parameters = new LinkedHashSet<>();

		// The current version becomes the parameter's default value.
		SourceParameter version = new SourceParameter(PARAM_VERSION,
				String.class, _toperVersion != null ? _toperVersion.name()
						: null);
		version.setOptions(new String[] { ToperVersion.VERSION1.name(),
				ToperVersion.VERSION2.name() });
		version.setOptionDisplayName(ToperVersion.VERSION1.name(), "Version 1");
		version.setOptionDisplayName(ToperVersion.VERSION2.name(), "Version 2");
		parameters.add(version);

		parameters.addAll(super.getParameters());

		return Collections.unmodifiableSet(parameters);
	}

	@Override
	public void setup(Set<SourceParameter> parameters) throws Exception {
		// Network setup runs first. A blank version throws, as does an unknown name through
		// valueOf; without a version parameter the previous version is kept.
		super.setup(parameters);

		for (SourceParameter parameter : parameters) {
			if (PARAM_VERSION.equals(parameter.getName())) {

				String value = parameter.getValue();
				if (value == null || value.trim().length() == 0) {
					throw new IllegalArgumentException(
							"Version of Diedrich machine required!");
				}

				_toperVersion = ToperVersion.valueOf(value);
			}
		}
	}

	@Override
	public MeasurementSource[] getMeasurementSources(
			Collection<Channel> channels) throws IOException {

		try {
			// Both VERSION1 and null lead to ToperSource.
			if (ToperVersion.VERSION2.equals(_toperVersion)) {

				return new MeasurementSource[] { new ToperV2Source(this,
						_inetAddress) };
			} else {
				return new MeasurementSource[] { new ToperSource(this,
						_inetAddress) };
			}

		} catch (Exception ex) {
			throw new IOException("Error initializing Toper source", ex);
		}
	}

	@Override
	public ControlState[] getSupportedStates(Set<SourceParameter> parameters) {
		// Reads the version from the given parameters rather than the stored field, so it can
		// answer before setup runs; the first parameter named version wins, and a missing one
		// gives an empty array.
		String version = parameters.stream()
				.filter(p -> PARAM_VERSION.equals(p.getName()))
				.map(p -> p.getValue()).findFirst().orElse(null);

		if (ToperVersion.VERSION2.name().equals(version)) {
			return supportedStates;
		}
		return new ControlState[] {};
	}

}
