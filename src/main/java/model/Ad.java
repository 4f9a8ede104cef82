/*
 * Persists an ad as a row of the ActiveAndroid table Ad and provides static queries over those
 * rows. Per-user queries filter on the author_user_pasp_id column and select rows either by
 * status, with the WHERE text built by createParams, or by status_synchronize for rows not yet
 * sent. Deleting through removeAllAdsByUserPasp goes via removeAds, which removes each ad's
 * FreeAtrValue and ItemGalery rows before the ad itself. The rest of the class is column-backed
 * fields with plain accessors.
 */
package model;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import managers.ManagerCalendar;
import utils.Constants;

@Table(name = "Ad")
public class Ad extends ExtendedModel {

    /**
     * Values of the status column; getListByTypeActual, getCountTypes and getListByTypeActualSort
     * take one or more of them as their type arguments.
     */
    public final static int STATUS_ACTIVE = 1;
    public final static int STATUS_DRAFT = 0;
    public final static int STATUS_SALES = 2;
    public final static int STATUS_DELETE = 3;
    public final static int ERROR_DUPLICATE = 1;
    public final static int ERROR_SEND_IMAGE = 2;

    /**
     * SYNCHRONIZE and NOT_SYNCHRONIZE are values of status_synchronize. getListNotSynchronize
     * selects NOT_SYNCHRONIZE, while removeAllAdsByUserPasp compares against the literal 100, so
     * changing this constant alone makes the two disagree.
     */
    public final static int SYNCHRONIZE = 200;
    public final static int NOT_SYNCHRONIZE = 100;
    public final static int STATUS_MODERATION = 101;

    public final static int STATUS_NULL = -100;

    /**
     * Every per-user query matches this by the column name author_user_pasp_id, so renaming the
     * column means editing those SQL strings too.
     */
    @Column(name = "author_user_pasp_id")
    private long authorUserPaspId;

    @Column(name = "status")
    private int status;

    /**
     * title, body, pubDate, priceText, address, adatr and uuid start as empty strings, so a new Ad
     * returns "" from their getters; the other String fields start as null.
     */
    @Column(name = "title")
    private String title = "";

    @Column(name = "body")
    private String body = "";

    @Column(name = "lat")
    private double lat;

    @Column(name = "lon")
    private double lon;

    @Column(name = "price")
    private double price;

    @Column(name = "priceStart")
    private double priceStart;

    @Column(name = "phone")
    private String phone;

    @Column(name = "category")
    private long category;

    /**
     * The Java name differs from the column name publicate_date; WHERE and ORDER BY text must use
     * the column names given in the annotations.
     */
    @Column(name = "publicate_date")
    private String pubDate = "";

    @Column(name = "priceText")
    private String priceText = "";

    @Column(name = "clubable")
    private Clubable clubable;

    @Column(name = "address")
    private String address = "";

    @Column(name = "region")
    private Region region;

    @Column(name = "district")
    private District district;

    @Column(name = "metro")
    private District metro;

    @Column(name = "adatr")
    private String adatr = "";

    @Column(name = "picture_url_small")
    private String pictureUrlSmall;

    @Column(name = "picture_url_big")
    private String pictureUrlBig;

    @Column(name = "picture_url_default")
    private String pictureUrlDefault;

    @Column(name = "urigallery")
    private String uriGallery;

    @Column(name = "is_created_ad")
    private boolean isCreatedMyAd;

    @Column(name = "publicate_date_calendar")
    private Calendar pubDateCalendar;

    @Column(name = "uuid")
    private String uuid = "";

    @Column(name = "views")
    private int views;

    @Column(name = "day_view")
    private int dayView;

    @Column(name = "persons_online")
    private int personsOnline;

    @Column(name = "stat_count_save_ad")
    private int statCountSaveAd;

    @Column(name = "safeDeal")
    private boolean safeDeal;

    @Column(name = "freedelivery")
    private boolean freedelivery;

    @Column(name = "is_local_draft")
    private boolean isLocalDraft;

    /**
     * Rows holding NOT_SYNCHRONIZE here are the ones returned by getListNotSynchronize and the
     * ones kept by removeAllAdsByUserPasp when its flag is false.
     */
    @Column(name = "status_synchronize")
    private int statusSynchronize;

    @Column(name = "change_date")
    private Calendar changeDate;

    @Column(name = "change_date_text")
    private String changeDateText;

    @Column(name = "chats")
    private int chats;

    /**
     * favour and savead are the flags matched by getAdsFavours and getAdsSubscribes.
     */
    @Column(name = "favour")
    private boolean favour;

    @Column(name = "savead")
    private boolean savead;

    @Column(name = "saveadPrice")
    private double saveadPrice;

    @Column(name = "nosafe")
    private int nosafe;

    @Column(name = "online")
    private int online;

    @Column(name = "payed")
    private int payed;

    @Column(name = "phone_all")
    private int statPhoneAll;

    @Column(name = "phone_now")
    private int statPhoneNow;

    @Column(name = "url")
    private String url;

    @Column(name = "is_need_refresh")
    private boolean isNeedRefresh;

    @Column(name = "counters")
    private long counters;

    @Column(name = "locations")
    private String locations;

    /**
     * Loads every Ad row, whatever its owner or status.
     */
    public static List<Ad> getAll() {
        return new Select().from(Ad.class).execute();
    }

    @Override
    public String toString() {
        // Price and the clubable text are appended only when clubable is set; changeDate is
        // formatted by ManagerCalendar.getDateCreated, and changeDateText is appended as stored.
        StringBuilder builder = new StringBuilder();

        if (getClubable() != null) {
            builder.append("{AD: id=" + this.getServerId() + ", tile=" + this.title + "  statusSynchronize=" + this.statusSynchronize + " price = " + this.price);
            builder.append(this.getClubable().toString());
        } else {
            builder.append("{AD: id=" + this.getServerId() + ", tile=" + this.title + "  statusSynchronize=" + this.statusSynchronize);
        }

        builder.append("  changeDate = ");
        builder.append(ManagerCalendar.getDateCreated(this.changeDate));

        builder.append("  changeDateText = ");
        builder.append(this.changeDateText);

        builder.append("}");

        return builder.toString();
    }

    /**
     * Returns the user's ads whose status equals any of the given values; for example, user 5 with
     * STATUS_ACTIVE and STATUS_DRAFT selects status 1 or 0.
     */
    public static List<Ad> getListByTypeActual(long usrId, Integer... type) {
        return new Select().
                from(Ad.class).
                where(createParams(usrId, type)).execute();
    }

    /**
     * Uses the same filter as getListByTypeActual but returns only the number of matching rows.
     */
    public static int getCountTypes(long usrId, Integer... type) {
        return new Select().
                from(Ad.class).
                where(createParams(usrId, type)).count();
    }

    /**
     * SORT_VECTOR_BOTTOM sorts ascending and SORT_VECTOR_TOP descending; any other value leaves
     * the order text empty. orderColumn goes into the SQL unquoted, so it must be a column name,
     * not a field name.
     */
    public static List<Ad> getListByTypeActualSort(long usrId, String orderColumn, int vector, Integer... type) {
        String order = "";
        if (vector == Constants.SORT_VECTOR_BOTTOM) {
            order = orderColumn + " ASC";
        } else if (vector == Constants.SORT_VECTOR_TOP) {
            order = orderColumn + " DESC";
        }

        return new Select().
                from(Ad.class).
                where(createParams(usrId, type)).
                orderBy(order).
                execute();
    }

    /**
     * Joins one status=N term per type with OR and puts them in parentheses, so the AND on the
     * owner covers the whole group. User 5 with types 1 and 0 gives "author_user_pasp_id=5 AND
     * (status=1 OR status=0) ". Values are concatenated, not bound.
     */
    private static String createParams(long usrId, Integer... type) {
        String params = "";
        for (int i = 0; i < type.length; i++) {
            if (i != type.length - 1) {
                params += "status=" + type[i] + " OR ";
            } else if (i == type.length - 1) {
                params += "status=" + type[i];
            }
        }

        return "author_user_pasp_id=" + usrId + " AND (" + params + ") ";
    }

    private static String createParamsGetCount(long usrId, Integer... type) {
        String params = "";
        for (int i = 0; i < type.length; i++) {
            if (i != type.length - 1) {
                params += "status=" + type[i] + " AND ";
            } else if (i == type.length - 1) {
                params += "status=" + type[i];
            }
        }

        return "author_user_pasp_id=" + usrId + " AND " + params;
    }

    /**
     * Получит список объявлений, которые не зарегистрировлись на сервере
     */
    public static List<Ad> getListNotSynchronize(long usrId) {
        // Owner and sync state are bound as parameters, unlike the status queries built by
        // createParams.
        return new Select().
                from(Ad.class).
                where("author_user_pasp_id= ? AND status_synchronize=?",
                        usrId,
                        NOT_SYNCHRONIZE).execute();
    }

    /**
     * Counts the rows that getListNotSynchronize would return.
     */
    public static int getCountNotSynchronize(long usrId) {
        return new Select().
                from(Ad.class).
                where("author_user_pasp_id= ? AND status_synchronize=?",
                        usrId,
                        NOT_SYNCHRONIZE).count();
    }

    /**
     * With the flag true, all of the user's ads are removed; with false, rows whose
     * status_synchronize is 100 (NOT_SYNCHRONIZE) are kept, so ads never sent survive.
     */
    public static void removeAllAdsByUserPasp(long userPaspId, boolean isRemoveNotSynchronized) {
        String params;
        if (isRemoveNotSynchronized) {
            params = "author_user_pasp_id=" + userPaspId;
        } else {
            params = "author_user_pasp_id=" + userPaspId + " AND status_synchronize != 100";
        }

        List<Ad> list = new Select().
                from(Ad.class).where(params).execute();

        // Going through removeAds also deletes each ad's attribute values and gallery items.
        removeAds(list);
    }

    /**
     * Deletes children before their ad. An exception for one ad is printed and the loop goes on,
     * so the other ads are still deleted and that ad may be left partly deleted. The passed list
     * is cleared at the end, so the caller's list is empty afterwards.
     */
    private static void removeAds(List<Ad> list) {
        for (Iterator<Ad> i = list.iterator(); i.hasNext(); ) {
            try {
                Ad ad = i.next();
                List<FreeAtrValue> listFreeAtr = FreeAtrValue.getByAd(ad);
                for (FreeAtrValue atr : listFreeAtr) {
                    atr.delete();
                }

                List<ItemGalery> listItemGallery = ItemGalery.getItemsByParent(ad);
                for (ItemGalery item : listItemGallery) {
                    item.delete();
                }

                ad.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        list.clear();
    }

    /**
     * True returns ads marked as favourites; false returns the others.
     */
    public static List<Ad> getAdsFavours(boolean favour) {
        return new Select().
                from(Ad.class).
                where("favour=?", favour).execute();
    }

    /**
     * True returns ads whose savead flag is set; false returns the rest.
     */
    public static List<Ad> getAdsSubscribes(boolean savead) {
        return new Select().
                from(Ad.class).
                where("savead=?", savead).execute();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public double getPriceStart() {
        return priceStart;
    }

    public void setPriceStart(double priceStart) {
        this.priceStart = priceStart;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public long getCategory() {
        return category;
    }

    public void setCategory(long category) {
        this.category = category;
    }

    public String getPubDate() {
        return pubDate;
    }

    public void setPubDate(String pubDate) {
        this.pubDate = pubDate;
    }

    public String getPriceText() {
        return priceText;
    }

    public void setPriceText(String priceText) {
        this.priceText = priceText;
    }

    public Clubable getClubable() {
        return clubable;
    }

    public void setClubable(Clubable clubable) {
        this.clubable = clubable;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Region getRegion() {
        return region;
    }

    public void setRegion(Region region) {
        this.region = region;
    }

    public District getDistrict() {
        return district;
    }

    public void setDistrict(District district) {
        this.district = district;
    }

    public District getMetro() {
        return metro;
    }

    public void setMetro(District metro) {
        this.metro = metro;
    }

    public String getAdatr() {
        return adatr;
    }

    public void setAdatr(String adatr) {
        this.adatr = adatr;
    }

    public String getPictureUrlSmall() {
        return pictureUrlSmall;
    }

    public void setPictureUrlSmall(String pictureUrlSmall) {
        this.pictureUrlSmall = pictureUrlSmall;
    }

    public String getPictureUrlBig() {
        return pictureUrlBig;
    }

    public void setPictureUrlBig(String pictureUrlBig) {
        this.pictureUrlBig = pictureUrlBig;
    }

    public String getPictureUrlDefault() {
        return pictureUrlDefault;
    }

    public void setPictureUrlDefault(String pictureUrlDefault) {
        this.pictureUrlDefault = pictureUrlDefault;
    }

    public Calendar getPubDateCalendar() {
        return pubDateCalendar;
    }

    public void setPubDateCalendar(Calendar pubDateCalendar) {
        this.pubDateCalendar = pubDateCalendar;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public boolean isCreatedMyAd() {
        return isCreatedMyAd;
    }

    public String getUriGallery() {
        return uriGallery;
    }

    public void setUriGallery(String uriGallery) {
        this.uriGallery = uriGallery;
    }

    public void setIsCreatedMyAd(boolean isCreatedMyAd) {
        this.isCreatedMyAd = isCreatedMyAd;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Once the ad is saved, this value decides which status queries return it; use the STATUS_
     * constants.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    public long getAuthorUserPaspId() {
        return authorUserPaspId;
    }

    /**
     * The ad appears in per-user queries, and is removed by removeAllAdsByUserPasp, only for the
     * id set here.
     */
    public void setAuthorUserPaspId(long authorUserPaspId) {
        this.authorUserPaspId = authorUserPaspId;
    }

    public int getViews() {
        return views;
    }

    public void setViews(int views) {
        this.views = views;
    }

    public int getDayView() {
        return dayView;
    }

    public void setDayView(int dayView) {
        this.dayView = dayView;
    }

    public int getPersonsOnline() {
        return personsOnline;
    }

    public void setPersonsOnline(int personsOnline) {
        this.personsOnline = personsOnline;
    }

    public int getStatCountSaveAd() {
        return statCountSaveAd;
    }

    public void setStatCountSaveAd(int statCountSaveAd) {
        this.statCountSaveAd = statCountSaveAd;
    }

    public boolean isSafeDeal() {
        return safeDeal;
    }

    public void setSafeDeal(boolean safeDeal) {
        this.safeDeal = safeDeal;
    }

    public boolean isFreedelivery() {
        return freedelivery;
    }

    public void setFreedelivery(boolean freedelivery) {
        this.freedelivery = freedelivery;
    }

    public boolean isLocalDraft() {
        return isLocalDraft;
    }

    public void setLocalDraft(boolean localDraft) {
        isLocalDraft = localDraft;
    }

    public int getStatusSynchronize() {
        return statusSynchronize;
    }

    /**
     * Setting NOT_SYNCHRONIZE makes the saved ad show up in getListNotSynchronize and protects it
     * from removeAllAdsByUserPasp(id, false).
     */
    public void setStatusSynchronize(int statusSynchronize) {
        this.statusSynchronize = statusSynchronize;
    }

    public String getChangeDateText() {
        return changeDateText;
    }

    public void setChangeDateText(String changeDateText) {
        this.changeDateText = changeDateText;
    }

    public int getChats() {
        return chats;
    }

    public void setChats(int chats) {
        this.chats = chats;
    }

    public boolean isFavour() {
        return favour;
    }

    /**
     * Decides whether the saved ad is returned by getAdsFavours(true) or getAdsFavours(false).
     */
    public void setFavour(boolean favour) {
        this.favour = favour;
    }

    public boolean isSavead() {
        return savead;
    }

    public void setSavead(boolean savead) {
        this.savead = savead;
    }

    public double getSaveadPrice() {
        return saveadPrice;
    }

    public void setSaveadPrice(double saveadPrice) {
        this.saveadPrice = saveadPrice;
    }

    public int getNosafe() {
        return nosafe;
    }

    public void setNosafe(int nosafe) {
        this.nosafe = nosafe;
    }

    public int getOnline() {
        return online;
    }

    public void setOnline(int online) {
        this.online = online;
    }

    public int getPayed() {
        return payed;
    }

    public void setPayed(int payed) {
        this.payed = payed;
    }

    public int getStatPhoneAll() {
        return statPhoneAll;
    }

    public void setStatPhoneAll(int statPhoneAll) {
        this.statPhoneAll = statPhoneAll;
    }

    public int getStatPhoneNow() {
        return statPhoneNow;
    }

    public void setStatPhoneNow(int statPhoneNow) {
        this.statPhoneNow = statPhoneNow;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isNeedRefresh() {
        return isNeedRefresh;
    }

    public void setNeedRefresh(boolean needRefresh) {
        isNeedRefresh = needRefresh;
    }

    public String getLocations() {
        return locations;
    }

    public void setLocations(String locations) {
        this.locations = locations;
    }
}
