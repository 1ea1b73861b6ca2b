/*
 * Builds a JFreeChart of roast curves over time and keeps it in step with CurveModel instances.
 * Each unit of measure gets its own sub-plot, stacked over one shared time axis in a
 * CombinedDomainXYPlot. Models are registered through putPrimaryCurveModel or
 * putSecondaryCurveModel, which create the sub-plot, series and renderer; after that the chart
 * listens to each model and copies its values into the matching XYSeries. Comments, start and end
 * lines and time markers are drawn as domain markers, and area, prediction, first-crack and
 * between-batch spans are added as renderer annotations. Axis values are in milliseconds, while
 * the public time-range accessors use seconds.
 */
package org.pelviria.roastingintelligence.ui.chart;

import com.pelviria.util.Collect;
import com.pelviria.util.model.Unit;
import com.pelviria.util.text.DurationFormat;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;
import java.util.stream.Stream;

import javafx.application.Platform;

import javax.imageio.ImageIO;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.ImmutableTriple;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.Defaults;
import org.pelviria.roastingintelligence.listener.CurveModelListener;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.util.MeasureFormat;
import org.pelviria.roastingintelligence.util.Messages;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.annotations.XYAnnotation;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.TickUnits;
import org.jfree.chart.plot.CombinedDomainXYPlot;
import org.jfree.chart.plot.Marker;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.renderer.xy.XYStepRenderer;
import org.jfree.chart.ui.Align;
import org.jfree.chart.ui.Layer;
import org.jfree.chart.ui.RectangleAnchor;
import org.jfree.chart.ui.RectangleInsets;
import org.jfree.chart.ui.TextAnchor;
import org.jfree.data.Range;
import org.jfree.data.RangeType;
import org.jfree.data.xy.XYRangeInfo;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class CurveChart implements CurveModelListener {
    private static final Log _log = LogFactory.getLog(CurveChart.class);
    private static final String PATH_BRANDING = "/images/pelviria-branding.png";

    public static final Font FONT_BIG = new Font(null, Font.PLAIN, 32);
    public static final Font FONT_MEDIUM = new Font(null, Font.PLAIN, 20);
    public static final Font FONT_SMALL = new Font(null, Font.PLAIN, 14);
    public static final Font FONT_TINY = new Font(null, Font.PLAIN, 10);
    /**
     * Milliseconds in one minute, because the time axis holds millisecond values.
     */
    private static final double MINUTE = 60.0 * 1000.0;
    /**
     * Fully transparent, so marker labels are drawn without a background box.
     */
    private static final Color COLOR_TRANSPARENT = new Color(0, 0, 0, 0);
    private static final Paint COLOR_ORANGE = new Color(255, 153, 0);
    /**
     * Dashed line, used only for the "detecting start" marker.
     */
    private static final Stroke STROKE_DASHED = new BasicStroke(1.0f, BasicStroke.CAP_SQUARE,
            BasicStroke.JOIN_ROUND, 1.0f, new float[] { 10.0f, 10.0f }, 0.0f);
    /**
     * Height weight of the temperature sub-plot in the combined plot; other sub-plots are added
     * with the default weight, so temperature gets the larger share.
     */
    private static final int MAIN_PLOT_WEIGHT = 7;
    /**
     * Vertical step between stacked comment labels; each new comment label is drawn this much
     * lower than the one before it.
     */
    private static final double MARKER_OFFSET_DIFF = 12.0;

    private final DurationFormat _durationFormat = DurationFormat.getDurationInstance(true);
    /**
     * Formats the " @ value" suffix with at most one fraction digit (set in the constructor).
     */
    private MeasureFormat _commentMeasureFormat;

    /**
     * Candidate tick spacings; JFreeChart picks one of these to suit the visible range.
     */
    private TickUnits _tickUnitsTime;
    private TickUnits _tickUnits;
    private TickUnits _tickUnitsRiseRate;

    private final int _strokeWidth;
    private final BufferedImage _brandingImage;
    private final Font _font;
    private final JFreeChart _chart;
    private final NumberAxis _timeAxis;

    /**
     * Curve whose value is appended to end markers and time markers; start markers always use
     * "beanTemperature".
     */
    private String _primaryCurveName = "beanTemperature";
    /**
     * Registered models keyed by name, in insertion order; re-putting a name replaces the model
     * but keeps its series.
     */
    private final Map<String, CurveModel> _curveModels;
    /**
     * One sub-plot per unit. The TreeMap keeps them ordered by Unit, and that order decides which
     * sub-plot is "first" for comment labels and area annotations.
     */
    private final Map<Unit, XYPlot> _subPlots;
    private final Map<CurveModel, XYSeries> _series;
    /**
     * Slot of each model's dataset inside its sub-plot, kept so the slot can be reused when a
     * model is replaced.
     */
    private final Map<CurveModel, Integer> _datasetIndexes;
    /**
     * Comment markers keyed by (time, curve name, plot). The insertion order lets removeComment
     * tell whether it is removing the most recent comment.
     */
    private final LinkedHashMap<Triple<Long, String, XYPlot>, Marker> _markers;
    /**
     * Maps (marker shown on a temperature plot, other plot) to the unlabeled copy added to that
     * other plot, so replaceMarker can find and remove the copy later.
     */
    private final HashMap<Pair<Marker, XYPlot>, Marker> _autoMarkers = new HashMap<>();

    private PredictionAnnotation _predictionAnnotation;
    private AreaAnnotation _areaAnnotation;
    private FirstCrackAnnotation _firstCrackPredictionAnnotation;
    /**
     * Between-batch annotation per sub-plot; an empty map means none are shown.
     */
    private Map<XYPlot, BetweenBatchAnnotation> _betweenBatchAnnotations = new LinkedHashMap<>();
    private final Color _markerColor = Color.BLACK;
    private Color _predictionColor = Color.BLUE;
    private ValueMarker _startMarker;
    private ValueMarker _endMarker;
    /**
     * Top offset for the next comment label. addComment increases it and removeComment decreases
     * it, so labels stack instead of overlapping.
     */
    private double _markerOffset = 20.0;

    /**
     * Sets up tick units, formats, the branding image, the shared time axis and the empty combined
     * plot; sub-plots are only created later, when models are put.
     */
    public CurveChart(int strokeWidth, Font font) {
        NumberFormat durationFormat = DurationFormat.getDurationInstance(true);

        // Time ticks range from 1 second to 30 minutes, all in milliseconds and labelled as
        // durations.
        _tickUnitsTime = new TickUnits();
        _tickUnitsTime.add(new NumberTickUnit(1.0 * 1000.0, durationFormat));
        _tickUnitsTime.add(new NumberTickUnit(5.0 * 1000.0, durationFormat));
        _tickUnitsTime.add(new NumberTickUnit(10.0 * 1000.0, durationFormat));
        _tickUnitsTime.add(new NumberTickUnit(30.0 * 1000.0, durationFormat));
        _tickUnitsTime.add(new NumberTickUnit(1.0 * MINUTE, durationFormat));
        _tickUnitsTime.add(new NumberTickUnit(2.0 * MINUTE, durationFormat));
        _tickUnitsTime.add(new NumberTickUnit(3.0 * MINUTE, durationFormat));
        _tickUnitsTime.add(new NumberTickUnit(5.0 * MINUTE, durationFormat));
        _tickUnitsTime.add(new NumberTickUnit(10.0 * MINUTE, durationFormat));
        _tickUnitsTime.add(new NumberTickUnit(15.0 * MINUTE, durationFormat));
        _tickUnitsTime.add(new NumberTickUnit(30.0 * MINUTE, durationFormat));

        DecimalFormat format = new DecimalFormat("0.#");
        _tickUnits = new TickUnits();
        _tickUnits.add(new NumberTickUnit(0.1, format));
        _tickUnits.add(new NumberTickUnit(0.5, format));
        _tickUnits.add(new NumberTickUnit(1, format));
        _tickUnits.add(new NumberTickUnit(5, format));
        _tickUnits.add(new NumberTickUnit(10, format));
        _tickUnits.add(new NumberTickUnit(25, format));
        _tickUnits.add(new NumberTickUnit(50, format));
        _tickUnits.add(new NumberTickUnit(100, format));

        DecimalFormat riseRateFormat = new DecimalFormat("0");
        _tickUnitsRiseRate = new TickUnits();
        _tickUnitsRiseRate.add(new NumberTickUnit(1, riseRateFormat));
        _tickUnitsRiseRate.add(new NumberTickUnit(2, riseRateFormat));
        _tickUnitsRiseRate.add(new NumberTickUnit(5, riseRateFormat));
        _tickUnitsRiseRate.add(new NumberTickUnit(10, riseRateFormat));
        _tickUnitsRiseRate.add(new NumberTickUnit(50, riseRateFormat));
        _tickUnitsRiseRate.add(new NumberTickUnit(100, riseRateFormat));

        _commentMeasureFormat = MeasureFormat.getInstance();
        _commentMeasureFormat.getNumberFormat().setMaximumFractionDigits(1);

        try {
            // A read failure is rethrown unchecked, so the constructor fails instead of producing
            // a chart without branding.
            _brandingImage = ImageIO.read(CurveChart.class.getResource(PATH_BRANDING));
        } catch (IOException ex) {
            throw new RuntimeException("Failed to load " + PATH_BRANDING, ex);
        }

        _strokeWidth = strokeWidth;
        _font = font;
        _curveModels = new LinkedHashMap<>();
        _markers = new LinkedHashMap<>();
        // Synchronized because sub-plots are read from several public methods, some of which run
        // later through Platform.runLater.
        _subPlots = Collections.synchronizedMap(new TreeMap<>());
        _series = Collections.synchronizedMap(new HashMap<>());
        _datasetIndexes = new HashMap<>();
        _timeAxis = new NumberAxis();
        _timeAxis.setAxisLineVisible(false);
        // The axis starts at time zero, while auto range still extends the upper end as data
        // arrives.
        _timeAxis.setLowerBound(0.0);
        _timeAxis.setAutoRange(true);
        _timeAxis.setStandardTickUnits(_tickUnitsTime);

        if (_font != null) {
            _timeAxis.setTickLabelFont(_font);
            _timeAxis.setLabelFont(_font);
        }

        // All sub-plots added later share this one time axis, so panning or zooming time moves
        // them together.
        CombinedDomainXYPlot plot = new CombinedDomainXYPlot(_timeAxis);
        plot.setInsets(new RectangleInsets(15, 5, 5, 5));
        plot.setForegroundAlpha(0.5f);
        plot.setBackgroundAlpha(1.0f);
        plot.setDomainGridlinePaint(Color.GRAY);
        plot.setRangeGridlinePaint(Color.GRAY);
        plot.setBackgroundPaint(Color.WHITE);
        plot.setDomainPannable(true);
        plot.setRenderer(new XYLineAndShapeRenderer());
        plot.mapDatasetToRangeAxis(0, 0);

        _chart = new JFreeChart(plot);
        _chart.setTextAntiAlias(true);
        _chart.setAntiAlias(true);
        _chart.removeLegend();
        _chart.setBackgroundPaint(Color.WHITE);

        // With no sub-plots yet, this only stores the start marker; it is drawn on plots once a
        // later marker call runs while sub-plots exist.
        setStartMarker(0L);
    }

    public JFreeChart getJFreeChart() {
        return _chart;
    }

    public Color getPredictionColor() {
        return _predictionColor;
    }

    public void setPredictionColor(Color predictionColor) {
        _predictionColor = predictionColor;
    }

    public String getPrimaryCurveName() {
        return _primaryCurveName;
    }

    public void setPrimaryCurveName(String primaryCurveName) {
        _primaryCurveName = primaryCurveName;
    }

    public Collection<CurveModel> getCurveModels() {
        return _curveModels.values();
    }

    /**
     * Unregisters the model so it gets no further change calls, empties its series, and resets its
     * dataset slot by index. Returns null when no model has that name.
     */
    public synchronized CurveModel removeCurveModel(String name) {
        CurveModel model = _curveModels.remove(name);
        if (model != null) {
            model.removeListener(this);
            _series.remove(model).clear();
            _chart.getXYPlot().setDataset(_datasetIndexes.remove(model), null);
        }
        return model;
    }

    /**
     * Registers a model under its name. For a new name it builds the series, dataset and renderer,
     * creating the unit's sub-plot first if needed. For a known name it moves the existing series
     * and dataset slot over to the new model. Either way it returns the model previously stored
     * under that name.
     */
    private synchronized CurveModel putCurveModel(CurveModel model, Color color, int axisIndex) {
        // Units compatible with Celsius go to the main, heavier-weighted plot that carries the
        // branding image.
        boolean primaryPlot = Unit.CELSIUS.isCompatible(model.getUnit());
        CurveModel previousModel = _curveModels.put(model.getName(), model);
        if (previousModel == null) {
            // This axis is only installed if a new sub-plot is created below; an existing sub-plot
            // keeps the axis it already has.
            NumberAxis rangeAxis = new NumberAxis(Messages.m_(model.getUnit()));
            rangeAxis.setAxisLineVisible(false);
            // POSITIVE hides negative values. notifyCurveChanged switches the axis to FULL when a
            // non-temperature curve goes below zero.
            rangeAxis.setRangeType(RangeType.POSITIVE);
            rangeAxis.setAutoRange(true);
            rangeAxis.setAutoRangeIncludesZero(false);
            // A flat curve still gets a value span of at least 1 instead of a zero-height range.
            rangeAxis.setAutoRangeMinimumSize(1.0);
            rangeAxis.setStandardTickUnits(_tickUnits);

            if (_font != null) {
                rangeAxis.setTickLabelFont(_font);
                rangeAxis.setLabelFont(_font);
            }

            XYPlot subPlot = _subPlots.get(model.getUnit());
            if (subPlot == null) {
                subPlot = new XYPlot();
                if (_font != null) {
                    subPlot.setNoDataMessageFont(_font);
                }
                subPlot.setOutlineVisible(false);
                subPlot.setRangeAxis(rangeAxis);
                subPlot.setForegroundAlpha(0.5f);
                subPlot.setBackgroundAlpha(1.0f);
                subPlot.setDomainGridlinePaint(Color.GRAY);
                subPlot.setRangeGridlinePaint(Color.GRAY);
                subPlot.setBackgroundPaint(Color.WHITE);
                subPlot.setRangePannable(true);
                subPlot.setRenderer(new XYLineAndShapeRenderer());
                subPlot.mapDatasetToRangeAxis(0, 0);

                CombinedDomainXYPlot plot = (CombinedDomainXYPlot) _chart.getPlot();
                if (primaryPlot) {
                    if (_brandingImage != null) {
                        subPlot.setBackgroundImage(_brandingImage);
                        subPlot.setBackgroundImageAlignment(Align.BOTTOM_LEFT);
                    }
                    plot.add(subPlot, MAIN_PLOT_WEIGHT);
                    _subPlots.put(model.getUnit(), subPlot);
                } else {
                    plot.add(subPlot);
                    _subPlots.put(model.getUnit(), subPlot);
                }
            }

            // The series auto-sorts by time and allows no duplicate times, so addOrUpdate
            // overwrites the value at an existing time.
            XYSeries series = new XYSeries(model.getName(), true, false);
            XYSeriesCollection dataset = new XYSeriesFullRangeCollection(series);
            // Names that end in "control" or "Control" with at least one character before it, such
            // as "gasControl", are drawn as steps. XYStepRenderer extends XYLineAndShapeRenderer,
            // so the casts below hold for both.
            XYItemRenderer renderer = model.getName().matches(".+[cC]ontrol") ? new XYStepRenderer()
                    : new XYLineAndShapeRenderer();

            ((XYLineAndShapeRenderer) renderer).setSeriesPaint(0, color);
            ((XYLineAndShapeRenderer) renderer).setSeriesShapesVisible(0, false);
            // Because && binds tighter than ||, dashed lines go to "Perfect …Control" curves, any
            // "…Prediction" curve and any "[…]RoR…" curve; all others get a solid stroke of the
            // configured width.
            if (model.getName().matches(".+[cC]ontrol") && model.getName().startsWith("Perfect ")
                    || model.getName().matches(".+[pP]rediction")
                    || model.getName().matches("\\[.+\\]RoR.*")) {
                ((XYLineAndShapeRenderer) renderer).setDrawSeriesLineAsPath(true);
                ((XYLineAndShapeRenderer) renderer).setSeriesStroke(0,
                        new BasicStroke(2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1.0f,
                                new float[] { 5.0f, 5.0f }, 0.0f));
            } else {
                ((XYLineAndShapeRenderer) renderer).setSeriesStroke(0, new BasicStroke(_strokeWidth));
            }

            // The new dataset takes the next slot after the sub-plot's current datasets.
            int index = subPlot.getDatasetCount();
            // Non-temperature sub-plots get 20 units of top inset, leaving space between the
            // stacked plots.
            subPlot.setInsets(new RectangleInsets(primaryPlot ? 0 : 20.0, 0, 3, 0));
            subPlot.setDataset(index, dataset);
            subPlot.setRenderer(index, renderer);
            // Axis index 0 is the unit's value axis; index 1 is the rate-of-rise axis added by
            // putSecondaryCurveModel.
            subPlot.mapDatasetToRangeAxis(index, axisIndex);

            XYSeries previousSeries = _series.put(model, series);
            assert previousSeries == null;
            _datasetIndexes.put(model, index);

        } else {
            // Same name seen again: the old model is detached and the new one inherits its series
            // and slot, so the curve keeps its colour and position.
            previousModel.removeListener(this);

            _series.put(model, _series.remove(previousModel));
            _datasetIndexes.put(model, _datasetIndexes.remove(previousModel));
        }

        // The listener is attached before firing, so the change notification from the model
        // reaches this chart.
        model.addListener(this);
        model.fireCurveChanged();

        return previousModel;
    }

    public CurveModel putPrimaryCurveModel(CurveModel model, Color color) {
        return putCurveModel(model, color, 0);
    }

    /**
     * Requires that a sub-plot for the model's unit already exists, normally from an earlier
     * primary model; otherwise plot is null. The fixed-range "Rate of Rise" axis is added only
     * once per sub-plot.
     */
    public CurveModel putSecondaryCurveModel(CurveModel model, Color color) {
        XYPlot plot = _subPlots.get(model.getUnit());

        if (plot.getRangeAxisCount() == 1) {
            NumberAxis secondaryAxis = new NumberAxis(Messages.m_("Rate of Rise"));
            secondaryAxis.setAxisLineVisible(false);
            // Fixed range from zero to the default maximum rise rate; auto range is turned off so
            // the scale does not follow the data.
            secondaryAxis.setRange(0.0, Defaults.MAX_RISE_RATE);
            secondaryAxis.setAutoRange(false);
            secondaryAxis.setStandardTickUnits(_tickUnitsRiseRate);
            if (_font != null) {
                secondaryAxis.setTickLabelFont(_font);
                secondaryAxis.setLabelFont(_font);
            }
            plot.setRangeAxis(1, secondaryAxis);
        }

        return putCurveModel(model, color, 1);
    }

    public long getTimeRangeLowerBound() {
        // The cast applies before the division, so the millisecond bound is truncated to whole
        // seconds; for example 90500.0 ms gives 90.
        return (long) _timeAxis.getRange().getLowerBound() / 1000L;
    }

    public void setTimeRangeLowerBound(long lowerBound) {
        // Takes seconds and stores milliseconds, keeping the current upper bound.
        _timeAxis.setRange(lowerBound * 1000L, _timeAxis.getRange().getUpperBound());
    }

    public long getTimeRangeUpperBound() {
        return (long) _timeAxis.getRange().getUpperBound() / 1000L;
    }

    public void setTimeRangeUpperBound(long upperBound) {
        _timeAxis.setRange(_timeAxis.getRange().getLowerBound(), upperBound * 1000L);
    }

    public synchronized void setTimeRange(long lowerBound, long upperBound) {
        _timeAxis.setRange(lowerBound * 1000L, upperBound * 1000L);
    }

    /**
     * Only affects axis 0 of each sub-plot; the rate-of-rise axis keeps its fixed range.
     */
    public synchronized void setValueAutoRange(boolean autoRange) {
        for (XYPlot plot : _subPlots.values()) {
            plot.getRangeAxis().setAutoRange(autoRange);
        }
    }

    /**
     * Unknown units are ignored silently.
     */
    public synchronized void setValueRange(Unit unit, double minValue, double maxValue) {
        if (_subPlots.containsKey(unit)) {
            _subPlots.get(unit).getRangeAxis().setRange(minValue, maxValue);
        }
    }

    /**
     * Does nothing unless the unit's sub-plot has a secondary axis.
     */
    public synchronized void setSecondaryValueRange(Unit unit, double minValue, double maxValue) {
        if (_subPlots.containsKey(unit)) {
            XYPlot subPlot = _subPlots.get(unit);
            if (subPlot.getRangeAxisCount() > 1) {
                subPlot.getRangeAxis(1).setRange(minValue, maxValue);
            }
        }
    }

    public synchronized void setTimeAxisLabel(String label) {
        _timeAxis.setLabel(label);
    }

    public synchronized void setValueAxisLabel(Unit unit, String label) {
        if (_subPlots.containsKey(unit)) {
            _subPlots.get(unit).getRangeAxis().setLabel(label);
        }
    }

    /**
     * Returns " @ <value with unit>" for the named curve at a key found by Collect.proximate near
     * time, with 500 as the tolerance argument. Returns null when the curve is not registered or
     * no key is found.
     */
    private String getSuffix(String suffixCurve, Long time) {
        String suffix = null;

        CurveModel curveModel = _curveModels.get(suffixCurve);
        if (curveModel != null) {
            Long key = Collect.proximate(curveModel.getValues(), time, 500L);
            if (key != null) {
                Double value = curveModel.getValue(key);
                Measure measure = new Measure(value, curveModel.getUnit());
                suffix = " @ " + _commentMeasureFormat.format(measure);
            }
        }

        return suffix;
    }

    /**
     * Builds "[duration] event - text @ value", leaving out parts that are null. With text but no
     * event, the label still ends in "]", so the text follows after a plain space, as in "[t]
     * loud". With both, it becomes "[t] drop - loud". Events are translated only when the message
     * bundle has a key for them.
     */
    private String createCommentLabel(RoastingComment comment, String curveName) {
        String label = String.format("[%s]", _durationFormat.format(comment.getTime()));

        if (comment.getEvent() != null) {
            label += " "
                    + (Messages.getBundle().containsKey(comment.getEvent()) ? Messages.m_(comment.getEvent())
                            : comment.getEvent());
        }
        if (comment.getText() != null) {
            label += label.endsWith("]") ? " " : " - ";
            label += comment.getText();
        }

        String suffix = getSuffix(curveName, comment.getTime());
        if (suffix != null) {
            label += suffix;
        }

        return label.trim();
    }

    public synchronized void addComment(RoastingComment comment, Color color, String curveName) {
        addComment(comment, color, color, curveName);
    }

    /**
     * Adds one vertical line per sub-plot at the comment time, but only the first sub-plot in unit
     * order gets the label. The label's top offset is the current _markerOffset, so successive
     * comments stack downward.
     */
    public synchronized void addComment(RoastingComment comment, Color color, Color labelColor,
            String curveName) {
        String label = createCommentLabel(comment, curveName);

        int i = 0;
        for (Entry<Unit, XYPlot> entry : _subPlots.entrySet()) {
            Marker marker = new ValueMarker(comment.getTime());
            marker.setStroke(new BasicStroke(1.0f));
            marker.setPaint(color);
            if (_font != null) {
                marker.setLabelFont(_font);
            }

            if (i++ == 0) {
                marker.setLabelPaint(labelColor);
                marker.setLabelBackgroundColor(COLOR_TRANSPARENT);
                marker.setLabel(label);
                marker.setLabelAnchor(RectangleAnchor.TOP_RIGHT);
                marker.setLabelTextAnchor(TextAnchor.TOP_LEFT);
                marker.setLabelOffset(new RectangleInsets(_markerOffset, 0, 0, 5.0));
            }

            entry.getValue().addDomainMarker(marker);
            // Each plot's marker is recorded under its own key, so removeComment can find every
            // one of them again.
            _markers.put(new ImmutableTriple<>(comment.getTime(), curveName, entry.getValue()), marker);
        }

        // Without a font the offset grows by 12 per comment: 20, 32, 44 and so on. With a font
        // each step is 17.
        _markerOffset += MARKER_OFFSET_DIFF;
        if (_font != null) {
            _markerOffset += 5.0;
        }
    }

    /**
     * Shorthand that draws both the line and the label in red.
     */
    public synchronized void addComment(RoastingComment comment, String curveName) {
        addComment(comment, Color.RED, curveName);
    }

    /**
     * Relabels the first marker found at the comment's time on the sub-plot keyed exactly by
     * Unit.CELSIUS, whatever curve name it was added with. The suffix is always taken from
     * "beanTemperature". Plots are compared by identity, and nothing changes if no such marker
     * exists.
     */
    public synchronized void updateComment(RoastingComment comment) {
        XYPlot mainPlot = _subPlots.get(Unit.CELSIUS);

        for (Entry<Triple<Long, String, XYPlot>, Marker> entry : _markers.entrySet()) {
            if (mainPlot == entry.getKey().getRight()
                    && entry.getKey().getLeft().equals(comment.getTime())) {
                Marker marker = entry.getValue();
                marker.setLabel(createCommentLabel(comment, "beanTemperature"));
                return;
            }
        }
    }

    /**
     * Removes the comment's marker from every sub-plot.
     */
    public synchronized void removeComment(RoastingComment comment, String curveName) {
        int i = 0;
        for (XYPlot plot : _subPlots.values()) {
            ImmutableTriple<Long, String, XYPlot> triple = new ImmutableTriple<>(comment.getTime(),
                    curveName, plot);

            // addComment puts the last sub-plot's key last. Checking on the last sub-plot, before
            // that key is removed, tells whether this was the newest comment; if so, one label
            // step is given back so the next comment reuses the slot. Only the 12-unit step is
            // subtracted, not the extra 5 added when a font is set.
            if (++i == _subPlots.size() && !_markers.isEmpty()
                    && Collect.last(_markers.keySet()).equals(triple)) {
                _markerOffset -= MARKER_OFFSET_DIFF;
            }

            plot.removeDomainMarker(_markers.remove(triple));
        }
    }

    /**
     * Needs at least one sub-plot. The tooltip reads "text - span", with " / reference" appended
     * when referenceTime is given. The annotation goes on the first sub-plot in unit order and is
     * remembered for getLargestAnnotatedTime.
     */
    public AreaAnnotation annotateArea(long start, long end, Long referenceTime, String text,
            Color color) {
        if (_subPlots.isEmpty()) {
            throw new IllegalStateException("No models added");
        }

        String toolTip = text + " - " + _durationFormat.format(end - start);
        if (referenceTime != null) {
            toolTip += " / " + _durationFormat.format(referenceTime);
        }

        XYPlot plot = Collect.first(_subPlots.values());
        _areaAnnotation = new AreaAnnotation(start, end, _font, color);
        _areaAnnotation.setToolTipText(toolTip);
        plot.getRenderer().addAnnotation(_areaAnnotation);

        return _areaAnnotation;
    }

    /**
     * Removes the annotation from the first sub-plot's renderer, and forgets it if it is the
     * remembered area annotation. Prediction and first-crack removal also go through here.
     */
    public void removeAreaAnnotation(XYAnnotation areaAnnotation) {
        if (_subPlots.isEmpty()) {
            throw new IllegalStateException("No models added");
        }

        XYPlot plot = Collect.first(_subPlots.values());
        plot.getRenderer().removeAnnotation(areaAnnotation);
        if (_areaAnnotation == areaAnnotation) {
            _areaAnnotation = null;
        }
    }

    /**
     * The prediction's end takes precedence over the area's end; NaN means neither annotation
     * exists.
     */
    public double getLargestAnnotatedTime() {
        if (_predictionAnnotation != null) {
            return _predictionAnnotation.getX2();
        } else if (_areaAnnotation != null) {
            return _areaAnnotation.getX2();
        } else {
            return Double.NaN;
        }
    }

    /**
     * The first call creates the annotation behind the curves on the first sub-plot whose SI unit
     * is Celsius; Optional.get throws NoSuchElementException if there is none. Later calls only
     * move its start and end.
     */
    public PredictionAnnotation setPredictionAnnotation(long start, long end) {
        if (_predictionAnnotation == null) {
            _predictionAnnotation = new PredictionAnnotation(start, end, _predictionColor);
            XYPlot plot = _subPlots
                    .entrySet()
                    .stream()
                    .filter(e -> Unit.CELSIUS.equals(e.getKey().getSiUnit()))
                    .flatMap(e -> Stream.of(e.getValue()))
                    .findFirst()
                    .get();
            plot.getRenderer().addAnnotation(_predictionAnnotation, Layer.BACKGROUND);
        } else {
            _predictionAnnotation.setX1(start);
            _predictionAnnotation.setX2(end);
        }

        return _predictionAnnotation;
    }

    public void removePredictionAnnotation() {
        // Deferred to the JavaFX application thread; the field is cleared there too, after
        // removal.
        Platform.runLater(() -> {
            if (_predictionAnnotation != null) {
                removeAreaAnnotation(_predictionAnnotation);
            }
            _predictionAnnotation = null;
        });
    }

    /**
     * Runs later on the JavaFX application thread. The first call creates the annotation on the
     * Celsius-based sub-plot, and later calls only update the three percentile times.
     */
    public void setFirstCrackPredictionAnnotation(long percentile10, long percentile50,
            long percentile90) {
        Platform.runLater(() -> {
            if (_firstCrackPredictionAnnotation == null) {
                _firstCrackPredictionAnnotation = new FirstCrackAnnotation(percentile10, percentile50,
                        percentile90);
                XYPlot plot = _subPlots
                        .entrySet()
                        .stream()
                        .filter(e -> Unit.CELSIUS.equals(e.getKey().getSiUnit()))
                        .flatMap(e -> Stream.of(e.getValue()))
                        .findFirst()
                        .get();
                plot.getRenderer().addAnnotation(_firstCrackPredictionAnnotation, Layer.BACKGROUND);
            } else {
                _firstCrackPredictionAnnotation.setPercentile10(percentile10);
                _firstCrackPredictionAnnotation.setPercentile50(percentile50);
                _firstCrackPredictionAnnotation.setPercentile90(percentile90);
            }
        });
    }

    public void removeFirstCrackPredictionAnnotation() {
        Platform.runLater(() -> {
            if (_firstCrackPredictionAnnotation != null) {
                removeAreaAnnotation(_firstCrackPredictionAnnotation);
            }
            _firstCrackPredictionAnnotation = null;
        });
    }

    /**
     * Adds one annotation per sub-plot with a font 2 points smaller; only the Celsius-based one
     * gets a tooltip. While annotations exist, further calls are ignored and do not update start
     * or end; call removeBetweenBatchAnnotation first to change them.
     */
    public void setBetweenBatchAnnotation(long start, long end) {
        if (_betweenBatchAnnotations.isEmpty()) {
            for (Entry<Unit, XYPlot> entry : _subPlots.entrySet()) {
                XYPlot plot = entry.getValue();
                BetweenBatchAnnotation annotation = new BetweenBatchAnnotation(start, end,
                        _font != null ? _font.deriveFont(_font.getSize() - 2.0f) : null);
                if (Unit.CELSIUS.equals(entry.getKey().getSiUnit())) {
                    annotation.setToolTipText(Messages.m_("Between batch time"));
                }
                plot.getRenderer().addAnnotation(annotation, Layer.BACKGROUND);
                _betweenBatchAnnotations.put(plot, annotation);
            }
        }
    }

    /**
     * Removes each annotation from the plot it was added to, then empties the map so a later
     * setBetweenBatchAnnotation creates new ones.
     */
    public void removeBetweenBatchAnnotation() {
        for (Entry<XYPlot, BetweenBatchAnnotation> entry : _betweenBatchAnnotations.entrySet()) {
            entry.getKey().getRenderer().removeAnnotation(entry.getValue());
        }
        _betweenBatchAnnotations.clear();
    }

    private ValueMarker createMarker(long duration, Color color) {
        ValueMarker marker = new ValueMarker(duration);
        marker.setStroke(new BasicStroke(1.0f));
        marker.setPaint(color);
        return marker;
    }

    /**
     * The label sits at the top right of the line with its text extending to the right, 5 units
     * below the top.
     */
    private ValueMarker createMarker(long duration, Color color, String label) {
        ValueMarker marker = createMarker(duration, color);
        marker.setLabelPaint(color);
        marker.setLabelBackgroundColor(COLOR_TRANSPARENT);
        marker.setLabel(label);

        if (_font != null) {
            marker.setLabelFont(_font);
        }

        marker.setLabelAnchor(RectangleAnchor.TOP_RIGHT);
        marker.setLabelTextAnchor(TextAnchor.TOP_LEFT);
        marker.setLabelOffset(new RectangleInsets(5.0, 0, 0, 5.0));

        return marker;
    }

    /**
     * Marker supports clone; a CloneNotSupportedException is rethrown unchecked.
     */
    @SuppressWarnings("unchecked")
    private <T extends Marker> T cloneMarker(T marker) {
        try {
            T clone = (T) marker.clone();
            return clone;
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    // The main plot shows the marker itself; the other plots get unlabeled copies.
    private <T extends Marker> T replaceMarker(T oldMarker, T newMarker) {
        // The old label offset is carried over, so a replaced marker keeps its label position. The
        // old marker is removed directly from temperature plots, and through the _autoMarkers
        // lookup from the others. Callers must not pass null for both markers.
        if (oldMarker != null) {
            if (newMarker != null) {
                newMarker.setLabelOffset(oldMarker.getLabelOffset());
            }
            for (Entry<Unit, XYPlot> e : _subPlots.entrySet()) {
                XYPlot plot = e.getValue();
                if (Unit.CELSIUS.isCompatible(e.getKey())) {
                    plot.removeDomainMarker(oldMarker);
                } else {
                    plot.removeDomainMarker(_autoMarkers.remove(new ImmutablePair<>(oldMarker, plot)));
                }
            }
        } else {
            // First marker: default offset of 5 units below the top.
            newMarker.setLabelOffset(new RectangleInsets(5.0, 0, 0, 5.0));
        }

        if (newMarker != null) {
            for (Entry<Unit, XYPlot> e : _subPlots.entrySet()) {
                XYPlot plot = e.getValue();
                if (Unit.CELSIUS.isCompatible(e.getKey())) {
                    plot.addDomainMarker(newMarker);
                } else {
                    // Copies are stripped of their label so the text appears only once. Each copy
                    // is stored under (newMarker, plot), so the next replacement can remove it.
                    Marker marker = cloneMarker(newMarker);
                    marker.setLabel(null);
                    plot.addDomainMarker(marker);
                    _autoMarkers.put(new ImmutablePair<>(newMarker, plot), marker);
                }
            }
        }

        return newMarker;
    }

    /**
     * Shows a dashed orange "Detecting start ..." line at time zero in place of the current start
     * marker.
     */
    public synchronized void setDetectingMarker() {
        ValueMarker marker = createMarker(0L, Color.ORANGE, Messages.m_("Detecting start ..."));
        marker.setStroke(STROKE_DASHED);
        marker.setPaint(COLOR_ORANGE);
        marker.setLabelPaint(COLOR_ORANGE);
        _startMarker = replaceMarker(_startMarker, marker);
    }

    /**
     * The start label takes its " @ value" from the "beanTemperature" curve, not from the primary
     * curve name.
     */
    public synchronized void setStartMarker(long value) {
        String text = Messages.m_("Start");
        String suffix = getSuffix("beanTemperature", value);
        if (suffix != null) {
            text += suffix;
        }
        _startMarker = replaceMarker(_startMarker, createMarker(value, _markerColor, text));
    }

    /**
     * A null value removes the current end marker, if any; otherwise the end marker is replaced by
     * a new one at value.
     */
    public synchronized void setEndMarker(Long value) {
        if (value != null) {
            String text = Messages.m_("End");
            String suffix = getSuffix(_primaryCurveName, value);
            if (suffix != null) {
                text += suffix;
            }
            _endMarker = replaceMarker(_endMarker, createMarker(value, _markerColor, text));
        } else if (_endMarker != null) {
            _endMarker = replaceMarker(_endMarker, null);
        }
    }

    /**
     * Adds a fresh line on every sub-plot. Temperature-compatible plots get the labelled line
     * "[duration] label @ value", and the others a plain line. These markers are not recorded in
     * any field. Returns the labelled marker of the last temperature plot visited, or null if
     * there is none.
     */
    private synchronized ValueMarker addTimeMarkerInternal(long value, String label) {
        String text = String.format("[%s] %s", _durationFormat.format(value), label);
        String suffix = getSuffix(_primaryCurveName, value);
        if (suffix != null) {
            text += suffix;
        }

        ValueMarker textMarker = null;
        for (Entry<Unit, XYPlot> e : _subPlots.entrySet()) {
            XYPlot plot = e.getValue();
            if (Unit.CELSIUS.isCompatible(e.getKey())) {
                textMarker = createMarker(value, _markerColor, text);
                plot.addDomainMarker(textMarker);
            } else {
                plot.addDomainMarker(createMarker(value, _markerColor));
            }
        }

        return textMarker;
    }

    public synchronized void addTimeMarker(long value, String label) {
        addTimeMarkerInternal(value, label);
    }

    /**
     * The marker is repositioned after it has been added, so at least one temperature-compatible
     * sub-plot must exist or the returned marker is null. The label is centred vertically beside
     * the line.
     */
    public void addTimeMarkerAtCenter(long value, String label) {
        ValueMarker marker = addTimeMarkerInternal(value, label);
        marker.setLabelOffset(new RectangleInsets(5.0, -5.0, 0, 5.0));
        marker.setLabelAnchor(RectangleAnchor.CENTER);
        marker.setLabelTextAnchor(TextAnchor.CENTER_LEFT);
    }

    /**
     * Places the label at the bottom of the line, with the text ending at the line.
     */
    public void addTimeMarkerAtBottom(long value, String label) {
        ValueMarker marker = addTimeMarkerInternal(value, label);
        marker.setLabelOffset(new RectangleInsets(5.0, 5.0, 0, 5.0));
        marker.setLabelAnchor(RectangleAnchor.BOTTOM_LEFT);
        marker.setLabelTextAnchor(TextAnchor.BOTTOM_RIGHT);
    }

    /**
     * Sets the offset the next comment label will use; the initial value in the field is 20.
     */
    public void resetMarkerOffset() {
        _markerOffset = 15.0;
    }

    /**
     * Detaches from all models and removes every sub-plot from the combined plot after nulling its
     * datasets. The internal maps are left as they are.
     */
    public synchronized void dispose() {
        for (CurveModel curveModel : _curveModels.values()) {
            curveModel.removeListener(this);
        }

        for (XYPlot plot : _subPlots.values()) {
            for (int i = 0; i < plot.getDatasetCount(); i++) {
                plot.setDataset(i, null);
            }
            ((CombinedDomainXYPlot) _chart.getPlot()).remove(plot);
        }
    }

    /**
     * For a "…Prediction" curve with values, stretches the prediction annotation from its first to
     * its last time key.
     */
    private void updatePredictionAnnotation(CurveModel source) {
        if (source.getName().matches(".+[pP]rediction") && !source.getValues().isEmpty()) {
            setPredictionAnnotation(source.getValues().firstKey(), source.getValues().lastKey());
        }
    }

    @Override
    public void notifyCurveChanged(CurveModel source, long time) {
        XYSeries series = _series.get(source);
        if (series == null) {
            return;
        }

        Double value = source.getValue(time);
        if (value != null) {
            series.addOrUpdate(time, (double) value);
            // The axis was created as POSITIVE. The first negative value on a non-temperature
            // curve switches it to FULL so the value is visible; it is never switched back.
            if (value < 0.0 && !source.getUnit().isCompatible(Unit.CELSIUS)
                    && _subPlots.containsKey(source.getUnit())) {
                XYPlot plot = _subPlots.get(source.getUnit());
                ((NumberAxis) plot.getRangeAxis()).setRangeType(RangeType.FULL);
            }
        } else if (series.indexOf(time) >= 0) {
            series.remove(time);
        } else {
            _log.trace(String.format("Cannot remove from %s at %s: %s", source.getName(), time,
                    series.getItems()));
        }

        updatePredictionAnnotation(source);
    }

    @Override
    public void notifyCurveChanged(CurveModel source) {
        XYSeries series = _series.get(source);
        if (series == null) {
            return;
        }

        series.clear();
        for (Entry<Long, Double> entry : source.getValues().entrySet()) {
            if (entry.getValue() != null) {
                series.addOrUpdate(entry.getKey(), entry.getValue());
            }
        }

        updatePredictionAnnotation(source);
    }

    /**
     * Returns null for a model that was never put or has been removed.
     */
    protected XYSeries getSeries(CurveModel source) {
        if (_series == null) {
            return null;
        } else {
            return _series.get(source);
        }
    }

    // Widens the value range outward to whole numbers.
    private final class XYSeriesFullRangeCollection extends XYSeriesCollection implements XYRangeInfo {
        private static final long serialVersionUID = -372187342594733629L;

        private XYSeriesFullRangeCollection(XYSeries series) {
            super(series);
        }

        /**
         * Ignores the visible series and x range and uses all data. For example, values 3.2 to 7.8
         * give 3 to 8, and 3.0 to 7.0 also give 3 to 8, because the upper bound always adds 1
         * before flooring. Returns null when there is no data, since the bounds are then NaN.
         */
        @Override
        public Range getRangeBounds(List visibleSeriesKeys, Range xRange, boolean includeInterval) {
            double lowerBound = getRangeLowerBound(true);
            double upperBound = getRangeUpperBound(true);

            if (!Double.isNaN(lowerBound) && !Double.isNaN(upperBound)) {
                return new Range(Math.floor(lowerBound), Math.floor(upperBound + 1.0));
            } else {
                return null;
            }
        }
    }
}
