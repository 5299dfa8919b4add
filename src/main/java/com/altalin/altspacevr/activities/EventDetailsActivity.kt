/*
 * Shows the details of one event and lets the user enter it in the VR app, share it or toggle a
 * reminder for it. onCreate must fill mEvent before setupViews runs, because every view and
 * handler reads it. The event comes from the intent extra written by getIntent, or, when the
 * screen is opened from a notification, from the alarm list kept in shared preferences. setupViews
 * fills the image, the description and the toolbar, then picks between setLiveNow and
 * displayTimeUntilEvent from the start time. The reminder button's selected state follows
 * MainActivity.alarmIds, and AlarmUtils is called to add or remove the alarm.
 */
package com.altalin.altspacevr.activities

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.support.design.widget.CollapsingToolbarLayout
import android.support.design.widget.Snackbar
import android.support.v7.widget.Toolbar
import android.text.Html
import android.text.method.LinkMovementMethod
import android.util.Patterns
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.apache.pig.impl.util.ObjectSerializer
import com.google.android.gms.analytics.HitBuilders
import com.altalin.altspacevr.R
import com.altalin.altspacevr.manager.AnimationManager
import com.altalin.altspacevr.manager.AuthManager
import com.altalin.altspacevr.service.LoginService
import com.altalin.altspacevr.utils.AlarmUtils
import com.altalin.altspacevr.utils.ImageUtil
import com.altalin.altspacevr.utils.SELogUtil
import com.altalin.altspacevr.utils.TokenUtil
import com.altalin.altspacevr.utils.VrAppUtils
import com.altalin.altspacevr.utils.VrCallUtils
import com.altalin.altspacevr.view.SpaceTemplateImageTransformation
import com.altalin.altspacevr.vo.EventVo
import com.squareup.picasso.Picasso

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import org.jetbrains.anko.onClick

class EventDetailsActivity : BaseActivity() {
    /**
     * The event being shown; it stays null if the intent carries no event, and it is then read
     * with both safe calls and !! below.
     */
    private var mEvent: EventVo? = null
    private var mContext: Context? = null
    private var mLoginService: LoginService? = null
    private var mAnimationManager: AnimationManager? = null
    /**
     * The alarm list read from preferences; it is only filled when the screen is opened from a
     * notification.
     */
    private var alarmEvents: ArrayList<EventVo>? = null
    private var canScroll: Boolean = true
    /**
     * Name of the shared-preferences file that holds the serialized alarm list under the key
     * "ALARMEVENTS".
     */
    val KEY_ALARMS: String = "AltSpaceVR.alarms"

    companion object {
        private val log = SELogUtil(EventDetailsActivity::class.java)
        private val KEY_EVENT = "EventDetailsActivity.event"

        /**
         * Puts the event in the bundle as a Serializable under KEY_EVENT; onCreate reads it back
         * with getSerializableExtra when there is no notification text.
         */
        fun getIntent(context: Context, event: EventVo): Intent {
            val bundle = Bundle()
            bundle.putSerializable(KEY_EVENT, event)

            val intent = Intent(context, EventDetailsActivity::class.java)
                    .putExtras(bundle)
            return intent
        }

    }

    override fun shouldRegisterBus(): Boolean {
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_event_details)
        /*
     * If coming from the notification, we need to get the Event object from the shared preferences.
     */
        if (intent.extras != null && intent.getStringExtra("notification-text") != null) {
            log.d("open from notification")
            val settings = this.getSharedPreferences(KEY_ALARMS, Context.MODE_PRIVATE)
            // A missing "ALARMEVENTS" entry falls back to a serialized empty list, so the lookup
            // below gets no match and the activity finishes.
            alarmEvents = ObjectSerializer.deserialize(settings.getString("ALARMEVENTS", ObjectSerializer.serialize(ArrayList<EventVo>()))) as ArrayList<EventVo>
            // The stored event whose id is the alarm's "alarm-id"; none found gives null.
            mEvent = alarmEvents!!.firstOrNull { it.event_id == intent.getLongExtra("alarm-id", -1) }
            if (mEvent == null) {
                finish()
                return
            }
        } else {
            // The nullable cast means a missing extra leaves mEvent null rather than failing here.
            mEvent = intent.getSerializableExtra(KEY_EVENT) as EventVo?
        }
        mContext = this
        mLoginService = LoginService(mContext)

        // An event that has already started can no longer take a reminder, so the reminder button
        // is disabled up front.
        if (AlarmUtils.hasStarted(mEvent)) {
            findViewById<TextView>(R.id.eventDetailsBtnReminder).isEnabled = false
        }

        mAnimationManager = AnimationManager()

        setupViews()
    }

    override fun firstTimeStartingActivity() {
        //Don't need to do anything here
    }

    private fun setupViews() {
        setupImageView()
        var date = Date()
        // Parses ISO-8601 start times with a zone offset, for example
        // 2020-01-01T18:00:00.000-08:00.
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.US)
        try {
            date = format.parse(mEvent?.start_time)

        } catch (e: ParseException) {
            log.e(e, "setupViews")
        }

        var outputFormat = SimpleDateFormat("EEEE, MMMM d\nh:mm a - ")
        var timeText = outputFormat.format(date)
        var cal = Calendar.getInstance()
        cal.time = date
        var now = Calendar.getInstance()
        val startTime = cal.getTimeInMillis();
        val nowCal = now.getTimeInMillis();

        // Whole minutes are counted with integer division, so a start 29 min 59 s away gives 29
        // and is already shown as live. Any start in the past is also shown as live.
        if (cal.before(now) || (startTime - nowCal) / 1000 / 60 < 30) {
            setLiveNow()
        } else {
            //Time until event happens
            displayTimeUntilEvent(cal, now)
        }
        // Duration is in milliseconds. For example, 5,400,000 / 1000 = 5400 seconds, which moves
        // cal to an end time 90 minutes after the start.
        cal.add(Calendar.SECOND, (mEvent!!.duration / 1000).toInt())

        outputFormat = SimpleDateFormat("h:mm a")
        timeText += outputFormat.format(cal.time)

        // The description is treated as HTML, and LinkMovementMethod on the next line makes its
        // links tappable.
        findViewById<TextView>(R.id.eventDetailsDescription).text = Html.fromHtml(mEvent?.description)
        findViewById<TextView>(R.id.eventDetailsDescription).movementMethod = LinkMovementMethod.getInstance()

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        this.findViewById<CollapsingToolbarLayout>(R.id.eventDetailsCollapsibleToolbar).title = mEvent?.name
        // The hidden style keeps the expanded toolbar from drawing the title, so the name is shown
        // by eventDetailsName instead.
        this.findViewById<CollapsingToolbarLayout>(R.id.eventDetailsCollapsibleToolbar)
                .setExpandedTitleTextAppearance(R.style.hiddenTitle)
        findViewById<TextView>(R.id.eventDetailsName).text = mEvent?.name

        val vagboldrounded = Typeface.createFromAsset(assets, "VAG Rounded Bold.ttf")

        findViewById<TextView>(R.id.eventDetailsBtnEnter).typeface = vagboldrounded
        findViewById<TextView>(R.id.eventDetailsBtnShare).typeface = vagboldrounded
        findViewById<TextView>(R.id.eventDetailsBtnReminder).typeface = vagboldrounded
        // Enter does something only for a logged-in user and an event with a pending space.
        findViewById<TextView>(R.id.eventDetailsBtnEnter).onClick {

            if (AuthManager().isUserLoggedIn()) {
                if (mEvent!!.pending_space != null) {
                    // Null version details mean the VR app is not installed. That case is logged
                    // with value 0, and the space sid is saved for the user before the store is
                    // opened.
                    if (VrAppUtils.getVrAppVersionDetails(mContext!!) == null) {
                        mTracker.send(HitBuilders.EventBuilder()
                                .setCategory(getString(R.string.category_events))
                                .setAction(getString(R.string.action_event_enter))
                                .setLabel(getString(R.string.label_vr_app_installed))
                                .setValue(0L)
                                .build())

                        mLoginService!!.setInitialSpaceSid(TokenUtil.getUserId(), mEvent!!.pending_space!!.space!!.space_sid)

                        VrAppUtils.launchIntoOculusStore(mContext!!, findViewById<TextView>(R.id.eventDetailsBtnEnter))
                    } else {
                        // Here the app is installed, so the hit is logged with value 1 and the app
                        // is opened at the space's URL.
                        mTracker.send(HitBuilders.EventBuilder()
                                .setCategory(getString(R.string.category_events))
                                .setAction(getString(R.string.action_event_enter))
                                .setLabel(getString(R.string.label_vr_app_installed))
                                .setValue(1L)
                                .build())
                        goToSpace(mEvent?.pending_space?.space?.altspace_url as String)
                    }
                }
            }
        }

        findViewById<TextView>(R.id.eventDetailsBtnShare).setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View?) {
                if (mTracker != null) {
                    mTracker.send(HitBuilders.EventBuilder()
                            .setCategory(getString(R.string.category_events))
                            .setAction(getString(R.string.action_event_share))
                            .setLabel(getString(R.string.label_event_details_screen_share))
                            .build())
                }
                // The event id is sent as text; a null event would pass the string "null".
                VrCallUtils.shareEvent(this@EventDetailsActivity, mEvent?.event_id.toString())
            }
        })
    }

    private fun goToSpace(altspaceUrl: String?) {
        // Signs in and opens the VR app at the URL; a null URL throws at the !!.
        VrAppUtils.openAppWithSignIn(this, altspaceUrl!!)
    }

    /**
     * Runs for starts 30 or more whole minutes away. It hides the population count, disables Enter
     * and marks the reminder as selected when the event id string is in MainActivity.alarmIds.
     */
    private fun displayTimeUntilEvent(cal: Calendar, now: Calendar) {
        findViewById<ImageView>(R.id.eventDetailsPersonIcon).visibility = View.GONE
        findViewById<TextView>(R.id.eventDetailsPopulationText).visibility = View.GONE
        findViewById<TextView>(R.id.eventDetailsBtnEnter).isEnabled = false
        if (MainActivity.alarmIds.contains("" + mEvent!!.event_id)) {
            findViewById<TextView>(R.id.eventDetailsBtnReminder).isSelected = true
        } else {
            findViewById<TextView>(R.id.eventDetailsBtnReminder).isSelected = false
        }
        val startTime = cal.getTimeInMillis();
        val nowCal = now.getTimeInMillis();
        // A fractional minute count, unlike the whole-minute check in setupViews. For example, 45
        // min 30 s gives 45.5.
        val diff = (startTime - nowCal) / 1000 / 60.0 //minutes
        // Minutes are shown only for strictly between 30 and 59. For example, 45.5 rounds to "46",
        // while exactly 30.0 falls through to the hours branch.
        if (diff > 30 && diff < 59) {
            findViewById<TextView>(R.id.eventDetailsStatus).text = resources
                    .getQuantityString(R.plurals.event_live_in_minutes, Math.round(diff).toInt(),
                            Math.round(diff))
            findViewById<TextView>(R.id.eventDetailsBtnEnter).text = resources
                    .getQuantityString(R.plurals.event_live_in_minutes, Math.round(diff).toInt(),
                            Math.round(diff))
        } else if ((diff / 60) < 12) { //hours
            findViewById<TextView>(R.id.eventDetailsStatus).text = resources
                    .getQuantityString(R.plurals.event_live_in_hours, Math.round(diff / 60).toInt(),
                            Math.round(diff / 60))
            findViewById<TextView>(R.id.eventDetailsBtnEnter).text = resources
                    .getQuantityString(R.plurals.event_live_in_hours, Math.round(diff / 60).toInt(),
                            Math.round(diff / 60))
        } else { //Date
            findViewById<TextView>(R.id.eventDetailsStatus).text = SimpleDateFormat("EEEE, MMMM d, yyyy h:mm a").format(cal.time)
            findViewById<TextView>(R.id.eventDetailsBtnEnter).text = SimpleDateFormat("MMMM d").format(cal.time)
        }
    }

    private fun setLiveNow() {
        findViewById<ImageView>(R.id.eventDetailsPersonIcon).visibility = 1
        findViewById<TextView>(R.id.eventDetailsPopulationText).visibility = 1
        // Shows the space's member count; with no space or no member list the text reads "null".
        findViewById<TextView>(R.id.eventDetailsPopulationText).text = mEvent?.pending_space?.space?.members?.size.toString()
        findViewById<TextView>(R.id.eventDetailsStatus).setText(R.string.event_live_now)
        findViewById<TextView>(R.id.eventDetailsStatus).setTextColor(resources.getColor(R.color.accent))
        findViewById<TextView>(R.id.eventDetailsBtnEnter).isEnabled = true
        findViewById<TextView>(R.id.eventDetailsBtnEnter).setText(R.string.event_enter)
        // Only an empty space recolours the count and the person icon white; other counts keep the
        // layout's colours.
        if (mEvent?.pending_space?.space?.members?.size == 0) {
            findViewById<TextView>(R.id.eventDetailsPopulationText).setTextColor(resources.getColor(R.color.white))
            findViewById<ImageView>(R.id.eventDetailsPersonIcon).setColorFilter(resources.getColor(R.color.white))
        }
    }

    /**
     * When MainActivity.initialized is false, back opens MainActivity and closes this screen
     * instead of popping it.
     */
    override fun onBackPressed() {
        if (!MainActivity.initialized) {
            val intent = Intent(this, MainActivity::class.java)
            startActivity(intent)
            finish()
        } else if (this.getIntent().getBooleanExtra("launchFromLink", false)) {
            log.d("launchfromlink!!")
            val intent = Intent(this, MainActivity::class.java)
            intent.putExtra("launch", "events")
            startActivity(intent)
            finish()
        } else {
            super.onBackPressed()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar's up arrow goes through onBackPressed, so it follows the same routing
            // rules.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun setupImageView() {
        val placeHolder = ImageUtil.getPlaceholderImage(findViewById<View>(R.id.eventDetailsImage).context)
        // A preview URL that does not match the web-URL pattern gets the placeholder image instead
        // of a network load.
        if (!Patterns.WEB_URL.matcher(mEvent?.preview_image_url).matches()) {
            findViewById<ImageView>(R.id.eventDetailsImage).setImageDrawable(placeHolder)
        } else {
            // The image is loaded with Picasso and transformed against the screen width in pixels.
            Picasso.with(this)
                    .load(mEvent?.preview_image_url)
                    .transform(SpaceTemplateImageTransformation(this.resources.displayMetrics.widthPixels))
                    .into(findViewById<ImageView>(R.id.eventDetailsImage))

        }
    }

    /**
     * Toggles the reminder. An event id missing from MainActivity.alarmIds sets an alarm
     * (analytics value 1); a present one removes it (value 0). The button's selected state mirrors
     * the result.
     */
    fun setReminderFromEventDetailsActivity(button: View) {
        if (AlarmUtils.hasStarted(mEvent!!)) { // it has already started you can't get a reminder
            button.isEnabled = false
        }
        if (!MainActivity.alarmIds.contains("" + mEvent!!.event_id)) {
            if (mTracker != null) {
                mTracker.send(HitBuilders.EventBuilder()
                        .setCategory(getString(R.string.category_events))
                        .setAction(getString(R.string.action_event_reminder))
                        .setLabel(getString(R.string.label_event_details_reminder_btn))
                        .setValue(1L)
                        .build())
            }
            button.isSelected = true
            AlarmUtils.setAlarm(mEvent, this)
            val snackbar = Snackbar
                    .make(button.parent as View, "Reminder set.", Snackbar.LENGTH_LONG)
                    .setAction("UNDO", object : View.OnClickListener {
                        // The undo action deletes the alarm that was just set and clears the
                        // selected state again.
                        override fun onClick(view: View) {
                            val snackbar = Snackbar.make(view.parent as View, "Reminder deleted.", Snackbar.LENGTH_SHORT)
                            snackbar.show()
                            button.isSelected = false
                            AlarmUtils.removeAlarm(mEvent!!.event_id, this@EventDetailsActivity)
                        }
                    })
            snackbar.show()
        } else {
            if (mTracker != null) {
                mTracker.send(HitBuilders.EventBuilder()
                        .setCategory(getString(R.string.category_events))
                        .setAction(getString(R.string.action_event_reminder))
                        .setLabel(getString(R.string.label_event_details_reminder_btn))
                        .setValue(0L)
                        .build())
            }
            button.isSelected = false
            AlarmUtils.removeAlarm(mEvent!!.event_id, this@EventDetailsActivity)
            val snackbar = Snackbar
                    .make(button.parent as View, "Reminder deleted.", Snackbar.LENGTH_SHORT)
            snackbar.show()
        }
    }


}
