/*
 * Reads and writes roaster values in data block 6 of a Siemens S7 PLC, using the inherited Moka7
 * client. getValues reads two byte ranges: 400 to 467 holds temperatures, drum pressure and drum
 * speed as floats, and 544 to 561 holds gas as a short and the drum pressure setpoint as a float.
 * A failure in the first range does not stop the second. setValue encodes a value as a 2-byte
 * short or a 4-byte float, writes it, reads it back and compares, trying up to three times. Each
 * client call is in its own synchronized(this) block.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import java.net.InetAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.sourceforge.snap7.moka7.S7;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;

public class CogenV2Source extends AbstractSiemensS7Source implements MeasurementReaderWriter {

	
	private static final Log _log = LogFactory.getLog(CogenV2Source.class);
	
	/**
	 * Number of the data block that every read and write uses.
	 */
	private static final int DB=6;
	
	/**
	 * Absolute byte offsets within the data block. Each float takes 4 bytes, and gas takes 2.
	 */
	private static final int BEAN_TEMPERATURE_OFFSET = 400;
	private static final int DRUM_TEMPERATURE_OFFSET = 404;
	private static final int DRUM_PRESSURE_OFFSET = 412;
	private static final int DRUM_SPEED_CONTROL_OFFSET = 464;
	private static final int GAS_CONTROL_OFFSET = 544;
	private static final int DRUM_PRESSURE_CONTROL_OFFSET = 558;
	
	/**
	 * The 68 bytes end exactly at the last drum speed byte: 464 - 400 + 4 = 68.
	 */
	private static final int OFFSET_REQUEST1 = 400;
	private static final int LENGTH_REQUEST1 = 68;
	
	/**
	 * The 18 bytes end at the last drum pressure control byte: 558 - 544 + 4 = 18.
	 */
	private static final int OFFSET_REQUEST2 = 544;
	private static final int LENGTH_REQUEST2 = 18;
	
	/**
	 * Cleared and refilled in place, so a set already returned by getConfiguredChannels shows
	 * later configure calls.
	 */
	private final HashSet<String> configuredValues = new HashSet<String>();
	
	public CogenV2Source(final MeasurementSourceFactory pFactory, final InetAddress pAddress) {
		super(pFactory, pAddress);
	}

	@Override
	public Double getMinValue(String pName) {
		switch (pName) {
			case "gasControl":
				return 1.0;
			case "drumPressureControl":
			case "drumSpeedControl":
				return 0.0;
			default:
				return null;
		}
	}

	@Override
	public Double getMaxValue(String pName) {
		switch (pName) {
			case "gasControl":
				return 10.0;
			case "drumPressureControl":
				return 300.0;
			case "drumSpeedControl":
				return 69.0;
			default:
				return null;
		}
	}

	@Override
	public void setValue(final String pName, final Double pValue) {
		// The name determines both the target offset and the encoding width. Unknown names throw
		// before any connection attempt.
		final int offset;
		final int nrOfBytes;
		switch (pName) {
			case "gasControl":
				offset = GAS_CONTROL_OFFSET;
				nrOfBytes = 2;
				break;
			case "drumPressureControl":
				offset = DRUM_PRESSURE_CONTROL_OFFSET;
				nrOfBytes = 4;
				break;
			case "drumSpeedControl":
				offset = DRUM_SPEED_CONTROL_OFFSET;
				nrOfBytes = 4;
				break;
			default:
				throw new IllegalArgumentException("Field not supported: "+pName);
		}
		if (!isReady()) {
			open();
			if (!isReady()) {
				_log.error("Failed to write gas value because connecting failed");
				return;
			}
		}
		try {
			final byte[] buffer = new byte[nrOfBytes];
			switch (nrOfBytes) {
			case 2:
				// intValue truncates the value, so 7.9 is encoded as 7.
				S7.SetShortAt(buffer, 0, pValue.intValue());
				break;
			case 4:
				S7.SetFloatAt(buffer, 0, pValue.floatValue());
				break;
			default:
				throw new IllegalStateException("Unexpected number of bytes: "+nrOfBytes);
			}
			
			boolean writeSuccessful = false;
			// Makes at most three attempts and stops at the first read-back that matches.
			for (int i = 0; !writeSuccessful && i < 3; i++) {
				int errorCode;
				synchronized (this) {
					errorCode = _client.WriteArea(S7.S7AreaDB, DB, offset, buffer.length, buffer);
				}
				handleError(errorCode, buffer);
				
				// Reads the same bytes back so the written value can be checked.
				final byte[] readBuffer = new byte[nrOfBytes];
				synchronized (this) {
					errorCode = _client.ReadArea(S7.S7AreaDB, DB, offset, readBuffer.length, readBuffer);
				}
				handleError(errorCode, readBuffer);

				final double readValue = (nrOfBytes == 4) ? 
						S7.GetFloatAt(readBuffer, 0) : (double)S7.GetShortAt(readBuffer, 0);
				// Exact equality between the requested value and the decoded value read back.
				writeSuccessful = pValue.doubleValue() == readValue;
				
				if (!writeSuccessful) {
					_log.warn("Failed attempts to write gas control value: "+(i+1));
					// Logs an error only after the third failed attempt.
					if (i==2) {
						_log.error(String.format("Could not write %s control value: %f.2", pName, pValue.doubleValue()));
					}
				}
			}
		} catch (final Exception ex) {
			// Failures are logged and never passed on to the caller.
			_log.error("Error writing to PLC",ex);
		}
	}
	
	@Override
	public void configure(Collection<Channel> pChannels) {
		configuredValues.clear();
		for (Channel channel : pChannels) {
			configuredValues.add(channel.getName());
		}
	}

	@Override
	public Set<String> getConfiguredChannels() {
		return configuredValues;
	}

	@Override
	public Map<String, Double> getValues() {
		// There is no reconnect attempt here, unlike setValue.
		if (!isReady()) {
			return Collections.emptyMap();
		}
		// A HashMap with no ordering. It can be returned partly filled.
		final Map<String, Double> values = new HashMap<String, Double>();
		try {
			byte[] buffer = new byte[LENGTH_REQUEST1];
			final int errorCode;
			synchronized (this) {
				errorCode = _client.ReadArea(S7.S7AreaDB, DB, OFFSET_REQUEST1, buffer.length, buffer);
			}
			handleError(errorCode, buffer);
			// A non-zero code means the read failed. This returns before the second request, so
			// the result is empty.
			if (errorCode != 0) {
				return values;
			}
			
			// Positions inside the buffer are absolute offsets minus 400: bean temperature at 0,
			// drum temperature at 4, drum pressure at 12.
			values.put("beanTemperature", (double)S7.GetFloatAt(buffer, BEAN_TEMPERATURE_OFFSET - OFFSET_REQUEST1));
			values.put("drumTemperature", (double)S7.GetFloatAt(buffer, DRUM_TEMPERATURE_OFFSET - OFFSET_REQUEST1));
			values.put("drumPressure", (double)S7.GetFloatAt(buffer, DRUM_PRESSURE_OFFSET - OFFSET_REQUEST1));
	
			// Drum speed is at buffer position 64, and its control channel repeats the value read.
			final double drumSpeed = S7.GetFloatAt(buffer, DRUM_SPEED_CONTROL_OFFSET - OFFSET_REQUEST1);
			values.put("drumSpeed", drumSpeed);
			values.put("drumSpeedControl", drumSpeed);
		} catch (final Exception ex) {
			_log.error("Error reading from PLC DB 6",ex);
		}
		
		// second read request for control values
		try {
			final byte[] buffer = new byte[LENGTH_REQUEST2];
			final int errorCode;
			synchronized (this) {
				errorCode = _client.ReadArea(S7.S7AreaDB, DB, OFFSET_REQUEST2, buffer.length, buffer);
			}
			handleError(errorCode, buffer);
			if (errorCode != 0) {
				return values;
			}
			
			// Gas is the 16-bit value at the start of this block, offset 544.
			final int gas = S7.GetShortAt(buffer, 0);
			values.put("gas", (double)gas);
			values.put("gasControl", (double)gas);
			// Buffer position 558 - 544 = 14.
			values.put("drumPressureControl", (double)S7.GetFloatAt(buffer, DRUM_PRESSURE_CONTROL_OFFSET - OFFSET_REQUEST2));
		} catch (final Exception ex) {
			_log.error("Error reading from PLC DB 6",ex);
		}
		return values;
	}

}
