/*
 * Describes the Yoctopuce thermocouple source: two channels, five probe types, Celsius for
 * temperature measures and no setup parameters. getMeasurementSources returns one new
 * YoctopuceSource whatever channels are passed, and getYoctoSensorType translates each channel's
 * probe type when that source opens.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.roastingintelligence.annotation.NotMutuallyExclusiveSource;
import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.model.Channel;

@NotMutuallyExclusiveSource
public class YoctopuceSourceFactory implements MeasurementSourceFactory {
    public static final String TYPE_N = "N";

    // Maps a thermocouple probe type to the Yoctopuce sensor type code
    static int getYoctoSensorType(final String type) {
        // Each name listed by getTypes has a branch here; any other value, including null, throws
        // IllegalArgumentException.
        if ("K".equals(type)) {
            return 1;
        } else if ("J".equals(type)) {
            return 3;
        } else if ("E".equals(type)) {
            return 2;
        } else if ("T".equals(type)) {
            return 7;
        } else if (TYPE_N.equals(type)) {
            return 4;
        } else {
            throw new IllegalArgumentException("Probe type not supported: " + type);
        }
    }

    public int getChannelCount() {
        return 2;
    }

    public String[] getTypes() {
        return new String[] { "K", "J", "E", "T", TYPE_N };
    }

    public Unit getUnit(final String measureName) {
        // matches needs the whole name to fit, so it must end in Temperature with at least one
        // character before it: beanTemperature gives CELSIUS, Temperature alone gives null, and a
        // null name throws NullPointerException.
        if (measureName.matches(".+Temperature")) {
            return Unit.CELSIUS;
        }

        return null;
    }

    public Set<SourceParameter> getParameters() {
        return Collections.emptySet();
    }

    /**
     * Does nothing, matching the empty parameter set.
     */
    public void setup(final Set<SourceParameter> parameters) throws Exception {
    }

    public MeasurementSource[] getMeasurementSources(final Collection<Channel> channels) throws IOException {
        return new MeasurementSource[] { new YoctopuceSource(this) };
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
