/*
 * Keeps one deal record per row of the OrderMy table through ActiveAndroid column annotations.
 * Each row holds product details, two prices, picture links, buyer and seller ids and names, the
 * current status code, and the status time as both a Calendar and text. Callers fill the fields
 * through the setters and read rows back with the static query, which filters on user_pasp_id and
 * member. Status and member are plain ints; the named codes exist, but nothing here checks that a
 * stored value is one of them.
 */
package model;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.Calendar;
import java.util.List;

@Table(name = "OrderMy")
public class OrderMy extends ExtendedModel {

    /**
     * Status codes for the status column. The numbers are not contiguous (7 to 9, 11, 12, 14 and
     * 15 are skipped), so they cannot be treated as a dense range or used as array indexes.
     */
    public static final int DEALHISTORY_TYPE_NEW = 0;

    public static final int DEALHISTORY_TYPE_CONFIRM = 1;
    public static final int DEALHISTORY_TYPE_PAYED = 2;
    public static final int DEALHISTORY_TYPE_DEALING = 3;
    public static final int DEALHISTORY_TYPE_TAKED = 4;
    public static final int DEALHISTORY_TYPE_RETURNED = 5;
    public static final int DEALHISTORY_TYPE_DELETED = 6;
    public static final int DEALHISTORY_TYPE_UNKNOWN = 10;
    public static final int DEALHISTORY_TYPE_ONLINEWAIT = 13;
    public static final int DEALHISTORY_TYPE_ONLINEFAIL = 16;

    /**
     * Role codes for the member column and for the query's member argument. An int field defaults
     * to 0, so an order whose member was never set reads as the buyer code.
     */
    public static final int TAG_MEMBER_BUYER = 0;
    public static final int TAG_MEMBER_SELLER = 1;
    public static final int MEMBER_AGENT = 2;


    /**
     * Stored as order_my, since a column named plainly order would clash with the SQL keyword
     * ORDER.
     */
    @Column(name = "order_my")
    private int order;

    @Column(name = "user_pasp_id")
    private long userPaspId;

    @Column(name = "produict_id")
    private long productId; //id товара
    @Column(name = "title")
    private String title; //заголовок
    @Column(name = "price")
    private double price; //цена
    @Column(name = "curendtimemillis")
    private long curendtimemillis;

    @Column(name = "priceBase")
    private double priceBase;
    @Column(name = "new_deal")
    private int newDeal;


    @Column(name = "url_picture_small")
    private String urlPictureSmall; //ссылка на картинку товара
    @Column(name = "url_picture_big")
    private String urlPictureBig; //ссылка на картинку товара
    @Column(name = "url_picture_defautl")
    private String urlPictureDefault; //ссылка на картинку товара бибилиотеки по умолчанию

    @Column(name = "member")
    private int member; //тип дельца покупатель или продавец

    @Column(name = "time_status")
    private Calendar timeStatus;
    @Column(name = "time_status_text")
    private String timeStatusText;

    @Column(name = "aviso")
    private String aviso;

    /**
     * Expected to hold one of the DEALHISTORY_TYPE codes, but setStatus stores any int unchanged.
     */
    @Column(name = "status")
    private int status; //статус сделки в котором она находится в данный момент


    @Column(name = "seller")
    private long seller;
    @Column(name = "sellerClubable")
    private Clubable sellerClubable;

    @Column(name = "seller_name")
    private String sellerName;
    @Column(name = "buyer")
    private long buyer;
    @Column(name = "buyerClubable")
    private Clubable buyerClubable;
    @Column(name = "buyer_name")
    private String buyerName;

    @Column(name = "agent")
    private String agent;

    /**
     * Returns every stored order whose user_pasp_id and member both match. The arguments bind to
     * the ? placeholders in order, so they must follow the where string. For example, (42,
     * TAG_MEMBER_SELLER) selects rows with user_pasp_id = 42 and member = 1.
     */
    public static List<OrderMy> getOrdersByUserPaspIdAndMembers(long userPaspId, int member) {
        return new Select()
                .from(OrderMy.class)
                .where("user_pasp_id=? AND member=?", userPaspId, member)
                .execute();
    }


    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public long getProductId() {
        return productId;
    }

    public void setProductId(long productId) {
        this.productId = productId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }


    public int getNewDeal() {
        return newDeal;
    }

    public void setNewDeal(int newDeal) {
        this.newDeal = newDeal;
    }

    public int getMember() {
        return member;
    }

    public void setMember(int member) {
        this.member = member;
    }


    public Calendar getTimeStatus() {
        return timeStatus;
    }

    /**
     * Keeps the caller's Calendar reference, so changing that object afterwards also changes this
     * order's timeStatus.
     */
    public void setTimeStatus(Calendar timeStatus) {
        this.timeStatus = timeStatus;
    }

    /**
     * Independent of timeStatus: setting either one leaves the other as it was.
     */
    public String getTimeStatusText() {
        return timeStatusText;
    }

    public void setTimeStatusText(String time) {
        timeStatusText = time;
    }


    public long getSeller() {
        return seller;
    }

    public void setSeller(long seller) {
        this.seller = seller;
    }

    public String getSellerName() {
        return sellerName;
    }

    public void setSellerName(String sellerName) {
        this.sellerName = sellerName;
    }

    public long getBuyer() {
        return buyer;
    }

    public void setBuyer(long buyer) {
        this.buyer = buyer;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    public String getAgent() {
        return agent;
    }

    public void setAgent(String agent) {
        this.agent = agent;
    }


    public long getUserPaspId() {
        return userPaspId;
    }

    public void setUserPaspId(long userPaspId) {
        this.userPaspId = userPaspId;
    }


    public String getUrlPictureSmall() {
        return urlPictureSmall;
    }

    public void setUrlPictureSmall(String urlPictureSmall) {
        this.urlPictureSmall = urlPictureSmall;
    }

    public String getUrlPictureBig() {
        return urlPictureBig;
    }

    public void setUrlPictureBig(String urlPictureBig) {
        this.urlPictureBig = urlPictureBig;
    }

    public String getUrlPictureDefault() {
        return urlPictureDefault;
    }

    public void setUrlPictureDefault(String urlPictureDefault) {
        this.urlPictureDefault = urlPictureDefault;
    }

    public String getAviso() {
        return aviso;
    }

    public void setAviso(String aviso) {
        this.aviso = aviso;
    }

    public Clubable getSellerClubable() {
        return sellerClubable;
    }

    public void setSellerClubable(Clubable sellerClubable) {
        this.sellerClubable = sellerClubable;
    }

    public Clubable getBuyerClubable() {
        return buyerClubable;
    }

    public void setBuyerClubable(Clubable buyerClubable) {
        this.buyerClubable = buyerClubable;
    }


    public double getPriceBase() {
        return priceBase;
    }

    /**
     * Writes only priceBase; price is a separate column and is not recomputed from it.
     */
    public void setPriceBase(double priceBase) {
        this.priceBase = priceBase;
    }

    public String getPubdate() {
        return pubdate;
    }

    public void setPubdate(String pubdate) {
        this.pubdate = pubdate;
    }

    /**
     * Declared after the accessors but mapped like the other fields, since the annotation, not the
     * position in the source, ties it to the pubdate column.
     */
    @Column(name = "pubdate")
    private String pubdate;



    public long getCurendtimemillis() {
        return curendtimemillis;
    }

    /**
     * Stored as given. Nothing here fills it from the clock, so it stays 0 until a caller sets it.
     */
    public void setCurendtimemillis(long curendtimemillis) {
        this.curendtimemillis = curendtimemillis;
    }
}
