// Local stand-in of the app's server for tests and the start command: not the real server.
package stubserver;

import java.io.IOException;

/**
 * §1f calls: api-media and api-closemedia. A call is a media message (type 1) in the chat of the
 * two users (ChatRoutes); its id is the room of the call room (RoomServer). While the message is
 * open, the callee's api-getnummessage reports it (video 1, vstatus 0 while it rings).
 *
 * callFrom lets tests call as a second user: it opens the call as that user's app would through
 * api-media and joins the room with a RoomPeer.
 */
public final class CallRoutes {

    /** vstatus of a call the callee took (its own device answered through api-media). */
    static final int ANSWERED = 2;

    private CallRoutes() {
    }

    static void register() {
        StubServer.route("media", new Route() {
            @Override
            public Response handle(Request request) throws Exception {
                return media(request);
            }
        });
        StubServer.route("closemedia", new Route() {
            @Override
            public Response handle(Request request) throws Exception {
                return closeMedia(request);
            }
        });
    }

    // region for tests

    /**
     * User `from` calls user `to` about the ad (0 = free chat) as api-media would, with type_media
     * 1 video or 0 audio, and joins the call's room first: the returned peer makes the offer.
     */
    public static RoomPeer callFrom(long from, long to, long ad, int typeMedia) throws IOException {
        ChatRoutes.Message call;
        synchronized (ChatRoutes.class) {
            call = open(from, to, ad, typeMedia);
        }
        return RoomPeer.join(String.valueOf(call.id));
    }

    /** The call (media message) by its room id, or null. */
    public static ChatRoutes.Message call(String room) {
        synchronized (ChatRoutes.class) {
            for (ChatRoutes.Chat c : ChatRoutes.state().values())
                for (ChatRoutes.Message m : c.messages)
                    if (m.type == 1 && String.valueOf(m.id).equals(room)) return m;
            return null;
        }
    }

    // endregion

    // region endpoints

    /**
     * POST product, type_chat (0 free, 1 ad), chat (0 = find or make it), client, type_media
     * (1 video, else audio): {status:0, message:MSG} of the call. When the client's call to the
     * user is open in that chat, this is the user taking it (vstatus becomes ANSWERED) and the reply
     * carries that call. Otherwise a new call, or {status}, an index of the app's list: 1 the client
     * blocked the user, 2 the user blocked the client, 3 the client is not on the site, 4 the
     * client is in another call, 5 not started (signed out, no such client, chat or ad).
     */
    static Response media(Request request) throws Exception {
        Store store = Store.get();
        long me = request.userId();
        long client = request.longParam("client", 0);
        if (me == 0 || client == me || !store.users.containsKey(client)) return status(5);
        long ad = request.intParam("type_chat", 0) == 1 ? request.longParam("product", 0) : 0;
        synchronized (ChatRoutes.class) {
            ChatRoutes.Chat chat = request.longParam("chat", 0) > 0
                    ? ChatRoutes.state().get(request.longParam("chat", 0)) : ChatRoutes.find(ad, me, client);
            if (request.longParam("chat", 0) > 0 && (chat == null || !chat.has(me) || !chat.has(client)))
                return status(5);
            if (chat != null) {
                for (ChatRoutes.Message m : chat.messages) {
                    if (m.type == 1 && m.open && m.usr == client && m.to == me) {
                        m.vstatus = ANSWERED;
                        return Response.json(Response.obj("status", 0, "message", ChatRoutes.messageShape(m)));
                    }
                }
                ad = chat.ad;
            }
            if (ad != 0 && !store.ads.containsKey(ad)) return status(5);
            if (store.users.get(client).blocked.contains(me)) return status(1);
            if (store.users.get(me).blocked.contains(client)) return status(2);
            if (store.users.get(client).onsite == 0) return status(3);
            if (inCall(client)) return status(4);
            ChatRoutes.Message m = open(me, client, ad, request.intParam("type_media", 1));
            return Response.json(Response.obj("status", 0, "message", ChatRoutes.messageShape(m)));
        }
    }

    /**
     * POST message (the room id): the call is closed and its room too, so a side still in it is
     * told (bye). Either side may close it. {status:0}, or {status:1} when it is not the user's.
     */
    static Response closeMedia(Request request) throws Exception {
        long me = request.userId();
        String room = request.param("message");
        ChatRoutes.Message call = room == null ? null : call(room);
        if (call == null || (call.usr != me && call.to != me)) return status(1);
        synchronized (ChatRoutes.class) {
            call.open = false;
        }
        RoomServer.close(room);
        return status(0);
    }

    // endregion

    private static ChatRoutes.Message open(long from, long to, long ad, int typeMedia) {
        ChatRoutes.Message m = ChatRoutes.addMessage(from, to, ad, 1, typeMedia == 1 ? "Video call" : "Audio call");
        m.typeMedia = typeMedia == 1 ? 1 : 2;
        return m;
    }

    /** Whether the user is in an open call, as caller or callee. */
    private static boolean inCall(long user) {
        for (ChatRoutes.Chat c : ChatRoutes.state().values())
            for (ChatRoutes.Message m : c.messages)
                if (m.type == 1 && m.open && (m.usr == user || m.to == user)) return true;
        return false;
    }

    private static Response status(int status) {
        return Response.json(Response.obj("status", status));
    }
}
