/*
 * Captures the app's own screen through a MediaProjection virtual display into an ImageReader and
 * feeds each frame to a MediaCodecWrapper that writes video fragments of bounded length. Each
 * fragment is recorded in PersistentCompositeVideoInfo and given its own events file. start either
 * asks for permission through RequestPermissionsActivity or, when neither videos nor external
 * storage are allowed, runs a timer that cuts event-only fragments. handleActivityResult then
 * builds the virtual display, or falls back to that timer. Every frame is handled on a background
 * handler thread under a shared encoding lock, where it may be replaced by a zero-filled
 * placeholder, have its secure views hidden, or be held back by skip strategies and encoded later.
 * stop releases the projection and closes the encoder, and the last encoded frame can be read back
 * as a cropped Bitmap.
 */
package com.jalvibex.library.screencapture;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;

import com.jalvibex.library.JalvibexEnvironment;
import com.jalvibex.library.JalvibexException;
import com.jalvibex.library.RequestPermissionsActivity;
import com.jalvibex.library.VideoSettings;
import com.jalvibex.library.data.PersistentCompositeVideoInfo;
import com.jalvibex.library.data.VideoInfoItem;
import com.jalvibex.library.encode.mediacodec.MediaCodecWrapper;
import com.jalvibex.library.encode.mediacodec.VideoUtilities;
import com.jalvibex.library.events.ActivityLifecycleAdapter;
import com.jalvibex.library.events.manager.EventsManager;
import com.jalvibex.library.privacy.SecureViewsArea;
import com.jalvibex.library.privacy.SecureViewsAreaType;
import com.jalvibex.library.privacy.SecureViewsManager;
import com.jalvibex.library.privacy.ViewState;
import com.jalvibex.library.resourcestore.JalvibexPreferences;
import com.jalvibex.library.resourcestore.ResourceStore;
import com.jalvibex.library.serverapi.data.event.Scope;
import com.jalvibex.library.util.CollectionUtils;
import com.jalvibex.library.util.DeviceInfoProvider;
import com.jalvibex.library.util.FileUtils;
import com.jalvibex.library.util.LogWrapper;
import com.jalvibex.library.util.RectangleUtils;
import com.jalvibex.library.util.SizeCompat;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ScreenCapture {
  /**
   * After a rotation seen while in secure mode, frames closer than this to that rotation still get
   * a placeholder. For example, a rotation at 1,000 ms forces placeholders for frames stamped
   * before 1,700 ms.
   */
  private static final long KEEP_SECURE_MODE_AFTER_ORIENTATION_CHANGED_PERIOD_MS = 700;
  /**
   * Secure view states are gathered from this many ms before the frame timestamp up to the
   * timestamp, so a view visible shortly before the frame is still hidden.
   */
  private static final long HIDE_VIEW_ADDITIONAL_PERIOD_MS = 150;
  private static final String sLogTag = ScreenCapture.class.getSimpleName();
  /**
   * Created on the first getInstance call and kept from then on.
   */
  private static ScreenCapture sInstance;
  /**
   * Set by handleActivityResult, then stopped and cleared by stop.
   */
  private static MediaProjection sMediaProjection;

  /**
   * Runs on the thread started in the constructor. It delivers ImageReader callbacks, virtual
   * display callbacks, lifecycle re-evaluation and the delayed skipped-frame encoding.
   */
  private final Handler mHandler;

  private VirtualDisplay mVirtualDisplay;
  private ImageReader mImageReader;
  private MediaCodecWrapper mMediaCodecWrapper;
  private ResourceStore mResourceStore;
  private PersistentCompositeVideoInfo mVideoInfo;
  /**
   * The environment's video encoding sync object. It guards the encoder, the display and the
   * capture flags across frame callbacks, stop and the SkipFramesHelper runnables.
   */
  private final Object mEncodingSynchronizeObject;
  /**
   * Frame size in the normalized size from DeviceInfoProvider. getLastFrame also uses it to
   * rebuild the bitmap.
   */
  private int mWidth;
  private int mHeight;
  private MediaProjectionManager mProjectionManager;
  private Listener mListener;
  /**
   * Screenshot source, taken from the encoder's previous frame buffer after a real frame is
   * encoded. It is null after a reset or a placeholder, and getLastFrame then returns null.
   */
  private ByteBuffer mLastFrameBuffer;
  /**
   * Allocated lazily at the VideoSettings frame size. stop drops it, so the next session allocates
   * it again at the size current then.
   */
  private ByteBuffer mPlaceholderFrameBuffer;
  /**
   * Start time of the current fragment, with or without video. -1 means no fragment has started
   * since construction or stop, which isAfterRestart checks.
   */
  private long mFirstFrameTimestampMs = -1;
  /**
   * -1 until the first angle is read, so the first reading never counts as a rotation.
   */
  private int mLastRotationAngle = -1;
  /**
   * Starts at 0, so forced secure mode stays off until a rotation is recorded during secure mode.
   */
  private long mRotationAngleChangedInSecureModeMs;
  private final Object mLastFrameBufferSyncObject = new Object();

  /**
   * Scratch list, cleared for each frame, holding each secure view's rectangle in frame
   * coordinates before merging.
   */
  private final List<Rect> mNormalizedViewRects = new ArrayList<>();
  /**
   * Native-order int buffer handed to VideoUtilities.hideRects, with 4 ints per merged rect in the
   * order left, right, top, bottom. It is grown only when too small.
   */
  private IntBuffer mHiddenViewsRectsBuffer;
  private int[] mHiddenViewsRectsInts;

  private CollectEventsOnlyHelper mCollectEventsOnlyHelper;
  private final SkipFramesHelper mSkipFramesHelper = new SkipFramesHelper();
  /**
   * True from a granted projection until stop. Frame callbacks and the skipped-frame runnable do
   * nothing while it is false.
   */
  private boolean mIsScreenCaptureStarted;

  private final Object mIsLocalSecureModeSyncObject = new Object();
  /**
   * Reports whether the current frame was replaced by a placeholder. stop clears it directly,
   * without generating a capture event.
   */
  private boolean mIsLocalSecureMode;

  /**
   * The handler thread is started before its looper is read, as getLooper needs a running thread.
   * The encoding lock is the environment's shared video encoding sync object.
   */
  private ScreenCapture() {
    final HandlerThread handlerThread = new HandlerThread("background thread");
    handlerThread.start();
    mHandler = new Handler(handlerThread.getLooper());

    mCollectEventsOnlyHelper = new CollectEventsOnlyHelper();
    mEncodingSynchronizeObject = JalvibexEnvironment.getInstance().getVideoEncodingSyncObject();
  }

  public static ScreenCapture getInstance() {
    if (sInstance == null) {
      sInstance = new ScreenCapture();
    }

    return sInstance;
  }

  /**
   * Copies the saved frame under its lock into an mWidth x mHeight ARGB bitmap, then crops the
   * horizontal padding from both sides. For example, a 720x1280 portrait frame with padding 10
   * becomes the region starting at x=10, 700 wide. Returns null when no frame is saved.
   */
  public Bitmap getLastFrame() {
    Bitmap bmp;

    synchronized (mLastFrameBufferSyncObject) {
      if (mLastFrameBuffer == null)
        return null;

      ((Buffer) mLastFrameBuffer).rewind();
      bmp = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
      bmp.copyPixelsFromBuffer(mLastFrameBuffer);
    }

    // Uses the orientation stored by updateLastFrameBuffer when this frame was saved, not the
    // current one.
    int screenOrientation = JalvibexEnvironment.getInstance().getPreferences().getScreenshotOrientation();
    final int padding = JalvibexEnvironment.getInstance().getDeviceInfoProvider().getHorizontalPadding(JalvibexEnvironment.getInstance().getApplication());
    final Bitmap cropped;

    // In landscape the padding lies along the frame's height, matching normalizeRect, which adds
    // it to top and bottom there.
    if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
      cropped = Bitmap.createBitmap(bmp, 0, padding, bmp.getWidth(), bmp.getHeight() - padding * 2);
    } else {
      cropped = Bitmap.createBitmap(bmp, padding, 0, bmp.getWidth() - padding * 2, bmp.getHeight());
    }

    bmp.recycle();

    return cropped;
  }

  public boolean isLocalSecureMode() {
    synchronized (mIsLocalSecureModeSyncObject) {
      return mIsLocalSecureMode;
    }
  }

  /**
   * The flag is written under its own lock. A capture event is then generated on every call, even
   * when the value does not change.
   */
  private void setLocalSecureMode(boolean secureMode) {
    synchronized (mIsLocalSecureModeSyncObject) {
      mIsLocalSecureMode = secureMode;
    }

    JalvibexEnvironment.getInstance().generateCaptureEvent();
  }

  public void setListener(Listener listener) {
    mListener = listener;
  }

  /**
   * Keeps the video info and clears any saved screenshot. With both options off, it starts
   * event-only fragments and notifies the listener at once. Otherwise it fetches the projection
   * manager, which handleActivityResult needs, and opens RequestPermissionsActivity without a
   * transition animation.
   */
  public void start(final Activity activity, PersistentCompositeVideoInfo videoInfo, boolean allowExternalStorage, final boolean allowVideos) {
    mVideoInfo = videoInfo;
    mResourceStore = JalvibexEnvironment.getInstance().getResourceStore();

    // Clears the stored screenshot so getLastFrame cannot return a frame from an earlier session.
    resetLastFrameBuffer();

    if (!allowVideos && !allowExternalStorage) {
      mCollectEventsOnlyHelper.startTimer();

      if (mListener != null) {
        mListener.onInitialized();
      }
    } else {
      mProjectionManager = (MediaProjectionManager) JalvibexEnvironment.getInstance().getApplication().getSystemService(Context.MEDIA_PROJECTION_SERVICE);

      activity.startActivity(RequestPermissionsActivity.getIntent(activity, allowExternalStorage, allowVideos));
      activity.overridePendingTransition(0 , 0);
    }
  }

  /**
   * Runs under the encoding lock so no frame is being encoded while the display, projection,
   * reader and encoder are torn down in that order. On API levels below Lollipop, only the encoder
   * and the helper state are reset.
   */
  public void stop() {
    synchronized (mEncodingSynchronizeObject) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        if (mVirtualDisplay != null) {
          mVirtualDisplay.release();
          mVirtualDisplay = null;
        }

        if (sMediaProjection != null) {
          sMediaProjection.stop();
          sMediaProjection = null;
        }

        if (mImageReader != null) {
          mImageReader.close();
          mImageReader = null;
        }
      }

      // Closes the encoder one standard frame duration before now, in microseconds, and converts
      // the returned end time back to ms for the fragment duration. For example, with a 100 ms
      // frame and now at 10,000 ms, the call is close(9,900,000).
      if (mMediaCodecWrapper != null) {
        long frameDurationMs = JalvibexEnvironment.getInstance().getVideoSettings().getStandardFrameDuration(TimeUnit.MILLISECONDS);
        long currentTimeMs = System.currentTimeMillis();
        long videoFileDurationMs = currentTimeMs - frameDurationMs;
        long endStreamTimestampMs = mMediaCodecWrapper.close(videoFileDurationMs * 1000L) / 1000;
        updateVideoInfoItem(endStreamTimestampMs - mFirstFrameTimestampMs);
        JalvibexEnvironment.getInstance().getEventsManager().setMaxTimestamp(currentTimeMs);
        mMediaCodecWrapper = null;
      }

      // Resetting these makes the next frame start a new fragment (isAfterRestart becomes true),
      // drops any pending skipped-frame encoding and clears the active skip strategies.
      mPlaceholderFrameBuffer = null;
      mCollectEventsOnlyHelper.stopTimer();
      mSkipFramesHelper.cancelSkippedFrameEncoding();
      mIsScreenCaptureStarted = false;
      mIsLocalSecureMode = false;
      mFirstFrameTimestampMs = -1;
    }
  }

  /**
   * The adapter only posts lifecycle re-evaluation to the background handler. The caller has to
   * register it with the Application for frames to be released after a skip.
   */
  public Application.ActivityLifecycleCallbacks getActivityLifecycleCallbacks() {
    return mSkipFramesHelper.activityLifecycleAdapter;
  }

  /**
   * When not destroyed, null data is treated as a refused projection. Old fragments are cleaned up
   * if their video mode differs from this session. On success the display is built; otherwise a
   * reason is recorded and event-only fragments start. The listener is notified in every case,
   * including when destroyed.
   */
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public void handleActivityResult(int resultCode, Intent data, boolean isDestroyed) {
    if (!isDestroyed) {
      sMediaProjection = data == null ? null : mProjectionManager.getMediaProjection(resultCode, data);

      final boolean result = sMediaProjection != null;
      removeExistingFragmentsIfNecessary(result);

      if (result) {
        mIsScreenCaptureStarted = true;

        // The virtual display renders at the normalized size rather than the real pixel size, but
        // with the real density.
        int density = JalvibexEnvironment.getInstance().getApplication().getResources().getDisplayMetrics().densityDpi;
        final SizeCompat cropParameters = JalvibexEnvironment.getInstance().getDeviceInfoProvider().getNormalizedDpSize(JalvibexEnvironment.getInstance().getApplication());
        mWidth = cropParameters.getWidth();
        mHeight = cropParameters.getHeight();
        // Holds up to 3 images. Frames are taken with acquireLatestImage, so older ones are
        // dropped when frames pile up.
        mImageReader = ImageReader.newInstance(mWidth, mHeight, PixelFormat.RGBA_8888, 3);
        mVirtualDisplay = sMediaProjection.createVirtualDisplay("screencap",
            mWidth, mHeight, density,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC | DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY,
            mImageReader.getSurface(), null, mHandler);
        // Frames arrive on mHandler's thread through ImageAvailableListener.
        mImageReader.setOnImageAvailableListener(new ImageAvailableListener(), mHandler);
      } else {
        // Only an Unknown reason is replaced, so a reason set elsewhere is kept.
        if (JalvibexEnvironment.getInstance().getNoVideoReason() == JalvibexEnvironment.NoVideoReason.Unknown) {
          JalvibexEnvironment.getInstance().setNoVideoReason(JalvibexEnvironment.NoVideoReason.UserDisabled);
        }

        mCollectEventsOnlyHelper.startTimer();
      }
    }

    if (mListener != null) {
      mListener.onInitialized();
    }
  }

  private void removeExistingFragmentsIfNecessary(boolean hasVideoInSession) {
    Set<Map.Entry<String, VideoInfoItem>> videos = mVideoInfo.getEntries();
    // With no recorded fragments nothing is removed.
    final boolean videoExists = videos.size() > 0;

    if (videoExists) {
      Map.Entry<String, VideoInfoItem>[] entries = videos.toArray(new Map.Entry[videos.size()]);

      // Only the first entry is checked: old fragments are removed when their video mode
      // differs from the current session
      if (entries[0].getValue().HasVideo != hasVideoInSession) {
        mResourceStore.removeOldFragmentsAsync(JalvibexEnvironment.getInstance().getVideoSettings().getFileExtension(), System.currentTimeMillis() - 1, true);
      }
    }
  }

  /**
   * Sets the duration of the entry stored under the encoder's current output path and writes it
   * back. Does nothing when there is no encoder or path, and logs a warning when no entry is
   * stored. Returns the entry, or null.
   */
  private VideoInfoItem updateVideoInfoItem(long durationMs) {
    VideoInfoItem videoInfoItem = null;

    if (mMediaCodecWrapper != null && mMediaCodecWrapper.getOutputFilePath() != null) {
      videoInfoItem = mVideoInfo.get(mMediaCodecWrapper.getOutputFilePath());

      if (videoInfoItem == null) {
        LogWrapper.warn(sLogTag, "Didn't find VideoInfoItem for path [" + mMediaCodecWrapper.getOutputFilePath() + "] in updateVideoInfoItem() method. durationMs = " + durationMs);
      } else {
        videoInfoItem.DurationMs = durationMs;
      }

      mVideoInfo.put(mMediaCodecWrapper.getOutputFilePath(), videoInfoItem);
    }

    return videoInfoItem;
  }

  /**
   * Starts a new video fragment. The first call creates and initializes the encoder. Later calls
   * first set the old fragment's duration to the new start minus its start, then flush the encoder
   * to end one frame before the new start, taking flush's returned time as the new start. Returns
   * that start for the caller's frame.
   */
  private long initializeEncoder(long startStreamTimestampMs) throws IOException, JalvibexException {
    VideoSettings settings = JalvibexEnvironment.getInstance().getVideoSettings();
    EventsManager eventsManager = JalvibexEnvironment.getInstance().getEventsManager();
    boolean generateNew = mMediaCodecWrapper == null;

    if (!generateNew) {
      // The old fragment's duration uses the requested start, before flush can adjust it.
      long videoTimestampMs = startStreamTimestampMs - mFirstFrameTimestampMs;
      updateVideoInfoItem(videoTimestampMs);
    }

    if (mMediaCodecWrapper == null) {
      mMediaCodecWrapper = new MediaCodecWrapper();
      mMediaCodecWrapper.initialize(settings);
    } else {
      // For example, with a start of 60,000 ms and a 100 ms frame, the flush ends at 59,900,000
      // µs.
      long endStreamTimestampUs = (startStreamTimestampMs - settings.getStandardFrameDuration(TimeUnit.MILLISECONDS)) * 1000L;
      startStreamTimestampMs = mMediaCodecWrapper.flush(endStreamTimestampUs) / 1000L;
    }

    String videoPath = JalvibexEnvironment.getInstance().getResourceStore().getVideoFragmentPath(startStreamTimestampMs, settings.getFileExtension(), true);
    // HasVideo is true here. removeExistingFragmentsIfNecessary compares this flag against the
    // session's video mode.
    mVideoInfo.put(videoPath, new VideoInfoItem(startStreamTimestampMs, true));
    mMediaCodecWrapper.setOutputFilePath(videoPath);

    // generateNew tells the events manager whether this is a fresh encoder or a split of a running
    // one.
    eventsManager.setEventsFilePath(mMediaCodecWrapper.getOutputFilePath(), startStreamTimestampMs, generateNew);
    LogWrapper.info(sLogTag, "Start fragment with video with path [" + videoPath + "] and timestamp " + startStreamTimestampMs);
    mFirstFrameTimestampMs = startStreamTimestampMs;

    return startStreamTimestampMs;
  }

  /**
   * The size is 4 bytes per pixel of the VideoSettings frame size; for example, 360x640 gives
   * 921,600 bytes. After put, the position sits at the end, and encodePlaceholder rewinds it
   * before each use.
   */
  private ByteBuffer getPlaceholderFrameBuffer() {
    if (mPlaceholderFrameBuffer == null) {
      VideoSettings settings = JalvibexEnvironment.getInstance().getVideoSettings();
      int byteCount = settings.getFrameSize().getWidth() * settings.getFrameSize().getHeight() * 4;
      mPlaceholderFrameBuffer = ByteBuffer.allocateDirect(byteCount);
      byte[] byteArray = new byte[byteCount];

      for (int i = 0; i < byteCount; ++i) {
        byteArray[i] = 0;
      }

      mPlaceholderFrameBuffer.put(byteArray);
    }

    return mPlaceholderFrameBuffer;
  }

  /**
   * The argument counts ints, not rects. The capacity check compares it with the IntBuffer
   * capacity, which counts ints. Allocation doubles it for headroom: 3 merged rects need 12 ints,
   * so 96 bytes are allocated, giving a capacity of 24 ints and an array of 24.
   */
  private void initializeHiddenViewsRects(int minRects) {
    int bytesPerInt = Integer.SIZE / 8;
    int buffSize = minRects * bytesPerInt;

    // Create a new buffer if there is none or its capacity is less than needed
    if (mHiddenViewsRectsBuffer == null || mHiddenViewsRectsBuffer.capacity() < minRects) {
      mHiddenViewsRectsBuffer = ByteBuffer.allocateDirect(buffSize * 2)
          .order(ByteOrder.nativeOrder()).asIntBuffer();
      mHiddenViewsRectsInts = new int[minRects * 2];
    }
  }

  /**
   * Always records the new angle. Returns true only when an earlier angle exists and differs: -1
   * to 90 gives false, while 90 to 0 gives true.
   */
  boolean updateLastRotationAngle(int rotationAngle) {
    boolean rotationChanged = (mLastRotationAngle != -1 && mLastRotationAngle != rotationAngle);
    mLastRotationAngle = rotationAngle;

    return rotationChanged;
  }

  /**
   * Gathers secure view states for the 150 ms before the frame in the given orientation. For
   * WholeScreen or no states, it returns at once and leaves the bytes alone; the caller then
   * decides on a placeholder. Otherwise it normalizes, merges and packs the rects and has
   * hideRects change the frame bytes in place.
   */
  @TargetApi(Build.VERSION_CODES.KITKAT)
  private SecureViewsAreaType hideSecureViews(ByteBuffer bytes, int rowStride, int pixelStride, long startStreamTimestampMs, int screenOrientation) {
    long startTs = startStreamTimestampMs - HIDE_VIEW_ADDITIONAL_PERIOD_MS;
    long endTs = startStreamTimestampMs;
    SecureViewsArea viewStates = JalvibexEnvironment.getInstance().getSecureViewsManager().getViewStatesForPeriod(startTs, endTs, screenOrientation);

    if (viewStates.AreaType == SecureViewsAreaType.WholeScreen || CollectionUtils.isNullOrEmpty(viewStates.States)) {
      return viewStates.AreaType;
    }

    mNormalizedViewRects.clear();

    for (ViewState viewState : viewStates.States) {
      Rect coordinates = new Rect();
      normalizeRect(viewState, coordinates, screenOrientation);
      mNormalizedViewRects.add(coordinates);
    }

    // Merge rects before hiding them
    List<Rect> mergedRects = RectangleUtils.mergeRects(mNormalizedViewRects);

    // Allocate if necessary
    int minRects = mergedRects.size() * 4;
    initializeHiddenViewsRects(minRects);

    int index = 0;

    for (Rect coordinates : mergedRects) {
      // The packed order is left, right, top, bottom, not Rect's left, top, right, bottom.
      // hideRects reads the ints in this order.
      mHiddenViewsRectsInts[index++] = coordinates.left;
      mHiddenViewsRectsInts[index++] = coordinates.right;
      mHiddenViewsRectsInts[index++] = coordinates.top;
      mHiddenViewsRectsInts[index++] = coordinates.bottom;
    }

    ((Buffer) mHiddenViewsRectsBuffer).rewind();
    mHiddenViewsRectsBuffer.put(mHiddenViewsRectsInts);

    VideoUtilities.hideRects(bytes, bytes.capacity(), mHiddenViewsRectsBuffer, mergedRects.size(), rowStride, pixelStride);

    return viewStates.AreaType;
  }

  /**
   * Maps a view's screen pixels to frame coordinates. Right and bottom are clamped to the last
   * display pixel and the optional limits. Top is raised by TopAddition but kept no higher than
   * TopLimit minus TopAddition; for example, top 300, addition 40 and limit 280 give 260. Left is
   * clamped to LeftLimit only without a left addition.
   */
  private void normalizeRect(ViewState viewState, Rect destination, int screenOrientation) {
    Application application = JalvibexEnvironment.getInstance().getApplication();
    DeviceInfoProvider deviceInfoProvider = JalvibexEnvironment.getInstance().getDeviceInfoProvider();
    DisplayMetrics metrics = deviceInfoProvider.getDisplayMetrics(application);
    float scaleFactor = deviceInfoProvider.getNormalizedSizeScaleFactor(application);
    int bottom = Math.min(metrics.heightPixels - 1, viewState.Coordinates.bottom);

    if (viewState.BottomLimit != null) {
      bottom = Math.min(bottom, viewState.BottomLimit);
    }

    int right = Math.min(metrics.widthPixels - 1, viewState.Coordinates.right);

    if (viewState.RightLimit != null) {
      right = Math.min(right, viewState.RightLimit);
    }

    int top = viewState.Coordinates.top;
    int topAddition = viewState.TopAddition != null ? viewState.TopAddition : 0;

    top -= topAddition;

    if (viewState.TopLimit != null) {
      top = Math.max(viewState.TopLimit - topAddition, top);
    }

    int left = viewState.Coordinates.left;

    if (viewState.LeftLimit != null && !viewState.HasLeftAddition) {
      left = Math.max(viewState.LeftLimit, viewState.Coordinates.left);
    }

    // Values are divided by the scale factor and rounded, then the padding is added along y in
    // landscape or x in portrait. For example, in portrait with scale 2 and padding 8, left 100
    // becomes 58.
    if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
      int padding = deviceInfoProvider.getHorizontalPadding(application);

      destination.left = Math.round(left / scaleFactor);
      destination.right = Math.round(right / scaleFactor);
      destination.top = Math.round(top / scaleFactor) + padding;
      destination.bottom = Math.round(bottom / scaleFactor) + padding;
    } else {
      int padding = deviceInfoProvider.getHorizontalPadding(application);

      destination.left = Math.round(left / scaleFactor) + padding;
      destination.right = Math.round(right / scaleFactor) + padding;
      destination.top = Math.round(top / scaleFactor);
      destination.bottom = Math.round(bottom / scaleFactor);
    }
  }

  /**
   * Called right after a real frame is encoded. It stores the encoder's previous frame buffer as
   * the screenshot, along with the current orientation, so getLastFrame later crops along the
   * right axis.
   */
  private void updateLastFrameBuffer() {
    int screenOrientation = JalvibexEnvironment.getInstance().getDeviceInfoProvider().getScreenOrientation(JalvibexEnvironment.getInstance().getApplication());
    setLastFrameBuffer(mMediaCodecWrapper.getPreviousFrameBuffer());

    JalvibexPreferences preferences = JalvibexEnvironment.getInstance().getPreferences();
    preferences.putHaveScreenshot(true);
    preferences.putScreenshotOrientation(screenOrientation);
  }

  /**
   * Used at start and after every placeholder, so getLastFrame returns null instead of an earlier
   * frame while the screen is hidden.
   */
  private void resetLastFrameBuffer() {
    JalvibexEnvironment.getInstance().getPreferences().putHaveScreenshot(false);
    setLastFrameBuffer(null);
  }

  private void setLastFrameBuffer(ByteBuffer buffer) {
    synchronized (mLastFrameBufferSyncObject) {
      mLastFrameBuffer = buffer;
    }
  }

  /**
   * Converts ms to µs for the encoder, so 5,000 ms becomes 5,000,000 µs. The buffer is rewound so
   * the encoder reads it from the start.
   */
  private void encodePlaceholder(long timestampMs) {
    long timestampUs = timestampMs * 1000L;
    ((Buffer) getPlaceholderFrameBuffer()).rewind();
    mMediaCodecWrapper.encode(getPlaceholderFrameBuffer(), timestampUs);
    resetLastFrameBuffer();
  }

  /**
   * True from construction or stop until a video or event-only fragment sets its start time.
   */
  private boolean isAfterRestart() {
    return mFirstFrameTimestampMs == -1;
  }

  /**
   * Called from start in event-only mode, otherwise from handleActivityResult.
   */
  public interface Listener {
    void onInitialized();
  }

  /**
   * Decides per frame whether any strategy wants frames withheld. A withheld frame is saved with
   * its secure views hidden. Once lifecycle events clear every active strategy, a delayed runnable
   * encodes that saved frame at its original timestamp.
   */
  private class SkipFramesHelper {
    /**
     * Delay between the last strategy clearing and the saved frame being encoded.
     */
    private static final long ENCODE_FRAME_DELAY_MS = 100;
    private final List<SkipFramesStrategy> mSkipFramesStrategies = new ArrayList<>();
    // Strategies that currently require skipping frames (a frame is skipped while this set is
    // not empty)
    private final HashSet<SkipFramesStrategy> mCurrentSkipFramesStrategies = new HashSet<>();
    /**
     * Reusable direct copy of the last skipped frame. Its capacity is fixed by the first plane
     * saved.
     */
    private ByteBuffer mPreviousFrameBuffer;
    /**
     * True when the saved frame was entirely secure, so the placeholder is encoded in its place.
     */
    private boolean mEncodePlaceholder;
    /**
     * Timestamp of the saved frame. The runnable encodes at this time (x1000 for µs), not at the
     * time it runs.
     */
    private long mSkippedFrameTimestamp;
    /**
     * Latest planned encode time. A new plan replaces the pending one only when it lands later.
     */
    private long mStartEncodeFrameTimestamp;
    /**
     * Resume and stop both post the same re-evaluation runnable. Posting and removal are all
     * synchronized on mHandler.
     */
    ActivityLifecycleAdapter activityLifecycleAdapter = new ActivityLifecycleAdapter() {
      @Override
      public void onActivityResumed(Activity activity) {
        synchronized (mHandler) {
          mHandler.post(SkipFramesHelper.this.mHandleActivityLifecycleEventRunnable);
        }
      }

      @Override
      public void onActivityStopped(Activity activity) {
        synchronized (mHandler) {
          mHandler.post(SkipFramesHelper.this.mHandleActivityLifecycleEventRunnable);
        }
      }
    };
    private Runnable mHandleActivityLifecycleEventRunnable = new Runnable() {
      @Override
      public void run() {
        // Under the encoding lock, as frames and stop, which also change the current strategies.
        synchronized (mEncodingSynchronizeObject) {
          handleActivityLifecycleEvent();
        }
      }
    };
    /**
     * Does nothing after stop. Exceptions are logged with Fragment scope and not rethrown, so the
     * handler thread keeps running.
     */
    private Runnable mEncoderSkippedFrameRunnable = new Runnable() {
      @Override
      public void run() {
        synchronized (mEncodingSynchronizeObject) {
          if (mIsScreenCaptureStarted) {
            try {
              if (mEncodePlaceholder) {
                mMediaCodecWrapper.encode(getPlaceholderFrameBuffer(), mSkippedFrameTimestamp * 1000L);
              } else {
                mMediaCodecWrapper.encode(mPreviousFrameBuffer, mSkippedFrameTimestamp * 1000L);
              }

              LogWrapper.info(sLogTag, "mEncoderSkippedFrameRunnable executed with timestamp: " +
                  mSkippedFrameTimestamp + "; isPlaceholder: " + mEncodePlaceholder);
            } catch (Exception ex) {
              LogWrapper.logException(sLogTag, "mEncoderSkippedFrameRunnable failed", ex, Scope.Fragment);
            }
          }
        }
      }
    };

    /**
     * Strategies are checked in this order, but all are evaluated every frame.
     */
    SkipFramesHelper() {
      mSkipFramesStrategies.add(new TwoStartedActivitiesStrategy());
      mSkipFramesStrategies.add(new AppWindowsNotFocusedStrategy());
      mSkipFramesStrategies.add(new NotOnlyDialogClosedStrategy());
      mSkipFramesStrategies.add(new AppReturnFromBackgroundStrategy());
      mSkipFramesStrategies.add(new DialogClosedStrategy());
      mSkipFramesStrategies.add(new DeviceRotationStrategy());
    }

    /**
     * When the frame is skipped, its plane is saved after hideSecureViews has changed the plane's
     * bytes in place.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    boolean shouldSkipFrame(
        Image.Plane imagePlaneData,
        boolean hasRotationChanged,
        long startStreamTimestampMs,
        int screenOrientation,
        boolean isFirstFrame) {
      SecureViewsManager secureViewsManager = JalvibexEnvironment.getInstance().getSecureViewsManager();
      boolean result = shouldSkipFramesForStrategy(secureViewsManager, hasRotationChanged, isFirstFrame);

      if (result) {
        saveSkippedFrame(imagePlaneData,
            startStreamTimestampMs, screenOrientation);
      }

      return result;
    }

    /**
     * Removes any pending skipped-frame runnable and forgets the active strategies.
     * mStartEncodeFrameTimestamp is kept.
     */
    void cancelSkippedFrameEncoding() {
      synchronized (mHandler) {
        mHandler.removeCallbacks(mEncoderSkippedFrameRunnable);
      }

      mCurrentSkipFramesStrategies.clear();
    }

    /**
     * Does not stop at the first match, so the active set is refreshed for every strategy. Returns
     * true if any strategy asks to skip.
     */
    private boolean shouldSkipFramesForStrategy(SecureViewsManager secureViewsManager, boolean hasRotationChanged, boolean isFirstFrame) {
      boolean result = false;

      for (SkipFramesStrategy strategy : mSkipFramesStrategies) {
        // Check if current strategy has condition which requires to skip video frames
        if (strategy.shouldSkipFrames(secureViewsManager,
            JalvibexEnvironment.getInstance().getActivityLifecycleInfoProvider(), isFirstFrame, hasRotationChanged)) {
          mCurrentSkipFramesStrategies.add(strategy);
          result = true;
        } else {
          // The strategy no longer requires skipping frames, so it is removed from the current ones
          mCurrentSkipFramesStrategies.remove(strategy);
        }
      }

      return result;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void saveSkippedFrame(Image.Plane imagePlaneData, long startStreamTimestampMs, int screenOrientation) {
      // Recorded before hiding so the runnable encodes at the frame's own time.
      mSkippedFrameTimestamp = startStreamTimestampMs;
      SecureViewsAreaType screenType = hideSecureViews(imagePlaneData.getBuffer(), imagePlaneData.getRowStride(), imagePlaneData.getPixelStride(), startStreamTimestampMs, screenOrientation);
      // Save the frame in memory only if it is not fully hidden; otherwise a placeholder is encoded
      if (screenType == SecureViewsAreaType.WholeScreen) {
        mEncodePlaceholder = true;
      } else {
        mEncodePlaceholder = false;

        if (mPreviousFrameBuffer == null) {
          mPreviousFrameBuffer = ByteBuffer.allocateDirect(imagePlaneData.getBuffer().capacity());
        }

        ((Buffer) imagePlaneData.getBuffer()).rewind();
        ((Buffer) mPreviousFrameBuffer).rewind();
        mPreviousFrameBuffer.put(imagePlaneData.getBuffer());
      }
    }

    /**
     * For example, at 1,000 ms with a 100 ms delay the target is 1,100. If 1,150 is already
     * planned, nothing changes; otherwise the pending runnable is removed and reposted.
     */
    private void planToEncodeSkippedFrame(long frameDelayMs) {
      long targetTime = System.currentTimeMillis() + frameDelayMs;

      // Plan to encode the skipped frame after the delay unless a later encoding is already planned
      if (targetTime > mStartEncodeFrameTimestamp) {
        mStartEncodeFrameTimestamp = targetTime;
        cancelSkippedFrameEncoding();

        synchronized (mHandler) {
          mHandler.postDelayed(mEncoderSkippedFrameRunnable, frameDelayMs);
        }
      }
    }

    /**
     * Runs on the handler thread under the encoding lock. Strategies not based on the activity
     * lifecycle stay active, and this path checks them with isFirstFrame and hasRotationChanged
     * false. Nothing happens when the set is already empty.
     */
    private void handleActivityLifecycleEvent() {
      // Activity lifecycle-based strategies that no longer require skipping are removed from the
      // current strategies. If none remain, the skipped frame is planned for encoding.
      if (!mCurrentSkipFramesStrategies.isEmpty()) {
        JalvibexEnvironment jalvibexEnvironment = JalvibexEnvironment.getInstance();
        Iterator<SkipFramesStrategy> it = mCurrentSkipFramesStrategies.iterator();
        SkipFramesStrategy currentStrategy = null;

        while (it.hasNext()) {
          currentStrategy = it.next();

          if (currentStrategy.isBasedOnActivityLifecycle() && !currentStrategy.shouldSkipFrames(jalvibexEnvironment.getSecureViewsManager(), jalvibexEnvironment.getActivityLifecycleInfoProvider(), false, false)) {
            it.remove();
          }
        }

        if (mCurrentSkipFramesStrategies.isEmpty()) {
          planToEncodeSkippedFrame(ENCODE_FRAME_DELAY_MS);
        }
      }
    }
  }

  /**
   * Produces fragments without video. A repeating timer closes the current fragment with its
   * duration, then creates an empty file and a new events path, recorded with HasVideo false. It
   * shares mFirstFrameTimestampMs with the video path.
   */
  private class CollectEventsOnlyHelper {
    private ScheduledFuture<?> mScheduledFuture;
    private String mCurrentOutputPath;

    /**
     * The final switch runs before cancelling, because switchEventsFragments does nothing once
     * mScheduledFuture is null. It closes the current fragment without opening another.
     */
    synchronized void stopTimer() {
      switchEventsFragments(false);

      if (mScheduledFuture != null) {
        mScheduledFuture.cancel(false);
        mScheduledFuture = null;
      }
    }

    /**
     * Does nothing while a timer is active. The first tick runs at once, so with 60 s fragments
     * new ones start at 0, 60 and 120 s.
     */
    synchronized void startTimer() {
      if (mScheduledFuture == null) {
        long durationSec = JalvibexEnvironment.getInstance().getVideoSettings().getMaxFragmentDurationSec();

        mScheduledFuture = JalvibexEnvironment.getInstance().getTimerWorker().scheduleAtFixedRate(new Runnable() {
          @Override
          public void run() {
            switchEventsFragments(true);
          }
        }, 0, durationSec, TimeUnit.SECONDS);
      }
    }

    /**
     * Skips closing when no fragment has started yet. Otherwise it sets the duration to now minus
     * the fragment start. With true it opens a new fragment, telling the events manager whether
     * this follows a restart; with false it only sets the events' max timestamp. Exceptions are
     * logged with Generation scope.
     */
    private synchronized void switchEventsFragments(boolean moveToNextTimestamp) {
      try {
        if (mScheduledFuture != null) {
          long startStreamTimestamp = System.currentTimeMillis();
          boolean restarted = isAfterRestart();

          if (!restarted) {
            long durationMs = startStreamTimestamp - mFirstFrameTimestampMs;
            VideoInfoItem videoInfoItem = mVideoInfo.get(mCurrentOutputPath);
            videoInfoItem.DurationMs = durationMs;
            mVideoInfo.put(mCurrentOutputPath, videoInfoItem);
            LogWrapper.info(sLogTag, "Finish fragment without video with path [" + mCurrentOutputPath + "] and duration " + durationMs);
          }

          if (moveToNextTimestamp) {
            String extension = JalvibexEnvironment.getInstance().getVideoSettings().getFileExtension();
            mCurrentOutputPath = JalvibexEnvironment.getInstance().getResourceStore().getVideoFragmentPath(startStreamTimestamp, extension, true);

            JalvibexEnvironment.getInstance().getEventsManager().setEventsFilePath(mCurrentOutputPath, startStreamTimestamp, restarted);
            mVideoInfo.put(mCurrentOutputPath, new VideoInfoItem(startStreamTimestamp, false));
            FileUtils.createNewFileSilently(new File(mCurrentOutputPath), true);

            mFirstFrameTimestampMs = startStreamTimestamp;
            LogWrapper.info(sLogTag, "Start fragment without video with path [" + mCurrentOutputPath + "] and timestamp " + startStreamTimestamp);
          } else {
            JalvibexEnvironment.getInstance().getEventsManager().setMaxTimestamp(startStreamTimestamp);
          }
        }
      } catch (Exception e) {
        LogWrapper.logException(sLogTag, "switchEventsFragments() failed", e, Scope.Generation);
      }
    }
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  private class ImageAvailableListener implements ImageReader.OnImageAvailableListener {
    @Override
    public void onImageAvailable(ImageReader reader) {
      final JalvibexEnvironment jalvibexEnvironment = JalvibexEnvironment.getInstance();
      final VideoSettings settings = jalvibexEnvironment.getVideoSettings();
      Image image = null;

      synchronized (mEncodingSynchronizeObject) {
        if (!mIsScreenCaptureStarted) {
          return;
        }

        try {
          image = mImageReader.acquireLatestImage();

          if (image != null) {
            long startStreamTimestampMs = System.currentTimeMillis();
            boolean isFirstOfGeneration = false;
            boolean restarted = isAfterRestart();

            // A new fragment starts after a restart or once the current one reaches the maximum
            // length. With 60 s fragments started at 10,000 ms, the first frame at or after 70,000
            // ms starts the next.
            if (restarted || (startStreamTimestampMs - mFirstFrameTimestampMs) >= settings.getMaxFragmentDurationSec() * 1000L) {
              // The frame timestamp is replaced by the start returned from initializeEncoder.
              startStreamTimestampMs = initializeEncoder(startStreamTimestampMs);
              isFirstOfGeneration = true;
            }

            int rotation = jalvibexEnvironment.getDeviceInfoProvider().getRotationAngle(jalvibexEnvironment.getApplication());
            int screenOrientation = jalvibexEnvironment.getDeviceInfoProvider().getScreenOrientation(jalvibexEnvironment.getApplication());
            final boolean hasRotationChanged = updateLastRotationAngle(rotation);
            long timeDelta = startStreamTimestampMs - mRotationAngleChangedInSecureModeMs;
            // For example, with a rotation recorded at 5,000 ms, a frame at 5,600 ms is forced
            // into secure mode, while one at 5,700 ms is not.
            final boolean forceSecureMode = timeDelta < KEEP_SECURE_MODE_AFTER_ORIENTATION_CHANGED_PERIOD_MS;

            if (jalvibexEnvironment.isGlobalOrActivitySecureMode() || forceSecureMode) {
              // Local secure mode reports only the forced case, so global or activity secure mode
              // alone leaves it false. A pending skipped frame is cancelled so it is not encoded
              // after placeholders.
              setLocalSecureMode(forceSecureMode);
              mSkipFramesHelper.cancelSkippedFrameEncoding();

              // Rotations are recorded only while in secure mode, and each one extends the forced
              // window.
              if (hasRotationChanged) {
                mRotationAngleChangedInSecureModeMs = startStreamTimestampMs;
              }

              encodePlaceholder(startStreamTimestampMs);
            } else {
              final Image.Plane[] planes = image.getPlanes();
              // RGBA_8888 images have a single plane holding all pixels.
              ByteBuffer bufferToHide = planes[0].getBuffer();

              if (mSkipFramesHelper.shouldSkipFrame(planes[0], hasRotationChanged, startStreamTimestampMs, screenOrientation, restarted)) {
                // Encode a placeholder when there is no earlier frame to repeat
                if (restarted || (isFirstOfGeneration && !mMediaCodecWrapper.hasData())) {
                  setLocalSecureMode(true);
                  encodePlaceholder(startStreamTimestampMs);
                } else if (isFirstOfGeneration) {
                  mMediaCodecWrapper.encode(mMediaCodecWrapper.getPreviousFrameBuffer(), startStreamTimestampMs * 1000L);
                }
              } else {
                mSkipFramesHelper.cancelSkippedFrameEncoding();
                // Secure views are hidden in the plane's own buffer before it is encoded.
                SecureViewsAreaType screenType = hideSecureViews(bufferToHide, planes[0].getRowStride(), planes[0].getPixelStride(), startStreamTimestampMs, screenOrientation);

                if (screenType == SecureViewsAreaType.WholeScreen) {
                  setLocalSecureMode(true);
                  encodePlaceholder(startStreamTimestampMs);
                } else {
                  setLocalSecureMode(false);
                  mMediaCodecWrapper.encode(bufferToHide, startStreamTimestampMs * 1000L);
                  // Only frames encoded from real pixels become the screenshot.
                  updateLastFrameBuffer();
                }
              }
            }
          }
        } catch (Exception e) {
          // The failing frame is dropped after logging, and capture continues with the next image.
          LogWrapper.logException(sLogTag, "onImageAvailable() failed", e);
        } finally {
          if (image != null) {
            image.close();
          }
        }
      }
    }
  }
}
