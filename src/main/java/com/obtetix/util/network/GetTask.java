/*
 * Supplies only the GET-specific part of a request: on a connection prepared by NetworkTask's
 * initConnectionFor, it sets the method and asks for JSON.
 */
package com.obtetix.util.network;

import com.obtetix.util.Responder;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * GET of params[0]; the answer is handled by NetworkTask like any other.
 */
public class GetTask extends NetworkTask<String, Void> {

    public GetTask(final Responder responder, final Class clazz, final String jsonRootKey) {
        super(responder, clazz, jsonRootKey);
    }

    /**
     * Both extra flags pass straight through to NetworkTask; TomoService's get uses the
     * three-argument form.
     */
    public GetTask(final Responder responder, final Class clazz, final String jsonRootKey, final boolean isFireAndForget, final boolean ignoreStatus) {
        super(responder, clazz, jsonRootKey, isFireAndForget, ignoreStatus);
    }

    @Override protected HttpURLConnection getConnection(String[] endpoint) throws IOException {
        // Only endpoint[0] is read, so any further strings passed to execute are ignored.
        HttpURLConnection urlConnection = initConnectionFor(endpoint[0]);
        urlConnection.setRequestMethod("GET");
        urlConnection.setRequestProperty("Accept", "application/json");
        return urlConnection;
    }
}
