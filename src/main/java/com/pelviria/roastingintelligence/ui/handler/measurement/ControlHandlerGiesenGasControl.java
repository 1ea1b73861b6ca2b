/*
 * Two-way link between a slider with an auto-mode toggle and a device control where -1 stands for
 * auto mode. User changes of the toggle are written to the device, and incoming measures either
 * move the slider or flip the toggle to match. The slider's isUserInput flag separates the two:
 * process clears it around its own toggle changes, so the listener skips the write. The control
 * panel is disabled whenever the toggle is on.
 */
package com.pelviria.roastingintelligence.ui.handler.measurement;

import com.pelviria.roastingintelligence.model.CombinedMeasure;
import com.pelviria.roastingintelligence.ui.components.ControlSlider;

import java.math.BigDecimal;

import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.Measure;

public class ControlHandlerGiesenGasControl extends AbstractControlHandler {

   public ControlHandlerGiesenGasControl(ControlSlider controlSlider) {
      super(controlSlider);
      controlSlider.getControlPanel().disableProperty().bind(controlSlider.getAutoModeToggle().onProperty());
      controlSlider.getAutoModeToggle().setVisible(true);
      // getAndSet(true) both tests and re-arms the flag: a change made with the flag cleared
      // writes nothing and leaves the flag set for the next user action.
      controlSlider.getAutoModeToggle().onProperty().addListener((observable, oldValue, newValue) -> {
         if (!controlSlider.getIsUserInput().getAndSet(true)) {
            return;
         }
         if (newValue) {
            // writing -1 switches the device to auto mode
            controlSlider.writeToDevice(-1);
         } else {
            controlSlider.writeToDevice(controlSlider.getSlider().getValue());
         }
      });
   }

   public boolean isInAutoMode() {
      return controlSlider.getAutoModeToggle().isOn();
   }

   @Override
   public void process(Channel channel, CombinedMeasure combinedMeasure) {
      Measure measure = combinedMeasure.getMeasure();

      if (measure == null) {
         controlSlider.setDisable(true);
         return;
      }

      if (controlSlider.isDisable()) {
         controlSlider.setDisable(false);
      }

      if (controlSlider.getSlider().isValueChanging()) {
         return;
      }

      // Compares the raw amount without unit conversion. A matching value clears the pending flag,
      // and the slider is not moved until it does.
      if (controlSlider.getWriteToDeviceIsPending().get()) {
         BigDecimal receivedValue = ControlSlider.toBigDecimal(measure.getAmount());
         if (receivedValue.equals(controlSlider.getPendingValueToWrite())) {
            controlSlider.getWriteToDeviceIsPending().set(false);
         }
         return;
      }

      // a received value of -1 means auto mode
      double value = measure.getAmount();
      // With the toggle on and -1 received, nothing changes. With the toggle on and any other
      // value, the toggle is switched off without a write, and this measure does not move the
      // slider. With the toggle off and -1 received, the toggle is switched on. Otherwise the
      // slider follows the value.
      if (isInAutoMode()) {
         if (value != -1) {
            controlSlider.getIsUserInput().set(false);
            controlSlider.getAutoModeToggle().setOn(false);
            controlSlider.getIsUserInput().set(true);
         }
      } else if (ControlSlider.toBigDecimal(value).equals(ControlSlider.toBigDecimal(-1))) {
         controlSlider.getIsUserInput().set(false);
         controlSlider.getAutoModeToggle().setOn(true);
         controlSlider.getIsUserInput().set(true);
      } else {
         controlSlider.setSliderWithoutDeviceWrite(value);
      }
   }
}
