package com.pelviria.roastingintelligence.ui.chart;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;

import java.awt.Color;
import java.awt.Paint;
import java.awt.geom.Rectangle2D;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javafx.collections.ObservableList;
import javafx.geometry.Bounds;
import javafx.scene.layout.AnchorPane;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Line;

import org.apache.commons.lang3.tuple.Triple;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.util.Measures;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.fx.ChartViewer;
import org.jfree.chart.fx.interaction.ChartMouseEventFX;
import org.jfree.chart.fx.interaction.ChartMouseListenerFX;
import org.jfree.chart.plot.CombinedDomainXYPlot;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.ui.RectangleEdge;
import org.jfree.data.general.DatasetUtils;
import org.jfree.data.xy.XYDataset;

/**
 * Follows the mouse over the chart, drawing a vertical line and one dot per bean temperature or
 * RoR curve, and fills the coordinate labels. The chart's XY plot must be a CombinedDomainXYPlot.
 */
public class MouseCoordinatesTracker implements ChartMouseListenerFX {
   /**
    * Matched against the key of series 0 in each dataset, for both the main curve and the
    * between-batch curve.
    */
   private static final String BEAN_TEMPERATURE_BB =
      Measures.curveNameForBetweenBatch("beanTemperature");
   private static final String BEAN_TEMPERATURE_ROR = "beanTemperatureRoR";

   private static final String DEFAULT_TEXT = "--";
   private static final String DEFAULT_TEXT_COLOR_STYLE = "-fx-text-fill: -fx-color-text;";
   private static final String HIGHLIGHT_STYLE_CLASS = "highlight-crosshair";
   /**
    * One decimal place followed directly by the axis label, e.g. y = 12.46 with label "X" gives
    * "12.5X".
    */
   private static final String NUMBER_FORMAT = "{0,number,#0.0}{1}";
   private static final double HIGHLIGHT_DOT_RADIUS = 3.33;

   private static final Log log = LogFactory.getLog(MouseCoordinatesTracker.class);


   /**
    * Container pane for this tracker. We create nodes from this class (for
    * example the {@link VerticalCrosshair vertical crosshair}) and we need
    * to add them to the anchor with this method so they can be shown.
    */
   private final AnchorPane anchorPane;
   /**
    * Holds a list of all the registered curve with a Y-value. This will
    * associate one circle (the {@link DotCrosshair}) with each series.
    */
   private final List<DotData> dots = new ArrayList<>(2); // Initial capacity of 2.
   private final VerticalCrosshair verticalCrosshair = new VerticalCrosshair();

   
   /**
    * -1 marks the mouse as outside the data area; chart changes then skip redrawing.
    */
   private double chartMouseX = -1;
   private ChartViewer chartViewer;
   private MouseCoordinatesPane mouseCoordinatesPane;

   
   public MouseCoordinatesTracker(final ChartViewer chartViewer,
                                  final MouseCoordinatesPane mouseCoordinatesPane,
                                  final AnchorPane anchorPane)
   {
      this.anchorPane      = anchorPane;
      this.chartViewer     = chartViewer;
      this.mouseCoordinatesPane = mouseCoordinatesPane;

      chartViewer.addChartMouseListener(this);
      anchorPane.getChildren().add(verticalCrosshair);
      // Labels read "--" until the mouse first enters the data area.
      resetLabels();

      // Important: Register a listener on the chart so we know when something changed
      // regarding its structure.
      chartViewer.getChart().addChangeListener(e -> {
         // Redraws at the last mouse x whenever the chart changes, e.g. new data, so the dots
         // follow the data without any mouse movement.
         if (chartMouseX >= 0)
            this.drawCrosshairs(chartMouseX, chartViewer.getCanvas().getRenderingInfo().getPlotInfo());
      });
   }


   @Override public void chartMouseClicked(final ChartMouseEventFX event) {
   }


   @Override
   public void chartMouseMoved(final ChartMouseEventFX e) {
      // Mouse and data-area coordinates are both in canvas space.
      PlotRenderingInfo plotInfo = chartViewer.getCanvas().getRenderingInfo().getPlotInfo();
      double mx = e.getTrigger().getX();
      double my = e.getTrigger().getY();

      if (plotInfo.getDataArea().contains(mx, my)) {
         drawCrosshairs(mx, plotInfo);
         chartMouseX = mx;
      } else {
         // Reset only on the first move outside; further moves outside do nothing.
         if (verticalCrosshair.isVisible()) {
            verticalCrosshair.setVisible(false);
            dots.forEach(d -> d.dot().setVisible(false));
            resetLabels();
            chartMouseX = -1;
         }
      }
   }

   /**
    * @param mx Mouse X value.
    * @param plotInfo JFreeChart plot info.
    */
   private void drawCrosshairs(final double mx, final PlotRenderingInfo plotInfo) {
      Rectangle2D area = plotInfo.getDataArea();
      // Crosshair nodes live in the anchor pane, so canvas coordinates are shifted by the viewer's
      // position there, e.g. mx = 150 with minX = 8 gives cx = 158.
      Bounds bip = chartViewer.getBoundsInParent();
      double offsetX = bip.getMinX();
      double offsetY = bip.getMinY();

      double cx = mx + offsetX;

      verticalCrosshair.setStartX(cx);
      verticalCrosshair.setEndX(cx);
      // The line spans the full data area of the combined plot, across all subplots.
      verticalCrosshair.setStartY(area.getMinY() + offsetY);
      verticalCrosshair.setEndY(area.getMaxY() + offsetY);

      if (!verticalCrosshair.isVisible())
         verticalCrosshair.setVisible(true);

      JFreeChart chart = chartViewer.getChart();
      XYPlot plot = (XYPlot) chart.getPlot();

      ValueAxis xAxis = plot.getDomainAxis();
      // Assumes the domain axis is drawn at the bottom edge.
      double x = xAxis.java2DToValue(mx, area, RectangleEdge.BOTTOM);
      // "--" when the axis is not a NumberAxis or x is outside its current range; otherwise
      // formatted with the axis tick unit.
      String time = (xAxis instanceof NumberAxis) && xAxis.getRange().contains(x)
            ? NumberAxis.class.cast(xAxis).getTickUnit().valueToString(x)
            : DEFAULT_TEXT;

      if (!time.equals(mouseCoordinatesPane.getTimeLabel().getText())) {
         mouseCoordinatesPane.getTimeLabel().setText(time);
      }

      dots.forEach(dd -> {
         // NaN when x lies outside the series; NaN then fails the area check and the dot is
         // hidden.
         double y = DatasetUtils.findYValue(dd.dataset(), 0, x);

         drawHorizontalCrosshair(dd, plotInfo, chart, mx, y, offsetX, offsetY);
      });

      // We've drawn the crosshairs for all the series; now update the vertical 
      // crosshair style class depending on hidden/visible state.
      updateVerticalCrosshairStyle();
   }

   private void drawHorizontalCrosshair(final DotData dd,
                                        final PlotRenderingInfo plotInfo,
                                        final JFreeChart chart,
                                        final double dx, final double y,
                                        final double offsetX, final double offsetY)
   {
      DotCrosshair dot      = dd.dot();
      XYPlot       xyp      = dd.plot();
      int          datasetIndex = dd.datasetIndex();
      // Read from the plot by index rather than taken from dd.
      XYDataset    dataset  = xyp.getDataset(datasetIndex);

      if (dataset == null) {
         // Should never happen, but let's be safe . . .
         log.warn("Dataset at index " + datasetIndex + " is null");
         return;
      }

      // Only series 0 of each dataset is considered.
      Object seriesKey = dataset.getSeriesKey(0);

      // We use this boolean as it can either be the main curve series, or a
      // between-batch curve series …
      boolean beanTemperature = "beanTemperature".equals(seriesKey)
                                || BEAN_TEMPERATURE_BB.equals(seriesKey);
      ValueAxis yAxis = xyp.getRangeAxisForDataset(datasetIndex);

      if (yAxis != null) {
         RectangleEdge yAxisEdge = xyp.getRangeAxisEdge(xyp.getRangeAxisIndex(yAxis));
         // -1 when the subplot is no longer part of the chart, which leaves the dot hidden.
         int i = ((CombinedDomainXYPlot) chart.getXYPlot()).getSubplots().indexOf(xyp);

         if (i >= 0) {
            PlotRenderingInfo subplotInfo = plotInfo.getSubplotInfo(i);
            Rectangle2D dArea = subplotInfo.getDataArea();
            double dy = yAxis.valueToJava2D(y, dArea, yAxisEdge);

            // A dot is drawn only when the point falls inside its own subplot's data area.
            if (dArea.contains(dx, dy)) {
               drawDot(dx, offsetX, offsetY, dot, dy);
               
               boolean beanTemperatureRor = BEAN_TEMPERATURE_ROR.equals(seriesKey);
               
               if (beanTemperature || beanTemperatureRor) {
                  updateLabels(dd, y, beanTemperature, yAxis, xyp, dataset);
               }
               
               // Skips hideDot below.
               return;
            }
         }
      }

      // Reached when there is no axis, the subplot is missing or the point is out of area.
      hideDot(dot, beanTemperature);
   }

   private void drawDot(final double dx, final double offsetX, final double offsetY, final DotCrosshair dot, final double dy) {
      dot.setCenterX(dx + offsetX);
      dot.setCenterY(dy + offsetY);

      if (!dot.isVisible()) {
         dot.setVisible(true);
      }
   }

   /**
    * Labels are reset only when the dot changes from visible to hidden; any dot other than bean
    * temperature resets the RoR label.
    */
   private void hideDot(final DotCrosshair dot, final boolean beanTemperature) {
      if (dot.isVisible()) {
         dot.setVisible(false);

         if (beanTemperature) {
            mouseCoordinatesPane.getTemperatureLabel().setText(DEFAULT_TEXT);
            mouseCoordinatesPane.getTemperatureLabel().setStyle(DEFAULT_TEXT_COLOR_STYLE);
         } else {
            mouseCoordinatesPane.getRorLabel().setText(DEFAULT_TEXT);
            mouseCoordinatesPane.getRorLabel().setStyle(DEFAULT_TEXT_COLOR_STYLE);
         }
      }
   }

   private void updateLabels(final DotData dd,
                             final double y,
                             final boolean beanTemperature,
                             final ValueAxis yAxis,
                             final XYPlot xyp,
                             final XYDataset dataset)
   {
      String currentValue = beanTemperature 
            ? mouseCoordinatesPane.getTemperatureLabel().getText()
            : mouseCoordinatesPane.getRorLabel().getText();
            
      // The range check uses the dataset's axis, but the unit text comes from the subplot's
      // primary range axis label.
      String value = yAxis.getRange().contains(y)
            ? MessageFormat.format(NUMBER_FORMAT, y, xyp.getRangeAxis().getLabel())
            : DEFAULT_TEXT;

      // An unchanged value leaves the label text and style untouched.
      if (value.equals(currentValue))
         return;

      // Series 0 paint must be a java.awt.Color, or the cast throws.
      Paint paint = xyp.getRendererForDataset(dataset).getSeriesPaint(0);
      String textColorStyle = dd.dot().getTextColorStyle((java.awt.Color) paint);

      if (beanTemperature) {
         mouseCoordinatesPane.getTemperatureLabel().setText(value);
         mouseCoordinatesPane.getTemperatureLabel().setStyle(textColorStyle);
      } else {
         mouseCoordinatesPane.getRorLabel().setText(value);
         mouseCoordinatesPane.getRorLabel().setStyle(textColorStyle);         
      }
   }

   
   /**
    * Sets the vertical crosshair style to "crosshair with highlight" as long as at
    * least one of the circles is visible.
    */
   private void updateVerticalCrosshairStyle() {
      ObservableList<String> styleClassList = verticalCrosshair.getStyleClass();
      
      if (dots.stream().anyMatch(dd -> dd.dot().isVisible())) {
         // Checked first so the class is never added twice.
         if (!styleClassList.contains(HIGHLIGHT_STYLE_CLASS))
            styleClassList.add(HIGHLIGHT_STYLE_CLASS);
      } else if (styleClassList.contains(HIGHLIGHT_STYLE_CLASS))
         styleClassList.remove(HIGHLIGHT_STYLE_CLASS);
   }
   
   
   /**
    * Since this class adds JavaFX nodes to an {@link AnchorPane}, they must
    * be explicitly removed or they will show on top of the chart once added. 
    * Even if they are still invisible.
    * 
    * Additionally, if the curves shown in the chart have changed, we must:
    * 
    * <ol>
    *    <li>Remove the circles associated with old curves;
    *    <li>Update the data stored in {@link #dots}.
    * </ol>
    * 
    * We do that here.
    */
   public void updateCrosshairs() {
      // Old dots must leave the pane before the list is cleared, or they stay in the pane with
      // nothing tracking them.
      dots.forEach(d -> anchorPane.getChildren().remove(d.dot()));
      dots.clear();
      // The RoR label stays hidden unless an RoR dataset is found below.
      mouseCoordinatesPane.setRorVisible(false);
      
      final JFreeChart chart = chartViewer.getChart();

      // First, find all datasets matching a curve - and make sure we found 
      // either a beanTemperature, or a beanTemperatureRoR. If we found both,
      // add a crosshair on both series.
      ((CombinedDomainXYPlot) chart.getXYPlot())
         .getSubplots()
         .stream()
         .<Triple<XYPlot, Integer, XYDataset>>flatMap(sp -> {
            XYPlot xyp = sp;
            List<Triple<XYPlot, Integer, XYDataset>> datasets = new ArrayList<>();
            
            // Null datasets are skipped, but i stays the plot's dataset index so the axis lookups
            // match.
            for (int i = 0; i < xyp.getDatasetCount(); i++) {
               XYDataset ds = xyp.getDataset(i);

               if (ds != null) {
                  Object k = ds.getSeriesKey(0);
                  boolean bt = "beanTemperature".equals(k) || BEAN_TEMPERATURE_BB.equals(k);
                  boolean btror = BEAN_TEMPERATURE_ROR.equals(k);
                  
                  if (btror) {
                     mouseCoordinatesPane.setRorVisible(true);
                  }
                  
                  if (bt || btror) {
                     datasets.add(Triple.<XYPlot, Integer, XYDataset>of(xyp, i, ds));
                  }               
               }
            }
            
            return datasets.stream();
         })
         .forEach(t -> {
            XYPlot xyp = t.getLeft();
            XYDataset dataset = t.getRight();
            DotCrosshair dot = new DotCrosshair((Color) xyp.getRendererForDataset(dataset).getSeriesPaint(0));

            dots.add(new DotData(xyp, t.getMiddle(), dataset, dot));
            // Added after the vertical crosshair, so the dots are drawn above it.
            anchorPane.getChildren().add(dot);
         });

      // Dots stay hidden until the next mouse move or chart change draws them.
      resetLabels();
   }

   private void resetLabels() {
      mouseCoordinatesPane.getTemperatureLabel().setText(DEFAULT_TEXT);
      mouseCoordinatesPane.getTimeLabel().setText(DEFAULT_TEXT);
      mouseCoordinatesPane.getRorLabel().setText(DEFAULT_TEXT);
   }
   
   
   private class DotCrosshair extends Circle {   
      /**
       * Builds a hidden dot crosshair filled with the specified color.
       */
      DotCrosshair(final Color fillColor) {
         super(HIGHLIGHT_DOT_RADIUS);
         
         getStyleClass().add("dot-crosshair");
         setStyle(getDotColorStyle(fillColor));

         // Unmanaged, so AnchorPane layout leaves the centre set in drawDot unchanged.
         setManaged(false); // We handle positioning ourselves
         // Mouse events pass through to the chart viewer underneath the dot.
         setMouseTransparent(true);
         setVisible(false); // Hidden until initialized.
      }
      
      
      public String getTextColorStyle(final Color color) {
         return "-fx-text-fill: #"
               + JavaFxUtil.colorToHexString(JavaFxUtil.colorFromAwt(color))
               + ";";
      }

    
      private String getDotColorStyle(final java.awt.Color color) {
         return "-fx-fill: #" + JavaFxUtil.colorToHexString(JavaFxUtil.colorFromAwt(color)) + ";";
      }
   }

   
   /**
    * Simple abstraction for the vertical mouse crosshair in the
    * {@link org.pelviria.roastingintelligence.ui.chart.CurveChart main curve chart}.
    */
   private class VerticalCrosshair extends Line {
      VerticalCrosshair() {
         super();
         getStyleClass().add("vertical-crosshair");

         setManaged(false); // We handle positioning ourselves
         setMouseTransparent(true);
         setVisible(false); // Default is invisible to the user
      }
   }


   /**
    * The index is kept because range-axis lookups take a dataset index.
    */
   private record DotData(XYPlot plot, int datasetIndex, XYDataset dataset, DotCrosshair dot) {
   }
}
