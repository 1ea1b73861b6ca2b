/*
 * Builds the print-label preferences form. initialize fills the style, QR position, font size and
 * date format selectors, and binds the label editor to the chosen style and QR position. Each
 * preference has a getter and a setter that read or write its control directly. The style and
 * label mapping setters are the exception: they defer their change to the FX application thread.
 * The preview action copies the current form values into a fresh AppModel and fills it with fixed
 * machine, profile and lot records. It then builds a roast that refers to those records by id and
 * passes both to the function supplied through setPrintFunction.
 */
package com.pelviria.roastingintelligence.ui.layout.preferences;

import com.pelviria.roastingintelligence.Data;
import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.components.DragAndDropLabelEditor;
import com.pelviria.roastingintelligence.ui.components.FormComponent;
import com.pelviria.roastingintelligence.ui.components.RoastLabel;
import com.pelviria.roastingintelligence.ui.util.RendererListCell;
import com.pelviria.roastingintelligence.ui.util.TranslatedListCell;
import com.pelviria.util.model.Unit;

import java.net.URISyntaxException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.GridPane;
import javafx.util.Callback;

import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.Defaults;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.LotTransaction;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.remote.Version;
import org.pelviria.roastingintelligence.util.Messages;

public class PrintPreferencesPage extends GridPane implements Initializable {

	@FXML private FormComponent labelStyleForm;
	@FXML private ComboBox<RoastLabel.RoastLabelStyle> labelStyleSelector;
	@FXML private FormComponent qrCodePositionForm;
	@FXML private ComboBox<RoastLabel.QrCodePosition> qrCodePositionSelector;
	@FXML private ComboBox<Integer> printFontSizeComboBox;
	@FXML private FormComponent titleVisibleForm;
	@FXML private CheckBox titleVisibleCheckBox;
	@FXML private FormComponent dateFormatForm;
	@FXML private ComboBox<RoastLabel.DateFormatter> dateFormatComboBox;
	@FXML private DragAndDropLabelEditor printLabelEditor;
	@FXML private FormComponent baseFontSizeForm;
	
	/**
	 * Called by printLabelPreview with no null check, so setPrintFunction must be called before
	 * the preview action can run.
	 */
	private BiConsumer<AppModel, Roast> printFunction;
	
	public PrintPreferencesPage() {
		JavaFxUtil.loadComponent(this);
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		labelStyleSelector.setButtonCell(new TranslatedListCell<>());
		labelStyleSelector.setCellFactory(listView -> new TranslatedListCell<>());
		labelStyleSelector.getItems().setAll(RoastLabel.RoastLabelStyle.values());
		// The editor uses its reduced layout only while CARD is the selected style, and the
		// binding follows every later selection change.
		printLabelEditor.reducedStyleProperty().bind(labelStyleSelector.valueProperty().isEqualTo(RoastLabel.RoastLabelStyle.CARD));
		labelStyleSelector.setValue(RoastLabel.RoastLabelStyle.DEFAULT);
		qrCodePositionSelector.setButtonCell(new TranslatedListCell<>());
		qrCodePositionSelector.setCellFactory(listView -> new TranslatedListCell<>());
		qrCodePositionSelector.getItems().setAll(RoastLabel.QrCodePosition.values());
		// The binding recomputes from getValue whenever the selector's value changes, so the
		// editor always shows the currently selected QR position.
		printLabelEditor.qrCodePositionProperty().bind(Bindings.createObjectBinding(qrCodePositionSelector::getValue, qrCodePositionSelector.valueProperty()));
		qrCodePositionSelector.setValue(RoastLabel.QrCodePosition.TOP);
		
		//print font size
		Callback<ListView<Integer>, ListCell<Integer>> fontCellFactory;
		// Renders each size with a unit suffix, so 10 becomes "10 pt". The list view argument is
		// ignored, which is why the button cell below can be built by calling the factory with
		// null.
		fontCellFactory = listView -> new RendererListCell<Integer>(v -> v + " pt");
		printFontSizeComboBox.setButtonCell(fontCellFactory.call(null));
		printFontSizeComboBox.setCellFactory(fontCellFactory);
		printFontSizeComboBox.setItems(FXCollections.observableArrayList(Defaults.PRINT_FONT_SIZES));

		titleVisibleCheckBox.setSelected(true);
		
		//date format
		Function<RoastLabel.DateFormatter, String> converter = (df) -> df == null ? null : df.getExample();
		// A null value renders as the "Select a format" prompt in the disabled text colour. Any
		// other formatter renders as its example text, styled by its own getStyle.
		Callback<ListView<RoastLabel.DateFormatter>, ListCell<RoastLabel.DateFormatter>> dateFormatCellFactory =
				listView -> new RendererListCell<RoastLabel.DateFormatter>(converter).withNullValue(Messages.m_("Select a format"))
				.withNullValueStyle("-fx-text-fill: -fx-color-text-disabled; ").withStyleProvider((c, df) -> df.getStyle());
		dateFormatComboBox.setButtonCell(dateFormatCellFactory.call(null));
		dateFormatComboBox.setCellFactory(dateFormatCellFactory);
		dateFormatComboBox.getItems().setAll(RoastLabel.DateFormatter.values());
		dateFormatComboBox.setValue(Defaults.PRINT_DATE_FORMATTER);
		
		PreferencesPanel.addTitleArrow(qrCodePositionForm);
		PreferencesPanel.addTitleArrow(labelStyleForm);
		PreferencesPanel.addTitleArrow(baseFontSizeForm);
		PreferencesPanel.addTitleArrow(titleVisibleForm);
		PreferencesPanel.addTitleArrow(dateFormatForm);
	}
	
	@FXML
	public void resetPrintLabel() {
		// Applies the default mapping immediately, unlike setPrintLabelMapping, which queues its
		// change.
		printLabelEditor.setLabelMapping(Defaults.PRINT_LABEL_MAPPING);
	}
	
	@FXML
	public void printLabelPreview() throws URISyntaxException {
		// The model is built first because the roast looks up lot id 1 in the model's data, and
		// the roast's machine and profile ids (1) match the records placed there.
		AppModel model = createPreviewModel();
		Roast roast = createPreviewRoast(model.getData());
		
		printFunction.accept(model, roast);
	}
	
	public RoastLabel.QrCodePosition getPrintLabelQrCodePosition(){
		return qrCodePositionSelector.getValue();
	}

	public void setPrintLabelQrCodePosition(RoastLabel.QrCodePosition qrCodePosition){
		qrCodePositionSelector.setValue(qrCodePosition);
	}
	
	public String getPrintLabelStyle(){
		// Returned as the enum constant name, the same form setPrintLabelStyle parses back with
		// valueOf.
		return labelStyleSelector.getValue().name();
	}
	
	public void setPrintLabelStyle(String printLabelTemplate){
		// Queued on the FX application thread, so getPrintLabelStyle still returns the old style
		// until the task runs. A name that matches no RoastLabelStyle constant makes valueOf throw
		// inside that task, not in the caller.
		Platform.runLater(() -> {
			labelStyleSelector.setValue(RoastLabel.RoastLabelStyle.valueOf(printLabelTemplate));
		});
	}

	public Integer getPrintFontSize(){
		return printFontSizeComboBox.getValue();
	}
	
	public void setPrintLabelFontSize(Integer printFontSize) {
		printFontSizeComboBox.setValue(printFontSize);
	}
	
	public boolean isPrintTitleVisible() {
		return titleVisibleCheckBox.isSelected();
	}

	public void setPrintTitleVisible(boolean visible) {
		titleVisibleCheckBox.setSelected(visible);
	}
	
	public RoastLabel.DateFormatter getPrintDateFormatter(){
		return dateFormatComboBox.getValue();
	}
	
	public void setPrintDateFormatter(RoastLabel.DateFormatter printDateFormatter){
		dateFormatComboBox.setValue(printDateFormatter);
	}
	
	public Map<String, String> getPrintLabelMapping(){
		return printLabelEditor.getLabelMapping();
	}
	
	public void setPrintLabelMapping(Map<String, String> printLabelMapping) {
		// Deferred like setPrintLabelStyle, so getPrintLabelMapping returns the previous mapping
		// until the queued task runs.
		Platform.runLater(() -> {
			printLabelEditor.setLabelMapping(printLabelMapping);			
		});
	}
	
	public void setPrintFunction(BiConsumer<AppModel, Roast> printFunction) {
		this.printFunction = printFunction;
	}
	
	private AppModel createPreviewModel() throws URISyntaxException{
		AppModel model = new AppModel(new Version("99.0"));
		// Each preference comes from the current controls, so the preview reflects edits that have
		// not been saved elsewhere.
		model.getPreferences().setPrintFontSize(getPrintFontSize());
		model.getPreferences().setPrintQrCodePosition(getPrintLabelQrCodePosition());
		model.getPreferences().setPrintLabelStyle(getPrintLabelStyle());
		model.getPreferences().setPrintTitleVisible(isPrintTitleVisible());
		model.getPreferences().setPrintDateFormatter(getPrintDateFormatter());
		model.getPreferences().setPrintLabelMapping(printLabelEditor.getLabelMapping());
		
		Map<Long, Machine> machines = new HashMap<Long, Machine>();
		machines.put(1L, new Machine(1L, "", "", "Probat Probatone", null));
		model.getData().setMachines(machines);
		
		Map<Long, Profile> profiles = new HashMap<Long, Profile>();
		profiles.put(1L, new Profile(1L, "Colombia Filter"));
		model.getData().setProfiles(profiles);

		// A LinkedHashMap keeps insertion order: the two component lots (ids 2 and 3) come first,
		// then the blend (id 1).
		Map<Long, Lot> lots = new LinkedHashMap<>();

		Lot source1 = new Lot(2L, "Component #1");
		source1.setIdTag("PG-0001");
		lots.put(source1.getId(), source1);
		
		Lot source2 = new Lot(3L, "Component #2");
		source2.setIdTag("PG-0002");
		lots.put(source2.getId(), source2);
		
		Lot lot = new Lot(1L, "Colombia Blend");
		lot.setIdTag("PR-0123");
		// The blend draws 4 kg from lot 2 and 2 kg from lot 3, 6 kg in total, which matches the
		// preview roast's start weight.
		lot.getSources().add(new LotTransaction(source1.getId(), new Measure(4.0, Unit.KG)));
		lot.getSources().add(new LotTransaction(source2.getId(), new Measure(2.0, Unit.KG)));
		lots.put(lot.getId(), lot);
		
		model.getData().setLots(lots);
		return model;
	}
	
	private Roast createPreviewRoast(Data data) {
		Roast roast = new Roast();
		roast.setLot(data.getLots().get(1L));
		roast.setWorker("John Doe");
		roast.setMachine(1L);
		roast.setProfile(1L);

		roast.setEndDate(new Date());
		// The start time is 12 * 60 * 1000 = 720000 ms, that is twelve minutes, before the end
		// date taken above.
		roast.setStartDate(new Date(roast.getEndDate().getTime() - 12 * 60 * 1000));
		
		roast.setStartWeight(new Measure(6.0, Unit.KG));
		// 6.0 kg in and 5.5 kg out gives the preview roast a 0.5 kg weight loss.
		roast.setEndWeight(new Measure(5.5, Unit.KG));
		
		roast.getMeasures().put("ambientTemperature", new Measure(18., Unit.CELSIUS));
		roast.getMeasures().put("roastValue", new Measure(83., Unit.AGTRON_COMMERCIAL));
		
		roast.setNotes("Lorem ipsum dolor sit amet, consectetur adipisici elit, "
				+ "sed eiusmod tempor incidunt ut labore et dolore magna aliqua. "
				+ "Ut enim ad minim veniam, quis nostrud exercitation ullamco laboris "
				+ "nisi ut aliquid ex ea commodi consequat.");
		return roast;
	}
}
