package model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

/**
 * Statistics period offered for an ad (period_list of the ad reply): value is the period sent to
 * api-stat, name is shown in the spinner and title above the chart.
 */
@Table(name = "Period")
public class Period extends Model {

    @Column(name = "ad_id")
    private long adId;

    @Column(name = "cur")
    private int cur;

    @Column(name = "title")
    private String title;

    @Column(name = "name")
    private String name;

    @Column(name = "value")
    private int value;

    public Period() {
        super();
    }

    public static List<Period> getPeriodsByAdId(long adId) {
        return new Select().from(Period.class).where("ad_id=?", adId).execute();
    }

    public static Period getPeriodByAdIdAndValue(long adId, int value) {
        return new Select().from(Period.class).where("ad_id=? AND value=?", adId, value).executeSingle();
    }

    public void setAdId(long adId) {
        this.adId = adId;
    }

    public void setCur(int cur) {
        this.cur = cur;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
