/*
 * Makes a Text node act as a hyperlink: a click on an enabled node with a non-blank URL marks it
 * visited and opens the URL later on the FX thread. Mailto URLs go to the desktop mail client. Any
 * other URL goes to the application's showDocument, falling back to the desktop browser if that
 * throws. The visited state is a lazily created property that drives a visited pseudo class and
 * answers the accessibility query for that attribute.
 */
package com.pelviria.roastingintelligence.ui.components;

import java.awt.Desktop;
import java.net.URI;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.BooleanPropertyBase;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.css.PseudoClass;
import javafx.css.StyleableProperty;
import javafx.scene.AccessibleAttribute;
import javafx.scene.AccessibleRole;
import javafx.scene.Cursor;
import javafx.scene.text.Text;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;

public class HyperlinkText extends Text {
    private static final String DEFAULT_STYLE_CLASS = "hyperlink-text";
    private static final PseudoClass PSEUDO_CLASS_VISITED = PseudoClass.getPseudoClass("visited");
    private static final Log log = LogFactory.getLog(HyperlinkText.class);

    /**
     * Named property with this node as its bean; a null or blank value makes clicks do nothing.
     */
    private final StringProperty url = new SimpleStringProperty(this, "url");
    private BooleanProperty visited;

    public HyperlinkText() {
        initialize();
    }

    public HyperlinkText(final String text) {
        super(text);

        initialize();
    }

    public HyperlinkText(final String text, final String url) {
        this(text);
        setUrl(url);
    }

    public StringProperty urlProperty() {
        return url;
    }

    public String getUrl() {
        return url.get();
    }

    public void setUrl(final String url) {
        this.url.set(url);
    }

    private void initialize() {
        // setAll leaves hyperlink-text as the only style class, dropping any the Text already had.
        getStyleClass().setAll(DEFAULT_STYLE_CLASS);
        setAccessibleRole(AccessibleRole.HYPERLINK);
        ((StyleableProperty) cursorProperty()).applyStyle(null, Cursor.HAND);

        // The URL is read at click time, so later setUrl calls take effect without registering the
        // handler again.
        setOnMouseClicked(e -> handleClicked(getUrl()));
    }

    private void handleClicked(String url) {
        if (isDisabled() || StringUtils.isBlank(url)) {
            return;
        }
        // A bound property cannot be set, so while visited is bound its binding alone decides the
        // state. Otherwise this creates the property if needed and sets it.
        if (visited == null || !visited.isBound()) {
            setVisited(true);
        }
        performUrlNavigation(url);
    }

    private static void performUrlNavigation(final String url) {
        // Only the exact lowercase mailto: prefix is recognised; every other URL takes the
        // document path.
        if (url.startsWith("mailto:")) {
            // Failures are logged and never rethrown, so a bad URL leaves only a log entry.
            Platform.runLater(() -> {
                try {
                    Desktop.getDesktop().mail(new URI(url));
                } catch (final Exception ex) {
                    log.error("Error opening mail client: " + url, ex);
                }
            });
        } else {
            Platform.runLater(() -> {
                try {
                    RoastingIntelligenceApp.showDocument(url);
                } catch (final Exception ex) {
                    // Any exception from showDocument triggers the browser fallback. A malformed
                    // URL that makes URI.create throw is caught by the inner handler and logged.
                    try {
                        Desktop.getDesktop().browse(URI.create(url));
                    } catch (final Exception exx) {
                        log.error("Error opening url: " + url, exx);
                    }
                }
            });
        }
    }

    /**
     * Whether this link has been visited; toggles the 'visited' pseudo class.
     *
     * @return a BooleanProperty that represents whether the link has been visited
     */
    public final BooleanProperty visitedProperty() {
        // Created on first access; until then isVisited reports false without creating it.
        if (visited == null) {
            visited = new BooleanPropertyBase() {
                @Override
                protected void invalidated() {
                    // Keeps the visited pseudo class in step with the value, so stylesheets can
                    // style visited links.
                    pseudoClassStateChanged(PSEUDO_CLASS_VISITED, get());
                }

                @Override
                public Object getBean() {
                    return HyperlinkText.this;
                }

                @Override
                public String getName() {
                    return "visited";
                }
            };
        }
        return visited;
    }

    /**
     * Set the value of the {@link #visitedProperty() visited} property.
     *
     * @param value the new value
     */
    public final void setVisited(final boolean value) {
        visitedProperty().set(value);
    }

    /**
     * Get the value of the {@link #visitedProperty()}.
     *
     * @return {@code true} if this link has been visited; {@code false} otherwise
     */
    public final boolean isVisited() {
        return visited == null ? false : visited.get();
    }

    /**
     * Returns a hand cursor.
     *
     * @return a hand cursor
     */
    @Override
    protected Cursor getInitialCursor() {
        return Cursor.HAND;
    }

    @Override
    public Object queryAccessibleAttribute(final AccessibleAttribute attribute, final Object... parameters) {
        // Only VISITED is answered here; every other attribute goes to the Text handling.
        switch (attribute) {
            case VISITED:
                return isVisited();
            default:
                return super.queryAccessibleAttribute(attribute, parameters);
        }
    }
}
