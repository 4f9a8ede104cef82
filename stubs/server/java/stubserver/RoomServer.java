// Local stand-in of the call room (the signalling server at webrtc.videochat.example:3030) for tests
// and the start command: not the real server.
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

/**
 * The stand-in of the call room wss://webrtc.videochat.example:3030/ws/<room id>: a WebSocket
 * server (RFC 6455, text frames, written here over an SSLServerSocket) on 127.0.0.1:3030 with the
 * stand-in server's key (-Dstub.keystore).
 *
 * Protocol, one JSON object per text message:
 * - a side sends {"type":"join","room":id} (the room id is the media message id) and gets
 *   {"type":"joined","room":id,"initiator":bool,"messages":[...]}: the first side in the room is the
 *   initiator; the second gets in "messages" what the first one sent while it was alone;
 * - every other message (offer, answer, candidate, video, ...) goes to the room's other side as it
 *   is, or waits for it while the sender is alone;
 * - a room has two sides; a third join gets {"type":"error","error":"room_full"};
 * - when a side leaves ({"type":"bye"} or its socket closes), the other side gets {"type":"bye"}.
 *
 * - close(room) (api-closemedia) ends the room: each side in it gets {"type":"bye"}.
 *
 * Tests: RoomServer.start() once (idempotent); RoomServer.reset() drops every room and connection.
 */
public final class RoomServer {

    public static final String HOST = "webrtc.videochat.example";
    public static final int PORT = 3030;

    /** JVM-wide handle (a Consumer<String> taking "reset"/"stop") of the running room server. */
    private static final String CONTROL = "stubserver.room.control";
    private static final String WEBSOCKET_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

    /** Rooms by id; every change of a room and every send into it holds this lock. */
    private static final Map<String, Room> ROOMS = new HashMap<>();

    private static SSLServerSocket serverSocket;
    private static Consumer<String> control;

    private RoomServer() {
    }

    // region lifecycle

    /** Starts the room server unless it already runs in this JVM (also from another class loader). */
    public static synchronized void start() {
        if (serverSocket != null) return;
        if (System.getProperties().get(CONTROL) != null) return;
        try {
            final SSLServerSocket s = (SSLServerSocket) sslContext().getServerSocketFactory()
                    .createServerSocket(PORT, 50, InetAddress.getByName("127.0.0.1"));
            serverSocket = s;
            Thread acceptor = new Thread(new Runnable() {
                @Override
                public void run() {
                    accept(s);
                }
            }, "roomserver-accept");
            acceptor.setDaemon(true);
            acceptor.start();
            control = new Consumer<String>() {
                @Override
                public void accept(String command) {
                    if ("reset".equals(command)) reset();
                    else if ("stop".equals(command)) stop();
                }
            };
            System.getProperties().put(CONTROL, control);
            StubServer.log("room server listening on wss://" + HOST + ":" + PORT + " (127.0.0.1:" + PORT + ")");
        } catch (BindException e) {
            throw new IllegalStateException("port " + PORT + " on 127.0.0.1 is taken by another process", e);
        } catch (Exception e) {
            throw new IllegalStateException("room server did not start: " + e, e);
        }
    }

    /** Closes every connection and forgets every room, telling no one. */
    @SuppressWarnings("unchecked")
    public static void reset() {
        if (serverSocket == null) {
            Object c = System.getProperties().get(CONTROL);
            if (c instanceof Consumer) ((Consumer<String>) c).accept("reset");
            return;
        }
        synchronized (ROOMS) {
            for (Room room : ROOMS.values()) {
                for (Peer peer : room.peers) {
                    peer.room = null;
                    peer.connection.close();
                }
            }
            ROOMS.clear();
        }
    }

    /** Closes the room (its call was closed through api-closemedia): each side still in it gets a bye. */
    public static void close(String roomId) {
        synchronized (ROOMS) {
            Room room = ROOMS.remove(roomId);
            if (room == null) return;
            for (Peer peer : room.peers) {
                peer.room = null;
                peer.connection.send("{\"type\":\"bye\"}");
            }
            StubServer.log("room " + roomId + " closed");
        }
    }

    @SuppressWarnings("unchecked")
    public static synchronized void stop() {
        if (serverSocket == null) {
            Object c = System.getProperties().get(CONTROL);
            if (c instanceof Consumer) ((Consumer<String>) c).accept("stop");
            return;
        }
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        serverSocket = null;
        reset();
        System.getProperties().remove(CONTROL, control);
        control = null;
    }

    private static SSLContext sslContext() throws Exception {
        String path = System.getProperty("stub.keystore", "target/stub-server.p12");
        char[] password = StubServer.KEYSTORE_PASSWORD.toCharArray();
        KeyStore ks;
        try {
            ks = KeyStore.getInstance("PKCS12", "SUN");
        } catch (NoSuchProviderException e) {
            ks = KeyStore.getInstance("PKCS12");
        }
        InputStream in = new FileInputStream(path);
        try {
            ks.load(in, password);
        } finally {
            in.close();
        }
        // TLS comes from the first provider: under Robolectric that is Conscrypt, where the JDK's
        // own server side fails (its EC curve set does not initialise with Conscrypt first).
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        SSLContext ctx = SSLContext.getInstance("TLS");
        kmf.init(ks, password);
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private static void accept(SSLServerSocket s) {
        while (!s.isClosed()) {
            final Socket socket;
            try {
                socket = s.accept();
            } catch (IOException e) {
                if (!s.isClosed()) e.printStackTrace();
                return;
            }
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    serve(socket);
                }
            }, "roomserver-peer");
            t.setDaemon(true);
            t.start();
        }
    }

    // endregion

    // region rooms

    private static final class Room {
        final String id;
        final List<Peer> peers = new ArrayList<>();
        /** What the side alone in the room sent, for the side that joins next. */
        final List<String> waiting = new ArrayList<>();

        Room(String id) {
            this.id = id;
        }

        Peer other(Peer peer) {
            for (Peer p : peers) if (p != peer) return p;
            return null;
        }
    }

    private static final class Peer {
        final Connection connection;
        Room room;

        Peer(Connection connection) {
            this.connection = connection;
        }
    }

    /** One side's connection: the handshake, then its messages until it leaves. */
    private static void serve(Socket socket) {
        Peer peer = null;
        try {
            Connection connection = new Connection(socket, false);
            String path = connection.acceptHandshake();
            if (path == null) {
                connection.close();
                return;
            }
            StubServer.log("room connection " + path);
            peer = new Peer(connection);
            String text;
            while ((text = connection.read()) != null) {
                handle(peer, text);
            }
        } catch (IOException e) {
            StubServer.log("room connection ended: " + e);
        } finally {
            if (peer != null) leave(peer);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static void handle(Peer peer, String text) {
        String type;
        JSONObject json;
        try {
            json = new JSONObject(text);
            type = json.optString("type");
        } catch (JSONException e) {
            StubServer.log("room message is not JSON: " + text);
            return;
        }
        StubServer.log("room " + (peer.room == null ? "-" : peer.room.id) + " <- " + type);
        if ("join".equals(type)) {
            join(peer, json.optString("room"));
        } else if ("bye".equals(type)) {
            leave(peer);
        } else {
            relay(peer, text);
        }
    }

    private static void join(Peer peer, String roomId) {
        synchronized (ROOMS) {
            if (peer.room != null || roomId.isEmpty()) {
                peer.connection.send(error("bad_join"));
                return;
            }
            Room room = ROOMS.get(roomId);
            if (room == null) {
                room = new Room(roomId);
                ROOMS.put(roomId, room);
            }
            if (room.peers.size() >= 2) {
                peer.connection.send(error("room_full"));
                return;
            }
            boolean initiator = room.peers.isEmpty();
            room.peers.add(peer);
            peer.room = room;
            JSONArray messages = new JSONArray();
            try {
                for (String m : room.waiting) messages.put(new JSONObject(m));
                JSONObject joined = new JSONObject();
                joined.put("type", "joined");
                joined.put("room", roomId);
                joined.put("initiator", initiator);
                joined.put("messages", messages);
                room.waiting.clear();
                peer.connection.send(joined.toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static void relay(Peer peer, String text) {
        synchronized (ROOMS) {
            Room room = peer.room;
            if (room == null) {
                peer.connection.send(error("not_joined"));
                return;
            }
            Peer other = room.other(peer);
            if (other != null) other.connection.send(text);
            else room.waiting.add(text);
        }
    }

    /** The side leaves its room; the other side, if any, is told with a bye. */
    private static void leave(Peer peer) {
        synchronized (ROOMS) {
            Room room = peer.room;
            if (room == null) return;
            peer.room = null;
            room.peers.remove(peer);
            room.waiting.clear();
            Peer other = room.other(peer);
            if (other != null) other.connection.send("{\"type\":\"bye\"}");
            if (room.peers.isEmpty()) ROOMS.remove(room.id);
            StubServer.log("room " + room.id + ": a side left, " + room.peers.size() + " left in it");
        }
    }

    private static String error(String error) {
        return "{\"type\":\"error\",\"error\":\"" + error + "\"}";
    }

    // endregion

    // region WebSocket

    /**
     * A WebSocket connection (RFC 6455) over a socket: text messages, ping/pong and close. Frames
     * from the client side are masked, as the RFC requires. Also used by RoomPeer.
     */
    static final class Connection {
        private final Socket socket;
        private final DataInputStream in;
        private final OutputStream out;
        private final boolean client;

        Connection(Socket socket, boolean client) throws IOException {
            this.socket = socket;
            this.in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            this.out = socket.getOutputStream();
            this.client = client;
        }

        /** Server side: reads the upgrade request, answers 101 and returns the path, or null (400). */
        String acceptHandshake() throws IOException {
            String requestLine = readLine();
            String key = null;
            String line;
            while ((line = readLine()) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Sec-WebSocket-Key"))
                    key = line.substring(colon + 1).trim();
            }
            if (requestLine == null || !requestLine.startsWith("GET ") || key == null) {
                writeRaw("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\nConnection: close\r\n\r\n");
                return null;
            }
            writeRaw("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                    + "Sec-WebSocket-Accept: " + acceptKey(key) + "\r\n\r\n");
            String[] parts = requestLine.split(" ");
            return parts.length > 1 ? parts[1] : "/";
        }

        /** Client side: sends the upgrade request for path and checks the 101 answer. */
        void handshake(String host, String path) throws IOException {
            byte[] nonce = new byte[16];
            new java.util.Random().nextBytes(nonce);
            String key = Base64.getEncoder().encodeToString(nonce);
            writeRaw("GET " + path + " HTTP/1.1\r\nHost: " + host + "\r\nUpgrade: websocket\r\n"
                    + "Connection: Upgrade\r\nSec-WebSocket-Key: " + key + "\r\nSec-WebSocket-Version: 13\r\n\r\n");
            String status = readLine();
            String accept = null;
            String line;
            while ((line = readLine()) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Sec-WebSocket-Accept"))
                    accept = line.substring(colon + 1).trim();
            }
            if (status == null || !status.startsWith("HTTP/1.1 101") || !acceptKey(key).equals(accept))
                throw new IOException("WebSocket handshake refused: " + status);
        }

        /** The next text message, or null when the other end closed. Pings are answered here. */
        String read() throws IOException {
            ByteArrayOutputStream message = new ByteArrayOutputStream();
            while (true) {
                int b0 = in.read();
                if (b0 < 0) return null;
                int b1 = in.readUnsignedByte();
                int opcode = b0 & 0x0F;
                long length = b1 & 0x7F;
                if (length == 126) length = in.readUnsignedShort();
                else if (length == 127) length = in.readLong();
                if (length < 0 || length > 16 * 1024 * 1024) throw new IOException("frame too large: " + length);
                byte[] mask = null;
                if ((b1 & 0x80) != 0) {
                    mask = new byte[4];
                    in.readFully(mask);
                }
                byte[] payload = new byte[(int) length];
                in.readFully(payload);
                if (mask != null)
                    for (int i = 0; i < payload.length; i++) payload[i] ^= mask[i % 4];
                if (opcode == 0x8) {
                    writeFrame(0x8, payload);
                    return null;
                } else if (opcode == 0x9) {
                    writeFrame(0xA, payload);
                } else if (opcode == 0x0 || opcode == 0x1 || opcode == 0x2) {
                    message.write(payload, 0, payload.length);
                    if ((b0 & 0x80) != 0) return new String(message.toByteArray(), StandardCharsets.UTF_8);
                }
            }
        }

        /** Sends a text message; a broken connection is closed (its reader then ends). */
        void send(String text) {
            try {
                writeFrame(0x1, text.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                close();
            }
        }

        /** Sends a close frame (ignoring a broken connection) and closes the socket. */
        void close() {
            try {
                writeFrame(0x8, new byte[] {0x03, (byte) 0xE8});
            } catch (IOException ignored) {
            }
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }

        private synchronized void writeFrame(int opcode, byte[] payload) throws IOException {
            ByteArrayOutputStream frame = new ByteArrayOutputStream(payload.length + 14);
            frame.write(0x80 | opcode);
            int maskBit = client ? 0x80 : 0;
            if (payload.length < 126) {
                frame.write(maskBit | payload.length);
            } else if (payload.length < 65536) {
                frame.write(maskBit | 126);
                frame.write(payload.length >>> 8);
                frame.write(payload.length & 0xFF);
            } else {
                frame.write(maskBit | 127);
                for (int shift = 56; shift >= 0; shift -= 8) frame.write((int) (((long) payload.length) >>> shift) & 0xFF);
            }
            if (client) {
                byte[] mask = new byte[4];
                new java.util.Random().nextBytes(mask);
                frame.write(mask, 0, 4);
                for (int i = 0; i < payload.length; i++) frame.write(payload[i] ^ mask[i % 4]);
            } else {
                frame.write(payload, 0, payload.length);
            }
            out.write(frame.toByteArray());
            out.flush();
        }

        private synchronized void writeRaw(String text) throws IOException {
            out.write(text.getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        }

        private String readLine() throws IOException {
            StringBuilder line = new StringBuilder();
            int c;
            while ((c = in.read()) >= 0) {
                if (c == '\n') {
                    int n = line.length();
                    if (n > 0 && line.charAt(n - 1) == '\r') line.setLength(n - 1);
                    return line.toString();
                }
                line.append((char) c);
            }
            return line.length() == 0 ? null : line.toString();
        }

        private static String acceptKey(String key) {
            try {
                MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
                byte[] digest = sha1.digest((key + WEBSOCKET_GUID).getBytes(StandardCharsets.ISO_8859_1));
                return Base64.getEncoder().encodeToString(digest);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    // endregion
}
