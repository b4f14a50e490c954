package com.jalvibex.library.data;

import java.util.HashMap;
import java.util.UUID;

/**
 * The fragments of a recording by file path, and the id of the bundle they go into.
 */
public class CompositeVideoInfo {
    protected HashMap<String, VideoInfoItem> Fragments = new HashMap<>();
    protected String BundleId = UUID.randomUUID().toString();

    public CompositeVideoInfo() {
    }

    /**
     * A plain copy, e.g. of the persistent info, to be stored with a bundle.
     */
    public CompositeVideoInfo(CompositeVideoInfo other) {
        synchronized (other) {
            Fragments = new HashMap<>(other.Fragments);
            BundleId = other.BundleId;
        }
    }

    public synchronized VideoInfoItem get(String path) {
        return Fragments.get(path);
    }

    public synchronized boolean containsKey(String path) {
        return Fragments.containsKey(path);
    }

    public String getBundleId() {
        return BundleId;
    }
}
