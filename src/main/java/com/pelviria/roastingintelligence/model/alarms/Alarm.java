/*
 * Immutable alarm definition that can only be created through AlarmBuilder. Instances come either
 * from the static factories here or from Jackson, which calls the builder's with-methods for each
 * JSON property and then build(). The factories fix the type and triggering phase up front and
 * validate their arguments. The copying alarmBuilder overloads rebuild an existing alarm field by
 * field, so a caller can change one setting and build again. Static lists sort trigger strings
 * into event-based and measure-based alarms, and toString renders each type as a short label with
 * mm:ss times.
 */
package com.pelviria.roastingintelligence.model.alarms;

import com.pelviria.roastingintelligence.ui.audio.Sound;
import com.pelviria.util.model.Unit;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.awt.Color;
import java.text.MessageFormat;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.util.Messages;

@JsonDeserialize(builder = Alarm.AlarmBuilder.class)
@JsonPropertyOrder({ "audibleFeedback", "enabled", "id", "targetDirection", "targetMeasure", "timeOffset", "timeReference", "trigger", "triggeringPhase",
		"type", "unit", "visualFeedback", "visualFeedbackColor" })
public final class Alarm {
	public static final String ALARMS_FILE_BACKUP_EXTENSION = ".bak";
	public static final String ALARMS_FILE_NAME = "alarms";
	public static final String ALARMS_FILE = ALARMS_FILE_NAME + ".json";
	public static final String TIME_TRIGGER = "time";
	// Trigger names treated as events; together with TIME_TRIGGER, they are the only names
	// typeFromTrigger maps to EVENT_BASED.
	public static final List<String> EVENTS = List.of("turningPoint", "colorChange", "firstCrack", "secondCrack", "end", "gas");
	// Only isSupported consults this list; typeFromTrigger ignores it.
	public static final List<String> MEASURES = List.of("beanTemperature");

	private static final String NULL_TRIGGER_MESSAGE = "Null, empty or blank 'trigger' parameter.";
	private static final String NULL_PHASE_MESSAGE = "Null 'triggeringPhase' parameter.";

	// Copies every field of an existing alarm into a new builder. When duplicateId is false, the
	// copy keeps the builder's freshly generated random UUID, so the result does not equal the
	// source. Pass true to produce a replacement that carries the same id.
	public static AlarmBuilder alarmBuilder(Alarm alarm, boolean duplicateId) {
		Objects.requireNonNull(alarm, "Null 'alarm' parameter.");
		AlarmBuilder builder = (new AlarmBuilder(alarm.getType(), alarm.getTriggeringPhase()))
				.withAudibleFeedback(alarm.getAudibleFeedback())
				.withVisualFeedbackColor(alarm.getVisualFeedbackColor())
				.withEnabled(alarm.isEnabled())
				.withTargetDirection(alarm.getTargetDirection())
				.withTargetMeasure(alarm.getTargetMeasure())
				.withTimeOffset(alarm.getTimeOffset())
				.withTimeReference(alarm.getTimeReference())
				.withTrigger(alarm.getTrigger())
				.withVisualFeedback(alarm.isVisualFeedback());
		if (duplicateId)
			builder.withId(alarm.getId());
		return builder;
	}

	// Copies the alarm in the same way as the two-argument overload, but takes the triggering
	// phase from the argument instead of from the source alarm.
	public static AlarmBuilder alarmBuilder(Alarm alarm, AlarmTriggeringPhase triggeringPhase, boolean duplicateId) {
		Objects.requireNonNull(alarm, "Null 'alarm' parameter.");
		AlarmBuilder builder = (new AlarmBuilder(alarm.getType(), triggeringPhase))
				.withAudibleFeedback(alarm.getAudibleFeedback())
				.withVisualFeedbackColor(alarm.getVisualFeedbackColor())
				.withEnabled(alarm.isEnabled())
				.withTargetDirection(alarm.getTargetDirection())
				.withTargetMeasure(alarm.getTargetMeasure())
				.withTimeOffset(alarm.getTimeOffset())
				.withTimeReference(alarm.getTimeReference())
				.withTrigger(alarm.getTrigger())
				.withVisualFeedback(alarm.isVisualFeedback());
		if (duplicateId)
			builder.withId(alarm.getId());
		return builder;
	}
	// Validates the phase and trigger, then sets only the trigger. Every other field keeps the
	// builder default: enabled, direction ANY, orange visual feedback and Sound.LEGACY.
	public static AlarmBuilder eventAlarmBuilder(AlarmTriggeringPhase triggeringPhase, String trigger) {
		Objects.requireNonNull(triggeringPhase, NULL_PHASE_MESSAGE);
		Validate.notBlank(trigger, NULL_TRIGGER_MESSAGE);
		return (new AlarmBuilder(AlarmType.EVENT_BASED, triggeringPhase)).withTrigger(trigger);
	}

	// Rejects a null Measure here, although the builder's withTargetMeasure accepts null; toString
	// on a MEASURE_BASED alarm reads the measure.
	public static AlarmBuilder measureAlarmBuilder(AlarmTriggeringPhase triggeringPhase, String trigger, Measure targetMeasure) {
		Objects.requireNonNull(triggeringPhase, NULL_PHASE_MESSAGE);
		Validate.notBlank(trigger, NULL_TRIGGER_MESSAGE);
		Objects.requireNonNull(targetMeasure, "Null 'targetMeasure' parameter.");
		return (new AlarmBuilder(AlarmType.MEASURE_BASED, triggeringPhase)).withTrigger(trigger)
				.withTargetMeasure(targetMeasure);
	}

	// Builds the Measure from amount and unit; only the unit is checked for null, and the amount
	// is not checked.
	public static AlarmBuilder measureAlarmBuilder(AlarmTriggeringPhase triggeringPhase, String trigger, double amount, Unit unit) {
		Objects.requireNonNull(triggeringPhase, NULL_PHASE_MESSAGE);
		Validate.notBlank(trigger, NULL_TRIGGER_MESSAGE);
		Objects.requireNonNull(unit, "Null 'unit' parameter.");
		return (new AlarmBuilder(AlarmType.MEASURE_BASED, triggeringPhase)).withTrigger(trigger)
				.withTargetMeasure(amount, unit);
	}

	// Classifies by name alone: "time" and the EVENTS names give EVENT_BASED, and any other string
	// gives MEASURE_BASED. For example, both "beanTemperature" and an unlisted "fooBar" yield
	// MEASURE_BASED.
	public static AlarmType typeFromTrigger(String trigger) {
		return (EVENTS.contains(trigger) || TIME_TRIGGER.equals(trigger)) ? AlarmType.EVENT_BASED : AlarmType.MEASURE_BASED;
	}

	// Returns true only for triggers in MEASURES, in EVENTS or equal to "time". An alarm with any
	// other trigger is unsupported even though typeFromTrigger still assigns it a type.
	public static boolean isSupported(Alarm alarm) {
		String t = alarm.getTrigger();
		return MEASURES.contains(t) || EVENTS.contains(t) || TIME_TRIGGER.equals(t);
	}

	// Returns null for a null trigger. "end" and "gas" are replaced by fixed phrases before the
	// call to Messages.m_, and any other trigger string is passed to Messages.m_ as is.
	public static String getTranslatedTriggerVisualName(String trigger) {
		if (trigger == null) {
			return null;
		}
		return switch (trigger) {
			case "end" -> Messages.m_("End of profile");
			case "gas" -> Messages.m_("Gas comments");
			default -> Messages.m_(trigger);
		};
	};

	private final Sound audibleFeedback;
	private final boolean enabled;
	private final String id;
	private final AlarmTargetDirection targetDirection;
	private final Measure targetMeasure;
	private final long timeOffset;
	private final long timeReference;
	private final String trigger;
	private final AlarmTriggeringPhase triggeringPhase;
	private final AlarmType type;
	private final boolean visualFeedback;
	private final Color visualFeedbackColor;

	// Copies the builder state unchanged and validates nothing, so all checks happen earlier in
	// the factories and with-methods. An alarm built from the bare builder can therefore have a
	// null trigger or a null targetMeasure.
	private Alarm(AlarmBuilder builder) {
		this.audibleFeedback = builder.audibleFeedback;
		this.visualFeedbackColor = builder.visualFeedbackColor;
		this.enabled = builder.enabled;
		this.id = builder.id;
		this.targetMeasure = builder.targetMeasure;
		this.targetDirection = builder.targetDirection;
		this.timeOffset = builder.timeOffset;
		this.timeReference = builder.timeReference;
		this.trigger = builder.trigger;
		this.triggeringPhase = builder.triggeringPhase;
		this.type = builder.type;
		this.visualFeedback = builder.visualFeedback;
	}

	public Sound getAudibleFeedback() {
		return this.audibleFeedback;
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	public String getId() {
		return this.id;
	}

	public AlarmTargetDirection getTargetDirection() {
		return this.targetDirection;
	}

	public Measure getTargetMeasure() {
		return this.targetMeasure;
	}

	public long getTimeOffset() {
		return this.timeOffset;
	}

	public long getTimeReference() {
		return this.timeReference;
	}

	public String getTrigger() {
		return this.trigger;
	}

	public AlarmTriggeringPhase getTriggeringPhase() {
		return this.triggeringPhase;
	}

	public AlarmType getType() {
		return this.type;
	}

	public Color getVisualFeedbackColor() {
		return this.visualFeedbackColor;
	}

	public boolean isVisualFeedback() {
		return this.visualFeedback;
	}

	// Compares all twelve fields, including id, so two alarms with identical settings but
	// different ids are unequal. hashCode uses the same fields so the two methods stay consistent.
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (obj == this) {
			return true;
		}
		if (obj.getClass() != getClass()) {
			return false;
		}

		Alarm rhs = (Alarm) obj;
		return (new EqualsBuilder())
				.append(this.audibleFeedback, rhs.audibleFeedback)
				.append(this.enabled, rhs.enabled)
				.append(this.id, rhs.id)
				.append(this.targetDirection, rhs.targetDirection)
				.append(this.targetMeasure, rhs.targetMeasure)
				.append(this.timeOffset, rhs.timeOffset)
				.append(this.timeReference, rhs.timeReference)
				.append(this.trigger, rhs.trigger)
				.append(this.triggeringPhase, rhs.triggeringPhase)
				.append(this.type, rhs.type)
				.append(this.visualFeedback, rhs.visualFeedback)
				.append(this.visualFeedbackColor, rhs.visualFeedbackColor)
				.isEquals();
	}

	@Override
	public int hashCode() {
		return (new HashCodeBuilder(17, 13))
				.append(this.audibleFeedback)
				.append(this.enabled)
				.append(this.id)
				.append(this.targetDirection)
				.append(this.targetMeasure)
				.append(this.timeOffset)
				.append(this.timeReference)
				.append(this.trigger)
				.append(this.triggeringPhase)
				.append(this.type)
				.append(this.visualFeedback)
				.append(this.visualFeedbackColor)
				.toHashCode();
	}

	@Override
	public String toString() {
		String string;

		switch (this.type) {
			case EVENT_BASED -> {
				// Time-triggered alarms show the absolute timeReference in milliseconds through an
				// mm:ss pattern. In a zone whose offset is a whole number of hours, 90000 reads as
				// 01:30.
				if (TIME_TRIGGER.equals(trigger)) {
					string = Messages.m_("{0,time,mm:ss} Time", new Date(this.timeReference));
				} else {
					// Other event alarms show a sign for the direction, then the offset, then the
					// trigger name. For example, HIGHER with timeOffset 75000 and trigger
					// firstCrack gives "+ 01:15" followed by the name from
					// getTranslatedTriggerVisualName. ANY falls through to the default and shows
					// ±.
					String directionSign = switch (this.targetDirection) {
						case HIGHER -> "+";
						case LOWER -> "-";
						default -> "±";
					};
					string = MessageFormat.format("{0} {1,time,mm:ss} {2}", directionSign,
							new Date(this.timeOffset), getTranslatedTriggerVisualName(this.trigger));
				}
			}
			case MEASURE_BASED -> {
				// Measure alarms show the amount as a locale-formatted number, then the unit, then
				// the trigger name. targetMeasure must be non-null here, which both
				// measureAlarmBuilder factories ensure.
				string = MessageFormat.format("{0,number} {1} {2}",
						this.targetMeasure.getAmount(),
						Messages.m_(this.targetMeasure.getUnit()),
						getTranslatedTriggerVisualName(this.trigger));
			}
			default -> string = super.toString();
		}
		return string;
	}

	// Jackson deserializes through this builder. With the "with" prefix, each JSON property maps
	// to the matching method (for example, "timeOffset" to withTimeOffset), and build() then
	// produces the Alarm.
	@JsonPOJOBuilder(withPrefix = "with")
	public static final class AlarmBuilder {
		private Sound audibleFeedback = Sound.LEGACY;
		private boolean enabled = true;
		/**
		 * Each builder draws a new random id when it is created. Deserialized alarms without an
		 * "id" property, and copies made with duplicateId false, therefore get fresh ids.
		 */
		private String id = UUID.randomUUID().toString();
		private AlarmTargetDirection targetDirection = AlarmTargetDirection.ANY;
		private Measure targetMeasure = null;
		private long timeOffset = 0;
		private long timeReference = 0;
		private String trigger;
		private AlarmTriggeringPhase triggeringPhase = AlarmTriggeringPhase.ROASTING;
		private AlarmType type = AlarmType.EVENT_BASED;
		private boolean visualFeedback = true;
		private Color visualFeedbackColor = Color.ORANGE;

		@JsonCreator
		private AlarmBuilder() {
		}

		private AlarmBuilder(AlarmType type, AlarmTriggeringPhase triggeringPhase) {
			this.type = type;
			this.triggeringPhase = triggeringPhase;
		}

		public Alarm build() {
			return new Alarm(this);
		}

		public AlarmBuilder withAudibleFeedback(Sound audibleFeedback) {
			this.audibleFeedback = audibleFeedback;
			return this;
		}

		/**
		 * Stores null as the sound, which is how "no audible feedback" is represented;
		 * withAudibleFeedback(null) has the same effect.
		 */
		public AlarmBuilder withoutAudibleFeedback() {
			this.audibleFeedback = null;
			return this;
		}

		public AlarmBuilder withEnabled(boolean enabled) {
			this.enabled = enabled;
			return this;
		}

		public AlarmBuilder withId(String id) {
			this.id = id;
			return this;
		}

		/**
		 * Null is rejected and the default is ANY, so the direction switch in toString always
		 * receives a value.
		 */
		public AlarmBuilder withTargetDirection(AlarmTargetDirection targetDirection) {
			Objects.requireNonNull(targetDirection, "Null 'targetDirection' parameter.");
			this.targetDirection = targetDirection;
			return this;
		}

		public AlarmBuilder withTargetMeasure(Measure targetMeasure) {
			this.targetMeasure = targetMeasure;
			return this;
		}

		public AlarmBuilder withTargetMeasure(double amount, Unit unit) {
			this.targetMeasure = new Measure (amount, unit);
			return this;
		}

		/**
		 * Rejects negative offsets; zero is allowed and is the default.
		 */
		public AlarmBuilder withTimeOffset(long timeOffset) {
			if (timeOffset < 0)
				throw new IllegalArgumentException("Non-positive 'timeReference' parameter.");
			this.timeOffset = timeOffset;
			return this;
		}

		/**
		 * Converts to milliseconds first (2 MINUTES becomes 120000), and the millisecond overload
		 * then rejects negative results. TimeUnit.toMillis saturates at Long.MAX_VALUE instead of
		 * overflowing.
		 */
		public AlarmBuilder withTimeOffset(long timeOffset, TimeUnit timeUnit) {
			Objects.requireNonNull(timeUnit, "Null 'timeUnit' parameter.");
			return withTimeOffset(timeUnit.toMillis(timeOffset));
		}

		/**
		 * Value is in milliseconds and must not be negative; toString displays it for
		 * time-triggered alarms.
		 */
		public AlarmBuilder withTimeReference(long timeReference) {
			if(timeReference < 0)
				throw new IllegalArgumentException("Negative 'timeReference' parameter: " + timeReference);
			this.timeReference = timeReference;
			return this;
		}

		/**
		 * Rejects whitespace-only strings such as "  " as well as null and empty ones.
		 */
		public AlarmBuilder withTrigger(String trigger) {
			if(StringUtils.isBlank(trigger)) {
				throw new IllegalArgumentException("'trigger' parameter cannot be null, empty or blank.");
			}
			this.trigger = trigger;
			return this;
		}

		public AlarmBuilder withVisualFeedback() {
			return withVisualFeedback(true);
		}

		public AlarmBuilder withVisualFeedback(boolean visualFeedback) {
			this.visualFeedback = visualFeedback;
			return this;
		}

		public AlarmBuilder withoutVisualFeedback() {
			return withVisualFeedback(false);
		}

		/**
		 * Null colours are rejected and the default is orange, so the builder's colour is never
		 * null.
		 */
		public AlarmBuilder withVisualFeedbackColor(Color color) {
			Objects.requireNonNull(color, "Null 'color' parameter.");
			this.visualFeedbackColor = color;
			return this;
		}

		/**
		 * Package-private. The public factories set the type and phase through the constructor
		 * instead, and these two methods match the "triggeringPhase" and "type" JSON properties.
		 */
		AlarmBuilder withTriggeringPhase(AlarmTriggeringPhase triggeringPhase) {
			this.triggeringPhase = triggeringPhase;
			return this;
		}

		AlarmBuilder withType(AlarmType type) {
			this.type = type;
			return this;
		}
	}
}
