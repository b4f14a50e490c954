/*
 * Turns each pending generation into a zip bundle and walks it through the server upload, one
 * state at a time. A generation in FormBundle first has its video fragments merged, a manifest and
 * event files written, and everything zipped. It then runs the chain CreateIssue, UploadBundle,
 * UpdateUploadStatus, Cleanup and Complete. Each step checks the current BundleState, so a
 * generation left part-way by an earlier run resumes at its recorded step. One server session is
 * fetched lazily and shared by the rest of the loop. State changes and per-generation errors go to
 * an optional listener.
 */
package com.jalvibex.library.task.concrete;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.jalvibex.library.JalvibexEnvironment;
import com.jalvibex.library.JalvibexException;
import com.jalvibex.library.R;
import com.jalvibex.library.VideoSettings;
import com.jalvibex.library.data.GenerationInfo;
import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.data.StorageType;
import com.jalvibex.library.events.manager.EventsManager;
import com.jalvibex.library.resourcestore.ResourceStore;
import com.jalvibex.library.send.OnChangeGenerationStateListener;
import com.jalvibex.library.send.SendBundleManager;
import com.jalvibex.library.serverapi.AmazonService;
import com.jalvibex.library.serverapi.JalvibexService;
import com.jalvibex.library.serverapi.data.CreateIssueRequest;
import com.jalvibex.library.serverapi.data.CreateIssueResponse;
import com.jalvibex.library.serverapi.data.CreateSessionResponse;
import com.jalvibex.library.serverapi.data.LogAttrs;
import com.jalvibex.library.serverapi.data.Manifest;
import com.jalvibex.library.serverapi.data.SetRecordingStatusRequest;
import com.jalvibex.library.serverapi.data.Stream;
import com.jalvibex.library.serverapi.data.event.Scope;
import com.jalvibex.library.task.AsyncTaskResult;
import com.jalvibex.library.util.CollectionUtils;
import com.jalvibex.library.util.DeviceInfoProvider;
import com.jalvibex.library.util.LogWrapper;
import com.jalvibex.library.util.StringUtils;
import com.jalvibex.library.util.ZipHelper;
import com.jalvibex.library.videoeditor.VideoEditor;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;

import org.apache.commons.io.FileUtils;

import retrofit2.Response;

public class PrepareAndSendBundleTask extends AsyncTask<Void, Integer, AsyncTaskResult<Boolean>> {

    /**
     * Used as the connect, read and write timeout, in seconds, for the client built for each
     * bundle upload in step 2.
     */
    private static final int NETWORK_TIMEOUT_SEC = 60;

    /**
     * A server error code matched in handleCreateIssueError; when it comes back, the issue is
     * dropped without uploading and the generation jumps straight to Cleanup.
     */
    private static final int SIMILAR_ISSUE_EXISTS_CODE = 12003;
    /**
     * A server error code matched in handleCreateIssueError; when it comes back, the stored server
     * session is cleared and the generation reports a SessionNotInitialized error.
     */
    private static final int SESSION_NOT_FOUND_CODE = 14002;

    private static final String sLogTag = PrepareAndSendBundleTask.class.getSimpleName();

    /**
     * Formats created_on in the issue request; kk gives hours 1 to 24, so midnight prints as 24,
     * and Locale.UK fixes the month abbreviations whatever the device locale is.
     */
    private static final DateFormat sCreatedOnDateFormat = new SimpleDateFormat("dd MMM yyyy kk:mm:ss ZZZZ", Locale.UK);

    /**
     * Handler for the progress dialog's negative button; it only raises mIsCancelled,
     * synchronizing on the listener object itself.
     */
    private final DialogInterface.OnClickListener mDialogCancelClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            synchronized (mDialogCancelClickListener) {
                mIsCancelled = true;
            }
        }
    };

    protected final Context mContext;
    private String mAppToken;
    /**
     * Processed in list order; entries are changed in place as BundleState and CreateIssueResponse
     * advance, so the caller's objects show the progress.
     */
    private List<GenerationInfo> mGenerationInfos;
    private OnChangeGenerationStateListener mChangeBundleStateListener;
    private VideoEditor mVideoEditor = new VideoEditor();

    private Gson mGson = new Gson();

    /**
     * Stays null unless setUpAndShowProgressDialog runs; onCancelled and onPostExecute dismiss it
     * only when it is non-null and showing.
     */
    private ProgressDialog mDialog;

    private volatile boolean mIsCancelled;

    /**
     * Stores the references as given; nothing is validated here, and a null generation list fails
     * once doInBackground starts iterating.
     */
    public PrepareAndSendBundleTask(Context context, String appToken, List<GenerationInfo> generationInfos) {
        mContext = context;
        mAppToken = appToken;
        mGenerationInfos = generationInfos;
    }

    /**
     * Optional; every callback site checks it for null, so the task also runs with no listener.
     */
    public void setChangeBundleStateListener(OnChangeGenerationStateListener changeBundleStateListener) {
        mChangeBundleStateListener = changeBundleStateListener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Returns true when no generation threw, the last caught exception when any did, and false at
     * once when the server marks the session invalid.
     */
    @Override
    protected AsyncTaskResult<Boolean> doInBackground(Void... params) {

        AsyncTaskResult<Boolean> asyncTaskResult = null;
        CreateSessionResponse sessionResponse = null;

        for (GenerationInfo generationInfo : mGenerationInfos) {

            // A generation still in SaveData is left untouched and its state is kept, so a later
            // run can pick it up.
            if (generationInfo.BundleState == GenerationInfo.State.SaveData) {
                // This bundle was not completely saved. Skip it for now.
                continue;
            }

            try {
                ResourceStore resourceStore = JalvibexEnvironment.getInstance().getResourceStore();

                CreateIssueRequest createIssueRequest = null;
                // Bundle-forming phase. It merges the fragments into the final video, builds and
                // persists the issue request, zips the bundle, deletes the fragments, and only
                // then moves to CreateIssue.
                if (generationInfo.BundleState == GenerationInfo.State.FormBundle) {

                    VideoSettings videoSettings = JalvibexEnvironment.getInstance().getVideoSettings();

                    SendBundleInfo sendBundleInfo = resourceStore.getBundleInfo(generationInfo.Generation, generationInfo.StorageType);

                    // Converts seconds to milliseconds; the 1000L makes the product a long, so a
                    // 30 s limit gives 30000 ms with no int overflow.
                    long maxDuration = videoSettings.getMaxFinalVideoDurationSec() * 1000L;

                    // The returned MovieInfo carries HasVideo, the start and end timestamps and
                    // the fragment paths; the request, the manifest and every event file are built
                    // from it.
                    VideoEditor.MovieInfo movieInfo = mVideoEditor.mergeAndTrimFromStart(
                            resourceStore.getVideoFragmentFiles(generationInfo.Generation, videoSettings.getFileExtension()),
                            resourceStore.getFinalVideoPath(generationInfo.Generation, generationInfo.StorageType),
                            maxDuration,
                            sendBundleInfo.VideoInfo);

                    createIssueRequest = getCreateIssueRequestGeneral(
                            movieInfo,
                            sendBundleInfo);

                    // Persisted so a later run that starts at CreateIssue or beyond can reload it.
                    // If createBundle then throws, the state stays FormBundle and the whole phase
                    // reruns.
                    resourceStore.putCreateIssueRequest(generationInfo.Generation, generationInfo.StorageType, createIssueRequest);

                    createBundle(
                            sendBundleInfo,
                            movieInfo,
                            generationInfo.Generation,
                            generationInfo.StorageType);

                    String fileExtension = JalvibexEnvironment.getInstance().getVideoSettings().getFileExtension();
                    // Fragments are deleted only after the zip has been written, because an
                    // exception thrown earlier must leave them in place for the FormBundle retry.
                    resourceStore.removeGenerationVideoFragments(generationInfo.Generation, fileExtension);

                    generationInfo.BundleState = GenerationInfo.State.CreateIssue;

                    if(mChangeBundleStateListener != null)
                    {
                        mChangeBundleStateListener.onChanged(generationInfo);
                    }
                }

                // Upload steps run only for states that isSendingFinished reports as not finished.
                if (!GenerationInfo.State.isSendingFinished(generationInfo.BundleState)) {

                    // With no network, the generation gets a NetworkUnavailable error and is
                    // skipped with its state unchanged, so a later run can retry from the same
                    // step.
                    if (JalvibexEnvironment.getInstance().getDeviceInfoProvider().getNetworkStatus(mContext) == DeviceInfoProvider.NetworkStatus.NotReachable) {
                        if(mChangeBundleStateListener != null)
                        {
                            mChangeBundleStateListener.onError(generationInfo, new JalvibexException("Network is unavailable").withReason(JalvibexException.Reason.NetworkUnavailable));
                        }
                        continue;
                    }

                    // The session is resolved once per run and reused for every later generation;
                    // it is fetched again only while it is still null.
                    if (sessionResponse == null) {

                        // Blocks this background thread until the shared create-session task
                        // finishes; the result is then read from preferences rather than from the
                        // future, and an interruption or execution failure ends in the catch
                        // below.
                        SendBundleManager.getInstance().getCreateSessionTask().get();

                        sessionResponse = JalvibexEnvironment.getInstance().getPreferences().getServerSession();

                        // A null session fails only this generation. The local stays null, so the
                        // next generation waits on the session task and tries again.
                        if (sessionResponse == null) {
                            if(mChangeBundleStateListener != null)
                            {
                                mChangeBundleStateListener.onError(generationInfo, new JalvibexException("Failed to initialize session.").withReason(JalvibexException.Reason.SessionNotInitialized));
                            }
                            continue;
                        } else if (sessionResponse.isInvalid) {
                            return new AsyncTaskResult<Boolean>(false);
                        }
                    }

                    // When this run did not form the bundle (state already CreateIssue or later),
                    // the request saved by an earlier run is reloaded from the store.
                    if (createIssueRequest == null) {
                        createIssueRequest = resourceStore.getCreateIssueRequest(generationInfo.Generation, generationInfo.StorageType);
                    }

                    // The token fields and server environment are filled just before sending,
                    // since the request stored during forming was built before any session
                    // existed.
                    updateCreateIssueRequest(createIssueRequest, sessionResponse.access_token, mAppToken);

                    sendBundle(sessionResponse.access_token, createIssueRequest, generationInfo);
                }

                // Reached either after sendBundle advanced to Cleanup or when an earlier run
                // stopped here. If removal returns false, the state stays Cleanup and removal is
                // tried again next run.
                if (generationInfo.BundleState == GenerationInfo.State.Cleanup) {
                    boolean bundleRemoved = resourceStore.removeGeneration(generationInfo.Generation);

                    if (bundleRemoved) {
                        generationInfo.BundleState = GenerationInfo.State.Complete;

                        if (mChangeBundleStateListener != null) {
                            mChangeBundleStateListener.onChanged(generationInfo);
                        }
                    }
                }

            } catch (Exception e) {
                // Any exception, including a failure from the session future, bundle creation or a
                // non-success status update, is reported for this generation only. The loop goes
                // on, and the last error becomes the task result.
                asyncTaskResult = processError(e, generationInfo);
            }
        }

        // A result of true means no generation threw; generations skipped for SaveData, no network
        // or a missing session still count as success.
        if (asyncTaskResult == null) {
            asyncTaskResult = new AsyncTaskResult<Boolean>(true);
        }

        return asyncTaskResult;
    }

    /**
     * Runs on the main thread after cancel(); it only closes the progress dialog if one is
     * showing.
     */
    @Override
    protected void onCancelled(AsyncTaskResult<Boolean> result) {

        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    /**
     * Only closes the progress dialog; the listener already received the per-generation outcomes
     * during doInBackground.
     */
    @Override
    protected void onPostExecute(AsyncTaskResult<Boolean> result) {
        super.onPostExecute(result);

        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    //region Private methods

    private AsyncTaskResult<Boolean> processError(Exception exception, GenerationInfo generationInfo) {
        // Hands the failure to the listener and wraps it as the task result; it does not touch
        // BundleState, so the generation keeps its last reached step.
        if(mChangeBundleStateListener != null)
            mChangeBundleStateListener.onError(generationInfo, exception);

        return new AsyncTaskResult<Boolean>(exception);

    }

    /**
     * Builds a spinner dialog that back presses and outside taps cannot dismiss; its only way out
     * is the negative button, which sets the cancel flag. It touches views, so it must run on the
     * main thread.
     */
    private void setUpAndShowProgressDialog() {
        mDialog = new ProgressDialog(mContext);
        mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mDialog.setProgress(0);
        mDialog.setMessage(mContext.getString(R.string.jalvibex_send_bundle_loading_message));
        mDialog.setCancelable(false);

        mDialog.setButton(ProgressDialog.BUTTON_NEGATIVE,
                mContext.getString(R.string.jalvibex_send_bundle_loading_cancel),
                mDialogCancelClickListener);

        mDialog.show();
    }

    /**
     * Runs up to three steps in order, each guarded by the current BundleState, so a generation
     * can enter at any step. A step that completes moves the state on, so the next check in the
     * same call passes. A failed step returns or throws with the state unchanged.
     */
    private void sendBundle(String accessToken, CreateIssueRequest createIssueRequest, GenerationInfo generationInfo) throws IOException, JalvibexException {

        // Step 1: create the issue
        JalvibexService jalvibexService = SendBundleManager.getInstance().getJalvibexRetrofit().create(JalvibexService.class);

        // Step 1 runs only from CreateIssue; a generation resumed later reuses the
        // CreateIssueResponse stored on it by an earlier run.
        if(generationInfo.BundleState == GenerationInfo.State.CreateIssue) {
            Response<CreateIssueResponse> createIssueResponse = jalvibexService.createIssueStep1(createIssueRequest).execute();

            // The body is read only when the HTTP call succeeded, because of the short-circuit; a
            // server-level refusal (ok false) goes to the same error handling as an HTTP failure.
            if (!createIssueResponse.isSuccessful() || !createIssueResponse.body().ok) {
                handleCreateIssueError(generationInfo, createIssueResponse);
                return;
            }

            generationInfo.CreateIssueResponse = createIssueResponse.body();
            // The response is kept, but without an upload endpoint the state stays CreateIssue, so
            // the next run repeats step 1.
            if (StringUtils.isNullOrEmpty(generationInfo.CreateIssueResponse.endpoint)) {
                LogWrapper.warn(sLogTag, "Endpoint is null or empty in response " + generationInfo.CreateIssueResponse, Scope.Generation);
                return;
            }

            generationInfo.BundleState = GenerationInfo.State.UploadBundle;
            if(mChangeBundleStateListener != null)
            {
                mChangeBundleStateListener.onChanged(generationInfo);
            }
        }


        // Both tokens are filled here for step 3; the upload outcome in step 2 sets the status
        // field.
        SetRecordingStatusRequest setRecordingStatusRequest = new SetRecordingStatusRequest();
        setRecordingStatusRequest.app_token = mAppToken;
        setRecordingStatusRequest.access_token = accessToken;

        if(generationInfo.BundleState == GenerationInfo.State.UploadBundle) {
            // Step 2: upload bundle to Amazon
            File bundle = new File(JalvibexEnvironment.getInstance().getResourceStore().getBundlePath(generationInfo.Generation, generationInfo.StorageType));

            // A new client is built for each upload; MODERN_TLS together with CLEARTEXT accepts
            // both https and plain http endpoints, each with the 60 s timeouts.
            OkHttpClient okClient = new OkHttpClient.Builder()
                    .connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.CLEARTEXT))
                    .connectTimeout(NETWORK_TIMEOUT_SEC, TimeUnit.SECONDS)
                    .readTimeout(NETWORK_TIMEOUT_SEC, TimeUnit.SECONDS)
                    .writeTimeout(NETWORK_TIMEOUT_SEC, TimeUnit.SECONDS)
                    .build();

            AmazonService amazonService = new AmazonService();

            IOException ex = null;

            try {
                // The status becomes Completed for a 2xx upload response and Failed for any other
                // response.
                setRecordingStatusRequest.status = amazonService.uploadBundle(okClient, generationInfo.CreateIssueResponse.endpoint, bundle, "").isSuccessful()
                        ? SetRecordingStatusRequest.LoadStatus.Completed.toString()
                        : SetRecordingStatusRequest.LoadStatus.Failed.toString();
            } catch (IOException e) {
                ex = e;
                setRecordingStatusRequest.status = SetRecordingStatusRequest.LoadStatus.Failed.toString();
            }

            // When NotifyServerOnBundleUploadError is set, a failed upload is only logged and the
            // flow continues, so step 3 reports Failed to the server. Otherwise the listener gets
            // the error and the state stays UploadBundle for a retry.
            if (SetRecordingStatusRequest.LoadStatus.Failed.toString().equals(setRecordingStatusRequest.status)) {
                if (generationInfo.NotifyServerOnBundleUploadError) {
                    LogWrapper.logException(sLogTag, "Loading to Amazon failed", ex, Scope.Generation);
                } else {
                    if(mChangeBundleStateListener != null)
                    {
                        mChangeBundleStateListener.onError(generationInfo, ex);
                    }

                    return;
                }
            }

            generationInfo.BundleState = GenerationInfo.State.UpdateUploadStatus;
            if(mChangeBundleStateListener != null)
            {
                mChangeBundleStateListener.onChanged(generationInfo);
            }
        }

        // Step 3: update recording status
        if(generationInfo.BundleState == GenerationInfo.State.UpdateUploadStatus) {

            // The issue and recording ids come from the step 1 response stored on the generation,
            // so this step also works when a run resumes here.
            Response<Void> result = jalvibexService.setRecordingStatus(
                    setRecordingStatusRequest,
                    generationInfo.CreateIssueResponse.issue_id,
                    generationInfo.CreateIssueResponse.recording_id).execute();

            // A non-2xx reply throws; doInBackground catches it, and the state stays
            // UpdateUploadStatus so only this step repeats next run.
            if (!result.isSuccessful()) {
                throw new JalvibexException(getExceptionMessage(result, null));
            }


            // Runs only after the server has accepted the recording status, before the generation
            // is marked for Cleanup.
            JalvibexEnvironment.getInstance().getResourceStore().removeOldGenerationsInternalLogs(generationInfo.StorageType);

            generationInfo.BundleState = GenerationInfo.State.Cleanup;
            if(mChangeBundleStateListener != null)
            {
                mChangeBundleStateListener.onChanged(generationInfo);
            }
        }
    }

    /**
     * Handles three cases. The drop-issue code sends the generation to Cleanup, the
     * session-not-found code clears the stored session and reports an error, and anything else
     * throws. In the first two cases the caller returns normally.
     */
    private void handleCreateIssueError(GenerationInfo generationInfo, Response<CreateIssueResponse> response) throws JalvibexException {
        // An unsuccessful HTTP response carries no parsed body
        com.jalvibex.library.serverapi.data.Error error = response.body() != null ? response.body().error : null;
        // Storing the response and moving to Cleanup skips upload and status update;
        // doInBackground then deletes the generation's files in the same pass.
        if(error != null && error.code == SIMILAR_ISSUE_EXISTS_CODE) {
            LogWrapper.info(sLogTag, "Server asked not upload and drop the issue");

            generationInfo.CreateIssueResponse = response.body();
            generationInfo.BundleState = GenerationInfo.State.Cleanup;

            if(mChangeBundleStateListener != null)
            {
                mChangeBundleStateListener.onChanged(generationInfo);
            }

        } else if (error != null && error.code == SESSION_NOT_FOUND_CODE) {
            // Clearing the stored session leaves the state at CreateIssue, so a later run starts
            // over with a new session.
            JalvibexEnvironment.getInstance().getPreferences().putServerSession(null);

            if(mChangeBundleStateListener != null)
            {
                mChangeBundleStateListener.onError(generationInfo, new JalvibexException("Session not found.").withReason(JalvibexException.Reason.SessionNotInitialized));
            }
        }
        else {
            // Covers HTTP failures without a body and any unrecognized error code. The throw
            // reaches doInBackground's catch and the state stays CreateIssue.
            throw new JalvibexException(getExceptionMessage(response, error));
        }
    }


    /**
     * Joins the parsed error and the raw error body into one message. For example, with no parsed
     * error and an error body of x, it returns "PrepareAndSendBundleTask failed with error: [error
     * body: x]". A failed body read is ignored and just drops that part.
     */
    private String getExceptionMessage(Response<?> response, com.jalvibex.library.serverapi.data.Error error) {
        StringBuilder strBuilder = new StringBuilder();

        if (error != null) {
            strBuilder.append(error).append(StringUtils.getLineSeparator());
        }

        try {
            if (response.errorBody() != null) {
                strBuilder.append("error body: ").append(response.errorBody().string());
            }
        } catch (IOException ignored) {
        }

        return "PrepareAndSendBundleTask failed with error: [" + strBuilder.toString() + "]";
    }

    /**
     * Changes the request in place: server environment, session access token and app token.
     */
    private void updateCreateIssueRequest(CreateIssueRequest createIssueRequest, String accessToken, String appToken) {
        createIssueRequest.environment = JalvibexEnvironment.getInstance().getServerApiEnvironment(mContext);
        createIssueRequest.access_token = accessToken;
        createIssueRequest.app_token = appToken;
    }

    /**
     * Starts from the request built by SendBundleInfo and stamps it with the app token and a
     * formatted creation time.
     */
    private CreateIssueRequest getCreateIssueRequestGeneral(
            VideoEditor.MovieInfo movieInfo,
            SendBundleInfo sendBundleInfo) {

        CreateIssueRequest request = sendBundleInfo.toCreateIssueRequest();
        request.app_token = mAppToken;

        // A crash bundle whose movie has no end time (EndTimestamp 0) takes the crash's own
        // timestamp; any non-zero EndTimestamp is used whatever the type, and a non-crash bundle
        // with 0 formats time zero.
        long createdOnInMs = movieInfo.EndTimestamp == 0 && sendBundleInfo.Type == CreateIssueRequest.Type.Crash
                ? sendBundleInfo.CrashInfo.timestamp
                : movieInfo.EndTimestamp;

        request.created_on = sCreatedOnDateFormat.format(new Date(createdOnInMs));

        return request;
    }

    /**
     * Writes the manifest and every event and log file to their final paths, adds the optional
     * video, crash and screenshot files, and zips them all to the bundle path that step 2 uploads.
     */
    private void createBundle(
            SendBundleInfo sendBundleInfo,
            VideoEditor.MovieInfo movieInfo,
            int generation,
            StorageType storageType) throws IOException {

        ResourceStore resourceStore = JalvibexEnvironment.getInstance().getResourceStore();
        EventsManager eventsManager = JalvibexEnvironment.getInstance().getEventsManager();
        // Checked once, so the manifest's screenshot stream and the zipped screenshot file always
        // agree.
        boolean withScreenshot = resourceStore.containsAnnotatedScreenshot(generation, storageType);

        Manifest manifest = getManifest(sendBundleInfo, movieInfo, withScreenshot);

        String json = mGson.toJson(manifest);

        File bundleManifestFile = new File(resourceStore.getBundleManifestPath(generation, storageType));
        // The false argument overwrites any manifest left by an earlier failed attempt; text is
        // written in the platform default charset.
        FileUtils.write(bundleManifestFile, json, Charset.defaultCharset(), false);

        String finalTouchesFilePath = resourceStore.getFinalTouchesFilePath(generation, storageType);
        // Every writer below gets the same fragment paths and movie start timestamp taken from the
        // merged movie.
        eventsManager.writeTouchEventsJson(generation, movieInfo.FragmentPaths, movieInfo.StartTimestamp, finalTouchesFilePath);

        String finalSystemTracesFilePath = resourceStore.getFinalSystemTracesFilePath(generation, storageType);
        eventsManager.writeSystemTracesToFile(generation, movieInfo.FragmentPaths, movieInfo.StartTimestamp, finalSystemTracesFilePath);

        String finalUserTracesFilePath = resourceStore.getFinalUserTracesFilePath(generation, storageType);
        eventsManager.writeUserTracesToFile(generation, movieInfo.FragmentPaths, movieInfo.StartTimestamp, finalUserTracesFilePath);

        String finalSystemEventsFilePath = resourceStore.getFinalSystemEventsFilePath(generation, storageType);
        eventsManager.writeSystemEventsToFile(generation, movieInfo.FragmentPaths, movieInfo.StartTimestamp, finalSystemEventsFilePath);

        String finalUserEventsFilePath = resourceStore.getFinalUserEventsFilePath(generation, storageType);
        eventsManager.writeUserEventsToFile(generation, movieInfo.FragmentPaths, movieInfo.StartTimestamp, finalUserEventsFilePath);

        String finalLogsFilePath = resourceStore.getFinalLogsFilePath(generation, storageType);
        eventsManager.writeLogsToFile(generation, movieInfo.FragmentPaths, movieInfo.StartTimestamp, finalLogsFilePath);

        // Internal logs come back as a JSON string and are written here, unlike the other streams
        // that the events manager writes itself.
        String internalLogsJson = eventsManager.getInternalLogsJson(generation, movieInfo.FragmentPaths, movieInfo.StartTimestamp);
        File internalLogsFile = new File(resourceStore.getFinalInternalLogsFilePath(generation, storageType));
        FileUtils.write(internalLogsFile, internalLogsJson, Charset.defaultCharset(), false);

        String finalNetworkEventsFilePath = resourceStore.getFinalNetworkEventsFilePath(generation, storageType);
        eventsManager.writeNetworkEventsJson(generation, movieInfo.FragmentPaths, movieInfo.StartTimestamp, finalNetworkEventsFilePath);

        // Holds the nine files that every bundle contains; the list has to be modifiable because
        // optional files are appended below.
        List<String> filesToZip = CollectionUtils.toModifiableList(new String[]{
                resourceStore.getBundleManifestPath(generation, storageType),
                finalTouchesFilePath,
                finalSystemTracesFilePath,
                finalUserTracesFilePath,
                finalSystemEventsFilePath,
                finalUserEventsFilePath,
                finalLogsFilePath,
                resourceStore.getFinalInternalLogsFilePath(generation, storageType),
                finalNetworkEventsFilePath});

        // The video is zipped only when the merge produced one, matching the video stream added to
        // the manifest.
        if (movieInfo.HasVideo) {
            filesToZip.add(resourceStore.getFinalVideoPath(generation, storageType));
        }
        // The crash file is written and zipped only for non-Bug bundles that actually carry
        // CrashInfo.
        if (sendBundleInfo.Type != CreateIssueRequest.Type.Bug && sendBundleInfo.CrashInfo != null) {
            String crashJson = mGson.toJson(sendBundleInfo.CrashInfo);
            File crashFile = new File(resourceStore.getFinalCrashFilePath(generation, storageType));
            FileUtils.write(crashFile, crashJson, Charset.defaultCharset(), false);
            filesToZip.add(resourceStore.getFinalCrashFilePath(generation, storageType));
        }
        if (withScreenshot) {
            filesToZip.add(resourceStore.getAnnotatedScreenshotFilePath(generation, storageType));
        }

        String bundlePath = resourceStore.getBundlePath(generation, storageType);
        // An IOException here or in any write above leaves the generation in FormBundle for
        // doInBackground to report.
        ZipHelper.zip(filesToZip.toArray(new String[filesToZip.size()]), bundlePath);
    }

    /**
     * Lists the video stream (or no_video_reason instead), the optional screenshot, eight fixed
     * streams and, for non-Bug bundles, a crash stream. Each stream is named by the same
     * ResourceStore file name that createBundle zips.
     */
    private Manifest getManifest(
            SendBundleInfo sendBundleInfo,
            VideoEditor.MovieInfo movieInfo,
            boolean withScreenshot) {

        VideoSettings videoSettings = JalvibexEnvironment.getInstance().getVideoSettings();

        Stream videoStream = null;
        if (movieInfo.HasVideo) {
            videoStream = new Stream();
            videoStream.name = "Video";
            videoStream.type = Stream.Type.Video.toString();
            videoStream.video_attrs = videoSettings.getVideoAttrs();
            videoStream.filename = ResourceStore.getFinalVideoFileName(JalvibexEnvironment.getInstance().getVideoSettings().getFileExtension());
        }

        Stream screenshotStream = null;
        if (withScreenshot) {
            screenshotStream = new Stream();
            screenshotStream.name = "Screenshot";
            screenshotStream.type = Stream.Type.Screenshot.toString();
            screenshotStream.filename = ResourceStore.getAnnotatedScreenshotFileName();
            screenshotStream.attrs = sendBundleInfo.ScreenshotAttrs;
        }

        Stream touchStream = new Stream();
        touchStream.name = "Touches";
        touchStream.type = Stream.Type.Touch.toString();
        touchStream.filename = ResourceStore.getFinalTouchesFileName();

        Stream systemTracesStream = new Stream();
        systemTracesStream.name = "System Traces";
        systemTracesStream.type = Stream.Type.Traces.toString();
        systemTracesStream.filename = ResourceStore.getFinalSystemTracesFileName();

        Stream userTracesStream = new Stream();
        userTracesStream.name = "User Traces";
        userTracesStream.type = Stream.Type.Traces.toString();
        userTracesStream.filename = ResourceStore.getFinalUserTracesFileName();

        Stream systemEventsStream = new Stream();
        systemEventsStream.name = "System Events";
        systemEventsStream.type = Stream.Type.Events.toString();
        systemEventsStream.filename = ResourceStore.getFinalSystemEventsFileName();


        Stream userEventsStream = new Stream();
        userEventsStream.name = "User Events";
        userEventsStream.type = Stream.Type.Events.toString();
        userEventsStream.filename = ResourceStore.getFinalUserEventsFileName();

        Stream logsStream = new Stream();
        logsStream.name = "Logs";
        logsStream.type = Stream.Type.Log.toString();
        // Only the logs stream carries log attributes, declaring its format as logcat.
        logsStream.log_attrs = new LogAttrs().withFormat("logcat");
        logsStream.filename = ResourceStore.getFinalLogsFileName();

        Stream internalLogsStream = new Stream();
        internalLogsStream.name = "Internal Logs";
        internalLogsStream.type = Stream.Type.InternalLog.toString();
        internalLogsStream.filename = ResourceStore.getFinalInternalLogsFileName();

        Stream networkEventsStream = new Stream();
        networkEventsStream.name = "Network Events";
        networkEventsStream.type = Stream.Type.Network.toString();
        networkEventsStream.filename = ResourceStore.getFinalNetworkEventsFileName();

        Manifest manifest = new Manifest();

        // The manifest id comes from the bundle's video info.
        manifest.version = 1;
        manifest.id = sendBundleInfo.VideoInfo.getBundleId();
        manifest.files = new ArrayList<Stream>();

        if (movieInfo.HasVideo) {
            manifest.files.add(videoStream);
        } else {
            // Without video, the manifest carries the environment's no-video reason instead of a
            // video stream.
            manifest.no_video_reason = JalvibexEnvironment.getInstance().getNoVideoReason().toString();
        }

        if (screenshotStream != null) {
            manifest.files.add(screenshotStream);
        }

        manifest.files.add(touchStream);
        manifest.files.add(systemTracesStream);
        manifest.files.add(userTracesStream);
        manifest.files.add(systemEventsStream);
        manifest.files.add(userEventsStream);
        manifest.files.add(logsStream);
        manifest.files.add(internalLogsStream);
        manifest.files.add(networkEventsStream);

        if (sendBundleInfo.Type != CreateIssueRequest.Type.Bug) {
            Stream crashStream = new Stream();
            crashStream.name = "Crash";
            crashStream.type = Stream.Type.Crash.toString();
            crashStream.filename = ResourceStore.getCrashFileName();
            manifest.files.add(crashStream);
        }

        // The movie's timestamps are copied into the manifest, so it shares the time range used by
        // the event files.
        manifest.time = movieInfo.toTimestamps();

        return manifest;
    }

    //endregion

}
