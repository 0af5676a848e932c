/*
 * Persists favorites and watch history as JSON arrays in two private app files, "favor" and
 * "history", plus one combined backup file on external storage. Every change reads the whole array
 * through readJsonArray, edits it in memory and rewrites the file. Entries are keyed by item id:
 * saving drops an earlier entry with that id and appends the new one at the end. Reads map each
 * stored object back to a WatchEntry through parseWatchEntry, and the backup pair copies both
 * arrays out and back in under the keys "favorites" and "history".
 */
package by.renvitro.hdrezkb;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import by.renvitro.hdrezkb.scraper.Episode;
import by.renvitro.hdrezkb.scraper.HdrezkaApi;
import by.renvitro.hdrezkb.scraper.MediaItem;
import by.renvitro.hdrezkb.scraper.Season;

public class LocalStorage {
    /**
     * Moves an item to the end of favorites. Because any entry with the same id is dropped first,
     * repeated saves do not create duplicates. Favorites never store season, episode or
     * translation.
     */
    public static void saveFavorite(Context context, MediaItem item) {
        try {
            JSONArray jsonArray = readJsonArray(context, "favor");
            // index stays -1 when no stored id matches; the array is then kept whole and the new
            // entry is only appended. Only the first match is found.
            int index = -1;
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if (jsonObject.getString("id").equals(item.getId())) {
                    index = i;
                    break;
                }
            }
            if (index > -1) {
                // Copying every element except index keeps the order of the rest, e.g. ids [a, b,
                // c] with b saved again become [a, c] and then [a, c, b] after the append.
                JSONArray newArray = new JSONArray();
                for (int i = 0; i < jsonArray.length(); i++) {
                    if (i == index) continue;
                    newArray.put(jsonArray.get(i));
                }
                jsonArray = newArray;
            }
            jsonArray.put(toJsonEntry(item, null, null, null));
            // MODE_PRIVATE truncates the file, so the whole array is rewritten each time. The
            // writer is closed before the stream so its buffered text is flushed into it.
            FileOutputStream fileOutputStream = context.openFileOutput("favor", Context.MODE_PRIVATE);
            PrintWriter printWriter = new PrintWriter(fileOutputStream);
            printWriter.print(jsonArray.toString());
            printWriter.close();
            fileOutputStream.close();
        } catch (Exception e) {
            CrashLogger.log(e);
        }
    }

    public static void addToHistory(Context context, MediaItem item) {
        saveHistory(context, item, null, null, null);
    }

    /**
     * Uses the same remove-then-append scheme as saveFavorite on the "history" file, so the last
     * element is always the most recently saved item. Playback details are kept only when both
     * season and episode are non-null; addToHistory passes all three as null.
     */
    public static void saveHistory(Context context, MediaItem item, Season season, Episode episode, String translation) {
        try {
            JSONArray jsonArray = readJsonArray(context, "history");
            int index = -1;
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if (jsonObject.getString("id").equals(item.getId())) {
                    index = i;
                    break;
                }
            }
            if (index > -1) {
                JSONArray newArray = new JSONArray();
                for (int i = 0; i < jsonArray.length(); i++) {
                    if (i == index) continue;
                    newArray.put(jsonArray.get(i));
                }
                jsonArray = newArray;
            }
            jsonArray.put(toJsonEntry(item, season, episode, translation));
            FileOutputStream fileOutputStream = context.openFileOutput("history", Context.MODE_PRIVATE);
            PrintWriter printWriter = new PrintWriter(fileOutputStream);
            printWriter.print(jsonArray.toString());
            printWriter.close();
            fileOutputStream.close();
        } catch (Exception e) {
            CrashLogger.log(e);
        }
    }

    /**
     * Writes one JSON object holding both arrays to a fixed file name in the external storage
     * root. Unlike the other writers, every failure, including a missing storage root, is rethrown
     * unchanged to the caller.
     */
    public static void backupToFile(Context context) {
        try {
            JSONObject backup = new JSONObject();
            // readJsonArray yields an empty array for a missing or unreadable file, so the backup
            // always has both keys.
            backup.put("favorites", readJsonArray(context, "favor"));
            backup.put("history", readJsonArray(context, "history"));

            File root = Environment.getExternalStorageDirectory();

            if (!root.exists()) {
                throw new IllegalAccessException("Не могу найти карту памяти :'(");
            }

            File file = new File(root, "hdrezka_backup");
            PrintWriter printWriter = new PrintWriter(new FileOutputStream(file));
            printWriter.print(backup.toString());
            printWriter.close();
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Builds the stored form of one entry. The five item fields are always written. The five
     * playback fields are added as a group only when both season and episode are given, which is
     * what lets WatchEntry.toString fall back to the bare name.
     */
    private static JSONObject toJsonEntry(MediaItem item, Season season, Episode episode, String translation) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", item.getId());
            jsonObject.put("name", item.getName());
            // links are stored with a placeholder instead of the current server address
            jsonObject.put("link", item.getLink().replace(HdrezkaApi.siteUrl, "SERVER_URL"));
            jsonObject.put("img", item.getImage());
            jsonObject.put("info", item.getInfo());
            if (season != null && episode != null) {
                jsonObject.put("season", season.getKey());
                jsonObject.put("episode", episode.getKey());
                jsonObject.put("seasonName", season.getName());
                jsonObject.put("episodeName", episode.getTitle());
                jsonObject.put("translation", translation);
            }
            return jsonObject;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Returns favorites in file order, oldest save first. A JSONException from any entry,
     * including one rethrown by parseWatchEntry for a missing required key, ends the loop and is
     * logged, so the list then holds only the entries before the bad one.
     */
    public static ArrayList<WatchEntry> getFavorites(Context context) {
        ArrayList<WatchEntry> entries = new ArrayList<>();
        try {
            JSONArray jsonArray = readJsonArray(context, "favor");
            for (int i = 0; i < jsonArray.length(); i++) {
                WatchEntry watchEntry = parseWatchEntry(jsonArray.getJSONObject(i));
                entries.add(watchEntry);
            }
        } catch (JSONException e) {
            CrashLogger.log(e);
        }
        return entries;
    }

    /**
     * Works like getFavorites for the history file. The most recent entry comes last, so a
     * newest-first view needs the list reversed.
     */
    public static ArrayList<WatchEntry> getHistory(Context context) {
        ArrayList<WatchEntry> entries = new ArrayList<>();
        try {
            JSONArray jsonArray = readJsonArray(context, "history");
            for (int i = 0; i < jsonArray.length(); i++) {
                WatchEntry watchEntry = parseWatchEntry(jsonArray.getJSONObject(i));
                entries.add(watchEntry);
            }
        } catch (JSONException e) {
            CrashLogger.log(e);
        }
        return entries;
    }

    /**
     * Returns the parsed array, or an empty one if the file is missing, cannot be read or holds
     * invalid JSON; these failures are logged, not thrown, so callers cannot tell an empty list
     * from a failure.
     */
    private static JSONArray readJsonArray(Context context, String filename) {
        JSONArray jsonArray = new JSONArray();
        try {
            FileInputStream fileInputStream = context.openFileInput(filename);
            Scanner scanner = new Scanner(fileInputStream);
            StringBuilder stringBuilder = new StringBuilder();
            // Lines are joined without separators. That does not change JSON written by this
            // class, which is a single line produced by toString.
            while (scanner.hasNextLine()) {
                stringBuilder.append(scanner.nextLine());
            }
            scanner.close();
            fileInputStream.close();
            jsonArray = new JSONArray(stringBuilder.toString());
        } catch (Exception e) {
            CrashLogger.log(e);
        }
        return jsonArray;
    }

    /**
     * Optional playback fields use optString with a null default, so entries without them yield
     * null. The item fields use getString, so a missing one throws JSONException, which is
     * rethrown unchanged.
     */
    private static WatchEntry parseWatchEntry(JSONObject jsonObject) {
        try {
            WatchEntry watchEntry = new WatchEntry();
            watchEntry.season = jsonObject.optString("season", null);
            watchEntry.episode = jsonObject.optString("episode", null);
            watchEntry.setSeasonName(jsonObject.optString("seasonName", null));
            watchEntry.setEpisodeName(jsonObject.optString("episodeName", null));
            watchEntry.translation = jsonObject.optString("translation", null);
            MediaItem mediaItem = new MediaItem();
            mediaItem.setId(jsonObject.getString("id"));
            mediaItem.setName(jsonObject.getString("name"));
            // Both the placeholder and the older fixed host are mapped to the current HdrezkaApi.siteUrl, so
            // entries saved either way resolve to the same server.
            mediaItem.setLink(jsonObject.getString("link").replace("SERVER_URL", HdrezkaApi.siteUrl).replace("http://hdrezka.me", HdrezkaApi.siteUrl));
            mediaItem.setImage(jsonObject.getString("img"));
            mediaItem.setInfo(jsonObject.getString("info"));
            watchEntry.item = mediaItem;
            return watchEntry;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Uses the same id lookup as saveFavorite but does not append. The file is rewritten even when
     * no id matches, and in that case its content is unchanged.
     */
    public static void removeFavorite(Context context, MediaItem item) {
        try {
            JSONArray jsonArray = readJsonArray(context, "favor");
            int index = -1;
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if (jsonObject.getString("id").equals(item.getId())) {
                    index = i;
                    break;
                }
            }
            if (index > -1) {
                JSONArray newArray = new JSONArray();
                for (int i = 0; i < jsonArray.length(); i++) {
                    if (i == index) continue;
                    newArray.put(jsonArray.get(i));
                }
                jsonArray = newArray;
            }
            FileOutputStream fileOutputStream = context.openFileOutput("favor", Context.MODE_PRIVATE);
            PrintWriter printWriter = new PrintWriter(fileOutputStream);
            printWriter.print(jsonArray.toString());
            printWriter.close();
            fileOutputStream.close();
        } catch (Exception e) {
            CrashLogger.log(e);
        }
    }

    /**
     * History counterpart of removeFavorite, with the same rewrite when nothing matches.
     */
    public static void removeFromHistory(Context context, MediaItem item) {
        try {
            JSONArray jsonArray = readJsonArray(context, "history");
            int index = -1;
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if (jsonObject.getString("id").equals(item.getId())) {
                    index = i;
                    break;
                }
            }
            if (index > -1) {
                JSONArray newArray = new JSONArray();
                for (int i = 0; i < jsonArray.length(); i++) {
                    if (i == index) continue;
                    newArray.put(jsonArray.get(i));
                }
                jsonArray = newArray;
            }
            FileOutputStream fileOutputStream = context.openFileOutput("history", Context.MODE_PRIVATE);
            PrintWriter printWriter = new PrintWriter(fileOutputStream);
            printWriter.print(jsonArray.toString());
            printWriter.close();
            fileOutputStream.close();
        } catch (Exception e) {
            CrashLogger.log(e);
        }
    }

    /**
     * One stored favorite or history record. parseWatchEntry assigns season, episode and
     * translation directly, and they are null for entries saved without playback details.
     */
    public static class WatchEntry {
        private MediaItem item;
        private String season;
        private String episode;
        private String seasonName;
        private String episodeName;
        private String translation;

        public String getEpisode() {
            return episode;
        }

        public MediaItem getItem() {
            return item;
        }

        public void setEpisodeName(String episodeName) {
            this.episodeName = episodeName;
        }

        public void setSeasonName(String seasonName) {
            this.seasonName = seasonName;
        }

        public String getSeason() {
            return season;
        }

        public String getTranslation() {
            return translation;
        }

        /**
         * Prefers the readable names, then the keys, then the bare item name. For example, name
         * "Film" with seasonName "S1" and episodeName "E2" gives "Film S1-E2"; with no names but
         * season "1" and episode "2" it gives "Film 1-2".
         */
        @Override
        public String toString() {
            if (episodeName != null && seasonName != null) {
                return item.getName() + " " + seasonName + "-" + episodeName;
            } else if (episode != null && season != null) {
                return item.getName() + " " + season + "-" + episode;
            } else {
                return item.getName();
            }
        }
    }

    /**
     * Replaces both private files with the arrays from the backup, and any failure reaches the
     * caller unchanged. The favorites file is written before the "history" key is read, so a
     * backup without that key still overwrites favorites before the JSONException is thrown.
     */
    public static void restoreFromFile(Context context) {
        try {
            File root = Environment.getExternalStorageDirectory();

            if (!root.exists()) {
                throw new IllegalAccessException("Не могу найти карту памяти :'(");
            }

            File file = new File(root, "hdrezka_backup");
            Scanner scanner = new Scanner(new FileInputStream(file));
            StringBuilder builder = new StringBuilder();
            while (scanner.hasNextLine()) {
                builder.append(scanner.nextLine());
            }
            scanner.close();
            JSONObject data = new JSONObject(builder.toString());
            PrintWriter printWriter = new PrintWriter(context.openFileOutput("favor", Context.MODE_PRIVATE));
            // Printing a JSONArray uses its toString, giving the same one-line form that
            // readJsonArray parses.
            printWriter.print(data.getJSONArray("favorites"));
            printWriter.close();
            printWriter = new PrintWriter(context.openFileOutput("history", Context.MODE_PRIVATE));
            printWriter.print(data.getJSONArray("history"));
            printWriter.close();
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    // Rethrows the given throwable unchanged, without wrapping checked exceptions.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
