package com.pelviria.roastingintelligence.ui.util;

import com.pelviria.roastingintelligence.model.alarms.Alarm;
import com.pelviria.roastingintelligence.model.alarms.AlarmType;
import com.pelviria.roastingintelligence.ui.AlarmController;
import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.chart.ChartWrapper;

import java.awt.Color;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.WeakListChangeListener;
import javafx.scene.layout.AnchorPane;

/**
 * Utility methods concerning alarms.
 */
public final class AlarmsUtil {

	private static final String CHART_ALARMED_STYLE = "chart--alarmed";

	/**
	 * Adds alarms handlers to the specified chart wrapper.
	 *
	 * @param chartWrapper the chart wrapper to configure. Nonnull.
	 * @param alarmController the alarm controller to integrate with the chart. Nonnull.
	 */
	public static void addAlarmsBorderHandler(final ChartWrapper chartWrapper, final AlarmController alarmController) {
		final AnchorPane chartAnchorPane = chartWrapper.getChartAnchorPane();
		// The following code enables the use of a chart specific color for the chart border.
		final ChangeListener<Boolean> visualAlarmEngagedListener = (observable, oldValue, newValue) -> {
			// An engaged alarm adds the style class, a disengaged one removes it.
			if (newValue) {
				// Alarms engaged
				chartAnchorPane.getStyleClass().add(CHART_ALARMED_STYLE);
			} else {
				// Alarms disengaged
				chartAnchorPane.getStyleClass().remove(CHART_ALARMED_STYLE);
			}
		};
		// The weak listener alone would let the listener be garbage collected, so we hold a reference to the listener used to react
		// to visual alarms being engaged and disengaged.
		chartWrapper.getProperties().put("visualAlarmEngagedListener", visualAlarmEngagedListener);
		// Use of a WeakChangeListener is to avoid leaking.
		alarmController.visualAlarmEngagedProperty().addListener(new WeakChangeListener<>(visualAlarmEngagedListener));
		// The listener only reports later changes, so the current state is applied now.
		if (alarmController.isVisualAlarmEngaged()) {
			chartAnchorPane.getStyleClass().add(CHART_ALARMED_STYLE);
		}

		final ObservableList<AlarmController.TriggeredAlarmHolder> triggeredAlarms = alarmController.getTriggeredAlarms();
		// Any change to the list, including removals, recomputes the color from the list as it is
		// then.
		final ListChangeListener<AlarmController.TriggeredAlarmHolder> triggeredAlarmsListener = c -> updateAlarmedChartColor(chartAnchorPane, triggeredAlarms);
		// The weak listener alone would let the listener be garbage collected, so we hold a reference to the listener used to react
		// to any alarms being triggered.
		chartWrapper.getProperties().put("triggeredAlarmsListener", triggeredAlarmsListener);
		// Use of a WeakListChangeListener is to avoid leaking.
		triggeredAlarms.addListener(new WeakListChangeListener<>(triggeredAlarmsListener));
		// Applies the color for alarms already triggered before this call.
		updateAlarmedChartColor(chartAnchorPane, triggeredAlarms);
	}

	/**
	 * Returns the icon matching the trigger direction of the specified alarm.
	 *
	 * @param alarm the alarm to get the icon of. Nonnull.
	 *
	 * @return the icon matching the trigger direction of the specified alarm.
	 */
	public static Icon iconForDirection(final Alarm alarm) {
		// A measure-based alarm picks from one icon set, any other type from the other.
		final boolean isMeasure = alarm.getType() == AlarmType.MEASURE_BASED;
		Icon icon;
		switch (alarm.getTargetDirection()) {
			case HIGHER:
				icon = isMeasure ? Icon.ARROW_DOWN : Icon.ARROW_RIGHT;
				break;

			case LOWER:
				icon = isMeasure ? Icon.ARROW_UP : Icon.ARROW_LEFT;
				break;

			case ANY:
				icon = isMeasure ? Icon.REORDER : Icon.SWITCH;
				break;

			default:
				// Reached only for a direction constant not listed above. A null direction fails
				// at the switch with NullPointerException.
				throw new IncompatibleClassChangeError();
		}
		return icon;
	}

	/**
	 * Measure-based alarms always have a direction. Event-based ones have one unless their trigger
	 * is "time". Other types never do.
	 */
	public static boolean hasDirection(final Alarm alarm) {
		return alarm.getType() == AlarmType.MEASURE_BASED
				|| alarm.getType() == AlarmType.EVENT_BASED && !"time".equals(alarm.getTrigger());
	}

	private static String getAlarmedChartColorStyle(final Color awtColor) {
		// The AWT color goes to JavaFX first. Its hex string follows "#" in the style.
		return "-fx-color-alarmed-chart: #" + JavaFxUtil.colorToHexString(JavaFxUtil.colorFromAwt(awtColor));
	}

	private static void updateAlarmedChartColor(final AnchorPane chartAnchorPane, final ObservableList<AlarmController.TriggeredAlarmHolder> triggeredAlarms) {
		// With no triggered alarms the pane keeps whatever inline style it had.
		if (!triggeredAlarms.isEmpty()) {
			// The last entry of the list decides the color.
			final AlarmController.TriggeredAlarmHolder triggeredAlarm = triggeredAlarms.get(triggeredAlarms.size() - 1);
			// This replaces the whole inline style of the pane.
			chartAnchorPane.setStyle(getAlarmedChartColorStyle(triggeredAlarm.getAlarm().getVisualFeedbackColor()));
		}
	}

	private AlarmsUtil() {
		// prevent instantiation
	}

}
