/*
 * End-to-end checks of the calls screens: listing calls, making a hangout from a template,
 * inviting device contacts by mail and SMS, opening a call link, and sharing. Each test runs real
 * activities against a seeded StubServer. A test usually signs in with a seeded key through
 * AppRun.signIn and launches a screen. It then follows each activity that screen starts with
 * AppRun.next, so screens run in the order a user reaches them. Results are checked in three
 * places: texts on screen, what the server recorded (hangouts, users, sent mails) and rows in the
 * DatabaseUtils store. The nested Contacts provider stands in for the address book, and
 * Robolectric shadows capture permissions, dialogs, SMS and started intents.
 */
package com.altalin.altspacevr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.altalin.altspacevr.activities.ContactsListActivity;
import com.altalin.altspacevr.activities.FacebookShareActivity;
import com.altalin.altspacevr.activities.HangoutStagingActivity;
import com.altalin.altspacevr.activities.MainActivity;
import com.altalin.altspacevr.activities.MakeACallActivity;
import com.altalin.altspacevr.utils.DatabaseUtils;
import com.altalin.altspacevr.utils.RetrofitAdapterUtil;
import com.altalin.altspacevr.utils.TokenUtil;
import com.altalin.altspacevr.vo.CallVo;
import com.altalin.altspacevr.vo.Contact;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import retrofit.client.Response;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CallsJobsTest {

    /**
     * Started fresh for each test by AppRun.server, with a new event bus and background executor.
     */
    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = AppRun.server();
        // The application context used to build intents, grant permissions and open the local
        // database.
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void callsListShowsOwnAndReceivedCallsNewestFirst() throws Exception {
        // Stores the signed-in session in TokenUtil so that MainActivity opens signed in, as this
        // seeded user.
        AppRun.signIn("seed-key-alice");
        // A received invite as staging keeps it; its details are fetched again from the stand-in.
        new DatabaseUtils(app).storeOrUpdateReceivedCall(call("702", "2999-01-01T00:00:00.000+0000"));

        // The calls list merges the user's own calls from the server with received calls kept in
        // the local database.
        MainActivity main = openDrawerItem(R.id.nav_calls);
        RecyclerView list = main.findViewById(R.id.callsListRecyclerView);
        // Two rows: the received call 702 stored above, whose details are fetched from the server,
        // and the user's own hangout.
        AppRun.waitFor("calls", () -> list.getChildCount() == 2);
        // Each row gives its name, its invite line and a count, in layout order; the received
        // call, ending in 2999, sorts above the user's own call.
        assertEquals(Arrays.asList("Bob's Movie Night", "You received an invite from Bob", "0",
                "Alice's Lounge Hangout", "No invites have been sent.", "1"), AppRun.texts(list));

        // The search widget is the action view of the toolbar's search item, so setQuery filters
        // the list without a keyboard; lowercase "lounge" matching the title shows the match
        // ignores case.
        SearchView search = (SearchView) ((Toolbar) main.findViewById(R.id.mainToolbar)).getMenu()
                .findItem(R.id.action_search_calls_id).getActionView();
        search.setQuery("lounge", false);
        AppRun.waitFor("filtered", () -> list.getChildCount() == 1);
        assertEquals("Alice's Lounge Hangout", text(list.getChildAt(0), R.id.hangoutsItemName));

        // Tapping a row starts the staging screen for that call, which AppRun.next then launches.
        list.getChildAt(0).performClick();
        Activity staging = AppRun.next(main);
        assertEquals("Alice's Lounge Hangout", text(staging, R.id.hangout_title_textView));

        // The floating button starts MakeACallActivity; only the intent is checked, so it is read
        // without launching.
        main.findViewById(R.id.addCallFAB).performClick();
        assertEquals(MakeACallActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void callsListWithoutActiveCallsSaysSo() throws Exception {
        // This seeded user has no active calls, so the empty-state text is shown instead of rows.
        AppRun.signIn("seed-key-dave");
        MainActivity main = openDrawerItem(R.id.nav_calls);
        TextView none = main.findViewById(R.id.listNoData);
        AppRun.waitFor("the no-calls text", none::isShown);
        assertEquals("You have no active calls right now", none.getText().toString());
    }

    @Test
    public void makeACallCreatesTheHangoutAndOpensContacts() throws Exception {
        AppRun.signIn("seed-key-alice");
        // The hangouts drawer item starts MakeACallActivity, which the next call launches.
        Activity makeACall = AppRun.next(openDrawerItem(R.id.nav_hangouts));
        RecyclerView templates = makeACall.findViewById(R.id.hangoutTemplatesListRecyclerView);
        // Three templates, listed in server order.
        AppRun.waitFor("templates", () -> templates.getChildCount() == 3);
        assertEquals(Arrays.asList("Lounge Hangout", "Campfire", "Movie Night"), AppRun.texts(templates));

        // Row 2 is the third template. The hangout the server made is named after the owner's
        // first name and the template, and it holds the user id and the template id as strings.
        Map<String, Object> made = tapTemplate(makeACall, 2);
        assertEquals("Alice's Movie Night", made.get("name"));
        assertEquals("1001", made.get("user_id"));
        assertEquals("13", made.get("space_template_id"));
    }

    @Test
    public void invitingContactsMailsTextsStoresAndOpensStaging() throws Exception {
        AppRun.signIn("seed-key-alice");
        // The provider must be in place before the contacts screen queries. Both permissions are
        // granted up front, so no prompt interrupts the flow.
        Contacts.install();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.SEND_SMS);
        // The call comes from the server, so the extra carries real fields, including the id the
        // invite links are built from.
        CallVo call = fetchCall("701");
        Activity contacts = AppRun.launch(new Intent(app, ContactsListActivity.class)
                .putExtra(ContactsListActivity.Companion.getKEY_HANGOUT(), call));
        RecyclerView list = contacts.findViewById(R.id.recycler);
        // Four rows, one per phone number or email address. The provider holds three people, and
        // one of them has both a phone number and an email, so that person fills two rows.
        AppRun.waitFor("contacts", () -> list.getChildCount() == 4);

        EditText search = contacts.findViewById(R.id.contact_search_field);
        // The field gets focus on the view and in the activity's shadow before text is set, as
        // when a user taps into it.
        search.requestFocus();
        shadowOf(contacts).setCurrentFocus(search);
        search.setText("fay");
        // "fay" matches one person who has only a phone row, so one row remains.
        AppRun.waitFor("search", () -> list.getChildCount() == 1);
        tapContact(list, "5550303");
        search.setText("");
        AppRun.waitFor("all contacts", () -> list.getChildCount() == 4);
        // Every search queries the provider again; each cursor handed out so far must already be
        // closed by the screen.
        for (Cursor read : Contacts.read) {
            assertTrue(read.isClosed());
        }
        // The second invitee is chosen by email, so one invite goes by SMS and one by mail.
        tapContact(list, "dana@example.com");

        Toolbar toolbar = contacts.findViewById(R.id.contact_toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.action_confirm_invites).isVisible());
        toolbar.getMenu().performIdentifierAction(R.id.action_confirm_invites, 0);
        Dialog confirm = ShadowDialog.getLatestDialog();
        // Invitees are listed in the order they were picked, joined with "and" before the last.
        assertEquals("Hit send to invite Fay Fox and Dana Diaz to the activity.",
                text(confirm.getWindow().getDecorView(), android.R.id.message));
        ((android.support.v7.app.AlertDialog) confirm).getButton(Dialog.BUTTON_POSITIVE).performClick();

        // Only the email invitee is mailed, and the mail's html carries the link built from call
        // id 701.
        AppRun.waitFor("the mail", () -> !server.sentMails().isEmpty());
        Map<String, Object> mail = server.sentMails().get(0);
        assertEquals("[{email=dana@example.com, name=Dana Diaz}]", mail.get("to").toString());
        assertTrue(mail.get("html").toString().contains("http://account.holoroom.example/vrcalls/701"));
        SmsManager sms = SmsManager.getDefault();
        // The phone invitee gets an SMS whose text ends with the same link path.
        assertEquals("5550303", shadowOf(sms).getLastSentTextMessageParams().getDestinationAddress());
        assertTrue(shadowOf(sms).getLastSentTextMessageParams().getText().endsWith("/vrcalls/701"));
        // Both names are stored under the call id, and the staging screen reads them back.
        assertEquals(Arrays.asList("Fay Fox", "Dana Diaz"), new DatabaseUtils(app).getInviteesForCallId("701"));

        // The screen moves on after a delay, so the looper clock is advanced three seconds to run
        // the delayed start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Activity staging = AppRun.next(contacts);
        assertEquals("Invites have been sent to Fay Fox and Dana Diaz.", text(staging, R.id.invited_textView));
        // Who is in the call comes from the server's data for call 701.
        assertEquals("BobB is in the call right now.", text(staging, R.id.in_call_members));
    }

    @Test
    public void skipAndDeclinedContactsPermission() throws Exception {
        AppRun.signIn("seed-key-alice");
        Contacts.install();
        CallVo call = fetchCall("701");
        Intent start = new Intent(app, ContactsListActivity.class)
                .putExtra(ContactsListActivity.Companion.getKEY_HANGOUT(), call);

        // Launched before READ_CONTACTS is granted, the screen requests it, and the test answers
        // with a denial.
        Activity declined = AppRun.launch(start);
        ShadowActivity.PermissionsRequest asked = shadowOf(declined).getLastRequestedPermission();
        declined.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // A denial shows the declined-permission dialog; its negative button moves on without
        // inviting.
        assertEquals(app.getString(R.string.contacts_permission_declined),
                text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        // Declining still leads to the staging screen of the same call.
        assertEquals("Alice's Lounge Hangout", text(AppRun.next(declined), R.id.hangout_title_textView));

        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // With the permission held, the skip action goes straight to staging, so staging reports
        // no invites and the server sends no mail.
        Activity contacts = AppRun.launch(start);
        ((Toolbar) contacts.findViewById(R.id.contact_toolbar)).getMenu()
                .performIdentifierAction(R.id.action_skip_invites, 0);
        Activity staging = AppRun.next(contacts);
        assertEquals("Alice's Lounge Hangout", text(staging, R.id.hangout_title_textView));
        assertEquals("No invites have been sent.", text(staging, R.id.invited_textView));
        assertTrue(server.sentMails().isEmpty());
    }

    @Test
    public void callLinkStoresTheInviteAndStagingActs() throws Exception {
        AppRun.signIn("seed-key-alice");
        // A VIEW intent with a call URL, as a tapped link delivers it; the call id is the URL's
        // last path segment.
        Activity staging = AppRun.launch(new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://account.holoroom.example/vrcalls/702"), app, HangoutStagingActivity.class));
        TextView invited = staging.findViewById(R.id.invited_textView);
        // Details load asynchronously; the invite line changing to the received wording shows they
        // arrived.
        AppRun.waitFor("the call", () -> invited.getText().toString().startsWith("You received"));
        assertEquals("Bob's Movie Night", text(staging, R.id.hangout_title_textView));
        assertEquals("You received an invite from Bob", invited.getText().toString());
        // Opening the link also stores the call as received in the local database.
        assertEquals("Bob's Movie Night", new DatabaseUtils(app).getAllReceivedActiveCalls().get(0).name);

        // Enter first sets the user's initial space on the server to hangout- plus the call id.
        // With no VR software installed, it then shows an install prompt.
        staging.findViewById(R.id.enterImageButton).performClick();
        AppRun.waitFor("the initial space", () ->
                "hangout-702".equals(server.users().get("1001").get("initial_space_sid")));
        assertTrue(AppRun.texts(staging.getWindow().getDecorView())
                .contains("Please install Gear VR software and try again"));
        // Share goes through a chooser; the actual share intent is the chooser's EXTRA_INTENT.
        staging.findViewById(R.id.shareImageButton).performClick();
        Intent chooser = shadowOf(staging).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/vrcalls/702"));
        // Invite asks for READ_CONTACTS. The grant is recorded on the application before the
        // result callback, so the screen sees it held and starts the contacts list with this call.
        staging.findViewById(R.id.inviteImageButton).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(staging).getLastRequestedPermission();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        staging.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent invite = shadowOf(staging).getNextStartedActivity();
        assertEquals(ContactsListActivity.class.getName(), invite.getComponent().getClassName());
        assertEquals("Bob's Movie Night",
                ((CallVo) invite.getSerializableExtra(ContactsListActivity.Companion.getKEY_HANGOUT())).name);

        // The call stored from the link now heads the main calls list.
        MainActivity main = openDrawerItem(R.id.nav_calls);
        RecyclerView list = main.findViewById(R.id.callsListRecyclerView);
        AppRun.waitFor("calls", () -> list.getChildCount() == 2);
        assertEquals("Bob's Movie Night", text(list.getChildAt(0), R.id.hangoutsItemName));
    }

    @Test
    public void facebookShareAsksForTheShareDialog() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        // A plain-text SEND intent routed to the share activity with the call link as content URL.
        // The activity at once starts the SDK's dialog activity, carrying the link in its method
        // arguments.
        Activity share = AppRun.launch(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .setClass(app, FacebookShareActivity.class)
                .putExtra(Intent.EXTRA_SUBJECT, "Join my VR Call - Bob's Movie Night")
                .putExtra(Intent.EXTRA_TEXT, "Join my VR Call")
                .putExtra(FacebookShareActivity.Companion.getEXTRA_CONTENT_URL(),
                        "http://account.holoroom.example/vrcalls/702"));
        Intent dialog = shadowOf(share).getNextStartedActivity();
        assertEquals("com.facebook.FacebookActivity", dialog.getComponent().getClassName());
        assertEquals("http://account.holoroom.example/vrcalls/702", dialog
                .getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS").getBundle("params").getString("link"));
        // A cancelled result from the dialog finishes the share activity.
        shadowOf(share).receiveResult(dialog, Activity.RESULT_CANCELED, null);
        assertTrue(share.isFinishing());
    }

    // Rules the calls screens rest on.

    @Test
    public void callNameFallsBackToTheTemplateName() throws Exception {
        AppRun.signIn("seed-key-alice");
        Activity makeACall = AppRun.launch(new Intent(app, MakeACallActivity.class));
        RecyclerView templates = makeACall.findViewById(R.id.hangoutTemplatesListRecyclerView);
        AppRun.waitFor("templates", () -> templates.getChildCount() == 3);
        // Row 1 is the second template. The made hangout's name is the owner's first name in the
        // possessive, then the template's name.
        assertEquals("Alice's Campfire", tapTemplate(makeACall, 1).get("name"));
    }

    @Test
    public void confirmDialogListsTheInvitees() throws Exception {
        // Launched with no hangout extra, since only the selection and the confirm text are
        // exercised.
        ContactsListActivity contacts = (ContactsListActivity) AppRun.launch(new Intent(app, ContactsListActivity.class));
        Contact ben = new Contact("Ben", "5550002", null);
        contacts.addContact(new Contact("Ann", "ann@example.com", null));
        contacts.addContact(ben);
        contacts.addContact(new Contact("Cy", "cy@example.com", null));
        // Three names join as "Ann, Ben and Cy"; removing the middle one leaves two joined by
        // "and" alone.
        assertEquals("Hit send to invite Ann, Ben and Cy to the activity.", confirmMessage(contacts));
        contacts.removeContact(ben);
        assertEquals("Hit send to invite Ann and Cy to the activity.", confirmMessage(contacts));
    }

    @Test
    public void inviteeNamesAndActiveCallsInTheDatabase() {
        DatabaseUtils db = new DatabaseUtils(app);
        // An unknown call id gives null rather than an empty list.
        assertNull(db.getInviteesForCallId("9"));
        db.addOrUpdateInvitees("9", new ArrayList<>(Arrays.asList("A", "B")));
        // A second add appends to the stored names rather than replacing them, giving A, B, C.
        db.addOrUpdateInvitees("9", new ArrayList<>(Arrays.asList("C")));
        assertEquals(Arrays.asList("A", "B", "C"), db.getInviteesForCallId("9"));
        // The join rule worked through: [A, B, C] becomes "A, B and C", with a comma between all
        // but the last pair.
        assertEquals("A, B and C", DatabaseUtils.getCommaSeparatedInviteesFromArrayList(db.getInviteesForCallId("9")));

        // Three calls end in 2999, in 2000 and at a time that is not a date; only the first counts
        // as active.
        db.storeOrUpdateReceivedCall(call("1", "2999-01-01T00:00:00.000+0000"));
        db.storeOrUpdateReceivedCall(call("2", "2000-01-01T00:00:00.000+0000"));
        db.storeOrUpdateReceivedCall(call("3", "soon"));
        CallVo renamed = call("1", "2999-01-01T00:00:00.000+0000");
        renamed.name = "renamed";
        // Storing id 1 again updates its row instead of adding one, so the single active call
        // bears the new name.
        db.storeOrUpdateReceivedCall(renamed);
        List<CallVo> active = db.getAllReceivedActiveCalls();
        assertEquals(1, active.size());
        assertEquals("renamed", active.get(0).name);
    }

    // Helpers.

    private static CallVo call(String id, String endTime) {
        // Only the id and end time are set, the two fields the database's active-call rule reads.
        CallVo call = new CallVo();
        call.hangout_id = id;
        call.end_time = endTime;
        return call;
    }

    /** Taps a template row and returns the hangout the stand-in made for the contacts screen. */
    private Map<String, Object> tapTemplate(Activity makeACall, int row) throws Exception {
        ((RecyclerView) makeACall.findViewById(R.id.hangoutTemplatesListRecyclerView)).getChildAt(row).performClick();
        // The contacts screen started by the tap carries the hangout the server made.
        Activity contacts = AppRun.next(makeACall);
        CallVo made = (CallVo) contacts.getIntent().getSerializableExtra(ContactsListActivity.Companion.getKEY_HANGOUT());
        // The extra's name must match the server's record, which shows the screen passed on the
        // hangout as created.
        assertEquals(made.name, server.hangouts().get(made.hangout_id).get("name"));
        return server.hangouts().get(made.hangout_id);
    }

    /**
     * Opens the confirm dialog and returns its message from the latest dialog shown.
     */
    private static String confirmMessage(Activity contacts) {
        ((Toolbar) contacts.findViewById(R.id.contact_toolbar)).getMenu()
                .performIdentifierAction(R.id.action_confirm_invites, 0);
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message);
    }

    private CallVo fetchCall(String id) throws Exception {
        // A one-element array lets the anonymous callback hand its result out; waitFor polls until
        // it is set.
        CallVo[] got = new CallVo[1];
        RetrofitAdapterUtil.getRestService(app).getHangoutDetails(id, TokenUtil.getRailsSessionToken(),
                new retrofit.Callback<CallVo>() {
                    public void success(CallVo call, Response response) {
                        got[0] = call;
                    }

                    public void failure(retrofit.RetrofitError error) {
                        throw error;
                    }
                });
        AppRun.waitFor("call " + id, () -> got[0] != null);
        return got[0];
    }

    private MainActivity openDrawerItem(int item) throws Exception {
        // Launches MainActivity, picks a drawer item, then turns the looper for 100 ms so the
        // chosen screen can start its requests.
        MainActivity main = (MainActivity) AppRun.launch(new Intent(app, MainActivity.class));
        ((NavigationView) main.findViewById(R.id.mainNavView)).getMenu().performIdentifierAction(item, 0);
        AppRun.settle(100);
        return main;
    }

    /**
     * Finds the row whose number field shows the given text (an email on email rows) and clicks
     * its contactRow view; it fails if no row matches.
     */
    private static void tapContact(RecyclerView list, String item) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), R.id.contactPhoneNumber).equals(item)) {
                list.getChildAt(i).findViewById(R.id.contactRow).performClick();
                return;
            }
        }
        throw new AssertionError("no contact " + item);
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /**
     * Reads the text of the TextView with this id under the given root.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The device's contacts: each person's phone numbers and email addresses as data rows. */
    public static class Contacts extends ContentProvider {
        /**
         * Every cursor that query returns, in order, so a test can check the screen closed each
         * one.
         */
        static final List<Cursor> read = new ArrayList<>();
        private SQLiteDatabase db;

        static void install() {
            // Registered under the contacts authority, so the app's ContactsContract queries reach
            // this provider; the rows below give one person both kinds.
            Contacts provider = Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
            provider.add(1, "Dana Diaz", "phones", "5550101");
            provider.add(1, "Dana Diaz", "emails", "dana@example.com");
            provider.add(2, "Evan Ellis", "emails", "evan@example.com");
            provider.add(3, "Fay Fox", "phones", "5550303");
        }

        @Override
        public boolean onCreate() {
            // A null path gives an in-memory database holding one table of contact id, name, kind
            // and value.
            db = SQLiteDatabase.create(null);
            db.execSQL("create table data (contact_id text, display_name text, kind text, data1 text)");
            return true;
        }

        void add(int id, String name, String kind, String item) {
            db.execSQL("insert into data values (?, ?, ?, ?)", new Object[]{id, name, kind, item});
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Only data paths are served; any other path gets null.
            if (!uri.getPathSegments().get(0).equals("data")) {
                return null;
            }
            // The caller's arguments come first and the URI's last segment, phones or emails, is
            // appended to bind the kind test. For example, a phones query with one argument binds
            // that argument and then "phones".
            List<String> all = new ArrayList<>(args == null ? List.of() : Arrays.asList(args));
            all.add(uri.getLastPathSegment());
            // The caller's selection is wrapped in parentheses, so any OR inside it cannot bypass
            // the kind test.
            Cursor cursor = db.query("data", projection, "(" + selection + ") and kind = ?",
                    all.toArray(new String[0]), null, null, order);
            read.add(cursor);
            return cursor;
        }

        /**
         * The provider only serves queries: getType and insert return null, delete and update
         * return 0.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
