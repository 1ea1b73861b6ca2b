/*
 * Slider handler fed by the "gas" channel rather than the slider's own measurement name. Values
 * change the slider only while the auto-mode toggle is on. Then a null measure disables the
 * slider, and any other moves it to the amount without writing to the device. With the toggle off,
 * measures are ignored and the enabled state is left alone. Every value still goes on down the
 * chain.
 */
package com.pelviria.roastingintelligence.ui.handler.measurement;

import com.pelviria.roastingintelligence.model.CombinedMeasure;
import com.pelviria.roastingintelligence.ui.components.ControlSlider;

import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.Measure;

public class ControlHandlerGiesenGas extends AbstractControlHandler {

   public ControlHandlerGiesenGas(ControlSlider controlSlider) {
      super(controlSlider);
   }

   @Override
   public void propagateValues(Channel channel, CombinedMeasure combinedMeasure, HandlerChain chain) {
      if ("gas".equals(channel.getName())) {
         process(channel, combinedMeasure);
      }
      chain.propagateValues(channel, combinedMeasure);
   }

   @Override
   public void process(Channel channel, CombinedMeasure combinedMeasure) {
      Measure measure = combinedMeasure.getMeasure();
      if (!getControlSlider().getAutoModeToggle().isOn()) {
         return;
      }

      if (measure == null) {
         getControlSlider().setDisable(true);
         return;
      }

      if (getControlSlider().isDisable()) {
         getControlSlider().setDisable(false);
      }

      getControlSlider().setSliderWithoutDeviceWrite(measure.getAmount());
   }
}
