package com.pelviria.roastingintelligence.ui.whatsnew;

import com.pelviria.roastingintelligence.ui.JavaFxController;
import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.components.skin.NoTitlePopOverSkin;
import com.pelviria.roastingintelligence.ui.util.VeilSupport;

import io.github.classgraph.ClassGraph;
import io.github.classgraph.ClassInfo;
import io.github.classgraph.ScanResult;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.TreeMap;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Skin;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.stage.Window;

import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.controlsfx.control.PopOver;
import org.controlsfx.control.action.ActionUtils;
import org.pelviria.roastingintelligence.util.Messages;

/**
 * A dialog built upon a {@link PopOver} intended to notify users of new features.
 * <p>
 * Allows chaining {@link WhatsNewPage} and provides controls for the users to browse them via two navigation direction: next and previous.
 *
 * @see WhatsNewPage
 */
public final class WhatsNewDialog extends PopOver {

  /**
   * Stylesheet supporting CSS classes to be used for custom components used by this dialog.
   */
  public static final String WHATSNEW_STYLE_SHEET = WhatsNewDialog.class
      .getResource(SystemUtils.IS_OS_MAC_OSX ? "whatsnewdialog-mac.css" : "whatsnewdialog.css")
      .toExternalForm();

  private static final Log LOGGER = LogFactory.getLog(WhatsNewDialog.class);
  private final WhatsNewPane contentPane = new WhatsNewPane();
  private final boolean centered;
  private final IntSupplier lastSeenPageIdentifierGetter;
  private final IntConsumer lastSeenPageIdentifierSetter;
  /**
   * TreeMap keyed by identifier keeps pages in ascending identifier order, which the index
   * arithmetic in showAt relies on. A page added with an identifier already present replaces the
   * earlier one.
   */
  private final Map<Integer, WhatsNewPage> pages = new TreeMap<>();
  private final VeilSupport veilSupport = new VeilSupport(false);

  /**
   * Snapshot of the pages taken in showAt. showPage indexes into it, so pages added afterwards
   * only appear after the next showAt.
   */
  private List<WhatsNewPage> pagesList = List.of();
  /**
   * Whether the checkbox was checked when the dialog opened. The close handler uses it to tell
   * "unchecked by the user" from "never checked".
   */
  private boolean wasGotItCheckboxChecked = false;

  /**
   * Instantiate a {@link Builder} without page identifier handling.
   * <p>
   * <b>NOTE:</b> in this configuration with {@link Builder} the user will see all pages and won't allow to save the last seen page.
   *
   * @return new builder.
   */
  public static Builder builder() {
    // With both callbacks null, every page is shown from the first, the checkbox is disabled and
    // nothing is stored.
    return new Builder(null, null);
  }

  /**
   * Instantiate a {@link Builder} providing the getter/setter for the last page identifier.
   * <p>
   * <b>NOTE:</b> Choose the 'last seen page identifier' wisely. This field is supposed to discourage users from seeing the same tips again and again; for that
   * reason each new item must use a natural number greater than the last item: the dialog will figure out automatically what to be shown.
   *
   * @param lastSeenPageGetter Getter (supplier) for the last seen page identifier.
   * @param lastSeenPageSetter Setter (consumer) for the last seen page identifier.
   * @return new builder.
   */
  public static Builder builder(IntSupplier lastSeenPageGetter, IntConsumer lastSeenPageSetter) {
    return new Builder(lastSeenPageGetter, lastSeenPageSetter);
  }

  private WhatsNewDialog(Builder builder) {
    this.centered = builder.centered;
    this.lastSeenPageIdentifierGetter = builder.lastSeenPageIdentifierGetter;
    this.lastSeenPageIdentifierSetter = builder.lastSeenPageIdentifierSetter;
    setCloseButtonEnabled(false);
    setCornerRadius(builder.cornerRadius);
    setDetachable(true);
    setHeaderAlwaysVisible(true);
    this.getRoot().getStylesheets().add(JavaFxController.STYLE_SHEET);
    this.getRoot().getStylesheets().add(WHATSNEW_STYLE_SHEET);

    // Pages from the builder's package are added here, before any later addPage or lookupPages
    // call on the built dialog.
    init(builder.title, builder.pagesPackage);
  }

  /**
   * Adds a {@link WhatsNewPage} to the set that will be shown in this dialog.
   *
   * @param page The page to be added.
   * @return same instance for chained invocations.
   */
  public WhatsNewDialog addPage(WhatsNewPage page) {
    if (page != null) {
      this.pages.put(page.identifier(), page);
    }
    return this;
  }

  /**
   * Centers this {@link PopOver} at the center of its owner node, once the dialog is in the layout (after showing, for example).
   * <p>
   * <b>NOTE:</b> The call must be done after the {@link PopOver} is given an owner via {@link #show(Node)} in order to have access to its bounds in order
   * to perform the centering.
   */
  public void centerAtOwner() {
    // getOwnerNode() and getSkin() are only set once the PopOver has been shown. Calling this
    // earlier throws NullPointerException.
    Node owner = getOwnerNode();
    Window window = owner.getScene().getWindow();
    // Example: a window at x 100 with width 800 gives centerX 500. A popover 300 wide then gets
    // anchorX 350.
    double centerX = window.getX() + (window.getWidth() / 2.0);
    double centerY = window.getY() + (window.getHeight() / 2.0);

    setAnchorX(centerX - (getSkin().getNode().getBoundsInParent().getWidth() / 2.0));
    setAnchorY(centerY - (getSkin().getNode().getBoundsInParent().getHeight() / 2.0));
  }

  /**
   * Gets the identifier of the last {@link WhatsNewPage} chained to this {@link WhatsNewDialog}.
   *
   * @return the highest page identifier, or {@code -1} if there are no pages.
   */
  public int lastPageIdentifier() {
    // Scans all pages each call; an empty dialog yields -1, the same value the close handler
    // stores to reset.
    return this.pages.values().stream().mapToInt(p -> p.identifier()).max().orElse(-1);
  }

  /**
   * Looks up into the service registry all {@link WhatsNewPage} implementors, instantiates them and adds the enabled ones to this {@link WhatsNewDialog}.
   *
   * @return same instance for chained invocations.
   */
  public WhatsNewDialog lookupPages() {
    // Disabled providers are still instantiated and then dropped. A provider that fails to
    // instantiate surfaces as ServiceConfigurationError, which is not caught here.
    ServiceLoader.load(WhatsNewPage.class)
        .stream()
        .map(ServiceLoader.Provider::get)
        .filter(p -> !p.disabled())
        .forEach(this::addPage);
    return this;
  }

  /**
   * Scans the given package for all non-abstract {@link WhatsNewPage} implementors, instantiates them and adds the enabled ones to this
   * {@link WhatsNewDialog}.
   *
   * @param packageName The package to be scanned.
   * @return same instance for chained invocations.
   */
  public WhatsNewDialog lookupPages(String packageName) {
    // try-with-resources closes the ScanResult once the classes are loaded.
    try (ScanResult scanResult = new ClassGraph()
        .enableClassInfo()
        .acceptPackages(packageName)
        .scan()) {
      for (ClassInfo classInfo : scanResult.getClassesImplementing(WhatsNewPage.class)) {
        if (!classInfo.isAbstract()) {
          try {
            // Needs a no-arg constructor reachable by reflection; otherwise the reflective
            // exceptions are logged and the class is skipped. An IllegalStateException from
            // identifier() inside addPage is not caught and ends the scan.
            final WhatsNewPage page = (WhatsNewPage) classInfo.loadClass().getDeclaredConstructor().newInstance();
            if (!page.disabled()) {
              addPage(page);
            }
          } catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException ex) {
            LOGGER.warn("Unable to add page of type: " + classInfo.getSimpleName(), ex);
          }
        }
      }
    }
    return this;
  }

  /**
   * Shows the dialog onto the root of the given {@link Scene}. See {@link #showAt(Node)}.
   */
  public WhatsNewDialog showAt(Scene scene) {
    return showAt(scene.getRoot());
  }

  /**
   * Shows this {@link WhatsNewDialog} onto the given {@link Node}, veiling the scene of the owner while the dialog is shown.
   * <p>
   * <b>NOTE:</b> pay attention if your {@link WhatsNewPage} contains some action opening something else over: since the main window is veiled, the user may
   * continue working in the opened {@link Scene}, ignoring the about dialog.
   */
  public WhatsNewDialog showAt(Node owner) {
    // The veil handler is installed before showing, so the owner's scene is veiled for as long as
    // the dialog is up.
    this.veilSupport.installHandler(this);
    this.veilSupport.setVeiledScene(owner, false);

    // Values come out in ascending identifier order because pages is a TreeMap.
    this.pagesList = this.pages.values().stream().collect(Collectors.toList());
    if (!this.pagesList.isEmpty()) {
      final boolean setterExists = this.lastSeenPageIdentifierSetter != null;
      final boolean getterExists = this.lastSeenPageIdentifierGetter != null;

      // Without a getter, -1 makes the dialog start at the first page.
      final int lastSeenPageId = getterExists ? this.lastSeenPageIdentifierGetter.getAsInt() : -1;

      // If the last seen page identifier is a negative integer, or all pages were already seen, the dialog starts from the
      // first page. Otherwise the user is ensured to see the first not yet acknowledged page.
      final int firstPageIndex = lastSeenPageId >= 0 && lastSeenPageId < lastPageIdentifier()
          ? IntStream
                .range(0, pagesList.size())
                .filter(i -> this.pagesList.get(i).identifier() <= lastSeenPageId)
                .max()
                .orElse(-1) + 1
          : 0;

      // If checkbox was left checked leave it checked too.
      this.wasGotItCheckboxChecked = setterExists && getterExists && lastSeenPageId == lastPageIdentifier();
      // showPage may store the shown page's identifier through the setter. That happens before the
      // popover is displayed.
      showPage(firstPageIndex);
    }
    setDetached(true);
    performShow(owner);
    return this;
  }

  @Override
  protected Skin<?> createDefaultSkin() {
    return new NoTitlePopOverSkin(this);
  }

  private void init(String title, String pagesPackage) {
    this.contentPane.getTitleLabel().setText(title);
    // Checked stores the highest identifier. Unchecked after opening checked stores -1. Otherwise
    // the value written by showPage is kept.
    this.contentPane.getCloseButton().setOnAction(e -> {
      hide();
      final boolean canBeSaved = this.lastSeenPageIdentifierSetter != null;
      final boolean checked = this.contentPane.getGotitCheckbox().isSelected();

      // When the checkbox is selected all pages are marked as seen. If it was checked on show and the user unchecked it,
      // the last seen page identifier is reset so that everything is shown again next time.
      if (canBeSaved) {
        if (checked) {
          this.lastSeenPageIdentifierSetter.accept(lastPageIdentifier());
        } else if (this.wasGotItCheckboxChecked) {
          this.lastSeenPageIdentifierSetter.accept(-1);
        }
      }
    });
    // Apply the default line spacing to the content.
    JavaFxUtil.setDefaultLineSpacing(this.contentPane);
    setContentNode(this.contentPane);
    if (pagesPackage != null) {
      lookupPages(pagesPackage);
    }
  }

  private void performShow(Node owner) {
    // localToScreen returns null while the owner is not yet in a showing window. The show is
    // retried on a later pulse until it is.
    if (owner.localToScreen(owner.getBoundsInLocal()) == null) {
      Platform.runLater(() -> performShow(owner));
    } else {
      show(owner, 0.0);
      // Centering must follow show(), because only then do the skin node and the owner window
      // exist.
      if (this.centered) {
        centerAtOwner();
      }
    }
  }

  /**
   * Shows the {@link WhatsNewPage} at the given index in the current pages list.
   */
  private void showPage(int pageIndex) {
    // pageIndex must lie within pagesList. The disabled previous and next buttons at the ends keep
    // navigation in range.
    final WhatsNewPage page = this.pagesList.get(pageIndex);
    final BorderPane imageContainer = this.contentPane.getImageContainer();
    // Ensuring that we're not accumulating images over 'next' requests.
    if (!imageContainer.getChildren().isEmpty()) {
      imageContainer.getChildren().clear();
    }

    final URL imageUrl = page.image();
    imageContainer.setVisible(imageUrl != null);
    if (imageUrl != null) {
      // Only the URL path is checked, case-insensitively, so a query string does not affect SVG
      // detection.
      if (imageUrl.getPath().toLowerCase().endsWith(".svg")) {
        imageContainer.setCenter(JavaFxUtil.loadSvg(imageUrl).scaleTo(500.0));
      } else {
        final Image image = new Image(imageUrl.toExternalForm());
        final ImageView view = new ImageView(image);
        // 500 matches the width the SVG branch scales to, so both image kinds render at the same
        // width.
        view.setFitWidth(500.0);
        view.setPreserveRatio(true);
        view.setSmooth(true);
        view.setCache(true);
        imageContainer.setCenter(view);
      }
    }

    this.contentPane.getBannerTitle().setText(page.title());
    this.contentPane.getBannerStatus().setVisible(page.needsAttention());
    this.contentPane.getContentFlow().getChildren().clear();
    // contentNodes() is called on every visit, so each visit gets its own nodes.
    this.contentPane.getContentFlow().getChildren().addAll(page.contentNodes());
    // Button container and its buttons are visible if there is an action or another page to browse.
    final boolean showButtons = this.pagesList.size() > 1 || page.action() != null;
    this.contentPane.getButtonsContainer().setVisible(showButtons);
    this.contentPane.getActionButton().setVisible(page.action() != null);
    this.contentPane.getNotificationContainer().setVisible(this.pagesList.size() > 1);

    // Reconfigure the action button if there is an attached action object
    if (page.action() != null) {
      // Unconfiguring first removes the previous page's action bindings before binding this page's
      // action.
      ActionUtils.unconfigureButton(this.contentPane.getActionButton());
      ActionUtils.configureButton(page.action(), this.contentPane.getActionButton());
    }

    // Reconfigure the chain navigation buttons if there are more pages ready to be shown
    if (this.pagesList.size() > 1) {
      // The shown number is 1-based: index 2 of 5 pages reads "3 of 5". The #0 pattern avoids
      // grouping, so 1000 prints as "1000".
      this.contentPane.getNotificationLabel().setText(Messages.m_("Notification {0,number,#0} of {1,number,#0}", pageIndex + 1, this.pagesList.size()));
      this.contentPane.getPreviousButton().setDisable(pageIndex == 0);
      // The handlers capture this pageIndex and are replaced on every showPage call.
      this.contentPane.getPreviousButton().setOnAction(e -> showPage(pageIndex - 1));
      this.contentPane.getNextButton().setDisable(pageIndex >= this.pagesList.size() - 1);
      this.contentPane.getNextButton().setOnAction(e -> showPage(pageIndex + 1));
    }

    // The acknowledgement checkbox is checked only if we can record the fact that the user acknowledged this item.
    final boolean canBeSaved = this.lastSeenPageIdentifierSetter != null && this.lastSeenPageIdentifierGetter != null;
    // Reads the stored value before this page is recorded below, so first reaching the last page
    // still shows the checkbox unchecked.
    final boolean checked = canBeSaved && this.lastSeenPageIdentifierGetter.getAsInt() == lastPageIdentifier();
    this.contentPane.getGotitCheckbox().setSelected(checked);
    this.contentPane.getGotitCheckbox().setDisable(!canBeSaved);
    // Option is disabled, nothing to be saved! Otherwise the shown page is recorded as seen if it is newer than the
    // last seen one.
    if (canBeSaved && page.identifier() > this.lastSeenPageIdentifierGetter.getAsInt()) {
      this.lastSeenPageIdentifierSetter.accept(page.identifier());
    }
    // Again, ensure that the default line spacing is applied to this dialog.
    JavaFxUtil.setDefaultLineSpacing(this.contentPane);
  }

  /**
   * Class to build {@link WhatsNewDialog} by setting some key attributes.
   */
  public static class Builder {

    private final IntSupplier lastSeenPageIdentifierGetter;
    private final IntConsumer lastSeenPageIdentifierSetter;
    private double cornerRadius = 11;
    private boolean centered = true;
    private String pagesPackage = null;
    private String title = Messages.m_("What's new?");

    /**
     * Instantiate a {@link Builder} (see other public variants).
     * <p>
     * <b>NOTE:</b> Choose the 'last seen page identifier' wisely. This field is supposed to discourage users from seeing the same tips again and again; for
     * that reason each new item must use a natural number greater than the last item: the dialog will figure out automatically what to be shown.
     *
     * @param lastSeenPageIdentifierGetter May be {@code null} if last seen page must not be saved.
     * @param lastSeenPageIdentifierSetter May be {@code null} if last seen page must not be saved.
     */
    public Builder(IntSupplier lastSeenPageIdentifierGetter, IntConsumer lastSeenPageIdentifierSetter) {
      this.lastSeenPageIdentifierGetter = lastSeenPageIdentifierGetter;
      this.lastSeenPageIdentifierSetter = lastSeenPageIdentifierSetter;
    }

    /**
     * Builds the {@link WhatsNewDialog} with attributes set in this builder.
     *
     * @return a non-{@code null} {@link WhatsNewDialog}
     */
    public WhatsNewDialog build() {
      return new WhatsNewDialog(this);
    }

    /**
     * Flag specifying if the dialog must be centered on its owner. Default is {@code true}.
     */
    public Builder centered(boolean centered) {
      this.centered = centered;
      return this;
    }

    /**
     * Corner radius to be used on this dialog. Default is {@code 11}.
     */
    public Builder cornerRadius(double cornerRadius) {
      this.cornerRadius = cornerRadius;
      return this;
    }

    /**
     * Sets the package of the pages for the dialog.
     */
    public Builder withPages(String pagesPackage) {
      this.pagesPackage = pagesPackage;
      return this;
    }

    /**
     * Title to be used to write down the title of this dialog. Default is {@code What's new?}.
     */
    public Builder withTitle(String title) {
      this.title = title;
      return this;
    }
  }

}
