/*
 * Opens SeasonsActivity from the intent MovieActivity starts for a series. It picks a translator,
 * clicks an episode and checks the stream URL that is played or downloaded, the title, and
 * history. It also checks that reopening restores the translator, the expanded season and the
 * checked episode.
 */
package by.renvitro.hdrezkb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Spinner;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SeasonsActivityTest extends SiteTest {

    private static SeasonsActivity open(Intent intent) {
        // Fails early if the intent targets any other activity.
        assertEquals(SeasonsActivity.class.getName(), intent.getComponent().getClassName());
        SeasonsActivity seasons = Robolectric.buildActivity(SeasonsActivity.class, intent).setup().get();
        Tasks.settle();
        return seasons;
    }

    /**
     * Fires the child click for the given season and episode, settles the stream load, then picks
     * the first stream in the dialog.
     */
    private static void clickEpisode(SeasonsActivity seasons, int group, int child) {
        ExpandableListView list = seasons.getExpandableListView();
        seasons.onChildClick(list, null, group, child, 0);
        Tasks.settle();
        MovieActivityTest.chooseItem(0);
    }

    @Test
    public void translatorsEpisodeStreamsAndReopeningAtTheLastEpisode() throws Exception {
        MovieActivityTest.installPlayer();
        MovieActivityTest.setPreference("alwaysChooseDialog", false);
        MovieActivity movie = MovieActivityTest.openTitle("дорога");
        movie.findViewById(R.id.showBtn).performClick();
        Intent intent = shadowOf(movie).getNextStartedActivity();
        SeasonsActivity seasons = open(intent);

        Spinner translations = seasons.findViewById(R.id.translations);
        assertEquals(View.VISIBLE, seasons.findViewById(R.id.llTranslations).getVisibility());
        assertEquals(2, translations.getCount());
        translations.setSelection(1);
        Tasks.settle();
        // The test does not fix the translator order, so it derives the translator id, 10 or 11,
        // from the chosen label; with "10" two seasons are expected, otherwise one.
        String translator = translations.getSelectedItem().toString().equals("Студия Первая") ? "10" : "11";
        assertEquals(translator.equals("10") ? 2 : 1, seasons.getExpandableListAdapter().getGroupCount());

        // Season 0, episode 1 is played as season 1, episode 2 in the URL and the title.
        clickEpisode(seasons, 0, 1);
        Intent play = shadowOf(seasons).getNextStartedActivity();
        assertEquals(MovieActivityTest.stream("201/" + translator + "/1/2/360p.mp4"), play.getDataString());
        assertEquals("Долгая дорога Сезон 1 - Серия 2", play.getStringExtra("title"));

        // Reopening with the same intent restores the second translator, expands season 0 and
        // checks episode 1.
        SeasonsActivity again = open(intent);
        assertEquals(1, ((Spinner) again.findViewById(R.id.translations)).getSelectedItemPosition());
        ExpandableListView list = again.getExpandableListView();
        assertTrue(list.isGroupExpanded(0));
        // The checked flat position must equal the flat position of packed child (0, 1).
        assertEquals(list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 1)), list.getCheckedItemPosition());
    }

    @Test
    public void seriesWithoutTranslatorsDownloadsFromItsPage() {
        MovieActivity movie = MovieActivityTest.openTitle("истории");
        movie.findViewById(R.id.downloadBtn).performClick();
        MovieActivityTest.grantStorage(movie);
        SeasonsActivity seasons = open(shadowOf(movie).getNextStartedActivity());
        // A series without translators hides the translator row.
        assertEquals(View.GONE, seasons.findViewById(R.id.llTranslations).getVisibility());

        clickEpisode(seasons, 0, 0);
        DownloadManager manager = (DownloadManager) seasons.getSystemService(Context.DOWNLOAD_SERVICE);
        // The first episode is downloaded, not played, and the title goes into history.
        assertEquals(MovieActivityTest.stream("202/56/1/1/360p.mp4"), shadowOf(shadowOf(manager).getRequest(0)).getUri().toString());
        assertEquals(List.of("202"), SettingsActivityTest.ids(LocalStorage.getHistory(seasons)));
    }
}
