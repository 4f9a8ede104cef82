// Local stand-in of the app's server for tests and the start command: not the real server.
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * §1e write side: api-add, api-edit, api-newattr, api-delattr, api-addimage, api-addpano,
 * api-addvideo and api-delimage. Every endpoint works on one of the session user's own ads.
 * Uploaded pictures go into Store.images under the paths the replies hand out, so /images/...
 * and api-loadimage serve them.
 */
public final class AdEditRoutes {

    /** Most gallery items an ad may hold (the editor's grid has ten cells). */
    public static final int MAX_GALLERY = 10;
    public static final int MAX_TITLE = 70;
    public static final int MAX_BODY = 350;

    private static final Pattern ADATR_KEY = Pattern.compile("^adatr_(\\d+)$");
    private static final Pattern FREE_KEY = Pattern.compile("^free_title_(\\d+)$");

    private AdEditRoutes() {
    }

    static void register() {
        StubServer.route("add", new Route() {
            @Override
            public Response handle(Request request) throws Exception {
                return add(request);
            }
        });
        StubServer.route("edit", new Route() {
            @Override
            public Response handle(Request request) throws Exception {
                return edit(request);
            }
        });
        StubServer.route("newattr", new Route() {
            @Override
            public Response handle(Request request) throws Exception {
                return newAttr(request);
            }
        });
        StubServer.route("delattr", new Route() {
            @Override
            public Response handle(Request request) throws Exception {
                return delAttr(request);
            }
        });
        StubServer.route("addimage", new Route() {
            @Override
            public Response handle(Request request) throws Exception {
                return addImage(request, false);
            }
        });
        StubServer.route("addpano", new Route() {
            @Override
            public Response handle(Request request) throws Exception {
                return addImage(request, true);
            }
        });
        StubServer.route("addvideo", new Route() {
            @Override
            public Response handle(Request request) throws Exception {
                return addVideo(request);
            }
        });
        StubServer.route("delimage", new Route() {
            @Override
            public Response handle(Request request) throws Exception {
                return delImage(request);
            }
        });
    }

    // region endpoints

    /** add (GET): a new, blank draft of the session user → {status:"ok", id}. */
    static Response add(Request request) {
        Store.User me = request.user();
        if (me == null) return Response.error("not_logged");
        Store store = Store.get();
        Store.Ad ad = new Store.Ad();
        ad.id = store.newId();
        ad.uuid = java.util.UUID.randomUUID().toString();
        ad.status = 0;
        ad.usr = me.id;
        ad.title = "";
        ad.body = "";
        ad.price = "0";
        ad.addr = "";
        ad.locations = "";
        ad.wearout = "";
        ad.ownertype = me.individ;
        ad.pubdate = System.currentTimeMillis();
        ad.changedate = ad.pubdate;
        store.ads.put(ad.id, ad);
        return Response.json(Response.obj("status", "ok", "id", ad.id));
    }

    /**
     * edit (POST): checks every field, then stores them all, or nothing when one is wrong. A draft
     * (status 0) may be blank; an active ad (status 1) needs a title, a category and, in property,
     * an address, and may not share its title with another active ad of the same user.
     * ok → {status:"ok", ad:{id, changedate, adfreeatr}};
     * error → {status:"error", ad:{errors_list:[{err_code, error_field}]}}.
     */
    static Response edit(Request request) throws Exception {
        Store store = Store.get();
        Store.User me = request.user();
        List<JSONObject> errors = new ArrayList<>();
        if (me == null) return editError(errors, "not_logged", "obj");
        Store.Ad ad = store.ads.get(request.longParam("obj", 0));
        if (ad == null || ad.usr != me.id || ad.status == 3) return editError(errors, "access_denied", "obj");

        int status = request.intParam("status", -1);
        if (status < 0 || status > 2) error(errors, "bad_value", "status");

        long categoryId = request.longParam("category", 0);
        Store.Category category = store.categories.get(categoryId);
        if (category == null && (categoryId != 0 || status == 1)) error(errors, "bad_value", "category");

        String title = text(request, "title");
        if (title.length() > MAX_TITLE) error(errors, "too_long", "title");
        if (status == 1 && title.isEmpty()) error(errors, "empty", "title");

        String addr = text(request, "addr");
        if (status == 1 && addr.isEmpty() && category != null && "Property".equals(root(store, category).title))
            error(errors, "empty", "addr");

        String body = text(request, "body");
        if (body.length() > MAX_BODY) error(errors, "too_long", "body");

        String price = "0";
        if (request.param("price") != null) {
            try {
                double p = Double.parseDouble(request.param("price").trim());
                if (p < 0) throw new NumberFormatException();
                price = p == Math.floor(p) ? String.valueOf((long) p) : String.valueOf(p);
            } catch (NumberFormatException e) {
                error(errors, "bad_value", "price");
            }
        }

        int ownertype = request.intParam("ownertype", -1);
        if (ownertype != 0 && ownertype != 1) error(errors, "bad_value", "ownertype");

        String wearout = "";
        if (request.param("wearout") != null) {
            String w = request.param("wearout").trim();
            if (w.equals("1") || w.equals("new")) wearout = "new";
            else if (w.equals("2") || w.equals("used")) wearout = "used";
            else error(errors, "bad_value", "wearout");
        }

        String locations = text(request, "locations");
        for (String s : locations.split(";")) {
            if (s.trim().isEmpty()) continue;
            try {
                if (!store.contours.containsKey(Long.parseLong(s.trim()))) error(errors, "bad_value", "locations");
            } catch (NumberFormatException e) {
                error(errors, "bad_value", "locations");
            }
        }

        // Attribute values: each must belong to the category's ad class and fit its definition.
        List<Store.AtrValue> adatr = new ArrayList<>();
        Store.AdClass adClass = category == null ? null : store.adclasses.get(category.adclass);
        for (Map.Entry<String, List<String>> e : request.form().entrySet()) {
            Matcher m = ADATR_KEY.matcher(e.getKey());
            if (!m.matches()) continue;
            long atrId = Long.parseLong(m.group(1));
            Store.Adatr def = adClass == null ? null : inClass(adClass, atrId);
            for (String value : e.getValue()) {
                if (def == null || !fits(adClass, def, value)) {
                    error(errors, "bad_value", e.getKey());
                } else if (!value.trim().isEmpty()) {
                    adatr.add(new Store.AtrValue(atrId, value.trim(), def.grp));
                }
            }
        }

        // Free attributes: only those made by api-newattr for this ad, each with a title and a value.
        Map<String, List<String>> form = request.form();
        List<String[]> free = new ArrayList<>();
        for (String key : form.keySet()) {
            Matcher m = FREE_KEY.matcher(key);
            if (!m.matches()) continue;
            long id = Long.parseLong(m.group(1));
            String ftitle = text(request, key);
            String fvalue = text(request, "free_value_" + id);
            if (freeAtr(ad, id) == null) error(errors, "bad_value", key);
            else if (ftitle.isEmpty() || fvalue.isEmpty()) error(errors, "empty", key);
            else free.add(new String[]{String.valueOf(id), ftitle, fvalue});
        }

        if (status == 1 && errors.isEmpty()) {
            for (Store.Ad other : store.ads.values())
                if (other.id != ad.id && other.usr == me.id && other.status == 1 && other.title.trim().equalsIgnoreCase(title))
                    error(errors, "ad_dublicate", "title");
        }
        if (!errors.isEmpty()) return editError(errors, null, null);

        if (ad.status != 1 && status == 1) ad.pubdate = System.currentTimeMillis();
        ad.status = status;
        ad.category = categoryId;
        ad.title = title;
        ad.addr = addr;
        ad.body = body;
        ad.price = price;
        ad.ownertype = ownertype;
        ad.wearout = wearout;
        ad.locations = locations;
        ad.nosafe = "on".equals(request.param("nosafe")) ? 1 : 0;
        ad.lat = null;
        ad.lon = null;
        if (!ad.locationIds().isEmpty()) {
            Store.Contour c = store.contours.get(ad.locationIds().get(0));
            ad.lat = c.lat;
            ad.lon = c.lon;
        }
        ad.adatr.clear();
        ad.adatr.addAll(adatr);
        for (String[] f : free) {
            Store.FreeAtr fa = freeAtr(ad, Long.parseLong(f[0]));
            fa.title = f[1];
            fa.value = f[2];
        }
        ad.changedate = System.currentTimeMillis();

        JSONArray freeList = new JSONArray();
        for (Store.FreeAtr f : ad.freeAtrs)
            freeList.put(Response.obj("id", f.id, "title", f.title, "value", f.value, "position", f.position));
        JSONObject reply = Response.obj("id", ad.id,
                "changedate", Store.formatDate(ad.changedate, "dd.MM.yyyy HH:mm:ss"), "adfreeatr", freeList);
        return Response.json(Response.obj("status", "ok", "ad", reply));
    }

    /** newattr?obj=AD (GET): a new, empty free attribute of the ad → {status:"ok", attrid}. */
    static Response newAttr(Request request) {
        Store.Ad ad = ownAd(request, request.longParam("obj", 0));
        if (ad == null) return Response.error("access_denied");
        Store.FreeAtr fa = new Store.FreeAtr();
        fa.id = Store.get().newId();
        fa.title = "";
        fa.value = "";
        for (Store.FreeAtr f : ad.freeAtrs) fa.position = Math.max(fa.position, f.position + 1);
        ad.freeAtrs.add(fa);
        return Response.json(Response.obj("status", "ok", "attrid", fa.id));
    }

    /** delattr?obj=ATTR (GET): removes a free attribute of one of the user's ads. */
    static Response delAttr(Request request) {
        long id = request.longParam("obj", 0);
        Store.User me = request.user();
        if (me == null) return Response.error("not_logged");
        for (Store.Ad ad : Store.get().ads.values()) {
            if (ad.usr != me.id) continue;
            for (Iterator<Store.FreeAtr> it = ad.freeAtrs.iterator(); it.hasNext(); ) {
                if (it.next().id == id) {
                    it.remove();
                    return Response.ok();
                }
            }
        }
        return Response.error("not_found");
    }

    /**
     * addimage / addpano?gtype=2 (multipart POST ad, obj?, file part tmpfoto): a new picture, or
     * with obj a new file for that picture (which keeps its id, position and type) →
     * {status:"ok", id, adgallery:{id, value, big, position, gtype}}.
     */
    static Response addImage(Request request, boolean pano) throws Exception {
        Store store = Store.get();
        Store.Ad ad = ownAd(request, request.longParam("ad", 0));
        if (ad == null) return Response.error("access_denied");
        Request.FilePart file = request.file("tmpfoto");
        if (file == null || !isPicture(file.bytes)) return Response.error("no_file");
        Store.Gallery g;
        if (request.param("obj") != null) {
            g = store.gallery(request.longParam("obj", 0));
            if (g == null || g.ad != ad.id || g.gtype == 1) return Response.error("not_found");
        } else {
            if (ad.gallery.size() >= MAX_GALLERY) return Response.error("too_many");
            g = new Store.Gallery();
            g.id = store.newId();
            g.ad = ad.id;
            g.gtype = pano ? 2 : 0;
            for (Store.Gallery other : ad.gallery) g.position = Math.max(g.position, other.position + 1);
            ad.gallery.add(g);
        }
        // A new file gets new paths, so nothing cached under the old ones is shown for it.
        long version = store.newId();
        g.value = "/images/u" + version + "s.png";
        g.big = "/images/u" + version + "b.png";
        store.images.put(g.value, file.bytes);
        store.images.put(g.big, file.bytes);
        ad.changedate = System.currentTimeMillis();
        return Response.json(Response.obj("status", "ok", "id", g.id, "adgallery", Shapes.gallery(g)));
    }

    /** addvideo?gtype=1 (POST ad, link): a video by its web link → {status:"ok", image:{id}}. */
    static Response addVideo(Request request) {
        Store store = Store.get();
        Store.Ad ad = ownAd(request, request.longParam("ad", 0));
        if (ad == null) return Response.error("access_denied");
        String link = text(request, "link");
        if (!link.startsWith("http://") && !link.startsWith("https://")) return Response.error("bad_link");
        if (ad.gallery.size() >= MAX_GALLERY) return Response.error("too_many");
        Store.Gallery g = new Store.Gallery();
        g.id = store.newId();
        g.ad = ad.id;
        g.gtype = 1;
        g.link = link;
        g.value = "/images/v" + g.id + "s.png";
        g.big = "/images/v" + g.id + "b.png";
        for (Store.Gallery other : ad.gallery) g.position = Math.max(g.position, other.position + 1);
        ad.gallery.add(g);
        ad.changedate = System.currentTimeMillis();
        return Response.json(Response.obj("status", "ok", "image", Response.obj("id", g.id)));
    }

    /** delimage (POST obj): removes a picture or video of one of the user's ads. */
    static Response delImage(Request request) {
        Store store = Store.get();
        Store.Gallery g = store.gallery(request.longParam("obj", 0));
        if (g == null || ownAd(request, g.ad) == null) return Response.error("not_found");
        Store.Ad ad = store.ads.get(g.ad);
        ad.gallery.remove(g);
        store.images.remove(g.value);
        store.images.remove(g.big);
        ad.changedate = System.currentTimeMillis();
        return Response.ok();
    }

    // endregion

    // region helpers

    /** The ad when it belongs to the session user and is not deleted, else null. */
    static Store.Ad ownAd(Request request, long id) {
        Store.Ad ad = Store.get().ads.get(id);
        if (ad == null || request.userId() == 0 || ad.usr != request.userId() || ad.status == 3) return null;
        return ad;
    }

    private static String text(Request request, String name) {
        String v = request.param(name);
        return v == null ? "" : v.trim();
    }

    private static Store.FreeAtr freeAtr(Store.Ad ad, long id) {
        for (Store.FreeAtr f : ad.freeAtrs)
            if (f.id == id) return f;
        return null;
    }

    private static Store.Category root(Store store, Store.Category c) {
        while (c.parent != 0 && store.categories.containsKey(c.parent)) c = store.categories.get(c.parent);
        return c;
    }

    private static Store.Adatr inClass(Store.AdClass adClass, long id) {
        List<Store.Adatr> all = new ArrayList<>();
        collect(adClass.adatr, all);
        for (Store.Adatr a : all)
            if (a.id == id) return a;
        return null;
    }

    private static void collect(List<Store.Adatr> list, List<Store.Adatr> into) {
        for (Store.Adatr a : list) {
            into.add(a);
            collect(a.children, into);
        }
    }

    /**
     * Whether a value fits the attribute: a group member takes "1"; int/double within min..max;
     * select/subselect one of the option values of the ad class. An empty value clears it.
     */
    private static boolean fits(Store.AdClass adClass, Store.Adatr def, String value) {
        String v = value.trim();
        if (v.isEmpty()) return true;
        String atts = def.atts;
        if ((atts == null || atts.isEmpty()) && def.parent != 0 && inClass(adClass, def.parent) != null)
            atts = inClass(adClass, def.parent).atts;
        if (atts == null || atts.isEmpty()) return def.grp != 0 && v.equals("1");
        Matcher edit = Pattern.compile("<edit\\b([^>]*)/?>").matcher(atts);
        if (!edit.find()) return false;
        String type = attr(edit.group(1), "type");
        if ("int".equals(type) || "double".equals(type)) {
            try {
                double d = "int".equals(type) ? Long.parseLong(v) : Double.parseDouble(v);
                String min = attr(edit.group(1), "min");
                String max = attr(edit.group(1), "max");
                return (min == null || d >= Double.parseDouble(min)) && (max == null || d <= Double.parseDouble(max));
            } catch (NumberFormatException e) {
                return false;
            }
        }
        if ("select".equals(type) || "subselect".equals(type)) {
            List<Store.Adatr> all = new ArrayList<>();
            collect(adClass.adatr, all);
            for (Store.Adatr a : all) {
                Matcher option = Pattern.compile("<option\\b[^>]*\\bvalue=\"([^\"]*)\"").matcher(a.atts == null ? "" : a.atts);
                while (option.find())
                    if (option.group(1).equals(v)) return true;
            }
            return false;
        }
        return true;
    }

    private static String attr(String attrs, String name) {
        Matcher m = Pattern.compile("\\b" + name + "=\"([^\"]*)\"").matcher(attrs);
        return m.find() ? m.group(1) : null;
    }

    /** PNG or JPEG bytes. */
    private static boolean isPicture(byte[] b) {
        if (b == null || b.length < 4) return false;
        boolean png = (b[0] & 0xFF) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G';
        boolean jpeg = (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xD8;
        return png || jpeg;
    }

    private static void error(List<JSONObject> errors, String code, String field) {
        errors.add(Response.obj("err_code", code, "error_field", field));
    }

    private static Response editError(List<JSONObject> errors, String code, String field) {
        if (code != null) error(errors, code, field);
        return Response.json(Response.obj("status", "error", "ad", Response.obj("errors_list", new JSONArray(errors))));
    }

    // endregion
}
