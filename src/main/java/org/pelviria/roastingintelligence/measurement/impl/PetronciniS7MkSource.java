/*
 * Reads six bytes of the S7 PLC's MK memory area, starting at an offset set in the constructor,
 * and decodes three 16-bit words as bean, exhaust and burner temperatures. The three temperature
 * offsets count from the start of that 6-byte buffer, not from the start of the area. Each must be
 * 0 to 4 so its two bytes fit. With offset 100 and bean offset 2, the bean value comes from MK
 * bytes 102 and 103.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import java.net.InetAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.sourceforge.snap7.moka7.S7;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;

public class PetronciniS7MkSource extends AbstractSiemensS7Source {

    private static final Log _log = LogFactory.getLog(PetronciniS7MkSource.class);

    private static final int SLOT = 1;

    /**
     * Start address in the MK area for the 6-byte read.
     */
    private final int _offset;
    private final int _beanTempOffset;
    private final int _exhaustTempOffset;
    private final int _burnerTempOffset;

    public PetronciniS7MkSource(MeasurementSourceFactory factory, InetAddress ipAddress, int offset, int beanTempOffset, int exhaustTempOffset, int burnerTempOffset) {
        super(factory, ipAddress, SLOT);
        this._offset = offset;
        this._beanTempOffset = beanTempOffset;
        this._exhaustTempOffset = exhaustTempOffset;
        this._burnerTempOffset = burnerTempOffset;
    }

    @Override
    public synchronized Map<String, Double> getValues() {

        if (!isReady()) {
            return Collections.emptyMap();
        }

        Map<String, Double> values = new HashMap<>();

        try {
            byte data[] = new byte[6];
            int errorCode;
            synchronized (this) {
                // The DB number argument is 0 because the read targets the MK area, not a data
                // block.
                errorCode = _client.ReadArea(S7.S7AreaMK, 0, _offset, data.length, data);
            }

            handleError(errorCode, data);

            // Words are passed on as raw counts with no scaling, so the PLC's own units reach the
            // caller.
            int beanTemperature = S7.GetWordAt(data, _beanTempOffset);
            values.put("beanTemperature", (double) beanTemperature);

            int exhaustTemperature = S7.GetWordAt(data, _exhaustTempOffset);
            values.put("exhaustTemperature", (double) exhaustTemperature);

            int burnerTemperature = S7.GetWordAt(data, _burnerTempOffset);
            values.put("burnerTemperature", (double) burnerTemperature);
        } catch (Exception ex) {
            // Failures are logged and the map filled so far is returned, possibly empty.
            _log.error("Error reading from PLC", ex);
        }

        return values;
    }
}
