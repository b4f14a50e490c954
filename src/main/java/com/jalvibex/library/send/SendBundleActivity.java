/*
 * Shows the report screen and turns its outcome into a queued job for the current bundle
 * generation. onCreate takes the initial screenshot, stops ScreenCapture and restores drawn paths.
 * Tapping the image round-trips the paths through EditScreenshotActivity, and each time the
 * screenshot is redrawn from the untouched original plus the current paths. Send stores the
 * annotated image and builds a SendBundleInfo. Both Send and a confirmed Discard end in close,
 * which queues the generation, advances it and restarts capture, while Back only restarts capture.
 */
package com.jalvibex.library.send;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.jalvibex.library.JalvibexEnvironment;
import com.jalvibex.library.R;
import com.jalvibex.library.activity.EditScreenshotActivity;
import com.jalvibex.library.data.CompositeVideoInfo;
import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.dialog.ConfirmationDialog;
import com.jalvibex.library.dialog.OnGeneralButtonsClickListenerAdapter;
import com.jalvibex.library.resourcestore.ResourceStore;
import com.jalvibex.library.screencapture.ScreenCapture;
import com.jalvibex.library.serverapi.data.CreateIssueRequest;
import com.jalvibex.library.view.ColoredPath;

import java.util.ArrayList;

/**
 * The report screen: the screenshot (tap it to draw on it), a description and the reporter's
 * e-mail, then Send or Discard. Recording stops while it is open, so the report holds what
 * happened before it; the next generation starts when the screen closes.
 */
public class SendBundleActivity extends Activity {
    /**
     * Request code that onActivityResult matches to recognize the editor's result.
     */
    private static final int EDIT_SCREENSHOT_REQUEST = 1;

    private Bitmap mScreenshot;
    private ArrayList<ColoredPath> mPaths = new ArrayList<>();
    private ImageView mScreenshotView;
    private EditText mDescriptionView;
    private EditText mEmailView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final JalvibexEnvironment env = JalvibexEnvironment.getInstance();
        if (!env.isInitialized()) {
            // Without an initialized environment there is nothing to report, so the screen closes
            // at once.
            finish();
            return;
        }
        setContentView(R.layout.jalvibex_report_send_bundle);

        mScreenshot = env.getInitialScreenshot();
        ScreenCapture.getInstance().stop();
        // The flag set here is cleared again in restartCapture, which Back, Send and a confirmed
        // Discard all reach.
        env.getPreferences().putIsSendBundleDialogShown(true);

        mScreenshotView = (ImageView) findViewById(R.id.jalvibex_report_screenshot);
        mDescriptionView = (EditText) findViewById(R.id.jalvibex_report_description);
        mEmailView = (EditText) findViewById(R.id.jalvibex_report_email);
        // On recreation the paths come from the saved state; the e-mail is only prefilled on a
        // fresh start, since the EditText restores its own text.
        if (savedInstanceState != null) {
            mPaths = savedInstanceState.getParcelableArrayList(EditScreenshotActivity.EXTRA_PATHS);
        } else {
            mEmailView.setText(env.getEmail());
        }
        showScreenshot();

        mScreenshotView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The current paths go to the editor, and its result replaces them wholesale in
                // onActivityResult.
                Intent intent = new Intent(SendBundleActivity.this, EditScreenshotActivity.class)
                        .putParcelableArrayListExtra(EditScreenshotActivity.EXTRA_PATHS, mPaths);
                startActivityForResult(intent, EDIT_SCREENSHOT_REQUEST);
            }
        });
        findViewById(R.id.jalvibex_report_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                send();
            }
        });
        findViewById(R.id.jalvibex_report_discard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ConfirmationDialog dialog = new ConfirmationDialog(SendBundleActivity.this);
                dialog.setTitle(R.string.jalvibex_report_discard_title);
                dialog.setDescription(R.string.jalvibex_report_discard_text);
                dialog.setPositiveButtonText(R.string.jalvibex_report_discard);
                dialog.setNegativeButtonText(R.string.jalvibex_report_cancel);
                dialog.setOnClickListener(new OnGeneralButtonsClickListenerAdapter() {
                    @Override
                    public void onPositiveButtonClick() {
                        // A confirmed discard queues the generation for removal instead of sending
                        // it.
                        close(null);
                    }
                });
                dialog.show();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the paths keeps the drawing across recreation; onCreate reads them back.
        outState.putParcelableArrayList(EditScreenshotActivity.EXTRA_PATHS, mPaths);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled edit or missing data keeps the previous paths and leaves the shown image
        // unchanged.
        if (requestCode == EDIT_SCREENSHOT_REQUEST && resultCode == RESULT_OK && data != null) {
            mPaths = data.getParcelableArrayListExtra(EditScreenshotActivity.EXTRA_PATHS);
            showScreenshot();
        }
    }

    /**
     * Back leaves the recording going in the same generation, with nothing sent or removed.
     */
    @Override
    public void onBackPressed() {
        restartCapture();
        super.onBackPressed();
    }

    private void showScreenshot() {
        Bitmap annotated = getAnnotatedScreenshot();
        // With no initial screenshot the image view is hidden rather than left empty.
        mScreenshotView.setVisibility(annotated == null ? View.GONE : View.VISIBLE);
        mScreenshotView.setImageBitmap(annotated);
    }

    private Bitmap getAnnotatedScreenshot() {
        if (mScreenshot == null) {
            return null;
        }
        // Drawing onto a mutable copy keeps mScreenshot unmarked, so removed strokes disappear on
        // the next redraw instead of staying burned into the bitmap.
        Bitmap result = mScreenshot.copy(Bitmap.Config.ARGB_8888, true);
        EditScreenshotActivity.drawPaths(new Canvas(result), result.getWidth(), mPaths);
        return result;
    }

    private void send() {
        JalvibexEnvironment env = JalvibexEnvironment.getInstance();
        Bitmap annotated = getAnnotatedScreenshot();
        // Without a screenshot no annotated image is stored.
        if (annotated != null) {
            env.getResourceStore().setAnnotatedScreenshot(annotated);
        }
        // The address is trimmed once, and that same value goes to the environment and to the
        // report.
        String email = mEmailView.getText().toString().trim();
        env.setEmail(email);

        SendBundleInfo info = new SendBundleInfo();
        info.Type = CreateIssueRequest.Type.Bug;
        info.Description = mDescriptionView.getText().toString();
        info.Email = email;
        // Video info is wrapped here at send time, before close advances the generation.
        info.VideoInfo = new CompositeVideoInfo(env.getCurrentVideoInfo());
        close(info);
    }

    /**
     * Queues the current generation to be sent with info, or removed when info is null, then
     * records into the next generation.
     */
    private void close(SendBundleInfo info) {
        ResourceStore store = JalvibexEnvironment.getInstance().getResourceStore();
        // The generation is read before increaseBundleGeneration, so the queued number is the one
        // this report covers, and capture restarts only afterwards.
        int generation = store.getCurrentBundleGeneration();
        if (info != null) {
            SendBundleManager.getInstance().addGenerationToSend(info, generation);
        } else {
            SendBundleManager.getInstance().addGenerationToRemove(generation);
        }
        store.increaseBundleGeneration();
        restartCapture();
        finish();
    }

    private void restartCapture() {
        JalvibexEnvironment env = JalvibexEnvironment.getInstance();
        env.getPreferences().putIsSendBundleDialogShown(false);
        // Capture restarts with the environment's current settings, so the permission and video
        // checks are taken afresh each time.
        ScreenCapture.getInstance().start(this, env.getCurrentVideoInfo(),
                env.needToRequestExternalStoragePermission(), env.getVideoSettings().isVideoRecordingPossible());
    }
}
