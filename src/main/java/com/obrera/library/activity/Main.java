/*
 * Injects the helper in onCreate, after the layout is set, and from then on passes each callback
 * to the object that helper.get() returns, asking for it again on every call instead of keeping
 * it. Setup callbacks run the framework's super call first and then the helper. onPause, onStop
 * and onDestroy run the helper first, so it tears down while the activity is still in the earlier
 * state. Back presses and menu items reach the framework only when the helper does not handle
 * them.
 */
package com.obrera.library.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.obrera.library.R;
import com.obrera.library.activity.helper.HelperActivityMainStartup;
import com.obrera.library.application.Application;

import javax.inject.Inject;

/**
 * Launcher activity. All work is done by the helper: first the startup helper, then the main
 * content helper it creates; this class only forwards the lifecycle calls.
 */
public class Main extends AppCompatActivity {

    /**
     * Filled by Application.inject in onCreate, so it is null before that call.
     */
    @Inject
    protected HelperActivityMainStartup helper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before injection and before the helper's onCreate, so the helper can
        // find its views at once.
        setContentView(R.layout.activity_main);

        Application.inject(this);

        helper.get().onCreate(this, savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        helper.get().onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        helper.get().onResume();
    }

    @Override
    protected void onPause() {
        helper.get().onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        helper.get().onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        helper.get().onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        helper.get().onPostCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        helper.get().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        helper.get().onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        helper.get().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent would keep returning the intent that first started the
        // activity.
        setIntent(intent);
        helper.get().onNewIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        helper.get().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onBackPressed() {
        // The helper returns true when it consumed the press. Only otherwise does the framework
        // handle it, for example by finishing the activity.
        if (!helper.get().onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // This short-circuits: when the helper returns true, the framework's handler is never
        // called.
        return helper.get().onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }
}
