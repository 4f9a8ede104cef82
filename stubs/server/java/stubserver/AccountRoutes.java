// Local stand-in of the app's server for tests and the start command: not the real server.
package stubserver;

import org.json.JSONObject;

/** §1c: sign-in and the account (read by ManagerJSONParsing.parseLogin). */
public final class AccountRoutes {

    private AccountRoutes() {
    }

    static void register() {
        StubServer.route("auth", new Route() {
            @Override
            public Response handle(Request request) throws Exception {
                Store store = Store.get();
                String login = request.param("login");
                for (Store.User u : store.users.values()) {
                    if (u.login != null && u.login.equalsIgnoreCase(login) && u.password.equals(request.param("password"))) {
                        request.session().userId = u.id;
                        return Response.json(login(store, u));
                    }
                }
                return Response.json(Response.obj("status", "error", "errcode", "wrong_login",
                        "message", "Wrong login or password"));
            }
        });
    }

    /** LOGIN: {status:"ok", clubable:{CLUBABLE + dublic, feedback}}. */
    static JSONObject login(Store store, Store.User u) throws Exception {
        JSONObject clubable = Shapes.clubable(store, u, u.id);
        clubable.put("dublic", u.dublic);
        clubable.put("feedback", u.feedback == null ? "" : u.feedback);
        if (u.avatara == null) clubable.put("avatara", "");
        return Response.obj("status", "ok", "clubable", clubable);
    }
}
