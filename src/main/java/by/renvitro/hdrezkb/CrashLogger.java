/*
 * Forwards values as text breadcrumbs to the Firebase Crashlytics log, optionally prefixed with
 * "tag:".
 */
package by.renvitro.hdrezkb;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.DateFormat;
import java.util.HashMap;
import java.util.LinkedList;

public class CrashLogger {

    private static LinkedList<String> crashLog = new LinkedList<>();
    private static HashMap<LinkedList<String>, Long> crashQueue = new HashMap<>();
    private static DateFormat dateFormat = DateFormat.getDateTimeInstance();

    /**
     * String.valueOf turns null into the text "null" and an exception into its toString form.
     */
    public static void log(Object value) {
        FirebaseCrashlytics.getInstance().log(String.valueOf(value));
    }

    public static void logWithTag(String tag, String value) {
        log(tag + ":" + value);
    }
}
