/*
 * Maps a row of the Contur table through ActiveAndroid. Each row is a named area with a centre
 * point, a radius and a second coordinate pair, plus flags marking it as the user's own location,
 * a metro entry or an in-town district. The static queries filter on those flags, and districts
 * and metro entries are fetched by parent_id, so one area can list its child rows. The coordinates
 * are held in a mix of primitive and boxed fields, but the getters and setters expose all four as
 * Double.
 */
package model;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name = "Contur")
public class Contur extends ExtendedModel {

    @Column(name = "title")
    private String title;

    @Column(name = "shortname")
    private String shortname;

    @Column(name = "parentname")
    private String parentname;

    @Column(name = "walias")
    private String walias;

    /**
     * Boxed, so it can hold null; longitude and swLat are primitives and cannot.
     */
    @Column(name = "latitude")
    private Double latitude;

    @Column(name = "longitude")
    private double longitude;

    @Column(name = "radius")
    private int    radius;

    @Column(name = "sw_lat")
    private double swLat;

    @Column(name = "sw_lon")
    private Double swLon;

    @Column(name = "is_my_location")
    private boolean isMyLocation;

    @Column(name = "parent_id")
    private long parentId;

    @Column(name = "is_metro")
    private boolean isMetro;

    @Column(name = "is_intown")
    private boolean isIntown;

    public Contur() {
    }

    /**
     * Returns a single row whose is_my_location equals the argument, even when several rows match;
     * getAllMyLocation returns all of them.
     */
    public static Contur getMyLocation(boolean isMyContur) {
        return new Select()
                .from(Contur.class)
                .where("is_my_location=?", isMyContur)
                .executeSingle();
    }

    public static List<Contur> getAllMyLocation(boolean isMyContur) {
        return new Select()
                .from(Contur.class)
                .where("is_my_location=?", isMyContur)
                .execute();
    }

    /**
     * Returns only rows with is_intown true and the given parent_id; metro rows under the same
     * parent come from getMetro instead.
     */
    public static List<Contur> getDistricts(long parentId) {
        return new Select()
                .from(Contur.class)
                .where("is_intown=? AND parent_id=?", true, parentId)
                .execute();
    }

    public static List<Contur> getMetro(long parentId) {
        return new Select()
                .from(Contur.class)
                .where("is_metro=? AND parent_id=?", true, parentId)
                .execute();
    }

    @Override
    public String toString() {
        return "Counter serverId: " + getServerId() + "  " + getParentname() + "  " + getShortname() + "  " + getTitle();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getShortname() {
        return shortname;
    }

    public void setShortname(String shortname) {
        this.shortname = shortname;
    }

    public String getParentname() {
        return parentname;
    }

    public void setParentname(String parentname) {
        this.parentname = parentname;
    }

    public String getWalias() {
        return walias;
    }

    public void setWalias(String walias) {
        this.walias = walias;
    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    /**
     * Autoboxes the primitive field, so this never returns null, unlike getLatitude and getSwLon.
     */
    public Double getLongitude() {
        return longitude;
    }

    /**
     * The field is a primitive double, so a null argument throws NullPointerException during
     * unboxing; setLatitude and setSwLon accept null.
     */
    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Double getSwLat() {
        return swLat;
    }

    /**
     * Follows the same unboxing rule as setLongitude: passing null throws NullPointerException.
     */
    public void setSwLat(Double swLat) {
        this.swLat = swLat;
    }

    public Double getSwLon() {
        return swLon;
    }

    public void setSwLon(Double swLon) {
        this.swLon = swLon;
    }

    public boolean isMyLocation() {
        return isMyLocation;
    }

    public void setMyLocation(boolean myLocation) {
        isMyLocation = myLocation;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public boolean isMetro() {
        return isMetro;
    }

    public void setMetro(boolean metro) {
        isMetro = metro;
    }

    public boolean isIntown() {
        return isIntown;
    }

    public void setIntown(boolean intown) {
        isIntown = intown;
    }
}
