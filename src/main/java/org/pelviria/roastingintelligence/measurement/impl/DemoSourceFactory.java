/*
 * Provides a demo source that replays a recorded roast from demo-roast.json in the user's home
 * directory. The roast is loaded once and cached in _demoRoast. Right after loading, every curve
 * is padded with points every 1000 ms up to the last bean temperature time. getMeasurementSources
 * wraps the cached roast in a DemoSourceImpl and registers it as a listener with the application's
 * RoastingManager singleton. There are no parameters, and the reported channel count is 0.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.roastingintelligence.annotation.NotMutuallyExclusiveSource;
import com.pelviria.util.Collect;
import com.pelviria.util.model.Unit;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

import org.apache.commons.io.FileUtils;
import org.pelviria.roastingintelligence.Defaults;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.RoastingManager;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.Curve;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.service.impl.JsonReader;

@NotMutuallyExclusiveSource
public class DemoSourceFactory implements MeasurementSourceFactory {
	
	private static final String[] TYPES = new String[] {"Demo"};
	
	public static final String DEMO_FILE = "demo-roast.json";
	
	protected Roast _demoRoast;
	
	/**
	 * If reading the file fails, the error is wrapped in a RuntimeException and _demoRoast stays
	 * null, so the next call tries to load again.
	 */
	private Roast getDemoRoast() {
		if (_demoRoast == null) {
			final File demoFile = new File(FileUtils.getUserDirectory(),DEMO_FILE);
			try {
				_demoRoast = new JsonReader().read(new FileReader(demoFile,Defaults.CHARSET));
			} catch (final Exception ex) {
				throw new RuntimeException("Error loading "+demoFile.getAbsolutePath(),ex);
			}
			
			// Holds the last value seen for each curve, used to fill gaps. A curve with no value
			// seen yet is filled with 0.
			final Map<String,Double> lastValues = new HashMap<String, Double>();
			final Curve beanCurve = _demoRoast.getCurves().get("beanTemperature");
			
			// Steps from 0 through the last bean temperature time, inclusive. For example, a last
			// key of 3500 gives steps at 0, 1000, 2000 and 3000.
			for (long i = 0;i<=beanCurve.lastKey();i+=1000l) {
				for (final Map.Entry<String, Curve> curveEntry : _demoRoast.getCurves().entrySet()) {
					final String name = curveEntry.getKey();
					final SortedMap<Long,Double> curve = curveEntry.getValue();
					// If Collect.proximate, with tolerance 500, finds no key for i, the curve
					// gains a point at i carrying the last value. Otherwise the found value
					// becomes the new last value.
					final Long key = Collect.proximate(curve, i, 500l);
					if (key == null) {
						final Double lastValue = lastValues.containsKey(name) ? lastValues.get(name) : 0d;
						// Changes the loaded curve in place, so the cached roast holds the padded
						// data.
						curve.put(i, lastValue);
					} else {
						lastValues.put(name,curve.get(key));
					}
				}
			}
		}
		return  _demoRoast;
	}
	
	@Override
	public void setup(final Set<SourceParameter> pParameters) throws Exception {
	}

	@Override
	public int getChannelCount() {
		// Always 0.
		return 0;
	}
	
	@Override
	public String[] getTypes() {
		return TYPES;
	}
	
	@Override
	public Unit getUnit(final String pMeasureName) {
		// Names ending in "control" or "Control" get null even when a curve exists, for example
		// gasControl. Other names take the unit stored on the recorded curve. Calling this loads
		// the demo roast if it is not already loaded.
		if (!pMeasureName.matches(".+[cC]ontrol") && getDemoRoast().getCurves().containsKey(pMeasureName)) {
			return getDemoRoast().getCurves().get(pMeasureName).getUnit();
		}
		return null;
	}
	
	@Override
	public Set<SourceParameter> getParameters() {
		return Collections.emptySet();
	}
	
	@Override
	public MeasurementSource[] getMeasurementSources(final Collection<Channel> pChannels) throws IOException {
		// Every call creates a new source and registers it as another listener.
		final RoastingManager roastingManager = RoastingIntelligenceApp.retrieveSingleton(RoastingManager.class);
		final DemoSourceImpl demoSource = new DemoSourceImpl(this, getDemoRoast());
		roastingManager.addRoastingListener(demoSource);
		return new MeasurementSource[]{
			demoSource
		};
	}
	
	@Override
	public String toString() {
		// Returns just the simple class name.
		return getClass().getSimpleName();
	}
}
