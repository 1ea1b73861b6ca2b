/*
 * Slides a region horizontally into and out of view beside or over a second region, the shrinking
 * pane, optionally moving the region with translateX. In push mode it also widens that pane's left
 * or right padding by the same amount. The public calls slideIn, slideOut and showColumns measure
 * how much of the region already overlaps the pane in scene coordinates and turn their target into
 * a signed pixel delta for slide. slide either builds a ParallelTransition of a
 * TranslateTransition and a one-pixel-per-cycle padding Timeline, or applies the delta at once.
 * The status field tracks rest and in-flight states, and the constructor asserts it runs on the
 * JavaFX application thread.
 */
package com.pelviria.roastingintelligence.ui.util;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;

import java.util.Objects;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.ParallelTransition;
import javafx.animation.Timeline;
import javafx.animation.TranslateTransition;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Region;
import javafx.util.Duration;

import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SlidingAnimation {

    /**
     * Sign applied to every translateX change: LTR moves the region right as it slides out, RTL
     * moves it left. resetPosition uses the opposite sign to park the region one width off the
     * side it comes from.
     */
    public enum SlidingDirection {
        LTR(1.0d),
        RTL(-1.0d);
        private double translateXFactor;

        SlidingDirection(final double translateXFactor) {
            this.translateXFactor = translateXFactor;
        }

        public double getTranslateXFactor() {
            return translateXFactor;
        }
    }

    /**
     * IN, OUT and HALFWAY are rest states; each SLIDING_ value is set while an animation toward
     * the matching rest state plays. slideIn and slideOut return early when already at or heading
     * to their target.
     */
    public enum SlidingStatus {
        IN,
        OUT,
        HALFWAY,
        SLIDING_IN,
        SLIDING_OUT,
        SLIDING_HALFWAY
    }

    /**
     * SLIDE_AND_PUSH also grows the shrinking pane's padding as the region slides; SLIDE_OVER
     * leaves padding alone, so the region covers the pane's content.
     */
    public enum SlidingMode {
        SLIDE_AND_PUSH,
        SLIDE_OVER
    }

    /**
     * Width of column c is taken as the widest of its cells across all rows; a grid with no rows
     * gives 0.
     */
    private static double getColumnWidth(GridPane slidingGridPane, int c) {
        double columnWidth = 0;
        for (int r = 0; r < slidingGridPane.getRowCount(); r++) {
            columnWidth = Math.max(columnWidth, slidingGridPane.getCellBounds(c, r).getWidth());
        }
        return columnWidth;
    }

    private final Log log = LogFactory.getLog(SlidingAnimation.class);

    private final Region slidingRegion;
    private final Region shrinkingPane;
    private final SlidingDirection direction;
    /**
     * Padding the pane had at construction; each padding change rebuilds the Insets from it and
     * replaces only the side facing the slide direction.
     */
    private final Insets initialPadding;
    /**
     * When false the region is never moved by translateX, so only the padding change makes room
     * for it.
     */
    private final boolean translate;
    /**
     * Defaults to true; read at each slide to choose between a transition and an immediate jump.
     */
    private final BooleanProperty animated = new SimpleBooleanProperty(true);
    /**
     * Last transition built; null after a non-animated slide. While it is RUNNING, slide refuses
     * to start another.
     */
    private ParallelTransition animation;
    private EventHandler<ActionEvent> onFinished;
    private EventHandler<ActionEvent> onResize;
    private SlidingStatus status;
    private SlidingMode mode;

    public SlidingAnimation(final Region slidingRegion, final Region shrinkingPane, final SlidingDirection direction) {
        this(slidingRegion, shrinkingPane, direction, true);
    }

    public SlidingAnimation(final Region slidingRegion, final Region shrinkingPane, final SlidingDirection direction, final boolean translate) {
        assert Platform.isFxApplicationThread();
        Objects.requireNonNull(slidingRegion, "Null 'slidingRegion' parameter");
        Objects.requireNonNull(shrinkingPane, "Null 'shrinkingPane' parameter");
        this.slidingRegion = slidingRegion;
        this.shrinkingPane = shrinkingPane;
        this.direction = direction;
        this.initialPadding = shrinkingPane.getPadding();
        this.status = SlidingStatus.IN;
        this.mode = SlidingMode.SLIDE_AND_PUSH;
        this.translate = translate;
        // When JavaFxUtil.isAncestor holds for the two regions, the sliding region is made
        // unmanaged, so its parent's layout no longer sizes or places it.
        if (JavaFxUtil.isAncestor(shrinkingPane, slidingRegion)) {
            slidingRegion.setManaged(false);
        }
        slidingRegion.setVisible(false);
        // status is already IN here, so with translate on this parks the region one full width off
        // its side, e.g. translateX -200 for a 200-wide LTR region.
        resetPosition();
    }

    public SlidingStatus getStatus() {
        return status;
    }

    public SlidingMode getMode() {
        return mode;
    }

    public void setMode(final SlidingMode mode) {
        if (this.mode == mode) {
            return;
        }
        // The region is slid back in under the old mode first, so padding pushed in SLIDE_AND_PUSH
        // is given back before the mode changes; an animation already built keeps the old mode.
        slideIn();
        this.mode = mode;
    }

    public void setOnFinished(final EventHandler<ActionEvent> onFinished) {
        this.onFinished = onFinished;
    }

    public void slideIn() {
        if (status == SlidingStatus.IN || status == SlidingStatus.SLIDING_IN) {
            return;
        }
        if (animation != null && animation.getStatus().equals(Animation.Status.RUNNING)) {
            animation.stop();
        }
        double visibleWidth = getVisibleWidth();
        if (!translate) {
            // Exclude the initial padding when the region is not translated
            visibleWidth -= SlidingDirection.RTL.equals(direction) ? initialPadding.getRight() : initialPadding.getLeft();
        }
        // Sliding in moves back by exactly the overlapping width, so the delta is negative: 150
        // pixels visible gives slide(-150, IN).
        slide(-visibleWidth, SlidingStatus.IN);
    }

    public void slideOut() {
        if (status == SlidingStatus.OUT || status == SlidingStatus.SLIDING_OUT) {
            return;
        }
        if (animation != null && animation.getStatus().equals(Animation.Status.RUNNING)) {
            animation.stop();
        }
        // Only acts when status is IN, so a region that was fully in starts from the parked
        // position and the initial padding.
        resetPosition();
        double visibleWidth = getVisibleWidth();
        double slidingRegionLayoutWidth = getSlidingRegionWidth();
        // Moves the rest of the region into view: a 200-wide region with 80 pixels visible slides
        // 120 more.
        slide(slidingRegionLayoutWidth - visibleWidth, SlidingStatus.OUT);
    }

    public void showColumns(final int columns) {
        if (slidingRegion instanceof GridPane) {
            final GridPane slidingGridPane = (GridPane) slidingRegion;
            final int columnCount = slidingGridPane.getColumnCount();
            // Zero columns passes this check; the hgap term then goes negative, and slideTo clamps
            // the result to 0, which slides the region in.
            Validate.inclusiveBetween(0L, columnCount, columns, "Invalid number of columns: " + columns);
            double width = 0.0;
            // Loop columns from first to last or from last to first depending on slide direction
            if (SlidingDirection.RTL.equals(direction)) {
                // Loop from first to last column
                for (int c = 0; c < columns; c++) {
                    width += getColumnWidth(slidingGridPane, c);
                }
            } else {
                // Loop from last to first column
                for (int c = columnCount - 1; c >= columnCount - columns; c--) {
                    width += getColumnWidth(slidingGridPane, c);
                }
            }
            // Add hgap between columns (visible columns - 1)
            width += slidingGridPane.getHgap() * (columns - 1);

            // Example: LTR with column widths 50, 60, 70, hgap 5 and columns = 2 gives 70 + 60 + 5
            // = 135 pixels to show.
            slideTo(width);
        } else {
            // Column widths come from GridPane cell bounds, so any other region type is rejected.
            throw new UnsupportedOperationException("Sliding region is not a GridPane");
        }
    }

    public BooleanProperty animatedProperty() {
        return animated;
    }

    public boolean isAnimated() {
        return animated.get();
    }

    public void setAnimated(final boolean animated) {
        this.animated.set(animated);
    }

    /**
     * Width of the overlap between the region and the pane, both mapped to scene coordinates, or 0
     * when they do not overlap; this is how much of the region already shows.
     */
    private double getVisibleWidth() {
        Bounds slidingRegionBoundsInLocal = slidingRegion.getLayoutBounds();
        Bounds slidingRegionBoundsInScene = slidingRegion.localToScene(slidingRegionBoundsInLocal);
        Bounds shrinkingPaneBoundsInLocal = shrinkingPane.getLayoutBounds();
        Bounds shrinkingPaneBoundsInScene = shrinkingPane.localToScene(shrinkingPaneBoundsInLocal);
        if (shrinkingPaneBoundsInScene.intersects(slidingRegionBoundsInScene)) {
            double intersectionRight = Math.min(shrinkingPaneBoundsInScene.getMaxX(), slidingRegionBoundsInScene.getMaxX());
            double intersectionLeft = Math.max(shrinkingPaneBoundsInScene.getMinX(), slidingRegionBoundsInScene.getMinX());
            return intersectionRight - intersectionLeft;
        }
        return 0;
    }

    private void resetPosition() {
        if (translate && status == SlidingStatus.IN) {
            double offsetX = -direction.getTranslateXFactor() * getSlidingRegionWidth();
            slidingRegion.setTranslateX(offsetX);
            shrinkingPane.setPadding(initialPadding);
        }
    }

    /**
     * Moves so that exactly width pixels of the region show. The two ends go through slideIn and
     * slideOut so the status lands on IN or OUT and hiding still happens.
     */
    private void slideTo(final double width) {
        if (animation != null && animation.getStatus().equals(Animation.Status.RUNNING)) {
            animation.stop();
            // The stopped slide leaves the region part way
            status = SlidingStatus.HALFWAY;
        }
        double visibleWidth = getVisibleWidth();
        double slidingRegionLayoutWidth = getSlidingRegionWidth();
        // With a 200-wide region, 250 becomes 200 and slides out, -5 becomes 0 and slides in, and
        // 120 with 80 visible slides 40 more.
        double slidingWidth = Math.max(0, Math.min(width, slidingRegionLayoutWidth));
        if (slidingWidth == 0.0) {
            slideIn();
        } else if (slidingWidth == slidingRegionLayoutWidth) {
            slideOut();
        } else {
            slide(slidingWidth - visibleWidth, SlidingStatus.HALFWAY);
        }
    }

    /**
     * -1 is Region.USE_COMPUTED_SIZE, meaning no preferred width was set, so the current layout
     * width is used instead.
     */
    private double getSlidingRegionWidth() {
        double w = slidingRegion.getPrefWidth();
        if (w == -1.0) {
            w = slidingRegion.getLayoutBounds().getWidth();
        }
        return w;
    }

    private void slide(final double slidingWidth, final SlidingStatus finalStatus) {
        // A zero delta or an animation still running makes this call do nothing, and status stays
        // unchanged.
        if (shrinkingPane == null || slidingWidth == 0.0
            || (animation != null && animation.getStatus().equals(Animation.Status.RUNNING))) {
            // Do not even try if there is nothing else to do or sliding animation is running
            return;
        }
        if (!slidingRegion.isVisible()) {
            // Made visible before any move; only a finish at IN hides the region again.
            slidingRegion.setVisible(true);
        }
        if (this.isAnimated()) {
            slideWithAnimation(slidingWidth, finalStatus);
        } else {
            slideWithoutAnimation(slidingWidth, finalStatus);
        }
    }

    private void slideWithAnimation(double slidingWidth, SlidingStatus finalStatus) {
        // Use TranslateTransition to slide sliding region and Timeline cycle to adjust shrinking pane padding
        final int duration = 300;
        int totalDuration = duration;
        // Padding moves one pixel per Timeline cycle, so cycles is the delta's whole-pixel size: a
        // 120.6 delta gives 120 cycles and 120 pixels of padding.
        int cycles = (int) Math.abs(slidingWidth);
        if (cycles == 0) {
            // Deltas under one pixel skip the animation but still set the final status; onFinished
            // is not called on this path.
            log.warn("Cycles is 0: no animation performed (slidingWidth: " + slidingWidth + ")");
            this.status = finalStatus;
            if (finalStatus == SlidingStatus.IN) {
                slidingRegion.setVisible(false);
            }
            return;
        }
        // Example: 120 cycles gives frame 300 / 120 = 2. Since 300 is not a multiple of 120, frame
        // becomes 3 and the total 360 ms. cycles * frame is always a multiple of cycles, so the
        // loop body runs at most once.
        int frame = totalDuration / cycles;
        // Lengthen the frame until the total duration is a whole number of frames
        while (totalDuration % cycles != 0) {
            frame++;
            totalDuration = cycles * frame;
        }
        // Parallel transition for sliding region translate x and shrinking pane padding
        animation = new ParallelTransition();
        int finalTotalDuration = totalDuration;
        if (translate) {
            // The translation runs for totalDuration, which equals the padding Timeline's cycles *
            // frame, so both children end together.
            animation.getChildren().add(createTranslateAnimation(slidingWidth, finalTotalDuration));
        }
        if (mode == SlidingMode.SLIDE_AND_PUSH) {
            Timeline paddingAnimation = createPaddingAnimation(frame, slidingWidth > 0 ? 1.0d : -1.0d);
            paddingAnimation.setCycleCount(cycles);
            animation.getChildren().add(paddingAnimation);
        }
        // Completion work is posted with runLater. status stays at its SLIDING_ value until then,
        // and onFinished receives the transition's own event.
        animation.setOnFinished(event -> Platform.runLater(() -> {
            this.status = finalStatus;
            if (finalStatus == SlidingStatus.IN) {
                slidingRegion.setVisible(false);
            }
            if (onFinished != null) {
                onFinished.handle(event);
            }
        }));
        SlidingStatus status;
        switch (finalStatus) {
            case OUT:
                status = SlidingStatus.SLIDING_OUT;
                break;
            case IN:
                status = SlidingStatus.SLIDING_IN;
                break;
            case HALFWAY:
                status = SlidingStatus.SLIDING_HALFWAY;
                break;
            default:
                // Only the three rest states are valid targets; a SLIDING_ value here throws.
                throw new IllegalStateException("Invalid final status: " + finalStatus);
        }
        // The SLIDING_ status is set before play, so slideIn or slideOut called meanwhile see it,
        // and slideTo can stop the run.
        this.status = status;
        animation.play();
    }

    private void slideWithoutAnimation(double slidingWidth, SlidingStatus finalStatus) {
        animation = null;
        if (translate) {
            // Relative to the current translateX, so repeated calls add up.
            slidingRegion.setTranslateX(slidingRegion.getTranslateX() + direction.getTranslateXFactor() * slidingWidth);
        }
        if (mode == SlidingMode.SLIDE_AND_PUSH) {
            if (SlidingDirection.RTL.equals(direction)) {
                // Padding grows on the side the region enters from, right for RTL and left for
                // LTR; a negative slidingWidth shrinks it back.
                shrinkingPane.setPadding(new Insets(initialPadding.getTop(),
                    shrinkingPane.getPadding().getRight() + slidingWidth, initialPadding.getBottom(), initialPadding.getLeft()));
            } else {
                shrinkingPane.setPadding(new Insets(initialPadding.getTop(),
                    initialPadding.getRight(), initialPadding.getBottom(), shrinkingPane.getPadding().getLeft() + slidingWidth));
            }
        }
        this.status = finalStatus;
        if (finalStatus == SlidingStatus.IN) {
            slidingRegion.setVisible(false);
        }
        if (onFinished != null) {
            // Unlike the animated path, status, hiding and onFinished happen at once, with a new
            // ActionEvent.
            onFinished.handle(new ActionEvent());
        }
    }

    /**
     * One keyframe at frame ms with no KeyValues. Each cycle its handler adds increment, +1 or -1,
     * to one padding side, reading the pane's current padding each time.
     */
    private Timeline createPaddingAnimation(int frame, double increment) {
        Timeline paddingAnimation;
        if (SlidingDirection.RTL.equals(direction)) {
            paddingAnimation = new Timeline(new KeyFrame(new Duration(frame),
                event -> shrinkingPane.setPadding(new Insets(initialPadding.getTop(),
                    shrinkingPane.getPadding().getRight() + increment, initialPadding.getBottom(), initialPadding.getLeft())),
                new KeyValue[0]));
        } else {
            paddingAnimation = new Timeline(new KeyFrame(new Duration(frame),
                event -> shrinkingPane.setPadding(new Insets(initialPadding.getTop(),
                    initialPadding.getRight(), initialPadding.getBottom(), shrinkingPane.getPadding().getLeft() + increment)),
                new KeyValue[0]));
        }
        return paddingAnimation;
    }

    /**
     * The target is computed from translateX when the transition is created, e.g. -200 plus LTR
     * factor 1 times 200 gives 0.
     */
    private TranslateTransition createTranslateAnimation(double slidingWidth, int duration) {
        TranslateTransition translator = new TranslateTransition(new Duration(duration), slidingRegion);
        double tx = slidingRegion.getTranslateX() + direction.getTranslateXFactor() * slidingWidth;
        translator.setToX(tx);
        return translator;
    }

}
