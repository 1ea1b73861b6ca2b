/*
 * Configures a Siemens S7 PLC source whose values sit at fixed registers of one data block and are
 * read in a selectable storage format. getParameters publishes the current slot, data block,
 * storage format, register numbers and a hidden filter flag on top of the network parameters.
 * setup parses those values back and validates them. getMeasurementSources then passes the result
 * to a single GenericSiemensS7Source. Bean and exhaust temperatures report Celsius and gas reports
 * percent, while getFilterCurveModel and supportsFilterOption decide when duplicate temperature
 * samples are removed.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.roastingintelligence.annotation.NotMutuallyExclusiveSource;
import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.impl.RemoveDuplicatesCurveModel;
import org.pelviria.roastingintelligence.util.Storage;

/**
 * Generic S7 source factory for all S7
 * compatible PLCs where the temperature
 * information is stored by static register
 * types default to floats
 *
 */
@NotMutuallyExclusiveSource
public class GenericSiemensS7SourceFactory extends NetworkSourceFactory {
    /**
     * Names offered for the storage format parameter; setup turns the chosen name back into a
     * Storage with Storage.valueOf, so each entry must stay an exact enum constant name.
     */
    public static final String[] STORAGE_OPTIONS = new String[]{ Storage.FLOAT.name(), Storage.INTEGER.name(),
            Storage.INTEGER_16.name(),  Storage.DECIMAL1.name(),  Storage.DECIMAL1_16.name() };

    private static final String PARAM_SLOT = "slot";
    private static final String PARAM_DB = "database";
    private static final String PARAM_STORAGE_FORMAT = "storageFormat";
    private static final String PARAM_REGISTER_BEAN = "beanTemperatureRegister";
    private static final String PARAM_REGISTER_EXHAUST = "exhaustTemperatureRegister";
    private static final String PARAM_REGISTER_GAS = "gasRegister";

    /**
     * Starts at 0 and, unlike the database and register fields, is not reset by setup, so a blank
     * or absent slot parameter keeps the last value.
     */
    protected Integer _slot = 0;
    protected Integer _database;

    private Storage _storage = Storage.FLOAT;

    protected Integer _beanTemperatureRegister;
    protected Integer _exhaustTemperatureRegister;
    protected Integer _gasRegister;

    /**
     * Read from the hidden "filter" parameter; when true, getFilterCurveModel wraps temperature
     * curves in duplicate removal.
     */
    private boolean _filtered = false;

    @Override
    protected String getDefaultIpAddress() {
        return null;
    }

    @Override
    public Set<SourceParameter> getParameters() {
        // Starts from the superclass network parameters; the LinkedHashSet keeps them first and
        // the S7 entries in the order added below.
        Set<SourceParameter> parameters = new LinkedHashSet<>(super.getParameters());

        SourceParameter slot = new SourceParameter(PARAM_SLOT, String.class, _slot.toString());
        slot.setOptions(new String[]{"0", "1", "2"});
        parameters.add(slot);
        parameters.add(new SourceParameter(PARAM_DB, String.class, _database != null ? _database.toString() : null));

        SourceParameter storageFormat = new SourceParameter(PARAM_STORAGE_FORMAT, String.class, _storage.name());
        storageFormat.setOptions(STORAGE_OPTIONS);
        parameters.add(storageFormat);

        parameters.add(new SourceParameter(PARAM_REGISTER_BEAN, String.class,
                _beanTemperatureRegister != null ? _beanTemperatureRegister.toString() : null));
        parameters.add(new SourceParameter(PARAM_REGISTER_EXHAUST, Integer.class,
                _exhaustTemperatureRegister != null ? _exhaustTemperatureRegister.toString() : null));
        parameters.add(new SourceParameter(PARAM_REGISTER_GAS, Integer.class,
                _gasRegister != null ? _gasRegister.toString() : null));

        // Hidden from the user but still included, so setup can restore the filter choice from the
        // same set.
        SourceParameter filtered = new SourceParameter("filter", Boolean.class, String.valueOf(_filtered));
        filtered.setHidden(true);
        parameters.add(filtered);

        return Collections.unmodifiableSet(parameters);
    }

    @Override
    public void setup(Set<SourceParameter> parameters) throws Exception {
        super.setup(parameters);

        // Cleared first so a register or database removed from the configuration does not survive
        // from an earlier setup; slot, storage format and filter are not cleared and keep their
        // previous values when their parameter is blank.
        _database = null;
        _beanTemperatureRegister = null;
        _exhaustTemperatureRegister = null;
        _gasRegister = null;

        for (SourceParameter param : parameters) {
            // Blank values are skipped, which leaves the cleared fields null and lets the checks
            // below reject a missing database or bean register.
            if (param.getValue() == null || StringUtils.isBlank(param.getValue())) {
                continue;
            }

            if (PARAM_SLOT.equals(param.getName())) {
                _slot = Integer.valueOf(param.getValue());
            } else if (PARAM_DB.equals(param.getName())) {
                _database = Integer.valueOf(param.getValue());
            } else if (PARAM_STORAGE_FORMAT.equals(param.getName())) {
                // Storage.valueOf throws IllegalArgumentException for a name that is not a Storage
                // constant, and Integer.valueOf above throws NumberFormatException for non-numeric
                // slot or database text.
                _storage = Storage.valueOf(param.getValue());
            } else if (param.getName().endsWith(PARAM_REGISTER_BEAN) && param.getValue().matches("\\d+")) {
                _beanTemperatureRegister = Integer.parseInt(param.getValue());
            } else if (param.getName().endsWith(PARAM_REGISTER_EXHAUST) && param.getValue().matches("\\d+")) {
                _exhaustTemperatureRegister = Integer.parseInt(param.getValue());
            } else if (param.getName().endsWith(PARAM_REGISTER_GAS) && param.getValue().matches("\\d+")) {
                _gasRegister = Integer.parseInt(param.getValue());
            } else if ("filter".equals(param.getName())) {
                _filtered = Boolean.valueOf(param.getValue());
            }
        }

        if (_slot == null) {
            throw new IllegalArgumentException("Slot required!");
        }
        // Only the database and the bean register are mandatory; the exhaust and gas registers may
        // stay null.
        if (_database == null) {
            throw new IllegalArgumentException("Database required!");
        }
        if (_beanTemperatureRegister == null) {
            throw new IllegalArgumentException("Register (Bean Temp.) required!");
        }
    }

    @Override
    public Unit getUnit(String measureName) {
        if ("beanTemperature".equals(measureName) || "exhaustTemperature".equals(measureName)) {
            return Unit.CELSIUS;
        } else if ("gas".equals(measureName)) {
            return Unit.PERCENT;
        }
        return null;
    }

    @Override
    public MeasurementSource[] getMeasurementSources(Collection<Channel> channels) throws IOException {
        // Uses the state left by the last setup, so setup must run first; the channels argument is
        // not consulted and exactly one source is returned.
        return new MeasurementSource[] { new GenericSiemensS7Source(this, _inetAddress, _slot, _database, _storage,
            _beanTemperatureRegister, _exhaustTemperatureRegister, _gasRegister) };
    }

    @Override
    public CurveModel getFilterCurveModel(String measureName, CurveModel source) {
        // The pattern needs at least one character before "Temperature": "beanTemperature" and
        // "exhaustTemperature" get the filter, while "gas" or a bare "Temperature" get null.
        if (_filtered && measureName.matches(".+Temperature")) {
            return new RemoveDuplicatesCurveModel(source);
        }

        return null;
    }

    @Override
    public boolean supportsFilterOption(Set<SourceParameter> parameters) {
        // Looks only at the storageFormat entry of the given parameters, not at the stored
        // _storage; a missing entry or a FLOAT or DECIMAL format gives false.
        for (SourceParameter param : parameters) {
            if (PARAM_STORAGE_FORMAT.equals(param.getName())) {
                /*
                 * Temperature filters are offered only for integer storage formats.
                 */
                if (Storage.INTEGER.name().equals(param.getValue()) || Storage.INTEGER_16.name().equals(param.getValue())) {
                    return true;
                }

            }
        }

        return false;
    }

}
