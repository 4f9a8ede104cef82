/*
 * Maps a District table row through ActiveAndroid: a titled area under a region, with the metro
 * column holding TYPE_RAYON or TYPE_METRO.
 */
package model;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name = "District")
public class District extends ExtendedModel {

    public static final int TYPE_RAYON = 0;
    public static final int TYPE_METRO = 1;

    @Column(name = "title")
    private String title;

    @Column(name = "region_id")
    private long regionId;

    @Column(name = "metro")
    private int metro;// 0=rayon 1=metro

    public District() {

    }

    public District(String title) {
        this.title = title;
    }
    /**
     * Pass TYPE_RAYON or TYPE_METRO as metro; a row is returned only when both the type and
     * region_id match.
     */
    public static List<District> getAllByTypeMetro(int metro,long regionId) {
        return new Select()
                .from(District.class)
                .where("metro = ? and region_id =?",metro,regionId)
                .execute();
    }
    
    public long getRegionId() {
        return regionId;
    }

    public void setRegionId(int regionId) {
        this.regionId = regionId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getMetro() {
        return metro;
    }

    public void setMetro(int metro) {
        this.metro = metro;
    }



}
