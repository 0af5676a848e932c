/*
 * Lists the seasons and episodes of a series as an expandable list for one translation at a time,
 * and plays or downloads an episode when it is clicked. onCreate reads the item and the mode from
 * the intent, restores the last watched season, episode and translation from the watch history,
 * and picks the translation. populateList rebuilds the list and expands the remembered season,
 * after which onGroupExpand checks the remembered child. The fields groupPosition, childPosition
 * and hasSelection carry that selection between these callbacks, and onChildClick updates them and
 * saves a new history entry.
 */
package by.renvitro.hdrezkb;

import android.app.ExpandableListActivity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.Spinner;

import by.renvitro.hdrezkb.scraper.Episode;
import by.renvitro.hdrezkb.scraper.HdrezkaApi;
import by.renvitro.hdrezkb.scraper.MediaItem;
import by.renvitro.hdrezkb.scraper.Season;
import by.renvitro.hdrezkb.scraper.Translation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SeasonsActivity extends ExpandableListActivity {

    /**
     * Taken from the intent; code below needs it non-null with at least one translation.
     */
    private MediaItem movieInfo;

    private Translation translation;

    /**
     * Keys of the last watched episode and season from history; both stay null when the item has
     * no history entry.
     */
    private String selectedEpisodeKey;
    private String selectedSeasonKey;
    /**
     * List coordinates of the remembered or last clicked episode, used to check it whenever a
     * group expands.
     */
    private int groupPosition;
    private int childPosition;

    /**
     * True while an episode should be highlighted; populateList clears and recomputes it for the
     * current translation.
     */
    private boolean hasSelection;
    /**
     * Passed negated as the last argument to MovieActivity.playStreams for every clicked episode.
     */
    private boolean downloadMode;

    private String savedTranslationId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTheme(AppSettings.getThemeResource(this));
        getActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.seasons_activity);

        movieInfo = (MediaItem) getIntent().getSerializableExtra("EXTRA_MOVIE_INFO");

        downloadMode = getIntent().getBooleanExtra("EXTRA_MOVIE_DOWNLOAD", false);

        // Only the first history entry with the same item id is used.
        for (LocalStorage.WatchEntry we : LocalStorage.getHistory(this)) {
            if (we.getItem().getId().equals(movieInfo.getId())) {
                selectedSeasonKey = we.getSeason();
                selectedEpisodeKey = we.getEpisode();
                savedTranslationId = we.getTranslation();
                hasSelection = true;
                break;
            }
        }

        setTitle(movieInfo.getName());

        ArrayList<Translation> translations = movieInfo.getTranslations();

        Spinner sTranslations = (Spinner) findViewById(R.id.translations);
        final ArrayAdapter<Translation> translationsAdapter;

        // With a single translation the selector row is hidden and no listener is set, so that
        // translation never changes.
        if (translations.size() > 1) {
            translationsAdapter = new ArrayAdapter<Translation>(this, android.R.layout.simple_spinner_item, translations);
            sTranslations.setAdapter(translationsAdapter);

            sTranslations.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(android.widget.AdapterView<?> adapterView, View view, int i, long l) {
                    SeasonsActivity.this.translation = movieInfo.getTranslations().get(i);
                    populateList();
                }

                @Override
                public void onNothingSelected(android.widget.AdapterView<?> adapterView) {

                }
            });
        } else {
            findViewById(R.id.llTranslations).setVisibility(View.GONE);
        }

        // The first translation is the default until the spinner reports a choice; an empty list
        // would throw here.
        this.translation = translations.get(0);

        // Without a remembered episode, or with one translation, the list is built right away.
        // Otherwise the spinner is moved to the saved translation and its listener builds the
        // list; if no translation matches the saved id, the list is built for the first one.
        if (!hasSelection || translations.size() <= 1) {
            populateList();
        } else {
            boolean selectedAny = false;
            if (savedTranslationId != null)
                for (int i = 0; i < translations.size(); i++) {
                    Translation tr = translations.get(i);
                    if (savedTranslationId.equals(tr.getTranslatorId())) {
                        sTranslations.setSelection(i);
                        selectedAny = true;
                        break;
                    }
                }

            if (!selectedAny) populateList();
        }
    }


    private void populateList() {
        CrashLogger.log("setListAdapter");
        // Reset first so a selection found for an earlier translation does not carry over.
        hasSelection = false;

        List<Map<String, String>> groupData = new ArrayList<Map<String, String>>();
        List<List<Map<String, String>>> childData = new ArrayList<List<Map<String, String>>>();

        for (Season s : translation.getSeasons()) {
            Map<String, String> curGroupMap = new HashMap<String, String>();
            boolean selected = false;
            // groupPosition is the index this season is about to get: a matching third season sees
            // groupData.size() == 2 and stores 2.
            if (s.getKey().equals(selectedSeasonKey)) {
                groupPosition = groupData.size();
                hasSelection = true;
                selected = true;
            }
            groupData.add(curGroupMap);
            curGroupMap.put("NAME", s.getName());

            List<Map<String, String>> children = new ArrayList<Map<String, String>>();
            for (Episode ep : s.getEpisodes()) {
                Map<String, String> curChildMap = new HashMap<String, String>();
                // Only episodes of the matched season can set childPosition, so an equal episode
                // key in another season is ignored.
                if (hasSelection && selected && ep.getKey().equals(selectedEpisodeKey)) {
                    childPosition = children.size();
                }
                children.add(curChildMap);
                // Child label joins the season and the episode through their toString forms.
                curChildMap.put("NAME", s + " " + ep);

            }
            childData.add(children);
        }

        SimpleExpandableListAdapter mAdapter = new SimpleExpandableListAdapter(
                this,
                groupData,
                android.R.layout.simple_expandable_list_item_1,
                new String[]{"NAME"},
                new int[]{android.R.id.text1},
                childData,
                R.layout.child_expandable_item,
                new String[]{"NAME"},
                new int[]{android.R.id.text1}
        );

        setListAdapter(mAdapter);

        // Expands the remembered season only when the shown translation is the saved one or none
        // was saved; otherwise the highlight is dropped and the list shows collapsed. expandGroup
        // in turn calls onGroupExpand, which checks the child.
        if (hasSelection && (savedTranslationId == null || savedTranslationId.equals(translation.getTranslatorId())))
            getExpandableListView().expandGroup(groupPosition);
        else hasSelection = false;
    }

    /**
     * Stores the clicked position so later expansions check it again, saves history, then plays.
     * An episode without a url (null or the text "null") is fetched in a LoadingTask whose compute
     * turns any exception into the marker string "Exception", which onResult shows as a
     * broken-content error. Returning true marks the click as handled.
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        CrashLogger.log(groupPosition + " " + childPosition);

        this.groupPosition = groupPosition;
        this.childPosition = childPosition;

        getExpandableListView().setItemChecked(getExpandableListView().getFlatListPosition(
                ExpandableListView.getPackedPositionForChild(this.groupPosition, this.childPosition)), true);

        hasSelection = true;

        ArrayList<Season> seasons = translation.getSeasons();
        final Season season = seasons.get(groupPosition);
        final Episode episode = season.getEpisodes().get(childPosition);

        LocalStorage.saveHistory(this, movieInfo, season, episode, translation.getTranslatorId());

        if (episode.getUrl() == null || episode.getUrl().equals("null"))
            new LoadingTask<String>(this) {

                @Override
                public void onEmpty() {
                    Toaster.showGenericError(getContext());
                }

                @Override
                public void onResult(String result) {
                    if (result.equalsIgnoreCase("Exception"))
                        Toaster.showBrokenError(getContext());
                    else {
                        // Title is built as item name, season name and " - " episode title, e.g.
                        // "Name Season 1 - Episode 2".
                        MovieActivity.playStreams(getContext(), movieInfo.getName() + " " + season.getName() + " - " + episode.getTitle(), result, !downloadMode);
                    }
                }

                @Override
                public String compute() {
                    try {
                        return HdrezkaApi.loadEpisodeStream(movieInfo.getId(), translation.getTranslatorId(), season.getKey(), episode.getKey());
                    } catch (Exception e) {
                        CrashLogger.log(e);
                        return "Exception";
                    }
                }
            }.execute();
        else MovieActivity.playStreams(this, movieInfo.getName() + " " + season.getName() + " - " + episode.getTitle(), episode.getUrl(), !downloadMode);

        return true;
    }

    @Override
    public void onGroupExpand(int groupPosition) {
        super.onGroupExpand(groupPosition);

        if (hasSelection) {
            setSelectedChild(this.groupPosition, this.childPosition, true);

            getExpandableListView().setItemChecked(getExpandableListView().getFlatListPosition(
                    ExpandableListView.getPackedPositionForChild(this.groupPosition, this.childPosition)), true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action bar's up button just closes this screen.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
