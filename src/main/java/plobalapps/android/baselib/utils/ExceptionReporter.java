/*
 * Keeps the exception, tag and app id from construction so execute() can run later, even more than
 * once. Each call writes the same error-level entry, and nothing is queued or retried.
 */
package plobalapps.android.baselib.utils;

import android.content.Context;
import android.util.Log;

/**
 * Reports a caught exception. The error-report server these reports were meant for (reached with
 * the app id and API key) can't be had, so execute() only logs the report through android.util.Log:
 * the caller's tag, the app id and the stack trace.
 */
public class ExceptionReporter {

    private final Exception exception;
    private final String appId;
    private final String tag;

    public ExceptionReporter(Context context, Exception exception, String appId, String apiKey, String tag) {
        this.exception = exception;
        this.appId = appId;
        this.tag = tag;
    }

    public void execute() {
        Log.e(tag, "Exception in app " + appId, exception);
    }
}
