/*
 * Control handler that moves the slider to the measured amount, without writing back to the
 * device. It does so only once the inherited mode check passes and both the auto mode and the
 * measure are known, and then in either mode, manual or auto.
 */
package com.pelviria.roastingintelligence.ui.handler.measurement;

import com.pelviria.roastingintelligence.model.CombinedMeasure;
import com.pelviria.roastingintelligence.ui.components.ControlSlider;

import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.Measure;

public class ControlHandlerAuto extends ControlHandlerMode {

   public ControlHandlerAuto(ControlSlider controlSlider) {
      super(controlSlider);
   }

   @Override
   public void process(Channel channel, CombinedMeasure combinedMeasure) {
      Measure measure = combinedMeasure.getMeasure();
      processAuto(channel, measure, getAutoMode());
   }

   /**
    * process supplies getAutoMode() as the mode, while other callers can pass their own value.
    */
   public void processAuto(Channel channel, Measure measure, Boolean autoMode) {
      if (!super.process(channel, measure, autoMode)) {
         return;
      }

      if (autoMode == null) {
         return;
      }

      if (measure == null) {
         return;
      }

      controlSlider.setSliderWithoutDeviceWrite(measure.getAmount());
   }

}
