package com.obrera.library.activity;

import static com.obrera.library.activity.AppHost.consent;
import static com.obrera.library.activity.AppHost.content;
import static com.obrera.library.activity.AppHost.waitForProjects;
import static com.obrera.library.activity.AppHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obrera.library.R;
import com.obrera.library.activity.fragment.FragmentControllerProxy;
import com.obrera.library.activity.fragment.Settings;
import com.obrera.library.activity.fragment.user.Authentication;
import com.obrera.library.activity.fragment.user.Login;
import com.obrera.library.activity.fragment.user.LoginRemind;
import com.obrera.library.activity.fragment.user.SignUp;
import com.obrera.library.activity.helper.event.content.ContentRequestBuilder;
import com.obrera.library.application.Application;
import com.obrera.library.model.Project;
import com.obrera.library.model.manager.UserManager;
import com.obrera.server.ServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The account screens through the running app and the server stand-in: sign-up, sign-out and
 * sign-in, the reminder, the settings forms and personal data removal.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private ServerStandIn server;
    private Main main;
    private UserManager users;

    @Before
    public void setUp() throws Exception {
        // Port 0 takes a free port, so tests do not clash.
        server = ServerStandIn.start(0, folder.getRoot());
        com.obrera.library.api.ServerAddress.set(org.robolectric.RuntimeEnvironment.getApplication(), server.uri());
        main = AppHost.launch();
        // The privacy message is answered first. Then the projects list is awaited, so each test
        // starts from it.
        consent(main);
        waitForProjects(main);
        // The manager is taken from the running app's graph, so it exists only after launch.
        users = manager(UserManager.class);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * From the sign-in screen: an empty email refused by the validator, sign-up, sign-out from the
     * menu, the reminder sent for the account's address and back to sign-in, a wrong password
     * refused with its message, then the right one.
     */
    @Test
    public void signUpSignOutRemindAndSignIn() {
        View login = open(Login.class, signIn());
        fill(login, "", "secret");
        assertFalse(login.findViewById(R.id.button_submit).isEnabled());
        // performClick runs the listener even on a disabled button. The check below shows that no
        // sign-in starts.
        click(R.id.button_submit);
        final View signingIn = text(login, main.getString(R.string.signing_in));
        // The text may be missing or present but hidden; both mean no sign-in is in progress.
        assertTrue(signingIn == null || !signingIn.isShown());

        fill(clickTo(R.id.button_secondary, SignUp.class), "ann@example.com", "secret");
        click(R.id.button_submit);
        // Both conditions are awaited: the user alone is set before the projects screen replaces
        // the form.
        waitUntil(() -> users.getLoggedIn() != null && isContent(com.obrera.library.activity.fragment.projects.Projects.class));
        assertEquals("ann@example.com", users.getLoggedIn().email);

        // The sign-out entry appears only once the menu is rebuilt for a signed-in user. It is
        // found even inside the closed drawer.
        waitUntil(() -> text(main.getWindow().getDecorView(), main.getString(R.string.sign_out)) != null);
        // The current projects screen is kept, so the wait below needs a new one after sign-out.
        final Fragment projects = content(main);
        click(text(main.getWindow().getDecorView(), main.getString(R.string.sign_out)));
        waitFor(com.obrera.library.activity.fragment.projects.Projects.class, projects);
        assertNull(users.getLoggedIn());

        open(Login.class, signIn());
        ((EditText) clickTo(R.id.button_remind, LoginRemind.class).findViewById(R.id.email)).setText("ann@example.com");
        final Fragment remind = content(main);
        click(R.id.button_submit);
        waitUntil(() -> main.getString(R.string.reminder_sent).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(state().contains("\"reminders\"") && state().contains("ann@example.com"));

        // After the reminder the app returns to sign-in by itself. Comparing against the reminder
        // screen skips the moment it still shows.
        login = waitFor(Login.class, remind);
        fill(login, "ann@example.com", "wrong");
        click(R.id.button_submit);
        // The text is built the way the app shows it, so the check follows the app's message
        // formatting.
        waitUntil(() -> error(R.string.error_login_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(users.getLoggedIn());
        fill(login, "ann@example.com", "secret");
        click(R.id.button_submit);
        waitUntil(() -> users.getLoggedIn() != null && isContent(com.obrera.library.activity.fragment.projects.Projects.class));
    }

    /**
     * Signed in: a new name saved in the settings reaches the server, and a promo code the server
     * does not know is refused with its message and can't be sent again. Signed out: personal data
     * removal refuses a wrong phrase, and with the phrase the form asks for the device's data is
     * gone.
     */
    @Test
    public void settingsSaveTheNameRefuseAnUnknownPromoCodeAndRemoveTheData() {
        // Sign-up goes through the manager, not the screens. Errors are dropped here because the
        // wait below fails on timeout.
        users.signUp("bob@example.com", "secret").subscribe(user -> { }, error -> { });
        waitUntil(() -> users.getLoggedIn() != null);
        View settings = open(Settings.class, null);

        ((EditText) settings.findViewById(R.id.input_name)).setText("Bob Builder");
        click(R.id.button_save);
        waitUntil(() -> state().contains("Bob Builder"));

        ((EditText) settings.findViewById(R.id.input_promo_code)).setText("NOSUCH");
        click(R.id.button_save_promo_code);
        waitUntil(() -> error(R.string.error_promo_code_invalid).equals(ShadowToast.getTextOfLatestToast()));
        // Once the code is refused, the send button stays disabled.
        assertFalse(settings.findViewById(R.id.button_save_promo_code).isEnabled());

        users.logout().subscribe(user -> { }, error -> { });
        waitUntil(() -> users.getLoggedIn() == null);
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(main);
        // Removal is detected by this key going away, so it must exist before the form is used.
        waitUntil(() -> preferences.getString("installationHash", null) != null);
        // A project made while signed out is the device data whose removal is checked below.
        final Project project = await(manager(com.obrera.library.model.manager.ProjectManager.class)
                .create(null, false, "Mine", null));
        settings = open(Settings.class, null);

        click(R.id.button_personal_data);
        final EditText input = settings.findViewById(R.id.input_personal_data_removal);
        input.setText("delete my data");
        click(R.id.button_personal_data_remove);
        // Formatted with an empty argument, the message gives its fixed text, matched by
        // containment. String.valueOf turns a missing toast into "null", which does not match.
        waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains(main.getString(R.string.error_data_removal_unknown, "")));
        // A wrong phrase removes nothing.
        assertTrue(preferences.contains("installationHash"));

        // Only the capitals differ from the refused phrase.
        input.setText("DELETE MY DATA");
        click(R.id.button_personal_data_remove);
        waitUntil(() -> !preferences.contains("installationHash"));
        // The project row is gone from the database too, not just the preference.
        assertNull(new com.activeandroid.query.Select().from(Project.class).where("Id = ?", project.getId()).executeSingle());
    }

    private static Bundle signIn() {
        final Bundle arguments = new Bundle();
        arguments.putString(Authentication.ARGUMENT_SOURCE, "sign_in");
        return arguments;
    }

    /**
     * The screen requested and shown in place of the one shown before.
     */
    private View open(Class<? extends com.obrera.library.activity.fragment.FragmentController> cls, Bundle arguments) {
        // The screen shown before is taken before the request, so the wait cannot return it.
        final Fragment before = content(main);
        new ContentRequestBuilder(cls, arguments).request();
        return waitFor(cls, before);
    }

    /**
     * The screen a click on the shown screen opens.
     */
    private View clickTo(int id, Class<? extends com.obrera.library.activity.fragment.FragmentController> cls) {
        final Fragment before = content(main);
        click(id);
        return waitFor(cls, before);
    }

    private boolean isContent(Class<? extends com.obrera.library.activity.fragment.FragmentController> cls) {
        // Screens sit inside a proxy. A non-null view means the wrapped screen has been created.
        return content(main) instanceof FragmentControllerProxy && ((FragmentControllerProxy) content(main)).contentInstanceOf(cls)
                && content(main).getView() != null;
    }

    /**
     * The screen once one of its class is shown in place of the one given: that one, still shown
     * while the new one comes (a sign-in screen stays until it is replaced), does not count.
     */
    private View waitFor(Class<? extends com.obrera.library.activity.fragment.FragmentController> cls, Fragment before) {
        // The old screen is compared by identity, so a new screen of the same class still counts.
        waitUntil(() -> content(main) != before && isContent(cls));
        return content(main).getView();
    }

    /**
     * A manager error's text as the app shows it.
     */
    private String error(int message) {
        return com.obrera.library.services.exceptions.ErrorMessageException.get(main,
                new com.obrera.library.services.exceptions.ErrorMessageException(message));
    }

    private void fill(View form, String email, String password) {
        ((EditText) form.findViewById(R.id.email)).setText(email);
        ((EditText) form.findViewById(R.id.password)).setText(password);
    }

    private void click(int id) {
        click(content(main).getView().findViewById(id));
    }

    private void click(View view) {
        assertTrue(view.performClick());
        waitUntil(() -> true);
    }

    private String state() {
        final File file = new File(folder.getRoot(), "state.json");
        try {
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /**
     * The first value, the main looper running meanwhile (the managers deliver some results there).
     */
    static <T> T await(rx.Observable<T> observable) {
        final java.util.concurrent.atomic.AtomicReference<T> value = new java.util.concurrent.atomic.AtomicReference<>();
        // first() ends after one value and fails on an empty observable. The error handler turns
        // that into an assertion.
        observable.first().subscribe(value::set, error -> { throw new AssertionError(error); });
        // A null value cannot be told from none, so it ends in a timeout.
        waitUntil(() -> value.get() != null);
        return value.get();
    }

    /**
     * A manager as the app's graph gives it to the projects list (the graph hands out directly only
     * the classes named in its injects).
     */
    static <T> T manager(Class<T> type) {
        // Reflection takes the first declared field of exactly this type. A field of a subtype or
        // supertype is not matched.
        final Object projects = Application.get(com.obrera.library.activity.fragment.projects.Projects.class);
        for (java.lang.reflect.Field field : projects.getClass().getDeclaredFields()) {
            if (field.getType() == type) {
                field.setAccessible(true);
                try {
                    return type.cast(field.get(projects));
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            }
        }
        // No field of the type was found.
        throw new AssertionError(type);
    }

    /**
     * The view showing a text, shown or not (the menu sits in the closed drawer).
     */
    static View text(View view, String text) {
        // contentEquals compares the characters only, so styled text matches too. The search is
        // depth first and returns the first match.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final View found = text(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
