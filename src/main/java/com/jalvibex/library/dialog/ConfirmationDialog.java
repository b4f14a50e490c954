/*
 * A dialog in the JalvibexConfirmationDialog style whose positive button, and negative button if
 * the layout has one, dismiss it and then notify a single OnGeneralButtonsClickListener. The
 * constructor looks the views up once through initializeViews. Because that method and the button
 * fields are protected, subclasses can override or adjust them. The layout must provide title,
 * description and positiveButton views.
 */
package com.jalvibex.library.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import com.jalvibex.library.R;
import com.jalvibex.library.util.StringUtils;
import com.jalvibex.library.util.gui.ViewUtils;

/**
 * Title, description and button dialog built from jalvibex_standard_dialog. Button text is
 * upper-cased; title and description are shown as given.
 */
public class ConfirmationDialog extends Dialog {
    private TextView mTitleView;
    private TextView mDescriptionView;
    protected TextView mPositiveButton;
    protected TextView mNegativeButton;
    private OnGeneralButtonsClickListener mClickListener;

    public ConfirmationDialog(Context context) {
        // initializeViews runs inside the constructor, so an override in a subclass executes
        // before that subclass's own field initializers.
        super(context, R.style.JalvibexConfirmationDialog);
        setContentView(R.layout.jalvibex_standard_dialog);
        initializeViews();
    }

    /**
     * Instance field initializers run before the constructor body, so both click listeners already
     * exist when initializeViews attaches them, even though they are declared below the
     * constructor.
     */
    private View.OnClickListener negativeButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The dialog is dismissed before the listener runs; with no listener set, a click only
            // closes it.
            dismiss();

            if (mClickListener != null) {
                mClickListener.onNegativeButtonClick();
            }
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
        mTitleView = (TextView) findViewById(R.id.title);
        mDescriptionView = (TextView) findViewById(R.id.description);

        mPositiveButton = (TextView) findViewById(R.id.positiveButton);
        mPositiveButton.setOnClickListener(positiveButtonClickListener);

        mNegativeButton = (TextView) findViewById(R.id.negativeButton);
        // The negative button is optional here. setNegativeButtonText, however, has no such check
        // and requires the view to be present.
        if (mNegativeButton != null) {
            mNegativeButton.setOnClickListener(negativeButtonClickListener);
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Workaround for pre-5.0
            final View contentContainer = findViewById(R.id.contentContainer);
            final int padding = ViewUtils.dipsToPixels(getContext(), 5.0f);
            contentContainer.setPadding(contentContainer.getPaddingLeft(), contentContainer.getPaddingTop(), padding, padding);
        }
    }

    @Override
    public void setTitle(int titleId) {
        mTitleView.setText(titleId);
    }

    public void setTitle(String title) {
        mTitleView.setText(title);
    }

    public void setDescription(int descriptionId) {
        mDescriptionView.setText(descriptionId);
    }

    public void setDescription(String description) {
        mDescriptionView.setText(description);
    }

    public void setPositiveButtonText(int resId) {
        // Resolves the resource and delegates to the String overload, so both paths set the button
        // through the same upper-casing call.
        setPositiveButtonText(StringUtils.toUpperCase(getContext(), getContext().getString(resId)));
    }

    public void setPositiveButtonText(String str) {
        mPositiveButton.setText(StringUtils.toUpperCase(getContext(), str));
    }

    public void setNegativeButtonText(int resId) {
        setNegativeButtonText(StringUtils.toUpperCase(getContext(), getContext().getString(resId)));
    }

    public void setNegativeButtonText(String str) {
        // This setter requires the layout to contain a negativeButton view.
        mNegativeButton.setText(StringUtils.toUpperCase(getContext(), str));
    }

    public void setOnClickListener(OnGeneralButtonsClickListener listener) {
        mClickListener = listener;
    }
}
