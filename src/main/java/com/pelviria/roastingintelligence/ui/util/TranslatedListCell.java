/*
 * Shows list items as text translated through m_, using the Enum overload for enum constants and
 * toString otherwise, while null items show nullText greyed out and disabled. Per-item styles come
 * from a map, or from a provider only when no map is set.
 */
package com.pelviria.roastingintelligence.ui.util;

import static org.pelviria.roastingintelligence.util.Messages.m_;

import java.util.Map;
import java.util.function.BiFunction;

import javafx.scene.control.ListCell;

public class TranslatedListCell<T> extends ListCell<T> {
    private final String nullText;
    private Map<T, String> styles;
    private BiFunction<TranslatedListCell<T>, T, String> styleProvider;

    public TranslatedListCell() {
        this(null);
    }

    public TranslatedListCell(String nullText) {
        this.nullText = nullText;
    }

    public TranslatedListCell<T> withStyles(Map<T, String> styles) {
        this.styles = styles;
        return this;
    }

    public TranslatedListCell<T> withStyleProvider(BiFunction<TranslatedListCell<T>, T, String> styleProvider) {
        this.styleProvider = styleProvider;
        return this;
    }

    @Override
    protected void updateItem(T item, boolean empty) {
        super.updateItem(item, empty);
        // Disable state, graphic and style are reset first because cells are reused and would
        // otherwise keep a previous item's state.
        this.setDisable(false);
        setGraphic(null);
        setStyle(null);
        // Once a map is set, the provider is ignored, and items missing from the map stay
        // unstyled.
        if (styles != null) {
            if (item != null && styles.containsKey(item)) {
                setStyle(styles.get(item));
            }
        } else if (styleProvider != null && item != null) {
            setStyle(styleProvider.apply(this, item));
        }
        if (item instanceof Enum) {
            setText(m_((Enum) item));
        } else if (item != null) {
            setText(m_(item.toString()));
        } else {
            // Empty cells normally carry a null item, so they also show nullText and are disabled.
            setText(nullText);
            setStyle("-fx-text-fill: -fx-color-text-disabled; ");
            setDisable(true);
        }
    }
}
