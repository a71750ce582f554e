package com.obrera.library.widget.editor.editor3dcardboard;

import android.content.Context;

import com.badlogic.gdx.ApplicationListener;
import com.obrera.library.application.Application;
import com.obrera.library.model.manager.GlobalSettingsManager;
import com.obrera.library.model.manager.LogRecordManager;
import com.squareup.otto.Bus;

import javax.inject.Inject;

/**
 * The VR view of the open project: the 3D scene drawn for both eyes, walked through with the
 * cardboard controller's moves.
 */
public class Editor3DCardboard implements ApplicationListener {
    @Inject protected GlobalSettingsManager globalSettingsManager;
    @Inject protected LogRecordManager logRecordManager;
    @Inject protected Bus bus;

    private final Context context;
    private final CardboardController controller;

    public Editor3DCardboard(Context context, CardboardController controller) {
        Application.inject(this);
        this.context = context.getApplicationContext();
        this.controller = controller;
    }

    @Override
    public void create() {
        throw new UnsupportedOperationException("not written yet");
    }

    @Override
    public void resize(int width, int height) {
    }

    @Override
    public void render() {
        throw new UnsupportedOperationException("not written yet");
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void dispose() {
    }
}
