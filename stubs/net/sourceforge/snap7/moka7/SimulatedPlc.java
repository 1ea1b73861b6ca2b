// Stand-in for Moka7 (net.sourceforge.snap7.moka7, the Siemens S7 PLC client; not served here): not part of the
// real library. A simulated S7 PLC whose memory (data blocks, merkers) is held in this process; one answers at the
// address of the system property moka7.simulatedPlc, with readings set by moka7.simulatedPlc.readings.
package net.sourceforge.snap7.moka7;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A PLC answering at an address: {@link S7Client}s connecting to the address read and write its data blocks and
 * merker area. Reading or writing a block that does not exist, or past its end, fails with
 * {@link S7Client#errS7DataRead} / {@link S7Client#errS7DataWrite}.
 * <p>
 * A test starts its PLCs ({@link #start(String)}); when the program runs, a PLC starts by itself at the address of
 * the system property {@code moka7.simulatedPlc} (e.g. 127.0.0.1). Its one data block holds readings that change
 * over time, as the property {@code moka7.simulatedPlc.readings} sets: {@code <data block>:<byte offsets>:<format>},
 * default {@code 1:0,4,8:FLOAT}. The first offset holds a bean temperature following a 12 minute roast over and
 * over, the second an exhaust temperature, the others a gas level in percent. Formats: FLOAT (REAL), INTEGER
 * (DINT), INTEGER_16 (INT), DECIMAL1 (DINT in tenths), DECIMAL1_16 (INT in tenths).
 */
public final class SimulatedPlc {

	private static final Map<String, SimulatedPlc> PLCS = new ConcurrentHashMap<>();

	private final long _startedAt = System.nanoTime();

	/** Data block, byte offsets and format of the simulated readings; null if none. */
	private String[] _readings;

	private final String _address;

	private final Map<Integer, byte[]> _dataBlocks = new ConcurrentHashMap<>();

	private volatile byte[] _merkers;

	private volatile boolean _running = true;

	private SimulatedPlc(final String address) {
		_address = address;
	}

	/**
	 * Starts a PLC answering at the address (an IP address as the program connects to it).
	 */
	public static SimulatedPlc start(final String address) {
		final SimulatedPlc plc = new SimulatedPlc(address);
		PLCS.put(address, plc);
		return plc;
	}

	/**
	 * Stops all PLCs (e.g. between tests).
	 */
	public static void stopAll() {
		PLCS.values().forEach(SimulatedPlc::stop);
	}

	/**
	 * Stops this PLC: connected clients get {@link S7Client#errTCPConnectionReset}, new ones cannot connect.
	 */
	public void stop() {
		_running = false;
		PLCS.remove(_address, this);
	}

	static SimulatedPlc at(final String address) {
		if (address.equals(System.getProperty("moka7.simulatedPlc"))) {
			return PLCS.computeIfAbsent(address, SimulatedPlc::simulated);
		}
		return PLCS.get(address);
	}

	private static SimulatedPlc simulated(final String address) {
		final SimulatedPlc plc = new SimulatedPlc(address);
		plc._readings = System.getProperty("moka7.simulatedPlc.readings", "1:0,4,8:FLOAT").split(":");
		final int end = Arrays.stream(plc._readings[1].split(",")).mapToInt(Integer::parseInt).max().orElse(0) + 4;
		plc.dataBlock(Integer.parseInt(plc._readings[0]), end);
		return plc;
	}

	/**
	 * Writes the simulated readings of this time into their data block.
	 */
	private void scan() {
		final double seconds = (System.nanoTime() - _startedAt) / 1e9;
		final double roast = seconds % 720;
		final String format = _readings[2];
		final double scale = format.startsWith("DECIMAL") ? 10 : 1;
		final byte[] memory = _dataBlocks.get(Integer.parseInt(_readings[0]));
		final String[] offsets = _readings[1].split(",");
		for (int i = 0; i < offsets.length; i++) {
			final double value = i == 0 ? 230 - 210 * Math.exp(-roast / 330) + 180 * Math.exp(-roast / 40)
					: i == 1 ? 120 + 130 * (1 - Math.exp(-roast / 200)) : 50 + 30 * Math.sin(seconds / 40);
			final int pos = Integer.parseInt(offsets[i]);
			final int raw = (int) Math.round(value * scale);
			synchronized (memory) {
				if (format.equals("FLOAT")) {
					S7.SetFloatAt(memory, pos, (float) value);
				} else if (format.endsWith("_16")) {
					S7.SetShortAt(memory, pos, raw);
				} else {
					S7.SetShortAt(memory, pos, raw >> 16);
					S7.SetShortAt(memory, pos + 2, raw);
				}
			}
		}
	}

	boolean isRunning() {
		return _running;
	}

	/**
	 * @return the memory of the data block (created with the size if absent), to be read and written directly
	 */
	public byte[] dataBlock(final int number, final int size) {
		return _dataBlocks.computeIfAbsent(number, n -> new byte[size]);
	}

	/**
	 * @return the merker memory (created with the size if absent), to be read and written directly
	 */
	public synchronized byte[] merkers(final int size) {
		if (_merkers == null) {
			_merkers = new byte[size];
		}
		return _merkers;
	}

	private byte[] area(final int area, final int number) {
		return area == S7.S7AreaDB ? _dataBlocks.get(number) : area == S7.S7AreaMK ? _merkers : null;
	}

	int read(final int area, final int number, final int start, final int amount, final byte[] data) {
		if (_readings != null) {
			scan();
		}
		final byte[] memory = area(area, number);
		if (memory == null || start < 0 || start + amount > memory.length) {
			return S7Client.errS7DataRead;
		}
		synchronized (memory) {
			System.arraycopy(memory, start, data, 0, amount);
		}
		return 0;
	}

	int write(final int area, final int number, final int start, final int amount, final byte[] data) {
		final byte[] memory = area(area, number);
		if (memory == null || start < 0 || start + amount > memory.length) {
			return S7Client.errS7DataWrite;
		}
		synchronized (memory) {
			System.arraycopy(data, 0, memory, start, amount);
		}
		return 0;
	}
}
