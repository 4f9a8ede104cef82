/*
 * Stores per-ad statistic points in the PeriodPoint table via ActiveAndroid. Each row carries an
 * ad id, counters for calls, phone, messages, chat and views, a value and a max, and date and day
 * text. Rows are read back only through the static ad_id queries and edited through the setters.
 */
package model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name = "PeriodPoint")
public class PeriodPoint extends Model {
    @Column(name = "ad_id")
    private long adId;

    @Column(name = "countCall")
    private int countCall;

    @Column(name = "countPhone")
    private int countPhone;

    @Column(name = "mess")
    private int mess;

    @Column(name = "chat")
    private int chat;

    @Column(name = "view")
    private int view;

    @Column(name = "value")
    private int value;

    /**
     * Stored as given; no code here keeps the counters at or below it.
     */
    @Column(name = "max")
    private int max;

    /**
     * date and day are free text, and nothing here parses or validates them.
     */
    @Column(name = "date")
    private String date;

    @Column(name = "day")
    private String day;


    /**
     * Returns all points stored for one ad in whatever order SQLite yields, since no orderBy is
     * applied. Callers that need the points in time order must sort the list themselves.
     */
    public static List<PeriodPoint> getPeriodsPointByAdId(long adId){
        return new Select().from(PeriodPoint.class).where("ad_id=?",adId).execute();
    }

    public static List<PeriodPoint> getPeriodsPointByAdIdAndValue(long adId, int value){
        return new Select().from(PeriodPoint.class).where("ad_id=?",adId).execute();
    }

    public long getAdId() {
        return adId;
    }

    public void setAdId(long adId) {
        this.adId = adId;
    }

    public int getCountCall() {
        return countCall;
    }

    public void setCountCall(int countCall) {
        this.countCall = countCall;
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public int getCountPhone() {
        return countPhone;
    }

    public void setCountPhone(int countPhone) {
        this.countPhone = countPhone;
    }

    public int getMess() {
        return mess;
    }

    public void setMess(int mess) {
        this.mess = mess;
    }

    public int getChat() {
        return chat;
    }

    public void setChat(int chat) {
        this.chat = chat;
    }

    public int getView() {
        return view;
    }

    public void setView(int view) {
        this.view = view;
    }

    public String getDay() {
        return day;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
