/*
 * Plain control handler with no auto mode: the constructor hides the auto-mode toggle, and process
 * mirrors each measured amount onto the slider. A null measure disables the slider, and the next
 * non-null one enables it again. While the user is dragging, nothing is moved. While a write to
 * the device is still pending, incoming values only serve to confirm it.
 */
package com.pelviria.roastingintelligence.ui.handler.measurement;

import com.pelviria.roastingintelligence.model.CombinedMeasure;
import com.pelviria.roastingintelligence.ui.components.ControlSlider;

import java.math.BigDecimal;

import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.Measure;

public class ControlHandlerBase extends AbstractControlHandler {

   public ControlHandlerBase(ControlSlider controlSlider) {
      super(controlSlider);
      getControlSlider().getAutoModeToggle().setVisible(false);
   }

   @Override
   public void process(Channel channel, CombinedMeasure combinedMeasure) {
      Measure measure = combinedMeasure.getMeasure();
      setDisableState(measure);

      if (measure == null) {
         return;
      }
      if (getControlSlider().getSlider().isValueChanging()) {
         return;
      }

      double value = measure.getAmount();
      if (getControlSlider().getWriteToDeviceIsPending().get()) {
         // The received amount is converted with sourceUnit.from(..., unit) and rounded with
         // ControlSlider.round before the comparison. BigDecimal.equals also compares scale, so
         // both sides must be rounded alike. Until a match clears the flag, the slider is not
         // moved.
         BigDecimal receivedValue = ControlSlider.round(sourceUnit.from(BigDecimal.valueOf(value), unit));
         if (receivedValue.equals(getControlSlider().getPendingValueToWrite())) {
            getControlSlider().getWriteToDeviceIsPending().set(false);
         }
         return;
      }

      getControlSlider().setSliderWithoutDeviceWrite(measure.getAmount());
   }

   public void setDisableState(Measure measure) {
      if (measure == null) {
         getControlSlider().setDisable(true);
      } else if (getControlSlider().isDisable()) {
         getControlSlider().setDisable(false);
      }
   }
}
