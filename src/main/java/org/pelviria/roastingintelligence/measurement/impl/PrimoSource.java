/*
 * Reads and controls a roaster's PID controller over a Modbus RTU serial link. open connects and
 * reads a discrete input that tells whether the roaster works in Celsius or Fahrenheit. getValues
 * polls six registers from 0x1000, holding bean temperature, setpoint and control method, plus the
 * gas register. It turns tenths into decimals and roaster temperatures into the configured
 * application unit. The control method read sets _autoMode, which decides whether the setpoint or
 * gas is reported as the control value. setValue and setAutoMode each write one register and
 * compare the echoed value. The transactions in getValues, setValue and setAutoMode all lock on
 * this, so requests on the shared connection do not interleave.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;
import com.ghgande.j2mod.modbus.ModbusException;
import com.ghgande.j2mod.modbus.io.ModbusSerialTransaction;
import com.ghgande.j2mod.modbus.msg.ModbusRequest;
import com.ghgande.j2mod.modbus.msg.ReadInputDiscretesRequest;
import com.ghgande.j2mod.modbus.msg.ReadInputDiscretesResponse;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersResponse;
import com.ghgande.j2mod.modbus.msg.WriteSingleRegisterRequest;
import com.ghgande.j2mod.modbus.msg.WriteSingleRegisterResponse;
import com.ghgande.j2mod.modbus.net.SerialConnection;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.util.BitVector;
import com.ghgande.j2mod.modbus.util.SerialParameters;

import java.io.IOException;
import java.math.BigDecimal;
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

public class PrimoSource extends AbstractMeasurementSource implements MeasurementReaderWriter {

  private static final Log _log = LogFactory.getLog(PrimoSource.class);

  /**
   * A failed transaction is not retried; the next poll simply tries again.
   */
  private static final int RETRIES = 0;
  private static final int TRANS_DELAY = 50;
  private static final int READ_TIMEOUT = 400;

  /**
   * Modbus slave address placed on every request.
   */
  private static final int UNIT_ID = 1;

  private static final int GAS_CONTROL_REGISTER = 0x1012;
  private static final int SET_TEMPERATURE_CONTROL_REGISTER = 0x1001;
  private static final int CONTROL_METHOD_REGISTER = 0x1005;

  /**
   * Values of CONTROL_METHOD_REGISTER: 0 means PID (auto) and 2 manual; any other value leaves the
   * mode unknown.
   */
  private static final int CONTROL_METHOD_MANUAL = 2;
  private static final int CONTROL_METHOD_PID = 0;

  protected final SerialConnection _connection;
  
  /**
   * -1 never equals a register value, so the first successful poll always logs the method and sets
   * _autoMode; open resets it to force this after reconnecting.
   */
  private int _controlMethod = -1;
  /**
   * Assumed Fahrenheit until open reads the unit bit from the roaster.
   */
  private Unit _tempUnitRoaster = Unit.FAHRENHEIT;
  private Unit _tempUnitPelviria;

  private Set<String> _channelNames;
  /**
   * Null means not yet known or an unrecognized method; getValues then reports neither control
   * value.
   */
  private Boolean _autoMode = null;

  public PrimoSource(MeasurementSourceFactory factory, SerialParameters parameters, Unit tempUnitPelviria) {
    super(factory);
    _connection = new SerialConnection(parameters);
    _connection.setTimeout(READ_TIMEOUT);
    _tempUnitPelviria = tempUnitPelviria;
  }

  @Override
  public void open() {
    try {
      _log.info("Open port " + _connection.getDescriptivePortName());
      _connection.open();
      // Fired right after the port opens, before the unit read, so listeners learn of the open
      // port even if that read fails.
      fireStatusChanged();

      _controlMethod = -1;

      ModbusSerialTransaction transaction = getModbusTransaction();
      try {
        ModbusRequest request = new ReadInputDiscretesRequest(0x0811, 1);
        request.setUnitID(UNIT_ID);
        transaction.setRequest(request);
        transaction.execute();

        ReadInputDiscretesResponse response = (ReadInputDiscretesResponse) transaction.getResponse();
        BitVector coils = response.getDiscretes();

        // A set bit means the roaster works in Celsius, a clear bit Fahrenheit.
        _tempUnitRoaster = coils.getBit(0) ? Unit.CELSIUS : Unit.FAHRENHEIT;
        _log.info("Temperature unit: " + _tempUnitRoaster);
      } catch (ModbusException ex) {
        _log.error("Error executing Modbus transaction: ", ex);
      }
    } catch (Exception ex) {
      // Any other failure, including failing to open the port, closes the connection so isReady
      // stays false.
      _connection.close();
      _log.error("Error opening serial Modbus RTU connection", ex);
    }
  }

  @Override
  public boolean isReady() {
    return _connection.isOpen();
  }

  @Override
  public synchronized void configure(Collection<Channel> channels) {
    _channelNames = new LinkedHashSet<>();
    for (Channel channel : channels) {
      _channelNames.add(channel.getName());
    }
  }

  @Override
  public Double getValue(String channelName) {
    return getValues().get(channelName);
  }

  public ModbusSerialTransaction getModbusTransaction() {
    ModbusSerialTransaction transaction = new ModbusSerialTransaction(_connection);
    transaction.setRetries(RETRIES);
    transaction.setTransDelayMS(TRANS_DELAY);
    return transaction;
  }

  private Double getDoubleValue(int registerValue) {
    // Registers hold tenths: 1853 becomes 185.3.
    return registerValue / 10d;
  }

  @Override
  public synchronized Map<String, Double> getValues() {
    if (!isReady()) {
      // No Modbus traffic while closed; callers get an empty, unmodifiable map.
      return Collections.emptyMap();
    }

    Map<String, Double> values = new LinkedHashMap<>();
    ModbusSerialTransaction transaction = getModbusTransaction();
    try {
      ModbusRequest request = new ReadMultipleRegistersRequest(0x1000, 6);
      request.setUnitID(UNIT_ID);
      transaction.setRequest(request);
      transaction.execute();

      ReadMultipleRegistersResponse response = (ReadMultipleRegistersResponse) transaction.getResponse();
      // A response of the wrong length skips temperatures and the mode update, but the gas read
      // below still runs.
      if (response.getWordCount() == 6) {
        int controlMethod = response.getRegisterValue(5);
        if (_controlMethod != controlMethod) {
          _log.info("Control method changed to: " + controlMethod);
          _controlMethod = controlMethod;
          switch (_controlMethod) {
          case CONTROL_METHOD_PID:
            _autoMode = true;
            break;
          case CONTROL_METHOD_MANUAL:
            _autoMode = false;
            break;
          default:
            _autoMode = null;
            break;
          }
        }

        Double beanTemp = getDoubleValue(response.getRegisterValue(0));
        // Converted from the roaster unit to the application unit: raw 3920 from a Fahrenheit
        // roaster is 392.0 °F, reported as 200.0 °C.
        beanTemp = _tempUnitPelviria.from(BigDecimal.valueOf(beanTemp.doubleValue()), _tempUnitRoaster).doubleValue();
        values.put("beanTemperature", beanTemp);

        // The setpoint is reported only in PID mode, where it is the control value.
        if (_autoMode != null && _autoMode) {
          Double setTemp = getDoubleValue(response.getRegisterValue(1));
          setTemp = _tempUnitPelviria.from(BigDecimal.valueOf(setTemp.doubleValue()), _tempUnitRoaster).doubleValue();
          values.put("setTemperatureControl", setTemp);
        }

      } else {
        _log.error("Error executing Modbus transaction: response has invalid length: " + response.getHexMessage());
      }

      request = new ReadMultipleRegistersRequest(GAS_CONTROL_REGISTER, 1);
      request.setUnitID(UNIT_ID);
      transaction.setRequest(request);
      transaction.execute();

      response = (ReadMultipleRegistersResponse) transaction.getResponse();
      if (response.getWordCount() == 1) {
        // Gas is plain tenths with no conversion: 455 gives 45.5, which the factory reports as
        // percent.
        Double gasValue = getDoubleValue(response.getRegisterValue(0));
        values.put("gas", gasValue);
        // In manual mode the same gas value is also the current gasControl value.
        if (_autoMode != null && !_autoMode) {
          values.put("gasControl", gasValue);
        }

      } else {
        _log.error("Error executing Modbus transaction: response has invalid length: " + response.getHexMessage());
      }

    } catch (ModbusException ex) {
      _log.error("Error executing Modbus transaction: ", ex);
      // If the port closed under the transaction, listeners are told; either way whatever was read
      // before the failure is returned.
      if (!isReady()) { // port maybe already closed
        fireStatusChanged();
        return values;
      }
    } catch (Exception ex) {
      _log.error("Error processing Modbus request", ex);
      // Any other error closes the source and signals the change; later polls return an empty map
      // until it is reopened.
      IOUtils.closeQuietly(this);
      fireStatusChanged();
    }

    return values;
  }

  @Override
  public void setValue(String field, Double value) {
    if (!"gasControl".equals(field) && !"setTemperatureControl".equals(field)) {
      throw new IllegalArgumentException("Field not supported: " + field);
    }
    // One reconnect attempt; if it fails, the write is dropped with an error log.
    if (!isReady()) {
      open();
      if (!isReady()) {
        _log.error(String.format("Failed to write %s value because connecting failed", field));
        return;
      }
    }
    int newValue;
    int writeRegister;
    switch (field) {
    case "setTemperatureControl":
      // The setpoint goes back into the roaster unit as tenths, truncated toward zero: 200.0 °C
      // for a Fahrenheit roaster is 392.0 °F, written as 3920.
      newValue = (int) (_tempUnitRoaster.from(BigDecimal.valueOf(value.doubleValue()), _tempUnitPelviria).doubleValue() * 10.0);
      writeRegister = SET_TEMPERATURE_CONTROL_REGISTER;
      break;
    default:
      // Gas percent as tenths, truncated: 45.55 is written as 455.
      newValue = (int) (value * 10.0);
      writeRegister = GAS_CONTROL_REGISTER;
    }
    try {
      // Negative results are refused before any traffic; the catch below reduces this to a log
      // entry.
      if (newValue < 0) {
        throw new IOException(String.format("Error writing %s value: Negative values not allowed", field));
      }
      _log.debug(String.format("Write %s value: %f", field, value));
      ModbusSerialTransaction transaction = getModbusTransaction();
      WriteSingleRegisterRequest request = new WriteSingleRegisterRequest(writeRegister, new SimpleRegister(newValue));
      request.setUnitID(UNIT_ID);
      transaction.setRequest(request);
      // Only the execute call holds the lock, so it cannot overlap a poll in getValues.
      synchronized (this) {
        transaction.execute();
      }
      WriteSingleRegisterResponse response = (WriteSingleRegisterResponse) transaction.getResponse();
      // The controller echoes the written value; any other echo counts as a failed write and is
      // only logged.
      if (response.getRegisterValue() != newValue) {
        throw new IOException(String.format("Error writing %s value", field));
      }
    } catch (Exception ex) {
      _log.error("Error writing to PID", ex);
    }
  }

  @Override
  public void close() throws IOException {
    _log.info("Close connection");
    _connection.close();
  }

  @Override
  public Double getMinValue(String field) {
    switch (field) {
    case "gasControl":
    case "setTemperatureControl":
      return Double.valueOf(0);

    default:
      return null;
    }
  }

  @Override
  public Double getMaxValue(String field) {
    switch (field) {
    case "gasControl":
      return Double.valueOf(100);
    case "setTemperatureControl":
      // The setpoint ceiling is 500 °F expressed in the application unit, which is 260.0 °C when
      // that unit is Celsius.
      return _tempUnitPelviria.from(BigDecimal.valueOf(500.0), Unit.FAHRENHEIT).doubleValue();
    default:
      return null;
    }
  }

  @Override
  public Set<String> getConfiguredChannels() {
    // Null until configure has run.
    return _channelNames;
  }

  @Override
  public Boolean getAutoMode(String measurement) {
    if (!"gasControl".equals(measurement) && !"setTemperatureControl".equals(measurement)) {
      return null;
    }
    // Both control fields share one mode, as a single register governs them.
    return _autoMode;
  }

  @Override
  public void setAutoMode(boolean autoMode, String measurement) {
    if ("gasControl".equals(measurement) || "setTemperatureControl".equals(measurement)) {
      try {
        synchronized (this) {
          // The whole exchange runs under the lock, and _autoMode changes only after the echo
          // matches; on failure the old mode stays, and a later poll that sees a new method value
          // sets it from the register.
          int newValue = autoMode ? CONTROL_METHOD_PID : CONTROL_METHOD_MANUAL;
          ModbusSerialTransaction transaction = getModbusTransaction();
          WriteSingleRegisterRequest request = new WriteSingleRegisterRequest(CONTROL_METHOD_REGISTER, new SimpleRegister(newValue));
          request.setUnitID(UNIT_ID);
          transaction.setRequest(request);
          transaction.execute();
          WriteSingleRegisterResponse response = (WriteSingleRegisterResponse) transaction.getResponse();
          if (response.getRegisterValue() != newValue) {
            throw new IOException(String.format("Error writing auto mode", autoMode));
          }
          _autoMode = autoMode;
        }
      } catch (Exception ex) {
        _log.error("Error writing to PID", ex);
      }
    }
  }

  @Override
  public Double getValidControlValue(String measurement, double value) {
    // With a Celsius roaster and a Fahrenheit application, setpoints below 32 °F are raised to 32
    // °F, which is 0 °C; 31 °F would give -5 tenths, which setValue refuses.
    if ("setTemperatureControl".equals(measurement) && Unit.CELSIUS.equals(_tempUnitRoaster)
        && Unit.FAHRENHEIT.equals(_tempUnitPelviria)) {
      return value < 32.0d ? 32.0d : value;
    }
    return value;
  }
}
