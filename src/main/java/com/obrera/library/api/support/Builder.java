package com.obrera.library.api.support;

import android.content.SharedPreferences;

import com.obrera.library.api.ObreRa;
import com.obrera.library.api.ServerAddress;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.services.utility.Formatter;

import dagger.Lazy;

import javax.inject.Inject;

import retrofit.Endpoint;
import retrofit.RestAdapter;

/**
 * Builds the API client: every request goes through the session helper, which keeps the session
 * cookie and signs in again when the session is refused. The base address is read from the
 * ServerAddress setting at each request.
 */
public class Builder {

    @Inject protected Lazy<UserManager> userManager;
    @Inject protected SharedPreferences preferences;
    @Inject protected Formatter formatter;
    /**
     * Lazy because the session helper needs the very client that is built here.
     */
    @Inject protected Lazy<ObreRa> api;

    public ObreRa build() {
        // One helper serves as client, interceptor and converter together.
        final SessionHelper sessionHelper = new SessionHelper(userManager, preferences, formatter, api);

        return new RestAdapter.Builder()
                .setEndpoint(new Endpoint() {
                    // Read on every request, so a changed ServerAddress setting applies without
                    // rebuilding the client.
                    @Override
                    public String getUrl() {
                        return ServerAddress.get(preferences);
                    }

                    @Override
                    public String getName() {
                        return "ObreRa";
                    }
                })
                .setClient(sessionHelper.getClient())
                .setRequestInterceptor(sessionHelper)
                .setConverter(sessionHelper.getConverter())
                .build()
                .create(ObreRa.class);
    }
}
