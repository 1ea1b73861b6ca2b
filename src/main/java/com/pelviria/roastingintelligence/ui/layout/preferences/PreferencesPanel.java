/*
 * Preferences dialog shell: a toggle menu, a stacked central container holding every page, and a
 * save/cancel button bar. Outside code sets the save and cancel handlers, finds pages by class
 * with getPage and switches pages with selectPage. setDisablePartially walks the central pages and
 * disables them node by node, greying Text nodes with a style class. Nodes marked always-enabled
 * or always-disabled opt out. initialize orders the buttons by platform, relabels unit radio
 * buttons, and ties the switch menu item's visibility to whether the switch page's list is empty.
 */
package com.pelviria.roastingintelligence.ui.layout.preferences;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.components.FormComponent;
import com.pelviria.util.model.Unit;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

import org.apache.commons.lang3.SystemUtils;
import org.pelviria.roastingintelligence.util.Messages;

public class PreferencesPanel extends VBox implements Initializable {

    /**
     * Style class that setDisableRecursively adds to disabled Text nodes and removes again on
     * enable.
     */
    private static final String TEXT_DISABLED = "text-disabled";
    /**
     * Prefix that addTitleArrow puts in front of titles; it ends with a space so the title text
     * does not touch it.
     */
    private static final String TITLE_ARROW = "\u2794 ";

    @FXML
    private VBox mainContainer;
    @FXML
    private VBox menuContainer;
    @FXML
    private ToggleGroup menuToggleGroup;
    @FXML
    private ToggleButton generalItem;
    @FXML
    private ToggleButton unitItem;
    @FXML
    private ToggleButton interfaceItem;
    @FXML
    private ToggleButton rorItem;
    @FXML
    private ToggleButton smartItem;
    @FXML
    private ToggleButton chartItem;
    @FXML
    private ToggleButton printItem;
    @FXML
    private ToggleButton configurationItem;
    @FXML
    private ToggleButton measurementItem;
    @FXML
    private ToggleButton controlSliderItem;
    @FXML
    private ToggleButton controlSwitchItem;
    @FXML
    private StackPane centralContainer;
    @FXML
    private ScrollPane generalPane;
    @FXML
    private GeneralPreferencesPage generalPreferencesPage;
    @FXML
    private ScrollPane unitPane;
    @FXML
    private UnitPreferencesPage unitPreferencesPage;
    @FXML
    private ScrollPane interfacePane;
    @FXML
    private InterfacePreferencesPage interfacePreferencesPage;
    @FXML
    private ScrollPane rorPane;
    @FXML
    private RorPreferencesPage rorPreferencesPage;
    @FXML
    private ScrollPane smartPane;
    @FXML
    private SmartPreferencesPage smartPreferencesPage;
    @FXML
    private ScrollPane chartPane;
    @FXML
    private ChartPreferencesPage chartPreferencesPage;
    @FXML
    private ScrollPane printPane;
    @FXML
    private PrintPreferencesPage printPreferencesPage;
    @FXML
    private ConfigurationPreferencesPage configurationPreferencesPage;
    @FXML
    private MeasurementPreferencesPage measurementPreferencesPage;
    @FXML
    private ControlSliderPreferencesPage controlSliderPreferencesPage;
    @FXML
    private ControlSwitchPreferencesPage controlSwitchPreferencesPage;
    @FXML
    private HBox buttonBar;
    @FXML
    private Button cancelButton;
    @FXML
    private Button saveButton;

    /**
     * Prepends without checking, so calling it twice on one component gives a doubled prefix.
     */
    public static void addTitleArrow(FormComponent component) {
        component.setTitle(TITLE_ARROW + component.getTitle());
    }

    public static void addTitleArrow(Label label) {
        label.setText(TITLE_ARROW + label.getText());
    }

    public PreferencesPanel() {
        JavaFxUtil.loadComponent(this);
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        JavaFxUtil.preventToggleGroupBeingUnselected(menuToggleGroup);

        //Reverse button order on Windows
        if (SystemUtils.IS_OS_WINDOWS) {
            // The children are copied, reversed and put back with setAll. Reversing the live child
            // list in place would briefly hold one node twice, which JavaFX rejects as duplicate
            // children.
            ArrayList<Node> buttons = new ArrayList<>(buttonBar.getChildren());
            Collections.reverse(buttons);
            buttonBar.getChildren().setAll(buttons);
        }

        //Add unit symbol to translation
        JavaFxUtil.newRecursiveChildrenStream(centralContainer)
                .filter(RadioButton.class::isInstance)
                .filter(n -> n.getStyleClass().contains("translate-userdata"))
                .forEach(n -> {
                    // Only radio buttons under centralContainer that carry the translate-userdata
                    // style class are touched. Their userData must name a Unit constant, and the
                    // label becomes Messages.m_ of that unit.
                    RadioButton r = (RadioButton) n;
                    r.setText(Messages.m_(Unit.valueOf(r.getUserData().toString())));
                });

        //only show the switch controls menu item when there are switch controls
        controlSwitchItem.visibleProperty().bind(controlSwitchPreferencesPage.getSwitchControlsEmptyStateList().listEmptyProperty().not());

        JavaFxUtil.setDefaultLineSpacing(mainContainer);

    }

    /**
     * Searches the nodes inside centralContainer for the first one of the given class. It returns
     * null for a null class or when nothing matches.
     */
    public <T extends Node> T getPage(Class<T> pageClass) {
        return pageClass != null ? JavaFxUtil.newRecursiveChildrenStream(centralContainer, pageClass)
                .findFirst().orElse(null) : null;
    }

    public void selectPage(Class<? extends Node> pageClass) {
        if (pageClass != null) {
            // Menu toggles must have an id equal to the page class's simple name; for example,
            // GeneralPreferencesPage looks up "#GeneralPreferencesPage".
            final String pageIdentifier = pageClass.getSimpleName();
            Node node = menuContainer.lookup("#" + pageIdentifier);
            // A missing node, or one that is not a Toggle, leaves the selection unchanged.
            if (node instanceof Toggle) {
                Toggle toggle = (Toggle) node;
                // Selection is deferred with runLater, so it has not happened yet when selectPage
                // returns.
                Platform.runLater(() -> menuToggleGroup.selectToggle(toggle));
            }
        }
    }

    public void setDisablePartially(boolean disable) {
        // Covers only the pages in centralContainer; the menu and the button bar are left as they
        // are.
        centralContainer.getChildren().forEach(t -> setDisableRecursively(t, disable));
    }

    /**
     * Only the general and chart pages have change labels to reset.
     */
    public void resetChangeLabels() {
        generalPreferencesPage.resetChangeLabel();
        chartPreferencesPage.resetChangeLabel();
    }

    public void setSaveHandler(EventHandler<ActionEvent> saveHandler) {
        saveButton.setOnAction(saveHandler);
    }

    public void setCancelHandler(EventHandler<ActionEvent> cancelHandler) {
        cancelButton.setOnAction(cancelHandler);
    }

    /**
     * Recursion rules. A node with always-enabled or always-disabled is skipped along with its
     * whole subtree. A ScrollPane passes the call to its content and is not disabled itself. A
     * non-empty Pane passes it to each child and is not disabled itself, while an empty Pane is
     * disabled directly. Any other node, such as a control, is disabled as a whole without
     * visiting its children.
     */
    private void setDisableRecursively(Node n, boolean disable) {

        ObservableList<String> styleClass = n.getStyleClass();

        if (styleClass.contains("always-enabled") || styleClass.contains("always-disabled")) {
            return;
        }

        if (n instanceof ScrollPane) {
            ScrollPane s = (ScrollPane) n;
            setDisableRecursively(s.getContent(), disable);
            return;
        } else if (n instanceof Pane) {
            Pane p = (Pane) n;
            if (!p.getChildrenUnmodifiable().isEmpty()) {
                p.getChildrenUnmodifiable().forEach(c -> setDisableRecursively(c, disable));
                return;
            }
        } else if (n instanceof Text) {
            if (disable) {
                addTextDisabledStyle(styleClass);
            } else {
                removeTextDisabledStyle(styleClass);
            }
        }
        try {
            // setDisable throws if the disable property is bound; the exception is swallowed, so a
            // bound node keeps its state and the walk goes on.
            n.setDisable(disable);
        } catch (Exception ignored) {
        }
    }

    private static void addTextDisabledStyle(ObservableList<String> styleClass) {
        // Adds the class only when no copy is present, so repeated disabling does not pile up
        // entries.
        if (styleClass.stream().filter(style -> TEXT_DISABLED.equals(style)).count() == 0) {
            styleClass.add(TEXT_DISABLED);
        }
    }

    private static void removeTextDisabledStyle(ObservableList<String> styleClass) {
        // remove(Object) drops a single occurrence, so the loop runs once for each copy counted.
        // For example, two copies need two removals.
        long count = styleClass.stream().filter(style -> TEXT_DISABLED.equals(style)).count();

        while (count > 0) {
            count--;
            styleClass.remove(TEXT_DISABLED);
        }
    }
}
