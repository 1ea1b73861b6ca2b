package com.pelviria.roastingintelligence.ui.layout;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.components.InfoBox;
import com.pelviria.roastingintelligence.ui.components.ToggleSwitch;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;

import org.apache.commons.lang3.SystemUtils;
import org.pelviria.roastingintelligence.util.Messages;

/**
 * Controller for managing the Comments Customization Table layout file
 */
public class CommentsCustomizationTable extends BorderPane implements Initializable {

	/**
	 * Hex colours without '#'. The prefix is added where the style is built.
	 */
	private static final String GREEN = "d9dfd4";
	private static final String WHITE = "fcfbfc";
	private static final String GREEN_WHITE = "e7ebe3";
	/**
	 * Array order sets the grid rows: entry i goes to row i + 2. The keys are also message keys
	 * for the row labels. The last entry gets no popup checkbox in the grid.
	 */
	private static final String[] COMMENTS = new String[] {"gas","airflow","colorChange","firstCrack","secondCrack","TEXT_COMMENT"};

	@FXML
	private GridPane gridPane;
	@FXML
	private ToggleSwitch gasPreFillToggle;
	@FXML
	private ToggleSwitch airflowPreFillToggle;

	private final Map<String, CheckBox> sidebarCheckBoxes = new HashMap<>();
	private final Map<String, CheckBox> chartCheckBoxes = new HashMap<>();
	private final Map<String, CheckBox> popupCheckBoxes = new HashMap<>();


	/**
	 * Controller for managing the Comments Customization Table layout
	 */
	public CommentsCustomizationTable() {
		JavaFxUtil.loadComponent(this);
	}

	/**
	 * Initialize the Comments Customization Table layout
	 *
	 * @param location  provided by JavaFx
	 * @param resources provided by JavaFx
	 */
	@Override
	public void initialize(URL location, ResourceBundle resources) {

		for (Node child : gridPane.getChildren()) {
			if (child instanceof Label label) {
				// Matches the exact label text from the layout, so it must stay "Ctrl+1" to
				// "Ctrl+3". On macOS these become Cmd.
				switch (label.getText()) {
					case "Ctrl+1":
						label.setText(SystemUtils.IS_OS_MAC ? Messages.m_("Cmd+1") : Messages.m_("Ctrl+1"));
						break;
					case "Ctrl+2":
						label.setText(SystemUtils.IS_OS_MAC ? Messages.m_("Cmd+2") : Messages.m_("Ctrl+2"));
						break;
					case "Ctrl+3":
						label.setText(SystemUtils.IS_OS_MAC ? Messages.m_("Cmd+3") : Messages.m_("Ctrl+3"));
						break;
				}
			}
		}

		for (int i = 0; i < COMMENTS.length; ++i) {
			sidebarCheckBoxes.put(COMMENTS[i], new CheckBox());
			chartCheckBoxes.put(COMMENTS[i], new CheckBox());
			popupCheckBoxes.put(COMMENTS[i], new CheckBox());
			// the first two rows are reserved for the headers
			gridPane.add(new Label(Messages.m_(COMMENTS[i])), 0, i + 2);
			gridPane.add(sidebarCheckBoxes.get(COMMENTS[i]), 1, i + 2);
			gridPane.add(chartCheckBoxes.get(COMMENTS[i]), 2, i + 2);
			// TEXT_COMMENT still has a popup checkbox in the map, just not in the grid.
			// setEnabledEventsPopup can select it, and getEnabledEventsPopup then reports it.
			if (i != COMMENTS.length - 1) {
				gridPane.add(popupCheckBoxes.get(COMMENTS[i]), 3, i + 2);
			}
		}

		// Wrap each node below the first row in a StackPane so its cell can be styled
		for (Node node : new ArrayList<>(gridPane.getChildrenUnmodifiable())) {
			// Loops over a copy, because each node is removed from the children and added back
			// inside a StackPane.
			Integer rowIndex = GridPane.getRowIndex(node);
			// A null row index means row 0, so the header row is never wrapped.
			if (rowIndex == null || rowIndex <= 0) {
				continue;
			}

			Integer columnIndex = GridPane.getColumnIndex(node);
			if (columnIndex == null) {
				continue;
			}

			Integer columnSpan = GridPane.getColumnSpan(node);
			Integer rowSpan = GridPane.getRowSpan(node);

			gridPane.getChildren().remove(node);
			StackPane stackPane = new StackPane();
			if (!(node instanceof InfoBox)) {
				stackPane.setPadding(new Insets(3));
			}
			stackPane.getChildren().add(node);
			// Column 0 holds the names, aligned right toward their checkboxes.
			StackPane.setAlignment(node, columnIndex == 0 ? Pos.CENTER_RIGHT : Pos.CENTER);

			// alternate row colors
			if (rowIndex == 2 || rowIndex == 4 || rowIndex == 6 || rowIndex == 8) {
				// Rows 2, 4, 6 and 8 are shaded, with a lighter tone in columns 3 and 4. Odd rows
				// get white in those two columns only. rowIndex > 0 always holds here.
				stackPane.setStyle("-fx-background-color: #" + (columnIndex == 3 || columnIndex == 4 ? GREEN_WHITE : GREEN));
			} else if (rowIndex > 0 && (columnIndex == 3 || columnIndex == 4)) {
				stackPane.setStyle("-fx-background-color: #" + WHITE);
			}

			// Unset spans count as 1.
			gridPane.add(stackPane, columnIndex, rowIndex, columnSpan != null ? columnSpan : 1, rowSpan != null ? rowSpan : 1);
		}

		JavaFxUtil.setDefaultLineSpacing(this);

	}

	/**
	 * The result is sorted, so order does not depend on HashMap iteration. For example, airflow
	 * and gas checked give {"airflow", "gas"}.
	 */
	private String[] getEvents(Map<String, CheckBox> checkBoxes) {
		List<String> events = new ArrayList<>();
		for (Map.Entry<String, CheckBox> entry : checkBoxes.entrySet()) {
			if (entry.getValue().isSelected()) {
				events.add(entry.getKey());
			}
		}
		String[] array = events.toArray(new String[events.size()]);
		Arrays.sort(array);
		return array;
	}

	private void setEvents(Map<String, CheckBox> checkBoxes, String... events) {
		// A null array leaves every checkbox as it is, and an empty one clears them all. The
		// caller's array is sorted in place, which binarySearch needs. Names that have no checkbox
		// are ignored.
		if (events != null) {
			Arrays.sort(events);
			for (Map.Entry<String, CheckBox> entry : checkBoxes.entrySet()) {
				entry.getValue().setSelected(Arrays.binarySearch(events, entry.getKey()) >= 0);
			}
		}
	}

	/**
	 * @return the currently enabled sidebar events
	 */
	public String[] getEnabledEventsSidebar() {
		return getEvents(sidebarCheckBoxes);
	}

	/**
	 * @param events the sidebar events to enable
	 */
	public void setEnabledEventsSidebar(String... events) {
		setEvents(sidebarCheckBoxes, events);
	}

	/**
	 * @return the currently enabled chart events
	 */
	public String[] getEnabledEventsChart() {
		return getEvents(chartCheckBoxes);
	}

	/**
	 * @param events the chart events to enable
	 */
	public void setEnabledEventsChart(String... events) {
		setEvents(chartCheckBoxes, events);
	}

	/**
	 * @return the currently enabled popup events
	 */
	public String[] getEnabledEventsPopup() {
		return getEvents(popupCheckBoxes);
	}

	/**
	 * @param events the popup events to enable
	 */
	public void setEnabledEventsPopup(String... events) {
		setEvents(popupCheckBoxes, events);
	}

	/**
	 * @return whether the gas Pre-Fill event is enabled
	 */
	public boolean isGasPreFillEnabled() {
		return gasPreFillToggle.isOn();
	}

	/**
	 * @param gasPreFillEnabled whether the gas Pre-Fill event is enabled
	 */
	public void setGasPreFillEnabled(boolean gasPreFillEnabled) {
		gasPreFillToggle.setOn(gasPreFillEnabled);
	}

	/**
	 * @return whether the airflow Pre-Fill event is enabled
	 */
	public boolean isAirflowPreFillEnabled() {
		return airflowPreFillToggle.isOn();
	}

	/**
	 * @param airflowPreFillEnabled whether the airflow Pre-Fill event is enabled
	 */
	public void setAirflowPreFillEnabled(boolean airflowPreFillEnabled) {
		airflowPreFillToggle.setOn(airflowPreFillEnabled);
	}

}
