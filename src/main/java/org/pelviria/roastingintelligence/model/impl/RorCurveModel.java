/*
 * Derives a rate-of-rise curve from a source curve and keeps the results in its own time-keyed
 * sorted map. It registers as a listener on the source and computes the whole curve once at
 * construction. After a whole-curve change it recomputes every value with the polynomial-fit
 * calculator. After a single-time change it recomputes only the one-second steps that a point at
 * that time can affect. Root model, zero point and unit come straight from the source.
 */
package org.pelviria.roastingintelligence.model.impl;

import com.pelviria.util.RorPolyFitCalculator;
import com.pelviria.util.model.Unit;

import java.util.Collections;
import java.util.Date;
import java.util.SortedMap;
import java.util.TreeMap;

import org.pelviria.roastingintelligence.listener.CurveModelListener;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.util.Smoothing;

public class RorCurveModel extends FacadeCurveModel implements CurveModelListener {

    private final RorPolyFitCalculator _rorCalculator;
    private final CurveModel _source;

    private final TreeMap<Long, Double> _values = new TreeMap<Long, Double>();

    private final Smoothing _smoothing;

    public RorCurveModel(CurveModel source, Smoothing smoothing) {
        super(source);

        _source = source;
        _smoothing = smoothing;
        // The window length set here also bounds how far the per-time update loop in
        // notifyCurveChanged(source, time) reaches forward.
        _rorCalculator = new RorPolyFitCalculator(smoothing.getWindowLength());

        _source.addListener(this);

        // Fills the values from whatever the source already holds, so the curve is complete before
        // any later notification arrives.
        notifyCurveChanged(_source);
    }

    @Override
    public CurveModel getRootModel() {
        return _source.getRootModel();
    }

    @Override
    public String getName() {
        return _source.getName() + "RoR";
    }

    @Override
    public Date getZeroPoint() {
        return _source.getZeroPoint();
    }

    @Override
    public Unit getUnit() {
        return _source.getUnit();
    }

    @Override
    public Double getValue(long time) {
        return _values.get(time);
    }

    @Override
    public SortedMap<Long, Double> getValues() {
        return Collections.unmodifiableSortedMap(_values);
    }

    @Override
    public void notifyCurveChanged(CurveModel source, long time) {
        // Steps t in 1000 ms increments from time up to time + (window - 1) * 1000, and stops
        // early once t passes the source's last key or the source is empty. For example, with
        // window 5 and time 10000, t takes at most the values 10000, 11000, 12000, 13000 and
        // 14000.
        for (long t = time; t <= time + (_rorCalculator.getWindowLength() - 1) * 1000L && !source.getValues().isEmpty() && source.getValues().lastKey() >= t; t += 1000) {
            Double riseRate = _rorCalculator.calcRorAtTime(source.getValues(), t, _smoothing.getInterval(), _smoothing.getOffset());
            if (riseRate != null) {
                // A change event fires only when the value is new or differs from the stored one,
                // so recomputing an unchanged value stays silent.
                Double oldValue = _values.put(t, riseRate);
                if (!riseRate.equals(oldValue)) {
                    fireCurveChanged(t);
                }
            } else {
                // A null result drops any stale value at t, and an event fires only if something
                // was actually removed.
                if (_values.remove(t) != null) {
                    fireCurveChanged(t);
                }
            }
        }
    }

    @Override
    public void notifyCurveChanged(CurveModel source) {

        // Clearing first keeps no point that the calculator no longer returns; an empty source
        // leaves an empty curve that is still announced.
        _values.clear();
        if (!source.getValues().isEmpty()) {
            _values.putAll(_rorCalculator.calcRor(source.getValues(), _smoothing.getInterval(), _smoothing.getOffset()));
        }

        fireCurveChanged();

    }

}
