/*
 * Tests photos, friends and the social tabs, and holds the static helpers that
 * OtherScreensJobsTest imports: signedIn, drawer, ticking and show. The MediaScanner shadow
 * replaces the platform scan, so a saved photo gets its file uri back at once and sharing can be
 * checked against the saved file. The UI tests sign in, open a screen through the drawer or a
 * fragment replace, wait with listed until a list holds the expected rows, and then act on it. The
 * last two tests call the sorting and grouping code directly, without any server traffic.
 */
package com.altalin.altspacevr;

import static com.altalin.altspacevr.adapter.UserListAdapter.TYPE_HEADER;
import static com.altalin.altspacevr.adapter.UserListAdapter.TYPE_USER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import com.altalin.altspacevr.activities.MainActivity;
import com.altalin.altspacevr.activities.PhotoDetailsActivity;
import com.altalin.altspacevr.activities.StartupActivity;
import com.altalin.altspacevr.adapter.FollowUserListAdapter;
import com.altalin.altspacevr.fragment.FollowersFragment;
import com.altalin.altspacevr.fragment.FollowingFragment;
import com.altalin.altspacevr.fragment.PhotosFragment;
import com.altalin.altspacevr.fragment.SocialTabsFragment;
import com.altalin.altspacevr.utils.TokenUtil;
import com.altalin.altspacevr.vo.FriendshipVo;
import com.altalin.altspacevr.vo.FriendshipsVo;
import com.altalin.altspacevr.vo.UserVo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import javax.imageio.ImageIO;

import stubserver.StubServer;

/** Photos, friends, social tabs; signed in as seeded alice (or dave, who has neither). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhotosSocialJobsTest.MediaScanner.class)
public class PhotosSocialJobsTest {

    private StubServer server;

    @Before
    public void startServer() {
        server = AppRun.server();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The device's media scanner: answers each scanned file with its uri, as the platform does. */
    @Implements(MediaScannerConnection.class)
    public static class MediaScanner {
        /**
         * Only the first path is reported, with a file uri built from it; a null callback is
         * ignored. This is why the shared uri below equals Uri.fromFile of the saved file.
         */
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] types,
                                       MediaScannerConnection.OnScanCompletedListener callback) {
            if (callback != null) {
                callback.onScanCompleted(paths[0], Uri.fromFile(new File(paths[0])));
            }
        }
    }

    /**
     * Signed in with a (seeded) sign-in key, starts the app from its launcher and returns the
     * MainActivity it opens.
     */
    static MainActivity signedIn(String signInKey) throws Exception {
        // AppRun.next returns the activity that StartupActivity starts; the cast fails if start-up
        // routes anywhere other than MainActivity.
        AppRun.signIn(signInKey);
        Context app = RuntimeEnvironment.getApplication();
        return (MainActivity) AppRun.next(AppRun.launch(new Intent(app, StartupActivity.class)));
    }

    /** Taps the drawer item once it is there. */
    static void drawer(MainActivity main, int item) {
        NavigationView nav = main.findViewById(R.id.mainNavView);
        // Menu items can appear only after data has loaded (the photos item is left out for a user
        // without photos), so the helper waits for the item before tapping it.
        AppRun.waitFor("drawer item", () -> nav.getMenu().findItem(item) != null);
        nav.getMenu().performIdentifierAction(item, 0);
        AppRun.settle(100);
    }

    /**
     * Waits letting the clock run: Picasso hands its decoded pictures over after a delay on its
     * own thread, which the paused looper's clock must pass.
     */
    static void ticking(String what, BooleanSupplier done) {
        AppRun.waitFor(what, () -> {
            // Each poll first moves the main looper's clock 50 ms forward, so delayed posts come
            // due while waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return done.getAsBoolean();
        });
    }

    /**
     * Replaces whatever fills the fragment container; the commit runs asynchronously, so the
     * settle lets the new fragment create its view.
     */
    static void show(MainActivity main, Fragment fragment) {
        main.getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment).commit();
        AppRun.settle(100);
    }

    /**
     * The count must equal the number of laid-out rows; a list with more rows than fit on screen
     * would never reach it, and waitFor would time out.
     */
    static List<String> listed(View root, int count) {
        RecyclerView list = root.findViewById(R.id.listRecyclerView);
        AppRun.waitFor(count + " rows", () -> list.getAdapter() != null && list.getChildCount() == count);
        return AppRun.texts(list);
    }

    @Test
    public void photosGridOpensPhotoWhichDownloadsAndShares() throws Exception {
        // Granting the storage permission up front lets Download save without asking for the
        // permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = signedIn("seed-key-alice");
        drawer(main, R.id.nav_photos);
        RecyclerView grid = main.findViewById(R.id.spacesListRecyclerView);
        AppRun.waitFor("two photos", () -> grid.getAdapter() != null && grid.getChildCount() == 2);
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());

        // A refresh without the server shows No network and Retry; one that loads takes them away.
        View swipe = main.findViewById(R.id.spacesSwipeRefreshLayout);
        View decor = main.getWindow().getDecorView();
        // With the server stopped, the refresh fails and the snackbar offers Retry; after a
        // restart, a second refresh must load and dismiss it. ticking lets the dismiss run on the
        // looper clock.
        server.stop();
        SpacesEventsJobsTest.refresh(swipe);
        AppRun.waitFor("no network", () -> AppRun.texts(decor).contains("Retry"));
        server.start();
        SpacesEventsJobsTest.refresh(swipe);
        ticking("the snackbar gone", () -> !AppRun.texts(decor).contains("Retry"));

        // Newest first: photo 902. Download saves it into the album and hides Download.
        grid.getChildAt(0).performClick();
        PhotoDetailsActivity details = (PhotoDetailsActivity) AppRun.next(main);
        assertTrue(details.getMPhoto().primary_image_url.endsWith("/images/photo-902.png"));
        ImageView image = details.findViewById(R.id.photoImage);
        ticking("the photo", () -> image.getDrawable() != null);
        Toolbar toolbar = details.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.action_download).isVisible());
        // Download is run as a menu action. Once it finishes, the item is hidden and the file sits
        // in the public pictures directory; a width of 640 shows a real decoded image was written
        // there.
        toolbar.getMenu().performIdentifierAction(R.id.action_download, 0);
        AppRun.waitFor("Download hidden", () -> !toolbar.getMenu().findItem(R.id.action_download).isVisible());
        File saved = new File(new File(android.os.Environment.getExternalStoragePublicDirectory(
                android.os.Environment.DIRECTORY_PICTURES), "HoloRoom"), "AltspaceVR_photo-902.png");
        assertEquals(640, ImageIO.read(saved).getWidth());
        assertEquals("Photo saved", ShadowToast.getTextOfLatestToast());

        // Share of the saved photo sends its uri to a chooser.
        toolbar.getMenu().performIdentifierAction(R.id.action_share, 0);
        assertEquals(Uri.fromFile(saved), sharedUri(details));

        // Share of the unsaved photo 901 saves it first.
        grid.getChildAt(1).performClick();
        PhotoDetailsActivity other = (PhotoDetailsActivity) AppRun.next(main);
        Toolbar otherBar = other.findViewById(R.id.toolbar);
        otherBar.getMenu().performIdentifierAction(R.id.action_share, 0);
        Uri uri = sharedUri(other);
        assertTrue(uri.getPath(), uri.getPath().endsWith("/HoloRoom/AltspaceVR_photo-901.png"));
        assertEquals(480, ImageIO.read(new File(uri.getPath())).getHeight());

        // Leaving Photos while No network shows takes the snackbar away with it.
        server.stop();
        SpacesEventsJobsTest.refresh(swipe);
        AppRun.waitFor("no network", () -> AppRun.texts(decor).contains("Retry"));
        server.start();
        drawer(main, R.id.nav_spaces);
        ticking("the snackbar gone", () -> !AppRun.texts(decor).contains("Retry"));
    }

    private static Uri sharedUri(Activity from) {
        // getNextStartedActivity consumes the intent, so each share is read exactly once. The
        // chooser wraps a SEND intent whose stream extra is returned.
        AppRun.waitFor("a chooser", () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(from).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    @Test
    public void friendsListOnlineFirst() throws Exception {
        MainActivity main = signedIn("seed-key-alice");
        drawer(main, R.id.nav_social);
        // The list holds the signed-in user's two friends.
        assertEquals(Arrays.asList("BobB", "CarolC"), listed(main.findViewById(R.id.fragmentContainer), 2));
        RecyclerView list = main.findViewById(R.id.listRecyclerView);
        List<Integer> status = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            // The status icon is compared by the drawable resource it was created from: the first
            // row online, the second offline.
            ImageView icon = list.getChildAt(i).findViewById(R.id.userStatus);
            status.add(shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        assertEquals(Arrays.asList(R.drawable.ic_social_online, R.drawable.ic_social_offline), status);
    }

    @Test
    public void userWithoutPhotosOrFriendsSeesTheirEmptyTexts() throws Exception {
        MainActivity main = signedIn("seed-key-dave");
        // Waiting for the photos request and then settling lets the drawer finish deciding whether
        // to show the Photos item.
        AppRun.waitFor("photos asked", () -> server.requests().contains("GET /api/photos/my.json"));
        AppRun.settle(300);
        NavigationView nav = main.findViewById(R.id.mainNavView);
        assertNull(nav.getMenu().findItem(R.id.nav_photos));

        // The Photos screen is opened directly, since the drawer offers no item for it.
        show(main, PhotosFragment.Companion.newInstance());
        View noPhotos = main.findViewById(R.id.NoPhotosText);
        AppRun.waitFor("no-photos text", noPhotos::isShown);

        drawer(main, R.id.nav_social);
        View noFriends = main.findViewById(R.id.listNoData);
        AppRun.waitFor("no-friends text", () -> noFriends != null && noFriends.isShown());
        assertTrue(AppRun.texts(main.findViewById(R.id.fragmentContainer)).contains("You have no friends yet."));
    }

    @Test
    public void socialTabsShowEveryoneFollowingAndFollowersWithHeaders() throws Exception {
        MainActivity main = signedIn("seed-key-alice");
        show(main, SocialTabsFragment.Companion.newInstance());
        TabLayout tabs = main.findViewById(R.id.tabs);
        ViewPager pager = main.findViewById(R.id.viewpager);
        assertEquals(3, tabs.getTabCount());
        List<List<String>> pages = new ArrayList<>();
        // Rows include headers: Everyone has 2 plain rows, Following a header and 2 users,
        // Followers two headers and one user each.
        int[] rows = {2, 3, 4};
        for (int i = 0; i < 3; i++) {
            tabs.getTabAt(i).select();
            AppRun.settle(100);
            // getItem returns the pager's fragment for the tab, and its view is searched for the
            // list.
            Fragment page = ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(i);
            List<String> shown = new ArrayList<>();
            // The tab title is put in front of the rows, so each inner list in the expected value
            // starts with it.
            shown.add(tabs.getTabAt(i).getText().toString());
            shown.addAll(listed(page.getView(), rows[i]));
            pages.add(shown);
        }
        assertEquals(Arrays.asList(
                Arrays.asList("Everyone", "BobB", "CarolC"),
                Arrays.asList("Following", "Online (2/2)", "BobB", "DaveD"),
                Arrays.asList("Followers", "Online (1/2)", "BobB", "Offline (1/2)", "CarolC")), pages);

        // Back on Following, a refresh that finds nobody followed (dave's list) shows the no-following text.
        TokenUtil.storeUserId("1004");
        Fragment following = ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(1);
        tabs.getTabAt(1).select();
        // The pause and resume pair makes the fragment load its list again, now for the user id
        // stored above.
        following.onPause();
        following.onResume();
        AppRun.waitFor("no-following text", () -> AppRun.texts(following.getView()).contains("You're not following anyone"));
        AppRun.settle(100);
        // An empty following list shows its text and leaves the list with no rows.
        assertEquals(0, ((RecyclerView) following.getView().findViewById(R.id.listRecyclerView)).getChildCount());
    }

    /**
     * Both the display name and the username are set to the same value; null is allowed.
     */
    private static UserVo user(String name, boolean online) {
        UserVo u = new UserVo();
        u.display_name = name;
        u.username = name;
        u.online = online;
        return u;
    }

    /**
     * Worked order: the online users Bea, cy and the unnamed one come first, then the offline Al
     * and zed. Within each group names compare ignoring case, and the null name sorts after the
     * named online ones.
     */
    @Test
    public void friendsSortOnlineFirstThenByDisplayNameIgnoringCase() {
        FriendshipsVo vo = new FriendshipsVo();
        vo.friendships = new ArrayList<>();
        for (UserVo u : Arrays.asList(user("zed", false), user("cy", true), user(null, true),
                user("Al", false), user("Bea", true))) {
            FriendshipVo f = new FriendshipVo();
            f.friend = u;
            vo.friendships.add(f);
        }
        // As UsersFragment sorts them.
        vo.sortFriendsByOnlineStatus();
        vo.sortMembersByDisplayName();
        List<String> names = new ArrayList<>();
        for (FriendshipVo f : vo.friendships) {
            names.add(f.friend.display_name);
        }
        assertEquals(Arrays.asList("Bea", "cy", null, "Al", "zed"), names);
    }

    /**
     * getItemList builds rows where a header reads "Online (n/total)" or "Offline (n/total)" and
     * every other row is the user's index in the given list. For [on, on, off] that gives Online
     * (2/3), 0, 1, Offline (1/3), 2. The adapter turns header strings into TYPE_HEADER and index
     * strings into TYPE_USER.
     */
    @Test
    public void followListsPutCountedHeadersBeforeOnlineAndOfflineGroups() {
        UserVo on = user("on", true);
        UserVo off = user("off", false);
        List<Function<List<UserVo>, ArrayList<String>>> lists =
                Arrays.asList(new FollowersFragment()::getItemList, new FollowingFragment()::getItemList);
        for (Function<List<UserVo>, ArrayList<String>> items : lists) {
            List<UserVo> mixed = Arrays.asList(on, on, off);
            ArrayList<String> rows = items.apply(mixed);
            assertEquals(Arrays.asList("Online (2/3)", "0", "1", "Offline (1/3)", "2"), rows);
            FollowUserListAdapter adapter = new FollowUserListAdapter(mixed, rows);
            List<Integer> types = new ArrayList<>();
            for (int i = 0; i < adapter.getItemCount(); i++) {
                types.add(adapter.getItemViewType(i));
            }
            assertEquals(Arrays.asList(TYPE_HEADER, TYPE_USER, TYPE_USER, TYPE_HEADER, TYPE_USER), types);
            // A group with no users gets no header, and an empty list gives no rows at all; both
            // fragments keep the same rule.
            assertEquals(Arrays.asList("Offline (2/2)", "0", "1"), items.apply(Arrays.asList(off, off)));
            assertEquals(Arrays.asList("Online (1/1)", "0"), items.apply(Collections.singletonList(on)));
            assertTrue(items.apply(Collections.emptyList()).isEmpty());
        }
    }
}
