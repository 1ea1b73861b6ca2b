/*
 * Status handler for one configured measurement whose auto-mode flag is read from the
 * MeasurementReaderWriter. Other channels are passed straight on down the chain; the configured
 * channel is handled here and not forwarded. An unknown (null) auto mode clears the label's value,
 * and manual mode shows the measure. Auto mode only sets the label's auto flag and leaves the last
 * shown value in place.
 */
package com.pelviria.roastingintelligence.ui.handler.measurement;

import com.pelviria.roastingintelligence.model.CombinedMeasure;
import com.pelviria.roastingintelligence.ui.components.ChannelStatusLabel;

import java.util.Map;

import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.Measure;

public class ChannelStatusHandlerAutoMode extends ChannelStatusHandler {

   protected String measurement;

   protected MeasurementReaderWriter measurementReaderWriter;

   public ChannelStatusHandlerAutoMode(String measurement, MeasurementReaderWriter measurementReaderWriter, Map<String, ChannelStatusLabel> channelStatusPanels) {
      super(channelStatusPanels);
      this.measurement = measurement;
      this.measurementReaderWriter = measurementReaderWriter;
   }

   @Override
   public void process(Channel channel, CombinedMeasure combinedMeasure, ChannelStatusLabel channelStatusPanel, HandlerChain chain) {
      if (!measurement.equals(channel.getName())) {
         chain.propagateValues(channel, combinedMeasure);
         return;
      }

      // Asked again on every update for this channel rather than cached.
      Boolean autoMode = measurementReaderWriter.getAutoMode(channel.getName());
      Measure measure = combinedMeasure.getMeasure();

      if (autoMode == null) {
         channelStatusPanel.setValue(null);
         channelStatusPanel.setAutoMode(false);
         return;
      }

      if (!autoMode) {
         channelStatusPanel.setValue(measure);
         channelStatusPanel.setAutoMode(false);
      } else if (autoMode) {
         channelStatusPanel.setAutoMode(true);
      }
   }

}
