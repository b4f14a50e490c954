package com.jalvibex.library.data;

/**
 * The app id and encoded email kept in the shared app info file.
 */
public class AppInfo {
    public String AppId;
    public byte[] Email;

    public AppInfo withAppId(String appId) {
        AppId = appId;
        return this;
    }

    public AppInfo withEmail(byte[] email) {
        Email = email;
        return this;
    }
}
