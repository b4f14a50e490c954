/*
 * A dialog in the JalvibexDialog2Buttons style, built either from a caller's layout or from a one-
 * or two-button layout chosen by Type. A tap outside the content area only dismisses it. Button
 * taps dismiss it and then notify the OnGeneralButtonsClickListener. Unlike ConfirmationDialog,
 * this dialog upper-cases the title, shows button text as given, and accepts negative-button text
 * even when the layout has no such button.
 */
package com.jalvibex.library.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalvibex.library.R;
import com.jalvibex.library.util.StringUtils;
import com.jalvibex.library.util.gui.ViewUtils;

public class DialogWithNButtons extends Dialog {
    private View mTopLevelContainer;
    private View mContentContainer;
    private TextView mTitleView;
    private TextView mDescriptionView;
    protected Button mPositiveButton;
    protected Button mNegativeButton;
    private OnGeneralButtonsClickListener mClickListener;

    public enum Type {
        OneButton,
        TwoButtons
    }

    /**
     * A custom layout must provide the topLevelContainer, contentContainer and positiveButton
     * views, which initializeViews uses directly; title and description are needed only once their
     * setters are called.
     */
    public DialogWithNButtons(Context context, int layoutResourceId) {
        super(context, R.style.JalvibexDialog2Buttons);
        setContentView(layoutResourceId);
        initializeViews();
    }

    public DialogWithNButtons(Context context, Type type) {
        super(context, R.style.JalvibexDialog2Buttons);

        // Any value other than OneButton, including null, selects the two-button layout.
        if (type == Type.OneButton) {
            setContentView(R.layout.jalvibex_dialog_1_button);
        } else {
            setContentView(R.layout.jalvibex_dialog_2_buttons);
        }
        initializeViews();
    }

    public DialogWithNButtons(
            Context context,
            String title,
            String description,
            String positiveButton,
            String negativeButton) {
        // Always uses the two-button layout. The title passes through setTitle, so it is shown
        // upper-cased.
        this(context, Type.TwoButtons);
        setTitle(title);
        setDescription(description);
        setPositiveButtonText(positiveButton);
        setNegativeButtonText(negativeButton);
    }

    private View.OnClickListener negativeButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dismiss();

            if (mClickListener != null) {
                mClickListener.onNegativeButtonClick();
            }
        }
    };

    /**
     * Closes without notifying the listener, so a tap outside the content counts as neither a
     * positive nor a negative choice.
     */
    private View.OnClickListener simplyCloseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dismiss();
        }
    };

    private View.OnClickListener positiveButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dismiss();

            if (mClickListener != null) {
                mClickListener.onPositiveButtonClick();
            }
        }
    };

    protected void initializeViews() {
        mTopLevelContainer = findViewById(R.id.topLevelContainer);
        mTopLevelContainer.setOnClickListener(simplyCloseClickListener);

        mContentContainer = findViewById(R.id.contentContainer);
        // Setting a click listener makes the content container consume taps inside it, so they do
        // not fall through to the top-level container and close the dialog.
        mContentContainer.setOnClickListener(ViewUtils.sEmptyClickListener);

        mTitleView = (TextView) findViewById(R.id.title);
        mDescriptionView = (TextView) findViewById(R.id.description);

        mPositiveButton = (Button) findViewById(R.id.positiveButton);
        mPositiveButton.setOnClickListener(positiveButtonClickListener);

        mNegativeButton = (Button) findViewById(R.id.negativeButton);
        if (mNegativeButton != null) {
            mNegativeButton.setOnClickListener(negativeButtonClickListener);
        }
    }

    @Override
    public void setTitle(int titleId) {
        // Both setTitle overloads upper-case the text before showing it.
        String title = StringUtils.toUpperCase(getContext(), getContext().getString(titleId));
        mTitleView.setText(title);
    }

    public void setTitle(String title) {
        String upTitle=StringUtils.toUpperCase(getContext(),title);
        mTitleView.setText(upTitle);
    }

    public void setDescription(int descriptionId) {
        mDescriptionView.setText(descriptionId);
    }

    public void setDescription(String description) {
        mDescriptionView.setText(description);
    }

    public void setPositiveButtonText(int resId) {
        setPositiveButtonText(getContext().getString(resId));
    }

    public void setPositiveButtonText(String str) {
        mPositiveButton.setText(str);
    }

    public void setNegativeButtonText(int resId) {
        setNegativeButtonText(getContext().getString(resId));
    }

    public void setNegativeButtonText(String str) {
        // The null check lets one-button layouts accept this call and ignore it.
        if (mNegativeButton != null) {
            mNegativeButton.setText(str);
        }
    }

    public void setOnClickListener(OnGeneralButtonsClickListener listener) {
        mClickListener = listener;
    }

    /**
     * Converts density-independent pixels to pixels using this dialog's context, for subclasses
     * that size views in code.
     */
    protected int dipToPixels(float dip) {
        return ViewUtils.dipsToPixels(getContext(), dip);
    }
}
