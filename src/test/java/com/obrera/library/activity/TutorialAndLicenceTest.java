/*
 * Tests the tutorial activity and the licence check, with the server started before each test and
 * stopped after it. The tutorial test first brings Main to its projects list, then builds the
 * Tutorial activity from an intent with the tutorial's name and steps through it with the next
 * button. The licence test runs with GoogleLicensed as the Application through @Config, so the app
 * starts with the Google licensing type. It then follows the LicenseCheck screen through a refusal
 * and a retry.
 */
package com.obrera.library.activity;

import static com.obrera.library.activity.AppHost.consent;
import static com.obrera.library.activity.AppHost.content;
import static com.obrera.library.activity.AppHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.obrera.library.R;
import com.obrera.library.activity.fragment.FragmentControllerProxy;
import com.obrera.library.activity.fragment.user.LicenseCheck;
import com.obrera.library.activity.tutorial.Tutorial;
import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.application.ApplicationConfigurationInApp;
import com.obrera.library.application.HomePlannerApplication;
import com.obrera.library.model.manager.TutorialManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.server.ServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The tutorial activity as TutorialManager starts it, and the licence check of a build that asks
 * Google for its licence.
 */
@RunWith(RobolectricTestRunner.class)
public class TutorialAndLicenceTest {

    /**
     * The app as a build with Google licensing configures it.
     */
    public static class GoogleLicensed extends HomePlannerApplication {
        /**
         * Only licensingType() differs; the rest of the configuration is
         * ApplicationConfigurationInApp's own.
         */
        @Override
        public ApplicationConfiguration createConfigurationApplication() {
            return new ApplicationConfigurationInApp(this) {
                @Override
                public int licensingType() {
                    return LICENSING_GOOGLE;
                }
            };
        }
    }

    /**
     * Kept so tearDown can stop this test's server even when the test fails.
     */
    private ServerStandIn server;

    @Before
    public void setUp() throws Exception {
        server = AppHost.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Started as TutorialManager starts it: next pages through, and next on the last page closes it.
     */
    @Test
    public void theTutorialPagesThrough() {
        final Main main = AppHost.launch();
        consent(main);
        // The tutorial is built only after Main has passed consent and reached its projects list.
        AppHost.waitForProjects(main);

        // The name extra selects the tutorial; this one has two pages.
        final Intent intent = new Intent(main, Tutorial.class).putExtra(TutorialManager.EXTRA_NAME, "cardboard_short");
        final Tutorial tutorial = Robolectric.buildActivity(Tutorial.class, intent).setup().get();
        final ViewPager pager = tutorial.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        tutorial.findViewById(R.id.button_next).performClick();
        // The first next moves from page 0 to page 1 without closing the activity.
        assertEquals(1, pager.getCurrentItem());
        assertFalse(tutorial.isFinishing());
        tutorial.findViewById(R.id.button_next).performClick();
        // Next on the last page finishes the activity instead of paging further.
        assertTrue(tutorial.isFinishing());
    }

    /**
     * The licence stand-in refuses: the check shows why with a retry, which asks again and is
     * refused again; the user stays unpaid and the projects are not shown.
     */
    @Test
    @Config(application = GoogleLicensed.class)
    public void theGoogleLicenceCheckEndsRefused() {
        final Main main = AppHost.launch();
        consent(main);
        // The check is wrapped in a FragmentControllerProxy, so the wait asks the proxy whether
        // its content is a LicenseCheck and also waits for its view.
        waitUntil(() -> content(main) instanceof FragmentControllerProxy
                && ((FragmentControllerProxy) content(main)).contentInstanceOf(LicenseCheck.class) && content(main).getView() != null);
        final View view = content(main).getView();
        final View retry = view.findViewById(R.id.button_retry);
        // The retry button appearing marks the end of the first refusal; its message must not be
        // empty.
        waitUntil(retry::isShown);
        final String refused = ((TextView) view.findViewById(R.id.message)).getText().toString();
        assertFalse(refused.isEmpty());

        retry.performClick();
        // Right after the click the button is hidden while the check runs again, and it shows
        // again once the second refusal arrives.
        assertFalse(retry.isShown());
        waitUntil(retry::isShown);
        // The second refusal gives the same message as the first.
        assertEquals(refused, ((TextView) view.findViewById(R.id.message)).getText().toString());
        assertFalse(AccountScreensTest.manager(UserManager.class).getIsPaidByLicense());
        // After the refusals, the user is still not paid by licence and the screen is still the
        // licence check, not the projects list.
        assertTrue(((FragmentControllerProxy) content(main)).contentInstanceOf(LicenseCheck.class));
    }
}
