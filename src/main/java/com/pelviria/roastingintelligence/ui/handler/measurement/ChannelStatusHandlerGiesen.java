/*
 * Status handler for the "gasControl" channel, where the measured amount itself carries the auto
 * flag. Other channels go on down the chain, while this one is handled here and not forwarded. A
 * null measure or any amount other than -1 is shown as a manual value. An amount of exactly -1
 * only switches the label to auto mode and leaves the shown value as it was.
 */
package com.pelviria.roastingintelligence.ui.handler.measurement;

import com.pelviria.roastingintelligence.model.CombinedMeasure;
import com.pelviria.roastingintelligence.ui.components.ChannelStatusLabel;

import java.util.Map;

import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.Measure;

public class ChannelStatusHandlerGiesen extends ChannelStatusHandler {

   public ChannelStatusHandlerGiesen(Map<String, ChannelStatusLabel> channelStatusPanels) {
      super(channelStatusPanels);
   }

   @Override
   public void process(Channel channel, CombinedMeasure combinedMeasure, ChannelStatusLabel channelStatusPanel, HandlerChain chain) {
      if (!"gasControl".equals(channel.getName())) {
         chain.propagateValues(channel, combinedMeasure);
         return;
      }

      Measure measure = combinedMeasure.getMeasure();
      // an amount of -1 marks auto mode
      if (measure == null || measure.getAmount() != -1) {
         channelStatusPanel.setValue(measure);
         channelStatusPanel.setAutoMode(false);
      } else if (measure.getAmount() == -1) {
         channelStatusPanel.setAutoMode(true);
      }
   }

}
