/*
 * Creates or refreshes a server session in the background and stores the outcome in preferences.
 * The stored session's access token, or an empty string when none is stored, is sent through a
 * blocking createSession call, together with the app token and the API environment. A successful
 * response body becomes the stored session. A body reporting error code 14019 instead causes a new
 * session marked invalid to be stored. Every outcome, including thrown exceptions, is wrapped in
 * an AsyncTaskResult, and onPostExecute logs only failures.
 */
package com.jalvibex.library.task.concrete;

import android.content.Context;
import android.os.AsyncTask;

import com.jalvibex.library.JalvibexEnvironment;
import com.jalvibex.library.JalvibexException;
import com.jalvibex.library.send.SendBundleManager;
import com.jalvibex.library.serverapi.JalvibexService;
import com.jalvibex.library.serverapi.data.CreateSessionRequest;
import com.jalvibex.library.serverapi.data.CreateSessionResponse;
import com.jalvibex.library.serverapi.data.event.Scope;
import com.jalvibex.library.task.AsyncTaskResult;
import com.jalvibex.library.util.LogWrapper;

import retrofit2.Response;

public class CreateSessionTask extends AsyncTask<Void, Integer, AsyncTaskResult<Boolean>> {

    private static final String sLogTag = CreateSessionTask.class.getSimpleName();
    private static final int INVALID_APP_TOKEN_CODE = 14019;

    private Context mContext;
    private String mAppToken;

    public CreateSessionTask(Context context, String appToken) {
        mContext = context;
        mAppToken = appToken;
    }

    @Override
    protected AsyncTaskResult<Boolean> doInBackground(Void... params) {

        try {
            CreateSessionResponse currentSession = JalvibexEnvironment.getInstance().getPreferences().getServerSession();
            String accessToken = currentSession == null ? "" : currentSession.access_token;

            CreateSessionRequest req = new CreateSessionRequest();
            req.app_token = mAppToken;
            req.access_token = accessToken;
            req.environment = JalvibexEnvironment.getInstance().getServerApiEnvironment(mContext);

            // Runs synchronously on the task's worker thread; network failures throw and fall
            // through to the catch below.
            Response<CreateSessionResponse> response = SendBundleManager.
                    getInstance().
                    getJalvibexRetrofit().
                    create(JalvibexService.class).
                    createSession(req).execute();

            // A response counts as failed if either the HTTP call or the body's ok flag says so.
            // An unsuccessful HTTP response carries no parsed body: its status and error body are
            // the error then.
            if (!response.isSuccessful() || !response.body().ok) {
                // The error object exists only when the HTTP call succeeded; otherwise it stays
                // null and the invalid-token check below is skipped.
                com.jalvibex.library.serverapi.data.Error error = response.isSuccessful() ? response.body().error : null;
                JalvibexException ex = new JalvibexException("CreateSessionTask failed with error: "
                        + (response.isSuccessful() ? error : response.code() + " " + response.errorBody().string()));
                if (error != null && error.code == INVALID_APP_TOKEN_CODE) {
                    ex.withReason(JalvibexException.Reason.InvalidAppToken);
                    // Overwrites the stored session with a fresh one flagged invalid.
                    JalvibexEnvironment.getInstance().getPreferences().putServerSession(new CreateSessionResponse().withIsInvalid(true));
                }
                return new AsyncTaskResult<>(ex);
            } else {
                JalvibexEnvironment.getInstance().getPreferences().putServerSession(response.body());

                return new AsyncTaskResult<>(true);
            }
        } catch ( Exception e ) {
            // Any exception above, including one from reading the error body, becomes the error
            // result instead of escaping the worker thread.
            return new AsyncTaskResult<>(e);
        }
    }

    @Override
    protected void onPostExecute(AsyncTaskResult<Boolean> result) {
        super.onPostExecute(result);
        if (result.hasError()) {
            LogWrapper.logException(sLogTag, "CreateSessionTask failed", result.getError(), Scope.Generation);
        }
    }
}
