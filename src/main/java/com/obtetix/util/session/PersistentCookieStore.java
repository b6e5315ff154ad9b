/*
 * Holds each cookie twice in memory, once in a map of cookies and once in a map of expiry times,
 * under one shared key. Every change is also written as a JSON string under that same key in a
 * private SharedPreferences file. The constructor rebuilds both maps from the file. After that,
 * add, the removals and the expiry sweep in getCookies keep memory and file in step. Both get and
 * getURIs go through getCookies, so an expired cookie is purged before any match. Every public
 * method is synchronized on the store, which guards the two maps together.
 */
package com.obtetix.util.session;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A CookieStore kept in SharedPreferences, so that the session cookie survives restarts. Cookies
 * are keyed by domain, path and name; an expired cookie is dropped when it is next read.
 */
public class PersistentCookieStore implements CookieStore {

    /**
     * The constructor reads every entry in this file as a cookie, and removeAll clears the whole
     * file, so nothing else may be stored under this name.
     */
    private static final String PREFS_NAME = "CookiePrefsFile";

    private final SharedPreferences preferences;
    /**
     * Maps each key of the form "domain|path|name" to its cookie; insertion order decides the
     * order getCookies returns and which match remove takes first.
     */
    private final Map<String, HttpCookie> cookies = new LinkedHashMap<>();
    /**
     * Absolute expiry in epoch milliseconds for each key in cookies, or -1 for a cookie this store
     * never expires; both maps must always hold the same keys.
     */
    private final Map<String, Long> expiries = new LinkedHashMap<>();

    public PersistentCookieStore(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            try {
                JSONObject json = new JSONObject((String) entry.getValue());
                HttpCookie cookie = new HttpCookie(json.getString("name"), json.getString("value"));
                // The restored cookie keeps its default max-age, so its lifetime is tracked only
                // in expiries.
                cookie.setDomain(json.optString("domain", null));
                cookie.setPath(json.optString("path", null));
                cookie.setSecure(json.optBoolean("secure"));
                cookies.put(entry.getKey(), cookie);
                // A missing expires field reads as -1, so such a cookie never expires here.
                expiries.put(entry.getKey(), json.optLong("expires", -1));
            } catch (JSONException | ClassCastException e) {
                // An entry that is not a String, is not valid JSON, or lacks name or value is
                // deleted from the file, so it fails only once.
                preferences.edit().remove(entry.getKey()).apply();
            }
        }
    }

    @Override
    public synchronized void add(URI uri, HttpCookie cookie) {
        // A cookie without a Domain takes the request host, and a missing path becomes "/", so the
        // key below is fully determined.
        if (cookie.getDomain() == null && uri != null) {
            cookie.setDomain(uri.getHost());
        }
        if (cookie.getPath() == null) {
            cookie.setPath("/");
        }
        // For example, domain shop.example, path "/" and name sid give "shop.example|/|sid"; a
        // later cookie with the same three parts replaces the earlier one everywhere.
        String key = cookie.getDomain() + "|" + cookie.getPath() + "|" + cookie.getName();
        // Max-age 0 is a delete request: the matching entry leaves memory and file, and nothing is
        // stored.
        if (cookie.getMaxAge() == 0) {
            cookies.remove(key);
            expiries.remove(key);
            preferences.edit().remove(key).apply();
            return;
        }
        // Max-age is in seconds: 3600 at now = 1,000,000 ms gives 1,000,000 + 3,600,000 =
        // 4,600,000; a negative max-age, the default, gives -1.
        long expires = cookie.getMaxAge() > 0 ? System.currentTimeMillis() + cookie.getMaxAge() * 1000 : -1;
        cookies.put(key, cookie);
        expiries.put(key, expires);
        try {
            JSONObject json = new JSONObject()
                    .put("name", cookie.getName())
                    .put("value", cookie.getValue())
                    .put("domain", cookie.getDomain())
                    .put("path", cookie.getPath())
                    .put("secure", cookie.getSecure())
                    .put("expires", expires);
            preferences.edit().putString(key, json.toString()).apply();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public synchronized List<HttpCookie> get(URI uri) {
        List<HttpCookie> result = new ArrayList<>();
        String host = uri.getHost();
        // An empty or missing request path counts as "/", so cookies scoped to the root still
        // match.
        String path = uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath();
        for (HttpCookie cookie : getCookies()) {
            boolean domainMatches = host != null && (host.equalsIgnoreCase(cookie.getDomain())
                    || HttpCookie.domainMatches(cookie.getDomain(), host));
            // The path test is a plain prefix, so path "/" matches every request; a secure cookie
            // goes only to an https URI.
            if (domainMatches && path.startsWith(cookie.getPath())
                    && (!cookie.getSecure() || "https".equalsIgnoreCase(uri.getScheme()))) {
                result.add(cookie);
            }
        }
        return result;
    }

    @Override
    public synchronized List<HttpCookie> getCookies() {
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<String, HttpCookie>> it = cookies.entrySet().iterator();
        while (it.hasNext()) {
            String key = it.next().getKey();
            long expires = expiries.get(key);
            // Only non-negative expiries are checked, so -1 cookies stay until removed; an expiry
            // equal to now counts as expired.
            if (expires >= 0 && expires <= now) {
                it.remove();
                expiries.remove(key);
                preferences.edit().remove(key).apply();
            }
        }
        // Returns a copy, so callers can't change the store through the list.
        return new ArrayList<>(cookies.values());
    }

    @Override
    public synchronized List<URI> getURIs() {
        List<URI> uris = new ArrayList<>();
        for (HttpCookie cookie : getCookies()) {
            uris.add(URI.create("http://" + cookie.getDomain() + cookie.getPath()));
        }
        return uris;
    }

    @Override
    public synchronized boolean remove(URI uri, HttpCookie cookie) {
        // The URI and the cookie's path are ignored: only the first stored cookie with the same
        // name, and the same domain if one is given, is removed.
        for (Map.Entry<String, HttpCookie> entry : cookies.entrySet()) {
            HttpCookie stored = entry.getValue();
            if (stored.getName().equals(cookie.getName())
                    && (cookie.getDomain() == null || cookie.getDomain().equalsIgnoreCase(stored.getDomain()))) {
                cookies.remove(entry.getKey());
                expiries.remove(entry.getKey());
                preferences.edit().remove(entry.getKey()).apply();
                return true;
            }
        }
        return false;
    }

    @Override
    public synchronized boolean removeAll() {
        // The result reflects memory only; the file is cleared whatever it holds.
        boolean hadCookies = !cookies.isEmpty();
        cookies.clear();
        expiries.clear();
        preferences.edit().clear().apply();
        return hadCookies;
    }
}
