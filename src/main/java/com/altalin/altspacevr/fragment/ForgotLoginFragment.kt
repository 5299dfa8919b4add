/*
 * Sends a password reset request in two round trips. emailInstructions asks LoginService for an
 * unauthenticated session and disables the button. The UnauthSessionEvent handler stores the
 * returned tokens and submits the email with them. The ForgotPasswordEvent or ApiErrorEvent
 * handler then reports the outcome and enables the button again. The button and the keyboard
 * action both start this path, and the handlers read the views found in onCreateView.
 */
package com.altalin.altspacevr.fragment

import android.os.Bundle
import android.support.design.widget.Snackbar
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import com.altalin.altspacevr.R
import com.altalin.altspacevr.event.ApiErrorEvent
import com.altalin.altspacevr.event.ForgotPasswordEvent
import com.altalin.altspacevr.event.UnauthSessionEvent
import com.altalin.altspacevr.service.LoginService
import com.altalin.altspacevr.utils.SELogUtil
import com.altalin.altspacevr.utils.TokenUtil

/**
 * A screen that lets a user request password reset instructions by email.
 */
class ForgotLoginFragment : BusFragment() {
    private var mEmailInstructionsButton: Button? = null
    private var mEmailFieldEditText: EditText? = null
    private var mLoginService: LoginService? = null
    /**
     * String resource id, resolved with getString when the error is shown.
     */
    private val EMAIL_NOT_VALID_EMAIL_ERROR = R.string.email_address_not_valid_email_address


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created in onCreate with the activity; every later call reaches it through !!.
        mLoginService = LoginService(activity)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_forgot_login, container, /* attachToRoot */false)
        initViews(v)
        setUpViews()
        return v
    }

    private fun initViews(view: View) {
        mEmailInstructionsButton = view.findViewById<Button>(R.id.forgot_login_submit_button)
        mEmailFieldEditText = view.findViewById<EditText>(R.id.forgot_login_email_edittext)
    }

    private fun setUpViews() {
        // Relies on initViews having already found both views, because of the !! calls.
        mEmailInstructionsButton!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                emailInstructions()
            }
        })

        mEmailFieldEditText!!.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(textView: TextView, actionId: Int, event: KeyEvent?): Boolean {
                // && binds tighter than ||, so either an Enter key event or the Done action
                // submits. Returning false leaves the default editor handling in place.
                if (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {
                    emailInstructions()
                }
                return false
            }
        })
    }

    fun emailInstructions() {

        mLoginService!!.getUnauthSession();
        // Stays disabled until a result handler re-enables it, which blocks repeat submits while
        // the request is pending; if no reply arrives, it stays disabled.
        mEmailInstructionsButton!!.setEnabled(false)


    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


    fun onEvent(event: UnauthSessionEvent) {
        // Both tokens are stored before forgotPassword, which also receives them directly.
        TokenUtil.storeCSRFToken(event.data.authenticity_token)
        TokenUtil.storeUnauthRailsKey(event.data.unauthenticatedRailsSessionToken)
        // Reads the field when the reply arrives, so text edited after tapping is what gets sent.
        mLoginService!!.forgotPassword(event.data.authenticity_token, event.data.unauthenticatedRailsSessionToken, mEmailFieldEditText!!.getText()
                .toString())

    }

    fun onEvent(event: ForgotPasswordEvent) {
        // Clearing the field error drops an earlier invalid-email message.
        mEmailFieldEditText!!.error = null
        mEmailInstructionsButton!!.setEnabled(true)
        Snackbar.make(view, "Please check your email for instructions.", Snackbar.LENGTH_LONG).show()
    }

    fun onEvent(event: ApiErrorEvent) {
        // Only an exact match with the network_error string is shown as a snackbar; any other API
        // error is shown on the field as an invalid email.
        if (event.errorDescription.equals(getString(R.string.network_error))) {
            Snackbar.make(view, event.errorDescription, Snackbar.LENGTH_LONG).show()
        } else {
            mEmailFieldEditText!!.error = getString(EMAIL_NOT_VALID_EMAIL_ERROR)
        }
        mEmailInstructionsButton!!.setEnabled(true)
    }

    companion object {
        private val log = SELogUtil(ForgotLoginFragment::class.java)

        fun newInstance(): ForgotLoginFragment {
            val fragment = ForgotLoginFragment()

            return fragment
        }
    }
}
