/*
 * Polls bean and exhaust temperatures from separate Modbus RTU units over one serial connection.
 * configure chooses which of the two channels are read. getValues then sends one single-register
 * read per channel to that channel's unit ID and scales the reply to degrees. The register address
 * depends on the machine version passed to the constructor, and a dropped connection during
 * polling closes the source and notifies status listeners.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.ghgande.j2mod.modbus.io.ModbusSerialTransaction;
import com.ghgande.j2mod.modbus.msg.ModbusRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersResponse;
import com.ghgande.j2mod.modbus.net.SerialConnection;
import com.ghgande.j2mod.modbus.util.SerialParameters;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;

public class CoffedSerialSource extends AbstractMeasurementSource {

	private static final Log _log = LogFactory.getLog(CoffedSerialSource.class);

	/**
	 * Each transaction gets this delay between exchanges and one retry, and the connection gets a
	 * 300 ms read timeout.
	 */
	private static final int TRANS_DELAY = 50; // 50ms
	private static final int READ_TIMEOUT = 300;
	private static final int MODBUS_SERIAL_RETRIES = 1;
	private static final int BEAN_TEMPERATURE_UNIT_ID = 4;
	private static final int EXHAUST_TEMPERATURE_UNIT_ID = 3;

	protected final SerialConnection _connection;
	/**
	 * A copy-on-write list lets getValues iterate while configure replaces the contents.
	 */
	protected final Collection<Channel> _channels = new CopyOnWriteArrayList<>();
	/**
	 * Maps each supported channel name to the unit that measures it; configure drops any name
	 * missing here.
	 */
	private final Map<String, Integer> _unitIds = new HashMap<>();
	private final int _temperatureRegister;

	public CoffedSerialSource(MeasurementSourceFactory factory, SerialParameters serialParameters, CoffedSerialSourceFactory.CoffedManualVersion coffedManualVersion) {
		super(factory);
		_connection = new SerialConnection(serialParameters);
		_connection.setTimeout(READ_TIMEOUT);
		// Versions whose name ends in DELTA read register 0x1000; the others read 0x34.
		_temperatureRegister = coffedManualVersion.name().endsWith("DELTA") ? 0x1000 : 0x34;
		_unitIds.put("exhaustTemperature", EXHAUST_TEMPERATURE_UNIT_ID);
		_unitIds.put("beanTemperature", BEAN_TEMPERATURE_UNIT_ID);
	}

	@Override
	public void open() {
		try {
			_log.info("Open port " + _connection.getDescriptivePortName());
			_connection.open();
			fireStatusChanged();
		} catch (Exception ex) {
			_connection.close();
			_log.error("Error opening serial Modbus RTU connection", ex);
		}
	}

	@Override
	public boolean isReady() {
		return _connection.isOpen();
	}

	@Override
	public synchronized void configure(final Collection<Channel> channels) {
		_channels.clear();
		for(Channel channel : channels) {
			if(_unitIds.containsKey(channel.getName())) {
				_channels.add(channel.clone());
			}
		}
	}

	private Double getDoubleValue(int registerValue) {
		// Registers hold tenths of a degree, so raw 2153 becomes 215.3.
		return registerValue / 10.;
	}

	@Override
	public Double getValue(String channelName) {
		return getValues().get(channelName);
	}

	/**
	 * Each call returns a new transaction, and every one of them uses the same connection.
	 */
	public ModbusSerialTransaction getModbusTransaction() {
		ModbusSerialTransaction transaction = new ModbusSerialTransaction(_connection);
		transaction.setRetries(MODBUS_SERIAL_RETRIES);
		transaction.setTransDelayMS(TRANS_DELAY);
		return transaction;
	}

	@Override
	public Map<String, Double> getValues() {
		if(this.isReady() == false) {
			// This method never reconnects; reopening is left to callers of open.
			return Collections.emptyMap();
		}
		ModbusSerialTransaction transaction = getModbusTransaction();
		Map<String, Double> temperatureValues = new LinkedHashMap<>();
		for(Channel channel : _channels) {
			try {
				ModbusRequest temperatureRequest = new ReadMultipleRegistersRequest(_temperatureRegister, 1);
				temperatureRequest.setUnitID(_unitIds.get(channel.getName()));
				temperatureRequest.setHeadless();
				transaction.setRequest(temperatureRequest);
				synchronized(this) {
					transaction.execute();
				}
				ReadMultipleRegistersResponse temperatureResponse = (ReadMultipleRegistersResponse) transaction.getResponse();
				temperatureValues.put(channel.getName(), getDoubleValue(temperatureResponse.getRegisterValue(0)));
			} catch (Exception ex) {
				_log.error("Error processing Modbus request reading " + channel.getName(), ex);
				// While the connection stays open, a failing unit is only logged and the loop
				// moves on, so one silent sensor does not hide the other. Once the connection
				// drops, polling stops and the readings gathered so far are returned.
				if(_connection.isOpen() == false) {
					IOUtils.closeQuietly(this);
					fireStatusChanged();
					break;
				}
			}
		}
		return temperatureValues;
	}

	@Override
	public void close() throws IOException {
		_log.info("Close port");
		_connection.close();
	}

}
