/*
 * Process-wide holder of the current authorization-code flow, shared by connections, whose
 * synchronized accessors publish flow changes between threads.
 */
package com.pelviria.roastingintelligence.remote.impl;

import org.glassfish.jersey.client.oauth2.OAuth2CodeGrantFlow;

public final class OAuthState {
  // Singleton instance
  private static final OAuthState INSTANCE = new OAuthState();

  private OAuth2CodeGrantFlow flow;

  public static OAuthState get() {
    return INSTANCE;
  }

  private OAuthState() {
  }

  public synchronized OAuth2CodeGrantFlow getFlow() {
    return flow;
  }

  public synchronized void setFlow(OAuth2CodeGrantFlow flow) {
    this.flow = flow;
  }
}
