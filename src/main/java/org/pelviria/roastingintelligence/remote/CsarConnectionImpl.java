/*
 * Wraps a REST API and three prediction model endpoints behind one client object, turning method
 * calls into JAX-RS requests with JSON bodies built by Jackson. The constructor fixes the shared
 * Jersey configuration and object mapper. init then supplies the authenticator and rebuilds the
 * client, open authenticates through it, log checks the session and beta access, and close logs
 * off before closing the authenticator. Most reads go through get helpers that re-authenticate and
 * retry once on a 401. Writes go through post, put and delete helpers that do the same by status,
 * and their responses usually pass to handleResponse, which turns non-2xx statuses into
 * exceptions. Some methods merge server JSON into caller-owned model objects in place rather than
 * returning new ones.
 */
package org.pelviria.roastingintelligence.remote;

import com.pelviria.roastingintelligence.exception.BetaAccessDeniedException;
import com.pelviria.roastingintelligence.remote.Authenticator;
import com.pelviria.roastingintelligence.util.json.ObjectMapperProvider;
import com.pelviria.util.model.Unit;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.ser.FilterProvider;
import com.fasterxml.jackson.databind.ser.impl.SimpleBeanPropertyFilter;
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;

import jakarta.ws.rs.NotAuthorizedException;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;
import jakarta.ws.rs.client.ClientRequestContext;
import jakarta.ws.rs.client.ClientRequestFilter;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.client.Invocation;
import jakarta.ws.rs.client.WebTarget;
import jakarta.ws.rs.core.GenericType;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;
import jakarta.ws.rs.core.Response.Status.Family;
import jakarta.ws.rs.core.Response.StatusType;
import jakarta.ws.rs.ext.Provider;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.net.CookieHandler;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.SortedMap;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.model.Analysis;
import org.pelviria.roastingintelligence.model.BetweenBatchLog;
import org.pelviria.roastingintelligence.model.BlendProfile;
import org.pelviria.roastingintelligence.model.Goal;
import org.pelviria.roastingintelligence.model.Group;
import org.pelviria.roastingintelligence.model.GroupMember;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.LotConsistencyCheck;
import org.pelviria.roastingintelligence.model.LotTransaction;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.model.UnsavedBetweenBatchLog;
import org.pelviria.roastingintelligence.model.User;
import org.pelviria.roastingintelligence.model.WorkerTask;
import org.pelviria.roastingintelligence.service.impl.JsonWriter;
import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.media.multipart.file.FileDataBodyPart;
import org.glassfish.jersey.message.GZipEncoder;

/**
 * Methods marked synchronized are serialized against init, which replaces _restClient; the
 * unsynchronized methods read that field without the lock.
 */
public class CsarConnectionImpl implements CsarConnection {

	/** Generic type for collection of groups */
	private static final GenericType<Collection<Group>> TYPE_GROUPS = new GenericType<Collection<Group>>() {
	};

	/** Generic type for collection of roasters */
	private static final GenericType<Collection<Machine>> TYPE_MACHINES = new GenericType<Collection<Machine>>() {
	};

	/** Generic type for collection of profiles */
	private static final GenericType<Collection<Profile>> TYPE_PROFILES = new GenericType<Collection<Profile>>() {
	};

	/** Generic type for collection of lots */
	private static final GenericType<Collection<Lot>> TYPE_LOTS = new GenericType<Collection<Lot>>() {
	};

	/** Generic type for collection of blend profiles */
	private static final GenericType<Collection<BlendProfile>> TYPE_BLEND_PROFILES = new GenericType<Collection<BlendProfile>>() {
	};

	/** Generic type for collection of between batch logs */
	private static final GenericType<Collection<BetweenBatchLog>> TYPE_BETWEEN_BATCH_LOGS = new GenericType<Collection<BetweenBatchLog>>() {
	};

	/** Generic type for collection of schedules */
	private static final GenericType<Collection<Scheduled>> TYPE_SCHEDULES = new GenericType<Collection<Scheduled>>() {
	};

	/** Generic type for collection of tasks */
	private static final GenericType<Collection<WorkerTask>> TYPE_TASKS = new GenericType<Collection<WorkerTask>>() {
	};

	/** Generic type for collection of goals */
	private static final GenericType<Collection<Goal>> TYPE_GOALS = new GenericType<Collection<Goal>>() {
	};

	/** Generic type for collection of lot consistency checks */
	private static final GenericType<Collection<LotConsistencyCheck>> TYPE_CHECKS = new GenericType<Collection<LotConsistencyCheck>>() {
	};

	/** Path of the CSAR API */
	private static final String API_PATH = "/api/rest/v3";

	/** URL for prediction */
	private static final String PREDICTION_URL = System.getProperty("org.pelviria.roastingintelligence.predictionUrl", "https://prediction.roastery.example");

	/** Endpoint for curve prediction */
	private static final String PREDICTION_ENDPOINT_URL = PREDICTION_URL + "/v1/models/curve_prediction_v2:predict";

	/** Endpoint for first crack prediction */
	private static final String FIRSTCRACK_PREDICTION_ENDPOINT_URL = PREDICTION_URL + "/v1/models/first_crack_prediction_v2:predict";

	/** Endpoint for flick detection */
    private static final String FLICK_PREDICTION_ENDPOINT_URL = PREDICTION_URL + "/v1/models/flick_prediction_v1:predict";

	/** Processing step for coffee (green) */
	private static final String COFFEE_GREEN = "coffee.green";

	/** Processing step for coffee (decaffeinating) */
	private static final String COFFEE_DECAFFEINATING = "coffee.decaffeinating";

	/** Processing step for coffee (blending) */
	private static final String COFFEE_BLENDING = "coffee.blending";

	/** Processing step for cocoa (roasting) */
	private static final String COCOA_ROASTING = "cocoa.roasting";

	/** Processing step for cocoa (drying) */
	private static final String COCOA_DRYING = "cocoa.drying";

	/** Pattern for RoastIntelligence features flag */
	private static final String FEATURE_FLAG_RI_PATTERN = "#[0-9]+-RI-.*";

	/** Pattern for RoastMasterMobile features flag */
	private static final String FEATURE_FLAG_RMM_PATTERN = "#[0-9]+-RMM-.*";

	/** Number of milliseconds of a day (24h) */
	private static final long MILLIS_PER_DAY = 24L * 60L * 60L * 1000L;

	/** Threshold for filtering lots based on last modified date */
	private static final long LAST_MODIFIED_THRESHOLD = MILLIS_PER_DAY * 180L;

	/** Names of measures to upload/update */
	private static final String[] MEASURES = {
			"roastValue", "roastValue2" };

	/**
	 * Returned by getRoastPersons when the server sends no worker list; it is immutable, so
	 * callers cannot add to it.
	 */
	private static final List<String> NO_WORKERS = Collections.emptyList();

	/**
	 * Static so the nested UserAgentFilter can also log through it.
	 */
	private static final Log _log = LogFactory.getLog(CsarConnectionImpl.class);

	/**
	 * Feeds the User-Agent and Client-Version headers, decides in log whether the feature-flag
	 * check runs (classifier "beta"), and is handed to JsonWriter for roast and task payloads.
	 */
	private final Version _clientVersion;

	private final URI _baseUri;

	/**
	 * Every API call builds its target from this URI; the three prediction calls target the
	 * PREDICTION_URL endpoints instead.
	 */
	private final URI _apiUri;

	/**
	 * Replaced in init by a fresh client built from _clientConfig; open hands whichever instance
	 * is current to the authenticator.
	 */
	private Client _restClient;

	/**
	 * Registered with the client configuration through ObjectMapperProvider and also used directly
	 * to merge responses into existing objects and to build request JSON, so its feature settings
	 * apply in both places.
	 */
	private final ObjectMapper _objectMapper;

	/**
	 * Kept so init can build a replacement client with the same timeouts, features and User-Agent
	 * filter.
	 */
	private final ClientConfig _clientConfig;

	/**
	 * Null until init runs; open, invalidate and close dereference it, so init must be called
	 * before any of them.
	 */
	private Authenticator _authenticator;

	/**
	 * Only builds the mapper and the client; no request is sent until open, log or another API
	 * method is called.
	 */
	public CsarConnectionImpl(final Version clientVersion, final URI baseUri) {
		_clientVersion = clientVersion;
		_baseUri = baseUri;
		// URI.resolve with a path starting with "/" replaces the base URI's whole path. For
		// example, a base whose path is /app/ resolves to the same scheme and host with the path
		// /api/rest/v3.
		_apiUri = _baseUri.resolve(API_PATH);
		// The two resets that follow change process-wide java.net defaults, so they affect every
		// HTTP user in this JVM, not just this connection.
		_log.info("Using API " + _apiUri);

		// Reset the default cookie handler
		CookieHandler.setDefault(null);

		// Disable the default java.net authenticator
		java.net.Authenticator.setDefault(null);

		// setFailOnUnknownId(false) below lets beans that name any other, unregistered filter id
		// serialize without error. The one registered filter limits beans annotated with that id
		// to five properties.
		_objectMapper = new ObjectMapper();

		// Send only properties in the filter to server
		_objectMapper.setFilterProvider(new SimpleFilterProvider().setFailOnUnknownId(false).addFilter(
				"unsavedBetweenBatchLog",
				SimpleBeanPropertyFilter.filterOutAllExcept("previousBatch", "nextBatch", "startDate", "curves", "comments")));

		// Enable indentation for JSON payload
		_objectMapper.enable(SerializationFeature.INDENT_OUTPUT);

		// Ignore null map values
		_objectMapper.disable(SerializationFeature.WRITE_NULL_MAP_VALUES);

		// Ignore problems with unknown properties
		_objectMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

		// Setup Jersey client
		_clientConfig = new ClientConfig();
		// Redirects are not followed, so a 3xx surfaces as an error instead. Timeouts are in
		// milliseconds: 10 s to connect and 20 s to read.
		_clientConfig.property(ClientProperties.FOLLOW_REDIRECTS, false);
		_clientConfig.property(ClientProperties.CONNECT_TIMEOUT, 10000);
		_clientConfig.property(ClientProperties.READ_TIMEOUT, 20000);
		_clientConfig.register(JacksonFeature.class);
		_clientConfig.register(new ObjectMapperProvider(_objectMapper));
		_clientConfig.register(GZipEncoder.class);
		_clientConfig.register(MultiPartFeature.class);
		_clientConfig.register(new UserAgentFilter(clientVersion));

		// This client serves every call until init replaces it.
		_restClient = ClientBuilder.newClient(_clientConfig);
	}

	/**
	 * Any 2xx returns normally. Status codes that Response.Status has no constant for fall back to
	 * a plain WebApplicationException. For a 400 the body text becomes the exception message,
	 * which consumes the entity, so a caller that also needs the body must buffer it first, as
	 * storeBetweenBatchLog does.
	 */
	private final void handleResponse(final Response response) {
		final int statusCode = response.getStatus();

		// Handle any non-successful response
		if (!Response.Status.Family.SUCCESSFUL.equals(Response.Status.Family.familyOf(statusCode))) {
			final Response.Status status = Response.Status.fromStatusCode(statusCode);
			if (status == null) {
				throw new WebApplicationException(response);
			}
			switch (status) {
			case UNAUTHORIZED:
				throw new NotAuthorizedException(response);
			case BAD_REQUEST:
				// Read the response to include the message in WebApplicationException
				throw new WebApplicationException(response.readEntity(String.class));
			default:
				throw new WebApplicationException(response);
			}
		}
	}

	/**
	 * Swaps the authenticator and the client together under the instance lock; the next open then
	 * authenticates the new client with the new authenticator.
	 */
	@Override
	public synchronized void init(final Authenticator authenticator) {
		_authenticator = authenticator;
		// Reset Jersey client
		_restClient = ClientBuilder.newClient(_clientConfig);
	}

	public URI getAppPath() {
		return _apiUri;
	}

	/**
	 * Also called by every retry helper after a 401, so it can run many times on the same client.
	 */
	@Override
	public void open() {
		_authenticator.open(_restClient);
	}

	@Override
	public void invalidate() {
		_authenticator.invalidate();
	}

	/**
	 * Sends a HEAD to log/on and throws through handleResponse on failure. Only for a beta client
	 * version does it go on to fetch the current user's user.featureFlags property. Access passes
	 * if any flag matches either pattern, such as "#12-RI-x" or "#3-RMM-y", or if the username
	 * matches the fixed domain pattern. Otherwise BetaAccessDeniedException is thrown.
	 * getCurrentUser is requested separately for the query and for the fallback check.
	 */
	@Override
	public void log() throws BetaAccessDeniedException {
		_log.info("Logging on");

		Invocation.Builder request = _restClient.target(_apiUri).path("log").path("on").request();
		Response response = request.head();
		handleResponse(response);

		if ("beta".equals(_clientVersion.getClassifier())) {
			request = _restClient.target(_apiUri).register(GZipEncoder.class)
					.path("property")
					.path("user.featureFlags")
					.path("value")
					.queryParam("username", getCurrentUser().getUsername())
					.request(MediaType.APPLICATION_JSON_TYPE);

			boolean validFlagFound = false;

			// A null body, meaning the property has no value, leaves validFlagFound false, so only
			// the username check can still grant access.
			final String[] featureFlags = get(request, String[].class);
			if (featureFlags != null) {
				for (final String featureFlag : featureFlags) {
					if (featureFlag.matches(FEATURE_FLAG_RI_PATTERN) || featureFlag.matches(FEATURE_FLAG_RMM_PATTERN)) {
						_log.info("Valid feature flag found: " + Arrays.toString(featureFlags));
						validFlagFound = true;
						break;
					}
				}
			}

			if (!validFlagFound && !getCurrentUser().getUsername().matches(".*@roastery.example")) {
				_log.error("No valid feature flag found: " + Arrays.toString(featureFlags));
				throw new BetaAccessDeniedException("No valid feature flag found!");
			}
		}
	}

	/**
	 * Matches 401 only; every other status, including 403, is left to the caller.
	 */
	private boolean isUnauthorizedResponse(final Response response) {
		// Check if response has a not authorized code like 401
		final int statusCode = response.getStatus();
		final Response.Status status = Response.Status.fromStatusCode(statusCode);
		return Response.Status.UNAUTHORIZED.equals(status);
	}

	/**
	 * The typed request.get throws on a non-2xx status instead of returning a response, so a 401
	 * arrives as NotAuthorizedException. It is retried exactly once after open(). A second
	 * failure, and any other error status, propagates to the caller as the JAX-RS exception.
	 */
	private <T> T get(final Invocation.Builder request, final Class<T> type) {
		T result;

		try {
			result = request.get(type);
		} catch (final NotAuthorizedException ex) {
			_log.warn("Not authorized! Retrying authentication ...");
			open();
			result = request.get(type);
		}

		return result;
	}

	/**
	 * Same single retry as the Class-based overload, for generic collection types such as
	 * TYPE_LOTS.
	 */
	private <T> T get(final Invocation.Builder request, final GenericType<T> genericType) {
		T result;

		try {
			result = request.get(genericType);
		} catch (final NotAuthorizedException ex) {
			_log.warn("Not authorized! Retrying authentication ...");
			open();
			result = request.get(genericType);
		}

		return result;
	}

	/**
	 * A Response-returning post does not throw on an error status, so the status is inspected
	 * instead. After one re-authentication the same builder and entity are sent again, and the
	 * second response is returned as is, even if it is still 401. The caller's handleResponse then
	 * turns that into NotAuthorizedException.
	 */
	private Response post(final Invocation.Builder request, final Entity<?> entity) {
		Response result = request.post(entity);

		// Check if response has a not authorized code like 401
		if (isUnauthorizedResponse(result)) {
			_log.warn("Not authorized! Retrying authentication ...");
			open();
			result = request.post(entity);
		}

		return result;
	}

	/**
	 * Same single 401 retry as post, for PUT requests.
	 */
	private Response put(final Invocation.Builder request, final Entity<?> entity) {
		Response result = request.put(entity);

		// Check if response has a not authorized code like 401
		if (isUnauthorizedResponse(result)) {
			_log.warn("Not authorized! Retrying authentication ...");
			open();
			result = request.put(entity);
		}

		return result;
	}

	/**
	 * Same single 401 retry as post, for DELETE requests without a body.
	 */
	private Response delete(final Invocation.Builder request) {
		Response result = request.delete();

		// Check if response has a not authorized code like 401
		if (isUnauthorizedResponse(result)) {
			_log.warn("Not authorized! Retrying authentication ...");
			open();
			result = request.delete();
		}

		return result;
	}

	/**
	 * Sends the subject, the description and one file as multipart form data, without the 401
	 * retry helper. On any 2xx the Location header is parsed as the ticket URL. Any other status
	 * is logged and returns null instead of throwing.
	 */
	@Override
	public URL createSupportTicket(final String subject, final String description, final File attachment) {
		final FormDataMultiPart multiPart = new FormDataMultiPart();
		multiPart.field("subject", subject).field("description", description).bodyPart(new FileDataBodyPart("attachments[]", attachment));
		final Response response = _restClient.target(_apiUri).register(GZipEncoder.class)
				.path("helpdesk")
				.path("ticket")
				.request(MediaType.APPLICATION_JSON_TYPE)
				.post(Entity.entity(multiPart, multiPart.getMediaType()));

		// The multipart is closed only after post has written the request, since the file part is
		// read while the request is sent.
		IOUtils.closeQuietly(multiPart);

		final StatusType statusInfo = response.getStatusInfo();
		if (Family.SUCCESSFUL.equals(statusInfo.getFamily())) {
			try {
				return new URL(response.getHeaderString(HttpHeaders.LOCATION));
			} catch (final MalformedURLException ex) {
				throw new RuntimeException("Error constructing URL", ex);
			}
		}
		_log.error(String
				.format("Error creating support ticket: %s - %s", statusInfo.getStatusCode(), statusInfo.getReasonPhrase()));

		return null;
	}

	/**
	 * The username becomes a path segment under user/; a 401 is retried once through get.
	 */
	@Override
	public User getUser(final String username) {
		// Retrieve user
		final Invocation.Builder request = _restClient.target(_apiUri).register(GZipEncoder.class).
				path("user").
				path(username).
				request(MediaType.APPLICATION_JSON_TYPE);

		return get(request, User.class);
	}

	/**
	 * log calls this for the feature-flag query and again for the username fallback.
	 */
	@Override
	public User getCurrentUser() {
		// Retrieve current user
		final Invocation.Builder request = _restClient.target(_apiUri).register(GZipEncoder.class).
				path("user").
				path("current").
				request(MediaType.APPLICATION_JSON_TYPE);

		return get(request, User.class);
	}

	/**
	 * The group code and the literal "current" form the path, selecting the caller's own
	 * membership in that group.
	 */
	@Override
	public GroupMember getCurrentUserGroupMember(final String groupCode) {
		// Retrieve current user's group member
		final Invocation.Builder request = _restClient.target(_apiUri).register(GZipEncoder.class).
				path("group").
				path(groupCode).
				path("groupMember").
				path("current").
				request(MediaType.APPLICATION_JSON_TYPE);

		return get(request, GroupMember.class);
	}

	@Override
	public Collection<Group> getGroups() {
		final Invocation.Builder request = _restClient.target(_apiUri).register(GZipEncoder.class).
				path("group").
				request(MediaType.APPLICATION_JSON_TYPE);

		return get(request, TYPE_GROUPS);
	}

	/**
	 * Reads the group as a raw JSON tree and returns accountManager.nameEmail as text. The fixed
	 * default contact is returned when either the accountManager object or its nameEmail field is
	 * absent.
	 */
	@Override
	public String getGroupAccountManager(final String groupCode) {
		final Invocation.Builder request = _restClient.target(_apiUri).register(GZipEncoder.class).
				path("group").
				path(groupCode).
				request(MediaType.APPLICATION_JSON_TYPE);

		final JsonNode json = get(request, JsonNode.class);
		String accountManager = "support@roastery.example";
		if(json.has("accountManager") && json.get("accountManager").has("nameEmail")) {
			accountManager = json.get("accountManager").get("nameEmail").asText();
		}
		return accountManager;
	}

	/**
	 * The comparison ignores case, so "hold" or "Hold" also count as on hold; any other status
	 * text returns false.
	 */
	@Override
	public boolean isGroupOnHold(final String groupCode) {
		final Invocation.Builder request = _restClient.target(_apiUri).register(GZipEncoder.class).
				path("group").
				path(groupCode).
				path("contract").
				request(MediaType.APPLICATION_JSON_TYPE);

		final JsonNode json = get(request, JsonNode.class);
		final String status = json.get("status").asText();
		return "HOLD".equalsIgnoreCase(status);
	}

	/**
	 * Calls Jersey directly instead of the get helper, so a 401 propagates as
	 * NotAuthorizedException without re-authentication; getMachines and getLot behave the same
	 * way.
	 */
	@Override
	public synchronized Machine getMachine(final Long machineId) {
		final Machine machine = _restClient.target(_apiUri).register(GZipEncoder.class).
				path("machine").
				path(String.valueOf(machineId)).
				request(MediaType.APPLICATION_JSON_TYPE).
				get(Machine.class);

		return machine;
	}

	@Override
	public synchronized Collection<Machine> getMachines() {
		final Collection<Machine> machines = _restClient.target(_apiUri).register(GZipEncoder.class).
				path("machine").
				path("full").
				request(MediaType.APPLICATION_JSON_TYPE).
				get(TYPE_MACHINES);

		return machines;
	}

	/**
	 * Looks up the processing.workers property for the machine's group, so the machine must have a
	 * group. A returned array is exposed as a fixed-size list view.
	 */
	@Override
	public synchronized Collection<String> getRoastPersons(final Machine machine) {
		final Invocation.Builder request = _restClient.target(_apiUri).register(GZipEncoder.class).
				path("property").
				path("processing.workers").
				path("value").
				queryParam("groupCode", machine.getGroup().getCode()).
				request(MediaType.APPLICATION_JSON_TYPE);

		final String[] workers = get(request, String[].class);

		return workers != null ? Arrays.asList(workers) : NO_WORKERS;
	}

	/**
	 * The machine id goes in as a query parameter; a null id is passed to queryParam unchanged.
	 */
	@Override
	public synchronized Collection<Profile> getProfiles(final Long machineId) {
		final Invocation.Builder request = _restClient.target(_apiUri).register(GZipEncoder.class).
				path("profile").
				queryParam("machineId", machineId).
				request(MediaType.APPLICATION_JSON_TYPE);

		return get(request, TYPE_PROFILES);
	}

	@Override
	public synchronized Lot getLot(final Long lotId) {
		return _restClient.target(_apiUri).register(GZipEncoder.class).
				path("lot").
				path(String.valueOf(lotId)).
				request(MediaType.APPLICATION_JSON_TYPE).get(
				Lot.class);
	}

	/**
	 * Returns recently modified raw lots for a machine: cocoa drying lots for cocoa roasting
	 * machines and green or decaffeinating coffee lots for all others, scoped to the machine's
	 * location if it has one, else to its group.
	 */
	@Override
	public synchronized Collection<Lot> getLots(final Machine machine, final boolean samplesOnly) {

		// lastModifiedSince is the current epoch time minus 180 days, that is minus 180 ×
		// 86,400,000 = 15,552,000,000 ms. At most 300 lots are asked for, most recently modified
		// first.
		WebTarget target = _restClient.target(_apiUri).register(GZipEncoder.class).
				path("lot").
				queryParam("perPage", 300).
				queryParam("lastModifiedSince", System.currentTimeMillis() - LAST_MODIFIED_THRESHOLD).
				queryParam("sort", "lastModifiedDate").
				queryParam("sortOrder", "DESC");

		// Add processing steps
		if (COCOA_ROASTING.equals(machine.getProcessingStep())) {
			target = target.
					queryParam("processingStep", COCOA_DRYING);
		} else { // Coffee lots: green and decaffeinating
			// Calling queryParam twice with the same name adds a second value, so both coffee
			// steps are sent as repeated processingStep parameters.
			target = target.
					queryParam("processingStep", COFFEE_GREEN).
					queryParam("processingStep", COFFEE_DECAFFEINATING);
		}

		// Filter either by location or group
		if (machine.getLocation() != null) {
			target = target.queryParam("locationId", machine.getLocation().getId());
		} else {
			target = target.queryParam("groupCode", machine.getGroup().getCode());
		}

		if (samplesOnly) {
			// Restricts the result to lots the server flags as not in inventory.
			target = target.
					queryParam("inventory", "false");
		}

		// Retrieve result collection
		final Invocation.Builder request = target.request(MediaType.APPLICATION_JSON_TYPE);
		// Copied into an ArrayList so it can be sorted whatever collection type the reader
		// produced.
		final List<Lot> lots = new ArrayList<Lot>(get(request, TYPE_LOTS));

		// Improve sorting when using location
		if (machine.getLocation() != null) {
			// With a location, the server's date order is replaced by location name, then project
			// name, with missing locations or projects last.
			Collections.sort(lots, NULL_LOCATION_COMPARATOR);
		}

		return lots;
	}

	/**
	 * Fetches the lot again as raw JSON and merges it into the caller's instance through
	 * readerForUpdating. Fields present in the JSON overwrite the current values and absent ones
	 * keep theirs. The lot id must be set, and parse errors are rethrown as RuntimeException.
	 */
	@Override
	public synchronized void updateLot(Lot lot) {
		// Retrieve
		final Invocation.Builder request = _restClient.target(_apiUri).register(GZipEncoder.class).
				path("lot").
				path(lot.getId().toString()).
				request(MediaType.APPLICATION_JSON_TYPE);

		final String json = get(request, String.class);

		// Update existing lot
		try {
			final ObjectReader reader = _objectMapper.readerForUpdating(lot);
			reader.readValue(json);
		} catch (final Exception ex) {
			throw new RuntimeException("Error updating lot", ex);
		}
	}


	/**
	 * After parsing, the roast's lot id is forced to the requested id and the roast is marked
	 * synced. This relies on the response carrying a lot object. The temperature unit's enum name
	 * is sent so the server converts the values.
	 */
	@Override
	public synchronized Roast getProcessingRecord(final Long lotId, final Unit temperatureUnit) {
		final Invocation.Builder request = _restClient.target(_apiUri).register(GZipEncoder.class).
				path("processing").
				path(lotId.toString()).
				queryParam("unit", temperatureUnit.name()).
				request(MediaType.APPLICATION_JSON_TYPE);

		final Roast roast = get(request, Roast.class);
		roast.getLot().setId(lotId);
		roast.setSynced(true);
		return roast;
	}

	/**
	 * Adds one nextBatches[] parameter per id; an empty collection sends the request with no batch
	 * filter at all.
	 */
	@Override
	public Collection<BetweenBatchLog> getBetweenBatchLogs(final Collection<Long> nextBatchIds) {
		WebTarget path = _restClient.target(_apiUri).register(GZipEncoder.class).
				path("betweenBatchLog");

		for (final Long nextBatchId : nextBatchIds) {
			path = path.queryParam("nextBatches[]", nextBatchId);
		}

		final Invocation.Builder request = path.request(MediaType.APPLICATION_JSON_TYPE);

		return get(request, TYPE_BETWEEN_BATCH_LOGS);

	}

	/**
	 * Shared by the cupping and physical variants, which differ only in the resultType value.
	 */
	private Analysis getLatestAnalysis(final Long lotId, final String type) {
		final Invocation.Builder request = _restClient.target(_apiUri).register(GZipEncoder.class)
				.path("lot")
				.path(lotId.toString())
				.path("latestAnalysis")
				.queryParam("resultType", type)
				.request(MediaType.APPLICATION_JSON_TYPE);
		return get(request, Analysis.class);
	}

	@Override
	public Analysis getLatestCuppingAnalysis(final Long lotId) {
		return getLatestAnalysis(lotId, "cuppingType");
	}

	@Override
	public Analysis getLatestPhysicalAnalysis(final Long lotId) {
		return getLatestAnalysis(lotId, "physicalType");
	}

	@Override
	public synchronized Collection<Goal> getGoals(final String groupCode) {
		// Retrieve goals
		final Invocation.Builder request = _restClient.target(_apiUri).register(GZipEncoder.class).
				path("processing").
				path("goal").
				queryParam("groupCode", groupCode).
				request(MediaType.APPLICATION_JSON_TYPE);

		return get(request, TYPE_GOALS);
	}

	/**
	 * Passing the id array to queryParam adds one repeated ids parameter per element.
	 */
	@Override
	public synchronized Collection<LotConsistencyCheck> getLotConsistencyChecks(final String groupCode, final Collection<Long> lotIds) {
		// Retrieve checks
		final Invocation.Builder request = _restClient.target(_apiUri).register(GZipEncoder.class).
				path("processing").
				path("check").
				queryParam("groupCode", groupCode).
				queryParam("ids", lotIds != null ? lotIds.toArray() : null).
				request(MediaType.APPLICATION_JSON_TYPE);

		return get(request, TYPE_CHECKS);
	}

	@Override
	public synchronized Collection<Scheduled> getSchedules(final Long machineId) {
		// Retrieve schedules
		final Invocation.Builder request = _restClient.target(_apiUri).register(GZipEncoder.class).
				path("schedule").
				queryParam("machineId", machineId).
				request(MediaType.APPLICATION_JSON_TYPE);

		return get(request, TYPE_SCHEDULES);
	}

	/**
	 * Posts a body holding both ids to profile/{profileId}/reference, so the profile id appears in
	 * both the path and the body. A 401 is retried once and any other error throws.
	 */
	@Override
	public void markReference(final Long profileId, final Long lotId) {
		final Map<String, Long> reference = new HashMap<String, Long>();
		reference.put("profile", profileId);
		reference.put("lot", lotId);
		final Invocation.Builder request = _restClient.target(_apiUri).register(GZipEncoder.class).
				path("profile").
				path(String.valueOf(profileId)).
				path("reference").
				request(MediaType.APPLICATION_JSON_TYPE);

		final Response response = post(request, Entity.json(reference));
		handleResponse(response);
	}

	/**
	 * Sends DONE when the schedule is done and SYNCED otherwise; roastedLot is included only when
	 * given. This method does not use handleResponse. A 2xx returns true, a 5xx throws
	 * RuntimeException, and any other status is logged as a warning and returns false.
	 */
	@Override
	public synchronized boolean updateScheduled(final Scheduled scheduled, final Lot roastedLot) {
		final String status;
		final Map<String, Object> payload = new HashMap<String, Object>();
		if (scheduled.isDone()) {
			status = "DONE";
		} else {
			status = "SYNCED";
		}

		payload.put("id", scheduled.getId());
		payload.put("status", status);
		if (roastedLot != null) {
			payload.put("roastedLot", roastedLot.getId());
		}

		final Invocation.Builder request = _restClient.target(_apiUri).register(GZipEncoder.class).
				path("schedule").
				path(scheduled.getId().toString()).
				request(MediaType.APPLICATION_JSON_TYPE);

		final Response response = put(request, Entity.json(payload));

		final boolean success = Family.SUCCESSFUL.equals(Response.Status.Family.familyOf(response.getStatus()));
		final boolean serverError = Family.SERVER_ERROR.equals(Response.Status.Family.familyOf(response.getStatus()));
		if (success) {
			_log.info(String.format("Updated scheduled %s: status=%s", scheduled.getId(), status));
		} else if (serverError) {
			throw new RuntimeException(String.format("%s %s on updating scheduled %s: status=%s",
					response.getStatus(),
					response.getStatusInfo().getReasonPhrase(),
					scheduled.getId(),
					status));
		} else {
			_log.warn(String.format("Failed to update scheduled %s: status=%s",
					scheduled.getId(),
					status));
		}

		return success;
	}

	/**
	 * Same as the two-argument form without a roasted lot, so no roastedLot key is sent.
	 */
	@Override
	public synchronized boolean updateScheduled(final Scheduled scheduled) {
		return updateScheduled(scheduled, null);
	}

	/**
	 * Posts the lot's sources as the body, with the machine, the start time in epoch milliseconds
	 * and the optional profile and worker as query parameters. The response is merged into
	 * roast.getLot(), and that same object is returned, so the caller's roast already holds the
	 * merged values.
	 */
	@Override
	public synchronized Lot startRoast(final Roast roast) {
		WebTarget target = _restClient.target(_apiUri)
				.path("processing")
				.queryParam("machine", roast.getMachine())
				.queryParam("startDate", roast.getStartDate().getTime());
		if (roast.getProfile() != null) {
			target = target.queryParam("profile", roast.getProfile());
		}
		if (roast.getWorker() != null) {
			target = target.queryParam("worker", roast.getWorker());
		}
		final Invocation.Builder request = target.request(MediaType.APPLICATION_JSON_TYPE)
				.header("Content-Encoding", "gzip");

		final Response response = post(request, Entity.json(roast.getLot().getSources()));
		handleResponse(response);
		try {
			final ObjectReader reader = _objectMapper.readerForUpdating(roast.getLot());
			reader.readValue(response.readEntity(String.class));
		} catch (final Exception ex) {
			throw new RuntimeException("Error updating lot", ex);
		}

		return roast.getLot();
	}

	/**
	 * Sends the roast in two steps: a PUT of the filtered full roast, then a POST of the end
	 * weight. Any failure in the first step, including the exception from handleResponse, is
	 * wrapped in RuntimeException and stops before the end weight is sent. The roast's lot must
	 * carry an id.
	 */
	@Override
	public void finishRoast(final Roast roast) {
		if (roast == null) {
			throw new IllegalArgumentException("Parameter roast must not be null");
		}

		// Add roasting data
		try {
			final Invocation.Builder request = _restClient.target(_apiUri).register(GZipEncoder.class).
					path("processing").
					path(roast.getLot().getId().toString()).
					request().
					header("Content-Encoding", "gzip");

			final StringWriter roastBuffer = new StringWriter();
			// writer(filters) uses this provider for this one write instead of the mapper's own.
			// Beans annotated with the "roast" filter id then drop scheduledId and
			// markedAsReferenceDate.
			final FilterProvider filters = new SimpleFilterProvider().
					addFilter("roast", SimpleBeanPropertyFilter.serializeAllExcept("scheduledId", "markedAsReferenceDate"));
			_objectMapper.writer(filters).
					writeValue(roastBuffer, roast);

			final Response response = put(request, Entity.json(roastBuffer.toString()));
			handleResponse(response);
		} catch (final Exception ex) {
			throw new RuntimeException("Error finishing roast", ex);
		}

		// Add singular end weight
		final Invocation.Builder request = _restClient.target(_apiUri).register(GZipEncoder.class).
				path("processing").
				path(roast.getLot().getId().toString()).
				path("endWeight").
				request().
				header("Content-Encoding", "gzip");

		final Response response = post(request, Entity.json(roast.getEndWeight()));
		handleResponse(response);
	}

	/**
	 * Requires a roast with a non-null end weight. It sends the short JSON form, then syncs the
	 * two measures, then PUTs the end weight. Only IOException is wrapped; HTTP errors from
	 * handleResponse propagate unchanged and skip the later steps.
	 */
	@Override
	public void update(final Roast roast) {
		if (roast == null) {
			throw new IllegalArgumentException("Parameter roast must not be null");
		}

		final Measure endWeight = roast.getEndWeight();
		if (endWeight == null) {
			throw new IllegalArgumentException("roast.endWeight must not be null");
		}

		// Update roasting data
		try {
			final Invocation.Builder request = _restClient.target(_apiUri).register(GZipEncoder.class)
					.path("processing")
					.path(roast.getLot().getId().toString())
					.request()
					.header("Content-Encoding", "gzip");

			final StringWriter roastBuffer = new StringWriter();
			final JsonWriter jsonWriter = new JsonWriter(_clientVersion);
			jsonWriter.writeShort(roastBuffer, roast);

			final Response response = put(request, Entity.json(roastBuffer.toString()));
			handleResponse(response);
		} catch (final IOException ex) {
			throw new RuntimeException("Error serializing roast", ex);
		}

		// Add measures
		for (final String measureName : MEASURES) {
			final Measure measureValue = roast.getMeasures().get(measureName);

			WebTarget target = _restClient.target(_apiUri).register(GZipEncoder.class)
					.path("processing").path(roast.getLot().getId().toString()).path("measures");
			if (measureValue != null) {
				final Invocation.Builder request = target.request().header("Content-Encoding", "gzip");
				final Map<String, Object> measureMap = new HashMap<String, Object>();
				measureMap.put("name", measureName);
				measureMap.put("value", measureValue);

				final Response response = post(request, Entity.json(measureMap));

				handleResponse(response);
			} else if (roast.getMeasures().containsKey(measureName)) {
				// Remove a measure that is present without a value
				target = target.path(measureName);
				final Invocation.Builder request = target.request();

				handleResponse(delete(request));
			}
		}

		// Add singular end weight
		final Invocation.Builder request = _restClient.target(_apiUri).register(GZipEncoder.class).
				path("processing").
				path(roast.getLot().getId().toString()).
				path("endWeight").
				request().
				header("Content-Encoding", "gzip");

		// PUT replaces the stored end weight, while finishRoast creates it with POST.
		final Response response = put(request, Entity.json(roast.getEndWeight()));
		handleResponse(response);
	}

	/**
	 * PUTs the task's full JSON from JsonWriter to taskInstance/{id}; the task id must be set, and
	 * HTTP errors propagate from handleResponse.
	 */
	@Override
	public void update(final WorkerTask task) {
		if (task == null) {
			throw new IllegalArgumentException("Parameter task must not be null");
		}

		try {
			final Invocation.Builder request = _restClient.target(_apiUri)
					.path("taskInstance")
					.path(task.getId().toString())
					.request();

			final StringWriter buffer = new StringWriter();
			final JsonWriter jsonWriter = new JsonWriter(_clientVersion);
			jsonWriter.write(buffer, task);

			final Response response = put(request, Entity.json(buffer.toString()));
			handleResponse(response);
		} catch (final IOException ex) {
			throw new RuntimeException("Error serializing task", ex);
		}
	}

	/**
	 * Posts the log as JSON. A 400 whose body contains "must not be null" is logged and skipped;
	 * every other status, including other 400s, goes to handleResponse.
	 */
	@Override
	public void storeBetweenBatchLog(final UnsavedBetweenBatchLog betweenBatchLog) {
		final Invocation.Builder request = _restClient.target(_apiUri).register(GZipEncoder.class).
				path("betweenBatchLog").
				request().
				header("Content-Encoding", "gzip");

		// The entity must be buffered before the readEntity below, because handleResponse reads it
		// a second time for a 400.
		final Response response = post(request, Entity.json(betweenBatchLog));

		// Buffer the entity so handleResponse can read it again
		response.bufferEntity();

		// Skip the upload if the server rejects it because of missing values
		final String responseMessage = response.readEntity(String.class);
		if (response.getStatus() == Status.BAD_REQUEST.getStatusCode() &&
				responseMessage.contains("must not be null")) {
			_log.info(String.format("Skipping upload of between batch log: %s - %s",
					response.getStatusInfo().getReasonPhrase(),
					responseMessage));
		} else {
			handleResponse(response);
		}
	}

	/**
	 * The machine id is a query parameter, and a 401 is retried once through get.
	 */
	@Override
	public Collection<WorkerTask> getTasks(final Long machineId) {
		// Retrieve tasks
		final Invocation.Builder request = _restClient.target(_apiUri).
				path("taskInstance").
				queryParam("machineId", machineId).
				request(MediaType.APPLICATION_JSON_TYPE);

		return get(request, TYPE_TASKS);
	}

	/**
	 * Uses request.get directly, so there is no 401 retry and no exception on error. Only a 200
	 * yields the body; every other status, including 204 or 404, returns null.
	 */
	@Override
	public String loadPreferences(final long machineId) {
		final Invocation.Builder request = _restClient.target(_apiUri).register(GZipEncoder.class).
				path("preferences").
				path("machine").
				path(String.valueOf(machineId)).
				request(MediaType.APPLICATION_JSON_TYPE);

		final Response response = request.get();

		if (response.getStatus() == Status.OK.getStatusCode()) {
			return response.readEntity(String.class);
		}

		return null;
	}

	/**
	 * Returns property "curvePrediction.requestInterval"
	 * @return the interval between curve prediction requests (or -1 if not found)
	 */
	@Override
	public int getCurvePredictionInterval() {
		// findValue returns the first field named "value" anywhere in the tree. asInt gives 0 for
		// text that is not a number.
		final Invocation.Builder request = _restClient.target(_apiUri).register(GZipEncoder.class).
				path("property").
				path("curvePrediction.requestInterval").
				request(MediaType.APPLICATION_JSON_TYPE);

		final Response response = request.get();

		if (response.getStatus() == Status.OK.getStatusCode()) {
			final JsonNode rootNode = response.readEntity(JsonNode.class);
			return rootNode.findValue("value").asInt();
		}

		return -1;
	}

	/**
	 * Turns a gas curve keyed by milliseconds into one value per second for length seconds. It
	 * advances at most one entry per second, once the current key is below i × 1000. For {0: 10,
	 * 2500: 20} and length 4 the trace is: i=0 takes 10, i=1 moves to 20 since 0 < 1000, i=2 keeps
	 * 20 since 2500 is not below 2000, i=3 finds no next entry. The result is [10, 20, 20, 20]. A
	 * null or empty curve gives all zeros.
	 */
	private double[] expandGasCurve(final SortedMap<Long, Double> gasCurve, final int length) {
		final double[] gasValues = new double[length];
		if (gasCurve != null && !gasCurve.isEmpty()) {
			// Expand gas curve to each second of bean curve
			final Iterator<Entry<Long, Double>> it = gasCurve.entrySet().iterator();
			Entry<Long, Double> currentEntry = null;
			double currentValue = 0.0;
			for (int i = 0; i < gasValues.length; ++i) {
				if (it.hasNext() && (currentEntry == null || currentEntry.getKey() < i * 1000L)) {
					currentEntry = it.next();
					currentValue = currentEntry.getValue().doubleValue();
				}
				gasValues[i] = currentValue;
			}
		}
		return gasValues;
	}

	/**
	 * Returns null without a request when the bean curve is empty. Otherwise it sends the bean
	 * temperatures in key order, the expanded gas curve of the same length, the unit, the machine
	 * type (or "") and the start weight in kilograms, as one instance.
	 */
	@Override
	public double[] getCurvePrediction(final Machine machine, final Measure startWeight, final Unit temperatureUnit, final SortedMap<Long, Double> beanCurve, final SortedMap<Long, Double> gasCurve) {
		if (beanCurve.isEmpty()) {
			return null;
		}

		final Double[] beanTempValues = beanCurve.values().toArray(new Double[0]);
		final double[] gasValues = expandGasCurve(gasCurve, beanTempValues.length);

		final Map<String, Object> inputs = new HashMap<String, Object>();
		inputs.put("curve_bean_temp", beanTempValues);
		inputs.put("unit_bean_temp", temperatureUnit);
		inputs.put("machine_type", machine.getType() != null ? machine.getType() : "");
		inputs.put("curve_gas", gasValues);
		inputs.put("start_weight", startWeight.toUnit(Unit.KG).getAmount());

		final Map<String, Object> payload = new HashMap<String, Object>();
		// The model endpoint takes a list of instances; exactly one is sent, so exactly one
		// prediction array is expected back.
		payload.put("instances", new Object[] { inputs });

		if (_log.isTraceEnabled()) {
			try {
				_log.trace("Request: " + _objectMapper.writeValueAsString(payload));
			} catch (final Exception ex) {
				_log.error("Error logging JSON payload", ex);
			}
		}

		final Invocation.Builder request = _restClient.target(PREDICTION_ENDPOINT_URL).register(GZipEncoder.class).
				request(MediaType.APPLICATION_JSON_TYPE);

		final Response response = post(request, Entity.json(payload));
		handleResponse(response);

		final JsonNode rootNode = response.readEntity(JsonNode.class);
		final JsonNode predictionNode = rootNode.findValue("predictions");
		// Any other number of predictions, such as an empty list, returns null. The single array
		// is copied element by element into doubles.
		if (predictionNode.size() == 1) {
			final JsonNode predictionArrayNode = predictionNode.get(0);
			final double[] predictions = new double[predictionArrayNode.size()];
			for (int j = 0; j < predictionArrayNode.size(); ++j) {
				predictions[j] = predictionArrayNode.get(j).asDouble();
			}

			if (_log.isTraceEnabled()) {
				_log.trace("Response: " + rootNode);
			}

			return predictions;
		}

		return null;
	}

	/**
	 * @return Expected time for first crack as array with [10%, 50%, 90%] percentiles (in milliseconds)
	 */
	@Override
	public long[] getFirstCrackPrediction(final Machine machine, final Measure startWeight, final Unit temperatureUnit, final SortedMap<Long, Double> beanCurve) {
		// Missing machine data falls back to fixed values: type "nan", id "", and a capacity equal
		// to the start weight in kilograms.
		final Double[] beanTempValues = beanCurve.values().toArray(new Double[0]);

		final Map<String, Object> inputs = new HashMap<String, Object>();
		inputs.put("curve_bean_temp", beanTempValues);
		inputs.put("unit_bean_temp", temperatureUnit);
		inputs.put("machine_type", machine != null && machine.getType() != null ? machine.getType() : "nan");
		inputs.put("machine_id", machine != null && machine.getId() != null ? machine.getId() : "");
		inputs.put("start_weight", startWeight.toUnit(Unit.KG).getAmount());
		inputs.put("machine_capacity", machine != null && machine.getCapacity() != null ? machine.getCapacity().toUnit(Unit.KG).getAmount() : startWeight.toUnit(Unit.KG).getAmount());

		final Map<String, Object> payload = new HashMap<String, Object>();
		payload.put("instances", new Object[] { inputs });

		if (_log.isTraceEnabled()) {
			try {
				_log.debug("Request: " + _objectMapper.writeValueAsString(payload));
			} catch (final Exception ex) {
				_log.error("Error logging JSON payload", ex);
			}
		}

		final Invocation.Builder request = _restClient.target(FIRSTCRACK_PREDICTION_ENDPOINT_URL).register(GZipEncoder.class).
				request(MediaType.APPLICATION_JSON_TYPE);

		final Response response = post(request, Entity.json(payload));
		handleResponse(response);

		final JsonNode rootNode = response.readEntity(JsonNode.class);
		if (_log.isTraceEnabled()) {
			try {
				_log.debug("Response: " + _objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(rootNode));
			} catch (final JsonProcessingException ex) {
				_log.error("Error logging JSON response", ex);
			}
		}

		final JsonNode predictionNode = rootNode.findValue("predictions");
		if (predictionNode.size() == 1) {
			final JsonNode predictionArrayNode = predictionNode.get(0);

			final JsonNode percentile10 = predictionArrayNode.findValue("prediction_10_percentile");
			final JsonNode percentile50 = predictionArrayNode.findValue("prediction_50_percentile");
			final JsonNode percentile90 = predictionArrayNode.findValue("prediction_90_percentile");

			// The model's percentiles are seconds and are scaled to milliseconds and truncated.
			// For example, 412.56 becomes 412560 ms.
			return new long[] { (long)(percentile10.asDouble() * 1000.0), (long)(percentile50.asDouble() * 1000.0), (long)(percentile90.asDouble() * 1000.0) };
		}

		return null;
	}

	/**
	 * Sends the bean curve, the gas curve expanded to the same length, the start weight and the
	 * capacity in kilograms, and expects predictions shaped as [[x]]. Any other shape logs an
	 * error and returns null instead of throwing.
	 */
	@Override
    public Double getFlickPrediction(final Machine machine, final Measure startWeight, final Unit temperatureUnit, final SortedMap<Long, Double> beanCurve, final SortedMap<Long, Double> gasCurve) {
		final Double[] beanTempValues = beanCurve.values().toArray(new Double[0]);
		final double[] gasValues = expandGasCurve(gasCurve, beanTempValues.length);

		final Map<String, Object> inputs = new HashMap<String, Object>();
		inputs.put("bean_temp", beanTempValues);
		inputs.put("unit_bean_temp", temperatureUnit);
		inputs.put("gas", gasValues);
		inputs.put("start_weight", startWeight.toUnit(Unit.KG).getAmount());
		inputs.put("machine_capacity", machine != null && machine.getCapacity() != null ? machine.getCapacity().toUnit(Unit.KG).getAmount() : startWeight.toUnit(Unit.KG).getAmount());

		final Map<String, Object> payload = new HashMap<String, Object>();
		payload.put("instances", new Object[] { inputs });

		if (_log.isTraceEnabled()) {
			try {
				_log.debug("Request: " + _objectMapper.writeValueAsString(payload));
			} catch (final Exception ex) {
				_log.error("Error logging JSON payload", ex);
			}
		}

		final Invocation.Builder request = _restClient.target(FLICK_PREDICTION_ENDPOINT_URL).register(GZipEncoder.class).
				request(MediaType.APPLICATION_JSON_TYPE);

		final Response response = post(request, Entity.json(payload));
		handleResponse(response);

		final JsonNode rootNode = response.readEntity(JsonNode.class);
		if (_log.isTraceEnabled()) {
			try {
				_log.debug("Response: " + _objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(rootNode));
			} catch (final JsonProcessingException ex) {
				_log.error("Error logging JSON response", ex);
			}
		}

		JsonNode predictionNode = rootNode.findValue("predictions");
		if (predictionNode != null && predictionNode.size() == 1) {
			predictionNode = predictionNode.get(0);

			if (predictionNode != null && predictionNode.size() == 1) {
				return predictionNode.get(0).asDouble();
			}

			_log.error("Error parsing flick prediction response");
			return null;
		}

		_log.error("Error parsing flick prediction response");
		return null;
	}

	/**
	 * The caller's JSON string is handed to Entity.json unchanged, with no parsing here; a 401 is
	 * retried once.
	 */
	@Override
	public void storeUserPreferences(final String json) {
		final Invocation.Builder request = _restClient.target(_apiUri).register(GZipEncoder.class).
				path("preferences").
				path("user").
				request().
				header("Content-Encoding", "gzip");

		final Response response = post(request, Entity.json(json));

		handleResponse(response);
	}

	/**
	 * Same as storeUserPreferences, but stored under the given machine id.
	 */
	@Override
	public void storeMachinePreferences(final long machineId, final String json) {
		final Invocation.Builder request = _restClient.target(_apiUri).register(GZipEncoder.class).
				path("preferences").
				path("machine").
				path(String.valueOf(machineId)).
				request().
				header("Content-Encoding", "gzip");

		final Response response = post(request, Entity.json(json));
		handleResponse(response);
	}

	/**
	 * Like loadPreferences: no 401 retry, and any status other than 200 returns null.
	 */
	@Override
	public String loadAlarmsPreferences() {
		final Invocation.Builder request = _restClient.target(_apiUri).register(GZipEncoder.class).
				path("preferences").
				path("alarms").request(MediaType.APPLICATION_JSON_TYPE);

		final Response response = request.get();

		if (response.getStatus() == Status.OK.getStatusCode()) {
			return response.readEntity(String.class);
		}

		return null;
	}

	/**
	 * Same as storeUserPreferences, but stored under the alarms path.
	 */
	@Override
	public void storeAlarmsPreferences(final String json) {
		final Invocation.Builder request = _restClient.target(_apiUri).register(GZipEncoder.class).
				path("preferences").
				path("alarms").
				request().
				header("Content-Encoding", "gzip");

		final Response response = post(request, Entity.json(json));
		handleResponse(response);
	}

	/**
	 * Logs off first. If that HEAD fails, handleResponse throws before the authenticator is
	 * closed.
	 */
	@Override
	public synchronized void close() {
		_log.info("Logging off");
		final Invocation.Builder request = _restClient.target(_apiUri).path("log").path("off")
				.request();
		final Response response = request.head();
		handleResponse(response);

		_authenticator.close();
	}

	/**
	 * Registered in _clientConfig, so it runs on every request of each client built from that
	 * configuration, including clients rebuilt by init.
	 */
	@Provider
	private static class UserAgentFilter implements ClientRequestFilter {
		private final Version _clientVersion;
		private String _userAgent;

		UserAgentFilter(final Version clientVersion) {
			_clientVersion = clientVersion;
		}

		@Override
		public void filter(final ClientRequestContext requestContext) throws IOException {
			// Built once on the first request and reused afterwards. An unset system property
			// appears as "null" in the formatted string.
			if (_userAgent == null) {
				_userAgent = String.format("RI/%s (%s %s; %s) Jersey/%s (HttpUrlConnection %s)",
						_clientVersion,
						System.getProperty("os.name"),
						System.getProperty("os.version"),
						System.getProperty("os.arch"),
						System.getProperty("org.glassfish.jersey.version"),
						System.getProperty("java.version"));
				_log.info("User-Agent: " + _userAgent);
			}

			// Headers are added, not replaced, on each request.
			requestContext.getHeaders().add(HttpHeaders.USER_AGENT, _userAgent);
			requestContext.getHeaders().add("Client-Version", "pelviria-ri_" + _clientVersion);
		}
	}

	/**
	 * Orders lots by location name, then by project name, placing lots without a location, or with
	 * equal locations but no project, after those that have one. For example, locations "B", null,
	 * "A" sort to "A", "B", null.
	 */
	private static final Comparator<Lot> NULL_LOCATION_COMPARATOR = new Comparator<Lot>() {
		@Override
		public int compare(final Lot o1, final Lot o2) {
			int result = 0;
			if (o1.getLocation() != null && o2.getLocation() != null) {
				result = o1.getLocation().getName().compareTo(o2.getLocation().getName());
			} else if (o1.getLocation() == null && o2.getLocation() != null) {
				return 1;
			} else if (o1.getLocation() != null && o2.getLocation() == null) {
				return -1;
			}

			// If locations are equal, compare by project
			if (result == 0) {
				if (o1.getProject() != null && o2.getProject() != null) {
					result = o1.getProject().getName().compareTo(o2.getProject().getName());
				} else if (o1.getProject() == null && o2.getProject() != null) {
					return 1;
				} else if (o1.getProject() != null && o2.getProject() == null) {
					return -1;
				}
			}
			return result;
		}
	};

	/**
	 * Requires a non-blank name and at least one component. The trimmed name and any non-blank
	 * trimmed notes go as query parameters, with the components as the JSON body. The created
	 * blend is parsed as a new Lot, and a parse failure becomes RuntimeException.
	 */
	@Override
	public Lot createManualBlend(final String name, final String notes, final List<LotTransaction> components) {
		Validate.notBlank(name, "Null or empty 'name' parameter");
		Validate.notEmpty(components, "Null or empty 'components' parameter");

		WebTarget target = _restClient.target(_apiUri)
				.register(GZipEncoder.class)
				.path("blend")
				.queryParam("name", name.trim());
		if (StringUtils.isNotBlank(notes)) {
			target = target.queryParam("notes", notes.trim());
		}
		final Invocation.Builder request = target.request(MediaType.APPLICATION_JSON_TYPE).header("Content-Encoding", "gzip");

		final Response response = post(request, Entity.json(components));

		handleResponse(response);

		try {
			final ObjectReader reader = _objectMapper.readerFor(Lot.class);
			return reader.readValue(response.readEntity(String.class));
		} catch (final Exception ex) {
			throw new RuntimeException("Error getting the lot for the manually created blend", ex);
		}
	}

	/**
	 * Same flow as createManualBlend, but the blend profile id replaces the name and no name is
	 * validated.
	 */
	@Override
	public Lot createBlendWithProfile(final long profileId, final String notes, final List<LotTransaction> components) {
		Validate.notEmpty(components, "Null or empty 'components' parameter");

		WebTarget target = _restClient.target(_apiUri)
				.register(GZipEncoder.class)
				.path("blend")
				.queryParam("blendProfile", profileId);
		if (StringUtils.isNotBlank(notes)) {
			target = target.queryParam("notes", notes.trim());
		}
		final Invocation.Builder request = target.request(MediaType.APPLICATION_JSON_TYPE).header("Content-Encoding", "gzip");

		final Response response = post(request, Entity.json(components));

		handleResponse(response);

		try {
			final ObjectReader reader = _objectMapper.readerFor(Lot.class);
			return reader.readValue(response.readEntity(String.class));
		} catch (final Exception ex) {
			throw new RuntimeException("Error getting the lot for the manually created blend", ex);
		}
	}

	/**
	 * Lists the user's blending lots in the group created between today's date and the next day's,
	 * both in the local time zone, capped at 300 per page. Blank arguments throw before any
	 * request.
	 */
	@Override
	public Collection<Lot> getBlends(final String groupCode, final String user) {
		Validate.notBlank(groupCode, "Null or empty 'groupCode' parameter");
		Validate.notBlank(user, "Null or empty 'user' parameter");

		final Invocation.Builder request = _restClient.target(_apiUri).register(GZipEncoder.class).
				path("lot").
				queryParam("perPage", 300).
				queryParam("groupCode", groupCode).
				queryParam("processingStep", COFFEE_BLENDING).
				queryParam("since", LocalDate.now().format(DateTimeFormatter.ISO_LOCAL_DATE)).
				queryParam("until", LocalDate.now().plusDays(1).format(DateTimeFormatter.ISO_LOCAL_DATE)).
				queryParam("createdBy", user).
				request(MediaType.APPLICATION_JSON_TYPE);

		return new ArrayList<Lot>(get(request, TYPE_LOTS));
	}

	/**
	 * A blank group code throws before the request; the result is copied into a new ArrayList.
	 */
	@Override
	public Collection<BlendProfile> getBlendProfiles(final String groupCode) {
		Validate.notBlank(groupCode, "Null or empty 'groupCode' parameter");

		final Invocation.Builder request = _restClient.target(_apiUri).register(GZipEncoder.class).
				path("blendProfile").
				queryParam("groupCode", groupCode).
				request(MediaType.APPLICATION_JSON_TYPE);

		return new ArrayList<BlendProfile>(get(request, TYPE_BLEND_PROFILES));
	}

}
