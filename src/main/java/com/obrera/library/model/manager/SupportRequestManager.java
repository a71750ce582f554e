/*
 * Supplies the support-request form of ExternalRecordManager: the model class it handles, the
 * fixed list of request types a form can offer, and the sending of one request to the API's
 * feedback call. The API client and the installation manager are resolved through Lazy only inside
 * post, so building this manager does not build them.
 */
package com.obrera.library.model.manager;

import com.obrera.library.R;
import com.obrera.library.api.ObreRa;
import com.obrera.library.application.Application;
import com.obrera.library.model.SupportRequest;
import com.obrera.library.services.utility.AndroidApplication;
import com.obrera.library.services.utility.System;

import dagger.Lazy;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONObject;

/**
 * Requests to support, stored first and posted to the server's feedback form.
 */
@Singleton
public class SupportRequestManager extends ExternalRecordManager<SupportRequest> {

    /**
     * getTypes hands out this same array instance, so a caller writing into it changes the list
     * every other caller sees.
     */
    private static final SupportRequest.Type[] TYPES = new SupportRequest.Type[]{
            new SupportRequest.Type("question", R.string.support_type_question),
            new SupportRequest.Type("problem", R.string.support_type_problem),
            new SupportRequest.Type("payment", R.string.support_type_payment),
            new SupportRequest.Type("suggestion", R.string.support_type_suggestion),
    };

    private final Application application;
    private final Lazy<ObreRa> api;
    private final Lazy<InstallationManager> installationManager;

    @Inject
    public SupportRequestManager(Application application, Lazy<ObreRa> api, Lazy<InstallationManager> installationManager) {
        this.application = application;
        this.api = api;
        this.installationManager = installationManager;
    }

    public SupportRequest.Type[] getTypes() {
        return TYPES;
    }

    @Override
    protected Class<SupportRequest> getModelClass() {
        return SupportRequest.class;
    }

    @Override
    protected boolean post(SupportRequest model, JSONObject jsonObject) {
        // The request counts as posted only when the API's answer reports no error. The device
        // field joins the device and Android descriptions with a comma and a space, and the
        // installation hash and app version identify the sender alongside the user's email.
        return !api.get().feedback(
                AndroidApplication.getApplicationVersionName(application),
                model.type,
                model.description,
                model.notes,
                System.device() + ", " + System.android(),
                application.getPackageName(),
                AndroidApplication.getApplicationVersionCode(application),
                installationManager.get().getInstallationHashLocal(),
                model.email
        ).hasError();
    }
}
