/*
 * Shows one hangout before the user enters it and offers invite, enter and share actions.
 * initHangout resolves the hangout from intent extras or an app link, caching it as JSON in the
 * "hangoutPrefs" preferences. setupViews then draws it, or restores the cached copy when mHangout
 * is still null. setupViews runs again on every resume and after a CallEvent; the EventBus
 * registration that delivers those events is held only between onResume and onPause. Logging out
 * is split in two: logOut requests the session, and the GetSessionEvent handler finishes the work
 * only when logOut set its flag.
 */
package com.altalin.altspacevr.activities

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.os.Bundle
import android.support.design.widget.CollapsingToolbarLayout
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.widget.Toolbar
import android.util.Patterns
import android.view.MenuItem
import android.widget.ImageView
import android.widget.TextView

import com.google.android.gms.analytics.HitBuilders
import com.google.gson.Gson
import com.altalin.altspacevr.R
import com.altalin.altspacevr.event.CallEvent
import com.altalin.altspacevr.event.GetSessionEvent
import com.altalin.altspacevr.manager.REQUEST_CODE_LOGIN
import com.altalin.altspacevr.service.LoginService
import com.altalin.altspacevr.utils.DatabaseUtils
import com.altalin.altspacevr.utils.ImageUtil
import com.altalin.altspacevr.utils.SELogUtil
import com.altalin.altspacevr.utils.TokenUtil
import com.altalin.altspacevr.utils.VrAppUtils
import com.altalin.altspacevr.utils.VrCallUtils
import com.altalin.altspacevr.view.SpaceTemplateImageTransformation
import com.altalin.altspacevr.vo.CallVo
import com.altalin.altspacevr.vo.Contact
import com.squareup.picasso.Picasso

import de.greenrobot.event.EventBus

import org.jetbrains.anko.indeterminateProgressDialog
import org.jetbrains.anko.onClick

class HangoutStagingActivity : BaseActivity() {

    /**
     * Hangout on display, set from the intent, from a CallEvent or from the preferences cache; the
     * button handlers dereference it with !!, so they rely on it being set by the time a button is
     * tapped.
     */
    var mHangout: CallVo? = null
    private var mHangoutId: String? = null
    private var mDatabaseUtils: DatabaseUtils? = null
    /**
     * True when the intent carried KEY_FROM_CALLS; it decides what back does and is passed on to
     * the contacts list.
     */
    private var mPreviousActivityCalls : Boolean = false
    private var mLoginService : LoginService? = null
    /**
     * Set only by logOut, so an unrelated GetSessionEvent does not delete device bindings or
     * restart the app.
     */
    private var mSessionCheckForBindingsDelete : Boolean = false

    /**
     * Contacts gathered from the KEY_INVITES extra; appendInvitees keeps it free of equal
     * duplicates.
     */
    var invitees: ArrayList<Contact> = ArrayList()
    private var mContext : Context? = null

    /**
     * Request code that onRequestPermissionsResult matches to resume the contacts flow.
     */
    val PERMISSIONS_REQUEST_READ_CONTACTS = 0

    /**
     * Registration with EventBus is done by this class in onResume and onPause instead.
     */
    protected override fun shouldRegisterBus() : Boolean {
        return false
    }

    protected override fun firstTimeStartingActivity() {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mContext = this

        mLoginService = LoginService(this)
        mDatabaseUtils = DatabaseUtils(this)

        setContentView(R.layout.activity_hangout_staging)

        mTracker?.setScreenName("Activity~HangoutStagingActivity")
        mTracker?.send(HitBuilders.ScreenViewBuilder().build())

        // initHangout must run before setupViews so the hangout from the intent is drawn;
        // otherwise setupViews falls back to the cached copy.
        initHangout()
        setupViews()
        setImageOnClickListeners()
        mPreviousActivityCalls = getIntent().hasExtra(KEY_FROM_CALLS)
    }

    fun initHangout() {
        if (intent.hasExtra(KEY_HANGOUT)) {
            mHangout = intent.getSerializableExtra(KEY_HANGOUT) as CallVo
        }
        // App link: the second path segment is taken as the hangout id, so a path like /h/abc
        // yields "abc".
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            val appLinkData = intent.getData()
            mHangoutId = appLinkData.pathSegments[1]
            // Without a session token, the id goes to StartupActivity together with this class
            // name; a later launch carrying "account_initialized" and "data" takes the next
            // branch.
            if (TokenUtil.getRailsSessionToken() == null) {
                val startupIntent = Intent(this, StartupActivity::class.java)
                startupIntent.putExtra("initialize_account_for_external_start",
                        javaClass.canonicalName)
                startupIntent.putExtra("data", mHangoutId)
                startActivity(startupIntent)
            } else {
                mApiService!!.getHangoutDetails(mHangoutId, TokenUtil.getRailsSessionToken())
            }
        } else if (intent.hasExtra("account_initialized")) {
            mHangoutId = intent.getStringExtra("data")
            mApiService!!.getHangoutDetails(mHangoutId, TokenUtil.getRailsSessionToken())
        } else {
            // Marks this intent with the same key as KEY_FROM_STAGING.
            intent.putExtra("fromStaging", true)
            val sharedpreferences = getSharedPreferences("hangoutPrefs", Context.MODE_PRIVATE)

            // When invites come back, mHangout is left as it is, and setupViews may restore it
            // from the cache.
            if (intent.hasExtra(ContactsListActivity.KEY_INVITES)) {
                val inviteesResult = intent.getSerializableExtra(ContactsListActivity.KEY_INVITES)
                        as ArrayList<Contact>
                appendInvitees(inviteesResult)
            } else if (intent.hasExtra("ACTIVITY_ID")) {
                mHangout = intent.getSerializableExtra(KEY_HANGOUT) as CallVo
            }

            // Caches the whole hangout plus its name, so a later launch without a hangout extra
            // can still show it.
            if (mHangout != null) {
                val editor = sharedpreferences.edit()
                val gson = Gson()
                val json = gson.toJson(mHangout)
                editor.putString("cachedHangout", json)
                editor.putString("currentActivity", mHangout!!.name)
                editor.commit()
            }

            // Reads the cached name; with nothing cached the title reads "Welcome!".
            val currentActivityName = sharedpreferences.getString("currentActivity", "Welcome!")
            val textView = findViewById<TextView>(R.id.hangout_title_textView)
            textView.setText(currentActivityName)
        }
    }

    /**
     * Runs only while registered, between onResume and onPause; the hangout is flagged as a
     * received invite, stored, and the screen is redrawn.
     */
    fun onEvent(event: CallEvent) {
        mHangout = event.data
        mHangout!!.is_received_invite = true
        mDatabaseUtils!!.storeOrUpdateReceivedCall(mHangout)
        setupViews()
    }

    fun setupViews() {
        if (mHangout == null) {
            val sharedpreferences = getSharedPreferences("hangoutPrefs", Context.MODE_PRIVATE)

            // With nothing cached, restoredJson is null and Gson returns null, so only the button
            // fonts below are applied.
            val restoredJson = sharedpreferences.getString("cachedHangout", null)
            val gson = Gson()
            mHangout = gson.fromJson(restoredJson, CallVo::class.java)
        }

        if (mHangout != null) {
            var placeholderImageResource = ImageUtil.getPlaceholderImage(findViewById<android.view.View>(R.id.activity_header_image).context)

            // A null image_large becomes "", which fails the URL pattern and gives the
            // placeholder; only a well-formed web URL is loaded through Picasso, scaled to the
            // screen width.
            if (!Patterns.WEB_URL.matcher(mHangout?.image_large ?: "").matches()) {
                findViewById<ImageView>(R.id.activity_header_image).setImageDrawable(placeholderImageResource)
            } else {
                Picasso.with(this)
                        .load(mHangout?.image_large)
                        .transform(SpaceTemplateImageTransformation(
                                resources.displayMetrics.widthPixels))
                        .into(findViewById<ImageView>(R.id.activity_header_image))
            }

            setSupportActionBar(findViewById<Toolbar>(R.id.staging_toolbar))
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setDisplayShowHomeEnabled(true)

            findViewById<CollapsingToolbarLayout>(R.id.callDetailsCollapsibleToolbar).title = mHangout!!.name

            // The expanded title uses a hidden style, so while the toolbar is expanded the name
            // shows only in hangout_title_textView.
            findViewById<CollapsingToolbarLayout>(R.id.callDetailsCollapsibleToolbar)
                    .setExpandedTitleTextAppearance(R.style.hiddenTitle)


            val textView = findViewById<TextView>(R.id.hangout_title_textView)
            textView.setText(mHangout!!.name)

            // Invitees come from the database for this hangout_id; this local list shadows the
            // invitees field.
            val invitees = DatabaseUtils(this).getInviteesForCallId(mHangout!!.hangout_id)
            if (mHangout!!.is_received_invite) {
                findViewById<TextView>(R.id.invited_textView).setText("You received an invite from " +
                        VrCallUtils.getInviterName(mHangout!!.name))
            } else {
                findViewById<TextView>(R.id.invited_textView).setText(
                        if (invitees != null) {
                            "Invites have been sent to " +
                                    DatabaseUtils.getCommaSeparatedInviteesFromArrayList(invitees) +"."
                        } else {
                            getString(R.string.no_invites_sent)
                        })
            }

            // With one member the sentence uses "is" and with more "are"; with zero members the
            // text view keeps whatever it held.
            if (mHangout!!.space.members.size > 0) {
                findViewById<TextView>(R.id.in_call_members).setText(
                        DatabaseUtils.getMemberDisplayNames(mHangout!!.space.members) + (
                                    if (mHangout!!.space.members.size > 1) " are" else " is"
                                ) +" in the call right now.")
            }
        }

        // The font is applied on every call, even when no hangout could be resolved.
        var vagboldrounded = Typeface.createFromAsset(getAssets(), "VAG Rounded Bold.ttf");
        findViewById<TextView>(R.id.enterImageButton).setTypeface(vagboldrounded)
        findViewById<TextView>(R.id.shareImageButton).setTypeface(vagboldrounded)
        findViewById<TextView>(R.id.inviteImageButton).setTypeface(vagboldrounded)
    }


    fun setImageOnClickListeners() {
        findViewById<TextView>(R.id.inviteImageButton).onClick {
            mTracker.send(HitBuilders.EventBuilder()
                    .setCategory(getString(R.string.category_vrcalls))
                    .setAction(getString(R.string.action_vrcall_invite_or_share))
                    .setLabel(getString(R.string.label_vrcall_invite_after_create))
                    .build())
            startContactsListActivity()
        }

        findViewById<TextView>(R.id.enterImageButton).setOnClickListener {
            // Null version details are treated as the VR app being absent. The space sid is then
            // saved as the user's initial space and the user is sent to the store. Both branches
            // log the same label, and the value 0 or 1 tells them apart.
            if (VrAppUtils.getVrAppVersionDetails(mContext!!) == null) {
                mLoginService!!.setInitialSpaceSid(TokenUtil.getUserId(), mHangout!!.space.space_sid)
                mTracker.send(HitBuilders.EventBuilder()
                        .setCategory(getString(R.string.category_vrcalls))
                        .setAction(getString(R.string.action_vrcall_enter))
                        .setLabel(getString(R.string.label_vr_app_installed))
                        .setValue(0).build())
                VrAppUtils.launchIntoOculusStore(mContext!!, findViewById<TextView>(R.id.enterImageButton))
            } else {
                mTracker.send(HitBuilders.EventBuilder()
                        .setCategory(getString(R.string.category_vrcalls))
                        .setAction(getString(R.string.action_vrcall_enter))
                        .setLabel(getString(R.string.label_vr_app_installed))
                        .setValue(1).build())
                VrAppUtils.openAppWithSignIn(mContext, mHangout!!.space!!.altspace_url)
            }
        }

        findViewById<TextView>(R.id.shareImageButton).setOnClickListener {
            mTracker.send(HitBuilders.EventBuilder()
                    .setCategory(getString(R.string.category_vrcalls))
                    .setAction(getString(R.string.action_vrcall_invite_or_share))
                    .setLabel(getString(R.string.label_vrcall_share_after_create))
                    .build())
            // Shares by hangout name and id.
            VrCallUtils.shareVrCall(this, mHangout!!.name, mHangout!!.hangout_id)
        }
    }

    fun startContactsListActivity() {
        // The hangout is passed along, whether permission is already held or granted through the
        // callback.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    arrayOf(Manifest.permission.READ_CONTACTS),
                    PERMISSIONS_REQUEST_READ_CONTACTS)
        } else {
            startRequestContacts(true)
        }
    }

    /**
     * The flag controls whether the current hangout rides along under
     * ContactsListActivity.KEY_HANGOUT.
     */
    private fun startRequestContacts(putHangoutExtra: Boolean) {
        val intent = Intent(this, ContactsListActivity::class.java)
        intent.putExtra(KEY_FROM_STAGING, true)
        if (putHangoutExtra) {
            intent.putExtra(ContactsListActivity.KEY_HANGOUT, mHangout)
        }
        // Passing the calls flag forward keeps the same back behaviour further along the flow.
        if (mPreviousActivityCalls) {
            intent.putExtra(KEY_FROM_CALLS, true)
        }
        startActivityForResult(intent, REQUEST_CODE_CONTACTS)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            PERMISSIONS_REQUEST_READ_CONTACTS -> {
                // grantResults can be empty when the request is interrupted; denial or an empty
                // result leaves the user on this screen.
                if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRequestContacts(true)
                }

            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }

    /**
     * Each contact is checked with contains, which relies on Contact.equals, before it is added.
     */
    fun appendInvitees(data: ArrayList<Contact>) {
        for(contact : Contact in data) {
            if (!invitees.contains(contact)) {
                invitees.add(contact)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                mTracker.send(HitBuilders.EventBuilder()
                        .setCategory(getString(R.string.category_vrcalls))
                        .setAction(getString(R.string.action_vrcall_details_back))
                        .build())
                onBackPressed()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * setupViews refreshes data that may have changed while the screen was paused, and
     * registration is paired with the unregister in onPause.
     */
    override fun onResume() {
        super.onResume()
        setupViews()
        EventBus.getDefault().register(this)
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
    }

    companion object {
        val log = SELogUtil("HangoutStagingActivity")

        /**
         * The keys are readable anywhere but settable only inside the companion, so they act as
         * constants.
         */
        var KEY_HANGOUT: String = "HangoutStagingActivity.hangout"
            private set
        var KEY_FROM_STAGING: String = "fromStaging"
            private set
        var KEY_FROM_CALLS: String = "fromCallsList"
            private set
        var REQUEST_CODE_CONTACTS: Int = 238
            private set

        /**
         * Puts the hangout under KEY_HANGOUT, the first extra initHangout reads.
         */
        fun getIntent(context: Context, hangout: CallVo): Intent {
            val bundle = Bundle()
            bundle.putSerializable(KEY_HANGOUT, hangout)

            return Intent(context, HangoutStagingActivity::class.java)
                    .putExtras(bundle)
        }
    }

    /**
     * When opened from the calls list, back behaves normally; otherwise MainActivity is started
     * and this screen finishes.
     */
    override fun onBackPressed() {
        if (mPreviousActivityCalls) {
            super.onBackPressed()
        } else {
            val intent = Intent(this, MainActivity::class.java)
            startActivity(intent)
            finish()
        }
    }

    fun logIn() {
        log.d("logIn")
        val intent = Intent(this, LoginActivity::class.java)
        intent.putExtra("signIn", true)
        // The result comes back under REQUEST_CODE_LOGIN.
        startActivityForResult(intent, REQUEST_CODE_LOGIN)
        overridePendingTransition(R.anim.slide_in_bottom, android.R.anim.fade_out)
    }

    /**
     * Shows a progress dialog and asks for the session; the GetSessionEvent handler completes the
     * logout.
     */
    fun logOut() {
        log.d("logOut")
        indeterminateProgressDialog(R.string.wait)
        mSessionCheckForBindingsDelete = true
        mLoginService!!.getSession(TokenUtil.getRailsSessionToken())

    }

    /**
     * The session's authenticity token is needed to delete device bindings; the flag is cleared
     * first so repeated events are ignored, then StartupActivity is opened.
     */
    fun onEvent(event: GetSessionEvent) {
        if (mSessionCheckForBindingsDelete) {
            mLoginService!!.deleteDeviceBindings(event.data.authenticity_token,
                    TokenUtil.getRailsSessionToken())
            mSessionCheckForBindingsDelete = false
            startActivity(Intent(this, StartupActivity::class.java))
        }
    }
}
