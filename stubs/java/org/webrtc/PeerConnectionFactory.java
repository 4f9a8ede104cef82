// Stand-in for org.webrtc.PeerConnectionFactory (the WebRTC media engine is not served here): makes
// stand-in PeerConnections and camera capturers, with no media. Not the real library.
package org.webrtc;

public class PeerConnectionFactory {

    public PeerConnection createPeerConnection(PeerConnection.Observer observer) {
        return new PeerConnection(observer);
    }

    public CameraVideoCapturer createCameraCapturer() {
        return new CameraVideoCapturer();
    }

    public void dispose() {
    }
}
