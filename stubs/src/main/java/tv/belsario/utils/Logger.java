// Stand-in for the Belsario casting SDK's logger: hands on to android.util.Log; debug and verbose
// lines are written only once the SDK's verbose logging is on.
package tv.belsario.utils;

import android.util.Log;

public final class Logger {
    private static volatile boolean verbose = false;

    private Logger() {}

    public static void setVerbose(boolean on) { verbose = on; }

    public static boolean isVerbose() { return verbose; }

    public static void v(String tag, String message) { if (verbose) Log.v(tag, message); }

    public static void d(String tag, String message) { if (verbose) Log.d(tag, message); }

    public static void i(String tag, String message) { Log.i(tag, message); }

    public static void w(String tag, String message) { Log.w(tag, message); }

    public static void e(String tag, String message) { Log.e(tag, message); }

    public static void e(String tag, String message, Throwable error) { Log.e(tag, message, error); }
}
