/*
 * Asks at most two questions in order. Storage comes first, only when the caller allows it and it
 * is not yet granted; screen-capture consent follows, only when videos are allowed. Every path
 * ends in finishWith, which hands the outcome to ScreenCapture and closes without animation.
 */
package com.jalvibex.library;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;

import com.jalvibex.library.screencapture.ScreenCapture;

/**
 * A screen with no UI that asks for the storage permission and for screen capture, then hands the
 * answer to ScreenCapture, which records video or, without it, events only.
 */
public class RequestPermissionsActivity extends Activity {
    private static final String EXTRA_ALLOW_EXTERNAL_STORAGE = "jalvibex.allowExternalStorage";
    private static final String EXTRA_ALLOW_VIDEOS = "jalvibex.allowVideos";
    /**
     * The two request codes are not checked in the callbacks, since only one request of each kind
     * is ever in flight.
     */
    private static final int REQUEST_STORAGE = 1;
    private static final int REQUEST_SCREEN_CAPTURE = 2;

    public static Intent getIntent(Context context, boolean allowExternalStorage, boolean allowVideos) {
        return new Intent(context, RequestPermissionsActivity.class)
                .putExtra(EXTRA_ALLOW_EXTERNAL_STORAGE, allowExternalStorage)
                .putExtra(EXTRA_ALLOW_VIDEOS, allowVideos);
    }

    /**
     * Checks against the environment's application. With no application it returns false.
     */
    public static boolean isPermissionGranted(String permission) {
        return isPermissionGranted(JalvibexEnvironment.getInstance().getApplication(), permission);
    }

    public static boolean isPermissionGranted(Context context, String permission) {
        return context != null && context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation the prompts are not asked again, because the request already in
        // flight delivers its result to the recreated activity.
        if (savedInstanceState == null) {
            if (getIntent().getBooleanExtra(EXTRA_ALLOW_EXTERNAL_STORAGE, false)
                    && !isPermissionGranted(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE);
            } else {
                requestScreenCapture();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Grant results are ignored. A refused storage permission still goes on to the
        // screen-capture step.
        requestScreenCapture();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The capture data is passed on only on RESULT_OK. A refusal reaches ScreenCapture with
        // null data.
        finishWith(resultCode, resultCode == RESULT_OK ? data : null);
    }

    /**
     * A device without screen capture gives no video; events are recorded all the same.
     */
    private void requestScreenCapture() {
        MediaProjectionManager manager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        // When videos are not allowed, this finishes as cancelled without showing the capture
        // prompt.
        if (!getIntent().getBooleanExtra(EXTRA_ALLOW_VIDEOS, false)) {
            finishWith(RESULT_CANCELED, null);
        } else if (manager == null) {
            JalvibexEnvironment.getInstance().setNoVideoReason(JalvibexEnvironment.NoVideoReason.UnsupportedDevice);
            finishWith(RESULT_CANCELED, null);
        } else {
            startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_SCREEN_CAPTURE);
        }
    }

    private void finishWith(int resultCode, Intent data) {
        ScreenCapture.getInstance().handleActivityResult(resultCode, data, isDestroyed());
        finish();
        // Zero animations keep this UI-less screen from showing a transition as it closes.
        overridePendingTransition(0, 0);
    }
}
