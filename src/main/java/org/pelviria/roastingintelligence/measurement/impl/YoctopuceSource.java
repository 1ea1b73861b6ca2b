/*
 * Reads thermocouple temperatures through the Yoctopuce API for a set of configured channels.
 * configure copies the channels. open then registers device callbacks and the hub, starts a daemon
 * thread that refreshes the device list every five seconds, and builds the map from channel name
 * to sensor by walking every detected temperature function. getValue and getValues depend on that
 * map, so they return nothing useful until open has run and at least one mapped sensor is online.
 * close clears the thread field, which the polling loop checks to stop, and listeners are told
 * through fireStatusChanged on open, close, arrival and removal.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.yoctopuce.YoctoAPI.YAPI;
import com.yoctopuce.YoctoAPI.YAPI_Exception;
import com.yoctopuce.YoctoAPI.YModule;
import com.yoctopuce.YoctoAPI.YTemperature;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;

public class YoctopuceSource extends AbstractMeasurementSource implements Runnable, YAPI.DeviceRemovalCallback, YAPI.DeviceArrivalCallback {
    private static final Log _log = LogFactory.getLog(YoctopuceSource.class);
    /**
     * Keyed by channel name and filled only by open; one sensor may appear under more than one
     * name.
     */
    private final Map<String, YTemperature> sensors = new HashMap<>();
    /**
     * Keyed by channel index; the linked order keeps getValues output in configuration order.
     */
    private final Map<Integer, Channel> _channels = new LinkedHashMap<>();
    /**
     * Volatile so the polling thread sees close set it to null; run keeps looping only while this
     * field still holds that thread.
     */
    private volatile Thread deviceUpdateThread;

    public YoctopuceSource(MeasurementSourceFactory factory) {
        super(factory);
    }

    @Override
    public void configure(Collection<Channel> channels) {
        _channels.clear();

        for (Channel channel : channels) {
            _log.info("Configuring " + channel.toString());
            // Stores a clone, so later changes to the caller's Channel objects do not reach this
            // source; a duplicate index replaces the earlier channel.
            _channels.put(channel.getIndex(), channel.clone());
        }
    }

    @Override
    public void open() {
        try {
            YAPI.RegisterDeviceArrivalCallback(this);
            YAPI.RegisterDeviceRemovalCallback(this);
            YAPI.RegisterHub("localhost:4444");

            // Keeps a second call to open from starting another polling thread.
            if (deviceUpdateThread == null) {
                deviceUpdateThread = new Thread(this);
                deviceUpdateThread.setName("YoctopuceDeviceUpdater");
                deviceUpdateThread.setDaemon(true);
                deviceUpdateThread.start();
            }

            YTemperature sensor = YTemperature.FirstTemperature();

            while (sensor != null) {
                _log.info("Sensor detected: " + sensor
                        + (StringUtils.isNotBlank(sensor.getLogicalName()) ? "/" + sensor.getLogicalName() : ""));

                for (Channel channel : getChannels().values()) {
                    // Matches by position: channel index 0 pairs with function id temperature1,
                    // index 1 with temperature2.
                    if (sensor.getFunctionId().equals("temperature" + (channel.getIndex() + 1))) {
                        sensors.put(channel.getName(), sensor);
                        break;
                    }
                }

                // Runs after the position match, so a sensor whose logical name equals a channel
                // name overwrites any sensor mapped to that name by position.
                for (Channel channel : getChannels().values()) {
                    if (channel.getName().equals(sensor.getLogicalName())) {
                        sensors.put(channel.getName(), sensor);
                        break;
                    }
                }

                sensor = sensor.nextTemperature();
            }

            for (Channel channel : _channels.values()) {
                if (sensors.containsKey(channel.getName())) {
                    sensor = sensors.get(channel.getName());

                    // Sensor type is only set on online sensors. An unsupported probe type makes
                    // getYoctoSensorType throw, which jumps to the catch below, so
                    // fireStatusChanged is not reached.
                    if (sensor.isOnline()) {
                        sensor.setSensorType(YoctopuceSourceFactory.getYoctoSensorType(channel.getProbeType()));
                    }
                }
            }

            fireStatusChanged();
        } catch (Exception ex) {
            _log.error("Error detecting sensors", ex);
        }
    }

    @Override
    public boolean isReady() {
        // True as soon as any one mapped sensor is online; an empty map gives false.
        for (YTemperature sensor : sensors.values()) {
            if (sensor.isOnline()) {
                return true;
            }
        }

        return false;
    }

    protected Map<Integer, Channel> getChannels() {
        return _channels;
    }

    @Override
    public Double getValue(String channelName) {
        return getValues().get(channelName);
    }

    @Override
    public Map<String, Double> getValues() {
        // Before open, or with every sensor offline, callers get an immutable empty map.
        if (!isReady()) {
            return Collections.emptyMap();
        }

        try {
            // Lets the API process pending events before the current values are read.
            YAPI.HandleEvents();

            Map<String, Double> values = new LinkedHashMap<>();

            for (Channel channel : getChannels().values()) {
                // Inactive channels are left out and channels with no mapped sensor are only
                // logged, so the result can hold fewer entries than there are channels.
                if (!channel.isActive()) {
                    continue;
                }

                YTemperature sensor = sensors.get(channel.getName());

                if (sensor != null) {
                    values.put(channel.getName(), sensor.getCurrentValue());
                    continue;
                }

                _log.warn("Yoctopuce sensor not found for " + channel.getName());
            }

            return values;
        } catch (Exception ex) {
            _log.error("Error reading from Yoctopuce sensor", ex);
            return Collections.emptyMap();
        }
    }

    @Override
    public void close() throws IOException {
        // The loop stops after its current sleep; the registered callbacks and the sensor map stay
        // as they are.
        deviceUpdateThread = null;
        fireStatusChanged();
    }

    @Override
    public void run() {
        while (deviceUpdateThread == Thread.currentThread()) {
            try {
                YAPI.UpdateDeviceList();
            } catch (Exception ex) {
                _log.error("Error updating device list", ex);
            }

            try {
                // An interruption is only logged; the loop then checks the thread field again.
                Thread.sleep(5000);
            } catch (InterruptedException ex) {
                _log.error("Error updating device list", ex);
            }
        }
    }

    @Override
    public void yDeviceArrival(YModule module) {
        try {
            _log.info("Attached " + module.getFriendlyName());
        } catch (YAPI_Exception ex) {
            _log.error("Error on device arrival", ex);
        }

        fireStatusChanged();
    }

    @Override
    public void yDeviceRemoval(YModule module) {
        try {
            _log.info("Detached " + module.getFriendlyName());
        } catch (YAPI_Exception ex) {
            _log.error("Error on device removal", ex);
        }

        fireStatusChanged();
    }
}
