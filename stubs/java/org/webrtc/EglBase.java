// Stand-in for org.webrtc.EglBase (the WebRTC media engine is not served here): holds no EGL
// context, nothing is rendered. Not the real library.
package org.webrtc;

public class EglBase {

    public static class Context {
    }

    private Context context = new Context();

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }

    public void release() {
        context = null;
    }
}
