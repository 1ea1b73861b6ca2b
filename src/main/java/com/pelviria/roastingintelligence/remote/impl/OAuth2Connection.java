/*
 * Authenticates a REST client against an OpenID Connect server, either by redeeming a stored
 * refresh token or by running an interactive authorization-code login with PKCE. The public
 * init(URI, OAuth2TokenHandler) must run first: it stores the handler, then fetches the discovery
 * document once and builds a cached key source used to check token signatures. open registers a
 * filter that adds a bearer token to each request, refreshing it when it is near expiry. It then
 * either refreshes or calls startFlow, which starts a local callback server hosting
 * OAuth2CallbackResource, opens the authorization URL and blocks on a latch until finishFlow
 * counts it down. The current flow is shared through the OAuthState singleton, and each new
 * refresh token is passed to the token handler.
 */
package com.pelviria.roastingintelligence.remote.impl;

import com.pelviria.roastingintelligence.exception.LoginTimeoutException;
import com.pelviria.roastingintelligence.exception.TokenRefreshException;
import com.pelviria.roastingintelligence.remote.Authenticator;
import com.pelviria.roastingintelligence.util.json.ObjectMapperProvider;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKMatcher;
import com.nimbusds.jose.jwk.JWKSelector;
import com.nimbusds.jose.jwk.KeyType;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.jwk.source.JWKSource;
import com.nimbusds.jose.jwk.source.JWKSourceBuilder;
import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.jwt.SignedJWT;

import jakarta.annotation.Priority;
import jakarta.ws.rs.Priorities;
import jakarta.ws.rs.ProcessingException;
import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;
import jakarta.ws.rs.client.ClientRequestContext;
import jakarta.ws.rs.client.ClientRequestFilter;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.client.Invocation;
import jakarta.ws.rs.core.Form;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.eclipse.jetty.server.Server;
import org.glassfish.hk2.utilities.binding.AbstractBinder;
import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.client.oauth2.ClientIdentifier;
import org.glassfish.jersey.client.oauth2.OAuth2ClientSupport;
import org.glassfish.jersey.client.oauth2.OAuth2CodeGrantFlow;
import org.glassfish.jersey.client.oauth2.TokenResult;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.jetty.JettyHttpContainerFactory;
import org.glassfish.jersey.message.GZipEncoder;
import org.glassfish.jersey.server.ResourceConfig;

public class OAuth2Connection implements Authenticator {

  private static final String CLIENT_ID = "YOUR_CLIENT_ID";
  private static final String CLIENT_SECRET = "";

  /**
   * Alphabet the 64-character PKCE code verifier is drawn from in createFlow.
   */
  private static final String CODE_VERIFIER_CHARS =
      "abcdefghijklmopqrstuvwxyzABCDEFGHIJKLMOPQRSTUVWXYZ1234567890-._~";

  private static final URI OAUTH2_CALLBACK_BASE_URI;

  static {
    try {
      OAUTH2_CALLBACK_BASE_URI = new URI("http://127.0.0.1:31815");
    } catch (URISyntaxException ex) {
      // A malformed literal fails class loading with an Error rather than a checked exception.
      throw new Error("Error initializing URIs", ex);
    }
  }

  private final Log log = LogFactory.getLog(OAuth2Connection.class);

  private final ClientIdentifier clientIdentifier =
      new ClientIdentifier(CLIENT_ID, CLIENT_SECRET);
  /**
   * Single thread used only to stop the callback server 10 seconds after a completed login.
   */
  private final ScheduledExecutorService executor =
      Executors.newSingleThreadScheduledExecutor();

  private final ClientConfig clientConfig;
  private final ResourceConfig serverConfig;

  private URI serverUri;
  private Server server;
  private URI oauth2ServerUri;
  private URI authorizationEndpoint;
  private URI tokenEndpoint;
  private URI jwksUri;
  private JWKSource<SecurityContext> jwkSource;

  /**
   * Latch that startFlow waits on; initFlow replaces it for each login and finishFlow counts it
   * down.
   */
  private CountDownLatch latch = new CountDownLatch(1);

  private String accessToken;
  private String refreshToken;
  private boolean invalidateOnClose;
  private OAuth2TokenHandler tokenHandler;

  public OAuth2Connection(String refreshToken) {
    this.serverConfig = new ResourceConfig(OAuth2CallbackResource.class);
    // Binds this instance into the callback server's injector so the callback resource can be
    // given this connection.
    this.serverConfig.register(new SingletonBinder<>(this));

    ObjectMapper objectMapper = new ObjectMapper();
    // The discovery document carries many more fields than OpenIdConfiguration maps, so unknown
    // properties must not fail deserialization.
    objectMapper.disable(
        DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    this.clientConfig = new ClientConfig();
    this.clientConfig.property(ClientProperties.FOLLOW_REDIRECTS, true);
    // Timeouts are in milliseconds: 10 s to connect, 20 s to read.
    this.clientConfig.property(ClientProperties.CONNECT_TIMEOUT, 10000);
    this.clientConfig.property(ClientProperties.READ_TIMEOUT, 20000);
    this.clientConfig.register(JacksonFeature.class);
    this.clientConfig.register(new ObjectMapperProvider(objectMapper));
    this.clientConfig.register(GZipEncoder.class);

    this.refreshToken = refreshToken;
  }

  public synchronized URI init(URI serverUri, OAuth2TokenHandler tokenHandler) {
    Objects.requireNonNull(serverUri, "Parameter 'serverUri' must not be null");
    Objects.requireNonNull(tokenHandler, "Parameter 'tokenHandler' must not be null");

    this.serverUri = serverUri;
    this.tokenHandler = tokenHandler;
    return init(serverUri);
  }

  private synchronized URI init(URI serverUri) {
    // Discovery runs once; later calls return the cached issuer once both it and the key source
    // are set.
    if (oauth2ServerUri != null && jwkSource != null) {
      return this.oauth2ServerUri;
    }

    log.info("Retrieving OpenID configuration from " + serverUri);

    // Short-lived client, closed by try-with-resources, reading serverUri plus the path
    // .well-known/openid-configuration.
    try (Client tempClient = ClientBuilder.newClient(this.clientConfig)) {
      Invocation.Builder request = tempClient
          .target(serverUri)
          .path(".well-known")
          .path("openid-configuration")
          .request();
      OpenIdConfiguration configuration = request.get(OpenIdConfiguration.class);
      oauth2ServerUri = configuration.issuer();
      log.info("Using OAuth2 server " + oauth2ServerUri);
      this.authorizationEndpoint = configuration.authorizationEndpoint();
      this.tokenEndpoint = configuration.tokenEndpoint();
      this.jwksUri = configuration.jwksUri();
    }

    try {
      // Keys are fetched from jwks_uri and cached for 30 minutes (30 * 60 * 1000 = 1,800,000 ms),
      // with a 20,000 ms limit on a cache refresh and retrying enabled.
      this.jwkSource = JWKSourceBuilder
          .create(this.jwksUri.toURL())
          .retrying(true)
          .cache(30 * 60 * 1000L, 20000L)
          .build();
    } catch (MalformedURLException ex) {
      throw new Error(ex);
    }
    return oauth2ServerUri;
  }

  @Override
  public void invalidate() {
    // Only sets a flag; the refresh token is revoked later, in close.
    invalidateOnClose = true;
  }

  private Server startServer() throws Exception {
    // The serverConfig lock, not this object's monitor, guards server, because the scheduled
    // stopServer runs on the executor thread.
    synchronized (serverConfig) {
      server = JettyHttpContainerFactory.createServer(OAUTH2_CALLBACK_BASE_URI, serverConfig);
      server.start();
      return server;
    }
  }

  private void stopServer() {
    synchronized (serverConfig) {
      if (server != null) {
        try {
          server.stop();
          // The reference is cleared only after a successful stop.
          server = null;
        } catch (Exception ex) {
          log.error("Error stopping OAuth2 callback server", ex);
        }
      }
    }
  }

  public URI getUri() {
    return oauth2ServerUri;
  }

  public String getAccessToken() {
    return accessToken;
  }

  public String getRefreshToken() {
    return refreshToken;
  }

  /**
   * Reads the exp claim without checking the signature; null when there is no token,
   * IllegalStateException when the token is not a parseable JWT.
   */
  private Date getExpirationDate() {
    if(accessToken == null) {
      return null;
    }
    try {
      SignedJWT signedJWT = SignedJWT.parse(accessToken);
      return signedJWT.getJWTClaimsSet().getExpirationTime();
    } catch (ParseException ex) {
      throw new IllegalStateException(ex);
    }
  }

  /**
   * A token expiring at second 1000 counts as expired from second 970 onward, because the expiry
   * is compared with now plus 30 s; a missing token is also expired.
   */
  public boolean isExpired() {
    Date expirationDate = getExpirationDate();
    if(expirationDate == null) {
      return true;
    }
    // Consider a token to be expired if it expires in less than 30 seconds
    return expirationDate.before(new Date(System.currentTimeMillis() + 30 * 1000L));
  }

  private OAuth2CodeGrantFlow createFlow() {
    // Get a PKCE code challenge from the code verifier
    final String codeVerifier = RandomStringUtils.random(64, CODE_VERIFIER_CHARS);
    MessageDigest sha256 = null;
    try {
      sha256 = MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException ex) {
      throw new IllegalStateException("Error getting hash algorithm", ex);
    }
    sha256.update(codeVerifier.getBytes(StandardCharsets.US_ASCII));
    // S256 challenge: the 32-byte SHA-256 digest, base64url-encoded without padding, gives 43
    // characters.
    String codeChallenge = Base64.getUrlEncoder().withoutPadding()
        .encodeToString(sha256.digest());

    // The challenge goes out with the authorization request; the verifier is sent only with the
    // token request, so the server can match the two.
    final OAuth2CodeGrantFlow.Builder<?> builder = OAuth2ClientSupport.authorizationCodeGrantFlowBuilder(
        this.clientIdentifier, authorizationEndpoint.toString(), tokenEndpoint.toString())
        .redirectUri(OAUTH2_CALLBACK_BASE_URI.resolve("/roastingintelligence/callback").toString())
        .property(OAuth2CodeGrantFlow.Phase.AUTHORIZATION, "code_challenge", codeChallenge)
        .property(OAuth2CodeGrantFlow.Phase.AUTHORIZATION, "code_challenge_method", "S256")
        .property(OAuth2CodeGrantFlow.Phase.ACCESS_TOKEN_REQUEST, "code_verifier", codeVerifier);

    // offline_access asks the server to issue a refresh token as well.
    return builder.scope("offline_access").build();
  }

  public synchronized OAuth2CodeGrantFlow initFlow() {
    // Releasing the old latch first lets a startFlow still waiting on it return at once instead of
    // timing out.
    latch.countDown();
    latch = new CountDownLatch(1);

    OAuth2CodeGrantFlow flow = createFlow();

    try {
      server = startServer();
    } catch (Exception ex) {
      throw new RuntimeException("Error starting server", ex);
    }

    // Stored in the shared OAuthState so finishFlow and refreshFlow can find it.
    OAuthState.get().setFlow(flow);
    return flow;

  }

  /**
   * Not synchronized: it blocks for up to 5 minutes on the latch, and finishFlow needs this
   * object's monitor to release it.
   */
  public void startFlow() {
    init(serverUri);
    OAuth2CodeGrantFlow flow = initFlow();

    final String authorizationUri = flow.start();
    RoastingIntelligenceApp.showDocument(authorizationUri);

    try {
      // After 5 minutes without a callback, LoginTimeoutException is thrown; the callback server
      // is left running.
      if(!latch.await(5, TimeUnit.MINUTES)) {
        throw new LoginTimeoutException();
      }
    } catch (InterruptedException ex) {
      // Restores the interrupt flag that await cleared.
      Thread.currentThread().interrupt();
      throw new RuntimeException("Interrupted waiting for login", ex);
    }
  }

  public synchronized void cancel() {
    stopServer();
    OAuthState.get().setFlow(null);
  }

  @SuppressWarnings("SameParameterValue")
  synchronized void finishFlow(String code, String state) {
    // The flow is read again after the token exchange, so an exchange that finishes after the
    // shared flow was cleared, for example by close, which takes no lock, is rejected.
    OAuth2CodeGrantFlow flow = OAuthState.get().getFlow();

    if (flow == null) {
      throw new IllegalStateException("No OAuth flow in progress");
    }
    TokenResult result = flow.finish(code, state);
    flow = OAuthState.get().getFlow();

    if (flow == null) {
      throw new IllegalStateException("OAuth flow cancelled");
    }
    accessToken = result.getAccessToken();
    refreshToken = result.getRefreshToken();
    tokenHandler.refreshTokenChanged(refreshToken);

    // Verify signature
    try {
      SignedJWT signedJWT = SignedJWT.parse(accessToken);
      // Selects the RSA signing key whose key ID matches the token header; exactly one match is
      // required.
      JWKSelector jwkSelector = new JWKSelector(
          new JWKMatcher.Builder()
              .keyType(KeyType.RSA)
              .keyUse(KeyUse.SIGNATURE)
              .keyID(signedJWT.getHeader().getKeyID())
              .build()
      );
      List<JWK> publicKeys = this.jwkSource.get(jwkSelector, null);
      if (publicKeys.size() != 1) {
        throw new IllegalStateException("Unexpected number of public keys: " + publicKeys.size());
      }
      JWSObject jwsObject = JWSObject.parse(result.getAccessToken());
      JWSVerifier verifier = new RSASSAVerifier(publicKeys.get(0).toRSAKey());
      log.info("Token verified: " + jwsObject.verify(verifier));
      log.info("Token verified - expires: " + signedJWT.getJWTClaimsSet().getExpirationTime());
    } catch (ParseException | JOSEException ex) {
      throw new IllegalStateException("Error verifying JWT", ex);
    }
    // Stop the callback server after 10 seconds
    executor.schedule(this::stopServer, 10, TimeUnit.SECONDS);
    // Wakes the startFlow waiting for this login.
    latch.countDown();
  }

  /**
   * Needs only the endpoints and the stored refresh token; if no flow exists, for example after
   * close or cancel, a fresh one is created and shared.
   */
  public synchronized String refreshFlow() {
    init(serverUri);
    OAuth2CodeGrantFlow flow = OAuthState.get().getFlow();
    if (flow == null) {
      flow = createFlow();
      OAuthState.get().setFlow(flow);
    }
    try {
      TokenResult result = flow.refreshAccessToken(refreshToken);
      accessToken = result.getAccessToken();
      refreshToken = result.getRefreshToken();
      log.info("Token refreshed - expires: " + getExpirationDate());
      tokenHandler.refreshTokenChanged(refreshToken);
      return accessToken;
    } catch (ProcessingException ex) {
      // Only ProcessingException is wrapped; other exceptions propagate unchanged.
      throw new TokenRefreshException("Error refreshing token", ex);
    }
  }

  @Override
  public void open(Client client) {
    // The filter is registered before authentication, so it stays on the client even when
    // authentication fails.
    client.register(new OAuth2ClientFilter());

    if (this.refreshToken != null) {
      try {
        // A failed refresh clears all tokens through close and rethrows; it does not fall back to
        // an interactive login.
        refreshFlow();
      } catch (Exception ex) {
        close();
        throw ex;
      }
    } else {
      startFlow();
    }
  }

  /**
   * POSTs the token as a form to the issuer's oauth2/revoke path; the response status is only
   * logged.
   */
  private void revokeToken(String token) {
    try (Client tempClient = ClientBuilder.newClient(this.clientConfig)) {
      Form form = new Form().param("client_id", CLIENT_ID)
          .param("client_secret", CLIENT_SECRET)
          .param("token", token);
      Response response = tempClient.target(this.oauth2ServerUri)
          .path("oauth2")
          .path("revoke")
          .request(MediaType.APPLICATION_JSON_TYPE)
          .post(Entity.entity(form, MediaType.APPLICATION_FORM_URLENCODED_TYPE));
      log.info(String.format("Token revoked: %s - %s", response.getStatus(), response.getStatusInfo()));
    }
  }

  @Override
  public void close() {
    // Revocation happens only after invalidate(); tokens and the shared flow are cleared in every
    // case.
    if (invalidateOnClose) {
      revokeToken(this.refreshToken);
    }
    accessToken = null;
    refreshToken = null;
    OAuthState.get().setFlow(null);
  }

  /**
   * Exposes one prebuilt instance to the callback server's injector.
   */
  private final class SingletonBinder<T> extends AbstractBinder {

    private T singleton;

    private SingletonBinder(T singleton) {
      this.singleton = singleton;
    }

    @Override
    protected void configure() {
      bind(this.singleton);
    }
  }

  @Priority(Priorities.AUTHENTICATION)
  private final class OAuth2ClientFilter implements ClientRequestFilter {

    @Override
    public void filter(ClientRequestContext request) throws IOException {
      // Requests that already carry an Authorization header pass through untouched.
      if (!request.getHeaders().containsKey(HttpHeaders.AUTHORIZATION)) {
        // With no access token isExpired is true, so the first request refreshes using the stored
        // refresh token.
        if (isExpired()) {
          refreshFlow();
        }

        String authentication = "Bearer " + OAuth2Connection.this.getAccessToken();
        request.getHeaders().add(HttpHeaders.AUTHORIZATION, authentication);
      }
    }

  }

  /**
   * Maps the four discovery fields this class uses; all others are dropped by the mapper setting.
   */
  private record OpenIdConfiguration(
      @JsonProperty("issuer") URI issuer,
      @JsonProperty("authorization_endpoint") URI authorizationEndpoint,
      @JsonProperty("token_endpoint") URI tokenEndpoint,
      @JsonProperty("jwks_uri") URI jwksUri) {
  }
}
