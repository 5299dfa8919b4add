/*
 * Checks four rules the account screens depend on by running the real utilities against a freshly
 * seeded StubServer, which setUp starts and tearDown stops. Answers come back through callbacks or
 * bus events, so the tests poll with AppRun.waitFor. That helper turns the main looper until a
 * condition holds. Two tests stop the server mid-test to force connection failures. The event bus
 * and the preference cache are process-wide, so AppRun.server replaces the bus and restart() drops
 * cached preferences before reads that must come from disk.
 */
package com.altalin.altspacevr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.altalin.altspacevr.activities.MainActivity;
import com.altalin.altspacevr.event.ApiErrorEvent;
import com.altalin.altspacevr.event.SignedInWithSigninKeyEvent;
import com.altalin.altspacevr.manager.AuthManager;
import com.altalin.altspacevr.service.LoginService;
import com.altalin.altspacevr.utils.RetrofitAdapterUtil;
import com.altalin.altspacevr.utils.TokenUtil;
import com.altalin.altspacevr.utils.ValidationUtil;
import com.altalin.altspacevr.vo.UsersVo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;
import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import stubserver.StubServer;

/**
 * The rules the account screens rest on: LoginService's error mapping, RetrofitAdapterUtil's
 * ErrorHandler, TokenUtil outliving a restart, ValidationUtil's form checks.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {

    /**
     * Replaced before each test by AppRun.server, which also swaps in a fresh event bus and
     * background executor, so no test sees another's subscribers or pending tasks.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = AppRun.server();
    }

    @After
    public void tearDown() throws Exception {
        // Every test builds its server on the same default port, so this one is stopped before the
        // next setUp; tests that already stopped it call stop a second time.
        server.stop();
    }

    /** Blocking calls throw an Error with the status and body, or the network_error text. */
    @Test
    public void errorHandlerGivesStatusAndBodyOrNetworkError() throws Exception {
        // The blocking form returns only on success; on failure the adapter's ErrorHandler throws
        // an Error, which is why the catches below are for Error.
        AltspaceVrRetrofitService service = RetrofitAdapterUtil.getRestService(RuntimeEnvironment.getApplication());
        try {
            // A session cookie the stub server does not know gives a 401, so the message is the
            // status line, a colon and a space, then the server's body text.
            service.isUserLoggedIn("_stub_session=none");
            fail("no Error for a 401");
        } catch (Error e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("401 Unauthorized: "));
            assertTrue(e.getMessage(), e.getMessage().contains("You need to sign in or sign up before continuing."));
        }

        // Callbacks get a RetrofitError whose cause holds that text (ApiService.isAuthError reads it).
        List<RetrofitError> failures = new ArrayList<>();
        // The callback form of the same 401: failure runs later, after the looper turns, so the
        // list has to be polled.
        service.getMe("_stub_session=none", new Callback<UsersVo>() {
            @Override
            public void success(UsersVo usersVo, Response response) {
            }

            @Override
            public void failure(RetrofitError error) {
                failures.add(error);
            }
        });
        AppRun.waitFor("the failure", () -> !failures.isEmpty());
        assertTrue(failures.get(0).getCause().getMessage().startsWith("401 Unauthorized"));
        // The RetrofitError's localized message equals its cause's message, so a caller reading
        // either gets the same status-and-body text.
        assertEquals(failures.get(0).getCause().getMessage(), failures.get(0).getLocalizedMessage());

        // With no server the connection itself fails, and the handler gives the fixed
        // network-error text instead of a status.
        server.stop();
        try {
            service.getUnauthSession();
            fail("no Error without a server");
        } catch (Error e) {
            assertEquals("No network", e.getMessage());
        }
    }

    /** No server: the network error event; a rejected sign-in key: log out, and no signed-in event. */
    @Test
    public void loginServiceMapsFailures() throws Exception {
        // A bare Activity gives LoginService a context whose started activities Robolectric
        // records, so the log-out intent can be read back.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Events events = new Events();
        EventBus.getDefault().register(events);
        LoginService loginService = new LoginService(activity);

        // The stub server rejects this key, and LoginService answers by starting MainActivity with
        // the logOut extra set to true.
        loginService.signIn(null, null, "not-a-key", false);
        AppRun.waitFor("the log-out start", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent logOut = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), logOut.getComponent().getClassName());
        assertTrue(logOut.getBooleanExtra("logOut", false));

        // Stopping the server makes the next call fail at the connection, which LoginService posts
        // as an ApiErrorEvent carrying the network-error text.
        server.stop();
        loginService.getUnauthSession();
        AppRun.waitFor("the error event", () -> !events.errors.isEmpty());
        assertEquals("No network", events.errors.get(0));
        // Neither failure above may post a signed-in event.
        assertEquals(0, events.signedIn);
    }

    /** The signed-in state is on disk: read back after the preferences are loaded anew. */
    @Test
    public void tokensOutliveARestart() throws Exception {
        // Four values written through TokenUtil and read back after restart() show they reached
        // the preference files rather than only memory.
        TokenUtil.storeRailsSessionToken("_stub_session=abc");
        TokenUtil.storeAltspaceVrSigninKey("key-1");
        TokenUtil.storeDeviceBindingId("77");
        TokenUtil.storeUserId("1001");
        restart();
        assertTrue(new AuthManager().isUserLoggedIn());
        assertEquals("_stub_session=abc", TokenUtil.getRailsSessionToken());
        assertEquals("key-1", TokenUtil.getAltspaceVrSigninKey());
        assertEquals("77", TokenUtil.getDeviceBindingId());
        assertEquals("1001", TokenUtil.getUserId());

        // clearAll has to reach the files too: after another restart the key reads as null and
        // AuthManager reports no login.
        TokenUtil.clearAll();
        restart();
        assertFalse(new AuthManager().isUserLoggedIn());
        assertNull(TokenUtil.getAltspaceVrSigninKey());
    }

    @Test
    public void validationChecksFieldsAndEmails() {
        // Empty, then spaces only, then one letter: only the last counts as filled.
        EditText field = new EditText(RuntimeEnvironment.getApplication());
        assertFalse(ValidationUtil.isEditTextFilled(field));
        field.setText("   ");
        assertFalse(ValidationUtil.isEditTextFilled(field));
        field.setText("a");
        assertTrue(ValidationUtil.isEditTextFilled(field));

        // Null and empty are rejected without throwing; a domain with no dot and a space in place
        // of the at sign also fail.
        assertFalse(ValidationUtil.isValidEmail(null));
        assertFalse(ValidationUtil.isValidEmail(""));
        assertFalse(ValidationUtil.isValidEmail("alice@example"));
        assertFalse(ValidationUtil.isValidEmail("alice example.com"));
        assertTrue(ValidationUtil.isValidEmail("alice@example.com"));
    }

    /**
     * Bus subscriber for loginServiceMapsFailures; EventBus matches the public onEvent methods by
     * their parameter's event type.
     */
    public static class Events {
        final List<String> errors = new ArrayList<>();
        int signedIn;

        public void onEvent(ApiErrorEvent event) {
            errors.add(event.errorDescription);
        }

        public void onEvent(SignedInWithSigninKeyEvent event) {
            signedIn++;
        }
    }

    /** Drops the process's loaded preferences, so the next read comes from the files, as after a restart. */
    private static void restart() throws Exception {
        // ContextImpl keeps the loaded SharedPreferences in this static map; nulling it makes the
        // next access read each file again.
        Field cache = Class.forName("android.app.ContextImpl").getDeclaredField("sSharedPrefsCache");
        cache.setAccessible(true);
        cache.set(null, null);
    }
}
