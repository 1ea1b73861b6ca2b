/*
 * Describes and builds TMP1200 sources. It declares six channels and four RTD probe types by enum
 * name, and reports Celsius for measures whose names end in "Temperature". It adds a wire-setup
 * parameter on top of the parent's networking parameters. setup stores the chosen wire setup, and
 * getMeasurementSources passes it, with host, port and detector, into one PhidgetTmp1200Source.
 * setup must therefore run before sources are built for a chosen setup to take effect.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.roastingintelligence.annotation.NotMutuallyExclusiveSource;
import com.pelviria.util.model.Unit;
import com.phidget22.RTDType;
import com.phidget22.RTDWireSetup;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.model.Channel;

@NotMutuallyExclusiveSource
public class PhidgetTmp1200SourceFactory extends AbstractPhidgetNetworkingSourceFactory {

  private static final String PARAM_RTD_WIRE_SETUP = "rtdWireSetup";
  /**
   * Three wires is used whenever no value or a blank value is configured.
   */
  protected RTDWireSetup _rtdWireSetup = RTDWireSetup.WIRES_3;

  @Override
  public int getChannelCount() {
    return 6;
  }

  @Override
  public String[] getTypes() {
    return new String[] {
        RTDType.PT100_3850.name(),
        RTDType.PT1000_3850.name(),
        RTDType.PT100_3920.name(),
        RTDType.PT1000_3920.name()
    };
  }

  @Override
  public Unit getUnit(String measureName) {
    // The pattern must match the whole name and needs at least one character before "Temperature":
    // "beanTemperature" gives Celsius, "Temperature" alone gives null.
    if (measureName.matches(".+Temperature")) {
      return Unit.CELSIUS;
    }
    return null;
  }

  @Override
  public Set<SourceParameter> getParameters() {
    // LinkedHashSet keeps the wire setup ahead of the inherited parameters in the returned order.
    Set<SourceParameter> parameters = new LinkedHashSet<>();
    SourceParameter wireSetup = new SourceParameter(PARAM_RTD_WIRE_SETUP, String.class,
        _rtdWireSetup != null ? _rtdWireSetup.name() : null);
    // The options are enum names, so any chosen option passes RTDWireSetup.valueOf in setup.
    wireSetup.setOptions(new String[] {
        RTDWireSetup.WIRES_2.name(),
        RTDWireSetup.WIRES_3.name(),
        RTDWireSetup.WIRES_4.name()
    });
    parameters.add(wireSetup);

    parameters.addAll(super.getParameters());

    return Collections.<SourceParameter> unmodifiableSet(parameters);
  }

  @Override
  public void setup(Set<SourceParameter> parameters) throws Exception {
    super.setup(parameters);
    
    for (SourceParameter parameter : parameters) {
      if (PARAM_RTD_WIRE_SETUP.equals(parameter.getName())) {
        // A blank value keeps the current setup; a non-blank value that is not an enum name makes
        // valueOf throw out of setup.
        if (StringUtils.isNotBlank(parameter.getValue())) {
          _rtdWireSetup = RTDWireSetup.valueOf(parameter.getValue());
        }
      }
    }
  }

  @Override
  public MeasurementSource[] getMeasurementSources(Collection<Channel> channels) throws IOException {
    try {
      // Any constructor failure, for example a null wire setup, is rethrown as IOException naming
      // the source class.
      return new MeasurementSource[] { new PhidgetTmp1200Source(this, _rtdWireSetup, _host, _port, getDeviceDetector()) };
    } catch (Exception ex) {
      throw new IOException("Error instantiating " + PhidgetTmp1200Source.class.getName(), ex);
    }
  }
}
