// Stand-in for the prediction service (a machine-learning model server, not available here): curve, first crack and flick predictions.
package server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.NoSuchElementException;

/**
 * Answers {@code POST /v1/models/NAME:predict} with {@code {"instances":[{...}]}} as the program sends it; of that it
 * reads the bean temperature curve (one value a second), its unit and the gas curve (percent, one value a second).
 * Instead of a model it carries the bean curve on with its rise over the last {@link #WINDOW} seconds.
 * <ul>
 * <li>{@code curve_prediction_v2}: the next {@link #HORIZON} seconds of the carried-on curve, from the request
 * interval (the property {@code curvePrediction.requestInterval}) after the last value on, where the program draws
 * them.</li>
 * <li>{@code first_crack_prediction_v2}: seconds from the curve's length rounded down to 10 s until the carried-on
 * curve reaches {@link #FIRST_CRACK} &deg;C; the 10 and 90 percentiles with a rise 15 % faster and slower.</li>
 * <li>{@code flick_prediction_v1}: the likelihood of a late rise of the rate of rise, logistic in the change of the
 * rise (&deg;C a minute, last window against the one before) plus the gas above half, in tens of percent.</li>
 * </ul>
 */
final class Predictions {

	static final String PATH = "/v1/models/";

	/** Seconds over which the recent rise is taken. */
	private static final int WINDOW = 30;

	/** Seconds of curve predicted. */
	private static final int HORIZON = 180;

	private static final double FIRST_CRACK = 196.0;

	private final Store _store;

	Predictions(final Store store) {
		_store = store;
	}

	void handle(final Call call) throws IOException {
		final JsonNode input = call.json().path("instances").path(0);
		final ObjectNode answer = JsonNodeFactory.instance.objectNode();
		final ArrayNode predictions = answer.putArray("predictions");
		final String model = call.getPath().substring(PATH.length());
		if ("curve_prediction_v2:predict".equals(model)) {
			final JsonNode curve = input.path("curve_bean_temp");
			final int last = curve.size() - 1;
			final int ahead = _store.records("properties")
					.filter(property -> "curvePrediction.requestInterval".equals(property.path("name").asText()))
					.mapToInt(property -> property.path("value").asInt()).findFirst().orElse(1);
			final ArrayNode values = predictions.addArray();
			for (int i = 0; i < HORIZON; i++) {
				values.add(curve.get(last).asDouble() + rise(curve, last) * (ahead + i));
			}
		} else if ("first_crack_prediction_v2:predict".equals(model)) {
			final JsonNode curve = input.path("curve_bean_temp");
			final int last = curve.size() - 1;
			final double toGo = Math.max(0.0,
					RestApi.convert(FIRST_CRACK, "CELSIUS", input.path("unit_bean_temp").asText()) - curve.get(last).asDouble());
			// a curve that does not rise is taken to rise by one degree a minute
			final double rise = Math.max(rise(curve, last), 1.0 / 60.0);
			final double sinceReference = last - curve.size() / 10 * 10;
			predictions.addObject()
					.put("prediction_10_percentile", sinceReference + toGo / (rise * 1.15))
					.put("prediction_50_percentile", sinceReference + toGo / rise)
					.put("prediction_90_percentile", sinceReference + toGo / (rise * 0.85));
		} else if ("flick_prediction_v1:predict".equals(model)) {
			final JsonNode curve = input.path("bean_temp");
			final JsonNode gas = input.path("gas");
			final int last = curve.size() - 1;
			final String unit = input.path("unit_bean_temp").asText();
			final double change = 60.0 * (RestApi.convert(rise(curve, last) - rise(curve, last - WINDOW), unit, "CELSIUS")
					- RestApi.convert(0.0, unit, "CELSIUS"));
			final double x = change + (gas.path(gas.size() - 1).asDouble() - 50.0) / 10.0;
			predictions.addArray().add(1.0 / (1.0 + Math.exp(-x)));
		} else {
			throw new NoSuchElementException("No model " + model);
		}
		call.json(200, answer);
	}

	/**
	 * @return the rise a second of the curve over the {@link #WINDOW} seconds up to index {@code end}, 0 without any
	 */
	private static double rise(final JsonNode curve, final int end) {
		final int start = Math.max(0, end - WINDOW);
		return end > start ? (curve.get(end).asDouble() - curve.get(start).asDouble()) / (end - start) : 0.0;
	}
}
