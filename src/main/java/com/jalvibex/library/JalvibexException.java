package com.jalvibex.library;

/**
 * Thrown exceptions have additional information.
 * This may be useful for correct error handling by application
 */
@SuppressWarnings("WeakerAccess")
public class JalvibexException extends Exception {
    /**
     * Defaults to None, so an exception thrown without withReason still reports a reason.
     */
    private Reason mReason = Reason.None;

    /**
     * Constructs a new {@code JalvibexException} that includes the current stack trace.
     */
    public JalvibexException() {
        super();
    }

    /**
     * Constructs a new {@code JalvibexException} with the current stack trace
     * and the specified detail message.
     *
     * @param detailMessage
     *            the detail message for this exception.
     */
    public JalvibexException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * Constructs a new {@code JalvibexException} with the current stack trace,
     * the specified detail message and the specified cause.
     *
     * @param detailMessage
     *            the detail message for this exception.
     * @param throwable
     *            the cause of this exception.
     */
    public JalvibexException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    /**
     * Constructs a new {@code JalvibexException} with the current stack trace
     * and the specified cause.
     *
     * @param throwable
     *            the cause of this exception.
     */
    public JalvibexException(Throwable throwable) {
        super(throwable);
    }

    public enum Reason {
        None,
        NetworkUnavailable,
        SessionNotInitialized,
        InvalidAppToken
    }

    /**
     * Get reason of this exception
     */
    public Reason getReason() { return mReason; }

    /**
     * Set reason for this exception.
     * @param reason the reason of this exception
     * @return this instance for chaining
     */
    public JalvibexException withReason(Reason reason) {
        // Returning this allows chaining at the throw site, for example throw new
        // JalvibexException("msg").withReason(Reason.InvalidAppToken).
        mReason = reason;
        return this;
    }
}
