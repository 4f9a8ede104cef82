package model;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * Ad class: the attribute schema a Category points to (Category.adClassId holds its server id).
 * Adatr and AdatrGroup reference it by its local Id.
 */
@Table(name = "Adclass")
public class Adclass extends ExtendedModel {

    @Column(name = "title")
    private String title;

    @Column(name = "name")
    private String name;

    @Column(name = "parent")
    private int parent;

    public Adclass() {
        super();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setParent(int parent) {
        this.parent = parent;
    }
}
