/*
 * Plain data holder for one ad cell, filled field by field through setters after the no-argument
 * constructor. Only id, title, price and picture address can be read back.
 */
package utils;

/**
 * One ad cell of a search, bookmarks or subscriptions grid.
 */
public class SearchItem {

    /**
     * The ad's server id. Tests that wait for search results compare it with ad ids such as 1008.
     */
    private long id;
    private String title;
    private String price;
    private String pubDate;
    private String address;
    private double lat;
    private double lon;
    private String pictureURL;
    private long subscribeId;

    /**
     * Leaves the strings null and the numbers zero until the setters run.
     */
    public SearchItem() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setPubDate(String pubDate) {
        this.pubDate = pubDate;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public String getPictureURL() {
        return pictureURL;
    }

    public void setPictureURL(String pictureURL) {
        this.pictureURL = pictureURL;
    }

    public void setSubscribeId(long subscribeId) {
        this.subscribeId = subscribeId;
    }
}
