/*
 * Builds Coffed Manual measurement sources from user settings. getParameters describes the
 * editable settings with their current values, and setup validates and stores them.
 * getMeasurementSources then creates a source whose class and serial settings follow the stored
 * machine version: SR3 variants poll temperatures only, while SR5 variants also get gas and
 * airflow control with the stored bounds. setup must store a version before sources are built,
 * because getSerialParameters reads it.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;
import com.ghgande.j2mod.modbus.util.SerialParameters;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.util.Messages;

public class CoffedSerialSourceFactory extends SerialSourceFactory {
	private static final String PARAM_VERSION = "version";
	private static final String PARAM_MIN_GAS = "minGas";
	private static final String PARAM_MAX_GAS = "maxGas";
	private static final String PARAM_MIN_AIRFLOW = "minAirflow";
	private static final String PARAM_MAX_AIRFLOW = "maxAirflow";
	/**
	 * Every gas and airflow bound must lie within these inclusive limits.
	 */
	private static final int GAS_MIN = 0;
	private static final int GAS_MAX = 100;
	private static final int AIRFLOW_MIN = 0;
	private static final int AIRFLOW_MAX = 100;
	
	/**
	 * A name ending in DELTA selects different serial settings here and a different temperature
	 * register in CoffedSerialSource.
	 */
	public enum CoffedManualVersion {
		SR3,
		SR3_DELTA,
		SR5,
		SR5_DELTA
	}
	private static final String[] GAS_OPTIONS = new String[21];
	private static final String[] AIRFLOW_OPTIONS = new String[21];
	private CoffedManualVersion _coffedManualVersion;
	private int _minGas = GAS_MIN, _maxGas = GAS_MAX, _minAirflow = AIRFLOW_MIN, _maxAirflow = AIRFLOW_MAX;

	static {
		// Twenty-one steps of 5, giving "0", "5", and so on up to "100".
		Arrays.setAll(GAS_OPTIONS, i -> String.valueOf(GAS_MIN + (i * 5)));
		Arrays.setAll(AIRFLOW_OPTIONS, i -> String.valueOf(AIRFLOW_MIN + (i * 5)));
	}
	
	@Override
	public Unit getUnit(String measureName) {
		// Any name not listed here gets null.
		if("beanTemperature".equals(measureName) || "exhaustTemperature".equals(measureName)) {
			return Unit.CELSIUS;
		} else if("gas".equals(measureName) ||
				"gasControl".equals(measureName) ||
				"airflow".equals(measureName) ||
				"airflowControl".equals(measureName)) {
			return Unit.PERCENT;
		} else {
			return null;
		}
	}

	@Override
	public Set<SourceParameter> getParameters() {
		Set<SourceParameter> parameters = new LinkedHashSet<>();
		// The stored version is shown as the current value, or no value at all before setup has
		// stored one.
		SourceParameter version = new SourceParameter(PARAM_VERSION, String.class, _coffedManualVersion != null ? _coffedManualVersion.name() : null);
		version.setOptions(Arrays.stream(CoffedManualVersion.values()).map(Enum::name).toArray(String[]::new));
		version.setOptionDisplayName(CoffedManualVersion.SR3.name(), "SR3");
		version.setOptionDisplayName(CoffedManualVersion.SR3_DELTA.name(), "SR3 Delta");
		version.setOptionDisplayName(CoffedManualVersion.SR5.name(), "SR5");
		version.setOptionDisplayName(CoffedManualVersion.SR5_DELTA.name(), "SR5 Delta");
		parameters.add(version);
		// The version comes first, then the inherited serial parameters, then the four bound
		// selectors.
		parameters.addAll(super.getParameters());
		
		SourceParameter minGasParameter = new SourceParameter(PARAM_MIN_GAS, String.class, String.valueOf(_minGas));
		minGasParameter.setOptions(GAS_OPTIONS);
		parameters.add(minGasParameter);
		
		SourceParameter maxGasParameter = new SourceParameter(PARAM_MAX_GAS, String.class, String.valueOf(_maxGas));
		maxGasParameter.setOptions(GAS_OPTIONS);
		parameters.add(maxGasParameter);
		
		SourceParameter minAirflowParameter = new SourceParameter(PARAM_MIN_AIRFLOW, String.class, String.valueOf(_minAirflow));
		minAirflowParameter.setOptions(AIRFLOW_OPTIONS);
		parameters.add(minAirflowParameter);
		
		SourceParameter maxAirflowParameter = new SourceParameter(PARAM_MAX_AIRFLOW, String.class, String.valueOf(_maxAirflow));
		maxAirflowParameter.setOptions(AIRFLOW_OPTIONS);
		parameters.add(maxAirflowParameter);
		
		return Collections.unmodifiableSet(parameters);
	}
	
	/**
	 * Returns the parsed value when it lies between min and max, both inclusive. Blank or
	 * out-of-range values throw IllegalArgumentException; for example, "105" checked against
	 * 0..100 is rejected as too large. Text that is not a whole number fails in Integer.valueOf
	 * with NumberFormatException.
	 */
	public Integer validateParameter(SourceParameter parameter, int min, int max) {
		Integer parameterValue = null;
		if(StringUtils.isBlank(parameter.getValue())){
			throw new IllegalArgumentException(String.format("%s required", Messages.m_(parameter.getName())));
		} else {
			parameterValue = Integer.valueOf(parameter.getValue());
			if(parameterValue < min){
				throw new IllegalArgumentException(String.format("%s must be greater than %d", Messages.m_(parameter.getName()), min));
			} else if(parameterValue > max){
				throw new IllegalArgumentException(String.format("%s must be smaller than %d", Messages.m_(parameter.getName()), max));
			}
		}
		return parameterValue;
	}

	@Override
	public void setup(Set<SourceParameter> parameters) throws Exception {
		super.setup(parameters);
		// Starting from the stored values means a parameter set that omits a bound keeps its
		// earlier setting.
		Integer minGas = _minGas, maxGas = _maxGas, minAirflow = _minAirflow, maxAirflow = _maxAirflow;
		for(SourceParameter parameter : parameters) {
			if(PARAM_VERSION.equals(parameter.getName())) {
				String value = parameter.getValue();
				if(value == null || value.trim().length() == 0) {
					throw new IllegalArgumentException("Version of the Coffed Manual machine required!");
				} else {
					// valueOf throws IllegalArgumentException for any name that is not an enum
					// constant.
					this._coffedManualVersion = CoffedManualVersion.valueOf(value);
				}
			} else if(PARAM_MIN_GAS.equals(parameter.getName())){
				minGas = validateParameter(parameter, GAS_MIN, GAS_MAX);
			} else if(PARAM_MAX_GAS.equals(parameter.getName())){
				maxGas = validateParameter(parameter, GAS_MIN, GAS_MAX);
			} else if(PARAM_MIN_AIRFLOW.equals(parameter.getName())){
				minAirflow = validateParameter(parameter, AIRFLOW_MIN, AIRFLOW_MAX);
			} else if(PARAM_MAX_AIRFLOW.equals(parameter.getName())){
				maxAirflow = validateParameter(parameter, AIRFLOW_MIN, AIRFLOW_MAX);
			}
		}
		// The minimum must be strictly below the maximum, so a pair such as 50 and 50 is rejected.
		if(minGas >= maxGas){
			throw new IllegalArgumentException(String.format("%s must be smaller than %s", Messages.m_(PARAM_MIN_GAS), Messages.m_(PARAM_MAX_GAS)));
		}
		// The gas pair is stored before the airflow pair is checked, so an invalid airflow pair
		// still leaves the new gas bounds and version in place.
		_minGas = minGas;
		_maxGas = maxGas;
		if(minAirflow >= maxAirflow) {
			throw new IllegalArgumentException(String.format("%s must be smaller than %s", Messages.m_(PARAM_MIN_AIRFLOW), Messages.m_(PARAM_MAX_AIRFLOW)));
		}
		_minAirflow = minAirflow;
		_maxAirflow = maxAirflow;
	}
	
	protected SerialParameters getSerialParameters() {
		SerialParameters parameters = new SerialParameters();
		parameters.setPortName(_serialPort);
		parameters.setDatabits(8);
		parameters.setParity(0);
		parameters.setEncoding("rtu");
		parameters.setEcho(false);
		// DELTA machines use 9600 baud with one stop bit; every other version uses 115200 baud
		// with a stop bits value of 3.
		if(_coffedManualVersion.name().endsWith("DELTA")) {
			parameters.setBaudRate(9600);
			parameters.setStopbits(1);
		} else {
			parameters.setBaudRate(115200);
			parameters.setStopbits(3);
		}
		return parameters;
	}
	
	@Override
	public MeasurementSource[] getMeasurementSources(final Collection<Channel> channels) throws IOException {
		try {
			// Only the SR3 versions get the temperature-only source; any other version, including
			// a null one, takes the gas and airflow branch.
			if(CoffedManualVersion.SR3.equals(_coffedManualVersion) || CoffedManualVersion.SR3_DELTA.equals(_coffedManualVersion)) {
				return new MeasurementSource[] {new CoffedSerialSource(this, getSerialParameters(), _coffedManualVersion)};
			} else {
				CoffedSerialGasAirflowSource source = new CoffedSerialGasAirflowSource(this, getSerialParameters(), _coffedManualVersion);
				source.setMinGas(_minGas);
				source.setMaxGas(_maxGas);
				source.setMinAirflow(_minAirflow);
				source.setMaxAirflow(_maxAirflow);
				return new MeasurementSource[] {source};
			}
		} catch (Exception ex) {
			throw new IOException("Error initializing " + CoffedSerialSource.class.getSimpleName(), ex);
		}
	}
}
