/*
 * Receives the managers and the bus once through constructor injection. On each call to factory,
 * it passes them, together with the About dialog, to a new SupportView.
 */
package com.obrera.library.activity.fragment.dialog.about;

import android.view.View;

import com.obrera.library.model.manager.InstallationManager;
import com.obrera.library.model.manager.LogRecordManager;
import com.obrera.library.model.manager.SupportRequestManager;
import com.obrera.library.model.manager.UserManager;
import com.squareup.otto.Bus;

import javax.inject.Inject;

/**
 * The support tab as a form that sends a support request (SupportView).
 */
public class SupportViewFactoryForm implements SupportViewFactory {

    /**
     * The five dependencies SupportView needs, held for every view this factory makes.
     */
    private final UserManager userManager;
    private final SupportRequestManager supportRequestManager;
    private final LogRecordManager logRecordManager;
    private final InstallationManager installationManager;
    private final Bus bus;

    /**
     * Keeps references only; nothing is created until factory is called.
     */
    @Inject
    public SupportViewFactoryForm(UserManager userManager, SupportRequestManager supportRequestManager, LogRecordManager logRecordManager, InstallationManager installationManager, Bus bus) {
        this.userManager = userManager;
        this.supportRequestManager = supportRequestManager;
        this.logRecordManager = logRecordManager;
        this.installationManager = installationManager;
        this.bus = bus;
    }

    @Override
    public View factory(About about) {
        // A fresh view on each call; the factory keeps no view of its own.
        return new SupportView(about, userManager, supportRequestManager, logRecordManager, installationManager, bus);
    }
}
