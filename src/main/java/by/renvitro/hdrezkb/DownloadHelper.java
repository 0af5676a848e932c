/*
 * Tracks files queued in Android's DownloadManager by mapping the app's integer ids to the
 * manager's long download ids. That map and a set of pending keys live in static fields, loaded
 * lazily from the private files "list" and "listp" on first access and written back with Java
 * serialization after each change, so they survive process restarts. startDownload enqueues and
 * records, getDownloadInfo and findDownloadInfo read the state back from the manager, and
 * cancelDownload removes both the download and its mapping. downloadFile is a separate path that
 * saves to the public Downloads folder without any tracking.
 */
package by.renvitro.hdrezkb;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import by.renvitro.hdrezkb.scraper.HdrezkaApi;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class DownloadHelper {

    /**
     * Key is the caller's integer id, value the id returned by DownloadManager.enqueue; stays null
     * until getIdMap first loads or creates it.
     */
    private static HashMap<Integer, Long> downloadIds;
    /**
     * Holds the keys passed to startDownload, as a set, so a duplicate key is stored once.
     */
    private static HashSet<String> pendingKeys;

    /**
     * Snapshot of one manager row, filled by getDownloadInfo; only the local URI and the status
     * are exposed through getters.
     */
    public static class DownloadInfo {
        private String localUri;
        private String title;
        private DownloadStatus status;
        private int bytesSoFar;
        private int totalSize;
        private int id;

        public String getLocalUri() {
            return localUri;
        }

        public DownloadStatus getStatus() {
            return status;
        }
    }

    public enum DownloadStatus {
        FAILED, PAUSED, PENDING, RUNNING, SUCCESSFUL
    }

    /**
     * Returns null for an id that isn't tracked, or whose download is gone. status stays null for
     * any status code other than the five mapped below.
     */
    public static DownloadInfo getDownloadInfo(Context context, int id) {
        DownloadInfo result = null;
        if (getIdMap(context).containsKey(id)) {
            final long downloadId = getIdMap(context).get(id);

            DownloadManager mgr = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            Cursor c = mgr.query(new DownloadManager.Query().setFilterById(downloadId));
            // No row means the manager no longer has this download; the mapping itself is left in
            // the map.
            if (!c.moveToFirst()) {
                c.close();
                return null;
            }

            // Column indexes are looked up by name on the cursor before reading, since their
            // positions are not fixed.
            int sizeIndex = c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
            int totalIndex = c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
            int statusIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
            int titleIndex = c.getColumnIndex(DownloadManager.COLUMN_TITLE);
            int uriIndex = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);

            int size = c.getInt(sizeIndex);
            // The manager reports the total size as -1 while it is not yet known.
            int total = c.getInt(totalIndex);
            int status = c.getInt(statusIndex);
            String title = c.getString(titleIndex);
            String local_uri = c.getString(uriIndex);

            c.close();

            result = new DownloadInfo();
            result.bytesSoFar = size;
            result.totalSize = total;
            result.localUri = local_uri;
            result.title = title;
            result.id = id;

            switch (status) {
                case DownloadManager.STATUS_FAILED:
                    result.status = DownloadStatus.FAILED;
                    break;
                case DownloadManager.STATUS_PAUSED:
                    result.status = DownloadStatus.PAUSED;
                    break;
                case DownloadManager.STATUS_PENDING:
                    result.status = DownloadStatus.PENDING;
                    break;
                case DownloadManager.STATUS_RUNNING:
                    result.status = DownloadStatus.RUNNING;
                    break;
                case DownloadManager.STATUS_SUCCESSFUL:
                    result.status = DownloadStatus.SUCCESSFUL;
                    break;
            }
        }
        return result;
    }

    /**
     * Reverse lookup from a manager id to the app id by scanning the map. pair.getValue() is
     * unboxed to long before ==, so values are compared by number, not by object identity.
     */
    public static DownloadInfo findDownloadInfo(Context context, long id) {
        HashMap<Integer, Long> ids = getIdMap(context);

        if (ids.containsValue(id))
            for (Map.Entry<Integer, Long> pair: ids.entrySet()) {
                if (pair.getValue() == id) {
                    return getDownloadInfo(context, pair.getKey());
                }
            }
        return null;
    }

    /**
     * Loads at most once per process while the file is readable; when it is missing or unreadable
     * loadIdMap leaves the field null and an empty map is used, which the next save writes over
     * the file.
     */
    private static HashMap<Integer, Long> getIdMap(Context context) {
        if (downloadIds == null)
            loadIdMap(context);
        if (downloadIds == null)
            downloadIds = new HashMap<>();

        return downloadIds;
    }

    /**
     * Same lazy load-or-empty pattern as getIdMap, for the pending keys stored in "listp".
     */
    private static HashSet<String> getKeySet(Context context) {
        if (pendingKeys == null)
            loadKeySet(context);
        if (pendingKeys == null)
            pendingKeys = new HashSet<>();

        return pendingKeys;
    }

    /**
     * x is a DownloadManager id, not the app's own id; true only while it is still in the map.
     */
    public static boolean isDownloading(Context context, long x) {
        return getIdMap(context).containsValue(x);
    }

    /**
     * Any failure, including a missing file on first run, is caught and leaves downloadIds null so
     * getIdMap can substitute an empty map; the deserialized object is cast unchecked.
     */
    private static void loadIdMap(Context context) {
        try (FileInputStream fis = context.openFileInput("list");
             ObjectInputStream is = new ObjectInputStream(fis)) {
            downloadIds = (HashMap<Integer, Long>) is.readObject();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void loadKeySet(Context context) {
        try (FileInputStream fis = context.openFileInput("listp");
             ObjectInputStream is = new ObjectInputStream(fis)) {
            pendingKeys = (HashSet<String>) is.readObject();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An id with no mapping does nothing; otherwise the manager removes the download and its file
     * first, then the mapping is dropped and the map saved.
     */
    public static void cancelDownload(Context context, int id) {
        DownloadManager mgr = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

        final Long downloadId = getIdMap(context).get(id);

        if (downloadId != null) {
            mgr.remove(downloadId);

            getIdMap(context).remove(id);
            saveIdMap(context);
        }
    }

    private static void saveIdMap(Context context) {
        try {
            // Skips writing when the map was never loaded or created, so a save before any access
            // cannot replace the file with an empty map.
            if (downloadIds != null) {
                try (FileOutputStream fos = context.openFileOutput("list", Context.MODE_PRIVATE);
                     ObjectOutputStream os = new ObjectOutputStream(fos)) {
                    os.writeObject(downloadIds);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void saveKeySet(Context context) {
        try {
            if (pendingKeys != null) {
                try (FileOutputStream fos = context.openFileOutput("listp", Context.MODE_PRIVATE);
                     ObjectOutputStream os = new ObjectOutputStream(fos)) {
                    os.writeObject(pendingKeys);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves into the app-specific external files directory under the current time in milliseconds,
     * so the title is for display only. If the download service is missing, only a toast is shown;
     * any exception, such as an unparsable url, falls back to opening the url with ACTION_VIEW in
     * another app.
     */
    public static void startDownload(Context context, String url, String fileName, String pendingKey, Integer downloadId) {
        CrashLogger.log("startNewDownload " + url);

        try {
            DownloadManager mgr = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            if (mgr != null) {
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.setTitle(fileName);
                request.setDestinationInExternalFilesDir(context, null, String.valueOf(System.currentTimeMillis()));
                request.setVisibleInDownloadsUi(false);

                long id = mgr.enqueue(request);

                // put replaces any earlier manager id stored for the same downloadId; that earlier
                // download is not removed from the manager.
                getIdMap(context).put(downloadId, id);
                saveIdMap(context);

                // A null pendingKey skips the set and its file write entirely.
                if (pendingKey != null) {
                    getKeySet(context).add(pendingKey);
                    saveKeySet(context);
                }

            } else
                Toast.makeText(context, "Не найдена или не включена служба загрузки", Toast.LENGTH_SHORT).show();

        } catch (Exception e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    /**
     * Untracked download into the public Downloads directory named fileName + "_" + the url's last
     * path segment, e.g. "Movie_720.mp4" for a url ending in "/720.mp4". The User-Agent header
     * matches the scraper's, and errors become a toast with the exception message instead of an
     * external fallback.
     */
    public static void downloadFile(Context context, String url, String fileName) {
        CrashLogger.log("startNewDownload " + url);

        try {
            DownloadManager mgr = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            if (mgr != null) {
                Uri uri = Uri.parse(url);
                DownloadManager.Request request = new DownloadManager.Request(uri);
                request.setTitle(fileName);
                request.addRequestHeader("User-Agent", HdrezkaApi.userAgent);
                request.allowScanningByMediaScanner();
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName + "_" + uri.getLastPathSegment());
                mgr.enqueue(request);

            } else
                Toast.makeText(context, "Не найдена или не включена служба загрузки", Toast.LENGTH_SHORT).show();

        } catch (Exception e) {
            Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }
    }

}
