/*
 * Builds the launcher screen. On create it applies the saved theme, makes a TlsSocketFactory the
 * HTTPS default, points the scraper at the configured mirror, and loads the site index in the
 * background to fill the category and year spinners. A spinner change, a search or the more button
 * calls loadPage, which fetches a page through HdrezkaApi and replaces or extends the shared rows
 * list behind the adapter. The options menu fills rows from LocalStorage favourites or history and
 * sets storedList, which turns on long-click removal; the next loaded page turns it off. Rows hold
 * MediaItem or LocalStorage.WatchEntry objects, and itemAt resolves either one to its MediaItem.
 */
package by.renvitro.hdrezkb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import by.renvitro.hdrezkb.scraper.Category;
import by.renvitro.hdrezkb.scraper.HdrezkaApi;
import by.renvitro.hdrezkb.scraper.MediaItem;
import by.renvitro.hdrezkb.scraper.SiteIndex;

import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

/**
 * The launcher: the site's categories and years, search, and the titles page by page. The menu
 * lists favourites and history instead, where a long click removes an entry.
 */
public class MainActivity extends Activity {

    /**
     * These menu item ids are also the values of storedList, so showStoredList and the long-click
     * handler compare against them.
     */
    private static final int MENU_FAVORITES = 1;
    private static final int MENU_HISTORY = 2;
    private static final int MENU_SETTINGS = 3;

    /**
     * Backs the adapter directly: each change is made here and then announced with
     * notifyDataSetChanged.
     */
    private final ArrayList<Object> rows = new ArrayList<>();
    private ArrayAdapter<Object> adapter;

    /**
     * The filter passed to the last loadPage call. A null year means the all-years entry is
     * chosen. onItemSelected compares category by reference.
     */
    private Category category;
    private String year;
    // Favourites or history while they are shown, else null.
    private Integer storedList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView so that views inflated from the layout get this theme.
        setTheme(AppSettings.getThemeResource(this));
        // Sets the process-wide default, so every HttpsURLConnection opened later uses this
        // factory unless it is given its own.
        HttpsURLConnection.setDefaultSSLSocketFactory(new TlsSocketFactory());
        HdrezkaApi.siteUrl = "http://" + AppSettings.getMirror(this);
        setContentView(R.layout.main_activity);

        adapter = new ArrayAdapter<Object>(this, R.layout.movie_item, rows) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses the recycled row when the list offers one. Otherwise it inflates with
                // attachToRoot false, because the ListView attaches the row itself.
                View view = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.movie_item, parent, false);
                MediaItem item = itemAt(position);
                ((LoadImageView) view.findViewById(R.id.cover)).setUrl(item.getImage());
                // A watch entry's text adds its season and episode to the name.
                ((TextView) view.findViewById(R.id.name)).setText(rows.get(position) == item ? item.getName() : rows.get(position).toString());
                ((TextView) view.findViewById(R.id.info)).setText(item.getInfo());
                return view;
            }
        };
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent showMovie = new Intent(MainActivity.this, MovieActivity.class);
                // Sends the resolved MediaItem rather than the row, so a history entry opens the
                // same way as a site row.
                showMovie.putExtra("EXTRA_MOVIE_INFO", itemAt(position));
                startActivity(showMovie);
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // On site pages the long click is left unhandled.
                if (storedList == null) return false;
                // storedList is an Integer; comparing it with the int constant unboxes it, so
                // values are compared, not references.
                if (storedList == MENU_FAVORITES) LocalStorage.removeFavorite(MainActivity.this, itemAt(position));
                else LocalStorage.removeFromHistory(MainActivity.this, itemAt(position));
                // Re-reads the list from storage instead of removing the row in place, so the rows
                // match what LocalStorage now holds.
                showStoredList(storedList);
                return true;
            }
        });

        findViewById(R.id.search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A search is a new Category with a null path and the query as its name. year
                // keeps its spinner value and goes along with the search.
                category = new Category(null, ((EditText) findViewById(R.id.searchText)).getText().toString());
                category.setSearch(true);
                loadPage(1);
            }
        });
        findViewById(R.id.more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // currentPage changes only when a load succeeds. After page 1 loads, a click asks
                // for page 2; if that fails, the next click asks for page 2 again.
                loadPage(HdrezkaApi.currentPage + 1);
            }
        });

        // compute runs off the main thread. It logs any exception and returns null instead of
        // throwing, and onEmpty shows the blocked-site toast.
        new LoadingTask<SiteIndex>(this) {
            @Override
            public SiteIndex compute() {
                try {
                    return HdrezkaApi.loadHomeInfo();
                } catch (Exception e) {
                    CrashLogger.log(e);
                    return null;
                }
            }

            @Override
            public void onResult(SiteIndex result) {
                showIndex(result);
            }

            @Override
            public void onEmpty() {
                Toaster.showBlockedError(getContext());
            }
        }.execute();
    }

    private MediaItem itemAt(int position) {
        Object row = rows.get(position);
        // Anything that is not a MediaItem is cast to WatchEntry, so rows must hold only these two
        // types.
        return row instanceof MediaItem ? (MediaItem) row : ((LocalStorage.WatchEntry) row).getItem();
    }

    /**
     * Flattens the tree into one spinner: the home entry with path "/" comes first, then each top
     * category followed by its children, so a child name can repeat under different parents.
     */
    private void showIndex(SiteIndex index) {
        ArrayList<Category> categories = new ArrayList<>();
        categories.add(new Category("/", "Главная"));
        for (Category top : index.getCategories()) {
            categories.add(top);
            categories.addAll(top.getChildren());
        }
        ArrayList<String> years = new ArrayList<>();
        // Position 0 of the year spinner is this all-years label; the listener maps it to null.
        years.add("Все годы");
        years.addAll(index.getYears());

        final Spinner sCategories = (Spinner) findViewById(R.id.categories);
        final Spinner sYears = (Spinner) findViewById(R.id.years);
        sCategories.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, categories));
        sYears.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, years));

        // Both spinners report their first selection once laid out; only a changed choice loads.
        AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Reads both spinners whichever one fired, so a single listener serves both.
                Category selected = (Category) sCategories.getSelectedItem();
                String selectedYear = sYears.getSelectedItemPosition() > 0 ? (String) sYears.getSelectedItem() : null;
                // Category is compared by reference, which works because the spinner returns the
                // same objects. At start category is null, so the first callback loads the home
                // page and the second, seeing the same category and a null year, does nothing.
                // After a search category is a new object, so the next selection callback reloads.
                if (selected != category || !TextUtils.equals(selectedYear, year)) {
                    category = selected;
                    year = selectedYear;
                    loadPage(1);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
        sCategories.setOnItemSelectedListener(listener);
        sYears.setOnItemSelectedListener(listener);
    }

    /**
     * Page 1 replaces the list, a later page is added to it.
     */
    private void loadPage(final int page) {
        // compute reads the category and year fields when it runs, not as they were when loadPage
        // was called.
        new LoadingTask<ArrayList<MediaItem>>(this) {
            @Override
            public ArrayList<MediaItem> compute() {
                try {
                    return HdrezkaApi.loadCategoryPage(category, page, year);
                } catch (Exception e) {
                    CrashLogger.log(e);
                    return null;
                }
            }

            @Override
            public void onResult(ArrayList<MediaItem> result) {
                // The clear waits for a result, so the old rows stay visible during the load and
                // remain if it fails.
                if (page == 1) rows.clear();
                // Any loaded page leaves stored-list mode, which disables long-click removal.
                storedList = null;
                HdrezkaApi.currentPage = page;
                rows.addAll(result);
                adapter.notifyDataSetChanged();
                // Shows the more button again after showStoredList hid it.
                findViewById(R.id.more).setVisibility(View.VISIBLE);
            }

            @Override
            public void onEmpty() {
                Toaster.showBrokenError(getContext());
            }
        }.execute();
    }

    /**
     * Any value other than MENU_FAVORITES lists history.
     */
    private void showStoredList(int list) {
        storedList = list;
        rows.clear();
        rows.addAll(list == MENU_FAVORITES ? LocalStorage.getFavorites(this) : LocalStorage.getHistory(this));
        adapter.notifyDataSetChanged();
        // Stored lists are not paged, so the more button is hidden.
        findViewById(R.id.more).setVisibility(View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item ids equal the constants, so onOptionsItemSelected can pass getItemId straight
        // to showStoredList.
        menu.add(Menu.NONE, MENU_FAVORITES, Menu.NONE, "Избранное");
        menu.add(Menu.NONE, MENU_HISTORY, Menu.NONE, "История");
        menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, "Настройки");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_FAVORITES:
            case MENU_HISTORY:
                showStoredList(item.getItemId());
                return true;
            case MENU_SETTINGS:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
