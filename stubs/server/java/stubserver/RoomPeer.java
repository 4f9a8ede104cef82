// The other side of a call for tests and the start command, over the stand-in call room: not the
// real app.
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Joins a room of RoomServer as a second user, over the same protocol as the app's
 * WebSocketRTCClient, and answers like the app would: as the initiator it sends an offer and a
 * candidate, on an offer it sends an answer and a candidate. Everything it receives is kept in
 * order; tests poll it (received/has) while they idle the main looper.
 *
 *   RoomPeer peer = RoomPeer.join("12");   // returns once the room said "joined"
 *   waitFor(() -> peer.has("offer"));
 *   peer.sendVideo(false); peer.bye();
 */
public final class RoomPeer {

    private static final String SDP = "v=0\r\no=- 4242 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
            + "a=group:BUNDLE audio video\r\n"
            + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 0.0.0.0\r\na=mid:audio\r\na=sendrecv\r\na=rtpmap:111 opus/48000/2\r\n"
            + "m=video 9 UDP/TLS/RTP/SAVPF 100\r\nc=IN IP4 0.0.0.0\r\na=mid:video\r\na=sendrecv\r\na=rtpmap:100 H264/90000\r\n";

    private final RoomServer.Connection connection;
    private final List<JSONObject> received = new ArrayList<>();
    private boolean initiator;
    private boolean joined;
    private boolean closed;

    private RoomPeer(RoomServer.Connection connection) {
        this.connection = connection;
    }

    /** Connects to the room server, joins the room and waits (at most 10 s) for "joined". */
    public static RoomPeer join(String roomId) throws IOException {
        SSLContext ctx;
        try {
            ctx = SSLContext.getInstance("TLS");
            ctx.init(null, null, null);
        } catch (Exception e) {
            throw new IOException(e);
        }
        SSLSocket socket = (SSLSocket) ctx.getSocketFactory().createSocket(RoomServer.HOST, RoomServer.PORT);
        final RoomPeer peer = new RoomPeer(new RoomServer.Connection(socket, true));
        peer.connection.handshake(RoomServer.HOST + ":" + RoomServer.PORT, "/ws/" + URLEncoder.encode(roomId, "UTF-8"));
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                peer.readLoop();
            }
        }, "roompeer-" + roomId);
        reader.setDaemon(true);
        reader.start();
        peer.send(message("join", "room", roomId));
        synchronized (peer) {
            long end = System.currentTimeMillis() + 10000;
            while (!peer.joined && !peer.closed && System.currentTimeMillis() < end) {
                try {
                    peer.wait(100);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            if (!peer.joined) throw new IOException("room " + roomId + " not joined: " + peer.received);
        }
        return peer;
    }

    public synchronized boolean isInitiator() {
        return initiator;
    }

    /** Whether a message of this type (e.g. "offer", "candidate", "video", "bye") has come. */
    public synchronized boolean has(String type) {
        return last(type) != null;
    }

    /** The last message of this type that came, or null. */
    public synchronized JSONObject last(String type) {
        for (int i = received.size() - 1; i >= 0; i--)
            if (type.equals(received.get(i).optString("type"))) return received.get(i);
        return null;
    }

    /** Every message that came, in order ("joined" included). */
    public synchronized List<JSONObject> received() {
        return new ArrayList<>(received);
    }

    public synchronized boolean isClosed() {
        return closed;
    }

    /** Tells the other side our video is on or off. */
    public void sendVideo(boolean on) {
        send(message("video", "on", on));
    }

    /** Leaves the room (the other side is told) and closes the connection. */
    public void bye() {
        send(message("bye", null, null));
        connection.close();
    }

    private void readLoop() {
        try {
            String text;
            while ((text = connection.read()) != null) {
                onMessage(new JSONObject(text));
            }
        } catch (IOException | JSONException e) {
            StubServer.log("room peer: " + e);
        } finally {
            synchronized (this) {
                closed = true;
                notifyAll();
            }
            connection.close();
        }
    }

    private void onMessage(JSONObject json) throws JSONException {
        String type = json.optString("type");
        boolean offer = "offer".equals(type);
        synchronized (this) {
            received.add(json);
            if ("joined".equals(type)) {
                joined = true;
                initiator = json.getBoolean("initiator");
                JSONArray messages = json.getJSONArray("messages");
                for (int i = 0; i < messages.length(); i++)
                    if ("offer".equals(messages.getJSONObject(i).optString("type"))) offer = true;
                notifyAll();
            }
        }
        if ("joined".equals(type) && initiator) {
            send(message("offer", "sdp", SDP));
            sendCandidate();
        } else if (offer) {
            send(message("answer", "sdp", SDP));
            sendCandidate();
        }
    }

    private void sendCandidate() {
        JSONObject json = message("candidate", "label", 0);
        try {
            json.put("id", "audio");
            json.put("candidate", "candidate:1 1 udp 2122260223 127.0.0.1 40000 typ host generation 0");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        send(json);
    }

    private void send(JSONObject json) {
        connection.send(json.toString());
    }

    private static JSONObject message(String type, String key, Object value) {
        try {
            JSONObject json = new JSONObject();
            json.put("type", type);
            if (key != null) json.put(key, value);
            return json;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
