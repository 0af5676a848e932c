/*
 * Carries one title: the list fields (id, name, link, image, info) set by parseMovieList, and the
 * detail fields (movie flag, voices or translations, details, title, description) set later by
 * loadMovieInfo. Instances are Java-serializable; voices is transient and written by hand after
 * the default fields, so writeObject and readObject must read and write in the same order.
 */
package by.renvitro.hdrezkb.scraper;

import android.util.Pair;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MediaItem implements Serializable {

    private String id;
    private String name;
    private String link;
    private String image;
    private String info;
    /**
     * Set from the page's og:type; when true loadMovieInfo fills voices, otherwise translations.
     */
    private boolean movie;
    private ArrayList<Translation> translations;
    /**
     * Movie only: (label, translator id) pairs, or one pair with an empty label holding the raw
     * streams string. Pair isn't Serializable, so writeObject stores each pair as a String[].
     */
    private transient List<Pair<String, String>> voices;
    private ArrayList<String> details;
    private String title;
    /**
     * Holds the description's HTML markup, not plain text.
     */
    private String descriptionText;

    public String getDescriptionText() {
        return descriptionText;
    }

    public String getTitle() {
        return title;
    }

    public ArrayList<String> getDetails() {
        return details;
    }

    public String getId() {
        return id;
    }

    public String getImage() {
        return image;
    }

    public String getInfo() {
        return info;
    }

    public String getLink() {
        return link;
    }

    public String getName() {
        return name;
    }

    public ArrayList<Translation> getTranslations() {
        return translations;
    }

    public List<Pair<String, String>> getVoices() {
        return voices;
    }

    public boolean isMovie() {
        return movie;
    }

    public void setDescriptionText(String descriptionText) {
        this.descriptionText = descriptionText;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDetails(ArrayList<String> details) {
        this.details = details;
    }

    public void setMovie(boolean movie) {
        this.movie = movie;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Covers only the list fields; the detail fields are left out.
     */
    @Override
    public String toString() {
        return "MovieInfo{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", link='" + link + '\'' +
                ", img='" + image + '\'' +
                ", info='" + info + '\'' +
                '}';
    }

    public void setTranslations(ArrayList<Translation> translations) {
        this.translations = translations;
    }

    public void setVoices(List<Pair<String, String>> voices) {
        this.voices = voices;
    }

    /**
     * Writes voices as an ArrayList of two-element String arrays after the default fields, or null
     * when voices is null, so null and empty lists each come back as they were.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        ArrayList<String[]> pairs = null;
        if (voices != null) {
            pairs = new ArrayList<>();
            for (Pair<String, String> voice : voices) {
                pairs.add(new String[]{voice.first, voice.second});
            }
        }
        out.writeObject(pairs);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // The cast is unchecked; element 0 becomes the pair's first and element 1 its second.
        ArrayList<String[]> pairs = (ArrayList<String[]>) in.readObject();
        if (pairs != null) {
            voices = new ArrayList<>();
            for (String[] pair : pairs) {
                voices.add(new Pair<>(pair[0], pair[1]));
            }
        }
    }
}
