/*
 * Wraps one WebRTC peer connection behind a single-thread executor: each public method queues a
 * task, so calls take effect in the order they are made, and the fields are touched from that
 * thread. The expected order is createPeerConnectionFactory, then createPeerConnection, then
 * createOffer, or setRemoteDescription followed by createAnswer, then remote candidates, and
 * finally close. Most tasks do nothing when there is no connection or isError is set. The two
 * observers move WebRTC callbacks onto the same thread before they call PeerConnectionEvents, and
 * isError stays set until the factory is created again.
 */
package apprtc;

import android.content.Context;
import android.util.Log;

import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.SurfaceViewRenderer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The peer connection of a call (one at a time, hence the single instance). Every operation runs
 * on the client's own thread, and PeerConnectionEvents are called on that thread.
 */
public class PeerConnectionClient {
    private static final String TAG = "PCRTCClient";

    /**
     * Created once and never replaced; this class never shuts its executor down, so the same
     * thread serves every call.
     */
    private static final PeerConnectionClient instance = new PeerConnectionClient();

    /**
     * A single thread runs the tasks one after another, which is what lets the fields go without
     * locks.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final PCObserver pcObserver = new PCObserver();
    private final SDPObserver sdpObserver = new SDPObserver();

    private PeerConnectionFactory factory;
    private PeerConnection peerConnection;
    private PeerConnectionParameters peerConnectionParameters;
    private PeerConnectionEvents events;
    private CameraVideoCapturer videoCapturer;
    /**
     * Tracks the pause state, so stopVideoSource and startVideoSource each take effect only once
     * in a row.
     */
    private boolean videoSourceStopped;
    /**
     * Taken from the room when the connection is created, and set again by createOffer and
     * createAnswer. onSetSuccess uses it to decide when the local description is ready to send.
     */
    private boolean isInitiator;
    /**
     * Set only by reportError and cleared only by createPeerConnectionFactory.
     */
    private boolean isError;
    /**
     * Holds the first description created; a second onCreateSuccess is reported as an error.
     */
    private SessionDescription localSdp;

    /** Call settings, as ActivityCalling builds them from the intent. */
    public static class PeerConnectionParameters {
        public final boolean videoCallEnabled;
        public final boolean loopback;
        public final boolean tracing;
        /**
         * Width, height and frame rate are used both when capture starts and when it restarts.
         */
        public final int videoWidth;
        public final int videoHeight;
        public final int videoFps;
        public final int videoStartBitrate;
        public final String videoCodec;
        public final boolean videoCodecHwAcceleration;
        public final boolean captureToTexture;
        public final int audioStartBitrate;
        public final String audioCodec;
        public final boolean noAudioProcessing;
        public final boolean aecDump;
        public final boolean useOpenSLES;

        public PeerConnectionParameters(boolean videoCallEnabled, boolean loopback, boolean tracing,
                                        int videoWidth, int videoHeight, int videoFps, int videoStartBitrate,
                                        String videoCodec, boolean videoCodecHwAcceleration, boolean captureToTexture,
                                        int audioStartBitrate, String audioCodec, boolean noAudioProcessing,
                                        boolean aecDump, boolean useOpenSLES) {
            this.videoCallEnabled = videoCallEnabled;
            this.loopback = loopback;
            this.tracing = tracing;
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
            this.videoFps = videoFps;
            this.videoStartBitrate = videoStartBitrate;
            this.videoCodec = videoCodec;
            this.videoCodecHwAcceleration = videoCodecHwAcceleration;
            this.captureToTexture = captureToTexture;
            this.audioStartBitrate = audioStartBitrate;
            this.audioCodec = audioCodec;
            this.noAudioProcessing = noAudioProcessing;
            this.aecDump = aecDump;
            this.useOpenSLES = useOpenSLES;
        }
    }

    /** Peer connection callbacks, all called on the client's thread. */
    public interface PeerConnectionEvents {
        void onLocalDescription(SessionDescription sdp);

        void onIceCandidate(IceCandidate candidate);

        void onIceConnected();

        void onIceDisconnected();

        void onPeerConnectionClosed();

        void onPeerConnectionStatsReady(StatsReport[] reports);

        void onPeerConnectionError(String description);
    }

    private PeerConnectionClient() {
    }

    public static PeerConnectionClient getInstance() {
        return instance;
    }

    /**
     * Resets all per-call state on the executor, so a factory made for a new call starts clean
     * after an earlier close or error. The parameters and events stored here are used by every
     * later task.
     */
    public void createPeerConnectionFactory(Context context, final PeerConnectionParameters peerConnectionParameters,
                                            final PeerConnectionEvents events) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                PeerConnectionClient.this.peerConnectionParameters = peerConnectionParameters;
                PeerConnectionClient.this.events = events;
                peerConnection = null;
                videoCapturer = null;
                videoSourceStopped = false;
                isError = false;
                localSdp = null;
                factory = new PeerConnectionFactory();
                Log.d(TAG, "Peer connection factory created.");
            }
        });
    }

    /**
     * The renderers are taken as the call's video views; the stand-in media engine draws no
     * frames into them.
     */
    public void createPeerConnection(EglBase.Context renderEGLContext, SurfaceViewRenderer localRender,
                                     SurfaceViewRenderer remoteRender,
                                     final AppRTCClient.SignalingParameters signalingParameters) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The factory task is queued ahead of this one, so calling
                // createPeerConnectionFactory first is enough for this check to pass, unless an
                // error is already set.
                if (factory == null || isError) {
                    Log.e(TAG, "Peerconnection factory is not created");
                    return;
                }
                peerConnection = factory.createPeerConnection(pcObserver);
                isInitiator = signalingParameters.initiator;
                // The camera is started only for video calls, at the configured size and frame
                // rate.
                if (peerConnectionParameters.videoCallEnabled) {
                    videoCapturer = factory.createCameraCapturer();
                    videoCapturer.startCapture(peerConnectionParameters.videoWidth,
                            peerConnectionParameters.videoHeight, peerConnectionParameters.videoFps);
                }
                Log.d(TAG, "Peer connection created.");
            }
        });
    }

    /**
     * Releases the connection, then the capturer, then the factory, and then tells the listener.
     * Parts that are already null are skipped, so a second close only repeats the event.
     */
    public void close() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Closing peer connection.");
                if (peerConnection != null) {
                    peerConnection.close();
                    peerConnection = null;
                }
                if (videoCapturer != null) {
                    videoCapturer.stopCapture();
                    videoCapturer.dispose();
                    videoCapturer = null;
                }
                if (factory != null) {
                    factory.dispose();
                    factory = null;
                }
                if (events != null) {
                    events.onPeerConnectionClosed();
                }
            }
        });
    }

    public void createOffer() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection != null && !isError) {
                    Log.d(TAG, "PC Create OFFER");
                    // Marks this side as the offerer whatever the room said, because onSetSuccess
                    // depends on this flag.
                    isInitiator = true;
                    peerConnection.createOffer(sdpObserver);
                }
            }
        });
    }

    public void createAnswer() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection != null && !isError) {
                    Log.d(TAG, "PC create ANSWER");
                    // Marks this side as the answerer, so onSetSuccess sends the description only
                    // after the local answer is set.
                    isInitiator = false;
                    peerConnection.createAnswer(sdpObserver);
                }
            }
        });
    }

    public void addRemoteIceCandidate(final IceCandidate candidate) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection != null && !isError) {
                    peerConnection.addIceCandidate(candidate);
                }
            }
        });
    }

    public void setRemoteDescription(final SessionDescription sdp) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection != null && !isError) {
                    Log.d(TAG, "Set remote SDP.");
                    // The same sdpObserver receives this result, so onSetSuccess runs after both
                    // remote and local descriptions are set.
                    peerConnection.setRemoteDescription(sdpObserver, sdp);
                }
            }
        });
    }

    public void stopVideoSource() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The check does not look at isError, so the camera can still be paused after an
                // error.
                if (videoCapturer != null && !videoSourceStopped) {
                    Log.d(TAG, "Stop video source.");
                    videoCapturer.stopCapture();
                    videoSourceStopped = true;
                }
            }
        });
    }

    public void startVideoSource() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (videoCapturer != null && videoSourceStopped) {
                    Log.d(TAG, "Restart video source.");
                    videoCapturer.startCapture(peerConnectionParameters.videoWidth,
                            peerConnectionParameters.videoHeight, peerConnectionParameters.videoFps);
                    videoSourceStopped = false;
                }
            }
        });
    }

    public void switchCamera() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (videoCapturer != null && !isError) {
                    Log.d(TAG, "Switch camera");
                    videoCapturer.switchCamera();
                }
            }
        });
    }

    /**
     * Logs at once on the caller's thread, while the flag and callback run on the executor, so
     * only the first error of a call reaches onPeerConnectionError.
     */
    private void reportError(final String errorMessage) {
        Log.e(TAG, "Peerconnection error: " + errorMessage);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (!isError) {
                    isError = true;
                    events.onPeerConnectionError(errorMessage);
                }
            }
        });
    }

    // Implementation detail: observe ICE & stream changes and react accordingly.
    private class PCObserver implements PeerConnection.Observer {
        @Override
        public void onIceCandidate(final IceCandidate candidate) {
            // WebRTC calls observers on its own threads, so each callback is moved onto the
            // executor before it touches events.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    events.onIceCandidate(candidate);
                }
            });
        }

        @Override
        public void onIceConnectionChange(final PeerConnection.IceConnectionState newState) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "IceConnectionState: " + newState);
                    // Only these three states are acted on and the rest are just logged. FAILED
                    // becomes an error, which stops further work on the connection.
                    if (newState == PeerConnection.IceConnectionState.CONNECTED) {
                        events.onIceConnected();
                    } else if (newState == PeerConnection.IceConnectionState.DISCONNECTED) {
                        events.onIceDisconnected();
                    } else if (newState == PeerConnection.IceConnectionState.FAILED) {
                        reportError("ICE connection failed.");
                    }
                }
            });
        }
    }

    // Implementation detail: handle offer creation/signaling and answer setting,
    // as well as adding remote ICE candidates once the answer SDP is set.
    private class SDPObserver implements SdpObserver {
        @Override
        public void onCreateSuccess(final SessionDescription sdp) {
            // Only one description per call is accepted; localSdp is cleared only when a new
            // factory is created.
            if (localSdp != null) {
                reportError("Multiple SDP create.");
                return;
            }
            localSdp = sdp;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (peerConnection != null && !isError) {
                        Log.d(TAG, "Set local SDP from " + sdp.type);
                        peerConnection.setLocalDescription(sdpObserver, sdp);
                    }
                }
            });
        }

        @Override
        public void onSetSuccess() {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (peerConnection == null || isError) {
                        return;
                    }
                    // The offerer sends its offer once it is set locally and before an answer
                    // arrives; the answerer sends its answer once that is set locally.
                    if (isInitiator) {
                        // Offerer: setting its offer locally fires this while no remote
                        // description exists, so the offer is sent; setting the answer later fires
                        // it again and nothing is sent. Answerer: the remote offer is set first
                        // while no local description exists, so nothing is sent; setting its own
                        // answer then sends it.
                        if (peerConnection.getRemoteDescription() == null) {
                            Log.d(TAG, "Local SDP set succesfully");
                            events.onLocalDescription(localSdp);
                        } else {
                            Log.d(TAG, "Remote SDP set succesfully");
                        }
                    } else {
                        if (peerConnection.getLocalDescription() != null) {
                            Log.d(TAG, "Local SDP set succesfully");
                            events.onLocalDescription(localSdp);
                        } else {
                            Log.d(TAG, "Remote SDP set succesfully");
                        }
                    }
                }
            });
        }

        @Override
        public void onCreateFailure(final String error) {
            // Create and set failures both go through reportError, so the first of them stops the
            // call's later work.
            reportError("createSDP error: " + error);
        }

        @Override
        public void onSetFailure(final String error) {
            reportError("setSDP error: " + error);
        }
    }
}
