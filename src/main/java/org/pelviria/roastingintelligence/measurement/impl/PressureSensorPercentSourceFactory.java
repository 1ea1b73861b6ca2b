/*
 * Pressure-sensor factory whose channels report airflow and gas as percentages, using a minimum
 * and maximum pressure. The two limits are offered as Double parameters ahead of the parent's, and
 * setup reads them back through checkMinMaxValues after the parent's own setup. Both limits are
 * then passed, with the hub choice, host, port and detector, into one VoltageRatioSource. Defaults
 * are 0 and 2000.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.roastingintelligence.annotation.NotMutuallyExclusiveSource;
import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.model.Channel;

@NotMutuallyExclusiveSource
public class PressureSensorPercentSourceFactory extends PressureSensorSourceFactory {

  private static final String PARAM_MIN_PRESSURE = "minPressure";
  private static final String PARAM_MAX_PRESSURE = "maxPressure";
  protected Double _minPressure = Double.valueOf(0);
  protected Double _maxPressure = Double.valueOf(2000);

  @Override
  public Unit getUnit(String measureName) {
    // Only these two names get a unit; the parent's drumPressure and gasPressure yield null here.
    if (measureName.equals("airflow") || measureName.equals("gas")) {
      return Unit.PERCENT;
    } else {
      return null;
    }
  }

  @Override
  public Set<SourceParameter> getParameters() {
    Set<SourceParameter> parameters = new LinkedHashSet<>();

    // A null limit is offered as a null default rather than the text "null".
    parameters.add(new SourceParameter(PARAM_MIN_PRESSURE, Double.class, _minPressure != null ? String
        .valueOf(_minPressure) : null));
    parameters.add(new SourceParameter(PARAM_MAX_PRESSURE, Double.class, _maxPressure != null ? String
        .valueOf(_maxPressure) : null));

    parameters.addAll(super.getParameters());
    
    return Collections.<SourceParameter> unmodifiableSet(parameters);
  }

  @Override
  public void setup(Set<SourceParameter> parameters) throws Exception {
    super.setup(parameters);
    
    // The returned pair is ordered minimum first, maximum second.
    Double[] minMaxValues = checkMinMaxValues(parameters, PARAM_MIN_PRESSURE, PARAM_MAX_PRESSURE);
    _minPressure = minMaxValues[0];
    _maxPressure = minMaxValues[1];
  }

  @Override
  public MeasurementSource[] getMeasurementSources(Collection<Channel> channels) throws IOException {
    // Both limits are unboxed here, so they must be non-null by the time sources are built.
    return new MeasurementSource[] { new VoltageRatioSource(this, _minPressure.doubleValue(), _maxPressure.doubleValue(),
        _phidgetHub.equals(HUB), _host, _port, getDeviceDetector()) };
  }
}
