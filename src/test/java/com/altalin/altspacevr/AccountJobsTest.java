/*
 * Robolectric tests drive the account screens with real clicks and typed text against a
 * StubServer, then check both the screens shown and the server's recorded state. Each test gets
 * its server from AppRun.server() in setUp and stops it in tearDown. Most tests begin with
 * start(), which launches StartupActivity and follows it to the next screen. Signed-in tests first
 * call signIn, which fills the sign-in form and waits until TokenUtil holds a device binding id.
 * Checks read views by id, the window's text through texts, and the server's users, sessions,
 * sign-in keys, bindings, resets and request log.
 */
package com.altalin.altspacevr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.altalin.altspacevr.activities.LoginActivity;
import com.altalin.altspacevr.activities.MainActivity;
import com.altalin.altspacevr.activities.MakeACallActivity;
import com.altalin.altspacevr.activities.NoNetworkActivity;
import com.altalin.altspacevr.activities.StartupActivity;
import com.altalin.altspacevr.event.SignedInEvent;
import com.altalin.altspacevr.fragment.CallsFragment;
import com.altalin.altspacevr.fragment.EventsFragment;
import com.altalin.altspacevr.fragment.HelpFragment;
import com.altalin.altspacevr.fragment.HomeFragment;
import com.altalin.altspacevr.fragment.PhotosFragment;
import com.altalin.altspacevr.fragment.UsersFragment;
import com.altalin.altspacevr.utils.TokenUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import de.greenrobot.event.EventBus;
import stubserver.StubServer;

/**
 * Start, sign in, registration, forgot password, account details, log out and the drawer, each
 * from its own start against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * Shared with the StopOnSignIn listener, which stops it in the middle of a sign-in; the
     * sign-in test starts it again afterwards.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // Taken before each test, before any screen is launched.
        server = AppRun.server();
    }

    @After
    public void tearDown() throws Exception {
        // Also runs after tests that already stopped the server themselves, such as
        // completeAccountDetailsUpdatesTheUser.
        server.stop();
    }

    /** Start: no network, then Retry starts over signed out; after signing in, a new start opens Spaces. */
    @Test
    public void startRoutesByNetworkAndSignIn() throws Exception {
        ConnectivityManager connectivity =
                (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The real active network is kept so it can be put back after the device is made to look
        // offline.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With a null active network, the start is expected to route to NoNetworkActivity, as the
        // next assertion checks.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Activity noNetwork = start();
        assertTrue(noNetwork instanceof NoNetworkActivity);

        // The network is restored before Retry, so the new start can go on to the signed-out
        // choice screen.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        click(noNetwork, R.id.retryButton);
        // Two AppRun.next steps are needed: one from the no-network screen and one more to reach
        // LoginActivity.
        Activity login = AppRun.next(AppRun.next(noNetwork));
        assertTrue(login instanceof LoginActivity);
        assertTrue(texts(login).contains("Sign in") && texts(login).contains("Sign up"));

        // signIn leaves the tokens stored, so the second start skips LoginActivity and opens
        // MainActivity.
        signIn("alice@example.com", "alicepass1");
        Activity main = start();
        assertTrue(main instanceof MainActivity);
        // The home list arrives from the server later, so the test polls for a space name instead
        // of asserting at once.
        AppRun.waitFor("the recommended spaces", () -> texts(main).contains("Sunset Lounge"));
        assertEquals("Spaces", main.getTitle().toString());
    }

    /** Sign in: each form error, the server's error, then the whole chain into MainActivity. */
    @Test
    public void signInShowsErrorsThenOpensMainWithTheName() throws Exception {
        // A turn of the screen keeps one sign-in choice, whose Sign in still opens the form.
        ActivityController<LoginActivity> turned = Robolectric.buildActivity(LoginActivity.class,
                new Intent(app(), LoginActivity.class).putExtra("signIn", true)).setup().recreate();
        // One back-stack entry after recreate shows the sign-in choice was restored, not added a
        // second time.
        assertEquals(1, turned.get().getFragmentManager().getBackStackEntryCount());
        click(turned.get(), R.id.signInBtnSignIn);
        // That text belongs to the sign-in form, so finding it proves Sign in still opened the
        // form after the turn.
        assertTrue(texts(turned.get()).contains("Forgot password?"));
        // Each screen is closed before the next, so that only one sign-in form answers the bus.
        turned.pause().stop().destroy();
        // An error handed to the sign-in screen shows on its form.
        ActivityController<LoginActivity> expired = Robolectric.buildActivity(LoginActivity.class,
                LoginActivity.Companion.getLaunchIntent(app(), "Session expired.")).setup();
        // The message given to getLaunchIntent must appear in the form's text.
        waitForText(expired.get(), "Session expired.");
        expired.pause().stop().destroy();

        Activity login = start();
        // The first click opens the form; the same button id then submits it.
        click(login, R.id.signInBtnSignIn);
        EditText email = login.findViewById(R.id.signInEmailEditText);
        EditText password = login.findViewById(R.id.signInPasswordEditText);

        // Submitting empty shows the order of checks: email required, then password required, then
        // email format, each as the field's error.
        click(login, R.id.signInBtnSignIn);
        assertEquals("Email is required.", String.valueOf(email.getError()));
        email.setText("alice@example.com");
        click(login, R.id.signInBtnSignIn);
        assertEquals("Password is required.", String.valueOf(password.getError()));
        // A malformed email with both fields filled, so the format check is the one that fails.
        email.setText("alice@example");
        password.setText("wrongpass1");
        click(login, R.id.signInBtnSignIn);
        assertEquals("Please enter a valid email address.", String.valueOf(email.getError()));
        email.setText("alice@example.com");
        // A well-formed address with a wrong password passes the form checks and is refused by the
        // server.
        click(login, R.id.signInBtnSignIn);
        waitForText(login, "Invalid email or password.");
        // A refused sign-in must leave no sign-in key stored.
        assertNull(TokenUtil.getAltspaceVrSigninKey());

        password.setText("alicepass1");
        // The profile request fails after the session is made: a failure, not a success.
        StopOnSignIn stop = new StopOnSignIn();
        EventBus.getDefault().register(stop, 1);
        click(login, R.id.signInBtnSignIn);
        // The progress dialog closing marks the end of the failed attempt.
        AppRun.waitFor("the dialog closed", () -> !ShadowDialog.getLatestDialog().isShowing());
        waitForText(login, "No network");
        // No MainActivity start and no stored key: a session made without a profile must count as
        // a failed sign-in.
        assertNull(shadowOf(login).peekNextStartedActivity());
        assertNull(TokenUtil.getAltspaceVrSigninKey());
        // The listener is removed and the server started again, so the next click on the same form
        // runs the whole chain.
        EventBus.getDefault().unregister(stop);
        server.start();

        click(login, R.id.signInBtnSignIn);
        Activity main = AppRun.next(login);
        assertTrue(main instanceof MainActivity);
        AppRun.waitFor("the device binding", () -> TokenUtil.getDeviceBindingId() != null);
        // The server's binding record for the stored binding id must belong to user 1001.
        assertEquals("1001", server.deviceBindings().get(TokenUtil.getDeviceBindingId()).get("user_id"));
        assertEquals("1001", server.signinKeys().get(TokenUtil.getAltspaceVrSigninKey()));
        String session = TokenUtil.getRailsSessionToken();
        // The stored session token has the form name=value and only the part after the first '='
        // is the key in sessionUsers; for example "s=abc" looks up "abc".
        assertEquals("1001", server.sessionUsers().get(session.substring(session.indexOf('=') + 1)));
        TextView name = header(main).findViewById(R.id.drawerUserName);
        // The drawer name is set after the profile answer arrives, so the test waits for non-empty
        // text.
        AppRun.waitFor("the user's name", () -> name.getText().length() > 0);
        assertEquals("Alice Archer", name.getText().toString());
    }

    /** Registration: the checks in order, the terms dialog, a taken username, then the new account signed in. */
    @Test
    public void registerChecksTheFormThenMakesTheAccount() throws Exception {
        Activity login = start();
        click(login, R.id.signInBtnSignUp);
        EditText first = login.findViewById(R.id.sign_up_first_name_edittext);
        EditText username = login.findViewById(R.id.sign_up_username_edittext);
        EditText email = login.findViewById(R.id.sign_up_email_edittext);
        EditText password = login.findViewById(R.id.sign_up_password_edittext);
        CheckBox terms = login.findViewById(R.id.sign_up_terms_conditions_checkbox);

        // An empty submit fails on first name before any other field.
        click(login, R.id.sign_up_register_button);
        assertEquals("First name is required.", String.valueOf(first.getError()));
        first.setText("Nina");
        ((EditText) login.findViewById(R.id.sign_up_last_name_edittext)).setText("Newman");
        // Username "alice" is taken, the email has no dot after the @, and the password fails the
        // rule, yet the unticked terms box is reported first.
        username.setText("alice");
        email.setText("nina@example");
        password.setText("short12");
        click(login, R.id.sign_up_register_button);
        assertEquals(login.getString(R.string.terms_conditions_not_accepted_error), String.valueOf(terms.getError()));

        // The terms dialog: the positive button ticks the box and the negative one unticks it; it
        // ends ticked for the rest of the test.
        click(login, R.id.sign_up_terms_conditions_button);
        termsDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(terms.isChecked());
        click(login, R.id.sign_up_terms_conditions_button);
        termsDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(terms.isChecked());
        click(login, R.id.sign_up_terms_conditions_button);
        termsDialogButton(DialogInterface.BUTTON_POSITIVE);

        // With terms accepted, email format is checked next, then the password rule.
        click(login, R.id.sign_up_register_button);
        assertEquals("Please enter a valid email address.", String.valueOf(email.getError()));
        email.setText("nina@example.com");
        click(login, R.id.sign_up_register_button);
        assertEquals(login.getString(R.string.password_does_not_meet_requirements), String.valueOf(password.getError()));
        password.setText("ninapass1");
        // Every local check now passes; only the server can report the taken username.
        click(login, R.id.sign_up_register_button);
        waitForText(login, "Username has already been taken");

        username.setText("nina");
        click(login, R.id.sign_up_register_button);
        assertTrue(AppRun.next(login) instanceof MainActivity);
        AppRun.settle(1000);
        // After the settle no further start may be queued, so registration opens MainActivity only
        // once.
        assertNull(shadowOf(login).getNextStartedActivity());
        // The new user is looked up by email, since its id is given by the server.
        Map<String, Object> nina = userByEmail("nina@example.com");
        assertEquals("Nina", nina.get("first_name"));
        assertEquals("ninapass1", nina.get("password"));
        // Both the stored sign-in key and the device binding must point at the newly made user.
        assertEquals(nina.get("user_id"), server.signinKeys().get(TokenUtil.getAltspaceVrSigninKey()));
        assertEquals(nina.get("user_id"), server.deviceBindings().get(TokenUtil.getDeviceBindingId()).get("user_id"));
    }

    /** Forgot password: an unknown email marks the field; a known one is reset on the server. */
    @Test
    public void forgotPasswordAsksTheServerForAReset() throws Exception {
        Activity login = start();
        click(login, R.id.signInBtnSignIn);
        click(login, R.id.signInBtnForgotPassword);
        EditText email = login.findViewById(R.id.forgot_login_email_edittext);

        // An address with no account marks the field with the email format message and records no
        // reset.
        email.setText("nobody@example.com");
        click(login, R.id.forgot_login_submit_button);
        // The error arrives only after the server answers, so the test waits for it.
        AppRun.waitFor("the field's error", () -> email.getError() != null);
        assertEquals("Please enter a valid email address.", email.getError().toString());
        assertTrue(server.passwordResets().isEmpty());

        email.setText("alice@example.com");
        click(login, R.id.forgot_login_submit_button);
        waitForText(login, "Please check your email for instructions.");
        // A successful request must clear the field error left by the first attempt.
        assertNull(email.getError());
        assertEquals(1, server.passwordResets().size());
        // Exactly one reset, for user 1001, shows the unknown address sent nothing that was
        // stored.
        assertEquals("1001", server.passwordResets().get(0).get("user_id"));
    }

    /** Account details: the form is filled from the server; Update changes the user and the binding, then Main. */
    @Test
    public void completeAccountDetailsUpdatesTheUser() throws Exception {
        signIn("dave@example.com", "davepass12");
        // Kept to check below that Update patches this same binding.
        String binding = TokenUtil.getDeviceBindingId();
        Activity login = AppRun.launch(new Intent(app(), LoginActivity.class).putExtra("completeProfile", true));
        // Opening with completeProfile shows this toast as the form appears.
        assertEquals(login.getString(R.string.complete_account_details), ShadowToast.getTextOfLatestToast());
        EditText first = login.findViewById(R.id.update_account_details_first_name_edittext);
        // The fields are filled from a server answer, so the test waits before reading them.
        AppRun.waitFor("the form filled from the server", () -> first.getText().length() > 0);
        assertEquals("Dave", first.getText().toString());
        assertEquals("Dunn", ((EditText) login.findViewById(R.id.update_account_details_last_name_edittext)).getText().toString());
        assertEquals("dave", ((EditText) login.findViewById(R.id.update_account_details_username_edittext)).getText().toString());
        assertEquals("dave@example.com", ((EditText) login.findViewById(R.id.update_account_details_email_edittext)).getText().toString());

        first.setText("David");
        ((EditText) login.findViewById(R.id.update_account_details_password_edittext)).setText("davepass34");
        // The terms box is ticked by a click, as a user would tick it.
        click(login, R.id.update_account_details_terms_conditions_checkbox);
        click(login, R.id.update_account_details_update_button);
        assertTrue(AppRun.next(login) instanceof MainActivity);
        Map<String, Object> dave = server.users().get("1004");
        assertEquals("David", dave.get("first_name"));
        assertEquals("davepass34", dave.get("password"));
        // The server must record that the basic profile is now set.
        assertEquals(false, dave.get("needs_to_set_basic_profile"));
        // The request log entry proves the existing binding was updated with PATCH.
        assertTrue(server.requests().contains("PATCH /api/user_device_bindings/" + binding + ".json"));

        // With the server down, opening the same form must show No network.
        server.stop();
        Activity offline = AppRun.launch(new Intent(app(), LoginActivity.class).putExtra("completeProfile", true));
        waitForText(offline, "No network");
    }

    /** Log out: deletes the binding, clears the tokens and starts over signed out. */
    @Test
    public void logOutFromTheDrawerStartsOverSignedOut() throws Exception {
        signIn("alice@example.com", "alicepass1");
        String binding = TokenUtil.getDeviceBindingId();
        Activity main = start();
        // Log out sits in the drawer header of MainActivity.
        header(main).findViewById(R.id.drawerBtnLogOut).performClick();
        Activity startup = AppRun.next(main);
        assertEquals(StartupActivity.class, startup.getClass());
        // Log out goes back through StartupActivity, which then routes to LoginActivity because no
        // one is signed in.
        assertEquals(LoginActivity.class, AppRun.next(startup).getClass());
        // The binding is deleted on the server after the screens change, so the test waits for it
        // before checking tokens.
        AppRun.waitFor("the binding deleted", () -> !server.deviceBindings().containsKey(binding));
        AppRun.settle(100);
        assertNull(TokenUtil.getRailsSessionToken());
        assertNull(TokenUtil.getAltspaceVrSigninKey());
        // The old MainActivity's header is read again and must now show the signed-out buttons and
        // an empty name.
        View header = header(main);
        assertEquals("", ((TextView) header.findViewById(R.id.drawerUserName)).getText().toString());
        assertEquals(View.VISIBLE, header.findViewById(R.id.drawerBtnLogIn).getVisibility());
        assertEquals(View.GONE, header.findViewById(R.id.drawerBtnLogOut).getVisibility());
    }

    /** Drawer: header buttons by state, Photos only with photos, each item opens its screen. */
    @Test
    public void drawerFollowsTheUserAndOpensEachScreen() throws Exception {
        signIn("dave@example.com", "davepass12");
        Activity daves = start();
        NavigationView daveNav = daves.findViewById(R.id.mainNavView);
        // The Photos item depends on the photos answer, so the test waits until that request has
        // been made.
        AppRun.waitFor("the photos answer", () -> server.requests().contains("GET /api/photos/my.json"));
        AppRun.settle(500);
        // User 1004's photos answer leaves the menu with no Photos item.
        assertNull(daveNav.getMenu().findItem(R.id.nav_photos));

        // Tokens are cleared so the second signIn starts signed out.
        TokenUtil.clearAll();
        signIn("alice@example.com", "alicepass1");
        Activity main = start();
        View header = header(main);
        // Signed in, only Log out shows in the header.
        assertEquals(View.GONE, header.findViewById(R.id.drawerBtnLogIn).getVisibility());
        assertEquals(View.GONE, header.findViewById(R.id.drawerBtnSignUp).getVisibility());
        assertEquals(View.VISIBLE, header.findViewById(R.id.drawerBtnLogOut).getVisibility());
        NavigationView nav = main.findViewById(R.id.mainNavView);
        // User 1001's photos answer makes the Photos item appear once it is handled.
        AppRun.waitFor("the Photos item", () -> nav.getMenu().findItem(R.id.nav_photos) != null);

        // Each row holds a menu id, the fragment expected in fragmentContainer, and the title;
        // Spaces comes last so the loop ends on the home screen.
        Object[][] items = {
                {R.id.nav_events, EventsFragment.class, "Events"},
                {R.id.nav_photos, PhotosFragment.class, "Photos"},
                {R.id.nav_social, UsersFragment.class, "Friends"},
                {R.id.nav_calls, CallsFragment.class, "Calls"},
                {R.id.nav_help, HelpFragment.class, "Help"},
                {R.id.nav_spaces, HomeFragment.class, "Spaces"}};
        for (Object[] item : items) {
            // Fires the menu item as a tap would, with flags 0.
            nav.getMenu().performIdentifierAction((Integer) item[0], 0);
            AppRun.settle(300);
            Object shown = ((AppCompatActivity) main).getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
            assertEquals(item[1], shown.getClass());
            assertEquals(item[2], main.getTitle().toString());
        }
        // Hangouts starts MakeACallActivity instead of swapping a fragment.
        nav.getMenu().performIdentifierAction(R.id.nav_hangouts, 0);
        assertEquals(MakeACallActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // A turn of the screen takes the old MainActivity off the bus.
        ActivityController<MainActivity> turned = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity old = turned.get();
        turned.recreate();
        // recreate destroys the first instance, which must no longer be registered on EventBus.
        assertFalse(EventBus.getDefault().isRegistered(old));
    }

    /** Signs in through the real sign-in screen, as a user does, and waits for the device binding. */
    private void signIn(String email, String password) throws Exception {
        Activity login = start();
        // The first click opens the form; the second, after typing, submits it.
        click(login, R.id.signInBtnSignIn);
        ((EditText) login.findViewById(R.id.signInEmailEditText)).setText(email);
        ((EditText) login.findViewById(R.id.signInPasswordEditText)).setText(password);
        click(login, R.id.signInBtnSignIn);
        // The binding id is awaited as the sign that the whole sign-in chain has finished.
        AppRun.waitFor("the device binding", () -> TokenUtil.getDeviceBindingId() != null);
        AppRun.freshBus();
        // Robolectric keeps one queue of started activities: drop the MainActivity starts made here.
        while (shadowOf(login).getNextStartedActivity() != null) {
        }
    }

    /** Launches the launcher activity and follows it to the screen it routes to. */
    private static Activity start() throws Exception {
        // Returns LoginActivity, MainActivity or NoNetworkActivity, depending on network and
        // stored tokens, as the tests assert.
        return AppRun.next(AppRun.launch(new Intent(app(), StartupActivity.class)));
    }

    /** Stops the server once the sign-in is answered, before the profile is asked for. */
    public class StopOnSignIn {
        /**
         * EventBus finds this handler by its onEvent name and SignedInEvent parameter.
         */
        public void onEvent(SignedInEvent event) {
            // Stopping here makes the profile request that follows sign-in fail.
            server.stop();
        }
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static View header(Activity main) {
        // The user header is the drawer's first header view.
        return ((NavigationView) main.findViewById(R.id.mainNavView)).getHeaderView(0);
    }

    private static String texts(Activity activity) {
        // The texts of every view in the window, joined by newlines, so contains can match any one
        // of them.
        return String.join("\n", AppRun.texts(activity.getWindow().getDecorView()));
    }

    private static void waitForText(Activity activity, String text) {
        AppRun.waitFor("\"" + text + "\"", () -> texts(activity).contains(text));
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // A short settle lets the click's immediate work run before the next step.
        AppRun.settle(50);
    }

    private static void termsDialogButton(int which) {
        // Acts on the most recent alert, which is the terms dialog just opened.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        AppRun.settle(50);
    }

    private Map<String, Object> userByEmail(String email) {
        // Searches every user; the test fails when none has the given email.
        for (Map<String, Object> user : server.users().values()) {
            if (email.equals(user.get("email"))) {
                return user;
            }
        }
        throw new AssertionError("no user " + email);
    }

}
