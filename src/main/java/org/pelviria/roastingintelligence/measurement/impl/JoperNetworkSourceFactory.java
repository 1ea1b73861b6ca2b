/*
 * Builds the Joper network source and gives the unit for each channel name that source reports.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.util.Collection;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.model.Channel;

public class JoperNetworkSourceFactory extends NetworkSourceFactory {

   @Override
   protected String getDefaultIpAddress() {
      return "192.168.100.20";
   }

   @Override
   public Unit getUnit(String measureName) {
      if ("beanTemperature".equals(measureName) || "exhaustTemperature".equals(measureName)
            || "environmentalTemperature".equals(measureName) || "otherTemperature".equals(measureName)) {
         return Unit.CELSIUS;
      }
      if ("gas".equals(measureName) || "gasControl".equals(measureName) || "airflowControl".equals(measureName)
            || "drumSpeedControl".equals(measureName)) {
         return Unit.PERCENT;
      }
      // drumPressure is the only channel reported in pascal.
      if ("drumPressure".equals(measureName)) {
         return Unit.PASCAL;
      }
      if ("drumSpeed".equals(measureName)) {
         // drumSpeed is in RPM, while drumSpeedControl is a percent.
         return Unit.RPM;
      }
      // Names the source does not produce have no unit.
      return null;
   }

   @Override
   public MeasurementSource[] getMeasurementSources(Collection<Channel> channels) throws IOException {
      // The channels argument is not used; each call makes one new source, which is not connected
      // until its open is called.
      return new MeasurementSource[] { new JoperNetworkSource(this, _inetAddress) };
   }
}
