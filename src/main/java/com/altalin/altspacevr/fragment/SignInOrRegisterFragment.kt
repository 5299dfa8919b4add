/*
 * Shows the first login screen, whose two buttons swap in the sign-in or sign-up fragment supplied
 * by the hosting LoginActivity. The wait dialog is built when the view is created, the
 * LoginService once the activity exists, and the button listeners are wired after that, so the
 * synthetic button views already exist. When a SignedInWithSigninKeyEvent reaches onEvent, the
 * dialog is closed and the activity finishes with RESULT_OK. The helpers for checking and using a
 * stored sign-in key read their keys from TokenUtil.
 */
package com.altalin.altspacevr.fragment

import android.app.Activity
import android.app.ProgressDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.altalin.altspacevr.R
import com.altalin.altspacevr.activities.LoginActivity
import com.altalin.altspacevr.event.SignedInWithSigninKeyEvent
import com.altalin.altspacevr.event.UnauthSessionEvent
import com.altalin.altspacevr.service.LoginService
import com.altalin.altspacevr.utils.SELogUtil
import com.altalin.altspacevr.utils.TokenUtil

import kotlinx.android.synthetic.main.fragment_sign_in_or_register.*

class SignInOrRegisterFragment : BusFragment() {
    // Needs the activity, so it stays null until onActivityCreated; checkSignInKeyValid also
    // creates it if it is still null.
    private var mLoginService: LoginService? = null
    // Dereferenced with !! elsewhere, so any use before onCreateView has run throws a
    // NullPointerException.
    private var mWaitDialog: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_sign_in_or_register, container, false)
        initViews(view)

        return view
    }

    private fun initViews(view: View) {
        mWaitDialog = ProgressDialog(activity)
        mWaitDialog!!.isIndeterminate = true
        mWaitDialog!!.setMessage(getString(R.string.wait))
        // Non-cancelable, so the back key cannot close it; only the explicit dismiss calls in this
        // class close it.
        mWaitDialog!!.setCancelable(false)
    }

    private fun setupViews() {
        log.d("setupViews")
        // Synthetic properties resolve against the fragment's view, so this only works after
        // onCreateView has returned it.
        signInBtnSignIn.setOnClickListener({
            gotoSigninFragment()
        });
        signInBtnSignUp.setOnClickListener({
            gotoSignUpFragment()
        });
    }

    private fun gotoSigninFragment() {
        // addToBackStack(null) lets the back key return to this screen. The cast throws
        // ClassCastException if the host is not a LoginActivity.
        fragmentManager.beginTransaction()
            .setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out)
            .replace(R.id.activity_login_fragment_container, (activity as LoginActivity).getSignInFragment())
            .addToBackStack(null)
            .commit()
    }

    private fun gotoSignUpFragment() {
        fragmentManager.beginTransaction()
            .setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out)
            .replace(R.id.activity_login_fragment_container, (activity as LoginActivity).getSignUpFragment())
            .addToBackStack(null)
            .commit()
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        mLoginService = LoginService(activity)

        setupViews()
    }

    fun onEvent(event: UnauthSessionEvent) {
    }


    private fun doesUserHaveSignInKey(): Boolean {
        return (TokenUtil.getAltspaceVrSigninKey() != null)
    }

    // Runs synchronously, so the calling thread waits until the check returns.
    private fun checkSignInKeyValid(): Boolean {
        if(mLoginService == null)
            mLoginService = LoginService(activity)

        return mLoginService!!.checkSignInKeyValidSynchronous(TokenUtil.getAltspaceVrSigninKey())
    }

    private fun startOverSignInProcess() {
        // Clears every stored token, including the sign-in key read by the other helpers here.
        TokenUtil.clearAll()
        if(mWaitDialog!!.isShowing){
            mWaitDialog!!.dismiss()
        }
    }

    private fun attemptToLoginWithSignInKey() {
        mLoginService!!.signIn(TokenUtil.getCSRFToken(), TokenUtil.getUnauthRailsKey(),
            TokenUtil.getAltspaceVrSigninKey(), true)
    }

    // The dialog is dismissed before finish() so it is not left showing on a closing activity.
    // RESULT_OK tells the launching activity that sign-in succeeded.
    fun onEvent(event: SignedInWithSigninKeyEvent){
        if(mWaitDialog!!.isShowing){
            mWaitDialog!!.dismiss()
        }
        activity.setResult(Activity.RESULT_OK)
        activity.finish()
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        private val log = SELogUtil(SignInOrRegisterFragment::class.java)

        fun newInstance(): SignInOrRegisterFragment {
            return SignInOrRegisterFragment()
        }

    }
}
