/*
 * Runs the login flow as fragments swapped in one container, chosen by boolean extras on the
 * starting intent or on a new one. The get... accessors return the fragments created in
 * firstTimeStartingActivity with !!, so those must be set before processIntent or a callback uses
 * them. Sign-in, registration and account-update callbacks all end in userSignedInSuccessful. It
 * either starts MainActivity or, when an external start left a redirect bundle, starts the
 * activity named in that bundle. Google Play Services credential results come back through
 * onActivityResult under RC_SAVE and RC_READ.
 */
package com.altalin.altspacevr.activities

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.widget.EditText

import com.google.android.gms.auth.api.credentials.Credential
import com.google.android.gms.auth.api.credentials.CredentialRequest
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.Status
import com.altalin.altspacevr.R
import com.altalin.altspacevr.fragment.ForgotLoginFragment
import com.altalin.altspacevr.fragment.SignInFragment
import com.altalin.altspacevr.fragment.SignInOrRegisterFragment
import com.altalin.altspacevr.fragment.SignUpFragment
import com.altalin.altspacevr.fragment.UpdateAccountDetailsFragment
import com.altalin.altspacevr.manager.REQUEST_CODE_LOGIN
import com.altalin.altspacevr.utils.SELogUtil

class LoginActivity : BaseActivity(), SignInFragment.SignInListener, SignUpFragment.SignUpListener, UpdateAccountDetailsFragment.UpdateListener {

    override fun shouldRegisterBus(): Boolean {
        return false
    }

    /**
     * Creates one instance of each login fragment; the accessors below throw if they are read
     * before this has run.
     */
    override fun firstTimeStartingActivity() {
        signUpFragment = SignUpFragment.newInstance()
        forgotFragment = ForgotLoginFragment.newInstance()
        updateAccountDetailsFragment = UpdateAccountDetailsFragment.newInstance()
        signInOrRegisterFragment = SignInOrRegisterFragment.newInstance()
        // A null error message means the sign-in form opens without one.
        signInFragment = SignInFragment.newInstance(null)
    }

    private val log = SELogUtil(LoginActivity::class.java)
    private var forgotFragment: ForgotLoginFragment? = null
    private var signUpFragment: SignUpFragment? = null
    private var updateAccountDetailsFragment: UpdateAccountDetailsFragment? = null
    private var signInFragment: SignInFragment? = null
    private var signInOrRegisterFragment: SignInOrRegisterFragment? = null
    /**
     * Holds the extras of an intent carrying "initialize_account_for_external_start";
     * consumeRedirect hands them out once, after a successful sign-in.
     */
    private var mRedirectBundle: Bundle? = null
    /**
     * Returned by getCredentialsClient with !!, which throws while this is null.
     */
    private var mCredentialsClient: GoogleApiClient? = null
    private var mCredential: Credential? = null
    private var mCredentialRequest: CredentialRequest? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        log.d("onCreate")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // Set up toolbar
        setSupportActionBar(findViewById<Toolbar>(R.id.signInToolbar))
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The toolbar starts hidden; getSignUpFragment and getSignInFragment show it, and
        // onBackPressed and startSignInOrRegisterFragment hide it again.
        supportActionBar?.hide()

        // When recreated, the fragment manager has restored the shown fragments and back stack:
        // only the accessors' fragments and the redirect are set again.
        if (savedInstanceState == null) {
            processIntent()
        } else {
            firstTimeStartingActivity()
            if (intent.hasExtra("initialize_account_for_external_start")) mRedirectBundle = intent.extras
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes processIntent read the new extras rather than those of
        // the first launch.
        setIntent(intent)
        processIntent()
    }

    private fun processIntent() {
        if (intent.hasExtra("initialize_account_for_external_start")) {
            mRedirectBundle = intent.extras
        }
        // Only the first set flag is honoured, in the order signup, signIn, completeProfile. With
        // none set, an error message from getLaunchIntent opens the sign-in form showing it.
        if (intent.getBooleanExtra("signup", false)) {
            // Each flag's transaction goes on the back stack, so back returns to whatever the
            // container showed before.
            fragmentManager.beginTransaction()
                    .setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out)
                    .replace(R.id.activity_login_fragment_container, getSignUpFragment())
                    .addToBackStack(null)
                    .commit()
        } else if (intent.getBooleanExtra("signIn", false)) {
            fragmentManager.beginTransaction()
                    .setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out)
                    .replace(R.id.activity_login_fragment_container, getSignInOrRegisterFragment())
                    .addToBackStack(null)
                    .commit()
        } else if (intent.getBooleanExtra("completeProfile", false)) {
            fragmentManager.beginTransaction()
                    .setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out)
                    .replace(R.id.activity_login_fragment_container, getUpdateAccountDetailsFragment())
                    .addToBackStack(null)
                    .commit()
        } else if (intent.hasExtra(ERROR_MESSAGE_BUNDLE_KEY)) {
            // Unlike the branches above, this adds the fragment without a back-stack entry.
            startSignInFragment(intent.getStringExtra(ERROR_MESSAGE_BUNDLE_KEY))
        }
    }

    private fun resolveResult(status: Status) {
        // RESOLUTION_REQUIRED means the user must act in a Play Services screen, whose result
        // returns to onActivityResult under RC_READ.
        if (status.statusCode == CommonStatusCodes.RESOLUTION_REQUIRED) {
            try {
                status.startResolutionForResult(this@LoginActivity, LoginActivity.RC_READ)
            } catch (e: IntentSender.SendIntentException) {
                log.d("STATUS: Failed to send resolution.")
            }

        } else {
            log.d("STATUS: Unsuccessful credential request.")
        }
    }

    private fun onCredentialRetrieved(credential: Credential) {

    }

    /**
     * Looks up the form fields in the activity's views, so the sign-in fragment must be on screen
     * before this fills them and triggers its sign-in.
     */
    private fun signInWithPassword(id: String, password: String) {
        val emailEditText = findViewById<EditText>(R.id.signInEmailEditText)
        emailEditText.setText(id)
        val pwEditText = findViewById<EditText>(R.id.signInPasswordEditText)
        pwEditText.setText(password)
        signInFragment!!.signIn()
    }

    fun getCredentialsClient(): GoogleApiClient {
        return mCredentialsClient!!
    }

    private fun startSignInOrRegisterFragment() {
        signInOrRegisterFragment = SignInOrRegisterFragment.newInstance()
        log.d("startSignInFragment", "show fragment")
        fragmentManager.beginTransaction().add(R.id.activity_login_fragment_container, signInOrRegisterFragment).commit()
        supportActionBar?.hide()
    }

    private fun startSignInFragment(errorMessage: String?) {
        log.d("startSignInFragment- errorMessage: $errorMessage")
        signInFragment = SignInFragment.newInstance(errorMessage)
        log.d("startSignInFragment", "show fragment")
        fragmentManager.beginTransaction()
                .add(R.id.activity_login_fragment_container, signInFragment)
                .commit()
    }

    override fun onBackPressed() {
        supportActionBar?.hide()
        // When a single entry is left, back is passed to the base class instead of emptying the
        // container.
        if (fragmentManager.backStackEntryCount > 1) {
            fragmentManager.popBackStack()
        } else {
            super.onBackPressed()
        }
    }

    override fun userSignedInSuccessful() {
        if (mRedirectBundle != null) {
            // Clearing the redirect here means a later success, such as an RC_SAVE result, opens
            // MainActivity instead.
            val redirectData = consumeRedirect()
            try {
                // The two-argument ComponentName resolves the stored class name inside this app's
                // own package.
                val restoredComponent = ComponentName(this@LoginActivity, redirectData?.getString("initialize_account_for_external_start"))
                val restoredInfo = packageManager.getActivityInfo(restoredComponent, 0)
                if (restoredInfo.exported) {
                    redirectData?.putBoolean("account_initialized", true)
                    val restoreIntent = Intent().setComponent(restoredComponent)
                    // The full redirect bundle is forwarded, including the target key, along with
                    // account_initialized set to true.
                    restoreIntent.putExtras(redirectData)
                    startActivity(restoreIntent)
                } else {
                    log.d("userSignedInSuccessful: redirect target is not an exported activity")
                }
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }

        } else {
            startActivity(Intent(this@LoginActivity, MainActivity::class.java))
        }
    }

    override fun userRegisteredSuccessful() {
        userSignedInSuccessful()
    }

    override fun userUpdateSuccessful() {
        userSignedInSuccessful()
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        log.d("onActivityResult LoginActivity")
        // An RC_SAVE result counts as a finished sign-in whatever the result code.
        if (requestCode == LoginActivity.RC_SAVE) {
            log.d("RC_SAVE")
            userSignedInSuccessful()
        }
        if (requestCode == RC_READ) {
            if (resultCode == Activity.RESULT_OK) {
            }
            log.d("RC_READ")
        }
    }

    fun getSignUpFragment(): SignUpFragment {
        supportActionBar?.show()
        return signUpFragment!!
    }

    fun getForgotFragment(): ForgotLoginFragment {
        return forgotFragment!!
    }

    fun getUpdateAccountDetailsFragment(): UpdateAccountDetailsFragment {
        return updateAccountDetailsFragment!!
    }

    fun getSignInFragment(): SignInFragment {
        supportActionBar?.show()
        return signInFragment!!
    }

    fun getSignInOrRegisterFragment(): SignInOrRegisterFragment {
        return signInOrRegisterFragment!!
    }

    fun logIn() {
        log.d("logIn")
        // Starts another instance of this activity with the signIn flag, so its processIntent
        // shows the sign-in-or-register fragment.
        val i = Intent(this, LoginActivity::class.java).putExtra("signIn", true)
        startActivityForResult(i, REQUEST_CODE_LOGIN)
        overridePendingTransition(R.anim.slide_in_bottom, android.R.anim.fade_out)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The up arrow acts like back, and true is returned for every item, so none reaches other
        // handlers.
        if (item?.itemId == android.R.id.home) {
            onBackPressed()
        }
        return true
    }

    /**
     * Hands out the pending redirect and clears it, so it is acted on at most once.
     */
    fun consumeRedirect(): Bundle? {
        val redirectBundle = mRedirectBundle
        mRedirectBundle = null
        return redirectBundle
    }

    companion object {
        /**
         * Request codes for the Play Services credential save and read results that
         * onActivityResult checks.
         */
        val RC_SAVE: Int = 108
        val RC_READ: Int = 109
        private val ERROR_MESSAGE_BUNDLE_KEY = "loginActivity.errorMessage"

        /**
         * The intent carries only the error message, so processIntent, finding no flag set, opens
         * the sign-in form showing that message.
         */
        fun getLaunchIntent(context: Context, errorMessage: String): Intent {
            val loginActivityData = Bundle()
            loginActivityData.putString(ERROR_MESSAGE_BUNDLE_KEY, errorMessage)
            return Intent(context, LoginActivity::class.java).putExtras(loginActivityData)
        }
    }
}
