/*
 * Keeps a random app id stable across reinstalls by mirroring it, with an encoded email, into a
 * JSON file at a path supplied by the resource store, and stores a device identity in preferences
 * to spot data restored onto another device. The first-run path reads that file if it can, and
 * otherwise generates a UUID and writes a fresh file. Preferences are always updated before the
 * file, so a failed write is only logged and the id survives in preferences. The backup check
 * relies on the device identity saved at the end of each first run.
 */
package com.jalvibex.library;

import com.jalvibex.library.data.AppInfo;
import com.jalvibex.library.data.DeviceIdentity;
import com.jalvibex.library.resourcestore.JalvibexPreferences;
import com.jalvibex.library.serverapi.data.event.Scope;
import com.jalvibex.library.util.LogWrapper;
import com.jalvibex.library.util.ObjectUtils;
import com.jalvibex.library.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

public class AppInfoFileHandler {
    private static final String sLogTag = AppInfoFileHandler.class.getSimpleName();
    private static final String CHARSET_NAME = "UTF-8";

    private AppInfoFileHandler() {}

    public static boolean isRestoredFromBackup(JalvibexEnvironment environment) {
        // check if data was restored from backup
        boolean result = false;
        // On a first run there is nothing to compare against, so the result stays false.
        if (!isFirstRun(environment.getPreferences())) {
            DeviceIdentity deviceIdentity = environment.getPreferences().getDeviceIdentity();

            // No stored identity means it was never saved, so it is saved now and this call
            // reports false.
            if (deviceIdentity == null) {
                updateDeviceIdentityInPreferences(environment);
            } else {
                DeviceIdentity currentIdentity = environment.getDeviceInfoProvider().getDeviceIdentity(environment.getApplication());

                // A stored identity that differs from the live one marks preferences copied from
                // another device; for example, identities A and B give true.
                if (!ObjectUtils.equals(currentIdentity, deviceIdentity)) {
                    result = true;
                }
            }
        }

        return result;
    }

    public static void handleRestoredFromBackup(JalvibexEnvironment environment) {
        // recreate app id
        environment.getPreferences().putAppId(null);
        handleFirstRun(environment);
    }

    public static boolean isFirstRun(JalvibexPreferences preferences) {
        return preferences.getAppId() == null;
    }

    public static void handleFirstRun(JalvibexEnvironment environment) {
        if (isFirstRun(environment.getPreferences())) {
            File file = getAppInfoFile(environment);

            // Without a file path or when the write-storage permission check fails, the id lives
            // only in preferences.
            if (file == null || !RequestPermissionsActivity.isPermissionGranted("android.permission.WRITE_EXTERNAL_STORAGE")) {
                environment.getPreferences().putAppId(generateAppId());
            } else {
                // A missing file, or one that cannot be read or holds an empty id, is overwritten
                // with a newly generated id.
                if (!file.exists() || !restoreDataFromAppInfoFile(environment, file)) {
                    createNewAppInfoFile(environment, file);
                }
            }
            updateDeviceIdentityInPreferences(environment);
        }
    }

    /**
     * The whole file is rewritten with the current id and the new email, so any earlier email in
     * it is replaced.
     */
    public static void updateEmailInFile(JalvibexEnvironment environment, String email) {
        if (RequestPermissionsActivity.isPermissionGranted("android.permission.WRITE_EXTERNAL_STORAGE")) {
            File file = getAppInfoFile(environment);

            if (file != null) {
                AppInfo newAppInfo = new AppInfo()
                        .withAppId(environment.getPreferences().getAppId())
                        .withEmail(encodeEmail(email));

                // update email
                createNewAppInfoFile(environment, file, newAppInfo);
            }
        }
    }

    private static File getAppInfoFile(JalvibexEnvironment environment) {
        String path = environment.getResourceStore().getAppIdFilePath();
        return path != null ? new File(path) : null;
    }

    private static boolean restoreDataFromAppInfoFile(JalvibexEnvironment environment, File file) {
        boolean result = false;

        try {
            // Any failure from here on, including a null parse result reaching appInfo.AppId,
            // lands in the catch and returns false.
            String appInfoJson = FileUtils.readFileToString(file, CHARSET_NAME);
            AppInfo appInfo = environment.getGson().fromJson(appInfoJson, AppInfo.class);

            if (StringUtils.isNullOrEmpty(appInfo.AppId)) {
                LogWrapper.logException(sLogTag, "App id, read from file, is an empty string", null, Scope.Generation);
            } else {
                environment.getPreferences().putAppId(appInfo.AppId);
                environment.getPreferences().putLastEmail(decodeEmail(appInfo.Email));
                result = true;
            }
        } catch (Exception e) {
            LogWrapper.logException(sLogTag, "Failed to read app info from file", e, Scope.Generation);
        }

        return result;
    }

    private static void createNewAppInfoFile(JalvibexEnvironment environment, File file) {
        String appId = generateAppId();
        environment.getPreferences().putAppId(appId);
        AppInfo appInfo = new AppInfo().withAppId(appId);
        createNewAppInfoFile(environment, file, appInfo);
    }

    private static void createNewAppInfoFile(JalvibexEnvironment environment, File file, AppInfo newAppInfo) {
        String appInfoJson = environment.getGson().toJson(newAppInfo);

        try {
            FileUtils.writeStringToFile(file, appInfoJson, Charset.forName(CHARSET_NAME));
        } catch (IOException e) {
            LogWrapper.logException(sLogTag, "Failed to store app info to file", e, Scope.Generation);
        }
    }

    static byte[] encodeEmail(String email) {
        byte[] result = null;

        // A null or empty email gives null, so the stored record carries no email.
        if (!StringUtils.isNullOrEmpty(email)) {
            result = email.getBytes(Charset.forName(CHARSET_NAME));
            swapInplace(result);

            for(int i = 0; i < result.length; i ++) {
                if (i < 127 - 1) {
                    result[i]++;
                }
            }
        }

        return result;
    }

    static String decodeEmail(byte[] email) {
        String result = null;

        // The bytes are changed in place, so the caller's array no longer holds the stored form
        // after this call.
        if (email != null) {

            for(int i = 0; i < email.length; i ++) {
                if (i < 127) {
                    email[i]--;
                }
            }

            swapInplace(email);
            result = new String(email, Charset.forName(CHARSET_NAME));
        }

        return result;
    }

    /**
     * Reverses the array in place; for length 5 it swaps 0 with 4 and 1 with 3, leaving index 2
     * untouched.
     */
    private static void swapInplace(byte[] array) {
        for(int i = 0; i < array.length / 2; i++) {
            byte b = array[i];
            array[i] = array[array.length - i - 1];
            array[array.length - i - 1] = b;
        }
    }

    private static String generateAppId() {
        // A random version 4 UUID in its 36-character text form.
        return UUID.randomUUID().toString();
    }

    private static void updateDeviceIdentityInPreferences(JalvibexEnvironment environment) {
        DeviceIdentity currentIdentity = environment.getDeviceInfoProvider().getDeviceIdentity(environment.getApplication());
        environment.getPreferences().putDeviceIdentity(currentIdentity);
    }
}
