/*
 * Builds and places a ControlsFX popover whose optional header, body and footer are stacked in a
 * one-column grid, with separators between them. The nested Builder collects the parts and
 * options; the private constructor applies them, and init lays out the grid and hands it to
 * PopOver as its content node. When shown against a node, the bubble is shown once so its skin can
 * be measured, then candidate arrow locations are tried by showing there and checking screen
 * bounds. The final placement goes through WindowManager: the window registered under the bubble's
 * id is unregistered first, placement is skipped while the manager is locked, and the bubble then
 * registers itself under that id.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxController;
import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.WindowManager;
import com.pelviria.roastingintelligence.ui.components.skin.NoTitlePopOverSkin;
import com.pelviria.roastingintelligence.ui.util.Icon;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.OptionalDouble;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.geometry.Bounds;
import javafx.geometry.HPos;
import javafx.geometry.Orientation;
import javafx.geometry.Point2D;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.Skin;
import javafx.scene.effect.DropShadow;
import javafx.scene.effect.Effect;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.RowConstraints;
import javafx.scene.shape.Path;
import javafx.scene.text.TextFlow;
import javafx.stage.Screen;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.controlsfx.control.PopOver;
import org.controlsfx.control.action.Action;
import org.controlsfx.control.action.ActionUtils.ActionTextBehavior;

import static com.pelviria.roastingintelligence.ui.JavaFxUtil.setDefaultLineSpacing;
import static com.pelviria.roastingintelligence.ui.util.ActionBuilder.buttonFrom;
import static com.pelviria.roastingintelligence.ui.util.Styles.INSETS_DEFAULT;
import static com.pelviria.roastingintelligence.ui.util.Styles.INSETS_LEFT_TINY;
import static com.pelviria.roastingintelligence.ui.util.Styles.INSETS_SMALL;
import static com.pelviria.roastingintelligence.ui.util.Styles.INSETS_TINY;
import static com.pelviria.roastingintelligence.ui.util.Styles.INSETS_TOP_BOTTOM_TINY;
import static java.util.Objects.isNull;
import static java.util.Objects.nonNull;
import static java.util.Objects.requireNonNull;
import static javafx.application.Platform.runLater;
import static org.apache.commons.lang3.StringUtils.isNotBlank;
import static org.apache.commons.lang3.SystemUtils.IS_OS_MAC_OSX;

public final class PopOverBubble extends PopOver {
    /**
     * Resolved relative to this class when the class loads, picking the macOS variant on that
     * platform; the constructor adds it after the application-wide sheet.
     */
    public static final String POPOVERBUBBLE_STYLE_SHEET = PopOverBubble.class
            .getResource(IS_OS_MAC_OSX ? "popoverbubble-mac.css" : "popoverbubble.css")
            .toExternalForm();
    /**
     * Default id for bubbles built without windowId, so all such bubbles share one WindowManager
     * slot and showing one unregisters whichever was registered under it.
     */
    public static final String POPOVER_BUBBLE_WINDOW_ID = "POPOVER_BUBBLE_WINDOW_ID";

    /**
     * Limits for the inner content width; header, body and footer add 16 on each side, so the
     * defaults give panes from 112 to 272 wide.
     */
    public static final int DEFAULT_MAXIMUM_CONTENT_WIDTH = 240;
    public static final int DEFAULT_MINIMUM_CONTENT_WIDTH = 80;

    // Gives all resizable children the width of the widest one, as long as they all fit into the pane.
    private static void makeSamePrefWidth(final Pane pane) {

        // Children flagged with SKIP_RESIZE_PROPERTY, such as the footer filler, take no part in
        // sizing; the flag must be a Boolean because the value is cast.
        ObservableList<Node> children = pane.getChildren();

        List<Node> contributingChildren = children.stream()
                .filter(c -> !(Boolean) c.getProperties().getOrDefault(SKIP_RESIZE_PROPERTY, false))
                .collect(Collectors.toList());

        // Each region's saved pref width is put back before measuring, so the saved value stays
        // the one from before any resize. The maximum is taken from the laid-out widths.
        OptionalDouble optionalMaxWidth = contributingChildren.stream()
                .filter(n -> n instanceof Region)
                .map(n -> (Region) n)
                .peek(r -> {
                    ObservableMap<Object, Object> properties = r.getProperties();
                    if (properties.containsKey(ORIGINAL_PREF_WIDTH_PROPERTY)) {
                        r.setPrefWidth((double) properties.get(ORIGINAL_PREF_WIDTH_PROPERTY));
                    }
                })
                .mapToDouble(Region::getWidth)
                .filter(pw -> pw > -1 && pw < Double.MAX_VALUE)
                .max();

        // If no child is a region with a usable width, nothing changes.
        if (optionalMaxWidth.isPresent()) {
            double maxWidth = optionalMaxWidth.getAsDouble();

            // All contributing children are counted, not only regions. Worked example: widths 60,
            // 80 and 70 in a 300-wide pane give 240 < 300, so all three become 80; in a 200-wide
            // pane they keep their own widths.
            if ((maxWidth * contributingChildren.size()) < pane.getWidth()) {
                // The current pref width is saved in the node's properties before min, pref and
                // max are fixed, so the next call can restore it.
                contributingChildren.stream()
                        .filter(n -> n instanceof Region)
                        .map(n -> (Region) n)
                        .peek(r -> r.getProperties().put(ORIGINAL_PREF_WIDTH_PROPERTY, r.getPrefWidth()))
                        .forEach(r -> {
                            r.setPrefWidth(maxWidth);
                            r.setMinWidth(maxWidth);
                            r.setMaxWidth(maxWidth);
                        });

                // Forces an immediate layout so the new widths take effect without waiting for the
                // next pulse.
                pane.layout();
            }
        }
    }

    /**
     * Entry point for creating bubbles; the constructor is private, so every instance comes from a
     * Builder.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Property-map keys on child nodes: the first holds a pref width saved by makeSamePrefWidth,
     * the second marks nodes that method must skip.
     */
    private static final String ORIGINAL_PREF_WIDTH_PROPERTY = "original-pref-width";
    private static final String SKIP_RESIZE_PROPERTY = "skip--resize";

    /**
     * Wrapping BorderPanes made by the Builder; any of them may be null, and init only lays out
     * those that are present.
     */
    private final BorderPane content;
    private final boolean detachedCentered;
    private final BorderPane footer;
    private final BorderPane header;
    private final String windowId;
    /**
     * Shadow and stroke values read from the skin's path by updateBorderData; they stay zero when
     * the path has no DropShadow.
     */
    private double effectOffsetX = 0.0;
    private double effectOffsetY = 0.0;

    private double effectRadius = 0.0;

    /**
     * NaN means the skin has not been read yet. updateBorderData fills it on first use, and after
     * that these values are never refreshed.
     */
    private double strokeWidth = Double.NaN;
    /**
     * Stored from the builder and exposed through its getter only; nothing in this class applies
     * it.
     */
    private String borderStyle = null;

    /**
     * PopOver's own close button is disabled; a close button is added to the header by initHeader
     * only when closable is set and a header exists.
     */
    private PopOverBubble(final Builder builder) {
        header = builder.header;
        content = builder.content;
        footer = builder.footer;
        detachedCentered = builder.detachedCentered;
        borderStyle = builder.borderStyle;
        windowId = builder.windowId;

        setArrowIndent(12);
        setArrowLocation(builder.arrowLocation);
        setArrowSize(12);
        setCloseButtonEnabled(false);
        setCornerRadius(builder.cornerRadius);

        setDetachable(builder.detachable);
        setDetached(builder.detached);
        setHeaderAlwaysVisible(true);

        // Runs the builder's callback each time the popover is hidden, not only the first time.
        if (builder.onCloseCallback != null) {
            setOnHidden((final WindowEvent e) ->
                    builder.onCloseCallback.run());
        }

        // Stylesheets go on the popover's root so the ids set in init, such as popoverContainer,
        // can be styled.
        getRoot().getStylesheets().addAll(JavaFxController.STYLE_SHEET, POPOVERBUBBLE_STYLE_SHEET);

        // Must run before the padding below, because initContent also sets padding on the content
        // pane.
        init(builder.closable, builder.minimumWidth, builder.maximumWidth, builder.maximumHeight,
                builder.smallTextPadding);

        if (content != null) {
            if (builder.darkBackground) {
                content.getStyleClass().add("dark-background");
            }

            // Extra padding is added to a base of 16 per side and written as an inline style in
            // top, right, bottom, left order; for example, horizontal 8 and vertical 0 give
            // "-fx-padding: 16.0 24.0 16.0 24.0".
            if (builder.contentExtraHorizontalPadding != 0 || builder.contentExtraVerticalPadding != 0) {
                double hpadding = 16 + builder.contentExtraHorizontalPadding;
                double vpadding = 16 + builder.contentExtraVerticalPadding;

                content.setStyle("-fx-padding: " + vpadding + " " + hpadding + " " + vpadding + " " + hpadding);
            }
        }
    }

    public String getBorderStyle() {
        return borderStyle;
    }

    /**
     * Returns the element the Builder wrapped. It is the pane's first child, because the element
     * is added before anything else, including the header's close button.
     */
    public Node getContentElement() {
        return content != null && !content.getChildren().isEmpty() ? content.getChildren().get(0) : null;
    }

    public Node getFooterElement() {
        return footer != null && !footer.getChildren().isEmpty() ? footer.getChildren().get(0) : null;
    }

    public Node getHeaderElement() {
        return header != null && !header.getChildren().isEmpty() ? header.getChildren().get(0) : null;
    }

    public String getWindowId() {
        return windowId;
    }

    /**
     * Uses the arrow location currently set, which at first is the builder's choice.
     */
    public void showAt(final Node owner) {
        showAt(owner, getArrowLocation());
    }

    /**
     * A null location falls back to TOP_CENTER; setBestArrowLocation may still pick another one if
     * this one does not fit.
     */
    public void showAt(final Node owner, ArrowLocation location) {
        if (location == null) {
            location = ArrowLocation.TOP_CENTER;
        }

        setBestArrowLocation(owner, location);
    }

    public void showAt(final Node owner, double anchorX, double anchorY) {
        showAt(owner, ArrowLocation.TOP_CENTER, anchorX, anchorY);
    }

    /**
     * Shows at an explicit screen anchor with no fitting search. A detached bubble has its anchor
     * moved by the arrow size on the arrow's side and by the arrow indent on both axes. Example
     * with size 12, indent 12, TOP_CENTER and anchor (100, 200): y becomes 188, then x 112 and y
     * 200.
     */
    public void showAt(final Node owner, ArrowLocation arrowLocation, double anchorX, double anchorY) {
        WindowManager wm = WindowManager.get();
        // Unregisters whatever holds this id before showing, so at most one window per id stays
        // registered.
        wm.getWindow(windowId).ifPresent(wm::unregister);

        // While the manager is locked, this method shows nothing and registers nothing.
        if (!wm.isLocked()) {
            if (isDetached()) {
                switch (arrowLocation) {
                    case TOP_LEFT:
                    case TOP_CENTER:
                    case TOP_RIGHT:
                        anchorY -= getArrowSize();
                        break;
                    case BOTTOM_LEFT:
                    case BOTTOM_CENTER:
                    case BOTTOM_RIGHT:
                        anchorY += getArrowSize();
                        break;
                }

                switch (arrowLocation) {
                    case LEFT_TOP:
                    case LEFT_CENTER:
                    case LEFT_BOTTOM:
                        anchorX -= getArrowSize();
                        break;
                    case RIGHT_TOP:
                    case RIGHT_CENTER:
                    case RIGHT_BOTTOM:
                        anchorX += getArrowSize();
                        break;
                }

                anchorX += getArrowIndent();
                anchorY += getArrowIndent();
            }

            setArrowLocation(arrowLocation);

            show(owner, anchorX, anchorY);

            wm.register(this, windowId);
        }
    }

    @Override
    protected Skin<?> createDefaultSkin() {
        // updateBorderData casts the skin to this type, so the skin returned here must stay a
        // NoTitlePopOverSkin.
        return new NoTitlePopOverSkin(this);
    }

    /**
     * Horizontal distance from the content's left edge to the arrow tip for top and bottom arrows;
     * for example, radius 7, indent 12 and size 12 give 31 for TOP_LEFT and prefWidth minus 31 for
     * TOP_RIGHT. Side arrows give 0.
     */
    private double computeXOffset() {
        switch (getArrowLocation()) {
            case TOP_LEFT:
            case BOTTOM_LEFT:
                return getCornerRadius() + getArrowIndent() + getArrowSize();
            case TOP_CENTER:
            case BOTTOM_CENTER:
                return getContentNode().prefWidth(-1) / 2.0;
            case TOP_RIGHT:
            case BOTTOM_RIGHT:
                return getContentNode().prefWidth(-1) - getArrowIndent() - getCornerRadius() - getArrowSize();
        }

        return 0.0;
    }

    /**
     * Vertical counterpart of computeXOffset for left and right arrows, measured from the
     * content's top with the content's pref height; top and bottom arrows give 0.
     */
    private double computeYOffset() {
        switch (getArrowLocation()) {
            case LEFT_TOP:
            case RIGHT_TOP:
                return getCornerRadius() + getArrowIndent() + getArrowSize();
            case LEFT_CENTER:
            case RIGHT_CENTER:
                return getContentNode().prefHeight(-1) / 2.0;
            case LEFT_BOTTOM:
            case RIGHT_BOTTOM:
                return getContentNode().prefHeight(-1) - getArrowIndent() - getCornerRadius() - getArrowSize();
        }

        return 0.0;
    }

    /**
     * Margin from stroke and shadow around the bubble: for example, stroke 1 and shadow radius 10
     * give 1 + 10 + 0.5 = 11.5.
     */
    private double getBorderSize() {
        return getStrokeWidth() + getEffectRadius() + getStrokeWidth() / 2.0;
    }

    /**
     * Each border getter calls updateBorderData first, so values are read from the skin lazily
     * once it exists; until then strokeWidth stays NaN and the results are NaN.
     */
    private double getEffectOffsetX() {
        updateBorderData();
        return effectOffsetX;
    }

    private double getEffectOffsetY() {
        updateBorderData();
        return effectOffsetY;
    }

    private double getEffectRadius() {
        updateBorderData();
        return effectRadius;
    }

    private double getStrokeWidth() {
        updateBorderData();
        return strokeWidth;
    }

    /**
     * Needs the bubble already on screen, since it compares the skin's screen bounds with the
     * content's. It sums the bottom gap and the top gap between them and removes any shadow
     * reaching past its y offset. It then takes off the arrow size and 1.25 stroke widths, giving
     * the y offset from the owner's top used by offsetShow for bottom arrows.
     */
    private double getBottomOffset() {
        Bounds sBounds = getSkin().getNode().localToScreen(getSkin().getNode().getBoundsInLocal());
        Bounds cBounds = getContentNode().localToScreen(getContentNode().getBoundsInLocal());

        double offset = sBounds.getMaxY() - cBounds.getMaxY() + (sBounds.getMinY() - cBounds.getMinY());
        if (getEffectRadius() > getEffectOffsetY()) {
            offset -= getEffectRadius() - getEffectOffsetY();
        }

        return offset - (getArrowSize() + 1.25 * getStrokeWidth());
    }

    /**
     * Gap below the owner for top arrows: for example, stroke 2 gives 1.5.
     */
    private double getTopOffset() {
        return 0.75 * getStrokeWidth();
    }

    /**
     * Horizontal counterpart of getBottomOffset, used by offsetShow for right arrows and measured
     * from the owner's left edge.
     */
    private double getRightOffset() {
        Bounds sBounds = getSkin().getNode().localToScreen(getSkin().getNode().getBoundsInLocal());
        Bounds cBounds = getContentNode().localToScreen(getContentNode().getBoundsInLocal());

        double offset = sBounds.getMaxX() - cBounds.getMaxX() + (sBounds.getMinX() - cBounds.getMinX());
        if (getEffectRadius() > getEffectOffsetX()) {
            offset -= getEffectRadius() - getEffectOffsetX();
        }

        return offset - (getArrowSize() + 1.25 * getStrokeWidth());
    }

    private double getLeftOffset() {
        return 0.75 * getStrokeWidth();
    }

    /**
     * Space between the skin edge and the visible bubble on each side. The shadow offset widens
     * the side it points to and narrows the opposite side, never below zero. Example: border size
     * 11.5, offsetY 3 and stroke 1 give top 9.5 and bottom 15.5.
     */
    private double getBottomBorder() {
        return Math.max(0, getBorderSize() + getEffectOffsetY()) + getStrokeWidth();
    }

    private double getTopBorder() {
        return Math.max(0, getBorderSize() - getEffectOffsetY()) + getStrokeWidth();
    }

    private double getLeftBorder() {
        return Math.max(0, getBorderSize() - getEffectOffsetX()) + getStrokeWidth();
    }

    private double getRightBorder() {
        return Math.max(0, getBorderSize() + getEffectOffsetX()) + getStrokeWidth();
    }

    /**
     * applyCss makes the path's stylesheet values, such as stroke and effect, current before they
     * are read. If the skin is still null nothing is cached, and the next call tries again.
     */
    private void updateBorderData() {
        if (Double.isNaN(strokeWidth)) {
            NoTitlePopOverSkin skin = (NoTitlePopOverSkin) getSkin();

            if (skin != null) {
                Path path = skin.getPath();
                path.applyCss();

                Effect effect = path.getEffect();
                if (effect instanceof DropShadow) {
                    effectOffsetX = ((DropShadow) effect).getOffsetX();
                    effectOffsetY = ((DropShadow) effect).getOffsetY();

                    effectRadius = ((DropShadow) effect).getRadius();
                }

                strokeWidth = path.getStrokeWidth();
            }
        }
    }

    /**
     * Fallback order for a requested location: the other positions on the same side first, then
     * the opposite side, then the two sides across. An unknown location gives an empty list, so
     * the request is kept.
     */
    private List<ArrowLocation> getTestLocations(final ArrowLocation arrowLocation) {
        switch (arrowLocation) {
            case TOP_LEFT:
                return List.of(
                        ArrowLocation.TOP_CENTER,
                        ArrowLocation.TOP_RIGHT,
                        ArrowLocation.BOTTOM_CENTER,
                        ArrowLocation.BOTTOM_LEFT,
                        ArrowLocation.BOTTOM_RIGHT,
                        ArrowLocation.LEFT_CENTER,
                        ArrowLocation.LEFT_TOP,
                        ArrowLocation.LEFT_BOTTOM,
                        ArrowLocation.RIGHT_CENTER,
                        ArrowLocation.RIGHT_TOP,
                        ArrowLocation.RIGHT_BOTTOM);

            case TOP_CENTER:
                return List.of(
                        ArrowLocation.TOP_LEFT,
                        ArrowLocation.TOP_RIGHT,
                        ArrowLocation.BOTTOM_CENTER,
                        ArrowLocation.BOTTOM_LEFT,
                        ArrowLocation.BOTTOM_RIGHT,
                        ArrowLocation.LEFT_CENTER,
                        ArrowLocation.LEFT_TOP,
                        ArrowLocation.LEFT_BOTTOM,
                        ArrowLocation.RIGHT_CENTER,
                        ArrowLocation.RIGHT_TOP,
                        ArrowLocation.RIGHT_BOTTOM);

            case TOP_RIGHT:
                return List.of(
                        ArrowLocation.TOP_CENTER,
                        ArrowLocation.TOP_LEFT,
                        ArrowLocation.BOTTOM_CENTER,
                        ArrowLocation.BOTTOM_LEFT,
                        ArrowLocation.BOTTOM_RIGHT,
                        ArrowLocation.RIGHT_CENTER,
                        ArrowLocation.RIGHT_TOP,
                        ArrowLocation.RIGHT_BOTTOM,
                        ArrowLocation.LEFT_CENTER,
                        ArrowLocation.LEFT_TOP,
                        ArrowLocation.LEFT_BOTTOM);

            case BOTTOM_LEFT:
                return List.of(
                        ArrowLocation.BOTTOM_CENTER,
                        ArrowLocation.BOTTOM_RIGHT,
                        ArrowLocation.TOP_CENTER,
                        ArrowLocation.TOP_LEFT,
                        ArrowLocation.TOP_RIGHT,
                        ArrowLocation.LEFT_CENTER,
                        ArrowLocation.LEFT_TOP,
                        ArrowLocation.LEFT_BOTTOM,
                        ArrowLocation.RIGHT_BOTTOM,
                        ArrowLocation.RIGHT_TOP,
                        ArrowLocation.RIGHT_CENTER);

            case BOTTOM_CENTER:
                return List.of(
                        ArrowLocation.BOTTOM_LEFT,
                        ArrowLocation.BOTTOM_RIGHT,
                        ArrowLocation.TOP_CENTER,
                        ArrowLocation.TOP_LEFT,
                        ArrowLocation.TOP_RIGHT,
                        ArrowLocation.LEFT_CENTER,
                        ArrowLocation.LEFT_TOP,
                        ArrowLocation.LEFT_BOTTOM,
                        ArrowLocation.RIGHT_CENTER,
                        ArrowLocation.RIGHT_TOP,
                        ArrowLocation.RIGHT_BOTTOM);

            case BOTTOM_RIGHT:
                return List.of(
                        ArrowLocation.BOTTOM_CENTER,
                        ArrowLocation.BOTTOM_LEFT,
                        ArrowLocation.TOP_CENTER,
                        ArrowLocation.TOP_LEFT,
                        ArrowLocation.TOP_RIGHT,
                        ArrowLocation.LEFT_CENTER,
                        ArrowLocation.LEFT_TOP,
                        ArrowLocation.LEFT_BOTTOM,
                        ArrowLocation.RIGHT_CENTER,
                        ArrowLocation.RIGHT_TOP,
                        ArrowLocation.RIGHT_BOTTOM);

            case LEFT_TOP:
                return List.of(
                        ArrowLocation.LEFT_CENTER,
                        ArrowLocation.LEFT_BOTTOM,
                        ArrowLocation.RIGHT_CENTER,
                        ArrowLocation.RIGHT_TOP,
                        ArrowLocation.RIGHT_BOTTOM,
                        ArrowLocation.TOP_CENTER,
                        ArrowLocation.TOP_LEFT,
                        ArrowLocation.TOP_RIGHT,
                        ArrowLocation.BOTTOM_CENTER,
                        ArrowLocation.BOTTOM_LEFT,
                        ArrowLocation.BOTTOM_RIGHT);

            case LEFT_CENTER:
                return List.of(
                        ArrowLocation.LEFT_TOP,
                        ArrowLocation.LEFT_BOTTOM,
                        ArrowLocation.RIGHT_CENTER,
                        ArrowLocation.RIGHT_TOP,
                        ArrowLocation.RIGHT_BOTTOM,
                        ArrowLocation.TOP_CENTER,
                        ArrowLocation.TOP_LEFT,
                        ArrowLocation.TOP_RIGHT,
                        ArrowLocation.BOTTOM_CENTER,
                        ArrowLocation.BOTTOM_LEFT,
                        ArrowLocation.BOTTOM_RIGHT);

            case LEFT_BOTTOM:
                return List.of(
                        ArrowLocation.LEFT_CENTER,
                        ArrowLocation.LEFT_TOP,
                        ArrowLocation.RIGHT_CENTER,
                        ArrowLocation.RIGHT_TOP,
                        ArrowLocation.RIGHT_BOTTOM,
                        ArrowLocation.TOP_CENTER,
                        ArrowLocation.TOP_LEFT,
                        ArrowLocation.TOP_RIGHT,
                        ArrowLocation.BOTTOM_CENTER,
                        ArrowLocation.BOTTOM_LEFT,
                        ArrowLocation.BOTTOM_RIGHT);

            case RIGHT_TOP:
                return List.of(
                        ArrowLocation.RIGHT_CENTER,
                        ArrowLocation.RIGHT_BOTTOM,
                        ArrowLocation.LEFT_CENTER,
                        ArrowLocation.LEFT_TOP,
                        ArrowLocation.LEFT_BOTTOM,
                        ArrowLocation.TOP_CENTER,
                        ArrowLocation.TOP_LEFT,
                        ArrowLocation.TOP_RIGHT,
                        ArrowLocation.BOTTOM_CENTER,
                        ArrowLocation.BOTTOM_LEFT,
                        ArrowLocation.BOTTOM_RIGHT);

            case RIGHT_CENTER:
                return List.of(
                        ArrowLocation.RIGHT_TOP,
                        ArrowLocation.RIGHT_BOTTOM,
                        ArrowLocation.LEFT_CENTER,
                        ArrowLocation.LEFT_TOP,
                        ArrowLocation.LEFT_BOTTOM,
                        ArrowLocation.TOP_CENTER,
                        ArrowLocation.TOP_LEFT,
                        ArrowLocation.TOP_RIGHT,
                        ArrowLocation.BOTTOM_CENTER,
                        ArrowLocation.BOTTOM_LEFT,
                        ArrowLocation.BOTTOM_RIGHT);

            case RIGHT_BOTTOM:
                return List.of(
                        ArrowLocation.RIGHT_CENTER,
                        ArrowLocation.RIGHT_TOP,
                        ArrowLocation.LEFT_CENTER,
                        ArrowLocation.LEFT_TOP,
                        ArrowLocation.LEFT_BOTTOM,
                        ArrowLocation.TOP_CENTER,
                        ArrowLocation.TOP_LEFT,
                        ArrowLocation.TOP_RIGHT,
                        ArrowLocation.BOTTOM_CENTER,
                        ArrowLocation.BOTTOM_LEFT,
                        ArrowLocation.BOTTOM_RIGHT);
        }

        return List.of();
    }

    /**
     * Builds the grid that becomes the popover's content node. The header, content and footer
     * calls must stay in this order, because each one appends row constraints and GridPane matches
     * them to rows by position.
     */
    private void init(final boolean closable,
                      final double minimumWidth,
                      final double maximumWidth,
                      final double maximumHeight,
                      final boolean smallTextPadding) {
        // A single column that fills and grows to the full width, so each pane's min and max width
        // set by the init methods controls the bubble's width.
        ColumnConstraints hConstraints = new ColumnConstraints();
        hConstraints.setFillWidth(true);
        hConstraints.setHalignment(HPos.LEFT);
        hConstraints.setHgrow(Priority.ALWAYS);
        hConstraints.setMaxWidth(Double.MAX_VALUE);

        GridPane mainContainer = new GridPane();
        mainContainer.setId("popoverContainer");
        mainContainer.getColumnConstraints().add(hConstraints);

        if (header != null) {
            initHeader(minimumWidth, maximumWidth, closable, mainContainer);
        }

        if (content != null) {
            initContent(minimumWidth, maximumWidth, mainContainer, smallTextPadding);
        }

        if (footer != null) {
            initFooter(minimumWidth, maximumWidth, mainContainer);
        }

        // Positive infinity is the builder's default and means no height cap.
        if (maximumHeight != Double.POSITIVE_INFINITY) {
            mainContainer.setMaxHeight(maximumHeight);
        }

        // setDefaultLineSpacing is applied to the whole grid before it is handed to PopOver.
        setDefaultLineSpacing(mainContainer);
        setContentNode(mainContainer);
    }

    /**
     * The content's row is 2 after a header and its separator, otherwise 0; a separator row
     * follows when a footer comes after it.
     */
    private void initContent(final double minimumWidth,
                             final double maximumWidth,
                             final GridPane mainContainer,
                             final boolean smallTextPadding) {
        boolean hasHeader = header != null;
        boolean hasFooter = footer != null;

        content.setId("popoverContent");
        // 16 on each side of the content width limits; for example, min 80 and max 240 give 112
        // and 272.
        content.setMinWidth(16 + minimumWidth + 16);
        content.setMaxWidth(16 + maximumWidth + 16);
        GridPane.setConstraints(content, 0, hasHeader ? 2 : 0);

        // A body made with a text overload has a single TextFlow as its center, so the padding
        // goes on the text; any other body is padded on the wrapping pane.
        if (content.getChildren().size() == 1 && content.getCenter() instanceof TextFlow) {
            TextFlow textFlow = (TextFlow) content.getCenter();

            textFlow.setPadding(smallTextPadding
                    ? INSETS_SMALL
                    : INSETS_DEFAULT);
        } else {
            content.setPadding(smallTextPadding
                    ? INSETS_SMALL
                    : INSETS_DEFAULT);
        }

        // The content row grows, so extra height goes to the body rather than to the header or
        // footer.
        RowConstraints vConstraints = new RowConstraints();
        vConstraints.setFillHeight(true);
        vConstraints.setValignment(VPos.CENTER);
        vConstraints.setVgrow(Priority.ALWAYS);

        mainContainer.getRowConstraints().add(vConstraints);
        mainContainer.getChildren().add(content);

        if (hasFooter) {
            Separator separator = new Separator(Orientation.HORIZONTAL);
            separator.setId("popoverContentSeparator");

            GridPane.setConstraints(separator, 0, hasHeader ? 3 : 1);

            vConstraints = new RowConstraints();
            vConstraints.setVgrow(Priority.NEVER);

            mainContainer.getRowConstraints().add(vConstraints);
            mainContainer.getChildren().add(separator);
        }
    }

    /**
     * Footer row: 0 when it is alone, 4 after header and content with their separators, and 2 when
     * one of them and its separator come before it. It grows only when it is the only part.
     */
    private void initFooter(final double minimumWidth,
                            final double maximumWidth,
                            final GridPane mainContainer) {
        boolean hasHeader = header != null;
        boolean hasContent = content != null;
        boolean footerOnly = !hasHeader && !hasContent;

        footer.setId("popoverFooter");
        footer.setMinWidth(16 + minimumWidth + 16);
        footer.setMaxWidth(16 + maximumWidth + 16);
        GridPane.setConstraints(footer, 0, footerOnly ? 0 : hasHeader && hasContent ? 4 : 2);

        RowConstraints vConstraints = new RowConstraints();
        vConstraints.setFillHeight(true);
        vConstraints.setValignment(VPos.CENTER);
        vConstraints.setVgrow(footerOnly ? Priority.ALWAYS : Priority.NEVER);

        // Unlike the other init methods, this one adds the child before the constraint; the order
        // does not matter here because constraints are matched by index, not by insertion.
        mainContainer.getChildren().add(footer);
        mainContainer.getRowConstraints().add(vConstraints);
    }

    /**
     * The header always takes row 0 and grows only when nothing else is shown; a separator in row
     * 1 is added whenever a content or footer follows.
     */
    private void initHeader(final double minimumWidth,
                            final double maximumWidth,
                            final boolean closable,
                            final GridPane mainContainer) {
        header.setId("popoverHeader");
        header.setMinWidth(16 + minimumWidth + 16);
        header.setMaxWidth(16 + maximumWidth + 16);
        GridPane.setConstraints(header, 0, 0);

        boolean headerOnly = content == null && footer == null;

        RowConstraints vConstraints = new RowConstraints();
        vConstraints.setFillHeight(true);
        vConstraints.setValignment(VPos.CENTER);
        vConstraints.setVgrow(headerOnly ? Priority.ALWAYS : Priority.NEVER);

        mainContainer.getRowConstraints().add(vConstraints);
        mainContainer.getChildren().add(header);

        if (!headerOnly) {
            Separator separator = new Separator(Orientation.HORIZONTAL);
            separator.setId("popoverHeaderSeparator");

            GridPane.setConstraints(separator, 0, 1);

            vConstraints = new RowConstraints();
            vConstraints.setVgrow(Priority.NEVER);

            mainContainer.getRowConstraints().add(vConstraints);
            mainContainer.getChildren().add(separator);
        }

        // The close button goes in the header's right slot; the header element is in left or
        // center, so the two do not collide. It calls hide, which also fires the onClose callback.
        if (closable) {
            Button closeButton = new Button(null, Icon.CLOSE.load());
            closeButton.setId("popoverCloseButton");
            closeButton.setOnAction(event -> hide());

            BorderPane.setMargin(closeButton, INSETS_LEFT_TINY);
            header.setRight(closeButton);
        }
    }

    /**
     * Tests a location by actually showing the bubble there, so each call moves the popover on
     * screen. The owner and the bubble must each lie on exactly one screen, the same one, and the
     * content must not overlap the owner.
     */
    private boolean isValidLocation(final ArrowLocation arrowLocation,
                                    final Node owner) {
        if (owner == null) {
            return false;
        }

        setArrowLocation(arrowLocation);
        offsetShow(owner);

        Bounds oBounds = owner.localToScreen(owner.getBoundsInLocal());
        ObservableList<Screen> oScreens = Screen.getScreensForRectangle(oBounds.getMinX(), oBounds.getMinY(),
                oBounds.getWidth(), oBounds.getHeight());

        if (oScreens.isEmpty() || oScreens.size() > 1) {
            return false;
        }

        Bounds pBounds = getSkin().getNode().localToScreen(getSkin().getNode().getBoundsInLocal());
        ObservableList<Screen> pScreens = Screen.getScreensForRectangle(pBounds.getMinX(), pBounds.getMinY(),
                pBounds.getWidth(), pBounds.getHeight());

        if (pScreens.isEmpty() || pScreens.size() > 1
                || !Objects.equals(oScreens.get(0), pScreens.get(0))) {
            return false;
        }

        Bounds cBounds = getContentNode().localToScreen(getContentNode().getBoundsInLocal());
        if (cBounds.intersects(oBounds)) {
            return false;
        }

        // The arrow tip is derived from the popover bounds and borders. It must fall within the
        // owner's extent along the shared edge and lie on the far side of the owner's edge that
        // the arrow faces.
        switch (arrowLocation) {
            case TOP_LEFT:
            case TOP_CENTER:
            case TOP_RIGHT:
                double x = pBounds.getMinX() + computeXOffset() + getLeftBorder();
                double y = pBounds.getMinY() + getTopBorder();

                return x >= oBounds.getMinX() && x <= oBounds.getMaxX() && y >= oBounds.getMaxY();

            case BOTTOM_LEFT:
            case BOTTOM_CENTER:
            case BOTTOM_RIGHT:
                x = pBounds.getMinX() + computeXOffset() + getLeftBorder();
                y = pBounds.getMaxY() - getBottomBorder();

                return x >= oBounds.getMinX() && x <= oBounds.getMaxX() && y <= oBounds.getMinY();

            case LEFT_TOP:
            case LEFT_CENTER:
            case LEFT_BOTTOM:
                x = pBounds.getMaxX() + getLeftBorder();
                y = pBounds.getMinY() + computeYOffset() + getTopBorder();

                return y >= oBounds.getMinY() && y <= oBounds.getMaxY() && x >= oBounds.getMaxX();

            case RIGHT_TOP:
            case RIGHT_CENTER:
            case RIGHT_BOTTOM:
                x = pBounds.getMaxX() - getRightBorder();
                y = pBounds.getMinY() + computeYOffset() + getTopBorder();

                return y >= oBounds.getMinY() && y <= oBounds.getMaxY() && x <= oBounds.getMinX();
        }

        // Reached only for a location outside the cases above, which is then accepted.
        return true;
    }

    /**
     * Anchors the bubble at the centre of the owner's edge that faces it, moved by the matching
     * offset getter. The detached flag read on entry is restored in finally, so a change from show
     * or a thrown exception does not leak out.
     */
    private void offsetShow(final Node owner) {
        requireNonNull(owner);

        boolean detached = isDetached();

        try {
            Bounds ownerBounds = owner.localToScreen(owner.getBoundsInLocal());

            switch (getArrowLocation()) {
                case TOP_LEFT:
                case TOP_CENTER:
                case TOP_RIGHT:
                    show(owner, ownerBounds.getMinX() + ownerBounds.getWidth() / 2.0,
                            ownerBounds.getMaxY() + getTopOffset());
                    break;
                case BOTTOM_LEFT:
                case BOTTOM_CENTER:
                case BOTTOM_RIGHT:
                    show(owner, ownerBounds.getMinX() + ownerBounds.getWidth() / 2.0,
                            ownerBounds.getMinY() + getBottomOffset());
                    break;
                case LEFT_TOP:
                case LEFT_CENTER:
                case LEFT_BOTTOM:
                    show(owner, ownerBounds.getMaxX() + getLeftOffset(),
                            ownerBounds.getMinY() + ownerBounds.getHeight() / 2.0);
                    break;
                case RIGHT_TOP:
                case RIGHT_CENTER:
                case RIGHT_BOTTOM:
                    show(owner, ownerBounds.getMinX() + getRightOffset(),
                            ownerBounds.getMinY() + ownerBounds.getHeight() / 2.0);
                    break;
            }
        } finally {
            setDetached(detached);
        }
    }

    /**
     * Shows the bubble once first so the skin exists and can be measured. Each candidate is then
     * probed by isValidLocation, and if none fits, the requested location is kept. A detached
     * bubble skips the search entirely.
     */
    private void setBestArrowLocation(final Node owner,
                                      ArrowLocation arrowLocation) {
        show(owner);

        if (!isDetached() && !isValidLocation(arrowLocation, owner)) {
            arrowLocation = getTestLocations(arrowLocation).stream()
                    .filter(l -> isValidLocation(l, owner))
                    .findFirst()
                    .orElse(arrowLocation);
        }

        WindowManager wm = WindowManager.get();
        wm.getWindow(windowId).ifPresent(wm::unregister);

        // Probing left the bubble at the last tested location, so the chosen one is applied and
        // shown again before registering.
        if (!wm.isLocked()) {
            setArrowLocation(arrowLocation);
            offsetShow(owner);

            // Centers a detached bubble on the owner's screen centre. When the owner is the scene
            // root, or the first child of a pane root with id veiledRoot (the && binds before ||),
            // it centers on the window instead; for example, a window at x 100 and 800 wide gives
            // centerX 500, and a 300-wide skin gives anchorX 350.
            if (isDetached() && detachedCentered) {
                Bounds ownerBounds = owner.getBoundsInLocal();
                Point2D ownerCenter = owner.localToScreen(ownerBounds.getCenterX(), ownerBounds.getCenterY());

                double centerX = ownerCenter.getX();
                double centerY = ownerCenter.getY();

                Parent root = owner.getScene().getRoot();
                if (root == owner || "veiledRoot".equals(root.getId())
                        && !((Pane) root).getChildren().isEmpty() && ((Pane) root).getChildren().get(0) == owner) {
                    Window window = owner.getScene().getWindow();

                    centerX = window.getX() + window.getWidth() / 2.0;
                    centerY = window.getY() + window.getHeight() / 2.0;
                }

                setAnchorX(centerX - getSkin().getNode().getBoundsInParent().getWidth() / 2.0);
                setAnchorY(centerY - getSkin().getNode().getBoundsInParent().getHeight() / 2.0);
            }

            wm.register(this, windowId);
        }
    }

    /**
     * Collects the parts and options for one bubble. Each setter returns the builder for chaining,
     * and a later call to the same part replaces the earlier one.
     */
    public static class Builder {
        private ArrowLocation arrowLocation = ArrowLocation.TOP_CENTER;
        private String borderStyle;
        private boolean closable = true;
        private BorderPane content = null;
        private double contentExtraHorizontalPadding = 0.0;
        private double contentExtraVerticalPadding = 0.0;
        private double cornerRadius = 7;
        private boolean darkBackground;
        private boolean detachable = true;
        private boolean detached = false;
        private boolean detachedCentered = false;
        private BorderPane footer = null;
        private BorderPane header = null;
        private double maximumHeight = Double.POSITIVE_INFINITY;
        /**
         * Content width limits before the 16-pixel side padding the init methods add.
         */
        private double maximumWidth = PopOverBubble.DEFAULT_MAXIMUM_CONTENT_WIDTH;
        private double minimumWidth = PopOverBubble.DEFAULT_MINIMUM_CONTENT_WIDTH;
        private Runnable onCloseCallback = null;
        private String windowId = PopOverBubble.POPOVER_BUBBLE_WINDOW_ID;
        private boolean smallTextPadding = false;

        public PopOverBubble build() {
            return new PopOverBubble(this);
        }

        /**
         * A null location is ignored, so the previous choice, TOP_CENTER by default, is kept.
         */
        public Builder arrowLocation(final ArrowLocation arrowLocation) {
            if (arrowLocation != null) {
                this.arrowLocation = arrowLocation;
            }

            return this;
        }

        public Builder borderStyle(final String borderStyle) {
            this.borderStyle = borderStyle;
            return this;
        }

        public Builder closable(final boolean closable) {
            this.closable = closable;
            return this;
        }

        public Builder cornerRadius(final double cornerRadius) {
            this.cornerRadius = cornerRadius;
            return this;
        }

        public Builder detachable(final boolean detachable) {
            this.detachable = detachable;
            return this;
        }

        public Builder detached(final boolean detached) {
            this.detached = detached;
            return this;
        }

        public Builder detachedCentered(final boolean centered) {
            detachedCentered = centered;
            return this;
        }

        public Builder maximumHeight(final double maximumHeight) {
            this.maximumHeight = maximumHeight;
            return this;
        }

        public Builder maximumWidth(final double maximumWidth) {
            this.maximumWidth = maximumWidth;
            return this;
        }

        public Builder minimumWidth(final double minimumWidth) {
            this.minimumWidth = minimumWidth;
            return this;
        }

        public Builder onClose(final Runnable callback) {
            onCloseCallback = callback;
            return this;
        }

        public Builder smallTextPadding(final boolean smallTextPadding) {
            this.smallTextPadding = smallTextPadding;
            return this;
        }

        /**
         * A blank or null id is ignored and the shared default id is kept.
         */
        public Builder windowId(final String windowId) {
            if (isNotBlank(windowId)) {
                this.windowId = windowId;
            }

            return this;
        }

        /**
         * Wraps the element as the center of a new BorderPane; null leaves any earlier content in
         * place.
         */
        public Builder withContent(final Node contentElement) {
            if (contentElement != null) {
                content = new BorderPane(contentElement);
            }

            return this;
        }

        /**
         * Puts all nodes in one TextFlow with id popoverContentTextFlow. The nested call resolves
         * to the single-Node overload, so the TextFlow becomes the center that initContent looks
         * for. An empty array changes nothing.
         */
        public Builder withContent(final Node... content) {
            if (content.length > 0) {
                TextFlow popoverContentTextFlow = new TextFlow(content);
                popoverContentTextFlow.setId("popoverContentTextFlow");

                return withContent(popoverContentTextFlow);
            }

            return this;
        }

        /**
         * Null or empty collections and lists leave the content unchanged; otherwise they go
         * through the array overloads.
         */
        public Builder withContent(final Collection<Node> content) {
            if (content != null && !content.isEmpty()) {
                return withContent(content.toArray(Node[]::new));
            }

            return this;
        }

        public Builder withContent(final List<String> content) {
            if (content != null && !content.isEmpty()) {
                return withContent(content.toArray(String[]::new));
            }

            return this;
        }

        /**
         * Each string is turned into text nodes by JavaFxUtil.parseHtmlToTextNodes, and the nodes
         * of all strings flow together in one TextFlow.
         */
        public Builder withContent(final String... content) {
            if (content.length > 0) {
                return withContent(Stream.of(content)
                        .flatMap(t -> JavaFxUtil.parseHtmlToTextNodes(t).stream())
                        .toArray(Node[]::new));
            }

            return this;
        }

        public Builder withContentExtraHorizontalPadding(final double contentExtraHorizontalPadding) {
            this.contentExtraHorizontalPadding = contentExtraHorizontalPadding;
            return this;
        }

        public Builder withContentExtraVerticalPadding(final double contentExtraVerticalPadding) {
            this.contentExtraVerticalPadding = contentExtraVerticalPadding;
            return this;
        }

        /**
         * Both extras add to the base padding of 16 that the constructor writes as an inline
         * style; when both are zero no inline style is set.
         */
        public Builder withContentExtraPadding(final double contentExtraHorizontalPadding,
                                               final double contentExtraVerticalPadding) {
            this.contentExtraHorizontalPadding = contentExtraHorizontalPadding;
            this.contentExtraVerticalPadding = contentExtraVerticalPadding;

            return this;
        }

        public Builder withDarkBackground() {
            darkBackground = true;
            return this;
        }

        public Builder withFooter(final Node footerElement) {
            if (footerElement != null) {
                footer = new BorderPane(footerElement);
            }

            return this;
        }

        /**
         * Turns each action into a button that shows or hides its text per group. A null group
         * stays null, and the button overload skips it.
         */
        public Builder withFooter(final Collection<? extends Action> leftActions,
                                  final boolean leftShowText,
                                  final Collection<? extends Action> rightActions,
                                  final boolean rightShowText,
                                  final boolean uniformSize) {
            return withFooter(leftActions != null
                            ? leftActions.stream()
                            .map(a -> buttonFrom(a, leftShowText ? ActionTextBehavior.SHOW : ActionTextBehavior.HIDE))
                            .toList()
                            : null,
                    rightActions != null
                            ? rightActions.stream()
                            .map(a -> buttonFrom(a, rightShowText ? ActionTextBehavior.SHOW : ActionTextBehavior.HIDE))
                            .toList()
                            : null,
                    uniformSize);
        }

        /**
         * Lays the buttons out in one row: left buttons in order, then a growing filler, then the
         * right buttons reversed, so the first right button ends up at the far right. For example,
         * left [Help] and right [OK, Cancel] give Help, filler, Cancel, OK. If both groups are
         * null or empty, the footer is unchanged.
         */
        public Builder withFooter(final Collection<? extends Button> leftButtons,
                                  final Collection<? extends Button> rightButtons,
                                  final boolean uniformSize) {
            if ((leftButtons != null && !leftButtons.isEmpty())
                    || (rightButtons != null && !rightButtons.isEmpty())) {
                int column = 0;

                GridPane popoverFooterButtonsPane = new GridPane();
                popoverFooterButtonsPane.setId("popoverFooterButtonsPane");

                if (leftButtons != null && !leftButtons.isEmpty()) {
                    for (Button b : leftButtons) {
                        b.setMinWidth(32);

                        GridPane.setConstraints(b, column++, 0, 1, 1, HPos.LEFT, VPos.CENTER,
                                Priority.NEVER, Priority.NEVER);
                        popoverFooterButtonsPane.getChildren().add(b);
                    }
                }

                Pane filler = new Pane();
                // The filler absorbs spare width, so it is kept out of makeSamePrefWidth.
                filler.getProperties().put(SKIP_RESIZE_PROPERTY, true);

                GridPane.setConstraints(filler, column++, 0, 1, 1, HPos.CENTER, VPos.CENTER,
                        Priority.ALWAYS, Priority.NEVER);
                popoverFooterButtonsPane.getChildren().add(filler);

                if (rightButtons != null && !rightButtons.isEmpty()) {
                    List<Button> rightList = new ArrayList<>(rightButtons);
                    Collections.reverse(rightList);

                    for (Button b : rightList) {
                        b.setMinWidth(32);

                        GridPane.setConstraints(b, column++, 0, 1, 1, HPos.RIGHT, VPos.CENTER,
                                Priority.NEVER, Priority.NEVER);
                        popoverFooterButtonsPane.getChildren().add(b);
                    }
                }

                // Equalizes button widths each time the pane's width changes. The runLater defers
                // the work until after the listener returns, instead of resizing inside the width
                // change.
                if (uniformSize) {
                    popoverFooterButtonsPane.widthProperty().addListener((observable, oldValue, newValue) ->
                            runLater(() -> makeSamePrefWidth(popoverFooterButtonsPane)));
                }

                return withFooter(popoverFooterButtonsPane);
            }

            return this;
        }

        public Builder withHeader(final String header) {
            return withHeader(header, null);
        }

        public Builder withHeader(final Node headerElement) {
            return withHeader(headerElement, false);
        }

        /**
         * Left alignment is the default; a centered element goes in the center slot. Either way
         * the right slot stays free for the close button.
         */
        public Builder withHeader(final Node headerElement, final boolean centered) {
            if (headerElement != null) {
                header = new BorderPane();

                if (centered) {
                    header.setCenter(headerElement);
                } else {
                    header.setLeft(headerElement);
                }
            }

            return this;
        }

        /**
         * A blank title is ignored even when graphics are given. Graphics are wrapped in a padded
         * pane placed beside the label text; without graphics, the label gets top and bottom
         * padding instead.
         */
        public Builder withHeader(final String header, Node graphics) {
            if (isNotBlank(header)) {
                if (nonNull(graphics)) {
                    graphics = new BorderPane(graphics);
                    ((BorderPane) graphics).setPadding(INSETS_TINY);
                }

                Label headerLabel = new Label(header, graphics);
                headerLabel.setId("popoverHeaderLabel");

                if (isNull(graphics)) {
                    headerLabel.setPadding(INSETS_TOP_BOTTOM_TINY);
                }

                return withHeader(headerLabel);
            }

            return this;
        }
    }
}
