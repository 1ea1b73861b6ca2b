/*
 * Tests that load the FXML windows the way JavaFxController builds them and drive their
 * controllers on the JavaFX thread. loadPage makes the loader, loads the view and puts its root
 * into a new Stage. assertBound then uses reflection to check each @FXML node field of the
 * controller. onFxThread runs a callable on the FX thread and hands back its result. Tests that
 * start background work or timers sleep between FX-thread steps so that work can run. The login
 * test records every init call on a proxy connection in a thread-safe list.
 */
package com.pelviria.roastingintelligence.ui.layout;

import static com.pelviria.roastingintelligence.ui.FxTestSupport.onFxThread;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviria.roastingintelligence.ui.JavaFxController;
import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.components.ControlSlider;
import com.pelviria.roastingintelligence.ui.util.DelegatingBuilderFactory;
import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.print.PageOrientation;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ComboBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.remote.Version;
import org.pelviria.roastingintelligence.util.Messages;
import org.pelviria.roastingintelligence.util.MultiResourceBundle;

/**
 * Loads the windows that {@link JavaFxController} builds from views, the way its {@code loadPage} does, and checks
 * that every node their controllers bind is in place.
 */
public class WindowViewsTest {

	/**
	 * The lines of {@code JavaFxController.loadPage}, which is private.
	 */
	private static FXMLLoader loadPage(final String templateFile) throws IOException {
		// The bundle joins the general messages with those for Unit values, so %key lookups in the
		// views can resolve keys of either kind.
		final FXMLLoader fxmlLoader = new FXMLLoader(JavaFxController.class.getResource(templateFile),
				new JavaFxUtil.FailSafeResourceBundle(
						new MultiResourceBundle(Messages.getBundle(), Messages.forEnum(Unit.class))));
		// The builder factory has to be in place before load, because FXMLLoader uses it while it
		// creates the view's objects.
		fxmlLoader.setBuilderFactory(new DelegatingBuilderFactory());
		fxmlLoader.load();
		// the windows size themselves to their scene once shown
		new Stage().setScene(new Scene(fxmlLoader.getRoot()));
		return fxmlLoader;
	}

	/**
	 * Asserts that every node field the controller binds with {@code @FXML} was injected.
	 */
	private static void assertBound(final Object controller) throws IllegalAccessException {
		// getDeclaredFields returns only the fields declared on the controller's own class, so
		// @FXML fields inherited from a superclass are not checked.
		for (final Field field : controller.getClass().getDeclaredFields()) {
			// An @FXML ResourceBundle field holds the loader's resources, not a node, so it is
			// left out of the node check.
			if (field.isAnnotationPresent(FXML.class) && !ResourceBundle.class.equals(field.getType())) {
				// @FXML fields are commonly private, and reading them through reflection needs
				// this call.
				field.setAccessible(true);
				// The message gives the class and field name, so a failure names the node that was
				// not injected.
				assertNotNull(field.get(controller), controller.getClass().getSimpleName() + "." + field.getName());
			}
		}
	}

	@Test
	void windowsLoadTheirViews() throws Exception {
		onFxThread(() -> {
			for (final String page : List.of("layout/LoginWindow.fxml", "layout/MainPanel.fxml")) {
				// getController is null when the view declares no controller, and the next line
				// reports that case against the page path.
				final Object controller = loadPage(page).getController();
				assertNotNull(controller, page);
				assertBound(controller);
			}

			// The print window is loaded apart from the others because its controller and root are
			// used after the binding check.
			final FXMLLoader printLoader = loadPage("layout/PrintWindow.fxml");
			final PrintWindowController print = printLoader.getController();
			assertBound(print);
			// the orientation buttons carry their page orientation, the printer list is the controller's
			print.setOrientation(PageOrientation.REVERSE_LANDSCAPE);
			assertEquals(PageOrientation.REVERSE_LANDSCAPE, print.getOrientation());
			// lookup takes a CSS id selector. If no node has that id the result is null, and if
			// the node is not a ComboBox the cast throws.
			final ComboBox<?> printers = (ComboBox<?>) ((Parent) printLoader.getRoot()).lookup("#printerComboBox");
			// assertSame checks identity, so the combo box must show the controller's own printer
			// list, not an equal copy.
			assertSame(print.getAvailablePrinters(), printers.getItems());
			// onFxThread takes a callable, so a block with no result returns null.
			return null;
		});
	}

	/**
	 * Waits up to five seconds for a login's background task to hand the connection its authenticator, then lets
	 * the task's failure reach the window.
	 */
	private static void awaitSize(final List<?> list, final int size) throws InterruptedException {
		// Polls at most 100 times, 50 ms apart, so it waits five seconds at most and stops early
		// once the list is big enough. It never fails by itself; the assertions after it report a
		// shortfall.
		for (int i = 0; i < 100 && list.size() < size; i++) {
			Thread.sleep(50);
		}
		// This fixed pause runs even when the size was reached, so work queued after the recorded
		// call gets time to finish.
		Thread.sleep(500);
	}

	@Test
	void browserLoginAfterACredentialsLoginUsesItsOwnAuthenticator() throws Exception {
		// A copy-on-write list, because the proxy handler may add to it on a background thread
		// while the test thread polls its size.
		final List<Object> authenticators = new CopyOnWriteArrayList<>();
		// a connection that keeps the authenticators handed to it and answers nothing
		final CsarConnection connection = (CsarConnection) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { CsarConnection.class }, (proxy, method, args) -> {
					// Only init is recorded, and only its first argument. Every other call on the
					// connection returns null.
					if ("init".equals(method.getName())) {
						authenticators.add(args[0]);
					}
					return null;
				});
		final AppModel appModel = new AppModel(new Version("5.2"));
		appModel.setUri(new URI("http://127.0.0.1:1/"));
		appModel.setUserName("rita@roastworks.example");
		appModel.setPassword("roast-2024");
		final LoginWindowController login = onFxThread(() -> {
			final LoginWindowController controller = loadPage("layout/LoginWindow.fxml").getController();
			controller.setAppModel(appModel);
			controller.setConnection(connection);
			// The handlers take an event argument, and null is passed because no event exists
			// here.
			controller.handleLogin(null);
			return controller;
		});
		// Waits for the first login to pass its authenticator to init before the window is
		// switched.
		awaitSize(authenticators, 1);
		onFxThread(() -> {
			login.toggleLogin(null);
			login.handleLegacyLogin(null);
			return null;
		});
		awaitSize(authenticators, 2);
		onFxThread(() -> {
			login.toggleLogin(null);
			login.handleLogin(null);
			return null;
		});
		awaitSize(authenticators, 3);
		// Exactly three entries means each of the three logins called init once and no more.
		assertEquals(3, authenticators.size());
		// The first and third logins both went through handleLogin. They must hand over the same
		// authenticator object, while the handleLegacyLogin login in between adds its own entry.
		assertSame(authenticators.get(0), authenticators.get(2));
	}

	@Test
	void sliderToggleShowsItsSliderInTheRestoredSingleColumn() throws Exception {
		onFxThread(() -> {
			final MainPanelController main = loadPage("layout/MainPanel.fxml").getController();
			// JavaFxController.initSlidersLayout restores the single column (its default)
			main.getSliderContainer().singleColumnProperty().set(true);
			final ControlSlider gas = main.getGasControl();
			gas.getToggle().setSelected(true);
			assertTrue(gas.isDisplayable());
			return null;
		});
	}

	@Test
	void startPanelShowsTheBetweenBatchTimer() throws Exception {
		final MainPanelController main = onFxThread(() -> {
			final MainPanelController controller = loadPage("layout/MainPanel.fxml").getController();
			// as JavaFxController.switchToStartPanel, then populateStartPanel with a running between-batch log
			controller.getTimerPanel().setVisible(false);
			controller.showBetweenBatchTimer(0L);
			return controller;
		});
		// The sleep runs off the FX thread, so work the call queued on the FX thread can run
		// before the check.
		Thread.sleep(1000);
		onFxThread(() -> {
			// Walks from the label up to the scene root. A node is only shown when every ancestor
			// is visible, so each link must pass.
			for (Node node = main.getBetweenBatchTimerLabel(); node != null; node = node.getParent()) {
				assertTrue(node.isVisible(), String.valueOf(node));
			}
			return null;
		});
	}

	@Test
	void createBlendWaitsForAMatchingBlendProfile() throws Exception {
		onFxThread(() -> {
			// The lot callback does nothing, and no blend profile is chosen, so the create button
			// must start out disabled.
			final BlendWithProfilePanel blend = new BlendWithProfilePanel(lot -> { });
			assertTrue(blend.createButton.isDisabled());
			return null;
		});
	}
}
