// Stand-in for the film and series site that HdrezkaApi reads, which can't be had here. A small
// HTTP server (the JDK's com.sun.net.httpserver) on 127.0.0.1 and a free port, building every
// answer from catalog.txt beside it and the request: the menu and years, title lists filtered by
// section, genre, year or collection, search, paging, title pages, and the AJAX calls for
// episodes and streams, in just the shapes the scraper reads. Covers are the PNG files beside it.
package sitestub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public final class SiteStandIn {

    public static final Path DIR = Paths.get("stubs", "site", "sitestub");
    public static final int PAGE_SIZE = 4;

    private final Map<String, List<String[]>> records = new HashMap<>();
    private final HttpServer server;

    private SiteStandIn() throws IOException {
        for (String line : Files.readAllLines(DIR.resolve("catalog.txt"))) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                String[] fields = line.split("\\|", -1);
                records.computeIfAbsent(fields[0], k -> new ArrayList<>()).add(fields);
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
    }

    /** Starts a stand-in on a free port of 127.0.0.1. */
    public static SiteStandIn start() throws IOException {
        SiteStandIn site = new SiteStandIn();
        site.server.start();
        return site;
    }

    /** "127.0.0.1:port", the form the app's mirror setting takes. */
    public String host() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private List<String[]> rows(String kind) {
        return records.getOrDefault(kind, List.of());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
            if (path.startsWith("/covers/")) {
                send(exchange, 200, "image/png", Files.readAllBytes(DIR.resolve("cover_" + path.substring(8))));
            } else if (path.equals("/ajax/get_cdn_series/")) {
                params = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                send(exchange, 200, "application/json; charset=utf-8", ajax(params).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/search/")) {
                String query = params.get("q").toLowerCase();
                // The app asks for "...&page=N/", so the trailing slash is not part of the number.
                int page = Integer.parseInt(params.get("page").replace("/", ""));
                html(exchange, 200, list(t -> t[6].toLowerCase().contains(query), page));
            } else if (path.endsWith(".html")) {
                String id = path.substring(path.lastIndexOf('/') + 1, path.length() - 5);
                String[] title = find("title", id);
                if (title == null) html(exchange, 404, "");
                else html(exchange, 200, titlePage(title));
            } else if (path.equals("/")) {
                html(exchange, 200, "");
            } else if (path.matches("(/[^/]+)*/page/\\d+/")) {
                listPage(exchange, path);
            } else {
                html(exchange, 404, "");
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Lists: "/page/N/", "/year/Y/page/N/", "/collections/C/page/N/", "/S/page/N/",
     * "/S/best/Y/page/N/", "/S/G/page/N/" and "/S/best/G/Y/page/N/" for section S and genre G.
     */
    private void listPage(HttpExchange exchange, String path) throws IOException {
        List<String> segments = new ArrayList<>(Arrays.asList(path.substring(1).split("/")));
        int page = Integer.parseInt(segments.remove(segments.size() - 1));
        segments.remove(segments.size() - 1);
        Predicate<String[]> filter = t -> true;
        if (!segments.isEmpty() && segments.get(0).equals("year")) {
            filter = t -> t[4].equals(segments.get(1));
        } else if (!segments.isEmpty() && segments.get(0).equals("collections")) {
            filter = t -> Arrays.asList(t[8].split(",")).contains(segments.get(1));
        } else {
            for (int i = 0; i < segments.size(); i++) {
                final String value = segments.get(i);
                final int field = i == 0 ? 2 : value.matches("\\d{4}") ? 4 : 3;
                if (!value.equals("best")) filter = filter.and(t -> t[field].equals(value));
            }
        }
        html(exchange, 200, list(filter, page));
    }

    private String list(Predicate<String[]> filter, int page) {
        List<String[]> hits = new ArrayList<>();
        for (String[] title : rows("title")) if (filter.test(title)) hits.add(title);
        StringBuilder out = new StringBuilder("<div class=\"b-content__inline_items\">");
        for (int i = (page - 1) * PAGE_SIZE; i >= 0 && i < Math.min(hits.size(), page * PAGE_SIZE); i++) {
            String[] t = hits.get(i);
            String cover = t[7].equals("wait") ? "b-content__inline_item-cover wait" : "b-content__inline_item-cover";
            out.append("<div class=\"b-content__inline_item\" data-id=\"").append(t[1]).append("\">")
                    .append("<div class=\"").append(cover).append("\"><a href=\"").append(link(t))
                    .append("\"><img src=\"/covers/").append(t[7].equals("series") ? "series" : "film").append(".png\"></a></div>")
                    .append("<div class=\"b-content__inline_item-link\"><a href=\"").append(link(t)).append("\">")
                    .append(t[6]).append("</a><div>").append(t[4]).append(", ").append(t[5]).append(", ")
                    .append(genreName(t)).append("</div></div></div>");
        }
        return out.append("</div>").toString();
    }

    private String titlePage(String[] t) {
        boolean film = t[2].equals("films");
        List<String[]> voices = new ArrayList<>();
        for (String[] voice : rows("voice")) if (voice[1].equals(t[1])) voices.add(voice);
        StringBuilder out = new StringBuilder("<meta property=\"og:type\" content=\"")
                .append(film ? "video.movie" : "video.tv_series").append("\">");
        if (voices.size() > 1) {
            out.append("<ul class=\"b-translators__list\">");
            for (String[] voice : voices) {
                out.append("<li class=\"b-translator__item\" data-translator_id=\"").append(voice[2]).append("\">")
                        .append(voice[3]);
                if (!voice[4].isEmpty()) out.append("<img src=\"/covers/film.png\" title=\"").append(voice[4]).append("\">");
                out.append("</li>");
            }
            out.append("</ul>");
        } else if (film) {
            out.append("<script>$(function () { sof.tv.initCDNMoviesEvents(").append(t[1]).append(", ")
                    .append(voices.get(0)[2]).append(", false, {\"id\":\"cdnplayer\",\"streams\":")
                    .append(json(streams(t[1], voices.get(0)[2]))).append("}); });</script>");
        } else {
            String translator = voices.get(0)[2];
            out.append(String.join("", episodeLists(t[1], translator, true)));
            out.append("<script>$(function () { sof.tv.initCDNSeriesEvents(").append(t[1]).append(",")
                    .append(translator).append(",1,1,false,{\"id\":\"cdnplayer\"}); });</script>");
        }
        return out.append("<table class=\"b-post__info\"><tr><td>Год:</td><td>").append(t[4])
                .append("</td></tr><tr><td>Страна:</td><td>").append(t[5])
                .append("</td></tr><tr><td>Жанр:</td><td>").append(genreName(t)).append("</td></tr></table>")
                .append("<div class=\"b-post__description_title\"><h2>Про что ").append(film ? "фильм" : "сериал")
                .append(" «").append(t[6]).append("»:</h2></div><div class=\"b-post__description_text\">")
                .append(t[9]).append("</div>").toString();
    }

    /**
     * The seasons and episodes of one translator. On a title page the first episode carries its
     * streams, as the player opens on it; every other episode, and all of them in the AJAX
     * answer, carry "null".
     */
    private String[] episodeLists(String id, String translator, boolean firstWithStreams) {
        StringBuilder seasons = new StringBuilder("<ul>");
        StringBuilder episodes = new StringBuilder("<ul>");
        for (String[] season : rows("season")) {
            if (!season[1].equals(id) || !season[2].equals(translator)) continue;
            seasons.append("<li class=\"b-simple_season__item\" data-tab_id=\"").append(season[3]).append("\">Сезон ")
                    .append(season[3]).append("</li>");
            for (int e = 1; e <= Integer.parseInt(season[4]); e++) {
                String url = firstWithStreams ? streams(id, translator, season[3], String.valueOf(e)) : "null";
                firstWithStreams = false;
                episodes.append("<li class=\"b-simple_episode__item\" data-season_id=\"").append(season[3])
                        .append("\" data-episode_id=\"").append(e).append("\" data-cdn_url=\"").append(url)
                        .append("\">Серия ").append(e).append("</li>");
            }
        }
        return new String[]{seasons.append("</ul>").toString(), episodes.append("</ul>").toString()};
    }

    private String ajax(Map<String, String> params) {
        String id = params.get("id");
        String translator = params.get("translator_id");
        if (find("title", id) == null || !hasVoice(id, translator)) {
            return "{\"success\":false,\"message\":\"Перевод не найден\"}";
        }
        switch (params.get("action")) {
            case "get_episodes":
                String[] lists = episodeLists(id, translator, false);
                return "{\"success\":true,\"seasons\":" + json(lists[0]) + ",\"episodes\":" + json(lists[1]) + "}";
            case "get_movie":
                return "{\"success\":true,\"url\":" + json(streams(id, translator)) + "}";
            case "get_stream":
                for (String[] season : rows("season")) {
                    if (season[1].equals(id) && season[2].equals(translator) && season[3].equals(params.get("season"))
                            && Integer.parseInt(params.get("episode")) <= Integer.parseInt(season[4])) {
                        return "{\"success\":true,\"url\":" + json(streams(id, translator, season[3], params.get("episode"))) + "}";
                    }
                }
                return "{\"success\":false,\"message\":\"Серия не найдена\"}";
            default:
                return "{\"success\":false,\"message\":\"Неизвестное действие\"}";
        }
    }

    /** "[quality]url" entries, lowest first; the highest reads "[quality]url1 or url2". */
    private String streams(String... parts) {
        String base = "http://" + host() + "/stream/" + String.join("/", parts) + "/";
        String[] qualities = rows("qualities").get(0);
        List<String> entries = new ArrayList<>();
        for (int i = 1; i < qualities.length; i++) {
            String url = base + qualities[i] + ".mp4";
            entries.add("[" + qualities[i] + "]" + (i == qualities.length - 1 ? base + qualities[i] + ".m3u8 or " + url : url));
        }
        return String.join(",", entries);
    }

    private String[] find(String kind, String id) {
        for (String[] row : rows(kind)) if (row[1].equals(id)) return row;
        return null;
    }

    private boolean hasVoice(String id, String translator) {
        for (String[] voice : rows("voice")) if (voice[1].equals(id) && voice[2].equals(translator)) return true;
        return false;
    }

    private static String link(String[] t) {
        return "/" + t[2] + "/" + t[3] + "/" + t[1] + ".html";
    }

    private String genreName(String[] t) {
        for (String[] sub : rows("sub")) if (sub[1].equals("/" + t[2] + "/" + t[3] + "/")) return sub[2];
        return t[3];
    }

    /** Every HTML page carries the top menu with its submenus and the year selector. */
    private void html(HttpExchange exchange, int status, String content) throws IOException {
        StringBuilder page = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body><ul class=\"b-topnav__menu\">");
        for (String[] entry : rows("menu")) {
            page.append("<li class=\"b-topnav__item\"><a class=\"b-topnav__item-link")
                    .append(entry.length > 3 ? " " + entry[3] : "").append("\" href=\"").append(entry[1]).append("\">")
                    .append(entry[2]).append("</a><ul>");
            for (String[] sub : rows("sub")) {
                if (sub[1].startsWith(entry[1])) {
                    page.append("<li><a href=\"").append(sub[1]).append("\">").append(sub[2]).append("</a></li>");
                }
            }
            page.append("</ul></li>");
        }
        page.append("</ul><select class=\"select-year\">");
        String[] years = rows("years").get(0);
        for (int i = 1; i < years.length; i++) page.append("<option>").append(years[i]).append("</option>");
        page.append("</select>").append(content).append("</body></html>");
        send(exchange, status, "text/html; charset=utf-8", page.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> params = new HashMap<>();
        if (encoded == null) return params;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    /** A JSON string in which "<", ">" and "/" are escaped, as the site's answers have them. */
    private static String json(String value) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : value.toCharArray()) {
            if (c == '"' || c == '\\' || c == '/') out.append('\\').append(c);
            else if (c == '<' || c == '>') out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.append('"').toString();
    }
}
