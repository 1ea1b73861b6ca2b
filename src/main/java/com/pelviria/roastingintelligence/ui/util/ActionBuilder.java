package com.pelviria.roastingintelligence.ui.util;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.binding.ObjectBinding;
import javafx.collections.MapChangeListener;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.MenuItem;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCombination;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.action.Action;
import org.controlsfx.control.action.ActionUtils;
import org.controlsfx.tools.Duplicatable;
import org.girod.javafx.svgimage.SVGContent;
import org.girod.javafx.svgimage.SVGImage;

/**
 * Utility class to help building an action.
 */
public class ActionBuilder {
	/**
	 * The property name used to hold an action unique identifier.
	 */
	public static final String ID_PROPERTY = "id";

	/**
	 * The property to used attach some style classes to a button built from an action.
	 */
	public static final String STYLE_CLASS_PROPERTY = "style-class";

	/**
	 * The property used to hold the properties listener.
	 */
	public static final String PROPERTIES_LISTENER_PROPERTY = "properties-listener";

	/**
	 * Creates a button from the specified action such that every change made to the action is reflected in the built button.
	 *
	 * @param action the button's action. Nonnull.
	 * @param textBehavior the button text binding behavior with respect to the action's behavior. Nonnull.
	 *
	 * @return the newly created button.
	 */
	public static Button buttonFrom(final Action action, final ActionUtils.ActionTextBehavior textBehavior) {
		return configureButton(action, new Button(), textBehavior);
	}

	/**
	 * Configures the specified button to be bound to the specified action.
	 *
	 * @param action the button's action. Nonnull.
	 * @param button the button to configure. Nonnull.
	 * @param textBehavior the button text binding behavior with respect to the action's behavior. Nonnull.
	 *
	 * @return the configured button.
	 */
	public static Button configureButton(final Action action, final Button button, final ActionUtils.ActionTextBehavior textBehavior) {
		// Bind the button to the action.
		ActionUtils.configureButton(action, button, textBehavior);
		// Manually bind the button id to the action id property.
		button.setId((String) action.getProperties().get(ID_PROPERTY));
		// Existing graphic bindings are dropped first. A previous copying binding then gets
		// removeListener and detaches from its action's graphic property.
		button.graphicProperty().unbind();
		button.graphicProperty().bind(new ObjectBinding<Node>() {
			{
				// Any change to the action graphic invalidates this binding and produces a fresh
				// copy.
				bind(action.graphicProperty());
			}

			@Override
			protected Node computeValue() {
				// We use a copy of the action graphic to ensure that several buttons can be built from the same action
				// with different graphics (bound to the same action graphic property).
				return copyNode(action.graphicProperty().get());
			}

			@Override
			public void removeListener(final InvalidationListener listener) {
				// Once the button stops observing, the binding stops observing the action. The
				// action then holds no reference to this button's binding.
				super.removeListener(listener);
				unbind(action.graphicProperty());
			}
		});
		// Style classes are attached to the action using a specific property.
		Optional.ofNullable((String[]) action.getProperties().get(STYLE_CLASS_PROPERTY)).ifPresent(styleClass -> button.getStyleClass().addAll(styleClass));
		// We attach a property change listener on the action to react to property change of the button (id and selector) made from the
		// action.
		if (!action.getProperties().containsKey(PROPERTIES_LISTENER_PROPERTY)) {
			final MapChangeListener<Object, Object> listener = (MapChangeListener.Change<? extends Object, ? extends Object> change) -> {
				if (ID_PROPERTY.equals(change.getKey())) {
					// Id is updated only if it corresponds to the previous id associated to the action to ensure we use the right id for
					// the button.
					if (change.wasRemoved() && change.wasAdded()) {
						if (Objects.equals(button.getId(), change.getValueRemoved())) {
							button.setId((String) change.getValueAdded());
						}
					} else if (change.wasRemoved()) {
						// A removed id clears the button id only when it is still the removed one.
						if (Objects.equals(button.getId(), change.getValueRemoved())) {
							button.setId(null);
						}
					} else {
						// We only update the button id if it is blank.
						if (StringUtils.isBlank(button.getId())) {
							button.setId((String) change.getValueAdded());
						}
					}
				} else if (STYLE_CLASS_PROPERTY.equals(change.getKey())) {
					// Replacing the style classes removes the old ones first and then adds the new
					// ones. removeAll also drops equal classes the button got some other way.
					if (change.wasRemoved() && change.wasAdded()) {
						String[] sClass = (String[]) change.getValueRemoved();
						if (sClass != null) {
							button.getStyleClass().removeAll(sClass);
						}
						sClass = (String[]) change.getValueAdded();
						if (sClass != null) {
							button.getStyleClass().addAll(sClass);
						}
					} else if (change.wasRemoved()) {
						final String[] sClass = (String[]) change.getValueRemoved();
						if (sClass != null) {
							button.getStyleClass().removeAll(sClass);
						}
					} else {
						final String[] sClass = (String[]) change.getValueAdded();
						if (sClass != null) {
							button.getStyleClass().addAll(sClass);
						}
					}
				}
			};
			action.getProperties().addListener(listener);
			// The put fires this listener too. The key is neither the id nor the style-class key,
			// so the change is ignored.
			action.getProperties().put(PROPERTIES_LISTENER_PROPERTY, listener);
		}
		return button;
	}

	/**
	 * Configures the specified menu item to be bound to the specified action.
	 *
	 * @param action the menu item's action. Nonnull.
	 * @param menuItem the menu item to configure. Nonnull.
	 *
	 * @return the configured menu item.
	 */
	public static MenuItem configureMenuItem(final Action action, final MenuItem menuItem) {
		// Bind the menu item to the action.
		ActionUtils.configureMenuItem(action, menuItem);
		// Manually bind the menu item id to the action id property.
		menuItem.setId((String) action.getProperties().get(ID_PROPERTY));
		// Same sequence as configureButton: existing graphic bindings are dropped, and any earlier
		// copying binding detaches from its action.
		menuItem.graphicProperty().unbind();
		menuItem.graphicProperty().bind(new ObjectBinding<Node>() {
			{
				bind(action.graphicProperty());
			}

			@Override
			protected Node computeValue() {
				// We use a copy of the action graphic to ensure that several menu items can be built from the same action
				// with different graphics (bound to the same action graphic property).
				return copyNode(action.graphicProperty().get());
			}

			@Override
			public void removeListener(final InvalidationListener listener) {
				super.removeListener(listener);
				// Detaches from the action graphic once the menu item stops observing.
				unbind(action.graphicProperty());
			}
		});
		// Style classes are attached to the action using a specific property.
		Optional.ofNullable((String[]) action.getProperties().get(STYLE_CLASS_PROPERTY)).ifPresent(styleClass -> menuItem.getStyleClass().addAll(styleClass));
		// We attach a property change listener on the action to react to property change of the menuItem (id and selector) made from the
		// action.
		if (!action.getProperties().containsKey(PROPERTIES_LISTENER_PROPERTY)) {
			final MapChangeListener<Object, Object> listener = (MapChangeListener.Change<? extends Object, ? extends Object> change) -> {
				if (ID_PROPERTY.equals(change.getKey())) {
					// Id is updated only if it corresponds to the previous id associated to the action to ensure we use the right id for
					// the menu item.
					if (change.wasRemoved() && change.wasAdded()) {
						if (Objects.equals(menuItem.getId(), change.getValueRemoved())) {
							menuItem.setId((String) change.getValueAdded());
						}
					} else if (change.wasRemoved()) {
						if (Objects.equals(menuItem.getId(), change.getValueRemoved())) {
							menuItem.setId(null);
						}
					} else {
						// We only update the menu item id if it is blank.
						if (StringUtils.isBlank(menuItem.getId())) {
							menuItem.setId((String) change.getValueAdded());
						}
					}
				} else if (STYLE_CLASS_PROPERTY.equals(change.getKey())) {
					// Old classes are removed before the new ones are added.
					if (change.wasRemoved() && change.wasAdded()) {
						String[] sClass = (String[]) change.getValueRemoved();
						if (sClass != null) {
							menuItem.getStyleClass().removeAll(sClass);
						}
						sClass = (String[]) change.getValueAdded();
						if (sClass != null) {
							menuItem.getStyleClass().addAll(sClass);
						}
					} else if (change.wasRemoved()) {
						final String[] sClass = (String[]) change.getValueRemoved();
						if (sClass != null) {
							menuItem.getStyleClass().removeAll(sClass);
						}
					} else {
						final String[] sClass = (String[]) change.getValueAdded();
						if (sClass != null) {
							menuItem.getStyleClass().addAll(sClass);
						}
					}
				}
			};
			action.getProperties().addListener(listener);
			action.getProperties().put(PROPERTIES_LISTENER_PROPERTY, listener);
		}
		return menuItem;
	}

	/**
	 * Creates a menu item from the specified action such that every change made to the action is reflected in the built menu item.
	 *
	 * @param action the menu item's action. Nonnull.
	 *
	 * @return the newly created menu item.
	 */
	public static MenuItem menuItemFrom(final Action action) {
		return configureMenuItem(action, new MenuItem());
	}

	/**
	 * Updates the action accelerator and graphics to the specified values.
	 *
	 * @param action the action to update. Nonnull.
	 * @param graphics the new graphics of the action.
	 * @param accelerator the new accelerator of the action.
	 *
	 * @return the updated action.
	 */
	public static Action update(final Action action, final Node graphics, final KeyCombination accelerator) {
		// Fails with NullPointerException before any property changes. A null graphics or
		// accelerator clears that property.
		Objects.requireNonNull(action);
		action.setAccelerator(accelerator);
		action.setGraphic(graphics);
		return action;
	}

	/**
	 * Updates the action accelerator, graphics and long text to the specified values.
	 *
	 * @param action the action to update. Nonnull.
	 * @param graphics the new graphics of the action.
	 * @param longText the new long text description of the action.
	 * @param accelerator the new accelerator of the action.
	 *
	 * @return the updated action.
	 */
	public static Action update(final Action action, final Node graphics, final String longText, final KeyCombination accelerator) {
		Objects.requireNonNull(action);
		action.setAccelerator(accelerator);
		action.setGraphic(graphics);
		action.setLongText(longText);
		return action;
	}

	/**
	 * Updates the action accelerator, graphics disabled and selected properties to the specified values.
	 *
	 * @param action the action to update. Nonnull.
	 * @param graphics the new graphics of the action.
	 * @param accelerator the new accelerator of the action.
	 * @param disabled the new disabled property of the action.
	 * @param selected the new selected property of the action.
	 *
	 * @return the updated action.
	 */
	public static Action update(final Action action, final Node graphics, final KeyCombination accelerator, final boolean disabled, final boolean selected) {
		Objects.requireNonNull(action);
		action.setAccelerator(accelerator);
		action.setDisabled(disabled);
		action.setGraphic(graphics);
		action.setSelected(selected);
		return action;
	}

	/**
	 * Updates the action accelerator, graphics, long text, disabled and selected properties to the specified values.
	 *
	 * @param action the action to update. Nonnull.
	 * @param graphics the new graphics of the action.
	 * @param longText the new long text description of the action.
	 * @param accelerator the new accelerator of the action.
	 * @param disabled the new disabled property of the action.
	 * @param selected the new selected property of the action.
	 *
	 * @return the updated action.
	 */
	public static Action update(final Action action, final Node graphics, final String longText, final KeyCombination accelerator, final boolean disabled,
			final boolean selected) {
		Objects.requireNonNull(action);
		action.setAccelerator(accelerator);
		action.setDisabled(disabled);
		action.setGraphic(graphics);
		action.setLongText(longText);
		action.setSelected(selected);
		return action;
	}

	/**
	 * Updates the action accelerator, graphics, long text, disabled, selected and style properties to the specified values.
	 *
	 * @param action the action to update. Nonnull.
	 * @param graphics the new graphics of the action.
	 * @param longText the new long text description of the action.
	 * @param accelerator the new accelerator of the action.
	 * @param disabled the new disabled property of the action.
	 * @param selected the new selected property of the action.
	 * @param style the new style of the action.
	 *
	 * @return the updated action.
	 */
	public static Action update(final Action action, final Node graphics, final String longText, final KeyCombination accelerator, final boolean disabled,
			final boolean selected, final String style) {
		Objects.requireNonNull(action);
		action.setAccelerator(accelerator);
		action.setDisabled(disabled);
		action.setGraphic(graphics);
		action.setLongText(longText);
		action.setSelected(selected);
		action.setStyle(style);
		return action;
	}

	/**
	 * A node can belong to only one parent, so each button or menu item gets its own graphic. An
	 * ImageView copy keeps only the image, not its other settings. Any other node type, and null,
	 * give no graphic.
	 */
	private static Node copyNode(final Node node) {
		if (node instanceof ImageView) {
			final ImageView imageView = (ImageView) node;
			return new ImageView(imageView.getImage());
		} else if (node instanceof Duplicatable) {
			final Duplicatable<?> duplicatable = (Duplicatable<?>) node;
			return (Node) duplicatable.duplicate();
		} else if (node instanceof SVGImage) {
			final SVGImage svgImage = (SVGImage) node;
			final SVGContent svgContent = svgImage.getSVGContent();
			// An SVG image read from a URL is loaded again from that URL. Otherwise a new SVGImage
			// is built on the same content.
			if (svgContent.isFromURL()) {
				return JavaFxUtil.loadSvg(svgContent.url);
			}
			return new SVGImage(svgContent);
		}
		return null;
	}

	// Mandatory instance fields
	private final String text;

	/**
	 * Null when built with the text-only constructor.
	 */
	private final Consumer<ActionEvent> eventHandler;

	// Optional instance fields.
	private KeyCombination accelerator;

	private boolean disabled;

	/**
	 * Read each time a handler is set on a built action, not copied at build time.
	 */
	private boolean disableOnCallback;

	private Node graphics;

	private String id;

	private String longText;

	private boolean selected;

	private String style;

	private String[] classes;

	/**
	 * Constructor.
	 *
	 * @param text the action text. Nonnull.
	 */
	public ActionBuilder(final String text) {
		// The cast picks the Consumer constructor, since the null alone would be ambiguous with
		// the Runnable one.
		this(text, (Consumer<ActionEvent>) null);
	}

	/**
	 * Constructor with no text.
	 *
	 * @param callback the action callback. Nonnull.
	 */
	public ActionBuilder(final Runnable callback) {
		// The Runnable ignores the event.
		this(null, (e) -> callback.run());
	}

	/**
	 * Constructor with no text.
	 *
	 * @param eventHandler the action callback. Nonnull.
	 */
	public ActionBuilder(final Consumer<ActionEvent> eventHandler) {
		this(null, eventHandler);
	}

	/**
	 * Constructor.
	 *
	 * @param text the action text. Nullable.
	 * @param callback the action callback. Nonnull.
	 */
	public ActionBuilder(final String text, final Runnable callback) {
		this(text, (e) -> callback.run());
	}

	/**
	 * Constructor.
	 *
	 * @param text the action text. Nullable.
	 * @param eventHandler the action callback. Nonnull.
	 */
	public ActionBuilder(final String text, final Consumer<ActionEvent> eventHandler) {
		this.text = text;
		this.eventHandler = eventHandler;
	}

	/**
	 * Sets the new accelerator of the action.
	 *
	 * @param accelerator the new action accelerator. Nullable.
	 *
	 * @return this builder.
	 */
	public ActionBuilder accelerator(final KeyCombination accelerator) {
		this.accelerator = accelerator;
		return this;
	}

	/**
	 * Builds the action instance.
	 *
	 * @return the newly created action.
	 */
	public Action build() {
		final Action action = new Action(text, eventHandler) {
			@Override
			protected void setEventHandler(final Consumer<ActionEvent> eventHandler) {
				// Every handler set on the built action passes through this method. With
				// disableOnCallback it is wrapped; a null handler is kept as is.
				Consumer<ActionEvent> handler = eventHandler;
				if (disableOnCallback && eventHandler != null) {
					handler = (e) -> {
						// The action is disabled before the callback runs, so a second trigger
						// meanwhile is ignored. It stays disabled until something enables it
						// again.
						setDisabled(true);
						eventHandler.accept(e);
					};
				}
				super.setEventHandler(handler);
			}
		};
		action.setAccelerator(this.accelerator);
		action.setDisabled(this.disabled);
		action.setGraphic(this.graphics);
		action.setLongText(this.longText);
		action.setSelected(this.selected);
		action.setStyle(this.style);
		action.getProperties().put(STYLE_CLASS_PROPERTY, classes);
		// The id entry is only added when an id was given.
		if (id != null) {
			action.getProperties().put(ID_PROPERTY, id);
		}
		if (classes != null) {
			action.getProperties().put(STYLE_CLASS_PROPERTY, classes);
		}
		return action;
	}

	/**
	 * Sets the new disabled property value of the action.
	 *
	 * @param disabled the action's disabled property value.
	 *
	 * @return this builder.
	 */
	public ActionBuilder disabled(final boolean disabled) {
		this.disabled = disabled;
		return this;
	}

	/**
	 * Sets whether the action gets disabled when it is invoked.
	 *
	 * @param disableOnCallback the action's disabled property on trigger.
	 *
	 * @return this builder.
	 */
	public ActionBuilder disableOnCallback(final boolean disableOnCallback) {
		this.disableOnCallback = disableOnCallback;
		return this;
	}

	/**
	 * Sets the new graphics of the action.
	 *
	 * @param graphics the new action graphics. Nullable.
	 *
	 * @return this builder.
	 */
	public ActionBuilder graphics(final Node graphics) {
		this.graphics = graphics;
		return this;
	}

	/**
	 * Sets the action id.
	 *
	 * @param id the action id. Nullable.
	 *
	 * @return this builder.
	 */
	public ActionBuilder id(final String id) {
		this.id = id;
		return this;
	}

	/**
	 * Sets the action long text.
	 *
	 * @param longText the new action long text. Nullable.
	 *
	 * @return this builder.
	 */
	public ActionBuilder longText(final String longText) {
		this.longText = longText;
		return this;
	}

	/**
	 * Sets the new selected property value of the action.
	 *
	 * @param selected the action's selected property value.
	 *
	 * @return this builder.
	 */
	public ActionBuilder selected(final boolean selected) {
		this.selected = selected;
		return this;
	}

	/**
	 * Sets the action style.
	 *
	 * @param style the action style. Nullable.
	 *
	 * @return this builder.
	 */
	public ActionBuilder style(final String style) {
		this.style = style;
		return this;
	}

	/**
	 * Sets the action style classes.
	 *
	 * @param classes the action style classes.
	 *
	 * @return this builder.
	 */
	public ActionBuilder styleClass(final String... classes) {
		this.classes = classes;
		return this;
	}

}
