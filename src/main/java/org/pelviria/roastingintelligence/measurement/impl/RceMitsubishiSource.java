/*
 * Reads bean and exhaust temperature plus gas, airflow and drum speed from a PLC over Modbus TCP
 * in one block read, and writes the three control values back to single registers. open connects,
 * and getValues (which getValue also uses) polls only while the connection is up. Any read failure
 * closes the connection, so later polls return an empty map until open runs again; setValue
 * instead reconnects on its own. configure only records channel names for getConfiguredChannels.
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

public class RceMitsubishiSource extends AbstractMeasurementSource implements
		MeasurementReaderWriter {

	private static final Log _log = LogFactory
			.getLog(RceMitsubishiSource.class);

	/**
	 * Sent as the unit id on every read and write request.
	 */
	private static final int UNIT_ID = 1;

	// Temperature
	private static final int BEAN_TEMPERATURE_REGISTER = 231; // Float
	private static final int EXHAUST_TEMPERATURE_REGISTER = 233; // Float
	// Control Parameters
	private static final int GAS_REGISTER = 255; // USHORT
	private static final int AIRFLOW_REGISTER = 253; // USHORT
	private static final int DRUM_SPEED_REGISTER = 250; // USHORT

	// overall request to read all registers from BT up to gas in one request
	private static final int REQUEST_OFFSET = BEAN_TEMPERATURE_REGISTER;
	/**
	 * 255 - 231 + 1 = 25 registers, so one read covers 231..255: both two-register floats and the
	 * control registers at 250, 253 and 255.
	 */
	private static final int REQUEST_LENGTH = GAS_REGISTER
			- REQUEST_OFFSET + 1;

	/**
	 * Passed to setRetries on each new transaction.
	 */
	private static final int MODBUS_TCP_RETRIES = 1;

	private final TCPMasterConnection _connection;

	/**
	 * Empty until configure runs; configure replaces it with a fresh insertion-ordered set, so
	 * duplicate channel names collapse into one entry.
	 */
	private Set<String> _channelNames = Collections.emptySet();

	public RceMitsubishiSource(MeasurementSourceFactory factory,
			InetAddress ipAddress) {
		this(factory, ipAddress, Modbus.DEFAULT_PORT);
	}

	public RceMitsubishiSource(MeasurementSourceFactory factory,
			InetAddress ipAddress, int port) {
		super(factory);

		// The connection is created here but not opened; open must be called before getValues
		// returns data.
		_connection = new TCPMasterConnection(ipAddress);
		_connection.setPort(port);

		// keep the timeout short
		_connection.setTimeout(300);
	}

	@Override
	public void open() {
		_log.info("Open connection to " + _connection.getAddress() + ":"
				+ _connection.getPort());

		try {
			// On any exception the source closes itself through closeQuietly, which runs close()
			// and fires a status change, so listeners see the disconnected state.
			_connection.connect();
			fireStatusChanged();
		} catch (Exception ex) {
			_log.error("Error opening Modbus connection", ex);
			IOUtils.closeQuietly(this);
		}
	}

	@Override
	public boolean isReady() {
		// Readiness is just the socket state, and it gates both getValues and setValue.
		return _connection.isConnected();
	}

	@Override
	public void configure(Collection<Channel> channels) {
		_channelNames = new LinkedHashSet<String>();
		for (Channel channel : channels) {
			_channelNames.add(channel.getName());
		}
	}

	@Override
	public Double getValue(String channelName) {
		// fetch all channels to avoid multiple Modbus requests
		return getValues().get(channelName);
	}

	/**
	 * Divides a raw integer by ten, e.g. 2153 becomes 215.3.
	 */
	public double getTemperature(int value) {
		return Double.valueOf(value) / 10;
	}

	/**
	 * Joins two consecutive registers, low word first, into IEEE float bits; e.g. low 0x0000 and
	 * high 0x41C8 give 0x41C80000, which is 25.0. The index is relative to REQUEST_OFFSET.
	 */
	private double getDoubleWord(ReadMultipleRegistersResponse response,
			int index) {

		int lower = response.getRegisterValue(index);
		int higher = response.getRegisterValue(index + 1);

		return Float.intBitsToFloat((higher << 16) | lower);
	}

	@Override
	public Map<String, Double> getValues() {
		if (!isReady()) {
			return Collections.emptyMap();
		}

		// translations from offset to channel name
		// put translations close to request for easier verification

		try {
			ModbusTCPTransaction transaction = new ModbusTCPTransaction(
					_connection);
			transaction.setRetries(MODBUS_TCP_RETRIES);

			ModbusRequest request = new ReadMultipleRegistersRequest(
					REQUEST_OFFSET, REQUEST_LENGTH);
			request.setUnitID(UNIT_ID);

			transaction.setRequest(request);
			transaction.execute();

			ReadMultipleRegistersResponse response = (ReadMultipleRegistersResponse) transaction
					.getResponse();

			Map<String, Double> values = new LinkedHashMap<>();

			// 231 - 231 = 0, so words 0 and 1 of the response.
			values.put(Channel.BEAN_TEMPERATURE,
					getDoubleWord(response, BEAN_TEMPERATURE_REGISTER
							- REQUEST_OFFSET));

			// 233 - 231 = 2, so words 2 and 3.
			values.put(Channel.EXHAUST_TEMPERATURE,
					getDoubleWord(response, EXHAUST_TEMPERATURE_REGISTER
							- REQUEST_OFFSET));

			// don't support different feedback for control parameters

			double gas = response.getRegisterValue(GAS_REGISTER
					- REQUEST_OFFSET);
			// Offset 24 is the last register of the block; the raw register value is stored
			// unscaled.
			values.put(Channel.GAS, gas);
			values.put(Channel.GAS_CONTROL, gas);

			double airflow = response.getRegisterValue(AIRFLOW_REGISTER
					- REQUEST_OFFSET);
			// 253 - 231 = 22.
			values.put(Channel.AIRFLOW, airflow);
			values.put(Channel.AIRFLOW_CONTROL, airflow);

			double drumSpeed = response.getRegisterValue(DRUM_SPEED_REGISTER
					- REQUEST_OFFSET);
			// 250 - 231 = 19.
			values.put(Channel.DRUM_SPEED, drumSpeed);
			values.put(Channel.DRUM_SPEED_CONTROL, drumSpeed);
			return values;

		} catch (Exception ex) {
			_log.error("Error processing Modbus request", ex);
			// Closing marks the source not ready, so the next getValues returns an empty map at
			// once.
			IOUtils.closeQuietly(this);
		}

		// Reached only after a failed request.
		return Collections.emptyMap();
	}

	@Override
	public synchronized void setValue(String field, Double value) {
		int writeRegister;
		switch (field) {
		case Channel.GAS_CONTROL:
			writeRegister = GAS_REGISTER;
			break;
		case Channel.AIRFLOW_CONTROL:
			writeRegister = AIRFLOW_REGISTER;
			break;
		case Channel.DRUM_SPEED_CONTROL:
			writeRegister = DRUM_SPEED_REGISTER;
			break;
		default:
			throw new IllegalArgumentException(String.format(
					"Field %s not supported!", field));
		}

		if (!isReady()) {
			// One reconnect attempt; if it still fails the write is skipped and only logged.
			open();
			if (!isReady()) {
				_log.error(String.format(
						"Failed to write %s value because connecting failed",
						field));
				return;
			}
		}

		try {
			_log.debug(String
					.format("Write %s value: %f", field, value));

			ModbusTCPTransaction transaction = new ModbusTCPTransaction(
					_connection);
			transaction.setRetries(MODBUS_TCP_RETRIES);

			// intValue truncates, e.g. 42.7 writes 42; the bounds from getMinValue and getMaxValue
			// are not applied here.
			int newValue = value.intValue();
			WriteSingleRegisterRequest request = new WriteSingleRegisterRequest(
					writeRegister, new SimpleRegister(newValue));
			request.setUnitID(UNIT_ID);

			transaction.setRequest(request);
			transaction.execute();

			WriteSingleRegisterResponse response = (WriteSingleRegisterResponse) transaction
					.getResponse();
			// The response echoes the written value; a mismatch becomes an IOException and is
			// logged by the catch below. Unlike a failed read, a failed write leaves the
			// connection open.
			if (response.getRegisterValue() != newValue) {
				throw new IOException(String.format(
						"Error writing %s value", field));
			}

		} catch (Exception ex) {
			_log.error("Error writing to PLC", ex);
		}
	}

	@Override
	public void close() throws IOException {

		_log.info("Close connection");
		_connection.close();
		fireStatusChanged();
	}

	@Override
	public Double getMinValue(String field) {

		// Bounds per control channel: gas 5 to 100, airflow 20 to 100, drum speed 9 to 43; any
		// other name gives null.
		switch (field) {
		case Channel.GAS_CONTROL:
			return 5.0d;
		case Channel.AIRFLOW_CONTROL:
			return 20.0d;
		case Channel.DRUM_SPEED_CONTROL:
			return 9.0d;

		default:
			return null;
		}
	}

	@Override
	public Double getMaxValue(String field) {
		switch (field) {
		case Channel.GAS_CONTROL:
		case Channel.AIRFLOW_CONTROL:
			return 100.00d;
		case Channel.DRUM_SPEED_CONTROL:
			return 43.0d;
		default:
			return null;
		}
	}

	@Override
	public Set<String> getConfiguredChannels() {
		// Returns the stored set itself.
		return _channelNames;
	}

}
