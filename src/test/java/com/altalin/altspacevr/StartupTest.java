/*
 * Builds StartupActivity through setup(), which runs its create-to-resume steps, then reads the
 * first activity it asked Robolectric to start. The test passes only if that is LoginActivity with
 * the boolean extra signIn set to true; because the default is false, a missing extra fails it.
 */
package com.altalin.altspacevr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.altalin.altspacevr.activities.LoginActivity;
import com.altalin.altspacevr.activities.StartupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @Test
    public void signedOutStartOpensTheSignInChoice() {
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();

        Intent next = shadowOf(startup).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("signIn", false));
    }
}
