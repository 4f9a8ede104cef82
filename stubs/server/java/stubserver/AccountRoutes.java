// Local stand-in of the app's server for tests and the start command: not the real server.
package stubserver;

import org.json.JSONObject;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

/**
 * §1c: sign-in and the account (read by ManagerJSONParsing.parseLogin). Per session (Session.values):
 * the captcha texts under the captcha's name (registercapture, remindcapture, askemailcapture), the
 * registration code ("confirm_code", "confirm_login") and the new-password code ("newpass_code",
 * "newpass_login"). A code the real server would mail is printed on System.out instead.
 */
public final class AccountRoutes {

    /** 3x5 digits, one string of 15 cells each, row by row. */
    private static final String[] DIGITS = {
            "111101101101111", "010110010010111", "111001111100111", "111001111001111", "101101111001001",
            "111100111001111", "111100111101111", "111001010010010", "111101111101111", "111101111001111"};
    private static final int SCALE = 6;

    private static final Random RANDOM = new Random();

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
                        if (u.unconfirmed)
                            return error("locked", "The registration is not confirmed yet");
                        request.session().userId = u.id;
                        return Response.json(login(store, u));
                    }
                }
                return error("wrong_login", "Wrong login or password");
            }
        });

        // A new user, unconfirmed until api-confirm gets the code "mailed" here.
        StubServer.route("register", new Route() {
            @Override
            public Response handle(Request request) throws Exception {
                Store store = Store.get();
                String login = request.param("login");
                String password = request.param("password");
                if (isBlank(login) || isBlank(password))
                    return error("empty", "Fill in the login and the password");
                if (store.userByLogin(login) != null)
                    return error("login_exists", "This login is already registered");
                Store.User u = newUser(store);
                u.login = login.trim();
                u.email = u.login;
                u.password = password;
                u.individ = "1".equals(request.param("individ")) ? 1 : 0;
                u.unconfirmed = true;
                sendCode(request.session(), "confirm", u.login);
                return Response.ok();
            }
        });

        // The code of the registration (or of its resend): confirms the user and signs them in.
        StubServer.route("confirm", new Route() {
            @Override
            public Response handle(Request request) throws Exception {
                Store store = Store.get();
                Session session = request.session();
                String code = session.values.get("confirm_code");
                Store.User u = store.userByLogin(session.values.get("confirm_login"));
                if (code == null || u == null || !code.equals(trim(request.param("code"))))
                    return error("wrong_code", "Wrong confirmation code");
                session.values.remove("confirm_code");
                session.values.remove("confirm_login");
                u.unconfirmed = false;
                session.userId = u.id;
                return Response.json(login(store, u));
            }
        });

        // Sends a new registration code for a user who has not confirmed yet.
        StubServer.route("resendpassword", new Route() {
            @Override
            public Response handle(Request request) throws Exception {
                Store.User u = Store.get().userByLogin(request.param("login"));
                if (u == null || !u.unconfirmed)
                    return error("unknown_login", "No registration waits for this login");
                sendCode(request.session(), "confirm", u.login);
                return Response.ok();
            }
        });

        // capture?name=N&rnd=R: a picture of a new captcha text, kept in the session under N.
        StubServer.route("capture", new Route() {
            @Override
            public Response handle(Request request) throws Exception {
                String name = request.param("name");
                if (isBlank(name))
                    return error("empty", "No captcha name");
                String text = digits(5);
                request.session().values.put(name, text);
                return Response.png(captcha(text));
            }
        });

        // The remind captcha and a known login: "mails" a code for api-confirmpasswd.
        StubServer.route("remindpassword", new Route() {
            @Override
            public Response handle(Request request) throws Exception {
                Session session = request.session();
                if (!checkCaptcha(session, "remindcapture", request.param("code")))
                    return error("captcha", "Wrong captcha");
                Store.User u = Store.get().userByLogin(request.param("login"));
                if (u == null || u.login == null)
                    return error("unknown_login", "No user with this login");
                sendCode(session, "newpass", u.login);
                return Response.ok();
            }
        });

        // The code from api-remindpassword and the new password.
        StubServer.route("confirmpasswd", new Route() {
            @Override
            public Response handle(Request request) throws Exception {
                Session session = request.session();
                String code = session.values.get("newpass_code");
                Store.User u = Store.get().userByLogin(session.values.get("newpass_login"));
                if (code == null || u == null || !code.equals(trim(request.param("code"))))
                    return error("wrong_code", "Wrong code");
                if (isBlank(request.param("password")))
                    return error("empty", "No password");
                session.values.remove("newpass_code");
                session.values.remove("newpass_login");
                u.password = request.param("password");
                return Response.ok();
            }
        });

        // A question to the support, behind the askemail captcha.
        StubServer.route("feedback", new Route() {
            @Override
            public Response handle(Request request) throws Exception {
                if (!checkCaptcha(request.session(), "askemailcapture", request.param("code")))
                    return error("captcha", "Wrong captcha");
                if (isBlank(request.param("name")) || isBlank(request.param("email")) || isBlank(request.param("ask")))
                    return error("empty", "Fill in every field");
                Map<String, String> message = new LinkedHashMap<>();
                message.put("name", request.param("name"));
                message.put("email", request.param("email"));
                message.put("ask", request.param("ask"));
                Store.get().feedback.add(message);
                return Response.ok();
            }
        });

        // user_id "<prefix>_<id>" of a social network: finds or makes that user and signs them in.
        StubServer.route("oauth", new Route() {
            @Override
            public Response handle(Request request) throws Exception {
                Store store = Store.get();
                String socialId = request.param("user_id");
                if (isBlank(socialId))
                    return error("empty", "No user id");
                Store.User found = null;
                for (Store.User u : store.users.values())
                    if (socialId.equals(u.social)) found = u;
                if (found == null) {
                    found = newUser(store);
                    found.social = socialId;
                    found.email = "";
                    found.fname = isBlank(request.param("nick")) ? socialId : request.param("nick");
                    found.avatara = isBlank(request.param("avatar")) ? "" : request.param("avatar");
                }
                request.session().userId = found.id;
                return Response.json(login(store, found));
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

    private static Response error(String errcode, String message) {
        return Response.json(Response.obj("status", "error", "errcode", errcode, "message", message));
    }

    /** A user with a fresh id (also its clubable id) and today's registration date. */
    private static Store.User newUser(Store store) {
        Store.User u = new Store.User();
        u.id = store.newId();
        u.fname = "";
        u.lname = "";
        u.mname = "";
        u.phone = "";
        u.company = "";
        u.regDate = Store.formatDate(System.currentTimeMillis(), Store.DATE_FORMAT);
        u.avatara = "";
        u.feedback = "";
        store.users.put(u.id, u);
        return u;
    }

    /** Keeps a new 6-digit code for the login under "<kind>_code"/"<kind>_login" and "mails" it. */
    private static void sendCode(Session session, String kind, String login) {
        String code = digits(6);
        session.values.put(kind + "_code", code);
        session.values.put(kind + "_login", login);
        System.out.println("[stub server] " + kind + " code for " + login + ": " + code);
    }

    private static boolean checkCaptcha(Session session, String name, String answer) {
        String text = session.values.get(name);
        return text != null && text.equals(trim(answer));
    }

    private static String digits(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) sb.append(RANDOM.nextInt(10));
        return sb.toString();
    }

    /** The digits drawn dark on light grey, 3x5 cells of SCALE pixels each. */
    private static byte[] captcha(String text) {
        int width = (text.length() * 4 + 3) * SCALE;
        int height = 9 * SCALE;
        int[] pixels = new int[width * height];
        Arrays.fill(pixels, 0xE8E8E8);
        for (int i = 0; i < text.length(); i++) {
            String cells = DIGITS[text.charAt(i) - '0'];
            for (int c = 0; c < 15; c++) {
                if (cells.charAt(c) != '1') continue;
                int x0 = (2 + i * 4 + c % 3) * SCALE;
                int y0 = (2 + c / 3) * SCALE;
                for (int y = y0; y < y0 + SCALE; y++)
                    for (int x = x0; x < x0 + SCALE; x++)
                        pixels[y * width + x] = 0x303030;
            }
        }
        return Images.png(width, height, pixels);
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String trim(String s) {
        return s == null ? null : s.trim();
    }
}
