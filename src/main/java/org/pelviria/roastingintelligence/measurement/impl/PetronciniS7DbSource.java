/*
 * Reads a single 38-byte block from data block 31 of a Siemens S7 PLC in slot 1 through the moka7
 * client. It decodes three floats and three 16-bit words into six channels. configure does
 * nothing, so all six are read on every poll. A read or decode failure is logged, and the map
 * filled so far is returned.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import java.net.InetAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.sourceforge.snap7.moka7.S7;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;

public class PetronciniS7DbSource extends AbstractSiemensS7Source {

    private static final Log _log = LogFactory.getLog(PetronciniS7DbSource.class);

    private static final int SLOT = 1;
    private static final int DB = 31;
    private static final int BEAN_TEMPERATURE_OFFSET = 0;
    private static final int BURNER_TEMPERATURE_OFFSET = 4;
    private static final int EXHAUST_TEMPERATURE_OFFSET = 8;
    private static final int GAS_OFFSET = 32;
    private static final int AIRFLOW_OFFSET = 34;
    private static final int DRUM_SPEED_OFFSET = 36;

    public PetronciniS7DbSource(MeasurementSourceFactory factory, InetAddress ipAddress) {
        super(factory, ipAddress, SLOT);
    }

    @Override
    public void configure(Collection<Channel> channels) {
    }

    @Override
    public synchronized Map<String, Double> getValues() {

        if (!isReady()) {
            return Collections.emptyMap();
        }

        Map<String, Double> values = new HashMap<>();

        try {

            // 38 bytes reach the end of the drum speed word at offset 36 (36 + 2); bytes 12 to 31
            // are read but not decoded.
            byte[] data = new byte[38];
            int errorCode;
            synchronized (this) {
                // Calls to the shared client are serialized on this object.
                errorCode = _client.ReadArea(S7.S7AreaDB, DB, 0, data.length, data);
            }

            // From here on, any exception is caught below, so callers get a partial or empty map
            // instead of an error.
            handleError(errorCode, data);

            // The temperatures are 4-byte floats at offsets 0, 4 and 8, stored without scaling or
            // unit conversion.
            float beanTemp = S7.GetFloatAt(data, BEAN_TEMPERATURE_OFFSET);
            values.put("beanTemperature", (double) beanTemp);

            float burnerTemp = S7.GetFloatAt(data, BURNER_TEMPERATURE_OFFSET);
            values.put("burnerTemperature", (double) burnerTemp);

            float exhaustTemp = S7.GetFloatAt(data, EXHAUST_TEMPERATURE_OFFSET);
            values.put("exhaustTemperature", (double) exhaustTemp);

            // Gas, airflow and drum speed are 2-byte words at 32, 34 and 36, passed on as raw
            // counts.
            int gas = S7.GetWordAt(data, GAS_OFFSET);
            values.put("gas", (double) gas);

            int airflow = S7.GetWordAt(data, AIRFLOW_OFFSET);
            values.put("airflow", (double) airflow);

            int drumSpeed = S7.GetWordAt(data, DRUM_SPEED_OFFSET);
            values.put("drumSpeed", (double) drumSpeed);

        } catch (Exception ex) {
            _log.error("Error reading from PLC DB " + DB, ex);
        }

        return values;
    }
}
