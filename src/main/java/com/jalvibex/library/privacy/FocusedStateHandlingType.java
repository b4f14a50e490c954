/*
 * Sorts a view into one of three focus-handling cases. Views that are not EditText are one case.
 * EditText fields whose input type has one of three password variations are another, and
 * all other EditText fields are the third.
 */
package com.jalvibex.library.privacy;

import android.text.InputType;
import android.view.View;
import android.widget.EditText;

enum FocusedStateHandlingType {
    // Views which are not EditText
    None,
    // EditText views without a password input type
    GeneralEdit,
    // EditText views with a password input type
    PasswordEdit;

    /**
     * Starts from None and changes the result only for EditText. A text or number field with any
     * of the three password variations is a PasswordEdit; the variations are values, not flags.
     */
    static FocusedStateHandlingType get(View view) {
        FocusedStateHandlingType type = FocusedStateHandlingType.None;

        if (view instanceof EditText) {
            EditText editText = (EditText)view;
            int variation = editText.getInputType() & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION);
            if (variation == (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD) ||
                variation == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD) ||
                variation == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)) {
                type = FocusedStateHandlingType.PasswordEdit;
            } else {
                type = FocusedStateHandlingType.GeneralEdit;
            }
        }
        return type;
    }
}
