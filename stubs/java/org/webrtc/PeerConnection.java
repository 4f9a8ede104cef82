// Stand-in for org.webrtc.PeerConnection (the WebRTC media engine is not served here). No media and
// no network: it writes a textual SDP offer or answer, "gathers" one local host candidate once the
// local description is set, and reports CONNECTED once both descriptions are set and one remote
// candidate has arrived, so that the signalling around it runs for real. Callbacks come on the
// calling thread. Not the real library.
package org.webrtc;

import java.util.Random;

public class PeerConnection {

    public enum IceConnectionState {
        NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED
    }

    public interface Observer {
        void onIceCandidate(IceCandidate candidate);

        void onIceConnectionChange(IceConnectionState newState);
    }

    private static final Random RANDOM = new Random();

    private final Observer observer;
    private final long sessionId = Math.abs(RANDOM.nextLong() % 1000000000000L);
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private int remoteCandidates;
    private IceConnectionState iceConnectionState = IceConnectionState.NEW;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public void createOffer(SdpObserver sdpObserver) {
        if (iceConnectionState == IceConnectionState.CLOSED) {
            sdpObserver.onCreateFailure("PeerConnection is closed.");
            return;
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp("actpass")));
    }

    public void createAnswer(SdpObserver sdpObserver) {
        if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
            sdpObserver.onCreateFailure("CreateAnswer can't be called before SetRemoteDescription.");
            return;
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp("active")));
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        // Takes any description, null included, without the check that setRemoteDescription makes;
        // the real engine reports a description it cannot parse through onSetFailure.
        localDescription = sdp;
        sdpObserver.onSetSuccess();
        int port = 50000 + RANDOM.nextInt(10000);
        observer.onIceCandidate(new IceCandidate("audio", 0,
                "candidate:1 1 udp 2122260223 127.0.0.1 " + port + " typ host generation 0"));
        checkConnected();
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        if (sdp == null || sdp.description == null || !sdp.description.startsWith("v=0")) {
            sdpObserver.onSetFailure("SessionDescription is NULL or not an SDP.");
            return;
        }
        remoteDescription = sdp;
        sdpObserver.onSetSuccess();
        checkConnected();
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        if (candidate == null || candidate.sdp == null) return false;
        remoteCandidates++;
        checkConnected();
        return true;
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    public void close() {
        iceConnectionState = IceConnectionState.CLOSED;
    }

    private void checkConnected() {
        // Goes straight from NEW to CONNECTED, and only once, where the real engine reports
        // CHECKING before CONNECTED; after close() the state is CLOSED rather than NEW, so it
        // never reports CONNECTED.
        if (iceConnectionState == IceConnectionState.NEW && localDescription != null
                && remoteDescription != null && remoteCandidates > 0) {
            iceConnectionState = IceConnectionState.CONNECTED;
            observer.onIceConnectionChange(iceConnectionState);
        }
    }

    private String sdp(String setupRole) {
        return "v=0\r\n"
                + "o=- " + sessionId + " 2 IN IP4 127.0.0.1\r\n"
                + "s=-\r\n"
                + "t=0 0\r\n"
                + "a=group:BUNDLE audio video\r\n"
                + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n"
                + "c=IN IP4 0.0.0.0\r\n"
                + "a=mid:audio\r\n"
                + "a=setup:" + setupRole + "\r\n"
                + "a=sendrecv\r\n"
                + "a=rtpmap:111 opus/48000/2\r\n"
                + "m=video 9 UDP/TLS/RTP/SAVPF 100\r\n"
                + "c=IN IP4 0.0.0.0\r\n"
                + "a=mid:video\r\n"
                + "a=setup:" + setupRole + "\r\n"
                + "a=sendrecv\r\n"
                + "a=rtpmap:100 H264/90000\r\n";
    }
}
