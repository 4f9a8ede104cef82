// Local stand-in of the app's server for tests and the start command: not the real server.
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * §1e list/status and §1g: the signed-in user's own ads, bookmarks (favourites) and saved searches
 * (subscriptions). State lives in Store (Ad.status/usr, User.favourites/subscriptions). Every
 * endpoint needs a session user; without one it answers {status:"error", errcode:"not_logged"}.
 */
public final class MyListRoutes {

    private MyListRoutes() {
    }

    static void register() {
        StubServer.route("favour", new Route() {
            @Override
            public Response handle(Request request) throws Exception {
                return favour(request);
            }
        });
        StubServer.route("subscribe", new Route() {
            @Override
            public Response handle(Request request) throws Exception {
                return subscribe(request);
            }
        });
        StubServer.route("status", new Route() {
            @Override
            public Response handle(Request request) throws Exception {
                return status(request);
            }
        });
        StubServer.route("list", new Route() {
            @Override
            public Response handle(Request request) throws Exception {
                return list(request);
            }
        });
        StubServer.route("flist", new Route() {
            @Override
            public Response handle(Request request) throws Exception {
                return flist(request);
            }
        });
        StubServer.route("slist", new Route() {
            @Override
            public Response handle(Request request) throws Exception {
                return slist(request);
            }
        });
        StubServer.route("delfavour", new Route() {
            @Override
            public Response handle(Request request) throws Exception {
                Store.User me = request.user();
                if (me == null) return notLogged();
                me.favourites.clear();
                return Response.ok();
            }
        });
        StubServer.route("delallsubscribe", new Route() {
            @Override
            public Response handle(Request request) throws Exception {
                Store.User me = request.user();
                if (me == null) return notLogged();
                me.subscriptions.clear();
                return Response.ok();
            }
        });
    }

    static Response notLogged() {
        return Response.error("not_logged");
    }

    /** favour POST obj: toggles the bookmark → {status:"ok", favour:1|0}. */
    static Response favour(Request request) throws Exception {
        Store.User me = request.user();
        if (me == null) return notLogged();
        Store.Ad ad = Store.get().ads.get(request.longParam("obj", 0));
        if (ad == null) return Response.error("not_found");
        boolean on = !me.favourites.remove(ad.id);
        if (on) me.favourites.add(ad.id);
        return Response.json(Response.obj("status", "ok", "favour", on ? 1 : 0));
    }

    /** subscribe POST obj: toggles the subscription → {status:"ok", subscribe:1|0}. */
    static Response subscribe(Request request) throws Exception {
        Store.User me = request.user();
        if (me == null) return notLogged();
        Store.Ad ad = Store.get().ads.get(request.longParam("obj", 0));
        if (ad == null) return Response.error("not_found");
        boolean on = !me.subscriptions.remove(ad.id);
        if (on) me.subscriptions.add(ad.id);
        return Response.json(Response.obj("status", "ok", "subscribe", on ? 1 : 0));
    }

    /**
     * status POST list="id[,id...]", status (0 draft, 1 active, 2 sold, 3 deleted): the owner's
     * change. Every id must be one of the user's ads, else nothing changes and access_denied comes back.
     */
    static Response status(Request request) throws Exception {
        Store.User me = request.user();
        if (me == null) return notLogged();
        int status = request.intParam("status", -1);
        if (status < 0 || status > 3) return Response.error("bad_status");
        Store store = Store.get();
        List<Store.Ad> ads = new ArrayList<>();
        String list = request.param("list");
        for (String s : (list == null ? "" : list).split(",")) {
            if (s.trim().isEmpty()) continue;
            Store.Ad ad;
            try {
                ad = store.ads.get(Long.parseLong(s.trim()));
            } catch (NumberFormatException e) {
                ad = null;
            }
            if (ad == null || ad.usr != me.id) return Response.error("access_denied");
            ads.add(ad);
        }
        if (ads.isEmpty()) return Response.error("empty_list");
        for (Store.Ad ad : ads) {
            ad.status = status;
            ad.changedate = System.currentTimeMillis();
        }
        return Response.ok();
    }

    /**
     * list POST page (from 1), pageSize, filter? ("1,101", "0", "2"; none = every status but 3):
     * {status:"ok", list:[{ad, clubable, adgallery}], total}, latest first.
     */
    static Response list(Request request) throws Exception {
        Store.User me = request.user();
        if (me == null) return notLogged();
        Store store = Store.get();
        Set<Integer> statuses = new HashSet<>();
        String filter = request.param("filter");
        if (filter != null)
            for (String s : filter.split(","))
                if (!s.trim().isEmpty()) statuses.add(Integer.parseInt(s.trim()));
        List<Store.Ad> mine = new ArrayList<>();
        for (Store.Ad ad : store.ads.values())
            if (ad.usr == me.id && (statuses.isEmpty() ? ad.status != 3 : statuses.contains(ad.status)))
                mine.add(ad);
        Store.sortLatestFirst(mine);
        int size = Math.max(1, request.intParam("pageSize", 20));
        JSONArray arr = new JSONArray();
        for (Store.Ad ad : Shapes.page(mine, request.intParam("page", 1) - 1, size)) {
            JSONObject o = Response.obj("ad", Shapes.ad(store, ad, me.id),
                    "clubable", Shapes.clubable(store, me, me.id), "adgallery", Shapes.galleryList(ad));
            arr.put(o);
        }
        return Response.json(Response.obj("status", "ok", "list", arr, "total", mine.size()));
    }

    /** flist: {status:"ok", list:[{id, title, price, img?}]}, in the order bookmarked. */
    static Response flist(Request request) throws Exception {
        Store.User me = request.user();
        if (me == null) return notLogged();
        Store store = Store.get();
        JSONArray arr = new JSONArray();
        for (Iterator<Long> it = me.favourites.iterator(); it.hasNext(); ) {
            Store.Ad ad = store.ads.get(it.next());
            if (ad == null) continue;
            arr.put(item(ad, Response.obj("id", ad.id)));
        }
        return Response.json(Response.obj("status", "ok", "list", arr));
    }

    /**
     * slist?page=P&pageSize=N (P from 1): {status:"ok", list:[{ad, id, title, price, img?}]}. The
     * subscription id is the ad id (one subscription per ad and user).
     */
    static Response slist(Request request) throws Exception {
        Store.User me = request.user();
        if (me == null) return notLogged();
        Store store = Store.get();
        List<Store.Ad> subscribed = new ArrayList<>();
        for (long id : me.subscriptions) {
            Store.Ad ad = store.ads.get(id);
            if (ad != null) subscribed.add(ad);
        }
        int size = Math.max(1, request.intParam("pageSize", 20));
        JSONArray arr = new JSONArray();
        for (Store.Ad ad : Shapes.page(subscribed, request.intParam("page", 1) - 1, size))
            arr.put(item(ad, Response.obj("ad", ad.id, "id", ad.id)));
        return Response.json(Response.obj("status", "ok", "list", arr));
    }

    /** Adds title, price and img (the first photo, or a "noimage" path) to a list entry. */
    private static JSONObject item(Store.Ad ad, JSONObject o) throws Exception {
        o.put("title", ad.title);
        o.put("price", ad.price);
        Store.Gallery photo = ad.firstPhoto();
        o.put("img", photo == null ? "/images/noimage.png" : photo.value);
        return o;
    }
}
