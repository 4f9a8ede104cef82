// Local stand-in of the app's server for tests and the start command: not the real server.
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * §1h: orders and buying online. api-orders, api-order, api-conf, api-cancel, api-fastconf,
 * api-dopayment, and the billing stand-in (api-billing, api-paywait): not a payment service, it
 * takes no payment, so every order it is shown stays unpaid and it ends on its waiting page.
 *
 * Orders are seeded from the data file's "orders" section ({id, ad, buyer, status, aviso,
 * attempts, created, statustime, hours_left}; the seller is the ad's author, the sum its price)
 * and "fastconf_blocked" (usr_ids barred from fast activation). The state is read again whenever
 * Store is reseeded.
 */
public final class OrderRoutes {

    /** Statuses (the app's OrderMy codes). */
    static final int PREPAID = 2, TAKEN = 4, CANCELLED = 6, ONLINEWAIT = 13;
    /** The service's commission on a sale, in percent; the seller sees the sum less it. */
    static final double COMMISSION = 5.0;
    static final int ATTEMPTS = 3;
    static final String BASE = "https://" + StubServer.HOST + StubServer.API_PREFIX;

    static class Order {
        long id;
        long ad;
        long buyer;
        long seller;
        int status;
        String aviso;
        /** Wrong codes the seller may still enter (api-conf). */
        int attempts;
        double summa;
        long created;
        long statusTime;
        /** When the deal must be completed (epoch ms), 0 when there is no limit. */
        long deadline;
    }

    private static Store seededFrom;
    private static final Map<Long, Order> orders = new LinkedHashMap<>();
    /** Fast activation: wrong codes each user may still scan, and the users it is barred for. */
    private static final Map<Long, Integer> fastAttempts = new LinkedHashMap<>();
    private static final Set<Long> fastBlocked = new LinkedHashSet<>();
    private static final Random random = new Random();

    private OrderRoutes() {
    }

    static void register() {
        StubServer.route("orders", new Route() {
            @Override
            public Response handle(Request request) throws Exception {
                return list(request);
            }
        });
        StubServer.route("order", new Route() {
            @Override
            public Response handle(Request request) throws Exception {
                Order o = partyOrder(request);
                if (o == null) return Response.error("access_denied");
                return Response.json(Response.obj("status", "ok", "order", shape(o, request.userId())));
            }
        });
        StubServer.route("conf", new Route() {
            @Override
            public Response handle(Request request) throws Exception {
                return confirm(request);
            }
        });
        StubServer.route("cancel", new Route() {
            @Override
            public Response handle(Request request) throws Exception {
                Order o = partyOrder(request);
                if (o == null || o.seller != request.userId()) return Response.error("access_denied");
                if (o.status == TAKEN || o.status == CANCELLED) return Response.error("order_status");
                setStatus(o, CANCELLED);
                return Response.ok();
            }
        });
        StubServer.route("fastconf", new Route() {
            @Override
            public Response handle(Request request) throws Exception {
                return fastConfirm(request);
            }
        });
        StubServer.route("dopayment", new Route() {
            @Override
            public Response handle(Request request) throws Exception {
                return doPayment(request);
            }
        });
        StubServer.route("billing", new Route() {
            @Override
            public Response handle(Request request) throws Exception {
                // Nothing is paid here: the page sends the browser on to the waiting page.
                String next = BASE + "paywait?order=" + request.longParam("order", 0);
                return html("<meta http-equiv=\"refresh\" content=\"0; url=" + next + "\">Payment service");
            }
        });
        StubServer.route("paywait", new Route() {
            @Override
            public Response handle(Request request) throws Exception {
                return html("The payment has not been received yet.");
            }
        });
    }

    // region endpoints

    /** POST page (from 1), pageSize, userType? (0 my purchases, 1 my sales): {status, list:[ORDER]}. */
    static Response list(Request request) throws Exception {
        long me = request.userId();
        if (me == 0) return Response.error("not_auth");
        int type = request.intParam("userType", -1);
        List<Order> mine = new ArrayList<>();
        for (Order o : state().values())
            if ((type != 1 && o.buyer == me) || (type != 0 && o.seller == me)) mine.add(o);
        Collections.sort(mine, new Comparator<Order>() {
            @Override
            public int compare(Order a, Order b) {
                if (a.created != b.created) return a.created > b.created ? -1 : 1;
                return Long.compare(b.id, a.id);
            }
        });
        JSONArray arr = new JSONArray();
        int size = Math.max(1, request.intParam("pageSize", 20));
        for (Order o : Shapes.page(mine, request.intParam("page", 1) - 1, size)) arr.put(shape(o, me));
        return Response.json(Response.obj("status", "ok", "list", arr));
    }

    /** POST obj, code: the buyer's code moves a prepaid order on; a wrong one costs an attempt. */
    static Response confirm(Request request) throws Exception {
        Order o = partyOrder(request);
        if (o == null || o.seller != request.userId()) return Response.error("access_denied");
        if (o.status != PREPAID) return Response.json(Response.obj("status", "error", "errorcode", "order_status"));
        String code = request.param("code") == null ? "" : request.param("code").trim();
        if (o.attempts <= 0 || !code.equals(o.aviso)) {
            o.attempts = Math.max(0, o.attempts - 1);
            return Response.json(Response.obj("status", "error", "errorcode", "error_aviso", "attempt", o.attempts));
        }
        setStatus(o, TAKEN);
        return Response.ok();
    }

    /** POST q: a scanned code of one of my sales; wrong codes count down to a block. */
    static Response fastConfirm(Request request) throws Exception {
        long me = request.userId();
        if (me == 0) return Response.error("not_auth");
        state();
        if (fastBlocked.contains(me)) return Response.error("block_user");
        String q = request.param("q") == null ? "" : request.param("q").trim();
        for (Order o : orders.values()) {
            if (o.seller == me && o.status == PREPAID && q.equals(o.aviso)) {
                setStatus(o, TAKEN);
                fastAttempts.remove(me);
                return Response.json(Response.obj("status", "ok", "order", o.id));
            }
        }
        int left = (fastAttempts.containsKey(me) ? fastAttempts.get(me) : ATTEMPTS) - 1;
        fastAttempts.put(me, left);
        if (left <= 0) fastBlocked.add(me);
        return Response.json(Response.obj("status", "error", "errcode", "error_aviso", "attempt", Math.max(0, left)));
    }

    /**
     * POST obj (ad), summa, provider, cardname: opens an order waiting for online payment and
     * gives the billing page. The sum must be the ad's price.
     */
    static Response doPayment(Request request) throws Exception {
        long me = request.userId();
        Store.Ad ad = Store.get().ads.get(request.longParam("obj", 0));
        if (me == 0) return payError("Sign in to buy online");
        if (ad == null || ad.status != 1 || ad.nosafe != 1 || ad.online != 1)
            return payError("This item cannot be bought online");
        if (ad.usr == me) return payError("This is your own ad");
        String summa = request.param("summa");
        if (summa == null || Math.abs(parse(summa) - parse(ad.price)) > 0.001)
            return payError("The sum does not match the price");
        Order o = new Order();
        o.id = Store.get().newId();
        o.ad = ad.id;
        o.buyer = me;
        o.seller = ad.usr;
        o.summa = parse(ad.price);
        o.aviso = String.format(Locale.ROOT, "%08d", random.nextInt(100000000));
        o.attempts = ATTEMPTS;
        o.created = System.currentTimeMillis();
        o.statusTime = o.created;
        o.status = ONLINEWAIT;
        state().put(o.id, o);
        return Response.json(Response.obj("status", "ok", "serviceURL", BASE + "billing?order=" + o.id, "order", o.id));
    }

    // endregion

    /** ORDER as the viewer sees it: the seller gets the sum less the commission, only the buyer the code. */
    static JSONObject shape(Order o, long viewer) throws Exception {
        Store store = Store.get();
        Store.Ad ad = store.ads.get(o.ad);
        Store.User buyer = store.users.get(o.buyer);
        Store.User seller = store.users.get(o.seller);
        boolean isBuyer = viewer == o.buyer;
        double sum = isBuyer ? o.summa : o.summa * (100.0 - COMMISSION) / 100.0;
        JSONObject j = new JSONObject();
        j.put("id", o.id);
        j.put("summa", String.format(Locale.ROOT, "%.2f", sum));
        j.put("basesumma", String.format(Locale.ROOT, "%.2f", o.summa));
        j.put("laststatus", o.status);
        j.put("member", isBuyer ? 0 : 1);
        j.put("seller", o.seller);
        j.put("seller_name", name(seller));
        j.put("buyer", o.buyer);
        j.put("buyer_name", name(buyer));
        j.put("productid", o.ad);
        j.put("title", ad == null ? "" : ad.title);
        j.put("pubdate", Store.formatDate(o.created, Shapes.PUBDATE));
        j.put("statustime", Store.formatDate(o.statusTime, Shapes.PUBDATE));
        boolean open = o.status != TAKEN && o.status != CANCELLED;
        j.put("curendtimemillis", open && o.deadline > 0 ? Math.max(0, o.deadline - System.currentTimeMillis()) : 0);
        j.put("clbuyer", Response.obj("clubable", Shapes.clubable(store, buyer, viewer)));
        j.put("clseller", Response.obj("clubable", Shapes.clubable(store, seller, viewer)));
        if (isBuyer) j.put("aviso", o.aviso);
        return j;
    }

    /** The order named by `obj` when the session user is its buyer or seller, else null. */
    private static Order partyOrder(Request request) {
        Order o = state().get(request.longParam("obj", 0));
        long me = request.userId();
        return o != null && me != 0 && (o.buyer == me || o.seller == me) ? o : null;
    }

    private static void setStatus(Order o, int status) {
        o.status = status;
        o.statusTime = System.currentTimeMillis();
    }

    private static String name(Store.User u) {
        return u == null ? "" : (u.fname + " " + u.lname).trim();
    }

    private static double parse(String number) {
        try {
            return Double.parseDouble(number.replaceAll("\\s", ""));
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    private static Response payError(String comment) {
        return Response.json(Response.obj("status", "error", "comment", comment));
    }

    private static Response html(String body) {
        return new Response(200, "text/html; charset=utf-8",
                ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    /** The orders, read again from the seed after Store.reset(). */
    static Map<Long, Order> state() {
        Store store = Store.get();
        if (seededFrom != store) {
            seededFrom = store;
            orders.clear();
            fastAttempts.clear();
            fastBlocked.clear();
            try {
                JSONArray arr = store.seed.optJSONArray("orders");
                for (int i = 0; arr != null && i < arr.length(); i++) {
                    JSONObject s = arr.getJSONObject(i);
                    Order o = new Order();
                    o.id = s.getLong("id");
                    o.ad = s.getLong("ad");
                    o.buyer = s.getLong("buyer");
                    Store.Ad ad = store.ads.get(o.ad);
                    o.seller = ad.usr;
                    o.summa = parse(ad.price);
                    o.status = s.getInt("status");
                    o.aviso = s.getString("aviso");
                    o.attempts = s.optInt("attempts", ATTEMPTS);
                    o.created = Store.parseDate(s.getString("created"));
                    o.statusTime = Store.parseDate(s.optString("statustime", s.getString("created")));
                    o.deadline = s.has("hours_left") ? System.currentTimeMillis() + s.getLong("hours_left") * 3600000L : 0;
                    orders.put(o.id, o);
                }
                JSONArray blocked = store.seed.optJSONArray("fastconf_blocked");
                for (int i = 0; blocked != null && i < blocked.length(); i++) fastBlocked.add(blocked.getLong(i));
            } catch (Exception e) {
                throw new IllegalStateException("orders in the stub data unreadable: " + e, e);
            }
        }
        return orders;
    }
}
