/*
 * Drives MovieActivity end to end. openTitle launches MainActivity, searches, clicks the first hit
 * and builds MovieActivity from the intent MainActivity started. The tests cover the details text,
 * the voice and stream dialogs and the view intent they start, a single-voice title under
 * maxResolution with and without a player, a download after the storage grant, the favourite
 * buttons, and the toast for a title page that fails to load. installPlayer registers a video
 * player and the system chooser with the shadow package manager, so that play intents resolve.
 */
package by.renvitro.hdrezkb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import by.renvitro.hdrezkb.scraper.HdrezkaApi;
import by.renvitro.hdrezkb.scraper.MediaItem;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MovieActivityTest extends SiteTest {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Searches the title on the main screen, opens the first hit and lets its details load. */
    static MovieActivity openTitle(String query) {
        MainActivity main = MainActivityTest.launch(site.host());
        ((EditText) main.findViewById(R.id.searchText)).setText(query);
        main.findViewById(R.id.search).performClick();
        Tasks.settle();
        ((ListView) main.findViewById(R.id.list)).performItemClick(null, 0, 0);
        // Builds MovieActivity from the exact intent MainActivity tried to start, EXTRA_MOVIE_INFO
        // included.
        MovieActivity movie = Robolectric.buildActivity(MovieActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        Tasks.settle();
        return movie;
    }

    /** A video player app, as the host would have one, and the system's chooser. */
    static void installPlayer() throws Exception {
        ComponentName player = new ComponentName("org.example.player", "org.example.player.Play");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(player);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataType("video/*");
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(player, filter);
        ComponentName chooser = new ComponentName("android", "com.android.internal.app.ChooserActivity");
        // The chooser is registered on its own because a chooser intent needs its own resolvable
        // activity.
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(chooser);
        IntentFilter chooserFilter = new IntentFilter(Intent.ACTION_CHOOSER);
        chooserFilter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(chooser, chooserFilter);
    }

    static void setPreference(String key, boolean value) {
        // Writes a boolean to the default preferences; the tests use alwaysChooseDialog and
        // maxResolution.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean(key, value).commit();
    }

    static void chooseItem(int position) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Clicks an entry in the latest AlertDialog, then settles, since a choice may start a
        // load.
        shadowOf(dialog).clickOnItem(position);
        Tasks.settle();
    }

    static String stream(String path) {
        return "http://" + site.host() + "/stream/" + path;
    }

    static void grantStorage(PermissionActivity activity) {
        // Delivers a granted WRITE_EXTERNAL_STORAGE result under request code 555, as the activity
        // would receive it from the system.
        activity.onRequestPermissionsResult(555, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
    }

    @Test
    public void detailsThenAVoiceAndAQualityPlayAndGoIntoHistory() throws Exception {
        installPlayer();
        // With alwaysChooseDialog off, the play intent is started directly; in the next test,
        // which leaves the preference unset, a chooser is started.
        setPreference("alwaysChooseDialog", false);
        MovieActivity movie = openTitle("гавань");
        // Details are joined as "label: value" lines, each ending in a newline.
        assertEquals("Год: 2020\nСтрана: Франция\nЖанр: Драмы\n", ((TextView) movie.findViewById(R.id.movieExtInfo)).getText().toString());
        assertEquals("Про что фильм «Тихая гавань»:", ((TextView) movie.findViewById(R.id.movieDescTitle)).getText().toString());
        assertEquals("История маяка и его смотрителя.", ((TextView) movie.findViewById(R.id.movieDescInfo)).getText().toString());
        assertEquals(View.VISIBLE, movie.findViewById(R.id.showBtn).getVisibility());
        assertEquals(View.VISIBLE, movie.findViewById(R.id.downloadBtn1).getVisibility());

        movie.findViewById(R.id.showBtn).performClick();
        // The first dialog lists voices. Choosing the second one loads its streams, and the second
        // dialog then lists them.
        assertEquals("Озвучка", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        chooseItem(1);
        assertEquals("Выберите поток", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        chooseItem(1);

        Intent play = shadowOf(movie).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        // The second voice with its second stream gives this URL.
        assertEquals(stream("101/2/720p.mp4"), play.getDataString());
        assertEquals("Тихая гавань", play.getStringExtra("title"));
        // Playing a title adds it to history.
        assertEquals(List.of("101"), SettingsActivityTest.ids(LocalStorage.getHistory(movie)));
    }

    @Test
    public void oneVoicePlaysThePageStreamsThroughMaxResolutionChooserOrToast() throws Exception {
        // maxResolution skips the stream dialog and takes the highest quality.
        setPreference("maxResolution", true);
        MovieActivity movie = openTitle("случай");
        movie.findViewById(R.id.showBtn).performClick();
        // With no player installed, pressing play only shows this toast.
        assertEquals("Нечем проигрывать! Установите видео-плеер", ShadowToast.getTextOfLatestToast());

        installPlayer();
        // The second play button, pressed after a player exists, goes through the chooser; the
        // real intent is its EXTRA_INTENT.
        movie.findViewById(R.id.showBtn1).performClick();
        Intent chooser = shadowOf(movie).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent play = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The highest quality's entry reads "url1 or url2": the second url plays.
        assertEquals(stream("102/56/1080p.mp4"), play.getDataString());
    }

    @Test
    public void downloadAfterPermissionGoesToPublicDownloads() {
        MovieActivity movie = openTitle("случай");
        // Download first asks for storage permission. After the grant the stream dialog opens, and
        // item 0 is 360p.
        movie.findViewById(R.id.downloadBtn).performClick();
        grantStorage(movie);
        chooseItem(0);

        DownloadManager manager = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(0));
        assertEquals(stream("102/56/360p.mp4"), request.getUri().toString());
        // The file goes to public Downloads, named as title, underscore, quality and ".mp4".
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Смешной случай_360p.mp4").getPath(),
                request.getDestination().getPath());
        // The download sends the scraper's User-Agent.
        assertTrue(request.getRequestHeaders().contains(new Pair<>("User-Agent", HdrezkaApi.userAgent)));
    }

    @Test
    public void favouriteButtonsStayMarked() {
        MovieActivity movie = openTitle("гавань");
        // Pressing one favourite button marks and disables the other as well.
        movie.findViewById(R.id.btnFavourite).performClick();
        Button other = movie.findViewById(R.id.btnFavourite1);
        assertEquals("В избранном", other.getText().toString());
        assertFalse(other.isEnabled());
        assertEquals(List.of("101"), SettingsActivityTest.ids(LocalStorage.getFavorites(movie)));

        // A new instance built from the same intent shows the mark, so the state comes from
        // LocalStorage.
        MovieActivity again = Robolectric.buildActivity(MovieActivity.class, movie.getIntent()).setup().get();
        assertEquals("В избранном", ((Button) again.findViewById(R.id.btnFavourite)).getText().toString());
    }

    @Test
    public void aBrokenTitlePageToasts() {
        // Item 999 has no page on the server. siteUrl is set by hand because MainActivity is not
        // launched here.
        MediaItem missing = SettingsActivityTest.item("999");
        Intent intent = new Intent(app(), MovieActivity.class).putExtra("EXTRA_MOVIE_INFO", missing);
        HdrezkaApi.siteUrl = "http://" + site.host();
        Robolectric.buildActivity(MovieActivity.class, intent).setup();
        Tasks.settle();
        assertEquals("Что-то поломалось \uD83D\uDE25", ShadowToast.getTextOfLatestToast());
    }
}
