package by.renvitro.hdrezkb.scraper;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One season of a translation. key is the page's data-tab_id; episodes stay null until
 * parseSeasons attaches the first one.
 */
public class Season implements Serializable {

    private String key;
    private String name;
    private ArrayList<Episode> episodes;

    public Season(String key, String name) {
        this.key = key;
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public ArrayList<Episode> getEpisodes() {
        return episodes;
    }

    public void setEpisodes(ArrayList<Episode> episodes) {
        this.episodes = episodes;
    }

    @Override
    public String toString() {
        return name;
    }
}
