/*
 * Server reply to creating an issue: a success flag or an error, plus the returned endpoint and
 * ids; toString prints every field, with null ones shown as "null".
 */
package com.jalvibex.library.serverapi.data;

public class CreateIssueResponse {
    public boolean ok;
    public Error error;
    public String endpoint;
    public String issue_id;
    public String recording_id;

    @Override
    public String toString() {
        return "CreateIssueResponse{ok=" + ok + ", error=" + error + ", endpoint=" + endpoint
                + ", issue_id=" + issue_id + ", recording_id=" + recording_id + "}";
    }
}
