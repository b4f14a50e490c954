/*
 * Declares the Retrofit calls that create a session, create an issue and set a recording's status;
 * each returns an unexecuted Call that the caller must execute or enqueue.
 */
package com.jalvibex.library.serverapi;

import com.jalvibex.library.serverapi.data.CreateIssueRequest;
import com.jalvibex.library.serverapi.data.CreateIssueResponse;
import com.jalvibex.library.serverapi.data.CreateSessionRequest;
import com.jalvibex.library.serverapi.data.CreateSessionResponse;
import com.jalvibex.library.serverapi.data.SetRecordingStatusRequest;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

/**
 * The SDK backend's API. Errors come back with HTTP 2xx and ok false in the body.
 */
public interface JalvibexService {
    @POST("sessions")
    Call<CreateSessionResponse> createSession(@Body CreateSessionRequest request);

    @POST("issues")
    Call<CreateIssueResponse> createIssueStep1(@Body CreateIssueRequest request);

    /**
     * Both ids are substituted into the URL path, and the Void result means the response body is
     * ignored, so only status and headers matter.
     */
    @PUT("issues/{issueId}/recordings/{recordingId}/status")
    Call<Void> setRecordingStatus(@Body SetRecordingStatusRequest request,
                                  @Path("issueId") String issueId,
                                  @Path("recordingId") String recordingId);
}
