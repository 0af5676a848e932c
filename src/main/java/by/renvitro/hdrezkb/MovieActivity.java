/*
 * Detail screen for one media item passed in the intent. onCreate shows the known fields and marks
 * the favourite buttons, then MovieInfoLoader fetches full details and reveals the play and
 * download buttons. For a movie, play and download share one path: with several voices the user
 * picks one and loadStreams fetches its stream string, while a single voice's value is used
 * directly. playStreams parses that string into quality-labelled URLs, takes the last one or lets
 * the user pick, and then plays or downloads it. Series go to SeasonsActivity instead.
 */
package by.renvitro.hdrezkb;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import by.renvitro.hdrezkb.scraper.HdrezkaApi;
import by.renvitro.hdrezkb.scraper.MediaItem;

import java.util.ArrayList;
import java.util.List;

public class MovieActivity extends PermissionActivity {

	/**
	 * One playable variant: its URL and the quality label taken from the bracketed prefix of a
	 * stream entry.
	 */
	static class StreamInfo {
		String url;
		String quality;

		public StreamInfo(String url, String quality) {
			this.url = url;
			this.quality = quality;
		}

		@Override
		public String toString() {
			// Used as the row text in the stream dialog, with the HLS stream-info tag stripped
			// from the label.
			return (quality.replace("#EXT-X-STREAM-INF:", ""));
		}

	}

	/**
	 * Fills in the item's details through HdrezkaApi off the UI thread and returns the same item.
	 * It returns null on any exception, so onPostExecute shows the broken-content error.
	 */
	private class MovieInfoLoader extends AsyncTask<MediaItem, Void, MediaItem> {

		@Override
		protected MediaItem doInBackground(MediaItem... arg0) {
			try {
				HdrezkaApi.loadMovieInfo(arg0[0]);
				return (arg0[0]);
			} catch (Exception e) {
				e.printStackTrace();
				return (null);
			}
		}

		@Override
		protected void onPostExecute(MediaItem result) {
			setProgressBarIndeterminateVisibility(false);
			if (result != null) {
				ArrayList<String> extInfo = result.getDetails();
				StringBuilder ext = new StringBuilder();
				for (String e : extInfo) {
					ext.append(e).append('\n');
				}
				((TextView) findViewById(R.id.movieExtInfo)).setText(ext
						.toString());

				((TextView) findViewById(R.id.movieDescTitle)).setText(result.getTitle());
				((TextView) findViewById(R.id.movieDescInfo)).setText(Html.fromHtml(result.getDescriptionText()));
				// The play and download buttons are made visible only here, after details loaded
				// successfully.
				findViewById(R.id.showBtn).setVisibility(View.VISIBLE);
				findViewById(R.id.showBtn1).setVisibility(View.VISIBLE);
				findViewById(R.id.downloadBtn).setVisibility(View.VISIBLE);
				findViewById(R.id.downloadBtn1).setVisibility(View.VISIBLE);
				findViewById(R.id.showBtn1).requestFocus();
			} else {
				Toaster.showBrokenError(MovieActivity.this);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			setProgressBarIndeterminateVisibility(true);
		}

	}

	private MediaItem movie;

	/**
	 * Fetches one voice's stream string off the UI thread; play chooses between playing and
	 * downloading the chosen stream.
	 */
	private void loadStreams(final MediaItem item, final String translationId,
			final Boolean play) {
		new LoadingTask<String>(MovieActivity.this) {

			@Override
			public void onEmpty() {
				Toaster.showGenericError(getContext());
			}

			@Override
			public String compute() {
				try {
					return (HdrezkaApi.loadMovieStream(item.getId(), translationId));
				} catch (Exception e) {
					CrashLogger.log(e);
					// Sentinel that onResult compares case-insensitively to tell a failure apart
					// from a stream string.
					return ("Exception");
				}
			}

			@Override
			public void onResult(String result) {
				if (result.equalsIgnoreCase("Exception")) {
					Toaster.showBrokenError(getContext());
				} else {
					MovieActivity.playStreams(getContext(), item.getName(), result,
							play);
				}
			}

		}.execute();
	}

	public static void playStreams(final Context context, final String title, String s,
			final boolean play) {
		CrashLogger.logWithTag("parseStreams", s);
		final List<StreamInfo> streamList = new ArrayList<StreamInfo>();
		String[] streams = s.split(",");
		for (String st : streams) {
			if (st.contains(" or ")) {
				// Only the alternative right after the first " or " is kept.
				String url_part = st.split(" or ")[1];
				String quality_part = st.substring(1, st.indexOf("]"));
				streamList.add(new StreamInfo(url_part, quality_part));
			} else {
				String url_part = st.substring(st.indexOf("]") + 1);
				String quality_part = st.substring(1, st.indexOf("]"));
				streamList.add(new StreamInfo(url_part, quality_part));
			}
		}
		// With maximum resolution set, the last parsed entry is used without asking.
		if (AppSettings.isMaxResolution(context)) {
			String url = streamList.get(streamList.size()-1).url;
			// Entries whose URL does not start with http are ignored silently, here and in the
			// dialog.
			if (!url.startsWith("http")) return;
			if (play) {
				MovieActivity.playVideo(context, title, url);
			} else {
				DownloadHelper.downloadFile(context, url, title);
			}
		}else {
			AlertDialog.Builder b = new AlertDialog.Builder(context);
			b.setTitle("Выберите поток");
			// Each row's text comes from StreamInfo.toString.
			b.setAdapter(new ArrayAdapter<StreamInfo>(context,
					android.R.layout.simple_list_item_1, streamList), new AlertDialog.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String url = streamList.get(which).url;
					if (!url.startsWith("http")) return;
					if (play) {
						MovieActivity.playVideo(context, title, url);
					} else {
						DownloadHelper.downloadFile(context, url, title);
					}
				}
			});

			b.show();
		}

	}

	/**
	 * Download counterpart of onShowClick: streams are loaded with play false, and series get
	 * EXTRA_MOVIE_DOWNLOAD true. Here the movie is also added to history before any voice is
	 * chosen.
	 */
	private void startDownload() {
		if (movie.isMovie()) {
			LocalStorage.addToHistory(this, movie);
			final List<Pair<String, String>> translations = movie.getVoices();
			// Several voices: the user picks by label (first), and streams load for that voice's
			// value (second).
			if (translations.size() > 1) {
				AlertDialog.Builder b = new AlertDialog.Builder(this);
				b.setTitle("Озвучка");
				ArrayList<String> translationsList = new ArrayList<String>();
				for (Pair<String, String> t : translations) {
					translationsList.add(t.first);
				}
				b.setAdapter(
						new ArrayAdapter<String>(this,
								android.R.layout.simple_list_item_1,
								translationsList), new AlertDialog.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								MovieActivity.this.loadStreams(movie, translations.get(
												which).second, Boolean.FALSE);
								LocalStorage.addToHistory(MovieActivity.this, movie);
							}
						});

				b.show();
			} else {
				// With one voice, its second value goes straight to playStreams as the stream
				// string, without a fetch through loadStreams.
				playStreams(this, movie.getName(), translations.get(0).second, false);
				LocalStorage.addToHistory(this, movie);
			}
		} else if (movie.getTranslations() != null && movie.getTranslations().size() > 0) {
			Intent showSeriesInfo = new Intent(MovieActivity.this,
					SeasonsActivity.class);
			showSeriesInfo.putExtra("EXTRA_MOVIE_INFO", this.movie);
			showSeriesInfo.putExtra("EXTRA_MOVIE_DOWNLOAD", true);
			startActivity(showSeriesInfo);
		} else {
			Toaster.showGenericError(this);
		}
	}

	/**
	 * Opens the URL in any video player through ACTION_VIEW with a video MIME type, passing the
	 * title as an extra. The resolveActivity check avoids the exception startActivity would throw
	 * when no app matches.
	 */
	private static void playVideo(Context context, String title, String url) {
		Intent playIntent = new Intent(Intent.ACTION_VIEW);
		playIntent.setDataAndType(Uri.parse(url), "video/*");
		playIntent.putExtra("title", title);
		if (AppSettings.isAlwaysChooseDialog(context)) {
			playIntent = Intent.createChooser(playIntent, "Проиграть в...");
		}
		if (playIntent.resolveActivity(context.getPackageManager()) != null) {
			context.startActivity(playIntent);
		} else {
			Toast.makeText(
					context,
					"Нечем проигрывать! Установите видео-плеер",
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature must be requested before setContentView; it enables the progress
		// spinner that MovieInfoLoader toggles.
		setTheme(AppSettings.getThemeResource(this));
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		// The caller must supply the item as a Serializable extra, since every handler below reads
		// movie.
		movie = (MediaItem) this.getIntent().getSerializableExtra(
				"EXTRA_MOVIE_INFO");
		setTitle(movie.getName());
		setContentView(R.layout.movie_activity);

		// Favourites are matched by id; a match disables both favourite buttons so the item isn't
		// saved again from here.
		for (LocalStorage.WatchEntry l: LocalStorage.getFavorites(this)) {
			if (l.getItem().getId().equals(movie.getId())) {
				Button favourite = ((Button) findViewById(R.id.btnFavourite));
				favourite.setEnabled(false);
				favourite.setText("В избранном");
				Button favourite1 = ((Button) findViewById(R.id.btnFavourite1));
				favourite1.setEnabled(false);
				favourite1.setText("В избранном");
				break;
			}
		}

		((LoadImageView) findViewById(R.id.movieImage)).setUrl(movie.getImage());
		((TextView) findViewById(R.id.movieName)).setText(movie.getName());
		((TextView) findViewById(R.id.movieInfo)).setText(movie.getInfo());
		new MovieInfoLoader().execute(movie);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return (true);
		default:
			return (super.onOptionsItemSelected(item));
		}
	}

	/**
	 * Play flow: the same branching as startDownload, but streams load with play true and series
	 * get EXTRA_MOVIE_DOWNLOAD false.
	 */
	public void onShowClick(View source) {
		if (movie.isMovie()) {
			final List<Pair<String, String>> translations = movie.getVoices();
			if (translations.size() > 1) {
				AlertDialog.Builder b = new AlertDialog.Builder(this);
				b.setTitle("Озвучка");
				ArrayList<String> translationsList = new ArrayList<String>();
				for (Pair<String, String> t : translations) {
					translationsList.add(t.first);
				}
				b.setAdapter(
						new ArrayAdapter<String>(this,
								android.R.layout.simple_list_item_1,
								translationsList), new AlertDialog.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								MovieActivity.this.loadStreams(movie, translations.get(
										which).second, Boolean.TRUE);
								LocalStorage.addToHistory(MovieActivity.this, movie);
							}
						});

				b.show();
			} else {
				playStreams(this, movie.getName(), translations.get(0).second, true);
				LocalStorage.addToHistory(this, movie);
			}
		} else if (movie.getTranslations() != null && movie.getTranslations().size() > 0) {
			Intent showSeriesInfo = new Intent(MovieActivity.this,
					SeasonsActivity.class);
			showSeriesInfo.putExtra("EXTRA_MOVIE_INFO", this.movie);
			showSeriesInfo.putExtra("EXTRA_MOVIE_DOWNLOAD", false);
			startActivity(showSeriesInfo);
		} else {
			Toaster.showGenericError(this);
		}
	}

	public void onDownloadClick(View source) {
		// Downloading writes to storage, so startDownload runs only from the permission-granted
		// callback.
		requestStoragePermission(new PermissionCallback() {

			@Override
			public void onPermissionGranted() {
				startDownload();
			}
		});
	}

	/**
	 * Saves the item, then disables both favourite buttons, matching the state onCreate sets for
	 * items already saved.
	 */
	public void onFavouriteClick(View source) {
		LocalStorage.saveFavorite(this, movie);
		Button favourite = ((Button) findViewById(R.id.btnFavourite));
		favourite.setEnabled(false);
		favourite.setText("В избранном");

		Button favourite1 = ((Button) findViewById(R.id.btnFavourite1));
		favourite1.setEnabled(false);
		favourite1.setText("В избранном");
	}
}
