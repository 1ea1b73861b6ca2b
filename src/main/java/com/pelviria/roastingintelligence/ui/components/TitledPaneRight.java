/*
 * TitledPane that draws through TitledPaneRightSkin and exposes its maximum height at the current
 * width.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.components.skin.TitledPaneRightSkin;

import javafx.scene.Node;
import javafx.scene.control.Skin;
import javafx.scene.control.TitledPane;

public class TitledPaneRight extends TitledPane {
    public TitledPaneRight() {
    }

    public TitledPaneRight(String title, Node content) {
        super(title, content);
    }

    /**
     * Public wrapper over the protected computeMaxHeight that uses the pane's current width.
     */
    public double computeMaxHeight() {
        return computeMaxHeight(getWidth());
    }

    @Override
    protected Skin<?> createDefaultSkin() {
        return new TitledPaneRightSkin(this);
    }
}
