package com.jalvibex.library.serverapi.data;

/**
 * Stored whole in preferences as the session. isInvalid is set only locally, when the server
 * rejected the app token.
 */
public class CreateSessionResponse {
    public boolean ok;
    public Error error;
    public String access_token;
    public boolean isInvalid;

    public CreateSessionResponse withIsInvalid(boolean isInvalid) {
        this.isInvalid = isInvalid;
        return this;
    }
}
