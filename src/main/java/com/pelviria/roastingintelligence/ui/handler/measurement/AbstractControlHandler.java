/*
 * Base for handlers that mirror device values onto a ControlSlider. The constructor reads the
 * slider's unit, source unit, source and measurement name once. It also binds the visibility of
 * the slider and of its toggle, so each shows only while the slider is configured and that node is
 * displayable. propagateValues calls the subclass's process only for the channel whose name equals
 * that measurement name, then passes the values on down the chain.
 */
package com.pelviria.roastingintelligence.ui.handler.measurement;

import com.pelviria.roastingintelligence.model.CombinedMeasure;
import com.pelviria.roastingintelligence.ui.components.ControlSlider;
import com.pelviria.util.model.Unit;

import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.model.Channel;

public abstract class AbstractControlHandler implements MeasurementHandler {

   protected ControlSlider controlSlider;

   protected String controlMeasurement;

   protected Unit unit;

   protected Unit sourceUnit;

   protected MeasurementReaderWriter measurementReaderWriter;

   protected AbstractControlHandler(ControlSlider controlSlider) {
      this.controlSlider = controlSlider;
      unit = controlSlider.getUnit();
      sourceUnit = controlSlider.getSourceUnit();
      measurementReaderWriter = controlSlider.getSource();
      controlMeasurement = controlSlider.getMeasurement();
      controlSlider.visibleProperty().bind(controlSlider.configuredProperty().and(controlSlider.displayableProperty()));
      controlSlider.getToggle().visibleProperty().bind(controlSlider.configuredProperty().and(controlSlider.getToggle().displayableProperty()));
   }

   public abstract void process(Channel channel, CombinedMeasure combinedMeasure);

   @Override
   public void propagateValues(Channel channel, CombinedMeasure combinedMeasure, HandlerChain chain) {
      if (controlMeasurement.equals(channel.getName())) {
         process(channel, combinedMeasure);
      }
      // Runs for every channel, matching or not, so later handlers still see each value.
      chain.propagateValues(channel, combinedMeasure);
   }

   ControlSlider getControlSlider() {
      return controlSlider;
   }
}
