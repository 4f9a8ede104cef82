/*
 * Maps one row of the Clubable table through ActiveAndroid. The row holds contact details,
 * feedback preferences, a rating, and either personal names or a company name. The server id
 * column comes from ExtendedModel, while userpaspid is a second lookup key used by findByUserPasp.
 * The individ value decides which naming fields getDisplayName reads: zero means first and last
 * names, any other value means companyName. getFIO, getDisplayName and toString build their text
 * from the name fields on every call, so nothing is cached when a setter changes a name.
 */
package model;

import android.text.TextUtils;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

@Table(name = "Clubable")
public class Clubable extends ExtendedModel {

    @Column(name = "email")
    private String email;

    @Column(name = "phone")
    private String phone;

    @Column(name = "urlAvatar")
    private String urlAvatar = "";

    @Column(name = "rating")
    private double rating;

    @Column(name = "confirmphone")
    private boolean   confirmPhone;

    @Column(name = "feedbackmessenger")
    private boolean   feedbackMessenger;

    @Column(name = "feedbackemail")
    private boolean   feedbackEmail;

    @Column(name = "feedbackphone")
    private boolean   feedbackPhone;

    @Column(name = "mname")
    private String    mname;

    @Column(name = "fname")
    private String    fname;

    @Column(name = "lname")
    private String    lname;

    @Column(name = "regdate")
    private String    regdate;

    @Column(name = "individ")
    private int       individ;

    @Column(name = "onsite")
    private boolean   onsite;

    @Column(name = "is_block_chat_user")
    private boolean   isBlockChat;  //user in list block chat

    // Make sure to have a default constructor for every ActiveAndroid model
    public Clubable() {
        super();
    }

    @Override
    public String toString() {
        // Takes fio from getFIO, so a record with no names prints fio= with nothing after it; the
        // braces and quotes only resemble JSON.
        return "{ \"Clubable\" : serverId=" + getServerId() + ", userPasp=" + getUserpaspId() + ", fio=" + getFIO() + ", onsite=" + onsite + "}";
    }

    /**
     * Filters on the userpaspid column instead of server_id; ActiveAndroid's executeSingle yields
     * one matching row, or null when no row matches.
     */
    public static Clubable findByUserPasp(long userPaspId) {
        return new Select()
                .from(Clubable.class)
                .where("userpaspid=?", userPaspId)
                .executeSingle();
    }

    /**
     * Joins first, middle and last names in that order, skipping any that are null or empty. The
     * first two each add a trailing space, so fname "Ann", empty mname and lname "Lee" give "Ann
     * Lee", while a missing last name leaves "Ann " with a space at the end.
     */
    public String getFIO() {
        StringBuilder fio = new StringBuilder();
        if (!TextUtils.isEmpty(getFname()))
            fio.append(getFname() + " ");

        if (!TextUtils.isEmpty(getMname()))
            fio.append(getMname() + " ");

        if (!TextUtils.isEmpty(getLname()))
            fio.append(getLname());

        return fio.toString();
    }

    /**
     * For individ 0 the middle name is left out, so "Ann", "Bea" and "Lee" give "Ann Lee". For any
     * other individ it returns companyName as stored, which is null when it was never set.
     */
    public String getDisplayName() {
        String name;
        if (individ==0){
            StringBuilder fio = new StringBuilder();
            if (!TextUtils.isEmpty(getFname()))
                fio.append(getFname() + " ");

            if (!TextUtils.isEmpty(getLname()))
                fio.append(getLname());

            name = fio.toString();
        } else {
            name = getCompanyName();
        }
        return name;
    }

    /**
     * Looked up by findByUserPasp and printed as userPasp in toString; it is declared after the
     * methods but is mapped like every other column.
     */
    @Column(name = "userpaspid")
    private long userpaspId;

    /**
     * Read by getDisplayName only when individ is not zero.
     */
    @Column(name = "name_company")
    private String companyName;

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getUrlAvatar() {
        return urlAvatar;
    }

    public void setUrlAvatar(String urlAvatar) {
        this.urlAvatar = urlAvatar;
    }

    //only user
    public String getLname() {
        return lname;
    }

    public void setLname(String lname) {
        this.lname = lname;
    }

    public String getFname() {
        return fname;
    }

    public void setFname(String fname) {
        this.fname = fname;
    }

    public String getMname() {
        return mname;
    }

    public void setMname(String mname) {
        this.mname = mname;
    }

    public String getRegdate() {
        return regdate;
    }

    public void setRegdate(String regdate) {
        this.regdate = regdate;
    }

    public int getIndivid() {
        return individ;
    }

    public void setIndivid(int individ) {
        this.individ = individ;
    }

    public boolean isOnsite() {
        return onsite;
    }

    public void setOnsite(boolean onsite) {
        this.onsite = onsite;
    }

    public long getUserpaspId() {
        return userpaspId;
    }

    public void setUserpaspId(long userpaspId) {
        this.userpaspId = userpaspId;
    }

    public boolean isConfirmPhone() {
        return confirmPhone;
    }

    public void setConfirmPhone(boolean confirmPhone) {
        this.confirmPhone = confirmPhone;
    }

    public boolean isFeedbackMessenger() {
        return feedbackMessenger;
    }

    public void setFeedbackMessenger(boolean feedbackMessenger) {
        this.feedbackMessenger = feedbackMessenger;
    }

    public boolean isFeedbackEmail() {
        return feedbackEmail;
    }

    public void setFeedbackEmail(boolean feedbackEmail) {
        this.feedbackEmail = feedbackEmail;
    }

    public boolean isFeedbackPhone() {
        return feedbackPhone;
    }

    public void setFeedbackPhone(boolean feedbackPhone) {
        this.feedbackPhone = feedbackPhone;
    }

    public boolean isBlockChat() {
        return isBlockChat;
    }

    public void setIsBlockChat(boolean blockChat) {
        isBlockChat = blockChat;
    }

    public double getRating() {
        return rating;
    }

    public void setRating(double rating) {
        this.rating = rating;
    }


    //only company
    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }
}
