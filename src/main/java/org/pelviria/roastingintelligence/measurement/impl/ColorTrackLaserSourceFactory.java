/*
 * Serial-port factory that always creates exactly one ColorTrackLaserSource on the configured
 * port. It reports a unit only for the roastColor channel.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.roastingintelligence.annotation.NotMutuallyExclusiveSource;
import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.util.Collection;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.model.Channel;

@NotMutuallyExclusiveSource
public class ColorTrackLaserSourceFactory extends SerialSourceFactory {
	
	
	@Override
	public Unit getUnit(final String pMeasureName) {
		// Returns null for any other name.
		if ("roastColor".equals(pMeasureName)) {
			return Unit.COLORTRACK;
		}
		return null;
	}

	@Override
	public MeasurementSource[] getMeasurementSources(Collection<Channel> pChannels) throws IOException {
		return new MeasurementSource[]{ 
			new ColorTrackLaserSource(this, _serialPort)
		};
	}

}
