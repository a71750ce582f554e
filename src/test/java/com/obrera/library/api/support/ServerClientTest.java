package com.obrera.library.api.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;


import com.obrera.library.activity.AppHost;
import com.obrera.library.api.ObreRa;
import com.obrera.library.api.ServerAddress;
import com.obrera.library.application.Application;
import com.obrera.library.model.User;
import com.obrera.library.model.manager.UserManager;
import com.obrera.server.ServerStandIn;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import retrofit.RetrofitError;
import rx.Observable;

/**
 * The API client as the application graph builds it (Builder, SessionHelper, Converter), used by
 * the real UserManager against the server stand-in on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerClientTest {

    @Rule public TemporaryFolder temporary = new TemporaryFolder();

    private Application application;
    private File data;
    private ServerStandIn server;

    @Before
    public void setUp() throws Exception {
        // Called here and again in tearDown, so each test begins and ends with a new process
        // state.
        AppHost.newProcess();
        application = (Application) RuntimeEnvironment.getApplication();
        data = temporary.newFolder();
        // Port 0, so the test reads the address back from uri() and never assumes one. The data
        // folder is kept in a field so restartServer can start a new server over the same data.
        server = ServerStandIn.start(0, data);
        // The address is set before Application.setup builds the client graph. restartServer shows
        // that a later set is followed too.
        ServerAddress.set(application, server.uri());
        Application.setup(application);
    }

    @After
    public void tearDown() throws Exception {
        // The server is stopped before the process state is reset.
        server.stop();
        AppHost.newProcess();
    }

    @Test
    public void signUpSignInAndUserInfoKeepTheSessionAndAWrongPasswordIsRefused() throws Exception {
        final UserManager users = Application.inject(new Builder()).userManager.get();
        final ObreRa api = Application.get(ObreRa.class);

        // signUp both creates the user and leaves a session. The userInfo call below succeeds only
        // through that session.
        final User signedUp = await(users.signUp("ann@example.org", "secret"));
        assertTrue(signedUp.id > 0);
        assertNotNull(signedUp.hash);
        // the session cookie of the sign-up carries the next requests
        final JSONObject info = api.userInfo().object.getJSONObject("info");
        assertEquals(signedUp.id, info.getLong("uid"));
        assertEquals("ann@example.org", info.getString("email"));

        await(users.logout());
        try {
            api.userInfo();
            fail("signed out");
        } catch (RetrofitError e) {
            // A signed-out request fails inside the client as a RetrofitError whose message
            // carries "Forbidden".
            assertTrue(e.getMessage(), e.getMessage().contains("Forbidden"));
        }

        try {
            await(users.login("ann@example.org", "wrong"));
            fail("wrong password");
        } catch (AssertionError e) {
            assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof UserManager.UserSignInFailedException);
        }

        final User signedIn = await(users.login("ann@example.org", "secret"));
        assertEquals(signedUp.id, signedIn.id);
        assertEquals(signedUp.hash, signedIn.hash);
        final User refreshed = await(users.refreshUser(signedIn));
        assertEquals("ann@example.org", refreshed.email);
        assertEquals("ann", refreshed.name);
    }

    /**
     * A restarted server knows no session: the refused request is sent again after signing in by
     * the stored hash. A user the server no longer has stays refused, without looping.
     */
    @Test
    public void aRefusedSessionIsResetByTheStoredHash() throws Exception {
        final UserManager users = Application.inject(new Builder()).userManager.get();
        final ObreRa api = Application.get(ObreRa.class);
        // signUpElsewhere drops its own session, so this login is the only session the client
        // holds.
        final User user = await(users.login(signUpElsewhere("bob@example.org", "pw"), "pw"));

        restartServer();
        // This passes only if the Forbidden answer of the new server is followed by a sign-in with
        // the stored hash and a second try.
        assertEquals("bob@example.org", await(users.refreshUser(user)).email);

        final JSONObject request = new JSONObject().put("user_id", user.id).put("user_password", "pw");
        // An error of 0 means the server removed the user and its data.
        assertEquals(0, api.deletePrivateData(request).error);
        try {
            await(users.refreshUser(user));
            fail("deleted user");
        } catch (AssertionError e) {
            final String message = String.valueOf(e.getCause().getMessage());
            // The user is gone, so the hash sign-in fails too. The error must reach the subscriber
            // instead of starting another round.
            assertTrue(message, message.contains("Forbidden, throw"));
        }
    }

    /**
     * Signs up on the server through the client, then drops that session, as another device would.
     */
    private String signUpElsewhere(String email, String password) throws Exception {
        final ObreRa api = Application.get(ObreRa.class);
        api.signUp(new JSONObject().put("email", email).put("pass", password).put("from", "android"));
        api.signOut();
        return email;
    }

    /**
     * Sessions live only in the server's memory: a new server over the same data, at a new
     * address, knows the users but not their sessions.
     */
    private void restartServer() throws Exception {
        server.stop();
        server = ServerStandIn.start(0, data);
        ServerAddress.set(application, server.uri());
    }

    private static <T> T await(Observable<T> observable) throws Exception {
        // A bound of 20 s, so a request that never answers fails the test instead of hanging it.
        return AppHost.await(observable, 20_000);
    }
}
