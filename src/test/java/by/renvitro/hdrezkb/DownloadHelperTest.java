/*
 * Drives DownloadHelper against Robolectric's DownloadManager shadow. A download started under a
 * caller-chosen key (7 or 8) is looked up by that key, and its status follows the manager's. A
 * completion broadcast opens the finished file in the package installer through a content URI.
 * Cancelling through DownloadHelper, or removal directly in the manager, makes the lookup return
 * null.
 */
package by.renvitro.hdrezkb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DownloadHelperTest {

    @Test
    public void trackedDownloadOpensInTheInstallerWhenCompleteAndCancelForgetsIt() {
        Application app = RuntimeEnvironment.getApplication();
        // 7 is the caller's own key, not the manager's id. The test relies on the shadow giving
        // the first request id 0, which is why the broadcast and remove use 0L.
        DownloadHelper.startDownload(app, "http://127.0.0.1/update.apk", "update.apk", "update", 7);
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(0));
        request.setStatus(DownloadManager.STATUS_RUNNING);
        // The status set on the shadow request is read back through getDownloadInfo as
        // DownloadStatus.RUNNING.
        assertEquals(DownloadHelper.DownloadStatus.RUNNING, DownloadHelper.getDownloadInfo(app, 7).getStatus());

        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // setPackage makes the broadcast explicit to this app's package.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .setPackage(app.getPackageName()).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        // Runs the main looper so the broadcast is delivered and handled before the started
        // activity is checked.
        ShadowLooper.idleMainLooper();

        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        Uri file = install.getData();
        // A content URI whose authority is the package name, not a file path, is what the
        // installer gets.
        assertEquals("content", file.getScheme());
        assertEquals(app.getPackageName(), file.getAuthority());

        DownloadHelper.cancelDownload(app, 7);
        assertNull(DownloadHelper.getDownloadInfo(app, 7));
    }

    @Test
    public void downloadRemovedOutsideTheAppReadsAsUntracked() {
        Application app = RuntimeEnvironment.getApplication();
        // A null title is accepted.
        DownloadHelper.startDownload(app, "http://127.0.0.1/update.apk", "update.apk", null, 8);
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // Removes the download in the manager, bypassing DownloadHelper; the null lookup that
        // follows shows the lookup consults the manager.
        manager.remove(0L);
        assertNull(DownloadHelper.getDownloadInfo(app, 8));
    }
}
