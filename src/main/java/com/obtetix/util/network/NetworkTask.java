/*
 * Runs one HTTP request on an AsyncTask background thread and turns the reply into either a
 * Gson-parsed model of clazz or a TomoResponse typed SUCCESS, FAILURE or UNAUTHORIZED. Subclasses
 * only build the connection in getConnection, usually starting from initConnectionFor.
 * doInBackground checks connectivity, maps the status code and hands 200 bodies to handleSuccess,
 * which checks the error, message and status keys before parsing the model. onPostExecute then
 * routes the result to the Responder. Static state is shared by every task: one cookie manager,
 * the cached cart count with its expiry timer, and the listeners told when that count changes.
 */
package com.obtetix.util.network;

import static com.obtetix.model.TomoResponse.TomoResponseType.FAILURE;
import static com.obtetix.model.TomoResponse.TomoResponseType.SUCCESS;
import static com.obtetix.model.TomoResponse.TomoResponseType.UNAUTHORIZED;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.obtetix.BuildConfig;
import com.obtetix.FavoritesAdapter;
import com.obtetix.model.DateAdapter;
import com.obtetix.model.Favorites;
import com.obtetix.model.Order;
import com.obtetix.model.OrderAdapter;
import com.obtetix.model.TomoResponse;
import com.obtetix.model.TomoResponse.TomoResponseType;
import com.obtetix.util.CartExpirationTask;
import com.obtetix.util.Responder;
import com.obtetix.util.TomoApplication;
import com.obtetix.util.TomoExceptionLogger;
import com.obtetix.util.TomoService;
import com.obtetix.util.session.PersistentCookieStore;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class NetworkTask<Params, Progress> extends AsyncTask<Params, Progress, Object> {

    /**
     * When true, a 200 body is never parsed; handleSuccess returns a plain SUCCESS response
     * instead.
     */
    protected final boolean isFireAndForget;
    /**
     * When true, the message and status keys of a 200 body are not checked, so only the error key
     * can turn it into a failure.
     */
    protected final boolean ignoreStatus;

	protected final Responder responder;
    /**
     * Target type for Gson; if it is Order, onPostExecute also maintains the cached cart count.
     */
    protected final Class clazz;
    /**
     * Key whose value is parsed as the model; null means the whole body is parsed.
     */
    protected final String jsonRootKey;

	/**
	 * Set from each parsed Order and reset to 0 on Order failures; listeners read it when
	 * notified.
	 */
	public static int cachedCartCount = 0;
    /**
     * Holds the one pending cart-expiry timer, so a new Order result can cancel the previous
     * countdown.
     */
    private static Timer cartExpirationTimer;
    private final static CookieManager cookieManager;
    private final static List<UpdateCartCountListener> listeners;

	private static final int HTTP_PRECONDITION_REQUIRED = 428;

	static {
		final Context context = TomoApplication.getAppContext();
		// Installed as the process-wide default CookieHandler, so every HttpURLConnection sends
		// and stores cookies through this one manager, and the static cookie helpers below see the
		// same store.
		cookieManager = new CookieManager(new PersistentCookieStore(context), CookiePolicy.ACCEPT_ALL);
		CookieHandler.setDefault(cookieManager);
		listeners = new ArrayList<UpdateCartCountListener>();
	}

	protected abstract HttpURLConnection getConnection(String[] endpoint) throws IOException;

	public static String getUserAgent() {
		// Samsung builds send a fixed uppercase suffix; other builds use the lowercased flavor
		// name.
		if (TomoService.isSamsung()) {
			return "tomo-android-SAMSUNG";
		} else {
			return "tomo-android-" + TomoService.APP_FLAVOR.toLowerCase();
		}
	}

	protected HttpURLConnection initConnectionFor(final String endpoint) throws IOException {
		HttpURLConnection urlConnection;
		final URL url = new URL(endpoint);
		Log.d("service", url.toString());
		urlConnection = (HttpURLConnection) url.openConnection();
		// Header value is agent plus version, e.g. "tomo-android-<flavor>/<versionName>".
		urlConnection.setRequestProperty("USER-AGENT", getUserAgent() + "/" + getVersionName());
		// Connecting may take up to 10 seconds and each read may wait up to 30; a timeout surfaces
		// as an IOException, which doInBackground turns into a FAILURE.
		urlConnection.setConnectTimeout(10000);
		urlConnection.setReadTimeout(30000);

		return urlConnection;
	}
	
	public static void addUpdateCartCountListener(final UpdateCartCountListener listener) {
		listeners.add(listener);
	}

	public static void removeUpdateCartCountListener(final UpdateCartCountListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Notifies listeners right away so any displayed count drops to zero.
	 */
	public static void resetCartCount() {
		cachedCartCount = 0;
		updateListeners();
	}
	
	private static void updateListeners() {
		for (final UpdateCartCountListener listener : listeners) {
			listener.updateCartCount();
		}
	}

	public static void setCookie(final String name, final String value) {
		try {
			// Cookies are filed under the service domain URI; any failure, such as a malformed
			// domain, is only logged and the cookie is not stored.
			final URI uri = new URI(TomoService.getInstance().getDomain());
			final HttpCookie cookie = new HttpCookie(name, value);
			cookieManager.getCookieStore().add(uri, cookie);
		} catch (final Exception e) {
			Log.e("setting cookie", e.getMessage());
		}
	}

    public static HttpCookie getCookie(final String name) {
        if (name != null) {
            // Searches cookies for all URIs and returns the first with a matching name; a null
            // name or no match yields null.
            for (final HttpCookie cookie : cookieManager.getCookieStore().getCookies()) {
                if (name.equals(cookie.getName())) {
                    return cookie;
                }
            }
        }
        return null;
    }

    public static List<HttpCookie> getCookies() {
        return cookieManager.getCookieStore().getCookies();
    }

    public static void clearCookieStore() {
        cookieManager.getCookieStore().removeAll();
    }

    /**
     * Defaults to a normal request whose body is parsed and whose status is checked.
     */
    public NetworkTask(final Responder responder, final Class clazz, final String jsonRootKey) {
        this(responder, clazz, jsonRootKey, false);
    }

    public NetworkTask(final Responder responder, final Class clazz, final String jsonRootKey, final boolean isFireAndForget) {
        this.responder = responder;
        this.clazz = clazz;
        this.jsonRootKey = jsonRootKey;
        this.isFireAndForget = isFireAndForget;
        this.ignoreStatus = false;
    }

    public NetworkTask(final Responder responder, final Class clazz, final String jsonRootKey, final boolean isFireAndForget, boolean ignoreStatus) {
        this.responder = responder;
        this.clazz = clazz;
        this.jsonRootKey = jsonRootKey;
        this.isFireAndForget = isFireAndForget;
        this.ignoreStatus = ignoreStatus;
    }

	@SuppressWarnings("unchecked")
    @Override protected Object doInBackground(Params... params) {
		Context context = responder.getActivity();
		boolean isNetworkAvailable = false;
		if (context != null) {
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			if (networkInfo != null) {
                isNetworkAvailable = networkInfo.isConnectedOrConnecting();
            }
			isNetworkAvailable = NetworkUtils.isConnected(context) || NetworkUtils.isMobileConnected(context) || NetworkUtils.isWifiConnected(context);
			if (!isNetworkAvailable) {
				TomoResponse error = new TomoResponse(FAILURE, "Network connection required.");
				return error;
			}
		} else {
			TomoExceptionLogger.INSTANCE.log(Log.ERROR, "Null activity in NetworkTask.doInBackground", responder.getClass().toString());
			TomoResponse error = new TomoResponse(FAILURE, "Oops!  Network hiccup.  Try again!");
			return error;
		}
		HttpURLConnection urlConnection = null;
		try {
			// The varargs parameters are cast to a String array, so subclasses are expected to be
			// run with String parameters, the first being the endpoint URL.
			urlConnection = getConnection((String[]) params);
			// getResponseCode sends the request if the subclass has not already done so; any
			// network error here jumps to the IOException branch.
			int responseCode = urlConnection.getResponseCode();
			switch (responseCode) {
				case HttpURLConnection.HTTP_OK: {
					return handleSuccess(read(urlConnection.getInputStream(), Charset.forName("UTF-8")));
				}

				case HttpURLConnection.HTTP_UNAUTHORIZED: {
					TomoResponse error = new TomoResponse(UNAUTHORIZED, "");
					return error;
				}

				// A 428 reply carries its body on the error stream, which lists the fields the
				// server still needs.
				case HTTP_PRECONDITION_REQUIRED: {
					String json = read(urlConnection.getErrorStream(), Charset.forName("UTF-8"));
					return handlePreconditionRequired(json);
				}

				// Any other status, including other 2xx codes and redirects, becomes a generic
				// FAILURE.
				default: {
					TomoResponse error = new TomoResponse(FAILURE, "Sorry, we could not handle your request. Please try again later...");
					return error;
				}
			}
		} catch (final IOException ie) {
			ie.printStackTrace();
			if (params.length > 0) {
				// Logs the URL that failed to help trace which request broke.
				Log.i("Failure endpoint", (String) params[0]);
			}
			TomoResponse error = new TomoResponse(FAILURE, ie.getMessage());
			return error;
		} finally {
			if (urlConnection != null) {
				// Runs on every path, including the early returns inside the switch, so the
				// connection is always released.
				urlConnection.disconnect();
			}
		}
	}

	protected Object handleSuccess(final String json) {
		if (isFireAndForget) {
			final TomoResponse success = new TomoResponse(SUCCESS, "successfully fired and forgotten");
			return success;
		}
		try {
			// Raw response bodies are logged only outside production.
			if (!TomoService.getInstance().isProduction) {
				if (responder != null) {
					Log.i(responder.toString(), json);
				}
			}

			JSONObject jsonObject = new JSONObject(json);

			if (jsonObject.has("error")) {
				final String errorMessage = jsonObject.getString("error");
				// An error key that is empty or holds the literal text "null" is treated as no
				// error, so parsing goes on.
				if (errorMessage != null && errorMessage.length() > 0 && !errorMessage.equals("null")) {
					final TomoResponse error = new TomoResponse(FAILURE, errorMessage);
					return error;
				}
			}

			// A message without a status key is read as an error report; with a status key, the
			// message is left for checkStatus to use only when the status is not successful.
			if (!ignoreStatus && jsonObject.has("message") && !jsonObject.has("status")) {
				final String message = jsonObject.getString("message");
				if (message != null && message.length() > 0 && !message.equals("null")) {
					return new TomoResponse(FAILURE, message);
				}
			}
			
			if (!ignoreStatus && jsonObject.has("status")) {
				TomoResponse response = checkStatus(jsonObject);
				if (response != null) {
					return response;
				}
			}
			// Example: body {"status":true,"order":{...}} with jsonRootKey "order" passes the
			// status check, then only the order value is parsed into clazz.
			String jsonModel = json;
			if (jsonRootKey != null) {
				jsonModel = jsonObject.getString(jsonRootKey);
			}

			final GsonBuilder builder = getGsonBuilder();
			final Gson gson = builder.create();
			return gson.fromJson(jsonModel, clazz);
		} catch (final Exception exception) {
			exception.printStackTrace();
			final TomoResponse error = new TomoResponse(FAILURE, exception.getMessage());
			return error;
		}
	}

	protected Object handlePreconditionRequired(String json) {
		try {
			JSONObject jsonObject = new JSONObject(json);
			String message = "";
			if (jsonObject.has("fields_required")) {
				final StringBuilder builder = new StringBuilder();
				builder.append("Required Fields: ");
				final JSONArray fieldsRequired = jsonObject.getJSONArray("fields_required");
				for (int i = 0; i < fieldsRequired.length(); i++) {
					builder.append(fieldsRequired.getString(i));
					builder.append(",");
				}
				// Drops the trailing comma, so ["name","email"] gives "Required Fields:
				// name,email"; without the key the message stays empty.
				message = builder.deleteCharAt(builder.length() - 1).toString();
			}
			
			return new TomoResponse(FAILURE, message);
		} catch (Exception e) {
			return new TomoResponse(FAILURE, e.getMessage());
		}
	}

    private TomoResponse checkStatus(final JSONObject jsonObject) throws JSONException {
        final Object status = jsonObject.get("status");
        boolean isSuccess = false;
        // Success is a Boolean true, an Integer 1 or the exact string "true"; any other value,
        // such as "1" or 0, counts as failure and yields a FAILURE with the message key if
        // present.
        if (status instanceof Boolean) {
            isSuccess = (Boolean) status;
        } else if (status instanceof Integer) {
            isSuccess = ((Integer) status) == 1;
        } else if (status instanceof String){
            isSuccess = ((String) status).equals("true");
        }
        if (!isSuccess) {
			String message = "";
			if (jsonObject.has("message")) {
				message = jsonObject.getString("message");
			}
            return new TomoResponse(FAILURE, message);
        }
        // Null tells handleSuccess to continue on to model parsing.
        return null;
    }

	@SuppressWarnings("unchecked")
	protected void onPostExecute(final Object result) {
		super.onPostExecute(result);
		// TomoResponse results are routed by type; any other result is a parsed model and counts
		// as success.
		if (result instanceof TomoResponse) {
			final TomoResponse response = (TomoResponse) result;
			final TomoResponseType type = response.getType();
			if (type == UNAUTHORIZED) {
				responder.unauthorized();
			} else if (type == FAILURE) {
				Log.e(this.getClass().getCanonicalName() + "\nResponder for: " + responder.toString(), response.getMessage());
				responder.failure(response.getMessage());

                // A failed Order request zeroes the cached count so the cart badge does not keep a
                // stale value.
                if(clazz == Order.class)
                {
                    // if there is an error, set our order count to zero to avoid an inconsistent state.
                    resetCartCount();
                    updateListeners();
                }
			} else {
				// SUCCESS responses, including fire-and-forget results, reach the responder as the
				// TomoResponse itself.
				responder.success(response);
			}
		} else {
            if (result instanceof Order) {
                final Order order = (Order) result;
                // An order with no item list counts as an empty cart.
                cachedCartCount = order.order_items != null ? order.totalQuantity() : 0;

                if (cartExpirationTimer != null) {
                    cartExpirationTimer.cancel();
                }
                // the cart expires after 15 minutes
                cartExpirationTimer = new Timer();
                // 900000 ms is 15 minutes; cancelling the old timer first means only the latest
                // Order result's expiry task will run.
                cartExpirationTimer.schedule(new CartExpirationTask(), 900000L);
				updateListeners();
            }
			responder.success(result);
		}
	}

	/**
	 * A new builder per parse, registering the project's custom adapters for dates, favorites and
	 * orders.
	 */
	private GsonBuilder getGsonBuilder() {
		final GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter(Date.class, new DateAdapter());
		gsonBuilder.registerTypeAdapter(Favorites.class, new FavoritesAdapter());
		gsonBuilder.registerTypeAdapter(Order.class, new OrderAdapter());
		return gsonBuilder;
	}

	// Reads an InputStream and converts it to a String.
	private String read(final InputStream inputStream, final Charset charset) throws IOException {
		StringBuilder stringBuilder = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
		String line;
		while ((line = reader.readLine()) != null) {
			// Lines are joined without their line breaks, which is harmless for JSON but changes
			// any multi-line text value.
			stringBuilder.append(line);
		}

		return stringBuilder.toString();
	}

	private static String getVersionName() {
		return BuildConfig.VERSION_NAME;
	}
}
