package by.renvitro.hdrezkb.scraper;

import java.io.Serializable;

/**
 * One episode. key is the page's data-episode_id; url holds its streams, or the text "null" when
 * they must be fetched with loadEpisodeStream.
 */
public class Episode implements Serializable {

    private String key;
    private String title;
    private String url;

    public Episode(String key, String title, String url) {
        this.key = key;
        this.title = title;
        this.url = url;
    }

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return title;
    }
}
