/*
 * Keeps a frozen copy of the source curve. The first whole-curve notification that finds the copy
 * empty and the source non-empty copies all source points. Later notifications leave the copy as
 * it is. clear() empties it, so the next whole-curve notification takes a new snapshot.
 */
package org.pelviria.roastingintelligence.model.impl;

import com.pelviria.util.model.Unit;

import java.util.Collections;
import java.util.Date;
import java.util.SortedMap;
import java.util.TreeMap;

import org.pelviria.roastingintelligence.listener.CurveModelListener;
import org.pelviria.roastingintelligence.model.CurveModel;

public class SnapshotCurveModel extends FacadeCurveModel implements CurveModelListener {

    private TreeMap<Long, Double> _values = new TreeMap<Long, Double>();

    public SnapshotCurveModel(CurveModel source) {
        super(source);

        _source.addListener(this);

        // If the source already has points at construction, the snapshot is taken here.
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
     * Single-point changes in the source never alter the snapshot.
     */
    @Override
    public void notifyCurveChanged(CurveModel source, long time) {
    }

    @Override
    public void notifyCurveChanged(CurveModel source) {
        // The isEmpty check on this map is what freezes the copy: once it holds values, any
        // further source change is ignored.
        if (_values.isEmpty() && !source.getValues().isEmpty()) {
            _values.putAll(source.getValues());
        }
    }

    /**
     * Fires no event, and the map stays empty until the next whole-curve notification arrives from
     * the source.
     */
    public void clear() {
        _values.clear();
    }
}
