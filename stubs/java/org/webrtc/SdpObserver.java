// Stand-in for org.webrtc.SdpObserver (the WebRTC media engine is not served here): the same
// callbacks for creating and setting session descriptions. Not the real library.
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
