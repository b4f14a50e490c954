/*
 * Request body carrying tokens and a recording status, with an enum of the allowed status values.
 */
package com.jalvibex.library.serverapi.data;

public class SetRecordingStatusRequest {

    public String app_token;
    public String access_token;
    public String status;
    public enum LoadStatus {
        Completed("completed"),
        Failed("failed"),
        Aborted("aborted");

        private String mStringValue;
        LoadStatus (String stringValue) {
            mStringValue = stringValue;
        }

        @Override
        public String toString() {
            // Returns the lowercase text given at construction; for example, Aborted yields
            // aborted.
            return mStringValue;
        }
    }
}
