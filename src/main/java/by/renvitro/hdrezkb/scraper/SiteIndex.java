/*
 * Pairs the top-level categories from the home page menu with the year options from its year
 * selector, as loadHomeInfo builds them.
 */
package by.renvitro.hdrezkb.scraper;

import java.util.ArrayList;

public class SiteIndex {

    private ArrayList<Category> categories;
    private ArrayList<String> years;

    public SiteIndex(ArrayList<Category> categories, ArrayList<String> years) {
        this.categories = categories;
        this.years = years;
    }

    public ArrayList<Category> getCategories() {
        return categories;
    }

    public ArrayList<String> getYears() {
        return years;
    }
}
