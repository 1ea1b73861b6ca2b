package com.pelviria.roastingintelligence.ui.util;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;

import java.util.Objects;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.MenuBar;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Shape;
import javafx.stage.Screen;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.apache.commons.lang3.SystemUtils;

/**
 * Shade/dim all UI windows other than a "chosen" one.<p>
 *
 * The basic idea is to 'disassemble' the scene in order to wrap the original scene root with a pane,
 * which must also have some 'special' child node (above the original scene root) for "shading"/"dimming".
 * The shading node is by default partially transparent, except for "certain areas" (holes).
 * Such a transformation is done around some chosen scene child node that is to be "highlighted".
 * The "if this particular node is in given scene" check is made on each scene (state) change.<p>
 *
 * While this class does some veiling, it can also do the
 * opposite ("unveiling") when the given controlling window is closed.
 * Untracked scene changes in the window mean the {@link #unveil()} method
 * won't be invoked when trying to 'pull off' a 'holeless' scene from 'holeful' one.
 * Such a situation will leave the scene root unchanged, but the transparent node
 * lying above it will remain the parent's child but won't affect
 * the controlling window since such 'old' parent is no longer the scene root.<p>
 *
 *
 *
 * Lifecycle operations details:
 * <ol>
 *     <li>
 *         Call {@link #setVeiledScene(Node, boolean)} (to prepare veiling)
 *     </li>
 *
 *     <li>
 *         Call {@link #installHandler(Window)} (to start veiling)
 *     </li>
 *
 *     <li>
 *         Unveil when controlling window hides ; the handler is installed only when controlling window is shown
 *     </li>
 *
 *     <li>
 *         Call {@link #uninstallHandler(Window)} (stops looking at closed window)
 *     </li>
 *
 *     <li>
 *         Call {@link #unveil()} (unveils completely)
 *     </li>
 * </ol>
 *
 * <p>
 * Note that the {@link #unveil()} method can be called directly if there's no need  for showing controlling
 * window and its scene.<p>
 *
 * If the opened controlling window happens to be temporarily hidden,
 * i.e. no other popup will appear after it has them (this doesn't necessarily apply for the popups 'above'),
 * the {@link #unveil()} method can be called directly then.
 */
public class VeilSupport {

    /**
     * Key of a scene node property used to designate the padding
     * used for calculations of the area that should not be veiled.
     */
    public static final String HOLE_PADDING_PROPERTY = "hole-padding";

    /**
     * ID of the root pane created for the veiled scene.
     */
    public static final String VEILED_ROOT_ID = "veiledRoot";

    /**
     * Returns the padding used for calculations of the area that should not be veiled visually.
     *
     * @param node the node whose value should be retrieved
     * @return the assigned value or 0
     */
    public static int getHolePadding(Node node) {
        // Throws ClassCastException if the property holds anything but an Integer.
        Integer value = (Integer) Objects.requireNonNull(node, "Null 'node' parameter")
                .getProperties()
                .get(HOLE_PADDING_PROPERTY);
        return (value != null) ? value : 0;
    }

    /**
     * Assigns the padding used for calculations of the area that should not be veiled visually.
     *
     * @param node   the node
     * @param padding the padding size (does not need to be positive or non-zero)
     */
    public static void setHolePadding(Node node, int padding) {
        // Zero is stored as null, which getHolePadding reads back as 0.
        Objects.requireNonNull(node, "Null 'node' parameter")
                .getProperties()
                .put(HOLE_PADDING_PROPERTY, (padding != 0) ? padding : null);
    }

    /**
     * Converts bounds to rectangle shape.
     *
     * @param bounds bounds
     * @return bounds-based rectangle
     */
    private static Rectangle toRectangle(Bounds bounds) {
        return toRectangle(bounds, 0);
    }

    /**
     * Converts bounds to rectangle shape.<p>
     * The rectangle can be larger than the bounds
     * (but still cover the area covered by bounds).
     *
     * @param bounds  bounds
     * @param padding added padding (does not need to be positive or non-zero)
     * @return bounds-based rectangle
     */
    private static Rectangle toRectangle(Bounds bounds, int padding) {
        // Padding grows every side. For example, bounds (10, 20, 100×50) with padding 5 give (5,
        // 15, 110×60). Negative padding shrinks it.
        return new Rectangle(
                bounds.getMinX() - padding,
                bounds.getMinY() - padding,
                bounds.getWidth() + 2 * padding,
                bounds.getHeight() + 2 * padding
        );
    }

    /**
     * Window whose hiding unveils. It is set by installHandler.
     */
    private Window window = null;

    /**
     * The flag showing that this veil is visible.
     * This is not necessarily true after the hole-holding window has just disappeared
     * if its parent is expected to be shown.
     */
    private boolean veiled = true;

    private Scene veiledScene;
    private Screen veiledScreen;
    private Node sceneChildNode;
    private Parent originalRoot;
    private final StackPane veiledRoot;
    private final boolean spanAcrossWindows;
    private boolean makeNodeVisible;
    private final String veilStyle;
    /**
     * Recomputes the veil later on the FX thread, not inside the size-change notification.
     */
    private final ChangeListener<Number> resizeListener = (observable, oldValue, newValue) -> Platform.runLater(this::updateVeil);
    private final ChangeListener<Number> movedListener = (observable, oldValue, newValue) -> {
        // Installed only on macOS. Hiding the window fires unveilHandler, which can unveil and
        // clear veiledScene, hence the null check below.
        if (window != null && JavaFxUtil.screenForTopLeft(veiledScene) != veiledScreen) {
            // Removes veil if scene was moved to another screen
            window.hide();
            if (veiledScene != null) {
                updateVeil();
            }
        }
    };

    /**
     * The handler that unveils the scene when it (it associated window to be precise) is closed.
     */
    private EventHandler<WindowEvent> unveilHandler = null;

    /**
     * Disables the application's menu (even if MAC specific).
     *
     * @param applicationScene application scene
     */
    public static void disableApplicationMenu(Scene applicationScene) {
        // Find the menu bar
        Parent root = applicationScene.getRoot();
        // The root may be an AnchorPane whose first child is the BorderPane holding the menu bar.
        // An empty AnchorPane throws here.
        if (root instanceof AnchorPane) {
            Node realRoot = root.getChildrenUnmodifiable().get(0);
            root = (realRoot instanceof BorderPane) ? (BorderPane) realRoot : null;
        }
        if (root instanceof BorderPane borderPane &&
                (borderPane.getTop() instanceof MenuBar menuBar)) {
            // On macOS each menu is disabled. Elsewhere the whole bar is disabled.
            if (SystemUtils.IS_OS_MAC_OSX) {
                menuBar.getMenus().forEach(m -> m.setDisable(true));
            } else {
                menuBar.setDisable(true);
            }
        }
    }

    /**
     * Enables the application's menu (even if MAC specific).
     *
     * @param applicationScene application scene
     */
    public static void enableApplicationMenu(Scene applicationScene) {
        // Find the menu bar
        Parent root = applicationScene.getRoot();
        if (root instanceof AnchorPane) {
            Node realRoot = root.getChildrenUnmodifiable().get(0);
            root = (realRoot instanceof BorderPane) ? (BorderPane) realRoot : null;
        }
        if (root instanceof BorderPane borderPane &&
                (borderPane.getTop() instanceof MenuBar menuBar)) {
            if (SystemUtils.IS_OS_MAC_OSX) {
                menuBar.getMenus().forEach(m -> m.setDisable(false));
            } else {
                menuBar.setDisable(false);
            }
        }
    }

    /**
     * Creates veil pane with the default half-transparency
     *
     * @param spanAcrossWindows the flag telling if the veil can remain after
     *                          the hole-holding window has just disappeared if its parent is expected to be shown.
     */
    public VeilSupport(boolean spanAcrossWindows) {
        // Default opacity is 0.35.
        this(0.350, spanAcrossWindows);
    }

    /**
     * Creates veil pane with specific transparency FP value
     *
     * @param alpha             opacity value from 0 (invisible) to 1 (opaque)
     * @param spanAcrossWindows the flag telling if the veil can remain after
     *                          the hole-holding window has just disappeared if its parent is expected to be shown.
     */
    public VeilSupport(double alpha, boolean spanAcrossWindows) {
        // Create the veiledRoot, consuming all mouse events on it
        veiledRoot = new StackPane();
        // Filter on the wrapper, so every mouse event aimed at the wrapped original root is
        // consumed while veiled.
        veiledRoot.addEventFilter(MouseEvent.ANY, Event::consume);
        veiledRoot.setId(VEILED_ROOT_ID);

        // Alpha is clamped to [0, 1]. For example, 1.5 becomes "rgba(0, 0, 0, 1.0)".
        this.veilStyle = "-fx-fill: rgba(0, 0, 0, " + Double.toString(Math.min(1d, Math.max(0d, alpha))) + ")";
        this.spanAcrossWindows = spanAcrossWindows;
    }

    public Parent getOriginalRoot() {
        return originalRoot;
    }

    /**
     * sceneChildNode must not be null. When it has no scene, any previous veil is removed and
     * nothing new is veiled. When the scene is unchanged, only the hole is recomputed.
     */
    public void setVeiledScene(Node sceneChildNode, boolean makeNodeVisible) {
        this.sceneChildNode = sceneChildNode;
        this.makeNodeVisible = makeNodeVisible;
        Scene scene = sceneChildNode.getScene();
        // Unveil the old scene first, so its root is not left wrapped.
        if (scene != veiledScene) {
            // releases the previously veiled scene, as unveil() does
            unveil();
            if (scene != null) {
                // Disables the application's menu
                disableApplicationMenu(scene);
                veiledScene = scene;
                originalRoot = veiledScene.getRoot();
                StackPane.setAlignment(originalRoot, Pos.TOP_LEFT);
                // veiledRoot is reused across scenes. Index 0 must be the original root;
                // updateVeil keeps the veil at index 1.
                veiledRoot.getChildren().clear();
                veiledRoot.getChildren().add(originalRoot);
                veiledScene.setRoot(veiledRoot);
                veiledScene.widthProperty().addListener(resizeListener);
                veiledScene.heightProperty().addListener(resizeListener);
                Window sceneContainer = veiledScene.getWindow();
                // Screen-move tracking happens only on macOS and only when the scene is already in
                // a window.
                if (SystemUtils.IS_OS_MAC && sceneContainer != null) {
                    veiledScreen = JavaFxUtil.screenForTopLeft(veiledScene);
                    sceneContainer.xProperty().addListener(movedListener);
                    sceneContainer.yProperty().addListener(movedListener);
                }
            }
        }
        if (veiledScene != null) {
            updateVeil();
        }
    }

    /**
     * Installs close listener for the window that is supposed to be
     * positioned above that which is opposite to the one in which the veil is put.
     *
     * @param window window of the popup above this window
     */
    public void installHandler(Window window) {
        Objects.requireNonNull(window, "Null 'window' parameter.");
        this.window = window;
        if (unveilHandler != null) {
            // Only one handler at a time; uninstallHandler must run between installs.
            throw new IllegalStateException("'installHandler' method invoked before uninstalling the previous one.");
        }
        unveilHandler = (e) -> {
            // With spanAcrossWindows, uninstallHandler leaves veiled false, so one hide only
            // re-arms the flag instead of unveiling.
            if (veiled) {
                unveil();
                uninstallHandler(window);
            } else {
                this.veiled = true;
            }
        };
        // Replaces any onHidden handler the window already had.
        window.setOnHidden(unveilHandler);
    }

    /**
     * Uninstalls close listener for the window that is supposed to be
     * positioned above that which is opposite to the one in which the veil is put.
     *
     * @param window window to uninstall the handler from
     */
    public void uninstallHandler(Window window) {
        // Always unveils, even when the handler never fired.
        unveil();
        if (spanAcrossWindows) {
            veiled = false;
        }
        Objects.requireNonNull(window, "Null 'window' parameter.")
                .removeEventHandler(WindowEvent.WINDOW_HIDDEN, unveilHandler);
        unveilHandler = null;
    }

    /**
     * Pulls off the veil based remembered anchor node of this veil.<p>
     *
     * As a result the scene's root is set to the one it was 'held' before
     * putting the anchor node into the scene.
     */
    public void unveil() {
        // Acts only while veiledRoot is still the scene root. If the root was replaced elsewhere,
        // nothing is restored and veiledScene is kept. A second call does nothing.
        if (veiledScene != null && (veiledScene.getRoot() == veiledRoot)) {
            veiledScene.widthProperty().removeListener(resizeListener);
            veiledScene.heightProperty().removeListener(resizeListener);
            if (SystemUtils.IS_OS_MAC) {
                Window sceneContainer = veiledScene.getWindow();
                if (sceneContainer != null) {
                    sceneContainer.xProperty().removeListener(movedListener);
                    sceneContainer.yProperty().removeListener(movedListener);
                    veiledScreen = null;
                }
            }
            // Index 0 is the original root placed by setVeiledScene. The veil stays at index 1
            // until the next setVeiledScene clears it.
            Parent previousRoot = (Parent) veiledRoot.getChildren().get(0);
            veiledRoot.getChildren().remove(previousRoot);
            veiledScene.setRoot(previousRoot);
            // Runs after the root is restored, so the menu-bar lookup sees the original layout.
            enableApplicationMenu(veiledScene);
            veiledScene = null;
            originalRoot = null;
        }
    }

    /**
     * The veil is the original root's scene bounds, minus a padded hole around sceneChildNode when
     * makeNodeVisible is set. For example, a root of 0,0 800×600 and a node at 100,50 200×30 with
     * padding 4 leave a hole of 96,46 208×38.
     */
    private void updateVeil() {
        Parent oldRoot = (Parent) veiledRoot.getChildren().get(0);
        Rectangle oldRootBounds = toRectangle(oldRoot.localToScene(oldRoot.getBoundsInLocal()));
        Shape veil = oldRootBounds;
        if (makeNodeVisible) {
            Rectangle holeBounds = toRectangle(sceneChildNode.localToScene(sceneChildNode.getBoundsInLocal()), getHolePadding(sceneChildNode));
            veil = Shape.subtract(oldRootBounds, holeBounds);
        }
        veil.setStyle(veilStyle);
        StackPane.setAlignment(veil, Pos.TOP_LEFT);
        // StackPane lays the shape out at the top-left. Translating by the shape's own minimum
        // puts it back at its scene coordinates.
        veil.setTranslateX(veil.getBoundsInLocal().getMinX());
        veil.setTranslateY(veil.getBoundsInLocal().getMinY());
        // Keeps exactly one veil, replacing the old one on updates.
        if (veiledRoot.getChildren().size() == 1) {
            veiledRoot.getChildren().add(veil);
        } else {
            veiledRoot.getChildren().set(1, veil);
        }
        // When finished adjusting, veil must be enabled again
        // in order to be possibly disabled when window is shut.
        // However if existing veil is not supposed to be 're-held',
        // the one that will be visible one after returning to the owner scene,
        // it must not be updated further.
        if (!spanAcrossWindows) {
            veiled = true;
        }
    }
}
