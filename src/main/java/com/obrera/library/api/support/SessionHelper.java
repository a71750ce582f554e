/*
 * Keeps an HTTP session with the API across requests. The interceptor adds the stored session id
 * as a PHPSESSID cookie to each outgoing request. Client runs requests one at a time and parses
 * every body into a TypedInputParsed. On an access-denied error it signs out and back in with the
 * logged-in user's hash, then retries once. After each request Client copies any PHPSESSID cookie
 * into SharedPreferences, where the interceptor reads it, so the two halves share state only
 * through that preference key.
 */
package com.obrera.library.api.support;

import android.content.SharedPreferences;

import com.obrera.library.api.ObreRa;
import com.obrera.library.model.User;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.services.utility.Formatter;

import dagger.Lazy;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;

import retrofit.RequestInterceptor;
import retrofit.client.Request;
import retrofit.client.Response;
import retrofit.client.UrlConnectionClient;
import retrofit.mime.TypedInput;

class SessionHelper implements RequestInterceptor {

    private static final String COOKIE_API_SESSION_ID = "PHPSESSID";
    /**
     * Preference key under which the session cookie value is kept across process restarts.
     */
    private static final String KEY_SESSION_ID = "__SESSION_ID__";

    private final Client client;

    private final Converter converter = new Converter();

    SessionHelper(Lazy<UserManager> userManager, SharedPreferences preferences, Formatter formatter, Lazy<ObreRa> api) {
        client = new Client(userManager, preferences, formatter, api);
    }

    @Override
    public void intercept(RequestInterceptor.RequestFacade request) {
        // Reads the same preferences that Client.execute writes to. An absent or empty value sends
        // no cookie.
        String sessionId = client.preferences.getString(KEY_SESSION_ID, null);
        if (sessionId != null && !sessionId.isEmpty()) {
            request.addHeader("Cookie", COOKIE_API_SESSION_ID + "=" + sessionId);
        }
    }

    public Client getClient() {
        return client;
    }

    public Converter getConverter() {
        return converter;
    }

    static class Client extends UrlConnectionClient {
        /**
         * Guards execute so only one request runs at a time on this client, including any session
         * reset and retry. Java monitors are reentrant, so a request made from resetSession on the
         * same thread re-enters without blocking.
         */
        private final Object lock = new Object();
        private final CookieManager cookieManager = new CookieManager();
        private final Lazy<UserManager> userManager;
        private final Formatter formatter;
        private final SharedPreferences preferences;
        private final Lazy<ObreRa> api;

        private Client(Lazy<UserManager> userManager, SharedPreferences preferences, Formatter formatter, Lazy<ObreRa> api) {
            this.userManager = userManager;
            this.preferences = preferences;
            this.formatter = formatter;
            this.api = api;
            // Installs this client's CookieManager as the process-wide default, so
            // HttpURLConnection stores received cookies there. Constructing another Client
            // replaces it.
            CookieHandler.setDefault(cookieManager);
        }

        @Override
        protected HttpURLConnection openConnection(Request request) throws IOException {
            return com.obrera.library.services.utility.System.openConnectionApi(request.getUrl());
        }

        @Override
        public Response execute(Request request) throws IOException {
            synchronized (lock) {
                Response response = executeInternal(request);
                // hasError is false for bodies that are not TypedInputParsed, but executeInternal
                // always produces one, so every parsed error reaches one of the branches below.
                if (hasError(response)) {
                    if (hasErrorAccessDenied(response)) {
                        try {
                            // Relabels before attempting the reset, so that if the reset throws,
                            // the catch below still has an error-bearing response to build on.
                            response = cloneWithCustomError(response, "Forbidden, before reset");
                            if (resetSession()) {
                                // Retries exactly once; a second access-denied result is reported
                                // instead of triggering another reset.
                                response = executeInternal(request);
                                if (hasErrorAccessDenied(response)) {
                                    response = cloneWithCustomError(response, "Forbidden, reset did not help");
                                }
                            } else {
                                response = cloneWithCustomError(response, "Forbidden, reset failed");
                            }
                        } catch (Exception e) {
                            response = cloneWithCustomError(response, "Forbidden, throw: " + e.getMessage());
                        }
                    } else {
                        final String error = getError(response);
                        response = cloneWithCustomError(response, "Other error: " + (error == null ? "?" : error));
                    }
                }
                // Runs on success and failure alike. If the store holds several PHPSESSID cookies,
                // the last one iterated is the value kept.
                for (HttpCookie cookie : cookieManager.getCookieStore().getCookies()) {
                    if (COOKIE_API_SESSION_ID.equals(cookie.getName())) {
                        preferences.edit().putString(KEY_SESSION_ID, cookie.getValue()).apply();
                    }
                }
                return response;
            }
        }

        /**
         * Returns true only when an API instance exists, a user is logged in with a non-empty
         * hash, and sign-in succeeds. A failed sign-in is followed by another signOut.
         */
        private boolean resetSession() {
            final ObreRa obreRa = api.get();
            if (obreRa != null) {
                final User user = userManager.get().getLoggedIn();
                final String hash = user == null ? null : user.hash;
                if (hash != null && !hash.isEmpty()) {
                    obreRa.signOut();
                    if (!obreRa.signIn(hash, "android").hasError()) {
                        return true;
                    } else {
                        obreRa.signOut();
                    }
                }
            }
            return false;
        }

        private Response cloneWithCustomError(Response response, String text) {
            // Keeps the original status, headers and body, but attaches a Response built from an
            // IOException carrying the text, which is what hasError and Converter.fromBody then
            // see.
            return clone(response, new TypedInputParsed(response.getBody(), new com.obrera.library.api.Response(new IOException(text))));
        }

        private Response clone(Response response, TypedInputParsed body) {
            return new Response(response.getUrl(), response.getStatus(), response.getReason(), response.getHeaders(), body);
        }

        private Response executeInternal(Request request) throws IOException {
            final Response response = super.execute(request);
            // Parses the raw body with the formatter and wraps it, so every response leaving
            // execute carries a TypedInputParsed body for Converter to read.
            return clone(response, new TypedInputParsed(formatter, response.getBody()));
        }

        private String getError(Response response) {
            final TypedInput input = response.getBody();
            if (input instanceof TypedInputParsed) {
                return ((TypedInputParsed) input).response.errorMessage;
            } else {
                return null;
            }
        }


        private boolean hasError(Response response) {
            final TypedInput input = response.getBody();
            return input instanceof TypedInputParsed && ((TypedInputParsed) input).response.hasError();
        }

        private boolean hasErrorAccessDenied(Response response) {
            final TypedInput input = response.getBody();
            return input instanceof TypedInputParsed && ((TypedInputParsed) input).response.hasErrorAccessDenied(userManager.get());
        }
    }
}
