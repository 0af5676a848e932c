/*
 * Exercises HdrezkaApi against the local site server that SiteTest starts once per class, and
 * points HdrezkaApi.siteUrl at it before each test. The tests cover the home menu and years,
 * category pages with year filters, paging and search. They also cover title pages of films and
 * series with their voices, translations, seasons and episodes, and the calls that fetch a single
 * stream. Expected stream strings are rebuilt by streams(), so they must match the quality list
 * the server sends.
 */
package by.renvitro.hdrezkb.scraper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import by.renvitro.hdrezkb.SiteTest;

@RunWith(RobolectricTestRunner.class)
public class HdrezkaApiTest extends SiteTest {

    @Before
    public void pointAtSite() {
        HdrezkaApi.siteUrl = "http://" + site.host();
    }

    static List<String> ids(List<MediaItem> items) {
        List<String> ids = new ArrayList<>();
        for (MediaItem item : items) ids.add(item.getId());
        return ids;
    }

    /**
     * Returns the ids in page order; a null year means the page is not filtered by year.
     */
    private static List<String> page(Category category, int page, String year) throws Exception {
        return ids(HdrezkaApi.loadCategoryPage(category, page, year));
    }

    private String streams(String path) {
        String base = "http://" + site.host() + "/stream/" + path + "/";
        return "[360p]" + base + "360p.mp4,[720p]" + base + "720p.mp4,[1080p]" + base + "1080p.m3u8 or " + base + "1080p.mp4";
    }

    @Test
    public void homePageSkipsSingleEntriesAndBlankSubmenus() throws Exception {
        SiteIndex index = HdrezkaApi.loadHomeInfo();
        List<String> names = new ArrayList<>();
        for (Category category : index.getCategories()) names.add(category.getName());
        assertEquals(List.of("Фильмы", "Сериалы", "Подборки"), names);
        Category films = index.getCategories().get(0);
        assertEquals("/films/", films.getUrl());
        // The children list is printed through Category.toString, which gives the names here.
        assertEquals("[Драмы, Комедии]", films.getChildren().toString());
        assertEquals("/collections/new-year/", index.getCategories().get(2).getChildren().get(0).getUrl());
        // The years keep the order of the page's year selector.
        assertEquals(List.of("2021", "2020", "2019"), index.getYears());
    }

    @Test
    public void categoryPagesBuildTheirYearFilters() throws Exception {
        Category root = new Category("/", "Главная");
        Category films = new Category("/films/", "Фильмы");
        films.setChildren(new ArrayList<>(List.of(new Category("/films/drama/", "Драмы"))));
        Category drama = new Category("/films/drama/", "Драмы");
        Category collection = new Category("/collections/new-year/", "Новогодние");

        // 103's cover waits: it takes a place on the page but is left out.
        assertEquals(List.of("101", "102", "104"), page(root, 1, null));
        assertEquals(List.of("102"), page(root, 1, "2019"));
        assertEquals(List.of("101", "102", "104"), page(films, 1, null));
        assertEquals(List.of("101"), page(films, 1, "2020"));
        assertEquals(List.of("101", "105"), page(drama, 1, null));
        assertEquals(List.of("105"), page(drama, 1, "2021"));
        // Under drama, 105 matched only 2021, yet here it comes back with 2020, so the year does
        // not narrow this collection's list.
        assertEquals(List.of("101", "105"), page(collection, 1, "2020"));

        MediaItem first = HdrezkaApi.loadCategoryPage(root, 1, null).get(0);
        assertEquals("Тихая гавань", first.getName());
        assertEquals("/films/drama/101.html", first.getLink());
        // Year, country and genre name are joined with ", ".
        assertEquals("2020, Франция, Драмы", first.getInfo());
        // The relative cover src is resolved against the site's host.
        assertEquals("http://" + site.host() + "/covers/film.png", first.getImage());
    }

    @Test
    public void secondPageHoldsTheRest() throws Exception {
        // Page 1 held 101 to 104 with 103 dropped, so page 2 starts at 105.
        assertEquals(List.of("105", "201", "202"), page(new Category("/", "Главная"), 2, null));
    }

    @Test
    public void searchUsesTheNameAsQuery() throws Exception {
        // A search category has no URL, and its name is the query.
        Category search = new Category(null, "ночь");
        search.setSearch(true);
        assertEquals(List.of("105"), page(search, 1, "2020"));
        // An empty second page shows that the results fit on one page.
        assertEquals(List.of(), page(search, 2, null));
    }

    @Test
    public void filmWithSeveralVoicesListsThemWithFlags() throws Exception {
        MediaItem film = new MediaItem();
        film.setLink("/films/drama/101.html");
        HdrezkaApi.loadMovieInfo(film);
        assertTrue(film.isMovie());
        // Each voice is a pair of a name and a translator id; the flag's title is added to the
        // name in parentheses.
        assertEquals(List.of(new Pair<>("Дубляж", "1"), new Pair<>("Оригинал (Украинский)", "2")), film.getVoices());
        assertEquals(List.of("Год: 2020", "Страна: Франция", "Жанр: Драмы"), film.getDetails());
        assertEquals("Про что фильм «Тихая гавань»:", film.getTitle());
        // The description keeps its inner HTML markup.
        assertEquals("История <b>маяка</b> и его смотрителя.", film.getDescriptionText());

        // Passed between screens as a Serializable extra, the voices come back whole.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A serialization round trip shows that MediaItem and its voices survive being passed as
        // an extra.
        new ObjectOutputStream(bytes).writeObject(film);
        MediaItem copy = (MediaItem) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(film.getVoices(), copy.getVoices());
    }

    @Test
    public void filmWithOneVoiceTakesTheStreamsFromThePlayerScript() {
        MediaItem film = new MediaItem();
        // An absolute link is accepted as well as a relative one.
        film.setLink("http://" + site.host() + "/films/comedy/102.html");
        HdrezkaApi.loadMovieInfo(film);
        // A single voice becomes one pair with an empty name and the stream string as its value,
        // for translator 56.
        assertEquals(List.of(new Pair<>("", streams("102/56"))), film.getVoices());
    }

    @Test
    public void seriesWithTranslatorsLoadsEachOnesSeasons() {
        MediaItem series = new MediaItem();
        series.setId("201");
        series.setLink("/series/drama/201.html");
        HdrezkaApi.loadMovieInfo(series);
        assertFalse(series.isMovie());
        assertEquals(2, series.getTranslations().size());
        for (Translation translation : series.getTranslations()) {
            boolean first = translation.getTranslatorId().equals("10");
            assertEquals(first ? "Студия Первая" : "Студия Вторая", translation.toString());
            assertEquals(first ? "[Сезон 1, Сезон 2]" : "[Сезон 1]", translation.getSeasons().toString());
            Episode episode = translation.getSeasons().get(0).getEpisodes().get(1);
            assertEquals("2", episode.getKey());
            // Episodes other than the one the player opens on hold the literal text "null", not a
            // null reference.
            assertEquals("null", episode.getUrl());
        }
    }

    @Test
    public void seriesWithoutTranslatorsReadsItsPage() {
        MediaItem series = new MediaItem();
        series.setId("202");
        series.setLink("/series/drama/202.html");
        HdrezkaApi.loadMovieInfo(series);
        assertEquals(1, series.getTranslations().size());
        Translation translation = series.getTranslations().get(0);
        // Without a translator list, the id 56 is read from the page's player script.
        assertEquals("56", translation.getTranslatorId());
        assertEquals("[Сезон 1, Сезон 2]", translation.getSeasons().toString());
        assertEquals("[Серия 1, Серия 2]", translation.getSeasons().get(0).getEpisodes().toString());
        // Only the first episode of the first season carries streams; the others, as checked next,
        // hold "null".
        assertEquals(streams("202/56/1/1"), translation.getSeasons().get(0).getEpisodes().get(0).getUrl());
        assertEquals("null", translation.getSeasons().get(1).getEpisodes().get(0).getUrl());
    }

    @Test
    public void streamsOfAVoiceAndOfAnEpisode() {
        // Stream paths are "id/translator" for a voice and "id/translator/season/episode" for an
        // episode.
        assertEquals(streams("101/2"), HdrezkaApi.loadMovieStream("101", "2"));
        assertEquals(streams("201/11/1/2"), HdrezkaApi.loadEpisodeStream("201", "11", "1", "2"));
    }
}
