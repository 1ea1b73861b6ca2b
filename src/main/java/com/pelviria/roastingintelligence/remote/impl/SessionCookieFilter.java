package com.pelviria.roastingintelligence.remote.impl;

import jakarta.ws.rs.client.ClientRequestContext;
import jakarta.ws.rs.client.ClientRequestFilter;
import jakarta.ws.rs.client.ClientResponseContext;
import jakarta.ws.rs.client.ClientResponseFilter;
import jakarta.ws.rs.core.Cookie;
import jakarta.ws.rs.core.NewCookie;
import jakarta.ws.rs.ext.Provider;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A Jersey Filter that is useful for REST communication with servers that are using Cookies to
 * track sessions.
 * 
 * <p/>
 * This filter performs two actions: First of all, it adds a new header "Accept-Encoding: gzip" to
 * each request. This is necessary to enable compression for communication with the server.
 * 
 * <p/>
 * Furthermore, it keeps track of a session cookie provided in an HTTP response from the server. If
 * it detects that the server set a cookie with a specific name (given to the constructor), it keeps
 * track of that cookie. For each subsequent request, it adds that cookie as a Cookie header to the
 * request. This way, the server can handle sessions transparently, without the developer having to
 * worry about it.
 * 
 * <p/>
 * <b>Note:</b> This filter is thread-safe, because it uses an AtomicReference in combination with
 * immutable cookies to keep track of the session cookie.
 * 
 * <p/>
 * Use this filter by registering it on the Client instance:
 * 
 * <pre>
 * client.register(new SessionCookieFilter("COOKIE_NAME"));
 * </pre>
 * 
 * 
 */
@Provider
public final class SessionCookieFilter implements ClientRequestFilter, ClientResponseFilter {

  private final String cookieName;
  /**
   * Holds the last matching cookie from a response. It is null until one arrives, and again after
   * clearSessionCookie.
   */
  private AtomicReference<Cookie> sessionCookie = new AtomicReference<>();

  /**
   * Constructs a new Filter. Pass the name of the Cookie that should be handled in the
   * constructor.
   * 
   * @param cookieName The name of the Cookie that should be considered as session ID for the
   *        stateful REST session.
   */
  public SessionCookieFilter(String cookieName) {
    this.cookieName = cookieName;
  }

  /**
   * Call this method if the REST session should be terminated because a client logs out.
   * 
   * <p/>
   * This will invalidate the session, i.e. the first subsequent request will operate with a new
   * session ID.
   */
  public void clearSessionCookie() {
    this.sessionCookie.set(null);
  }

  /**
   * RequestFilter that performs two actions:
   * 
   * <p/>
   * First of all, it adds a new header "Accept-Encoding: gzip" to each request. This is necessary
   * to enable compression for communication with the server.
   * 
   * <p/>
   * Furthermore, if a REST session has already been established, this filter adds a Cookie header
   * to ensure that the client stays in that session when communicating with the server.
   * 
   * <p/>
   * This way, the server can handle sessions transparently, without the developer having to worry
   * about it.
   * 
   * @param requestContext The context of the request that is being filtered
   */
  @Override
  public void filter(ClientRequestContext requestContext) throws IOException {
    // Enable GZIP
    requestContext.getHeaders().add("Accept-Encoding", "gzip");

    if (sessionCookie.get() != null) {
      // Only name and value are sent, for example name SID and value abc gives "SID=abc". Path,
      // domain and expiry of the stored cookie are not checked.
      String cookieString = String.format("%s=%s", cookieName, sessionCookie.get().getValue());
      // add appends, so a Cookie header already on the request is kept next to this one.
      requestContext.getHeaders().add("Cookie", cookieString);
    }
  }

  /**
   * Response Filter that keeps track of a session cookie by analyzing each HTTP response. A session
   * cookie is identified by its name.
   */
  @Override
  public void filter(ClientRequestContext requestContext, ClientResponseContext responseContext)
      throws IOException {
    // Responses without the cookie leave the stored one unchanged. Any response that sets it
    // replaces it, even one that sets an expiry in the past.
    if (responseContext.getCookies().containsKey(cookieName)) {
      NewCookie newCookie = responseContext.getCookies().get(cookieName);
      sessionCookie.set(newCookie);
    }
  }

}
