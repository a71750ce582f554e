package com.obrera.library.activity.helper;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;

/**
 * What an activity forwards to the helper that does its work: the lifecycle calls, results, back
 * and menu selections.
 */
public interface HelperActivityMain {

    void onCreate(Activity activity, Bundle savedInstanceState);

    void onStart();

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();

    void onPostCreate(Bundle savedInstanceState);

    void onConfigurationChanged(Configuration configuration);

    void onSaveInstanceState(Bundle outState);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onNewIntent(Intent intent);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    /**
     * Returns true when the back press was consumed.
     */
    boolean onBackPressed();

    boolean onOptionsItemSelected(MenuItem item);
}
