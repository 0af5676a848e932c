/*
 * Scrapes the site's HTML with Jsoup and calls its ajax endpoint to build the scraper's data
 * objects. loadHomeInfo reads the menu and year list into a SiteIndex, loadCategoryPage and
 * searchMovies turn a listing page into MediaItems, loadMovieInfo fills in one item's details, and
 * loadMovieStream and loadEpisodeStream return a playback url. Every request reads the shared
 * static siteUrl and userAgent, so changing them affects all later calls. Several methods rethrow
 * checked exceptions undeclared through sneakyThrow, so callers can get IOException or
 * JSONException without a throws clause.
 */
package by.renvitro.hdrezkb.scraper;

import android.util.Pair;

import by.renvitro.hdrezkb.CrashLogger;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class HdrezkaApi {

    /**
     * Relative hrefs taken from the site are appended to this base.
     */
    public static String siteUrl = "http://hdrezka.tv";
    public static String searchPath = "/search/?do=search&subaction=search&q=";
    public static String userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/87.0.4280.141 Safari/537.36";
    public static int retryCount = 3;

    public static int maxRetries = 2;

    public static int currentPage;
    public static String scriptPrefix = "a.prototype";
    public static String scriptHead = "(){var n";
    public static String scriptTail = "}),";

    public static void setUserAgent(String agent) {
        userAgent = agent;
    }

    /**
     * Fetches the home page, following redirects with a 30 second timeout, and builds one Category
     * per top menu item, with its submenu links as children.
     */
    public static SiteIndex loadHomeInfo() throws IOException {
        CrashLogger.log("getInitialInfo");
        ArrayList<Category> categories = new ArrayList<>();

        Connection con = Jsoup.connect(siteUrl);
        con.userAgent(userAgent);
        con.followRedirects(true);
        con.timeout(30000);

        Document document = con.get();
        for (Element li : document.select(".b-topnav__item")) {
            Element link = li.select(".b-topnav__item-link").first();
            String url = link.attr("href");
            String name = link.text();

            Category category = new Category(url, name);
            // The Category just built is dropped here, so links marked "single" never reach the
            // list and get no children.
            if (link.className().contains("single")) {
                continue;
            }
            categories.add(category);

            ArrayList<Category> children = new ArrayList<>();
            for (Element ul : li.select("ul")) {
                for (Element item : ul.select("a")) {
                    String subUrl = item.attr("href");
                    String subName = item.text();
                    if (subName.trim().length() > 0) {
                        Category subCat = new Category(subUrl, subName);
                        children.add(subCat);
                    }
                }
            }
            category.setChildren(children);
        }

        ArrayList<String> years = new ArrayList<>();
        // Throws IndexOutOfBoundsException when the page has no year selector, failing the whole
        // call rather than returning empty years.
        Element select = document.select(".select-year").get(0);
        for (Element li : select.select("option")) {
            years.add(li.text());
        }

        return new SiteIndex(categories, years);
    }

    /**
     * Builds the listing path from the category url, an optional year and the page number; a null
     * year or a collections url leaves the path as it is.
     */
    public static ArrayList<MediaItem> loadCategoryPage(Category category, int page, String year) throws IOException {
        CrashLogger.log("getList");
        if (category.isSearch()) {
            return searchMovies(category.getName(), page);
        }
        String url = category.getUrl();

        if (year != null && !url.contains("/collections/")) {
            // For the root with year 2020 the path becomes "/year/2020/".
            if (url.equals("/")) {
                url += String.format("year/%s/", year);
            } else {
                // A category with subsections such as "/films/" becomes "/films/best/2020/".
                if (category.getChildren() != null && category.getChildren().size() > 0) {
                    url += String.format("best/%s/", year);
                } else {
                    // Put the "best/<genre>/<year>" filter after the first path segment
                    int slash1 = url.indexOf("/", 1);
                    // For "/films/drama/" and 2020: slash1 = 6, slash2 = 12, giving
                    // "/films/best/drama/2020/".
                    int slash2 = url.indexOf("/", slash1 + 1);
                    // A single segment such as "/films/" has no second slash after slash1, so the
                    // filter is simply appended.
                    if (slash2 == -1) {
                        url += String.format("best/%s/", year);
                    } else {
                        url = String.format("%s/best/%s/%s/",
                                url.substring(0, slash1),
                                url.substring(slash1 + 1, slash2), year);
                    }
                }
            }
        }
        // For page 2 this asks parseMovieList for siteUrl plus "/films/page/2", which then adds
        // the trailing slash.
        return parseMovieList(siteUrl + url + "page/" + page, false);
    }

    /**
     * Turns each inline item of a listing page into a MediaItem. With loadCookies set it first
     * requests the url once and sends back the cookies it got. The listing request adds a trailing
     * slash, follows redirects and ignores HTTP error codes, so an error status is parsed as a
     * page instead of throwing.
     */
    private static ArrayList<MediaItem> parseMovieList(String url, boolean loadCookies) throws IOException {
        CrashLogger.logWithTag("getList", url);
        ArrayList<MediaItem> items = new ArrayList<>();
        Map<String, String> cookies = new HashMap<>();

        if (loadCookies) {
            Connection cookieCon = Jsoup.connect(url);
            Connection.Response r = cookieCon.execute();
            cookies = r.cookies();
        }

        Connection con = Jsoup.connect(url + "/");
        con.cookies(cookies);
        con.userAgent(userAgent);
        con.timeout(30000);
        con.followRedirects(true);
        con.ignoreHttpErrors(true);

        Document document = con.get();

        for (Element li : document.select(".b-content__inline_item")) {
            Element cover = li.select(".b-content__inline_item-cover").first();
            // Items whose cover class contains "wait" are skipped.
            if (cover.className().contains("wait")) {
                continue;
            }
            String id = li.attr("data-id");
            Element inlineLink = li.select(".b-content__inline_item-link").first();
            Element link = inlineLink.select("a").first();
            String name = link.text();
            String linkUrl = link.attr("href");
            String info = inlineLink.children().select("div").first().text();
            Element img = li.select("img").first();
            String imgUrl = img.attr("src");

            MediaItem item = new MediaItem();
            item.setId(id);
            item.setName(name);
            item.setLink(linkUrl);
            // Relative image paths get siteUrl in front; anything starting with "http", https
            // included, is kept.
            if (!imgUrl.startsWith("http")) {
                imgUrl = siteUrl + imgUrl;
            }
            item.setImage(imgUrl);
            item.setInfo(info);
            items.add(item);
        }
        return items;
    }

    /**
     * Fetches the item's page and fills its detail fields in place; any exception is rethrown
     * unchanged through sneakyThrow.
     */
    public static void loadMovieInfo(MediaItem movie) {
        try {
            CrashLogger.log("getMovieInfo");
            CrashLogger.log(movie);
            String linkUrl = movie.getLink();
            if (linkUrl.startsWith("/")) {
                linkUrl = siteUrl + linkUrl;
            }
            Connection con = Jsoup.connect(linkUrl);
            con.userAgent(userAgent);
            con.timeout(30000);
            Connection.Response response = con.execute();

            Document document = response.parse();

            // Only og:type "video.movie" counts as a film; any other value takes the series
            // branch, and a page without that meta tag throws NullPointerException.
            boolean isMovie = document.select("meta[property=og:type]").first().attr("content").equals("video.movie");
            movie.setMovie(isMovie);

            if (isMovie) {
                ArrayList<Pair<String, String>> translations = new ArrayList<>();
                for (Element translator : document.select(".b-translator__item")) {
                    Elements flags = translator.select("img[title]");
                    // The label adds the flag image's title in parentheses; the value is the
                    // translator id.
                    if (flags.size() > 0) {
                        translations.add(new Pair<>(translator.text() + " (" + flags.first().attr("title") + ")", translator.attr("data-translator_id")));
                    } else {
                        translations.add(new Pair<>(translator.text(), translator.attr("data-translator_id")));
                    }
                }
                CrashLogger.log(translations);

                if (translations.size() == 0) {
                    // No translator list: take the streams from the player init script
                    String content = document.toString();
                    int index = content.indexOf("initCDNMoviesEvents");
                    int first = content.indexOf("{\"id\"", index);
                    int last = content.indexOf("});", index);
                    String json = content.substring(first, last + 1);
                    CrashLogger.log(json);
                    JSONObject jsonObj = new JSONObject(json);
                    translations.add(new Pair<>("", jsonObj.getString("streams")));
                }
                movie.setVoices(translations);
            } else {
                // Keyed by translator id, so a repeated id keeps the last name and iteration order
                // does not follow the page.
                Map<String, String> translators = new HashMap<>();
                for (Element item : document.select(".b-translator__item")) {
                    translators.put(item.attr("data-translator_id"), item.text());
                }
                CrashLogger.log(translators);

                ArrayList<Translation> translations = new ArrayList<>();
                // With no translator list the page itself is parsed, and the translator id is read
                // from its init script.
                if (translators.size() == 0) {
                    Translation translation = parseSeasons(document, true);
                    CrashLogger.log(translation);
                    translations.add(translation);
                } else {
                    // One POST per translator, made one after another.
                    for (String translatorId : translators.keySet()) {
                        Translation translation = loadTranslationSeasons(movie.getId(), translatorId);
                        translation.setTranslatorId(translatorId);
                        translation.setTranslatorName(translators.get(translatorId));
                        CrashLogger.log(translation);
                        translations.add(translation);
                    }
                }
                movie.setTranslations(translations);
            }

            ArrayList<Element> info = document.select(".b-post__info").first().select("tr");
            ArrayList<String> details = new ArrayList<>();
            for (Element row : info) {
                details.add(row.text());
            }
            movie.setDetails(details);

            movie.setTitle(document.select(".b-post__description_title").text());
            movie.setDescriptionText(document.select(".b-post__description_text").html());
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * The query is URL-encoded as UTF-8, so "star wars" is sent as "star+wars"; cookies are
     * fetched first.
     */
    public static ArrayList<MediaItem> searchMovies(String text, int page) {
        try {
            CrashLogger.log("getSearch");
            String url = siteUrl + searchPath + URLEncoder.encode(text, "UTF-8") + "&page=" + page;
            return parseMovieList(url, true);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Season tabs go into a LinkedHashMap keyed by tab id to keep page order; each episode joins
     * the season whose tab id equals its data-season_id, and episodes with no matching season are
     * dropped.
     */
    private static Translation parseSeasons(Document document, boolean fileStructureEnabled) {
        CrashLogger.log("getSeasons");
        Translation translation = new Translation();
        Map<String, Season> seasonsList = new LinkedHashMap<>();

        for (Element seasonItem : document.select("li.b-simple_season__item")) {
            String tabId = seasonItem.attr("data-tab_id");
            Season newSeason = new Season(tabId, seasonItem.text());
            seasonsList.put(tabId, newSeason);
        }

        // Without season tabs a default season "1" is made, so episodes with season id 1 still
        // attach.
        if (seasonsList.size() == 0) {
            seasonsList.put("1", new Season("1", "Сезон 1"));
        }

        for (Element episodeItem : document.select("li.b-simple_episode__item")) {
            String tabId = episodeItem.attr("data-season_id");
            Season season = seasonsList.get(tabId);
            if (season != null) {
                ArrayList<Episode> episodes = season.getEpisodes();
                if (episodes == null) {
                    episodes = new ArrayList<>();
                    season.setEpisodes(episodes);
                }
                Episode episode = new Episode(
                        episodeItem.attr("data-episode_id"),
                        episodeItem.text(),
                        episodeItem.attr("data-cdn_url")
                );
                episodes.add(episode);
            }
        }

        ArrayList<Season> seasons = new ArrayList<>(seasonsList.values());
        translation.setSeasons(seasons);

        if (fileStructureEnabled) {
            // The translator id is the second argument of the series init call
            String pageText = document.toString();
            int startIndex = pageText.indexOf("initCDNSeriesEvents");
            // Ending at the first {"id" keeps the split to the plain arguments before the JSON
            // object.
            int endIndex = pageText.indexOf("{\"id\"", startIndex);
            String eventParams = pageText.substring(startIndex, endIndex);
            CrashLogger.log(eventParams);
            // For "initCDNSeriesEvents(123, 45, 0, " the pieces are "initCDNSeriesEvents(123", "
            // 45", " 0", " ", so the id is "45".
            String[] eventParamsArray = eventParams.split(",");
            // Taken as the text between the first and second commas, trimmed.
            String translatorId = eventParamsArray[1].trim();
            translation.setTranslatorId(translatorId);
        }
        return translation;
    }

    /**
     * Posts get_episodes for one translator and parses the JSON body; ignoreContentType lets Jsoup
     * accept the non-HTML response.
     */
    private static Translation loadTranslationSeasons(String tvSeriesId, String voiceId) {
        try {
            CrashLogger.log("getSeasonsForTranslation");
            Connection con = Jsoup.connect(siteUrl + "/ajax/get_cdn_series/");
            con.timeout(30000);
            con.userAgent(userAgent);
            con.data("id", tvSeriesId);
            con.data("translator_id", voiceId);
            con.data("action", "get_episodes");
            con.ignoreContentType(true);

            Document response = con.post();
            String json = response.body().text();
            CrashLogger.log(json);

            JSONObject jsonObj = new JSONObject(json);
            String seasons = jsonObj.getString("seasons");
            Document seasonsDoc = Jsoup.parse(seasons);
            String episodes = jsonObj.getString("episodes");
            // Appending the episode fragment to the season fragment lets parseSeasons select both
            // lists from one document; false skips the script step because a fragment has no init
            // script.
            seasonsDoc.append(episodes);
            return parseSeasons(seasonsDoc, false);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Returns the "url" string of the get_movie reply; a missing key throws JSONException, which
     * is rethrown as is.
     */
    public static String loadMovieStream(String movieId, String voiceId) {
        try {
            CrashLogger.log("getStreams");
            Connection con = Jsoup.connect(siteUrl + "/ajax/get_cdn_series/");
            con.timeout(30000);
            con.userAgent(userAgent);
            con.data("id", movieId);
            con.data("translator_id", voiceId);
            con.data("action", "get_movie");
            con.ignoreContentType(true);

            Document response = con.post();
            String json = response.body().text();
            CrashLogger.log(json);
            JSONObject jsonObj = new JSONObject(json);

            return jsonObj.getString("url");
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Same as loadMovieStream, but with action get_stream and the season and episode ids added.
     */
    public static String loadEpisodeStream(String movieId, String voiceId, String season, String episode) {
        try {
            CrashLogger.log("getStreams");
            Connection con = Jsoup.connect(siteUrl + "/ajax/get_cdn_series/");
            con.timeout(30000);
            con.userAgent(userAgent);
            con.data("id", movieId);
            con.data("translator_id", voiceId);
            con.data("episode", episode);
            con.data("season", season);
            con.data("action", "get_stream");
            con.ignoreContentType(true);

            Document response = con.post();
            String json = response.body().text();
            CrashLogger.log(json);
            JSONObject jsonObj = new JSONObject(json);

            return jsonObj.getString("url");
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows any exception, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased, so the original exception propagates unchanged; the RuntimeException
        // return type only lets callers write "throw sneakyThrow(e)".
        throw (T) thrown;
    }
}
