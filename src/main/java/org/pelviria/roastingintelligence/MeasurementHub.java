/*
 * Connects measurement sources to per-channel curve storage. The constructor asks each source
 * factory for sources, registers the given listeners on them, configures their channels and wraps
 * each one in a monitor that has this hub added as a model. settingsChanged rebuilds the channel,
 * curve and ROR maps from the active channels and keeps existing curve data where a channel stays
 * active. put stores samples into the root curve of a channel and trims points older than thirty
 * minutes. start and stop drive every monitor in the order the sources were added.
 */
package org.pelviria.roastingintelligence;

import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.AutoStartSource;
import org.pelviria.roastingintelligence.measurement.ControlStateSource;
import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.measurement.MeasurementMonitor;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.TimeEmitter;
import org.pelviria.roastingintelligence.measurement.impl.DefaultTimeEmitter;
import org.pelviria.roastingintelligence.measurement.impl.DemoTimeEmitter;
import org.pelviria.roastingintelligence.measurement.impl.KraffePlcSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.MeasurementMonitorImpl;
import org.pelviria.roastingintelligence.measurement.impl.PhidgetTmp1101SourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.TemperaturePhidgetSourceFactory;
import org.pelviria.roastingintelligence.model.AutoStartListener;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.ControlState;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.MeasurementModel;
import org.pelviria.roastingintelligence.model.impl.ConverterCurveModel;
import org.pelviria.roastingintelligence.model.impl.MovingAverageCurveModel;
import org.pelviria.roastingintelligence.model.impl.RorCurveModel;
import org.pelviria.roastingintelligence.model.impl.ScalingCurveModel;
import org.pelviria.roastingintelligence.model.impl.StandardCurveModel;
import org.pelviria.roastingintelligence.util.NanoTime;

public class MeasurementHub implements MeasurementModel, SettingsListener {

	private final Log _log = LogFactory.getLog(MeasurementHub.class);

	/**
	 * Channels by name, cleared and refilled on each settingsChanged.
	 */
	private final Map<String, Channel> _channels = new ConcurrentHashMap<String, Channel>();

	/**
	 * Keyed by channel name in active-channel order; a value is either a StandardCurveModel or a
	 * ConverterCurveModel wrapping one.
	 */
	private final Map<String, CurveModel> _curveModels = new LinkedHashMap<String, CurveModel>();

	/**
	 * ROR chains by channel name, filled only for channels with ROR enabled.
	 */
	private final Map<String, CurveModel> _rorModels = new LinkedHashMap<String, CurveModel>();

	/**
	 * Keeps the order in which the constructor set up sources, so start and stop visit monitors in
	 * that order.
	 */
	private final Map<MeasurementSource, MeasurementMonitor> _measurementSources;

	/**
	 * In demo time-lapse mode one DemoTimeEmitter is shared by all monitors; otherwise this
	 * instance only answers getTime.
	 */
	private TimeEmitter timeEmitter;

	/**
	 * Enabled states mapped to their last value, null until putState sets one.
	 */
	private final Map<ControlState, Boolean> _controlStates = new LinkedHashMap<ControlState, Boolean>();

	/**
	 * Set from sources of the Phidget or Kraffe factories that have channels; if several qualify,
	 * the last one wins.
	 */
	private MeasurementSource _ambientSource;

	public MeasurementHub(final RoastingManager roastingManager, final AppModel appModel, final Set<MeasurementSourceFactory> sourceFactories, final MeasurementListener listener,
	      final AutoStartListener autoStartListener)
	   throws IOException {
		if (appModel.isDemoMode() && appModel.getPreferences().isTimeLapseEnabled()) {
			final DemoTimeEmitter demoTimeEmitter = new DemoTimeEmitter();
			roastingManager.addRoastingListener(demoTimeEmitter);
			timeEmitter = demoTimeEmitter;
		} else {
			timeEmitter = new DefaultTimeEmitter();
		}
		_measurementSources = new LinkedHashMap<MeasurementSource, MeasurementMonitor>();
		for (final MeasurementSourceFactory sourceFactory : sourceFactories) {
			final Class<? extends MeasurementSourceFactory> factoryClass = sourceFactory.getClass();
			final Set<Channel> channels = appModel.getChannelsBySource(factoryClass);
			final Set<ControlState> states = appModel.getStatesBySource(factoryClass);
			final boolean emptyChannels = channels.isEmpty();
			// A factory with neither channels nor states is skipped entirely, so none of its
			// sources is created.
			if (emptyChannels && states.isEmpty()) {
				continue;
			}
			for (final MeasurementSource source : sourceFactory.getMeasurementSources(appModel.getActiveChannels())) {
				// With channels, every source is used; with only states, only sources that are
				// ControlStateSource get listeners and a monitor.
				if (!emptyChannels || (source instanceof ControlStateSource)) {
					initializeListeners(source, appModel, listener, autoStartListener);
					if (!emptyChannels) {
						source.configure(channels);
						_log.info(String.format("Configured %s for %s", source.getClass().getSimpleName(), channels.toString()));
					}
					setupMonitor(source, appModel);
				}
				if (!emptyChannels && (sourceFactory instanceof TemperaturePhidgetSourceFactory || sourceFactory instanceof KraffePlcSourceFactory || sourceFactory instanceof PhidgetTmp1101SourceFactory)) {
					_ambientSource = source;
				}
			}
		}
	}

	private void initializeListeners(final MeasurementSource source, final AppModel appModel, final MeasurementListener listener, final AutoStartListener autoStartListener) {
		if (source instanceof SettingsListener) {
			final SettingsListener settingsListener = ((SettingsListener) source);
			appModel.addSettingsListener(settingsListener);
		}
		if (source instanceof AutoStartSource) {
			final AutoStartSource autoStartSource = (AutoStartSource) source;
			autoStartSource.addRoastingStartListener(autoStartListener);
		}
		source.addMeasurementListener(listener);
	}

	/**
	 * Each monitor gets its own emitter running at the factory's sampling interval, except in demo
	 * time-lapse mode, where the shared demo emitter keeps all monitors on one clock.
	 */
	private void setupMonitor(final MeasurementSource source, final AppModel appModel) {
		TimeEmitter timeEmitter;
		if (appModel.isDemoMode() && appModel.getPreferences().isTimeLapseEnabled()) {
			timeEmitter = this.timeEmitter;
		} else {
			timeEmitter = new DefaultTimeEmitter(source.getFactory().getSamplingInterval());
		}
		final MeasurementMonitorImpl monitor = new MeasurementMonitorImpl(timeEmitter, source);
		// The monitor is registered as a settings listener and this hub as its model before it is
		// stored.
		appModel.addSettingsListener(monitor);
		monitor.addModel(this);
		_measurementSources.put(source, monitor);
	}

	public Date getStartDate() {
		return getThresholdDate();
	}

	public long getTime() {
		return timeEmitter.getTime();
	}

	/**
	 * Thirty minutes as 30 * 60 * 1000 = 1,800,000 ms before the current time; getStartDate and
	 * the trimming in put both use it.
	 */
	private Date getThresholdDate() {
		// TODO where to configure ?
		return new Date(NanoTime.currentTimeMillis() - (30l * 60l * 1000l));
	}

	/**
	 * Returns the live key view of the map, not a copy.
	 */
	public Set<MeasurementSource> getMeasurementSources() {
		return _measurementSources.keySet();
	}

	public Collection<MeasurementMonitor> getMeasurementMonitors() {
		return _measurementSources.values();
	}

	/**
	 * Returns null when there is no ambient source, when it is not ready, or when it has no
	 * "ambientTemperature" value.
	 */
	public Measure getAmbientTemperature() {
		if (_ambientSource == null || !_ambientSource.isReady()) {
			return null;
		}
		final Double ambient = _ambientSource.getValue("ambientTemperature");
		if (ambient == null) {
			return null;
		}
		final Unit unit = _ambientSource.getFactory().getUnit("ambientTemperature");
		return new Measure(ambient, unit);
	}

	/**
	 * Stops at the first monitor that fails and rethrows unchecked; monitors already started stay
	 * running.
	 */
	public void start() {
		for (final MeasurementMonitor monitor : getMeasurementMonitors()) {
			try {
				monitor.start();
			} catch (final IOException ex) {
				throw new RuntimeException("Error starting MeasurementMonitor", ex);
			}
		}
	}

	/**
	 * Unlike start, logs each failure and goes on, so one failing monitor does not keep the others
	 * from stopping.
	 */
	public void stop() {
		for (final MeasurementMonitor monitor : getMeasurementMonitors()) {
			try {
				monitor.stop();
			} catch (final Exception ex) {
				_log.error(String.format("Error closing MeasurementMonitor for %s", monitor.getSource().getClass().getSimpleName()), ex);
			}
		}
	}

	public void addModel(final MeasurementModel model) {
		for (final MeasurementMonitor monitor : getMeasurementMonitors()) {
			monitor.addModel(model);
		}
	}

	public void removeModel(final MeasurementModel model) {
		for (final MeasurementMonitor monitor : getMeasurementMonitors()) {
			monitor.removeModel(model);
		}
	}

	public Collection<Channel> getChannels() {
		return _channels.values();
	}

	public CurveModel getCurveModel(final Channel channel) {
		return _curveModels.get(channel.getName());
	}

	public CurveModel getRorModel(final Channel channel) {
		return _rorModels.get(channel.getName());
	}

	public void put(final Channel channel, final Date date, Double value) {
		// Samples for channels that were not active at the last settingsChanged are dropped.
		if (!_curveModels.containsKey(channel.getName())) {
			return;
		}
		// Data always goes into the root model, beneath any converter wrapper.
		final CurveModel curveModel = getCurveModel(channel).getRootModel();
		// The last two keys are read before the new point is inserted, so they describe the
		// previous points.
		final Long lastKey = curveModel.getValues().isEmpty() ? null : curveModel.getValues().lastKey();
		Long secondLastKey = null;
		if (lastKey != null) {
			final SortedMap<Long, Double> headMap = curveModel.getValues().headMap(lastKey);
			if (!headMap.isEmpty()) {
				secondLastKey = headMap.lastKey();
			}
		}
		// Time is stored relative to the curve's zero point; with the Date(0) zero point that
		// settingsChanged gives new curves, this is plain epoch milliseconds.
		final Long time = date.getTime() - curveModel.getZeroPoint().getTime();
		if (value != null) {
			curveModel.getValues().put(time, value);
		}
		// A change is fired even for a null value, although nothing is stored then.
		curveModel.fireCurveChanged(time);
		// For units not compatible with Celsius, flat runs are collapsed: with 1.0 at 1000 and
		// 2000, a new 1.0 at 3000 removes the point at 2000 and leaves 1000 and 3000.
		if (!Unit.CELSIUS.isCompatible(curveModel.getUnit())) {
			if (value != null && lastKey != null && secondLastKey != null && value.equals(curveModel.getValues().get(lastKey)) && value.equals(curveModel.getValues().get(secondLastKey))) {
				if (curveModel.getValues().remove(lastKey) != null) {
					// three equal values in a row: drop the middle one
					curveModel.fireCurveChanged(lastKey);
				}
			}
		}
		// headMap excludes the threshold itself, so only points strictly older than thirty minutes
		// are removed, each with its own change event.
		final Long thresholdTime = getThresholdDate().getTime();
		final Iterator<Long> it = curveModel.getValues().headMap(thresholdTime).keySet().iterator();
		while (it.hasNext()) {
			final Long t = it.next();
			it.remove();
			curveModel.fireCurveChanged(t);
		}
	}

	public Collection<ControlState> getControlStates() {
		return Collections.unmodifiableCollection(_controlStates.keySet());
	}

	public void putState(final ControlState controlState, final Boolean value) {
		_controlStates.put(controlState, value);
	}

	public Boolean getState(final ControlState controlState) {
		return _controlStates.get(controlState);
	}

	public void settingsChanged(final AppModel appModel) {
		_channels.clear();
		// The old models are copied first so that a channel that stays active keeps its curve and
		// data.
		final Map<String, CurveModel> oldModels = new HashMap<String, CurveModel>(_curveModels);
		_curveModels.clear();
		for (Channel channel : appModel.getActiveChannels()) {
			final MeasurementSourceFactory sourceFactory = RoastingIntelligenceApp.retrieveSingleton(channel.getSourceFactory());
			final Unit unit = sourceFactory.getUnit(channel.getName());
			final Unit displayUnit = appModel.getPreferences().getUnit(unit);
			_channels.put(channel.getName(), channel);
			CurveModel model = oldModels.get(channel.getName());
			if (model == null) {
				// New curves start at zero point Date(0), in the unit that the source factory
				// reports.
				model = new StandardCurveModel(channel.getName(), new Date(0), unit);
			}
			ConverterCurveModel converterModel = model.getModel(ConverterCurveModel.class);
			// A converter is added only when the display unit differs or the offset is non-zero;
			// it always wraps the inner StandardCurveModel.
			if (converterModel == null && (!unit.equals(displayUnit) || channel.getOffset() != 0.0d)) {
				model = model.getModel(StandardCurveModel.class);
				model = new ConverterCurveModel(model, displayUnit, channel.getOffset());
			} else if (converterModel != null) {
				converterModel.setUnit(displayUnit);
				converterModel.setOffset(channel.getOffset());
				converterModel.notifyCurveChanged(model);
			}
			_curveModels.put(channel.getName(), model);
			if (channel.isRorEnabled()) {
				// The ROR chain is derivative, then preference scaling, then a moving average over
				// four points, built on the converted model.
				CurveModel rorModel = new RorCurveModel(model, appModel.getPreferences().getRorSmoothing());
				rorModel = new ScalingCurveModel(rorModel, appModel.getPreferences().getRor());
				rorModel = new MovingAverageCurveModel(rorModel, 4);
				_rorModels.put(channel.getName(), rorModel);
			}
		}
		// Every enabled state is reset to null, so earlier values are lost on each settings
		// change.
		_controlStates.clear();
		for (final ControlState controlState : appModel.getEnabledStates()) {
			_controlStates.put(controlState, null);
		}
	}

}
