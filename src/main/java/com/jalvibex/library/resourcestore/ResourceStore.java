/*
 * Maps every capture artifact to a file under a "capture" folder, either in app-specific external
 * storage or in the internal files directory, with one numbered subfolder per bundle generation.
 * The generation counter lives in an AtomicInteger that starts from preferences and is written
 * back on every increment. All path getters end in one of the choosePath overloads, which join a
 * root, an optional generation and a file name. Per-fragment companion files take their timestamp
 * from the video fragment's name, so a fragment and its companions can be found and deleted
 * together. Old fragments are pruned on the shared storage worker, and all file deletion is
 * serialized through mFilesSyncObject.
 */
package com.jalvibex.library.resourcestore;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.jalvibex.library.JalvibexEnvironment;
import com.jalvibex.library.RequestPermissionsActivity;
import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.data.StorageType;
import com.jalvibex.library.data.VideoInfoItem;
import com.jalvibex.library.serverapi.data.CreateIssueRequest;
import com.jalvibex.library.serverapi.data.event.Scope;
import com.jalvibex.library.util.CollectionUtils;
import com.jalvibex.library.util.IoUtils;
import com.jalvibex.library.util.LogWrapper;
import com.jalvibex.library.util.NumberUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.ArrayUtils;

@SuppressWarnings("FieldCanBeLocal")
public class ResourceStore {

    private static final String sLogTag = ResourceStore.class.getSimpleName();

    /**
     * Last segment of both storage roots; each generation folder is a numbered child of it, for
     * example ".../files/capture/7/".
     */
    private static final String DATA_FOLDER_NAME = "capture";
    /**
     * Generation log files sit directly in the capture folder, not in a generation subfolder, and
     * getSortedGenerationLogFiles finds them by this prefix.
     */
    private static final String GENERATION_LOG_NAME_BASE = "log_";
    /**
     * Fragment names take the form "videoFragment_<timestamp>.<ext>"; getFileTimestamp reads the
     * digits after the last underscore, and sorting and companion naming depend on them.
     */
    private static final String VIDEO_FRAGMENT_NAME_BASE = "videoFragment_";

    /**
     * When false, removeGeneration deletes nothing but still returns true.
     */
    private static final boolean REMOVE_GENERATIONS = true;


    /**
     * Both roots end with "/" so a generation number or relative path can be appended without a
     * separator.
     */
    private String mInternalStoragePathFirstSegment;
    private String mExternalStoragePathFirstSegment;

    /**
     * Resumes from the persisted value so that generation folder numbers carry on across process
     * restarts.
     */
    private AtomicInteger mCurrentBundleGeneration;
    private JalvibexPreferences mPreferences;
    /**
     * Lock shared by removeGeneration and removeVideoFragment so that a whole-directory delete and
     * single fragment deletes don't interleave; the synchronized methods use the instance monitor,
     * which is a separate lock.
     */
    private final Object mFilesSyncObject = new Object();


    /**
     * Pending delayed fragment cleanup; scheduleRemovingOldVideoFragments checks it so only one
     * cleanup is queued at a time.
     */
    private ScheduledFuture mRemoveOldVideoFragmentsFuture;

    public ResourceStore(Context context, JalvibexPreferences preferences) {
        // The external root is the host app's package folder under Android/data on primary
        // external storage, plus the capture folder.
        mExternalStoragePathFirstSegment = Environment.getExternalStorageDirectory() + "/Android/data/" + context.getPackageName() + "/" + DATA_FOLDER_NAME + "/";
        mInternalStoragePathFirstSegment = context.getFilesDir().getPath() + "/" + DATA_FOLDER_NAME + "/";
        mPreferences = preferences;
        mCurrentBundleGeneration = new AtomicInteger(preferences.getCurrentGeneration());
    }

    /**
     * Gives External only when settings ask for the SD card and the medium is mounted; the
     * permission check is not part of this decision.
     */
    public StorageType getActiveStorageType() {
        return useExternalStorage() ? StorageType.External : StorageType.Internal;
    }

    public void increaseBundleGeneration() {
        // Wraps to 0 at Integer.MAX_VALUE instead of overflowing, which would otherwise produce a
        // negative folder name such as "-2147483648".
        if (mCurrentBundleGeneration.get() == Integer.MAX_VALUE) {
            mCurrentBundleGeneration.set(0);
        } else {
            mCurrentBundleGeneration.getAndIncrement();
        }

        // Persisted right away so a new ResourceStore built after a restart reads the incremented
        // value in its constructor.
        mPreferences.putCurrentGeneration(mCurrentBundleGeneration.get());
        // The next generation goes into a bundle of its own, and so do its generation logs.
        JalvibexEnvironment env = JalvibexEnvironment.getInstance();
        env.getEventsManager().setGenerationEventFilePath(env.getCurrentVideoInfo().renewBundleId());

        LogWrapper.info(sLogTag, "increase Bundle Generation to" + mCurrentBundleGeneration);
    }

    public int getCurrentBundleGeneration() {
        return mCurrentBundleGeneration.get();
    }

    /**
     * Returns null when external storage isn't mounted; unlike the storage roots, this path uses
     * the fixed library package folder rather than the host app's package name.
     */
    public String getAppIdFilePath() {
        if (!canWriteToExternalStorage()) {
            return null;
        }
        return Environment.getExternalStorageDirectory() + "/Android/data/com.jalvibex.library/.jalvibex";
    }


    public String getLogcatFilePath() {
        // Goes into the current generation folder on whichever storage the settings make active.
        return choosePath("logcat.txt", mCurrentBundleGeneration.get());
    }

    /**
     * Writes to the storage picked by settings at call time, while getBundleInfo reads from the
     * type it is given, so readers must pass the type that was active when this ran
     * (getActiveStorageType reports it).
     */
    public void putBundleInfo(int generation, SendBundleInfo bundleInfo) throws IOException {
        String bundleInfoFilePath = choosePath(getBundleInfoFileName(), generation);
        String bundleInfoFileContent = JalvibexEnvironment.getInstance().getGson().toJson(bundleInfo);
        FileUtils.write(new File(bundleInfoFilePath), bundleInfoFileContent);
    }

    /**
     * readFileToString throws IOException when the file is absent, so a missing bundle info shows
     * up as an exception, not as null.
     */
    public SendBundleInfo getBundleInfo(int generation, StorageType storageType) throws IOException {
        String bundleInfoFilePath = choosePath(getBundleInfoFileName(), generation, storageType);
        String bundleInfoFileContent = FileUtils.readFileToString(new File(bundleInfoFilePath));
        return JalvibexEnvironment.getInstance().getGson().fromJson(bundleInfoFileContent, SendBundleInfo.class);
    }

    /**
     * A null storageType picks external when it is mounted and write permission is granted,
     * otherwise internal; the false flag overwrites any earlier request.
     */
    public void putCreateIssueRequest(int generation, StorageType storageType, CreateIssueRequest createIssueRequest) throws IOException {
        String createBundleRequestFilePath = choosePath(getCreateIssueRequestFileName(), generation, storageType);
        String bundleRequestContent = JalvibexEnvironment.getInstance().getGson().toJson(createIssueRequest);
        FileUtils.write(new File(createBundleRequestFilePath), bundleRequestContent, false);
    }

    public CreateIssueRequest getCreateIssueRequest(int generation, StorageType storageType) throws IOException {
        String createBundleRequestFilePath = choosePath(getCreateIssueRequestFileName(), generation, storageType);
        String bundleRequestContent = FileUtils.readFileToString(new File(createBundleRequestFilePath));
        return JalvibexEnvironment.getInstance().getGson().fromJson(bundleRequestContent, CreateIssueRequest.class);
    }

    /**
     * Each companion name is a prefix plus the timestamp parsed from the fragment name, so
     * "videoFragment_12345.mp4" gives "systemTraces_12345"; a name without a numeric suffix gives
     * "systemTraces_-1".
     */
    public String getSystemTracesFilePath(int generation, String videoFragmentFileName) {
        return choosePath(getSystemTracesFileName(videoFragmentFileName), generation);
    }

    /**
     * Companion names have no extension, and removeVideoFragment rebuilds them from the fragment
     * name to delete them, so the prefixes here must match those used on write.
     */
    public String getSystemTracesFileName(String videoFragmentFileName) {
        return "systemTraces_" + getFileTimestamp(videoFragmentFileName);
    }

    public String getUserTracesFilePath(int generation, String videoFragmentFileName) {
        return choosePath(getUserTracesFileName(videoFragmentFileName), generation);
    }

    public String getUserTracesFileName(String videoFragmentFileName) {
        return "userTraces_" + getFileTimestamp(videoFragmentFileName);
    }

    public String getUserGeneralEventsFilePath(int generation, String videoFragmentFileName) {
        return choosePath(getUserGeneralEventsFileName(videoFragmentFileName), generation);
    }

    public String getUserGeneralEventsFileName(String videoFragmentFileName) {
        return "userGeneralEvents_" + getFileTimestamp(videoFragmentFileName);
    }

    public String getLogsFilePath(int generation, String videoFragmentFileName) {
        return choosePath(getLogsFileName(videoFragmentFileName), generation);
    }

    public String getLogsFileName(String videoFragmentFileName) {
        return "logs_" + getFileTimestamp(videoFragmentFileName);
    }

    public String getNetworkEventsSupplementsFilePath(int generation, String videoFragmentFileName) {
        return choosePath(getNetworkEventsSupplementsFileName(videoFragmentFileName), generation);
    }

    public String getNetworkEventsSupplementsFileName(String videoFragmentFileName) {
        return "network_events_supplements_" + getFileTimestamp(videoFragmentFileName);
    }

    public String getNetworkEventsFilePath(int generation, String videoFragmentFileName) {
        return choosePath(getNetworkEventsFileName(videoFragmentFileName), generation);
    }

    public String getNetworkEventsFileName(String videoFragmentFileName) {
        return "network_events_" + getFileTimestamp(videoFragmentFileName);
    }

    public String getInternalLogsFilePath(int generation, String videoFragmentFileName) {
        return choosePath(getInternalLogsFileName(videoFragmentFileName), generation);
    }

    public String getInternalLogsFileName(String videoFragmentFileName) {
        return "internal_logs_" + getFileTimestamp(videoFragmentFileName);
    }

    /**
     * A null generation puts "log_<bundleId>" straight into the capture root of the active
     * storage.
     */
    public String getGenerationInternalLogsFilePath(String bundleId) {
        return choosePath(GENERATION_LOG_NAME_BASE + bundleId, null);
    }

    /**
     * Ordered by the numeric suffix after the last underscore; names without one count as -1 and
     * sort ahead of the rest in ascending order.
     */
    public File[] getSortedGenerationsLogFiles(boolean ascending) {
        return getSortedGenerationLogFiles(getDataFolderPath(), ascending);
    }

    // Keeps only the newest generation log file; if a single file is stored and present, removes it as well
    public void removeOldGenerationsInternalLogs(StorageType activeStorageType) {
        File[] files;

        // The folder comes from the argument, not from current settings, so a caller can clean the
        // side that was active earlier.
        String folderPath = (activeStorageType == StorageType.External) ? mExternalStoragePathFirstSegment : mInternalStoragePathFirstSegment;
        int storedCount = JalvibexEnvironment.getInstance().getPreferences().getInternalGenerationLogFilesCount();

        // Ascending order puts the newest log last, which is the one the loop below leaves alone.
        files = getSortedGenerationLogFiles(folderPath, true);

        // Example: stored count 1 and one file present, so the file is deleted and the count reset
        // to 0; stored 2 and three present, so the two oldest are deleted and 3 is stored.
        boolean isSingleLogFileMode = (storedCount == 1) && (files.length == 1);

        // With no files this is -1, so the loop does nothing and 0 is stored.
        int count = isSingleLogFileMode ? files.length : (files.length - 1);

        for (int i = 0; i < count; ++i) {
            com.jalvibex.library.util.FileUtils.deleteFile(files[i]);
        }

        JalvibexEnvironment.getInstance().getPreferences().putInternalGenerationLogFilesCount(isSingleLogFileMode ? 0 : files.length);
    }

    public String getSystemGeneralEventsFilePath(int generation, String videoFragmentFileName) {
        return choosePath(getSystemGeneralEventsFileName(videoFragmentFileName), generation);
    }

    public String getSystemGeneralEventsFileName(String videoFragmentFileName) {
        return "systemGeneralEvents_" + getFileTimestamp(videoFragmentFileName);
    }

    public String getTouchesFilePath(int generation, String videoFragmentFileName) {
        return choosePath(getTouchesFileName(videoFragmentFileName), generation);
    }

    public String getTouchesFileName(String videoFragmentFileName) {
        return "touches_" + getFileTimestamp(videoFragmentFileName);
    }

    /**
     * Bundle archive and manifest sit inside the generation folder of the given storage, or of the
     * writable side when the type is null.
     */
    public String getBundlePath(int generation, StorageType storageType) {
        return choosePath("bundle.zip", generation, storageType);
    }

    public String getBundleManifestPath(int generation, StorageType storageType) {
        return choosePath("manifest.json", generation, storageType);
    }

    public String getPlaceholderPath(String type, int index) {
        // MessageFormat formats a numeric argument with locale grouping, so an index of 1234
        // yields "placeholder_1,234.<type>" in an English locale; the file goes into the capture
        // root with no generation.
        String fileName = MessageFormat.format("placeholder_{0}.{1}", index, type);
        return choosePath(fileName,null);
    }

    /**
     * Deletes every fragment with this extension in the generation, together with its companion
     * files, on internal storage and also on external storage when it is writable with permission.
     */
    public void removeGenerationVideoFragments(int generation, final String fileExtension) {
        if (canWriteToExternalStorageWithPermissionCheck()) {
            removeVideoFragments(mExternalStoragePathFirstSegment + generation, fileExtension);
        }
        removeVideoFragments(mInternalStoragePathFirstSegment + generation, fileExtension);
    }

    /**
     * Returns false only on IOException; if the external delete throws, the internal folder is
     * left in place. deleteDirectory returns quietly when the folder doesn't exist.
     */
    public boolean removeGeneration(int generation) {
        try {
            synchronized (mFilesSyncObject) {
                if (REMOVE_GENERATIONS) {
                    if (canWriteToExternalStorageWithPermissionCheck()) {
                        FileUtils.deleteDirectory(new File(mExternalStoragePathFirstSegment + generation));
                    }
                    FileUtils.deleteDirectory(new File(mInternalStoragePathFirstSegment + generation));
                }
            }

            return true;
        } catch (IOException e) {
            LogWrapper.logException(sLogTag, "Failed to remove directory for generation " + generation, e, Scope.Generation);
            return false;
        }
    }


    /**
     * Reads both sides newest first and keeps the side whose newest fragment was modified later,
     * with ties going to internal. An empty side counts as -1, so with both empty internal wins
     * and the result is an empty array.
     */
    public String[] getVideoFragmentFiles(int generation, String fileExtension) {
        File[] internalFiles = getSortedVideoFragmentFiles(mInternalStoragePathFirstSegment + generation, fileExtension, false);
        File[] externalFiles = getSortedVideoFragmentFiles(mExternalStoragePathFirstSegment + generation, fileExtension, false);

        String destinationPathFirstSegment;
        File[] destinationFiles;

        if (getLastModified(internalFiles) >= getLastModified(externalFiles)) {
            destinationPathFirstSegment = mInternalStoragePathFirstSegment;
            destinationFiles = internalFiles;
        } else {
            destinationPathFirstSegment = mExternalStoragePathFirstSegment;
            destinationFiles = externalFiles;
        }

        // Counts only the newest fragments that fit the maximum final video duration.
        int keepCount = getKeepVideoFragmentsCount(destinationPathFirstSegment + generation, destinationFiles);

        String[] paths = getPaths(destinationFiles, keepCount);

        // Reversed so the returned paths run oldest to newest.
        ArrayUtils.reverse(paths);

        return paths;
    }

    /**
     * Returns null when the file is missing or empty, or when decodeFile can't decode it;
     * inMutable lets callers draw on the returned bitmap.
     */
    public Bitmap getInitialScreenshot() {
        Bitmap result = null;

        final String fileFullName = getInitialScreenshotFilePath(mCurrentBundleGeneration.get());
        final File screenshotFile = new File(fileFullName);
        if (screenshotFile.exists() && screenshotFile.length() != 0) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inMutable = true;
            result = BitmapFactory.decodeFile(fileFullName, options);
        }

        return result;
    }

    /**
     * Write failures are logged under the generation scope and not passed to the caller.
     */
    public void setInitialScreenshot(Bitmap bitmap) {
        String fileFullName = getInitialScreenshotFilePath(mCurrentBundleGeneration.get());
        try {
            IoUtils.writeBitmapToFile(bitmap, fileFullName);
        } catch (Exception ex) {
            LogWrapper.logException(sLogTag, "setInitialScreenshot() failed", ex, Scope.Generation);
        }
    }

    public void setAnnotatedScreenshot(Bitmap bitmap) {
        String fileFullName = getAnnotatedScreenshotFilePath(mCurrentBundleGeneration.get());
        try {
            IoUtils.writeBitmapToFile(bitmap, fileFullName);
        } catch (Exception ex) {
            LogWrapper.logException(sLogTag, "setAnnotatedScreenshot() failed", ex, Scope.Generation);
        }
    }

    /**
     * A zero-length file counts as absent, matching the emptiness check in getInitialScreenshot.
     */
    public boolean containsAnnotatedScreenshot(int generation, StorageType storageType) {
        String fileFullName = getAnnotatedScreenshotFilePath(generation, storageType);

        File screenshotFile = new File(fileFullName);
        return screenshotFile.exists() && screenshotFile.length() > 0;
    }

    /**
     * When cleanup is requested this only schedules pruning; the fragment path is returned at once
     * in the current generation folder of the active storage.
     */
    public synchronized String getVideoFragmentPath(final long currentTimeStamp, final String fileExtension, boolean cleanup) {
        if (cleanup) {
            scheduleRemovingOldVideoFragments(fileExtension);
        }

        String fileName = getVideoFragmentFileName(currentTimeStamp, fileExtension);
        return choosePath(fileName, mCurrentBundleGeneration.get());
    }

    /**
     * The extension comes from the current video settings, so the name matches only fragments
     * recorded with that same extension.
     */
    public String getFinalVideoPath(int generation, StorageType storageType) {
        String fileName = getFinalVideoFileName(JalvibexEnvironment.getInstance().getVideoSettings().getFileExtension());
        return choosePath(fileName, generation, storageType);
    }

    /**
     * The private screenshot overloads use the settings-driven storage, while the public
     * getAnnotatedScreenshotFilePath below takes an explicit type.
     */
    private String getInitialScreenshotFilePath(int generation) {
        String fileName = getInitialScreenshotFileName();
        return choosePath(fileName, generation);
    }

    private String getAnnotatedScreenshotFilePath(int generation) {
        String fileName = getAnnotatedScreenshotFileName();
        return choosePath(fileName, generation);
    }

    public String getAnnotatedScreenshotFilePath(int generation, StorageType storageType) {
        String fileName = getAnnotatedScreenshotFileName();
        return choosePath(fileName, generation, storageType);
    }

    public String getFinalTouchesFilePath(int generation, StorageType storageType) {
        final String fileName = getFinalTouchesFileName();
        return choosePath(fileName, generation, storageType);
    }

    public String getFinalSystemTracesFilePath(int generation, StorageType storageType) {
        final String fileName = getFinalSystemTracesFileName();
        return choosePath(fileName, generation, storageType);
    }

    public String getFinalUserTracesFilePath(int generation, StorageType storageType) {
        final String fileName = getFinalUserTracesFileName();
        return choosePath(fileName, generation, storageType);
    }

    public String getFinalUserEventsFilePath(int generation, StorageType storageType) {
        final String fileName = getFinalUserEventsFileName();
        return choosePath(fileName, generation, storageType);
    }

    public String getFinalSystemEventsFilePath(int generation, StorageType storageType) {
        final String fileName = getFinalSystemEventsFileName();
        return choosePath(fileName, generation, storageType);
    }

    public String getFinalLogsFilePath(int generation, StorageType storageType) {
        final String fileName = getFinalLogsFileName();
        return choosePath(fileName, generation, storageType);
    }

    public String getFinalInternalLogsFilePath(int generation, StorageType storageType) {
        final String fileName = getFinalInternalLogsFileName();
        return choosePath(fileName, generation, storageType);
    }

    public String getFinalNetworkEventsFilePath(int generation, StorageType storageType) {
        final String fileName = getFinalNetworkEventsFileName();
        return choosePath(fileName, generation, storageType);
    }

    public String getFinalCrashFilePath(int generation, StorageType storageType) {
        final String fileName = getCrashFileName();
        return choosePath(fileName, generation, storageType);
    }

    public synchronized void put(String relativePath, byte[] bytes) throws Exception {
        // Drops everything up to and including the first '/', so "images/a/b.png" is stored as
        // "a/b.png" directly under a storage root, outside any generation folder.
        int separatorIndex = relativePath.indexOf('/');
        if (separatorIndex != -1) {
            relativePath = relativePath.substring(separatorIndex + 1);
        }

        String finalPath = getFinalPathSegment(relativePath);

        // Tries external storage first and falls back to internal when external is inactive or the
        // write fails; an internal failure propagates to the caller.
        if (!putToExternalStorage(finalPath, bytes)) {
            putToInternalStorage(finalPath, bytes);
        }
    }


    /**
     * Doesn't strip a leading segment the way put does, so callers pass the already-stripped path
     * to find a file written by put.
     */
    public synchronized File getBitmapFile(String relativePath) {
        // Prefers an existing external file when external storage is active; otherwise returns the
        // internal path even if nothing is there.
        String finalPath = getFinalPathSegment(relativePath);
        return getFile(finalPath);
    }


    public synchronized boolean exists(String relativePath) {
        String finalPath = getFinalPathSegment(relativePath);
        File file = getFile(finalPath);
        return file.exists();
    }


    /**
     * cleanDirectory empties the capture roots but keeps the folders, which removes every
     * generation and generation log; external failures are ignored and internal ones are logged.
     */
    public synchronized void clean() {
        File resourceDir = new File(mExternalStoragePathFirstSegment);
        if (resourceDir.exists()) {
            try {
                FileUtils.cleanDirectory(resourceDir);
            } catch (IOException ignored) {
            }
        }

        resourceDir = new File(mInternalStoragePathFirstSegment);
        if (resourceDir.exists())
            try {
                FileUtils.cleanDirectory(resourceDir);
            } catch (IOException ex) {
                LogWrapper.logException(sLogTag, "Failed to clean resource storage directory on internal storage.", ex, Scope.Generation);
            }
    }


    private String choosePath(String fileName) {
        return choosePath(fileName, mCurrentBundleGeneration.get());
    }

    /**
     * A null generation places the file straight in the root; otherwise the result is
     * "<root><gen>/<name>", for example ".../capture/" + "7" + "/touches_12345".
     */
    private String choosePath(String fileName, Integer generation) {
        String folderPath = getDataFolderPath();

        if (generation == null) {
            return FilenameUtils.concat(folderPath, fileName);
        }

        // The generation is turned into a string first so MessageFormat doesn't insert locale
        // grouping, which would turn 1234 into "1,234".
        return MessageFormat.format("{0}{1}/{2}", folderPath, String.valueOf(generation), fileName);
    }

    private String choosePath(String fileName, Integer generation, StorageType storageType) {
        String folderPath;
        // Null picks by writability plus permission and ignores the SD card setting, unlike the
        // two-argument overload, which follows settings.
        if (storageType == null) {
            folderPath = canWriteToExternalStorageWithPermissionCheck() ? mExternalStoragePathFirstSegment : mInternalStoragePathFirstSegment;
        } else if (storageType == StorageType.External) {
            folderPath = mExternalStoragePathFirstSegment;
        } else {
            folderPath = mInternalStoragePathFirstSegment;
        }

        if (generation == null) {
            return FilenameUtils.concat(folderPath, fileName);
        }

        return MessageFormat.format("{0}{1}/{2}", folderPath, String.valueOf(generation), fileName);
    }

    private String getDataFolderPath() {
        return useExternalStorage() ? mExternalStoragePathFirstSegment : mInternalStoragePathFirstSegment;
    }

    private boolean useExternalStorage() {
        return JalvibexEnvironment.getInstance().getGeneralSettings().isUseSdCard() && canWriteToExternalStorage();
    }

    /**
     * Requires maxCount to be no more than files.length; getKeepVideoFragmentsCount never returns
     * more than that.
     */
    private String[] getPaths(File[] files, int maxCount) {
        String[] paths = new String[maxCount];
        for (int i = 0; i < maxCount; ++i) {
            paths[i] = files[i].getPath();
        }

        return paths;
    }

    private long getLastModified(File[] files) {
        // Expects a newest-first array, so index 0 is the most recent file; null or empty gives
        // -1, which loses every comparison.
        return CollectionUtils.isNullOrEmpty(files) ? -1 : files[0].lastModified();
    }

    private void scheduleRemovingOldVideoFragments(final String fileExtension) {
        // Queues a new task only when none is pending or the last one has finished, so bursts of
        // calls lead to one cleanup.
        if (mRemoveOldVideoFragmentsFuture == null || mRemoveOldVideoFragmentsFuture.isDone()) {
            mRemoveOldVideoFragmentsFuture = JalvibexEnvironment.getInstance().getStorageWorker().schedule(new Runnable() {
                @Override
                public void run() {
                    // The generation is read when the task runs five seconds later, so an
                    // increment in between prunes the new generation folder.
                    removeOldVideoFragments(mCurrentBundleGeneration.get(), fileExtension);
                }
            }, 5L, TimeUnit.SECONDS);
        }
    }

    private void removeOldVideoFragments(int currentGeneration, String fileExtension) {
        if (canWriteToExternalStorageWithPermissionCheck()) {
            removeOldVideoFragments(mExternalStoragePathFirstSegment + currentGeneration, fileExtension);
        }
        removeOldVideoFragments(mInternalStoragePathFirstSegment + currentGeneration, fileExtension);
    }

    /**
     * Files are newest first, so everything from keepCount on is older than the retained window
     * and is deleted along with its companions.
     */
    private void removeOldVideoFragments(String folderPath, String fileExtension) {
        File[] files = getSortedVideoFragmentFiles(folderPath, fileExtension, false);
        int keepCount = getKeepVideoFragmentsCount(folderPath, files);
        for (int i = keepCount; i < files.length; ++i) {
            removeVideoFragment(files[i], folderPath, false);
        }
    }

    /**
     * Sums stored durations newest first and stops at the first index where the sum has already
     * reached the maximum, so the fragment that crosses the limit is kept. With a 30 s maximum and
     * four 12 s fragments the sums before each index are 0, 12000, 24000 and 36000, so it returns
     * 3. Fragments without stored info add 0, and an empty array gives 0.
     */
    private int getKeepVideoFragmentsCount(String folderPath, File[] files) {
        long summaryDuration = 0;
        for (int i = 0; i < files.length; ++i) {
            if (summaryDuration >= JalvibexEnvironment.getInstance().getVideoSettings().getMaxFinalVideoDurationSec() * 1000L) {
                return i;
            }

            VideoInfoItem storedInfo = JalvibexEnvironment.getInstance().getCurrentVideoInfo().get(getFilePathAsKey(folderPath, files[i]));
            if (storedInfo != null) {
                if (storedInfo.DurationMs != null) {
                    summaryDuration += storedInfo.DurationMs;
                }
            }
        }

        return files.length;
    }

    /**
     * A zero delay still runs the removal on the storage worker rather than on the calling thread.
     */
    public void removeOldFragmentsAsync(final String fileExtension, final long timestamp, final boolean videoOnly) {
        JalvibexEnvironment.getInstance().getStorageWorker().schedule(new Runnable() {
            @Override
            public void run() {
                removeOldVideoFragments(fileExtension, timestamp, videoOnly);
            }
        }, 0, TimeUnit.SECONDS);
    }

    private void removeOldVideoFragments(String fileExtension, long timestamp, boolean videoOnly) {
        if (canWriteToExternalStorageWithPermissionCheck()) {
            // Concatenating the AtomicInteger uses its toString, which gives the current
            // generation number.
            removeOldVideoFragments(mExternalStoragePathFirstSegment + mCurrentBundleGeneration, fileExtension, timestamp, videoOnly);
        }
        removeOldVideoFragments(mInternalStoragePathFirstSegment + mCurrentBundleGeneration, fileExtension, timestamp, videoOnly);
    }

    /**
     * Files are oldest first, so deletion stops at the first fragment newer than timestamp.
     * Fragments without a numeric suffix count as -1, sort first and are removed for any timestamp
     * of -1 or more.
     */
    private void removeOldVideoFragments(String folderPath, String fileExtension, long timestamp, boolean videoOnly) {
        File[] files = getSortedVideoFragmentFiles(folderPath, fileExtension, true);
        int i = 0;

        while (i < files.length && getFileTimestamp(files[i].getName()) <= timestamp) {
            removeVideoFragment(files[i], folderPath, videoOnly);
            ++i;
        }
    }

    private void removeVideoFragments(String folderPath, String fileExtension) {
        File[] files = getSortedVideoFragmentFiles(folderPath, fileExtension, true);
        for (int i = 0; i < files.length; ++i) {
            removeVideoFragment(files[i], folderPath, false);
        }
    }

    /**
     * Deletes the fragment and, unless videoOnly, the nine companion files in the same folder that
     * share its timestamp. It then drops the fragment's entry from the current video info under
     * the same key getKeepVideoFragmentsCount reads.
     */
    private void removeVideoFragment(File fragment, String folderPath, boolean videoOnly) {
        synchronized (mFilesSyncObject) {
            LogWrapper.info(sLogTag, "Remove fragment with path [" + fragment.getPath() + "]");
            com.jalvibex.library.util.FileUtils.deleteFile(fragment);

            if (!videoOnly) {
                com.jalvibex.library.util.FileUtils.deleteFile(FilenameUtils.concat(FilenameUtils.getPath(fragment.getPath()), getTouchesFileName(fragment.getName())));
                com.jalvibex.library.util.FileUtils.deleteFile(FilenameUtils.concat(FilenameUtils.getPath(fragment.getPath()), getSystemTracesFileName(fragment.getName())));
                com.jalvibex.library.util.FileUtils.deleteFile(FilenameUtils.concat(FilenameUtils.getPath(fragment.getPath()), getUserTracesFileName(fragment.getName())));
                com.jalvibex.library.util.FileUtils.deleteFile(FilenameUtils.concat(FilenameUtils.getPath(fragment.getPath()), getSystemGeneralEventsFileName(fragment.getName())));
                com.jalvibex.library.util.FileUtils.deleteFile(FilenameUtils.concat(FilenameUtils.getPath(fragment.getPath()), getUserGeneralEventsFileName(fragment.getName())));
                com.jalvibex.library.util.FileUtils.deleteFile(FilenameUtils.concat(FilenameUtils.getPath(fragment.getPath()), getLogsFileName(fragment.getName())));
                com.jalvibex.library.util.FileUtils.deleteFile(FilenameUtils.concat(FilenameUtils.getPath(fragment.getPath()), getInternalLogsFileName(fragment.getName())));
                com.jalvibex.library.util.FileUtils.deleteFile(FilenameUtils.concat(FilenameUtils.getPath(fragment.getPath()), getNetworkEventsFileName(fragment.getName())));
                com.jalvibex.library.util.FileUtils.deleteFile(FilenameUtils.concat(FilenameUtils.getPath(fragment.getPath()), getNetworkEventsSupplementsFileName(fragment.getName())));
            }

            JalvibexEnvironment.getInstance().getCurrentVideoInfo().remove(getFilePathAsKey(folderPath, fragment));
        }
    }

    /**
     * The folder path has no trailing slash, and concat inserts the separator, so the key is
     * "<root><gen>/<fragment name>".
     */
    private String getFilePathAsKey(String folderPath, File file) {
        return FilenameUtils.concat(folderPath, file.getName());
    }

    private File[] getSortedGenerationLogFiles(String folderPath, boolean ascending) {
        File[] files;

        File folder = new File(folderPath);

        files = folder.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.getName().startsWith(GENERATION_LOG_NAME_BASE);
            }
        });

        // listFiles returns null when the folder is missing or can't be read, and that becomes an
        // empty array so callers can loop without a null check.
        if (files != null) {
            Arrays.sort(files, new FilesComparatorByTimestamp(ascending));
        } else {
            files = new File[0];
        }

        return files;
    }

    private File[] getSortedVideoFragmentFiles(String folderPath, final String fileExtension, boolean ascending) {
        File[] files;

        try {
            File folder = new File(folderPath);

            // Keeps only files that carry the fragment prefix and the requested extension, so
            // companion files and final outputs in the same folder are skipped.
            files = folder.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return NumberUtils.equals(FilenameUtils.getExtension(pathname.getName()), fileExtension) && pathname.getName().startsWith(VIDEO_FRAGMENT_NAME_BASE);
                }
            });

            if (files != null) {
                Arrays.sort(files, new FilesComparatorByTimestamp(ascending));
            } else {
                files = new File[0];
            }
        } catch (Exception ex) {
            files = new File[0];
            LogWrapper.logException(sLogTag, "getSortedVideoFragmentFiles() failed", ex);
        }

        return files;
    }


    private boolean canWriteToExternalStorage() {
        // Looks only at the mount state; write permission is checked separately in
        // canWriteToExternalStorageWithPermissionCheck.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    private boolean canWriteToExternalStorageWithPermissionCheck() {
        // Adds the runtime WRITE_EXTERNAL_STORAGE grant, as reported by
        // RequestPermissionsActivity, to the mount check; delete paths use this stricter test.
        return canWriteToExternalStorage() && RequestPermissionsActivity.isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }


    private void putToInternalStorage(String finalPath, byte[] contents) throws IOException, IllegalStateException {
        File file = new File(mInternalStoragePathFirstSegment + finalPath);
        File parentDir = file.getParentFile();
        // Missing parent folders are created first; if that fails, IllegalStateException is thrown
        // rather than a write being attempted.
        if (parentDir.exists() || parentDir.mkdirs()) {
            FileUtils.writeByteArrayToFile(file, contents, false);
        } else {
            throw new IllegalStateException("Couldn't create dir: " + parentDir);
        }
    }

    /**
     * Returns false when external storage isn't active, the parent folder can't be made, or the
     * write throws, and put then writes internally instead.
     */
    private boolean putToExternalStorage(String finalPath, byte[] contents) {
        if (useExternalStorage()) {
            File file = new File(mExternalStoragePathFirstSegment + finalPath);
            File parentDir = file.getParentFile();
            if (parentDir.exists() || parentDir.mkdirs()) {
                try {
                    FileUtils.writeByteArrayToFile(file, contents, false);
                    return true;
                } catch (Exception ignored) {
                }
            }
        }

        return false;
    }

    private File getFile(String finalPath) {
        File result;
        if (useExternalStorage()) {
            result = new File(mExternalStoragePathFirstSegment + finalPath);
            if (result.exists()) {
                return result;
            }
        }

        result = new File(mInternalStoragePathFirstSegment + finalPath);
        return result;
    }


    private String getFinalPathSegment(String relativePath) {
        return relativePath;
    }

    /************************************* Utils *************************************/

    public static String getFinalVideoFileName(String extension) {
        return MessageFormat.format("finalVideo.{0}", extension);
    }

    /**
     * Long.toString keeps MessageFormat from grouping digits, so the timestamp stays parseable by
     * getFileTimestamp.
     */
    private String getVideoFragmentFileName(final long currentTimeStamp, String fileExtension) {
        return MessageFormat.format("{0}{1}.{2}", VIDEO_FRAGMENT_NAME_BASE, Long.toString(currentTimeStamp), fileExtension);
    }

    /**
     * Orders files by the suffix timestamp in either direction; equal timestamps compare as 0, and
     * the stable object sort keeps their listing order.
     */
    private class FilesComparatorByTimestamp implements Comparator<File> {

        private boolean mAscending;

        FilesComparatorByTimestamp(boolean ascending) {
            mAscending = ascending;
        }

        @Override
        public int compare(File lhs, File rhs) {
            long lhsTimestamp = getFileTimestamp(lhs.getName());
            long rhsTimestamp = getFileTimestamp(rhs.getName());

            return mAscending ? NumberUtils.compare(lhsTimestamp, rhsTimestamp) : NumberUtils.compare(rhsTimestamp, lhsTimestamp);
        }
    }

    private long getFileTimestamp(String filePath) {
        long timestamp = -1;

        // The base name drops the extension, so "videoFragment_12345.mp4" yields "12345" and the
        // result is 12345; "log_abc" or a name with no underscore yields -1. A digit run too long
        // for a long passes isDigits, and then parseLong throws NumberFormatException.
        String baseName = FilenameUtils.getBaseName(filePath);
        int index = baseName.lastIndexOf("_");
        if (index >= 0) {
            String digits = baseName.substring(index + 1);
            if (digits.length() != 0 && org.apache.commons.lang3.math.NumberUtils.isDigits(digits)) {
                timestamp = Long.parseLong(digits);
            }
        }

        return timestamp;
    }

    public static String getInitialScreenshotFileName() {
        // Fixed names for the files inside a generation folder; the screenshot getters, the final
        // path getters and choosePath all use them.
        return "initial.screenshot.png";
    }

    public static String getAnnotatedScreenshotFileName() {
        return "screenshot.png";
    }

    public static String getFinalLogsFileName() {
        return "logs.json";
    }

    public static String getFinalInternalLogsFileName() {
        return "internal.logs.json";
    }

    public static String getFinalSystemEventsFileName() {
        return "events.system.json";
    }

    public static String getFinalUserEventsFileName() {
        return "events.user.json";
    }

    public static String getFinalTouchesFileName() {
        return "touches.json";
    }

    public static String getFinalSystemTracesFileName() {
        return "traces.system.json";
    }

    public static String getFinalUserTracesFileName() {
        return "traces.user.json";
    }

    public static String getCreateIssueRequestFileName() {
        return "createIssueRequest.json";
    }

    public static String getCrashFileName() {
        return "crash.json";
    }

    public static String getBundleInfoFileName() {
        return "bundleInfo.json";
    }


    public static String getFinalNetworkEventsFileName() {
        return "events.network.json";
    }
}
