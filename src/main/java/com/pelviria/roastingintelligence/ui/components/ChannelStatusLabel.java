/*
 * Shows one channel's reading with its unit, plus an optional rate-of-rise value, in a grid laid
 * out from the component's markup. Values are shown with exactly one decimal and no grouping, and
 * null is shown as "-". Fonts are three or two times the default size, scaled by 0.75 in condensed
 * mode. Auto mode replaces the reading with "Auto" but still stores incoming values, so leaving
 * auto mode shows the latest one.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;

import java.net.URL;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.Defaults;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.util.Messages;

/**
 * Channel status label for single channel display.
 */
public class ChannelStatusLabel extends GridPane implements Initializable {

    private static final Log log = LogFactory.getLog(ChannelStatusLabel.class);

    /**
     * For a default font size of 12 this gives 36 and 24, and the condensed fonts below give 27
     * and 18.
     */
    private static final Font NORMAL_FONT3EM = loadFont(Font.getDefault().getSize() * 3);
    private static final Font NORMAL_FONT2EM = loadFont(Font.getDefault().getSize() * 2);

    private static final Font CONDENSED_FONT3EM = loadFont(Font.getDefault().getSize() * 3 * 0.75);
    private static final Font CONDENSED_FONT2EM = loadFont(Font.getDefault().getSize() * 2 * 0.75);

    private static final NumberFormat FORMAT = NumberFormat.getInstance();

    private static final String NULL_STRING = "-";

    static {
        // Always one decimal, e.g. 80 becomes "80.0" and 1234.56 becomes "1234.6", with no
        // thousands separator.
        FORMAT.setMinimumFractionDigits(1);
        FORMAT.setMaximumFractionDigits(1);
        FORMAT.setGroupingUsed(false);
    }

    /**
     * For an Arabic default locale the system font is used at this size; otherwise the monospace
     * font is loaded from its URL. Any exception is logged and the method returns null.
     */
    private static Font loadFont(double size) {
        try {
            if (Defaults.LOCALE_ARABIC.getLanguage().equals(Locale.getDefault().getLanguage())) {
                return Font.font(size);
            }
            return Font.loadFont(JavaFxUtil.FONT_MONOSPACE_URL.openStream(), size);
        } catch (Exception ex) {
            log.error("Error loading font " + JavaFxUtil.FONT_MONOSPACE_URL, ex);
            return null;
        }
    }

    private final boolean condensedChannelStatus;

    @FXML
    private VBox valueContainer;
    @FXML
    private Label nameLabel;
    @FXML
    private Label valueLabel;
    @FXML
    private Label unitLabel;
    @FXML
    private Label rorValueLabel;
    @FXML
    private StackPane rorContainer;

    private Measure value;
    private Measure secondaryValue;

    private Color valueColor;
    private Color rorColor;
    private boolean autoMode = false;

    public ChannelStatusLabel() {
        this(false);
    }

    /**
     * @param condensedChannelStatus false for standard channel status, true for condensed channel status
     */
    public ChannelStatusLabel(boolean condensedChannelStatus) {
        JavaFxUtil.loadComponent(this);
        this.condensedChannelStatus = condensedChannelStatus;

        // The fonts are set after the condensed flag is assigned, because both helpers read it.
        rorValueLabel.setFont(getFont2Em());
        valueLabel.setFont(getFont3Em());
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Starts with a placeholder name, the "-" value and the rate of rise hidden.
        setName("?");
        setValue(null);
        setRorVisible(false);
    }

    public boolean isRorVisible() {
        return rorContainer.isVisible();
    }

    public void setRorVisible(boolean visible) {
        rorContainer.setVisible(visible);
    }

    public boolean isPrimaryValue() {
        // Compares identity with this label's shared 3em font, so any other font counts as
        // secondary.
        return valueLabel.getFont() == getFont3Em();
    }

    public void setPrimaryValue(boolean primaryValue) {
        valueLabel.setFont(primaryValue ? getFont3Em() : getFont2Em());
    }

    public String getName() {
        return nameLabel.getText();
    }

    public void setName(String name) {
        nameLabel.setText(name);
    }

    public Measure getValue() {
        return value;
    }

    /**
     * @param autoMode true to show "Auto" instead of the value
     */
    public void setAutoMode(boolean autoMode) {
        // The stored value is kept, so turning auto mode off redisplays it.
        this.autoMode = autoMode;
        if (autoMode) {
            valueLabel.setText(Messages.m_("Auto"));
            unitLabel.setVisible(false);
        } else {
            setValue(value);
        }
    }

    public void setValue(Measure value) {
        this.value = value;

        // The value is stored before this check, so it is not lost while auto mode is on.
        if (autoMode) {
            return;
        }

        if (value != null) {
            String text = FORMAT.format(value.getAmount());
            valueLabel.setText(text);
            unitLabel.setText(Messages.m_(value.getUnit()));
            unitLabel.setVisible(true);
        } else {
            valueLabel.setText(NULL_STRING);
            unitLabel.setVisible(false);
        }
    }

    public Measure getRorValue() {
        return secondaryValue;
    }

    public void setRorValue(Measure value) {
        // Setting any rate-of-rise value, null included, makes the container visible.
        if (!rorContainer.isVisible()) {
            rorContainer.setVisible(true);
        }
        this.secondaryValue = value;
        this.rorValueLabel.setText(value != null ? FORMAT.format(value.getAmount()) : NULL_STRING);
    }

    public Color getValueColor() {
        return valueColor;
    }

    /**
     * The name, the value and the unit all take the same colour.
     */
    public void setValueColor(Color valueColor) {
        this.valueColor = valueColor;
        JavaFxUtil.setTextColor(nameLabel, valueColor);
        JavaFxUtil.setTextColor(valueLabel, valueColor);
        JavaFxUtil.setTextColor(unitLabel, valueColor);
    }

    public Color getRorColor() {
        return rorColor;
    }

    public void setRorColor(Color rorColor) {
        this.rorColor = rorColor;
        JavaFxUtil.setTextColor(rorValueLabel, rorColor);
    }

    /**
     * Lets the value container fill both columns starting at column 0.
     */
    public void makeValueSpanColumns() {
        GridPane.setColumnIndex(valueContainer, 0);
        GridPane.setColumnSpan(valueContainer, 2);
    }

    private Font getFont3Em() {
        return condensedChannelStatus ? CONDENSED_FONT3EM : NORMAL_FONT3EM;
    }

    private Font getFont2Em() {
        return condensedChannelStatus ? CONDENSED_FONT2EM : NORMAL_FONT2EM;
    }
}
