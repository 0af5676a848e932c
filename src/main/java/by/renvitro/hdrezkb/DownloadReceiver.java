/*
 * Handles download-manager broadcasts. When a download that DownloadHelper reports as in progress
 * completes successfully, the downloaded file is opened with the Android package MIME type so the
 * user is offered to install it.
 */
package by.renvitro.hdrezkb;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;

public class DownloadReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		System.out.println("action="+action);
		if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
			// 0 is the fallback id when the extra is missing; unknown ids are dropped by the
			// isDownloading check.
			long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
			if (!DownloadHelper.isDownloading(context, downloadId))
				return;

			DownloadHelper.DownloadInfo info = DownloadHelper.findDownloadInfo(context, downloadId);
			if (info == null)
				return;
			// Failed or other non-successful statuses end here without any message.
			if (info.getStatus() == DownloadHelper.DownloadStatus.SUCCESSFUL) {
				String filePath = info.getLocalUri();

				Intent i = new Intent(Intent.ACTION_VIEW);
				// Needed because a receiver's context is not an activity.
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// From API 24 a file Uri in an intent is rejected. The local file's path is
				// therefore wrapped as a content Uri through the FileProvider whose authority is
				// the package name, and read access is granted to the viewer.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
					i.setDataAndType(FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName(), new File(Uri.parse(filePath).getPath())), "application/vnd.android.package-archive");
					i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				} else {
					i.setDataAndType(Uri.parse(filePath), "application/vnd.android.package-archive");
				}
				context.startActivity(i);
				return;
			} else {
				return;
			}
		}
		// Notification clicks are accepted but ignored.
		if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)) {
			return;
		}
	}
}
