/*
 * Factory for pressure-sensor sources of the three listed Phidget models. It reports drumPressure
 * and gasPressure in pascal and builds one VoltageRatioSource, passing whether the configured hub
 * setting equals HUB, plus host, port and detector.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.roastingintelligence.annotation.NotMutuallyExclusiveSource;
import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.util.Collection;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.model.Channel;

@NotMutuallyExclusiveSource
public class PressureSensorSourceFactory extends HubSensorSourceFactory {

  public static final String PHIDGET_1136 = "Phidget 1136";
  public static final String PHIDGET_1137 = "Phidget 1137";
  public static final String PHIDGET_1138 = "Phidget 1138";

  @Override
  public String[] getTypes() {
    return new String[] { PHIDGET_1136, PHIDGET_1137, PHIDGET_1138 };
  }

  @Override
  public Unit getUnit(String measureName) {
    if ("drumPressure".equals(measureName) || "gasPressure".equals(measureName)) {
      return Unit.PASCAL;
    } else {
      return null;
    }
  }

  @Override
  public MeasurementSource[] getMeasurementSources(Collection<Channel> channels) throws IOException {
    // _phidgetHub is the receiver of equals, so it must be set before sources are built.
    return new MeasurementSource[] { new VoltageRatioSource(this, _phidgetHub.equals(HUB),
        _host, _port, getDeviceDetector()) };
  }
}
