package com.jalvibex.library.send;

import com.jalvibex.library.data.GenerationInfo;

/**
 * Told by PrepareAndSendBundleTask of each step a generation reaches, and of each failure.
 */
public interface OnChangeGenerationStateListener {
    void onChanged(GenerationInfo generationInfo);

    /**
     * exception may be null, when a server answered with a failure code instead of throwing.
     */
    void onError(GenerationInfo generationInfo, Exception exception);
}
