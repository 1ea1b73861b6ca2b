/*
 * Mirrors the source curve and adds up to two extra points, at an optional start time and end
 * time. Each extra point takes the value of the source key that lowerKey finds below it. A real
 * source point at the same time always wins over the extra point. A whole-curve change copies the
 * source again and re-adds both points. A single-time change updates that time and re-evaluates
 * any marker lying after it.
 */
package org.pelviria.roastingintelligence.model.impl;

import com.pelviria.util.model.Unit;

import java.util.Collections;
import java.util.Date;
import java.util.SortedMap;
import java.util.TreeMap;

import org.pelviria.roastingintelligence.listener.CurveModelListener;
import org.pelviria.roastingintelligence.model.CurveModel;

public class StartEndPointCurveModel extends FacadeCurveModel implements CurveModelListener {

    private Long _startTime;
    private Long _endTime;
    private TreeMap<Long, Double> _values = new TreeMap<Long, Double>();

    public StartEndPointCurveModel(CurveModel source) {
        super(source);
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

    public Long getStartTime() {
        return _startTime;
    }

    public void setStartTime(Long startTime) {
        Long previousStartTime = _startTime;
        // Converts an absolute time in milliseconds to an offset from the zero point; for example,
        // zero point + 90000 is stored as 90000, which is also what getStartTime returns.
        _startTime = startTime != null ? startTime - getZeroPoint().getTime() : null;
        resetTime(previousStartTime, _startTime);
    }

    public Long getEndTime() {
        return _endTime;
    }

    public void setEndTime(Long endTime) {
        Long previousEndTime = _endTime;
        _endTime = endTime != null ? endTime - getZeroPoint().getTime() : null;
        resetTime(previousEndTime, _endTime);
    }

    void resetTime(Long previousTime, Long time) {
        // The old marker is removed only if it moved and no real source point sits at that time,
        // so a genuine sample is never deleted.
        if (previousTime != null && !previousTime.equals(time) && !_source.getValues().containsKey(previousTime)) {
            _values.remove(previousTime);
            fireCurveChanged(previousTime);
        }

        // A new marker is placed only when nothing is stored at that time yet.
        if (time != null && !_values.containsKey(time)) {
            updatePoint(time, _source);
        }
    }

    void updatePoint(Long pointTime, CurveModel source) {
        if (pointTime == null)
            return;

        if (_source.getValues().containsKey(pointTime)) {
            // Roast must take original value
            return;
        }

        final Long lowerKey = lowerKey(source.getValues(), pointTime);
        // With no earlier source point there is no value to copy, so any marker already stored
        // here is cleared instead.
        if (lowerKey == null) {
            // Just clear the point, if it exists
            if (_values.containsKey(pointTime) && !_source.getValues().containsKey(pointTime)) {
                _values.remove(pointTime);
                fireCurveChanged(pointTime);
            }
            return;
        }

        Double lowerValue = source.getValues().get(lowerKey);

        Double oldValue = _values.put(pointTime, lowerValue);

        // Fires only on a changed value; this relies on source values being non-null, because
        // equals is called on lowerValue.
        if (!lowerValue.equals(oldValue)) {
            fireCurveChanged(pointTime);
        }
    }

    @Override
    public void notifyCurveChanged(CurveModel source, long time) {
        final Double sourceValue = source.getValues().get(time);

        if (sourceValue != null) {
            _values.put(time, sourceValue);
        } else {
            _values.remove(time);
        }

        // Fires for the changed time even when the stored value did not change.
        fireCurveChanged(time);

        // Markers copy an earlier value, so only a marker later than the changed time can be
        // affected. For example, a change at 295000 re-evaluates an end marker at 300000.
        if (_startTime != null && time < _startTime) {
            updatePoint(_startTime, source);
        }

        if (_endTime != null && time < _endTime) {
            updatePoint(_endTime, source);
        }
    }

    @Override
    public void notifyCurveChanged(CurveModel source) {
        // Replacing the map drops both markers, and the updatePoint calls below put them back.
        _values = new TreeMap<Long, Double>(source.getValues());

        if (_startTime != null) {
            updatePoint(_startTime, source);
        }

        if (_endTime != null) {
            updatePoint(_endTime, source);
        }

        fireCurveChanged();
    }
}
