/*
 * Session contract used with a JAX-RS Client: open, invalidate, close.
 */
package com.pelviria.roastingintelligence.remote;

import jakarta.ws.rs.client.Client;

public interface Authenticator {
    void open(Client client);

    void invalidate();

    void close();
}
