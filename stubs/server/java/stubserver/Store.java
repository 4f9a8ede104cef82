// Local stand-in of the app's server for tests and the start command: not the real server.
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * All state of the stand-in, in memory, seeded from the data file (resource "/stub-data.json",
 * else the file named by -Dstub.data, else stubs/server/data/stub-data.json). StubServer.reset()
 * replaces the whole Store with a fresh one read from the file. Routes run one at a time (under
 * StubServer's lock), so the maps need no locking of their own.
 *
 * Areas added later keep their state here too: add fields and fill them in fill().
 */
public class Store {

    // region entities

    public static class Category {
        public long id;
        public String title;
        public String name;
        public long parent;
        public long adclass;
        public int showFind3d, showAuction, showFreedelivery, showTypebu, showTypenew, showTypesale, showSort;
        public String allTitle;
        public String img;
    }

    public static class AdClass {
        public long id;
        public String title;
        public String name;
        public final List<Adatr> adatr = new ArrayList<>();
        public final List<AdatrGroup> groups = new ArrayList<>();
    }

    /** Attribute of an ad class. `atts` is the XML fragment the app's ManagerXmlParser reads. */
    public static class Adatr {
        public long id;
        public String title;
        public String atts;
        public long parent;
        /** Attribute group id (grp_id), 0 when the attribute is in no group. */
        public long grp;
        public int hideatr;
        public int srt;
        public int reqatr;
        /** is_grp=1 attributes carry their members here. */
        public final List<Adatr> children = new ArrayList<>();
    }

    public static class AdatrGroup {
        public long id;
        public String title;
    }

    public static class User {
        public long id;
        public String login;
        public String password;
        public String email;
        public String fname, lname, mname;
        public String phone;
        public int individ;
        public int confirmphone;
        public int onsite;
        public String company;
        public String regDate;
        public double rating;
        public String avatara;
        public int dublic;
        public String feedback;
        /** usr_ids this user has blocked. */
        public final Set<Long> blocked = new LinkedHashSet<>();
        /** Bookmarked ad ids. */
        public final Set<Long> favourites = new LinkedHashSet<>();
        /** Subscribed ("saved") ad ids. */
        public final Set<Long> subscriptions = new LinkedHashSet<>();
        /** Registered through api-register and not yet confirmed with the code (api-auth refuses it). */
        public boolean unconfirmed;
        /** "<prefix>_<id>" of a user made by api-oauth (no login or password then), else null. */
        public String social;
    }

    /** One entry of an ad's attribute values (`adatr` in the AD shape). */
    public static class AtrValue {
        public long atr;
        public String value;
        /** Group id, 0 when none. */
        public long grp;

        public AtrValue(long atr, String value, long grp) {
            this.atr = atr;
            this.value = value;
            this.grp = grp;
        }
    }

    public static class Gallery {
        public long id;
        public long ad;
        /** Small image path, e.g. /images/g5001s.png. */
        public String value;
        /** Big image path. */
        public String big;
        public int position;
        /** 0 photo, 1 video, 2 3D. */
        public int gtype;
        public String link;
    }

    public static class FreeAtr {
        public long id;
        public String title;
        public String value;
        public int position;
    }

    public static class Claim {
        public long id;
        public long usr;
        public int claimtype;
        public String txt;
        public long pubdate;
    }

    /** A view of an ad, a look at its phone or a price offer, by a user (0 = signed out). */
    public static class AdEvent {
        public long usr;
        public long time;
        /** The offered price (price offers only). */
        public String price;

        public AdEvent(long usr, long time, String price) {
            this.usr = usr;
            this.time = time;
            this.price = price;
        }
    }

    public static class ClaimType {
        public String value;
        public String text;
    }

    public static class Ad {
        public long id;
        public String uuid;
        /** 0 draft, 1 active, 2 sold, 3 deleted, 101 moderation. */
        public int status;
        public long usr;
        public long category;
        public String title;
        public String body;
        /** Digits only (the app parses it as a number). */
        public String price;
        public String addr;
        public Double lat, lon;
        /** Contour ids, "id;id;". */
        public String locations;
        public long pubdate;
        public long changedate;
        /** "new", "used" or "". */
        public String wearout;
        /** The owner type sent with the ad: 0 private, 1 company. */
        public int ownertype;
        public int nosafe;
        public int freedelivery;
        public int payed;
        public int online;
        public int view, dayview, phoneall, phonenow;
        public String url;
        public final List<AtrValue> adatr = new ArrayList<>();
        public final List<Gallery> gallery = new ArrayList<>();
        public final List<FreeAtr> freeAtrs = new ArrayList<>();
        public final List<Claim> claims = new ArrayList<>();
        /** Views by others (api-getad), phone looks (api-getphone) and price offers (api-myprice). */
        public final List<AdEvent> views = new ArrayList<>();
        public final List<AdEvent> phoneViews = new ArrayList<>();
        public final List<AdEvent> offers = new ArrayList<>();

        public List<Long> locationIds() {
            List<Long> ids = new ArrayList<>();
            if (locations != null)
                for (String s : locations.split(";"))
                    if (!s.trim().isEmpty())
                        try {
                            ids.add(Long.parseLong(s.trim()));
                        } catch (NumberFormatException ignored) {
                        }
            return ids;
        }

        /** Values of one attribute (several for repeated keys). */
        public List<String> values(long atr) {
            List<String> v = new ArrayList<>();
            for (AtrValue a : adatr)
                if (a.atr == atr) v.add(a.value);
            return v;
        }

        /** The photo (gtype 0) with the lowest position, or null. */
        public Gallery firstPhoto() {
            Gallery best = null;
            for (Gallery g : gallery)
                if (g.gtype == 0 && (best == null || g.position < best.position)) best = g;
            return best;
        }
    }

    /** A location (CONTUR): city, district (intown=1) or metro station (metro=1). */
    public static class Contour {
        public long id;
        public String title;
        public String parentname;
        public String shortname;
        public String walias;
        public int radius;
        public Double lat, lon, swLat, swLon;
        public long parent;
        public int metro;
        public int intown;
    }

    /** A remembered search (searchid): text search, or category + filter. */
    public static class Search {
        public long id;
        /** Search text, null for a category search. */
        public String q;
        /** Category id, 0 for all. */
        public long category;
        /** Filter parameters as posted to api-navigation (without obj). */
        public Map<String, List<String>> filter = new LinkedHashMap<>();
    }

    // endregion

    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm";

    private static volatile Store current;

    /** The seed file as read, for areas that keep their seed in their own section. */
    public JSONObject seed;

    public final Map<Long, Category> categories = new LinkedHashMap<>();
    public final Map<Long, AdClass> adclasses = new LinkedHashMap<>();
    public final List<ClaimType> claimTypes = new ArrayList<>();
    public final Map<Long, User> users = new LinkedHashMap<>();
    public final Map<Long, Ad> ads = new LinkedHashMap<>();
    public final Map<Long, Contour> contours = new LinkedHashMap<>();
    public final Map<String, Session> sessions = new LinkedHashMap<>();
    public final Map<Long, Search> searches = new LinkedHashMap<>();
    /** Uploaded pictures by the path the replies hand out (e.g. /images/u100001b.png). */
    public final Map<String, byte[]> images = new LinkedHashMap<>();
    /** Messages posted to api-feedback: {name, email, ask}. */
    public final List<Map<String, String>> feedback = new ArrayList<>();

    private long nextId = 100000;

    public static Store get() {
        Store s = current;
        if (s == null) {
            synchronized (Store.class) {
                if (current == null) current = load();
                s = current;
            }
        }
        return s;
    }

    /** Replaces the whole state with a fresh copy of the data file. */
    public static void reset() {
        synchronized (Store.class) {
            current = load();
        }
    }

    /** A fresh id for anything created at run time (ads, pictures, searches, claims...). */
    public synchronized long newId() {
        return ++nextId;
    }

    // region queries

    public User userByLogin(String login) {
        if (login == null) return null;
        for (User u : users.values())
            if (login.trim().equalsIgnoreCase(u.login) || login.trim().equalsIgnoreCase(u.email)) return u;
        return null;
    }

    public Gallery gallery(long id) {
        for (Ad ad : ads.values())
            for (Gallery g : ad.gallery)
                if (g.id == id) return g;
        return null;
    }

    public Adatr adatr(long id) {
        for (AdClass c : adclasses.values()) {
            Adatr a = find(c.adatr, id);
            if (a != null) return a;
        }
        return null;
    }

    private static Adatr find(List<Adatr> list, long id) {
        for (Adatr a : list) {
            if (a.id == id) return a;
            Adatr c = find(a.children, id);
            if (c != null) return c;
        }
        return null;
    }

    /** Attributes whose parent is the given one (they share its filter key). */
    public List<Adatr> adatrChildren(long parentId) {
        List<Adatr> result = new ArrayList<>();
        for (AdClass c : adclasses.values())
            collectChildren(c.adatr, parentId, result);
        return result;
    }

    private static void collectChildren(List<Adatr> list, long parentId, List<Adatr> into) {
        for (Adatr a : list) {
            if (a.parent == parentId && parentId != 0) into.add(a);
            collectChildren(a.children, parentId, into);
        }
    }

    /** The category and all categories below it; id 0 means every category. */
    public Set<Long> categoryAndDescendants(long id) {
        Set<Long> result = new HashSet<>();
        if (id == 0) {
            result.addAll(categories.keySet());
            result.add(0L);
            return result;
        }
        if (!categories.containsKey(id)) return result;
        result.add(id);
        boolean grown = true;
        while (grown) {
            grown = false;
            for (Category c : categories.values())
                if (result.contains(c.parent) && result.add(c.id)) grown = true;
        }
        return result;
    }

    public Contour contourByAlias(String walias) {
        for (Contour c : contours.values())
            if (c.walias != null && c.walias.equalsIgnoreCase(walias.trim())) return c;
        return null;
    }

    /** Contour ids named by a `_reg_c` cookie ("a;b;"); empty = no region limit. */
    public Set<Long> regionFromCookie(String regC) {
        Set<Long> ids = new LinkedHashSet<>();
        if (regC == null) return ids;
        for (String alias : regC.split(";")) {
            if (alias.trim().isEmpty()) continue;
            Contour c = contourByAlias(alias);
            if (c != null) ids.add(c.id);
        }
        return ids;
    }

    /** True when the contour is one of roots or lies below one of them. */
    public boolean contourWithin(long contourId, Set<Long> roots) {
        Set<Long> seen = new HashSet<>();
        long id = contourId;
        while (id != 0 && seen.add(id)) {
            if (roots.contains(id)) return true;
            Contour c = contours.get(id);
            if (c == null) return false;
            id = c.parent;
        }
        return false;
    }

    /** True when one of the ad's locations lies in the region (an empty region limits nothing). */
    public boolean adInRegion(Ad ad, Set<Long> region) {
        if (region.isEmpty()) return true;
        for (long id : ad.locationIds())
            if (contourWithin(id, region)) return true;
        return false;
    }

    /** Ads sorted latest first (pubdate, then id). */
    public static void sortLatestFirst(List<Ad> list) {
        Collections.sort(list, new Comparator<Ad>() {
            @Override
            public int compare(Ad a, Ad b) {
                if (a.pubdate != b.pubdate) return a.pubdate > b.pubdate ? -1 : 1;
                return Long.compare(b.id, a.id);
            }
        });
    }

    // endregion

    // region loading

    public static String formatDate(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.ENGLISH).format(new java.util.Date(millis));
    }

    public static long parseDate(String text) {
        if (text == null || text.isEmpty()) return System.currentTimeMillis();
        try {
            return new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH).parse(text).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException("bad date in stub data: " + text);
        }
    }

    static Store load() {
        try {
            Store s = new Store();
            s.seed = new JSONObject(readDataFile());
            s.fill(s.seed);
            return s;
        } catch (JSONException | IOException e) {
            throw new IllegalStateException("stub data file unreadable: " + e, e);
        }
    }

    private static String readDataFile() throws IOException {
        InputStream in = Store.class.getResourceAsStream("/stub-data.json");
        if (in == null) {
            String path = System.getProperty("stub.data", "stubs/server/data/stub-data.json");
            File f = new File(path);
            if (!f.isFile())
                throw new IOException("no /stub-data.json on the class path and no file " + f.getAbsolutePath());
            in = new FileInputStream(f);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    private void fill(JSONObject data) throws JSONException {
        JSONArray arr = data.getJSONArray("categories");
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.getJSONObject(i);
            Category c = new Category();
            c.id = o.getLong("id");
            c.title = o.getString("title");
            c.name = o.getString("name");
            c.parent = o.optLong("parent", 0);
            c.adclass = o.optLong("adclass", 0);
            c.showFind3d = o.optInt("show_find3d", 0);
            c.showAuction = o.optInt("show_auction", 0);
            c.showFreedelivery = o.optInt("show_freedelivery", 0);
            c.showTypebu = o.optInt("show_typebu", 0);
            c.showTypenew = o.optInt("show_typenew", 0);
            c.showTypesale = o.optInt("show_typesale", 0);
            c.showSort = o.optInt("show_sort", 1);
            c.allTitle = o.has("all_title") ? o.getString("all_title") : null;
            c.img = o.has("img") ? o.getString("img") : null;
            categories.put(c.id, c);
        }

        arr = data.getJSONArray("adclasses");
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.getJSONObject(i);
            AdClass c = new AdClass();
            c.id = o.getLong("id");
            c.title = o.getString("title");
            c.name = o.getString("name");
            JSONArray atrs = o.getJSONArray("adatr");
            for (int j = 0; j < atrs.length(); j++)
                c.adatr.add(readAdatr(atrs.getJSONObject(j)));
            JSONArray grps = o.optJSONArray("adatrgrp");
            if (grps != null)
                for (int j = 0; j < grps.length(); j++) {
                    AdatrGroup g = new AdatrGroup();
                    g.id = grps.getJSONObject(j).getLong("id");
                    g.title = grps.getJSONObject(j).getString("title");
                    c.groups.add(g);
                }
            adclasses.put(c.id, c);
        }

        arr = data.getJSONArray("claim_types");
        for (int i = 0; i < arr.length(); i++) {
            ClaimType t = new ClaimType();
            t.value = arr.getJSONObject(i).getString("value");
            t.text = arr.getJSONObject(i).getString("text");
            claimTypes.add(t);
        }

        arr = data.getJSONArray("contours");
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.getJSONObject(i);
            Contour c = new Contour();
            c.id = o.getLong("id");
            c.title = o.getString("title");
            c.parentname = o.optString("parentname", "");
            c.shortname = o.optString("shortname", c.title);
            c.walias = o.optString("walias", "");
            c.radius = o.optInt("radius", 0);
            c.lat = optDouble(o, "lat");
            c.lon = optDouble(o, "lon");
            c.swLat = optDouble(o, "sw_lat");
            c.swLon = optDouble(o, "sw_lon");
            c.parent = o.optLong("parent", 0);
            c.metro = o.optInt("metro", 0);
            c.intown = o.optInt("intown", 0);
            contours.put(c.id, c);
        }

        arr = data.getJSONArray("users");
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.getJSONObject(i);
            User u = new User();
            u.id = o.getLong("id");
            u.login = o.getString("login");
            u.password = o.getString("password");
            u.email = o.optString("email", u.login);
            u.fname = o.optString("fname", "");
            u.lname = o.optString("lname", "");
            u.mname = o.optString("mname", "");
            u.phone = o.optString("phone", "");
            u.individ = o.optInt("individ", 0);
            u.confirmphone = o.optInt("confirmphone", 0);
            u.onsite = o.optInt("onsite", 0);
            u.company = o.optString("company", "");
            u.regDate = o.optString("reg_date", "");
            u.rating = o.optDouble("rating", 0);
            u.avatara = o.optString("avatara", "");
            u.dublic = o.optInt("dublic", 0);
            u.feedback = o.optString("feedback", "");
            addLongs(o.optJSONArray("blocked"), u.blocked);
            addLongs(o.optJSONArray("favourites"), u.favourites);
            addLongs(o.optJSONArray("subscriptions"), u.subscriptions);
            users.put(u.id, u);
        }

        arr = data.getJSONArray("ads");
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.getJSONObject(i);
            Ad ad = new Ad();
            ad.id = o.getLong("id");
            ad.uuid = o.optString("uuid", "00000000-0000-4000-8000-" + String.format(Locale.ROOT, "%012d", ad.id));
            ad.status = o.getInt("status");
            ad.usr = o.getLong("usr");
            ad.category = o.getLong("category");
            ad.title = o.getString("title");
            ad.body = o.optString("body", "");
            ad.price = o.getString("price");
            ad.addr = o.optString("addr", "");
            ad.lat = optDouble(o, "lat");
            ad.lon = optDouble(o, "lon");
            ad.locations = o.optString("locations", "");
            if ((ad.lat == null || ad.lon == null) && !ad.locationIds().isEmpty()) {
                Contour c = contours.get(ad.locationIds().get(0));
                if (c != null) {
                    ad.lat = c.lat;
                    ad.lon = c.lon;
                }
            }
            ad.pubdate = parseDate(o.getString("pubdate"));
            ad.changedate = o.has("changedate") ? parseDate(o.getString("changedate")) : ad.pubdate;
            ad.wearout = o.optString("wearout", "");
            User author = users.get(ad.usr);
            ad.ownertype = o.optInt("ownertype", author == null ? 0 : author.individ);
            ad.nosafe = o.optInt("nosafe", 0);
            ad.freedelivery = o.optInt("freedelivery", 0);
            ad.payed = o.optInt("payed", 0);
            ad.online = o.optInt("online", 0);
            ad.view = o.optInt("view", 0);
            ad.dayview = o.optInt("dayview", 0);
            ad.phoneall = o.optInt("phoneall", 0);
            ad.phonenow = o.optInt("phonenow", 0);
            ad.url = o.has("url") ? o.getString("url") : null;

            JSONArray atrs = o.optJSONArray("adatr");
            if (atrs != null)
                for (int j = 0; j < atrs.length(); j++) {
                    JSONObject a = atrs.getJSONObject(j);
                    long atr = a.getLong("atr");
                    Adatr def = adatr(atr);
                    long grp = a.has("grp") ? a.getLong("grp") : (def == null ? 0 : def.grp);
                    ad.adatr.add(new AtrValue(atr, a.get("value").toString(), grp));
                }

            JSONArray gal = o.optJSONArray("gallery");
            if (gal != null)
                for (int j = 0; j < gal.length(); j++) {
                    JSONObject g = gal.getJSONObject(j);
                    Gallery item = new Gallery();
                    item.id = g.getLong("id");
                    item.ad = ad.id;
                    item.value = g.optString("value", "/images/g" + item.id + "s.png");
                    item.big = g.optString("big", "/images/g" + item.id + "b.png");
                    item.position = g.optInt("position", j);
                    item.gtype = g.optInt("gtype", 0);
                    item.link = g.has("link") ? g.getString("link") : null;
                    ad.gallery.add(item);
                }

            JSONArray free = o.optJSONArray("adfreeatr");
            if (free != null)
                for (int j = 0; j < free.length(); j++) {
                    JSONObject f = free.getJSONObject(j);
                    FreeAtr fa = new FreeAtr();
                    fa.id = f.getLong("id");
                    fa.title = f.getString("title");
                    fa.value = f.getString("value");
                    fa.position = f.optInt("position", j);
                    ad.freeAtrs.add(fa);
                }
            ads.put(ad.id, ad);
        }
    }

    private static Adatr readAdatr(JSONObject o) throws JSONException {
        Adatr a = new Adatr();
        a.id = o.getLong("id");
        a.title = o.getString("title");
        a.atts = o.optString("atts", "");
        a.parent = o.optLong("parent", 0);
        a.grp = o.optLong("grp_id", 0);
        a.hideatr = o.optInt("hideatr", 0);
        a.srt = o.optInt("srt", 0);
        a.reqatr = o.optInt("reqatr", 0);
        JSONArray children = o.optJSONArray("adatr");
        if (children != null)
            for (int i = 0; i < children.length(); i++)
                a.children.add(readAdatr(children.getJSONObject(i)));
        return a;
    }

    private static Double optDouble(JSONObject o, String key) throws JSONException {
        if (!o.has(key) || o.isNull(key)) return null;
        return o.getDouble(key);
    }

    private static void addLongs(JSONArray arr, Set<Long> into) throws JSONException {
        if (arr == null) return;
        for (int i = 0; i < arr.length(); i++) into.add(arr.getLong(i));
    }

    // endregion
}
