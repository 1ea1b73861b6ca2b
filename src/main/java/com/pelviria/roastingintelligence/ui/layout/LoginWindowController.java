/*
 * Runs the login window, which offers a browser-based OAuth2 login and, until a threshold date, a
 * legacy username and password login. setAppModel, setConnection and setSuccessAction must be
 * called before a login starts, because both login paths read appModel, connection and
 * successAction. Each login runs as a JavaFX Task on PlatformScheduler. call() opens the
 * connection, checks group membership and permission, and stores user data in the AppModel. The
 * task's succeeded(), failed() and cancelled() callbacks then either hand over to the success
 * action through continueLogin or restore the controls and show a status message. The offline
 * buttons are enabled or disabled from the AppModel's score timestamp and count, which every
 * successful online login resets.
 */
package com.pelviria.roastingintelligence.ui.layout;

import com.pelviria.roastingintelligence.exception.BetaAccessDeniedException;
import com.pelviria.roastingintelligence.exception.LoginTimeoutException;
import com.pelviria.roastingintelligence.exception.TokenRefreshException;
import com.pelviria.roastingintelligence.remote.Authenticator;
import com.pelviria.roastingintelligence.remote.impl.CredentialsAuthenticator;
import com.pelviria.roastingintelligence.remote.impl.OAuth2Connection;
import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.components.MessageBox;
import com.pelviria.roastingintelligence.ui.util.Icon;
import com.pelviria.roastingintelligence.ui.util.OnceRunnable;
import com.pelviria.roastingintelligence.ui.util.PlatformScheduler;

import jakarta.ws.rs.NotAuthorizedException;
import jakarta.ws.rs.ProcessingException;

import java.net.URL;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.model.Group;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.util.Messages;
import org.pelviria.roastingintelligence.util.NanoTime;
import org.girod.javafx.svgimage.SVGImage;

public class LoginWindowController implements Initializable {

	/**
	 * Message pattern used by both failure handlers through Messages.m_: {0} is filled with the
	 * user name and {1} with the sign-up link target passed alongside it.
	 */
	private static final String ACCESS_DENIED_MESSAGE = "Access denied: The user {0} is not registered in any ongoing beta program." +
	        " To collaborate on new machine connections, join our <a href=\"{1}\">RMM Beta Program</a>.";

	/**
	 * The base style class is always added together with one modifier; the graphic bindings in
	 * initialize pick the icon from the modifier.
	 */
	private static final String STYLE_MESSAGE = "info-message";
	private static final String STYLE_MESSAGE_WARNING = STYLE_MESSAGE + "--warning";
	private static final String STYLE_MESSAGE_ERROR = STYLE_MESSAGE + "--error";

	private static final SVGImage ICON_INFO = Icon.INFO.load("icon--info");
	private static final SVGImage ICON_WARNING = Icon.WARNING.load("icon--warning");
	private static final SVGImage ICON_ERROR = Icon.ERROR.load("icon--error");

	/**
	 * One day in milliseconds is 86,400,000. 30 * DAY is 2,592,000,000, which is above the int
	 * maximum, so the long literal 1000L keeps these products from overflowing.
	 */
	private static final long DAY = 1000L * 60 * 60 * 24;

	@FXML private ResourceBundle resources;

	@FXML private GridPane loginPanel;
	@FXML private TextField userNameField;
	@FXML private PasswordField passwordField;
	@FXML private CheckBox rememberCredentialsCheckbox;
	@FXML private MessageBox messageLabel;
	@FXML private Hyperlink passwordForgottenLink;
	@FXML private Button continueOfflineButton;
	@FXML private Button loginButton;
	@FXML private Button cancelButton;
	@FXML private GridPane oAuth2LoginPanel;

	@FXML private Label legacyLoginInfoLabel;
	@FXML private Label oAuth2loginInfoLabel;

	@FXML private MessageBox statusLabel;
	@FXML private Label statusSpacer;
	@FXML private Button resolveButton;
	@FXML private CheckBox rememberMeCheckbox;
	@FXML private Button continueOAuth2OfflineButton;
	@FXML private Button loginOAuth2Button;
	@FXML private Button cancelOAuth2Button;
	@FXML private Button toggleLoginButton;
	@FXML private ButtonBar buttonBar;

	private final Log log = LogFactory.getLog(LoginWindowController.class);

	private AppModel appModel;
	private CsarConnection connection;
	private OAuth2Connection oAuth2Authenticator;
	private Runnable successAction;
	/**
	 * The task of the running or most recent login; cancelLogin cancels it. The cancel buttons are
	 * enabled only after a task has been started.
	 */
	private Task<Void> loginTask;
	/**
	 * Set by handleAutoLogin and cleared by both reset methods, so only the attempt it started is
	 * padded to two seconds.
	 */
	private boolean autoLogin;
	/**
	 * Date after which the legacy login is hidden; setAppModel fills it and both login methods
	 * persist it.
	 */
	private Date thresholdDate = null;

	/**
	 * Counts OAuth2 failures that did not already show the resolve button; from the third such
	 * failure on, the button is shown.
	 */
	private int loginAttempts = 0;

	@Override
	public void initialize(URL location, ResourceBundle resources) {

		// Pressing Enter in the user name field moves focus to the password field, and Enter there
		// starts the legacy login directly.
		userNameField.setOnKeyReleased(e -> {
			if (KeyCode.ENTER.equals(e.getCode())) {
				passwordField.requestFocus();
			}
		});

		passwordField.setOnKeyReleased(e -> {
			if (KeyCode.ENTER.equals(e.getCode())) {
				loginWithCredentials();
			}
		});

		// The box is visible only while its text is non-blank, so setting empty text hides it.
		messageLabel.visibleProperty()
		        .bind(Bindings.createBooleanBinding(() -> StringUtils.isNotBlank(messageLabel.getText()),
		                                            messageLabel.textProperty()));

		// The icon follows the style class list. Error wins over warning, and info is the
		// fallback. Because the binding depends on getStyleClass(), the icon updates when the
		// reset methods clear and refill the list.
		messageLabel.graphicProperty().bind(Bindings.createObjectBinding(() -> {
			if (messageLabel.getStyleClass().contains(STYLE_MESSAGE_ERROR)) {
				return ICON_ERROR;
			}
			if (messageLabel.getStyleClass().contains(STYLE_MESSAGE_WARNING)) {
				return ICON_WARNING;
			}
			return ICON_INFO;
		}, messageLabel.getStyleClass()));

		statusLabel.visibleProperty()
		        .bind(Bindings.createBooleanBinding(() -> StringUtils.isNotBlank(statusLabel.getText()),
		                                            statusLabel.textProperty()));

		statusLabel.graphicProperty().bind(Bindings.createObjectBinding(() -> {
			if (statusLabel.getStyleClass().contains(STYLE_MESSAGE_ERROR)) {
				return ICON_ERROR;
			}
			if (statusLabel.getStyleClass().contains(STYLE_MESSAGE_WARNING)) {
				return ICON_WARNING;
			}
			return ICON_INFO;
		}, statusLabel.getStyleClass()));

		JavaFxUtil.setDefaultLineSpacing(loginPanel);
		JavaFxUtil.setDefaultLineSpacing(oAuth2LoginPanel);

		// Deferred to a later FX event, so appModel and thresholdDate set in the meantime are
		// used; the null checks give an empty version when appModel is still missing. buttonBar
		// also has a laid-out width by then.
		Platform.runLater(() -> {
			final var version = appModel != null && appModel.getVersion() != null ? appModel.getVersion().toString() :
			        "";

			// The info labels are capped at the button bar width plus 20 so that their text wraps
			// instead of widening the window.
			oAuth2loginInfoLabel.setMaxWidth(buttonBar.getWidth() + 20);
			legacyLoginInfoLabel.setMaxWidth(buttonBar.getWidth() + 20);

			oAuth2loginInfoLabel.setText(Messages.m_(
			        "The login to Roasting Intelligence {0} is performed through the browser via the Pelviria web " +
			                "platform.",
			        version));

			// {0,date,medium} formats thresholdDate as a medium-length date in the message.
			legacyLoginInfoLabel.setText(Messages.m_("If you need to continue using the legacy login method, where " +
			                                                 "credentials are entered directly in the application, you can do so only until {0,date,medium}." +
			                                                 " " +
			                                                 "After that, the browser login method will be the only option available.",
			                                         thresholdDate));

			toggleLoginButton.setText(Messages.m_("Login using credentials"));
			// Posted once more so that the window is resized after the new label texts have been
			// laid out.
			Platform.runLater(() -> loginPanel.getScene().getWindow().sizeToScene());
		});
	}

	/**
	 * Enables the legacy offline button only when credentials are stored, the last online login
	 * (getScore) is at most 30 days old, and getCount() is at most 90. For example, a score 31
	 * days old gives a timeSpan above 30 * DAY, and the button stays disabled. This method never
	 * disables the button.
	 */
	private void enableLegacyContinueOffline() {
		if (appModel.areCredentialsSet()) {
			final var timeSpan = System.currentTimeMillis() - appModel.getScore();
			if (timeSpan <= 30 * DAY && appModel.getCount() <= 90) {
				continueOfflineButton.setDisable(false);
			}
		}
	}

	/**
	 * Must run on the FX thread because it writes to controls. The legacy offline button always
	 * starts disabled and is enabled only after a failed legacy login.
	 */
	public void setAppModel(final AppModel appModel) {
		this.appModel = appModel;
		userNameField.setText(appModel.getUserName());
		passwordField.setText(appModel.getPassword());
		rememberCredentialsCheckbox.setSelected(appModel.getRememberPassword());

		continueOfflineButton.setDisable(true);

		// "Remember me" is pre-selected if either remember flag was stored.
		rememberMeCheckbox.setSelected(appModel.isRememberMe() || appModel.getRememberPassword());
		// OAuth2 offline is disabled when there is no token, the last online login is more than 30
		// days old, or the count has reached 90.
		if (!appModel.isTokenSet() || System.currentTimeMillis() - appModel.getScore() > 30 * DAY ||
		        appModel.getCount() >= 90) {
			continueOAuth2OfflineButton.setDisable(true);
		}

		// Without a stored threshold, the deadline becomes now plus 30 days. Because both login
		// methods persist it, the deadline stays fixed from then on.
		thresholdDate = appModel.getLoginThresholdDate();
		if (thresholdDate == null) {
			thresholdDate = new Date(System.currentTimeMillis() + 30 * DAY);
		}

		// The legacy option is hidden when no credentials are stored or the threshold has passed.
		// setManaged(false) makes the parent layout reclaim the panel's space, and two rows of the
		// OAuth2 panel are removed as well.
		if (!appModel.areCredentialsSet() || thresholdDate.compareTo(new Date()) < 0) {
			// Hide the legacy login option
			loginPanel.setManaged(false);
			JavaFxUtil.removeRow(oAuth2LoginPanel, 1);
			JavaFxUtil.removeRow(oAuth2LoginPanel, 1);
		}
	}

	public void setConnection(final CsarConnection connection) {
		this.connection = connection;
	}

	public void setSuccessAction(final Runnable successAction) {
		// Both successful logins and continueOffline reach this wrapped action through
		// continueLogin.
		this.successAction = new OnceRunnable(successAction);
	}

	public void setPasswordForgottenAction(final EventHandler<ActionEvent> passwordForgottenAction) {
		passwordForgottenLink.setOnAction(passwordForgottenAction);
	}

	/**
	 * While waiting, only the OAuth2 cancel button is usable; afterwards this is inverted.
	 */
	private void setButtonsToWaitingForLogin(final boolean waitingForLogin) {
		toggleLoginButton.setDisable(waitingForLogin);
		rememberMeCheckbox.setDisable(waitingForLogin);
		loginOAuth2Button.setDisable(waitingForLogin);
		cancelOAuth2Button.setDisable(!waitingForLogin);
	}

	/**
	 * Ends an OAuth2 attempt: it clears autoLogin, replaces the style classes so the icon binding
	 * updates, re-enables the buttons and resizes the window for the new message.
	 */
	private void resetLogin(final String message, final String styleClass) {
		autoLogin = false;
		statusLabel.setText(message);
		statusLabel.getStyleClass().clear();
		statusLabel.getStyleClass().add(STYLE_MESSAGE);
		statusLabel.getStyleClass().add(styleClass);
		setButtonsToWaitingForLogin(false);
		statusLabel.getScene().getWindow().sizeToScene();
	}

	/**
	 * Ends a legacy attempt: it re-enables the inputs, then focuses the user name field if it is
	 * empty, otherwise the password field.
	 */
	private void resetLegacyLogin(final String message, final String styleClass) {
		autoLogin = false;
		messageLabel.setText(message);
		messageLabel.getStyleClass().clear();
		messageLabel.getStyleClass().add(STYLE_MESSAGE);
		messageLabel.getStyleClass().add(styleClass);
		userNameField.setDisable(false);
		passwordField.setDisable(false);
		rememberCredentialsCheckbox.setDisable(false);
		loginButton.setDisable(false);
		cancelButton.setDisable(true);
		if (userNameField.getText().isEmpty()) {
			userNameField.requestFocus();
		}
		else {
			passwordField.requestFocus();
		}
		messageLabel.getScene().getWindow().sizeToScene();
	}

	@SuppressWarnings("squid:S2095")
	protected void loginWithOAuth2() {

		// Runs on the FX thread. It persists the threshold and hides the resolve button from any
		// earlier failure before the background task starts.
		appModel.setLoginThresholdDate(thresholdDate);
		statusLabel.getStyleClass().clear();
		statusLabel.getStyleClass().add(STYLE_MESSAGE);
		setButtonsToWaitingForLogin(true);
		statusLabel.setText(Messages.m_("Logging in ..."));
		statusLabel.getScene().getWindow().sizeToScene();

		resolveButton.setVisible(false);

		loginTask = new Task<>() {
			@Override
			protected Void call() throws Exception {

				final var start = NanoTime.currentTimeMillis();

				// The authenticator is created once, with the stored refresh token, and reused by
				// later attempts. The callback passed to init stores each new refresh token in the
				// AppModel.
				if (oAuth2Authenticator == null) {
					oAuth2Authenticator = new OAuth2Connection(appModel.getRefreshToken());
				}
				connection.init(oAuth2Authenticator);

				oAuth2Authenticator.init(appModel.getUri(), t -> appModel.setRefreshToken(t));

				// call() runs off the FX thread, so this UI update is posted to it. The
				// cancellation check keeps the update from overwriting the "cancelled" message.
				Platform.runLater(() -> {
					if (!loginTask.isCancelled()) {
						statusLabel.setText(Messages.m_("Waiting for login at {0} ...", oAuth2Authenticator.getUri()));
						statusLabel.getScene().getWindow().sizeToScene();
					}
				});

				connection.open();
				// Only after open succeeds are the score set to now and the count reset to 0; both
				// offline checks read these values.
				appModel.setScore(System.currentTimeMillis());
				appModel.setCount(0);

				final var groups = connection.getGroups();
				// A user with no groups gets an IllegalStateException after the connection is
				// closed; failed() shows its message and disables offline use.
				if (groups.isEmpty()) {
					connection.close();
					throw new IllegalStateException(Messages.m_("User does not belong to any group!"));
				}
				else {
					// Maps each group code to the current user's member record. Collectors.toMap
					// throws IllegalStateException on a duplicate code, which failed() also shows.
					final var groupMembers =
					        groups.stream().map(Group::getCode).collect(Collectors.toMap(c -> c,
					                                                                     connection::getCurrentUserGroupMember));
					appModel.getData().setGroupMembers(groupMembers);
					// The user is authorized if at least one group membership grants the checked
					// permission string.
					final var authorized = groupMembers.values().stream().anyMatch(gm -> gm.getPermissions().contains(
					        "roastRoastingIntelligence"));

					if (!authorized) {
						connection.close();
						throw new IllegalStateException(Messages.m_("User does not have permission to use Roasting " +
						                                                    "Intelligence."));
					}
				}

				final var user = connection.getCurrentUser();
				appModel.setUserName(user.getUsername());
				appModel.setUser(user.getFullName());
				connection.log();

				final var duration = NanoTime.currentTimeMillis() - start;

				// Pads an auto login to at least two seconds. For example, a 700 ms login sleeps
				// for another 1300 ms.
				if (autoLogin && duration < 2000L) {
					// An auto login takes at least two seconds
					Thread.sleep(2000L - duration);
				}

				return null;
			}

			@Override
			protected void succeeded() {
				// Runs on the FX thread. An OAuth2 success drops the stored password and the
				// remember-password flag, so legacy credentials are not kept.
				appModel.setRememberMe(rememberMeCheckbox.isSelected());
				appModel.setPassword(null);
				appModel.setRememberPassword(false);
				continueLogin();
			}

			@Override
			protected void failed() {
				var showResolveButton = false;
				final var ex = getException();
				if (ex != null) {
					log.error("Error logging in!", ex);
					var cause = ex;
					// Unwraps one level for ExecutionException or ProcessingException. The
					// branches below are checked in order, and the first match picks the message.
					if (ex instanceof ExecutionException || ex instanceof ProcessingException) {
						cause = ex.getCause();
					}
					if (cause instanceof LoginTimeoutException) {
						resetLogin(Messages.m_("Authentication failed!") + "\n" + Messages.m_("Timeout waiting for " +
						                                                                               "browser login."), STYLE_MESSAGE_ERROR);
						showResolveButton = true;
					}
					else if (cause instanceof NotAuthorizedException) {
						resetLogin(Messages.m_("Authentication failed!") + "\n" + Messages.m_("Hint: Credentials are " +
						                                                                               "the same as for the Pelviria web platform."), STYLE_MESSAGE_ERROR);
						continueOAuth2OfflineButton.setDisable(true);
						showResolveButton = true;
					}
					else if (cause instanceof BetaAccessDeniedException) {
						resetLogin(Messages.m_(ACCESS_DENIED_MESSAGE, appModel.getUserName(),
						                       "https://www.roast-platform.example/products/roast/rmm-sign-up/"),
						           STYLE_MESSAGE_ERROR);
						continueOAuth2OfflineButton.setDisable(true);
					}
					else if (cause instanceof IllegalStateException) {
						resetLogin(cause.getMessage(), STYLE_MESSAGE_ERROR);
						continueOAuth2OfflineButton.setDisable(true);
					}
					else if (ex instanceof TokenRefreshException) {
						resetLogin(Messages.m_("Your session has expired or is invalid!\nPlease log in again to restore connectivity."), STYLE_MESSAGE_ERROR);
						showResolveButton = true;
					}
					else {
						resetLogin(String.format(
						        "%s%n%s", Messages.m_("Error connecting to {0}!", appModel.getUri()), ex.getMessage()),
						           STYLE_MESSAGE_ERROR);
					}
				}
				else {
					resetLogin(Messages.m_("Login failed"), STYLE_MESSAGE_ERROR);
				}

				// Because of short-circuiting, loginAttempts is incremented only when no branch
				// already asked for the resolve button. For example, three generic connection
				// errors give counts 1, 2 and 3, and the third shows the button.
				if (showResolveButton || ++loginAttempts >= 3) {
					resolveButton.setVisible(true);
					Platform.runLater(oAuth2LoginPanel::layout);
				}

				// The authenticator is cancelled on a background thread so that the FX thread is
				// not blocked.
				if (oAuth2Authenticator != null) {
					PlatformScheduler.executeBackgroundTask(() -> oAuth2Authenticator.cancel());
				}
			}

			@Override
			protected void cancelled() {
				if (oAuth2Authenticator != null) {
					PlatformScheduler.executeBackgroundTask(() -> oAuth2Authenticator.cancel());
				}
				resetLogin(Messages.m_("Login cancelled by the user"), STYLE_MESSAGE_WARNING);
			}

			@Override
			protected void done() {
				// After any outcome, the login stage is brought to the front on the FX thread.
				Platform.runLater(((Stage) loginPanel.getScene().getWindow())::toFront);
			}
		};

		PlatformScheduler.executeBackgroundTask(loginTask);
	}

	protected void loginWithCredentials() {

		appModel.setLoginThresholdDate(thresholdDate);
		messageLabel.getStyleClass().clear();
		messageLabel.getStyleClass().add(STYLE_MESSAGE);
		final var username = userNameField.getText();
		final var password = passwordField.getText();

		// Null, empty or whitespace-only input is rejected before any task starts; for example, a
		// password of "  " shows the "required" error.
		if (username == null || username.trim().length() == 0 || password == null || password.trim().length() == 0) {
			messageLabel.setText(Messages.m_("Username and password required!"));
			messageLabel.getStyleClass().add(STYLE_MESSAGE_ERROR);
			return;
		}
		// The inputs stay disabled while the task runs; resetLegacyLogin re-enables them on
		// failure or cancel.
		userNameField.setDisable(true);
		passwordField.setDisable(true);
		rememberCredentialsCheckbox.setDisable(true);
		loginButton.setDisable(true);
		cancelButton.setDisable(false);
		messageLabel.setText(Messages.m_("Connecting to {0} ...", appModel.getUri()));
		messageLabel.getScene().getWindow().sizeToScene();

		loginTask = new Task<>() {
			@Override
			protected Void call() throws Exception {

				final var start = NanoTime.currentTimeMillis();

				// Unlike OAuth2, a new authenticator is built for each attempt from the username
				// and password captured when the login started.
				final Authenticator credentialsAuthenticator = new CredentialsAuthenticator(appModel.getUri(),
				                                                                            username, password);
				connection.init(credentialsAuthenticator);
				connection.open();
				appModel.setScore(System.currentTimeMillis());
				appModel.setCount(0);

				final var groups = connection.getGroups();
				if (groups.isEmpty()) {
					connection.close();
					throw new IllegalStateException(Messages.m_("User does not belong to any group!"));
				}
				else {
					final var groupMembers =
					        groups.stream().map(Group::getCode).collect(Collectors.toMap(c -> c,
					                                                                     connection::getCurrentUserGroupMember));
					appModel.getData().setGroupMembers(groupMembers);
					final var authorized = groupMembers.values().stream().anyMatch(gm -> gm.getPermissions().contains(
					        "roastRoastingIntelligence"));

					if (!authorized) {
						connection.close();
						throw new IllegalStateException(Messages.m_("User does not have permission to use Roasting " +
						                                                    "Intelligence."));
					}
				}

				connection.log();

				// The full name is looked up by the entered username, not taken from the current
				// user.
				appModel.setUser(connection.getUser(username).getFullName());

				final var duration = NanoTime.currentTimeMillis() - start;

				if (autoLogin && duration < 2000L) {
					// An auto login takes at least two seconds
					Thread.sleep(2000L - duration);
				}

				return null;
			}

			@Override
			protected void succeeded() {
				// On success, the entered credentials are stored, and the password is kept or not
				// according to the checkbox.
				appModel.setUserName(username);
				appModel.setPassword(password);
				appModel.setRememberPassword(rememberCredentialsCheckbox.isSelected());
				continueLogin();
			}

			@Override
			protected void failed() {
				final var ex = getException();
				if (ex != null) {
					log.error("Error logging in!", ex);
					var cause = ex;
					if (ex instanceof ExecutionException || ex instanceof ProcessingException) {
						cause = ex.getCause();
					}
					// Wrong credentials, permission problems and beta denial disable legacy
					// offline use. Only generic errors and a null exception call
					// enableLegacyContinueOffline.
					if (cause instanceof NotAuthorizedException) {
						resetLegacyLogin(Messages.m_("Wrong username and/or password!") + "\n" + Messages.m_("Hint:" +
						                                                                                              " Credentials are the same as for the Pelviria web platform."), STYLE_MESSAGE_ERROR);
						continueOfflineButton.setDisable(true);
					}
					else if (cause instanceof IllegalStateException) {
						resetLegacyLogin(cause.getMessage(), STYLE_MESSAGE_ERROR);
						continueOfflineButton.setDisable(true);
					}
					else if (cause instanceof BetaAccessDeniedException) {
						resetLegacyLogin(Messages.m_(ACCESS_DENIED_MESSAGE,
						                             username, "https://www.roast-platform.example/products/roast/rmm-sign-up/"
						                 ),
						                 STYLE_MESSAGE_ERROR);
						continueOfflineButton.setDisable(true);
					}
					else {
						resetLegacyLogin(String.format(
						        "%s\n%s", Messages.m_("Error connecting to {0}!", appModel.getUri()), cause.getMessage()),
						                 STYLE_MESSAGE_ERROR);
						enableLegacyContinueOffline();
					}
				}
				else {
					resetLegacyLogin(Messages.m_("Login failed"), STYLE_MESSAGE_ERROR);
					enableLegacyContinueOffline();
				}
			}

			@Override
			protected void cancelled() {
				resetLegacyLogin(Messages.m_("Login cancelled by the user"), STYLE_MESSAGE_WARNING);
			}
		};
		PlatformScheduler.executeBackgroundTask(loginTask);
	}

	/**
	 * Hands the success action to the FX thread; the success and offline paths all go through
	 * here.
	 */
	private synchronized void continueLogin() {
		Platform.runLater(successAction);
	}

	@FXML
	protected void handleLogin(final ActionEvent event) {
		loginWithOAuth2();
	}

	@FXML
	protected void cancelLogin(final ActionEvent event) {
		// cancelled() of the running task then restores the controls and shows a warning.
		loginTask.cancel();
	}

	public void handleAutoLogin() {
		// The flag is set before the task is created so that call() applies the two-second
		// minimum.
		autoLogin = true;
		loginWithOAuth2();
	}

	@FXML
	public void handleLegacyLogin(final ActionEvent event) {
		loginWithCredentials();
	}

	@FXML
	public void toggleLogin(final ActionEvent event) {
		// Flips both panels, so exactly one is visible if exactly one was visible before.
		loginPanel.setVisible(!loginPanel.isVisible());
		oAuth2LoginPanel.setVisible(!oAuth2LoginPanel.isVisible());
	}

	@FXML
	public void continueOffline(final ActionEvent event) {
		// Each offline start raises the count that limits offline use; the next successful online
		// login resets it to 0.
		appModel.setCount(appModel.getCount() + 1);
		continueLogin();
	}

	@FXML
	public void handleResolve() {
		// Clears the refresh token and threshold and marks a restart as required. It then fires a
		// close request rather than closing directly, so the window's close-request handlers run.
		appModel.setRefreshToken(null);
		appModel.setLoginThresholdDate(null);
		appModel.setRestartRequired(true);
		final var window = loginPanel.getScene().getWindow();
		window.fireEvent(new WindowEvent((window), WindowEvent.WINDOW_CLOSE_REQUEST));
	}

}
