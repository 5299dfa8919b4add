package com.altalin.altspacevr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.altalin.altspacevr.utils.ApiUtil;
import com.altalin.altspacevr.utils.RetrofitAdapterUtil;
import com.altalin.altspacevr.utils.TokenUtil;
import com.altalin.altspacevr.vo.AuthenticatedSessionVo;
import com.altalin.altspacevr.vo.SessionVo;
import com.altalin.altspacevr.vo.SignedInWithSigninKeyVo;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.lang.reflect.Field;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import de.greenrobot.event.EventBus;
import retrofit.client.Response;
import stubserver.StubServer;

/**
 * Runs the app as its user would: against the stand-in server, each activity started the way the
 * one before it started it, the main looper turning while network answers come back.
 */
public final class AppRun {

    private AppRun() {
    }

    /**
     * The stand-in server on the port the app's settings name, freshly seeded; with it a fresh
     * event bus (screens of earlier tests stay subscribed to the old one) and a fresh background
     * executor (an earlier test's task may still be retrying against its stopped server).
     */
    public static StubServer server() {
        freshBus();
        ShadowPausedAsyncTask.overrideExecutor(Executors.newSingleThreadExecutor());
        StubServer server = new StubServer(StubServer.DEFAULT_PORT);
        server.start();
        return server;
    }

    /**
     * Stores the session as LoginService does after a sign-in with a (seeded) sign-in key, got by
     * the calls it makes: for tests that start signed in.
     */
    public static void signIn(String key) throws IOException {
        AltspaceVrRetrofitService api = RetrofitAdapterUtil.getRestService(RuntimeEnvironment.getApplication());
        ObjectMapper json = new ObjectMapper();
        Response unauth = api.getUnauthSession();
        String csrf = json.readValue(unauth.getBody().in(), SessionVo.class).authenticity_token;
        Response signedIn = api.signIn(csrf, ApiUtil.getCookieFromHeaders(unauth.getHeaders()), csrf, key);
        SignedInWithSigninKeyVo.User user = json.readValue(signedIn.getBody().in(), SignedInWithSigninKeyVo.class).user;
        TokenUtil.storeAltspaceVrSigninKey(key);
        TokenUtil.storeFirstName(user.first_name);
        TokenUtil.storeLastName(user.last_name);
        TokenUtil.storeUserId(user.user_id);
        TokenUtil.storeRailsSessionToken(ApiUtil.getCookieFromHeaders(signedIn.getHeaders()));
        Response session = api.getSession(TokenUtil.getRailsSessionToken());
        TokenUtil.storeCSRFToken(json.readValue(session.getBody().in(), AuthenticatedSessionVo.class).authenticity_token);
    }

    public static void freshBus() {
        try {
            Field instance = EventBus.class.getDeclaredField("defaultInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Turns the main looper until done holds; fails after 20 seconds.
     */
    public static void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Turns the main looper for the given time, so that answers in flight arrive.
     */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitFor("settling", () -> System.currentTimeMillis() > end);
    }

    /**
     * Creates, starts and resumes the activity the intent names.
     */
    public static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Waits until the activity starts another one and launches that.
     */
    public static Activity next(Activity from) throws ClassNotFoundException {
        waitFor("an activity started by " + from.getClass().getSimpleName(),
                () -> shadowOf(from).peekNextStartedActivity() != null);
        return launch(shadowOf(from).getNextStartedActivity());
    }

    /**
     * The texts of the shown text views (buttons and fields included), in layout order.
     */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
