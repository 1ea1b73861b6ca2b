// Stand-in for the Pelviria server (not available here): starts the replacement on 127.0.0.1 and routes its requests.
package server;

import com.nimbusds.jose.JOSEException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A small working replacement of the Pelviria server for running the program here: the REST API under
 * {@code /api/rest/v3} ({@link RestApi}), sign-in by form and by OpenID Connect ({@link SignIn}) and the version file
 * {@code /version5.txt} that the program's version check reads, and the prediction service under {@code /v1/models/}
 * ({@link Predictions}). Its data ({@link Store}) starts from
 * {@code stubs/server/seed.json} and is saved to {@code store.json} in the data folder after each change.
 * <p>
 * Start: {@code mvn -q compile exec:java -Dexec.mainClass=server.PelviriaServerStub -Dexec.args="PORT [DATA FOLDER]"}.
 */
public final class PelviriaServerStub {

	private static final Log LOG = LogFactory.getLog(PelviriaServerStub.class);
	private static final String API_PATH = "/api/rest/v3/";
	private static final Path SEED_FILE = Paths.get("stubs", "server", "seed.json");
	private static final Path DATA_FOLDER = Paths.get("stubs", "server", "data");

	private final HttpServer _server;
	private final ExecutorService _executor = Executors.newCachedThreadPool();
	private final Store _store;
	private final SignIn _signIn;
	private final RestApi _api;
	private final Predictions _predictions;

	private PelviriaServerStub(final HttpServer server, final Store store) throws JOSEException {
		_server = server;
		_store = store;
		_signIn = new SignIn(store);
		_api = new RestApi(store);
		_predictions = new Predictions(store);
		_server.createContext("/", this::handle);
		_server.setExecutor(_executor);
	}

	/**
	 * @param args the port, optionally the data folder (default {@code stubs/server/data})
	 */
	public static void main(final String[] args) throws IOException, JOSEException {
		start(Integer.parseInt(args[0]), args.length > 1 ? Paths.get(args[1]) : DATA_FOLDER);
	}

	/**
	 * Starts the stand-in on 127.0.0.1.
	 *
	 * @param port the port, 0 for a free one
	 * @param dataFolder where the data is saved
	 */
	public static PelviriaServerStub start(final int port, final Path dataFolder) throws IOException, JOSEException {
		final Store store = new Store(SEED_FILE, dataFolder);
		final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		final PelviriaServerStub stub = new PelviriaServerStub(server, store);
		server.start();
		LOG.info(String.format("Pelviria server stand-in at http://127.0.0.1:%d (data in %s)", stub.getPort(),
				dataFolder.toAbsolutePath()));
		return stub;
	}

	public int getPort() {
		return _server.getAddress().getPort();
	}

	public void stop() {
		_server.stop(0);
		_executor.shutdown();
	}

	private void handle(final HttpExchange exchange) throws IOException {
		final Call call = new Call(exchange);
		try {
			synchronized (_store) {
				route(call);
			}
		} catch (final NoSuchElementException ex) {
			call.text(404, ex.getMessage());
		} catch (final IllegalArgumentException ex) {
			call.text(400, ex.getMessage());
		} catch (final IOException | RuntimeException ex) {
			LOG.error("Error answering " + call.getMethod() + " " + call.getPath(), ex);
			call.text(500, String.valueOf(ex));
		} finally {
			exchange.close();
		}
	}

	private void route(final Call call) throws IOException {
		final String path = call.getPath();
		if (path.startsWith(API_PATH)) {
			final String user = _signIn.user(call);
			if (user == null) {
				call.empty(401);
				return;
			}
			final List<String> segments = Arrays.asList(path.substring(API_PATH.length()).split("/"));
			_api.handle(call, user, segments);
			if (!"GET".equals(call.getMethod()) && !"HEAD".equals(call.getMethod())) {
				_store.save();
			}
		} else if (path.startsWith(Predictions.PATH)) {
			_predictions.handle(call);
		} else if ("/j_spring_security_check".equals(path)) {
			_signIn.formLogin(call);
		} else if ("/j_spring_security_logout".equals(path)) {
			_signIn.formLogout(call);
		} else if ("/.well-known/openid-configuration".equals(path)) {
			_signIn.discovery(call);
		} else if ("/oauth2/authorize".equals(path)) {
			_signIn.authorize(call);
		} else if ("/oauth2/token".equals(path)) {
			_signIn.token(call);
		} else if ("/oauth2/jwks".equals(path)) {
			_signIn.jwks(call);
		} else if ("/oauth2/revoke".equals(path)) {
			_signIn.revoke(call);
		} else if ("/version5.txt".equals(path)) {
			// Latest version, then optionally the recommended and the required one
			final StringBuilder lines = new StringBuilder();
			_store.get("versionFile").forEach(line -> lines.append(line.asText()).append('\n'));
			call.text(200, lines.toString());
		} else if ("/".equals(path)) {
			call.text(200, "Pelviria server stand-in");
		} else {
			call.empty(404);
		}
	}
}
