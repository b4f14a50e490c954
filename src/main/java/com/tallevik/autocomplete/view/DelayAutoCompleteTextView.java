/*
 * Debounces the parent's filtering: each keystroke cancels the pending filter message and posts a
 * new one, so only text left unchanged for 750 ms reaches the adapter's filter.
 */
package com.tallevik.autocomplete.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ProgressBar;

/**
 * A search box that looks suggestions up only once typing pauses, showing its loading indicator
 * meanwhile.
 */
public class DelayAutoCompleteTextView extends AutoCompleteTextView {
    /**
     * The minimum number of characters before filtering starts; it applies only when
     * setDefaultThreshold is called.
     */
    private static final int DEFAULT_THRESHOLD = 2;
    private static final long DELAY_MILLIS = 750;
    private static final int FILTER = 1;
    private ProgressBar loadingIndicator;

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            // arg1 carries the keyCode, so the parent receives the same arguments it would have
            // got without the delay.
            DelayAutoCompleteTextView.super.performFiltering((CharSequence) message.obj, message.arg1);
        }
    };

    public DelayAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDefaultThreshold() {
        setThreshold(DEFAULT_THRESHOLD);
    }

    public void setLoadingIndicator(ProgressBar loadingIndicator) {
        this.loadingIndicator = loadingIndicator;
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        if (loadingIndicator != null) {
            loadingIndicator.setVisibility(View.VISIBLE);
        }
        // Typing "ab" and then "abc" within 750 ms removes the "ab" message, so only "abc" is
        // filtered.
        handler.removeMessages(FILTER);
        handler.sendMessageDelayed(handler.obtainMessage(FILTER, keyCode, 0, text), DELAY_MILLIS);
    }

    @Override
    public void onFilterComplete(int count) {
        // The indicator shown on each keystroke is hidden once the results arrive.
        if (loadingIndicator != null) {
            loadingIndicator.setVisibility(View.GONE);
        }
        super.onFilterComplete(count);
    }
}
