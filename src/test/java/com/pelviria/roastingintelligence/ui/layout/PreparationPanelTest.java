package com.pelviria.roastingintelligence.ui.layout;

import static com.pelviria.roastingintelligence.ui.FxTestSupport.onFxThread;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import javafx.event.Event;
import javafx.scene.Scene;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListView;
import javafx.scene.control.skin.ComboBoxListViewSkin;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.model.Profile;

/**
 * The profile chosen in the preparation panel, by mouse or by typing, stays chosen while the program moves the focus on.
 */
public class PreparationPanelTest {

	private static void key(final ComboBox<?> comboBox, final KeyCode code) {
		for (final var type : List.of(KeyEvent.KEY_PRESSED, KeyEvent.KEY_RELEASED)) {
			Event.fireEvent(comboBox.getEditor(), new KeyEvent(type, "", "", code, false, false, false, false));
		}
	}

	@Test
	void profilePickedByMouseOrTypingStaysChosen() throws Exception {
		final Profile espresso = new Profile(1L, "Espresso");
		final Profile filter = new Profile(2L, "Filter Ethiopia");
		final PreparationPanel panel = onFxThread(() -> {
			final PreparationPanel preparationPanel = new PreparationPanel();
			preparationPanel.getProfileSearch().reset(new ArrayList<>(List.of(espresso, filter)));
			// as the program does on a new profile: the start panel is populated and the weight field takes the focus
			preparationPanel.getProfileSearch().selectedItemProperty().addListener((o, oldValue, newValue) -> preparationPanel.requestFocus());
			final Stage stage = new Stage();
			stage.setScene(new Scene(preparationPanel));
			stage.show();
			return preparationPanel;
		});
		final ComboBox<Profile> comboBox = panel.getProfileSelect();
		onFxThread(() -> {
			comboBox.requestFocus();
			comboBox.show();
			((ListView<?>) ((ComboBoxListViewSkin<?>) comboBox.getSkin()).getPopupContent()).getSelectionModel().select(1);
			comboBox.hide();
			return null;
		});
		onFxThread(() -> {
			assertEquals(filter, comboBox.getValue());
			assertEquals(filter, panel.getProfileSearch().selectedItemProperty().get());
			comboBox.requestFocus();
			comboBox.getEditor().selectAll();
			return null;
		});
		for (final String typed : List.of("E", "s", "p", "r")) {
			onFxThread(() -> {
				Event.fireEvent(comboBox.getEditor(), new KeyEvent(KeyEvent.KEY_TYPED, typed, "", KeyCode.UNDEFINED, false, false, false, false));
				return null;
			});
		}
		onFxThread(() -> {
			key(comboBox, KeyCode.DOWN);
			key(comboBox, KeyCode.ENTER);
			return null;
		});
		onFxThread(() -> {
			assertEquals(espresso, comboBox.getValue());
			assertEquals(espresso, panel.getProfileSearch().selectedItemProperty().get());
			return null;
		});
	}
}
