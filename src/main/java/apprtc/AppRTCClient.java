package apprtc;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

import java.util.List;

/**
 * The signalling side of a call: joins a room and carries the session descriptions and ICE
 * candidates between the two sides.
 */
public interface AppRTCClient {

    /** The room to join: the call server's URL and the room id (the media message id). */
    class RoomConnectionParameters {
        public final String roomUrl;
        public final String roomId;
        public final boolean loopback;

        public RoomConnectionParameters(String roomUrl, String roomId, boolean loopback) {
            this.roomUrl = roomUrl;
            this.roomId = roomId;
            this.loopback = loopback;
        }
    }

    void connectToRoom(RoomConnectionParameters connectionParameters);

    void sendOfferSdp(SessionDescription sdp);

    void sendAnswerSdp(SessionDescription sdp);

    void sendLocalIceCandidate(IceCandidate candidate);

    void disconnectFromRoom();

    /**
     * What the room told on joining: whether this side makes the offer and, for the other side,
     * the offer and candidates the first side sent while it waited alone (otherwise null).
     */
    class SignalingParameters {
        public final boolean initiator;
        public final SessionDescription offerSdp;
        public final List<IceCandidate> iceCandidates;

        public SignalingParameters(boolean initiator, SessionDescription offerSdp, List<IceCandidate> iceCandidates) {
            this.initiator = initiator;
            this.offerSdp = offerSdp;
            this.iceCandidates = iceCandidates;
        }

        @Override
        public String toString() {
            return "initiator=" + initiator + ", offerSdp=" + (offerSdp != null)
                    + ", iceCandidates=" + (iceCandidates == null ? 0 : iceCandidates.size());
        }
    }

    /** Signalling callbacks, all called on the client's LooperExecutor thread. */
    interface SignalingEvents {
        void onConnectedToRoom(SignalingParameters params);

        void onRemoteDescription(SessionDescription sdp);

        void onRemoteIceCandidate(IceCandidate candidate);

        void onChannelClose();

        void onChannelError(String description);
    }
}
