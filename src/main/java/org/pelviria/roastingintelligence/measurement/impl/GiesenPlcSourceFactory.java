/*
 * Builds the network source for this PLC type. It adds a drum speed unit choice to the network
 * parameters, stores the choice in setup and passes it to each GiesenPlcSource it creates. getUnit
 * maps gas to percent, drum pressure to pascal, the temperatures to Celsius and drum speed to the
 * configured unit. Each control channel shares the unit of its measured channel.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.model.Channel;

public class GiesenPlcSourceFactory extends NetworkSourceFactory {
    /**
     * Only these two units can be picked, and setup maps any value other than RPM to HZ.
     */
    private static final String[] DRUM_SPEED_UNIT_OPTIONS = new String[]{ Unit.HZ.name(), Unit.RPM.name() };
    private static final String PARAM_DRUM_SPEED_UNIT = "drumSpeedUnit";

    private final Set<String> _supportedTemperatures = new HashSet<String>(Arrays.asList(
            "beanTemperature", "exhaustTemperature", "otherTemperature" ));

    private Unit _drumSpeedUnit = Unit.HZ;

    @Override
    protected String getDefaultIpAddress() {
        return "192.168.2.180";
    }

    @Override
    public Unit getUnit(String measureName) {
        if (measureName.equals("gas") || measureName.equals("gasControl")) {
            return Unit.PERCENT;
        }

        if (measureName.equals("drumPressure") || measureName.equals("drumPressureControl")) {
            return Unit.PASCAL;
        }

        if (measureName.equals("drumSpeed") || measureName.equals("drumSpeedControl")) {
            // The same configured unit is passed to GiesenPlcSource, where it selects the drum
            // speed control limits.
            return _drumSpeedUnit;
        }

        if (_supportedTemperatures.contains(measureName)) {
            return Unit.CELSIUS;
        }

        return null;
    }

    @Override
    public String getAlias(String measureName) {
        // The control channel is given the name of the measured drum speed; all other names map to
        // themselves.
        if("drumSpeedControl".equals(measureName)) {
            return "drumSpeed";
        }
        return measureName;
    }

    @Override
    public Set<SourceParameter> getParameters() {
        Set<SourceParameter> result = new LinkedHashSet<>(super.getParameters());

        SourceParameter drumSpeedUnit = new SourceParameter(PARAM_DRUM_SPEED_UNIT, String.class, _drumSpeedUnit.name());
        drumSpeedUnit.setOptions(DRUM_SPEED_UNIT_OPTIONS);
        result.add(drumSpeedUnit);

        return Collections.unmodifiableSet(result);
    }

    @Override
    public void setup(Set<SourceParameter> parameters) throws Exception {
        super.setup(parameters);

        for (SourceParameter param : parameters) {
            if (PARAM_DRUM_SPEED_UNIT.equals(param.getName())) {
                // The match ignores case, so "rpm" and "RPM" both select RPM, while null or any
                // other text falls back to HZ.
                _drumSpeedUnit = Unit.RPM.name().equalsIgnoreCase(param.getValue()) ? Unit.RPM : Unit.HZ;
            }
        }
    }

    @Override
    public MeasurementSource[] getMeasurementSources(Collection<Channel> channels) throws IOException {
        // Returns one source per call, built from the address and unit held after setup; the
        // channels argument is not used.
        return new MeasurementSource[] { new GiesenPlcSource(this, _inetAddress,
                _drumSpeedUnit) };
    }
}
