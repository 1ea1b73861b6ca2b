/*
 * Holds display settings for one ControlState and defines its JSON form. Auto-detection is off for
 * fields, getters and setters, so only the four getters marked @JsonProperty are written, in the
 * order state, customName, separator, offTimerInterval. The no-argument constructor leaves state
 * null until it is set.
 */
package com.pelviria.roastingintelligence.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonUnwrapped;

import org.pelviria.roastingintelligence.model.ControlState;

@JsonPropertyOrder({ "state", "customName", "separator", "offTimerInterval" })
@JsonAutoDetect(fieldVisibility = Visibility.NONE, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public class ControlStateConfiguration {
	@JsonUnwrapped
	private ControlState state;
	// Starts false and is not written to JSON, because isEnabled has no @JsonProperty annotation.
	private boolean enabled = false;
	private String customName = null;
	private SeparatorType separator = SeparatorType.NONE;
	// Kept non-negative by setOffTimerInterval.
	private long offTimerInterval = 0;

	public ControlStateConfiguration() {

	}

	public ControlStateConfiguration(ControlState state) {
		this.state = state;
	}

	@JsonProperty
	public ControlState getState() {
		return this.state;
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@JsonProperty
	public String getCustomName() {
		return this.customName;
	}

	public void setCustomName(String customName) {
		this.customName = customName;
	}

	@JsonProperty
	public SeparatorType getSeparator() {
		return this.separator;
	}

	public void setSeparator(SeparatorType separator) {
		this.separator = separator;
	}

	@JsonProperty
	public long getOffTimerInterval() {
		return this.offTimerInterval;
	}

	public void setOffTimerInterval(long offTimerInterval) {
		// Negative input is clamped rather than rejected; for example, -500 is stored as 0.
		this.offTimerInterval = Math.max(0, offTimerInterval);
	}
}
