/*
 * Exercises AppSettings against Robolectric's default and "config" shared preferences. It checks
 * one-shot update reporting after a stored version code changes or a URL is set, the mapping from
 * the theme preference to style resources, and the mirror fallback chain.
 */
package by.renvitro.hdrezkb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    @Test
    public void updateIsReportedOnceAfterAVersionChange() {
        // With nothing stored, repeated checks report no update.
        assertFalse(AppSettings.isUpdateAvailable(context));
        assertFalse(AppSettings.isUpdateAvailable(context));

        context.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putInt("version_code", 5).commit();
        // After version_code in "config" changes, the first check reports an update and the next
        // does not, so the check itself uses up the report.
        assertTrue(AppSettings.isUpdateAvailable(context));
        assertFalse(AppSettings.isUpdateAvailable(context));
    }

    @Test
    public void firstRunReportsAnUpdateWhenTheUrlChanged() {
        // Setting a URL alone is enough for the first check to report an update.
        AppSettings.setUrl(context, "http://example.org/topic");
        assertTrue(AppSettings.isUpdateAvailable(context));
    }

    @Test
    public void themeValuePicksTheStyle() {
        // Without a theme value the platform Holo Light style is used; the values "1" and "2"
        // select the app's own styles.
        assertEquals(android.R.style.Theme_Holo_Light, AppSettings.getThemeResource(context));
        prefs.edit().putString("theme", "1").commit();
        assertEquals(R.style.Holo_Default, AppSettings.getThemeResource(context));
        prefs.edit().putString("theme", "2").commit();
        assertEquals(R.style.Holo_Large, AppSettings.getThemeResource(context));
    }

    @Test
    public void emptyMirrorFallsBackToServerThenDefault() {
        // With nothing stored the built-in default host is returned. An empty mirror falls back to
        // server, and a host:port mirror is returned unchanged.
        assertEquals("rezka.ag", AppSettings.getMirror(context));
        prefs.edit().putString("mirror", "").putString("server", "hdrezka.me").commit();
        assertEquals("hdrezka.me", AppSettings.getMirror(context));
        prefs.edit().putString("mirror", "127.0.0.1:8080").commit();
        assertEquals("127.0.0.1:8080", AppSettings.getMirror(context));
    }
}
