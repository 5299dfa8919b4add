/*
 * Tests the home spaces list, space details, the events tabs, event details and reminders, the
 * reminder notification and its upkeep, and event links. It then checks the rules these rest on
 * directly. Reminder state is kept in three parallel places: MainActivity's static alarmIds,
 * alarmEvents and alarmCounter; serialized lists plus a counter in the "AltSpaceVR.alarms"
 * preferences; and the AlarmManager schedule. setUp resets the statics and tearDown swaps in a
 * fresh EventBus. Expected times come from event, which asks the server through the app's own REST
 * service, so the checks follow the server's data. rows, count and refresh read lists, count
 * requests and trigger pulls the way the screens do.
 */
package com.altalin.altspacevr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.altalin.altspacevr.activities.EventDetailsActivity;
import com.altalin.altspacevr.activities.LoginActivity;
import com.altalin.altspacevr.activities.MainActivity;
import com.altalin.altspacevr.activities.SpaceDetailsActivity;
import com.altalin.altspacevr.activities.StartupActivity;
import com.altalin.altspacevr.fragment.TabbedViewpagerFragment;
import com.altalin.altspacevr.utils.AlarmUtils;
import com.altalin.altspacevr.utils.RetrofitAdapterUtil;
import com.altalin.altspacevr.utils.TokenUtil;
import com.altalin.altspacevr.vo.EventVo;
import com.altalin.altspacevr.vo.EventsVo;
import com.altalin.altspacevr.vo.SpaceVo;
import com.apache.pig.impl.util.ObjectSerializer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import stubserver.StubServer;

/**
 * Spaces (Home), space details, Events, event details and reminders, the reminder
 * notification and upkeep, event links; each from its start against the stand-in server. Then the
 * rules they rest on: the home list filter, the event time text, AlarmUtils' lists.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1600dp-xhdpi")
public class SpacesEventsJobsTest {

    /**
     * The package the Enter buttons launch once installVrApp has registered it.
     */
    private static final String VR_APP = "com.altvr.AltspaceVR_Client";
    /**
     * Base for both deep links and the text that Share sends.
     */
    private static final String LINK = "https://account.holoroom.example/";

    private final Context app = RuntimeEnvironment.getApplication();
    private StubServer server;

    @Before
    public void setUp() {
        server = AppRun.server();
        // These statics outlive a test. Clearing them, with the counter at -1, means no reminders;
        // the counter holds the last index, so two reminders give 1.
        MainActivity.alarmIds.clear();
        MainActivity.alarmEvents.clear();
        MainActivity.alarmCounter = -1;
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        // Screens of earlier tests stay registered on the default bus: each test gets a new one.
        AppRun.freshBus();
    }

    // ---- Spaces (Home) ------------------------------------------------------------------------

    @Test
    public void homeListsSearchesRefreshesAndOpensSpaceDetails() throws Exception {
        AppRun.signIn("seed-key-alice");
        Activity main = AppRun.next(AppRun.launch(new Intent(app, StartupActivity.class)));
        RecyclerView list = main.findViewById(R.id.spacesListRecyclerView);
        // Six rows are the spaces followed by the events, each event row with its status text.
        AppRun.waitFor("home items", () -> rows(list).size() == 6);
        assertEquals(List.of("Sunset Lounge", "Campfire", "Live Comedy Night", "Trivia Hour", "Space Concert",
                "Book Club"), rows(list));
        assertTrue(AppRun.texts(list).containsAll(List.of("Live now", "In 5 hrs")));

        int asked = count("GET /api/home/recommended");
        SwipeRefreshLayout swipe = main.findViewById(R.id.spacesSwipeRefreshLayout);
        refresh(swipe);
        // A refresh must cause exactly one more home request and leave the spinner off.
        AppRun.waitFor("refresh", () -> count("GET /api/home/recommended") == asked + 1 && !swipe.isRefreshing());

        search(main, R.id.action_search_spaces_id).setQuery("fire", false);
        AppRun.waitFor("filtered", () -> rows(list).equals(List.of("Campfire")));
        // Child 0 has no name view (a header), so the single match, Campfire, is child 1.
        list.getChildAt(1).performClick();
        Activity details = AppRun.next(main);
        assertTrue(details instanceof SpaceDetailsActivity);
        assertTrue(AppRun.texts(details.getWindow().getDecorView())
                .containsAll(List.of("Campfire", "0", "Stories around the fire.")));
    }

    @Test
    public void homeWithoutServerShowsNoNetworkAndRetries() throws Exception {
        AppRun.signIn("seed-key-alice");
        // The server is stopped before launch, so the first load fails and the snackbar offers
        // Retry.
        server.stop();
        Activity main = AppRun.launch(new Intent(app, MainActivity.class));
        View decor = main.getWindow().getDecorView();
        AppRun.waitFor("no network", () -> AppRun.texts(decor).contains("Retry"));
        assertTrue(AppRun.texts(decor).contains("No network"));

        server.start();
        // The snackbar action re-requests the list, which now loads because the server is up
        // again.
        decor.findViewById(android.support.design.R.id.snackbar_action).performClick();
        RecyclerView list = main.findViewById(R.id.spacesListRecyclerView);
        AppRun.waitFor("home items", () -> rows(list).size() == 6);
    }

    /** The home list filter: case-insensitive part of the name; empty shows all, no match none. */
    @Test
    public void homeFilterMatchesNamesIgnoringCase() throws Exception {
        AppRun.signIn("seed-key-alice");
        Activity main = AppRun.launch(new Intent(app, MainActivity.class));
        RecyclerView list = main.findViewById(R.id.spacesListRecyclerView);
        AppRun.waitFor("home items", () -> rows(list).size() == 6);
        SearchView search = search(main, R.id.action_search_spaces_id);
        // Worked cases: "LIVE" matches only Live Comedy Night, since status text is not searched.
        // "o" matches every name but Campfire, "zzz" gives an empty join, and an empty query
        // restores all six.
        String[][] cases = {{"LIVE", "Live Comedy Night"}, {"o", "Sunset Lounge|Live Comedy Night|Trivia Hour|"
                + "Space Concert|Book Club"}, {"zzz", ""}, {"", "Sunset Lounge|Campfire|Live Comedy Night|"
                + "Trivia Hour|Space Concert|Book Club"}};
        for (String[] c : cases) {
            search.setQuery(c[0], false);
            // The filter runs after the query change, so each case settles before the rows are
            // read.
            AppRun.settle(300);
            assertEquals(c[0], c[1], String.join("|", rows(list)));
        }
    }

    // ---- space details ------------------------------------------------------------------------

    @Test
    public void spaceLinkShowsSpaceEntersAndShares() throws Exception {
        AppRun.signIn("seed-key-alice");
        Activity space = AppRun.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK + "spaces/sunset-lounge"))
                .setClass(app, SpaceDetailsActivity.class));
        View decor = space.getWindow().getDecorView();
        AppRun.waitFor("space", () -> AppRun.texts(decor).contains("A rooftop lounge at dusk."));
        assertTrue(AppRun.texts(decor).containsAll(List.of("Sunset Lounge", "1")));

        // No VR app, no store: the initial space is set on the server and a snackbar asks for the store.
        space.findViewById(R.id.spaceDetailsBtnEnter).performClick();
        AppRun.waitFor("initial space", () -> "sunset-lounge".equals(server.users().get("1001").get("initial_space_sid")));
        AppRun.waitFor("snackbar", () -> AppRun.texts(decor).contains("Please install Gear VR software and try again"));
        // A session the server no longer knows (401): setting the initial space logs out through MainActivity.
        String session = TokenUtil.getRailsSessionToken();
        // A session token the server rejects; the click must start MainActivity with a logOut
        // extra. The real token is restored right after.
        TokenUtil.storeRailsSessionToken("ended");
        space.findViewById(R.id.spaceDetailsBtnEnter).performClick();
        AppRun.waitFor("log out", () -> shadowOf(space).peekNextStartedActivity() != null);
        assertTrue(shadowOf(space).getNextStartedActivity().getBooleanExtra("logOut", false));
        TokenUtil.storeRailsSessionToken(session);

        shadowOf(app.getPackageManager()).addPackage("com.oculus.horizon");
        space.findViewById(R.id.spaceDetailsBtnEnter).performClick();
        assertEquals("com.oculus.horizon", shadowOf(space).getNextStartedActivity().getComponent().getPackageName());

        installVrApp();
        space.findViewById(R.id.spaceDetailsBtnEnter).performClick();
        Intent vr = shadowOf(space).getNextStartedActivity();
        assertEquals(VR_APP, vr.getComponent().getPackageName());
        assertEquals(server.baseUrl() + "/spaces/sunset-lounge", vr.getStringExtra("altspace.scene_url"));
        // The VR app gets the scene url on the server base and the encrypted sign-in key as
        // extras.
        assertEquals(TokenUtil.getEncryptedSignInKey(), vr.getStringExtra("altspace.sign_in_key"));

        space.findViewById(R.id.spaceDetailsBtnShare).performClick();
        assertShared(space, LINK + "spaces/sunset-lounge");

        // A space without a screenshot shows the placeholder.
        Activity bare = AppRun.launch(SpaceDetailsActivity.Companion.getIntent(app,
                new SpaceVo("campfire", null, new ArrayList<>(), null, "Campfire", "Stories around the fire.", null, null)));
        assertTrue(AppRun.texts(bare.getWindow().getDecorView()).contains("Stories around the fire."));
    }

    @Test
    public void signedOutSpaceLinkSignsInFirst() throws Exception {
        Activity link = AppRun.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK + "spaces/campfire"))
                .setClass(app, SpaceDetailsActivity.class));
        // From the link, two started activities lead to the sign-in screen; signInOnScreen returns
        // the activity the link asked for.
        Activity space = signInOnScreen(AppRun.next(AppRun.next(link)));
        View decor = space.getWindow().getDecorView();
        AppRun.waitFor("space", () -> AppRun.texts(decor).contains("Stories around the fire."));
    }

    // ---- Events -------------------------------------------------------------------------------

    @Test
    public void eventsTabsListSearchRefreshAndOpen() throws Exception {
        AppRun.signIn("seed-key-alice");
        Activity main = AppRun.launch(new Intent(app, MainActivity.class));
        ((NavigationView) main.findViewById(R.id.mainNavView)).getMenu().performIdentifierAction(R.id.nav_events, 0);
        AppRun.waitFor("events tabs", () -> main.findViewById(R.id.viewpager) != null);
        ViewPager pager = main.findViewById(R.id.viewpager);
        TabbedViewpagerFragment.ListViewPagerAdapter tabs = (TabbedViewpagerFragment.ListViewPagerAdapter) pager.getAdapter();
        assertEquals("Featured", tabs.getPageTitle(0));
        assertEquals("All", tabs.getPageTitle(1));
        RecyclerView featured = tabs.getItem(0).getView().findViewById(R.id.eventsListRecyclerView);
        RecyclerView all = tabs.getItem(1).getView().findViewById(R.id.eventsListRecyclerView);
        // Featured holds two events and All holds four; both lists are read while they sit in the
        // pager.
        AppRun.waitFor("both lists", () -> rows(featured).size() == 2 && rows(all).size() == 4);
        assertEquals(List.of("Live Comedy Night", "Space Concert"), rows(featured));
        assertEquals(List.of("Live Comedy Night", "Trivia Hour", "Space Concert", "Book Club"), rows(all));

        // The toolbar search filters the Featured list, ignoring case.
        search(main, R.id.action_search_events_id).setQuery("CONCERT", false);
        AppRun.waitFor("filtered", () -> rows(featured).equals(List.of("Space Concert")));

        int asked = count("GET /api/events/all");
        // The All tab is refreshed through its own swipe layout, so only the events-all request
        // count must grow.
        refresh(tabs.getItem(1).getView().findViewById(R.id.eventsSwipeRefreshLayout));
        AppRun.waitFor("refresh", () -> count("GET /api/events/all") == asked + 1);

        featured.getChildAt(0).performClick();
        Activity details = AppRun.next(main);
        assertTrue(AppRun.texts(details.getWindow().getDecorView()).contains("Space Concert"));
    }

    // ---- event details and reminder -----------------------------------------------------------

    @Test
    public void eventDetailsShowsStartTextSetsReminderWithUndoAndShares() throws Exception {
        AppRun.signIn("seed-key-alice");
        Activity main = AppRun.launch(new Intent(app, MainActivity.class));
        RecyclerView list = main.findViewById(R.id.spacesListRecyclerView);
        AppRun.waitFor("home items", () -> rows(list).size() == 6);
        // Child 0 is a header, so child 5 is the fifth named row, Space Concert.
        list.getChildAt(5).performClick();
        Activity details = AppRun.next(main);
        View decor = details.getWindow().getDecorView();
        assertTrue(AppRun.texts(decor).containsAll(List.of("Space Concert", "Live in 5 hours", "Music among the stars.")));
        // Enter stays disabled while the event is not live.
        assertFalse(details.findViewById(R.id.eventDetailsBtnEnter).isEnabled());

        View reminder = details.findViewById(R.id.eventDetailsBtnReminder);
        // The reminder schedules an alarm at the event's start, stores its id and marks the button
        // selected. The snackbar's Undo removes all three again.
        reminder.performClick();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(start(503), alarms.getNextScheduledAlarm().triggerAtTime);
        assertEquals(List.of("503"), stored("ALARMIDS"));
        assertTrue(reminder.isSelected());
        AppRun.waitFor("undo", () -> AppRun.texts(decor).contains("Reminder set."));
        decor.findViewById(android.support.design.R.id.snackbar_action).performClick();
        assertEquals(List.of(), stored("ALARMIDS"));
        assertNull(alarms.peekNextScheduledAlarm());
        assertFalse(reminder.isSelected());

        // A second tap on a set reminder clears it, just as Undo does.
        reminder.performClick();
        assertEquals(List.of("503"), stored("ALARMIDS"));
        reminder.performClick();
        assertEquals(List.of(), stored("ALARMIDS"));
        assertNull(alarms.peekNextScheduledAlarm());

        details.findViewById(R.id.eventDetailsBtnShare).performClick();
        assertShared(details, LINK + "events/503");
    }

    @Test
    public void liveEventEntersStoreOrVrApp() throws Exception {
        AppRun.signIn("seed-key-alice");
        Activity details = AppRun.launch(EventDetailsActivity.Companion.getIntent(app, event(501)));
        View decor = details.getWindow().getDecorView();
        assertTrue(AppRun.texts(decor).containsAll(List.of("Live Comedy Night", "Live now", "1")));
        details.findViewById(R.id.eventDetailsBtnEnter).performClick();
        // Entering a live event sets the user's initial space to the event's space before the
        // missing app is reported.
        AppRun.waitFor("initial space", () -> "event-hall".equals(server.users().get("1001").get("initial_space_sid")));
        AppRun.waitFor("snackbar", () -> AppRun.texts(decor).contains("Please install Gear VR software and try again"));

        installVrApp();
        details.findViewById(R.id.eventDetailsBtnEnter).performClick();
        Intent vr = shadowOf(details).getNextStartedActivity();
        assertEquals(server.baseUrl() + "/spaces/event-hall", vr.getStringExtra("altspace.scene_url"));
    }

    /** The start text: live from 30 minutes before, then minutes, hours (under 12), the date. */
    @Test
    public void eventStartText() throws Exception {
        AppRun.signIn("seed-key-alice");
        long min = 60_000L;
        // Worked cases: 20 minutes past and 29 minutes ahead both read Live now. 40 minutes plus
        // 10 s reads 40 minutes, the extra seconds covering the time before the screen computes
        // it. 61 minutes reads 1 hour, 170 minutes rounds to 3 hours, and two days away falls back
        // to the full date in the default locale.
        long inTwoDays = System.currentTimeMillis() + 2880 * min;
        Object[][] cases = {{-20 * min, "Live now"}, {29 * min, "Live now"}, {40 * min + 10_000, "Live in 40 minutes"},
                {61 * min, "Live in 1 hour"}, {170 * min, "Live in 3 hours"},
                {inTwoDays - System.currentTimeMillis(), new SimpleDateFormat("EEEE, MMMM d, yyyy h:mm a").format(new Date(inTwoDays))}};
        for (Object[] c : cases) {
            EventVo e = event(503);
            e.start_time = time(System.currentTimeMillis() + (Long) c[0]);
            Activity details = AppRun.launch(EventDetailsActivity.Companion.getIntent(app, e));
            assertEquals(c[1], ((TextView) details.findViewById(R.id.eventDetailsStatus)).getText().toString());
            // Enter is enabled only for the Live now cases.
            assertEquals(c[1].equals("Live now"), details.findViewById(R.id.eventDetailsBtnEnter).isEnabled());
        }
    }

    // ---- reminder notification ----------------------------------------------------------------

    @Test
    public void reminderBroadcastNotifiesAndOpensTheEvent() throws Exception {
        AppRun.signIn("seed-key-alice");
        AlarmUtils.setAlarm(event(502), app);
        AlarmUtils.setAlarm(event(504), app);
        // After removing 502, the only scheduled alarm left is 504's, which is fired.
        AlarmUtils.removeAlarm(502, app);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm last = alarms.getScheduledAlarms().get(0);
        assertEquals(start(504), last.triggerAtTime);
        alarms.fireAlarm(last);
        AppRun.settle(200);

        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Book Club is starting!", shadowOf(shown.get(0)).getContentTitle().toString());
        // The notification's saved content intent is launched to reach the event's details.
        Activity details = AppRun.launch(shadowOf(shown.get(0).contentIntent).getSavedIntent());
        assertTrue(AppRun.texts(details.getWindow().getDecorView()).contains("This month: a short novel."));
    }

    // ---- reminder upkeep ----------------------------------------------------------------------

    @Test
    public void showingEventsDropsEndedAndReschedulesChangedReminders() throws Exception {
        AppRun.signIn("seed-key-alice");
        // A reminder for an event id the server reports as ended, plus a copy of 503 whose start
        // is an hour early.
        EventVo ended = event(503);
        ended.event_id = 505;
        ended.name = "Morning Yoga";
        AlarmUtils.setAlarm(ended, app);
        EventVo moved = event(503);
        moved.start_time = time(start(503) - 3_600_000);
        AlarmUtils.setAlarm(moved, app);

        // Opening Events runs the upkeep: the ended reminder is dropped, and 503 is stored again
        // with the server's start and rescheduled at that time.
        AppRun.launch(new Intent(app, MainActivity.class).putExtra("launch", "events"));
        AppRun.waitFor("upkeep", () -> stored("ALARMIDS").equals(List.of("503")));
        List<EventVo> kept = storedEvents();
        assertEquals(event(503).start_time, kept.get(0).start_time);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(start(503), alarms.getScheduledAlarms().get(alarms.getScheduledAlarms().size() - 1).triggerAtTime);
    }

    // ---- event link ---------------------------------------------------------------------------

    @Test
    public void eventLinkOpensDetailsOrSaysEnded() throws Exception {
        AppRun.signIn("seed-key-alice");
        AlarmUtils.setAlarm(event(502), app);
        AlarmUtils.setAlarm(event(504), app);
        // Opening an event link must leave the reminders for 502 and 504 untouched: both ids stay
        // stored and both alarms stay scheduled.
        Activity main = AppRun.launch(eventLink(503));
        Activity details = AppRun.next(main);
        assertTrue(details instanceof EventDetailsActivity);
        assertTrue(AppRun.texts(details.getWindow().getDecorView()).contains("Space Concert"));
        assertEquals(List.of("502", "504"), stored("ALARMIDS"));
        assertEquals(2, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());

        // A link to an ended event says so and stays on the home list.
        Activity ended = AppRun.launch(eventLink(505));
        View decor = ended.getWindow().getDecorView();
        AppRun.waitFor("ended", () -> AppRun.texts(decor).contains("Event has ended."));
        RecyclerView list = ended.findViewById(R.id.spacesListRecyclerView);
        AppRun.waitFor("home items", () -> list != null && rows(list).size() == 6);
    }

    @Test
    public void signedOutEventLinkSignsInFirst() throws Exception {
        Activity main = AppRun.launch(eventLink(504));
        // Two hops from the link reach sign-in; after sign-in, the screen the link asked for opens
        // the event details.
        Activity details = AppRun.next(signInOnScreen(AppRun.next(AppRun.next(main))));
        assertTrue(details instanceof EventDetailsActivity);
        assertTrue(AppRun.texts(details.getWindow().getDecorView()).contains("Book Club"));
    }

    // ---- AlarmUtils' lists --------------------------------------------------------------------

    @Test
    public void alarmListsStayParallelInMemoryPrefsAndAlarmManager() throws Exception {
        AppRun.signIn("seed-key-alice");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        AlarmUtils.setAlarm(event(503), app);
        AlarmUtils.setAlarm(event(504), app);
        // The counter tracks the last index of the list: 1 after two reminders.
        assertEquals(List.of("503", "504"), MainActivity.alarmIds);
        assertEquals(1, MainActivity.alarmCounter);
        assertEquals(List.of("503", "504"), stored("ALARMIDS"));
        assertEquals("Book Club", storedEvents().get(1).name);
        assertEquals(2, alarms.getScheduledAlarms().size());

        // Removing an unknown id changes nothing; removing 503 shifts 504 to index 0 in every
        // list.
        AlarmUtils.removeAlarm(999, app);
        AlarmUtils.removeAlarm(503, app);
        assertEquals(List.of("504"), MainActivity.alarmIds);
        assertEquals("Book Club", MainActivity.alarmEvents.get(0).name);
        assertEquals(0, MainActivity.alarmCounter);
        assertEquals(List.of("504"), stored("ALARMIDS"));
        // The -5 default tells a missing key apart from a stored 0.
        assertEquals(0, app.getSharedPreferences("AltSpaceVR.alarms", Context.MODE_PRIVATE).getInt("ALARMCOUNTER", -5));
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(start(504), alarms.getScheduledAlarms().get(0).triggerAtTime);
    }

    // ---- helpers ------------------------------------------------------------------------------

    /**
     * Signs alice in on the sign-in-or-register screen; gives the screen the link asked for, which
     * LoginActivity starts first, with "account_initialized" (it also starts MainActivity after it).
     */
    private Activity signInOnScreen(Activity login) throws Exception {
        assertTrue(login instanceof LoginActivity);
        // The first click on the sign-in button opens the form; the second submits it.
        login.findViewById(R.id.signInBtnSignIn).performClick();
        AppRun.waitFor("sign-in form", () -> login.findViewById(R.id.signInEmailEditText) != null);
        ((EditText) login.findViewById(R.id.signInEmailEditText)).setText("alice@example.com");
        ((EditText) login.findViewById(R.id.signInPasswordEditText)).setText("alicepass1");
        login.findViewById(R.id.signInBtnSignIn).performClick();
        // Sign-in ends with a device-binding request; the settle lets the activities that follow
        // it be started.
        AppRun.waitFor("device binding", () -> count("POST /api/user_device_bindings.json") == 1);
        AppRun.settle(500);
        List<Intent> started = new ArrayList<>();
        // Draining every started intent keeps later getNextStartedActivity calls clear; prepending
        // reverses the drain order.
        for (Intent i; (i = shadowOf(login).getNextStartedActivity()) != null; ) {
            started.add(0, i);
        }
        assertTrue(started.get(0).hasExtra("account_initialized"));
        return AppRun.launch(started.get(0));
    }

    /** An event as the stand-in lists it now. */
    private EventVo event(long id) throws Exception {
        List<EventVo> found = new ArrayList<>();
        // Uses the app's own REST service with the current session token. On failure nothing is
        // added, so waitFor times out rather than returning a wrong event.
        RetrofitAdapterUtil.getRestService(app).getEventDetails(String.valueOf(id), TokenUtil.getRailsSessionToken(),
                new Callback<EventsVo>() {
                    @Override
                    public void success(EventsVo vo, Response response) {
                        found.addAll(vo.events);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                    }
                });
        AppRun.waitFor("event " + id, () -> !found.isEmpty());
        return found.get(0);
    }

    private long start(long id) throws Exception {
        // Parses the server's start text with a numeric zone offset and gives epoch milliseconds,
        // matching the alarm trigger times.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).parse(event(id).start_time).getTime();
    }

    private static String time(long ms) {
        // Formats in the default time zone with its offset, the same pattern start parses.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).format(new Date(ms));
    }

    private Intent eventLink(long id) {
        // A view intent on the events path, sent to MainActivity as a deep link.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(LINK + "events/" + id)).setClass(app, MainActivity.class);
    }

    private void installVrApp() {
        shadowOf(app.getPackageManager()).addPackage(VR_APP);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = VR_APP;
        launcher.activityInfo.name = VR_APP + ".Launcher";
        // Without a launcher entry, a MAIN/LAUNCHER query for the package would resolve to
        // nothing, even with the package added.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(VR_APP), launcher);
    }

    private static void assertShared(Activity from, String link) {
        Intent chooser = shadowOf(from).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The share text is a fixed sentence followed by the link.
        assertEquals("Alice would like you to check out: " + link, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @SuppressWarnings("unchecked")
    private List<String> stored(String key) {
        // Reads a serialized list from the reminder preferences; a missing key gives an empty
        // list.
        String list = app.getSharedPreferences("AltSpaceVR.alarms", Context.MODE_PRIVATE).getString(key, null);
        try {
            return list == null ? List.of() : (List<String>) ObjectSerializer.deserialize(list);
        } catch (java.io.IOException e) {
            // A string that fails to deserialize fails the test.
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    private List<EventVo> storedEvents() {
        // The stored events list is deserialized like the ids and cast through List<?> to EventVo.
        return (List<EventVo>) (List<?>) stored("ALARMEVENTS");
    }

    private static SearchView search(Activity main, int item) {
        // The search view is the action view of a toolbar menu item.
        return (SearchView) ((Toolbar) main.findViewById(R.id.mainToolbar)).getMenu().findItem(item).getActionView();
    }

    /** The name shown in each row of a list, header rows left out. */
    private static List<String> rows(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Space rows and event rows use different name views; a child with neither, such as a
            // header, is left out. Only laid-out children are seen.
            TextView name = list.getChildAt(i).findViewById(R.id.spaceItemName);
            if (name == null) {
                name = list.getChildAt(i).findViewById(R.id.eventItemName);
            }
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    private int count(String request) {
        // Counts exact matches in the server's request log.
        return (int) server.requests().stream().filter(request::equals).count();
    }

    /** Calls what a pull on the refresh layout calls. */
    static void refresh(View layout) throws Exception {
        ((SwipeRefreshLayout) layout).setRefreshing(true);
        // setRefreshing(true) only shows the spinner without calling the listener, so the private
        // listener is read by reflection and called directly; a layout with no listener set would
        // throw.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(layout)).onRefresh();
    }
}
