/*
 * Lets the user pick contacts to invite to the hangout passed in under KEY_HANGOUT, sends each
 * pick an email or SMS invite, then moves on to the staging screen. The contact list is only built
 * once READ_CONTACTS is granted, and it is rebuilt from a fresh cursor on every search edit,
 * carrying the previous adapter's selection over. addContact and removeContact keep invitees and
 * inviteNum in step and set mState. onCreateOptionsMenu reads mState after each
 * invalidateOptionsMenu to choose which toolbar action shows. Sending needs SEND_SMS whenever any
 * invitee is a phone number, and the permission callback re-enters inviteContacts once it is
 * granted.
 */
package com.altalin.altspacevr.activities

import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.telephony.SmsManager
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker
import com.altalin.altspacevr.AltspaceVrApplication
import com.altalin.altspacevr.R
import com.altalin.altspacevr.adapter.ContactsListAdapter
import com.altalin.altspacevr.utils.ContactUtil
import com.altalin.altspacevr.utils.DatabaseUtils
import com.altalin.altspacevr.utils.EmailUtils
import com.altalin.altspacevr.utils.SELogUtil
import com.altalin.altspacevr.utils.TokenUtil
import com.altalin.altspacevr.utils.ValidationUtil
import com.altalin.altspacevr.utils.VrCallUtils
import com.altalin.altspacevr.vo.CallVo
import com.altalin.altspacevr.vo.Contact

import kotlinx.android.synthetic.main.activity_contacts_list.*

import org.jetbrains.anko.ctx
import org.jetbrains.anko.startActivity

class ContactsListActivity : AppCompatActivity() {

    /**
     * Contacts chosen so far; it is filled only through addContact and removeContact, and it is
     * sent back or forward under KEY_INVITES.
     */
    val invitees = ArrayList<Contact>()
    /**
     * One of "hideConfirm" (only skip shown), "showConfirm" (only confirm shown) or "hideBoth";
     * any other value leaves both menu items as inflated.
     */
    var mState = "hideConfirm"
    /**
     * Counts additions minus removals; the menu state changes only when it reaches 1 or drops
     * below 1.
     */
    var inviteNum = 0
    /**
     * Must be set from the KEY_HANGOUT extra before invites are sent or skipped, since
     * inviteContacts dereferences it with !! for every invitee.
     */
    var mHangout: CallVo? = null
    var mTracker: Tracker? = null
    /**
     * Request codes 0 and 1 tell the two permission requests apart in onRequestPermissionsResult.
     */
    var PERMISSIONS_REQUEST_READ_CONTACTS = 0
        private set
    val PERMISSIONS_REQUEST_SEND_SMS = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contacts_list)
        mTracker = (application as AltspaceVrApplication).defaultTracker
        mTracker?.setScreenName("Activity~ContactsListActivity")
        mTracker?.send(HitBuilders.ScreenViewBuilder().build())

        progressDarkOverlay.visibility = View.GONE
        progressDoneView.visibility = View.GONE

        setSupportActionBar(contact_toolbar)
        supportActionBar?.setTitle(resources.getString(R.string.toolbar_invite_friends_title))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Either fills the list now or waits for the permission callback, so the recycler may
        // still be empty when onCreate returns.
        loadContactsWithPermission()

        if (intent.hasExtra(KEY_HANGOUT)) {
            mHangout = intent.getSerializableExtra(KEY_HANGOUT) as CallVo
        }

        // Opened from staging, the activity starts with both toolbar actions hidden until the
        // first contact is added.
        if(intent.hasExtra(HangoutStagingActivity.KEY_FROM_STAGING)) {
            mState = "hideBoth"
            invalidateOptionsMenu()
        }
    }

    override fun onPause() {
        super.onPause()
        // Stops the done animation so it does not keep running while the activity is not in the
        // foreground.
        progressDoneView.stopProgressAnimation()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // The reverse slide is used only when returning to staging, matching the transition used
        // by the confirm flow.
        if(intent.hasExtra(HangoutStagingActivity.KEY_FROM_STAGING)) {
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
        }
    }

    /**
     * The first launch asks for READ_CONTACTS; the RETRY button in the denial dialog calls this
     * method again.
     */
    fun loadContactsWithPermission(): Unit {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.READ_CONTACTS), PERMISSIONS_REQUEST_READ_CONTACTS)
        }
        else {
            populateContactsList()
        }
    }

    private fun populateContactsList() {
        recycler.layoutManager = LinearLayoutManager(ctx)

        // The first load has no query, so the cursor holds the whole contact list.
        loadContacts(ContactUtil().execute(ctx))
        val edit_txt = findViewById<EditText>(R.id.contact_search_field)
        edit_txt.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, motionEvent: MotionEvent): Boolean {
                when (motionEvent.getAction()) {
                    MotionEvent.ACTION_UP -> {
                        mTracker?.send(HitBuilders.EventBuilder()
                                .setCategory(getString(R.string.category_vrcalls))
                                .setAction(getString(R.string.action_vrcall_invite_or_share))
                                .setLabel(getString(R.string.label_vrcall_contact_search))
                                .build())
                    }
                }
                // Returning false lets the field still take focus and place the cursor; the touch
                // only adds an analytics event.
                return false
            }
        })

        edit_txt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }
            override fun afterTextChanged(s: Editable) {
                Log.d("afterTextChanged", s.toString())
                // Each keystroke builds a new cursor for the current text and swaps in a new
                // adapter.
                loadContacts(ContactUtil().execute(ctx, edit_txt.text.toString()))
            }
        });
    }

    private fun loadContacts (contactCursor: Cursor) {
        val view = recycler
        // A new adapter is built for every cursor, so the selection of the old adapter is handed
        // over; without that, filtering would drop checked contacts.
        if (!(view.adapter == null)) {
            var selectedContacts = (recycler.adapter as ContactsListAdapter).selectedContacts
            view.adapter = ContactsListAdapter(contactCursor, ctx, selectedContacts)
        }
        else {
            // The first adapter starts with an empty selection.
            var list = ArrayList<String>()
            view.adapter = ContactsListAdapter(contactCursor, ctx, list)
        }
    }

    private fun inviteContacts() {

        // The SMS permission is requested only when at least one invitee is treated as a phone
        // number; an all-email list goes straight to sending.
        if (inviteesContainsSmsContact() && ContextCompat.checkSelfPermission(this, android.Manifest.permission.SEND_SMS)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.SEND_SMS), PERMISSIONS_REQUEST_SEND_SMS)
        }
        else {
            progressDoneView.startProgressAnimation()
            progressDarkOverlay.visibility = View.VISIBLE
            progressDoneView.visibility = View.VISIBLE
            // With no invitees, nothing is sent or stored, yet the progress animation and
            // navigation below still run.
            if (invitees.size > 0) {
                for (contact in invitees) {
                    val contactItem = contact.contactItem
                    // The type is decided by ValidationUtil.isValidEmail alone, so an entry such
                    // as "alex@example" that fails validation is sent as an SMS.
                    if (getContactItemType(contactItem) == CONTACT_ITEM_TYPE_EMAIL_ADDR) {
                        // The sender name is the first and last name from TokenUtil joined by one
                        // space.
                        val personName = TokenUtil.getFirstName() + " " + TokenUtil.getLastName()
                        val emailBody = VrCallUtils.callEmailBody(mHangout!!.name, mHangout!!.hangout_id)
                        EmailUtils.sendInvite(contact, emailBody, personName, mHangout!!.name)
                        mTracker?.send(HitBuilders.EventBuilder()
                                .setCategory(getString(R.string.category_vrcalls))
                                .setAction(getString(R.string.action_vrcall_invite_or_share))
                                .setLabel(getString(R.string.label_vrcall_contact_selected_email))
                                .setValue(1)
                                .build())
                    } else if (getContactItemType(contactItem) == CONTACT_ITEM_TYPE_PHONE_NUMBER) {
                        sendSms (contactItem, VrCallUtils.callMessageSMSAndShare(mHangout!!.name, mHangout!!.hangout_id))

                        mTracker?.send(HitBuilders.EventBuilder()
                                .setCategory(getString(R.string.category_vrcalls))
                                .setAction(getString(R.string.action_vrcall_invite_or_share))
                                .setLabel(getString(R.string.label_vrcall_contact_selected_sms))
                                .setValue(1)
                                .build())
                    }
                }
                val utils = DatabaseUtils(this)
                // Invitees are stored against the hangout id only after every invite in the loop
                // has been sent.
                utils.addOrUpdateContactsInDb(mHangout!!.hangout_id, invitees)
            }
            // The done path animates 500 ms after the overlay appears, and navigation waits 200 ms
            // after the animation callback, so the user sees the finished check.
            Handler().postDelayed({
                progressDoneView.animatePath {
                    Handler().postDelayed({
                        // When started from staging, the invitees go back as an activity result;
                        // otherwise a new staging screen is started with the hangout and the
                        // invitees.
                        if (intent.hasExtra(HangoutStagingActivity.KEY_FROM_STAGING)) {
                            log.d("return to staging area")
                            // put an extra in the return result
                            val intent = Intent()
                            intent.putExtra(KEY_INVITES, invitees)
                            this.setResult(AppCompatActivity.RESULT_OK, intent)
                            this.finish()
                            this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
                        } else {
                            log.d("advance to staging area")
                            val intent = Intent(applicationContext, HangoutStagingActivity::class.java)
                            intent.putExtra(HangoutStagingActivity.KEY_HANGOUT, mHangout)
                            intent.putExtra(KEY_INVITES, invitees)
                            startActivity(intent)
                            this.finish()
                            this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                        }
                    }, 200
                    )
                }
            }, 500)
        }
    }

    fun sendSms (phoneNumber: String, body: String) {
        val smsManager = SmsManager.getDefault()
        // Sends one plain text message with no sent or delivery intents, so failures are not
        // reported back here.
        smsManager.sendTextMessage(phoneNumber, null, body, null, null)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.activity_contacts_list, menu)
        val icon = menu.findItem(R.id.action_confirm_invites).getIcon()
        // Tints the confirm icon in place with an RGB(55, 240, 247) colour filter.
        icon.setColorFilter(Color.rgb(55, 240, 247), PorterDuff.Mode.SRC_ATOP)

        //update visibility
        if (mState == "showConfirm") {
            menu.findItem(R.id.action_confirm_invites).setVisible(true)
            menu.findItem(R.id.action_skip_invites).setVisible(false)
        }
        if (mState == "hideBoth") {
            menu.findItem(R.id.action_confirm_invites).setVisible(false)
            menu.findItem(R.id.action_skip_invites).setVisible(false)
        }
        if (mState == "hideConfirm") {
            menu.findItem(R.id.action_confirm_invites).setVisible(false)
            menu.findItem(R.id.action_skip_invites).setVisible(true)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {

        // Handle action bar item clicks
        val id = item!!.getItemId()

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_skip_invites) {
            mTracker?.send(HitBuilders.EventBuilder().setCategory(getString(R.string.category_vrcalls)).setAction(getString(R.string.action_vrcall_invite_or_share))
                    .setLabel(getString(R.string.label_vrcall_toolbar_skip_invites)).build())
            Log.d("opOptionItemSelected", "skipped invites")
            val intent = Intent(applicationContext, HangoutStagingActivity::class.java)
            intent.putExtra(HangoutStagingActivity.KEY_HANGOUT, mHangout)
            startActivity(intent)
            this.finish()
            this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
        } else if (id == R.id.action_confirm_invites) {
            hideKeyboard()
            // Names are joined so the last one is preceded by " and ": for [A, B, C], A gets ", "
            // (0 < 1), B gets none (1 < 1 fails), and C gets " and ", giving "Hit send to invite
            // A, B and C to the activity."
            var message = "Hit send to invite "
            for (c in invitees) {
                // Index 0 never gets " and ", so a single invitee A reads "Hit send to invite A to
                // the activity."
                if (invitees.indexOf(c) == invitees.size - 1 && invitees.indexOf(c) > 0) {
                    message = message + " and " + c.name
                } else {
                    message = message + c.name
                }
                // The comma is only added before the second-to-last name; for [A, B], A gets no
                // comma (0 < 0 fails), and B then adds " and B".
                if (invitees.indexOf(c) < invitees.size - 2) {
                    message = message + ", "
                }
            }

            message = "$message to the activity."
            val adb = AlertDialog.Builder(ctx)
            adb.setTitle("Complete the invite...")
            // The dialog is not cancelable, so the user must pick Send or Skip.
            adb.setMessage(message).setCancelable(false).setPositiveButton("Send") { dialog, id ->
                inviteContacts() // send all invites
                // mark it
                mTracker?.send(HitBuilders.EventBuilder()
                        .setCategory(getString(R.string.category_vrcalls))
                        .setAction(getString(R.string.action_vrcall_invite_or_share))
                        .setLabel(getString(R.string.label_vrcall_dialog_send_invites))
                        .build())
            }.setNegativeButton("Skip") { dialog, id ->
                dialog.cancel()
                // Skip closes this screen when it was opened from calls, and otherwise opens
                // staging without any invitees.
                val isFromCalls = intent.hasExtra(HangoutStagingActivity.KEY_FROM_CALLS)
                if (isFromCalls) {
                    this@ContactsListActivity.finish()
                    this@ContactsListActivity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
                }
                else {
                    val intent = Intent(applicationContext, HangoutStagingActivity::class.java)
                    intent.putExtra(HangoutStagingActivity.KEY_HANGOUT, mHangout)
                    startActivity(intent)
                    this@ContactsListActivity.finish()
                    this@ContactsListActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                }
                // mark it
                mTracker?.send(HitBuilders.EventBuilder()
                        .setCategory(getString(R.string.category_vrcalls))
                        .setAction(getString(R.string.action_vrcall_invite_or_share))
                        .setLabel(getString(R.string.label_vrcall_dialog_skip_invites))
                        .build())
            }
            val alertDialog = adb.create()
            alertDialog.show()
        } else if (id == android.R.id.home) {
            mTracker?.send(HitBuilders.EventBuilder()
                    .setCategory(getString(R.string.category_vrcalls))
                    .setAction(getString(R.string.action_vrcall_contactslist_back))
                    .build())
            // Reuses onBackPressed so the from-staging slide also applies to the toolbar up
            // button.
            onBackPressed()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    fun hideKeyboard() {
        val inputManager = getSystemService(AppCompatActivity.INPUT_METHOD_SERVICE) as InputMethodManager
        // With no focused view the token is null, and the keyboard is left as it is.
        inputManager.hideSoftInputFromWindow(currentFocus?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    /**
     * Duplicates are not checked, so adding the same contact twice counts it twice.
     */
    fun addContact(contact: Contact) {
        invitees.add(contact)
        inviteNum++
        if(inviteNum == 1) {
            mState = "showConfirm"
            invalidateOptionsMenu()
        }
    }

    /**
     * Removes every invitee whose contactItem matches, decrementing inviteNum once per removal, so
     * duplicate entries are all cleared.
     */
    fun removeContact(contact: Contact) {
        val iter = invitees.iterator()
        while (iter.hasNext()) {
            if (contact.contactItem == iter.next().contactItem) {
                iter.remove()
                inviteNum--
            }
        }
        if(inviteNum < 1) {
            // When the list empties, the menu returns to its starting state, with both items
            // hidden if opened from staging, or only skip shown otherwise.
            if (intent.hasExtra(HangoutStagingActivity.KEY_FROM_STAGING)) {
                mState = "hideBoth"
            }
            else {
                mState = "hideConfirm"
            }
            invalidateOptionsMenu()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == PERMISSIONS_REQUEST_READ_CONTACTS) {
            // An empty grantResults array counts as a denial and shows the dialog.
            if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                populateContactsList()
            }
            else {
                var builder = AlertDialog.Builder(this)
                builder.setMessage(R.string.contacts_permission_declined)
                        .setTitle(R.string.runtime_permissions_error_title)
                // RETRY asks for the permission again through the same request code.
                builder.setPositiveButton("RETRY") { dialog, id ->
                    loadContactsWithPermission()
                }
                builder.setNegativeButton("SKIP") { dialog, id ->
                    Log.d("permissionDenied", "No contacts permission granted")
                    // Continues to staging with the hangout and the current invitees.
                    startActivity<HangoutStagingActivity>(HangoutStagingActivity.KEY_HANGOUT to mHangout, KEY_INVITES to invitees)
                    // SKIP leaves without a contact list, passing on the hangout and whatever
                    // invitees exist, so the list may be empty.
                    finish()
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                }
                val dialog = builder.create()
                dialog.show()
            }
        }
        else if (requestCode == PERMISSIONS_REQUEST_SEND_SMS) {
            if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Once granted, invite sending restarts from the beginning, and this time the
                // permission check passes.
                inviteContacts()
            }
            else {
                var builder = AlertDialog.Builder(this)
                builder.setMessage(R.string.sms_send_permission_declined)
                        .setTitle(R.string.runtime_permissions_error_title)
                // RETRY calls inviteContacts, which asks for the permission again while it is
                // still missing.
                builder.setPositiveButton("RETRY") { dialog, id ->
                    inviteContacts()
                }
                // SKIP only logs, so the user stays on the list with the invitees unchanged and
                // nothing sent.
                builder.setNegativeButton("SKIP") { dialog, id ->
                    Log.d("permissionDenied", "SMS permission not granted")
                }
                val dialog = builder.create()
                dialog.show()
            }
        }
    }

    /**
     * Returns true as soon as one invitee is not a valid email address; an empty list gives false.
     */
    fun inviteesContainsSmsContact(): Boolean {
        if (invitees.size > 0) {
            for (c in invitees) {
                val contactItem = c.contactItem
                if (getContactItemType(contactItem) == CONTACT_ITEM_TYPE_PHONE_NUMBER) {
                    return true
                }
            }
        }
        return false
    }

    companion object {
        val log = SELogUtil("ContactsListActivity")
        /**
         * Intent extra key under which the invitees list is passed to staging or returned as a
         * result.
         */
        val KEY_INVITES = "contactsListActivity.invites"
        val KEY_HANGOUT = "ContactsListActivity.hangout"

        val CONTACT_ITEM_TYPE_PHONE_NUMBER = "contactItemTypePhoneNumber"
        val CONTACT_ITEM_TYPE_EMAIL_ADDR = "contactItemTypeEmailAddr"

        /**
         * Two-way split: anything ValidationUtil accepts as an email is an email address, and
         * everything else, including empty or malformed text, counts as a phone number.
         */
        fun getContactItemType(contactItem: String): String {
            return if (ValidationUtil.isValidEmail(contactItem)) {
                CONTACT_ITEM_TYPE_EMAIL_ADDR
            } else
                CONTACT_ITEM_TYPE_PHONE_NUMBER
        }
    }
}
