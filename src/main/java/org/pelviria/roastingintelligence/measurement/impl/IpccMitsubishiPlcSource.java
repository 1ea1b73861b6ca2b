/*
 * Reads and writes a Mitsubishi PLC over Modbus TCP. The constructor only prepares the connection,
 * and open connects it. getValues then polls three register blocks (temperatures as two-register
 * floats, then drum speed and airflow, then gas) into a map keyed by channel name, and setValue
 * writes one of the three control registers, reconnecting first if needed. A failed poll closes
 * the connection, so getValues stays empty until open or setValue reconnects. getValues and
 * setValue are synchronized, so their transactions on the shared connection do not interleave.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.ghgande.j2mod.modbus.Modbus;
import com.ghgande.j2mod.modbus.ModbusException;
import com.ghgande.j2mod.modbus.io.ModbusTCPTransaction;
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

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;

public class IpccMitsubishiPlcSource extends AbstractMeasurementSource implements MeasurementReaderWriter {

   private static final Log _log = LogFactory.getLog(IpccMitsubishiPlcSource.class);
   /**
    * Passed to every transaction through setRetries.
    */
   private static final int MODBUS_TCP_RETRIES = 1;
   /**
    * Modbus unit id set on each read and write request.
    */
   private static final int UNIT_ID = 1;

   /** Register for the airflow control */
   private static final int AIRFLOW_REGISTER = 150;
   /** Register for the drum speed control */
   private static final int DRUM_SPEED_REGISTER = 140;
   /** Register for the gas control in % */
   private static final int GAS_REGISTER = 300;

   /**
    * One connection shared by all reads and writes of this source.
    */
   private final TCPMasterConnection _connection;
   /**
    * Empty and immutable until configure replaces it with the configured channel names.
    */
   private Set<String> _channelNames = Collections.emptySet();

   public IpccMitsubishiPlcSource(MeasurementSourceFactory factory, InetAddress ipAddress) {
      this(factory, ipAddress, Modbus.DEFAULT_PORT);
   }

   public IpccMitsubishiPlcSource(MeasurementSourceFactory factory, InetAddress ipAddress, int port) {
      super(factory);
      _connection = new TCPMasterConnection(ipAddress);
      _connection.setPort(port);
      // Only port and timeout are set here; the socket is opened later in open.
      _connection.setTimeout(300);
   }

   @Override
   public void open() {
      try {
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
      // Builds a new set each time, replacing the earlier configuration; duplicate channel names
      // collapse into one entry.
      _channelNames = new LinkedHashSet<String>();
      for (Channel channel : channels) {
         _channelNames.add(channel.getName());
      }
   }

   @Override
   public Double getValue(String channelName) {
      // Runs a full poll of three Modbus reads on each call, and returns null when the source is
      // not connected, the poll failed, or the name is not one of the channels read.
      return getValues().get(channelName);
   }

   /** Combines two registers (lower word first) into a float value. */
   private double getDoubleWord(ReadMultipleRegistersResponse response, int index) {
      int lower = response.getRegisterValue(index);
      int higher = response.getRegisterValue(index + 1);
      // Example: lower 0x0000 and higher 0x42C8 give the bits 0x42C80000, which is the float
      // 100.0; index is relative to the first register of the response.
      return Float.intBitsToFloat((higher << 16) | lower);
   }

   private double getPercent(ReadMultipleRegistersResponse response, int address) {
      // Uses the raw register integer without scaling; address is an offset into the response, so
      // offset 10 in the block starting at 140 is register 150.
      return Double.valueOf(response.getRegisterValue(address));
   }

   @Override
   public synchronized Map<String, Double> getValues() {
      // Does not try to reconnect; only open and setValue do.
      if (!isReady()) {
         return Collections.emptyMap();
      }
      try {
         // The same transaction is reused for all three read requests below.
         ModbusTCPTransaction transaction = new ModbusTCPTransaction(_connection);
         transaction.setRetries(MODBUS_TCP_RETRIES);

         // Temperatures are in the registers 0-7
         ReadMultipleRegistersRequest request = new ReadMultipleRegistersRequest(0, 8);
         request.setUnitID(UNIT_ID);
         transaction.setRequest(request);
         transaction.execute();

         // Each temperature occupies two registers: exhaust 0-1, bean 2-3, burner 4-5, other 6-7.
         ReadMultipleRegistersResponse response = (ReadMultipleRegistersResponse) transaction.getResponse();

         Map<String, Double> values = new LinkedHashMap<>();
         values.put("beanTemperature", getDoubleWord(response, 2));
         values.put("exhaustTemperature", getDoubleWord(response, 0));
         values.put("burnerTemperature", getDoubleWord(response, 4));
         values.put("otherTemperature", getDoubleWord(response, 6));

         // Read registers 140-150 for drum speed and airflow
         request = new ReadMultipleRegistersRequest(DRUM_SPEED_REGISTER, 11);
         request.setUnitID(UNIT_ID);
         transaction.setRequest(request);
         transaction.execute();
         response = (ReadMultipleRegistersResponse) transaction.getResponse();
         // Makes sure all 11 words arrived before offset 10 is read.
         checkWordCount(request, response);

         // Register 140 is also the register setValue writes for drum speed, so the measured and
         // control channels carry the same reading.
         Double drumSpeed = getPercent(response, 0);
         values.put("drumSpeed", drumSpeed);
         values.put("drumSpeedControl", drumSpeed);

         // Offset 10 from 140 is register 150, the airflow register setValue writes.
         Double airflow = getPercent(response, 10);
         values.put("airflow", airflow);
         values.put("airflowControl", airflow);
         checkWordCount(request, response);

         // Read the register for the gas
         request = new ReadMultipleRegistersRequest(GAS_REGISTER, 1);
         request.setUnitID(UNIT_ID);
         transaction.setRequest(request);
         transaction.execute();
         response = (ReadMultipleRegistersResponse) transaction.getResponse();
         // Makes sure the single gas word arrived before it is read.
         checkWordCount(request, response);

         Double gas = getPercent(response, 0);
         values.put("gas", gas);
         values.put("gasControl", gas);

         return values;
      } catch (Exception ex) {
         _log.error("Error processing Modbus request", ex);
         // Closing makes isReady false, so later polls return an empty map until the connection is
         // opened again.
         _connection.close();
         // Tells listeners that the status changed after the disconnect.
         fireStatusChanged();
         return Collections.emptyMap();
      }
   }

   private void checkWordCount(ReadMultipleRegistersRequest request, ReadMultipleRegistersResponse response) throws ModbusException {
      // The exception is caught in getValues, which then closes the connection and returns an
      // empty map.
      if (request.getWordCount() != response.getWordCount()) {
         throw new ModbusException(
               String.format("Response/request word count not matching. (request: %d, response: %d)",
                     request.getWordCount(), response.getWordCount()));
      }
   }

   @Override
   public synchronized void setValue(String field, Double value) {
      // Unknown fields throw to the caller, unlike connection and write errors, which are only
      // logged.
      if (!"gasControl".equals(field) && !"airflowControl".equals(field) && !"drumSpeedControl".equals(field)) {
         throw new IllegalArgumentException("Field not supported: " + field);
      }

      // Try to connect first; refuse to set a value if that fails.
      if (!isReady()) {
         open();
         if (!isReady()) {
            _log.error(String.format("Failed to write %s value because connecting failed", field));
            return;
         }
      }

      try {
         _log.debug(String.format("Write %s value: %f", field, value));
         ModbusTCPTransaction transaction = new ModbusTCPTransaction(_connection);
         transaction.setRetries(MODBUS_TCP_RETRIES);

         // Truncates toward zero, so 42.9 is written as 42; a null value throws here inside the
         // try and is only logged.
         int newValue = value.intValue();
         int writeRegister;
         switch (field) {
         case "airflowControl":
            writeRegister = AIRFLOW_REGISTER;
            break;
         case "drumSpeedControl":
            writeRegister = DRUM_SPEED_REGISTER;
            break;
         case "gasControl":
         // The unknown-field check above means only gasControl reaches this branch; the default
         // lets the compiler see writeRegister always assigned.
         default:
            writeRegister = GAS_REGISTER;
            break;
         }

         WriteSingleRegisterRequest request = new WriteSingleRegisterRequest(writeRegister, new SimpleRegister(newValue));
         request.setUnitID(UNIT_ID);
         transaction.setRequest(request);
         transaction.execute();

         // Check response
         WriteSingleRegisterResponse response = (WriteSingleRegisterResponse) transaction.getResponse();
         // The PLC echoes the written value; a different echo is treated as a failed write.
         if (response.getRegisterValue() != newValue) {
            throw new IOException(String.format("Error writing %s value", field));
         }
      } catch (Exception ex) {
         // Write failures are not passed to the caller.
         _log.error("Error writing to PLC", ex);
      }
   }

   @Override
   public void close() throws IOException {
      _log.info("Close connection");
      // Unlike the error path in getValues, this does not fire a status change.
      _connection.close();
   }

   @Override
   public Double getMinValue(String field) {
      // A null field throws NullPointerException in the string switch; only the three control
      // fields have a lower limit.
      switch (field) {
      case "airflowControl":
      case "drumSpeedControl":
      case "gasControl":
         return 0.0;
      }
      return null;
   }

   @Override
   public Double getMaxValue(String field) {
      switch (field) {
      case "airflowControl":
      case "drumSpeedControl":
      case "gasControl":
         return 100.0;
      }
      return null;
   }

   @Override
   public Set<String> getConfiguredChannels() {
      // Returns the set held by this source, which is empty until configure is called.
      return _channelNames;
   }
}
