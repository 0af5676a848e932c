/*
 * Holds one site section as a relative url and a display name, with optional subsections; when the
 * search flag is set, loadCategoryPage uses the name as the query text instead of the url.
 */
package by.renvitro.hdrezkb.scraper;

import java.util.ArrayList;

public class Category {

    private String url;
    private String name;
    /**
     * Null until setChildren is called; loadCategoryPage treats null and empty alike.
     */
    private ArrayList<Category> children;
    private boolean search;

    public Category() {
    }

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }

    public ArrayList<Category> getChildren() {
        return children;
    }

    public boolean isSearch() {
        return search;
    }

    public void setSearch(boolean search) {
        this.search = search;
    }

    public void setChildren(ArrayList<Category> children) {
        this.children = children;
    }

    @Override
    public String toString() {
        return name;
    }

    public Category(String url, String name) {
        this.url = url;
        this.name = name;
    }
}
