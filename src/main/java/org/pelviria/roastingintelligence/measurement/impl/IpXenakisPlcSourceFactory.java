/*
 * Configures and builds the measurement source for an IP-CC roaster PLC. getParameters adds a
 * version choice to the inherited network parameters, and setup stores the chosen version.
 * getMeasurementSources then creates the Omron or the Mitsubishi source for that version, so setup
 * must run first if anything other than the VERSION1 default is wanted. getUnit maps the channel
 * names both sources produce to Celsius or percent.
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

public class IpXenakisPlcSourceFactory extends NetworkSourceFactory {

   /**
    * Key used both when getParameters offers the version and when setup looks for it, so the two
    * must stay the same.
    */
   private static final String PARAM_VERSION = "version";

   public enum IpccPlcVersion {
      VERSION1, VERSION2
   }

   /**
    * Starts as VERSION1 and changes only when setup receives a version parameter;
    * getMeasurementSources switches on it to pick the source class.
    */
   private IpccPlcVersion _machineVersion = IpccPlcVersion.VERSION1;

   @Override
   protected String getDefaultIpAddress() {
      return "10.100.0.15";
   }

   @Override
   public Set<SourceParameter> getParameters() {
      // Copies the inherited parameters into an insertion-ordered set, so the version entry is
      // listed after them.
      Set<SourceParameter> parameters = new LinkedHashSet<>(super.getParameters());
      // Uses the currently stored version as the parameter value, so after setup chose VERSION2 a
      // later call shows VERSION2.
      SourceParameter version = new SourceParameter(PARAM_VERSION, String.class, _machineVersion != null ? _machineVersion.name() : null);
      version.setOptions(new String[] { IpccPlcVersion.VERSION1.name(), IpccPlcVersion.VERSION2.name() });
      version.setOptionDisplayName(IpccPlcVersion.VERSION1.name(), "Omron PLC");
      version.setOptionDisplayName(IpccPlcVersion.VERSION2.name(), "Mitsubishi PLC");
      parameters.add(version);
      // Callers get a read-only view and cannot add or remove parameters.
      return Collections.unmodifiableSet(parameters);
   }

   @Override
   public void setup(Set<SourceParameter> parameters) throws Exception {
      // Inherited parameters are applied before the version is read.
      super.setup(parameters);
      for (SourceParameter parameter : parameters) {
         if (PARAM_VERSION.equals(parameter.getName())) {
            String value = parameter.getValue();
            // Blank values are rejected here; any other unknown text, such as "version2" in lower
            // case, fails in valueOf with IllegalArgumentException.
            if (value == null || value.trim().length() == 0) {
               throw new IllegalArgumentException("Version of the IP-CC iRm machine required!");
            }
            _machineVersion = IpccPlcVersion.valueOf(value);
         }
      }
   }

   @Override
   public Unit getUnit(String measureName) {
      if ("beanTemperature".equals(measureName) || "exhaustTemperature".equals(measureName)
            || "burnerTemperature".equals(measureName)
            || "otherTemperature".equals(measureName)) {
         return Unit.CELSIUS;
      }
      if ("gas".equals(measureName) || "gasControl".equals(measureName)
            || "airflow".equals(measureName)
            || "airflowControl".equals(measureName)
            || "drumSpeed".equals(measureName)
            || "drumSpeedControl".equals(measureName)) {
         return Unit.PERCENT;
      }
      return null;
   }

   @Override
   public MeasurementSource[] getMeasurementSources(Collection<Channel> channels) throws IOException {
      MeasurementSource source = null;
      try {
         switch (_machineVersion) {
         case VERSION1:
            source = new IpXenakisPlcSource(this, _inetAddress);
            break;
         case VERSION2:
            source = new IpccMitsubishiPlcSource(this, _inetAddress);
            break;
         default:
            throw new IllegalStateException("Invalid machine version");
         }
         return new MeasurementSource[] { source };
      } catch (Exception ex) {
         // Closes the source only if its constructor returned, then rethrows any failure as
         // IOException.
         if (source != null) source.close();
         throw new IOException(ex);
      }
   }
}
