/*
 * Writes a channel's latest measure onto its status label. When the channel's isRorEnabled flag is
 * set, it also writes the ROR measure.
 */
package com.pelviria.roastingintelligence.ui.handler.measurement;

import com.pelviria.roastingintelligence.model.CombinedMeasure;
import com.pelviria.roastingintelligence.ui.components.ChannelStatusLabel;

import java.util.Map;

import org.pelviria.roastingintelligence.model.Channel;

public class ChannelStatusHandler extends AbstractChannelStatusHandler {

   protected Map<String, ChannelStatusLabel> channelStatusPanels;

   public ChannelStatusHandler(Map<String, ChannelStatusLabel> channelStatusPanels) {
      super(channelStatusPanels);
   }

   @Override
   public void process(Channel channel, CombinedMeasure combinedMeasure, ChannelStatusLabel channelStatusPanel, HandlerChain chain) {
      // noinspection ConstantConditions
      channelStatusPanel.setValue(combinedMeasure.getMeasure());
      // Only the label is updated here. The chain argument is not used, so handlers after this one
      // receive nothing from this call.
      if (channel.isRorEnabled()) {
         // noinspection ConstantConditions
         channelStatusPanel.setRorValue(combinedMeasure.getRorMeasure());
      }
   }

}
