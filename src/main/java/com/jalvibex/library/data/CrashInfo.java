package com.jalvibex.library.data;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * A crash or handled exception: the thread, the exception and its stack trace, written as
 * crash.json.
 */
public class CrashInfo {
    public long timestamp;
    public String thread;
    public String exception;
    public String message;
    public String stacktrace;

    public CrashInfo(Thread thread, Throwable throwable) {
        this.thread = thread == null ? null : thread.getName();
        exception = throwable.getClass().getName();
        message = throwable.getMessage();
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        stacktrace = writer.toString();
    }

    @Override
    public String toString() {
        return stacktrace;
    }
}
