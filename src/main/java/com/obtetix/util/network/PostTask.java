/*
 * Sends a POST with a JSON body: endpoint[0] is the URL and an optional endpoint[1] is the request
 * body, written here before NetworkTask reads the response code.
 */
package com.obtetix.util.network;

import com.obtetix.util.Responder;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;

public class PostTask extends NetworkTask<String, Void> {

    public PostTask(final Responder responder, final Class clazz, final String jsonRootKey) {
        this(responder, clazz, jsonRootKey, false);
    }

	public PostTask(final Responder responder, final Class clazz, final String jsonRootKey, final boolean isFireAndForget) {
		super(responder, clazz, jsonRootKey, isFireAndForget);
	}

	@Override protected HttpURLConnection getConnection(String[] endpoint) throws IOException {
		HttpURLConnection urlConnection = initConnectionFor(endpoint[0]);
		urlConnection.setDoInput(true);
		urlConnection.setDoOutput(true);
		urlConnection.setUseCaches(false);
		urlConnection.setRequestMethod("POST");
		urlConnection.addRequestProperty("Content-Type", "application/json");
		urlConnection.setRequestProperty("charset", "utf-8");
		if (endpoint.length > 1) {
			final String data = endpoint[1];
			// Length counts UTF-8 bytes, not characters, so "é" adds 2; it must match the bytes
			// written below.
			urlConnection.setRequestProperty("Content-Length", "" + Integer.toString(data.getBytes("UTF-8").length));
			final DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
			wr.write(data.getBytes("UTF-8"));
			wr.flush();
			wr.close();
		}

		return urlConnection;
	}
}
