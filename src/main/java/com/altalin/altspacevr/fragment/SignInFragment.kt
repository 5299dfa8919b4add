/*
 * Runs the email-and-password sign-in screen: it checks the form, then moves through a chain of
 * server steps whose results come back as EventBus events handled by the onEvent methods. A
 * sign-in first requests an unauthenticated session, then signs in with the typed credentials,
 * then fetches the user's profile, and finally asks for device bindings, after which the host
 * activity is told. Tokens and profile fields from each step are kept in TokenUtil for later
 * steps. One non-cancelable progress dialog covers the whole chain and is dismissed on completion
 * or on any error. Events arrive only while the fragment is between onResume and onPause.
 */
package com.altalin.altspacevr.fragment

import android.app.Fragment
import android.app.ProgressDialog
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText

import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker
import com.altalin.altspacevr.AltspaceVrApplication
import com.altalin.altspacevr.R
import com.altalin.altspacevr.activities.LoginActivity
import com.altalin.altspacevr.event.ApiErrorEvent
import com.altalin.altspacevr.event.DeviceBindingsCreatedEvent
import com.altalin.altspacevr.event.SignedInEvent
import com.altalin.altspacevr.event.UnauthSessionEvent
import com.altalin.altspacevr.service.ApiService
import com.altalin.altspacevr.service.LoginService
import com.altalin.altspacevr.utils.SELogUtil
import com.altalin.altspacevr.utils.TokenUtil
import com.altalin.altspacevr.utils.ValidationUtil
import com.altalin.altspacevr.vo.UsersVo

import de.greenrobot.event.EventBus

import kotlinx.android.synthetic.main.fragment_sign_in.*

import retrofit.Callback
import retrofit.RetrofitError
import retrofit.client.Response

/**
 * The host activity must be a LoginActivity for the navigation buttons and implement
 * SignInListener for the final step, because both are reached by casting activity.
 */
class SignInFragment : Fragment()
{
    // The hosting activity listens for a successful sign in.
    interface SignInListener
    {
        fun userSignedInSuccessful()
    }

    private var mLoginService: LoginService? = null
    private var mApiService: ApiService? = null
    /**
     * Created in initViews and used with !! everywhere else, so it exists only after onCreateView
     * has run.
     */
    private var mSigningInDialog: ProgressDialog? = null
    private var mTracker: Tracker? = null

    companion object
    {
        // The argument bundle is attached only when a message is given, so a plain instance has
        // null arguments and onStart shows nothing.
        fun newInstance(errorMessage: String? = null): SignInFragment
        {
            log.d("newInstance")
            val signInFragment = SignInFragment()
            if (errorMessage != null)
            {
                log.d("newInstance", "adding error message to bundle")
                val args = Bundle()
                args.putString(ERROR_MESSAGE_BUNDLE_KEY, errorMessage)
                signInFragment.arguments = args
            }
            return signInFragment
        }

        val log = SELogUtil(SignInFragment::class.java)

        private val EMAIL_NOT_VALID_EMAIL_ERROR = R.string.email_address_not_valid_email_address

        // The same key is written by newInstance and read back by getErrorMessageFromExtras.
        private var ERROR_MESSAGE_BUNDLE_KEY = "signInFragment.errorMessage"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        log.d("onCreateView")

        // Obtain the shared Tracker instance.
        mTracker = (activity.application as AltspaceVrApplication).defaultTracker
        // A screen view hit is sent each time the view is created, including when it is rebuilt
        // after returning from the back stack.
        mTracker?.setScreenName(javaClass.simpleName)
        mTracker?.send(HitBuilders.ScreenViewBuilder().build())

        val rootView = inflater.inflate(R.layout.fragment_sign_in, container, false)
        // The dialog is built here, before onActivityCreated wires the buttons that can show it.
        initViews(rootView)
        return rootView
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?)
    {
        log.d("onActivityCreated")

        super.onActivityCreated(savedInstanceState)
        // The synthetic view references used by setupViews resolve only once the view exists,
        // which is why the listeners are set here rather than in onCreateView.
        setupViews()
        // The services are created after the listeners, but a button press cannot arrive before
        // this method returns, so signIn always finds them set.
        mLoginService = LoginService(activity)
        mApiService = ApiService(activity)
    }

    override fun onStart()
    {
        super.onStart()

        if (errorMessageInExtras())
            // This runs on every start, so a message passed to newInstance reappears each time the
            // fragment becomes visible again.
            showErrorToUser(getErrorMessageFromExtras())
    }

    private fun getErrorMessageFromExtras(): String?
    {
        val bundle: Bundle? = arguments
        return bundle?.getString(ERROR_MESSAGE_BUNDLE_KEY)
    }

    private fun errorMessageInExtras(): Boolean
    {
        return getErrorMessageFromExtras() != null
    }

    override fun onResume()
    {
        super.onResume()

        // Registering here and unregistering in onPause means server replies that arrive while the
        // fragment is paused are not handled by it.
        EventBus.getDefault().register(this)
    }

    override fun onPause()
    {
        super.onPause()

        EventBus.getDefault().unregister(this)
    }

    private fun initViews(view: View)
    {
        log.d("initViews")

        mSigningInDialog = ProgressDialog(activity)
        mSigningInDialog!!.isIndeterminate = true
        mSigningInDialog!!.setMessage(getString(R.string.signing_in))
        // Without cancel, the dialog stays up until a success, an ApiErrorEvent or a failed
        // profile request dismisses it.
        mSigningInDialog!!.setCancelable(false)
    }

    private fun setupViews()
    {
        log.d("setupViews")

        signInBtnForgotPassword.setOnClickListener({ })

        signInBtnSignIn.setOnClickListener({
            mTracker?.send(HitBuilders.EventBuilder()
                    .setCategory(getString(R.string.category_account))
                    .setAction(getString(R.string.action_account_login))
                    .setLabel(getString(R.string.label_account_main_sign_in_btn))
                    .build())

            signIn()
        })

        signInPasswordEditText.setOnEditorActionListener { v, actionId, event ->
            if ((event != null && (event.keyCode == KeyEvent.KEYCODE_ENTER)) || actionId == EditorInfo.IME_ACTION_DONE)
                signIn()

            // Returning false leaves the action unconsumed, so the keyboard's default handling
            // still runs after signIn.
            false
        }

        signInBtnForgotPassword.setOnClickListener({
            mTracker?.send(HitBuilders.EventBuilder()
                    .setCategory(getString(R.string.category_account))
                    .setAction(getString(R.string.action_account_forgot_password))
                    .setLabel(getString(R.string.label_account_forgot_password_btn))
                    .build())

            forgotPasswordClicked()
        })
    }

    fun signIn()
    {
        // Invalid input only marks the fields with errors; no dialog is shown and no request is
        // sent.
        if (isViewInfoValid())
        {
            mSigningInDialog!!.show()
            // The reply comes back as an UnauthSessionEvent, which continues the chain with the
            // typed credentials.
            mLoginService!!.getUnauthSession()
        }
    }

    private fun checkSignInKeyValid(): Boolean
    {
        if (mLoginService == null)
            // Builds the service on demand in case this is called before onActivityCreated has set
            // it.
            mLoginService = LoginService(activity)

        return mLoginService!!.checkSignInKeyValidSynchronous(TokenUtil.getAltspaceVrSigninKey())
    }

    private fun startOverSignInProcess()
    {
        // Dropping every stored token means the next attempt begins again from a new
        // unauthenticated session.
        TokenUtil.clearAll()
        showSignInDoneView()
    }

    private fun attemptToLoginWithSignInKey()
    {
        mLoginService!!.signIn(TokenUtil.getCSRFToken(), TokenUtil.getUnauthRailsKey(), TokenUtil.getAltspaceVrSigninKey(), true)
    }

    private fun doesUserHaveSignInKey(): Boolean
    {
        return TokenUtil.getAltspaceVrSigninKey() != null
    }

    private fun showSignInDoneView()
    {
        mSigningInDialog!!.dismiss()
    }

    private fun showSigningInView()
    {
        mSigningInDialog!!.show()
    }

    private fun isViewInfoValid(): Boolean
    {
        // The && short-circuits, so the email format is checked only once both fields are filled.
        return (validateRequiredFieldsFilled() && validateEmailAddressIsAnEmailAddress())
    }

    private fun validateRequiredFieldsFilled(): Boolean
    {
        var returnValue = false
        val emailField = signInEmailEditText
        // The password is checked only when the email is filled, so at most one of the two fields
        // shows a missing-value error at a time.
        if (requireEditTextFilled(emailField))
        {
            val passwordField = signInPasswordEditText
            if (requireEditTextFilled(passwordField))
                returnValue = true
        }
        return returnValue
    }

    private fun requireEditTextFilled(editText: EditText): Boolean
    {
        var returnValue = true

        if (!isEditTextFilled(editText))
        {
            // Built from the field's hint, so a hint of "Email" gives the error "Email is
            // required."; a filled field has its error cleared.
            editText.error = getEditTextErrorMessage(editText)
            returnValue = false
        }
        else
            editText.error = null

        return returnValue
    }

    private fun getEditTextErrorMessage(editText: EditText): String
    {
        return editText.hint.toString() + " is required."
    }

    private fun isEditTextFilled(editText: EditText): Boolean
    {
        return ValidationUtil.isEditTextFilled(editText)
    }

    private fun validateEmailAddressIsAnEmailAddress(): Boolean
    {
        var isValid = true

        // Sets or clears the email field's error on every check, so a corrected address loses its
        // old error.
        if (!ValidationUtil.isValidEmail(signInEmailEditText.text))
        {
            signInEmailEditText.error = getString(EMAIL_NOT_VALID_EMAIL_ERROR)
            isValid = false
        }
        else
            signInEmailEditText.error = null

        return isValid
    }

    private fun signUpButtonClicked()
    {
        // Adding to the back stack lets Back return to this sign-in screen after the replacement.
        activity.fragmentManager
                .beginTransaction()
                .setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out)
                .replace(R.id.activity_login_fragment_container, (activity as LoginActivity).getSignUpFragment())
                .addToBackStack(null)
                .commit()
    }

    private fun forgotPasswordClicked()
    {
        activity.fragmentManager
                .beginTransaction()
                .setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out)
                .replace(R.id.activity_login_fragment_container, (activity as LoginActivity).getForgotFragment())
                .addToBackStack(null)
                .commit()
    }

    fun onEvent(event: UnauthSessionEvent)
    {
        // Both values are kept so later steps that read them from TokenUtil can use them.
        TokenUtil.storeCSRFToken(event.data.authenticity_token)
        TokenUtil.storeUnauthRailsKey(event.data.unauthenticatedRailsSessionToken)

        log.d("onEvent", "unauthenticatedRailsSessionToken", "sign in using credentials")
        // The result arrives as a SignedInEvent on success or an ApiErrorEvent on failure.
        mLoginService!!.signIn(event.data.authenticity_token, event.data.unauthenticatedRailsSessionToken,
                signInEmailEditText.text.toString(),
                signInPasswordEditText.text.toString())
    }

    /**
     * Stores the sign-in key and session token before requesting the user's profile. The hosting
     * activity is notified once the bindings are created; a failed profile request starts over.
     * The host must implement SignInListener or the cast throws.
     */
    fun onEvent(event: SignedInEvent)
    {
        TokenUtil.storeAltspaceVrSigninKey(event.data.signin_key)
        TokenUtil.storeRailsSessionToken(event.data.authenticatedRailsSessionToken)

        mApiService!!.getMe(event.data.authenticatedRailsSessionToken, object : Callback<UsersVo>
        {
            override fun success(usersVo: UsersVo, response: Response)
            {
                log.d("getMe success")
                // Reads only the first user in the list, so the response must hold at least one
                // entry.
                TokenUtil.storeUserId(usersVo.users[0].user_id)
                TokenUtil.storeFirstName(usersVo.users[0].first_name)
                TokenUtil.storeLastName(usersVo.users[0].last_name)
                // Completion is reported through a DeviceBindingsCreatedEvent, handled below.
                mLoginService!!.startSessionForBindingsCreate()
            }

            override fun failure(error: RetrofitError)
            {
                log.d("getMe failure")
                // Clears the stored tokens and dismisses the dialog before showing the error.
                startOverSignInProcess()
                showErrorToUser(error.localizedMessage)
            }
        })
    }

    fun onEvent(@Suppress("UNUSED_PARAMETER") event: DeviceBindingsCreatedEvent)
    {
        // The dialog is dismissed before the host is notified, so it does not outlive the
        // hand-off.
        mSigningInDialog!!.dismiss()
        (activity as SignInListener).userSignedInSuccessful()
    }

    fun onEvent(errorEvent: ApiErrorEvent)
    {
        // Any step of the chain that fails lands here, so the dialog is closed whatever stage was
        // reached.
        mSigningInDialog!!.dismiss()
        showErrorToUser(errorEvent.errorDescription)
    }

    private fun showErrorToUser(errorMessage: String?)
    {
        // A null message is ignored; otherwise the Snackbar is attached to the fragment's root
        // view.
        if (errorMessage != null)
            Snackbar.make(view, errorMessage, Snackbar.LENGTH_LONG).show()
    }

    override fun onDestroyView()
    {
        super.onDestroyView()
    }
}
