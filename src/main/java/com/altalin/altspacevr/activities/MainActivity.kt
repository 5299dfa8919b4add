/*
 * Hosts the app's main screen: a navigation drawer whose entries swap fragments into one
 * container, with each entry gated behind a login check. onCreate picks a start path from the
 * launching intent: logout, the events list, a link carrying an event id, a return from account
 * setup with that id, or the spaces page. Requests go out through ApiService and LoginService, and
 * results come back through the EventBus onEvent methods. Those methods reconcile stored event
 * alarms, open a linked event, show or hide the photos entry, finish a logout or report a network
 * error. State is shared through the companion's alarm lists, loaded from SharedPreferences, and
 * through loginRunnable, which holds an action until the login screen returns.
 */
package com.altalin.altspacevr.activities

import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Color
import android.os.AsyncTask
import android.os.Bundle
import android.support.design.widget.NavigationView
import android.support.design.widget.Snackbar
import android.support.v4.app.Fragment
import android.support.v4.view.GravityCompat
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import com.apache.pig.impl.util.ObjectSerializer
import com.facebook.appevents.AppEventsLogger
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker
import com.altalin.altspacevr.AltspaceVrApplication
import com.altalin.altspacevr.R
import com.altalin.altspacevr.event.ApiErrorEvent
import com.altalin.altspacevr.event.EventsEvent
import com.altalin.altspacevr.event.GetSessionEvent
import com.altalin.altspacevr.event.PhotosEvent
import com.altalin.altspacevr.fragment.CallsFragment
import com.altalin.altspacevr.fragment.EventsFragment
import com.altalin.altspacevr.fragment.HelpFragment
import com.altalin.altspacevr.fragment.HomeFragment
import com.altalin.altspacevr.fragment.PhotosFragment
import com.altalin.altspacevr.fragment.UsersFragment
import com.altalin.altspacevr.manager.AuthManager
import com.altalin.altspacevr.manager.REQUEST_CODE_LOGIN
import com.altalin.altspacevr.manager.REQUEST_CODE_SIGNUP
import com.altalin.altspacevr.service.ApiService
import com.altalin.altspacevr.service.LoginService
import com.altalin.altspacevr.types.EventsType
import com.altalin.altspacevr.utils.AlarmUtils
import com.altalin.altspacevr.utils.SELogUtil
import com.altalin.altspacevr.utils.TauUpgradeHack
import com.altalin.altspacevr.utils.TokenUtil
import com.altalin.altspacevr.utils.VrAppUtils
import com.altalin.altspacevr.vo.EventVo
import com.altalin.altspacevr.vo.EventsVo
import com.altalin.altspacevr.vo.UsersVo

import de.greenrobot.event.EventBus

import kotlinx.android.synthetic.main.activity_main.*

import org.jetbrains.anko.toast

import retrofit.Callback
import retrofit.RetrofitError
import retrofit.client.Response

class MainActivity : AppCompatActivity() {
    /**
     * Name of the SharedPreferences file that loadAlarms reads the alarm counter, ids and events
     * from.
     */
    val KEY_ALARMS:String = "AltSpaceVR.alarms"
    private val log = SELogUtil(MainActivity::class.java.simpleName)
    private var mApiService: ApiService? = null
    private var mLoginService: LoginService? = null
    /**
     * Kept so onDestroy can cancel the upgrade check if it is still running.
     */
    private var mNagTask: AsyncTask<String, Void, TauUpgradeHack.NagInfo>? = null
    /**
     * Drawer entry currently shown; the drawer listener ignores taps on it, and each display
     * function updates it only after authUser lets the action run.
     */
    private var mSelectedDrawerItem = R.id.nav_spaces
    /**
     * Set only by logOut, so the next GetSessionEvent is treated as the second step of a logout
     * rather than an ordinary session reply; that handler clears it.
     */
    private var mSessionCheckForBindingsDelete: Boolean = false
    var mProgressDialog: ProgressDialog? = null
    var mSnackBar: Snackbar? = null
    private var mEvents: EventsVo? = null
    private var mTracker: Tracker? = null
    /**
     * Action deferred by authUser while no user is logged in; onActivityResult runs it when the
     * login screen returns RESULT_OK.
     */
    var loginRunnable: Runnable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        mTracker = (getApplication() as AltspaceVrApplication).getDefaultTracker()

        mTracker?.setScreenName("Activity~MainActivity");
        mTracker?.send(HitBuilders.ScreenViewBuilder().build());

        setSupportActionBar(mainToolbar)
        // Sets the shared companion flag for other code to read; nothing in this class resets it.
        initialized = true
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_menu)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        mApiService = ApiService(this)
        mLoginService = LoginService(this)
        VrAppUtils.init()

        // Subscribes this activity's onEvent methods before setupDrawerContent and the launch
        // branches below start their requests.
        EventBus.getDefault().register(this)
        setupDrawerContent(mainNavView)

        //check for newer version and alert
        mNagTask = TauUpgradeHack.ShowNagIfAvailable(this)

        // Fills the companion alarm lists before any path can reach onEvent(EventsEvent), which
        // indexes into them.
        loadAlarms()

        // A true "logOut" extra takes priority over every other launch path.
        if (intent.getBooleanExtra("logOut", false)) {
            log.d("logging out")
            logOut()
        } else {
            loadingEventTextView.text = "Loading event..."
            // A "launch" extra equal to "events" opens the events list directly and hides the
            // loading overlay that the link paths keep visible.
            if (intent.getStringExtra("launch") != null && intent.getStringExtra("launch").equals("events")) {
                loadingEventView.visibility = View.GONE
                log.d("launch events")
                displayEvents()
            } else if (intent.data != null) {
                log.d("launched from link!")
                log.d("event url: " + intent.data)

                // The id is the digits of the link's last path segment: "/events/42?ref=7" yields
                // "42", and a link with no digits there yields "".
                val eventId = (intent.data.lastPathSegment ?: "").replace("[^0-9]".toRegex(), "")
                if (eventId.length != 0) {
                    intent.putExtra("eventId", eventId)
                    //Not Authenticated
                    if (TokenUtil.getRailsSessionToken() == null) {
                        val intent = Intent(this, StartupActivity::class.java)
                        intent.putExtra("initialize_account_for_external_start", javaClass.canonicalName)
                        intent.putExtra("data", eventId)
                        startActivity(intent)
                    } else {
                        mApiService!!.getEventDetails(TokenUtil.getRailsSessionToken(), eventId)
                    }
                } else {
                    log.d("No event id, loading events normally")
                    loadingEventView.visibility = View.GONE
                    displayEvents()
                }
            } else if (intent.hasExtra("account_initialized")) {
                // Reads the event id from "data", the extra the unauthenticated branch above hands
                // on, and keeps it as "eventId" for the EventsEvent handler.
                intent.putExtra("eventId", intent.getStringExtra("data"))
                mApiService!!.getEventDetails(TokenUtil.getRailsSessionToken(), intent.getStringExtra("data"))
            } else {
                loadingEventView.visibility = View.GONE
                log.d("launched normally!")
                displaySpaces()
            }
        }

        // Created on every onCreate path because onPause dereferences both mSnackBar and
        // mProgressDialog with !!; onEvent(ApiErrorEvent) later replaces this snackbar.
        mSnackBar = Snackbar.make(loadingEventTextView,"",Snackbar.LENGTH_INDEFINITE)

        mProgressDialog = ProgressDialog(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // cancel(true) may interrupt the running check, and unregistering stops EventBus from
        // delivering results to a destroyed activity.
        if (mNagTask != null) {
            mNagTask!!.cancel(true)
        }
        EventBus.getDefault().unregister(this)

    }

    /**
     * The defaults are -1 and empty serialized lists, so a fresh install has no alarms and the
     * downTo loop in onEvent(EventsEvent) runs zero times. A counter of 2 means three stored
     * alarms at indexes 0 to 2 in both lists.
     */
    fun loadAlarms() {
        val sp = getSharedPreferences(KEY_ALARMS, MODE_PRIVATE)
        alarmCounter = sp.getInt("ALARMCOUNTER", -1)
        // The casts are unchecked; the stored strings must deserialize to lists of the matching
        // element type.
        alarmIds = ObjectSerializer.deserialize(sp.getString("ALARMIDS", ObjectSerializer.serialize(ArrayList<String>()))) as ArrayList<String>
        alarmEvents = ObjectSerializer.deserialize(sp.getString("ALARMEVENTS", ObjectSerializer.serialize(ArrayList<EventVo>()))) as ArrayList<EventVo>
        for (item in alarmEvents) {
            log.d("-------------------------")
            log.d("alarm name: " + item.name)
            log.d("alarm id: " + item.event_id)
        }
    }

    /**
     * Only the toolbar home button is handled, by opening the drawer from the start edge;
     * returning true marks it consumed.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle drawer opener
        when (item.itemId) {
            android.R.id.home -> mainDrawerLayout.openDrawer(GravityCompat.START)
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    private fun setupDrawerContent(navigationView: NavigationView) {
        // Returning false means NavigationView does not check the tapped item itself; the display
        // functions call setCheckedItem only after authUser allows them, so a refused entry never
        // appears selected.
        navigationView.setNavigationItemSelectedListener { menuItem ->
            log.d("setupDrawerContent", "onNavigationItemSelected")
            mainDrawerLayout.closeDrawers()
            val menuItemId = menuItem.itemId

            if (menuItemId != mSelectedDrawerItem) {
                onNavigationItemSelected(menuItemId)
            }
            false
        }

        // Set up header anyway
        val headerView = mainNavView.inflateHeaderView(R.layout.nav_header)
        // Login and signup buttons show for a guest and the logout button for a signed-in user;
        // onActivityResult and onEvent(GetSessionEvent) flip the same three views later.
        if (AuthManager().isUserLoggedIn()) {
            log.d("setupDrawerContent", "user is logged in")

            headerView.findViewById<View>(R.id.drawerBtnLogIn)?.visibility = View.GONE
            headerView.findViewById<View>(R.id.drawerBtnSignUp)?.visibility = View.GONE
            headerView.findViewById<View>(R.id.drawerBtnLogOut)?.visibility = View.VISIBLE
        } else {
            log.d("setupDrawerContent", "user is not logged in")

            headerView.findViewById<View>(R.id.drawerBtnLogIn)?.visibility = View.VISIBLE
            headerView.findViewById<View>(R.id.drawerBtnSignUp)?.visibility = View.VISIBLE
            headerView.findViewById<View>(R.id.drawerBtnLogOut)?.visibility = View.GONE
        }

        // Initiate proper onclick listeners with header
        headerView.findViewById<View>(R.id.drawerBtnLogOut).setOnClickListener {
            mTracker?.send(HitBuilders.EventBuilder()
                    .setCategory(getString(R.string.category_account))
                    .setAction(getString(R.string.action_account_logout))
                    .setLabel(getString(R.string.label_account_drawer_logout))
                    .build());

            logOut()
        }

        headerView.findViewById<View>(R.id.drawerBtnLogIn).setOnClickListener {
            mTracker?.send(HitBuilders.EventBuilder()
                    .setCategory(getString(R.string.category_account))
                    .setAction(getString(R.string.action_account_login))
                    .setLabel(getString(R.string.label_account_drawer_login))
                    .build());

            logIn()
        }

        headerView.findViewById<View>(R.id.drawerBtnSignUp).setOnClickListener {
            mTracker?.send(HitBuilders.EventBuilder()
                    .setCategory(getString(R.string.category_account))
                    .setAction(getString(R.string.action_account_signup))
                    .build());

            signup()
        }

        // Photos are requested only with a session token; the reply in onEvent(PhotosEvent) adds
        // or removes the photos drawer entry.
        if (TokenUtil.getRailsSessionToken() != null) {
            mApiService!!.getPhotos(TokenUtil.getRailsSessionToken())
        }
    }

    /**
     * Ids not listed here are ignored. nav_hangouts records an analytics event and then opens a
     * separate activity instead of a fragment.
     */
    private fun onNavigationItemSelected(itemId: Int) {
        if (itemId == R.id.nav_spaces) {
            displaySpaces()
        } else if (itemId == R.id.nav_events) {
            displayEvents()
        } else if (itemId == R.id.nav_photos) {
            displayPhotos()
        } else if (itemId == R.id.nav_social) {
            displaySocial()
        } else if (itemId == R.id.nav_calls) {
            displayCalls()
        } else if (itemId == R.id.nav_hangouts) {

            mTracker?.send(HitBuilders.EventBuilder()
                    .setCategory(getString(R.string.category_vrcalls))
                    .setAction(getString(R.string.action_vrcall_make_a_call))
                    .setLabel(getString(R.string.label_vrcall_create_drawer_item))
                    .build());

            displayMakeACall()
        } else if (itemId == R.id.nav_help) {
            displayHelp()
        }
    }

    /**
     * updateAlarms runs first, so the events list also triggers the one-time alarm reconciliation
     * in onEvent(EventsEvent).
     */
    private fun displayEvents() {
        authUser { 
            log.d("displayEvents")
            updateAlarms()
            displayFragment(EventsFragment.newInstance(), R.string.toolbar_events_title)
            mSelectedDrawerItem = R.id.nav_events
            mainNavView.setCheckedItem(mSelectedDrawerItem)
        }
    }

    private fun displaySpaces() {
        authUser { 
            displayFragment(HomeFragment.getInstance(), R.string.toolbar_spaces_title)
            mSelectedDrawerItem = R.id.nav_spaces
            mainNavView.setCheckedItem(mSelectedDrawerItem)
        }
    }

    fun displayMakeACall() {
        // Opens a separate activity, so mSelectedDrawerItem and the checked drawer item stay
        // unchanged.
        authUser { startActivity(Intent(this, MakeACallActivity::class.java)) }
    }

    private fun displayHelp() {
        authUser { 
            displayFragment(HelpFragment.newInstance(), R.string.nav_help)
            mSelectedDrawerItem = R.id.nav_help
            mainNavView.setCheckedItem(mSelectedDrawerItem)
        }
    }

    private fun displayPhotos() {
        authUser { 
            displayFragment(PhotosFragment.newInstance(), R.string.nav_photos)
            mSelectedDrawerItem = R.id.nav_photos
            mainNavView.setCheckedItem(mSelectedDrawerItem)
        }
    }

    private fun displaySocial() {
        authUser { 
            log.d("displaySocial")
            displayFragment(UsersFragment.newInstance(), R.string.toolbar_friends_title)
            mSelectedDrawerItem = R.id.nav_social
            mainNavView.setCheckedItem(mSelectedDrawerItem)
        }
    }

    private fun displayCalls() {
        authUser { 
            displayFragment(CallsFragment.newInstance(), R.string.toolbar_calls)
            mSelectedDrawerItem = R.id.nav_calls
            mainNavView.setCheckedItem(mSelectedDrawerItem)
        }
    }

    /**
     * A logged-in user gets the action at once plus a name refresh. Otherwise the action is parked
     * in loginRunnable and LoginActivity is started. Only one parked action is kept, so a second
     * refused call replaces the first.
     */
    private fun authUser(function: () -> Unit) {

        if (AuthManager().isUserLoggedIn()) {
            log.d("authUser", "User authenticated")
            displayUserName()
            function()
        } else {
            log.d("authUser", "Login required")
            loginRunnable = Runnable {
                log.d("authUser", "loginRunnable")
                function()
            }
            logIn()
        }
    }

    /**
     * replace() drops whatever fragment was in the container, and the transaction is not added to
     * the back stack.
     */
    private fun displayFragment(fragment: Fragment, title: Int) {
        setTitle(title)
        supportFragmentManager
                .beginTransaction()
                .replace(R.id.fragmentContainer, fragment)
                .commit()
    }

    /**
     * The reply is read from users[0]; its names and creation time are stored through TokenUtil,
     * and the header shows them as "First Last" when the view exists.
     */
    fun displayUserName() {
        mApiService!!.getMe(TokenUtil.getRailsSessionToken(), object : Callback<UsersVo> {
            override fun success(usersVo: UsersVo, response: Response) {
                log.d("displayUserName", "success")
                TokenUtil.storeFirstName(usersVo.users[0].first_name)
                TokenUtil.storeLastName(usersVo.users[0].last_name)
                TokenUtil.storeAccountCreatedAt(usersVo.users[0].created_at)
                if (mainNavView.getHeaderView(0).findViewById<View>(R.id.drawerUserName) != null) {
                    mainNavView.getHeaderView(0).findViewById<TextView>(R.id.drawerUserName).text = usersVo.users[0].first_name + " " + usersVo.users[0].last_name
                }
            }

            override fun failure(error: RetrofitError) {
                log.d("displayUserName", "failure: " + error.message)
                // A failure whose message equals the network_error string keeps the shown name;
                // any other failure blanks it. This lookup goes through the activity's views, not
                // the header view.
                if (!error.message.equals(getString(R.string.network_error)) && findViewById<View>(R.id.drawerUserName) != null) {
                    findViewById<TextView>(R.id.drawerUserName).text = ""
                }
            }
        })
    }

    /**
     * The "signIn" extra and REQUEST_CODE_LOGIN pair this launch with the first branch of
     * onActivityResult.
     */
    fun logIn() {
        log.d("logIn")
        val intent = Intent(this, LoginActivity::class.java)
        intent.putExtra("signIn", true)
        startActivityForResult(intent, REQUEST_CODE_LOGIN)
        overridePendingTransition(R.anim.slide_in_bottom, android.R.anim.fade_out)
    }

    /**
     * This only starts a logout. The session request's reply reaches onEvent(GetSessionEvent),
     * which sees mSessionCheckForBindingsDelete and finishes the job.
     */
    fun logOut() {

        log.d("logOut")
        mProgressDialog?.setMessage(getString(R.string.wait))
        mProgressDialog?.isIndeterminate = true
        mProgressDialog?.show()
        mSessionCheckForBindingsDelete = true
        mLoginService!!.getSession(TokenUtil.getRailsSessionToken())
    }

    /**
     * Starts LoginActivity in signup mode and then closes this activity straight away.
     */
    fun signup() {
        log.d("signup")
        val intent = Intent(this, LoginActivity::class.java)
        intent.putExtra("signup", true)
        startActivityForResult(intent, REQUEST_CODE_SIGNUP)
        overridePendingTransition(R.anim.slide_in_bottom, android.R.anim.fade_out)
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        log.d("request code: " + requestCode)
        // On RESULT_OK the parked action runs before the header switches to signed-in buttons. A
        // cancelled login toasts and closes the activity, because authUser only asked for login
        // when the user had to be signed in.
        if (requestCode == REQUEST_CODE_LOGIN) {
            if (resultCode == RESULT_OK) {
                loginRunnable?.run()

                displayUserName()
                val headerView = mainNavView.getHeaderView(0)
                headerView.findViewById<View>(R.id.drawerBtnLogIn)?.visibility = View.GONE
                headerView.findViewById<View>(R.id.drawerBtnSignUp)?.visibility = View.GONE
                headerView.findViewById<View>(R.id.drawerBtnLogOut)?.visibility = View.VISIBLE
            } else if (resultCode == RESULT_CANCELED) {
                toast(R.string.user_not_authenticated)
                finish()
            } else if (resultCode == REQUEST_CODE_SIGNUP) {
                log.d("resultcode signup")
            }
        }
    }

    /**
     * Set in onEvent(EventsEvent) once a full (ALL) list arrives; until then every displayEvents
     * call requests the list again.
     */
    private var alarmsUpdated = false

    fun updateAlarms() {
        if (!alarmsUpdated) {
            mApiService!!.getEvents(TokenUtil.getRailsSessionToken(), EventsType.ALL)
        }
    }

    fun onEvent(event: EventsEvent) {
        log.d("eventsEvent")
        // The upkeep runs at most once per activity instance, on the full list (ALL) only; a
        // DETAILS response from a link launch only opens the linked event.
        if ((event.type == EventsType.ALL || event.type == EventsType.DETAILS) && !alarmsUpdated) {
            alarmsUpdated = event.type == EventsType.ALL
            mEvents = event.data
            // Ids become strings to match alarmIds, and each keeps the index of its event: if
            // events hold ids 7 and 42, eventIds is ["7", "42"], so indexOf("42") = 1 picks
            // mEvents.events[1].
            val eventIds = ArrayList<String>()

            for (item in mEvents!!.events) {
                eventIds.add("" + item.event_id)
            }

            // alarmIds and alarmEvents are parallel lists and alarmCounter is their last index.
            // Walked from the end, as removing or rescheduling an alarm moves it out of place.
            if (event.type == EventsType.ALL) for (i in alarmCounter downTo 0) {
                if (eventIds.contains(alarmIds.get(i))) {
                    val currentEvent = mEvents!!.events[eventIds.indexOf(alarmIds.get(i))]
                    val alarmEvent = alarmEvents.get(i)

                    compareEvents(alarmEvent, currentEvent) //if EventId has been found, then compare stored event with the current one
                } else { //if event has ended, then remove stored alarm
                    AlarmUtils.removeAlarm(alarmEvents.get(i).event_id, this)
                }
            }

            // The id came from the link's digits or from "data", so toLong() parses it; the match
            // is made against event_id as a Long.
            if (intent.getStringExtra("eventId") != null && event.type == EventsType.DETAILS) {
                val eventId = intent.getStringExtra("eventId").toLong()
                log.d("load event " + eventId)
                var event: EventVo? = null
                var found = false

                for (item in mEvents!!.events) {
                    if (item.event_id == eventId) {
                        event = item
                        found = true
                        break
                    }
                }

                // When the event is found, its details screen opens and this activity closes.
                // Otherwise a long snackbar in the accent colour says it has ended, and the spaces
                // page replaces the loading overlay.
                if (found) {
                    val detailsIntent = EventDetailsActivity.getIntent(this, event!!)
                    detailsIntent.putExtra("launchFromLink", true)
                    startActivity(detailsIntent)
                    finish()
                } else {
                    val snackbar = Snackbar.make(mainDrawerLayout, "Event has ended.", Snackbar.LENGTH_LONG)
                    val snackView = snackbar.view
                    val snackText = snackView.findViewById<TextView>(R.id.snackbar_text)
                    snackText.setTextColor(resources.getColor(R.color.accent))
                    snackbar.show()
                    displaySpaces()
                    loadingEventView.visibility = View.GONE
                }
            }
        }
    }

    /**
     * An alarm is rescheduled only when the stored name or start time differs from the server
     * copy. If start_time moved from "18:00" to "19:00", the old alarm is removed and a new one is
     * set from the current event; other field changes are ignored.
     */
    fun compareEvents(alarmEvent: EventVo, event: EventVo) {
        var changed = false
        if (!alarmEvent.name.equals(event.name)) {
            changed = true
        }
        if (!alarmEvent.start_time.equals(event.start_time)) {
            changed = true
        }

        if (changed) {
            AlarmUtils.removeAlarm(alarmEvent.event_id, this)
            AlarmUtils.setAlarm(event, this)
        }
    }

    /**
     * The photos entry exists only while the server reports at least one photo; findItem guards
     * against adding or removing it twice.
     */
    fun onEvent(event: PhotosEvent) {
        if (event.data.photos.size == 0 && mainNavView.menu.findItem(R.id.nav_photos) != null) {
            mainNavView.menu.removeItem(R.id.nav_photos)
        } else if (event.data.photos.size > 0 && mainNavView.menu.findItem(R.id.nav_photos) == null) {
            mainNavView.menu.add(Menu.NONE, R.id.nav_photos, Menu.NONE, R.string.nav_photos)
        }
        mainDrawerLayout.closeDrawers()
    }

    /**
     * Session replies that do not come from logOut are ignored. For a logout, the reply's
     * authenticity token and the session token delete the device's push bindings, the header
     * returns to guest buttons, the flag clears and StartupActivity is opened.
     */
    fun onEvent(event: GetSessionEvent) {
        if (mSessionCheckForBindingsDelete) {
            //Delete push bindings
            mLoginService!!.deleteDeviceBindings(event.data.authenticity_token, TokenUtil.getRailsSessionToken())

            val headerView = mainNavView.getHeaderView(0)
            headerView.findViewById<TextView>(R.id.drawerUserName).text = ""
            headerView.findViewById<View>(R.id.drawerBtnLogIn)?.visibility = View.VISIBLE
            headerView.findViewById<View>(R.id.drawerBtnSignUp)?.visibility = View.VISIBLE
            headerView.findViewById<View>(R.id.drawerBtnLogOut)?.visibility = View.GONE
            mSessionCheckForBindingsDelete = false

            val intent = Intent(this, StartupActivity::class.java)
            startActivity(intent)
        }
    }

    /**
     * Only errors whose description equals the network_error string are shown. Each one builds a
     * new indefinite snackbar, marks the loading text "No network" and dismisses the progress
     * dialog if it is showing.
     */
    fun onEvent(event: ApiErrorEvent) {
        if (event.errorDescription.equals(getString(R.string.network_error))) {
            mSnackBar = Snackbar.make(loadingEventTextView,getString(R.string.network_error),Snackbar.LENGTH_INDEFINITE)
            mSnackBar!!.setText(getString(R.string.network_error)).show()
            loadingEventTextView.setText("No network")

            if (mProgressDialog!!.isShowing) {
                mProgressDialog!!.dismiss()
            }
        }
    }


    /**
     * The snackbar and dialog are dismissed so neither outlives the visible activity, and Facebook
     * app-event logging is paired with activateApp in onResume.
     */
    override fun onPause() {
        super.onPause()

        if (mSnackBar!!.isShown) {
            mSnackBar!!.dismiss()
        }

        if (mProgressDialog!!.isShowing) {
            mProgressDialog!!.dismiss()
        }

        AppEventsLogger.deactivateApp(this)

    }

    override fun onResume() {
        super.onResume()
        AppEventsLogger.activateApp(this)
    }

    companion object {

        @JvmField
        var initialized = false
        @JvmField
        var alarmIds = ArrayList<String>()
        @JvmField
        var alarmEvents = ArrayList<EventVo>()
        @JvmField
        var alarmCounter = -1
        @JvmField
        val COLOR_ALARM_ON = Color.argb(255, 55, 240, 247)
        @JvmField
        val COLOR_ALARM_OFF = Color.argb(255, 255, 255, 255)
    }
}
