/*
 * Saves and restores window bounds with their full-screen and maximized flags, titled pane
 * expansion, split pane divider positions and boolean properties in a Preferences node. Each value
 * sits under a key built from the caller's key plus a suffix. Each store overload has a matching
 * restore that reads the same key with a default, so a value never stored yields that default. The
 * split pane overloads all end in the array-based restore. Stage restore fits the stored bounds
 * inside the screen that holds the window centre and applies full-screen and maximize one pulse
 * later.
 */
package com.pelviria.roastingintelligence.ui;

import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TitledPane;
import javafx.stage.Screen;
import javafx.stage.Stage;

import org.apache.commons.lang3.SystemUtils;

/**
 * Manages persisting the size, location, divider positions, ... of the components of this application.
 */
public class ComponentManager {
    public static final double MINIMUM_WINDOW_WIDTH = 700;
    public static final double MINIMUM_WINDOW_HEIGHT = 590;

    private static final String PREF_X = "x";
    private static final String PREF_Y = "y";
    private static final String PREF_HEIGHT = "height";
    private static final String PREF_WIDTH = "width";
    private static final String PREF_FULL_SCREEN = "fullScreen";
    private static final String PREF_MAXIMIZED = "maximized";
    private static final String PREF_EXPANDED = "expanded";
    private static final String PREF_POSITION = "position";
    /**
     * Backing store for every key this class reads and writes; it is supplied by the caller and
     * never replaced.
     */
    private final Preferences preferences;

    public ComponentManager(final Preferences preferences) {
        this.preferences = preferences;
    }

    /**
     * Builds a flat key, for example key "main" and property "expanded" give "main.expanded".
     */
    private String getPropertyName(final String key, final String property) {
        return key + '.' + property;
    }

    private String getIndexedPropertyName(final String key, final String qualifier, final String property,
                                          final int index) {
        // Appends the index to the qualifier, for example ("split", "divider", "position", 2)
        // gives "split.divider2.position".
        return key + '.' + qualifier + Integer.toString(index) + '.' + property;
    }

    private String getBoundsPropertyName(final String key, final String property) {
        // Stage keys get a ".bounds." infix, so ("main", "x") gives "main.bounds.x" and cannot
        // clash with titled pane or divider keys under the same key.
        return key + ".bounds." + property;
    }

    private void restoreBoundsAndExtendedState(final Stage stage, final String key) {
        int x = preferences.getInt(getBoundsPropertyName(key, PREF_X), -1);
        int y = preferences.getInt(getBoundsPropertyName(key, PREF_Y), -1);
        int width = preferences.getInt(getBoundsPropertyName(key, PREF_WIDTH), -1);
        int height = preferences.getInt(getBoundsPropertyName(key, PREF_HEIGHT), -1);
        // The value -1 marks a missing entry, and defaults are computed only when all four bounds
        // are missing.
        if (x == -1 && y == -1 && width == -1 && height == -1) {
            // nothing stored yet: size the stage to its scene and place it on screen
            stage.sizeToScene();
            final Point2D position = JavaFxUtil.getScreenPosition(stage, null);
            stage.setX(position.getX());
            stage.setY(position.getY());
            // The placed position and the scene-derived size are read back so the screen checks
            // below work on real values rather than -1.
            x = (int) stage.getX();
            y = (int) stage.getY();
            width = (int) stage.getWidth();
            height = (int) stage.getHeight();
        }

        // find the screen containing the center of the stored bounds
        Screen screen = Screen.getPrimary();
        // The screen lookup needs a positive size, and if no screen contains the centre the
        // primary screen is kept.
        if (width > 0 && height > 0) {
            // For example x=100 and width=800 give a centre x of 500.0.
            final double cx = x + width / 2.0;
            final double cy = y + height / 2.0;
            screen = Screen.getScreens().stream().filter(s -> s.getBounds().contains(cx, cy)).findFirst()
                    .orElse(screen);
        }
        // keep the stage within the visual bounds of that screen
        Rectangle2D bounds = screen.getVisualBounds();
        // When the window sticks out sideways, the width becomes the screen width minus 200 but at
        // least 700 (the value of MINIMUM_WINDOW_WIDTH), and the window is centred. For example,
        // visual bounds from 0 to 1920 give width 1720 and x 100.
        if (x < bounds.getMinX() || x + width > bounds.getMaxX()) {
            width = Math.max((int) bounds.getWidth() - 200, 700);
            x = (int) (bounds.getMinX() + (bounds.getWidth() - width) / 2);
        }
        if (y < bounds.getMinY() || y + height > bounds.getMaxY()) {
            // The vertical margin is scaled by the screen's aspect ratio. For example, 1920x1080
            // gives a ratio of 0.5625, so height = (int)(1080 - 112.5) = 967 (at least 590), and y
            // = (int)((1080 - 967) / 2) = 56.
            double ratio = bounds.getHeight() / bounds.getWidth();
            height = Math.max((int) (bounds.getHeight() - 200 * ratio), 590);
            y = (int) (bounds.getMinY() + (bounds.getHeight() - height) / 2);
        }

        stage.setX(x);
        stage.setY(y);
        stage.setWidth(width);
        stage.setHeight(height);
        Platform.runLater(() -> {
            // Full-screen defaults to false, and on macOS only this flag is restored, never
            // maximize.
            stage.setFullScreen(preferences.getBoolean(getBoundsPropertyName(key, PREF_FULL_SCREEN), false));
            if (!SystemUtils.IS_OS_MAC_OSX) {
                // deferred, as maximizing right after setting position and size misbehaves
                stage.setMaximized(preferences.getBoolean(getBoundsPropertyName(key, PREF_MAXIMIZED), false));
            }
        });
    }

    /**
     * Writes the flags and the bounds truncated to int, under the same keys that
     * restoreBoundsAndExtendedState reads.
     */
    public void store(final Stage stage, final String key) {
        preferences.putBoolean(getBoundsPropertyName(key, PREF_FULL_SCREEN), stage.isFullScreen());
        preferences.putBoolean(getBoundsPropertyName(key, PREF_MAXIMIZED), stage.isMaximized());
        preferences.putInt(getBoundsPropertyName(key, PREF_X), (int) stage.getX());
        preferences.putInt(getBoundsPropertyName(key, PREF_Y), (int) stage.getY());
        preferences.putInt(getBoundsPropertyName(key, PREF_WIDTH), (int) stage.getWidth());
        preferences.putInt(getBoundsPropertyName(key, PREF_HEIGHT), (int) stage.getHeight());
    }

    public void restore(final Stage stage, final String key) {
        restoreBoundsAndExtendedState(stage, key);
    }

    public void store(final TitledPane titledPane, final String key) {
        preferences.putBoolean(getPropertyName(key, PREF_EXPANDED), titledPane.isExpanded());
    }

    public void restore(final TitledPane titledPane, final String key) {
        // A pane with no stored value is restored as expanded.
        titledPane.setExpanded(preferences.getBoolean(getPropertyName(key, PREF_EXPANDED), true));
    }

    private String getDividerPropertyName(final String key, final String property, final int index) {
        return getIndexedPropertyName(key, "divider", property, index);
    }

    public void store(final SplitPane splitPane, final String key) {
        store(splitPane, key, 0);
    }

    public void store(final SplitPane splitPane, final String key, final int dividerIndex) {
        store(splitPane, key, new int[] { dividerIndex });
    }

    /**
     * Each index must exist in getDividers(), or get throws IndexOutOfBoundsException partway
     * through the loop, leaving earlier positions already written.
     */
    public void store(final SplitPane splitPane, final String key, final int[] dividersIndexes) {
        for (final int index : dividersIndexes) {
            preferences.putDouble(getDividerPropertyName(key, PREF_POSITION, index),
                    splitPane.getDividers().get(index).getPosition());
        }
    }

    public void restore(final SplitPane splitPane, final String key) {
        // only one value: restore first divider to divide item in equal parts
        restore(splitPane, key, 0, 0.5d);
    }

    public void restore(final SplitPane splitPane, final String key, final double defaultValue) {
        restore(splitPane, key, 0, defaultValue);
    }

    /**
     * Example with dividers at 0.3 and 0.7: index 0 defaults to 0.7 / 2 = 0.35, and index 1 (the
     * last) defaults to (1 + 0.3) / 2 = 0.65. With a single divider the default stays 0.5.
     */
    public void restore(final SplitPane splitPane, final String key, final int dividerIndex) {
        double defaultValue = 0.5;
        // at least two dividers: restore divider position based on the neighboring dividers
        if (splitPane.getDividers().size() > 1) {
            if (dividerIndex == 0) {
                // for the first one it's just half the neighbor value
                defaultValue = splitPane.getDividers().get(1).getPosition() / 2;
            } else if (dividerIndex == splitPane.getDividers().size() - 1) {
                // for the last one it's in the middle between the first one and the end
                defaultValue = (1.0 + splitPane.getDividers().get(0).getPosition()) / 2;
            } else {
                // for the rest in the middle of both neighbors
                defaultValue = (splitPane.getDividers().get(dividerIndex - 1).getPosition()
                        + splitPane.getDividers().get(dividerIndex + 1).getPosition()) / 2;
            }
        }
        restore(splitPane, key, dividerIndex, defaultValue);
    }

    public void restore(final SplitPane splitPane, final String key, final int dividerIndex,
            final double defaultValue) {
        restore(splitPane, key, new int[] { dividerIndex }, new double[] { defaultValue });
    }

    public void restore(final SplitPane splitPane, final String key, final int[] dividersIndexes) {
        // The pane is split into equal segments, one more than there are dividers, for example
        // three dividers give 0.25. Defaults follow the position in the array, not the divider
        // index, so indexes {2} get 0.25.
        final double segmentSize = 1.0 / (1 + splitPane.getDividers().size());
        final double[] defaultValues = new double[dividersIndexes.length];
        for (int i = 0; i < dividersIndexes.length; i++) {
            defaultValues[i] = (i + 1) * segmentSize;
        }
        restore(splitPane, key, dividersIndexes, defaultValues);
    }

    public void restore(final SplitPane splitPane, final String key, final int[] dividersIndexes,
            final double[] defaultValues) {
        // defaultValues must be at least as long as dividersIndexes, and each stored position, if
        // present, overrides its default.
        for (int i = 0; i < dividersIndexes.length; i++) {
            final int index = dividersIndexes[i];
            final double defaultValue = defaultValues[i];
            splitPane.getDividers().get(index)
                    .setPosition(preferences.getDouble(getDividerPropertyName(key, PREF_POSITION, index), defaultValue));
        }
    }

    public void store(final BooleanProperty booleanProperty, final String key) {
        // The caller's key is used as is, with no suffix, so it must not collide with the derived
        // keys above.
        preferences.putBoolean(key, booleanProperty.get());
    }

    public void restore(final BooleanProperty booleanProperty, final String key, final boolean defaultValue) {
        booleanProperty.set(preferences.getBoolean(key, defaultValue));
    }

}
