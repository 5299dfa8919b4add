/*
 * Shows a form where the user completes their account: name, username, email, password, an email
 * opt-in and acceptance of the terms. When the view is created, a blocking progress dialog appears
 * and a sign-in is started with stored tokens. The SignedInWithSigninKeyEvent reply stores the
 * user id, pre-fills any known fields and hides the dialog. Pressing update validates the form and
 * sends the details; UserInfoUpdatedEvent then triggers a second sign-in, and
 * DeviceBindingsUpdatedEvent tells the hosting activity, which must implement UpdateListener, that
 * the update succeeded. Any ApiErrorEvent hides the dialog and shows the server's message in a
 * snackbar.
 */
package com.altalin.altspacevr.fragment

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText

import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker
import com.altalin.altspacevr.AltspaceVrApplication
import com.altalin.altspacevr.R
import com.altalin.altspacevr.activities.MainActivity
import com.altalin.altspacevr.event.ApiErrorEvent
import com.altalin.altspacevr.event.DeviceBindingsUpdatedEvent
import com.altalin.altspacevr.event.SignedInWithSigninKeyEvent
import com.altalin.altspacevr.event.UnauthSessionEvent
import com.altalin.altspacevr.event.UserInfoUpdatedEvent
import com.altalin.altspacevr.service.LoginService
import com.altalin.altspacevr.utils.SELogUtil
import com.altalin.altspacevr.utils.TokenUtil
import com.altalin.altspacevr.utils.ValidationUtil

import org.jetbrains.anko.longToast

class UpdateAccountDetailsFragment : BusFragment() {


    /**
     * Null until the SignedInWithSigninKeyEvent handler sets it, and passed unchanged to
     * updateUserInfo, so an update sent before that reply carries a null id.
     */
    private var mUserId: String? = null
    private val log = SELogUtil(UpdateAccountDetailsFragment::class.java)
    private var mFirstNameEditText: EditText? = null
    private var mLastNameEditText: EditText? = null
    private var mUsernameEditText: EditText? = null
    private var mEmailEditText: EditText? = null
    private var mPasswordEditText: EditText? = null
    private var mEmailOptIn: CheckBox? = null
    private var mTermsConditionsCheckbox: CheckBox? = null
    private var mTermsAndConditionsButton: Button? = null
    private var mUpdateButton: Button? = null
    private var mExistingAccountButton: Button? = null
    /**
     * Built in initViews and non-cancelable, so it blocks input from the sign-in or update call
     * until a result or error handler dismisses it.
     */
    private var mUpdatingDialog: ProgressDialog? = null
    private var mLoginService: LoginService? = null
    private var mTracker: Tracker? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The cast throws ClassCastException if the application object is not an
        // AltspaceVrApplication.
        val application = activity.application as AltspaceVrApplication
        mTracker = application.defaultTracker
        mTracker?.setScreenName(javaClass.simpleName)
        mTracker?.send(HitBuilders.ScreenViewBuilder().build())

        // Created here in onCreate because onCreateView, which runs later, immediately calls
        // signIn on it through setupViews.
        mLoginService = LoginService(activity)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_update_account_details, container, false)
        // initViews must run first: setupViews reads the fields it assigns, and they would still
        // be null otherwise.
        initViews(view)
        setupViews()
        activity.longToast(R.string.complete_account_details)
        return view
    }

    private fun initViews(view: View) {
        mFirstNameEditText = view.findViewById<EditText>(R.id.update_account_details_first_name_edittext)
        mLastNameEditText = view.findViewById<EditText>(R.id.update_account_details_last_name_edittext)
        mUsernameEditText = view.findViewById<EditText>(R.id.update_account_details_username_edittext)
        mEmailEditText = view.findViewById<EditText>(R.id.update_account_details_email_edittext)
        mPasswordEditText = view.findViewById<EditText>(R.id.update_account_details_password_edittext)
        mEmailOptIn = view.findViewById<CheckBox>(R.id.update_account_details_email_opt_in_checkbox)
        mTermsConditionsCheckbox = view.findViewById<CheckBox>(R.id.update_account_details_terms_conditions_checkbox)
        mTermsAndConditionsButton = view.findViewById<Button>(R.id.update_account_details_terms_conditions_button)
        mUpdateButton = view.findViewById<Button>(R.id.update_account_details_update_button)
        mExistingAccountButton = view.findViewById<Button>(R.id.login_existing_account_button)
        mUpdatingDialog = ProgressDialog(activity)
        mUpdatingDialog?.isIndeterminate = true
        mUpdatingDialog?.setMessage(getString(R.string.updating))
        mUpdatingDialog?.setCancelable(false)
    }

    private fun setupViews() {
        mTermsAndConditionsButton?.setOnClickListener { showTermsAndConditions() }
        mUpdateButton?.setOnClickListener {
            // Both the analytics event and the network request are skipped when validation fails,
            // leaving only the field errors as feedback.
            if (isViewInfoValid()) {
                mTracker?.send(HitBuilders.EventBuilder()
                        .setCategory(getString(R.string.category_account))
                        .setAction(getString(R.string.action_account_update_account))
                        .setLabel(getString(R.string.label_account_update_account_btn))
                        .build())
                startUpdatingUser()
            }
        }
        mExistingAccountButton?.setOnClickListener {
            mTracker?.send(HitBuilders.EventBuilder()
                    .setCategory(getString(R.string.category_account))
                    .setAction(getString(R.string.action_account_existing_account))
                    .setLabel(getString(R.string.label_account_existing_account_btn))
                    .build())
            val intent = Intent(activity, MainActivity::class.java)
            // The screen is left by starting MainActivity with the boolean extra "logOut" set to
            // true.
            intent.putExtra("logOut", true)
            startActivity(intent)
        }

        // The trailing false separates this first sign-in from the one sent after an update, which
        // passes true; the reply fills the form.
        mUpdatingDialog?.show()
        mLoginService?.signIn(TokenUtil.getCSRFToken(), TokenUtil.getUnauthRailsKey(), TokenUtil.getAltspaceVrSigninKey(), false)
    }

    private fun isViewInfoValid(): Boolean {
        // The && chain short-circuits, so only the first failing group is checked and flagged;
        // with an empty last name, the email and password checks never run and keep any old error.
        return validateRequiredFieldsFilled() && validateEmailAddressIsAnEmailAddress() && validatePasswordMeetsRequirements()
    }

    private fun validatePasswordMeetsRequirements(): Boolean {
        if (doesPasswordMeetRequirements()) {
            mPasswordEditText?.error = null
            return true
        } else {
            mPasswordEditText?.error = getString(PASSWORD_DOESNT_MEET_REQUIREMENTS_ERROR)
            return false
        }
    }

    private fun doesPasswordMeetRequirements(): Boolean {
        // A plain length check, so any characters count; for example, a 7-character password fails
        // and an 8-character one passes.
        return mPasswordEditText!!.text.length >= PASSWORD_MIN_LENGTH
    }

    private fun validateEmailAddressIsAnEmailAddress(): Boolean {
        val emailEditText = mEmailEditText!!
        if (ValidationUtil.isValidEmail(emailEditText.text)) {
            emailEditText.error = null
            return true
        } else {
            emailEditText.error = getString(EMAIL_NOT_VALID_EMAIL_ERROR)
            return false
        }
    }

    private fun validateRequiredFieldsFilled(): Boolean {
        // Stops at the first empty field, so only that field shows an error; the terms checkbox is
        // checked last, after all five text fields.
        return requireEditTextFilled(mFirstNameEditText) &&
                requireEditTextFilled(mLastNameEditText) &&
                requireEditTextFilled(mUsernameEditText) &&
                requireEditTextFilled(mEmailEditText) &&
                requireEditTextFilled(mPasswordEditText) &&
                requireTermsAndConditionsChecked()
    }

    private fun requireTermsAndConditionsChecked(): Boolean {
        if (isTermsAndConditionsChecked()) {
            // CheckBox inherits setError from TextView, so the terms box can show the same error
            // icon as the text fields.
            mTermsConditionsCheckbox?.error = null
            return true
        } else {
            mTermsConditionsCheckbox?.error = getString(TERMS_AND_CONDITIONS_NOT_ACCEPTED_ERROR)
            return false
        }
    }

    /**
     * Builds the message from the field's hint; a hint of "Username" gives "Username is required."
     * The cast throws if the hint is null or is not a String.
     */
    private fun getEditTextErrorMessage(editText: EditText) = "${editText.hint as String} is required."

    private fun isTermsAndConditionsChecked() = mTermsConditionsCheckbox!!.isChecked

    private fun requireEditTextFilled(editText: EditText?): Boolean {
        // The !! throws NullPointerException if the view lookup in initViews returned null.
        if (!isEditTextFilled(editText!!)) {
            editText.error = getEditTextErrorMessage(editText)
            return false
        } else {
            editText.error = null
            return true
        }
    }

    private fun isEditTextFilled(editText: EditText) = ValidationUtil.isEditTextFilled(editText)


    private fun showTermsAndConditions() {
        // Either dialog button sets the terms checkbox directly, overriding whatever state the
        // user left it in.
        AlertDialog.Builder(activity)
                .setNegativeButton(TERMS_AND_CONDITIONS_DIALOG_NEGATIVE_BUTTON_TEXT, { dialog, which -> mTermsConditionsCheckbox!!.isChecked = false })
                .setPositiveButton(TERMS_AND_CONDITIONS_DIALOG_POSITIVE_BUTTON_TEXT, { dialog, which -> mTermsConditionsCheckbox!!.isChecked = true })
                .setTitle(R.string.terms_and_conditions)
                .setView(R.layout.dialog_terms_and_conditions)
                .show()
    }

    private fun startUpdatingUser() {
        mUpdatingDialog?.show()
        // Field values are sent exactly as typed, untrimmed; the opt-in value is read even when
        // the sign-in handler has hidden the checkbox.
        mLoginService?.updateUserInfo(mUserId, mFirstNameEditText!!.text.toString(),
                mLastNameEditText!!.text.toString(),
                mUsernameEditText!!.text.toString(),
                mEmailEditText!!.text.toString(),
                mPasswordEditText!!.text.toString(),
                mEmailOptIn!!.isChecked)
    }

    fun onEvent(event: UnauthSessionEvent) {
        // Later signIn calls read the CSRF token through TokenUtil.getCSRFToken(), so they use the
        // token stored here.
        TokenUtil.storeCSRFToken(event.data.authenticity_token)
    }

    fun onEvent(event: UserInfoUpdatedEvent) {
        // Signs in again with the flag set to true; completion is reported through
        // DeviceBindingsUpdatedEvent rather than by this handler.
        mLoginService!!.signIn(TokenUtil.getCSRFToken(), TokenUtil.getUnauthRailsKey(), TokenUtil.getAltspaceVrSigninKey(), true)
    }

    fun onEvent(event: SignedInWithSigninKeyEvent) {
        val body = event.data
        val user = body.user
        mUserId = user.user_id
        // Only non-null server values overwrite a field, so text the user typed stays in any field
        // the server leaves empty.
        if (user.unconfirmed_email != null) mEmailEditText!!.setText(user.unconfirmed_email)
        if (user.first_name != null) mFirstNameEditText!!.setText(user.first_name)
        if (user.last_name != null) mLastNameEditText!!.setText(user.last_name)
        if (user.username != null) mUsernameEditText!!.setText(user.username)
        // An account already opted in has the checkbox hidden but not changed; its current checked
        // state is still sent on update.
        if (user.email_opt_in) mEmailOptIn!!.setVisibility(View.GONE)

        // Guarded because the dialog may already be closed when this event arrives.
        if (mUpdatingDialog!!.isShowing()) mUpdatingDialog!!.dismiss()
    }

    /**
     * The cast throws ClassCastException if the hosting activity does not implement
     * UpdateListener.
     */
    fun onEvent(event: DeviceBindingsUpdatedEvent) {
        (activity as UpdateListener).userUpdateSuccessful()
    }

    fun onEvent(errorEvent: ApiErrorEvent) {
        // Dismissed unconditionally, so the form becomes usable again after any failed sign-in or
        // update.
        mUpdatingDialog!!.dismiss()
        val errorDescription = errorEvent.errorDescription
        showErrorToUser(errorDescription)
    }

    private fun showErrorToUser(errorMessage: String) {
        // Uses the fragment's root view, which is null once onDestroyView has run.
        Snackbar.make(view, errorMessage, Snackbar.LENGTH_LONG).show()
    }

    /**
     * Public accessors for the current contents of the email and password fields.
     */
    fun getEmail():String {
        return mEmailEditText!!.text.toString()
    }

    fun getPassword():String {
        return mPasswordEditText!!.text.toString()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Closes the dialog together with the view, so a dialog still open is not left attached to
        // the activity window.
        mUpdatingDialog?.dismiss()
    }

    /**
     * Must be implemented by the hosting activity; onEvent(DeviceBindingsUpdatedEvent) calls it
     * through a cast.
     */
    interface UpdateListener {
        fun userUpdateSuccessful()
    }



    companion object {

        private val EMAIL_NOT_VALID_EMAIL_ERROR = R.string.email_address_not_valid_email_address
        /**
         * Declared var, although nothing in this class reassigns it.
         */
        private var PASSWORD_MIN_LENGTH = 8
        private val PASSWORD_DOESNT_MEET_REQUIREMENTS_ERROR = R.string.password_does_not_meet_requirements
        private val TERMS_AND_CONDITIONS_NOT_ACCEPTED_ERROR = R.string.terms_conditions_not_accepted_error
        private val TERMS_AND_CONDITIONS_DIALOG_NEGATIVE_BUTTON_TEXT = R.string.terms_and_conditions_dialog_negative_button
        private val TERMS_AND_CONDITIONS_DIALOG_POSITIVE_BUTTON_TEXT = R.string.terms_and_conditions_dialog_positive_button

        /**
         * Takes no arguments and sets no Bundle; all the screen's data comes from the sign-in
         * reply.
         */
        fun newInstance(): UpdateAccountDetailsFragment {
            val fragment = UpdateAccountDetailsFragment()
            return fragment
        }
    }
}
