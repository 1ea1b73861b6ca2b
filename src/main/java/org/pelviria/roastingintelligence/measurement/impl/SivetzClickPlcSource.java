/*
 * Polls a PLC over Modbus TCP for inlet, bean and exhaust temperature and gas as 32-bit floats,
 * plus airflow from a separate register when an airflow channel was configured. open connects,
 * configure sets the airflow flag, and getValues runs one or two read transactions on the shared
 * connection. Any read failure closes the connection, so later calls return an empty map until
 * open is called again.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.ghgande.j2mod.modbus.Modbus;
import com.ghgande.j2mod.modbus.ModbusException;
import com.ghgande.j2mod.modbus.io.ModbusTCPTransaction;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersResponse;
import com.ghgande.j2mod.modbus.net.TCPMasterConnection;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;

public class SivetzClickPlcSource extends AbstractMeasurementSource {

	private static final Log _log = LogFactory.getLog(SivetzClickPlcSource.class);
	private static final int UNIT_ID = 1;
	private final TCPMasterConnection _connection;

    /**
     * False until configure sees a channel named Channel.AIRFLOW; while false, getValues stops
     * after the first request.
     */
    private boolean _airflowConfigured = false;

	public SivetzClickPlcSource(MeasurementSourceFactory factory, InetAddress ipAddress) {
		this(factory, ipAddress, Modbus.DEFAULT_PORT);
	}

	public SivetzClickPlcSource(MeasurementSourceFactory factory, InetAddress ipAddress, int port) {
		super(factory);

		_connection = new TCPMasterConnection(ipAddress);
		_connection.setPort(port);

		// keep the timeout short
		_connection.setTimeout(300);
	}

	@Override
	public void open() {
		try {
			_log.info("Open connection to " + _connection.getAddress().getHostAddress());
			_connection.connect();
			fireStatusChanged();
		} catch (Exception ex) {
			// A failed connect is only logged here, leaving isReady false.
			_log.error("Error opening Modbus connection", ex);
		}
	}

	@Override
	public boolean isReady() {
		return _connection.isConnected();
	}

	@Override
	public void configure(Collection<Channel> channels) {
        // don't fetch airflow on request if not configured
        _airflowConfigured = channels.stream().anyMatch(channel -> Channel.AIRFLOW.equals(channel.getName()));
	}

	@Override
	public Double getValue(String channelName) {
		// fetch all channels to avoid multiple Modbus requests
		return getValues().get(channelName);
	}

	/**
	 * Same decoding as for the temperatures: low word first, high word shifted up 16 bits, read as
	 * float bits.
	 */
	private double getDoubleWord(ReadMultipleRegistersResponse response, int index) {

		int lower = response.getRegisterValue(index);
		int higher = response.getRegisterValue(index + 1);

		return Float.intBitsToFloat((higher << 16) | lower);
	}

	/**
	 * Rejects a response whose word count differs from the request by throwing ModbusException,
	 * which getValues catches.
	 */
	private void checkWordCount(ReadMultipleRegistersRequest request, ReadMultipleRegistersResponse response) throws ModbusException {
		if (request.getWordCount() != response.getWordCount()) {
			throw new ModbusException(String.format("Response/request word count not matching. (request: %d, response: %d)",
					request.getWordCount(), response.getWordCount()));
		}
	}

	@Override
	public synchronized Map<String, Double> getValues() {

		if (!isReady()) {
			return Collections.emptyMap();
		}

		Map<String, Double> values = new LinkedHashMap<>();

		try {

			ModbusTCPTransaction transaction = new ModbusTCPTransaction(_connection);
			transaction.setRetries(1);

			// Twelve registers from 0x7000; the float pairs at indices 0, 2, 4 and 10 are used.
			ReadMultipleRegistersRequest request = new ReadMultipleRegistersRequest(0x7000, 12);
			request.setUnitID(UNIT_ID);

			transaction.setRequest(request);
			transaction.execute();

			ReadMultipleRegistersResponse response = (ReadMultipleRegistersResponse) transaction.getResponse();

			checkWordCount(request, response);

			values.put(Channel.INLET_TEMPERATURE, getDoubleWord(response, 0));
			values.put(Channel.BEAN_TEMPERATURE, getDoubleWord(response, 2));
			values.put(Channel.EXHAUST_TEMPERATURE, getDoubleWord(response, 4));
			values.put(Channel.GAS, getDoubleWord(response, 10));

            if (!_airflowConfigured) {
                return values;
            }

			// fetch airflow only if configured
			request = new ReadMultipleRegistersRequest(0x3E9, 1);
			request.setUnitID(UNIT_ID);

			transaction.setRequest(request);
			transaction.execute();

			response = (ReadMultipleRegistersResponse) transaction.getResponse();
			// The raw value is divided by 70, e.g. 3500 gives 50.0; this response's word count is
			// checked only after the value is stored.
			values.put(Channel.AIRFLOW, ((double) response.getRegisterValue(0)) / 70);

			checkWordCount(request, response);
		} catch (Exception ex) {
			_log.error("Error processing Modbus request", ex);
			IOUtils.closeQuietly(this);

		}

		return values;
	}

	@Override
	public void close() throws IOException {
		_log.info("Close connection");
		_connection.close();
		fireStatusChanged();
	}
}
