/*
 * Configures the PLC source by adding a temperature-unit choice and a hidden filter flag to the
 * network parameters, then reads both back in setup. They decide how temperature channels are
 * labelled and whether temperature curves get a duplicate-removing filter model.
 * getMeasurementSources builds one SivetzClickPlcSource on the configured address.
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

public class SivetzPlcSourceFactory extends NetworkSourceFactory {

    /**
     * Option list offered for the unit parameter.
     */
    private final static String[] TEMP_OPTIONS = new String[] {Unit.CELSIUS.name(), Unit.FAHRENHEIT.name()};

    private final static String PARAM_TEMP_UNIT = "temperatureUnit";
    /**
     * Fahrenheit until setup changes it; it only labels temperature channels, and the source does
     * no conversion.
     */
    private Unit _temperatureUnit = Unit.FAHRENHEIT;
    /**
     * True until setup reads the filter parameter.
     */
    private boolean _filtered = true;

    @Override
    protected String getDefaultIpAddress() {
        return "10.0.0.100";
    }

    @Override
    public Set<SourceParameter> getParameters() {
        // Inherited parameters come first, then the unit choice, then the hidden filter flag; the
        // result is unmodifiable.
        Set<SourceParameter> parameters = new LinkedHashSet<>(super.getParameters());

        SourceParameter temperatureUnit = new SourceParameter(PARAM_TEMP_UNIT, String.class, _temperatureUnit.name());
        temperatureUnit.setOptions(TEMP_OPTIONS);
        parameters.add(temperatureUnit);

        SourceParameter filtered = new SourceParameter("filter", Boolean.class, String.valueOf(_filtered));
        filtered.setHidden(true);
        parameters.add(filtered);

        return Collections.unmodifiableSet(parameters);
    }

    @Override
    public void setup(Set<SourceParameter> parameters) throws Exception {
        super.setup(parameters);

        // store unit for temperatures
        for (SourceParameter parameter : parameters) {
            if (PARAM_TEMP_UNIT.equals(parameter.getName())) {
                // Any value other than FAHRENHEIT (case-insensitive), including null, selects
                // Celsius.
                _temperatureUnit = Unit.FAHRENHEIT.name().equalsIgnoreCase(parameter.getValue()) ? Unit.FAHRENHEIT : Unit.CELSIUS;
            } else if ("filter".equals(parameter.getName())) {
                // Boolean.valueOf yields true only for "true" in any case; null or other text
                // turns filtering off.
                _filtered = Boolean.valueOf(parameter.getValue());
            }
        }
    }

    @Override
    public Unit getUnit(String measureName) {
        if (Channel.BEAN_TEMPERATURE.equals(measureName)
                || Channel.EXHAUST_TEMPERATURE.equals(measureName)
                || Channel.INLET_TEMPERATURE.equals(measureName)) {
            return _temperatureUnit;
        } else if (Channel.GAS.equals(measureName) || Channel.AIRFLOW.equals(measureName)) {
            return Unit.PERCENT;
        }

        return null;
    }

    @Override
    public MeasurementSource[] getMeasurementSources(Collection<Channel> channels) throws IOException {
        return new MeasurementSource[] { new SivetzClickPlcSource(this, _inetAddress) };
    }

    @Override
    public CurveModel getFilterCurveModel(String measureName, CurveModel source) {
        // The regex must match the whole name with at least one character before "Temperature";
        // other channels, or a disabled filter, get no model.
        if (!_filtered || !measureName.matches(".+Temperature")) return null;
        return new RemoveDuplicatesCurveModel(source, .09);
    }

    @Override
    public boolean supportsFilterOption(Set<SourceParameter> parameters) {
        // Reports support whatever parameters are given.
        return true;
    }
}
