/*
 * Polls Modbus RTU devices on a single serial connection for a version 5 machine. Each getValues
 * call reads bean and environmental temperatures from unit 1, then a drum temperature from unit 5
 * if that channel is configured, then airflow from unit 6 if configured. Raw registers count
 * tenths for temperatures and hundredths for airflow. If the drum device never answers, it is
 * dropped after a fixed number of failures until the next open or configure. If the connection
 * drops, the source closes itself, fires a status change and returns an empty map.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;
import com.ghgande.j2mod.modbus.io.ModbusSerialTransaction;
import com.ghgande.j2mod.modbus.msg.ModbusRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersResponse;
import com.ghgande.j2mod.modbus.net.SerialConnection;
import com.ghgande.j2mod.modbus.util.SerialParameters;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;

public class MillCityV5Source extends AbstractMeasurementSource {

    private static final Log _log = LogFactory.getLog(MillCityV5Source.class);

    // Modbus settings and device addresses
    private static final int MODBUS_RETRIES = 3;
    /**
     * Delay passed to each transaction through setTransDelayMS.
     */
    private static final int TRANS_DELAY = 50;
    private static final int BEAN_ENVIRONMENTAL_TEMP_SLAVE_ID = 1;
    private static final int BEAN_TEMP_REGISTER = 0;
    private static final int ENVIRONMENTAL_TEMP_REGISTER = 3;
    private static final int AIRFLOW_SLAVE_ID = 6;
    private static final int AIRFLOW_REGISTER = 0x2103;
    private static final int DRUM_TEMP_SLAVE_ID = 5;
    private static final int DRUM_TEMP_REGISTER_FOTEK = 0x101;
    private static final int DRUM_TEMP_REGISTER_DELTA = 0x4700;
    /**
     * Failed drum reads allowed before the drum read is switched off; failures only count while
     * the drum device has never answered.
     */
    private static final int CONNECTION_RETRIES = 5;

    private boolean _airflowConfigured = false;
    private boolean _drumTempConfigured = false;
    /**
     * The next three fields form the drum read state; open and configure reset them together so a
     * switched-off drum read is tried again.
     */
    private boolean _drumTempEnabled = true;
    private boolean _drumTempConnected = false;
    private int _drumTempRetries = CONNECTION_RETRIES;
    /**
     * The constructor replaces this value by version: VERSION5 uses the DELTA register, VERSION5B
     * the FOTEK one.
     */
    private int _drumTempRegister = DRUM_TEMP_REGISTER_FOTEK;
    private final SerialConnection _connection;
    private final Unit _temperatureUnit;

    public MillCityV5Source(MeasurementSourceFactory factory, SerialParameters parameters, MillCitySourceFactory.MillCityVersion version, Unit temperatureUnit) {
        super(factory);
        if (MillCitySourceFactory.MillCityVersion.VERSION5.equals(version)) {
            _drumTempRegister = DRUM_TEMP_REGISTER_DELTA;
        } else if (MillCitySourceFactory.MillCityVersion.VERSION5B.equals(version)) {
            _drumTempRegister = DRUM_TEMP_REGISTER_FOTEK;
        } else {
            // Any version other than VERSION5 or VERSION5B is rejected before a connection is
            // created.
            throw new IllegalArgumentException("Invalid machine version");
        }
        this._connection = new SerialConnection(parameters);
        this._connection.setTimeout(300);
        _temperatureUnit = temperatureUnit;
        if (_temperatureUnit == null) {
            // The unit is checked only after the connection object exists; a null unit still fails
            // construction.
            throw new IllegalArgumentException("Temperature unit required");
        }
    }

    @Override
    public void open() {
        try {
            this._drumTempEnabled = true;
            this._drumTempConnected = false;
            this._drumTempRetries = CONNECTION_RETRIES;
            _log.info("Open port " + this._connection.getDescriptivePortName());
            this._connection.open();
            // Listeners are notified only after a successful open.
            fireStatusChanged();
        } catch (Exception ex) {
            // A failed open is logged, not rethrown; the connection is closed, so isReady reports
            // false and getValues returns an empty map.
            _connection.close();
            _log.error("Error opening serial Modbus RTU connection", ex);
        }
    }

    @Override
    public boolean isReady() {
        return this._connection.isOpen();
    }

    @Override
    public synchronized void configure(Collection<Channel> channels) {
        // Each call starts from nothing, so a channel missing from the new collection stops its
        // read; drum state is reset only when a drum channel is present.
        _airflowConfigured = false;
        _drumTempConfigured = false;
        for (Channel channel : channels) {
            if ("airflow".equals(channel.getName())) {
                _airflowConfigured = true;
            } else if ("drumTemperature".equals(channel.getName())) {
                _drumTempConfigured = true;
                this._drumTempEnabled = true;
                this._drumTempConnected = false;
                this._drumTempRetries = CONNECTION_RETRIES;
            }
        }
    }

    @Override
    public Double getValue(String channelName) {
        // Polls every configured register to return one value; gives null when that channel was
        // not read.
        return getValues().get(channelName);
    }

    private Double getTemperatureValue(int v) {
        // Raw 2153 gives 215.3.
        return v / 10.0;
    }

    private Double getAirflowValue(int v) {
        // Raw 4550 gives 45.5.
        return v / 100.0;
    }

    @Override
    public synchronized Map<String, Double> getValues() {
        if (!isReady()) {
            return Collections.emptyMap();
        }

        // A single transaction carries every request in this poll, each with the same retry count
        // and delay.
        ModbusSerialTransaction transaction = new ModbusSerialTransaction(_connection);
        transaction.setRetries(MODBUS_RETRIES);
        transaction.setTransDelayMS(TRANS_DELAY);
        Map<String, Double> values = new LinkedHashMap<>();
        ModbusRequest request = null;
        ReadMultipleRegistersResponse response = null;

        try {
            // Reads four registers from 0, so index 0 is the bean and index 3 the environmental
            // temperature; the headless request fits serial RTU framing, which has no TCP header.
            request = new ReadMultipleRegistersRequest(BEAN_TEMP_REGISTER, 4); // read bean and env. temps
            request.setUnitID(BEAN_ENVIRONMENTAL_TEMP_SLAVE_ID);
            request.setHeadless();
            transaction.setRequest(request);
            transaction.execute();
            response = (ReadMultipleRegistersResponse) transaction.getResponse();
            // Raw 2000 becomes 200.0, which Unit.from takes as Celsius and expresses in the
            // configured unit.
            values.put("beanTemperature", _temperatureUnit.from(BigDecimal.valueOf(getTemperatureValue(response.getRegisterValue(0))), Unit.CELSIUS).doubleValue());
            values.put("environmentalTemperature", _temperatureUnit.from(BigDecimal.valueOf(getTemperatureValue(response.getRegisterValue(3))), Unit.CELSIUS).doubleValue());
        } catch (Exception ex) {
            _log.error("Error processing Modbus request", ex);
            // While the port is still open, a failed read just leaves these two channels out and
            // polling goes on.
            if (!this._connection.isOpen()) {
                IOUtils.closeQuietly(this);
                fireStatusChanged();
                return Collections.emptyMap();
            }
        }

        if (_drumTempConfigured && this._drumTempEnabled) { // drum temp is an 'optional' register, so ignore if not present
            try {
                request = new ReadMultipleRegistersRequest(_drumTempRegister, 1); // read drum temp
                request.setUnitID(DRUM_TEMP_SLAVE_ID);
                request.setHeadless();
                transaction.setRequest(request);
                transaction.execute();
                response = (ReadMultipleRegistersResponse) transaction.getResponse();
                // After one success the retry count stops dropping, so a drum sensor seen once is
                // never switched off by later failures.
                this._drumTempConnected = true;
                values.put("drumTemperature", _temperatureUnit.from(BigDecimal.valueOf(getTemperatureValue(response.getRegisterValue(0))), Unit.CELSIUS).doubleValue());
            } catch (Exception ex) {
                _log.error("Error processing Modbus request (optional drum temp)");
                if (!this._drumTempConnected) {
                    // Five failures in a row before any success switch the drum read off on the
                    // fifth, until open or configure resets it.
                    this._drumTempRetries--;
                    if (this._drumTempRetries <= 0) {
                        this._drumTempEnabled = false;
                        _log.info("Disabling optional drum temp");
                    }
                }
                // keep the other values unless the connection was lost
                if (!this._connection.isOpen()) {
                    IOUtils.closeQuietly(this);
                    fireStatusChanged();
                    return Collections.emptyMap();
                }
            }
        }

        if (!_airflowConfigured) {
            // Without airflow, the result holds whatever bean, environmental and drum values were
            // read.
            return values;
        }

        try {
            request = new ReadMultipleRegistersRequest(AIRFLOW_REGISTER, 1); // read airflow
            request.setUnitID(AIRFLOW_SLAVE_ID);
            request.setHeadless();
            transaction.setRequest(request);
            transaction.execute();
            response = (ReadMultipleRegistersResponse) transaction.getResponse();
            // Airflow is scaled but gets no unit conversion.
            values.put("airflow", getAirflowValue(response.getRegisterValue(0)));
        } catch (Exception ex) {
            _log.error("Error processing Modbus request", ex);
            if (!this._connection.isOpen()) {
                IOUtils.closeQuietly(this);
                fireStatusChanged();
                return Collections.emptyMap();
            }
        }
        return values;
    }

    @Override
    public void close() throws IOException {
        _log.info("Close port");
        // Only closes the port; open() can reopen it later and resets the drum state.
        this._connection.close();
    }
}
