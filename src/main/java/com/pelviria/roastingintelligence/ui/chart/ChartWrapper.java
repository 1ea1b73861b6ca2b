package com.pelviria.roastingintelligence.ui.chart;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.util.ChartUtils;
import com.pelviria.roastingintelligence.ui.util.KeyboardShortcut;
import com.pelviria.roastingintelligence.ui.util.Styles;

import java.util.Objects;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.MenuItem;
import javafx.scene.input.GestureEvent;
import javafx.scene.input.TouchEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;

import org.apache.commons.lang3.Validate;
import org.pelviria.roastingintelligence.ui.chart.CurveChart;
import org.pelviria.roastingintelligence.util.Messages;
import org.jfree.chart.fx.ChartCanvas;
import org.jfree.chart.fx.ChartViewer;

/**
 * This is a simple wrapper class around a {@link CurveChart} - the wrapper 
 * adds: 
 * <ul> 
 *    <li>zoom and pan capabilities in the UI;
 *    <li>a set of easy to use buttons in the UI to interact with the chart.
 * </ul>
 */
public class ChartWrapper extends BorderPane {
   /**
    * All fields stay null until init is called; the getters and toolbar methods need init to have
    * run first.
    */
   private CurveChart chart;
   private AnchorPane chartAnchorPane;
   private ButtonBar chartToolbar;
   
   private ChartViewer chartViewer;
   
   private MouseCoordinatesPane mouseCoordinates;
   private MouseCoordinatesTracker mouseCoordinatesTracker;   
   private MenuItem resetMenuItem;
   
    
   /**
    * Call once after construction; this builds the viewer, the toolbar and the mouse tracker.
    */
   public void init(final CurveChart curveChart) {      
      this.chart = curveChart;
            
      chartViewer = new ChartViewer(curveChart.getJFreeChart());
      
      if (JavaFxUtil.isTouchScreenDetected()) {
         // Prevent the chart panel from zooming/panning/rotating in response to touch events
         chartViewer.addEventFilter(TouchEvent.ANY, event -> event.consume());
         chartViewer.addEventFilter(GestureEvent.ANY, event -> event.consume());
      }
      
      ChartCanvas chartCanvas = chartViewer.getCanvas();
      
      ChartUtils.replaceZoomHandler(chartCanvas);
            
      resetMenuItem = new MenuItem(Messages.m_("Reset axes"));
      resetMenuItem.setAccelerator(KeyboardShortcut.CTRL_R.getKeyCodeCombination());      
      // setOnResetAction replaces this whole handler, so a replacement must restore the zoom
      // itself if that is still wanted.
      resetMenuItem.setOnAction(e -> {
         ChartUtils.restoreZoom(chartViewer);
         e.consume();
      });      
      // Shown in the viewer's own context menu; the Ctrl+R accelerator fires the same action.
      chartViewer.getContextMenu().getItems().add(resetMenuItem);
            
      
      chartAnchorPane = new AnchorPane(chartViewer);
      // Zero anchors on all four sides make the viewer fill the pane; the tracker draws its
      // crosshair nodes in this same pane.
      AnchorPane.setTopAnchor(chartViewer, 0d);
      AnchorPane.setBottomAnchor(chartViewer, 0d);
      AnchorPane.setLeftAnchor(chartViewer, 0d);
      AnchorPane.setRightAnchor(chartViewer, 0d);
      
      BorderPane chartAlarmBorderPane = new BorderPane(chartAnchorPane);
      chartAlarmBorderPane.getStyleClass().add("pane--elevated");
            
      mouseCoordinates = new MouseCoordinatesPane();
      // RIGHT places the coordinates pane after the BIG_GAP, so nodes added on the left side stay
      // to its left.
      ButtonBar.setButtonData(mouseCoordinates, ButtonBar.ButtonData.RIGHT);
      ButtonBar.setButtonUniformSize(mouseCoordinates, false);
      
      // Button order: LEFT nodes first, then a big gap, then RIGHT nodes, grouped by each node's
      // button data rather than by list position.
      chartToolbar = new ButtonBar(
        ButtonBar.ButtonData.LEFT.getTypeCode() +
        ButtonBar.ButtonData.BIG_GAP.getTypeCode() +
        ButtonBar.ButtonData.RIGHT.getTypeCode()
      );      
      chartToolbar.setStyle("-fx-background-insets: 0 8 0 8;");
      chartToolbar.setMinHeight(32);
      BorderPane.setMargin(chartToolbar, Styles.INSETS_TOP_RIGHT_LEFT_SMALL);
      chartToolbar.getButtons().add(mouseCoordinates);

      setTop(chartToolbar);
      setCenter(chartAlarmBorderPane);

      // Created last because the tracker registers itself on the viewer and adds its crosshair to
      // chartAnchorPane.
      mouseCoordinatesTracker = new MouseCoordinatesTracker(
         chartViewer, mouseCoordinates, chartAnchorPane);
   }


   /**
    * Adds a node to the left side of the toolbar. The injected node should …
    * well … be in the left/upper hemisphere. Small buttons, drop lists or
    * labeled icons are preferred – large buttons will just make the
    * interface look unpolished and complex.
    *
    * @param leftToolbarContent The node (eg.: button) to add to the left
    *                           side of the toolbar.
    */
   public void addToLeftToolbarSide(final Node leftToolbarContent) {
      Objects.requireNonNull(leftToolbarContent, "Null 'leftToolbarContent' parameter.");

      ButtonBar.setButtonData(leftToolbarContent, ButtonBar.ButtonData.LEFT);
      ButtonBar.setButtonUniformSize(leftToolbarContent, false);

      // Add at index 0 – this will maintain order! Example:
      //
      // Original state:
      //
      //    0: mouseCoordinates
      //    1: Add button
      //    2: Remove button
      //    3: Trash button
      //    4: Window button
      //
      // After injection of "Move Up" to left side:
      //
      //    0: Move Up
      //    1: mouseCoordinates
      //    2: Add button
      //    3: Remove button
      //    4: Trash button
      //    5: Window button
      chartToolbar.getButtons().add(0, leftToolbarContent);
   }

   
   public void addToRightToolbarSide(final Node rightToolbarContent) {
      Objects.requireNonNull(rightToolbarContent, "Null 'rightToolbarContent' parameter.");

      // Appended at the end of the list; the RIGHT button data keeps it in the right-hand group.
      ButtonBar.setButtonData(rightToolbarContent, ButtonBar.ButtonData.RIGHT);
      ButtonBar.setButtonUniformSize(rightToolbarContent, false);
      
      chartToolbar.getButtons().add(rightToolbarContent);
   }
   
   
   public void removeFromToolbar(final Node node) {
      Objects.requireNonNull(node, "Null 'node' parameter.");
      // The coordinates pane must stay in the toolbar; passing it throws IllegalArgumentException.
      // A node that is not in the toolbar is simply not removed.
      Validate.isTrue(node != this.mouseCoordinates, "Cannot remove the mouse coordinates pane.");

      chartToolbar.getButtons().remove(node);
   }
   

   public MouseCoordinatesPane getMouseCoordinates() {
      return mouseCoordinates;
   }
   
   
   public AnchorPane getChartAnchorPane() {
      return chartAnchorPane;
   }

   public ChartViewer getChartViewer() {
      return chartViewer;
   }

   public CurveChart getChart() {
      return chart;
   }

   
   public void dispose() {
      // Call at most once: chart is null afterwards, so getChart returns null and a second call
      // fails.
      chart.dispose();
      chart = null;
   }

   public EventHandler<ActionEvent> getOnResetAction() {
      // This is the built-in reset-zoom handler until setOnResetAction replaces it.
      return resetMenuItem.getOnAction();
   }

   public void setOnResetAction(final EventHandler<ActionEvent> action) {
      resetMenuItem.setOnAction(action);
   }

   /**
    * See {@link MouseCoordinatesTracker#updateCrosshairs()}.
    */
   public void updateCrosshairs() {
      // Call whenever the set of curves in the chart changes, so the dots match the current
      // datasets.
      mouseCoordinatesTracker.updateCrosshairs();
   }
}
