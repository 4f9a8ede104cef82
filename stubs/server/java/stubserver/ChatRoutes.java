// Local stand-in of the app's server for tests and the start command: not the real server.
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * §1f chats: api-getchats, api-getmessages, api-createmessage, api-deletechats, api-getnummessage.
 * Chat endpoints answer a numeric status, 0 = ok.
 *
 * A chat joins two users about an ad (ad 0 = a free chat; there is one free chat per pair). Its
 * messages carry a time (epoch ms, rising through the store), a read mark set when the recipient
 * fetches them, and for media messages (type 1, the calls) an open flag and a vstatus. Deleting a
 * chat hides its messages so far from the user who deleted it; a later message shows the chat
 * again. Chats are seeded from the data file's "chats" section and read again whenever Store is
 * reseeded.
 *
 * addMessage lets tests (as the second user's app would) and the call routes write into a chat.
 */
public final class ChatRoutes {

    public static class Chat {
        public long id;
        /** The ad, 0 for a free chat. */
        public long ad;
        /** The two users. */
        public long a, b;
        public final List<Message> messages = new ArrayList<>();
        /** Per user: messages up to this time are deleted for that user. */
        public final Map<Long, Long> clearedAt = new LinkedHashMap<>();

        public long companion(long user) {
            return user == a ? b : a;
        }

        public boolean has(long user) {
            return user == a || user == b;
        }
    }

    public static class Message {
        public long id;
        public long chat;
        public long usr;
        public long to;
        /** 0 text, 1 media (a call). */
        public int type;
        public String body;
        public long time;
        /** Read by the recipient. */
        public boolean read;
        /** Media messages: the call is open (it rings or runs) until closed. */
        public boolean open;
        /** Media messages: 0 ringing, 2 and above answered on another device. */
        public int vstatus;
        /** Media messages: the type_media asked for (1 video, 2 audio). */
        public int typeMedia;
    }

    private static Store seededFrom;
    private static final Map<Long, Chat> chats = new LinkedHashMap<>();
    private static long lastTime;

    private ChatRoutes() {
    }

    static void register() {
        StubServer.route("getchats", new Route() {
            @Override
            public Response handle(Request request) throws Exception {
                return getChats(request);
            }
        });
        StubServer.route("getmessages", new Route() {
            @Override
            public Response handle(Request request) throws Exception {
                return getMessages(request);
            }
        });
        StubServer.route("createmessage", new Route() {
            @Override
            public Response handle(Request request) throws Exception {
                return createMessage(request);
            }
        });
        StubServer.route("deletechats", new Route() {
            @Override
            public Response handle(Request request) throws Exception {
                return deleteChats(request);
            }
        });
        StubServer.route("getnummessage", new Route() {
            @Override
            public Response handle(Request request) throws Exception {
                return getNumMessage(request);
            }
        });
    }

    // region for tests and other areas

    /**
     * Adds a message from one user to another in their chat about the ad (0 = free chat), making
     * the chat when there is none, as api-createmessage does. A media message (type 1) starts open
     * and ringing; its id is the call's room. Blocks are not checked here.
     */
    public static synchronized Message addMessage(long from, long to, long ad, int type, String body) {
        state();
        Chat chat = find(ad, from, to);
        if (chat == null) {
            chat = new Chat();
            chat.id = Store.get().newId();
            chat.ad = ad;
            chat.a = from;
            chat.b = to;
            chats.put(chat.id, chat);
        }
        return add(chat, from, type, body);
    }

    /** The chat of two users about the ad (0 = free chat), or null. */
    public static synchronized Chat find(long ad, long user1, long user2) {
        for (Chat c : state().values())
            if (c.ad == ad && c.has(user1) && c.has(user2)) return c;
        return null;
    }

    public static synchronized Map<Long, Chat> state() {
        Store store = Store.get();
        if (seededFrom != store) {
            seededFrom = store;
            chats.clear();
            lastTime = 0;
            try {
                JSONArray arr = store.seed.optJSONArray("chats");
                for (int i = 0; arr != null && i < arr.length(); i++) {
                    JSONObject s = arr.getJSONObject(i);
                    Chat c = new Chat();
                    c.id = s.getLong("id");
                    c.ad = s.optLong("ad", 0);
                    c.a = s.getJSONArray("users").getLong(0);
                    c.b = s.getJSONArray("users").getLong(1);
                    JSONArray ms = s.getJSONArray("messages");
                    for (int j = 0; j < ms.length(); j++) {
                        JSONObject o = ms.getJSONObject(j);
                        Message m = new Message();
                        m.id = o.getLong("id");
                        m.chat = c.id;
                        m.usr = o.getLong("usr");
                        m.to = c.companion(m.usr);
                        m.body = o.getString("body");
                        m.time = Store.parseDate(o.getString("time"));
                        m.read = o.optBoolean("read", false);
                        c.messages.add(m);
                        lastTime = Math.max(lastTime, m.time);
                    }
                    chats.put(c.id, c);
                }
            } catch (JSONException e) {
                throw new IllegalStateException("bad chats in stub data: " + e, e);
            }
        }
        return chats;
    }

    // endregion

    // region endpoints

    /** getchats?type_chat=0: {status, list:[CHAT]} of the user's chats, latest first. */
    static synchronized Response getChats(Request request) throws Exception {
        long me = request.userId();
        if (me == 0) return Response.json(Response.obj("status", 5, "list", new JSONArray()));
        List<Chat> mine = new ArrayList<>();
        for (Chat c : state().values())
            if (c.has(me) && !visible(c, me).isEmpty()) mine.add(c);
        Collections.sort(mine, new Comparator<Chat>() {
            @Override
            public int compare(Chat x, Chat y) {
                return Long.compare(last(y, me).time, last(x, me).time);
            }
        });
        JSONArray list = new JSONArray();
        for (Chat c : mine) list.put(chatShape(c, me));
        return Response.json(Response.obj("status", 0, "list", list));
    }

    /**
     * getmessages?product&type_chat&chat&client&group&time_update: the chat by id, else the chat
     * with client about product (type_chat 1) or the free chat with client. list = the messages
     * after time_update plus every unread one to the user, which are then marked read.
     * Statuses: 2 client is the user, 3 not the user's chat, 5 no such chat (or signed out).
     */
    static synchronized Response getMessages(Request request) throws Exception {
        long me = request.userId();
        if (me == 0) return status(5);
        long client = request.longParam("client", 0);
        Chat chat = chatOf(request, me, client);
        if (chat == null && me == client) return status(2);
        if (chat == null) return status(request.longParam("chat", 0) > 0 ? 3 : 5);
        long since = request.longParam("time_update", 0);
        long timeUpdate = since;
        JSONArray list = new JSONArray();
        for (Message m : visible(chat, me)) {
            timeUpdate = Math.max(timeUpdate, m.time);
            if (m.time > since || (m.to == me && !m.read)) {
                if (m.to == me) m.read = true;
                list.put(messageShape(m));
            }
        }
        return Response.json(Response.obj("status", 0, "chat", chatShape(chat, me), "time_update", timeUpdate, "list", list));
    }

    /**
     * POST product, type_chat (0 free, 1 ad), chat (0 = new), client, text_message:
     * {status:0, message, chat_id, time_update}. Otherwise {status}, an index of the app's list:
     * 1 the client blocked the user, 2 the user blocked the client, 3 no such chat or ad,
     * 4 no such client, 5 not sent (signed out, empty text, to oneself).
     */
    static synchronized Response createMessage(Request request) throws Exception {
        Store store = Store.get();
        long me = request.userId();
        long client = request.longParam("client", 0);
        String text = request.param("text_message");
        if (me == 0 || text == null || text.trim().isEmpty() || client == me) return status(5);
        if (!store.users.containsKey(client)) return status(4);
        Chat chat = chatOf(request, me, client);
        long ad = request.intParam("type_chat", 0) == 1 ? request.longParam("product", 0) : 0;
        if (request.longParam("chat", 0) > 0 && chat == null) return status(3);
        if (chat == null && ad != 0 && !store.ads.containsKey(ad)) return status(3);
        if (store.users.get(client).blocked.contains(me)) return status(1);
        if (store.users.get(me).blocked.contains(client)) return status(2);
        Message m = chat == null ? addMessage(me, client, ad, 0, text) : add(chat, me, 0, text);
        return Response.json(Response.obj("status", 0, "message", messageShape(m), "chat_id", m.chat, "time_update", m.time));
    }

    /** deletechats?chats=id,id: the user's chats are emptied for the user → {status:0}. */
    static synchronized Response deleteChats(Request request) throws Exception {
        long me = request.userId();
        if (me == 0) return status(1);
        String ids = request.param("chats");
        for (String s : (ids == null ? "" : ids).split(",")) {
            if (s.trim().isEmpty()) continue;
            Chat c = state().get(Long.parseLong(s.trim()));
            if (c != null && c.has(me)) c.clearedAt.put(me, c.messages.isEmpty() ? 0 : last(c, 0).time);
        }
        return status(0);
    }

    /**
     * getnummessage?client&adid&chat: {status:0, chat: unread in that chat, number: unread in all,
     * client: 1 when client is on the site, video, vstatus, companion?}. video is 1 while a media
     * message to the user is open (an incoming call), with its caller in companion; 0 otherwise.
     * A signed-out session gets status 2 (no such user).
     */
    static synchronized Response getNumMessage(Request request) throws Exception {
        Store store = Store.get();
        long me = request.userId();
        if (me == 0) return status(2);
        long client = request.longParam("client", 0);
        Chat current = chatOf(request, me, client);
        int number = 0;
        Message call = null;
        for (Chat c : state().values()) {
            if (!c.has(me)) continue;
            for (Message m : visible(c, me)) {
                if (m.to == me && !m.read) number++;
                if (m.to == me && m.type == 1 && m.open) call = m;
            }
        }
        int inChat = 0;
        if (current != null)
            for (Message m : visible(current, me))
                if (m.to == me && !m.read) inChat++;
        Store.User companion = store.users.get(client);
        JSONObject o = Response.obj("status", 0, "chat", inChat, "number", number,
                "client", companion == null ? 0 : companion.onsite, "video", call == null ? 0 : 1,
                "vstatus", call == null ? 0 : call.vstatus);
        if (call != null) o.put("companion", companionShape(store, call, me));
        return Response.json(o);
    }

    // endregion

    // region shapes and helpers

    /** CHAT for the viewer: {id, reasontype, reason, status, theme, author, crtime, message, clubable}. */
    static JSONObject chatShape(Chat c, long viewer) throws JSONException {
        Store store = Store.get();
        long other = c.companion(viewer);
        Store.User u = store.users.get(other);
        Store.Ad ad = store.ads.get(c.ad);
        List<Message> seen = visible(c, viewer);
        Message last = seen.isEmpty() ? null : seen.get(seen.size() - 1);
        int unread = 0;
        for (Message m : seen)
            if (m.to == viewer && !m.read) unread++;
        // unread count; else the user's own last message: -2 read, -1 delivered; else 0
        int status = unread > 0 ? unread : last != null && last.usr == viewer ? (last.read ? -2 : -1) : 0;
        JSONObject o = Response.obj("id", c.id, "reasontype", c.ad != 0 ? 1 : 0, "reason", c.ad != 0 ? c.ad : other,
                "status", status, "theme", ad == null ? "" : ad.title, "author", u == null ? "" : name(u));
        if (last != null) {
            o.put("crtime", Store.formatDate(last.time, Shapes.PUBDATE));
            o.put("message", messageShape(last));
        }
        if (u != null) o.put("clubable", Shapes.clubable(store, u, viewer));
        return o;
    }

    /** MSG: {id, body, chat, usr, type, isread, auid, author, img?, time}. */
    static JSONObject messageShape(Message m) throws JSONException {
        Store.User u = Store.get().users.get(m.usr);
        JSONObject o = Response.obj("id", m.id, "body", m.body, "chat", m.chat, "usr", m.usr, "type", m.type,
                "isread", m.read, "auid", m.usr, "author", u == null ? "" : name(u), "time", m.time);
        if (u != null && u.avatara != null && !u.avatara.isEmpty()) o.put("img", u.avatara);
        return o;
    }

    /** The caller of an open media message: {id, video (room), author, adr, title, block, ad, image, chat, rating, type_video, type}. */
    static JSONObject companionShape(Store store, Message call, long viewer) throws JSONException {
        Chat c = state().get(call.chat);
        Store.User u = store.users.get(call.usr);
        Store.Ad ad = store.ads.get(c.ad);
        return Response.obj("id", call.usr, "video", String.valueOf(call.id), "author", u == null ? "" : name(u),
                "adr", 0, "title", ad == null ? "" : ad.title,
                "block", store.users.get(viewer).blocked.contains(call.usr) ? 1 : 0, "ad", c.ad,
                "image", u == null ? "" : u.avatara, "chat", c.id, "rating", u == null ? 0 : (int) u.rating,
                "type_video", call.typeMedia == 2 ? 0 : 1, "type", c.ad != 0 ? 1 : 0);
    }

    /** The name the app shows: "fname lname" for a person, the company name for a company. */
    static String name(Store.User u) {
        return u.individ == 0 ? (u.fname + " " + u.lname).trim() : u.company;
    }

    /**
     * The user's chat named by `chat`, else the one with client about the ad: `product` when
     * type_chat is 1 (0 = the free chat), or `adid` in the poll, which has no type_chat.
     */
    private static Chat chatOf(Request request, long me, long client) {
        long id = request.longParam("chat", 0);
        if (id > 0) {
            Chat c = state().get(id);
            return c != null && c.has(me) ? c : null;
        }
        if (client == 0 || client == me) return null;
        long ad = !request.hasParam("type_chat") ? request.longParam("adid", 0)
                : request.intParam("type_chat", 0) == 1 ? request.longParam("product", 0) : 0;
        return find(ad, me, client);
    }

    private static Message add(Chat chat, long from, int type, String body) {
        Message m = new Message();
        m.id = Store.get().newId();
        m.chat = chat.id;
        m.usr = from;
        m.to = chat.companion(from);
        m.type = type;
        m.body = body;
        m.time = lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        m.open = type == 1;
        chat.messages.add(m);
        return m;
    }

    /** The chat's messages the user has not deleted, oldest first. */
    private static List<Message> visible(Chat c, long user) {
        Long cleared = c.clearedAt.get(user);
        List<Message> list = new ArrayList<>();
        for (Message m : c.messages)
            if (cleared == null || m.time > cleared) list.add(m);
        Collections.sort(list, new Comparator<Message>() {
            @Override
            public int compare(Message x, Message y) {
                return x.time != y.time ? Long.compare(x.time, y.time) : Long.compare(x.id, y.id);
            }
        });
        return list;
    }

    private static Message last(Chat c, long user) {
        List<Message> seen = visible(c, user);
        return seen.get(seen.size() - 1);
    }

    private static Response status(int status) {
        return Response.json(Response.obj("status", status));
    }

    // endregion
}
