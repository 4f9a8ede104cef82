// Local stand-in of the app's server for tests and the start command: not the real server.
package stubserver;

import org.json.JSONArray;

import java.util.Calendar;
import java.util.List;

/**
 * What the ad screen asks besides the ad itself (§1b blockpersona, §1e claim, myprice, getphone,
 * stat). State lives in Store: Ad.claims, Ad.offers, Ad.phoneViews, Ad.views (each by user and
 * time) and User.blocked. Views are counted by api-getad through recordView.
 */
public final class AdViewRoutes {

    /** The statistic periods (period_list of the owner's ad): value = number of days. */
    static final int[] PERIOD_DAYS = {7, 30};

    private AdViewRoutes() {
    }

    static void register() {
        StubServer.route("getphone", new Route() {
            @Override
            public Response handle(Request request) throws Exception {
                return getPhone(request);
            }
        });
        StubServer.route("claim", new Route() {
            @Override
            public Response handle(Request request) throws Exception {
                return claim(request);
            }
        });
        StubServer.route("myprice", new Route() {
            @Override
            public Response handle(Request request) throws Exception {
                return myPrice(request);
            }
        });
        StubServer.route("stat", new Route() {
            @Override
            public Response handle(Request request) throws Exception {
                return stat(request);
            }
        });
        StubServer.route("blockpersona", new Route() {
            @Override
            public Response handle(Request request) throws Exception {
                return blockPersona(request);
            }
        });
    }

    /** Called by api-getad: a view by anyone but the owner is counted (total and today). */
    static void recordView(Store.Ad ad, long viewer) {
        if (viewer != 0 && viewer == ad.usr) return;
        ad.views.add(new Store.AdEvent(viewer, System.currentTimeMillis(), null));
        ad.view++;
        ad.dayview++;
    }

    /** period_list: [{cur, text, name, value}], the first one current. */
    static JSONArray periods() {
        JSONArray arr = new JSONArray();
        for (int i = 0; i < PERIOD_DAYS.length; i++)
            arr.put(Response.obj("cur", i == 0 ? 1 : 0, "text", "Last " + PERIOD_DAYS[i] + " days",
                    "name", PERIOD_DAYS[i] + " days", "value", PERIOD_DAYS[i]));
        return arr;
    }

    /** getphone POST obj: a signed-in user looks at the seller's phone → {status:"ok", phone}. */
    static Response getPhone(Request request) throws Exception {
        Store.User me = request.user();
        if (me == null) return Response.error("not_logged");
        Store.Ad ad = Store.get().ads.get(request.longParam("obj", 0));
        if (ad == null) return Response.error("not_found");
        ad.phoneViews.add(new Store.AdEvent(me.id, System.currentTimeMillis(), null));
        ad.phoneall++;
        ad.phonenow++;
        Store.User author = Store.get().users.get(ad.usr);
        return Response.json(Response.obj("status", "ok", "phone", author == null ? "" : author.phone));
    }

    /**
     * claim POST ad, claimtype, txt: a complaint (also from a signed-out viewer). The type must be
     * one of claim_type; type 0 ("other") needs a text.
     */
    static Response claim(Request request) throws Exception {
        Store store = Store.get();
        Store.Ad ad = store.ads.get(request.longParam("ad", 0));
        if (ad == null) return Response.error("not_found");
        int type = request.intParam("claimtype", -1);
        boolean known = false;
        for (Store.ClaimType t : store.claimTypes)
            if (t.value.equals(String.valueOf(type))) known = true;
        if (!known) return Response.error("claimtype");
        String txt = request.param("txt") == null ? "" : request.param("txt").trim();
        if (type == 0 && txt.isEmpty()) return Response.error("empty_text");
        Store.Claim c = new Store.Claim();
        c.id = store.newId();
        c.usr = request.userId();
        c.claimtype = type;
        c.txt = txt;
        c.pubdate = System.currentTimeMillis();
        ad.claims.add(c);
        return Response.ok();
    }

    /** myprice POST ad, myprice: a signed-in user offers a price (a positive number). */
    static Response myPrice(Request request) throws Exception {
        Store.User me = request.user();
        if (me == null) return Response.error("not_logged");
        Store.Ad ad = Store.get().ads.get(request.longParam("ad", 0));
        if (ad == null || ad.status != 1) return Response.error("not_found");
        String price = request.param("myprice") == null ? "" : request.param("myprice").replaceAll("\\s", "");
        try {
            if (Double.parseDouble(price) <= 0) return Response.error("price");
        } catch (NumberFormatException e) {
            return Response.error("price");
        }
        ad.offers.add(new Store.AdEvent(me.id, System.currentTimeMillis(), price));
        return Response.ok();
    }

    /**
     * stat POST obj, period (days): the owner's statistics, one point per day up to today, as a
     * top-level array [{view, numb (phone looks), mess (price offers), chat (text messages in the
     * chats about the ad), call (calls in those chats), max, date, day}].
     */
    static Response stat(Request request) throws Exception {
        Store.Ad ad = Store.get().ads.get(request.longParam("obj", 0));
        if (ad == null || request.userId() == 0 || ad.usr != request.userId())
            return Response.error("access_denied");
        int days = request.intParam("period", 0);
        if (days <= 0) return Response.error("period");
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        day.add(Calendar.DATE, 1 - days);
        JSONArray points = new JSONArray();
        int max = 0;
        for (int i = 0; i < days; i++) {
            long from = day.getTimeInMillis();
            day.add(Calendar.DATE, 1);
            long to = day.getTimeInMillis();
            int view = count(ad.views, from, to), numb = count(ad.phoneViews, from, to), mess = count(ad.offers, from, to);
            int chat = countMessages(ad.id, 0, from, to), call = countMessages(ad.id, 1, from, to);
            max = Math.max(max, Math.max(Math.max(view, numb), Math.max(mess, Math.max(chat, call))));
            points.put(Response.obj("view", view, "numb", numb, "mess", mess, "chat", chat, "call", call,
                    "date", Store.formatDate(from, "yyyy-MM-dd"), "day", Store.formatDate(from, "dd.MM.yyyy")));
        }
        for (int i = 0; i < points.length(); i++) points.getJSONObject(i).put("max", max);
        return Response.json(points);
    }

    private static int count(List<Store.AdEvent> events, long from, long to) {
        int n = 0;
        for (Store.AdEvent e : events)
            if (e.time >= from && e.time < to) n++;
        return n;
    }

    /** Messages of the type (0 text, 1 call) in the chats about the ad, sent in [from, to). */
    private static int countMessages(long ad, int type, long from, long to) {
        int n = 0;
        synchronized (ChatRoutes.class) {
            for (ChatRoutes.Chat c : ChatRoutes.state().values())
                if (c.ad == ad)
                    for (ChatRoutes.Message m : c.messages)
                        if (m.type == type && m.time >= from && m.time < to) n++;
        }
        return n;
    }

    /** blockpersona?client=USR: toggles the signed-in user's chat block of USR → {status:1|0}. */
    static Response blockPersona(Request request) throws Exception {
        Store.User me = request.user();
        if (me == null) return Response.error("not_logged");
        long client = request.longParam("client", 0);
        if (!Store.get().users.containsKey(client) || client == me.id) return Response.error("not_found");
        boolean on = !me.blocked.remove(client);
        if (on) me.blocked.add(client);
        return Response.json(Response.obj("status", on ? 1 : 0));
    }
}
