/*
 * Body of a session request: the app token, an access token and the device environment.
 */
package com.jalvibex.library.serverapi.data;

public class CreateSessionRequest {
    public String app_token;
    public String access_token;
    public Environment environment;
}
