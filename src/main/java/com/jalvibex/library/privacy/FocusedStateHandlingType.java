/*
 * Sorts a view into one of three focus-handling cases. Views that are not EditText are one case.
 * EditText fields whose input type carries any of three password variation flags are another, and
 * all other EditText fields are the third.
 */
package com.jalvibex.library.privacy;

import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.jalvibex.library.util.NumberUtils;

enum FocusedStateHandlingType {
    // Views which are not EditText
    None,
    // EditText views without a password input type
    GeneralEdit,
    // EditText views with a password input type
    PasswordEdit;

    /**
     * Starts from None and changes the result only for EditText. Any one of the three password
     * flags is enough for PasswordEdit.
     */
    static FocusedStateHandlingType get(View view) {
        FocusedStateHandlingType type = FocusedStateHandlingType.None;

        if (view instanceof EditText) {
            EditText editText = (EditText)view;
            if (NumberUtils.isFlagSet(editText.getInputType(), InputType.TYPE_NUMBER_VARIATION_PASSWORD) ||
                NumberUtils.isFlagSet(editText.getInputType(), InputType.TYPE_TEXT_VARIATION_PASSWORD) ||
                NumberUtils.isFlagSet(editText.getInputType(), InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)) {
                type = FocusedStateHandlingType.PasswordEdit;
            } else {
                type = FocusedStateHandlingType.GeneralEdit;
            }
        }
        return type;
    }
}
