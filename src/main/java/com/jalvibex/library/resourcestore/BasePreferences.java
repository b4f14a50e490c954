/*
 * Wraps one private SharedPreferences file with typed getters and setters for subclasses, and
 * stores objects as Gson JSON strings so any type fits under a string key.
 */
package com.jalvibex.library.resourcestore;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * Typed access to the SDK's shared preferences; objects are stored as JSON. Writes are applied
 * asynchronously, so they are cheap enough to happen on every frame.
 */
public class BasePreferences {
    /**
     * Every instance opens this same file, so all of them share one set of keys.
     */
    private static final String PREFERENCES_NAME = "jalvibex_preferences";

    private final SharedPreferences mPreferences;
    private final Gson mGson = new Gson();

    public BasePreferences(Context context) {
        mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    protected int getInt(String key) {
        // A missing key reads as 0, indistinguishable from a stored 0.
        return mPreferences.getInt(key, 0);
    }

    protected void putInt(String key, int value) {
        mPreferences.edit().putInt(key, value).apply();
    }

    protected boolean getBoolean(String key, boolean defValue) {
        return mPreferences.getBoolean(key, defValue);
    }

    protected void putBoolean(String key, boolean value) {
        mPreferences.edit().putBoolean(key, value).apply();
    }

    protected String getString(String key) {
        return mPreferences.getString(key, null);
    }

    /**
     * A null value removes the key.
     */
    protected void putString(String key, String value) {
        mPreferences.edit().putString(key, value).apply();
    }

    protected void putLong(String key, long value) {
        mPreferences.edit().putLong(key, value).apply();
    }

    protected Long getNullableLong(String key) {
        // Unlike getInt, a missing key comes back as null rather than a default.
        return mPreferences.contains(key) ? mPreferences.getLong(key, 0) : null;
    }

    protected void remove(String key) {
        mPreferences.edit().remove(key).apply();
    }

    protected Object getObject(String key, Type type) {
        String json = getString(key);
        // A key never written, or removed, yields null without calling Gson.
        return json == null ? null : mGson.fromJson(json, type);
    }

    protected void putObject(String key, Object value) {
        // A null value becomes a removed key, not stored text.
        putString(key, value == null ? null : mGson.toJson(value));
    }

    protected void putObject(String key, Object value, Type type) {
        // The explicit type lets Gson serialize generic values whose type parameters erasure would
        // otherwise lose.
        putString(key, value == null ? null : mGson.toJson(value, type));
    }

    public void clean() {
        // Removes every key in the file, including keys written by subclasses.
        mPreferences.edit().clear().apply();
    }
}
