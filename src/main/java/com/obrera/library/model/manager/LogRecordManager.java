/*
 * Plugs LogRecord into ExternalRecordManager. getModelClass names the stored model type. post
 * fills the JSON object it is handed with the record's action and data and with details of the app
 * and device, then sends it through the API.
 */
package com.obrera.library.model.manager;

import com.obrera.library.api.ObreRa;
import com.obrera.library.application.Application;
import com.obrera.library.model.LogRecord;
import com.obrera.library.services.utility.AndroidApplication;
import com.obrera.library.services.utility.System;

import dagger.Lazy;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Error reports, stored first and posted to the server's log.
 */
@Singleton
public class LogRecordManager extends ExternalRecordManager<LogRecord> {

    private final Application application;
    /**
     * Lazy, so the API client is built only when the first record is posted.
     */
    private final Lazy<ObreRa> api;

    @Inject
    public LogRecordManager(Application application, Lazy<ObreRa> api) {
        this.application = application;
        this.api = api;
    }

    @Override
    protected Class<LogRecord> getModelClass() {
        return LogRecord.class;
    }

    @Override
    protected boolean post(LogRecord model, JSONObject jsonObject) throws JSONException {
        jsonObject.put("action", model.action);
        jsonObject.put("data", model.data);
        jsonObject.put("application", application.getPackageName());
        // The version code is read from the installed application at each post.
        jsonObject.put("application_version", AndroidApplication.getApplicationVersionCode(application));
        jsonObject.put("device", System.device());
        jsonObject.put("operating_system", System.android());
        // The post succeeds only when the API reply reports no error.
        return !api.get().log(jsonObject).hasError();
    }
}
