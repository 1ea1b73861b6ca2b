/*
 * Links a control slider to the device's auto mode. Clicks on either auto mode switcher queue a
 * debounced write of the negated toggle state. process reconciles incoming auto mode and measured
 * values with the toggle, the control panel's enabled state and any pending slider write. While a
 * write is pending, device values that disagree with it are ignored, so the toggle does not jump
 * back. bind pairs two handlers so that they share toggle and pending-write state, and it shows
 * only one of the two sliders, chosen by auto mode.
 */
package com.pelviria.roastingintelligence.ui.handler.measurement;

import com.pelviria.roastingintelligence.ui.components.ControlSlider;

import java.math.BigDecimal;

import javafx.animation.PauseTransition;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;
import javafx.util.Duration;

import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.Measure;

public abstract class ControlHandlerMode extends AbstractControlHandler {

	/**
	 * True when this slider's measurement equals the factory's auto mode measurement for it.
	 * process compares it with the toggle to decide whether the control panel stays enabled.
	 */
	protected boolean isAutoModeMeasurement;
	/**
	 * Set on each click and cleared once the device reports the requested value. bind shares it
	 * with a partner handler.
	 */
	protected SimpleBooleanProperty autoModeWriteIsPending = new SimpleBooleanProperty(false);
	protected final SimpleBooleanProperty autoModePendingValueToWrite = new SimpleBooleanProperty(false);
	/**
	 * Cleared while process sets the toggle from device data and restored right after, so that
	 * change is marked as not coming from the user.
	 */
	protected SimpleBooleanProperty autoModeIsUserInput = new SimpleBooleanProperty(true);
	/**
	 * One second, and each click restarts it, so only the last click in a quick series reaches the
	 * device.
	 */
	protected final PauseTransition autoToggleDebouncePause = new PauseTransition(Duration.seconds(1));
	
	public ControlHandlerMode(ControlSlider controlSlider) {
		super(controlSlider);

		isAutoModeMeasurement = controlSlider.getMeasurement().equals(
				measurementReaderWriter.getFactory().getAutoModeMeasurement(controlSlider.getMeasurement())
			);

		controlSlider.getAutoModeToggle().setVisible(true);
		
		// add the click event only to toggle
		
		EventHandler<? super MouseEvent> clickHandler = event -> {
			// The value to write is the negation of the toggle's state at the moment the click is
			// handled.
			boolean newAutoMode = !controlSlider.getAutoModeToggle().isOn();

			//Debounce, otherwise we might get flooded with writes
			autoModePendingValueToWrite.set(newAutoMode);
			autoModeWriteIsPending.set(true);
			// The finish action is replaced on each click and captures that click's value, so the
			// single write uses the latest choice.
			autoToggleDebouncePause.setOnFinished((t) -> measurementReaderWriter.setAutoMode(newAutoMode, controlMeasurement));
			autoToggleDebouncePause.playFromStart();
		};
		// The same handler goes on both switchers, so a click on either one queues a write.
		controlSlider.getAutoModeToggle().getSwitcher().addEventHandler(MouseEvent.MOUSE_CLICKED, clickHandler);
		controlSlider.getToggle().getAutoModeToggle().getSwitcher().addEventHandler(MouseEvent.MOUSE_CLICKED, clickHandler);
	}

	public boolean isInAutoMode() {
		return controlSlider.getAutoModeToggle().isOn();
	}

	public Boolean getAutoMode() {
		return measurementReaderWriter.getAutoMode(controlMeasurement);
	}
	
	public boolean process(Channel channel, Measure measure, Boolean autoMode) {

		// A pending write counts as done once the device reports the requested value or reports no
		// value. Example: pending true and device reports false, so the write stays pending and
		// the toggle is not reset to false.
		if (autoModeWriteIsPending.get() && (autoMode == null || autoModePendingValueToWrite.getValue().equals(autoMode))) {
			autoModeWriteIsPending.set(false);
		}			
	
		//If we have just written to the device, ignore any old values
		if(!autoModeWriteIsPending.get()) {
			if(autoMode != null) {
				controlSlider.setDisable(false);

				// autoMode is non-null here, so it unboxes safely for the comparison with the
				// toggle's boolean.
				if (autoMode != controlSlider.getAutoModeToggle().onProperty().get()) {
					autoModeIsUserInput.set(false);
					controlSlider.getAutoModeToggle().setOn(autoMode);
					autoModeIsUserInput.set(true);
				}
			}
			// An unknown auto mode disables the whole slider and returns false, but only when no
			// write is pending.
			if(autoMode == null) {
				controlSlider.setDisable(true);
				return false;
			}
		}
		
		// The panel is disabled when there is no measure, or when the toggle's mode does not match
		// this slider's kind of measurement; otherwise a disabled panel is enabled again.
		if (measure == null) {
			controlSlider.getControlPanel().setDisable(true);
		} else if (isAutoModeMeasurement != isInAutoMode()) { 
			controlSlider.getControlPanel().setDisable(true);
		} else if (controlSlider.getControlPanel().isDisable()) {
			controlSlider.getControlPanel().setDisable(false);
		}
		
		// While the user drags the slider, incoming values are not applied.
		if (controlSlider.getSlider().isValueChanging()) {
			return false;
		} else if (controlSlider.getWriteToDeviceIsPending().get() && measure != null) {
			// Converts the device amount into the slider's unit and rounds it the way the slider
			// does. This lets it match the pending value exactly, because BigDecimal equality also
			// compares scale.
			BigDecimal receivedValue = ControlSlider.round(sourceUnit.from(BigDecimal.valueOf(measure.getAmount()), unit));
			if(receivedValue.equals(controlSlider.getPendingValueToWrite())) {
				controlSlider.getWriteToDeviceIsPending().set(false);
			}
			// Returns false while a slider write is pending, even when this value confirms it, so
			// the next value is the first one applied.
			return false;
		}
		return true;
	}
	
	public void bind(ControlHandlerMode controlHandler) {
		//Unbind old stuff
		if (controlHandler.getControlSlider().visibleProperty().isBound()) {
			controlHandler.getControlSlider().visibleProperty().unbind();
		}
		if(controlHandler.getControlSlider().getToggle().visibleProperty().isBound()) {
			controlHandler.getControlSlider().getToggle().visibleProperty().unbind();
		}
		
		// The partner slider shows when it is configured and either auto mode is off or this
		// slider is not configured. Example: both configured, auto mode on, so the partner is
		// hidden.
		BooleanBinding configuredBinding = controlHandler.getControlSlider().configuredProperty()
				//Only show control if auto mode is off, or if this handler's slider is not configured
				.and(controlHandler.getControlSlider().getAutoModeToggle().onProperty().not()
					.or(this.getControlSlider().configuredProperty().not())
					);
		
		//Bind the new
		controlHandler.getControlSlider().visibleProperty().bind(configuredBinding.and(controlHandler.getControlSlider().displayableProperty()));
		controlHandler.getControlSlider().getToggle().visibleProperty().bind(configuredBinding.and(controlHandler.getControlSlider().getToggle().displayableProperty()));
		
		//Is there a better way to make sure the old one gets closed when the new one appears? 
		controlHandler.getControlSlider().getToggle().visibleProperty().addListener((ov, old, newVal) ->  {
			if (newVal == true) {
				controlHandler.getControlSlider().getToggle().getToggleButton().fire();
			}
		});
				
		//Similarly, unbind for this handler's slider
		if (this.getControlSlider().visibleProperty().isBound()) {
			this.getControlSlider().visibleProperty().unbind();
		}
		if(this.getControlSlider().getToggle().visibleProperty().isBound()) {
			this.getControlSlider().getToggle().visibleProperty().unbind();
		}
		// This slider uses the mirror rule: it shows when it is configured and either auto mode is
		// on or the partner is not configured.
		configuredBinding = this.getControlSlider().configuredProperty()
				.and(this.getControlSlider().getAutoModeToggle().onProperty()
						.or(controlHandler.getControlSlider().configuredProperty().not())
				);
		
		this.getControlSlider().visibleProperty().bind(configuredBinding.and(this.getControlSlider().displayableProperty()));
		this.getControlSlider().getToggle().visibleProperty().bind(configuredBinding.and(this.getControlSlider().getToggle().displayableProperty()));
		
		this.getControlSlider().getToggle().visibleProperty().addListener((ov, old, newVal) ->  {
			if (newVal == true) {
				this.getControlSlider().getToggle().getToggleButton().fire();
			}
		});
		
		//Bind the properties
		controlHandler.getControlSlider().getAutoModeToggle().onProperty().bindBidirectional(
				this.getControlSlider().getAutoModeToggle().onProperty()
			);
		// With these shared flags, a click handled by either handler is respected when the other
		// processes device values.
		controlHandler.autoModePendingValueToWrite.bindBidirectional(this.autoModePendingValueToWrite);
		controlHandler.autoModeWriteIsPending.bindBidirectional(this.autoModeWriteIsPending);
		controlHandler.autoModeIsUserInput.bindBidirectional(this.autoModeIsUserInput);
	}
}
