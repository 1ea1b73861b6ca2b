/*
 * Builds the rate-of-rise preferences form. initialize fills the interval selector with the
 * default rise rates, shown in seconds, and preselects 60, while the smoothing choice is held in a
 * toggle group. The getters and setters read and write these controls directly. rorValueProperty
 * exposes the interval's live value so callers can react to changes.
 */
package com.pelviria.roastingintelligence.ui.layout.preferences;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.components.FormComponent;
import com.pelviria.roastingintelligence.ui.util.RendererListCell;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;

import org.pelviria.roastingintelligence.Defaults;
import org.pelviria.roastingintelligence.util.Smoothing;

public class RorPreferencesPage extends GridPane implements Initializable {

	@FXML private ToggleGroup rorSmoothingToggleGroup;
	@FXML private ComboBox<Integer> rorComboBox;
	@FXML private FormComponent timeExpressionForm;
	
	public RorPreferencesPage() {
		JavaFxUtil.loadComponent(this);
	}
	
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// Shows each interval with a seconds suffix, so 60 becomes "60s".
		Function<Integer, String> renderFunction = (v) -> v + "s";
		rorComboBox.setItems(FXCollections.observableArrayList(Defaults.RISE_RATES));
		rorComboBox.setButtonCell(new RendererListCell<>(renderFunction));
		rorComboBox.setCellFactory(listView -> new RendererListCell<>(renderFunction));
		// getRor unboxes this value into an int, so the selector must hold a non-null value
		// whenever it is read.
		rorComboBox.setValue(60);
		
		PreferencesPanel.addTitleArrow(timeExpressionForm);
	}	
	
	/**
	 * @see #setRorSmoothing(Smoothing)
	 */
	public Smoothing getRorSmoothing() {
		// Each toggle's user data must hold a Smoothing constant name, the same string
		// setRorSmoothing selects by. A toggle must also be selected, since getSelectedToggle
		// returns null otherwise.
		return Smoothing.valueOf(rorSmoothingToggleGroup.getSelectedToggle().getUserData().toString());
	}

	/**
	 * @see #getRorSmoothing()
	 */
	public void setRorSmoothing(Smoothing smoothing) {
		JavaFxUtil.selectToggle(rorSmoothingToggleGroup, smoothing.name());
	}

	/**
	 * Returns the rise rate in seconds.
	 *
	 * @return The ror value
	 * @see #setRor(int)
	 */
	public int getRor() {
		return rorComboBox.getValue();
	}

	/**
	 * @see #getRor()
	 */
	public void setRor(int ror) {
		rorComboBox.setValue(ror);
	}
	
	public ReadOnlyObjectProperty<Integer> rorValueProperty() {
		// Exposed read-only, so listeners can observe interval changes but must go through setRor
		// to change the value.
		return rorComboBox.valueProperty();
	}
}
