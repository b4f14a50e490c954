/*
 * Queues crash and issue generations for upload, keeps the queue persisted in preferences, and
 * drives background send tasks with backoff. A new generation is first saved to files
 * (synchronously with retries for crashes, otherwise on the storage worker), which moves it to
 * FormBundle through the state listener; removal requests enter the queue directly in Cleanup
 * state. Sending runs one PrepareAndSendBundleTask at a time on the serial executor over a deep
 * copy of mGenerationsToSend, and the listener updates or drops queue entries and rewrites the
 * persisted list after each change. The queue is the shared state, guarded by synchronizing on the
 * list itself, and the add methods and the trace listener first wait for the InitializeTask that
 * restores the persisted queue. Failed attempts are retried on the timer worker using
 * mSendTimeouts, new work or network and foreground traces reset that backoff and retry at once,
 * and an invalid app token stops sending.
 */
package com.jalvibex.library.send;

import android.content.Context;
import android.os.AsyncTask;

import com.jalvibex.library.JalvibexEnvironment;
import com.jalvibex.library.JalvibexException;
import com.jalvibex.library.data.GenerationInfo;
import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.events.SystemTraces;
import com.jalvibex.library.events.TracesListener;
import com.jalvibex.library.events.manager.EventsManager;
import com.jalvibex.library.serverapi.data.CreateIssueRequest;
import com.jalvibex.library.serverapi.data.event.Scope;
import com.jalvibex.library.task.AsyncTaskResult;
import com.jalvibex.library.task.concrete.CreateSessionTask;
import com.jalvibex.library.task.concrete.PrepareAndSendBundleTask;
import com.jalvibex.library.util.DeviceInfoProvider;
import com.jalvibex.library.util.LogWrapper;
import com.jalvibex.library.util.ObjectUtils;
import com.jalvibex.library.util.ThreadUtils;
import com.jalvibex.library.util.Timeouts;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Lazily created singleton whose state is touched from the UI thread, pool threads, the storage
 * worker and timer callbacks, which is why queue access goes through synchronized blocks on
 * mGenerationsToSend.
 */
public class SendBundleManager {
    private static final String sLogTag = SendBundleManager.class.getSimpleName();
    // delay before retrying to save generation info
    private static final int SEND_GENERATION_INFO_TIMEOUT_MS = 1000;

    private static SendBundleManager sInstance;

    private Context mApp;
    private String mAppToken;
    /**
     * Set only when session creation reports InvalidAppToken and never cleared here; while it is
     * true startSendingBundle does nothing.
     */
    private boolean mIsAppTokenInvalid;
    /**
     * Only the first initialize call stores the token and context and starts tasks; later calls
     * are ignored even with a different token.
     */
    private boolean mIsInitialized;

    /**
     * Pending generations in send order, matched by Generation number; entries that fail are moved
     * to the end of the list.
     */
    private final ArrayList<GenerationInfo> mGenerationsToSend = new ArrayList<>();
    /**
     * Scratch list reused under the queue lock to pass the current queue to
     * putGenerationInfosToSend.
     */
    private final ArrayList<GenerationInfo> mGenerationsBuffer = new ArrayList<>();

    // errors that occurred during last attempt
    private final Set<JalvibexException.Reason> mErrorsOccurred = new HashSet<>();

    // timeouts for send attempts
    private final Timeouts mSendTimeouts =
            new Timeouts(1000, 10, 2, true);

    /**
     * Set when new work or a trace arrives; the next startSendingBundle resets the backoff, and
     * the finished send task treats it as a reason to continue at once instead of waiting.
     */
    private volatile boolean mResetTimeouts;

    private PrepareAndSendBundleTask mSendBundleTask;
    private InitializeTask mInitializeTask;
    private CreateSessionTask mCreateSessionTask;
    /**
     * Pending delayed retry; each new send cancels it without interrupting a run already in
     * progress.
     */
    private Future mStartSendingBundleFuture;

    public static SendBundleManager getInstance() {
        if (sInstance == null) {
            // Construction also runs the field initializers, including both listeners and the
            // Retrofit client.
            sInstance = new SendBundleManager();
        }

        return sInstance;
    }

    private SendBundleManager() {}

    /**
     * Exposes the trace listener defined below, which restarts sending on network-reachable or
     * foreground traces.
     */
    public TracesListener getSystemTracesHandler() { return mSystemTracesListener; }

    public CreateSessionTask getCreateSessionTask() {
        return mCreateSessionTask;
    }

    public Retrofit getJalvibexRetrofit() {
        return mJalvibexRetrofit;
    }

    /**
     * Stores the token and application context, starts restoring the persisted queue, and creates
     * a session right away only when an app id is already stored; otherwise the session is created
     * later, for example by handleFirstRunInitializationFinished.
     */
    public void initialize(String appToken, Context applicationContext) {
        if (!mIsInitialized) {
            mAppToken = appToken;
            mApp = applicationContext;
            mInitializeTask = new InitializeTask();
            // THREAD_POOL_EXECUTOR lets the restore run alongside the serial send tasks; its
            // onPostExecute starts the first send.
            mInitializeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            // create session right away if app id is already stored
            if (JalvibexEnvironment.getInstance().getPreferences().getAppId() != null) {
                startCreateSessionTask();
            }

            mIsInitialized = true;
        }
    }

    /**
     * Starts a session only if none was ever started; unlike startCreateSessionTask's own check, a
     * finished task here does not lead to a new one.
     */
    public void handleFirstRunInitializationFinished() {
        if (mCreateSessionTask == null) {
            startCreateSessionTask();
        }
    }

    /**
     * The send is skipped if a send task is still running, but that task's completion then
     * continues with a new snapshot because mResetTimeouts is set.
     */
    public void addGenerationToRemove(final int generation) {
        // add generation to be removed
        finishInitialization();
        GenerationInfo info = new GenerationInfo(generation, null);
        info.BundleState = GenerationInfo.State.Cleanup;

        synchronized (mGenerationsToSend) {
            mGenerationsToSend.add(info);

            mResetTimeouts = true;
            startSendingBundle(true);
        }
    }

    public void addGenerationToSend(SendBundleInfo info,
                                    int generation) {
        finishInitialization();

        GenerationInfo generationInfo =
                new GenerationInfo(generation, JalvibexEnvironment.getInstance().getResourceStore().getActiveStorageType());

        synchronized (mGenerationsToSend) {
            // Queuing a copy keeps the queued entry separate from generationInfo, which
            // saveGenerationInfoSync mutates; the listener then copies the new state onto the
            // queued entry by Generation.
            mGenerationsToSend.add(new GenerationInfo(generationInfo));
        }

        if (info.Type == CreateIssueRequest.Type.Crash) {
            // on crash, save generation info to files synchronously,
            // retrying while saving throws an exception.
            ThreadUtils.tryToRun(new ThreadUtils.ThrowingRunnable() {
                @Override
                public void run() throws Exception {
                    // Unlike the asynchronous path, no send is started after this save; the entry
                    // is persisted in FormBundle and left for a later send.
                    saveGenerationInfoSync(info, generationInfo);
                }
            }, 100, 10, sLogTag);

        } else {
            // Zero delay runs the save task immediately on the storage worker.
            startSaveGenerationInfoTask(info, generationInfo, 0);
        }
    }

    /**
     * A task that is pending or running is left alone, while a finished one is replaced, so this
     * also retries after a failed session.
     */
    private void startCreateSessionTask() {
        if (mCreateSessionTask == null ||
                mCreateSessionTask.getStatus() == AsyncTask.Status.FINISHED) {

            mCreateSessionTask = new CreateSessionTaskSubclass(mApp, mAppToken);
            mCreateSessionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Waits on the calling thread for InitializeTask; once it has finished, get returns at once.
     * If the wait throws, for instance because initialize was never called and the task is null,
     * the queue is restored here directly.
     */
    private void finishInitialization() {
        // finish initialization
        try {
            mInitializeTask.get();
        } catch (Exception e) {
            // waiting for the initialization task failed, restore generations directly
            restoreGenerationsToSend();
        }
    }

    /**
     * Appends the persisted queue to the in-memory one under the queue lock; a null list from
     * preferences leaves the queue unchanged.
     */
    private void restoreGenerationsToSend() {
        synchronized (mGenerationsToSend) {
            // restore generations to send stored in preferences
            ArrayList<GenerationInfo> generationsToSend = JalvibexEnvironment.getInstance().getPreferences().getGenerationInfosToSend();
            if (generationsToSend != null) {
                mGenerationsToSend.addAll(generationsToSend);
            }
        }
    }

    /**
     * This field initializer calls JalvibexEnvironment.getInstance(), so the environment must be
     * available before getInstance() here is first called. The "endpoint" launch option overrides
     * the default base URL.
     */
    private final Retrofit mJalvibexRetrofit = new Retrofit.Builder()
            .baseUrl(JalvibexEnvironment.getInstance().getStringLaunchOption("endpoint",
                    "https://api.jalvibex.com"))
            .addConverterFactory(GsonConverterFactory.create())
            .build();

    /**
     * A non-zero delay schedules a hop to the UI thread that calls this again with zero delay; the
     * hop matters because AsyncTask must be executed from the main thread.
     */
    private void startSaveGenerationInfoTask(final SendBundleInfo bundleInfo,
                                             final GenerationInfo generationInfo,
                                             int timeoutMs) {
        if (timeoutMs == 0) {
            new SaveGenerationInfoToFilesTask(bundleInfo, generationInfo)
                    .executeOnExecutor(JalvibexEnvironment.getInstance().getStorageWorker());
        } else {
            JalvibexEnvironment.getInstance().getTimerWorker().schedule(new Runnable() {
                @Override
                public void run() {
                    ThreadUtils.postToUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startSaveGenerationInfoTask(bundleInfo, generationInfo, 0);
                        }
                    });
                }
            }, timeoutMs, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Receives state changes and errors from the send task and from saveGenerationInfoSync.
     */
    private final OnChangeGenerationStateListener mBundleStateListener = new OnChangeGenerationStateListener() {
        @Override
        public void onChanged(GenerationInfo generationInfo) {
            synchronized (mGenerationsToSend) {
                LogWrapper.info(sLogTag, "Generation " + generationInfo.Generation + " changed to " + generationInfo.BundleState.toString());

                GenerationInfo bundleInfo = getBundleInfo(mGenerationsToSend, generationInfo.Generation);

                // Complete entries leave the queue; any other state, such as FormBundle after
                // saving, is copied onto the queued entry together with the issue response.
                if (generationInfo.BundleState == GenerationInfo.State.Complete) {
                    // we do not need this bundle info any more
                    mGenerationsToSend.remove(bundleInfo);
                } else {
                    // update bundle state
                    bundleInfo.BundleState = generationInfo.BundleState;
                    bundleInfo.CreateIssueResponse = generationInfo.CreateIssueResponse;
                }

                // store changed generation info
                mGenerationsBuffer.clear();
                // The persisted list is replaced with the whole current queue, not just the
                // changed entry, so a restart resumes from the latest states.
                mGenerationsBuffer.addAll(mGenerationsToSend);
                JalvibexEnvironment.getInstance().getPreferences().putGenerationInfosToSend(mGenerationsBuffer);
            }
        }

        // Every reason is recorded in mErrorsOccurred, which the finished send task uses to decide
        // whether to back off; startSendingBundle clears it for each new attempt.
        @Override
        public void onError(GenerationInfo generationInfo, Exception exception) {
            JalvibexException.Reason reason = getReason(exception);

            // True when the same reason was already seen in this attempt; for example, three
            // SessionNotInitialized errors in one attempt start a single session task.
            boolean isAlreadyNotified = mErrorsOccurred.contains(reason);
            mErrorsOccurred.add(reason);

            switch (reason) {
                // A missing network leaves the entry unchanged and does not count against it;
                // sending resumes after the backoff delay or a reachability trace.
                case NetworkUnavailable:
                    break;
                case SessionNotInitialized:
                    if (!isAlreadyNotified) {
                        // Session creation is posted to the UI thread because it starts an
                        // AsyncTask.
                        ThreadUtils.postToUiThread(new Runnable() {
                            @Override
                            public void run() {
                                startCreateSessionTask();
                            }
                        });
                    }
                    break;
                // This also covers Reason.None, which getReason returns for any exception other
                // than JalvibexException or UnknownHostException.
                default:
                    updateGenerationsOnError(generationInfo, exception);
            }
        }
    };

    /**
     * A JalvibexException keeps its own reason and an UnknownHostException counts as
     * NetworkUnavailable.
     */
    private static JalvibexException.Reason getReason(Exception exception) {
        JalvibexException.Reason reason = JalvibexException.Reason.None;

        if (exception instanceof JalvibexException) {
            // handle specific reasons
            reason = ((JalvibexException)exception).getReason();
        } else if (exception instanceof UnknownHostException) {
            reason = JalvibexException.Reason.NetworkUnavailable;
        }
        return reason;
    }

    private final TracesListener mSystemTracesListener = new TracesListener() {
        @Override
        public void onTrace(String key, Object data) {
            // Any network-status value other than the NotReachable string counts as reachable.
            boolean isReachabilityTrace = SystemTraces.NETWORK_STATUS.equals(key) &&
                    !ObjectUtils.equals(data, DeviceInfoProvider.NetworkStatus.NotReachable.toString());

            boolean isAppInForeground = SystemTraces.APP_STATE.equals(key) &&
                    EventsManager.AppState.Foreground.toString().equals(data);

            if (isReachabilityTrace || isAppInForeground) {
                // Blocks the tracing thread until the queue is restored, before the send is posted
                // to the UI thread.
                finishInitialization();

                ThreadUtils.postToUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // send attempt is made if network is available or app goes into
                        // foreground.
                        mResetTimeouts = true;
                        startSendingBundle(true);
                    }
                });
            }
        }
    };

    /**
     * Each entry goes through the GenerationInfo(GenerationInfo) constructor, so a queue of three
     * yields three new objects in the same order, and the send task never holds the objects the
     * listener mutates.
     */
    private ArrayList<GenerationInfo> getDeepCopy(ArrayList<GenerationInfo> list) {
        ArrayList<GenerationInfo> newList = new ArrayList<>(list.size());
        for (GenerationInfo info : list) {
            newList.add(new GenerationInfo(info));
        }

        return newList;
    }

    /**
     * With waitForFinish true, nothing happens while a send task is pending or running; false is
     * passed only by the finished task itself, whose status is not yet FINISHED while its
     * onPostExecute runs.
     */
    private void startSendingBundle(boolean waitForFinish) {
        if (!mIsAppTokenInvalid &&
                (!waitForFinish || mSendBundleTask == null || mSendBundleTask.getStatus() == AsyncTask.Status.FINISHED)) {
            // start background worker to collect files and send them
            synchronized (mGenerationsToSend) {
                if (mGenerationsToSend.size() == 0) {
                    return;
                }

                // The task works on a snapshot; entries added later wait for the next task.
                mSendBundleTask = new PrepareAndSendBundleTaskSubclass(getDeepCopy(mGenerationsToSend));
                // Errors are tracked per attempt, so the set is cleared before the new task can
                // report any.
                mErrorsOccurred.clear();

                // Backoff restarts only when new work or a trace asked for it; a chain of plain
                // retries keeps taking the next delay.
                if (mResetTimeouts) {
                    mSendTimeouts.reset();
                    mResetTimeouts = false;
                }

                if (mStartSendingBundleFuture != null) {
                    mStartSendingBundleFuture.cancel(false);
                }
            }

            // The listener is attached before execution so no state change from the task is
            // missed.
            mSendBundleTask.setChangeBundleStateListener(mBundleStateListener);
            // run as serial so that no two PrepareAndSendBundleTask will work at the same time
            mSendBundleTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }
    }

    /**
     * Linear search returning the first entry with the given Generation, or null when none
     * matches.
     */
    private GenerationInfo getBundleInfo(List<GenerationInfo> bundleList, int generation) {
        for (int i = 0; i < bundleList.size(); ++i) {
            if (bundleList.get(i).Generation == generation) {
                return bundleList.get(i);
            }
        }

        return null;
    }

    /**
     * The FormBundle test uses the state reported with the error, while the count is kept on the
     * queued entry; for example, with a maximum of 3 the third failure switches the entry to
     * Cleanup. Always returns true, which makes the save task schedule another attempt.
     */
    private boolean updateGenerationsOnError(GenerationInfo generationInfo, Exception exception) {
        synchronized (mGenerationsToSend) {
            // something went wrong, we will retry later
            LogWrapper.logException(sLogTag, "Send bundle failed for generation " + generationInfo.Generation,
                    exception, Scope.Generation);

            GenerationInfo bundleInfo = getBundleInfo(mGenerationsToSend, generationInfo.Generation);
            bundleInfo.SendErrorCount++;

            // we should remove object and put it to end of the list
            // so that in case PrepareAndSendBundleTask wants to retry
            // it will have failed items at the end of the list.
            mGenerationsToSend.remove(bundleInfo);

            // generations that failed while forming the bundle or failed too often are cleaned up
            if (generationInfo.BundleState == GenerationInfo.State.FormBundle ||
                    bundleInfo.SendErrorCount >= JalvibexEnvironment.getInstance().getGeneralSettings().getBundleSendMaxErrors()) {
                bundleInfo.BundleState = GenerationInfo.State.Cleanup;
            }
            mGenerationsToSend.add(bundleInfo);

            mGenerationsBuffer.clear();
            mGenerationsBuffer.addAll(mGenerationsToSend);
            JalvibexEnvironment.getInstance().getPreferences().putGenerationInfosToSend(mGenerationsBuffer);
        }

        return true;
    }

    /**
     * Writes the bundle info for the generation to the resource store, then marks generationInfo
     * FormBundle and passes it to the listener, which updates the queued entry and persists the
     * queue. If the write throws, no state changes.
     */
    private void saveGenerationInfoSync(SendBundleInfo bundleInfo, GenerationInfo generationInfo) throws IOException {
        // store bundle on file
        JalvibexEnvironment.getInstance().getResourceStore().putBundleInfo(generationInfo.Generation, bundleInfo);
        // make this info available for send
        generationInfo.BundleState = GenerationInfo.State.FormBundle;
        mBundleStateListener.onChanged(generationInfo);
    }

    /**
     * Asynchronous save for non-crash generations. A failure is counted against the generation and
     * the save is rescheduled after SEND_GENERATION_INFO_TIMEOUT_MS; a success starts a send.
     */
    private class SaveGenerationInfoToFilesTask extends AsyncTask<Void, Integer, AsyncTaskResult<Boolean>> {
        private final GenerationInfo mGenerationInfo;
        private final SendBundleInfo mSendBundleInfo;
        /**
         * Written in doInBackground and read in onPostExecute on the UI thread.
         */
        private volatile boolean mGenerationsUpdatedOnError;


        public SaveGenerationInfoToFilesTask(SendBundleInfo sendBundleInfo,
                                             GenerationInfo generationInfo) {
            mSendBundleInfo = sendBundleInfo;
            mGenerationInfo = generationInfo;
        }

        @Override
        protected AsyncTaskResult<Boolean> doInBackground(Void... params) {
            try {
                saveGenerationInfoSync(mSendBundleInfo, mGenerationInfo);
            } catch (Exception e) {
                // Save failures count toward the same per-generation error limit as send failures.
                mGenerationsUpdatedOnError = updateGenerationsOnError(mGenerationInfo, e);
                return new AsyncTaskResult<Boolean>(e);
            }

            return new AsyncTaskResult<>(true);
        }

        @Override
        protected void onPostExecute(AsyncTaskResult<Boolean> result) {
            super.onPostExecute(result);

            if (result.hasError()) {
                if (mGenerationsUpdatedOnError) {
                    // try to save resources later
                    startSaveGenerationInfoTask(mSendBundleInfo, mGenerationInfo, SEND_GENERATION_INFO_TIMEOUT_MS);
                } // else - do not retry
            } else {
                // The generation is now FormBundle, so a send is started with a fresh backoff.
                mResetTimeouts = true;
                startSendingBundle(true);
            }
        }
    }

    /**
     * Runs the restore on a pool thread; finishInitialization blocks on this task, and on success
     * the first send is started from the UI thread.
     */
    private class InitializeTask extends AsyncTask<Void, Integer, AsyncTaskResult<Boolean>> {
        @Override
        protected AsyncTaskResult<Boolean> doInBackground(Void... params) {
            try {
                restoreGenerationsToSend();
            } catch (Exception e) {
                return new AsyncTaskResult<>(e);
            }

            return new AsyncTaskResult<>(true);
        }

        @Override
        protected void onPostExecute(AsyncTaskResult<Boolean> result) {
            super.onPostExecute(result);

            if (result.hasError()) {
                LogWrapper.logException(
                        sLogTag,
                        "SendBundleManager.InitializeTask failed",
                        result.getError(),
                        Scope.Generation);
            } else {
                startSendingBundle(true);
            }
        }
    }

    /**
     * Send task bound to the manager's token and context; its completion decides whether to send
     * again now, later, or not until new work or a trace arrives.
     */
    private class PrepareAndSendBundleTaskSubclass extends PrepareAndSendBundleTask {

        public PrepareAndSendBundleTaskSubclass(List<GenerationInfo> newGenerations) {
            super(mApp, mAppToken, newGenerations);
        }

        @Override
        protected void onPostExecute(AsyncTaskResult<Boolean> result) {
            super.onPostExecute(result);

            // startSendingBundle(false) skips the running-task check and returns at once if the
            // queue has emptied.
            if (mResetTimeouts || mErrorsOccurred.isEmpty()) {
                // No errors occurred, or generations to send were triggered
                // outside of this task, we can try to continue.
                startSendingBundle(false);
            } else {
                // errors occurred, retry later with the next timeout
                if (mErrorsOccurred.size() > 0 && !mSendTimeouts.isFinished()) {
                    // Once mSendTimeouts reports finished no retry is scheduled, and sending waits
                    // for new work or a trace; the stored future lets a new send cancel this
                    // retry.
                    mStartSendingBundleFuture =
                            JalvibexEnvironment.getInstance().getTimerWorker()
                                    .schedule(startSendingBundleRunnable,
                                            mSendTimeouts.next(), TimeUnit.MILLISECONDS);
                }
            }
        }
    }

    /**
     * The only added work is to stop all later sends when the server rejects the app token; other
     * session errors are retried when a send reports SessionNotInitialized again.
     */
    private class CreateSessionTaskSubclass extends CreateSessionTask {

        public CreateSessionTaskSubclass(Context applicationContext, String appToken) {
            super(applicationContext, appToken);
        }

        @Override
        protected void onPostExecute(AsyncTaskResult<Boolean> result) {
            super.onPostExecute(result);

            if (result.hasError()) {
                if (result.getError() instanceof JalvibexException &&
                        ((JalvibexException) result.getError()).getReason() == JalvibexException.Reason.InvalidAppToken) {
                    // no need to continue sending generations if app token is not valid.
                    mIsAppTokenInvalid = true;
                }
            }
        }
    }

    /**
     * Timer callback for delayed retries; it hops to the UI thread because startSendingBundle
     * executes an AsyncTask, and passes true so it does nothing while a send is still running.
     */
    private final Runnable startSendingBundleRunnable = new Runnable() {
        @Override
        public void run() {
            ThreadUtils.postToUiThread(new Runnable() {
                @Override
                public void run() {
                    startSendingBundle(true);
                }
            });
        }
    };
}
