package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.util.ActionBuilder;
import com.pelviria.roastingintelligence.ui.util.Icon;
import com.pelviria.roastingintelligence.ui.util.VeilSupport;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.controlsfx.control.PopOver.ArrowLocation;
import org.pelviria.roastingintelligence.util.Messages;

/**
 * Builds a sequence of pop-over pages and shows them one at a time, in the order they were added,
 * with restart, previous and next buttons in each footer. A page gets its owner in one of three
 * ways: it is given directly, it is found in show(Parent) through PAGE_PROPERTY, or it falls back
 * to the root passed to show(Parent).
 */
public class PopOverTour {
	private static class NodeTourPage extends TourPage {
		private final Node content;

		NodeTourPage(String id, Node node, ArrowLocation arrowLocation, boolean detached, String title,
				Runnable pageCreationListener, Node content) {
			super(id, node, arrowLocation, detached, title, pageCreationListener);
			// A page with a node body must be given a non-null node.
			this.content = Objects.requireNonNull(content, "Null 'content' parameter.");
		}

		public Node getNodeContent() {
			return this.content;
		}
	}

	private static class TextTourPage extends TourPage {
		private final String[] content;

		TextTourPage(String id, Node node, ArrowLocation arrowLocation, boolean detached, String title,
				Runnable pageCreationListener, String... content) {
			super(id, node, arrowLocation, detached, title, pageCreationListener);
			// Validate.notEmpty throws NullPointerException for a null array and
			// IllegalArgumentException for a zero-length one. Individual entries are not checked.
			this.content = Validate.notEmpty(content);
		}

		public String[] getTextContent() {
			return this.content;
		}
	}

	/**
	 * Nodes with this property equal to the identifier of this tour will be
	 * used to automatically attach to {@link TourPage} that have a
	 * corresponding page value in the {@link #PAGE_PROPERTY} (separated by a
	 * comma). The identifier value property is a {@link String} that
	 * identifies this tour.
	 */
	public static final String			ID_PROPERTY					= "tour-identifier";

	/**
	 * The identifier of the next button in the footer of the tour pop-over
	 */
	public static final String			NEXT_BUTTON_ID				= "next-button";

	/**
	 * The identifier of the previous button in the footer of the tour pop-over
	 */
	public static final String			PREVIOUS_BUTTON_ID			= "previous-button";

	/**
	 * Nodes with this property will be used to automatically attach to
	 * {@link TourPage} that have a corresponding page value (separated by a
	 * comma) in one of the corresponding identifier properties. The page
	 * identifier property is a {@link String} that identifies the page in this
	 * tour, and is matched by their {@link TourPage#getId() identifier}.
	 */
	public static final String			PAGE_PROPERTY				= "page-identifier";

	/**
	 * The identifier of the restart button in the footer of the tour pop-over
	 */
	public static final String			RESTART_BUTTON_ID			= "restart-button";

	private static final Log			LOGGER						= LogFactory.getLog(PopOverTour.class);

	/**
	 * Returns the identifier unchanged. It throws NullPointerException for null and
	 * IllegalArgumentException for an empty or whitespace-only value. The same check applies to
	 * the tour identifier and to every page identifier.
	 */
	private static String checkID(String id) {
		return Validate.notBlank(id);
	}

	/**
	 * Gets the {@link String} value of the {@link #ID_PROPERTY} property, or
	 * {@code null} if the property is not defined.
	 */
	public static String getId(Node node) {
		// The stored value is cast, so anything other than a String under ID_PROPERTY raises
		// ClassCastException instead of returning null.
		return (String) Objects.requireNonNull(node, "Null 'node' parameter").getProperties().get(ID_PROPERTY);
	}

	/**
	 * Gets the {@link String} value of the {@link #PAGE_PROPERTY} property, or
	 * {@code null} if the property is not defined.
	 */
	public static String getPage(Node node) {
		// This uses the same cast as getId, so a non-String value fails with ClassCastException.
		return (String) Objects.requireNonNull(node, "Null 'node' parameter").getProperties().get(PAGE_PROPERTY);
	}

	/**
	 * Sets the value of the {@link #ID_PROPERTY} property. If the
	 * given {@code id} is blank the {@link #ID_PROPERTY} will be set
	 * to {@code null}.
	 */
	public static void setId(Node node, String id) {
		// A blank id still stores an entry under the key, with a null value. getId then returns
		// null, and the node never matches any tour.
		Objects.requireNonNull(node, "Null 'node' parameter").getProperties().put(ID_PROPERTY, StringUtils.defaultIfBlank(id, null));
	}

	/**
	 * Sets the value of the {@link #PAGE_PROPERTY} property. If the
	 * given {@code id} is blank the {@link #PAGE_PROPERTY} will be set
	 * to {@code null}.
	 */
	public static void setPage(Node node, String id) {
		// A blank value is stored as null, and show(Parent) filters such nodes out before
		// splitting.
		Objects.requireNonNull(node, "Null 'node' parameter").getProperties().put(PAGE_PROPERTY, StringUtils.defaultIfBlank(id, null));
	}

	/**
	 * This is null only for tours built with the constructors that take no identifier.
	 */
	private final String						id;

	/**
	 * The minimum and maximum widths are passed to every page's bubble. The constructors accept
	 * any pair of values and do not compare them.
	 */
	private final int							maxWidth;

	private final int							minWidth;

	/**
	 * Pages are kept in insertion order, and a page's index plus one is the number shown in its
	 * header. Pages are never removed, so an index stays valid while the tour is shown.
	 */
	private final List<TourPage>				pages						= new ArrayList<>();

	private final VeilSupport					veilSupport					= new VeilSupport(true);

	public PopOverTour() {
		// The default width range is 80 to 240.
		this(80, 240);
	}

	public PopOverTour(int minWidth, int maxWidth) {
		this.id = null;
		this.maxWidth = maxWidth;
		this.minWidth = minWidth;
	}

	public PopOverTour(int maxWidth) {
		this(80, maxWidth);
	}

	public PopOverTour(String id) {
		this(checkID(id), 80, 240);
	}

	public PopOverTour(String id, int minWidth, int maxWidth) {
		this.id = checkID(id);
		this.maxWidth = maxWidth;
		this.minWidth = minWidth;
	}

	public PopOverTour(String id, int maxWidth) {
		this(checkID(id), 80, maxWidth);
	}

	/**
	 * Adds a page with the given content and with the given {@code title}. The
	 * page will be popup attached to the root {@link Parent} given to
	 * {@link #show(Parent)} at the {@link ArrowLocation#TOP_CENTER top} position.
	 * 
	 * @param title
	 *            the title of the page
	 * @param content
	 *            the {@link Node} that will be displayed in this page
	 * @return this tour itself for daisy chaining.
	 * 
	 * @see #addCustomPage(String, ArrowLocation, String, Node)
	 */
	public PopOverTour addCustomPage(String title, Node content) {
		return addCustomPage(title, (Runnable) null, content);
	}

	/**
	 * Adds a page with the given content and with the given {@code title}. The
	 * page will be popup attached to the root {@link Parent} given to
	 * {@link #show(Parent)} at the {@link ArrowLocation#TOP_CENTER top} position.
	 * 
	 * @param title
	 *            the title of the page
	 * @param content
	 *            the {@link Node} that will be displayed in this page
	 * @return this tour itself for daisy chaining.
	 * 
	 * @see #addCustomPage(String, ArrowLocation, String, Node)
	 */
	public PopOverTour addCustomPage(String title, Runnable pageCreationListener, Node content) {
		// A page with neither identifier nor owner stays ownerless until show(Parent) assigns the
		// root. If only show() is used, its owner remains null.
		pages.add(new NodeTourPage(null, null, ArrowLocation.TOP_CENTER, false, title, pageCreationListener, content));
		return this;
	}

	/**
	 * Adds a page with the given content and with the given {@code title} at
	 * the given {@link ArrowLocation} . The page will be popup attached to the
	 * root {@link Parent} given to {@link #show(Parent)}.
	 * 
	 * @param arrowLocation
	 *            the location of the arrow in the pop-over
	 * @param title
	 *            the title of the page
	 * @param content
	 *            the {@link Node} that will be displayed in this page
	 * @return this tour itself for daisy chaining.
	 * 
	 * @see #addCustomPage(String, ArrowLocation, String, Node)
	 */
	public PopOverTour addCustomPage(ArrowLocation arrowLocation, String title, Node content) {
		return addCustomPage(arrowLocation, title, (Runnable) null, content);
	}

	/**
	 * Adds a page with the given content and with the given {@code title} at
	 * the given {@link ArrowLocation} . The page will be popup attached to the
	 * root {@link Parent} given to {@link #show(Parent)}.
	 * 
	 * @param arrowLocation
	 *            the location of the arrow in the pop-over
	 * @param title
	 *            the title of the page
	 * @param content
	 *            the {@link Node} that will be displayed in this page
	 * @return this tour itself for daisy chaining.
	 * 
	 * @see #addCustomPage(String, ArrowLocation, String, Node)
	 */
	public PopOverTour addCustomPage(ArrowLocation arrowLocation, String title, Runnable pageCreationListener, Node content) {
		pages.add(new NodeTourPage(null, null, arrowLocation, false, title, pageCreationListener, content));
		return this;
	}

	/**
	 * Adds a page with the given {@code id}, content and {@code title} at the
	 * {@link ArrowLocation#TOP_CENTER top} position. The page will be popup
	 * attached to the node whose {@link #PAGE_PROPERTY} contains the
	 * {@code id}, or to the root {@link Parent} given to {@link #show(Parent)}
	 * if there is no such node.
	 * 
	 * @param id
	 *            the identifier of the page
	 * @param title
	 *            the title of the page
	 * @param content
	 *            the {@link Node} that will be displayed in this page
	 * @return this tour itself for daisy chaining.
	 * 
	 * @see #addCustomPage(String, ArrowLocation, String, Runnable, Function, Node)
	 */
	public PopOverTour addCustomPage(String id, String title, Node content) {
		return addCustomPage(id, title, (Runnable) null, content);
	}

	/**
	 * Adds a page with the given {@code id}, content and {@code title} at the
	 * {@link ArrowLocation#TOP_CENTER top} position. The page will be popup
	 * attached to the node whose {@link #PAGE_PROPERTY} contains the
	 * {@code id}, or to the root {@link Parent} given to {@link #show(Parent)}
	 * if there is no such node.
	 * 
	 * @param id
	 *            the identifier of the page
	 * @param title
	 *            the title of the page
	 * @param content
	 *            the {@link Node} that will be displayed in this page
	 * @return this tour itself for daisy chaining.
	 * 
	 * @see #addCustomPage(String, ArrowLocation, String, Runnable, Function, Node)
	 */
	public PopOverTour addCustomPage(String id, String title, Runnable pageCreationListener, Node content) {
		return addCustomPage(id, title, pageCreationListener, null, content);
	}

	/**
	 * Adds a page with the given {@code id}, content and {@code title} at the
	 * {@link ArrowLocation#TOP_CENTER top} position. The page will be popup
	 * attached to the node whose {@link #PAGE_PROPERTY} contains the
	 * {@code id}, or to the root {@link Parent} given to {@link #show(Parent)}
	 * if there is no such node.
	 * 
	 * @param id
	 *            the identifier of the page
	 * @param title
	 *            the title of the page
	 * @param content
	 *            the {@link Node} that will be displayed in this page
	 * @param nodeMapper
	 *            a function mapping the node found for this page in
	 *            {@link #show(Parent)} to the node that will own this page
	 * @return this tour itself for daisy chaining.
	 * 
	 * @see #addPage(String, ArrowLocation, String, String...)
	 */
	public PopOverTour addCustomPage(String id, String title, Runnable pageCreationListener, Function<Node, Node> nodeMapper, Node content) {
		// The identifier is validated here, so a blank identifier fails when the page is added
		// rather than when the tour is shown.
		final NodeTourPage page = new NodeTourPage(checkID(id), null, ArrowLocation.TOP_CENTER, false, title, pageCreationListener, content);
		if(nodeMapper != null) {
			page.setNodeMapper(nodeMapper);
		}
		pages.add(page);
		return this;
	}

	/**
	 * Adds a page with the given {@code id}, content and {@code title} at the
	 * given {@link ArrowLocation} . The page will be popup attached to the node
	 * whose {@link #PAGE_PROPERTY} contains the {@code id}, or to the root
	 * {@link Parent} given to {@link #show(Parent)} if there is no such node.
	 * 
	 * @param id
	 *            the identifier of the page
	 * @param arrowLocation
	 *            the location of the arrow in the pop-over
	 * @param title
	 *            the title of the page
	 * @param content
	 *            the {@link Node} that will be displayed in this page
	 * @return this tour itself for daisy chaining.
	 * 
	 * @see #addCustomPage(String, ArrowLocation, String, Runnable, Function, Node)
	 */
	public PopOverTour addCustomPage(String id, ArrowLocation arrowLocation, String title, Node content) {
		return addCustomPage(id, arrowLocation, title, (Runnable) null, content);
	}

	/**
	 * Adds a page with the given {@code id}, content and {@code title} at the
	 * given {@link ArrowLocation} . The page will be popup attached to the node
	 * whose {@link #PAGE_PROPERTY} contains the {@code id}, or to the root
	 * {@link Parent} given to {@link #show(Parent)} if there is no such node.
	 * 
	 * @param id
	 *            the identifier of the page
	 * @param arrowLocation
	 *            the location of the arrow in the pop-over
	 * @param title
	 *            the title of the page
	 * @param content
	 *            the {@link Node} that will be displayed in this page
	 * @return this tour itself for daisy chaining.
	 * 
	 * @see #addCustomPage(String, ArrowLocation, String, Runnable, Function, Node)
	 */
	public PopOverTour addCustomPage(String id, ArrowLocation arrowLocation, String title, Runnable pageCreationListener, Node content) {
		return addCustomPage(id, arrowLocation, title, pageCreationListener, null, content);
	}

	/**
	 * Adds a page with the given {@code id}, content and {@code title} at the
	 * given {@link ArrowLocation} . The page will be popup attached to the node
	 * whose {@link #PAGE_PROPERTY} contains the {@code id}, or to the root
	 * {@link Parent} given to {@link #show(Parent)} if there is no such node.
	 * 
	 * @param id
	 *            the identifier of the page
	 * @param arrowLocation
	 *            the location of the arrow in the pop-over
	 * @param title
	 *            the title of the page
	 * @param content
	 *            the {@link Node} that will be displayed in this page
	 * @param nodeMapper
	 *            a function mapping the node found for this page in
	 *            {@link #show(Parent)} to the node that will own this page
	 * @return this tour itself for daisy chaining.
	 * 
	 * @see #addPage(String, ArrowLocation, String, String...)
	 */
	public PopOverTour addCustomPage(String id, ArrowLocation arrowLocation, String title, Runnable pageCreationListener,
			Function<Node, Node> nodeMapper, Node content) {
		final NodeTourPage page = new NodeTourPage(checkID(id), null, arrowLocation, false, title, pageCreationListener, content);
		if(nodeMapper != null) {
			page.setNodeMapper(nodeMapper);
		}
		pages.add(page);
		return this;
	}

	/**
	 * Adds a page with the given content and with the given {@code title} at
	 * the {@link ArrowLocation#TOP_CENTER top} position. The page will be popup
	 * attached to the given {@code owner}.
	 * 
	 * @param owner
	 *            the node that owns the pop-over
	 * @param title
	 *            the title of the page
	 * @param content
	 *            the {@link Node} that will be displayed in this page
	 * @return this tour itself for daisy chaining.
	 * 
	 * @see #addCustomPage(String, ArrowLocation, String, Node)
	 */
	public PopOverTour addCustomPage(Node owner, String title, Node content) {
		return addCustomPage(owner, title, (Runnable) null, content);
	}

	/**
	 * Adds a page with the given content and with the given {@code title} at
	 * the {@link ArrowLocation#TOP_CENTER top} position. The page will be popup
	 * attached to the given {@code owner}.
	 * 
	 * @param owner
	 *            the node that owns the pop-over
	 * @param title
	 *            the title of the page
	 * @param content
	 *            the {@link Node} that will be displayed in this page
	 * @return this tour itself for daisy chaining.
	 * 
	 * @see #addCustomPage(String, ArrowLocation, String, Node)
	 */
	public PopOverTour addCustomPage(Node owner, String title, Runnable pageCreationListener, Node content) {
		return addCustomPage(owner, title, pageCreationListener, null, content);
	}

	/**
	 * Adds a page with the given content and with the given {@code title} at
	 * the {@link ArrowLocation#TOP_CENTER top} position. The page will be popup
	 * attached to the given {@code owner}.
	 * 
	 * @param owner
	 *            the node that owns the pop-over
	 * @param title
	 *            the title of the page
	 * @param content
	 *            the {@link Node} that will be displayed in this page
	 * @param nodeMapper
	 *            a function mapping the node found for this page in
	 *            {@link #show(Parent)} to the node that will own this page
	 * @return this tour itself for daisy chaining.
	 * 
	 * @see #addPage(String, ArrowLocation, String, String...)
	 */
	public PopOverTour addCustomPage(Node owner, String title, Runnable pageCreationListener, Function<Node, Node> nodeMapper, Node content) {
		// Pages with an owner carry no identifier, so show(Parent) never looks them up and keeps
		// the owner given here.
		final NodeTourPage page = new NodeTourPage(null, Objects.requireNonNull(owner, "Parameter 'owner' cannot be null."), ArrowLocation.TOP_CENTER, false, title,
				pageCreationListener, content);
		if(nodeMapper != null) {
			page.setNodeMapper(nodeMapper);
		}
		pages.add(page);
		return this;
	}

	/**
	 * Adds a page with the given content and with the given {@code title} at
	 * the given {@link ArrowLocation} . The page will be popup attached to the
	 * given {@code owner}.
	 * 
	 * @param owner
	 *            the node that owns the pop-over
	 * @param arrowLocation
	 *            the location of the arrow in the pop-over
	 * @param title
	 *            the title of the page
	 * @param content
	 *            the {@link Node} that will be displayed in this page
	 * @return this tour itself for daisy chaining.
	 * 
	 * @see #addCustomPage(String, ArrowLocation, String, Node)
	 */
	public PopOverTour addCustomPage(Node owner, ArrowLocation arrowLocation, String title, Node content) {
		return addCustomPage(owner, arrowLocation, title, (Runnable) null, content);
	}

	/**
	 * Adds a page with the given content and with the given {@code title} at
	 * the given {@link ArrowLocation} . The page will be popup attached to the
	 * given {@code owner}.
	 * 
	 * @param owner
	 *            the node that owns the pop-over
	 * @param arrowLocation
	 *            the location of the arrow in the pop-over
	 * @param title
	 *            the title of the page
	 * @param content
	 *            the {@link Node} that will be displayed in this page
	 * @return this tour itself for daisy chaining.
	 * 
	 * @see #addCustomPage(String, ArrowLocation, String, Node)
	 */
	public PopOverTour addCustomPage(Node owner, ArrowLocation arrowLocation, String title, Runnable pageCreationListener, Node content) {
		return addCustomPage(owner, arrowLocation, title, pageCreationListener, null, content);
	}

	/**
	 * Adds a page with the given content and with the given {@code title} at
	 * the given {@link ArrowLocation} . The page will be popup attached to the
	 * given {@code owner}.
	 * 
	 * @param owner
	 *            the node that owns the pop-over
	 * @param arrowLocation
	 *            the location of the arrow in the pop-over
	 * @param title
	 *            the title of the page
	 * @param content
	 *            the {@link Node} that will be displayed in this page
	 * @param nodeMapper
	 *            a function mapping the node found for this page in
	 *            {@link #show(Parent)} to the node that will own this page
	 * @return this tour itself for daisy chaining.
	 * 
	 * @see #addPage(String, ArrowLocation, String, String...)
	 */
	public PopOverTour addCustomPage(Node owner, ArrowLocation arrowLocation, String title, Runnable pageCreationListener, Function<Node, Node> nodeMapper,
			Node content) {
		final NodeTourPage page = new NodeTourPage(null, Objects.requireNonNull(owner, "Parameter 'owner' cannot be null."), arrowLocation, false, title,
				pageCreationListener, content);
		if(nodeMapper != null) {
			page.setNodeMapper(nodeMapper);
		}
		pages.add(page);
		return this;
	}

	/**
	 * Adds a detached page with the given content and with the given
	 * {@code title}. The page will be displayed centered.
	 * 
	 * @param owner
	 *            the node that owns the pop-over
	 * @param title
	 *            the title of the page
	 * @param content
	 *            the {@link Node} that will be displayed in this page
	 * @return this tour itself for daisy chaining.
	 * 
	 * @see #addCustomPage(String, ArrowLocation, String, Node)
	 */
	public PopOverTour addDetachedCustomPage(Node owner, String title, Node content) {
		return addDetachedCustomPage(owner, title, (Runnable) null, content);
	}

	/**
	 * Adds a detached page with the given content and with the given
	 * {@code title}. The page will be displayed centered.
	 * 
	 * @param owner
	 *            the node that owns the pop-over
	 * @param title
	 *            the title of the page
	 * @param content
	 *            the {@link Node} that will be displayed in this page
	 * @return this tour itself for daisy chaining.
	 * 
	 * @see #addCustomPage(String, ArrowLocation, String, Node)
	 */
	public PopOverTour addDetachedCustomPage(Node owner, String title, Runnable pageCreationListener, Node content) {
		return addDetachedCustomPage(owner, title, pageCreationListener, null, content);
	}

	/**
	 * Adds a detached page with the given content and with the given
	 * {@code title}. The page will be displayed centered.
	 * 
	 * @param owner
	 *            the node that owns the pop-over
	 * @param title
	 *            the title of the page
	 * @param content
	 *            the {@link Node} that will be displayed in this page
	 * @param nodeMapper
	 *            a function mapping the node found for this page in
	 *            {@link #show(Parent)} to the node that will own this page
	 * @return this tour itself for daisy chaining.
	 * 
	 * @see #addPage(String, ArrowLocation, String, String...)
	 */
	public PopOverTour addDetachedCustomPage(Node owner, String title, Runnable pageCreationListener, Function<Node, Node> nodeMapper, Node content) {
		// Detached pages are shown centered. The arrow location is fixed to TOP_CENTER and is only
		// used when the bubble is attached.
		final NodeTourPage page = new NodeTourPage(null, Objects.requireNonNull(owner, "Parameter 'owner' cannot be null."), ArrowLocation.TOP_CENTER, true, title,
				pageCreationListener, content);
		if(nodeMapper != null) {
			page.setNodeMapper(nodeMapper);
		}
		pages.add(page);
		return this;
	}

	/**
	 * Adds a detached page with the given content and with the given
	 * {@code title}. The page will be displayed centered.
	 * 
	 * @param title
	 *            the title of the page
	 * @param content
	 *            the {@link Node} that will be displayed in this page
	 * @return this tour itself for daisy chaining.
	 * 
	 * @see #addCustomPage(String, ArrowLocation, String, Node)
	 */
	public PopOverTour addDetachedCustomPage(String title, Node content) {
		return addDetachedCustomPage(title, (Runnable) null, content);
	}

	/**
	 * Adds a detached page with the given content and with the given
	 * {@code title}. The page will be displayed centered.
	 * 
	 * @param title
	 *            the title of the page
	 * @param content
	 *            the {@link Node} that will be displayed in this page
	 * @return this tour itself for daisy chaining.
	 * 
	 * @see #addCustomPage(String, ArrowLocation, String, Node)
	 */
	public PopOverTour addDetachedCustomPage(String title, Runnable pageCreationListener, Node content) {
		// This is a detached page without an owner, so it is left to show(Parent), which assigns
		// the root.
		pages.add(new NodeTourPage(null, null, ArrowLocation.TOP_CENTER, true, title, pageCreationListener, content));
		return this;
	}

	/**
	 * Adds a detached page with the given {@code id}, content and
	 * {@code title}. The page will be displayed centered.
	 * 
	 * @param id
	 *            the identifier of the page
	 * @param title
	 *            the title of the page
	 * @param content
	 *            the {@link Node} that will be displayed in this page
	 * @return this tour itself for daisy chaining.
	 * 
	 * @see #addCustomPage(String, ArrowLocation, String, Runnable, Function, Node)
	 */
	public PopOverTour addDetachedCustomPage(String id, String title, Node content) {
		return addDetachedCustomPage(id, title, (Runnable) null, content);
	}

	/**
	 * Adds a detached page with the given {@code id}, content and
	 * {@code title}. The page will be displayed centered.
	 * 
	 * @param id
	 *            the identifier of the page
	 * @param title
	 *            the title of the page
	 * @param content
	 *            the {@link Node} that will be displayed in this page
	 * @return this tour itself for daisy chaining.
	 * 
	 * @see #addCustomPage(String, ArrowLocation, String, Runnable, Function, Node)
	 */
	public PopOverTour addDetachedCustomPage(String id, String title, Runnable pageCreationListener, Node content) {
		return addDetachedCustomPage(id, title, pageCreationListener, null, content);
	}

	/**
	 * Adds a detached page with the given {@code id}, content and
	 * {@code title}. The page will be displayed centered.
	 * 
	 * @param id
	 *            the identifier of the page
	 * @param title
	 *            the title of the page
	 * @param content
	 *            the {@link Node} that will be displayed in this page
	 * @param nodeMapper
	 *            a function mapping the node found for this page in
	 *            {@link #show(Parent)} to the node that will own this page
	 * @return this tour itself for daisy chaining.
	 * 
	 * @see #addPage(String, ArrowLocation, String, String...)
	 */
	public PopOverTour addDetachedCustomPage(String id, String title, Runnable pageCreationListener, Function<Node, Node> nodeMapper, Node content) {
		final NodeTourPage page = new NodeTourPage(checkID(id), null, ArrowLocation.TOP_CENTER, true, title, pageCreationListener, content);
		if(nodeMapper != null) {
			page.setNodeMapper(nodeMapper);
		}
		pages.add(page);
		return this;
	}

	/**
	 * Adds a detached page with the given content and with the given
	 * {@code title}. The page will be displayed centered.
	 * 
	 * @param owner
	 *            the node that owns the pop-over
	 * @param title
	 *            the title of the page
	 * @param content
	 *            the content of this page
	 * @return this tour itself for daisy chaining.
	 * 
	 * @see #addDetachedPage(Node, String, Runnable, Function, String...)
	 */
	public PopOverTour addDetachedPage(Node owner, String title, String... content) {
		return addDetachedPage(owner, title, (Runnable) null, content);
	}

	/**
	 * Adds a detached page with the given content and with the given
	 * {@code title}. The page will be displayed centered.
	 * 
	 * @param owner
	 *            the node that owns the pop-over
	 * @param title
	 *            the title of the page
	 * @param content
	 *            the content of this page
	 * @return this tour itself for daisy chaining.
	 * 
	 * @see #addDetachedPage(Node, String, Runnable, Function, String...)
	 */
	public PopOverTour addDetachedPage(Node owner, String title, Runnable pageCreationListener, String... content) {
		return addDetachedPage(owner, title, pageCreationListener, null, content);
	}

	/**
	 * Adds a detached page with the given content and with the given
	 * {@code title}. The page will be displayed centered.
	 * 
	 * @param owner
	 *            the node that owns the pop-over
	 * @param title
	 *            the title of the page
	 * @param content
	 *            the content of this page
	 * @param nodeMapper
	 *            a function mapping the node found for this page in
	 *            {@link #show(Parent)} to the node that will own this page
	 * @return this tour itself for daisy chaining.
	 * 
	 * @see #addPage(String, ArrowLocation, String, String...)
	 */
	public PopOverTour addDetachedPage(Node owner, String title, Runnable pageCreationListener, Function<Node, Node> nodeMapper, String... content) {
		final TextTourPage page = new TextTourPage(null, Objects.requireNonNull(owner, "Parameter 'owner' cannot be null."), ArrowLocation.TOP_CENTER, true, title,
				pageCreationListener, content);
		if(nodeMapper != null) {
			page.setNodeMapper(nodeMapper);
		}
		pages.add(page);
		return this;
	}

	/**
	 * Adds a detached page with the given content and with the given
	 * {@code title}. The page will be displayed centered.
	 * 
	 * @param title
	 *            the title of the page
	 * @param content
	 *            the content of this page
	 * @return this tour itself for daisy chaining.
	 * 
	 * @see #addDetachedPage(Node, String, Runnable, Function, String...)
	 */
	public PopOverTour addDetachedPage(String title, String[] content) {
		// The content here is a plain array, not varargs. A call with just two strings does not
		// reach this method: it resolves to addDetachedPage(id, title, String...) with empty
		// content, which TextTourPage then rejects. Pass an explicit array to add a page without
		// an identifier.
		return addDetachedPage(title, (Runnable) null, content);
	}

	/**
	 * Adds a detached page with the given content and with the given
	 * {@code title}. The page will be displayed centered.
	 * 
	 * @param title
	 *            the title of the page
	 * @param content
	 *            the content of this page
	 * @return this tour itself for daisy chaining.
	 * 
	 * @see #addDetachedPage(Node, String, Runnable, Function, String...)
	 */
	public PopOverTour addDetachedPage(String title, Runnable pageCreationListener, String... content) {
		// This is ownerless like the custom root pages, so it needs show(Parent) to get the root
		// as its owner.
		pages.add(new TextTourPage(null, null, ArrowLocation.TOP_CENTER, true, title, pageCreationListener, content));
		return this;
	}

	/**
	 * Adds a detached page with the given {@code id}, content and
	 * {@code title}. The page will be displayed centered.
	 * 
	 * @param id
	 *            the identifier of the page
	 * @param title
	 *            the title of the page
	 * @param content
	 *            the content of this page
	 * @return this tour itself for daisy chaining.
	 * 
	 * @see #addPage(String, ArrowLocation, String, String...)
	 */
	public PopOverTour addDetachedPage(String id, String title, String... content) {
		return addDetachedPage(id, title, (Runnable) null, content);
	}

	/**
	 * Adds a detached page with the given {@code id}, content and
	 * {@code title}. The page will be displayed centered.
	 * 
	 * @param id
	 *            the identifier of the page
	 * @param title
	 *            the title of the page
	 * @param content
	 *            the content of this page
	 * @return this tour itself for daisy chaining.
	 * 
	 * @see #addPage(String, ArrowLocation, String, String...)
	 */
	public PopOverTour addDetachedPage(String id, String title, Runnable runnable, String... content) {
		return addDetachedPage(id, title, runnable, null, content);
	}

	/**
	 * Adds a detached page with the given {@code id}, content and
	 * {@code title}. The page will be displayed centered.
	 * 
	 * @param id
	 *            the identifier of the page
	 * @param title
	 *            the title of the page
	 * @param content
	 *            the content of this page
	 * @param nodeMapper
	 *            a function mapping the node found for this page in
	 *            {@link #show(Parent)} to the node that will own this page
	 * @return this tour itself for daisy chaining.
	 * 
	 * @see #addPage(String, ArrowLocation, String, String...)
	 */
	public PopOverTour addDetachedPage(String id, String title, Runnable pageCreationListener, Function<Node, Node> nodeMapper, String... content) {
		// The identifier is checked here. show(Parent) binds this page to the last node listing
		// it, or to the root if no node does.
		final TextTourPage page = new TextTourPage(checkID(id), null, ArrowLocation.TOP_CENTER, true, title, pageCreationListener, content);
		if(nodeMapper != null) {
			page.setNodeMapper(nodeMapper);
		}
		pages.add(page);
		return this;
	}

	/**
	 * Adds a page with the given content and with the given {@code title} at
	 * the given {@link ArrowLocation} . The page will be popup attached to the
	 * root {@link Parent} given to {@link #show(Parent)}.
	 * 
	 * @param arrowLocation
	 *            the location of the arrow in the pop-over
	 * @param title
	 *            the title of the page
	 * @param content
	 *            the content of this page
	 * @return this tour itself for daisy chaining.
	 * 
	 * @see #addPage(String, ArrowLocation, String, String...)
	 */
	public PopOverTour addPage(ArrowLocation arrowLocation, String title, String... content) {
		return addPage(arrowLocation, title, (Runnable) null, content);
	}

	/**
	 * Adds a page with the given content and with the given {@code title} at
	 * the given {@link ArrowLocation} . The page will be popup attached to the
	 * root {@link Parent} given to {@link #show(Parent)}.
	 * 
	 * @param arrowLocation
	 *            the location of the arrow in the pop-over
	 * @param title
	 *            the title of the page
	 * @param content
	 *            the content of this page
	 * @return this tour itself for daisy chaining.
	 * 
	 * @see #addPage(String, ArrowLocation, String, String...)
	 */
	public PopOverTour addPage(ArrowLocation arrowLocation, String title, Runnable pageCreationListener, String... content) {
		pages.add(new TextTourPage(null, null, arrowLocation, false, title, pageCreationListener, content));
		return this;
	}

	/**
	 * Adds a page with the given content and with the given {@code title}. The
	 * page will be popup attached to the root {@link Parent} given to
	 * {@link #show(Parent)} at the {@link ArrowLocation#TOP_CENTER top} position.
	 * 
	 * @param title
	 *            the title of the page
	 * @param content
	 *            the content of this page
	 * @return this tour itself for daisy chaining.
	 * 
	 * @see #addPage(String, ArrowLocation, String, String...)
	 */
	public PopOverTour addPage(String title, String[] content) {
		// The content here is a plain array, not varargs. A call with just two strings resolves to
		// addPage(id, title, String...) with empty content, which TextTourPage then rejects. With
		// three strings, the first becomes the identifier. Pass an explicit array to add a page
		// without an identifier.
		return addPage(title, (Runnable) null, content);
	}

	/**
	 * Adds a page with the given content and with the given {@code title}. The
	 * page will be popup attached to the root {@link Parent} given to
	 * {@link #show(Parent)} at the {@link ArrowLocation#TOP_CENTER top} position.
	 * 
	 * @param title
	 *            the title of the page
	 * @param content
	 *            the content of this page
	 * @return this tour itself for daisy chaining.
	 * 
	 * @see #addPage(String, ArrowLocation, String, String...)
	 */
	public PopOverTour addPage(String title, Runnable pageCreationListener, String... content) {
		pages.add(new TextTourPage(null, null, ArrowLocation.TOP_CENTER, false, title, pageCreationListener, content));
		return this;
	}

	/**
	 * Adds a page with the given {@code id}, content and {@code title} at the
	 * given {@link ArrowLocation} . The page will be popup attached to the node
	 * whose {@link #PAGE_PROPERTY} contains the {@code id}, or to the root
	 * {@link Parent} given to {@link #show(Parent)} if there is no such node.
	 * 
	 * @param id
	 *            the identifier of the page
	 * @param arrowLocation
	 *            the location of the arrow in the pop-over
	 * @param title
	 *            the title of the page
	 * @param content
	 *            the content of this page
	 * @return this tour itself for daisy chaining.
	 * 
	 * @see #addPage(String, ArrowLocation, String, Runnable, Function, String...)
	 */
	public PopOverTour addPage(String id, ArrowLocation arrowLocation, String title, String... content) {
		return addPage(id, arrowLocation, title, (Runnable) null, content);
	}

	/**
	 * Adds a page with the given {@code id}, content and {@code title} at the
	 * given {@link ArrowLocation} . The page will be popup attached to the node
	 * whose {@link #PAGE_PROPERTY} contains the {@code id}, or to the root
	 * {@link Parent} given to {@link #show(Parent)} if there is no such node.
	 * 
	 * @param id
	 *            the identifier of the page
	 * @param arrowLocation
	 *            the location of the arrow in the pop-over
	 * @param title
	 *            the title of the page
	 * @param content
	 *            the content of this page
	 * @return this tour itself for daisy chaining.
	 * 
	 * @see #addPage(String, ArrowLocation, String, Runnable, Function, String...)
	 */
	public PopOverTour addPage(String id, ArrowLocation arrowLocation, String title, Runnable pageCreationListener, String... content) {
		return addPage(id, arrowLocation, title, pageCreationListener, null, content);
	}

	public PopOverTour addPage(String id, ArrowLocation arrowLocation, String title, Runnable pageCreationListener, Function<Node, Node> nodeMapper,
			String... content) {
		// The identifier is checked before the page is created. The mapper replaces the identity
		// default only when it is non-null.
		final TextTourPage page = new TextTourPage(checkID(id), null, arrowLocation, false, title, pageCreationListener, content);
		if(nodeMapper != null) {
			page.setNodeMapper(nodeMapper);
		}
		pages.add(page);
		return this;
	}

	/**
	 * Adds a page with the given {@code id}, content and {@code title} at the
	 * {@link ArrowLocation#TOP_CENTER top} position. The page will be popup
	 * attached to the node whose {@link #PAGE_PROPERTY} contains the
	 * {@code id}, or to the root {@link Parent} given to {@link #show(Parent)}
	 * if there is no such node.
	 * 
	 * @param id
	 *            the identifier of the page
	 * @param title
	 *            the title of the page
	 * @param content
	 *            the content of this page
	 * @return this tour itself for daisy chaining.
	 * 
	 * @see #addPage(String, ArrowLocation, String, String...)
	 */
	public PopOverTour addPage(String id, String title, Runnable pageCreationListener, String... content) {
		return addPage(id, title, pageCreationListener, null, content);
	}

	/**
	 * Adds a page with the given {@code id}, content and {@code title} at the
	 * {@link ArrowLocation#TOP_CENTER top} position. The page will be popup
	 * attached to the node whose {@link #PAGE_PROPERTY} contains the
	 * {@code id}, or to the root {@link Parent} given to {@link #show(Parent)}
	 * if there is no such node.
	 * 
	 * @param id
	 *            the identifier of the page
	 * @param title
	 *            the title of the page
	 * @param content
	 *            the content of this page
	 * @param nodeMapper
	 *            a function mapping the node found for this page in
	 *            {@link #show(Parent)} to the node that will own this page
	 * @return this tour itself for daisy chaining.
	 * 
	 * @see #addPage(String, ArrowLocation, String, String...)
	 */
	public PopOverTour addPage(String id, String title, Runnable pageCreationListener, Function<Node, Node> nodeMapper, String... content) {
		final TextTourPage page = new TextTourPage(checkID(id), null, ArrowLocation.TOP_CENTER, false, title, pageCreationListener, content);
		if(nodeMapper != null) {
			page.setNodeMapper(nodeMapper);
		}
		pages.add(page);
		return this;
	}

	/**
	 * Adds a page with the given {@code id}, content and {@code title} at the
	 * {@link ArrowLocation#TOP_CENTER top} position. The page will be popup
	 * attached to the node whose {@link #PAGE_PROPERTY} contains the
	 * {@code id}, or to the root {@link Parent} given to {@link #show(Parent)}
	 * if there is no such node.
	 * 
	 * @param id
	 *            the identifier of the page
	 * @param title
	 *            the title of the page
	 * @param content
	 *            the content of this page
	 * @return this tour itself for daisy chaining.
	 * 
	 * @see #addPage(String, ArrowLocation, String, String...)
	 */
	public PopOverTour addPage(String id, String title, String... content) {
		return addPage(id, title, (Runnable) null, content);
	}

	/**
	 * Adds a page with the given content and with the given {@code title} at
	 * the given {@link ArrowLocation} . The page will be popup attached to the
	 * given {@code owner}.
	 * 
	 * @param owner
	 *            the node that owns the pop-over
	 * @param arrowLocation
	 *            the location of the arrow in the pop-over
	 * @param title
	 *            the title of the page
	 * @param content
	 *            the content of this page
	 * @return this tour itself for daisy chaining.
	 * 
	 * @see #addPage(String, ArrowLocation, String, String...)
	 */
	public PopOverTour addPage(Node owner, ArrowLocation arrowLocation, String title, Runnable pageCreationListener, String... content) {
		return addPage(owner, arrowLocation, title, pageCreationListener, null, content);
	}

	/**
	 * Adds a page with the given content and with the given {@code title} at
	 * the given {@link ArrowLocation} . The page will be popup attached to the
	 * given {@code owner}.
	 * 
	 * @param owner
	 *            the node that owns the pop-over
	 * @param arrowLocation
	 *            the location of the arrow in the pop-over
	 * @param title
	 *            the title of the page
	 * @param content
	 *            the content of this page
	 * @param nodeMapper
	 *            a function mapping the node found for this page in
	 *            {@link #show(Parent)} to the node that will own this page
	 * @return this tour itself for daisy chaining.
	 * 
	 * @see #addPage(String, ArrowLocation, String, String...)
	 */
	public PopOverTour addPage(Node owner, ArrowLocation arrowLocation, String title, Runnable pageCreationListener, Function<Node, Node> nodeMapper,
			String... content) {
		final TextTourPage page = new TextTourPage(null, Objects.requireNonNull(owner, "Parameter 'owner' cannot be null."), arrowLocation, false, title,
				pageCreationListener, content);
		if(nodeMapper != null) {
			page.setNodeMapper(nodeMapper);
		}
		pages.add(page);
		return this;
	}

	/**
	 * Adds a page with the given content and with the given {@code title} at
	 * the given {@link ArrowLocation} . The page will be popup attached to the
	 * given {@code owner}.
	 * 
	 * @param owner
	 *            the node that owns the pop-over
	 * @param arrowLocation
	 *            the location of the arrow in the pop-over
	 * @param title
	 *            the title of the page
	 * @param content
	 *            the content of this page
	 * @return this tour itself for daisy chaining.
	 * 
	 * @see #addPage(String, ArrowLocation, String, String...)
	 */
	public PopOverTour addPage(Node owner, ArrowLocation arrowLocation, String title, String... content) {
		return addPage(owner, arrowLocation, title, (Runnable) null, content);
	}

	/**
	 * Adds a page with the given content and with the given {@code title}. The
	 * page will be popup attached to the given {@code owner} at the
	 * {@link ArrowLocation#TOP_CENTER top} position.
	 * 
	 * @param owner
	 *            the node that owns the pop-over
	 * @param title
	 *            the title of the page
	 * @param content
	 *            the content of this page
	 * @return this tour itself for daisy chaining.
	 * 
	 * @see #addPage(String, ArrowLocation, String, String...)
	 */
	public PopOverTour addPage(Node owner, String title, Runnable pageCreationListener, String... content) {
		return addPage(owner, title, pageCreationListener, null, content);
	}

	/**
	 * Adds a page with the given content and with the given {@code title}. The
	 * page will be popup attached to the given {@code owner} at the
	 * {@link ArrowLocation#TOP_CENTER top} position.
	 * 
	 * @param owner
	 *            the node that owns the pop-over
	 * @param title
	 *            the title of the page
	 * @param content
	 *            the content of this page
	 * @param nodeMapper
	 *            a function mapping the node found for this page in
	 *            {@link #show(Parent)} to the node that will own this page
	 * @return this tour itself for daisy chaining.
	 * 
	 * @see #addPage(String, ArrowLocation, String, String...)
	 */
	public PopOverTour addPage(Node owner, String title, Runnable pageCreationListener, Function<Node, Node> nodeMapper, String... content) {
		final TextTourPage page = new TextTourPage(null, Objects.requireNonNull(owner, "Parameter 'owner' cannot be null."), ArrowLocation.TOP_CENTER, false, title,
				pageCreationListener, content);
		if(nodeMapper != null) {
			page.setNodeMapper(nodeMapper);
		}
		pages.add(page);
		return this;
	}

	/**
	 * Adds a page with the given content and with the given {@code title}. The
	 * page will be popup attached to the given {@code owner} at the
	 * {@link ArrowLocation#TOP_CENTER top} position.
	 * 
	 * @param owner
	 *            the node that owns the pop-over
	 * @param title
	 *            the title of the page
	 * @param content
	 *            the content of this page
	 * @return this tour itself for daisy chaining.
	 * 
	 * @see #addPage(String, ArrowLocation, String, String...)
	 */
	public PopOverTour addPage(Node owner, String title, String... content) {
		return addPage(owner, title, (Runnable) null, content);
	}

	/**
	 * Shows this tour. The first page will be displayed, the other pages are
	 * reached with the next and previous buttons of the pop-over.
	 * 
	 * @throws IllegalStateException
	 *             if no page was added to the tour or no page has an owner
	 */
	public void show() throws IllegalStateException {
		if(pages.isEmpty()) {
			throw new IllegalStateException("No pages added.");
		}

		// Only one page needs an owner to pass this check. Other pages may still have a null owner
		// when their turn comes.
		if(pages.stream().filter(p -> p.getOwner() != null).count() == 0) {
			throw new IllegalStateException("All pages without owner.");
		}

		// The first page is shown later on the JavaFX application thread, so show() may be called
		// from another thread and returns before anything appears. The page list is read when each
		// page is displayed, so pages added before that point are still included. Exceptions from
		// displaying a page surface on the application thread, not here.
		Platform.runLater(() -> showPage(0, null));
	}

	/**
	 * Shows this tour in the given {@link Parent root} mapping pages ids to
	 * nodes in the given {@link Parent root} whose
	 * {@link PopOverTour#getId(Node)} equals the identifier of this tour and
	 * whose {@link PopOverTour#getPage(Node)} contains the page id. Pages
	 * without identifier or without a matching node are attached to the root.
	 * 
	 * @throws NullPointerException
	 *             if the root is null
	 * @throws IllegalStateException
	 *             if the {@link #id} is blank
	 */
	public void show(Parent root) throws IllegalStateException {
		Objects.requireNonNull(root, "Null 'root' parameter.");
		// Page lookup compares node ID_PROPERTY values with this identifier, so a tour built
		// without one cannot match any node. Such a tour can only use show().
		if(StringUtils.isBlank(this.id)) {
			throw new IllegalStateException("This tour doesn't have a defined identifier.");
		}

		// Only pages with a non-blank identifier and no owner yet take part. Pages that already
		// have an owner, given by an add method or assigned by an earlier call, are left out, so
		// calling show(Parent) again never rebinds them. Two ownerless pages with the same
		// identifier make Collectors.toMap throw IllegalStateException.
		final Map<String, TourPage> idToPageMap = pages.stream().filter(p -> StringUtils.isNotBlank(p.getId()) && Objects.isNull(p.getOwner()))
				.collect(Collectors.toMap(p -> p.getId(), Function.identity()));

		// A node matches when its ID_PROPERTY equals this tour's identifier and its PAGE_PROPERTY
		// is not blank. The page property may list several page identifiers separated by commas.
		// StringUtils.split drops empty tokens, and each token is then trimmed, so "intro,
		// roast,,end" yields intro, roast and end. Tokens that name no ownerless page in the map
		// are ignored.
		JavaFxUtil.newRecursiveChildrenStream(root).filter(n -> this.id.equals(getId(n))).filter(n -> StringUtils.isNotBlank(getPage(n)))
				.flatMap(n -> Stream.of(StringUtils.split(getPage(n), ',')).map(p -> Pair.of(n, p.trim()))).filter(pair -> idToPageMap.containsKey(pair.getRight()))
				.forEach(pair -> {
					// When several nodes name the same page, each match overwrites the owner, so
					// the last matching node in stream order wins.
					final TourPage page = idToPageMap.get(pair.getRight());
					// The page's node mapper decides the actual owner, and the default identity
					// keeps the matched node. A mapper that returns null leaves the page
					// ownerless, and the next step then applies the mapper to the root instead.
					page.setOwner(page.getNodeMapper().apply(pair.getLeft()));
				});

		// Pages without an identifier, and identified pages that matched no node, fall back to the
		// mapper applied to the root. With the default identity mapper they are attached to the
		// root itself.
		pages.stream().filter(p -> Objects.isNull(p.getOwner()))
				.forEach(p -> p.setOwner(p.getNodeMapper().apply(root)));

		// The checks in show() still apply. An empty tour throws, and so does a tour whose mappers
		// all returned null.
		show();
	}

	/**
	 * This is the entry point for every page change, both from show() and from the footer buttons.
	 * pageIndex must lie within the page list. The buttons are disabled at both ends, so they
	 * cannot step past it.
	 */
	private void showPage(int pageIndex, PopOverBubble previousPopover) {
		// The bubble being left has its veil handler removed and is hidden first. The method then
		// re-enters with no previous bubble, so the page logic below runs exactly once per change.
		if(previousPopover != null) {
			veilSupport.uninstallHandler(previousPopover);
			previousPopover.hide();
			showPage(pageIndex, null);
			return;
		}

		// An index outside the page list throws IndexOutOfBoundsException.
		final TourPage page = pages.get(pageIndex);

		// The page creation listener runs every time the page is shown, including through previous
		// and restart, and always before its bubble is built. It is deferred with runLater, so
		// after a button click it runs once the click handler has returned and the previous bubble
		// is already hidden.
		if(page.getBeforePage() != null) {
			Platform.runLater(() -> {
				page.getBeforePage().run();
				showPage(page, pageIndex);
			});
		} else {
			showPage(page, pageIndex);
		}
	}

	/**
	 * Shows the actual pop over bubble.
	 * 
	 * @param page
	 *            the page
	 * @param pageIndex
	 *            the page index
	 */
	private void showPage(TourPage page, int pageIndex) {
		final Node pageOwner = page.getOwner();

		// The second argument is false only for a detached page whose owner is null or is the root
		// of its scene. Every attached page passes true. Because of short-circuiting, getScene()
		// is only reached for detached pages that have an owner.
		veilSupport.setVeiledScene(pageOwner, !page.isDetached() || pageOwner != null && pageOwner != pageOwner.getScene().getRoot());

		// This is a one-element holder, because the footer handlers are created before the bubble
		// exists. They only fire after the bubble has been built and stored below. They pass it on
		// so that it is hidden when the tour moves to another page.
		final PopOverBubble[] popover = new PopOverBubble[1];
		// For index 2 of five pages titled "Grind", the header reads "3 of 5 - Grind". The #0
		// number pattern prints no grouping separator, so page 1000 reads 1000 rather than 1,000.
		// Restart and previous are disabled on the first page and next on the last, which keeps
		// every handler's index inside the page list.
		final PopOverBubble.Builder builder = PopOverBubble.builder().closable(true).detachable(true).detached(page.isDetached()).detachedCentered(true)
				.maximumWidth(maxWidth).minimumWidth(minWidth)
				.withHeader(MessageFormat.format("{0,number,#0} of {1,number,#0} - {2}", 1 + pageIndex, pages.size(), page.getTitle()), Icon.TIP.load("icon--muted"))
				.withFooter(
						List.of(new ActionBuilder(Messages.m_("Restart tour"), e -> showPage(0, popover[0])).disabled(pageIndex == 0).id(RESTART_BUTTON_ID)
								.styleClass("button--plain").build()),
						true,
						List.of(new ActionBuilder(e -> showPage(pageIndex + 1, popover[0])).disabled(pageIndex == pages.size() - 1).graphics(Icon.CHEVRON_RIGHT.load())
								.id(NEXT_BUTTON_ID).build(),
								new ActionBuilder(e -> showPage(pageIndex - 1, popover[0])).disabled(pageIndex == 0).graphics(Icon.CHEVRON_LEFT.load()).id(PREVIOUS_BUTTON_ID)
										.build()),
						false, false);

		// Every add method creates one of these two subclasses, so exactly one branch supplies the
		// body.
		if(page instanceof TextTourPage) {
			builder.withContent(((TextTourPage) page).getTextContent());
		} else if(page instanceof NodeTourPage) {
			builder.withContent(((NodeTourPage) page).getNodeContent());
		}

		popover[0] = builder.build();
		// Auto-hide is off, so clicking elsewhere in the window does not dismiss the tour. The
		// bubble stays until a footer button replaces it or it is closed.
		popover[0].setAutoHide(false);
		popover[0].showAt(page.getOwner(), page.getArrowLocation());

		// The handler is installed after showAt. showPage(int, PopOverBubble) removes it before
		// hiding this bubble, so each visible bubble holds exactly one handler.
		veilSupport.installHandler(popover[0]);
	}

	/**
	 * Holds the data shared by every page. The title is always non-blank. The identifier is null
	 * for pages placed by owner or by root. The owner stays null until it is given directly or
	 * assigned by show(Parent).
	 */
	private static class TourPage {
		private final ArrowLocation	arrowLocation;

		/**
		 * This is the caller's page creation listener and may be null.
		 */
		private final Runnable		beforePage;

		private final boolean		detached;

		private final String		id;

		private final String		title;

		/**
		 * Defaults to identity. The add methods only replace it when a non-null mapper is given.
		 */
		private Function<Node, Node>	nodeMapper;

		private Node				owner	= null;

		TourPage(String id, Node node, ArrowLocation arrowLocation, boolean detached, String title, Runnable beforePage) {
			this.id = id;
			// Validate.notBlank throws for a null, empty or whitespace-only title, so every add
			// method fails at call time rather than when the tour is shown.
			this.title = Validate.notBlank(title);
			this.owner = node;
			this.arrowLocation = arrowLocation;
			this.detached = detached;
			this.beforePage = beforePage;
			this.nodeMapper = Function.identity();
		}

		public ArrowLocation getArrowLocation() {
			return arrowLocation;
		}

		public Runnable getBeforePage() {
			return beforePage;
		}

		public String getId() {
			return id;
		}

		public String getTitle() {
			return title;
		}

		public boolean isDetached() {
			return detached;
		}

		public Function<Node, Node> getNodeMapper() {
			return nodeMapper;
		}

		public void setNodeMapper(Function<Node, Node> nodeMapper) {
			this.nodeMapper = nodeMapper;
		}

		public Node getOwner() {
			return owner;
		}

		void setOwner(Node owner) {
			this.owner = owner;
		}
	}
}
