// Stand-in for Phidgets' com.phidget22 library (not served here): not part of the real library. A simulated device
// channel that a test plugs in and feeds with readings, or that is plugged in by itself, in place of USB hardware.
package com.phidget22;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A device channel plugged into the simulated bus. Opened channel objects ({@link Phidget#open()}) attach to the
 * first free plugged channel of their class and address, {@link Manager}s are told of it, and each reading fed with
 * {@link #setValue(double)} is reported to the attached channel object (NaN reports an out-of-range error).
 * <p>
 * While no device channel is plugged in by {@link #plugIn}, the program runs against default devices: a channel
 * object opened finds one of its class at its address, an opened Manager finds a thermocouple board (1048) on
 * channels 0 to 4, and the default devices report {@link #reading()}s that change over time.
 */
public final class SimulatedChannel {

	private static final List<SimulatedChannel> PLUGGED = new CopyOnWriteArrayList<>();

	/** Feeds the default devices twice a second. */
	private static final ScheduledExecutorService CLOCK = Executors.newSingleThreadScheduledExecutor(task -> {
		final Thread thread = new Thread(task, "Simulated Phidgets");
		thread.setDaemon(true);
		return thread;
	});

	static {
		CLOCK.scheduleAtFixedRate(() -> PLUGGED.stream().filter(device -> device._default)
				.forEach(device -> device.setValue(device.reading())), 500, 500, TimeUnit.MILLISECONDS);
	}

	/** Channel objects opened by the program, attached or waiting for their device. */
	private static final List<Phidget> OPEN = new CopyOnWriteArrayList<>();

	private static final List<Manager> MANAGERS = new CopyOnWriteArrayList<>();

	private static final AtomicInteger SERIAL_NUMBERS = new AtomicInteger(100000);

	private final DeviceID _deviceID;

	private final DeviceClass _deviceClass;

	private final ChannelClass _channelClass;

	private final ChannelSubclass _channelSubclass;

	private final int _hubPort;

	private final int _channel;

	private final boolean _hubPortDevice;

	private final int _serialNumber = SERIAL_NUMBERS.incrementAndGet();

	private volatile boolean _plugged = true;

	/** Whether this is a default device, fed by the clock since it was plugged in. */
	private boolean _default;

	private final long _pluggedAt = System.nanoTime();

	/** Last reading, null until fed. */
	private volatile Double _value;

	private final List<Phidget> _attached = new CopyOnWriteArrayList<>();

	private SimulatedChannel(final DeviceID deviceID, final DeviceClass deviceClass, final ChannelClass channelClass,
			final ChannelSubclass channelSubclass, final int hubPort, final int channel, final boolean hubPortDevice) {
		_deviceID = deviceID;
		_deviceClass = deviceClass;
		_channelClass = channelClass;
		_channelSubclass = channelSubclass;
		_hubPort = hubPort;
		_channel = channel;
		_hubPortDevice = hubPortDevice;
	}

	/**
	 * Plugs in a device channel: the open Managers are told and a waiting open channel object attaches.
	 *
	 * @param hubPort VINT hub port of the device (0 for devices without hub)
	 * @param channel channel index on the device
	 * @param hubPortDevice whether the channel is a hub port used in analog mode
	 */
	public static SimulatedChannel plugIn(final DeviceID deviceID, final DeviceClass deviceClass,
			final ChannelClass channelClass, final ChannelSubclass channelSubclass, final int hubPort, final int channel,
			final boolean hubPortDevice) {
		return plug(new SimulatedChannel(deviceID, deviceClass, channelClass, channelSubclass, hubPort, channel,
				hubPortDevice));
	}

	private static SimulatedChannel plug(final SimulatedChannel device) {
		PLUGGED.add(device);
		MANAGERS.forEach(manager -> manager.fireAttach(device.newManagerChannel()));
		OPEN.stream().filter(phidget -> phidget.getDevice() == null && phidget.matches(device)).findFirst()
				.ifPresent(device::attach);
		return device;
	}

	/**
	 * Unplugs all device channels (e.g. between tests).
	 */
	public static void unplugAll() {
		PLUGGED.forEach(SimulatedChannel::unplug);
	}

	/**
	 * Unplugs this device channel: the attached channel object detaches and the open Managers are told.
	 */
	public void unplug() {
		_plugged = false;
		PLUGGED.remove(this);
		_attached.forEach(this::detach);
		MANAGERS.forEach(manager -> manager.fireDetach(newManagerChannel()));
	}

	/**
	 * Feeds a reading, reported at once to the attached channel object.
	 *
	 * @param value the reading in the unit of the channel's current sensor type, NaN for out of range
	 */
	public void setValue(final double value) {
		if (Double.isNaN(value)) {
			_value = null;
			_attached.forEach(phidget -> phidget.fireError(ErrorEventCode.OUT_OF_RANGE));
		} else {
			_value = value;
			_attached.forEach(phidget -> phidget.report(value));
		}
	}

	/**
	 * Plugs in a default device channel of the class at the address, fed by the clock.
	 */
	private static void plugDefault(final ChannelClass channelClass, final int hubPort, final int channel,
			final boolean hubPortDevice) {
		final SimulatedChannel device;
		switch (channelClass) {
		case TEMPERATURE_SENSOR:
			device = new SimulatedChannel(DeviceID.PN_1048, DeviceClass.TEMPERATURE_SENSOR, channelClass,
					ChannelSubclass.NONE, hubPort, channel, hubPortDevice);
			break;
		case VOLTAGE_INPUT:
			device = new SimulatedChannel(DeviceID.PN_VOLTAGE_INPUT_PORT, DeviceClass.VINT, channelClass,
					ChannelSubclass.VOLTAGE_INPUT_SENSOR_PORT, hubPort, channel, hubPortDevice);
			break;
		default:
			device = new SimulatedChannel(DeviceID.PN_1018, DeviceClass.INTERFACE_KIT, channelClass,
					ChannelSubclass.VOLTAGE_RATIO_INPUT_SENSOR_PORT, hubPort, channel, hubPortDevice);
			break;
		}
		device._default = true;
		device.setValue(device.reading());
		plug(device);
	}

	private static boolean noneByHand() {
		return PLUGGED.stream().allMatch(device -> device._default);
	}

	/**
	 * @return the reading of a default device at this time: a thermocouple follows a 12 minute roast (charged at
	 *         about 200 °C, turning near 90 °C after 1.5 minutes, near 210 °C at the end) over and over, the board
	 *         temperature sensor of a thermocouple board (channel 4) stays near room temperature, a voltage input
	 *         (sensor port of a 4-20 mA sensor) swings from 4 to 20 and a voltage ratio input from 0.1 to 0.9
	 */
	private double reading() {
		final double seconds = (System.nanoTime() - _pluggedAt) / 1e9;
		switch (_channelClass) {
		case TEMPERATURE_SENSOR:
			if (_deviceID == DeviceID.PN_1048 && _channel == 4) {
				return 24 + Math.sin(seconds / 60);
			}
			final double roast = seconds % 720;
			return 230 - 210 * Math.exp(-roast / 330) + 180 * Math.exp(-roast / 40) + 10 * _channel;
		case VOLTAGE_INPUT:
			return 12 + 8 * Math.sin(seconds / 30);
		default:
			return 0.5 + 0.4 * Math.sin(seconds / 30);
		}
	}

	static void opened(final Phidget phidget) throws PhidgetException {
		OPEN.add(phidget);
		final SimulatedChannel device = phidget.getDevice() != null ? phidget.getDevice()
				: PLUGGED.stream().filter(plugged -> plugged._attached.isEmpty() && phidget.matches(plugged))
						.findFirst().orElse(null);
		if (device != null && device._plugged && !device._attached.contains(phidget)) {
			device.attach(phidget);
		} else if (device == null && noneByHand() && !phidget.getIsRemote()) {
			plugDefault(phidget.getChannelClass(), Math.max(0, phidget.getHubPort()),
					Math.max(0, phidget.getChannel()), phidget.getIsHubPortDevice());
		}
	}

	static void closed(final Phidget phidget) {
		OPEN.remove(phidget);
		final SimulatedChannel device = phidget.getDevice();
		if (device != null && device._attached.contains(phidget)) {
			device.detach(phidget);
		}
	}

	static void managerOpened(final Manager manager) {
		if (PLUGGED.isEmpty()) {
			for (int channel = 0; channel <= 4; channel++) {
				plugDefault(ChannelClass.TEMPERATURE_SENSOR, 0, channel, false);
			}
		}
		MANAGERS.add(manager);
		PLUGGED.forEach(device -> manager.fireAttach(device.newManagerChannel()));
	}

	static void managerClosed(final Manager manager) {
		MANAGERS.remove(manager);
	}

	private void attach(final Phidget phidget) {
		phidget.setDevice(this);
		_attached.add(phidget);
		phidget.fireAttach();
		final Double value = _value;
		if (value != null) {
			phidget.report(value);
		}
	}

	private void detach(final Phidget phidget) {
		_attached.remove(phidget);
		if (!phidget.isManagerChannel()) {
			phidget.setDevice(null);
		}
		phidget.fireDetach();
	}

	/**
	 * @return a channel object standing for this device channel, as the Manager hands it out
	 */
	private Phidget newManagerChannel() {
		try {
			final Phidget phidget;
			switch (_channelClass) {
			case TEMPERATURE_SENSOR:
				phidget = new TemperatureSensor();
				break;
			case VOLTAGE_INPUT:
				phidget = new VoltageInput();
				break;
			default:
				phidget = new VoltageRatioInput();
				break;
			}
			phidget.setManagerChannel(this);
			return phidget;
		} catch (final PhidgetException ex) {
			throw new IllegalStateException(ex);
		}
	}

	boolean isPlugged() {
		return _plugged;
	}

	DeviceID getDeviceID() {
		return _deviceID;
	}

	DeviceClass getDeviceClass() {
		return _deviceClass;
	}

	ChannelClass getChannelClass() {
		return _channelClass;
	}

	ChannelSubclass getChannelSubclass() {
		return _channelSubclass;
	}

	int getHubPort() {
		return _hubPort;
	}

	int getChannel() {
		return _channel;
	}

	boolean isHubPortDevice() {
		return _hubPortDevice;
	}

	int getSerialNumber() {
		return _serialNumber;
	}
}
