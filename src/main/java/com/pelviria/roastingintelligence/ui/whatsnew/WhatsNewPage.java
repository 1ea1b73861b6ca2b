package com.pelviria.roastingintelligence.ui.whatsnew;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;

import java.net.URL;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javafx.scene.Node;

import org.controlsfx.control.action.Action;

/**
 * A chainable page items for the {@link WhatsNewDialog} class.
 * <p>
 * By default a {@link WhatsNewPage} can be identified with an ID, a title and one or more content strings that are parsed as HTML into text nodes.
 * <p>
 * You can customize your page content by adding a custom action via {@link #action()}, an image via {@link #image()} or a custom content presentation via
 * {@link #contentNodes()}.
 */
public interface WhatsNewPage {

  /**
   * The related pattern that will be used to extract the page identifier from the class name.
   */
  public static final Pattern PAGE_INDEX_PATTERN = Pattern.compile("N(\\d{2,})_\\w+");

  /**
   * Builds a {@link WhatsNewPage} using an anonymous subclass instance with all default settings.
   *
   * @param index   The {@link WhatsNewPage} page identifier
   * @param title   The {@link WhatsNewPage} title, must not be {@code null}.
   * @param content The lines that compose this {@link WhatsNewPage}.
   */
  public static WhatsNewPage build(int index, String title, String... content) {
    // Only title is checked. content may be null, in which case contentNodes() yields no nodes.
    Objects.requireNonNull(title, "Null 'title' parameter");
    return new WhatsNewPage() {
      @Override
      public String[] content() {
        // Returns the varargs array as passed.
        return content;
      }

      @Override
      public int identifier() {
        return index;
      }

      @Override
      public String title() {
        return title;
      }
    };
  }

  /**
   * Builds a {@link WhatsNewPage} using an anonymous subclass instance.
   *
   * @param index          The {@link WhatsNewPage} page identifier
   * @param title          The {@link WhatsNewPage} title, must not be {@code null}.
   * @param image          An optional image to be attached to this page.
   * @param action         An optional action to be offered on this page.
   * @param needsAttention Whether this item needs the user's attention.
   * @param content        The lines that compose this {@link WhatsNewPage}.
   */
  public static WhatsNewPage build(int index, String title, URL image, Action action, boolean needsAttention, String... content) {
    // image and action may be null, meaning no image and no action button.
    Objects.requireNonNull(title, "Null 'title' parameter");
    return new WhatsNewPage() {

      @Override
      public Action action() {
        return action;
      }

      @Override
      public String[] content() {
        return content;
      }

      @Override
      public URL image() {
        return image;
      }

      @Override
      public int identifier() {
        return index;
      }

      @Override
      public boolean needsAttention() {
        return needsAttention;
      }

      @Override
      public String title() {
        return title;
      }
    };
  }

  /**
   * Flag specifying if this page should be skipped. Default is {@code false} (page is used).
   */
  public default boolean disabled() {
    return false;
  }

  /**
   * The related image (if any) to be set on the {@link WhatsNewDialog}. Default is {@code null} (no image on this page).
   */
  public default URL image() {
    return null;
  }

  /**
   * The identifier of this page.
   * <p>
   * By default it is parsed from the class name, which must follow the convention {@code Nxx_Name} with {@code xx} being an integer of at least two digits.
   *
   * @throws IllegalStateException if the class name doesn't follow the convention.
   */
  public default int identifier() {
    // Anonymous pages from build() override this, so only named classes reach the name parsing.
    // matches() requires the whole simple name to fit the pattern.
    Matcher matcher = PAGE_INDEX_PATTERN.matcher(getClass().getSimpleName());
    if (matcher.matches()) {
      // Example: "N07_Export" gives 7, while "N7_Export" fails the two-digit minimum. A digit run
      // beyond int range makes parseInt throw NumberFormatException.
      return Integer.parseInt(matcher.group(1));
    }
    throw new IllegalStateException("Page index not parsable from " + getClass().getSimpleName());
  }

  /**
   * Whether this item needs the user's attention. Default is {@code false}.
   */
  public default boolean needsAttention() {
    return false;
  }

  /**
   * Lines of content for this {@link WhatsNewPage}, each one parsed as HTML to form the page body.
   */
  public String[] content();

  /**
   * The good-looking title to be shown in the popup.
   */
  public String title();

  /**
   * The action object, that if non-{@code null} is offered via the action button of this page.
   */
  public default Action action() {
    return null;
  }

  /**
   * Converts the provided content in a node array to be used to show the content of this page. By default each line of {@link #content()} is parsed as HTML
   * into text nodes.
   */
  public default Node[] contentNodes() {
    final String[] content = content();
    // null and empty content both give an empty array rather than failing.
    if (content == null || content.length == 0) {
      return new Node[] {};
    }
    // Each line is parsed separately and the resulting nodes are concatenated in line order.
    return Stream
        .of(content)
        .flatMap(t -> JavaFxUtil.parseHtmlToTextNodes(t).stream())
        .toArray(Node[]::new);
  }
}
