/*
 * Carries one event, named by a numeric tag, along with an optional payload. Each constructor sets
 * the tag, and two of them also set an id and an aviso string. The setters fill in the other
 * fields: a class to open, a data string and coordinates.
 */
package utils;

public class ObserverObjectCalling {

    public static final int TAG_NAN = -10;
    public static final int TAG_CONNECT_NETWORK = -29;
    public static final int TAG_LOAD_MY_LOCATION_FROM_SERVER = -30;
    public static final int TAG_LOAD_MY_CONTUR_BY_COORDS = -32;


    public static final int TAG_OPEN_ACTIVITY = 140;
    public static final int TAG_SORT_DATA = 150;
    public static final int TAG_OBJECT_UPDATE = 160;
    public static final int TAG_RELOAD_DATA_FROM_SERVER = 170;
    /**
     * Every constructor assigns the tag, so TAG_NAN is never left in place; the int TAG_ constants
     * widen to this long without loss.
     */
    private long tag = TAG_NAN;
    private long id;
    private String aviso;
    private String data;
    private Class<?> openClass;
    /**
     * These are boxed so that null, rather than 0.0, marks coordinates that were never set;
     * unboxing an unset one throws NullPointerException.
     */
    private Double lat;
    private Double lon;

    public ObserverObjectCalling(long tag) {
        this.tag = tag;
    }

    public ObserverObjectCalling(long tag, long id) {
        this.tag = tag;
        this.id = id;
    }

    public ObserverObjectCalling(long tag, long id, String aviso) {
        this.tag = tag;
        this.id = id;
        this.aviso = aviso;
    }

    public long getTag() {
        return tag;
    }

    public long getId() {
        return id;
    }

    public String getAviso() {
        return aviso;
    }

    public Class<?> getOpenClass() {
        return openClass;
    }

    public void setOpenClass(Class<?> openClass) {
        this.openClass = openClass;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public Double getLat() {
        return lat;
    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    public Double getLon() {
        return lon;
    }

    public void setLon(Double lon) {
        this.lon = lon;
    }
}
