/*
 * Maps a region name to the "Region" table; the title is the only field this class adds to
 * ExtendedModel.
 */
package model;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * Region of an ad (Ad.region) and of the region picker.
 */
@Table(name = "Region")
public class Region extends ExtendedModel {

    /**
     * Stored in the "title" column; it stays null when the empty constructor is used and no title
     * is set.
     */
    @Column(name = "title")
    private String title;

    public Region() {
        super();
    }

    public Region(String title) {
        super();
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
