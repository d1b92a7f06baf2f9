package app.ui;

import android.util.Log;

/**
 * The app's logger. Messages take "{}" placeholders that are filled from the arguments in order;
 * a Throwable as the last argument, with no placeholder left for it, is logged with its stack
 * trace.
 */
public final class Logger {
    private static final String TAG = "SyncApp";

    private Logger() {
    }

    public static void trace(String format, Object... args) {
        write(Log.VERBOSE, format, args);
    }

    public static void debug(String format, Object... args) {
        write(Log.DEBUG, format, args);
    }

    public static void info(String format, Object... args) {
        write(Log.INFO, format, args);
    }

    public static void warn(String format, Object... args) {
        write(Log.WARN, format, args);
    }

    public static void error(String format, Object... args) {
        write(Log.ERROR, format, args);
    }

    /** A debug message of the app's event flow (watchers, push messages). */
    public static void e(String format, Object... args) {
        write(Log.DEBUG, format, args);
    }

    static String format(String format, Object... args) {
        StringBuilder sb = new StringBuilder();
        int start = 0;
        int argIndex = 0;
        int count = args == null ? 0 : args.length;
        while (true) {
            int at = format.indexOf("{}", start);
            if (at < 0 || argIndex >= count) {
                break;
            }
            sb.append(format, start, at).append(args[argIndex++]);
            start = at + 2;
        }
        sb.append(format.substring(start));
        if (argIndex < count && args[count - 1] instanceof Throwable) {
            sb.append('\n').append(Log.getStackTraceString((Throwable) args[count - 1]));
        }
        return sb.toString();
    }

    private static void write(int priority, String format, Object... args) {
        Log.println(priority, TAG, format(String.valueOf(format), args));
    }
}
