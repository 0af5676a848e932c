/*
 * Groups a series' seasons under one translator id and name.
 */
package by.renvitro.hdrezkb.scraper;

import java.io.Serializable;
import java.util.ArrayList;

public class Translation implements Serializable {

    private String translatorId;
    private String translatorName;
    private ArrayList<Season> seasons;

    public ArrayList<Season> getSeasons() {
        return seasons;
    }

    public String getTranslatorId() {
        return translatorId;
    }

    public void setSeasons(ArrayList<Season> seasons) {
        this.seasons = seasons;
    }

    public void setTranslatorId(String translatorId) {
        this.translatorId = translatorId;
    }

    public void setTranslatorName(String translatorName) {
        this.translatorName = translatorName;
    }

    /**
     * The single translation parseSeasons builds from the page itself has no name, so it shows as
     * the text "null".
     */
    @Override
    public String toString() {
        return translatorName != null ? translatorName : "null";
    }
}
