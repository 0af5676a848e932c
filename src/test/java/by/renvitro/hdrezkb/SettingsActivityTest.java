/*
 * Checks the export and import preferences of SettingsActivity under Robolectric. Favorites and
 * history saved through LocalStorage are exported to a file on external storage and then changed,
 * and an import must bring back exactly the exported lists. After the file is deleted, another
 * import must show a toast naming the file and leave the current lists as they are. runBackupStep
 * drives each step as a user would: it clicks the preference, grants the storage permission,
 * confirms the latest dialog and then drains the main looper.
 */
package by.renvitro.hdrezkb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import by.renvitro.hdrezkb.scraper.MediaItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Every field is derived from the id, so lists can be compared by id alone; for example "1"
     * gives the link "/films/1.html".
     */
    static MediaItem item(String id) {
        MediaItem item = new MediaItem();
        item.setId(id);
        item.setName("Title " + id);
        item.setLink("/films/" + id + ".html");
        item.setImage("http://127.0.0.1/" + id + ".png");
        item.setInfo("2020");
        return item;
    }

    /**
     * Keeps the stored order, so the assertions below also check the order of entries.
     */
    static List<String> ids(ArrayList<LocalStorage.WatchEntry> entries) {
        List<String> ids = new ArrayList<>();
        for (LocalStorage.WatchEntry entry : entries) ids.add(entry.getItem().getId());
        return ids;
    }

    /** Clicks the preference, grants the storage permission as the system would and confirms. */
    private static void runBackupStep(SettingsActivity activity, String key) {
        // The settings fragment is found in android.R.id.content, so this only works while
        // SettingsActivity hosts its PreferenceFragment there.
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        Preference preference = fragment.findPreference(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        MovieActivityTest.grantStorage(activity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the confirm click posted to the main looper, so the file and the lists are
        // written before the test reads them.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void exportThenImportRestoresListsAndMissingFileIsToasted() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Context context = activity;
        LocalStorage.saveFavorite(context, item("1"));
        LocalStorage.addToHistory(context, item("2"));

        runBackupStep(activity, "export");
        // The test relies on this exact path: a file named hdrezka_backup at the root of external
        // storage.
        File backup = new File(Environment.getExternalStorageDirectory(), "hdrezka_backup");
        assertTrue(backup.exists());

        // Both lists now differ from the export: favorites are [3] and history is empty, so the
        // effect of the import can be seen.
        LocalStorage.removeFavorite(context, item("1"));
        LocalStorage.saveFavorite(context, item("3"));
        LocalStorage.removeFromHistory(context, item("2"));

        runBackupStep(activity, "import");
        // Favorite 3, added after the export, is gone, so the import replaces the list instead of
        // merging into it.
        assertEquals(List.of("1"), ids(LocalStorage.getFavorites(context)));
        assertEquals(List.of("2"), ids(LocalStorage.getHistory(context)));

        assertTrue(backup.delete());
        LocalStorage.saveFavorite(context, item("4"));
        runBackupStep(activity, "import");
        // The import fails, and favorites [1, 4] show that a failed import leaves the current
        // lists untouched.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("hdrezka_backup"));
        assertEquals(List.of("1", "4"), ids(LocalStorage.getFavorites(context)));
        assertEquals(List.of("2"), ids(LocalStorage.getHistory(context)));
    }
}
