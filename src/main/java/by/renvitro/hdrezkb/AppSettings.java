/*
 * Static accessors over two preference stores: the default shared preferences, holding user
 * options such as the chooser dialog, resolution, mirror and theme, and a private "config" file
 * for values the app writes itself (APN, url, saved and ignored version codes). Each call reopens
 * the preferences through the context, so nothing is cached here. Writes use apply, so they are
 * queued asynchronously rather than committed before return. isUpdateAvailable both reads and
 * overwrites the saved version code, so its answer changes after the first call.
 */
package by.renvitro.hdrezkb;

import android.content.Context;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

public class AppSettings {

    /**
     * Defaults to true when the user never set the option, so the chooser is shown unless turned
     * off.
     */
    public static boolean isAlwaysChooseDialog(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("alwaysChooseDialog", true);
    }

    public static boolean isMaxResolution(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("maxResolution", false);
    }

    public static int getApn(Context context) {
        return context.getApplicationContext().getSharedPreferences("config", Context.MODE_PRIVATE)
                .getInt("APN", 0);
    }

    public static void setApn(Context context, int value) {
        context.getApplicationContext().getSharedPreferences("config", Context.MODE_PRIVATE)
                .edit().putInt("APN", value).apply();
    }

    public static void setIgnoredVersionCode(Context context, int value) {
        context.getApplicationContext().getSharedPreferences("config", Context.MODE_PRIVATE)
                .edit().putInt("version_code_ignore", value).apply();
    }

    public static int getIgnoredVersionCode(Context context) {
        return context.getApplicationContext().getSharedPreferences("config", Context.MODE_PRIVATE)
                .getInt("version_code_ignore", 0);
    }

    /**
     * Falls back from "mirror" to "server" when mirror is missing or empty, and to the built-in
     * host only when "server" is also unset; a stored empty "server" value is returned as is.
     */
    public static String getMirror(Context context) {
        String mirror = PreferenceManager.getDefaultSharedPreferences(context).getString("mirror", null);
        if (TextUtils.isEmpty(mirror))
            mirror = PreferenceManager.getDefaultSharedPreferences(context).getString("server", "rezka.ag");

        return mirror;
    }

    public static String getUrl(Context context) {
        return context.getApplicationContext().getSharedPreferences("config", Context.MODE_PRIVATE)
                .getString("url", "http://4pda.ru/forum/index.php?showtopic=730699");
    }

    public static void setUrl(Context context, String url) {
        context.getApplicationContext().getSharedPreferences("config", Context.MODE_PRIVATE)
                .edit().putString("url", url).apply();
    }

    public static int getSavedVersionCode(Context context) {
        return context.getApplicationContext().getSharedPreferences("config", Context.MODE_PRIVATE)
                .getInt("version_code", 0);
    }

    private static void saveVersionCode(Context context, int versionCode) {
        context.getApplicationContext().getSharedPreferences("config", Context.MODE_PRIVATE)
                .edit().putInt("version_code", versionCode).apply();
    }

    /**
     * Stores the running version on every call, so a change is reported once: saved 12 and running
     * 13 returns true and stores 13, and the next call sees 13 == 13 and returns false. With
     * nothing saved (0), the result depends only on whether the stored url still ends with the
     * default url's suffix.
     */
    public static boolean isUpdateAvailable(Context context) {
        int savedVersion = getSavedVersionCode(context);
        int thisVersion = getVersionCode(context);
        saveVersionCode(context, thisVersion);

        return (savedVersion != 0 && thisVersion != savedVersion) || (savedVersion == 0 && !getUrl(context).endsWith("730699"));
    }

    /**
     * Returns 0 when the package lookup fails, which isUpdateAvailable then saves just like a
     * first-run value.
     */
    private static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch(PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Preference values "1" and "2" pick the app's own styles; "0", an unset preference or any
     * other value gives the platform light Holo theme.
     */
    public static int getThemeResource(Context context) {
        final int theme;
        final String prefValue = PreferenceManager.getDefaultSharedPreferences(context).getString("theme", "0");

        switch (prefValue) {
            case "1":
                theme = R.style.Holo_Default;
                break;
            case "2":
                theme = R.style.Holo_Large;
                break;
            default:
                theme = android.R.style.Theme_Holo_Light;
        }
        return theme;
    }
}
