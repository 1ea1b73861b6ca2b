/*
 * Configures and builds the Modbus source for the roaster controller. It adds a temperature-unit
 * choice to the parent's serial parameters, reports temperatures in that unit and gas in percent,
 * and creates one PrimoSource on the chosen port with fixed line settings. It also marks
 * gasControl and setTemperatureControl as switchable: either one maps to the setpoint in auto mode
 * and to gas in manual mode. This matches how PrimoSource picks its control value from the control
 * method register.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;
import com.ghgande.j2mod.modbus.util.SerialParameters;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.model.Channel;

public class PrimoSourceFactory extends SerialSourceFactory {

  private static final String[] TEMP_OPTIONS = new String[] { Unit.CELSIUS.name(), Unit.FAHRENHEIT
      .name() };

  private static final String PARAM_TEMP_UNIT = "temperatureUnit";

  /**
   * Application unit that PrimoSource converts roaster temperatures into; Fahrenheit until setup
   * picks otherwise.
   */
  private Unit _temperatureUnit = Unit.FAHRENHEIT;

  @Override
  public Unit getUnit(String measureName) {
    if ("beanTemperature".equals(measureName)
        || "setTemperatureControl".equals(measureName)) {
      return _temperatureUnit;
    } else if ("gas".equals(measureName) || "gasControl".equals(measureName)) {
      return Unit.PERCENT;
    } else {
      return null;
    }
  }

  @Override
  public Set<SourceParameter> getParameters() {
    // Here the parent's parameters come first and the unit choice last.
    Set<SourceParameter> parameters = new LinkedHashSet<>(super.getParameters());
    SourceParameter temperatureUnit =
        new SourceParameter(PARAM_TEMP_UNIT, String.class, _temperatureUnit.name());
    temperatureUnit.setOptions(TEMP_OPTIONS);
    parameters.add(temperatureUnit);

    return Collections.<SourceParameter> unmodifiableSet(parameters);
  }

  @Override
  public void setup(Set<SourceParameter> parameters) throws Exception {
    super.setup(parameters);
    for (SourceParameter parameter : parameters) {
      if (PARAM_TEMP_UNIT.equals(parameter.getName())) {
        // Only "FAHRENHEIT" in any letter case selects Fahrenheit; any other value, including null
        // or blank, selects Celsius.
        _temperatureUnit =
            Unit.FAHRENHEIT.name().equalsIgnoreCase(parameter.getValue()) ? Unit.FAHRENHEIT
                : Unit.CELSIUS;
      }
    }
  }

  @Override
  public MeasurementSource[] getMeasurementSources(Collection<Channel> channels) throws IOException {
    try {
      SerialParameters parameters = new SerialParameters();
      // The port name comes from the parent's serial-port parameter; the other line settings are
      // fixed for this controller.
      parameters.setPortName(_serialPort);
      parameters.setBaudRate(9600);
      parameters.setDatabits(8);
      parameters.setParity(2);
      parameters.setStopbits(1);
      parameters.setEncoding("ascii");
      parameters.setEcho(false);
      
      return new MeasurementSource[] { new PrimoSource(this, parameters, _temperatureUnit) };
    } catch (Exception ex) {
      // Any failure while building the parameters or the source surfaces as IOException with the
      // original cause.
      throw new IOException(ex);
    }
  }

  @Override
  public boolean supportsAutoMode(String channelName) {
    return "gasControl".equals(channelName)
        || "setTemperatureControl".equals(channelName);
  }

  @Override
  public String getAutoModeMeasurement(String measurement) {
    // Either control channel maps to the setpoint for auto mode and, below, to gas for manual
    // mode; any other channel gets null.
    return supportsAutoMode(measurement) ? "setTemperatureControl" : null;
  }

  @Override
  public String getManualModeMeasurement(String measurement) {
    return supportsAutoMode(measurement) ? "gasControl" : null;
  }
}
