/*
 * Turns a version choice and serial settings into measurement sources for one family of roasting
 * machines. setup reads the version, serial port, temperature unit and a hidden filter flag into
 * fields, and for VERSION1 to VERSION3 it also builds an inner Phidget factory from the same
 * parameters. getMeasurementSources then builds Modbus RTU serial settings and returns Phidget
 * sources, Modbus sources or both, depending on the version. setup must run first, because the
 * version and the Phidget factory stay null until then. getFilterCurveModel reads the same fields
 * and adds duplicate filtering to temperature curves, but only for VERSION4.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;
import com.ghgande.j2mod.modbus.util.SerialParameters;
import com.phidget22.PhidgetException;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.impl.RemoveDuplicatesCurveModel;

public class MillCitySourceFactory extends SerialSourceFactory {

    /**
     * Constants travel as strings through name() and valueOf, so renaming one changes which
     * parameter values setup and supportsFilterOption accept.
     */
    public enum MillCityVersion {
        VERSION1, // Phidget-based machines
        VERSION2A, // Combined Phidget/Modbus machines
        VERSION2B, // Combined Phidget/Modbus machines
        VERSION3, // Combined Phidget/Modbus machines
        VERSION4, // McR Modbus machines
        VERSION5, // Modbus machines
        VERSION5B // Modbus machines
    }

    private static final Log _log = LogFactory.getLog(MillCitySourceFactory.class);

    /**
     * These are only the offered choices; setup turns any value other than FAHRENHEIT (ignoring
     * case) into CELSIUS.
     */
    private static final String[] TEMP_OPTIONS = new String[]{Unit.CELSIUS.name(), Unit.FAHRENHEIT.name()};
    private static final String PARAM_VERSION = "millCityVersion";
    private static final String PARAM_TEMP_UNIT = "temperatureUnit";
    /**
     * Null until setup reads the version parameter; getParameters then offers null as the default.
     */
    private MillCityVersion _millCityVersion;
    private Unit _temperatureUnit = Unit.FAHRENHEIT;

    // Whether duplicate temperature readings are filtered (McR machines only)
    private boolean _filtered = false;

    // Handles older machines that use Phidgets
    private Phidget22SourceFactory phidgetSourceFactory = null;

    /**
     * Hands channel count, types and units to the outer factory, so Phidget sources report the
     * same units as the Modbus ones.
     */
    class MillCityPhidgetSourceFactory extends Phidget22SourceFactory {
        @Override
        public int getChannelCount() {
            return MillCitySourceFactory.this.getChannelCount();
        }

        @Override
        public String[] getTypes() {
            return MillCitySourceFactory.this.getTypes();
        }

        @Override
        public Unit getUnit(String measureName) {
            return MillCitySourceFactory.this.getUnit(measureName);
        }

        @Override
        public MeasurementSource[] getMeasurementSources(Collection<Channel> channels) throws IOException {
            try {
                // Reads the outer unit and version when the source is created, so it reflects the
                // latest setup; a PhidgetException becomes an IOException to fit the signature.
                return new MeasurementSource[]{new MillCityPhidget22Source(MillCitySourceFactory.this, MillCitySourceFactory.this._temperatureUnit, MillCitySourceFactory.this._millCityVersion, getDeviceDetector())};
            } catch (PhidgetException e) {
                throw new IOException(e);
            }
        }
    }

    @Override
    public Unit getUnit(String measureName) {
        // All five temperature channels report the unit chosen in setup; the later checks give
        // fixed units.
        if ("beanTemperature".equals(measureName) || "exhaustTemperature".equals(measureName) || "environmentalTemperature".equals(measureName) || "inletTemperature".equals(measureName) || "drumTemperature".equals(measureName)) {
            return _temperatureUnit;
        }
        if ("gas".equals(measureName)) {
            return Unit.KILOPASCAL;
        }
        if ("drumSpeed".equals(measureName) || "airflow".equals(measureName)) {
            return Unit.HZ;
        }
        // Any other name, including null, has no unit.
        return null;
    }

    @Override
    public Set<SourceParameter> getParameters() {
        Set<SourceParameter> parameters = new LinkedHashSet<SourceParameter>();

        SourceParameter versionParameter = new SourceParameter(PARAM_VERSION, String.class, _millCityVersion != null ? _millCityVersion.name() : null);
        versionParameter.setOptions(new String[]{MillCityVersion.VERSION1.name(), MillCityVersion.VERSION2A.name(), MillCityVersion.VERSION2B.name(), MillCityVersion.VERSION3.name(), MillCityVersion.VERSION4.name(), MillCityVersion.VERSION5.name(), MillCityVersion.VERSION5B.name(),});
        parameters.add(versionParameter);

        // LinkedHashSet keeps insertion order, so the version parameter comes first, then the
        // inherited ones, then temperature unit and filter.
        parameters.addAll(super.getParameters());

        SourceParameter tempParameter = new SourceParameter(PARAM_TEMP_UNIT, String.class, _temperatureUnit.name());
        tempParameter.setOptions(TEMP_OPTIONS);
        parameters.add(tempParameter);

        // Hidden flag whose value is the string "true" or "false"; supportsFilterOption decides
        // whether the filter option is offered at all.
        SourceParameter filterParameter = new SourceParameter("filter", Boolean.class, String.valueOf(_filtered));
        filterParameter.setHidden(true);

        parameters.add(filterParameter);

        return Collections.unmodifiableSet(parameters);
    }

    @Override
    public void setup(Set<SourceParameter> parameters) throws Exception {
        _log.info("Parameters: " + StringUtils.strip(parameters.toString(), "{}"));
        // Parameters are handled in the set's iteration order; the serial port check reads
        // _millCityVersion, so an empty port is accepted only if VERSION1 was already set by an
        // earlier parameter or an earlier setup call.
        for (SourceParameter param : parameters) {
            if (PARAM_VERSION.equals(param.getName())) {
                String paramVal = param.getValue();
                if (paramVal == null || paramVal.trim().length() == 0) {
                    throw new IllegalArgumentException("Version of the Mill City machine required!");
                }
                // valueOf is case-sensitive and throws IllegalArgumentException for an unknown
                // name such as "version1".
                _millCityVersion = MillCityVersion.valueOf(paramVal);
            } else if ("serialPort".equals(param.getName())) {
                _serialPort = param.getValue();
                if ((_serialPort == null || _serialPort.trim().length() == 0) && (!MillCityVersion.VERSION1.equals(_millCityVersion))) {
                    throw new IllegalArgumentException("Serial port required!");
                }
                if (null != _serialPort) {
                    // "/dev/ttyUSB0" becomes "ttyUSB0"; a name like "COM3" is kept as is, and a
                    // null port leaves the old name in place.
                    _serialPortName = _serialPort.startsWith("/dev/") ? _serialPort.substring(5) : _serialPort;
                }
                checkLinuxGroupMembership("dialout");
            } else if (PARAM_TEMP_UNIT.equals(param.getName())) {
                // "fahrenheit" gives FAHRENHEIT; "kelvin", an empty string or null all give
                // CELSIUS.
                _temperatureUnit = Unit.FAHRENHEIT.name().equalsIgnoreCase(param.getValue()) ? Unit.FAHRENHEIT : Unit.CELSIUS;
            } else if ("filter".equals(param.getName())) {
                // Only "true", in any case, turns filtering on; null or anything else turns it
                // off.
                _filtered = Boolean.valueOf(param.getValue());
            }
        }

        // Set up the Phidget factory for machines using Phidgets
        if (_millCityVersion.equals(MillCityVersion.VERSION1) || _millCityVersion.equals(MillCityVersion.VERSION2A) || _millCityVersion.equals(MillCityVersion.VERSION2B) || _millCityVersion.equals(MillCityVersion.VERSION3)) {
            phidgetSourceFactory = new MillCityPhidgetSourceFactory();
            // The inner factory receives the full parameter set, including the Mill City specific
            // entries.
            phidgetSourceFactory.setup(parameters);
        }
    }

    @Override
    public MeasurementSource[] getMeasurementSources(Collection<Channel> channels) throws IOException {
        try {
            // Modbus RTU settings are built for every version, though VERSION1 never uses them.
            SerialParameters params = new SerialParameters();
            params.setPortName(_serialPortName);
            params.setEncoding("rtu");
            params.setDatabits(8);
            params.setParity(0);
            params.setStopbits(3);
            params.setEcho(false);

            // VERSION5 and VERSION5B talk at 9600 baud; every other version uses 19200.
            if (_millCityVersion.equals(MillCityVersion.VERSION5) || _millCityVersion.equals(MillCityVersion.VERSION5B)) {
                params.setBaudRate(9600);
            } else {
                params.setBaudRate(19200);
            }

            switch (_millCityVersion) {
                case VERSION1:
                    return phidgetSourceFactory.getMeasurementSources(channels);
                case VERSION2A:
                case VERSION2B:
                case VERSION3:
                    // Combined machines get the first Phidget source plus a Modbus source that
                    // shares these serial settings.
                    return new MeasurementSource[]{phidgetSourceFactory.getMeasurementSources(channels)[0], new MillCitySource(this, params, _millCityVersion)};
                case VERSION4:
                    return new MeasurementSource[]{new MillCityMcrSource(this, params)};
                case VERSION5:
                case VERSION5B:
                    return new MeasurementSource[]{new MillCityV5Source(this, params, _millCityVersion, _temperatureUnit)};
                default:
                    throw new IllegalStateException("Invalid version");
            }
        } catch (Exception ex) {
            // Every failure, including IOException, comes out as an unchecked RuntimeException
            // that keeps the cause.
            throw new RuntimeException("Error creating MillCity source", ex);
        }
    }

    /**
     * Get a filtered curve model for the given source or null if no special filtering is required.
     */
    @Override
    public CurveModel getFilterCurveModel(String measureName, CurveModel source) {
        // All three conditions must hold; ".+Temperature" needs at least one character before the
        // suffix, so "beanTemperature" matches but "Temperature" or "gas" do not.
        if (_filtered && MillCityVersion.VERSION4.equals(_millCityVersion) && measureName.matches(".+Temperature")) {
            return new RemoveDuplicatesCurveModel(source, 0.8);
        }

        return null;
    }

    @Override
    public boolean supportsFilterOption(Set<SourceParameter> sourceParameters) {

        // Looks at the given parameters, not at state from setup; an unknown version name makes
        // valueOf throw instead of returning false.
        for (SourceParameter param : sourceParameters) {
            if (PARAM_VERSION.equals(param.getName()) && param.getValue() != null) {
                if (MillCityVersion.VERSION4.equals(MillCityVersion.valueOf(param.getValue()))) {
                    return true;
                }
            }
        }

        return false;
    }
}
