package com.pelviria.roastingintelligence.ui;
import com.pelviria.roastingintelligence.Preferences;
import com.pelviria.roastingintelligence.ui.components.ButtonBarWindow;
import com.pelviria.roastingintelligence.ui.components.CommentPopupContent;
import com.pelviria.roastingintelligence.ui.components.KeyCodeCombinationLabel;
import com.pelviria.roastingintelligence.ui.components.QrCodeRenderer;
import com.pelviria.roastingintelligence.ui.components.RoastInfoPanel;
import com.pelviria.roastingintelligence.ui.components.RoastLabel;
import com.pelviria.roastingintelligence.ui.layout.PrintWindowController;
import com.pelviria.roastingintelligence.ui.util.KeyboardShortcut;
import com.pelviria.roastingintelligence.ui.util.PlatformScheduler;
import com.pelviria.roastingintelligence.ui.util.Tours;
import com.pelviria.roastingintelligence.ui.whatsnew.WhatsNewDialog;
import com.pelviria.util.model.Unit;
import com.sun.javafx.print.PrintHelper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.geometry.Rectangle2D;
import javafx.print.PageLayout;
import javafx.print.PageOrientation;
import javafx.print.PageRange;
import javafx.print.Paper;
import javafx.print.PrintResolution;
import javafx.print.Printer;
import javafx.print.PrinterJob;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.transform.Rotate;
import javafx.stage.Modality;
import javafx.stage.Stage;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.ApplicationController;
import org.pelviria.roastingintelligence.PreferencesStore;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.RoastingManager;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.model.AutoStartListener;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.util.MathUtil;
import org.pelviria.roastingintelligence.util.Messages;

public class JavaFxController implements ApplicationController, MeasurementListener, CsarDataListener, RoastingListener, RoastingAnalyzerListener, SettingsListener, AutoStartListener {

    public static final String STYLE_SHEET = SystemUtils.IS_OS_MAC_OSX ? "/main-mac.css" : "/main.css";

    private final Log log = LogFactory.getLog(JavaFxController.class);

    private final RoastingIntelligenceApp application;
    private final PreferencesStore preferences;
    private final AppModel appModel;
    private final RoastingManager roastingManager;

    private volatile RoastingModel roastingModel;

    private Stage printWindow;
    private ButtonBarWindow roastInfoWindow;

    private AnchorPane mainPanel;

    private final RoastInfoPanel roastInfoPanel = new RoastInfoPanel();

    private PrintWindowController printWindowController;
    private ButtonBarWindow keyboardShortcutsWindow;

    private Optional<RoastingComment> commentForMeasure(String measure) {
        Channel channel = roastingModel.getChannel(measure);
        if (channel != null) {
            CurveModel curveModel = roastingModel.getCurveModel(channel);
            if (curveModel != null) {
                long time = roastingModel.getDuration();
                return Optional.of(new RoastingComment(time, measure, CommentPopupContent.NUMBER_FORMAT.format(curveModel.getValue(time))));
            }
        }
        return Optional.empty();
    }

    private void setupKeyboardShortcuts(Scene scene) {
        scene.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            _lambda$setupKeyboardShortcuts$32(event);
        });
    }

    private void showRoastInfo(Roast roast) {
        roastInfoPanel.init(appModel.getData(), roast);
        roastInfoWindow.setTitle(roast.getLot().getIdTag());
        roastInfoWindow.toFront();
        if (!roastInfoWindow.isShowing()) {
            Runnable sizeSetter = () -> {
                roastInfoWindow.setMinWidth(600);
                roastInfoWindow.setMinHeight(300);
                roastInfoWindow.setMaxWidth(800);
                roastInfoWindow.setMaxHeight(600);
            };
            // set the size before showing the window, except on Windows
            if (!SystemUtils.IS_OS_WINDOWS) {
                sizeSetter.run();
            }
            roastInfoWindow.show();
            if (SystemUtils.IS_OS_WINDOWS) {
                // on Windows, set the size only after the window is displayed
                Platform.runLater(sizeSetter);
            }
        }
    }

    public void showKeyboardShortcuts() {
        assert Platform.isFxApplicationThread();

        if (keyboardShortcutsWindow == null) {
            Map<String, Collection<KeyboardShortcut>> shortcuts = new LinkedHashMap<>();
            shortcuts.put(Messages.m_("General"), Arrays.asList(KeyboardShortcut.ESC, KeyboardShortcut.F1,
                    SystemUtils.IS_OS_MAC ? KeyboardShortcut.CTRL_F11 : KeyboardShortcut.F11,
                    KeyboardShortcut.CTRL_E, KeyboardShortcut.CTRL_P,
                    KeyboardShortcut.CTRL_S, KeyboardShortcut.CTRL_COMMA, KeyboardShortcut.SHIFT_CTRL_COMMA));
            shortcuts.put(Messages.m_("Roasting"), Arrays.asList(KeyboardShortcut.CTRL_ENTER, KeyboardShortcut.SHIFT_ENTER, KeyboardShortcut.SHIFT_CTRL_ENTER,
                    KeyboardShortcut.CTRL_ESC, KeyboardShortcut.SHIFT_CTRL_A));
            shortcuts.put(Messages.m_("Slider controls"), Arrays.asList(KeyboardShortcut.ADD, KeyboardShortcut.SUBTRACT, KeyboardShortcut.ARROW_UP,
                    KeyboardShortcut.ARROW_DOWN, KeyboardShortcut.CTRL_ARROW_LEFT, KeyboardShortcut.CTRL_ARROW_RIGHT, KeyboardShortcut.CTRL_WHEEL_SLIDER));
            shortcuts.put(Messages.m_("Charts"), Arrays.asList(KeyboardShortcut.CTRL_R, KeyboardShortcut.CTRL_WHEEL_CHART));
            shortcuts.put(Messages.m_("Comments"), Arrays.asList(KeyboardShortcut.CTRL_1, KeyboardShortcut.CTRL_2, KeyboardShortcut.CTRL_3,
                    KeyboardShortcut.CTRL_4, KeyboardShortcut.CTRL_5));

            VBox shortcutList = new VBox();
            shortcutList.getStyleClass().add("keyboard-shortcut-list");
            for (Map.Entry<String, Collection<KeyboardShortcut>> e : shortcuts.entrySet()) {
                Node headingLabel = new Label(e.getKey());
                headingLabel.getStyleClass().add("keyboard-shortcut-heading");
                shortcutList.getChildren().add(headingLabel);
                for (KeyboardShortcut shortcut : e.getValue()) {
                    shortcutList.getChildren().add(new KeyCodeCombinationLabel(shortcut));
                }
            }

            ScrollPane shortcutsContainer = new ScrollPane(shortcutList);
            shortcutsContainer.getStyleClass().add("keyboard-shortcut-container");

            keyboardShortcutsWindow = new ButtonBarWindow().withButton(Messages.m_("Close"), true, true, event -> {
                _lambda$showKeyboardShortcuts$34((ActionEvent) event);
            });
            keyboardShortcutsWindow.initOwner(application.getStage());
            keyboardShortcutsWindow.setMinWidth(520);
            keyboardShortcutsWindow.setMaxHeight(800);
            keyboardShortcutsWindow.setTitle(Messages.m_("Keyboard shortcuts"));
            keyboardShortcutsWindow.getRoot().setCenter(shortcutsContainer);
        }

        if (WindowManager.get().register(keyboardShortcutsWindow, "KEYBOARD_SHORTCUTS_WINDOW_ID")) {
            JavaFxUtil.showSafeStage(keyboardShortcutsWindow, 520, 600, 0.0, 1.0, 32);
        }
    }

    public void showKeyboardShortcuts(ActionEvent e) {
        showKeyboardShortcuts();
    }

    public void showInterfaceTour(ActionEvent e) {
        Tours.onboardingTour(appModel.getPreferences()).show(mainPanel);
    }

    public void showWhatsNew(ActionEvent e) {
        WhatsNewDialog whatsNewDialog = WhatsNewDialog.builder(
                () -> preferences.getPreferences().getInt("whatsNewIdentifier", -1),
                i -> preferences.getPreferences().putInt("whatsNewIdentifier", i)
        ).withTitle("Roasting Intelligence 5.0: What’s new?").centered(true).build()
        .lookupPages("com.pelviria.roastingintelligence.ui.whatsnew.pages");
        if (WindowManager.get().register(whatsNewDialog, "WHATS_NEW_WINDOW_ID")) {
            whatsNewDialog.showAt(application.getStage().getScene());
        }
    }

    private void previewRoast(Map<String, RoastLabel.RoastLabelData> data, Integer baseFontSize, boolean printTitleVisible) {

        boolean portraitMode = PageOrientation.PORTRAIT.equals(printWindowController.getOrientation());
        double pageWidth = portraitMode ? printWindowController.getWidth().doubleValue() : printWindowController.getHeight().doubleValue();
        double pageHeight = portraitMode ? printWindowController.getHeight().doubleValue() : printWindowController.getWidth().doubleValue();

        QrCodeRenderer qrCodeRenderer = new QrCodeRenderer(100, 100, 0.20 + (baseFontSize - 6) * 0.01);
        final RoastLabel roastLabel = new RoastLabel(data, qrCodeRenderer, printTitleVisible);
        roastLabel.setPrefWidth(pageWidth);
        roastLabel.setPrefHeight(pageHeight);

        if (PageOrientation.REVERSE_LANDSCAPE.equals(printWindowController.getOrientation())) {
            roastLabel.getTransforms().add(Rotate.rotate(180, pageWidth / 2, pageHeight / 2));
        }

        Group group = new Group(roastLabel);
        StackPane rootPane = new StackPane();
        rootPane.getChildren().add(group);

        Scene scene = new Scene(rootPane, pageWidth, pageHeight);
        double aspectRatio = pageWidth / pageHeight;
        //shrink to fit
        scene.widthProperty().addListener((observable, oldValue, newValue) -> {
            _lambda$previewRoast$37(scene, group, aspectRatio, pageHeight, pageWidth, observable, oldValue, newValue);
        });

        scene.heightProperty().addListener((observable, oldValue, newValue) -> {
            _lambda$previewRoast$38(scene, group, aspectRatio, pageWidth, pageHeight, observable, oldValue, newValue);
        });

        Stage window = new Stage();
        window.initOwner(application.getStage());
        window.initModality(Modality.APPLICATION_MODAL);
        window.setTitle(Messages.m_("Print preview"));
        window.setScene(scene);
        window.getScene().getStylesheets().add(STYLE_SHEET);
        window.getScene().getRoot().setStyle(String.format("-fx-font-size: %spt", baseFontSize * 0.29));
        window.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            _lambda$previewRoast$39(window, event);
        });
        window.sizeToScene();
        window.show();

        //limit the window to 70% of the screen so that it is never too big
        Rectangle2D screenBounds = JavaFxUtil.getScreenBounds(window);
        double possibleWidth = screenBounds.getWidth() * 0.7;
        double possibleHeight = screenBounds.getHeight() * 0.7;

        double windowBorderW = window.getWidth() - scene.getWidth(); // border width
        double windowBorderH = window.getHeight() - scene.getHeight(); // border height

        double ww = possibleWidth - windowBorderW;
        double wh = possibleHeight - windowBorderH;
        double gsx = 1;
        double gsy = 1;
        double gh = group.getBoundsInLocal().getHeight(); // group height
        // test if the scaled height fits
        double sy = ww / aspectRatio / pageHeight;
        if (gh * sy + windowBorderH <= possibleHeight) {
            gsx = ww / pageWidth;
            gsy = sy;
            wh = gh * sy;
        } else {
            // scaled height does not fit
            double gw = group.getBoundsInLocal().getWidth(); // group width
            double sx = wh * aspectRatio / pageWidth;
            // test if the scaled width fits
            if (gw * sx + windowBorderW <= possibleWidth) {
                gsx = sx;
                gsy = wh / pageHeight;
                ww = gw * sx;
            }
        }
        if ((gsx == 1) && (gsy == 1)) {
            // nothing fits, fall back to a fixed width
            window.setWidth(200 + windowBorderW);
            window.setHeight((200 / aspectRatio) + windowBorderH);
            //center after the size is set to re-calculate the window position
            window.centerOnScreen();
            PlatformScheduler.schedule(() -> {
                group.setScaleX(200 / pageWidth);
                group.setScaleY(200 / aspectRatio / pageHeight);
            }, 333, TimeUnit.MILLISECONDS);
        } else {
            window.setWidth(ww + windowBorderW);
            window.setHeight(wh + windowBorderH);
            window.centerOnScreen();
            //wait for final screen before scale
            double finalGsx = gsx;
            double finalGsy = gsy;
            PlatformScheduler.schedule(() -> {
                group.setScaleX(finalGsx);
                group.setScaleY(finalGsy);
            }, 333, TimeUnit.MILLISECONDS);
        }
    }

    private void printRegions(PrinterJob printerJob, Region... regions) {
        roastingManager.getExecutor().submit(() -> {
            for (Region region : regions) {
                if (printerJob.printPage(region)) {
                    PrintResolution resolution = printerJob.getJobSettings().getPrintResolution();
                    PageLayout pageLayout = printerJob.getJobSettings().getPageLayout();
                    log.info(String.format("Printing %s %s x %s to %s %s x %s w/ print res %s x %s",
                            region.getClass().getSimpleName(),
                            region.getWidth(), region.getHeight(),
                            pageLayout.getPaper(),
                            pageLayout.getPrintableWidth(), pageLayout.getPrintableHeight(),
                            resolution.getFeedResolution(), resolution.getCrossFeedResolution()));
                }
            }
            if (printerJob.endJob()) {
                log.info("Printing done");
            }
        });
    }

    private void printRoasts(AppModel model, Roast... roasts) {
        Platform.runLater(() -> {
            PrinterJob printerJob = PrinterJob.createPrinterJob();
            String jobName = Messages.m_("Roast") + " " + roasts[0].getLot().getIdTag();
            if (roasts.length > 1) {
                jobName = jobName + " + " + (roasts.length - 1);
            }
            printerJob.getJobSettings().setJobName(jobName);
            printerJob.getJobSettings().setPageRanges(new PageRange[]{new PageRange(1, roasts.length)});

            Paper paper = PrintHelper.createPaper("CustomLabel", printWindowController.getWidth().doubleValue(), printWindowController.getHeight().doubleValue(), JavaFxUtil.toPrintUnit(printWindowController.getUnit()));
            PageLayout pageLayout = printerJob.getPrinter().createPageLayout(paper, printWindowController.getOrientation(), 0, 0, 0, 0);
            printerJob.getJobSettings().setPageLayout(pageLayout);

            if (printerJob.showPrintDialog(application.getStage())) {
                Preferences prefs = model.getPreferences();
                List<RoastLabel> labels = new ArrayList<>();
                // the page layout might have changed …
                pageLayout = printerJob.getJobSettings().getPageLayout();
                for (PageRange range : printerJob.getJobSettings().getPageRanges()) {
                    for (int i = range.getStartPage() - 1; i < range.getEndPage(); i++) {

                        Roast roast = roasts[i];
                        RoastLabel roastLabel = new RoastLabel(RoastLabel.toData(model, roast, prefs.getPrintDateFormatter()), new QrCodeRenderer(prefs.getPrintFontSize() * 30, prefs.getPrintFontSize() * 30, 0.25), prefs.isPrintTitleVisible());
                        roastLabel.setPrefWidth(pageLayout.getPrintableWidth());
                        roastLabel.setPrefHeight(pageLayout.getPrintableHeight());

                        Scene scene = new Scene(new AnchorPane(roastLabel), pageLayout.getPrintableWidth(), pageLayout.getPrintableHeight());
                        scene.getStylesheets().add(STYLE_SHEET);
                        scene.getRoot().setStyle(String.format("-fx-font-size: %spt", prefs.getPrintFontSize()));

                        Stage stage = new Stage();
                        stage.setScene(scene);

                        stage.show();
                        stage.hide();

                        labels.add(roastLabel);
                    }
                }

                printRegions(printerJob, labels.toArray(new Region[labels.size()]));
            }
        });
    }

    private void printRoastsCustom(Roast... roasts) {
        printRoastsCustom(appModel, roasts);
    }

    private void printRoastsCustom(AppModel model, Roast... roasts) {
        assert Platform.isFxApplicationThread();

        printWindowController.init(Printer.getAllPrinters());

        PrinterJob defaultPrinterJob = null;
        String orientation = preferences.getPreferences().get("PrinterJob.orientation", PageOrientation.PORTRAIT.name());
        printWindowController.setOrientation(PageOrientation.valueOf(orientation));

        String printerName = preferences.getPreferences().get("PrinterJob.printer", null);

        // Find the printer which corresponds to the preference
        Printer defaultPrinter = Printer.getAllPrinters().stream().filter(p -> p.getName().equals(printerName)).findFirst().orElse(null);
        if (defaultPrinter == null) {
            defaultPrinter = Printer.getDefaultPrinter();
        }
        if (defaultPrinter != null) {
            defaultPrinterJob = PrinterJob.createPrinterJob(defaultPrinter);
            printWindowController.setSelectedPrinter(defaultPrinter);
        }

        if (defaultPrinterJob == null) {
            defaultPrinterJob = PrinterJob.createPrinterJob();
            if (defaultPrinterJob == null) {
                defaultPrinterJob = Printer.getAllPrinters().stream().findFirst().map(PrinterJob::createPrinterJob).orElse(null);
                if (defaultPrinterJob == null) {
                    JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), Messages.m_("Error"), Messages.m_("No printer found!"));
                    //  the UI has no printer available where to print
                    return;
                }
            }
        }

        double labelWidth = preferences.getPreferences().getDouble("PrintDialog.pageFormat.width", -1);
        double labelHeight = preferences.getPreferences().getDouble("PrintDialog.pageFormat.height", -1);

        if (labelWidth > 0 && labelHeight > 0) {
            printWindowController.setWidth(labelWidth);
            printWindowController.setHeight(labelHeight);
        } else if (defaultPrinter != null) {
            Paper paper = defaultPrinter.getDefaultPageLayout().getPaper();
            Measure w = new Measure(paper.getWidth() / 72.0, Unit.IN);
            Measure h = new Measure(paper.getHeight() / 72.0, Unit.IN);
            printWindowController.setWidth(MathUtil.roundHalfToEven(w.toUnit(printWindowController.getUnit()).getAmount(), 0));
            printWindowController.setHeight(MathUtil.roundHalfToEven(h.toUnit(printWindowController.getUnit()).getAmount(), 0));
        }


        printWindowController.setOnSwitchToSystemDialogue(event -> {
            _lambda$printRoastsCustom$45(model, roasts, (ActionEvent) event);
        });

        Preferences prefs = model.getPreferences();
        printWindowController.setOnPreview(event -> {
            _lambda$printRoastsCustom$46(model, roasts, prefs, (ActionEvent) event);
        });

        printWindowController.setOnPrint(event -> {
            _lambda$printRoastsCustom$47(roasts, model, prefs, (ActionEvent) event);
        });

        printWindow.showAndWait();
    }

    private void printBlendsCustom(Lot... blends) {
        printBlendsCustom(appModel, blends);
    }

    private void printBlendsCustom(AppModel model, Lot... blends) {
    }

    public void openBlendOnline(Lot blend) {
        String uri = appModel.getUri().resolve(String.format("/r/roast/%s", blend.getId())).toString();
        RoastingIntelligenceApp.showDocument(uri);
    }
}
