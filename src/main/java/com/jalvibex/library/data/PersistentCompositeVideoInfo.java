package com.jalvibex.library.data;

import com.jalvibex.library.resourcestore.JalvibexPreferences;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The current recording's fragments, restored from preferences and saved to them on every change.
 */
public class PersistentCompositeVideoInfo extends CompositeVideoInfo {
    private final transient JalvibexPreferences mPreferences;

    public PersistentCompositeVideoInfo(JalvibexPreferences preferences) {
        mPreferences = preferences;
        CompositeVideoInfo stored = preferences.getCurrentVideoInfo();
        if (stored != null && stored.Fragments != null) {
            Fragments = stored.Fragments;
            BundleId = stored.BundleId;
        }
    }

    public synchronized Set<Map.Entry<String, VideoInfoItem>> getEntries() {
        return new HashSet<>(Fragments.entrySet());
    }

    public synchronized void put(String path, VideoInfoItem item) {
        Fragments.put(path, item);
        mPreferences.putCurrentVideoInfo(new CompositeVideoInfo(this));
    }

    /**
     * The next generation goes into a bundle of its own: a new id, saved. Returns it.
     */
    public synchronized String renewBundleId() {
        BundleId = UUID.randomUUID().toString();
        mPreferences.putCurrentVideoInfo(new CompositeVideoInfo(this));
        return BundleId;
    }

    public synchronized void remove(String path) {
        Fragments.remove(path);
        mPreferences.putCurrentVideoInfo(new CompositeVideoInfo(this));
    }
}
