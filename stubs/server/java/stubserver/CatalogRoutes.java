// Local stand-in of the app's server for tests and the start command: not the real server.
package stubserver;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * §1b and the read side of §1e: api-face, api-search, api-navigation (GET and the filter POST),
 * api-author, api-authormore, api-getad and api-loadimage. Lists hold active ads only, latest
 * first, in pages of PAGE_SIZE; face, search and navigation keep to the region of the `_reg_c`
 * cookie.
 */
public final class CatalogRoutes {

    public static final int PAGE_SIZE = 10;

    private CatalogRoutes() {
    }

    static void register() {
        StubServer.route("face", new Route() {
            @Override
            public Response handle(Request request) throws Exception {
                return face(request);
            }
        });
        StubServer.route("search", new Route() {
            @Override
            public Response handle(Request request) throws Exception {
                return search(request);
            }
        });
        StubServer.route("navigation", new Route() {
            @Override
            public Response handle(Request request) throws Exception {
                return request.isPost() ? filter(request) : navigation(request);
            }
        });
        StubServer.route("author", new Route() {
            @Override
            public Response handle(Request request) throws Exception {
                return author(request, 0);
            }
        });
        StubServer.route("authormore", new Route() {
            @Override
            public Response handle(Request request) throws Exception {
                // The app asks for pg 2, 3... after the first page from api-author.
                return author(request, request.intParam("pg", 2) - 1);
            }
        });
        StubServer.route("getad", new Route() {
            @Override
            public Response handle(Request request) throws Exception {
                return getAd(request);
            }
        });
        StubServer.route("loadimage", new Route() {
            @Override
            public Response handle(Request request) throws Exception {
                return loadImage(request);
            }
        });
    }

    // region endpoints

    /** face?pg=N (0-based): the latest active ads of the region. */
    static Response face(Request request) throws Exception {
        Store store = Store.get();
        Store.Search all = new Store.Search();
        List<Store.Ad> ads = run(store, all, region(store, request));
        return Response.json(Shapes.searchReply(store, Shapes.page(ads, request.intParam("pg", 0), PAGE_SIZE), 0, null));
    }

    /**
     * search?q=TEXT starts a search (page 0) under a new searchid and echoes q;
     * search?searchid=S&pg=N (0-based; the app asks for 1, 2...) pages an earlier one.
     */
    static Response search(Request request) throws Exception {
        Store store = Store.get();
        if (request.hasParam("searchid") && !request.hasParam("q")) {
            long id = request.longParam("searchid", 0);
            Store.Search s = store.searches.get(id);
            int pg = request.intParam("pg", 0);
            List<Store.Ad> ads = s == null ? new ArrayList<Store.Ad>() : run(store, s, region(store, request));
            JSONObject nav = s != null && s.q != null ? Response.obj("q", s.q) : null;
            return Response.json(Shapes.searchReply(store, Shapes.page(ads, pg, PAGE_SIZE), id, nav));
        }
        Store.Search s = new Store.Search();
        s.id = store.newId();
        s.q = rawQ(request);
        store.searches.put(s.id, s);
        List<Store.Ad> ads = run(store, s, region(store, request));
        return Response.json(Shapes.searchReply(store, Shapes.page(ads, 0, PAGE_SIZE), s.id, Response.obj("q", s.q)));
    }

    /**
     * GET navigation?obj=CAT[&searchid=S&pg=N]: the category and everything below it, with the
     * session's filter for that category when one was posted; a known searchid pages that search.
     */
    static Response navigation(Request request) throws Exception {
        Store store = Store.get();
        long category = request.longParam("obj", 0);
        long id = request.longParam("searchid", 0);
        int pg = request.intParam("pg", 0);
        Store.Search s = id == 0 ? null : store.searches.get(id);
        if (s == null) {
            s = new Store.Search();
            s.id = store.newId();
            s.category = category;
            Map<String, List<String>> saved = request.session().filters.get(category);
            if (saved != null) s.filter = copy(saved);
            store.searches.put(s.id, s);
        }
        List<Store.Ad> ads = run(store, s, region(store, request));
        return Response.json(Shapes.searchReply(store, Shapes.page(ads, pg, PAGE_SIZE), s.id, null));
    }

    /**
     * POST navigation: obj&reset=1 drops the session's filter of that category ({status:"ok"});
     * otherwise the posted filter is kept for the category and its first page is returned under
     * a new searchid.
     */
    static Response filter(Request request) throws Exception {
        Store store = Store.get();
        long category = request.longParam("obj", 0);
        if ("1".equals(request.param("reset"))) {
            request.session().filters.remove(category);
            return Response.ok();
        }
        Map<String, List<String>> filter = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> e : request.form().entrySet())
            if (!e.getKey().equals("obj")) filter.put(e.getKey(), new ArrayList<>(e.getValue()));
        for (Map.Entry<String, List<String>> e : request.query().entrySet())
            if (!e.getKey().equals("obj") && !filter.containsKey(e.getKey())) filter.put(e.getKey(), new ArrayList<>(e.getValue()));

        Double from = number(first(filter, "price_from"));
        Double to = number(first(filter, "price_to"));
        if ((!isBlank(first(filter, "price_from")) && from == null) || (!isBlank(first(filter, "price_to")) && to == null)
                || (from != null && to != null && to < from))
            return Response.json(Response.obj("status", "error", "errcode", "price", "comment", "wrong price range"));

        request.session().filters.put(category, copy(filter));
        Store.Search s = new Store.Search();
        s.id = store.newId();
        s.category = category;
        s.filter = filter;
        store.searches.put(s.id, s);
        List<Store.Ad> ads = run(store, s, region(store, request));
        return Response.json(Shapes.searchReply(store, Shapes.page(ads, 0, PAGE_SIZE), s.id, null));
    }

    /** author?obj=USR (page 0) and authormore?obj=USR&pg=N: the seller's active ads, in any region. */
    static Response author(Request request, int pageIndex) throws Exception {
        Store store = Store.get();
        long usr = request.longParam("obj", 0);
        List<Store.Ad> ads = new ArrayList<>();
        for (Store.Ad ad : store.ads.values())
            if (ad.usr == usr && ad.status == 1) ads.add(ad);
        Store.sortLatestFirst(ads);
        JSONObject reply = Shapes.searchReply(store, Shapes.page(ads, pageIndex, PAGE_SIZE), 0, null);
        Store.User u = store.users.get(usr);
        reply.put("online", u == null ? 0 : u.onsite);
        return Response.json(reply);
    }

    /** getad?obj=ID: the AD wrapper; an ad that is not active is shown to its owner only. */
    static Response getAd(Request request) throws Exception {
        Store store = Store.get();
        Store.Ad ad = store.ads.get(request.longParam("obj", 0));
        long viewer = request.userId();
        if (ad == null || (ad.status != 1 && (viewer == 0 || ad.usr != viewer)))
            return Response.json(Response.obj("status", "error", "errcode", "access_denied",
                    "comment", "the ad is deleted, sold or not published"));
        AdViewRoutes.recordView(ad, viewer);
        return Response.json(Shapes.adReply(store, ad, viewer));
    }

    /**
     * loadimage?obj=AD&key=1|3|5: the ad's first photo, small (1), big (3) or default (5); an ad
     * without photos gets a grey picture.
     */
    static Response loadImage(Request request) {
        Store store = Store.get();
        Store.Ad ad = store.ads.get(request.longParam("obj", 0));
        if (ad == null) return Response.notFound("ad " + request.param("obj"));
        int key = request.intParam("key", 1);
        Store.Gallery photo = ad.firstPhoto();
        if (photo != null) {
            byte[] stored = store.images.get(key == 3 ? photo.big : photo.value);
            if (stored != null) return Response.png(stored);
        }
        int colour = photo == null ? Images.GREY : Images.colourFor(photo.id);
        if (key == 3) return Response.png(Images.png(Images.BIG_W, Images.BIG_H, colour));
        if (key == 5) return Response.png(Images.png(Images.MEDIUM_W, Images.MEDIUM_H, colour));
        return Response.png(Images.png(Images.SMALL_W, Images.SMALL_H, colour));
    }

    // endregion

    // region searching

    /** The region of the request's `_reg_c` cookie (empty = everywhere). */
    static Set<Long> region(Store store, Request request) {
        return store.regionFromCookie(request.cookie("_reg_c"));
    }

    /**
     * The q of search?q=TEXT as the user typed it. The app puts the text into the URL unencoded
     * and its client re-encodes only what a URL cannot hold, so everything after "q=" is the text
     * (an '&' in it does not start another parameter).
     */
    static String rawQ(Request request) {
        String raw = request.rawQuery();
        int at;
        if (raw.startsWith("q=")) {
            at = 0;
        } else {
            int i = raw.indexOf("&q=");
            if (i < 0) {
                String q = request.param("q");
                return q == null ? "" : q;
            }
            at = i + 1;
        }
        return Request.decode(raw.substring(at + 2), false);
    }

    /** Active ads that match the search, in the region, sorted (latest first unless `sort`). */
    static List<Store.Ad> run(Store store, Store.Search s, Set<Long> region) {
        Set<Long> categories = s.category == 0 ? null : store.categoryAndDescendants(s.category);
        List<String> words = new ArrayList<>();
        if (s.q != null)
            for (String w : s.q.toLowerCase(Locale.ROOT).split("\\s+"))
                if (!w.isEmpty()) words.add(w);

        List<Store.Ad> result = new ArrayList<>();
        for (Store.Ad ad : store.ads.values()) {
            if (ad.status != 1) continue;
            if (categories != null && !categories.contains(ad.category)) continue;
            if (!store.adInRegion(ad, region)) continue;
            if (!words.isEmpty()) {
                String text = (ad.title + " " + ad.body).toLowerCase(Locale.ROOT);
                boolean all = true;
                for (String w : words)
                    if (!text.contains(w)) all = false;
                if (!all) continue;
            }
            if (!matches(store, ad, s.filter)) continue;
            result.add(ad);
        }
        sort(result, first(s.filter, "sort"));
        return result;
    }

    /**
     * Sort keys of the filter: "date" oldest first, "Date" latest first, "price" cheapest first,
     * "Price" dearest first; none = latest first.
     */
    static void sort(List<Store.Ad> ads, String sort) {
        Store.sortLatestFirst(ads);
        if ("date".equals(sort)) {
            Collections.reverse(ads);
        } else if ("price".equals(sort) || "Price".equals(sort)) {
            final int sign = "price".equals(sort) ? 1 : -1;
            Collections.sort(ads, new Comparator<Store.Ad>() {
                @Override
                public int compare(Store.Ad a, Store.Ad b) {
                    return sign * Double.compare(price(a), price(b));
                }
            });
        }
    }

    /** Filter keys: wearout, ownertype, has3d/hasvideo/hasfoto, price_from/price_to, district/metro, adatr_<id>. */
    static boolean matches(Store store, Store.Ad ad, Map<String, List<String>> filter) {
        if (filter == null || filter.isEmpty()) return true;

        String wearout = first(filter, "wearout");
        if (!isBlank(wearout) && !wearout(wearout).equals(wearout(ad.wearout))) return false;

        String ownertype = first(filter, "ownertype");
        if (!isBlank(ownertype) && !ownertype.trim().equals(String.valueOf(ad.ownertype))) return false;

        if ("1".equals(first(filter, "has3d")) && !hasMedia(ad, 2)) return false;
        if ("1".equals(first(filter, "hasvideo")) && !hasMedia(ad, 1)) return false;
        if ("1".equals(first(filter, "hasfoto")) && !hasMedia(ad, 0)) return false;

        Double from = number(first(filter, "price_from"));
        Double to = number(first(filter, "price_to"));
        if (from != null && price(ad) < from) return false;
        if (to != null && price(ad) > to) return false;

        List<Long> places = new ArrayList<>();
        for (String key : new String[]{"district", "metro"})
            if (filter.containsKey(key))
                for (String v : filter.get(key)) {
                    Double d = number(v);
                    if (d != null) places.add(d.longValue());
                }
        if (!places.isEmpty() && !store.adInRegion(ad, new java.util.HashSet<>(places))) return false;

        for (Map.Entry<String, List<String>> e : filter.entrySet()) {
            if (!e.getKey().startsWith("adatr_")) continue;
            long atr;
            try {
                atr = Long.parseLong(e.getKey().substring("adatr_".length()));
            } catch (NumberFormatException ex) {
                continue;
            }
            if (!matchesAdatr(store, ad, atr, e.getValue())) return false;
        }
        return true;
    }

    /**
     * adatr_<id>: "min - max" values are ranges the ad's number must lie in; other values are
     * choices, one of which the ad's value must equal. Attributes whose parent is <id> are sent
     * under the parent's key, so their values count too.
     */
    static boolean matchesAdatr(Store store, Store.Ad ad, long atr, List<String> wanted) {
        List<String> values = new ArrayList<>(ad.values(atr));
        for (Store.Adatr child : store.adatrChildren(atr)) values.addAll(ad.values(child.id));

        List<String> choices = new ArrayList<>();
        for (String w : wanted) {
            if (w == null || w.trim().isEmpty()) continue;
            String[] range = w.split(" - ");
            if (range.length == 2 && number(range[0]) != null && number(range[1]) != null) {
                double min = number(range[0]);
                double max = number(range[1]);
                boolean in = false;
                for (String v : values) {
                    Double d = number(v);
                    if (d != null && d >= min && d <= max) in = true;
                }
                if (!in) return false;
            } else {
                choices.add(w.trim());
            }
        }
        if (choices.isEmpty()) return true;
        for (String v : values)
            if (choices.contains(v.trim())) return true;
        return false;
    }

    private static boolean hasMedia(Store.Ad ad, int gtype) {
        for (Store.Gallery g : ad.gallery)
            if (g.gtype == gtype) return true;
        return false;
    }

    /** The editor sends wearout as 1/2, the filter as new/used. */
    private static String wearout(String v) {
        if (v == null) return "";
        String t = v.trim().toLowerCase(Locale.ROOT);
        if (t.equals("1")) return "new";
        if (t.equals("2")) return "used";
        return t;
    }

    static double price(Store.Ad ad) {
        Double d = number(ad.price);
        return d == null ? 0 : d;
    }

    static Double number(String v) {
        if (v == null) return null;
        String t = v.replaceAll("\\s", "").replace(',', '.');
        if (t.isEmpty()) return null;
        try {
            return Double.parseDouble(t);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static String first(Map<String, List<String>> map, String key) {
        if (map == null) return null;
        List<String> v = map.get(key);
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    private static boolean isBlank(String v) {
        return v == null || v.trim().isEmpty();
    }

    private static Map<String, List<String>> copy(Map<String, List<String>> m) {
        Map<String, List<String>> c = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> e : m.entrySet()) c.put(e.getKey(), new ArrayList<>(e.getValue()));
        return c;
    }

    // endregion
}
