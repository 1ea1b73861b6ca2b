/*
 * Holds the live state of one roast. For each configured channel it builds a chain of curve-model
 * wrappers (unit conversion, relative time, and interpolation or steps) over a root store, and put
 * writes measurements into those roots. Start, end and their offsets define an effective window.
 * Changing them pushes new bounds into any StartEndPointCurveModel in the chains, and duration,
 * development time and cropped comments are all measured against that window. Comments for three
 * crack and colour events keep an event-time table current. Rate-of-rise chains are built lazily
 * and cached per channel, and buildCurve rebuilds a chain on a copy of the values to extract a
 * cropped curve.
 */
package org.pelviria.roastingintelligence;

import com.pelviria.roastingintelligence.Data;
import com.pelviria.roastingintelligence.Preferences;
import com.pelviria.util.model.Unit;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.SortedMap;

import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.Commentable;
import org.pelviria.roastingintelligence.model.ControlState;
import org.pelviria.roastingintelligence.model.Curve;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.LotTransaction;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.MeasurementModel;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.model.impl.AbstractCommentable;
import org.pelviria.roastingintelligence.model.impl.AbstractCurveModel;
import org.pelviria.roastingintelligence.model.impl.ConverterCurveModel;
import org.pelviria.roastingintelligence.model.impl.HeadCurveModel;
import org.pelviria.roastingintelligence.model.impl.LinearInterpolationCurveModel;
import org.pelviria.roastingintelligence.model.impl.MovingAverageCurveModel;
import org.pelviria.roastingintelligence.model.impl.RelativeCurveModel;
import org.pelviria.roastingintelligence.model.impl.RemoveDuplicatesCurveModel;
import org.pelviria.roastingintelligence.model.impl.RorCurveModel;
import org.pelviria.roastingintelligence.model.impl.ScalingCurveModel;
import org.pelviria.roastingintelligence.model.impl.StandardCurveModel;
import org.pelviria.roastingintelligence.model.impl.StartEndPointCurveModel;
import org.pelviria.roastingintelligence.model.impl.StepCurveModel;
import org.pelviria.roastingintelligence.util.DateUtil;
import org.pelviria.roastingintelligence.util.MathUtil;

/**
 * The data model of a loaded roasting process.
 */
public class RoastingModel extends AbstractCommentable implements MeasurementModel, Commentable {

    private final Preferences _preferences;
    private final Data _data;
    private final Roast _roast;
    /**
     * Keyed by channel name in the order the constructor received the channels, so getChannels
     * iterates in that order.
     */
    private final Map<String, Channel> _channels;
    /**
     * Outermost wrapper of each channel's curve chain, keyed by channel name; getRootModel on it
     * reaches the store that put writes into.
     */
    private final Map<String, CurveModel> _curves;
    /**
     * Cache for getRorModel. Once a channel's chain is built it is reused, so later changes to the
     * smoothing or scaling preferences do not reach it.
     */
    private final Map<String, CurveModel> _riseRateModels = new HashMap<>();
    /**
     * Filter curve models temporarily used for where the measurement source factory provides a means of improving the
     * usability of a channel.
     */
    private final Map<String, CurveModel> _filteredModels = new HashMap<>();
    /**
     * Insertion-ordered, so createTransactions emits transactions in the order lots were first
     * added.
     */
    private final Map<Lot, Measure> _selectedLots;
    /**
     * Keys are the states given to the constructor, each mapped to null until putState records a
     * value.
     */
    private final Map<ControlState, Boolean> _controlStates;

    /**
     * Creates a model for a roasting process that is not started yet.
     *
     * @param preferences
     *            the preferences.
     * @param data
     *            the data.
     * @param channels
     *            the channels.
     * @param controlStates
     *            the control states.
     */
    public RoastingModel(Preferences preferences, Data data, Collection<Channel> channels,
                         Collection<ControlState> controlStates) {
        _preferences = preferences;
        _data = data;
        _roast = new Roast();
        _channels = new LinkedHashMap<>();
        _curves = new HashMap<>();
        _initialDate = DateUtil.newDateTruncated(3L);
        // _time starts at the initial date so getDuration has a value before any measurement
        // arrives; put later overwrites it.
        _time = _initialDate.getTime();
        for (Channel channel : channels) {
            final MeasurementSourceFactory factory = RoastingIntelligenceApp.retrieveSingleton(
                    channel.getSourceFactory());
            final Unit unit = factory.getUnit(channel.getName());
            final Unit displayUnit = _preferences.getUnit(unit);
            _channels.put(channel.getName(), channel);
            // Root store that put writes into; each wrapper added below reads through the one
            // inside it.
            CurveModel curveModel = new StandardCurveModel(channel.getName(), new Date(0), unit);
            // A converter is inserted only when it changes something: a display unit different
            // from the source unit, or a nonzero channel offset.
            if (!unit.equals(displayUnit) || channel.getOffset() != 0) {
                curveModel = new ConverterCurveModel(curveModel, displayUnit, channel.getOffset());
            }
            curveModel = new RelativeCurveModel(this, curveModel);
            // Temperature-compatible channels that are not control channels may get interpolation;
            // every other channel is wrapped in a StepCurveModel instead.
            if (Unit.CELSIUS.isCompatible(curveModel.getUnit()) && !channel.isControlChannel()) {
                // A filter model from the factory is kept only in _filteredModels, not in the main
                // chain; getRorModel may use it as its rate-of-rise source.
                Optional.ofNullable(factory.getFilterCurveModel(channel.getName(), curveModel)).ifPresent(model -> {
                    _filteredModels.put(channel.getName(),
                                        new LinearInterpolationCurveModel(new StartEndPointCurveModel(model)));
                });
                // Only sources whose sampling interval exceeds 1_000 get start/end bounding and
                // linear interpolation on the main chain; faster sources keep the relative model
                // as it is.
                if (factory.getSamplingInterval() > 1_000) {
                    curveModel = new LinearInterpolationCurveModel(new StartEndPointCurveModel(curveModel));
                }
            }
            else {
                curveModel = new StepCurveModel(curveModel);
            }

            _curves.put(channel.getName(), curveModel);
        }
        _selectedLots = new LinkedHashMap<>();
        _controlStates = new LinkedHashMap<>();
        for (ControlState controlState : controlStates) {
            // Null marks a state with no value recorded yet.
            _controlStates.put(controlState, null);
        }
    }

    public Preferences getPreferences() {
        return _preferences;
    }

    public Data getData() {
        return _data;
    }

    public Roast getRoast() {
        return _roast;
    }

    public Scheduled getScheduled() {
        return _scheduled;
    }

    public void setScheduled(Scheduled scheduled) {
        _scheduled = scheduled;
    }

    public Date getInitialDate() {
        return _initialDate;
    }

    @Override
    public Date getStartDate() {
        return _startDate;
    }

    public void setStartDate(Date startDate) {
        // The first assignment, made while no start date existed, does not push bounds into the
        // curve models; every later change does, through the effective start date.
        Date previousStartDate = _startDate;
        _startDate = startDate;
        if (previousStartDate != null) {
            updateStartTimeOfCurveModels();
        }
    }

    public void resetStartDate() {
        setStartDate(_initialDate);
    }

    public Date getTurningPoint() {
        return _turningPoint;
    }

    public void setTurningPoint(Date turningPoint) {
        _turningPoint = turningPoint;
    }

    public Date getEndDate() {
        return _endDate;
    }

    public void setEndDate(Date endDate) {
        _endDate = endDate;
        // Unlike setStartDate, every call pushes the new bound into the curve models, including a
        // null bound.
        updateEndTimeOfCurveModels();
    }

    public long getStartOffset() {
        return _startOffset;
    }

    public void setStartOffset(long startOffset) {
        _startOffset = startOffset;
        updateStartTimeOfCurveModels();
    }

    public long getEndOffset() {
        return _endOffset;
    }

    public void setEndOffset(long endOffset) {
        _endOffset = endOffset;
        updateEndTimeOfCurveModels();
    }

    public Date getEffectiveStartDate() {
        // Example: start 10_000 and offset 2_000 give an effective start of 12_000. Without a
        // start date, the construction-time date is used.
        if (_startDate != null && _startOffset != 0) {
            return new Date(_startDate.getTime() + _startOffset);
        }
        else if (_startDate != null) {
            return _startDate;
        }
        else {
            return _initialDate;
        }
    }

    public Date getEffectiveEndDate() {
        // Null while no end date is set; the offset applies only once an end date exists.
        if (_endDate != null && _endOffset != 0) {
            return new Date(_endDate.getTime() + _endOffset);
        }
        else {
            return _endDate;
        }
    }

    /**
     * Returns the current end date, which is the most recent time in any channel.
     *
     * @return the current end date.
     */
    public Date getCurrentEndDate() {
        // Starts at 0, so with no measurements in any curve the result is the effective start date
        // itself. Example: last keys of 95_000 and 120_000 give the effective start plus 120_000.
        Long maxKey = 0L;
        for (CurveModel curve: getCurves().values()) {
            if (!curve.getValues().isEmpty() && curve.getValues().lastKey().compareTo(maxKey) > 0) {
                maxKey = curve.getValues().lastKey();
            }
        }
        return new Date(getEffectiveStartDate().getTime() + maxKey);
    }

    public long getEffectiveTime(long time) {
        return time - _startOffset;
    }

    @Override
    public Long getDuration() {
        // Duration runs between the effective dates. While no end date exists, _time, the last
        // time stored by put, is used as the end.
        Date startDate = getEffectiveStartDate();
        if (startDate != null) {
            Date endDate = getEffectiveEndDate();
            if (endDate != null) {
                return endDate.getTime() - startDate.getTime();
            }
            else {
                return _time - startDate.getTime();
            }
        }
        else {
            return null;
        }
    }

    public Long calcDevelopmentTime(long duration, long startOffset) {
        // Example: duration 600_000, first crack at 480_000 and offset 30_000 give a first-crack
        // time of 450_000 and a development time of 150_000. The result is null if first crack is
        // unknown, the duration is not positive, or first crack is not before the end.
        final Long eventTime = _eventTimes.get("firstCrack");
        if (eventTime != null && duration > 0) {
            final long firstCrackTime = eventTime - startOffset;
            if (duration > firstCrackTime) {
                return duration - firstCrackTime;
            }
        }
        return null;
    }

    public Long getDevelopmentTime() {
        return calcDevelopmentTime(getDuration(), _startOffset);
    }

    public Measure calcDevelopmentTimeRatio(long duration, long developmentTime) {
        // Share of the duration spent in development, rounded half-even to one decimal: 150_000 of
        // 600_000 gives 25.0 percent.
        double ratio = 100.0 / duration * developmentTime;
        return new Measure(MathUtil.roundHalfToEven(ratio, 1), Unit.PERCENT);
    }

    public Measure getDevelopmentTimeRatio() {
        final Long developmentTime = getDevelopmentTime();
        if (developmentTime != null) {
            return calcDevelopmentTimeRatio(getDuration(), developmentTime);
        }
        else {
            return null;
        }
    }

    public Collection<RoastingComment> getCroppedComments() {
        // Comments are keyed by time. The exclusive upper bound is one past start offset plus
        // duration, so a comment exactly at the end is included.
        return _comments.subMap(getStartOffset(), getStartOffset() + getDuration() + 1).values();
    }

    public RoastingComment getComment(Long time) {
        return _comments.get(time);
    }

    @Override
    public RoastingComment addComment(RoastingComment comment) {
        // The event-time table is updated only after the base class has stored the comment, so the
        // scan in adjustEventTimes sees it.
        final RoastingComment replacedComment = super.addComment(comment);
        adjustEventTimes(comment);
        return replacedComment;
    }

    @Override
    public void removeComment(RoastingComment comment) {
        // Removal also triggers a rescan, so the event falls back to another comment with the same
        // event or is dropped from the table.
        super.removeComment(comment);
        adjustEventTimes(comment);
    }

    public Long getEventTime(String event) {
        final Long eventTime = _eventTimes.get(event);
        // Events later than the current duration read as null.
        return eventTime != null && eventTime <= getDuration() ? eventTime : null;
    }

    private void adjustEventTimes(RoastingComment changedComment) {
        // Only these three events are tracked; comments with any other event leave the table
        // unchanged.
        if ("firstCrack".equals(changedComment.getEvent()) ||
                "secondCrack".equals(changedComment.getEvent()) ||
                "colorChange".equals(changedComment.getEvent())) {
            // The first matching comment in iteration order wins. Because _comments is a sorted
            // map keyed by time, that is the earliest one.
            for (RoastingComment comment : _comments.values()) {
                if (changedComment.getEvent().equals(comment.getEvent())) {
                    _eventTimes.put(changedComment.getEvent(), comment.getTime());
                    return;
                }
            }
            _eventTimes.remove(changedComment.getEvent());
        }
    }

    public Map<String, ? extends CurveModel> getCurves() {
        return _curves;
    }

    @Override
    protected CurveModel getPrimaryCurve() {
        // Null when no channel named beanTemperature exists.
        return _curves.get("beanTemperature");
    }

    @Override
    public Collection<Channel> getChannels() {
        return _channels.values();
    }

    @Override
    public Channel getChannel(String channelName) {
        return _channels.get(channelName);
    }

    @Override
    public CurveModel getCurveModel(Channel channel) {
        return _curves.get(channel.getName());
    }

    @Override
    public CurveModel getRorModel(Channel channel) {
        if (!channel.isRorEnabled()) {
            return null;
        }
        // Built once per channel and cached; later calls return the same chain.
        if (_riseRateModels.containsKey(channel.getName())) {
            return _riseRateModels.get(channel.getName());
        }
        CurveModel curveModel = getCurveModel(channel);
        CurveModel filterModel = _filteredModels.get(channel.getName());
        // If the channel's filter model contains a RemoveDuplicatesCurveModel, the rise rate is
        // computed from the filter model wrapped in a HeadCurveModel. Its supplier yields one past
        // that stage's last step time, or null while there is none. Otherwise, including the case
        // of a filter model without that stage, the channel's own curve model is the source.
        CurveModel sourceModel = Optional.ofNullable(filterModel).map(model -> model.
                getModel(RemoveDuplicatesCurveModel.class)).<CurveModel> map(removeDuplicatesModel -> {
            return new HeadCurveModel(filterModel, () -> Optional.ofNullable(removeDuplicatesModel.getLastStepTime()).
                    map(lastStepTime -> lastStepTime + 1).orElse(null));
        }).orElse(curveModel);
        // The rise rate uses the smoothing preference, is then scaled by the rate-of-rise
        // preference, and is finally passed through a MovingAverageCurveModel with parameter 4.
        CurveModel rorModel = new RorCurveModel(sourceModel, _preferences.getRorSmoothing());
        rorModel = new ScalingCurveModel(rorModel, _preferences.getRor());
        rorModel = new MovingAverageCurveModel(rorModel, 4);
        _riseRateModels.put(channel.getName(), rorModel);
        return rorModel;
    }

    public Map<String, CurveModel> getFilteredModels() {
        return _filteredModels;
    }

    public Curve getCroppedCurve(Channel channel) {
        // Starts from the root store so the chain can be rebuilt on a copy. Requires an end date,
        // since the effective end date is dereferenced.
        CurveModel rootModel = getCurveModel(channel).getRootModel();
        long startTime = getEffectiveStartDate().getTime();
        long endTime = getEffectiveEndDate().getTime();
        return buildCurve(rootModel, channel, _preferences, startTime, endTime, startTime, endTime);
    }

    public static Curve buildCurve(CurveModel sourceRootModel, Channel channel, Preferences preferences,
                                   long expectedStartTime, long expectedEndTime, long firstKey, long lastKey) {
        // Works on a copy of the source values, so the padding and trimming below leave the source
        // root untouched.
        CurveModel curveModel = new StandardCurveModel(sourceRootModel.getName(), sourceRootModel.getUnit());
        curveModel.getValues().putAll(sourceRootModel.getValues());
        CurveModel rootModel = curveModel;
        final Unit displayUnit = preferences.getUnit(curveModel.getUnit());
        if (!curveModel.getUnit().equals(displayUnit) || channel.getOffset() != 0) {
            curveModel = new ConverterCurveModel(curveModel, displayUnit, channel.getOffset());
        }
        // Same choice as in the constructor, with three differences: the filter model replaces the
        // chain instead of being kept aside, no relative-time wrapper is added, and the start/end
        // bounds are set explicitly from the expected times.
        if (Unit.CELSIUS.isCompatible(curveModel.getUnit()) && !channel.isControlChannel()) {
            MeasurementSourceFactory factory = RoastingIntelligenceApp.retrieveSingleton(channel.getSourceFactory());
            CurveModel filterModel = factory.getFilterCurveModel(channel.getName(), curveModel);
            if (filterModel != null) {
                curveModel = filterModel;
            }
            if (filterModel != null || factory.getSamplingInterval() > 1_000) {
                final StartEndPointCurveModel startEndPointCurveModel = new StartEndPointCurveModel(curveModel);
                startEndPointCurveModel.setStartTime(expectedStartTime);
                startEndPointCurveModel.setEndTime(expectedEndTime);
                curveModel = new LinearInterpolationCurveModel(startEndPointCurveModel);
            }
        } else {
            curveModel = new StepCurveModel(curveModel);
        }
        // Notifies the wrappers of the copied values before they are read.
        rootModel.fireCurveChanged();
        SortedMap<Long, Double> values = curveModel.getValues();
        // If firstKey has no value, the root's value at the key AbstractCurveModel.lowerKey finds
        // below it is copied to firstKey and all earlier root entries are dropped. Nothing happens
        // when there is no such key or getValue returns null for it.
        if (!values.containsKey(firstKey)) {
            Optional.ofNullable(AbstractCurveModel.lowerKey(values, firstKey)).ifPresent(lowerKey -> {
                Optional.ofNullable(rootModel.getValue(lowerKey)).ifPresent(value -> {
                    rootModel.getValues().put(firstKey, value);
                    rootModel.getValues().headMap(firstKey).clear();
                    rootModel.fireCurveChanged();
                });
            });
        }
        // Same for lastKey: the value is put at lastKey and all root entries after it are removed.
        if (!values.containsKey(lastKey)) {
            Optional.ofNullable(AbstractCurveModel.lowerKey(values, lastKey)).ifPresent(lowerKey -> {
                Optional.ofNullable(rootModel.getValue(lowerKey)).ifPresent(value -> {
                    rootModel.getValues().put(lastKey, value);
                    rootModel.getValues().tailMap(lastKey + 1).clear();
                    rootModel.fireCurveChanged();
                });
            });
        }
        final Curve curve = new Curve(curveModel.getUnit());
        // tailMap(firstKey).headMap(lastKey + 1) keeps both ends: for firstKey 1_000 and lastKey
        // 5_000, keys 1_000 through 5_000 are copied.
        curve.putAll(curveModel.getValues().tailMap(firstKey).headMap(lastKey + 1));
        return curve;
    }

    @Override
    public void put(Channel channel, Date date, Double value) {
        final CurveModel curveModel = getCurveModel(channel).getRootModel();
        // Keys are relative to the root's zero point, so a second value at the same date replaces
        // the first.
        long time = date.getTime() - curveModel.getZeroPoint().getTime();
        curveModel.getValues().put(time, value);
        curveModel.fireCurveChanged(time);
        // Keeps the relative time of the latest put, which getDuration uses while no end date is
        // set.
        _time = time;
    }

    public Map<Lot, Measure> getSelectedLots() {
        // Read-only view; changes go through addSelectedLot.
        return Collections.unmodifiableMap(_selectedLots);
    }

    public void addSelectedLot(Lot lot, Measure weight) {
        if (lot == null) {
            throw new IllegalArgumentException("lot must not be null!");
        }
        if (weight == null) {
            throw new IllegalArgumentException("weight must not be null!");
        }
        // A lot already present keeps its position and gets the new weight.
        _selectedLots.put(lot, weight);
    }

    public Collection<LotTransaction> createTransactions() {
        // Set semantics drop transactions equal to one already added; order follows lot selection.
        final Set<LotTransaction> transactions = new LinkedHashSet<>();
        for (Map.Entry<Lot, Measure> entry : _selectedLots.entrySet()) {
            transactions.add(new LotTransaction(entry.getKey().getId(), entry.getValue()));
        }
        return transactions;
    }

    public Machine getMachine() {
        return _data.getMachines().get(_roast.getMachine());
    }

    @Override
    public Roast getCurrentReference() {
        return _data.getReferences().get(_roast.getProfile());
    }

    public Double getMaxStartWeight() {
        // Capacity converted to the preferred weight unit; null when the machine has no capacity.
        if (getMachine().getCapacity() != null) {
            return getMachine().getCapacity().toUnit(_preferences.getWeightUnit()).getAmount();
        }
        else {
            return null;
        }
    }

    @Override
    public Collection<ControlState> getControlStates() {
        // Only the key set is exposed, read-only; values are read through getState.
        return Collections.unmodifiableCollection(_controlStates.keySet());
    }

    @Override
    public void putState(ControlState controlState, Boolean value) {
        // Any state can be recorded here, including one not given to the constructor, which then
        // joins the key set.
        _controlStates.put(controlState, value);
    }

    @Override
    public Boolean getState(ControlState controlState) {
        return _controlStates.get(controlState);
    }

    public void updateStartTimeOfCurveModels() {
        // Each channel chain that contains a StartEndPointCurveModel gets the effective start
        // time; chains without one are skipped by the null filter.
        getCurves().values().stream().map(model -> model.getModel(
                StartEndPointCurveModel.class)).filter(Objects::nonNull).forEach(model -> model.setStartTime(
                getEffectiveStartDate().getTime()));
    }

    public void updateEndTimeOfCurveModels() {
        // The end date is read once before the loop; a null end date clears the end bound of each
        // model.
        final Date effectiveEndDate = getEffectiveEndDate();
        getCurves().values().stream().map(model -> model.getModel(
                StartEndPointCurveModel.class)).filter(Objects::nonNull).forEach(model -> model.setEndTime(
                effectiveEndDate != null ? effectiveEndDate.getTime() : null));
    }

    private Scheduled _scheduled;
    /**
     * These declarations come after the constructor in the source, but their initializers run
     * before the constructor body, so the constructor's assignments are not overwritten.
     */
    private volatile Date _initialDate = null;
    private volatile Date _startDate = null;
    private volatile Date _turningPoint = null;
    private volatile Date _endDate = null;
    /**
     * The user-defined offset to apply to the start time, in milliseconds.
     */
    private volatile long _startOffset;
    /**
     * The user-defined offset to apply to the end time. Analogue to the start offset, in milliseconds.
     */
    private volatile long _endOffset;
    /**
     * Maps an event name to the time of the earliest comment with that event, as maintained by
     * adjustEventTimes.
     */
    private volatile Map<String, Long> _eventTimes = new HashMap<>();
    private volatile long _time;
}
