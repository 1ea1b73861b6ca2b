/*
 * Reads and writes a PLC over Modbus TCP in which every value is an integer register holding
 * tenths. getValues reads one block of twelve registers starting at 979 into the channel map,
 * dividing each by 10. setValue multiplies by 10 and writes one of the three control registers,
 * which lie inside that same block. open connects, a failed poll closes the source and notifies
 * listeners, and setValue reconnects on demand; reads and writes are synchronized on the instance.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.ghgande.j2mod.modbus.Modbus;
import com.ghgande.j2mod.modbus.io.ModbusTCPTransaction;
import com.ghgande.j2mod.modbus.msg.ModbusRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersResponse;
import com.ghgande.j2mod.modbus.msg.WriteSingleRegisterRequest;
import com.ghgande.j2mod.modbus.msg.WriteSingleRegisterResponse;
import com.ghgande.j2mod.modbus.net.TCPMasterConnection;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;

public class JoperNetworkSource extends AbstractMeasurementSource implements MeasurementReaderWriter {

   private static final Log _log = LogFactory.getLog(JoperNetworkSource.class);
   /**
    * Modbus unit id set on each read and write request.
    */
   private static final int UNIT_ID = 1;

   /** Register for the gas control, value scaled by 10 */
   private static final int GAS_CONTROL_REGISTER = 988;
   /** Register for the airflow control, value scaled by 10 */
   private static final int AIRFLOW_CONTROL_REGISTER = 990;
   /** Register for the drum speed control, value scaled by 10 */
   private static final int DRUM_SPEED_CONTROL_REGISTER = 989;

   /**
    * One connection shared by all reads and writes of this source.
    */
   private final TCPMasterConnection _connection;
   /**
    * Empty and immutable until configure replaces it with the configured channel names.
    */
   private Set<String> _channelNames = Collections.emptySet();

   public JoperNetworkSource(MeasurementSourceFactory factory, InetAddress ipAddress) {
      this(factory, ipAddress, Modbus.DEFAULT_PORT);
   }

   public JoperNetworkSource(MeasurementSourceFactory factory, InetAddress ipAddress, int port) {
      super(factory);
      _connection = new TCPMasterConnection(ipAddress);
      _connection.setPort(port);
      // Only port and timeout are set here; the socket is opened in open.
      _connection.setTimeout(300);
   }

   @Override
   public void open() {
      try {
         _log.info("Open connection");
         // A failure is only logged, so callers must check isReady afterwards.
         _connection.connect();
         fireStatusChanged();
      } catch (Exception ex) {
         _log.error("Error opening Modbus connection", ex);
      }
   }

   @Override
   public boolean isReady() {
      return _connection.isConnected();
   }

   @Override
   public void configure(Collection<Channel> channels) {
      // Builds a new set each time, replacing the earlier configuration; duplicate names collapse.
      _channelNames = new LinkedHashSet<String>();
      for (Channel channel : channels) {
         _channelNames.add(channel.getName());
      }
   }

   @Override
   public Double getValue(String channelName) {
      // Runs a full Modbus read on each call; returns null when not connected, after a failed
      // read, or for a name not in the map.
      return getValues().get(channelName);
   }

   Double getDoubleValue(int value) {
      // Registers hold tenths: a raw 235 becomes 23.5.
      return value / 10.0;
   }

   @Override
   public synchronized Map<String, Double> getValues() {
      if (!isReady()) {
         return Collections.emptyMap();
      }
      try {
         ModbusTCPTransaction transaction = new ModbusTCPTransaction(_connection);
         transaction.setRetries(1);

         // Covers registers 979 to 990, so response offsets 0 to 11 map to those addresses.
         ModbusRequest request = new ReadMultipleRegistersRequest(979, 12);
         request.setUnitID(UNIT_ID);

         transaction.setRequest(request);
         transaction.execute();

         ReadMultipleRegistersResponse response = (ReadMultipleRegistersResponse) transaction.getResponse();

         Map<String, Double> values = new LinkedHashMap<>();

         // Offsets 0 to 6 are measurements; offsets 9, 10 and 11 are registers 988, 989 and 990,
         // the same registers setValue writes for gas, drum speed and airflow control.
         values.put("beanTemperature", getDoubleValue(response.getRegisterValue(0)));
         values.put("exhaustTemperature", getDoubleValue(response.getRegisterValue(1)));
         values.put("otherTemperature", getDoubleValue(response.getRegisterValue(2)));
         values.put("environmentalTemperature", getDoubleValue(response.getRegisterValue(3)));
         values.put("drumSpeed", getDoubleValue(response.getRegisterValue(4)));
         values.put("drumPressure", getDoubleValue(response.getRegisterValue(5)));
         values.put("gas", getDoubleValue(response.getRegisterValue(6)));
         values.put("gasControl", getDoubleValue(response.getRegisterValue(9)));
         values.put("drumSpeedControl", getDoubleValue(response.getRegisterValue(10)));
         values.put("airflowControl", getDoubleValue(response.getRegisterValue(11)));

         return values;
      } catch (Exception ex) {
         _log.error("Error processing Modbus request", ex);
         // closeQuietly calls close and ignores its IOException, so isReady is false and later
         // polls return an empty map until a reconnect.
         IOUtils.closeQuietly(this);
         fireStatusChanged();
         return Collections.emptyMap();
      }
   }

   @Override
   public synchronized void setValue(String field, Double value) {
      if (!"gasControl".equals(field) && !"airflowControl".equals(field) && !"drumSpeedControl".equals(field)) {
         // Unknown fields throw to the caller, unlike connection and write errors, which are only
         // logged.
         throw new IllegalArgumentException("Field not supported!");
      }

      // Try to connect first; refuse to set a value if that fails.
      if (!isReady()) {
         open();
         if (!isReady()) {
            _log.error(String.format("Failed to write %s value because connecting failed", field));
            return;
         }
      }

      int register;
      // The register is chosen before the try; the default branch lets the compiler see the
      // register always assigned.
      switch (field) {
      case "airflowControl":
         register = AIRFLOW_CONTROL_REGISTER;
         break;
      case "drumSpeedControl":
         register = DRUM_SPEED_CONTROL_REGISTER;
         break;
      case "gasControl":
      default:
         register = GAS_CONTROL_REGISTER;
         break;
      }

      try {
         _log.debug(String.format("Write %s value: %f", field, value));
         ModbusTCPTransaction transaction = new ModbusTCPTransaction(_connection);
         transaction.setRetries(1);

         // Scales to tenths and rounds, so 42.37 becomes 423.7 and is written as 424; Math.round
         // returns a long, which is cast to int.
         int newValue = (int) Math.round(value * 10.);
         WriteSingleRegisterRequest request = new WriteSingleRegisterRequest(register, new SimpleRegister(newValue));
         request.setUnitID(UNIT_ID);

         transaction.setRequest(request);
         transaction.execute();

         WriteSingleRegisterResponse response = (WriteSingleRegisterResponse) transaction.getResponse();
         // The PLC echoes the written value; a different echo counts as a failed write.
         if (response.getRegisterValue() != newValue) {
            throw new IOException(String.format("Error writing %s value", field));
         }
      } catch (Exception ex) {
         // Write failures, including a null value failing above, are not passed to the caller.
         _log.error("Error writing to PLC", ex);
      }
   }


   @Override
   public void close() throws IOException {
      _log.info("Close connection");
      _connection.close();
   }

   @Override
   public Double getMinValue(String field) {
      // A null field throws NullPointerException in the string switch; only the three control
      // fields have limits, here 0 to 100.
      switch (field) {
      case "airflowControl":
      case "drumSpeedControl":
      case "gasControl":
         return 0.;
      }
      return null;
   }

   @Override
   public Double getMaxValue(String field) {
      switch (field) {
      case "airflowControl":
      case "drumSpeedControl":
      case "gasControl":
         return 100.;
      }
      return null;
   }

   @Override
   public Set<String> getConfiguredChannels() {
      // Returns the set held by this source, which is empty until configure is called.
      return _channelNames;
   }
}
