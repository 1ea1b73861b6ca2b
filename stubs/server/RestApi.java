// Stand-in for the Pelviria server (not available here): the REST API under /api/rest/v3 that the program's
// CsarConnectionImpl calls, with the JSON shapes of the program's model classes.
package server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * The resources of the API, answered from and stored into the {@link Store}: users, groups and their members,
 * machines, properties, profiles and their references, lots (search, analyses), roasts (processing records: started,
 * finished, updated; with charge and end temperatures derived from the curves), goals and the consistency checks of
 * roasts against them, between-batch logs, schedules, worker tasks, preferences, blends and helpdesk tickets.
 */
final class RestApi {

	private static final ObjectMapper MAPPER = new ObjectMapper();
	private static final double KG_PER_LB = 0.45359237;
	private static final String FEATURE_FLAGS = "user.featureFlags";
	private static final String PRIMARY_CURVE = "beanTemperature";
	private static final Pattern PART_NAME = Pattern.compile("\\bname=\"([^\"]*)\"");
	private static final Pattern PART_FILENAME = Pattern.compile("\\bfilename=\"([^\"]*)\"");

	private final Store _store;

	RestApi(final Store store) {
		_store = store;
	}

	/**
	 * Answers the request for the resource at the path (below {@code /api/rest/v3}) made by the user.
	 *
	 * @throws NoSuchElementException for an unknown resource or id
	 * @throws IllegalArgumentException for an invalid request
	 */
	void handle(final Call call, final String user, final List<String> path) throws IOException {
		final String route = call.getMethod() + " " + String.join("/", path);
		if (on(route, "HEAD log/*")) {
			call.empty(200);
		} else if (on(route, "GET user/current")) {
			call.json(200, user(user));
		} else if (on(route, "GET user/*")) {
			call.json(200, user(path.get(1)));
		} else if (on(route, "GET group")) {
			call.json(200, array(groupCodes(user).stream().map(this::group)));
		} else if (on(route, "GET group/*")) {
			call.json(200, group(path.get(1)));
		} else if (on(route, "GET group/*/contract")) {
			call.json(200, found(group(path.get(1)).get("contract"), "contract"));
		} else if (on(route, "GET group/*/groupMember/current")) {
			call.json(200, found(_store.records("groupMembers").filter(member -> is(member, "groupCode", path.get(1))
					&& is(member, "username", user)).findFirst().orElse(null), "group member"));
		} else if (on(route, "GET machine/full")) {
			final Set<String> codes = groupCodes(user);
			call.json(200, array(_store.records("machines").filter(m -> codes.contains(m.path("group").path("code").asText()))));
		} else if (on(route, "GET machine/*")) {
			call.json(200, _store.get("machines", number(path.get(1))));
		} else if (on(route, "GET property/*")) {
			call.json(200, found(property(call, path.get(1)), "property " + path.get(1)));
		} else if (on(route, "GET property/*/value")) {
			call.json(200, propertyValue(call, path.get(1)));
		} else if (on(route, "GET profile")) {
			call.json(200, array(where("profiles", "machineId", call.params("machineId"))));
		} else if (on(route, "POST profile/*/reference")) {
			markReference(_store.get("profiles", number(path.get(1))), call.json());
			call.empty(204);
		} else if (on(route, "GET lot")) {
			call.json(200, array(searchLots(call)));
		} else if (on(route, "GET lot/*")) {
			call.json(200, _store.get("lots", number(path.get(1))));
		} else if (on(route, "GET lot/*/latestAnalysis")) {
			call.json(200, latestAnalysis(number(path.get(1)), call.param("resultType")));
		} else if (on(route, "POST processing")) {
			call.json(200, startRoast(call, user));
		} else if (on(route, "GET processing/goal")) {
			call.json(200, array(where("goals", "groupCode", call.params("groupCode"))));
		} else if (on(route, "GET processing/check")) {
			call.json(200, checks(call.param("groupCode"), call.params("ids")));
		} else if (on(route, "GET processing/*")) {
			call.json(200, processingRecord(number(path.get(1)), call.param("unit")));
		} else if (on(route, "PUT processing/*")) {
			updateRoast(number(path.get(1)), (ObjectNode) call.json());
			call.empty(204);
		} else if (on(route, "(POST|PUT) processing/*/endWeight")) {
			setEndWeight(number(path.get(1)), call.json());
			call.empty(204);
		} else if (on(route, "POST processing/*/measures")) {
			final JsonNode measure = call.json();
			measures(number(path.get(1))).set(measure.path("name").asText(), measure.get("value"));
			call.empty(204);
		} else if (on(route, "DELETE processing/*/measures/*")) {
			measures(number(path.get(1))).remove(path.get(3));
			call.empty(204);
		} else if (on(route, "GET betweenBatchLog")) {
			call.json(200, array(where("betweenBatchLogs", "nextBatch", call.params("nextBatches[]"))));
		} else if (on(route, "POST betweenBatchLog")) {
			call.json(201, storeBetweenBatchLog((ObjectNode) call.json()));
		} else if (on(route, "GET schedule")) {
			call.json(200, array(where("schedules", "machineId", call.params("machineId"))
					.filter(schedule -> !is(schedule, "status", "DONE"))));
		} else if (on(route, "PUT schedule/*")) {
			updateSchedule(_store.get("schedules", number(path.get(1))), call.json());
			call.empty(204);
		} else if (on(route, "GET taskInstance")) {
			call.json(200, array(where("tasks", "machineId", call.params("machineId"))));
		} else if (on(route, "PUT taskInstance/*")) {
			final ObjectNode task = (ObjectNode) call.json();
			task.remove("id");
			_store.get("tasks", number(path.get(1))).setAll(task);
			call.empty(204);
		} else if (on(route, "GET preferences/.+")) {
			call.json(200, found(preferences(user, path).get("content"), "preferences"));
		} else if (on(route, "POST preferences/.+")) {
			preferences(user, path).set("content", call.json());
			call.empty(204);
		} else if (on(route, "POST helpdesk/ticket")) {
			final ObjectNode ticket = createTicket(call);
			call.header("Location", call.getBaseUrl() + "/api/rest/v3/helpdesk/ticket/" + ticket.get("id"));
			call.json(201, ticket);
		} else if (on(route, "GET helpdesk/ticket/*")) {
			call.json(200, _store.get("tickets", number(path.get(1))));
		} else if (on(route, "POST blend")) {
			call.json(200, createBlend(call, user));
		} else if (on(route, "GET blendProfile")) {
			call.json(200, array(where("blendProfiles", "groupCode", call.params("groupCode"))));
		} else {
			throw new NoSuchElementException("No resource " + route);
		}
	}

	/**
	 * @return true if the route matches the pattern, a regular expression in which {@code *} stands for one segment
	 */
	private static boolean on(final String route, final String pattern) {
		return route.matches(pattern.replace("*", "[^/]+"));
	}

	private ObjectNode user(final String username) {
		final ObjectNode user = _store.records("users").filter(u -> is(u, "username", username)).findFirst()
				.orElseThrow(() -> new NoSuchElementException("No user " + username)).deepCopy();
		user.remove("password");
		return user;
	}

	private Set<String> groupCodes(final String username) {
		return _store.records("groupMembers").filter(member -> is(member, "username", username))
				.map(member -> member.path("groupCode").asText()).collect(Collectors.toCollection(LinkedHashSet::new));
	}

	private ObjectNode group(final String code) {
		return _store.records("groups").filter(group -> is(group, "code", code)).findFirst()
				.orElseThrow(() -> new NoSuchElementException("No group " + code));
	}

	/**
	 * @return the property of that name whose group and user (where it has them) are those asked for, or null
	 */
	private ObjectNode property(final Call call, final String name) {
		return _store.records("properties").filter(property -> is(property, "name", name)
				&& (!property.has("groupCode") || is(property, "groupCode", call.param("groupCode")))
				&& (!property.has("username") || is(property, "username", call.param("username"))))
				.findFirst().orElse(null);
	}

	private JsonNode propertyValue(final Call call, final String name) {
		if (FEATURE_FLAGS.equals(name)) {
			// The stand-in grants no feature flag: beta access stays with the real server
			return MAPPER.createArrayNode();
		}
		final ObjectNode property = property(call, name);
		return property != null ? property.get("value") : NullNode.getInstance();
	}

	private void markReference(final ObjectNode profile, final JsonNode reference) {
		final long lotId = reference.path("lot").asLong();
		_store.get("processing", lotId);
		profile.putObject("reference").put("lotId", lotId);
		profile.put("referenceLastModified", System.currentTimeMillis());
	}

	private Stream<ObjectNode> searchLots(final Call call) {
		final List<String> steps = call.params("processingStep");
		final String locationId = call.param("locationId");
		final String groupCode = call.param("groupCode");
		final String inventory = call.param("inventory");
		final String createdBy = call.param("createdBy");
		final String lastModifiedSince = call.param("lastModifiedSince");
		final long modifiedSince = lastModifiedSince != null ? number(lastModifiedSince) : Long.MIN_VALUE;
		final long since = startOfDay(call.param("since"), Long.MIN_VALUE);
		final long until = startOfDay(call.param("until"), Long.MAX_VALUE);
		Stream<ObjectNode> lots = _store.records("lots")
				.filter(lot -> steps.isEmpty() || steps.contains(lot.path("processingStep").asText()))
				.filter(lot -> locationId == null || locationId.equals(lot.path("location").path("id").asText()))
				.filter(lot -> groupCode == null || is(lot, "groupCode", groupCode))
				.filter(lot -> inventory == null || Boolean.parseBoolean(inventory) == lot.path("inventory").asBoolean())
				.filter(lot -> createdBy == null || is(lot, "createdBy", createdBy))
				.filter(lot -> lot.path("lastModifiedDate").asLong() >= modifiedSince)
				.filter(lot -> lot.path("creationDate").asLong() >= since && lot.path("creationDate").asLong() < until);
		final String sort = call.param("sort");
		if (sort != null) {
			final Comparator<ObjectNode> order = (a, b) -> compare(a.path(sort), b.path(sort));
			lots = lots.sorted("DESC".equalsIgnoreCase(call.param("sortOrder")) ? order.reversed() : order);
		}
		return lots.limit(call.param("perPage") != null ? number(call.param("perPage")) : Long.MAX_VALUE);
	}

	private JsonNode latestAnalysis(final long lotId, final String resultType) {
		return _store.records("analyses").filter(a -> a.path("lot").asLong() == lotId && is(a, "resultType", resultType))
				.max(Comparator.comparingLong(a -> a.path("date").asLong())).map(JsonNode.class::cast)
				.orElse(NullNode.getInstance());
	}

	/**
	 * Starts a roast: a new roasted lot from the sources in the body (taken off their lots) and its processing record.
	 *
	 * @return the roasted lot
	 */
	private ObjectNode startRoast(final Call call, final String user) throws IOException {
		final ObjectNode machine = _store.get("machines", number(call.param("machine")));
		final long startDate = number(call.param("startDate"));
		final ObjectNode profile = call.param("profile") != null ? _store.get("profiles", number(call.param("profile"))) : null;
		final ObjectNode lot = newLot("PR", machine.path("processingStep").asText(), machine.path("group").path("code").asText(),
				user, call.json());
		lot.put("name", profile != null ? profile.path("name").asText() : "Roast #" + lot.get("id"));
		lot.put("creationDate", startDate);
		lot.put("inventory", !machine.path("forSamples").asBoolean());
		final ObjectNode record = MAPPER.createObjectNode();
		record.put("id", lot.get("id").asLong());
		record.put("machine", machine.get("id").asLong());
		record.put("startDate", startDate);
		if (profile != null) {
			record.put("profile", profile.get("id").asLong());
		}
		record.put("worker", call.param("worker"));
		_store.list("processing").add(record);
		return lot;
	}

	/**
	 * @return the roast of the lot (its processing record with the lot), temperatures in the unit if given
	 */
	private ObjectNode processingRecord(final long lotId, final String unit) {
		final ObjectNode roast = _store.get("processing", lotId).deepCopy();
		roast.remove("id");
		roast.set("lot", _store.get("lots", lotId));
		if (unit != null) {
			roast.path("curves").forEach(curve -> {
				final String from = curve.path("unit").asText();
				if (isTemperature(from) && !from.equals(unit) && curve.path("values") instanceof ObjectNode values) {
					values.fields().forEachRemaining(value -> {
						if (value.getValue().isNumber()) {
							values.put(value.getKey(), convert(value.getValue().asDouble(), from, unit));
						}
					});
					((ObjectNode) curve).put("unit", unit);
				}
			});
			if (roast.path("measures") instanceof ObjectNode measures) {
				measures.fields().forEachRemaining(measure -> {
					final String from = measure.getValue().path("unit").asText();
					if (isTemperature(from) && !from.equals(unit)) {
						measure.setValue(measure(convert(measure.getValue().path("amount").asDouble(), from, unit), unit));
					}
				});
			}
		}
		return roast;
	}

	/**
	 * Stores the fields of the roast in the body (all when finishing, only the notes on an update) and derives the
	 * charge and end temperatures of its curves.
	 */
	private void updateRoast(final long lotId, final ObjectNode roast) {
		final ObjectNode record = _store.get("processing", lotId);
		roast.remove("lot");
		roast.remove("id");
		record.setAll(roast);
		final ObjectNode measures = record.withObjectProperty("measures");
		record.path("curves").fields().forEachRemaining(curve -> {
			final Iterator<JsonNode> values = curve.getValue().path("values").elements();
			JsonNode first = null;
			JsonNode last = null;
			while (values.hasNext()) {
				final JsonNode value = values.next();
				if (value.isNumber()) {
					first = first == null ? value : first;
					last = value;
				}
			}
			if (first != null) {
				final String unit = curve.getValue().path("unit").asText();
				measures.set("chargeTemperature-" + curve.getKey(), measure(first.asDouble(), unit));
				measures.set("endTemperature-" + curve.getKey(), measure(last.asDouble(), unit));
				if (PRIMARY_CURVE.equals(curve.getKey())) {
					measures.set("chargeTemperature", measure(first.asDouble(), unit));
					measures.set("endTemperature", measure(last.asDouble(), unit));
				}
			}
		});
		_store.get("lots", lotId).put("lastModifiedDate", System.currentTimeMillis());
	}

	/**
	 * The end weight of a roast is the weight of its roasted lot, less what blends have taken off it.
	 */
	private void setEndWeight(final long lotId, final JsonNode weight) {
		final String unit = weight.path("unit").asText();
		final double taken = _store.records("lots")
				.flatMap(lot -> StreamSupport.stream(lot.path("sources").spliterator(), false))
				.filter(source -> source.path("lot").asLong() == lotId)
				.mapToDouble(source -> convert(source.path("weight").path("amount").asDouble(),
						source.path("weight").path("unit").asText(), unit))
				.sum();
		_store.get("processing", lotId).set("endWeight", weight);
		_store.get("lots", lotId).set("weight", measure(weight.path("amount").asDouble() - taken, unit));
		_store.get("lots", lotId).put("lastModifiedDate", System.currentTimeMillis());
	}

	private ObjectNode measures(final long lotId) {
		return _store.get("processing", lotId).withObjectProperty("measures");
	}

	/**
	 * @return the checks of the finished roasts of the group (those of the lots with the ids, if given)
	 */
	private ArrayNode checks(final String groupCode, final List<String> ids) {
		return array(_store.records("processing")
				.filter(roast -> roast.has("endDate") && (ids.isEmpty() || ids.contains(roast.path("id").asText())))
				.filter(roast -> groupCode == null || is(_store.get("lots", roast.path("id").asLong()), "groupCode", groupCode))
				.map(roast -> check(roast, _store.get("lots", roast.path("id").asLong()).path("groupCode").asText())));
	}

	/**
	 * Checks the roast against the goals of the group that apply to its profile: absolute goals against its values,
	 * others against the difference to the profile's reference roast. Each goal out of bounds raises an alert.
	 */
	private ObjectNode check(final ObjectNode roast, final String groupCode) {
		final ObjectNode check = MAPPER.createObjectNode();
		final ArrayNode alerts = MAPPER.createArrayNode();
		int count = 0;
		for (final ObjectNode goal : _store.records("goals").filter(g -> is(g, "groupCode", groupCode)).toList()) {
			final boolean listed = contains(goal.path("profiles"), roast.path("profile").asText());
			final String name = goal.path("name").asText();
			Double value = value(roast, name);
			if (goal.path("global").asBoolean() == listed || value == null) {
				continue;
			}
			final boolean absolute = goal.path("absolute").asBoolean();
			if (!absolute) {
				final Double reference = value(reference(roast.path("profile").asLong()), name);
				if (reference == null) {
					continue;
				}
				value -= reference;
			}
			count++;
			final Double lower = bound(goal.get("lowerBound"), absolute);
			final Double upper = bound(goal.get("upperBound"), absolute);
			if (lower != null && value < lower || upper != null && value > upper) {
				alerts.add(name);
			}
		}
		check.put("lot", roast.path("id").asLong());
		check.put("checkCount", count);
		check.set("alerts", alerts);
		return check;
	}

	/**
	 * @return the processing record of the reference roast of the profile, or an empty record
	 */
	private JsonNode reference(final long profileId) {
		final ObjectNode profile = _store.find("profiles", profileId);
		final long lotId = profile != null ? profile.path("reference").path("lotId").asLong() : 0L;
		final ObjectNode reference = _store.find("processing", lotId);
		return reference != null ? reference : MAPPER.createObjectNode();
	}

	/**
	 * @return the named value of the roast in the reference unit (°C, kg, seconds ...): a measure of that name or one of
	 *         the values the program shows beside the measures, or null
	 */
	private static Double value(final JsonNode roast, final String name) {
		final JsonNode measure = roast.path("measures").path(name);
		if (measure.has("amount")) {
			return toReference(measure.path("amount").asDouble(), measure.path("unit").asText());
		}
		final JsonNode start = roast.path("startWeight");
		final JsonNode end = roast.path("endWeight");
		switch (name) {
		case "startWeight":
		case "endWeight":
			return roast.path(name).has("amount") ? toReference(roast.path(name)) : null;
		case "weightLoss":
			return start.has("amount") && end.has("amount")
					? (toReference(end) - toReference(start)) / toReference(start) * 100.0 : null;
		case "duration":
			return roast.has("startDate") && roast.has("endDate")
					? (roast.path("endDate").asLong() - roast.path("startDate").asLong()) / 1000.0 : null;
		case "firstCrack":
			for (final JsonNode comment : roast.path("comments")) {
				if (is(comment, "event", "firstCrack")) {
					return comment.path("time").asLong() / 1000.0;
				}
			}
			return null;
		default:
			return null;
		}
	}

	/**
	 * @return the bound in the reference unit; for a relative goal a difference (scaled only)
	 */
	private static Double bound(final JsonNode bound, final boolean absolute) {
		if (bound == null || !bound.has("amount")) {
			return null;
		}
		final String unit = bound.path("unit").asText();
		final double value = toReference(bound.path("amount").asDouble(), unit);
		return absolute ? value : value - toReference(0.0, unit);
	}

	private ObjectNode storeBetweenBatchLog(final ObjectNode log) {
		for (final String field : new String[] { "previousBatch", "nextBatch", "startDate" }) {
			if (!log.hasNonNull(field)) {
				throw new IllegalArgumentException(field + " must not be null");
			}
		}
		final ObjectNode next = _store.find("processing", log.path("nextBatch").asLong());
		if (next != null && next.has("startDate")) {
			log.put("duration", next.path("startDate").asLong() - log.path("startDate").asLong());
		}
		return _store.add("betweenBatchLogs", log);
	}

	private static void updateSchedule(final ObjectNode schedule, final JsonNode update) {
		schedule.put("status", update.path("status").asText());
		schedule.put("done", "DONE".equals(update.path("status").asText()));
		if (update.has("roastedLot")) {
			schedule.set("roastedLot", update.get("roastedLot"));
		}
	}

	/**
	 * @param path {@code preferences/user}, {@code preferences/alarms} or {@code preferences/machine/ID}
	 * @return the user's preferences record of that kind, new if there was none
	 */
	private ObjectNode preferences(final String user, final List<String> path) {
		final String kind = String.join("/", path.subList(1, path.size()));
		return _store.records("preferences").filter(p -> is(p, "username", user) && is(p, "kind", kind)).findFirst()
				.orElseGet(() -> {
					final ObjectNode preferences = MAPPER.createObjectNode().put("username", user).put("kind", kind);
					return _store.add("preferences", preferences);
				});
	}

	/**
	 * A ticket from the multipart form: its text fields, and attachments saved as {@code tickets/ID-NAME} in the data
	 * folder.
	 */
	private ObjectNode createTicket(final Call call) throws IOException {
		final String contentType = call.header("Content-Type");
		final String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
		final ObjectNode ticket = _store.add("tickets", MAPPER.createObjectNode());
		final ArrayNode attachments = ticket.putArray("attachments");
		final String body = new String(call.body(), StandardCharsets.ISO_8859_1);
		for (final String part : body.split(Pattern.quote("--" + boundary))) {
			final int split = part.indexOf("\r\n\r\n");
			final Matcher name = PART_NAME.matcher(split > 0 ? part.substring(0, split) : "");
			if (!name.find()) {
				continue;
			}
			final String content = part.substring(split + 4, Math.max(split + 4, part.length() - 2));
			final Matcher filename = PART_FILENAME.matcher(part.substring(0, split));
			if (filename.find()) {
				final Path file = _store.getFolder().resolve("tickets")
						.resolve(ticket.get("id") + "-" + Paths.get(filename.group(1)).getFileName());
				Files.createDirectories(file.getParent());
				Files.write(file, content.getBytes(StandardCharsets.ISO_8859_1));
				attachments.add(file.getFileName().toString());
			} else {
				ticket.put(name.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			}
		}
		ticket.put("creationDate", System.currentTimeMillis());
		return ticket;
	}

	/**
	 * A blend lot of the source lots in the body (taken off them), named by the query or after its blend profile.
	 */
	private ObjectNode createBlend(final Call call, final String user) throws IOException {
		final JsonNode components = call.json();
		if (!components.isArray() || components.isEmpty()) {
			throw new IllegalArgumentException("components must not be empty");
		}
		final String groupCode = _store.get("lots", components.get(0).path("lot").asLong()).path("groupCode").asText();
		final ObjectNode blendProfile = call.param("blendProfile") != null
				? _store.get("blendProfiles", number(call.param("blendProfile"))) : null;
		final ObjectNode lot = newLot("BL", "coffee.blending", groupCode, user, components);
		lot.put("name", blendProfile != null ? blendProfile.path("name").asText() : call.param("name"));
		lot.set("blendProfile", blendProfile);
		lot.put("notes", call.param("notes"));
		lot.put("inventory", true);
		final String unit = components.get(0).path("weight").path("unit").asText();
		double weight = 0.0;
		for (final JsonNode component : components) {
			final JsonNode taken = component.path("weight");
			weight += convert(taken.path("amount").asDouble(), taken.path("unit").asText(), unit);
		}
		lot.set("weight", measure(weight, unit));
		return lot;
	}

	/**
	 * @return a new lot (id tag with the prefix) made from the sources, whose weights are taken off their lots
	 */
	private ObjectNode newLot(final String prefix, final String processingStep, final String groupCode, final String user,
			final JsonNode sources) {
		final long now = System.currentTimeMillis();
		sources.forEach(source -> _store.get("lots", source.path("lot").asLong()));
		for (final JsonNode source : sources) {
			final ObjectNode sourceLot = _store.get("lots", source.path("lot").asLong());
			final JsonNode taken = source.path("weight");
			if (sourceLot.path("weight").has("amount") && taken.has("amount")) {
				final String unit = sourceLot.path("weight").path("unit").asText();
				sourceLot.set("weight", measure(sourceLot.path("weight").path("amount").asDouble()
						- convert(taken.path("amount").asDouble(), taken.path("unit").asText(), unit), unit));
			}
			sourceLot.put("lastModifiedDate", now);
		}
		final ObjectNode lot = _store.add("lots", MAPPER.createObjectNode());
		lot.put("idTag", String.format("%s-%04d", prefix, lot.get("id").asLong()));
		lot.put("creationDate", now);
		lot.set("sources", sources);
		lot.put("processingStep", processingStep);
		lot.put("groupCode", groupCode);
		lot.put("createdBy", user);
		lot.put("lastModifiedDate", now);
		return lot;
	}

	private Stream<ObjectNode> where(final String collection, final String field, final List<String> values) {
		return _store.records(collection).filter(record -> values.isEmpty() || contains(record.path(field), values));
	}

	private static boolean contains(final JsonNode node, final String value) {
		return contains(node, List.of(value));
	}

	/**
	 * @return true if the node (or, for an array, one of its elements) is one of the values
	 */
	private static boolean contains(final JsonNode node, final List<String> values) {
		if (node.isArray()) {
			for (final JsonNode element : node) {
				if (values.contains(element.asText())) {
					return true;
				}
			}
			return false;
		}
		return !node.isMissingNode() && values.contains(node.asText());
	}

	private static boolean is(final JsonNode record, final String field, final String value) {
		return record.hasNonNull(field) && record.get(field).asText().equals(value);
	}

	private static JsonNode found(final JsonNode node, final String what) {
		if (node == null) {
			throw new NoSuchElementException("No " + what);
		}
		return node;
	}

	private static ArrayNode array(final Stream<? extends JsonNode> records) {
		final ArrayNode array = MAPPER.createArrayNode();
		records.forEach(array::add);
		return array;
	}

	private static long number(final String text) {
		try {
			return Long.parseLong(text);
		} catch (final NumberFormatException ex) {
			throw new IllegalArgumentException("Not a number: " + text, ex);
		}
	}

	private static long startOfDay(final String isoDate, final long otherwise) {
		return isoDate != null ? LocalDate.parse(isoDate).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
				: otherwise;
	}

	private static int compare(final JsonNode a, final JsonNode b) {
		return a.isNumber() && b.isNumber() ? Double.compare(a.asDouble(), b.asDouble()) : a.asText().compareTo(b.asText());
	}

	private static ObjectNode measure(final double amount, final String unit) {
		return MAPPER.createObjectNode().put("amount", amount).put("unit", unit);
	}

	private static boolean isTemperature(final String unit) {
		return "CELSIUS".equals(unit) || "FAHRENHEIT".equals(unit);
	}

	private static double toReference(final JsonNode measure) {
		return toReference(measure.path("amount").asDouble(), measure.path("unit").asText());
	}

	/**
	 * @return the amount in the reference unit of its quantity (°C for °F, kg for lb; other units as they are)
	 */
	private static double toReference(final double amount, final String unit) {
		switch (unit) {
		case "FAHRENHEIT":
			return (amount - 32.0) * 5.0 / 9.0;
		case "LB":
			return amount * KG_PER_LB;
		default:
			return amount;
		}
	}

	static double convert(final double amount, final String from, final String to) {
		final double reference = toReference(amount, from);
		switch (to) {
		case "FAHRENHEIT":
			return reference * 9.0 / 5.0 + 32.0;
		case "LB":
			return reference / KG_PER_LB;
		default:
			return reference;
		}
	}
}
