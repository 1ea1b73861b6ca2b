/*
 * Creates a single ImfPlcSource for the configured network address and adds a legacyPlc flag to
 * the network parameters. The flag is passed to the source, and when it is set, every curve is
 * also wrapped in a RemoveDuplicatesCurveModel. Bean, inlet and burner temperatures report
 * Celsius, and all other measures report no unit.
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

public class ImfPlcSourceFactory extends NetworkSourceFactory {
    private static final String PARAM_LEGACY_PLC = "legacyPlc";

    /**
     * False until setup finds a legacyPlc parameter; it is handed to the created source and turns
     * on duplicate filtering.
     */
    private boolean _legacyPlc;

    @Override
    protected String getDefaultIpAddress() {
        return "192.168.2.32";
    }

    @Override
    public Unit getUnit(String measureName) {
        if ("beanTemperature".equals(measureName) || "inletTemperature".equals(measureName)
            || "burnerTemperature".equals(measureName)) {
            return Unit.CELSIUS;
        }

        return null;
    }

    @Override
    public Set<SourceParameter> getParameters() {
        Set<SourceParameter> parameters = new LinkedHashSet<SourceParameter>(super.getParameters());
        parameters.add(new SourceParameter(PARAM_LEGACY_PLC, Boolean.class, String.valueOf(_legacyPlc)));

        return Collections.unmodifiableSet(parameters);
    }

    @Override
    public void setup(Set<SourceParameter> parameters) throws Exception {
        super.setup(parameters);

        for (SourceParameter param : parameters) {
            if (PARAM_LEGACY_PLC.equals(param.getName())) {
                // Only the text "true", in any case, gives true, while null or any other text
                // gives false; a missing parameter keeps the previous value.
                _legacyPlc = "true".equalsIgnoreCase(param.getValue());
            }
        }
    }

    @Override
    public MeasurementSource[] getMeasurementSources(Collection<Channel> channels) throws IOException {
        return new MeasurementSource[] { new ImfPlcSource(this, _inetAddress, _legacyPlc) };
    }

    @Override
    public CurveModel getFilterCurveModel(String measureName, CurveModel source) {
        // For a legacy PLC, every measure gets duplicate removal whatever its name; otherwise no
        // filter is applied.
        if (_legacyPlc) {
            return new RemoveDuplicatesCurveModel(source);
        }

        return null;
    }
}
