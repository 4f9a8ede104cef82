/*
 * ActiveAndroid model for a claim against an ad, keyed by the ad's server id. It holds text, a
 * type number and a publication date kept both as a Calendar and as text. getAllByAdId lists the
 * claims for one ad.
 */
package model;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.Calendar;
import java.util.List;

@Table(name = "Claim" )
public class Claim extends ExtendedModel {

    @Column(name = "pub_date")
    private Calendar pubDate;

    /**
     * Stored independently of pubDate; nothing in this class derives one from the other, so
     * callers must set both.
     */
    @Column(name = "pub_date_text")
    private String pubDateText;

    @Column(name = "ad_server_id")
    private long adServerId;

    @Column(name = "text" )
    private String text;

    @Column(name = "claimtype" )
    private int claimtype;


    /**
     * Filters on ad_server_id, so pass the ad's server id, not a local row id.
     */
    public static List<Claim> getAllByAdId(long id) {
        return new Select().from(Claim.class)
                .where("ad_server_id=?", id)
                .execute();
    }

    public Calendar getPubDate() {
        return pubDate;
    }

    public void setPubDate(Calendar pubDate) {
        this.pubDate = pubDate;
    }

    public String getPubDateText() {
        return pubDateText;
    }

    public void setPubDateText(String pubDateText) {
        this.pubDateText = pubDateText;
    }


    public long getAdServerId() {
        return adServerId;
    }

    public void setAdServerId(long adServerId) {
        this.adServerId = adServerId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getClaimtype() {
        return claimtype;
    }

    public void setClaimtype(int claimtype) {
        this.claimtype = claimtype;
    }
}
