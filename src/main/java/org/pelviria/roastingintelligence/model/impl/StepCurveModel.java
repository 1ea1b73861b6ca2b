/*
 * Thins a source curve to the points where its value changes. In a run of equal values, only the
 * first and last points are kept, and middle points are dropped as later points arrive in
 * increasing time. A whole-curve change rebuilds from every source key in ascending order. A
 * single-time change either processes that point or removes it when the source no longer has it.
 */
package org.pelviria.roastingintelligence.model.impl;

import com.pelviria.util.model.Unit;

import java.util.Collections;
import java.util.Date;
import java.util.SortedMap;
import java.util.TreeMap;

import org.pelviria.roastingintelligence.listener.CurveModelListener;
import org.pelviria.roastingintelligence.model.CurveModel;

public class StepCurveModel extends FacadeCurveModel implements CurveModelListener {

    private final CurveModel _source;

    private final TreeMap<Long, Double> _values = new TreeMap<Long, Double>();

    public StepCurveModel(CurveModel source) {
        super(source);
        _source = source;
        _source.addListener(this);
        notifyCurveChanged(_source);
    }

    @Override
    public CurveModel getRootModel() {
        return _source.getRootModel();
    }

    @Override
    public String getName() {
        return _source.getName();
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

    /**
     * Adds the point at time, then drops the previous last point if it sits between two equal
     * neighbours. Example: stored 10→5 and 11→5, new 12→5 removes 11, leaving 10 and 12. Pruning
     * happens only when time is beyond the current last key, so out-of-order points are added
     * without thinning.
     */
    private void processIntermediateValues(CurveModel source, long time, TreeMap<Long, Double> values) {

        Long lastKey = values.isEmpty() ? null : values.lastKey();
        Long secondLastKey = null;
        if (lastKey != null) {
            final SortedMap<Long, Double> headMap = values.headMap(lastKey);
            if (!headMap.isEmpty()) {
                secondLastKey = headMap.lastKey();
            }
        }

        final Double value = source.getValue(time);
        values.put(time, value);
        if (lastKey != null && secondLastKey != null && time > lastKey) {
            Double lastValue = values.get(lastKey);
            if (lastValue.equals(values.get(secondLastKey)) && value.equals(lastValue)) {
                // Announces the removed middle point before the caller announces the newly added
                // one.
                if (values.remove(lastKey) != null) {
                    fireCurveChanged(lastKey);
                }
            }
        }
    }

    @Override
    public void notifyCurveChanged(CurveModel source, long time) {
        if (source.getValues().containsKey(time)) {
            processIntermediateValues(source, time, _values);
            // Fires for the added time even if the same value was already stored there.
            fireCurveChanged(time);
        } else {
            if (_values.remove(time) != null) {
                fireCurveChanged(time);
            }
        }
    }

    @Override
    public synchronized void notifyCurveChanged(CurveModel source) {
        _values.clear();

        // Keys arrive in ascending order, so each point is appended after the last one and the
        // equal-run pruning applies across the whole rebuild.
        for (long time : source.getValues().keySet()) {
            processIntermediateValues(source, time, _values);
        }

        fireCurveChanged();
    }
}
