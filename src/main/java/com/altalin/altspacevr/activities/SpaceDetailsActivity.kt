/*
 * Shows one space's details (screenshot, member count, description and name) with buttons to enter
 * it in the VR app or share it. onCreate has three ways to get the space. A VIEW deep link
 * supplies the space sid in its path. A restart flagged "account_initialized" carries the sid in
 * "data". Otherwise a serialized SpaceVo comes from getIntent. The first two request details from
 * mApiService and fill the views when a SpacesEvent arrives; the third fills them at once. Log out
 * sets a flag, asks for the session, and finishes in the GetSessionEvent handler.
 */
package com.altalin.altspacevr.activities

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.util.Patterns
import android.view.MenuItem

import com.google.android.gms.analytics.HitBuilders
import com.altalin.altspacevr.R
import com.altalin.altspacevr.event.GetSessionEvent
import com.altalin.altspacevr.event.SpacesEvent
import com.altalin.altspacevr.manager.AnimationManager
import com.altalin.altspacevr.manager.AuthManager
import com.altalin.altspacevr.manager.REQUEST_CODE_LOGIN
import com.altalin.altspacevr.service.LoginService
import com.altalin.altspacevr.utils.ImageUtil
import com.altalin.altspacevr.utils.SELogUtil
import com.altalin.altspacevr.utils.TokenUtil
import com.altalin.altspacevr.utils.VrAppUtils
import com.altalin.altspacevr.utils.VrCallUtils
import com.altalin.altspacevr.view.SpaceTemplateImageTransformation
import com.altalin.altspacevr.vo.SpaceVo
import com.squareup.picasso.Picasso

import de.greenrobot.event.EventBus

import kotlinx.android.synthetic.main.activity_space_details.*

import org.jetbrains.anko.indeterminateProgressDialog
import org.jetbrains.anko.textColor

class SpaceDetailsActivity : BaseActivity() {

	companion object {
		private val log = SELogUtil(SpaceDetailsActivity::class.java)
		private val KEY_SPACE = "SpaceDetailsActivity.space"

		/**
		 * The space is serialized under KEY_SPACE, which onCreate's last branch reads back when no
		 * deep link or account flag is present.
		 */
		fun getIntent(context: Context, space: SpaceVo): Intent {
			val bundle = Bundle()
			bundle.apply {
				putSerializable(KEY_SPACE, space)
			}
			return Intent(context, SpaceDetailsActivity::class.java)
					.putExtras(bundle)
		}
	}

	private var mSpace: SpaceVo? = null
	private var initialSpaceSid: String? = null
	private var mContext: Context? = null
	private var mLoginService: LoginService? = null
	private var mAnimationManager: AnimationManager? = null
	private var mSessionCheckForBindingsDelete: Boolean = false


	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_space_details)
		mContext = this
		mLoginService = LoginService(mContext)
		mAnimationManager = AnimationManager()

		// Path example: /api/spaces/abc gives segments [api, spaces, abc], so sidIndex becomes 2
		// and the sid is "abc"; /spaces/abc uses index 1 and also gives "abc".
		if (Intent.ACTION_VIEW == intent.action) {
			log.d("path segments: " + intent.data!!.pathSegments)
			var sidIndex = 1
			if ((intent.data!!.pathSegments)[0].equals("api")) {
				sidIndex = 2
			}
			initialSpaceSid = (intent.data!!.pathSegments)[sidIndex]

			// Without a session token, the sid is handed to StartupActivity under "data", the same
			// key the account_initialized branch below reads.
			if (TokenUtil.getRailsSessionToken() == null) {
				val startupIntent = Intent(this, StartupActivity::class.java)
				startupIntent.putExtra("initialize_account_for_external_start", javaClass.canonicalName)
				startupIntent.putExtra("data", initialSpaceSid)
				startActivity(startupIntent)
			} else {
				mApiService!!.getSpaceDetails(initialSpaceSid, TokenUtil.getRailsSessionToken())
			}
			log.d("initialSpaceSid set to: " + initialSpaceSid)
		} else if (intent.hasExtra("account_initialized")) {
			initialSpaceSid = intent.getStringExtra("data")
			mApiService!!.getSpaceDetails(initialSpaceSid, TokenUtil.getRailsSessionToken())
		} else {
			mSpace = intent.getSerializableExtra(KEY_SPACE) as SpaceVo?
			setupViews()
		}

	}

	/**
	 * EventBus registration is done here in onResume and onPause instead.
	 */
	override fun shouldRegisterBus(): Boolean = false

	override fun firstTimeStartingActivity() {
		/*
		* Any operations that should only be handled the first time the Activity is started
		* should be handled here.
		* */

	}

	private fun setupViews() {

		val placeholder = ImageUtil.getPlaceholderImage(spaceDetailsImage.context)

		// A null screenshot_url becomes "", which fails the URL pattern, so the placeholder is
		// shown; valid URLs are transformed using the screen width in pixels.
		if (Patterns.WEB_URL.matcher(mSpace?.screenshot_url ?: "").matches()) {
			Picasso.with(this)
					.load(mSpace?.screenshot_url)
					.transform(SpaceTemplateImageTransformation(resources.displayMetrics.widthPixels))
					.into(spaceDetailsImage)
		} else {
			spaceDetailsImage.setImageDrawable(placeholder)
		}

		// A null member list shows the text "null", because toString is called on a nullable Int.
		spaceDetailsNumberOfMembers.text = (mSpace?.members?.size).toString()

		// Only an empty list turns the count and person icon white; a null list does not equal 0,
		// so it keeps the default colours.
		if (mSpace?.members?.size == 0) {
			spaceDetailsNumberOfMembers.textColor = resources.getColor(R.color.white)
			spaceDetailsPersonIcon.setColorFilter(resources.getColor(R.color.white))
		}

		spaceDetailsDescription.text = mSpace?.description

		setSupportActionBar(spaceToolbar)
		supportActionBar?.setDisplayHomeAsUpEnabled(true)
		supportActionBar?.setDisplayShowHomeEnabled(true)

		spaceDetailsCollapsibleToolbar.title = mSpace?.name
		// The expanded title is hidden by this style, while spaceDetailsName shows the name in the
		// body.
		spaceDetailsCollapsibleToolbar.setExpandedTitleTextAppearance(R.style.hiddenTitle)

		spaceDetailsName.text = mSpace?.name

		val typeFace = Typeface.createFromAsset(assets, "VAG Rounded Bold.ttf")
		spaceDetailsBtnEnter.typeface = typeFace
		spaceDetailsBtnShare.typeface = typeFace

		spaceDetailsBtnEnter.setOnClickListener{

			// The click does nothing when no user is logged in.
			if (AuthManager().isUserLoggedIn()) {

				// Null version details are treated as the VR app not being installed. The event is
				// sent with value 0, the space sid is stored for the user, and the Oculus store
				// opens; otherwise value 1 is sent and the app opens at altspace_url.
				if (VrAppUtils.getVrAppVersionDetails(mContext!!) == null) {

					//User doesn't have the app installed
					mTracker.send(HitBuilders.EventBuilder()
							.setCategory(getString(R.string.category_home))
							.setAction(getString(R.string.action_home_enter))
							.setLabel(getString(R.string.label_vr_app_installed))
							.setValue(0)
							.build())


					//Set the space SID
					mLoginService!!.setInitialSpaceSid(TokenUtil.getUserId(), mSpace!!.space_sid)

					//Launch Oculus
					VrAppUtils.launchIntoOculusStore(mContext!!, spaceDetailsBtnEnter)

				} else {

					//User has the app installed
					mTracker.send(
							HitBuilders.EventBuilder()
									.setCategory(getString(R.string.category_home))
									.setAction(getString(R.string.action_home_enter))
									.setLabel(getString(R.string.label_vr_app_installed))
									.setValue(1)
									.build())

					//Open the app at the space's URL
					VrAppUtils.openAppWithSignIn(mContext, mSpace?.altspace_url)
				}

			}
		}

		spaceDetailsBtnShare.setOnClickListener{
			mTracker.send(
					HitBuilders.EventBuilder()
							.setCategory(getString(R.string.category_home))
							.setAction(getString(R.string.action_home_share))
							.setLabel(getString(R.string.label_home_details_screen_share_btn))
							.build())

			// A null space_sid is passed on as the string "null".
			VrCallUtils.shareSpace(this, (mSpace?.space_sid).toString())
		}
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {

		return when (item.itemId) {
			android.R.id.home -> {
				// The up button is tracked as a back action, then handled like the system back
				// button.
				mTracker.send(HitBuilders.EventBuilder().setCategory(getString(R.string.category_home)).setAction(getString(R.string.action_home_details_back)).build())
				onBackPressed()
				true
			}
			else -> super.onOptionsItemSelected(item)
		}
	}

	private fun openAppFromLink(altspace_url: String?) {
		// The URL string is parsed as-is into a VIEW intent for whichever app handles it.
		val i = Intent(Intent.ACTION_VIEW, Uri.parse(altspace_url))
		startActivity(i)
	}

	override fun onResume() {
		super.onResume()

		// Registering here and unregistering in onPause means SpacesEvent and GetSessionEvent are
		// only delivered while the activity is in the foreground.
		EventBus.getDefault().register(this)

	}

	public override fun onPause() {
		super.onPause()

		EventBus.getDefault().unregister(this)
	}

	fun logIn() {
		log.d("logIn")

		var intent = Intent(this, LoginActivity::class.java)
		intent.putExtra("signIn", true)
		startActivityForResult(intent, REQUEST_CODE_LOGIN)
		overridePendingTransition(R.anim.slide_in_bottom, android.R.anim.fade_out)
	}

	fun logOut() {
		log.d("logOut")

		indeterminateProgressDialog(R.string.wait)
		// The flag is set before the request so the session reply is recognized as part of logging
		// out.
		mSessionCheckForBindingsDelete = true
		mLoginService!!.getSession(TokenUtil.getRailsSessionToken())
	}

	@SuppressWarnings("unused")
	fun onEvent(event: GetSessionEvent) {

		if (mSessionCheckForBindingsDelete) {
			// The authenticity token from the session reply authorizes the binding delete.
			// Clearing the flag makes later session events be ignored.
			mLoginService!!.deleteDeviceBindings(event.data.authenticity_token, TokenUtil.getRailsSessionToken())
			mSessionCheckForBindingsDelete = false
			this.startActivity(Intent(this, StartupActivity::class.java))
		}
	}

	@SuppressWarnings("unused")
	fun onEvent(event: SpacesEvent) {
		if (event.data != null) {
			// Only the first space in the returned list is shown.
			mSpace = event.data.spaces[0]
			setupViews()
		}
	}
}
