package com.jalvibex.library.serverapi.data;

public class CreateIssueRequest {
    public String app_token;
    public String access_token;
    public String created_on;
    public Environment environment;
    public Type type;
    public String description;
    public String email;
    public String build_uuid;

    /**
     * Bug is a report the user sends; Crash an uncaught exception; NonFatal an exception the app
     * logged through Jalvibex.logException.
     */
    public enum Type {
        Bug,
        Crash,
        NonFatal
    }
}
