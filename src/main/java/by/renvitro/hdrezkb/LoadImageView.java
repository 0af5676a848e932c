/*
 * Image view that shows a placeholder and fetches its bitmap from a URL on a background thread.
 * For a new URL, setUrl cancels any unfinished ImageLoadTask and starts another. For the same URL,
 * it reuses the soft-cached bitmap, or restarts loading only when no task is in flight. The task
 * caches and displays its result on the UI thread.
 */
package by.renvitro.hdrezkb;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.IOException;
import java.lang.ref.SoftReference;

public class LoadImageView extends ImageView {

	private String url;
	private ImageLoadTask loadTask;
	private boolean loading;
	/**
	 * A soft reference lets the bitmap be reclaimed under memory pressure; setUrl reloads when it
	 * has been cleared.
	 */
	private SoftReference<Bitmap> cachedBitmap;

	public LoadImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private  class ImageLoadTask extends AsyncTask<Void, Void, Bitmap> {
		@Override
		protected Bitmap doInBackground(Void... arg0) {
			try {
				return (BitmapLoader.download(url));
			} catch (Exception e) {
				e.printStackTrace();
				return (null);
			}
		}

		@Override
		protected void onPostExecute(Bitmap b) {
			if (b != null) {
				cachedBitmap = new SoftReference<Bitmap>(b);
				setImageBitmap(b);
			}
			// Cleared even when loading failed, so a later setUrl with the same URL can retry.
			loading = false;
		}

		@Override
		protected void onPreExecute() {
			loading = true;
		}

	}

	public void setUrl(String image_url) {
		// The placeholder appears at once, even for a repeated URL, until a bitmap replaces it.
		setImageResource(R.drawable.no_image);

		if (image_url != null) {
			if (!image_url.equals(this.url)) {
				this.url = image_url;
				this.cachedBitmap = null;
				if (loadTask != null
						&& loadTask.getStatus() != AsyncTask.Status.FINISHED) {
					// After cancel, AsyncTask skips onPostExecute, so the old download can no
					// longer overwrite the new URL's image.
					loadTask.cancel(false);
				}
				this.loadTask = new ImageLoadTask();
				this.loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				// Same URL: reuse the bitmap if not reclaimed, else reload only when nothing is
				// loading, so repeated binds don't start duplicate downloads.
				if (this.cachedBitmap != null && cachedBitmap.get() != null) {
					setImageBitmap(this.cachedBitmap.get());
				} else {
					if (!loading) {
						this.loadTask = new ImageLoadTask();
						this.loadTask
								.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}
			}
		}
	}

}
