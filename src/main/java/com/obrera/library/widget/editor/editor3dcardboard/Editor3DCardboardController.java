package com.obrera.library.widget.editor.editor3dcardboard;

import android.app.Activity;
import android.view.ViewGroup;

import com.obrera.library.activity.MainCardboard;
import com.obrera.library.application.Application;
import com.obrera.library.model.manager.GlobalSettingsManager;
import com.obrera.library.widget.editor.editor3d.compatibility.AndroidApplicationCompatible;
import com.obrera.library.widget.editor.editor3d.compatibility.AndroidApplicationCompatibleController;

import java.lang.ref.WeakReference;

import javax.inject.Inject;

/**
 * Hosts the VR view in the cardboard activity's content: makes it on resume, drops it when its GL
 * context goes, and passes the cardboard trigger to the controller that moves the viewer.
 */
public class Editor3DCardboardController extends AndroidApplicationCompatibleController {
    @Inject protected GlobalSettingsManager globalSettingsManager;

    private final WeakReference<MainCardboard> activity;
    private final ViewGroup container;
    private final CardboardController cardboardController = new CardboardController();

    public Editor3DCardboardController(MainCardboard activity, ViewGroup container) {
        Application.inject(this);
        this.activity = new WeakReference<>(activity);
        this.container = container;
    }

    @Override
    protected Activity getActivity() {
        return activity.get();
    }

    /**
     * A GvrView whose stereo renderer draws an Editor3DCardboard, added to the container.
     */
    @Override
    protected void createApplication() {
        throw new UnsupportedOperationException("not written yet");
    }

    @Override
    protected void disposeApplication(AndroidApplicationCompatible application) {
        container.removeView(application.getView());
    }

    public void onDestroy() {
        onPause();
        container.removeAllViews();
    }

    public void onCardboardTrigger() {
        cardboardController.onCardboardTrigger();
    }
}
