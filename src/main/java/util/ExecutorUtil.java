package util;

import android.os.AsyncTask;

import java.util.concurrent.Executor;

public class ExecutorUtil {
    /** The shared pool on which the map's photo searches run side by side. */
    public static Executor getExecutor() {
        return AsyncTask.THREAD_POOL_EXECUTOR;
    }
}
