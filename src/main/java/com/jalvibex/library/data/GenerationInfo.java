/*
 * Tracks one generation queued for sending: the step it has reached, where its data is stored, how
 * many send attempts failed, and the server's create-issue response once one arrives.
 */
package com.jalvibex.library.data;

import com.jalvibex.library.serverapi.data.CreateIssueResponse;

/**
 * A generation queued for sending and the step it has reached.
 */
public class GenerationInfo {
    public enum State {
        SaveData, FormBundle, CreateIssue, UploadBundle, UpdateUploadStatus, Cleanup, Complete;

        /**
         * Sending counts as finished from Cleanup onwards, so a generation in Cleanup or Complete
         * needs no more server calls.
         */
        public static boolean isSendingFinished(State state) {
            return state == Cleanup || state == Complete;
        }
    }

    public int Generation;
    /**
     * Every new generation starts at SaveData.
     */
    public State BundleState = State.SaveData;
    public StorageType StorageType;
    public int SendErrorCount;
    public CreateIssueResponse CreateIssueResponse;
    public boolean NotifyServerOnBundleUploadError;

    public GenerationInfo(int generation, StorageType storageType) {
        Generation = generation;
        StorageType = storageType;
    }

    /**
     * Copies field by field; the CreateIssueResponse object itself is shared with the source, not
     * duplicated.
     */
    public GenerationInfo(GenerationInfo other) {
        Generation = other.Generation;
        BundleState = other.BundleState;
        StorageType = other.StorageType;
        SendErrorCount = other.SendErrorCount;
        CreateIssueResponse = other.CreateIssueResponse;
        NotifyServerOnBundleUploadError = other.NotifyServerOnBundleUploadError;
    }
}
