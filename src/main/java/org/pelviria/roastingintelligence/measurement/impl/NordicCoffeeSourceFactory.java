/*
 * Creates one network source for this roaster at the factory's resolved address and a fixed port,
 * and reports its two temperature channels in Celsius.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.util.Collection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.model.Channel;

public class NordicCoffeeSourceFactory extends NetworkSourceFactory {

    private static final Log _log = LogFactory.getLog(NordicCoffeeSourceFactory.class);

    private static final int MODBUS_PORT = 8888;

    @Override
    protected String getDefaultIpAddress() {
        return "192.168.97.7";
    }

    @Override
    public Unit getUnit(String measureName) {
        // Bean and exhaust temperatures are always Celsius; every other name has no unit.
        if ("beanTemperature".equals(measureName) || "exhaustTemperature".equals(measureName)) {
            return Unit.CELSIUS;
        }
        return null;
    }

    @Override
    public MeasurementSource[] getMeasurementSources(Collection<Channel> channels) throws IOException {
        try {
            return new MeasurementSource[]{new NordicCoffeeSource(this, _inetAddress, MODBUS_PORT)};
        } catch (Exception ex) {
            // Any construction failure is reported as an IOException that names the source class.
            throw new IOException("Error initializing measurement source " + NordicCoffeeSource.class.getSimpleName());
        }
    }
}
