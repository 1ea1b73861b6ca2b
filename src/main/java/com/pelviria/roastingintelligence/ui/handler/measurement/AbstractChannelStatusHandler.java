/*
 * Base for measurement handlers that write to a channel's status label. propagateValues looks the
 * label up by channel name and calls the subclass's process only when a label exists. When no
 * label is mapped, the call ends here and the chain is not continued; continuing it is left to
 * process.
 */
package com.pelviria.roastingintelligence.ui.handler.measurement;

import com.pelviria.roastingintelligence.model.CombinedMeasure;
import com.pelviria.roastingintelligence.ui.components.ChannelStatusLabel;

import java.util.Map;

import org.pelviria.roastingintelligence.model.Channel;

public abstract class AbstractChannelStatusHandler implements MeasurementHandler {

   protected Map<String, ChannelStatusLabel> channelStatusPanels;

   public AbstractChannelStatusHandler(Map<String, ChannelStatusLabel> channelStatusPanels) {
      this.channelStatusPanels = channelStatusPanels;
   }

   public abstract void process(Channel channel, CombinedMeasure combinedMeasure, ChannelStatusLabel channelStatusPanel, HandlerChain chain);

   @Override
   public void propagateValues(Channel channel, CombinedMeasure combinedMeasure, HandlerChain chain) {
      ChannelStatusLabel channelStatusPanel = channelStatusPanels.get(channel.getName());
      if (channelStatusPanel != null) {
         process(channel, combinedMeasure, channelStatusPanel, chain);
      }
   }

   public Map<String, ChannelStatusLabel> getChannelStatusPanel() {
      return channelStatusPanels;
   }

   /**
    * Replaces the whole name-to-label map, so lookups made after this call use the new map.
    */
   public void setChannelStatusPanel(Map<String, ChannelStatusLabel> channelStatusPanel) {
      this.channelStatusPanels = channelStatusPanel;
   }

}
