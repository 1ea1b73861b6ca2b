/*
 * Reads roaster measurements from a PLC over Modbus TCP and writes three control setpoints back to
 * it. getValues runs two transactions on the shared connection. The first reads input registers 0
 * to 3, which hold two float temperatures. The second reads holding registers 108 to 168, which
 * hold drum pressure, drum speed, airflow and gas, and each control channel repeats its measured
 * value. setValue calls open() again when the connection is down, writes one or two registers, and
 * checks the response the PLC echoes back. Both methods are synchronized on the instance, so their
 * transactions never run at the same time on the connection.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.ghgande.j2mod.modbus.Modbus;
import com.ghgande.j2mod.modbus.io.ModbusTCPTransaction;
import com.ghgande.j2mod.modbus.msg.ModbusRequest;
import com.ghgande.j2mod.modbus.msg.ReadInputRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadInputRegistersResponse;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersResponse;
import com.ghgande.j2mod.modbus.msg.WriteMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.msg.WriteMultipleRegistersResponse;
import com.ghgande.j2mod.modbus.msg.WriteSingleRegisterRequest;
import com.ghgande.j2mod.modbus.msg.WriteSingleRegisterResponse;
import com.ghgande.j2mod.modbus.net.TCPMasterConnection;
import com.ghgande.j2mod.modbus.procimg.Register;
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

/**
 * Source to read/write data from/to a PLC via Modbus.
 */
public class CogenPlcSource extends AbstractMeasurementSource implements
		MeasurementReaderWriter {

	private static final Log _log = LogFactory.getLog(CogenPlcSource.class);

	/**
	 * Holding-register addresses. Gas is one 16-bit register handled as an integer. Airflow and
	 * drum speed each span two registers, this one and the next, holding a float with the low word
	 * first.
	 */
	private static final int GAS_REGISTER = 168;
	private static final int AIRFLOW_REGISTER = 117;
	private static final int DRUM_SPEED_REGISTER = 114;

	/**
	 * Empty until configure is called, and returned directly by getConfiguredChannels.
	 */
	private Set<String> _channelNames = Collections.emptySet();

	private final TCPMasterConnection _connection;

	public CogenPlcSource(final MeasurementSourceFactory pFactory, final InetAddress pAddress) {
		// Uses the standard Modbus TCP port from the library constant.
		this(pFactory,pAddress,Modbus.DEFAULT_PORT);
	}

	public CogenPlcSource(final MeasurementSourceFactory pFactory, final InetAddress pAddress, final int pPort) {
		super(pFactory);
		// Only creates the connection object; nothing connects until open() is called.
		_connection = new TCPMasterConnection(pAddress);
		_connection.setPort(pPort);
		_connection.setTimeout(300);
	}

	/**
	 * Implements the method from {@link AbstractMeasurementSource}.
	 */
	@Override
	public void open() {
		// A failed connect is logged and swallowed, so callers must check isReady() afterwards, as
		// setValue does. Listeners are notified only when connecting succeeds.
		try {
			_connection.connect();
			fireStatusChanged();
		} catch (final Exception ex) {
			_log.error("Error opening Modbus connection",ex);
		}
	}

	@Override
	public boolean isReady() {
		return _connection.isConnected();
	}

	@Override
	public void configure(final Collection<Channel> pChannels) {
		// Assigns a new set instead of clearing the old one, so a set already handed out by
		// getConfiguredChannels keeps its old names. Duplicate names collapse into one, and
		// insertion order is kept.
		_channelNames = new LinkedHashSet<String>();
		for (final Channel channel : pChannels) {
			_channelNames.add(channel.getName());
		}
	}

	@Override
	public Set<String> getConfiguredChannels() {
		return _channelNames;
	}

	@Override
	public Double getValue(final String pName) {
		// Runs a full two-transaction read for every single name. The result is null for an
		// unknown name or when there is no connection.
		return getValues().get(pName);
	}

	/**
	 * Builds float bits from two consecutive registers, with the register at i as the low half.
	 * For example, registers 0x0000 and 0x4148 give bits 0x41480000, which is 12.5.
	 */
	private double getDoubleWord(final ReadInputRegistersResponse response, final int i) {
		final int lower = response.getRegisterValue(i);
		final int higher = response.getRegisterValue(i + 1);
		return Float.intBitsToFloat(higher << 16 | lower);
	}

	private double getDoubleWord(final ReadMultipleRegistersResponse response, final int i) {
		final int lower = response.getRegisterValue(i);
		final int higher = response.getRegisterValue(i + 1);
		return Float.intBitsToFloat(higher << 16 | lower);
	}

	/**
	 * The inverse of getDoubleWord, returning the low word first. For example, 12.5 has bits
	 * 0x41480000, giving registers {0x0000, 0x4148}.
	 */
	private Register[] getWords(final Double pValue) {
		final int bitsAsInt = Float.floatToIntBits(pValue.floatValue());
		final int hiWord = bitsAsInt >> 16;
		final int loWord = bitsAsInt & 0xFFFF;
		return new Register[] { new SimpleRegister(loWord), new SimpleRegister(hiWord) };
	}

	@Override
	public synchronized Map<String, Double> getValues() {
		// Unlike setValue, this does not try to reconnect.
		if (!isReady()) {
			return Collections.emptyMap();
		}
		try {
			final ModbusTCPTransaction transaction = new ModbusTCPTransaction(_connection);
			// Bean temperature is the float in registers 0 and 1, and drum temperature is the
			// float in registers 2 and 3.
			ModbusRequest request = new ReadInputRegistersRequest(0, 4);
			transaction.setRequest(request);
			transaction.execute();
			final ReadInputRegistersResponse responseInputRegisters = (ReadInputRegistersResponse) transaction.getResponse();

			final Map<String, Double> values = new LinkedHashMap<String, Double>();
			values.put("beanTemperature", getDoubleWord(responseInputRegisters,0));
			values.put("drumTemperature",getDoubleWord(responseInputRegisters,2));

			// Addresses 108 through 168 inclusive (61 registers) cover every holding value in one
			// request. A value's index in the response is its address minus 108, so gas at 168 is
			// index 60, the last one. Any new address above 168 would need a longer read.
			final ReadMultipleRegistersRequest requestHoldingRegisters = new ReadMultipleRegistersRequest(108, 61);
			transaction.setRequest(requestHoldingRegisters);
			transaction.execute();
			final ReadMultipleRegistersResponse responseHoldingRegisters = (ReadMultipleRegistersResponse) transaction.getResponse();

			// Gas is a raw unsigned register value, not a float.
			final double gas = responseHoldingRegisters.getRegisterValue(GAS_REGISTER  - requestHoldingRegisters.getReference());
			values.put("gas", gas);
			// The control channel reports the setpoint as read back from the PLC.
			values.put("gasControl",gas);

			final double airflow = getDoubleWord(responseHoldingRegisters, AIRFLOW_REGISTER - requestHoldingRegisters.getReference());
			values.put("airflow", airflow);
			values.put("airflowControl", airflow);

			final double drumSpeed = getDoubleWord(responseHoldingRegisters, DRUM_SPEED_REGISTER - requestHoldingRegisters.getReference());
			values.put("drumSpeed", drumSpeed);
			values.put("drumSpeedControl", drumSpeed);

			// Drum pressure is the float at addresses 108 and 109, which are indexes 0 and 1.
			values.put("drumPressure", getDoubleWord(responseHoldingRegisters,0));
			return values;
		} catch (final Exception ex) {
			// Any failure, including an unexpected response type at the cast, throws away values
			// already collected. It also notifies listeners, so they can check isReady() again.
			_log.error("Error processing Modbus request",ex);
			fireStatusChanged();
			return Collections.emptyMap();
		}
	}

	@Override
	public Double getMinValue(final String pName) {
		// Only the three writable channels have bounds; null means no bound.
		switch (pName) {
		case "gasControl":
		case "airflowControl":
		case "drumSpeedControl":
			return 0d;
		default:
			return null;
		}
	}

	@Override
	public Double getMaxValue(final String pName) {
		switch (pName) {
		case "gasControl":
			return 10d;
		case "airflowControl":
			return 100d;
		case "drumSpeedControl":
			return 68d;
		default:
			return null;
		}
	}

	@Override
	public synchronized void setValue(final String pName, final Double pValue) {
		// The name is checked before any connection attempt, so an unsupported name always throws.
		if (!"gasControl".equals(pName) && !"airflowControl".equals(pName) && !"drumSpeedControl".equals(pName)) {
			throw new IllegalArgumentException("Field not supported: "+pName);
		}
		if (!isReady()) {
			// A failed reconnect is only logged, and the caller gets no signal.
			open();
			if (!isReady()) {
				_log.error("Failed to write "+pName+" because connecting failed");
				return;
			}
		}
		try {
			_log.info("Writing "+pName+" value: "+pValue);
			final ModbusTCPTransaction transaction = new ModbusTCPTransaction(_connection);

			if ("gasControl".equals(pName)) {
				// The value is truncated to an integer, so 7.9 is written as 7.
				final int value = pValue.intValue();
				transaction.setRequest(new WriteSingleRegisterRequest(GAS_REGISTER, new SimpleRegister(value)));
				transaction.execute();
				final WriteSingleRegisterResponse response = (WriteSingleRegisterResponse) transaction.getResponse();
				// Compares the value the PLC echoes with the value sent. A mismatch becomes an
				// IOException, which the catch below logs.
				if (response.getRegisterValue() != value) {
					throw new IOException(String.format("Error writing %s value",pName));
				}
			} else {
				// Because of the check above, any name other than airflowControl reaching this
				// branch is drumSpeedControl.
				final int register = "airflowControl".equals(pName) ? AIRFLOW_REGISTER : DRUM_SPEED_REGISTER;
				final Register[] value = getWords(pValue);
				final WriteMultipleRegistersRequest request = new WriteMultipleRegistersRequest(register,value);
				transaction.setRequest(request);
				transaction.execute();
				final WriteMultipleRegistersResponse response = (WriteMultipleRegistersResponse) transaction.getResponse();
				// The echoed start address must match, and the word count must be 2.
				if (response.getReference()!=register || response.getWordCount()!=value.length) {
					throw new IOException(String.format("Error writing %s value",pName));
				}
			}
		} catch (final Exception ex) {
			// Write errors are logged and never passed on to the caller.
			_log.error("Error writing to PLC",ex);
		}
	}

	@Override
	public void close() throws IOException {
		_connection.close();
	}

}
