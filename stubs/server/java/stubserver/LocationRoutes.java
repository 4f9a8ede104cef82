// Local stand-in of the app's server for tests and the start command: not the real server.
package stubserver;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * §1i: api-mylocation, api-geotrace, api-getcontour, api-getlocation, api-deflocation and
 * api-filterlocation. Cities are the contours with parent 0; districts (intown=1) and metro
 * stations (metro=1) lie below them.
 */
public final class LocationRoutes {

    private LocationRoutes() {
    }

    static void register() {
        StubServer.route("mylocation", new Route() {
            @Override
            public Response handle(Request request) throws Exception {
                // The city for this machine: the first city of the data file.
                List<Store.Contour> list = new ArrayList<>();
                Store.Contour first = firstCity(Store.get());
                if (first != null) list.add(first);
                return Response.json(Response.obj("status", "ok", "contour", Shapes.contours(list)));
            }
        });
        StubServer.route("geotrace", new Route() {
            @Override
            public Response handle(Request request) throws Exception {
                Store.Contour city = nearestCity(Store.get(), CatalogRoutes.number(request.param("lat")),
                        CatalogRoutes.number(request.param("lon")));
                return Response.json(Response.obj("status", "ok",
                        "contour", city == null ? new JSONObject() : Shapes.contour(city)));
            }
        });
        StubServer.route("getcontour", new Route() {
            @Override
            public Response handle(Request request) throws Exception {
                String text = request.param("search");
                if (text == null) text = request.param("q");
                return Response.json(Shapes.contours(suggest(Store.get(), text, "1".equals(request.param("full")))));
            }
        });
        StubServer.route("getlocation", new Route() {
            @Override
            public Response handle(Request request) throws Exception {
                Store store = Store.get();
                List<Store.Contour> list = new ArrayList<>();
                String ids = request.param("ids");
                if (ids != null)
                    for (String id : ids.split(";")) {
                        Double d = CatalogRoutes.number(id);
                        Store.Contour c = d == null ? null : store.contours.get(d.longValue());
                        if (c != null && !list.contains(c)) list.add(c);
                    }
                return Response.json(Response.obj("status", "ok", "locations", Shapes.contours(list)));
            }
        });
        StubServer.route("deflocation", new Route() {
            @Override
            public Response handle(Request request) throws Exception {
                return Response.json(Response.obj("status", "ok", "contour", Shapes.contours(cities(Store.get()))));
            }
        });
        StubServer.route("filterlocation", new Route() {
            @Override
            public Response handle(Request request) throws Exception {
                // Districts and metro stations below the region of the _reg_c cookie.
                Store store = Store.get();
                Set<Long> region = store.regionFromCookie(request.cookie("_reg_c"));
                List<Store.Contour> intown = new ArrayList<>();
                List<Store.Contour> metro = new ArrayList<>();
                if (!region.isEmpty())
                    for (Store.Contour c : store.contours.values()) {
                        if (region.contains(c.id) || !store.contourWithin(c.id, region)) continue;
                        if (c.intown == 1) intown.add(c);
                        if (c.metro == 1) metro.add(c);
                    }
                return Response.json(Response.obj("status", "ok",
                        "intown", Shapes.contours(intown), "metro", Shapes.contours(metro)));
            }
        });
    }

    static List<Store.Contour> cities(Store store) {
        List<Store.Contour> list = new ArrayList<>();
        for (Store.Contour c : store.contours.values())
            if (c.parent == 0) list.add(c);
        return list;
    }

    static Store.Contour firstCity(Store store) {
        List<Store.Contour> cities = cities(store);
        return cities.isEmpty() ? null : cities.get(0);
    }

    /** The city nearest to lat/lon; the first city when they are missing. */
    static Store.Contour nearestCity(Store store, Double lat, Double lon) {
        if (lat == null || lon == null) return firstCity(store);
        Store.Contour best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Store.Contour c : cities(store)) {
            if (c.lat == null || c.lon == null) continue;
            double dLat = c.lat - lat;
            double dLon = (c.lon - lon) * Math.cos(Math.toRadians(lat));
            double d = dLat * dLat + dLon * dLon;
            if (d < bestDistance) {
                bestDistance = d;
                best = c;
            }
        }
        return best == null ? firstCity(store) : best;
    }

    /**
     * Contours whose title (or a word of it) starts with the text, case-insensitively. Cities only,
     * or every contour (districts and metro too) with full=1.
     */
    static List<Store.Contour> suggest(Store store, String text, boolean full) {
        List<Store.Contour> list = new ArrayList<>();
        if (text == null || text.trim().isEmpty()) return list;
        String t = text.trim().toLowerCase(Locale.ROOT);
        for (Store.Contour c : store.contours.values()) {
            if (!full && (c.metro == 1 || c.intown == 1)) continue;
            String title = c.title.toLowerCase(Locale.ROOT);
            boolean hit = title.startsWith(t);
            for (String word : title.split("[\\s-]+"))
                if (word.startsWith(t)) hit = true;
            if (hit) list.add(c);
        }
        return list;
    }
}
