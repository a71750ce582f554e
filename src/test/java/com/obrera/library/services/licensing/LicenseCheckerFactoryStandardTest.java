package com.obrera.library.services.licensing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.android.vending.licensing.SignatureValidator;
import com.obrera.library.R;
import com.obrera.library.activity.fragment.user.LicenseCheck;
import com.obrera.library.api.ServerAddress;
import com.obrera.library.application.Application;
import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.services.exceptions.ErrorMessageException;
import com.obrera.server.ServerStandIn;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Licence checks as the LicenseCheck screen runs them: the factory, configuration, API client and
 * formatter it is injected with, and the app's LicenseSignatureValidator.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenseCheckerFactoryStandardTest {

    /**
     * A fresh folder for each test gives the server its own state directory, so state.json holds
     * only what the current test caused.
     */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private ServerStandIn server;
    private Activity activity;
    private LicenseCheck screen;

    @Before
    public void setUp() throws Exception {
        server = ServerStandIn.start(0, folder.getRoot());
        ServerAddress.set(RuntimeEnvironment.getApplication(), server.uri());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        screen = Application.get(LicenseCheck.class);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void googleCheckHandsTheAnswerToTheServerValidatorAndIsDenied() throws Exception {
        // Records what the real validator returned. It stays null if the checker never calls the
        // lambda, and the last assertion then fails.
        final AtomicReference<Boolean> verified = new AtomicReference<>();
        final SignatureValidator validator = new LicenseSignatureValidator(activity, "device", injected("api"), injected("formatter"));

        final Result result = check(ApplicationConfiguration.LICENSING_GOOGLE, (data, signature) -> {
            final boolean valid = validator.verify(data, signature);
            verified.set(valid);
            return valid;
        });

        assertEquals("denied", result.outcome);
        assertEquals(activity.getString(R.string.error_license_was_denied, activity.getString(R.string.app_name)), result.message);
        assertEquals(Boolean.FALSE, verified.get());
        // The validator asked the server, which refused the licence server's answer.
        final JSONArray attempts = new JSONObject(new String(Files.readAllBytes(new File(folder.getRoot(), "state.json").toPath()), StandardCharsets.UTF_8)).getJSONArray("payments");
        // Exactly one payment attempt: the validator contacted the server once for this check.
        assertEquals(1, attempts.length());
        assertTrue(attempts.getJSONObject(0).getString("data").startsWith("1|"));
        assertEquals(activity.getPackageName(), attempts.getJSONObject(0).getString("packageName"));
        // The server's own record of refusing the answer, which matches the FALSE that verify
        // returned.
        assertEquals("refused", attempts.getJSONObject(0).getString("result"));
    }

    @Test
    public void noneIsAuthorizedAndATypeWithoutCheckerIsDenied() throws Exception {
        final SignatureValidator validator = new LicenseSignatureValidator(activity, "device", injected("api"), injected("formatter"));

        assertEquals("authorized", check(ApplicationConfiguration.LICENSING_NONE, validator).outcome);

        // The same validator is reused; only the licensing type differs, and this type still gets
        // a checker that reports a denial instead of the factory throwing.
        final Result other = check(ApplicationConfiguration.LICENSING_SOURCE_NEXT, validator);
        assertEquals("denied", other.outcome);
        assertEquals(activity.getString(R.string.error_license_check_failed, "2"), other.message);
    }

    /**
     * Returns once a callback has fired. authorized, failedRetry and denied map to the outcomes
     * "authorized", "retry" and "denied", and only a denial carries a message.
     */
    private Result check(int type, SignatureValidator validator) throws Exception {
        final LicenseCheckerFactory factory = injected("licenseCheckerFactory");
        final ApplicationConfiguration configuration = injected("configuration");
        final Result result = new Result();
        // The Object type parameter treats the value returned by validate as an opaque handle that
        // only destroy takes back.
        final LicenseChecker<Object> checker = factory.create(type);

        final Object instance = checker.validate(activity, "device", configuration, validator, new LicenseCheckerCallback() {
            @Override
            public void authorized() {
                result.finish("authorized", null);
            }

            @Override
            public void failedRetry() {
                result.finish("retry", null);
            }

            @Override
            public void denied(ErrorMessageException error) {
                result.finish("denied", error.getMessageRaw(activity));
            }
        });

        // Bounds the wait at 20 seconds, so a check that never calls back fails the test instead
        // of hanging it. The checker is destroyed only after an outcome.
        assertTrue("the check ends", result.done.await(20, TimeUnit.SECONDS));
        checker.destroy(instance);
        return result;
    }

    @SuppressWarnings("unchecked")
    private <T> T injected(String name) throws Exception {
        final Field field = LicenseCheck.class.getDeclaredField(name);
        field.setAccessible(true);
        final T value = (T) field.get(screen);
        assertNotNull(name, value);
        return value;
    }

    /**
     * The fields are volatile and written before countDown, because callbacks may arrive on
     * another thread; the thread returning from await then sees both values.
     */
    private static class Result {
        final CountDownLatch done = new CountDownLatch(1);
        volatile String outcome;
        volatile String message;

        void finish(String outcome, String message) {
            // A count already at zero means a second callback arrived for the same check.
            assertFalse("one outcome only", done.getCount() == 0);
            this.outcome = outcome;
            this.message = message;
            done.countDown();
        }
    }
}
