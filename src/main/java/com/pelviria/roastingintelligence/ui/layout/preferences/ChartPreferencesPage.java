/*
 * Preference page for chart settings: axis ranges, how events are marked, which comments are
 * shown, and the threshold for showing the gas curve as comments. Its getter and setter pairs
 * translate between stored preference values and the FXML-injected editors, for example seconds
 * against the x-axis editor's milliseconds, and a non-positive threshold against an unchecked box.
 * initialize splits translated sentences around placeholders to fill split labels, and installs
 * validators and linked min and max ranges. Axis reset runs a Runnable handed in by the caller,
 * and the caller also drives the "changed" label and the reset button's disabled state.
 */
package com.pelviria.roastingintelligence.ui.layout.preferences;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.components.FormComponent;
import com.pelviria.roastingintelligence.ui.components.MeasureEditor;
import com.pelviria.roastingintelligence.ui.components.TimeEditor;
import com.pelviria.roastingintelligence.ui.layout.CommentsCustomizationTable;
import com.pelviria.roastingintelligence.ui.util.Validators;
import com.pelviria.util.model.Unit;

import java.net.URL;
import java.util.LinkedHashSet;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.util.Messages;

public class ChartPreferencesPage extends GridPane implements Initializable {
	private final Log log = LogFactory.getLog(ChartPreferencesPage.class);

	/**
	 * Guards against reentry: the setter below changes the editor's value, which fires the
	 * editor's listener, which calls the setter again; the flag turns that nested call into a
	 * no-op.
	 */
	private final AtomicBoolean updatingGasCurveAsCommentsEditor = new AtomicBoolean(false);

	@FXML
	private TimeEditor chartXAxisField;
	@FXML
	private MeasureEditor chartYAxisMinField;
	@FXML
	private MeasureEditor chartYAxisMaxField;
	@FXML
	private MeasureEditor chartRorMinField;
	@FXML
	private MeasureEditor chartRorMaxField;
	@FXML
	private Button chartAxesResetButton;
	@FXML
	private Label chartAxesChangedLabel;

	@FXML
	private Label markEventsPrefixLabel;
	@FXML
	private ToggleGroup markEventsToggleGroup;
	@FXML
	private RadioButton markEventsByTempRadio;
	@FXML
	private RadioButton markEventsByTimeRadio;

	@FXML
	private CheckBox eventAutoMarkingCheckbox;
	@FXML
	private CheckBox referenceCommentHistoryHiddenCheckbox;
	@FXML
	private CheckBox gasCurveAsCommentsCheckbox;
	@FXML
	private MeasureEditor gasCurveAsCommentsEditor;
	@FXML
	private Label gasCurveAsCommentsSuffixLabel;

	@FXML
	private CommentsCustomizationTable commentsCustomizationTable;

	@FXML
	private Label xAxisLabel;

	@FXML
	private Label yAxisLabel;

	@FXML
	private FormComponent eventsForm;

	@FXML
	private FormComponent commentsForm;

	/**
	 * Supplied by the owner of this page; until it is set, resetChartAxes does nothing.
	 */
	private Runnable chartAxesResetter;

	public ChartPreferencesPage(){
		JavaFxUtil.loadComponent(this);
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		String translation = Messages.m_("Show gas curve as comments when there are no more than {0}");
		// The braces are escaped because { is a regex quantifier. Text before the placeholder goes
		// on the checkbox and text after it goes on the suffix label, so the editor sits between
		// them.
		String[] translationParts = translation.split("\\{0\\}");

		gasCurveAsCommentsCheckbox.setText(translationParts[0]);
		// A translation without the placeholder yields a single part, and the suffix label then
		// keeps its FXML text.
		if (translationParts.length > 1) {
			gasCurveAsCommentsSuffixLabel.setText(translationParts[1]);
		}
		Validators.setValidator(gasCurveAsCommentsEditor, -1, 1000);
		// Typed values go through the setter, which checks the box for positive values and
		// unchecks it and resets the editor to 25 for zero or negative ones.
		gasCurveAsCommentsEditor.valueProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue != null) {
				setGasCurveAsCommentsThreshold(newValue.intValue());
			}
		});

		String key = "Mark or hide by ☑ Bean Temperature ☑ Time";
		String message = Messages.m_(key);
		// Splitting on the bare marker keeps the spaces around each part; a translation without
		// exactly two markers is logged and the English key is used instead.
		String[] markText = message.split("☑");

		if (markText.length != 3) {
			log.error("Inaccurate translation: " + message);
			// Splitting the key on " ☑ " gives "Mark or hide by", "Bean Temperature" and "Time".
			markText = key.split(" ☑ ");
		}

		markEventsPrefixLabel.setText(markText[0]);
		markEventsByTempRadio.setText(markText[1]);
		markEventsByTimeRadio.setText(markText[2]);

		// The time editor holds milliseconds, so the minimum is one second.
		Validators.setValidator(chartXAxisField, 1000L, Validators.ABSOLUTE_MAX_TIME);

		chartYAxisMinField.enableUnitValueCoupling(false);
		chartYAxisMaxField.enableUnitValueCoupling(false);
		chartRorMinField.enableUnitValueCoupling(true);
		chartRorMaxField.enableUnitValueCoupling(true);
		Validators.setValidator(chartYAxisMinField, 10000d);
		Validators.setValidator(chartYAxisMaxField, 10000d);
		Validators.bindRanges(chartYAxisMinField, chartYAxisMaxField, 1);
		Validators.setValidator(chartRorMinField, -1000d, 1000d);
		Validators.setValidator(chartRorMaxField, -1000d, 1000d);
		Validators.bindRanges(chartRorMinField, chartRorMaxField, 1);

		// Binding managed to visible means the label takes no layout space while it is hidden.
		chartAxesChangedLabel.managedProperty().bind(chartAxesChangedLabel.visibleProperty());
		resetChangeLabel();

		PreferencesPanel.addTitleArrow(xAxisLabel);
		PreferencesPanel.addTitleArrow(yAxisLabel);
		PreferencesPanel.addTitleArrow(eventsForm);
		PreferencesPanel.addTitleArrow(commentsForm);

	}

	@FXML
	public void resetChartAxes() {
		if (chartAxesResetter != null) {
			chartAxesResetter.run();
		}
	}

	public void setChartAxesResetter(Runnable chartAxesResetter) {
		this.chartAxesResetter = chartAxesResetter;
	}

	public ObjectProperty<Long> chartXAxisProperty() {
		return chartXAxisField.valueProperty();
	}

	public long getChartXAxis() {
		// Integer division drops the fraction: 90500 ms is read back as 90 seconds, and setting 90
		// writes 90000 ms.
		return chartXAxisField.getValue() / 1000;
	}

	public void setChartXAxis(long chartXAxis) {
		chartXAxisField.setValue(chartXAxis * 1000);
	}

	public ObjectProperty<Number> chartYAxisMinProperty() {
		return chartYAxisMinField.valueProperty();
	}

	public int getChartYAxisMin() {
		// Any fractional part of the editor value is truncated.
		return chartYAxisMinField.getValue().intValue();
	}

	public void setChartYAxisMin(int chartYAxisMin) {
		chartYAxisMinField.setValue(chartYAxisMin);
	}

	public ObjectProperty<Unit> chartYAxisMinUnitProperty() {
		return chartYAxisMinField.unitProperty();
	}

	public ObjectProperty<Number> chartYAxisMaxProperty() {
		return chartYAxisMaxField.valueProperty();
	}

	public int getChartYAxisMax() {
		return chartYAxisMaxField.getValue().intValue();
	}

	public void setChartYAxisMax(int chartYAxisMax) {
		chartYAxisMaxField.setValue(chartYAxisMax);
	}

	public ObjectProperty<Unit> chartYAxisMaxUnitProperty() {
		return chartYAxisMaxField.unitProperty();
	}

	public ObjectProperty<Number> chartRorMinProperty() {
		return chartRorMinField.valueProperty();
	}

	public int getChartRorMin() {
		return chartRorMinField.getValue().intValue();
	}

	public void setChartRorMin(int chartRorMin) {
		chartRorMinField.setValue(chartRorMin);
	}

	public ObjectProperty<Unit> chartRorMinUnitProperty() {
		return chartRorMinField.unitProperty();
	}

	public ObjectProperty<Number> chartRorMaxProperty() {
		return chartRorMaxField.valueProperty();
	}

	public int getChartRorMax() {
		return chartRorMaxField.getValue().intValue();
	}

	public void setChartRorMax(int chartRorMax) {
		chartRorMaxField.setValue(chartRorMax);
	}

	public ObjectProperty<Unit> chartRorMaxUnitProperty() {
		return chartRorMaxField.unitProperty();
	}

	public boolean isCommentingByTempEnabled() {
		// Requires a selected toggle; its user data is compared case-insensitively with "TEMP", so
		// anything else, such as "TIME", gives false.
		return "TEMP".equalsIgnoreCase(markEventsToggleGroup.getSelectedToggle().getUserData()
			.toString());
	}

	public void setCommentingByTempEnabled(boolean commentingByTempEnabled) {
		// true maps to "TEMP" and false to "TIME", the same user data values that the getter
		// reads.
		JavaFxUtil.selectToggle(markEventsToggleGroup, commentingByTempEnabled ? "TEMP" : "TIME");
	}

	public boolean isEventAutoMarkingEnabled() {
		return eventAutoMarkingCheckbox.isSelected();
	}

	public void setEventAutoMarkingEnabled(boolean eventAutoMarkingEnabled) {
		eventAutoMarkingCheckbox.setSelected(eventAutoMarkingEnabled);
	}

	public boolean isReferenceCommentHistoryHidden() {
		return referenceCommentHistoryHiddenCheckbox.isSelected();
	}

	public void setReferenceCommentHistoryHidden(boolean hideReferencePastComments) {
		referenceCommentHistoryHiddenCheckbox.setSelected(hideReferencePastComments);
	}

	public int getGasCurveAsCommentsThreshold() {
		// An unchecked box gives -1, the same value the editor listener and the setter treat as
		// disabled.
		if (gasCurveAsCommentsCheckbox.isSelected()) {
			return gasCurveAsCommentsEditor.getValue().intValue();
		}
		return -1;
	}

	public void setGasCurveAsCommentsThreshold(int gasCurveAsCommentsThreshold) {
		// compareAndSet lets only the outermost call proceed; the listener call triggered by
		// setValue finds the flag already set.
		if (updatingGasCurveAsCommentsEditor.compareAndSet(false, true)) {
			try {
				// 1500 checks the box and stores 1000, while 0 or -1 unchecks it and stores 25.
				if (gasCurveAsCommentsThreshold > 0) {
					gasCurveAsCommentsCheckbox.setSelected(true);
					gasCurveAsCommentsEditor.setValue(Math.min(1000,
						gasCurveAsCommentsThreshold));
				} else {
					gasCurveAsCommentsCheckbox.setSelected(false);
					gasCurveAsCommentsEditor.setValue(25);
				}
			} finally {
				// The finally clears the flag even if setValue throws, so later calls are not
				// blocked.
				updatingGasCurveAsCommentsEditor.set(false);
			}
		}
	}

	public String[] getEnabledEventsSidebar() {
		return commentsCustomizationTable.getEnabledEventsSidebar();
	}

	public void setEnabledEventsSidebar(String... events) {
		commentsCustomizationTable.setEnabledEventsSidebar(events);
	}

	public String[] getEnabledEventsChart() {
		return commentsCustomizationTable.getEnabledEventsChart();
	}

	public void setEnabledEventsChart(String... events) {
		commentsCustomizationTable.setEnabledEventsChart(events);
	}

	public String[] getEnabledEventsPopup() {
		return commentsCustomizationTable.getEnabledEventsPopup();
	}

	public void setEnabledEventsPopup(String... events) {
		commentsCustomizationTable.setEnabledEventsPopup(events);
	}

	public Set<String> getPreFills() {
		// LinkedHashSet keeps "gas" ahead of "airflow" in the returned set.
		Set<String> preFills = new LinkedHashSet<>();
		if (commentsCustomizationTable.isGasPreFillEnabled()) {
			preFills.add("gas");
		}
		if (commentsCustomizationTable.isAirflowPreFillEnabled()) {
			preFills.add("airflow");
		}
		return preFills;
	}

	public void setPreFills(Set<String> preFills) {
		// Only the keys "gas" and "airflow" are read; any other entries are ignored.
		commentsCustomizationTable.setGasPreFillEnabled(preFills.contains("gas"));
		commentsCustomizationTable.setAirflowPreFillEnabled(preFills.contains("airflow"));
	}

	public void setChartAxesChangedLabelVisible(boolean visible) {
		chartAxesChangedLabel.setVisible(visible);
	}

	public void resetChangeLabel() {
		// Hides the label, which by the managed binding also frees its layout space; initialize
		// calls this so the page starts hidden.
		chartAxesChangedLabel.setVisible(false);
	}

	public BooleanProperty chartAxesResetButtonDisableProperty() {
		// Returned so a caller can bind the reset button's enabled state to whether the axes
		// differ from their defaults.
		return chartAxesResetButton.disableProperty();
	}

}
