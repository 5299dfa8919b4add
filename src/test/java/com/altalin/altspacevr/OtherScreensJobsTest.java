/*
 * Drives the app's secondary screens under Robolectric: help, the tutorial dialog, the upgrade
 * notice, the lost-connection snackbar, the spaces list and the hangout picker. Each test gets a
 * StubServer from AppRun before it runs and stops it afterwards. Most tests sign in and navigate
 * through the static helpers imported from PhotosSocialJobsTest. Server answers arrive
 * asynchronously, so each check follows an AppRun.waitFor or settle. Screens are read back as text
 * through AppRun.texts, or through shown, which searches the view tree for one visible text.
 */
package com.altalin.altspacevr;

import static com.altalin.altspacevr.PhotosSocialJobsTest.drawer;
import static com.altalin.altspacevr.PhotosSocialJobsTest.show;
import static com.altalin.altspacevr.PhotosSocialJobsTest.signedIn;
import static com.altalin.altspacevr.PhotosSocialJobsTest.ticking;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.altalin.altspacevr.activities.MainActivity;
import com.altalin.altspacevr.activities.SelectHangoutActivity;
import com.altalin.altspacevr.activities.SpaceDetailsActivity;
import com.altalin.altspacevr.fragment.SpacesFragment;
import com.altalin.altspacevr.fragment.TutorialDialogFragment;
import com.altalin.altspacevr.vo.TutorialData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import de.greenrobot.event.EventBus;
import stubserver.StubServer;

/** Help, tutorial, upgrade notice, lost connection, the older spaces list, select hangout. */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensJobsTest {

    /**
     * Taken from AppRun.server() before each test and stopped after it. Request counts read from
     * it are compared as before and after differences rather than as absolute totals.
     */
    private StubServer server;

    @Before
    public void startServer() {
        server = AppRun.server();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void helpFromTheDrawerShowsTheHelpScreen() throws Exception {
        // Opening the app from the launcher needs a seeded sign-in key.
        MainActivity main = signedIn("seed-key-alice");
        drawer(main, R.id.nav_help);
        assertEquals("Help", main.getTitle().toString());
        // The singleton list means the help fragment must show exactly one text, the help string;
        // any extra visible text fails the test.
        assertEquals(Collections.singletonList(main.getString(R.string.help_text)),
                AppRun.texts(main.findViewById(R.id.fragmentContainer)));
    }

    @Test
    public void tutorialStepsThroughItsPagesAndClosesOnTheLast() throws Exception {
        MainActivity main = signedIn("seed-key-alice");
        ArrayList<TutorialData> pages = new ArrayList<>(Arrays.asList(
                new TutorialData("Spaces", "Visit places together.", R.drawable.star_full),
                new TutorialData("Events", "See what is on.", R.drawable.star_outline),
                new TutorialData("Calls", "Call your friends.", R.drawable.ic_altvr_logo)));
        TutorialDialogFragment tutorial = TutorialDialogFragment.newInstance(pages);
        // A one-element array because the lambda can only capture an effectively final variable;
        // the listener flips the element.
        boolean[] completed = {false};
        tutorial.setOnCompleteListener(() -> completed[0] = true);
        tutorial.showDialog(main.getSupportFragmentManager());
        // Gives the dialog's fragment transaction and its inner pages time to attach before the
        // first page is read.
        AppRun.settle(100);
        // One Next click per page: with three pages, the third click is the one that must complete
        // the tutorial, so completed stays false before each click.
        for (TutorialData page : pages) {
            assertTrue(tutorial.getDialog().isShowing());
            assertEquals(Arrays.asList(page.title, page.body, page.imageResource), shownPage(tutorial));
            assertFalse(completed[0]);
            tutorial.nextButton.performClick();
            AppRun.settle(100);
        }
        assertTrue(completed[0]);
        // After the last page the dialog fragment has removed itself, not just hidden its dialog.
        assertFalse(tutorial.isAdded());
    }

    /** Title, body and image of the tutorial page in front. */
    private static List<Object> shownPage(TutorialDialogFragment tutorial) {
        // The pages are child fragments; the one whose user-visible hint is true is taken as the
        // page in front. The image is compared by the resource id its drawable was created from.
        for (Fragment f : tutorial.getChildFragmentManager().getFragments()) {
            if (f.getUserVisibleHint()) {
                View v = f.getView();
                ImageView image = v.findViewById(R.id.tutorialImage);
                return Arrays.asList(((TextView) v.findViewById(R.id.tutorialTitle)).getText().toString(),
                        ((TextView) v.findViewById(R.id.tutorialBody)).getText().toString(),
                        shadowOf(image.getDrawable()).getCreatedFromResId());
            }
        }
        // Reached when no child page reports itself visible, for example before the pages have
        // attached.
        throw new AssertionError("no page in front");
    }

    @Test
    public void upgradeNoticeShowsOnStartAndOkOpensItsLink() throws Exception {
        MainActivity main = signedIn("seed-key-alice");
        // The notice depends on a server answer after start-up, so the test polls until a dialog
        // exists rather than checking at once.
        AppRun.waitFor("the notice", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Update available", shadowOf(dialog).getTitle().toString());
        assertEquals("A newer version of the app is out. Please update.", shadowOf(dialog).getMessage().toString());
        // The positive button must start an ACTION_VIEW intent for the server's download path,
        // which the next lines check.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.waitFor("the link", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent link = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(Uri.parse("http://127.0.0.1:18765/download"), link.getData());
    }

    @Test
    public void noUpgradeNoticeShowsNothing() throws Exception {
        // With no notice on the server, the test waits until the notice was asked for. It then
        // settles 500 ms so that a late dialog would have time to appear before the null check.
        server.setUpgradeNotice(null);
        signedIn("seed-key-alice");
        AppRun.waitFor("the notice asked", () -> server.requests().contains("GET /tau_nag.json"));
        AppRun.settle(500);
        assertNull(ShadowDialog.getLatestDialog());
    }

    /**
     * Counts exact string matches in the server's request log; two identical "GET
     * /api/home/recommended" entries give 2.
     */
    private int asked(String request) {
        return Collections.frequency(server.requests(), request);
    }

    @Test
    public void lostConnectionShowsNoNetworkWithRetryOnTheOpenList() throws Exception {
        MainActivity main = signedIn("seed-key-alice");
        RecyclerView home = main.findViewById(R.id.spacesListRecyclerView);
        // More than one child means the list holds more than its first row.
        AppRun.waitFor("the spaces list", () -> home.getChildCount() > 1);

        ConnectivityManager connectivity = main.getSystemService(ConnectivityManager.class);
        // With no active network info the connectivity manager reports no connection; the
        // broadcasts then tell the app's receivers to look again.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        View[] retry = {null};
        // ticking advances the paused main looper while polling, and the array keeps the found
        // Retry view for the click below.
        ticking("Retry", () -> (retry[0] = shown(main.getWindow().getDecorView(), "Retry")) != null);
        assertTrue(AppRun.texts(main.getWindow().getDecorView()).contains("No network"));
        // Every receiver registered for the connectivity action must be off the default EventBus.
        for (Object receiver : shadowOf(main.getApplication()).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION))) {
            assertFalse(EventBus.getDefault().isRegistered(receiver));
        }

        // Clicking Retry must cause exactly one more home request, counted against the total taken
        // here.
        int before = asked("GET /api/home/recommended");
        retry[0].performClick();
        AppRun.waitFor("asked again", () -> asked("GET /api/home/recommended") == before + 1);
    }

    /** The shown view with that text, or null. */
    private static View shown(View view, String text) {
        // isShown also needs every ancestor to be visible, so text inside a hidden container is
        // not found. The text must match exactly, not just be contained.
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        // A depth-first search that returns the first match in child order, or null when the
        // subtree has none.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = shown(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The tall screen qualifier lets all four rows lay out; a RecyclerView only creates children
     * for rows on screen, so a short screen could stop the count below 4.
     */
    @Test
    @Config(qualifiers = "h1000dp")
    public void spacesScreenListsSpacesAndOpensDetails() throws Exception {
        MainActivity main = signedIn("seed-key-alice");
        SpacesFragment spaces = SpacesFragment.Companion.getInstance();
        show(main, spaces);
        RecyclerView list = spaces.getView().findViewById(R.id.spacesListRecyclerView);
        // Four children are one header row plus three spaces, each space showing its name and a
        // count; child 2 is therefore the second space, Campfire.
        AppRun.waitFor("spaces", () -> list.getChildCount() == 4);
        assertEquals(Arrays.asList("Make a VR call with your friends", "Sunset Lounge", "1", "Campfire", "0",
                "Quiet Library", "0"), AppRun.texts(list));

        list.getChildAt(2).performClick();
        SpaceDetailsActivity details = (SpaceDetailsActivity) AppRun.next(main);
        List<String> shown = AppRun.texts(details.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("Campfire") && shown.contains("Stories around the fire."));
    }

    @Test
    public void selectHangoutShowsItsNames() throws Exception {
        SelectHangoutActivity select = (SelectHangoutActivity) AppRun.launch(
                new Intent(RuntimeEnvironment.getApplication(), SelectHangoutActivity.class));
        RecyclerView list = select.findViewById(R.id.hangout_activities_recycler);
        AppRun.waitFor("names", () -> list.getChildCount() == 3);
        assertEquals(Arrays.asList("Activity Name 1", "Activity Name 2", "Activity Name 3"), AppRun.texts(list));
    }
}
