/*
 * Logs in to a Spring Security form login with a username and password, keeping the session
 * through a SessionCookieFilter registered on the JAX-RS client. open must run before close, since
 * close uses the stored client and filter.
 */
package com.pelviria.roastingintelligence.remote.impl;

import com.pelviria.roastingintelligence.remote.Authenticator;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.core.Form;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import java.net.URI;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*
 * This class is not thread safe.
 */
public class CredentialsAuthenticator implements Authenticator {

    private static final String SESSION_COOKIE = "JSESSIONID";

    private final Log log = LogFactory.getLog(CredentialsAuthenticator.class);

    private final URI baseUri;
    private final String username;
    private final String password;

    private Client client;
    /**
     * Created and registered only on the first open. Later opens reuse it and do not register it
     * again, even when given another Client.
     */
    private SessionCookieFilter sessionFilter;

    public CredentialsAuthenticator(URI baseUri, String username, String password) {
        this.baseUri = baseUri;
        this.username = username;
        this.password = password;
    }

    @Override
    public void open(Client client) {
        log.info("Logging in with username " + username);
        this.client = client;
        if (sessionFilter == null) {
            sessionFilter = new SessionCookieFilter(SESSION_COOKIE);
            client.register(sessionFilter);
        }
        Form form = new Form();
        form.param("j_username", username);
        form.param("j_password", password);
        Response response = client
                .target(baseUri)
                .path("j_spring_security_check")
                .request()
                .post(Entity.entity(form, MediaType.APPLICATION_FORM_URLENCODED_TYPE));
        // Only 2xx and 3xx count as success: a 302 passes, while a 401 (CLIENT_ERROR) throws a
        // WebApplicationException carrying the response.
        Status.Family responseStatusFamily = Status.Family.familyOf(response.getStatus());
        if (!Status.Family.SUCCESSFUL.equals(responseStatusFamily) && !Status.Family.REDIRECTION
                .equals(responseStatusFamily)) {
            throw new WebApplicationException(response);
        }
        // A missing JSESSIONID in a successful response is only logged as a warning, and open
        // still returns normally.
        if (response.getCookies().containsKey(SESSION_COOKIE)) {
            log.info("Session cookie received");
        } else {
            log.warn("No session cookie received");
        }
    }

    /**
     * Does nothing; the session and its cookie stay until close.
     */
    @Override
    public void invalidate() {
    }

    @Override
    public void close() {
        // First, logout
        Response response = client.target(baseUri).path("j_spring_security_logout").request().head();
        // A failed logout (4xx or 5xx) is logged, not thrown, so the cookie is still cleared
        // whenever the HEAD request returns.
        Status.Family responseFamily = response.getStatusInfo().getFamily();
        if (Status.Family.CLIENT_ERROR.equals(responseFamily) || Status.Family.SERVER_ERROR.equals(responseFamily)) {
            log.warn(String.format("Logout failed: %d - %s",
                    response.getStatusInfo().getStatusCode(),
                    response.getStatusInfo().getReasonPhrase()));
        } else {
            log.info(String.format("Logout out: %d - %s",
                    response.getStatusInfo().getStatusCode(),
                    response.getStatusInfo().getReasonPhrase()));
        }
        // Second, remove the session cookie
        sessionFilter.clearSessionCookie();
    }
}
