/*
 * Factory for a four-input thermocouple Phidget board with types K, J, E and T, reporting Celsius
 * for temperature channels. It returns a managed source that shares the device detector when any
 * configured channel belongs to one of the hub temperature sensor factories, and a standalone
 * source otherwise.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.roastingintelligence.annotation.NotMutuallyExclusiveSource;
import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.model.Channel;

@NotMutuallyExclusiveSource
public class TemperaturePhidgetSourceFactory extends Phidget22SourceFactory {

	public static final String TYPE_K = "K";
	public static final String TYPE_J = "J";
	public static final String TYPE_E = "E";
	public static final String TYPE_T = "T";

    /**
     * Checked against each channel's getSourceFactory() by class equality.
     */
    private static final Set<Class<?>> HUB_TEMPERATURE_SENSOR_FACTORIES = new HashSet<>(Arrays.asList(
            PhidgetTmp1200SourceFactory.class,
            PhidgetTmp1100SourceFactory.class,
            PhidgetTmp1101SourceFactory.class));

	@Override
	public int getChannelCount() {
		return 4;
	}

	@Override
	public String[] getTypes() {
		return new String[] { TYPE_K, TYPE_J, TYPE_E, TYPE_T };
	}

	@Override
	public Unit getUnit(String measureName) {
		// Whole-name match, so a name of just "Temperature" gives null.
		if (measureName.matches(".+Temperature")) {
			return Unit.CELSIUS;
		}

		return null;
	}

    @Override
    public MeasurementSource[] getMeasurementSources(Collection<Channel> channels) throws IOException {
        try {
            boolean hubTemperatureSensorFactoriesConfigured = channels.stream()
                    .anyMatch(channel-> HUB_TEMPERATURE_SENSOR_FACTORIES.contains(channel.getSourceFactory()));
            // A single hub channel is enough to choose the managed source; any exception is
            // wrapped in an IOException with its cause.
            if (hubTemperatureSensorFactoriesConfigured){
                return new MeasurementSource[] { new Phidget1048ManagedSource(this, getDeviceDetector()) };
            } else {
                return new MeasurementSource[] { new Phidget1048Source(this) };
            }
        } catch (Exception ex) {
            throw new IOException("Error instantiating MeasurementSources", ex);
        }
    }
}
