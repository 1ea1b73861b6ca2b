/*
 * Simulates a roaster device in memory, holding control values keyed by field name and five on/off
 * control states, with each read and write sleeping 100 ms. configure records the channels and
 * seeds each with its minimum value. getValues copies the live values and states into read caches;
 * getState and getStates read only the state cache, so they show states as of the last getValues
 * call and are empty before the first. The value and state methods that sleep are synchronized on
 * the instance, so those calls run one at a time.
 */
package org.pelviria.roastingintelligence.measurement.impl.simulation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.pelviria.roastingintelligence.measurement.ControlStateSource;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.AbstractMeasurementSource;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.ControlState;

public class DeviceSimulatorSource extends AbstractMeasurementSource implements MeasurementReaderWriter, ControlStateSource {

	private final long readWriteDelayMs = 100L;
	private final Map<String, Double> deviceValueMap = Collections.synchronizedMap(new HashMap<>());
	private final Map<ControlState, Boolean> deviceControlStateValues = Collections.synchronizedMap(new HashMap<>());
	private final ArrayList<Channel> channels = new ArrayList<>();

	private final Map<String, Double> readValueCache = Collections.synchronizedMap(new HashMap<>());
	private final Map<ControlState, Boolean> readControlStateCache = Collections.synchronizedMap(new HashMap<>());

	private boolean autoMode = false;

	public DeviceSimulatorSource(MeasurementSourceFactory factory) {
		super(factory);

		// Needs the factory to return at least five states; Map.of also throws if any two are
		// equal, so all five must be distinct.
		ControlState[] controlStates = factory.getSupportedStates(factory.getParameters());

		deviceControlStateValues.putAll(Map.of(
				controlStates[0], false,
				controlStates[1], false,
				controlStates[2], false,
				controlStates[3], false,
				controlStates[4], false));
	}

	/**
	 * Unknown field names give null, which initializeValues then stores as that channel's starting
	 * value.
	 */
	public Double getMinValue(String field) {
		switch (field) {
			case "gasControl":
				return 0D;
			case "airflowControl":
				return 50D;
			case "drumPressureControl":
				return 80D;
			case "drumSpeedControl":
				return 35D;
			case "setTemperatureControl":
				return 0D;
		}
		return null;
	}

	/**
	 * Upper bounds for the same fields as getMinValue; setValue checks values against neither
	 * bound.
	 */
	public Double getMaxValue(String field) {
		switch (field) {
			case "gasControl":
				return 100D;
			case "airflowControl":
				return 100D;
			case "drumPressureControl":
				return 180D;
			case "drumSpeedControl":
				return 80D;
			case "setTemperatureControl":
				return 500D;
		}
		return null;
	}

	@Override
	public synchronized void setValue(String field, Double value) {

		try {
			// An interrupted sleep is printed and the write still goes ahead.
			Thread.sleep(readWriteDelayMs);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		deviceValueMap.put(field, value);
	}

	@Override
	public Set<String> getConfiguredChannels() {
		return channels.stream().map(c -> c.getName()).collect(Collectors.toSet());
	}

	@Override
	public void open() {
	}

	@Override
	public boolean isReady() {
		return true;
	}

	@Override
	public void configure(Collection<Channel> channels) {
		this.channels.clear();
		this.channels.addAll(channels);

		initializeValues(channels);
	}

	private void initializeValues(Collection<Channel> channels) {
		for (Channel channel : channels) {
			deviceValueMap.put(channel.getName(), getMinValue(channel.getName()));
			deviceValueMap.put(channel.getName() , getMinValue(channel.getName()));
		}
	}

	@Override
	public synchronized Double getValue(String channelName) {
		try {
			Thread.sleep(readWriteDelayMs);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return deviceValueMap.get(channelName);
	}

	@Override
	public synchronized Map<String, Double> getValues() {
		try {
			Thread.sleep(readWriteDelayMs);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// The cache itself is returned, not a copy, so a later getValues call changes the map an
		// earlier caller holds.
		readValueCache.clear();
		readValueCache.putAll(deviceValueMap);

		// States written by setState show up in getState and getStates only after the next
		// getValues.
		readControlStateCache.clear();
		readControlStateCache.putAll(deviceControlStateValues);

		return readValueCache;
	}

	@Override
	public void close() throws IOException {

	}

	@Override
	public void setAutoMode(boolean autoMode, String measurement) {
		// One flag serves both gasControl and setTemperatureControl; other measurement names are
		// ignored.
		if ("gasControl".equals(measurement) || "setTemperatureControl".equals(measurement)) {
			this.autoMode = autoMode;
		}
	}

	@Override
	public Boolean getAutoMode(String measurement) {
		if ("gasControl".equals(measurement) || "setTemperatureControl".equals(measurement)) {
			return autoMode;
		} else {
			return null;
		}
	}

	@Override
	public synchronized Boolean getState(ControlState state) {
		if (state == null) {
			return null;
		}

		return readControlStateCache.get(state);
	}

	@Override
	public synchronized Map<ControlState, Boolean> getStates() {
		// A read-only view of the cache, not a copy, so it reflects later getValues calls.
		return Collections.unmodifiableMap(readControlStateCache);
	}

	@Override
	public synchronized void setState(ControlState state, Boolean value) {
		// Null or states the factory does not list are dropped at once, without the delay.
		if (state == null || !Arrays.asList(getFactory().getSupportedStates(getFactory().getParameters())).contains(state)) {
			return;
		}

		try {
			Thread.sleep(readWriteDelayMs);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		deviceControlStateValues.put(state, value);
	}
}
