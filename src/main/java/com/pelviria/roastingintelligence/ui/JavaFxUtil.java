package com.pelviria.roastingintelligence.ui;

import com.pelviria.roastingintelligence.ui.components.HyperlinkText;
import com.pelviria.roastingintelligence.ui.util.DelegatingBuilderFactory;
import com.pelviria.util.model.Unit;
import com.sun.javafx.print.Units;

import io.github.classgraph.ClassGraph;
import io.github.classgraph.ClassInfo;
import io.github.classgraph.MethodInfoList;
import io.github.classgraph.ScanResult;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Control;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MultipleSelectionModel;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.control.skin.ListViewSkin;
import javafx.scene.control.skin.VirtualFlow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;
import javafx.util.BuilderFactory;
import javafx.util.Duration;
import javafx.util.converter.IntegerStringConverter;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.util.Messages;
import org.girod.javafx.svgimage.LoaderParameters;
import org.girod.javafx.svgimage.SVGImage;
import org.girod.javafx.svgimage.SVGLoader;

public final class JavaFxUtil {
	/**
	 * These match the special preferred-size values of showSafeStage: 1 is the mean, 0 the
	 * minimum, and -1 keeps the window setting.
	 */
	public static final double SAFE_SIZE_MEAN = 1d;
	public static final double SAFE_SIZE_MINIMUM = 0d;
	public static final double SAFE_SIZE_PREFERRED = -1d;
	public static final IntegerStringConverter INTEGER_STRING_CONVERTER = new IntegerStringConverter();
	// allowed tags pattern for matching and extracting each tag
	private static final Pattern TAG_PATTERN = Pattern.compile("<(/?)(\\p{Alpha}+)([^>]*)>");
	// style pattern for matching style from span tags
	private static final Pattern STYLE_PATTERN = Pattern.compile("style=\"([^\"]*)\"");
	// href pattern for matching hyperlink from tags
	private static final Pattern HREF_PATTERN = Pattern.compile("href=\"([^\"]*)\"");
	// the properties key used to identify the TextFlow children listener
	private static final String LINE_SPACING_CHILDREN_KEY = "lineSpacingChildren";
	private static final Log log = LogFactory.getLog(JavaFxUtil.class);
	/**
	 * Matches http, https and mailto links. The last character may not be whitespace, '.', '!' or
	 * '?', so trailing sentence punctuation stays outside the link.
	 */
	private static final String LINK_PATTERN = "(?:https?://|mailto:)\\S+[^\\s\\.!?]";
	/**
	 * Volatile so a value set on one thread is seen by readers on any other.
	 */
	private static volatile boolean touchScreenDetected;
	public static final URL FONT_MONOSPACE_URL = JavaFxUtil.class.getResource("/fonts/NotoMono-Regular.ttf");
	public static final double ALERT_MIN_WIDTH = 300d;

	private static final int[] ICON_RESOLUTIONS = { 16, 32, 48, 64, 96, 128, 256, 512, 1024 };
	/**
	 * Compared by name because this nested skin class is not public API.
	 */
	private static final String CONTENT_DIVIDER_CLASS_NAME = "javafx.scene.control.skin.SplitPaneSkin$ContentDivider";

	public static final Color BLUE   = Color.rgb( 51, 102, 204);
	public static final Color RED    = Color.rgb(220,  57,  18);
	public static final Color ORANGE = Color.rgb(255, 153,   0);
	public static final Color GREEN  = Color.rgb( 16, 150,  24);
	public static final Color PURPLE = Color.rgb(153,   0, 153);

	public static final Color[] COLORS = {
			BLUE,                 // blue
			RED,                  // red
			ORANGE,               // orange
			GREEN,                // green
			PURPLE,               // purple
			Color.rgb(0, 153, 198),   // turquoise
			Color.rgb(221, 68, 119),  // pink
			Color.rgb(102, 170,  0),  // green
			Color.rgb(184, 46, 46),   // red
			Color.rgb(49, 99, 149)    // steel blue
	};

	public static final Color WARNING = Color.rgb(145,113,63);
	public static final Color ERROR = Color.rgb(145, 63, 69);

	public static final double LINE_SPACING_FACTOR = 0.175d;

	private static final ButtonType[] BUTTON_TYPES_POSITIVE = new ButtonType[]{ButtonType.APPLY, ButtonType.OK, ButtonType.YES, ButtonType.FINISH};
	private static final ButtonType[] BUTTON_TYPES_NEGATIVE = new ButtonType[]{ButtonType.CANCEL, ButtonType.CLOSE, ButtonType.NO};

	/**
	 * The locale is fixed when the class loads; later default-locale changes are not reflected.
	 */
	private static DateFormat dateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
	private static DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
	private static DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);

	private static BuilderFactory builderFactory = new DelegatingBuilderFactory();

	public static NodeOrientation getNodeOrientation() {
		return NodeOrientation.LEFT_TO_RIGHT;
	}

	public static boolean isTouchScreenDetected() {
		return touchScreenDetected;
	}

	public static void setTouchScreenDetected(boolean touchScreenDetected) {
		JavaFxUtil.touchScreenDetected = touchScreenDetected;
	}

	public static ColumnConstraints newColumnConstraints(Priority priority) {
		ColumnConstraints cc = new ColumnConstraints();
		cc.setHgrow(priority);
		return cc;
	}

	/**
	 * Checks if a node is an ancestor in the node tree.
	 * @param ancestorCandidate The possible parent
	 * @param node The node to check
	 * @return <code>true</code> if <code>ancestorCandidate</code> is a parent of <code>node</code>
	 */
	public static boolean isAncestor(Node ancestorCandidate, Node node) {
		if (ancestorCandidate == null) {
			return false;
		}

		Node n = node;
		while (n != null) {
			// The walk starts at the parent, so a node is never its own ancestor.
			n = n.getParent();

			if (n == ancestorCandidate) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns a Rectangle2D describing the visual bounds
	 * of the current screen (the one containing the window that is passed into this function);
	 * If no window is passed into this function, or no screen contains it,
	 * the primary screen will be used
	 *
	 * @param stage the Stage (window) to find the relevant screen
	 * @return Rectangle2D describing the bounds of the current screen
	 */
	public static Rectangle2D getScreenBounds(Stage stage) {
		Rectangle2D screenBounds = null;

		if (stage != null) {
			for (Screen screen : Screen.getScreens()) {
				// Only the stage's top-left corner decides the screen. Visual bounds exclude areas
				// such as task bars.
				if (screen.getBounds().contains(stage.getX(), stage.getY())) {
					screenBounds = screen.getVisualBounds();
					break;
				}
			}
		}

		// Return the bounds of the screen matching the window
		// or default to the primary screen
		return screenBounds != null ? screenBounds : Screen.getPrimary().getVisualBounds();
	}

	/**
	 * Returns the screen matching the window passed in.
	 * If more than one screen matches, the first one is returned.
	 * If no window is passed in, the primary screen is returned
	 *
	 * @param window the window displayed on the screen
	 * @return the matching screen
	 */
	public static Screen screenFor(Window window) {
		// getScreensForRectangle returns every screen the window overlaps; the first one is used,
		// and the primary screen when none overlaps.
		return (window == null) ? Screen.getPrimary() : screensFor(window).stream().filter(Objects::nonNull).findFirst().orElse(Screen.getPrimary());
	}

	public static ObservableList<Screen> screensFor(Window window) {
		return (window == null) ? FXCollections.observableArrayList() : Screen.getScreensForRectangle(window.getX(), window.getY(), window.getWidth(), window.getHeight());
	}

	/**
	 * Returns the screen matching the window in which the scene is placed.
	 *
	 * @param scene the window containing the scene
	 * @return the matching screen or {@code null} if the window is {@code null}
	 */
	public static Screen screenForTopLeft(Scene scene) {
		if (scene != null) {
			Window sceneContainer = scene.getWindow();

			if (sceneContainer != null) {
				return Screen.getScreens()
						.stream()
						.filter(s -> s.getBounds().contains(sceneContainer.getX(), sceneContainer.getY()))
						.findFirst()
						.orElse(null);
			}
		}

		return null;

	}

	/**
	 * Returns a Rectangle2D describing the visual bounds
	 * of the current screen (the one containing the window that is passed into this function);
	 * but reduced by the given padding values.
	 *
	 * If no window is passed into this function, the primary screen will be used
	 *
	 * @param stage the Stage (window) to find the relevant screen
	 * @param horizontalPadding the horizontal padding in pixels
	 * @param verticalPadding the vertical padding in pixels
	 *
	 * @return Rectangle2D describing the bounds of the current screen
	 */
	public static Rectangle2D getSafeScreenBounds(Stage stage, double horizontalPadding, double verticalPadding) {
		Rectangle2D screenBounds = getScreenBounds(stage);

		// Padding is subtracted on both sides. A 1920 px screen with 32 px padding yields width
		// 1856, starting 32 px to the right.
		return new Rectangle2D(
				screenBounds.getMinX() + horizontalPadding,
				screenBounds.getMinY() + verticalPadding,
				screenBounds.getWidth() - horizontalPadding * 2,
				screenBounds.getHeight() - verticalPadding * 2
		);
	}

	/**
	 * Returns a safe height, i.e. a height that fits in the current screen
	 *
	 * @param height the desired height
	 * @param stage the Stage (window) to find the relevant screen
	 * @param verticalPadding the vertical padding in pixels
	 * @return the safe height
	 */
	public static double getSafeHeight(double height, Stage stage, double verticalPadding) {
		Rectangle2D safeBounds = getSafeScreenBounds(stage, 0, verticalPadding);

		return Math.min(height, safeBounds.getHeight());
	}

	/**
	 * Returns a safe width, i.e. a width that fits on the current screen
	 *
	 * @param width the desired width
	 * @param stage the Stage (window) to find the relevant screen
	 * @param horizontalPadding the horizontal padding in pixels
	 * @return the safe width
	 */
	public static double getSafeWidth(double width, Stage stage, double horizontalPadding) {
		Rectangle2D safeScreenBounds = getSafeScreenBounds(stage, horizontalPadding, 0);

		return Math.min(width, safeScreenBounds.getWidth());
	}

	/**
	 * Displays a stage as follows:
	 *
	 *  - minimum width and height are respected if possible
	 *  - maximum width and height are limited to the screen of the owner stage
	 *  - preferred width and height may specify special values:
	 *      - 0 means minimum width/height
	 *      - 1 means average width/height between minimum and maximum
	 *      - any other (positive) number is regarded as the width/height itself
	 *
	 * @param stage the stage to display
	 * @param minimumWidth the minimum width that should be respected (or -1 to use window setting)
	 * @param minimumHeight the minimum height that should be respected (or -1 to use window setting)
	 * @param preferredWidth a preferred width to try (or -1 to use window setting)
	 * @param preferredHeight a preferred height to try (or -1 to use window setting)
	 * @param padding the padding on the screen to respect
	 */
	public static void showSafeStage(Stage stage, double minimumWidth, double minimumHeight, double preferredWidth,
	                                 double preferredHeight, double padding) {
		Stage ownerStage = (Stage) stage.getOwner();
		// The minimum is capped to the screen, so it can never exceed the screen width minus twice
		// the padding.
		final double minWidth = getSafeWidth(minimumWidth, ownerStage, padding);
		final double minHeight = getSafeHeight(minimumHeight, ownerStage, padding);

		// The maximum always uses a fixed 32 px margin on each side, independent of the padding
		// parameter. For example, a 1920 px wide screen gives a maximum of 1856.
		Rectangle2D safeScreenBounds = getSafeScreenBounds(ownerStage, 32, 32);
		final double maxWidth = safeScreenBounds.getWidth();
		final double maxHeight = safeScreenBounds.getHeight();

		stage.setMinWidth(minWidth);
		stage.setMinHeight(minHeight);

		stage.setMaxWidth(maxWidth);
		stage.setMaxHeight(maxHeight);
		// The stage is placed at the top-left of the safe bounds before sizing, so the later size
		// change does not push it off that screen. centerOnScreen then repositions it.
		stage.setX(safeScreenBounds.getMinX());
		stage.setY(safeScreenBounds.getMinY());
		// A preferred size of 0 means the minimum, and 1 means the midpoint of the minimum and
		// maximum. Any other value is used as given. For example, a min of 400 and a max of 1856
		// with preferred 1 gives 1128. A negative value such as -1 leaves the window's own size
		// untouched (see the width > -1 checks).
		double width = preferredWidth == 0 ? minWidth : (preferredWidth == 1 ? ((minWidth + maxWidth) / 2) : preferredWidth);
		double height = preferredHeight == 0 ? minHeight : (preferredHeight == 1 ? ((minHeight + maxHeight) / 2) : preferredHeight);

		// On Windows, sizing and showing are queued on the FX thread, so this method returns
		// before the stage is shown.
		if (SystemUtils.IS_OS_WINDOWS) {
			Platform.runLater(() -> {
				// Clamp into [min, max]. If min exceeds max, max wins.
				if (width > -1) {
					stage.setWidth(Math.min(maxWidth, Math.max(minWidth, width)));
				}

				if (height > -1) {
					stage.setHeight(Math.min(maxHeight, Math.max(minHeight, height)));
				}

				stage.show();

				// Center the stage on the screen
				stage.centerOnScreen();
			});
		} else {
			if (width > -1) {
				stage.setWidth(Math.min(maxWidth, Math.max(minWidth, width)));
			}

			if (height > -1) {
				stage.setHeight(Math.min(maxHeight, Math.max(minHeight, height)));
			}

			stage.show();

			// Center the stage on the screen
			stage.centerOnScreen();
		}
	}

	/**
	 * Returns the positions relative to the passed in containerBounds
	 * as if the stage was centered inside the container.
	 *
	 * @param stage the Stage that should be centered
	 * @param containerBounds bounds (x, y, width, height) of the container Rectangle
	 * @return a Point2D with the x/y values of the resulting rectangle
	 */
	public static Point2D getCenteredPosition(Stage stage, Rectangle2D containerBounds) {
		double x = containerBounds.getMinX();
		double y = containerBounds.getMinY();

		// Offsets by half the size difference, e.g. container x=0, w=1000 and stage w=400 gives
		// x=300. A stage larger than its container gets a position before the container's origin.
		x += containerBounds.getWidth() / 2 - stage.getWidth() / 2;
		y += containerBounds.getHeight() / 2 - stage.getHeight() / 2;

		return new Point2D(x,  y);
	}

	/**
	 * Returns the positions calculated so the dialog shall be displayed in the center of the parent dialog
	 * (if present) or center of the screen. 
	 *
	 * @param stage the Stage that should be centered
	 * @param parentStage the parent Stage (null if not available, use screen bounds instead)
	 * @return a Point2D with the x/y values
	 */
	public static Point2D getScreenPosition(Stage stage, Stage parentStage) {
		if (parentStage != null) {
			return getCenteredPosition(stage, new Rectangle2D(parentStage.getX(), parentStage.getY(),
					parentStage.getWidth(), parentStage.getHeight()));
		} else {
			// Without a parent, the screen holding the stage's own top-left corner is used.
			return getCenteredPosition(stage, getScreenBounds(stage));
		}
	}
	
	/**
	 * Adds a handler that is called when the user double clicks on the divider at a given index.
	 * <p>
	 * The implementation of this method is extremely fragile as it relies on implementation
	 * details of the {@code SplitPaneSkin}!
	 * @param splitPane the split pane to monitor
	 * @param dividerIndex the index of the divider
	 * @param handler the handler
	 * @return the event handler, just to be able to remove the handler (i.e. save memory)
	 */
	public static EventHandler<MouseEvent> addDividerDoubleClickHandler(SplitPane splitPane, int dividerIndex,
			Runnable handler) {

		Objects.requireNonNull(splitPane, "Null 'splitPane' parameter");
		Objects.requireNonNull(handler, "Null 'handler' parameter");
		Validate.isTrue(dividerIndex >= 0, "Negative 'dividerIndex' parameter");

		final EventHandler<MouseEvent> eventHandler = e -> {
			if (e.getButton() == MouseButton.PRIMARY && e.getClickCount() == 2
					&& e.getTarget() instanceof Node
					&& dividerIndex < splitPane.getDividers().size()) {
				final Node target = (Node) e.getTarget();
				// The click target may be the ContentDivider itself or one of its children, so the
				// class name is compared as a string and otherwise the parent is used.
				final Node targetParent = CONTENT_DIVIDER_CLASS_NAME
						.equals(target.getClass().getName())
								? target : target.getParent();

				if (targetParent != null) {
					final String className = targetParent.getClass().getName();

					// A new scan runs on every double click. It is limited to the single class
					// name and ignores visibility, so non-public methods such as getDivider are
					// listed as well.
					try (ScanResult scanResult = new ClassGraph()
							.enableClassInfo()
								.enableMethodInfo()
								.enableSystemJarsAndModules()
								.ignoreClassVisibility()
								.ignoreMethodVisibility()
								.acceptClasses(className)
								.scan()) {
						final ClassInfo classInfo = scanResult.getClassInfo(className);

						// check if this is an instance of the ContentDivider class
						final MethodInfoList methodInfoList = classInfo.getMethodInfo("getDivider");
						if (!methodInfoList.isEmpty()) {
							final Method method = methodInfoList.get(0).loadClassAndGetMethod();
							// setAccessible is needed to invoke a method that is not public.
							method.setAccessible(true);
							final SplitPane.Divider clickedDivider = (SplitPane.Divider) method.invoke(targetParent);

							// Identity comparison: the handler runs only for the divider at
							// dividerIndex, not for any other divider.
							if (clickedDivider == splitPane.getDividers().get(dividerIndex)) {
								handler.run();
							}
						}
					} catch (Exception ex) {
						// Any failure in scanning or reflection is only logged; the handler is
						// then not run for this click.
						log.warn("Error invoking method 'getDivider' on "
								+ className + ": " + ex.getMessage());
					}
				}
			}
		};

		// Installed as an event filter, so it sees clicks before the divider or its children can
		// consume them.
		splitPane.addEventFilter(MouseEvent.MOUSE_CLICKED, eventHandler);

		// The returned handler must be passed to removeEventFilter to detach it.
		return eventHandler;
	}

	public static Color colorFromAwt(java.awt.Color awtColor) {
		// AWT alpha 0 to 255 becomes opacity 0 to 1, e.g. 128 gives about 0.502.
		return Color.rgb(
				awtColor.getRed(),
				awtColor.getGreen(),
				awtColor.getBlue(),
				awtColor.getAlpha() / 255d
			);
	}

	public static java.awt.Color colorToAwt(Color jfxColor) {
		return new java.awt.Color(
				(float) jfxColor.getRed(),
				(float) jfxColor.getGreen(),
				(float) jfxColor.getBlue(),
				(float) jfxColor.getOpacity()
			);
	}

	public static String colorToHexString(Color color) {
		// Relies on Color.hashCode packing the components as 0xRRGGBBAA. The unsigned shift drops
		// the alpha byte. leftPad restores leading zeros that Integer.toHexString omits, e.g.
		// rgb(0,153,198) gives "99c6", which is padded to "0099c6".
		return StringUtils.leftPad(Integer.toHexString(color.hashCode() >>> 8), 6, "0");
	}

	/**
	 * Formats a date using the short date format and time format of the current locale
	 * @param date the date
	 * @return the formatted date
	 */
	public static String formatDateTime(Date date) {
		return dateTimeFormat.format(date);
	}

	/**
	 * Formats a date using the short date format of the current locale
	 * @param date the date
	 * @return the formatted date
	 */
	public static String formatDate(Date date) {
		return dateFormat.format(date);
	}

	/**
	 * Formats a date using the short time format of the current locale
	 * @param date the date
	 * @return the formatted time
	 */
	public static String formatTime(Date date) {
		return timeFormat.format(date);
	}

	/**
	 * Just loads the FXML for a component.
	 * @param component the component to load
	 */
	public static void loadComponent(Object component) {
		// Walk up the class hierarchy until a matching FXML file is found
		Class<? extends Object> componentClass = component.getClass();

		URL fxmlResource = null;
		// Walks up the superclasses, resolving "<SimpleName>.fxml" relative to each class. If no
		// class in the chain has one, getSuperclass eventually returns null and the next pass
		// throws NullPointerException.
		do {
			final String template = componentClass.getSimpleName() + ".fxml";
			fxmlResource = componentClass.getResource(template);

			componentClass = componentClass.getSuperclass();
		} while (fxmlResource == null);

		// Missing translation keys resolve to the key itself instead of failing the FXML load.
		FXMLLoader fxmlLoader = new FXMLLoader(fxmlResource, new FailSafeResourceBundle(Messages.getBundle()));
		fxmlLoader.setBuilderFactory(builderFactory);
		// The component acts as both root and controller, so the FXML must use fx:root and must
		// not declare fx:controller.
		fxmlLoader.setRoot(component);
		fxmlLoader.setController(component);

		try {
			fxmlLoader.load();
		} catch (IOException ex) {
			// The IOException is rethrown as an unchecked Error, so callers need no throws clause.
			throw new Error("Error loading " + component.getClass().getSimpleName(), ex);
		}
	}

	/**
	 * Finds the first parent of a node of the given type.
	 * @param leaf the leaf node to start at
	 * @param parentType the parent type
	 * @param <T> any class that derives from {@code Parent}
	 * @return the parent node
	 */
	public static <T extends Parent> T findParent(Node leaf, Class<T> parentType) {
		Parent parent = leaf.getParent();

		while (parent != null) {
			if (parentType.isAssignableFrom(parent.getClass())) {
				return (T) parent;
			}

			parent = parent.getParent();
		}

		return null;
	}

	/**
	 * Returns a stream of all children of a given type of a parent node.
	 * @param rootNode the parent node
	 * @param nodeType the type of node to return (or {@code null} to return all)
	 * @return the stream of nodes
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Node> Stream<T> newRecursiveChildrenStream(Parent rootNode, Class<T> nodeType) {
		// Some components need a special treatment:

		// ScrollPane: use its content instead of its own children
		final ObservableList<Node> children = rootNode instanceof ScrollPane
				? FXCollections.singletonObservableList(((ScrollPane) rootNode).getContent())
				: rootNode.getChildrenUnmodifiable();

		// Recursively add child nodes and return the final stream
		final Stream<T> recursiveStream = children
				.stream()
				.flatMap(c -> {
					if (c instanceof Parent) {
						Stream<T> childrenStream = JavaFxUtil.newRecursiveChildrenStream((Parent) c, nodeType);

						// A non-matching Parent is still descended into, so matching grandchildren
						// are found. The root node itself is never included.
						if (nodeType != null && !nodeType.isAssignableFrom(c.getClass())) {
							return childrenStream;
						}

						return Stream.concat(Stream.of((T) c), childrenStream);
					}

					if (nodeType != null && !nodeType.isAssignableFrom(c.getClass())) {
						return Stream.empty();
					}

					return Stream.of((T) c);
				});

		return recursiveStream;
	}

	/**
	 * Returns a stream of all children, recursively
	 * @param rootNode the parent node
	 * @return the stream of nodes
	 */
	public static Stream<Node> newRecursiveChildrenStream(Parent rootNode) {
		return newRecursiveChildrenStream(rootNode, null);
	}

	/**
	 * Reverses the button bars contained in a node.
	 *
	 * <em>Note:</em> this is only done on Windows
	 *
	 * @param rootNode the root node (dialog or scene)
	 */
	public static void reverseButtonBars(Parent rootNode) {
		if (!SystemUtils.IS_OS_WINDOWS) {
			return;
		}

		rootNode.lookupAll(".button-bar--reversable").forEach(n -> {
			Pane buttonBar = (Pane) n;

			ArrayList<Node> buttons = new ArrayList<>(buttonBar.getChildren());
			Collections.reverse(buttons);
			// setAll replaces the children in reversed order in a single change.
			buttonBar.getChildren().setAll(buttons);
		});
	}

	/**
	 * Removes child components in a given row.
	 * @param gridPane the parent grid pane
	 * @param rowIndex the 0-based index of the row to remove
	 */
	public static void removeRow(GridPane gridPane, int rowIndex) {
		Integer r;

		// 1) remove all children in the currentRow
		Iterator<Node> it = gridPane.getChildren().iterator();

		while (it.hasNext()) {
			Node node = it.next();
			r = GridPane.getRowIndex(node);
			r = (r == null) ? 0 : r;
			// Nodes without a row index are given 0 explicitly, so the second pass can unbox the
			// index without null checks.
			GridPane.setRowIndex(node, r);

			if (r == rowIndex) {
				it.remove();
			}
		}

		// 2) shift all children in rows below currentRow one row up
		it = gridPane.getChildren().iterator();

		while (it.hasNext()) {
			Node node = it.next();
			r = GridPane.getRowIndex(node);

			// After the first pass no node remains in rowIndex, so this moves only later rows,
			// e.g. removing row 2 moves row 3 to row 2.
			if (r >= rowIndex) {
				GridPane.setRowIndex(node, r - 1);
			}
		}
	}

	/**
	 * Copies a string to the system clipboard
	 * @param string the string to write to the system clipboard
	 */
	public static void copyToClipboard(String string) {
		// Use System Clipboard
		Clipboard clipboard = Clipboard.getSystemClipboard();
		ClipboardContent content = new ClipboardContent();
		content.putString(string);
		clipboard.setContent(content);
	}

	/**
	 * Centers a dialog on the given stage once it is shown.
	 *
	 * @param stage the owner stage
	 * @param dialog the dialog to position
	 * @return this resulting Dialog to be able to chain method calls
	 */
	public static <T> Dialog<T> center(Stage stage, Dialog<T> dialog) {
		// initOwner must come before the window is read so the dialog belongs to the stage.
		dialog.initOwner(stage);
		Window window = dialog.getDialogPane().getScene().getWindow();
		// Sizing and positioning wait for WINDOW_SHOWN, because the dialog's width and height are
		// only known once it is shown.
		window.addEventFilter(
				WindowEvent.WINDOW_SHOWN,
				e -> {
					dialog.setX(stage.getX() + stage.getWidth() / 2 - dialog.getWidth() / 2);
					dialog.setY(stage.getY() + stage.getHeight() / 2 - dialog.getHeight() / 2);
				}
			);

		return dialog;
	}

	/**
	 * Centers the stage within its owner's window, if any, or on screen otherwise.
	 *
	 * @param stage the stage to center
	 * @throws NullPointerException if {@code stage} is {@code null}
	 */
	public static void center(Stage stage) {
		Objects.requireNonNull(stage, "Null 'stage' parameter");

		Window owner = stage.getOwner();

		if (owner == null) {
			stage.centerOnScreen();
		} else {
			// Centers on the owner, e.g. owner x=100, w=1000 and stage w=400 gives x=400.
			stage.setX(owner.getX() + (owner.getWidth() - stage.getWidth()) / 2);
			stage.setY(owner.getY() + (owner.getHeight() - stage.getHeight()) / 2);
		}
	}

	/**
	 * Creates an alert with a header and the text flow with parsed HTML as content.
	 * @param type   the AlertType
	 * @param title  the dialog title
	 * @param contentText the (html) content text to parse and display
	 *
	 * @see JavaFxUtil#parseHtmlToTextNodes(String)
	 *
	 * @return the alert
	 */
	public static Alert createTextFlowAlert(AlertType type, String title, String contentText) {
		return createTextFlowAlert(type, title, contentText, null);
	}

	/**
	 * Creates an alert with a header and the text flow with parsed HTML as content.
	 * @param type   the AlertType
	 * @param title  the dialog title
	 * @param contentText the (html) content text to parse and display
	 * @param positiveButtonStyle the style to use for positive buttons
	 *
	 * @see JavaFxUtil#parseHtmlToTextNodes(String)
	 *
	 * @return the alert
	 */
	public static Alert createTextFlowAlert(AlertType type, String title, String contentText, String positiveButtonStyle) {
		Alert alert = new Alert(type);
		// Setting the minimum height to the preferred height keeps the pane from shrinking below
		// its content, so long text is not cut off.
		alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
		alert.setTitle(title);
		alert.setHeaderText(null);
		if (contentText != null) {
			alert.getDialogPane().setContent(new TextFlow(parseHtmlToTextNodes(contentText).toArray(new Node[0])));
		}

		if (StringUtils.isNotBlank(positiveButtonStyle)) {
			JavaFxUtil.applyButtonStyles(alert, positiveButtonStyle);
		}

		JavaFxUtil.setDefaultLineSpacing(alert.getDialogPane());

		return alert;
	}

	/**
	 * Creates an alert with a dynamic height.
	 *
	 * @param type   the AlertType
	 * @param title  the dialog title
	 * @param contentText the content text to display
	 * @param buttonTypes the button types to add
	 *
	 * @return the alert
	 */
	public static Alert createAlert(AlertType type, String title, String contentText, ButtonType... buttonTypes) {
		return createAlert(type, title, contentText, null, buttonTypes);
	}

	/**
	 * Creates an alert with a dynamic height.
	 *
	 * @param type the AlertType
	 * @param title the dialog title
	 * @param contentText the content text to display
	 * @param positiveButtonStyle the style to use for positive buttons
	 * @param buttonTypes the button types to add
	 *
	 * @return the alert
	 */
	public static Alert createAlert(AlertType type, String title, String contentText,
	                                String positiveButtonStyle, ButtonType... buttonTypes) {
		Alert alert = new Alert(type, contentText, buttonTypes);
		alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
		alert.setTitle(title);
		alert.setHeaderText(null);

		if (StringUtils.isNotBlank(positiveButtonStyle)) {
			JavaFxUtil.applyButtonStyles(alert, positiveButtonStyle);
		}

		JavaFxUtil.setDefaultLineSpacing(alert.getDialogPane());

		return alert;
	}

	/**
	 * Creates an alert that displays a progress bar.
	 *
	 * @param owner the optional owner window
	 * @param headerText the header text to use
	 * @param onCloseCallback the optional callback to run if the progress bar is cancelled
	 *                        (if there is no callback, the progress alert cannot be cancelled)
	 *
	 * @return the progress alert
	 */
	public static Alert createProgressAlert(Stage owner, String headerText, Runnable onCloseCallback) {
		ProgressBar progressBar = new ProgressBar();
		progressBar.setProgress(ProgressIndicator.INDETERMINATE_PROGRESS);

		Alert alert = new Alert(AlertType.NONE);
		if (owner != null) {
			alert.initOwner(owner);
		}
		alert.setResizable(false);
		alert.setHeaderText(headerText);
		alert.getDialogPane().setMinWidth(ALERT_MIN_WIDTH);
		alert.getDialogPane().getStylesheets().add(JavaFxController.STYLE_SHEET);
		alert.getDialogPane().setContent(progressBar);

		if (onCloseCallback != null) {
			alert.getDialogPane().getButtonTypes().add(ButtonType.CANCEL);
			// Runs on any close request, not only when Cancel is pressed.
			alert.setOnCloseRequest(e -> onCloseCallback.run());
		}

		JavaFxUtil.applyButtonStyles(alert);
		JavaFxUtil.setDefaultLineSpacing(alert.getDialogPane());

		return alert;
	}

	/**
	 * Displays a blocking alert.
	 * <em>This method should be run on the UI thread!</em>
	 *
	 * @param type the AlertType
	 * @param stage the stage that will contain this alert (may be {@code null})
	 * @param title the title text
	 * @param contentText the content text
	 */
	public static void showAlert(AlertType type, Stage stage, String title, String contentText) {
		Alert alert = JavaFxUtil.createTextFlowAlert(type, title, contentText);

		switch (type) {
			case ERROR:
				JavaFxUtil.applyButtonStyles(alert, ButtonType.OK, "button--error");
				break;

			case WARNING:
				JavaFxUtil.applyButtonStyles(alert, ButtonType.OK, "button--warning");
				break;

			case CONFIRMATION:
				// Confirmation alerts are reduced to a single OK button.
				alert.getButtonTypes().setAll(ButtonType.OK);
				JavaFxUtil.applyButtonStyles(alert, ButtonType.OK, "button--primary");
				break;

			default:
				JavaFxUtil.applyButtonStyles(alert);
				break;
		}

		if (stage != null) {
			// The maximum width is at least 800 px, or half the stage when that is wider, e.g.
			// 1000 for a 2000 px stage.
			alert.getDialogPane().setMaxWidth(Math.max(800, stage.getWidth() / 2));
			JavaFxUtil.center(stage, alert).showAndWait();
		} else {
			alert.getDialogPane().setMaxWidth(800);
			alert.showAndWait();
		}
	}

	/**
	 * Displays an error alert for a setup exception.
	 * <em>This method should be run on the UI thread!</em>
	 *
	 * @param stage the stage that will contain this alert (may be null)
	 * @param sourceFactoryClass the MSF class
	 * @param ex the exception
	 */
	public static void showSetupAlert(Stage stage, Class<? extends MeasurementSourceFactory> sourceFactoryClass, Exception ex) {
		showAlert(
			AlertType.ERROR,
			stage,
			Messages.m_("Error setting up measurement source"),
			Messages.m_("Error setting up measurement source: {0}", Messages.m_(sourceFactoryClass.getSimpleName())) + "\n\n" + ex
		);
	}

	/**
	 * Displays an error alert for a host resolving exception.
	 * <em>This method should be run on the UI thread!</em>
	 *
	 * @param stage the stage that will contain this alert (may be null)
	 * @param sourceFactoryClass the MSF class
	 * @param ex the exception
	 */
	public static void showSetupAlert(Stage stage, Class<? extends MeasurementSourceFactory> sourceFactoryClass, UnknownHostException ex) {
		showAlert(
			AlertType.ERROR,
			stage,
			Messages.m_("Unknown host!"),
			Messages.m_("Error setting up measurement source: {0}", Messages.m_(sourceFactoryClass.getSimpleName()))
				+ "\n\n" + Messages.m_("Unknown host: {0}", ex.getLocalizedMessage())
		);
	}

	/**
	 * Displays an error alert for a linkage exception.
	 * <em>This method should be run on the UI thread!</em>
	 *
	 * @param stage the stage that will contain this alert (may be null)
	 * @param e the linkage error
	 */
	public static void showSetupAlert(Stage stage, LinkageError e) {
		showAlert(
			AlertType.ERROR,
			stage,
			Messages.m_("Error loading native library!"),
			e.getClass().getSimpleName() + ": " + e.getLocalizedMessage()
		);
	}

	/**
	 * Applies the following styles on buttons inside a dialog:
	 * <ul>
	 * <li>specified positive button style for positive buttons (apply, ok, yes, finish)</li>
	 * <li>plain style for negative buttons (cancel, close, no)</li>
	 * </ul>
	 *
	 * @param alert the alert to apply the button styles to
	 * @param positiveButtonStyle the style to use for positive buttons
	 *
	 * @see JavaFxUtil#BUTTON_TYPES_POSITIVE
	 * @see JavaFxUtil#BUTTON_TYPES_NEGATIVE
	 */
	public static void applyButtonStyles(Alert alert, String positiveButtonStyle) {
		for (ButtonType buttonType : BUTTON_TYPES_POSITIVE) {
			Node button = alert.getDialogPane().lookupButton(buttonType);

			if (button != null) {
				button.getStyleClass().add(positiveButtonStyle);
			}
		}

		for (ButtonType buttonType : BUTTON_TYPES_NEGATIVE) {
			Node button = alert.getDialogPane().lookupButton(buttonType);

			if (button != null) {
				button.getStyleClass().add("button--plain");
			}
		}
	}

	public static void applyButtonStyles(Alert alert, ButtonType positiveType, String positiveButtonStyle) {
		Node button = alert.getDialogPane().lookupButton(positiveType);

		if (button != null) {
			button.getStyleClass().add(positiveButtonStyle);
		}

		for (ButtonType buttonType : BUTTON_TYPES_NEGATIVE) {
			button = alert.getDialogPane().lookupButton(buttonType);

			if (button != null) {
				button.getStyleClass().add("button--plain");
			}
		}
	}

	/**
	 * Applies the following styles on buttons inside a dialog:
	 * <ul>
	 * <li>primary button style for positive buttons (apply, ok, yes, finish)</li>
	 * <li>plain style for negative buttons (cancel, close, no)</li>
	 * </ul>
	 *
	 * @param alert the alert to apply the button styles to
	 *
	 * @see JavaFxUtil#BUTTON_TYPES_POSITIVE
	 * @see JavaFxUtil#BUTTON_TYPES_NEGATIVE
	 */
	public static void applyButtonStyles(Alert alert) {
		applyButtonStyles(alert, "button--primary");
	}

	public static void setWindowMinWidth(Window window, double minWidth) {
		if (window instanceof Stage) {
			((Stage)window).setMinWidth(minWidth);
		}
	}

	public static void setWindowMinHeight(Window window, double minHeight) {
		if (window instanceof Stage) {
			((Stage)window).setMinHeight(minHeight);
		}
	}

	public static void setWindowMaxHeight(Window window, double maxHeight) {
		if (window instanceof Stage) {
			((Stage)window).setMaxHeight(maxHeight);
		}
	}

	public static void setIcons(Stage stage) {
		for (int res : ICON_RESOLUTIONS) {
			// Paths follow "/images/pelviria<n>x<n>.png", e.g. "/images/pelviria16x16.png" for 16.
			final String iconPath = String.format("/images/pelviria%sx%s.png", res, res);

			try {
				stage.getIcons().add(new Image(JavaFxUtil.class.getResourceAsStream(iconPath)));
			} catch (Exception ex) {
				log.error("Error loading icon " + iconPath, ex);
			}
		}
	}

	/**
	 * Sets the text color of a label or button.
	 * @param node the label to set
	 * @param color the text color
	 */
	public static void setTextColor(Labeled node, Color color) {
		// Color.toString yields "0xrrggbbaa". Characters 2 to 8 keep only rrggbb, so opacity is
		// not carried into the CSS value.
		String colorString = "#" + color.toString().substring(2, 8);
		node.setStyle("-fx-text-fill: " + colorString);
	}

	/**
	 * Sets the fill color of a text.
	 * @param node the text to set the fill color for
	 * @param color the text color
	 */
	public static void setTextColor(Text node, Color color) {
		// Same conversion as above: alpha is dropped and the whole inline style of the node is
		// replaced.
		String colorString = "#" + color.toString().substring(2, 8);
		node.setStyle("-fx-fill: " + colorString);
	}

	/**
	 * Loads an SVG file and add apply the style class and scales the image according to the given
	 * scale factor. If the scale factor is not greater than 0, no scaling will be applied.
	 *
	 * @param url the URL of the image resource to load
	 * @param styleClass an optional style class
	 * @param scale the scale factor to apply (should be greater than 0)
	 * @return the image
	 */
	public static SVGImage loadSvg(URL url, String styleClass, double scale) {
		LoaderParameters params = new LoaderParameters();
		params.styleSheets = JavaFxController.STYLE_SHEET;
		params.scale = scale;
		params.scaleLineWidth = true;

		final SVGImage svgImage = SVGLoader.load(url, params);
		svgImage.getStyleClass().add("svg-image");

		if (styleClass != null) {
			svgImage.getStyleClass().add(styleClass);
		}

		// A non-positive scale, such as the -1 default, skips node scaling.
		if (scale > 0) {
			svgImage.setScaleX(scale);
			svgImage.setScaleY(scale);
		}

		return svgImage;
	}

	/**
	 * Loads an SVG file and add apply the style class using the default scale factor.
	 *
	 * @param url the URL of the image resource to load
	 * @param styleClass an optional style class
	 * @return the image
	 */

	public static SVGImage loadSvg(URL url, String styleClass) {
		return loadSvg(url, styleClass, -1d);
	}

	/**
	 * Loads an SVG file and add apply the style class using the default scale factor.
	 *
	 * @param url the URL of the image resource to load
	 * @param scale the scale factor to use
	 * @return the image
	 */
	public static SVGImage loadSvg(URL url, double scale) {
		return loadSvg(url, null, scale);
	}

	/**
	 * Loads an SVG file and add apply the default style class using the default scale factor.
	 *
	 * @param url the URL of the image resource to load
	 * @return the image
	 */
	public static SVGImage loadSvg(URL url) {
		return loadSvg(url, null);
	}

	/**
	 * Squares an SVG icon image by wrapping it in a container scaling
	 * the smallest size (width or height) to the largest size.
	 * @param svgImage the image to scale
	 * @return the square icon
	 */
	public static Parent squareImage(SVGImage svgImage) {
		final double width = svgImage.getWidth();
		final double height = svgImage.getHeight();

		// The larger side becomes the square's edge. An already square image is returned
		// unwrapped.
		if (width < height) {
			return squareImage(svgImage, height);
		}

		if (width > height) {
			return squareImage(svgImage, width);
		}

		return svgImage;
	}

	/**
	 * Squares an icon image by wrapping it in a container using the given size.
	 *
	 * @param icon the image to scale
	 * @param size the size of the square container (must be greater than 0)
	 * @return the square icon
	 */
	public static Parent squareImage(SVGImage icon, double size) {
		Validate.isTrue(size > 0, "Size must be greater than 0");

		if (icon == null) {
			return null;
		}

		// Exact equality is required; any other size gets wrapped.
		if (icon.getWidth() == size && icon.getHeight() == size) {
			return icon;
		}

		HBox graphics = new HBox(icon);
		graphics.setMinWidth(size);
		graphics.setMinHeight(size);
		graphics.setMaxWidth(size);
		graphics.setMaxHeight(size);
		graphics.setAlignment(Pos.CENTER);

		return graphics;
	}

	/**
	 * Creates a context menu with auto hide (therefore closing itself whenever it focus is lost)
	 * and makes sure only a single instance of a {@code ContextMenu} is created per
	 * {@code owner} object.
	 *
	 * @param owner the owner node (used to attach the instance of the context menu to in order to
	 *              close any existing context menu before creating a new one)
	 * @return the context menu
	 */
	public static ContextMenu createContextMenu(Node owner) {
		final ContextMenu contextMenu = new ContextMenu();
		contextMenu.setAutoHide(true);

		// Make sure only a single instance of ContextMenu is created
		if (owner.getProperties().containsKey(ContextMenu.class)) {
			((ContextMenu) owner.getProperties().get(ContextMenu.class)).hide();
		}

		contextMenu.setOnShown(e -> owner.getProperties().put(ContextMenu.class, contextMenu));
		contextMenu.setOnHidden(e -> owner.getProperties().remove(ContextMenu.class));

		return contextMenu;
	}

	/**
	 * Adds a given style class if not already present in the given {@code styleClass} observable list.
	 *
	 * @param styleClass the observable list of style classes
	 * @param style the style to set
	 */
	public static void addStyleIfNotPresent(ObservableList<String> styleClass, String style) {
		Objects.requireNonNull(styleClass, "Null `styleClass` parameter");
		Validate.notBlank(style, "Blank `style` parameter");

		if (!styleClass.contains(style))  {
			styleClass.add(style);
		}
	}

	/**
	 * Replaces a style class of a node with the style provided.
	 * <p>
	 * This method removes the styles provided as {@code styles} parameter and either adds
	 * the style provided by {@code replacement}, or, if this style is already present, does nothing.
	 * <p>
	 * <em>Note:</em> It is recommended that the {@code replacement} style should
	 * be contained in the {@code styles} parameter, though, theoretically, it doesn't need to be a
	 * main style class of {@code node}.
	 *
	 * @param styleClass the observable list of all style classes of a node
	 * @param replacement the replacement style class
	 * @param styles the styles to remove
	 */
	public static void replaceStyles(ObservableList<String> styleClass, String replacement, String... styles) {
		Objects.requireNonNull(styleClass, "Null `styleClass` parameter");
		Validate.notBlank(replacement, "Blank `replacement` parameter");
		Validate.notEmpty(styles, "Empty `styles` parameter");

		// The replacement is removed along with the others if listed there, then added once, so it
		// ends up last and appears exactly once.
		styleClass.removeAll(styles);
		addStyleIfNotPresent(styleClass, replacement);
	}

	/**
	 * Sets a given style to the passed in node and all of its children.
	 *
	 * @param node the node to set the style on (and all of its children, if it's a {@code Parent})
	 * @param style the style to set
	 */
	public static void setStyleRecursively(Node node, String style) {
		// Replaces the whole inline style of the node and of every descendant.
		node.setStyle(style);

		if (node instanceof  Parent) {
			final Parent parent = (Parent) node;
			for (Node child : parent.getChildrenUnmodifiable()) {
				if (child instanceof Parent) {
					final Parent pChild = (Parent) child;
					setStyleRecursively(pChild, style);
				} else {
					child.setStyle(style);
				}
			}
		}
	}

	public static void bindButtonToBoolean(Button button, BooleanProperty property, Node image1, String text1, EventHandler<ActionEvent> action1, Tooltip tooltip1) {
		// The button's current graphic, text, action and tooltip are captured as the second state
		// used when the property is false.
		JavaFxUtil.bindButtonToBoolean(button, property, image1, text1, action1, tooltip1,
				button.getGraphic(), button.getText(), button.getOnAction(), button.getTooltip());

		// The button is visible only while the property is true, so the second state is never
		// shown by this overload.
		button.visibleProperty().bind(property);
	}

	public static void bindButtonToBoolean(Button button, BooleanProperty property, Image image1, String text1, EventHandler<ActionEvent> action1, Tooltip tooltip1, Image image2, String text2, EventHandler<ActionEvent> action2, Tooltip tooltip2) {
		ImageView graphic1 = new ImageView(image1);
		ImageView graphic2 = new ImageView(image2);

		JavaFxUtil.bindButtonToBoolean(button, property, graphic1, text1, action1, tooltip1, graphic2, text2, action2, tooltip2);
	}

	public static void bindButtonToBoolean(Button button, BooleanProperty property, Node graphic1, String text1, EventHandler<ActionEvent> action1, Tooltip tooltip1, Node graphic2, String text2, EventHandler<ActionEvent> action2, Tooltip tooltip2) {
		// The properties become bound, so calling the setters directly afterwards throws.
		button.graphicProperty().bind(Bindings.createObjectBinding(() -> property.get() ? graphic1 : graphic2, property));
		button.textProperty().bind(Bindings.createStringBinding(() -> property.get() ? text1 : text2, property));
		button.tooltipProperty().bind(Bindings.createObjectBinding(() -> property.get() ? tooltip1 : tooltip2, property));
		button.onActionProperty().bind(Bindings.createObjectBinding(() -> property.get() ? action1 : action2, property));
	}

	/**
	 * Bind a CSS style that depends on a Color property like "-fx-base: #rrggbb"
	 *
	 * @param style the CSS style
	 * @param styleProperty the CSS style
	 * @param colorProperty the Color property to bind to
	 */
	public static void bindStyleToColor(String style, StringProperty styleProperty, ObjectProperty<Color> colorProperty) {
		styleProperty.bind(
				Bindings.createStringBinding(
						() -> String.format("%s: #%s", style, colorToHexString(colorProperty.get())),
						colorProperty
					)
			);
	}

	/**
	 * Selects a toggle in a toggle group by its user data value.
	 *
	 * @param toggleGroup the toggle group
	 * @param userData the user data of the toggle to select
	 */
	public static void selectToggle(ToggleGroup toggleGroup, Object userData) {
		for (Toggle toggle : toggleGroup.getToggles()) {
			// userData must be non-null. Only the first toggle with equal user data is selected.
			if (userData.equals(toggle.getUserData())) {
				toggleGroup.selectToggle(toggle);
				break;
			}
		}
	}

	/**
	 * Configures all tooltips in a root node and children of that node.
	 *
	 * @param parent the parent node
	 */
	public static void configureTooltips(Parent parent) {
		newRecursiveChildrenStream(parent, Control.class)
			.filter(c -> c.getTooltip() != null)
			.forEach(c -> configureTooltip(c.getTooltip()));
	}

	/**
	 * Sets the show delay on a Tooltip.
	 *
	 * @param tooltip the tooltip to set the show delay on
	 *
	 * @return the passed in tooltip (to be able to chain calls)
	 */
	public static Tooltip configureTooltip(Tooltip tooltip) {
		tooltip.setShowDelay(Duration.millis(400));

		return tooltip;
	}

	public static Units toPrintUnit(Unit unit) {
		// Only millimetres and inches are supported; any other unit, including null, throws.
		if (Unit.MM.equals(unit)) {
			return Units.MM;
		} else if (Unit.IN.equals(unit)) {
			return Units.INCH;
		}

		throw new IllegalArgumentException("Not a valid print unit: " + unit);
	}

	/**
	 * Returns a new length overrun property that can be used to update the display of the number
	 * of remaining characters.
	 * <br>
	 * <em>Note</em>: if the {@code availableChars} text field is <code>null</code>, the created property
	 * still can be used to disable a button for example.
	 *
	 * @param maxLength the maximum length
	 * @param textInput the text input control
	 * @param availableChars the optional remaining number of chars label
	 *
	 * @return the boolean property of the overrun state
	 */
	public static BooleanProperty createLengthOverrunProperty(final int maxLength, TextInputControl textInput, Label availableChars) {
		Validate.isTrue(maxLength > 0, "`maxLength` parameter must be greater than 0");
		Objects.requireNonNull(textInput, "Null 'textInput' parameter");

		final BooleanProperty lengthOverrun = new SimpleBooleanProperty();

		// The listener fires only on changes, so the property and label stay unset until the text
		// length first changes.
		textInput.lengthProperty().addListener((s, o, n) -> {
				// The remaining count can be negative, e.g. maxLength 10 with 12 characters gives
				// -2. Exactly maxLength characters is not an overrun.
				final int chars = maxLength - (n != null ? n.intValue() : 0);

				lengthOverrun.set(chars < 0);

				if (availableChars != null) {
					availableChars.setText(INTEGER_STRING_CONVERTER.toString(chars));
					availableChars.getStyleClass().removeAll("comment-under-limit", "comment-over-limit");

					if (lengthOverrun.get()) {
						availableChars.getStyleClass().add("comment-over-limit");
					} else{
						availableChars.getStyleClass().add("comment-under-limit");
					}
				}
			});

		return lengthOverrun;
	}

	public static String toString(KeyEvent e) {
		final StringBuilder sb = new StringBuilder("KeyEvent [");

		sb.append("eventType = ").append(e.getEventType());
		sb.append(", character = ").append(e.getCharacter());
		sb.append(", text = ").append(e.getText());
		sb.append(", code = ").append(e.getCode()).append(" (");
			// Category names are appended without separators; a key in several categories gets
			// them run together.
			if (e.getCode().isArrowKey()) {
				sb.append("arrow key");
			}
			if (e.getCode().isDigitKey()) {
				sb.append("digit key");
			}
			if (e.getCode().isFunctionKey()) {
				sb.append("function key");
			}
			if (e.getCode().isKeypadKey()) {
				sb.append("keypad key");
			}
			if (e.getCode().isLetterKey()) {
				sb.append("letter key");
			}
			if (e.getCode().isMediaKey()) {
				sb.append("media key");
			}
			if (e.getCode().isModifierKey()) {
				sb.append("modifier key");
			}
			if (e.getCode().isNavigationKey()) {
				sb.append("navigation key");
			}
			if (e.getCode().isWhitespaceKey()) {
				sb.append("whitespace key");
			}
		sb.append(")");

		if (e.isShiftDown()) {
			sb.append(", shift down");
		}
		if (e.isControlDown()) {
			sb.append(", control down");
		}
		if (e.isAltDown()) {
			sb.append(", alt down");
		}
		if (e.isMetaDown()) {
			sb.append(", meta down");
		}
		if (e.isShortcutDown()) {
			sb.append(", shortcut down");
		}

		return sb.append("]").toString();
	}

	/**
	 * Returns the cell of a {@code ListView}.
	 * The only part that is not guaranteed to be stable is the VirtualFlow access. However, there is no direct way to get
	 * a ListCell from a ListView, so this is the most managable approach for now.
	 *
	 * <em>Important</em>: the ListCell objects are only available after the first layout pass for the list.
	 *
	 * @param listView the list view
	 * @param index the index of the list item
	 * @param <T> the list instance type
	 *
	 * @return the cell of the given list view and index (if available)
	 */
	public static <T> ListCell<T> getListCell(ListView<T> listView, int index) {
		// Returns null for a missing list, an out-of-range index, or a skin that is not a
		// ListViewSkin.
		if (listView == null || index < 0 || index >= listView.getItems().size()) {
			return null;
		}

		if (listView.getSkin() instanceof ListViewSkin) {
			final ListViewSkin<?> skin = (ListViewSkin<?>) listView.getSkin();
			// Assumes the skin's first child is its VirtualFlow.
			final VirtualFlow<?> virtualFlow = (VirtualFlow<?>) skin.getChildren().get(0);

			return (ListCell<T>) virtualFlow.getCell(index);
		}

		return null;
	}

	public static <T>  void selectItemExclusively(final ListView<T> listView, final T item) {
		Objects.requireNonNull(listView, "Null 'listView' parameter");
		Objects.requireNonNull(item, "Null 'item' parameter");
		// The item must already be in the list.
		Validate.isTrue(listView.getItems().contains(item), "The item to select must be part of the ListView items");

		final MultipleSelectionModel<T> selectionModel = listView.getSelectionModel();
		selectionModel.select(item);

		final List<Integer> selectedIndices = new ArrayList<>(selectionModel.getSelectedIndices());

		if (selectedIndices.size() > 1) {
			// Selections are cleared from the highest index down, keeping only indexes whose item
			// equals the chosen one.
			Collections.reverse(selectedIndices);
			
			selectedIndices.stream()
			    .filter(i -> !Objects.equals(listView.getItems().get(i), item))
			    .forEach(selectionModel::clearSelection);
		}
	}

	public static List<Text> parseHtmlToTextNodes(String html) {
		if (StringUtils.isEmpty(html)) {
			// Empty input still yields one empty Text, so a TextFlow built from the result is
			// never childless.
			return List.of(new Text());
		}

		final List<Text> nodes = new ArrayList<>();
		StringBuilder style = new StringBuilder();
		Matcher matcher = TAG_PATTERN.matcher(html);
		Deque<String> spanStyleStack = new ArrayDeque<>();

		int lastIndex = 0;
		while (matcher.find()) {
			final String tag = matcher.group(2);
			final String tagContent = matcher.group(3);
			final boolean isClosingTag = "/".equals(matcher.group(1));

			// add the text before the tag
			if (matcher.start() > lastIndex) {
				// Text before a tag gets the style in effect before this tag changes it.
				addTextNode(html, lastIndex, matcher.start(), style, nodes);
			}

			switch(tag) {
				case "b": // fallthrough
				case "strong":
					// A closing tag removes every occurrence of the style string. With
					// "<b><b>x</b>y</b>", the first "</b>" already makes "y" non-bold.
					style = handleSimpleTag(isClosingTag, style, "-fx-font-weight: bold; ");
					break;

				case "i":
					style = handleSimpleTag(isClosingTag, style, "-fx-font-style: italic; ");
					break;

				case "span":
					style = handleSpanTag(isClosingTag, spanStyleStack, style, tagContent);
					break;

				case "a":
					// display hyperlinks
					if (!isClosingTag) {
						final Matcher hrefMatcher = HREF_PATTERN.matcher(tagContent);
						// only with href
						if (hrefMatcher.find()) {
							final String href = hrefMatcher.group(1);
							// The link text is everything up to the first "</a>" after this tag,
							// so nested links are not supported. The link does not get the bold,
							// italic or span style currently in effect.
							final int nextTagIndex = html.indexOf("</a>", matcher.end());
							if (StringUtils.isNotBlank(href) && nextTagIndex != -1) {
								final String linkText = html.substring(matcher.end(), nextTagIndex);
								handleLinkText(linkText, nodes, href);
								// Skips past the whole link: the raw text up to the next "</a>"
								// became one HyperlinkText. The matcher region is moved to that
								// point so tags inside the link are not matched again, and the
								// continue bypasses "lastIndex = matcher.end()", which would
								// otherwise reset lastIndex to the end of the opening tag.
								lastIndex = nextTagIndex + 4; // "</a>".length;
								matcher.region(lastIndex, html.length());
								continue;
							}
						}
					}
					break;

				default:
					// show unsupported tags as plain text
					addTextNode(html, matcher.start(), matcher.end(), style, nodes);
					break;
			}

			lastIndex = matcher.end();
		}

		if (lastIndex < html.length()) {
			addTextNode(html, lastIndex, html.length(), style, nodes);
		}

		return nodes;
	}

	private static void handleLinkText(String linkText, List<Text> nodes, String href) {
		// Empty link text produces no node at all.
		if (!StringUtils.isEmpty(linkText)) {
			final Matcher unsupportedMatcher = TAG_PATTERN.matcher(linkText);
			if (unsupportedMatcher.find()) {
				log.warn("Unsupported HTML tags found in link text will be removed: " + linkText);
				// Tags inside link text are stripped, so their styles do not apply to the link.
				linkText = unsupportedMatcher.replaceAll("");
			}

			nodes.add(new HyperlinkText(linkText, href));
		}
	}

	private static StringBuilder handleSpanTag(boolean isClosingTag, Deque<String> spanStyleStack, StringBuilder builder, String tagContent) {
		if(isClosingTag) {
			// Closing tag, pop the last style from stack
			String spanStyle = spanStyleStack.pollFirst();

			if (spanStyle != null) {
				// Remove the style from the builder
				builder = new StringBuilder(builder.toString().replace(spanStyle, ""));
			}
		} else {
			// Opening tag, extract style from tag content
			final Matcher styleMatcher = STYLE_PATTERN.matcher(tagContent);

			if (styleMatcher.find()) {
				String spanStyle = styleMatcher.group(1);

				if (StringUtils.isNotEmpty(spanStyle)) {
					// The "; " separator keeps this style from running into styles appended later.
					spanStyle = spanStyle + "; ";
					spanStyleStack.offerFirst(spanStyle);
					builder.append(spanStyle);
				}
			}
		}

		return builder;
	}

	private static StringBuilder handleSimpleTag(boolean isClosingTag, StringBuilder builder, String style) {
		if (isClosingTag) {
			// Closing tag, remove the style from the builder
			builder = new StringBuilder(builder.toString().replace(style, ""));
		} else {
			// Opening tag, append the style to the builder
			builder.append(style);
		}
		return builder;
	}

	private static void addTextNode(String html, int beginIndex, int endIndex, StringBuilder style, List<Text> nodes) {
		final String textContent = html.substring(beginIndex, endIndex);

		if (!StringUtils.isEmpty(textContent)) {

			final Text textNode = new Text(textContent);

			// A blank style leaves the node's style untouched rather than setting an empty one.
			if (StringUtils.isNotBlank(style.toString())) {
				textNode.setStyle(style.toString());
			}

			nodes.add(textNode);
		}
	}

	public static void preventToggleGroupBeingUnselected(ToggleGroup toggleGroup) {
		// Make sure one toggle is always selected
		toggleGroup.selectedToggleProperty().addListener((ChangeListener<? super Toggle>) (obsVal, oldVal, newVal) -> {
			if (newVal == null) {
				// oldVal is non-null here because the selection changed to null from a toggle.
				// Reselecting it keeps exactly one toggle selected.
				oldVal.setSelected(true);
			}
		});
	}

	public static void setDefaultLineSpacing(Node node) {
		JavaFxUtil.setLineSpacing(LINE_SPACING_FACTOR, node);
	}

	/**
	 * Sets the line spacing of a Node and all of its (recursive) children if applicable.
	 *
	 * <em>Note:</em>: The {@code lineSpacing} is a factor that is multiplied by the font size. So a
	 * 150% line spacing would be {@code 0.5}.
	 *
	 * @param lineSpacing the line spacing factor (i.e. {@code 0.5} for 150% line spacing)
	 * @param node        the root node
	 */
	public static void setLineSpacing(double lineSpacing, Node node) {
		if(node == null) {
			return;
		}

		if (node instanceof Labeled) {
			final Labeled labeled = (Labeled) node;
			if (!labeled.lineSpacingProperty().isBound()) {
				// Spacing is the factor times font size, e.g. 0.175 times 12 px gives 2.1 px.
				// Bound properties are left alone.
				labeled.setLineSpacing(lineSpacing * labeled.getFont().getSize());
			}
		}
		else if (node instanceof Text) {
			final Text text = (Text) node;

			if (!text.lineSpacingProperty().isBound()) {
				text.setLineSpacing(lineSpacing * text.getFont().getSize());
			}
		}
		else if (node instanceof TextFlow) {
			// A TextFlow root gets a listener that tracks its children; its own children are not
			// adjusted individually.
			updateLineSpacing((TextFlow) node, lineSpacing);
		}
		else if (node instanceof Parent) {
			newRecursiveChildrenStream((Parent) node)
					.forEach(n -> {
						if (n instanceof Labeled) {
							final Labeled labeled = (Labeled) n;

							if (!labeled.lineSpacingProperty().isBound()) {
								labeled.setLineSpacing(lineSpacing * labeled.getFont().getSize());
							}
						}
						else if (n instanceof Text) {
							final Text text = (Text) n;

							if (!text.lineSpacingProperty().isBound()) {
								text.setLineSpacing(lineSpacing * text.getFont().getSize());
							}
						}
						else if (n instanceof TextFlow) {
							updateLineSpacing((TextFlow) n, lineSpacing);
						}
					});
		}
	}

	/**
	 * Sets the line spacing of a {@code TextFlow} node, unless it is bound, based on the font
	 * size of its first {@code Labeled} or {@code Text} child.
	 *
	 * @param flow         the {@code TextFlow} parent node
	 * @param lineSpacing	the line spacing factor (i.e. {@code 0.5} for 150% line spacing)
	 */
	private static void setLineSpacing(TextFlow flow, double lineSpacing) {
		if (!flow.lineSpacingProperty().isBound()) {
			// Spacing follows the first Labeled or Text child. A flow without one keeps its
			// spacing.
			flow.getChildren().stream()
					.filter(n -> n instanceof Labeled || n instanceof Text)
					.findFirst()
					.ifPresent(n -> {
						if (n instanceof Labeled) {
							flow.setLineSpacing(lineSpacing * ((Labeled) n).getFont().getSize());
						} else {
							flow.setLineSpacing(lineSpacing * ((Text) n).getFont().getSize());
						}
					});
		}
	}

	private static void updateLineSpacing(TextFlow flow, double lineSpacing) {
		// The previous listener stored in the node's properties is removed first, so repeated
		// calls do not stack listeners.
		if (flow.getProperties().containsKey(LINE_SPACING_CHILDREN_KEY)) {
			flow.getChildren().removeListener((ListChangeListener<? super Node>) flow.getProperties().get(LINE_SPACING_CHILDREN_KEY));
		}

		// Spacing is recomputed on every children change, since the first child, and with it the
		// font size, may change.
		final ListChangeListener<? super Node> childrenListener = c -> setLineSpacing(flow, lineSpacing);
		flow.getChildren().addListener(childrenListener);
		flow.getProperties().put(LINE_SPACING_CHILDREN_KEY, childrenListener);

		setLineSpacing(flow, lineSpacing);
	}

	private JavaFxUtil() { }

	public static class FailSafeResourceBundle extends ResourceBundle {

		public FailSafeResourceBundle(ResourceBundle parent) {
			setParent(parent);
		}

		@Override
		protected Object handleGetObject(String key) {
			if (parent.containsKey(key)) {
				return parent.getObject(key);
			}

			if (log.isTraceEnabled()) {
				log.trace(String.format("Missing translation for key \"%s\"", key));
			}

			// The untranslated key is returned as the display text.
			return key;
		}

		@Override
		public Enumeration<String> getKeys() {
			// Only the parent's keys are listed, although any key resolves.
			return parent.getKeys();
		}

		@Override
		public boolean containsKey(String key) {
			// Always true, so FXMLLoader treats every %key as present and handleGetObject supplies
			// the fallback.
			return true;
		}
	}
}
