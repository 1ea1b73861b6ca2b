/*
 * Holds one between-batch recording: a curve per channel, the latest value per control state and
 * the comments kept by AbstractCommentable. The constructor builds a layered curve for each
 * channel: a base curve, an optional unit and offset converter, then linear interpolation for
 * slowly sampled temperature channels or step curves for non-temperature and control channels. put
 * writes into each curve's root and advances _time, which together with _startDate gives
 * getDuration. The stopped flag makes put and putState ignore input; reset clears all data and
 * restarts the recording.
 */
package org.pelviria.roastingintelligence;

import com.pelviria.roastingintelligence.Preferences;
import com.pelviria.util.model.Unit;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.ControlState;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.MeasurementModel;
import org.pelviria.roastingintelligence.model.impl.AbstractCommentable;
import org.pelviria.roastingintelligence.model.impl.ConverterCurveModel;
import org.pelviria.roastingintelligence.model.impl.LinearInterpolationCurveModel;
import org.pelviria.roastingintelligence.model.impl.StandardCurveModel;
import org.pelviria.roastingintelligence.model.impl.StartEndPointCurveModel;
import org.pelviria.roastingintelligence.model.impl.StepCurveModel;
import org.pelviria.roastingintelligence.util.MathUtil;
import org.pelviria.roastingintelligence.util.Measures;
import org.pelviria.roastingintelligence.util.NanoTime;

public class BetweenBatchModel extends AbstractCommentable implements MeasurementModel {

    private volatile Date    _startDate;
    /**
     * Largest sample timestamp seen by put; it starts at 0, so getDuration is negative until a
     * sample arrives.
     */
    private volatile long    _time;
    private volatile long    _offset;
    private volatile boolean _stopped = false;

    /**
     * Linked maps keep channels, curves and states in the order the constructor received them, and
     * getChannels returns them in that order.
     */
    private final Map<String, Channel>      _channels      = new LinkedHashMap<String, Channel>();
    private final Map<String, CurveModel>   _curves        = new LinkedHashMap<String, CurveModel>();
    private final Map<ControlState, Boolean> _controlStates = new LinkedHashMap<ControlState, Boolean>();

    public BetweenBatchModel(Preferences preferences, Date startDate, Collection<Channel> channels, Collection<ControlState> states) {
        _startDate = startDate;

        // Create curves
        for (Channel channel : channels) {
            _channels.put(channel.getName(), channel);

            MeasurementSourceFactory sourceFactory = RoastingIntelligenceApp.retrieveSingleton(channel.getSourceFactory());
            Unit unit = sourceFactory.getUnit(channel.getName());
            Unit displayUnit = preferences.getUnit(unit);

            String betweenBatchName = Measures.curveNameForBetweenBatch(channel.getName());
            CurveModel model = new StandardCurveModel(betweenBatchName, new Date(0), unit);
            // The converter layer is added only when the display unit differs or the channel has a
            // non-zero offset.
            if (!unit.equals(displayUnit) || channel.getOffset() != 0) {
                model = new ConverterCurveModel(model, displayUnit, channel.getOffset());
            }

            // Example: a Celsius-compatible, non-control channel sampled every 2000 ms gets
            // LinearInterpolationCurveModel over StartEndPointCurveModel; at 1000 ms it keeps the
            // inner model; any other channel gets StepCurveModel. Only the interpolated curves
            // carry the StartEndPointCurveModel layer that setStartDate, reset and the manager
            // look for.
            if (Unit.CELSIUS.isCompatible(model.getUnit()) && !channel.isControlChannel()) {
                if (sourceFactory.getSamplingInterval() > 1000) {
                    model = new LinearInterpolationCurveModel(new StartEndPointCurveModel(model));
                }
            } else {
                model = new StepCurveModel(model);
            }
            _curves.put(channel.getName(), model);
        }

        // Configure states
        for (ControlState controlState : states) {
            // A null value means no value has been received for that state yet.
            _controlStates.put(controlState, null);
        }
    }

    @Override
    public Date getStartDate() {
        return _startDate;
    }
    
    /**
     * Every StartEndPointCurveModel layer is moved to the new start, and its root curve fires a
     * change so charts redraw.
     */
    public void setStartDate(Date startDate) {
        _startDate = startDate;
        
        _curves.values().stream().map(model -> model.getModel(StartEndPointCurveModel.class)).filter(Objects::nonNull).forEach(model -> {
            model.setStartTime(startDate.getTime());
            model.getRootModel().fireCurveChanged();
        });
    }

    @Override
    public Long getDuration() {
        // Example: start 1000000 and latest sample 1030000 give 30000 ms.
        return _time - _startDate.getTime();
    }

    public long getOffset() {
        return _offset;
    }
    
    public void setOffset(long offset) {
        _offset = offset;
    }
    
    @Override
    public Collection<Channel> getChannels() {
        return Collections.unmodifiableCollection(_channels.values());
    }

    @Override
    public Channel getChannel(String channelName) {
        return _channels.get(channelName);
    }
    
    @Override
    protected CurveModel getPrimaryCurve() {
        return _curves.get("beanTemperature");
    }

    @Override
    public CurveModel getCurveModel(Channel channel) {
        return _curves.get(channel.getName());
    }

    @Override
    public CurveModel getRorModel(Channel channel) {
        return null;
    }

    @Override
    public void put(Channel channel, Date date, Double value) {
        if (isStopped()) {
            return;
        }
        CurveModel model = _curves.get(channel.getName());
        if (model != null) {
            if (date.getTime() > _time) {
                _time = date.getTime();
            }
            model.getRootModel().getValues().put(date.getTime(), value);
            model.getRootModel().fireCurveChanged(date.getTime());
        }
    }

    @Override
    public Collection<ControlState> getControlStates() {
        return Collections.unmodifiableCollection(_controlStates.keySet());
    }
    
    @Override
    public void putState(ControlState controlState, Boolean value) {
        if (isStopped()) {
            return;
        }
        _controlStates.put(controlState, value);
    }
    
    @Override
    public Boolean getState(ControlState controlState) {
        return _controlStates.get(controlState);
    }

    /**
     * Restarts at the next whole second and empties comments, curve values and state values,
     * sending change and removal events so charts follow.
     */
    public void reset() {
        _stopped = false;
        _startDate = new Date(MathUtil.floorLong(NanoTime.currentTimeMillis() + 1000, 1000)); // Round to next second

        // Clear comments
        while (!_comments.isEmpty()) {
            // Removes through removeComment so each listener receives commentRemoved; it re-reads
            // firstEntry each pass because every removal changes _comments.
            removeComment(_comments.firstEntry().getValue());
        }

        // Clear curves
        for (CurveModel model : _curves.values()) {
            model.getRootModel().getValues().clear();
            model.getRootModel().fireCurveChanged();
            // Clearing the start time removes the start point set by setStartDate or the manager.
            Optional.ofNullable(model.getModel(StartEndPointCurveModel.class)).ifPresent(startEndPointCurveModel -> startEndPointCurveModel.setStartTime(null));
        }

        // Clear states
        _controlStates.keySet().forEach(controlState -> _controlStates.put(controlState, null));
    }

    public boolean isStopped() {
        return _stopped;
    }
    
    public void setStopped(boolean stopped) {
        _stopped = stopped;
    }

}
