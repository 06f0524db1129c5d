/** Stand-in for the camera maker's debug logger: joins its arguments with spaces and writes them to android.util.Log, tag "dbg". */
package android.goscam.dbg;

import android.util.Log;

public final class dbg {
    private static final String TAG = "dbg";

    private dbg() {
    }

    public static void d(Object... args) {
        Log.d(TAG, join(args));
    }

    public static void i(Object... args) {
        Log.i(TAG, join(args));
    }

    public static void w(Object... args) {
        Log.w(TAG, join(args));
    }

    public static void e(Object... args) {
        Log.e(TAG, join(args));
    }

    private static String join(Object[] args) {
        if (args == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < args.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(String.valueOf(args[i]));
        }
        for (Object arg : args) {
            if (arg instanceof Throwable) {
                sb.append('\n').append(Log.getStackTraceString((Throwable) arg));
            }
        }
        return sb.toString();
    }
}
