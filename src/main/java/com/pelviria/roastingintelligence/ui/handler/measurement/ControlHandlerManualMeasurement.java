/*
 * Mirrors a measured value onto a control slider while the device reports auto mode.
 * propagateValues acts only on the channel whose name equals the stored measurement: it reads the
 * auto mode flag through measurementReaderWriter and moves the slider without writing back to the
 * device.
 */
package com.pelviria.roastingintelligence.ui.handler.measurement;

import com.pelviria.roastingintelligence.model.CombinedMeasure;
import com.pelviria.roastingintelligence.ui.components.ControlSlider;

import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.Measure;

/**
 * This class is a measurement handler for a manual measurement  
 */
public class ControlHandlerManualMeasurement extends AbstractControlHandler {

	protected String measurement;
	
	public ControlHandlerManualMeasurement(String measurement, ControlSlider controlSlider) {
		super(controlSlider);
		this.measurement = measurement;
	}

	public boolean isInAutoMode() {
		return controlSlider.getAutoModeToggle().isOn();
	}
	
	public Boolean getAutoMode() {
		return measurementReaderWriter.getAutoMode(controlMeasurement);
	}

	@Override
	public void propagateValues(Channel channel, CombinedMeasure combinedMeasure, HandlerChain chain) {
		if (measurement.equals(channel.getName())) {
			process(channel, combinedMeasure);
		}
		// The value is passed on whether or not it matched, so later handlers still see every
		// channel.
		chain.propagateValues(channel, combinedMeasure);
	}
	
	@Override
	public void process(Channel channel, CombinedMeasure combinedMeasure) {
		process(channel, combinedMeasure, getAutoMode());
	}
	
	public void process(Channel channel, CombinedMeasure combinedMeasure, Boolean autoMode) {
		// A null flag means the auto mode state is unknown, so the slider is left as it is.
		if(autoMode == null) {
			return;
		}

		if(autoMode)	{
			Measure measure = combinedMeasure.getMeasure();
			if(measure == null) {
				return;
			}
			
			controlSlider.setSliderWithoutDeviceWrite(measure.getAmount());
		}			
	}
	
}
