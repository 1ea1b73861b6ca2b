/*
 * Control handler for a slider with an auto-mode toggle. When a user switches the toggle from on
 * to off, the slider's current value is written to the device. Incoming measures move the slider
 * without writing. In manual mode the slider always follows the measure. In auto mode it follows
 * only while sliderFollowsControlMeasurement is true, which is the default.
 */
package com.pelviria.roastingintelligence.ui.handler.measurement;

import com.pelviria.roastingintelligence.model.CombinedMeasure;
import com.pelviria.roastingintelligence.ui.components.ControlSlider;

import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.Measure;

public class ControlHandlerManual extends ControlHandlerMode {

   private boolean sliderFollowsControlMeasurement = true;

   public ControlHandlerManual(ControlSlider controlSlider) {
      super(controlSlider);
      controlSlider.getAutoModeToggle().onProperty().addListener((observable, oldValue, newValue) -> {
         // No device write happens for toggle changes made by code rather than the user, or while
         // the inherited isAutoModeMeasurement flag is set. Switching the toggle on never writes
         // here.
         if (!autoModeIsUserInput.get()) {
            return;
         }
         if (isAutoModeMeasurement) {
            return;
         }
         if (oldValue && !newValue) {
            controlSlider.writeToDevice(controlSlider.getSlider().getValue());
         }
      });
   }

   public boolean isSliderFollowsControlMeasurement() {
      return sliderFollowsControlMeasurement;
   }

   public void setSliderFollowsControlMeasurement(boolean sliderFollowsControlMeasurement) {
      this.sliderFollowsControlMeasurement = sliderFollowsControlMeasurement;
   }

   @Override
   public void process(Channel channel, CombinedMeasure combinedMeasure) {
      Measure measure = combinedMeasure.getMeasure();
      processManual(channel, measure, getAutoMode());
   }

   public void processManual(Channel channel, Measure measure, Boolean autoMode) {
      // As in ControlHandlerAuto, the slider is left untouched by a false result from the
      // inherited process, a null mode or a null measure.
      if (!super.process(channel, measure, autoMode)) {
         return;
      }

      if (autoMode == null) {
         return;
      }

      if (measure == null) {
         return;
      }

      if (!autoMode) {
         controlSlider.setSliderWithoutDeviceWrite(measure.getAmount());
      } else if (autoMode && sliderFollowsControlMeasurement) {
         controlSlider.setSliderWithoutDeviceWrite(measure.getAmount());
      }
   }

}
