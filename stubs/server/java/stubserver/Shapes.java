// Local stand-in of the app's server for tests and the start command: not the real server.
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The shared reply shapes of the contract (shared notes server.md §0): AD, GALLERY, CLUBABLE,
 * SEARCH/SITEM and CONTUR, built from the Store. Every key the app's readers require is always
 * present; optional ones are left out when there is nothing to send.
 */
public final class Shapes {

    /** `pubdate`: one of the formats ManagerCalendar.convertStringtoCalendar reads. */
    public static final String PUBDATE = "dd.MM.yyyy HH:mm";
    /** `pubdatetext`: shown as it is. */
    public static final String PUBDATE_TEXT = "d MMM yyyy, HH:mm";

    private Shapes() {
    }

    /** The inner AD object. viewer = usr_id of the session user (0 = signed out). */
    public static JSONObject ad(Store store, Store.Ad ad, long viewer) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", ad.id);
        o.put("UUID", ad.uuid);
        o.put("status", ad.status);
        o.put("usr", ad.usr);
        o.put("category", ad.category);
        o.put("title", ad.title);
        o.put("body", ad.body);
        o.put("price", ad.price);
        o.put("addr", ad.addr);
        o.put("lat", ad.lat == null ? "" : (Object) ad.lat);
        o.put("lon", ad.lon == null ? "" : (Object) ad.lon);
        o.put("locations", ad.locations == null ? "" : ad.locations);
        o.put("pubdate", Store.formatDate(ad.pubdate, PUBDATE));
        o.put("pubdatetext", Store.formatDate(ad.pubdate, PUBDATE_TEXT));
        o.put("changedate", Store.formatDate(ad.changedate, "dd.MM.yyyy HH:mm:ss"));
        Store.User author = store.users.get(ad.usr);
        if (author != null && author.phone != null && !author.phone.isEmpty())
            o.put("phone_xxx", author.phone);
        o.put("phoneall", ad.phoneall);
        o.put("phonenow", ad.phonenow);
        o.put("nosafe", ad.nosafe);
        o.put("online", ad.online);
        o.put("payed", ad.payed);
        o.put("freedelivery", ad.freedelivery);
        o.put("view", ad.view);
        o.put("dayview", ad.dayview);
        o.put("wearout", ad.wearout == null ? "" : ad.wearout);
        o.put("ownertype", ad.ownertype);
        o.put("adatr", adatrValues(ad));
        JSONArray free = new JSONArray();
        for (Store.FreeAtr f : ad.freeAtrs)
            free.put(Response.obj("id", f.id, "title", f.title, "value", f.value, "position", f.position));
        o.put("adfreeatr", free);
        int saved = 0;
        for (Store.User u : store.users.values())
            if (u.subscriptions.contains(ad.id)) saved++;
        o.put("stat_list", Response.obj("countsavead", saved, "online", author == null ? 0 : author.onsite, "chats", 0));
        Store.User me = store.users.get(viewer);
        o.put("favour", me != null && me.favourites.contains(ad.id) ? 1 : 0);
        o.put("savead", me != null && me.subscriptions.contains(ad.id) ? 1 : 0);
        if (ad.url != null) o.put("url", ad.url);
        if (viewer != 0 && viewer == ad.usr) o.put("period_list", AdViewRoutes.periods());
        return o;
    }

    /** `adatr`: [{atr, value, grp?}]. */
    public static JSONArray adatrValues(Store.Ad ad) throws JSONException {
        JSONArray arr = new JSONArray();
        for (Store.AtrValue v : ad.adatr) {
            JSONObject a = Response.obj("atr", v.atr, "value", v.value);
            if (v.grp != 0) a.put("grp", v.grp);
            arr.put(a);
        }
        return arr;
    }

    /** The api-getad reply: {status, ad, clubable, adgallery, claim_type, claim}. */
    public static JSONObject adReply(Store store, Store.Ad ad, long viewer) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("status", "ok");
        o.put("ad", ad(store, ad, viewer));
        Store.User author = store.users.get(ad.usr);
        if (author != null) o.put("clubable", clubable(store, author, viewer));
        o.put("adgallery", galleryList(ad));
        JSONArray types = new JSONArray();
        for (Store.ClaimType t : store.claimTypes)
            types.put(Response.obj("value", t.value, "text", t.text));
        o.put("claim_type", types);
        JSONArray claims = new JSONArray();
        for (Store.Claim c : ad.claims)
            if (viewer != 0 && c.usr == viewer)
                claims.put(Response.obj("id", c.id, "claimtype", c.claimtype, "txt", c.txt,
                        "pubdate", Store.formatDate(c.pubdate, PUBDATE)));
        o.put("claim", claims);
        return o;
    }

    public static JSONArray galleryList(Store.Ad ad) throws JSONException {
        List<Store.Gallery> items = new ArrayList<>(ad.gallery);
        JSONArray arr = new JSONArray();
        for (Store.Gallery g : items) arr.put(gallery(g));
        return arr;
    }

    /**
     * GALLERY: {id, value, big, position, gtype, link?}. Videos carry their web link, 3D pictures
     * the address of their big picture; photos have none.
     */
    public static JSONObject gallery(Store.Gallery g) throws JSONException {
        JSONObject o = Response.obj("id", g.id, "value", g.value, "big", g.big, "position", g.position, "gtype", g.gtype);
        if (g.link != null) o.put("link", g.link);
        else if (g.gtype == 2) o.put("link", "https://" + StubServer.HOST + g.big);
        return o;
    }

    /**
     * CLUBABLE, with id == usr_id. `block` says whether the viewer has blocked this user.
     */
    public static JSONObject clubable(Store store, Store.User u, long viewer) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", u.id);
        o.put("usr_id", u.id);
        o.put("onsite", u.onsite);
        o.put("fname", u.fname);
        o.put("lname", u.lname);
        o.put("mname", u.mname);
        o.put("individ", u.individ);
        o.put("confirmphone", u.confirmphone);
        o.put("email", u.email);
        Store.User me = store.users.get(viewer);
        o.put("block", me != null && me.blocked.contains(u.id) ? "true" : "false");
        if (u.phone != null && !u.phone.isEmpty()) o.put("phone_xxx", u.phone);
        if (u.avatara != null && !u.avatara.isEmpty()) o.put("avatara", u.avatara);
        o.put("company", u.company);
        o.put("reg_date", u.regDate);
        o.put("rating", u.rating);
        return o;
    }

    /** SITEM: {id, title, price, pubdatetext, addr, lat, lon, adgallery?:{value}}. */
    public static JSONObject searchItem(Store store, Store.Ad ad) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", ad.id);
        o.put("title", ad.title);
        o.put("price", ad.price);
        o.put("pubdatetext", Store.formatDate(ad.pubdate, PUBDATE_TEXT));
        o.put("addr", ad.addr);
        o.put("lat", ad.lat == null ? "" : String.valueOf(ad.lat));
        o.put("lon", ad.lon == null ? "" : String.valueOf(ad.lon));
        Store.Gallery photo = ad.firstPhoto();
        if (photo != null) o.put("adgallery", Response.obj("value", photo.value));
        return o;
    }

    /** SEARCH: {status:"ok", searchid?, navoptions?, online?, ad:[SITEM]}. */
    public static JSONObject searchReply(Store store, List<Store.Ad> page, long searchId, JSONObject navoptions)
            throws JSONException {
        JSONObject o = new JSONObject();
        o.put("status", "ok");
        if (searchId != 0) o.put("searchid", String.valueOf(searchId));
        if (navoptions != null) o.put("navoptions", navoptions);
        JSONArray arr = new JSONArray();
        for (Store.Ad ad : page) arr.put(searchItem(store, ad));
        o.put("ad", arr);
        return o;
    }

    /** CONTUR: {id, title, parentname, shortname, walias, radius, lat, lag, sw_lat?, sw_lon?, parent, metro, intown}. */
    public static JSONObject contour(Store.Contour c) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", c.id);
        o.put("title", c.title);
        o.put("parentname", c.parentname);
        o.put("shortname", c.shortname);
        o.put("walias", c.walias);
        o.put("radius", c.radius);
        if (c.lat != null) o.put("lat", c.lat.doubleValue());
        if (c.lon != null) o.put("lag", c.lon.doubleValue());
        if (c.swLat != null) o.put("sw_lat", c.swLat.doubleValue());
        if (c.swLon != null) o.put("sw_lon", c.swLon.doubleValue());
        o.put("parent", c.parent);
        o.put("metro", c.metro);
        o.put("intown", c.intown);
        return o;
    }

    public static JSONArray contours(List<Store.Contour> list) throws JSONException {
        JSONArray arr = new JSONArray();
        for (Store.Contour c : list) arr.put(contour(c));
        return arr;
    }

    /** Page `index` (0-based) of `size` items. */
    public static <T> List<T> page(List<T> all, int index, int size) {
        List<T> result = new ArrayList<>();
        if (index < 0) return result;
        long from = (long) index * size;
        for (long i = from; i < all.size() && i < from + size; i++) result.add(all.get((int) i));
        return result;
    }
}
