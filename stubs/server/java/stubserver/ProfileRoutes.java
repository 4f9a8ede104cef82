// Local stand-in of the app's server for tests and the start command: not the real server.
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Random;

/**
 * §1d: the signed-in user's profile (viewprofile, editprofile), password (changepasswd), phone
 * confirmation (confirmphone, confirmaccount) and payment card (card, attach). Profile, avatar
 * and password live in Store.User; the phone code lives in the session and is printed with
 * System.out, as an SMS would bring it. Cards and payment providers come from the data file's
 * "payment" section. The billing stand-in answers unpaid: binding a card never succeeds, so
 * every provider page the stand-in hands out is the provider's error page.
 */
public final class ProfileRoutes {

    /** The payment provider's host, which the app watches for the end of a card binding. */
    public static final String PAYMENT_HOST = "www.shop.example";

    /** Session slot of the phone confirmation code. */
    static final String PHONE_CODE = "phone_code";

    private static final Random RANDOM = new Random();

    private ProfileRoutes() {
    }

    static void register() {
        StubServer.route("viewprofile", new Route() {
            @Override
            public Response handle(Request request) throws Exception {
                Store.User me = request.user();
                if (me == null) return notLogged();
                return Response.json(AccountRoutes.login(Store.get(), me));
            }
        });
        StubServer.route("editprofile", new Route() {
            @Override
            public Response handle(Request request) throws Exception {
                return editProfile(request);
            }
        });
        StubServer.route("changepasswd", new Route() {
            @Override
            public Response handle(Request request) throws Exception {
                return changePassword(request);
            }
        });
        StubServer.route("confirmphone", new Route() {
            @Override
            public Response handle(Request request) throws Exception {
                Store.User me = request.user();
                if (me == null) return notLogged();
                if (me.phone == null || me.phone.isEmpty()) return Response.error("no_phone");
                String code = String.valueOf(100000 + RANDOM.nextInt(900000));
                request.session().values.put(PHONE_CODE, code);
                System.out.println("[stubserver] confirmphone code for usr " + me.id + " (" + me.phone + "): " + code);
                return Response.ok();
            }
        });
        StubServer.route("confirmaccount", new Route() {
            @Override
            public Response handle(Request request) throws Exception {
                Store.User me = request.user();
                if (me == null) return notLogged();
                if (!"phone".equals(request.param("confirmflag"))) return Response.error("wrong_flag");
                String code = request.session().values.get(PHONE_CODE);
                if (code == null || !code.equals(request.param("code"))) return Response.error("wrong_code");
                request.session().values.remove(PHONE_CODE);
                me.confirmphone = 1;
                return Response.ok();
            }
        });
        StubServer.route("card", new Route() {
            @Override
            public Response handle(Request request) throws Exception {
                Store.User me = request.user();
                if (me == null) return notLogged();
                JSONObject card = card(Store.get(), me.id);
                return Response.json(Response.obj("status", "ok",
                        "card", card == null ? "" : card.getString("card"),
                        "expired", card == null ? "" : card.getString("expired")));
            }
        });
        StubServer.route("attach", new Route() {
            @Override
            public Response handle(Request request) throws Exception {
                Store.User me = request.user();
                if (me == null) return notLogged();
                return Response.json(providers(Store.get(), me));
            }
        });
    }

    static Response notLogged() {
        return Response.error("not_logged");
    }

    /**
     * editprofile, multipart: fname, email, phone, feedback?, dublic, file part `avatara`. A new
     * phone number is not confirmed. The picture is kept in Store.images under the path handed out.
     */
    static Response editProfile(Request request) throws Exception {
        Store store = Store.get();
        Store.User me = request.user();
        if (me == null) return notLogged();
        me.fname = request.param("fname");
        me.email = request.param("email");
        String phone = request.param("phone");
        if (!digits(phone).equals(digits(me.phone))) me.confirmphone = 0;
        me.phone = phone;
        me.feedback = request.hasParam("feedback") ? request.param("feedback") : "";
        me.dublic = "1".equals(request.param("dublic")) ? 1 : 0;
        Request.FilePart avatar = request.file("avatara");
        if (avatar != null && avatar.bytes.length > 0) {
            String path = "/images/u" + store.newId() + "b.png";
            store.images.put(path, avatar.bytes);
            me.avatara = path;
        }
        return Response.json(AccountRoutes.login(store, me));
    }

    /** changepasswd POST passwd, dublpasswd → ok, or errors in `errors_list[{err_code}]`. */
    static Response changePassword(Request request) throws Exception {
        Store.User me = request.user();
        if (me == null) return passwordError("not_logged");
        String password = request.param("passwd");
        if (password == null || !password.equals(request.param("dublpasswd"))) return passwordError("passwd_mismatch");
        if (password.length() < 6 || password.length() > 20) return passwordError("passwd_length");
        me.password = password;
        return Response.ok();
    }

    private static Response passwordError(String errcode) {
        JSONArray errors = new JSONArray().put(Response.obj("err_code", errcode));
        return Response.json(Response.obj("status", "error", "errors_list", errors));
    }

    /** The user's bound card {usr, card, expired} from the data file, or null. */
    static JSONObject card(Store store, long usrId) {
        JSONArray cards = payment(store).optJSONArray("cards");
        for (int i = 0; cards != null && i < cards.length(); i++) {
            JSONObject card = cards.optJSONObject(i);
            if (card.optLong("usr") == usrId) return card;
        }
        return null;
    }

    /**
     * The providers of the data file, each service with its `serviceURL` on the provider's host.
     * The billing stand-in answers unpaid, so that URL is the provider's error page.
     */
    static JSONArray providers(Store store, Store.User me) throws Exception {
        JSONArray result = new JSONArray(payment(store).optJSONArray("providers").toString());
        for (int i = 0; i < result.length(); i++) {
            JSONArray services = result.getJSONObject(i).optJSONArray("service");
            for (int j = 0; services != null && j < services.length(); j++) {
                JSONObject service = services.getJSONObject(j);
                service.put("serviceURL", "https://" + PAYMENT_HOST + "/payment/safeerror?service="
                        + service.getLong("id") + "&usr=" + me.id + "&status=unpaid");
            }
        }
        return result;
    }

    private static JSONObject payment(Store store) {
        JSONObject payment = store.seed.optJSONObject("payment");
        return payment == null ? new JSONObject() : payment;
    }

    private static String digits(String s) {
        return s == null ? "" : s.replaceAll("\\D", "");
    }
}
