/*
 * Reads and writes a PLC over S7. Measured values come from data block 4, as floats for
 * temperatures and 16-bit words for gas, drum pressure and drum speed, while control setpoints
 * live as 16-bit words in data block 2. getValues polls both blocks into one map keyed by channel
 * name, and setValue writes one control word with read-back verification. checkVersion rejects
 * PLCs whose version is below NON_LEGACY_VERSION, and configure records which requested channel
 * names are supported. Every call on the shared client is serialized on the instance lock.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.sourceforge.snap7.moka7.S7;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.CheckableSource;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.remote.Version;
import org.pelviria.roastingintelligence.util.Messages;

public class GiesenPlcSource extends AbstractSiemensS7Source implements MeasurementReaderWriter, CheckableSource {
	private static final Log _log = LogFactory.getLog(GiesenPlcSource.class);

	/**
	 * PLC versions below this one are legacy
	 * PLCs and are not supported.
	 */
	public static final Version NON_LEGACY_VERSION = new Version("5.40");

	/**
	 * Supported measurements for this source
	 */
	public static final String[] SUPPORTED_CHANNELS = { "exhaustTemperatureControl", "gasControl", "drumPressureControl",
			"drumSpeedControl", "exhaustTemperature", "beanTemperature", "gas", "drumPressure", "drumSpeed",
			"otherTemperature" };

    public static final String BUZZER_REMOTE = "buzzer-remote";

	/**
	 * Constant units to be used for all measurements
	 */
	public static final Unit[] UNITS = new Unit[] { Unit.CELSIUS, Unit.PERCENT, Unit.PASCAL, Unit.HZ };

	/**
	 * Data block holding the control values
	 */
	private static final int DB2 = 2;

	/**
	 * Data block holding the version and the measured values
	 */
	private static final int DB4 = 4;

	/**
	 * Length of the measured values read from data block 4
	 */
	private static final int LENGTH = 38;

	/**
	 * Automatic mode value for gas
	 */
	private static final double AUTO_MODE_VALUE = -1d;

	/**
	 * Names accepted by the last configure call; getConfiguredChannels hands out this same set
	 * instance, which configure clears and refills.
	 */
	private final HashSet<String> configuredValues = new HashSet<String>();

	/**
	 * Set by the factory; it switches the drumSpeedControl limits between the RPM range and the
	 * other range.
	 */
	private final Unit _drumSpeedUnit;

	public GiesenPlcSource(MeasurementSourceFactory factory, InetAddress ipAddress, Unit drumSpeedUnit) {
		super(factory, ipAddress);

		_drumSpeedUnit = drumSpeedUnit;
	}

	/**
	 * Reads the 16-bit version word at byte 2 of DB4; a nonzero result code from the read gives
	 * Integer.MIN_VALUE instead of a version.
	 */
	public int getVersion() throws IOException {
		byte[] buffer = new byte[2];

		int result;
		// Each client call in this class locks on this, so reads and writes from different threads
		// do not interleave on the shared connection.
		synchronized (this) {
			result = _client.ReadArea(S7.S7AreaDB, DB4, 2, buffer.length, buffer);
		}
		handleError(result, buffer);

		if (result != 0) {
			return Integer.MIN_VALUE;
		}

		return S7.GetShortAt(buffer, 0);
	}

	@Override
	public Double getMinValue(String field) {
		if ("gasControl".equals(field)) {
			return 0d;
		}
		if ("drumPressureControl".equals(field)) {
			return 80d;
		}

		// Drum speed limits follow the configured unit: 50 to 87 with RPM, otherwise 35 to 60;
		// fields without a limit get null.
		if ("drumSpeedControl".equals(field)) {
			return Unit.RPM.equals(_drumSpeedUnit) ? 50d : 35d;
		}

		return null;
	}

	@Override
	public Double getMaxValue(String field) {
		if ("gasControl".equals(field)) {
			return 100d;
		}
		if ("drumPressureControl".equals(field)) {
			return 180d;
		}

		if ("drumSpeedControl".equals(field)) {
			return Unit.RPM.equals(_drumSpeedUnit) ? 87d : 60d;
		}

		return null;
	}

	@Override
	public void setValue(String field, Double newValue) {

		// Tries one reconnect when the connection is not ready; if that fails, the value is
		// dropped with only a log entry.
		if (!isReady()) {
			open();
			if (!isReady()) {
				_log.error("Failed to write gas value because connecting failed");
				return;
			}
		}

		try {
			// Control words sit in DB2 from byte 10: exhaust temperature at 10, gas at 14, drum
			// pressure at 16 and drum speed at 18, the same layout that getValues reads back.
			int pos = 10;
			double value = newValue;

			if ("exhaustTemperatureControl".equals(field)) {
				pos += 0;

			} else if ("gasControl".equals(field)) {
				_log.info("Will be writing gasControl value: " + newValue);

				pos += 4;
				// Gas is stored one higher than the given value: 50 is written as 51, and
				// getValues subtracts 1 again; a value of -1 would be stored as 0.
				value += 1;
			} else if ("drumPressureControl".equals(field)) {
				pos += 6;

			} else if ("drumSpeedControl".equals(field)) {
				pos += 8;

			} else {
				throw new IllegalArgumentException("Field not supported!");
			}

			byte[] array = new byte[2];
			// The cast to int drops any fraction before the value becomes a signed 16-bit word.
			S7.SetShortAt(array, 0, (int) value);

			// Write the value and read it back to verify it,
			// trying up to three times.
			boolean done = false;

			// Each attempt writes the word and reads the same two bytes back; the loop stops as
			// soon as the read value equals the requested one, after at most three attempts.
			for (int retryCount = 0; !done && retryCount < 3; retryCount++) {
				int result;

				synchronized (this) {
					result = _client
							.WriteArea(S7.S7AreaDB, DB2, pos, array.length, array);
				}
				handleError(result, array);

				byte[] buffer = new byte[2];

				synchronized (this) {
					result = _client
							.ReadArea(S7.S7AreaDB, DB2, pos, array.length, buffer);
				}
				handleError(result, array);

				double validationVal = S7.GetShortAt(buffer, 0);
				done = ((value == validationVal));

				if (!done) {
					_log.warn("Failed attempts to write gas control value: " + (retryCount + 1));

					if (retryCount == 2) {
						_log.error("Could not write gas control value: " + (value - 1));
					}
				}
			}

		} catch (Exception e) {
			// Write failures are only logged.
			_log.error("Error writing to PLC", e);
		}
	}

	@Override
	public void configure(Collection<Channel> channels) {
		configuredValues.clear();

		for (Channel channel : channels) {
			if(ArrayUtils.contains(SUPPORTED_CHANNELS, channel.getName())) {
				configuredValues.add(channel.getName());
			} else {
				_log.warn("Measure not supported by Giesen source: " + channel.getName());
			}
		}
	}

	@Override
	public Set<String> getConfiguredChannels() {
		return configuredValues;
	}

	/**
	 * Returns an empty map when not connected; a failed DB4 read returns the map early, so the
	 * control values are then missing as well.
	 */
	@Override
	public Map<String, Double> getValues() {
		if (!isReady()) {
			return Collections.emptyMap();
		}

		Map<String, Double> result = new HashMap<String, Double>();

		try {
			byte[] buffer = new byte[LENGTH];
			int readResult;

			synchronized (this) {
				// Reads 38 bytes from byte 6 of DB4, so buffer index i is DB4 byte 6 + i; for
				// example, the gas word at index 12 is DB4 byte 18.
				readResult = _client.ReadArea(S7.S7AreaDB, DB4, 6, LENGTH, buffer);
			}
			handleError(readResult, buffer);
			if (readResult != 0) {
				return result;
			}

			// Temperature of exhaust air
			float value = S7.GetFloatAt(buffer, 0);
			result.put("exhaustTemperature", (double) value);

			// Bean temperature
			value = S7.GetFloatAt(buffer, 4);
			result.put("beanTemperature", (double) value);

			// Gas
			int code = S7.GetShortAt(buffer, 12);
			result.put("gas", (double) code);


			// Drum pressure
			double scaled = (code = S7.GetShortAt(buffer, 14));
			result.put("drumPressure", scaled);

			// Drum speed
			code = S7.GetShortAt(buffer, 16);
			result.put("drumSpeed", (double) code);

			// Bean IR temperature
			value = S7.GetFloatAt(buffer, 30);

			// A zero IR reading is treated as no reading, and otherTemperature is then left out of
			// the map.
			if (value != 0F) {
				result.put("otherTemperature", (double) value);
			}
		} catch (Exception e) {
			_log.error("Error reading from PLC DB 4", e);
		}

		// Read control values from db2
		try {
			byte[] buffer = new byte[10];

			int readResult;
			synchronized (this) {
				readResult = _client
						.ReadArea(S7.S7AreaDB, DB2, 10, buffer.length, buffer);
			}
			handleError(readResult, buffer);

			if (readResult != 0) {
				return result;
			}

			double value = S7.GetShortAt(buffer, 0);
			result.put("exhaustTemperatureControl", value);

			// Undoes the +1 offset that setValue applies to gas.
			double scaled = S7.GetShortAt(buffer, 4) - 1;

			result.put("gasControl", scaled);

			// Drum pressure
			value = S7.GetShortAt(buffer, 6);

			result.put("drumPressureControl", value);

			// Drum speed
			value = S7.GetShortAt(buffer, 8);

			result.put("drumSpeedControl", value);

		} catch (Exception e) {
			_log.error("Error reading from PLC DB 2", e);
		}

		return result;
	}

	@Override
	public String checkVersion(Collection<Channel> channels) {
		int controllerVersionNo = 0;
		Version controllerVersion = null;

		try {
			controllerVersionNo = getVersion();
			// The raw number holds major times 100 plus minor: 540 becomes "5.40" and 539 becomes
			// "5.39".
			controllerVersion = new Version(String.format("%d.%d", controllerVersionNo / 100, controllerVersionNo % 100));
		} catch (Exception e) {
			_log.error("Error checking Giesen PLC version", e);
		}

		// Legacy versions are not supported
		if (controllerVersion != null && (controllerVersion.compareTo(NON_LEGACY_VERSION) < 0)) {
			_log.warn(MessageFormat.format("{0}: Version {1} (< {2}) not supported!", getClass().getSimpleName(), controllerVersion, NON_LEGACY_VERSION));
			return Messages.m_("{0}: Version {1} (< {2}) not supported!", Messages.m_(getFactory().getClass().getSimpleName()), controllerVersion, NON_LEGACY_VERSION);
		}

		if (controllerVersion != null) {
			_log.info(String.format("Connected to Giesen PLC version %s", controllerVersion));
		} else {
			_log.info(String.format("Connected to Giesen PLC %s", controllerVersionNo));
		}

		return null;
	}
}
