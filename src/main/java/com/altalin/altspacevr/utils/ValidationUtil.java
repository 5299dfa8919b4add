package com.altalin.altspacevr.utils;

import android.util.Patterns;
import android.widget.EditText;

/**
 * Form checks shared by the sign-in, sign-up, account and contacts screens.
 */
public class ValidationUtil {

    /**
     * True when the field holds something other than white space.
     */
    public static boolean isEditTextFilled(EditText editText) {
        if (editText == null || editText.getText() == null) {
            return false;
        }
        return editText.getText().toString().trim().length() > 0;
    }

    /**
     * True when the whole text is an email address. Null and empty text are not.
     */
    public static boolean isValidEmail(CharSequence text) {
        if (text == null) {
            return false;
        }
        String email = text.toString().trim();
        return email.length() > 0 && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
