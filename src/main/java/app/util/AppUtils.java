package app.util;

import android.util.Log;

import java.util.List;

/**
 * Small helpers shared by the tasks and screens.
 */
public final class AppUtils {

    private AppUtils() {
    }

    /** Logs the message followed by the exception under the given tag. */
    public static void logError(String message, Exception e, String tag) {
        Log.e(tag, message + e);
    }

    /** Returns the item {@code fromEnd} places from the end (1 = the last item), or null. */
    public static Object getOrNull(List<?> list, int fromEnd) {
        int index = list.size() - fromEnd;
        return (index >= 0 && index < list.size()) ? list.get(index) : null;
    }

    /** Joins the text and the value. */
    public static String concat(String text, Object value) {
        return text + value;
    }

}
