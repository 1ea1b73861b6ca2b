/*
 * JAX-RS endpoint GET /roastingintelligence/callback that passes the code and state query
 * parameters to OAuth2Connection.finishFlow, then answers with a 307 temporary redirect to the
 * default base URI.
 */
package com.pelviria.roastingintelligence.remote.impl;

import jakarta.inject.Inject;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.net.URI;

import org.pelviria.roastingintelligence.Defaults;

@Path("/roastingintelligence")
@Produces("application/json;charset=utf-8")
public class OAuth2CallbackResource {

    public static final String CALLBACK_PATH = "/callback";

    /**
     * Resolved once per resource instance, when that instance is constructed.
     */
    private final URI baseUri = Defaults.getBaseUri();

    private final OAuth2Connection oAuth2Connection;

    @Inject
    public OAuth2CallbackResource(OAuth2Connection oAuth2Connection) {
        this.oAuth2Connection = oAuth2Connection;
    }

    @Path(CALLBACK_PATH)
    @GET
    public Response finishFlow(
        @QueryParam("code") String code,
        @QueryParam("scope") String scope,
        @QueryParam("state") String state
    ) {
        // If finishFlow throws, no redirect is returned.
        oAuth2Connection.finishFlow(code, state);
        return Response.temporaryRedirect(baseUri).build();
    }

}
