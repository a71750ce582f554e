/*
 * Builds the pages of named tutorials from resources and starts the tutorial screen for a name
 * only while a per-name boolean preference is unset. startIfNotFinished reads that flag, asks get
 * whether the name has any pages, stores the flag, and then launches the activity with the name as
 * an extra.
 */
package com.obrera.library.model.manager;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.content.ContextCompat;

import com.obrera.library.R;
import com.obrera.library.activity.tutorial.Tutorial;
import com.obrera.library.application.Application;
import com.obrera.library.model.TutorialPage;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Knows the pages of each tutorial and whether it was shown; a tutorial counts as finished once it
 * has been started.
 */
@Singleton
public class TutorialManager {

    public static final String EXTRA_NAME = "tutorial";

    /**
     * The flag key is this prefix plus the tutorial name, e.g.
     * "tutorial_finished_cardboard_short".
     */
    private static final String KEY_FINISHED = "tutorial_finished_";

    private final Application application;
    private final SharedPreferences preferences;

    @Inject
    public TutorialManager(Application application, SharedPreferences preferences) {
        this.application = application;
        this.preferences = preferences;
    }

    /**
     * An unknown name gives no pages.
     */
    public TutorialPage[] get(String name) {
        if ("cardboard_short".equals(name)) {
            final int color = ContextCompat.getColor(application, R.color.main_theme_color);
            return new TutorialPage[]{
                    new TutorialPage(application.getString(R.string.tutorial_cardboard_short_title_1),
                            application.getString(R.string.tutorial_cardboard_short_content_1), R.drawable.icon_cardboard, color),
                    new TutorialPage(application.getString(R.string.tutorial_cardboard_short_title_2),
                            application.getString(R.string.tutorial_cardboard_short_content_2), 0, color),
            };
        }
        // The result is empty rather than null, so startIfNotFinished can test its length and skip
        // names that have no pages.
        return new TutorialPage[0];
    }

    private boolean isFinished(String name) {
        return preferences.getBoolean(KEY_FINISHED + name, false);
    }

    public void startIfNotFinished(String name, Activity activity) {
        if (isFinished(name) || get(name).length == 0) {
            return;
        }
        // The flag is stored before the activity starts, so the tutorial counts as finished even
        // if the user leaves it at once. apply writes the change in the background.
        preferences.edit().putBoolean(KEY_FINISHED + name, true).apply();
        activity.startActivity(new Intent(activity, Tutorial.class).putExtra(EXTRA_NAME, name));
    }
}
