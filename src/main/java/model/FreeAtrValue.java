package model;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

/**
 * Free (user-defined) title/value attribute of an ad. A row made on the device is local and
 * carries a temporary server_id until the server gives it a real one.
 */
@Table(name = "FreeAtrValue")
public class FreeAtrValue extends ExtendedModel {

    @Column(name = "title")
    private String title;

    @Column(name = "value")
    private String value;

    @Column(name = "ad")
    private Ad ad;

    @Column(name = "position")
    private int position;

    @Column(name = "is_local")
    private boolean isLocal;

    public FreeAtrValue() {
        super();
    }

    /**
     * Rows of the ad (matched by the ad's local id), ordered by position; empty when none.
     */
    public static List<FreeAtrValue> getByAd(Ad ad) {
        return new Select()
                .from(FreeAtrValue.class)
                .where("ad=?", ad.getId())
                .orderBy("position ASC")
                .execute();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setAd(Ad ad) {
        this.ad = ad;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public boolean isLocal() {
        return isLocal;
    }

    public void setLocal(boolean local) {
        isLocal = local;
    }
}
