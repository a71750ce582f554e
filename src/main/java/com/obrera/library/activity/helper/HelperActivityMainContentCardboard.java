/*
 * Runs the cardboard 3D editor inside a host activity by forwarding lifecycle events to an
 * Editor3DCardboardController. onCreate builds the controller on the activity's content view and
 * starts the short cardboard tutorial if it has not finished. onResume, onPause and
 * onConfigurationChanged pass straight through, and onDestroy releases the controller. New intents
 * go to the download notification handler.
 */
package com.obrera.library.activity.helper;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.obrera.library.R;
import com.obrera.library.activity.MainCardboard;
import com.obrera.library.model.manager.TutorialManager;
import com.obrera.library.services.download.DownloadNotification;
import com.obrera.library.widget.editor.editor3dcardboard.Editor3DCardboardController;

import javax.inject.Inject;

public class HelperActivityMainContentCardboard implements HelperActivityMain {
    private Editor3DCardboardController controller = null;

    @Inject protected TutorialManager tutorialManager;
    @Inject protected DownloadNotification downloadNotification;

    @Override public void onCreate(Activity _context, Bundle savedInstanceState) {
        // The cast requires the host to be a MainCardboard; any other activity throws
        // ClassCastException here.
        controller = new Editor3DCardboardController(((MainCardboard)_context), (ViewGroup)_context.findViewById(R.id.content));
        tutorialManager.startIfNotFinished("cardboard_short", _context);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {}
    @Override public void onResume() {
        controller.onResume();
    }
    @Override public void onPause() {
        controller.onPause();
    }
    @Override public void onPostCreate(Bundle savedInstanceState) {}
    @Override public void onDestroy() {
        controller.onDestroy();
        // Clearing the field lets onCardboardTrigger ignore triggers that arrive after
        // destruction.
        controller = null;
    }
    @Override public void onConfigurationChanged(Configuration configuration) {
        controller.onConfigurationChanged(configuration);
    }
    @Override public void onStart() {

    }

    @Override
    public void onStop() {

    }

    @Override public void onSaveInstanceState(Bundle outState) {}
    @Override public void onNewIntent(Intent intent) {
        downloadNotification.onNewIntent(intent);
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    public void onCardboardTrigger() {
        // Reads the field once into a local, so an onDestroy that clears it between the null check
        // and the call cannot cause a NullPointerException.
        Editor3DCardboardController controller = this.controller;
        if(controller != null)
            controller.onCardboardTrigger();
    }
}
