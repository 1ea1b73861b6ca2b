/*
 * Reads and writes a roaster's gas and airflow levels over Modbus RTU, on top of the inherited
 * bean and exhaust temperature polling. configure records the channel names, and those names
 * decide whether getValues queries the gas unit, the airflow unit or both after the parent's
 * temperature reads. setValue writes a control channel back and checks the register value the
 * device echoes. LinearValueConverter maps raw register values to percent and back. Each execute
 * call holds this object's monitor, the same one configure holds, so bus exchanges from different
 * threads do not interleave on the shared connection.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.ghgande.j2mod.modbus.io.ModbusSerialTransaction;
import com.ghgande.j2mod.modbus.msg.ModbusRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersResponse;
import com.ghgande.j2mod.modbus.msg.WriteSingleRegisterRequest;
import com.ghgande.j2mod.modbus.msg.WriteSingleRegisterResponse;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.util.SerialParameters;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;

public class CoffedSerialGasAirflowSource extends CoffedSerialSource implements MeasurementReaderWriter {
	private static final Log _log = LogFactory.getLog(CoffedSerialGasAirflowSource.class);
	private static final int AIRFLOW_REGISTER = 1;
	private static final int AIRFLOW_UNIT_ID = 1;
	private static final int GAS_REGISTER = 53;
	private static final int GAS_UNIT_ID = 2;
	/**
	 * Gas registers hold hundredths of a percent (offset 0, factor 100). Airflow registers hold
	 * 2700 plus 21 per percent, so 0% is 2700 and 100% is 4800.
	 */
	private final LinearValueConverter _gasConverter, _airflowConverter;
	/**
	 * Stays null until configure runs, so configure must be called before getValues or
	 * getConfiguredChannels.
	 */
	private Set<String> _channelNames;
	/**
	 * These bounds are reported by getMinValue and getMaxValue, and the factory replaces the
	 * defaults through the setters.
	 */
	private int _minGas = 20, _maxGas = 100, _minAirflow = 60, _maxAirflow = 100;
	
	public CoffedSerialGasAirflowSource(MeasurementSourceFactory factory, SerialParameters serialParameters, CoffedSerialSourceFactory.CoffedManualVersion coffedManualVersion) {
		super(factory, serialParameters, coffedManualVersion);
		_gasConverter = new LinearValueConverter(0, 100);
		_airflowConverter = new LinearValueConverter(2700, 21);
	}
	
	public void setMinGas(int minGas) {
		_minGas = minGas;
	}
	
	public void setMaxGas(int maxGas) {
		_maxGas = maxGas;
	}
	
	public void setMinAirflow(int minAirflow) {
		_minAirflow = minAirflow;
	}
	
	public void setMaxAirflow(int maxAirflow) {
		_maxAirflow = maxAirflow;
	}
	
	@Override
	public synchronized void configure(final Collection<Channel> channels) {
		// The parent keeps only the channels it has unit IDs for, so the full set of names is
		// recorded here as well.
		super.configure(channels);
		_channelNames = new LinkedHashSet<>();
		for(Channel channel : channels) {
			_channelNames.add(channel.getName());
		}
	}

	@Override
	public Double getValue(String channelName) {
		// Each call polls every configured unit, not just the one asked for.
		return getValues().get(channelName);
	}
	
	@Override
	public Map<String, Double> getValues() {
		Map<String, Double> values = super.getValues();
		ModbusSerialTransaction transaction = getModbusTransaction();

		// Both reads share one try block, so a failed gas read also skips the airflow read.
		try {
			// One register read serves both the measured channel and the control channel, so
			// either name triggers the read. For example, raw 5000 puts 50.0 under both gas and
			// gasControl.
			if(_channelNames.contains("gas") || _channelNames.contains("gasControl")) {
				ModbusRequest request = new ReadMultipleRegistersRequest(GAS_REGISTER, 1);
				request.setUnitID(GAS_UNIT_ID);
				request.setHeadless();
				transaction.setRequest(request);
				synchronized(this) {
					transaction.execute();
				}
				ReadMultipleRegistersResponse response = (ReadMultipleRegistersResponse) transaction.getResponse();
				Double gasValue = _gasConverter.convertValueToPercent(response.getRegisterValue(0));
				values.put("gas", gasValue);
				values.put("gasControl", gasValue);
			}
	
			if(_channelNames.contains("airflow") || _channelNames.contains("airflowControl")) {
				ModbusRequest request = new ReadMultipleRegistersRequest(AIRFLOW_REGISTER, 1);
				request.setUnitID(AIRFLOW_UNIT_ID);
				request.setHeadless();
				transaction.setRequest(request);
				synchronized(this) {
					transaction.execute();
				}
				ReadMultipleRegistersResponse response = (ReadMultipleRegistersResponse) transaction.getResponse();
				// For example, raw 3750 gives (3750 - 2700) / 21 = 50.0 percent.
				Double airflowValue = _airflowConverter.convertValueToPercent(response.getRegisterValue(0));
				values.put("airflow", airflowValue);
				values.put("airflowControl", airflowValue);
			}
		} catch (Exception ex) {
			_log.error("Error processing Modbus request", ex);
			// If the connection is still open, the partial map is returned and the next poll tries
			// again. Only a dropped connection is closed and reported to listeners.
			if(_connection.isOpen() == false) {
				IOUtils.closeQuietly(this);
				fireStatusChanged();
			}
		}

		return values;
	}

	@Override
	public void setValue(String field, Double value) {
		if("gasControl".equals(field) || "airflowControl".equals(field)) {
			// Unlike reads, writes try once to reconnect on demand.
			if(isReady() == false) {
				open();
				if(isReady() == false) {
					_log.error(String.format("Failed to write %s value because connecting failed", field));
					return;
				}
			}
			try {
				_log.debug(String.format("Write %s value: %f", field, value));
				LinearValueConverter valueConverter = "gasControl".equals(field) ? _gasConverter : _airflowConverter;
				int register = "gasControl".equals(field) ? GAS_REGISTER : AIRFLOW_REGISTER;
				int unitId = "gasControl".equals(field) ? GAS_UNIT_ID : AIRFLOW_UNIT_ID;
				ModbusSerialTransaction transaction = getModbusTransaction();
				// The percent is truncated before scaling. For example, 42.9 for gasControl
				// becomes 42 and is written as 4200.
				int newValue = valueConverter.convertPercentToValue(value.intValue());
				WriteSingleRegisterRequest request = new WriteSingleRegisterRequest(register, new SimpleRegister(newValue));
				request.setUnitID(unitId);
				transaction.setRequest(request);
				synchronized(this) {
					transaction.execute();
				}
				WriteSingleRegisterResponse response = (WriteSingleRegisterResponse) transaction.getResponse();
				// A mismatched echo is logged like a transport error, so a failed write never
				// reaches the caller as an exception.
				if(response.getRegisterValue() != newValue) {
					throw new IOException(String.format("Error writing %s value", field));
				}
			} catch (Exception ex) {
				_log.error("Error writing to PLC", ex);
			}
		} else {
			throw new IllegalArgumentException("Field not supported!");
		}
	}

	@Override
	public void close() throws IOException {
		_log.info("Close connection");
		_connection.close();
	}

	@Override
	public Double getMinValue(final String field) {
		// Only the control channels have bounds; any other name gets null.
		if("gasControl".equals(field)) {
			return Double.valueOf(_minGas);
		} else if("airflowControl".equals(field)) {
			return Double.valueOf(_minAirflow);
		} else {
			return null;
		}
	}

	@Override
	public Double getMaxValue(final String field){
		if("gasControl".equals(field)) {
			return Double.valueOf(_maxGas);
		} else if("airflowControl".equals(field)){
			return Double.valueOf(_maxAirflow);
		} else {
			return null;
		}
	}

	@Override
	public Set<String> getConfiguredChannels() {
		return _channelNames;
	}
	
	/**
	 * Converts with percent = (value - offset) / factor, and convertPercentToValue applies the
	 * inverse.
	 */
	private class LinearValueConverter {
		private final double offset, factor;
		
		LinearValueConverter(double offset, double factor) {
			this.offset = offset;
			this.factor = factor;
		}
		
		public double convertValueToPercent(double value) {
			return ((value - offset) / factor);
		}
		
		public int convertPercentToValue(double percent) {
			return (int)((percent * factor) + offset);
		}
	}
}
