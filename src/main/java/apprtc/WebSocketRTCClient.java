/*
 * Keeps one signalling session to a call room. Public calls may come from any thread; they are
 * wrapped as tasks on the LooperExecutor, so state changes, JSON building and sending all happen
 * on its one thread. connectToRoom opens the socket and sends the join. The server's joined reply
 * goes through onJoined, which sets the CONNECTED state that send requires before any offer,
 * answer, candidate, video or bye can leave. Socket callbacks arrive on OkHttp threads and are
 * re-posted to the executor, which drops events from any socket but the current one.
 */
package apprtc;

import android.os.Handler;
import android.util.Log;

import apprtc.util.LooperExecutor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * Signalling over a WebSocket to the call room wss://<room host>/ws/<room id>, one JSON text
 * message each:
 * - out: {"type":"join","room":id}, then offer/answer {"type","sdp"}, candidate {"type","label","id",
 *   "candidate"}, {"type":"video","on":bool} and {"type":"bye"};
 * - in: {"type":"joined","initiator":bool,"messages":[what the other side sent before we joined]},
 *   offer, answer, candidate, video, bye and {"type":"error","error":text}.
 * Events go to SignalingEvents on the executor thread; the other side's video on/off and hang-up go
 * to the Handler set by setCallbackAction as ActivityCalling.ANSWER_ON_VIDEO / ANSWER_OFF_VIDEO /
 * ANSWER_DISCONNECT.
 */
public class WebSocketRTCClient implements AppRTCClient {
    private static final String TAG = "WebSocketRTCClient";

    private enum ConnectionState {
        NEW, CONNECTING, CONNECTED, CLOSED, ERROR
    }

    /**
     * One client shared by every instance, created on first use by getHttpClient.
     */
    private static OkHttpClient httpClient;

    private final LooperExecutor executor;
    private final SignalingEvents events;
    /**
     * May stay null; sendAction then drops the video and hang-up notices.
     */
    private Handler callbackAction;
    /**
     * The socket in use. Listener callbacks compare their socket with it, so events from an
     * earlier or already closed socket are ignored. It is null after disconnectFromRoomInternal.
     */
    private WebSocket webSocket;
    /**
     * Changed only on the executor thread, apart from the constructor. CONNECTED is set only in
     * onJoined, and send drops everything in any other state.
     */
    private ConnectionState roomState;
    /**
     * Written on the caller's thread and read by connectToRoomInternal, which runs later on the
     * executor.
     */
    private RoomConnectionParameters connectionParameters;

    public WebSocketRTCClient(SignalingEvents events, LooperExecutor executor) {
        this.events = events;
        this.executor = executor;
        roomState = ConnectionState.NEW;
        // Blocks until the executor's Looper is ready. Tasks passed to execute before this point
        // would be dropped.
        executor.requestStart();
    }

    public void setCallbackAction(Handler callbackAction) {
        this.callbackAction = callbackAction;
    }

    @Override
    public void connectToRoom(RoomConnectionParameters connectionParameters) {
        this.connectionParameters = connectionParameters;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                connectToRoomInternal();
            }
        });
    }

    @Override
    public void disconnectFromRoom() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                disconnectFromRoomInternal();
            }
        });
        // The stop is posted after the disconnect task, so the bye and the socket close run before
        // the Looper quits. After this, execute drops new tasks, including ones posted by later
        // socket callbacks.
        executor.requestStop();
    }

    @Override
    public void sendOfferSdp(final SessionDescription sdp) {
        // Offer and answer share one message shape; sdp.type supplies "offer" or "answer".
        sendSdp(sdp);
    }

    @Override
    public void sendAnswerSdp(final SessionDescription sdp) {
        sendSdp(sdp);
    }

    @Override
    public void sendLocalIceCandidate(final IceCandidate candidate) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject json = new JSONObject();
                jsonPut(json, "type", "candidate");
                // label carries the m-line index and id carries the mid; toJavaCandidate reads
                // them back the same way.
                jsonPut(json, "label", candidate.sdpMLineIndex);
                jsonPut(json, "id", candidate.sdpMid);
                jsonPut(json, "candidate", candidate.sdp);
                send(json);
            }
        });
    }

    /** Tells the other side that our video was turned on or off. */
    public void sendTurnVideo(final boolean isOn) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject json = new JSONObject();
                jsonPut(json, "type", "video");
                jsonPut(json, "on", isOn);
                send(json);
            }
        });
    }

    // --------------------------------------------------------------------
    // Running on the executor thread.

    private void connectToRoomInternal() {
        String url = getWebSocketUrl(connectionParameters);
        Log.d(TAG, "Connect to room: " + url);
        // CONNECTING rather than CONNECTED, so send() would drop the join. That is why the join
        // goes straight to webSocket.send below.
        roomState = ConnectionState.CONNECTING;
        Request request = new Request.Builder().url(url).build();
        webSocket = getHttpClient().newWebSocket(request, new SocketListener());
        JSONObject json = new JSONObject();
        jsonPut(json, "type", "join");
        jsonPut(json, "room", connectionParameters.roomId);
        // OkHttp queues the message until the socket is open.
        webSocket.send(json.toString());
    }

    private void disconnectFromRoomInternal() {
        Log.d(TAG, "Disconnect. Room state: " + roomState);
        // A bye goes out only after a joined reply. While still CONNECTING, the socket is simply
        // closed.
        if (roomState == ConnectionState.CONNECTED) {
            JSONObject json = new JSONObject();
            jsonPut(json, "type", "bye");
            send(json);
        }
        // Set before closing, so onMessage ignores anything still queued and onClosed reports no
        // close for our own hang-up.
        roomState = ConnectionState.CLOSED;
        if (webSocket != null) {
            // 1000 is the normal-closure code of the WebSocket protocol.
            webSocket.close(1000, "bye");
            webSocket = null;
        }
    }

    private void onMessage(String text) {
        // Messages already queued when disconnect ran are discarded here.
        if (roomState == ConnectionState.CLOSED) {
            return;
        }
        try {
            JSONObject json = new JSONObject(text);
            // optString gives "" for a missing type, so such a message ends in the warning branch
            // instead of throwing.
            String type = json.optString("type");
            if (type.equals("joined")) {
                onJoined(json);
            } else if (type.equals("offer")) {
                // getString throws JSONException when "sdp" is missing, which becomes a room error
                // below.
                events.onRemoteDescription(new SessionDescription(SessionDescription.Type.OFFER, json.getString("sdp")));
            } else if (type.equals("answer")) {
                events.onRemoteDescription(new SessionDescription(SessionDescription.Type.ANSWER, json.getString("sdp")));
            } else if (type.equals("candidate")) {
                events.onRemoteIceCandidate(toJavaCandidate(json));
            } else if (type.equals("video")) {
                sendAction(json.getBoolean("on") ? ActivityCalling.ANSWER_ON_VIDEO : ActivityCalling.ANSWER_OFF_VIDEO);
            } else if (type.equals("bye")) {
                sendAction(ActivityCalling.ANSWER_DISCONNECT);
            } else if (type.equals("error")) {
                // A missing "error" field still reports, with empty text.
                reportError("Room error: " + json.optString("error"));
            } else {
                Log.w(TAG, "Unexpected room message: " + text);
            }
        } catch (JSONException e) {
            // Bad JSON or a missing required field moves the room to ERROR. From then on send
            // drops outgoing messages.
            reportError("Room message JSON parsing error: " + e.toString());
        }
    }

    /**
     * The first side in the room makes the offer. The second side gets the offer and candidates the
     * first one sent while alone in the SignalingParameters; anything else it sent then (video
     * on/off) is handled after onConnectedToRoom, in order.
     */
    private void onJoined(JSONObject json) throws JSONException {
        boolean initiator = json.getBoolean("initiator");
        SessionDescription offerSdp = null;
        List<IceCandidate> iceCandidates = null;
        List<String> later = new ArrayList<String>();
        JSONArray messages = json.optJSONArray("messages");
        // A missing "messages" array skips the loop. The offer is then null, the candidate list
        // stays null and nothing is replayed.
        for (int i = 0; messages != null && i < messages.length(); i++) {
            JSONObject message = messages.getJSONObject(i);
            String type = message.optString("type");
            if (type.equals("offer")) {
                // If several offers were queued, only the last one is kept.
                offerSdp = new SessionDescription(SessionDescription.Type.OFFER, message.getString("sdp"));
            } else if (type.equals("candidate")) {
                if (iceCandidates == null) iceCandidates = new ArrayList<IceCandidate>();
                iceCandidates.add(toJavaCandidate(message));
            } else {
                // Kept as text so it can be replayed through onMessage like a live message.
                later.add(message.toString());
            }
        }
        // Set before onConnectedToRoom. Sends made from inside that callback run inline on this
        // thread and must pass the CONNECTED check in send.
        roomState = ConnectionState.CONNECTED;
        events.onConnectedToRoom(new SignalingParameters(initiator, offerSdp, iceCandidates));
        // For example, a queued {"type":"video","on":false} reaches the Handler as
        // ANSWER_OFF_VIDEO only after the peer connection has its parameters.
        for (String message : later) {
            onMessage(message);
        }
    }

    private void sendSdp(final SessionDescription sdp) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject json = new JSONObject();
                jsonPut(json, "type", sdp.type.canonicalForm());
                jsonPut(json, "sdp", sdp.description);
                send(json);
            }
        });
    }

    private void send(JSONObject json) {
        // This only logs; the message is still sent.
        if (!executor.checkOnLooperThread()) {
            Log.e(TAG, "Room message sent off the executor thread");
        }
        if (roomState != ConnectionState.CONNECTED || webSocket == null) {
            Log.e(TAG, "Room message in state " + roomState + " dropped: " + json);
            return;
        }
        webSocket.send(json.toString());
    }

    private void sendAction(int what) {
        if (callbackAction != null) {
            callbackAction.sendEmptyMessage(what);
        }
    }

    private void reportError(final String errorMessage) {
        Log.e(TAG, errorMessage);
        // Only the first error reaches onChannelError; none is reported after a disconnect.
        if (roomState != ConnectionState.ERROR && roomState != ConnectionState.CLOSED) {
            roomState = ConnectionState.ERROR;
            events.onChannelError(errorMessage);
        }
    }

    // "https://host:port" and room 12 give "wss://host:port/ws/12".
    private static String getWebSocketUrl(RoomConnectionParameters parameters) {
        String url = parameters.roomUrl.replaceFirst("^http", "ws");
        if (url.endsWith("/")) url = url.substring(0, url.length() - 1);
        try {
            // The room id is form-encoded, so room "a b" gives "/ws/a+b".
            return url + "/ws/" + URLEncoder.encode(parameters.roomId, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this raw-id branch is not
            // expected to run.
            return url + "/ws/" + parameters.roomId;
        }
    }

    private static IceCandidate toJavaCandidate(JSONObject json) throws JSONException {
        // The argument order is mid, m-line index, candidate line, matching the fields written in
        // sendLocalIceCandidate.
        return new IceCandidate(json.getString("id"), json.getInt("label"), json.getString("candidate"));
    }

    private static void jsonPut(JSONObject json, String key, Object value) {
        try {
            // The checked exception is rethrown unchecked, so the message builders need no try
            // blocks.
            json.put(key, value);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    private static synchronized OkHttpClient getHttpClient() {
        if (httpClient == null) httpClient = new OkHttpClient();
        return httpClient;
    }

    /** Socket events come on OkHttp's threads and are passed to the executor. */
    private class SocketListener extends WebSocketListener {
        @Override
        public void onMessage(WebSocket socket, final String text) {
            Log.d(TAG, "Room message: " + text);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // A socket replaced by a later connectToRoom or cleared by disconnect no
                    // longer matches, so its messages are dropped.
                    if (socket == webSocket) WebSocketRTCClient.this.onMessage(text);
                }
            });
        }

        @Override
        public void onClosing(WebSocket socket, int code, String reason) {
            // Answers the server's close frame so the closing handshake completes and onClosed
            // follows.
            socket.close(1000, null);
        }

        @Override
        public void onClosed(final WebSocket socket, int code, String reason) {
            Log.d(TAG, "Room socket closed: " + code + " " + reason);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // onChannelClose fires at most once, and only when the server ends the current
                    // socket.
                    if (socket == webSocket && roomState != ConnectionState.CLOSED) {
                        roomState = ConnectionState.CLOSED;
                        events.onChannelClose();
                    }
                }
            });
        }

        @Override
        public void onFailure(final WebSocket socket, final Throwable t, Response response) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // The failure is reported as a channel error, at most once as reportError
                    // allows.
                    if (socket == webSocket) reportError("Room connection error: " + t);
                }
            });
        }
    }
}
