// Stand-in for org.webrtc.CameraVideoCapturer (the WebRTC media engine is not served here): opens no
// camera and delivers no frames, so every call here does nothing. Not the real library.
package org.webrtc;

public class CameraVideoCapturer {

    CameraVideoCapturer() {
    }

    public void startCapture(int width, int height, int framerate) {
    }

    public void stopCapture() {
    }

    public void switchCamera() {
    }

    public void dispose() {
    }
}
