/*
 * Collects sign-up details, checks them locally, then drives a chain of LoginService calls whose
 * replies arrive as event objects handled by the onEvent methods. A register click requests an
 * unauthenticated session, and that reply triggers signUp. A successful registration triggers
 * signIn, and the sign-in reply requests a second unauthenticated session whose reply creates
 * device bindings. The mSessionQueryForDeviceBindings flag is the shared state that tells the two
 * session replies apart, and tokens pass between steps through TokenUtil. A non-cancelable
 * progress dialog stays up until device bindings are created or an ApiErrorEvent arrives.
 */
package com.altalin.altspacevr.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.altalin.altspacevr.AltspaceVrApplication;
import com.altalin.altspacevr.R;
import com.altalin.altspacevr.event.ApiErrorEvent;
import com.altalin.altspacevr.event.DeviceBindingsCreatedEvent;
import com.altalin.altspacevr.event.RegisteredEvent;
import com.altalin.altspacevr.event.SignedInEvent;
import com.altalin.altspacevr.event.UnauthSessionEvent;
import com.altalin.altspacevr.service.LoginService;
import com.altalin.altspacevr.utils.SELogUtil;
import com.altalin.altspacevr.utils.TokenUtil;
import com.altalin.altspacevr.utils.ValidationUtil;

public class SignUpFragment extends BusFragment {

    /**
     * Minimum password length in characters: a 7-character password fails
     * doesPasswordMeetRequirements, while an 8-character one passes.
     */
    private static final int PASSWORD_MIN_LENGTH = 8;
    private static final int EMAIL_NOT_VALID_EMAIL_ERROR = R.string.email_address_not_valid_email_address;
    private static final int PASSWORDS_DO_NOT_MATCH_ERROR = R.string.passwords_do_not_match_error;
    private static final int PASSWORD_DOESNT_MEET_REQUIREMENTS_ERROR = R.string.password_does_not_meet_requirements;
    private static final int TERMS_AND_CONDITIONS_NOT_ACCEPTED_ERROR = R.string.terms_conditions_not_accepted_error;
    private static final int TERMS_AND_CONDITIONS_DIALOG_NEGATIVE_BUTTON_TEXT = R.string.terms_and_conditions_dialog_negative_button;
    private static final int TERMS_AND_CONDITIONS_DIALOG_POSITIVE_BUTTON_TEXT = R.string.terms_and_conditions_dialog_positive_button;
    private EditText mFirstNameEditText;
    private EditText mLastNameEditText;
    private EditText mUsernameEditText;
    private EditText mEmailEditText;
    private EditText mPasswordEditText;
    private CheckBox mEmailOptIn;
    private CheckBox mTermsConditionsCheckbox;
    private Button mTermsAndConditionsButton;
    private Button mRegisterButton;
    private ProgressDialog mSigningUpDialog;
    private LoginService mLoginService;
    private SELogUtil log = new SELogUtil(SignUpFragment.class);
    /**
     * False while the first session reply is awaited, which leads to sign-up. The SignedInEvent
     * handler sets it true so the next session reply creates device bindings instead, and that
     * handler then resets it to false.
     */
    private boolean mSessionQueryForDeviceBindings = false;
    private Tracker mTracker;

    public static SignUpFragment newInstance() {
        SignUpFragment fragment = new SignUpFragment();
        return fragment;
    }

    public SignUpFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retrieve the service to make calls
        mLoginService = new LoginService(getActivity());

        // The cast requires the activity's Application to be AltspaceVrApplication. The tracker
        // then records one screen view named by the class's simple name, SignUpFragment.
        AltspaceVrApplication application = (AltspaceVrApplication) getActivity()
                .getApplication();
        mTracker = application.getDefaultTracker();
        mTracker.setScreenName(this.getClass().getSimpleName());
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_sign_up, container, false);
        initViews(v);
        setupViews();
        return v;
    }

    private void initViews(View view) {
        mFirstNameEditText = (EditText) view.findViewById(R.id.sign_up_first_name_edittext);
        mLastNameEditText = (EditText) view.findViewById(R.id.sign_up_last_name_edittext);
        mUsernameEditText = (EditText) view.findViewById(R.id.sign_up_username_edittext);
        mEmailEditText = (EditText) view.findViewById(R.id.sign_up_email_edittext);
        mPasswordEditText = (EditText) view.findViewById(R.id.sign_up_password_edittext);
        mEmailOptIn = (CheckBox) view.findViewById(R.id.sign_up_email_opt_in_checkbox);
        mTermsConditionsCheckbox = (CheckBox) view.findViewById(R.id.sign_up_terms_conditions_checkbox);
        mTermsAndConditionsButton = (Button) view.findViewById(R.id.sign_up_terms_conditions_button);
        mRegisterButton = (Button) view.findViewById(R.id.sign_up_register_button);
        // Not cancelable, so the user cannot dismiss it; only the ApiErrorEvent and
        // DeviceBindingsCreatedEvent handlers close it.
        mSigningUpDialog = new ProgressDialog(getActivity());
        mSigningUpDialog.setIndeterminate(true);
        mSigningUpDialog.setMessage(getString(R.string.signing_up));
        mSigningUpDialog.setCancelable(false);
    }

    private void setupViews() {
        mTermsAndConditionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTermsAndConditions();
            }
        });

        mRegisterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The analytics event is sent on every click, before validation, so invalid
                // attempts are counted too.
                mTracker.send(new HitBuilders.EventBuilder().setCategory
                        (getString(R.string.category_account)).setAction(getString(R.string.action_account_signup))
                        .setLabel(getString(R.string.label_account_main_sign_up_btn)).build());
                if (isViewInfoValid()) {
                    startRegisteringUser();
                }
            }
        });
    }

    private boolean isViewInfoValid() {
        // The && chain short-circuits: required fields are checked first, then email format, then
        // password length. Only the first failing check sets an error, so a field checked after it
        // keeps whatever error it showed before.
        return (validateRequiredFieldsFilled() && validateEmailAddressIsAnEmailAddress() && validatePasswordMeetsRequirements());
    }

    private boolean validatePasswordMeetsRequirements() {
        boolean isValid = true;
        if (!doesPasswordMeetRequirements()) {
            mPasswordEditText.setError(getString(PASSWORD_DOESNT_MEET_REQUIREMENTS_ERROR));
            isValid = false;
        } else {
            mPasswordEditText.setError(null);
        }
        return isValid;
    }

    private boolean doesPasswordMeetRequirements() {
        return (mPasswordEditText.getText().length() >= PASSWORD_MIN_LENGTH);
    }

    private boolean validateEmailAddressIsAnEmailAddress() {
        boolean isValid = true;
        if (!ValidationUtil.isValidEmail(mEmailEditText.getText())) {
            mEmailEditText.setError(getString(EMAIL_NOT_VALID_EMAIL_ERROR));
            isValid = false;
        } else {
            mEmailEditText.setError(null);
        }
        return isValid;
    }

    private boolean validateRequiredFieldsFilled() {
        // Stops at the first empty field in form order; for example, with first and last name both
        // empty, only the first-name field gets an error. The terms checkbox is checked last in
        // this chain.
        return (requireEditTextFilled(mFirstNameEditText) && requireEditTextFilled(mLastNameEditText)
                && requireEditTextFilled(mUsernameEditText) && requireEditTextFilled(mEmailEditText)
                && requireEditTextFilled(mPasswordEditText) && requireTermsAndConditionsChecked());
    }

    private boolean requireTermsAndConditionsChecked() {
        boolean isTermsAndConditionsChecked = true;
        if (!isTermsAndConditionsChecked()) {
            mTermsConditionsCheckbox.setError(getString(TERMS_AND_CONDITIONS_NOT_ACCEPTED_ERROR));
            isTermsAndConditionsChecked = false;
        } else {
            mTermsConditionsCheckbox.setError(null);
        }
        return isTermsAndConditionsChecked;
    }

    private String getEditTextErrorMessage(EditText editText) {
        // Builds the message from the field's hint, so a field hinted Email shows "Email is
        // required."
        return editText.getHint() + " is required.";
    }

    private boolean isTermsAndConditionsChecked() {
        return mTermsConditionsCheckbox.isChecked();
    }

    private boolean requireEditTextFilled(EditText editText) {
        boolean isFilled = true;
        if (!isEditTextFilled(editText)) {
            editText.setError(getEditTextErrorMessage(editText));
            isFilled = false;
        } else {
            editText.setError(null);
        }
        return isFilled;
    }

    private boolean isEditTextFilled(EditText editText) {
        return ValidationUtil.isEditTextFilled(editText);
    }

    private void showTermsAndConditions() {
        new AlertDialog
                .Builder(getActivity())
                .setNegativeButton(TERMS_AND_CONDITIONS_DIALOG_NEGATIVE_BUTTON_TEXT, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mTermsConditionsCheckbox.setChecked(false);
                    }
                })
                .setPositiveButton(TERMS_AND_CONDITIONS_DIALOG_POSITIVE_BUTTON_TEXT, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mTermsConditionsCheckbox.setChecked(true);
                    }
                })
                .setTitle(R.string.terms_and_conditions)
                .setView(R.layout.dialog_terms_and_conditions)
                .show();
    }

    private void startRegisteringUser() {
        // First step of the chain; the reply arrives in onEvent(UnauthSessionEvent) with the flag
        // still false, which leads to signUp.
        mSigningUpDialog.show();
        mLoginService.getUnauthSession();
    }

    public void onEvent(UnauthSessionEvent unauthSessionEvent){
        // Both tokens are stored on every session reply, so later calls read the newest values
        // from TokenUtil.
        TokenUtil.storeCSRFToken(unauthSessionEvent.data.authenticity_token);
        TokenUtil.storeUnauthRailsKey(unauthSessionEvent.data.unauthenticatedRailsSessionToken);
        if (mSessionQueryForDeviceBindings) {
            // Reset before the call so any later session reply goes down the sign-up path again.
            mSessionQueryForDeviceBindings = false;
            // Handles the second session reply, after sign-in: it binds the device using the fresh
            // tokens and the user id held by TokenUtil.
            mLoginService.createDeviceBindings(TokenUtil.getCSRFToken(), TokenUtil.getUnauthRailsKey(),
                    TokenUtil.getUserId());
        } else {
            // The password field is passed twice, filling both the password and its confirmation,
            // and the two checkbox states are sent as booleans.
            mLoginService.signUp(unauthSessionEvent.data.authenticity_token, unauthSessionEvent.data.unauthenticatedRailsSessionToken,
                    mFirstNameEditText.getText().toString(), mLastNameEditText.getText().toString(), mUsernameEditText.getText().toString(),
                    mEmailEditText.getText().toString(), mPasswordEditText.getText().toString(), mPasswordEditText.getText().toString(),
                    mEmailOptIn.isChecked(), mTermsConditionsCheckbox.isChecked());
        }
    }

    public void onEvent(RegisteredEvent registeredEvent) {
        // Only a non-null result goes on to sign in with the same email and password; with null
        // data no further call is made and the progress dialog stays shown.
        if (registeredEvent.data != null) {
            mLoginService.signIn(TokenUtil.getCSRFToken(), TokenUtil.getUnauthRailsKey(),
                    mEmailEditText.getText().toString(), mPasswordEditText.getText().toString());
        }
    }

    public void onEvent(ApiErrorEvent errorEvent) {
        // An API error at any stage ends the flow here: the dialog closes and the description is
        // shown in a long Snackbar.
        mSigningUpDialog.dismiss();
        showErrorToUser(errorEvent.errorDescription);
    }

    public void onEvent(DeviceBindingsCreatedEvent deviceBindingsCreatedEvent) {
        // The cast requires the hosting activity to implement SignUpListener; otherwise a
        // ClassCastException is thrown after the dialog is dismissed.
        mSigningUpDialog.dismiss();
        ((SignUpListener) getActivity()).userRegisteredSuccessful();
    }

    public void onEvent(SignedInEvent signedInEvent) {
        // store the return keys from signing in
        TokenUtil.storeAltspaceVrSigninKey(signedInEvent.data.signin_key);
        // These keys are written before the flag is set and the second session request is sent, so
        // the device-binding step follows a completed sign-in.
        TokenUtil.storeRailsSessionToken(signedInEvent.data.authenticatedRailsSessionToken);
        mSessionQueryForDeviceBindings = true;
        mLoginService.getUnauthSession();
    }

    private void showErrorToUser(String errorMessage) {
        // getView must be non-null here, so this relies on the fragment's view still existing when
        // the error arrives.
        Snackbar
                .make(getView(), errorMessage, Snackbar.LENGTH_LONG)
                .show();
    }

    /**
     * Reads the field's current text, so it reflects any edits made after registration.
     */
    public String getEmail() {
        return mEmailEditText.getText().toString();
    }

    public String getPassword() {
        return mPasswordEditText.getText().toString();
    }

    /**
     * The hosting activity implements this, and it is called once device bindings are created,
     * which marks sign-up as complete.
     */
    public interface SignUpListener {
         void userRegisteredSuccessful();
     }
}
