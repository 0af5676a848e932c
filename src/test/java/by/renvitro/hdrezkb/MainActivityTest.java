/*
 * Runs MainActivity under Robolectric against the site server from SiteTest, reached through
 * site.host(). Tasks.settle is called after each action that starts a load, so results are applied
 * before asserting. The tests cover startup (TLS default, spinner contents, first page), paging,
 * category and year filters, search, favourites and history (listing, opening, removal), and the
 * toast when the host cannot be reached.
 */
package by.renvitro.hdrezkb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import by.renvitro.hdrezkb.scraper.MediaItem;

import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import sitestub.SiteStandIn;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends SiteTest {

    /** Starts the launcher with its mirror set to the given host and lets it load. */
    static MainActivity launch(String mirror) {
        // The mirror is committed before the activity is built, because onCreate reads it into
        // HdrezkaApi.siteUrl.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("mirror", mirror).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Tasks.settle();
        return activity;
    }

    /**
     * Turns rows into ids, handling both row types the same way itemAt does.
     */
    static List<String> shown(ListView list) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            Object row = list.getItemAtPosition(i);
            ids.add(row instanceof MediaItem ? ((MediaItem) row).getId() : ((LocalStorage.WatchEntry) row).getItem().getId());
        }
        return ids;
    }

    public static List<String> entries(Spinner spinner) {
        List<String> entries = new ArrayList<>();
        // String.valueOf uses each item's toString, which for a Category is its displayed name.
        for (int i = 0; i < spinner.getCount(); i++) entries.add(String.valueOf(spinner.getItemAtPosition(i)));
        return entries;
    }

    @Test
    public void startListsCategoriesYearsAndTheFirstPage() {
        MainActivity activity = launch(site.host());
        assertTrue(HttpsURLConnection.getDefaultSSLSocketFactory() instanceof TlsSocketFactory);
        // Home comes first, then each top category followed by its children; "Драмы" appears under
        // two parents.
        assertEquals(List.of("Главная", "Фильмы", "Драмы", "Комедии", "Сериалы", "Драмы", "Подборки", "Новогодние"),
                entries((Spinner) activity.findViewById(R.id.categories)));
        assertEquals(List.of("Все годы", "2021", "2020", "2019"), entries((Spinner) activity.findViewById(R.id.years)));
        assertEquals(List.of("101", "102", "104"), shown((ListView) activity.findViewById(R.id.list)));
    }

    @Test
    public void categoryYearNextPageAndSearch() {
        MainActivity activity = launch(site.host());
        ListView list = activity.findViewById(R.id.list);

        // Page 2 is appended after page 1's three ids.
        activity.findViewById(R.id.more).performClick();
        Tasks.settle();
        assertEquals(List.of("101", "102", "104", "105", "201", "202"), shown(list));

        ((Spinner) activity.findViewById(R.id.categories)).setSelection(1);
        ((Spinner) activity.findViewById(R.id.years)).setSelection(2);
        // The selections are category 1 and year index 2, which is "2020". Page 1 of that filter
        // replaces the list.
        Tasks.settle();
        assertEquals(List.of("101"), shown(list));

        ((EditText) activity.findViewById(R.id.searchText)).setText("истории");
        // The search keeps the year still chosen in the spinner.
        activity.findViewById(R.id.search).performClick();
        Tasks.settle();
        assertEquals(List.of("202"), shown(list));
    }

    @Test
    public void favouritesAndHistoryAreListedOpenedAndRemoved() {
        MainActivity activity = launch(site.host());
        ListView list = activity.findViewById(R.id.list);
        MediaItem first = (MediaItem) list.getItemAtPosition(0);
        MediaItem second = (MediaItem) list.getItemAtPosition(1);
        // Favourites and history are written directly through LocalStorage, not through the UI.
        LocalStorage.saveFavorite(activity, first);
        LocalStorage.saveFavorite(activity, second);
        LocalStorage.addToHistory(activity, second);

        // Item id 1 is MENU_FAVORITES.
        shadowOf(activity).clickMenuItem(1);
        assertEquals(List.of("101", "102"), shown(list));
        // The click at position 1 opens the second favourite, and the intent carries its
        // MediaItem.
        list.performItemClick(null, 1, 1);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(MovieActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("102", ((MediaItem) opened.getSerializableExtra("EXTRA_MOVIE_INFO")).getId());
        // A long click on row 0 removes favourite 101, and the list is reloaded from storage.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        assertEquals(List.of("102"), shown(list));

        // Item id 2 is history, which holds only 102.
        shadowOf(activity).clickMenuItem(2);
        assertEquals(List.of("102"), shown(list));
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        assertEquals(List.of(), shown(list));
        // Removing 102 from history leaves it in favourites.
        assertEquals(List.of("102"), SettingsActivityTest.ids(LocalStorage.getFavorites(activity)));
    }

    @Test
    public void siteDownGivesTheBlockedToast() throws Exception {
        // A server that was started and then stopped gives a host that refuses connections, so the
        // index load fails and onEmpty's toast appears.
        SiteStandIn down = SiteStandIn.start();
        down.stop();
        launch(down.host());
        assertEquals("Что-то поломалось или ресурс заблокирован \uD83D\uDE25", ShadowToast.getTextOfLatestToast());
    }
}
