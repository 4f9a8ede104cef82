// Local stand-in of the app's server for tests and the start command: not the real server.
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * §1a: api-reference, the category tree and the ad classes with their attributes (read by
 * ManagerJSONParsing.parseCategories).
 */
public final class ReferenceRoutes {

    private ReferenceRoutes() {
    }

    static void register() {
        StubServer.route("reference", new Route() {
            @Override
            public Response handle(Request request) throws Exception {
                return Response.json(reference(Store.get()));
            }
        });
    }

    static JSONObject reference(Store store) throws JSONException {
        JSONArray categories = new JSONArray();
        for (Store.Category c : store.categories.values()) {
            JSONObject o = new JSONObject();
            o.put("id", c.id);
            o.put("title", c.title);
            o.put("name", c.name);
            o.put("parent", c.parent);
            o.put("adclass", c.adclass);
            o.put("show_find3d", c.showFind3d);
            o.put("show_auction", c.showAuction);
            o.put("show_freedelivery", c.showFreedelivery);
            o.put("show_typebu", c.showTypebu);
            o.put("show_typenew", c.showTypenew);
            o.put("show_typesale", c.showTypesale);
            o.put("show_sort", c.showSort);
            if (c.allTitle != null) o.put("all_title", c.allTitle);
            if (c.img != null) o.put("img", c.img);
            categories.put(o);
        }

        JSONArray adclasses = new JSONArray();
        for (Store.AdClass c : store.adclasses.values()) {
            JSONObject o = new JSONObject();
            o.put("id", c.id);
            o.put("title", c.title);
            o.put("name", c.name);
            JSONArray atrs = new JSONArray();
            for (Store.Adatr a : c.adatr) atrs.put(adatr(a));
            o.put("adatr", atrs);
            JSONArray groups = new JSONArray();
            for (Store.AdatrGroup g : c.groups) groups.put(Response.obj("id", g.id, "title", g.title));
            o.put("adatrgrp", groups);
            adclasses.put(o);
        }

        JSONObject reply = new JSONObject();
        reply.put("status", "ok");
        reply.put("category", categories);
        reply.put("adclass", adclasses);
        return reply;
    }

    /** ADATR: {id, is_grp?, grp_id?, hideatr, srt, title, atts, parent, reqatr, adatr? (members)}. */
    static JSONObject adatr(Store.Adatr a) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", a.id);
        if (!a.children.isEmpty()) {
            o.put("is_grp", 1);
            JSONArray members = new JSONArray();
            for (Store.Adatr c : a.children) members.put(adatr(c));
            o.put("adatr", members);
        }
        if (a.grp != 0) o.put("grp_id", a.grp);
        o.put("hideatr", a.hideatr);
        o.put("srt", a.srt);
        o.put("title", a.title);
        o.put("atts", a.atts);
        o.put("parent", a.parent);
        o.put("reqatr", a.reqatr);
        return o;
    }
}
