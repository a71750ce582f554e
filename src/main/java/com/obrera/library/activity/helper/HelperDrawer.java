package com.obrera.library.activity.helper;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.obrera.library.R;
import com.obrera.library.activity.helper.ui.UiState;
import com.obrera.library.widget.DrawerLayout;

/**
 * The main menu drawer: the toolbar's navigation icon opens it on top-level screens and shows a
 * back arrow, with the drawer locked, on screens that have a previous one.
 */
public class HelperDrawer {

    private final AppCompatActivity activity;
    private final DrawerLayout drawerLayout;
    private ActionBarDrawerToggle toggle = null;

    public HelperDrawer(AppCompatActivity activity) {
        this.activity = activity;
        this.drawerLayout = activity.findViewById(R.id.drawer_layout);
    }

    /**
     * Keeps the drawer closed; a layout without a drawer is left as it is.
     */
    public static void lockDrawer(Activity activity) {
        final View view = activity.findViewById(R.id.drawer_layout);
        if (view instanceof DrawerLayout) {
            ((DrawerLayout) view).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    public void setDrawerToggleBack(Toolbar toolbar, boolean hasBack, UiState ui) {
        if (toggle != null) {
            drawerLayout.removeDrawerListener(toggle);
        }

        toggle = new ActionBarDrawerToggle(activity, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        toggle.getDrawerArrowDrawable().setColor(ui.colorToolbar);
        drawerLayout.addDrawerListener(toggle);
        drawerLayout.setDrawerLockMode(hasBack ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
        toggle.syncState();
        // The arrow shape of the drawer indicator stands for back.
        toggle.getDrawerArrowDrawable().setProgress(hasBack ? 1f : 0f);
    }

    /**
     * Returns true when the drawer was open and is now closing.
     */
    public boolean closeDrawer() {
        return drawerLayout.closeDrawer();
    }
}
