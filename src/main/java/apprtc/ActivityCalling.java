/*
 * Runs one audio or video call screen: onCreate reads whether the call is incoming or outgoing,
 * and an incoming call rings and waits in a dialog while an outgoing one connects at once. Both
 * paths go through setupStartCalling, which builds the signalling client and the peer connection
 * client and then joins the room. Signalling callbacks (room joined, remote SDP, remote ICE) and
 * peer connection callbacks (local SDP, local ICE, connected, errors) arrive through the two
 * interfaces, are reposted to the UI thread and hand data to the other client. Every way out ends
 * in disconnectChat and disconnect, which release the clients, renderers and audio, set the result
 * and finish. Static flags and handlers let other code close the screen and tell whether it is
 * open.
 */
package apprtc;

import activity.ActivityChat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import apprtc.util.LooperExecutor;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mifors.akano.R;
import com.squareup.picasso.Picasso;

import io.fabric.sdk.android.Fabric;

import jp.wasabeef.picasso.transformations.BlurTransformation;

import managers.ManagerApplication;
import managers.ManagerCalendar;
import managers.ManagerChats;
import managers.ManagerNet;

import model.Chat;
import model.Companion;

import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.RendererCommon;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.SurfaceViewRenderer;

import utils.Constants;
import utils.SharedKeys;

/**
 * Activity for peer connection call setup, call waiting
 * and call view.
 */
public class ActivityCalling extends Activity implements
		AppRTCClient.SignalingEvents,
		PeerConnectionClient.PeerConnectionEvents {
	/**
	 * Static so it survives the instance and can be read by the static close handler; set in
	 * answerToCall and cleared in onDestroy.
	 */
	private static boolean isOpenFromCurrentDevice;

	// Extras
	public static final String EXTRA_TYPE_CHAT = "TYPE_CHAT";
	/**
	 * Read in setupConnect, where it replaces the room name first taken from the stored companion.
	 */
	public static final String EXTRA_ROOMID = "ROOMID";


	/**
	 * setupConnect reads EXTRA_VIDEO_CALL, EXTRA_VIDEO_BITRATE, EXTRA_HWCODEC_ENABLED,
	 * EXTRA_CAPTURETOTEXTURE_ENABLED, EXTRA_NOAUDIOPROCESSING_ENABLED, EXTRA_CMDLINE and
	 * EXTRA_TYPE_CHAT; resolution, frame rate, codecs and audio bitrate are passed there as
	 * constants.
	 */
	public static final String EXTRA_VIDEO_CALL = "VIDEO_CALL";
	public static final String EXTRA_VIDEO_WIDTH = "VIDEO_WIDTH";
	public static final String EXTRA_VIDEO_HEIGHT = "VIDEO_HEIGHT";
	public static final String EXTRA_VIDEO_FPS = "VIDEO_FPS";
	public static final String EXTRA_VIDEO_CAPTUREQUALITYSLIDER_ENABLED = "VIDEO_CAPTUREQUALITYSLIDER";
	public static final String EXTRA_VIDEO_BITRATE = "VIDEO_BITRATE";
	public static final String EXTRA_VIDEOCODEC = "VIDEOCODEC";
	public static final String EXTRA_HWCODEC_ENABLED = "HWCODEC";
	public static final String EXTRA_CAPTURETOTEXTURE_ENABLED = "CAPTURETOTEXTURE";
	public static final String EXTRA_AUDIO_BITRATE = "AUDIO_BITRATE";
	public static final String EXTRA_AUDIOCODEC = "AUDIOCODEC";
	public static final String EXTRA_NOAUDIOPROCESSING_ENABLED = "NOAUDIOPROCESSING";
	public static final String EXTRA_OPENSLES_ENABLED = "OPENSLES";
	public static final String EXTRA_CMDLINE = "CMDLINE";
	public static final String EXTRA_RUNTIME = "RUNTIME";
	private static final String TAG = "TAG";
	/**
	 * Values kept as the view tag of the video and audio toggle buttons; the click handlers parse
	 * the tag text as an int, so the layout must start each button with 0 or 1, and any other
	 * value falls to the default branch and does nothing.
	 */
	private static final int TAG_OFF = 1;
	private static final int TAG_ON = 0;
	// List of mandatory application permissions.
	private static final String[] MANDATORY_PERMISSIONS = {
			"android.permission.MODIFY_AUDIO_SETTINGS", "android.permission.RECORD_AUDIO",
			"android.permission.INTERNET"
	};
	/**
	 * msg.what codes handled by callbackOnOffStateVideoAnswer, which setupConnect hands to the
	 * signalling client.
	 */
	public static final int ANSWER_OFF_VIDEO = 1;
	public static  final int ANSWER_ON_VIDEO = 2;
	public static final int ANSWER_DISCONNECT = 3;


	/**
	 * Static handle to the open incoming-call screen, used by both static close handlers; it is
	 * cleared in disconnect and onDestroy, after which those handlers throw on finish() and only
	 * print the exception.
	 */
	private static ActivityCalling activityCalling;
	/**
	 * True from onCreate until onStop, so it also turns false when another screen fully covers
	 * this one.
	 */
	public static  boolean isOpenActivity = false;

	/**
	 * When true, disconnectChat sends a cancel request for the room; it is static because a static
	 * handler clears it before finishing the screen.
	 */
	private static boolean isSendCloseMedia = true;
	/**
	 * Finishes the incoming-call screen without touching isSendCloseMedia, so the teardown in
	 * onDestroy still sends the cancel request.
	 */
	public static Handler callbackClose = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				activityCalling.finish();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	public static Handler callbackCloseCurrentDevice = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				// isOpenFromCurrentDevice is set only when the call is accepted here, so this
				// handler closes the screen only on a device that did not answer; activityCalling
				// is set only for incoming calls (type 1) and cleared on disconnect, so otherwise
				// finish() throws and the exception is only printed.
				if (isOpenFromCurrentDevice == false) {
					Log.e(TAG, "Закрываем окно взяли на другом девайсе ");
					// Cleared before finish() so that onDestroy, through disconnectChat, skips
					// responseCancelMedia for a call already answered elsewhere.
					isSendCloseMedia = false;
					activityCalling.finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};


	private SurfaceViewRenderer localVideoView;
	private SurfaceViewRenderer remoteVideoView;
	private ProgressBar progressBarLocal;
	/**
	 * Taken from PeerConnectionClient.getInstance in setupConnect; it stays null until a call
	 * starts and is set back to null in disconnect, which is why the callbacks check it.
	 */
	private PeerConnectionClient peerConnectionClient = null;
	private WebSocketRTCClient appRtcClient;
	/**
	 * Set in onConnectedToRoomInternal; onRemoteDescription and onLocalDescription read its
	 * initiator flag, so they expect the room connection to have been reported first.
	 */
	private AppRTCClient.SignalingParameters signalingParameters;
	private AppRTCAudioManager audioManager = null;
	private EglBase rootEglBase;
	private RendererCommon.ScalingType scalingType;
	private boolean commandLineRun;
	private boolean activityRunning;
	private AppRTCClient.RoomConnectionParameters roomConnectionParameters;
	private PeerConnectionClient.PeerConnectionParameters peerConnectionParameters;
	/**
	 * Decides between RESULT_OK and RESULT_CANCELED in disconnect.
	 */
	private boolean iceConnected;
	/**
	 * Set once by reportError so that only the first error is handled; it also stops callConnected
	 * from showing the video views.
	 */
	private boolean isError;
	private String roomName;
	private boolean isClickChat;
	private Companion companion;
	private AlertDialog alertDialog;
	/**
	 * Looping ringtone, created only for incoming calls and released by stopPlayCalling.
	 */
	private MediaPlayer mpCalling;
	private TextView titleTimerCalling;
	/**
	 * Intent extra that picks the incoming or outgoing path in onCreate; a missing key reads as 0
	 * and reaches the default branch.
	 */
	private int chatTypeOpen;
	private ProgressBar progressBarRemoteUser;
	private View containerAnswerOffVideo;
	private TextView titleStatus;
	private View viewNotLoadingVideo;

	/**
	 * Replaced in setupConnect by EXTRA_TYPE_CHAT, whose default there is 2; checkType switches on
	 * it.
	 */
	private int chatTypeMedia = 1;

	/**
	 * Reply handler for ManagerNet.responseAdMedia in answerToCall; it only logs.
	 */
	Handler callbackAdMedia = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Log.e(TAG, "Ad media complete");
		}
	};


	// Activity interfaces
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_call);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		isOpenActivity = true;
		// getExtras() must be non-null here, otherwise onCreate throws before the layout is wired.
		chatTypeOpen = getIntent().getExtras().getInt(Constants.EXTRA_KEY_CHAT_IS_OFFER_ANSWER);
		containerAnswerOffVideo = findViewById(R.id.container_answer_off_video);

		// The companion is read from shared storage, and onDestroy and disconnectChat remove it
		// from there again, so the caller must store it before starting this activity.
		companion = new Companion();
		companion.restoreFromShared();

		roomName = companion.getRoomId();

		progressBarLocal = (ProgressBar) findViewById(R.id.progress_local_video);
		progressBarRemoteUser = (ProgressBar) findViewById(R.id.progress_remote_video);

		// The switch-camera button is shown only when the stored camera count is above one, so a
		// count of 0 or 1 hides it.
		int numberCameras = ManagerApplication.getInstance().getSharedManager().getValueInteger(SharedKeys.COUNT_CAMERAS_DEVICES);
		if (numberCameras > 1) findViewById(R.id.btn_switch_camera).setVisibility(View.VISIBLE);
		else 					 findViewById(R.id.btn_switch_camera).setVisibility(View.GONE);



		// The same avatar loads twice: blurred with radius 60 into the background, and plain into
		// the answer image.
		if (TextUtils.isEmpty(companion.getUrlAvatar()) == false) {
			ImageView imgBackground = (ImageView) findViewById(R.id.drawer_background);
			ImageView imgAnswer = (ImageView) findViewById(R.id.img_answer);
			Picasso.with(this).load(companion.getUrlAvatar())
					.placeholder(R.drawable.nav_header_background)
					.error(R.drawable.nav_header_background)
					.transform(new BlurTransformation(this, 60))
					.into(imgBackground);
			Picasso.with(this).load(companion.getUrlAvatar())
					.placeholder(R.drawable.placeholder_seller)
					.error(R.drawable.placeholder_seller)
					.into(imgAnswer);

		}
		// Reset before setupInterface so a reused field cannot carry a previous call's ICE or
		// signalling state.
		iceConnected = false;
		signalingParameters = null;
		scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL;

		// Create UI controls.
		setupInterface();

		ManagerChats.getInstance().updateDataResponseNumMessageChatId(companion.getChatId());
		// An incoming call only rings and shows the dialog, and the connection waits for the
		// accept button; an outgoing call connects, starts the timer and shows the remote progress
		// bar at once.
		switch (chatTypeOpen) {
			case Constants.TYPE_CHAT_OFFER:
				analytics("Вызов", "Входящий", "Incoming calling");
				playCalling();
				showDialogCompanion();
				activityCalling = this;
				break;
			case Constants.TYPE_CHAT_ANSWER:
				analytics("Вызов", "Исходящий", "Outgoing calling");
				setupStartCalling(getIntent());
				setupTimer();
				progressBarRemoteUser.setVisibility(View.VISIBLE);
				break;

			default:
				break;
		}

	}

	/**
	 * Logs one custom event and one Firebase view event, starting Fabric first if it is not yet
	 * running; any exception is printed so that analytics cannot stop call setup.
	 */
	private void analytics(String answerKey, String answerValue, String action) {
		try {
			if (!Fabric.isInitialized()) Fabric.with(this, new Crashlytics());
			Answers.getInstance().logCustom(new
					CustomEvent("ActivityCalling").putCustomAttribute(answerKey, answerValue));
			Bundle bundle = new Bundle();
			bundle.putString(FirebaseAnalytics.Param.VALUE, action);
			FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Order matters: startCall returns early without connecting when setupConnect has not created
	 * appRtcClient.
	 */
	private void setupStartCalling(Intent intent) {
		setupConnect(intent);
		startCall();
	}

	/**
	 * Builds the non-cancelable incoming-call dialog from the companion's data; its accept button
	 * starts the call and its reject button leaves the screen.
	 */
	private void showDialogCompanion() {
		AlertDialog.Builder dialog;
		// Uses the Material light alert theme from API 21 on and the default dialog theme below
		// it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			dialog = new AlertDialog.Builder(ActivityCalling.this, android.R.style.Theme_Material_Light_Dialog_Alert);
		} else {
			dialog = new AlertDialog.Builder(ActivityCalling.this);
		}

		View view = LayoutInflater.from(this).inflate(R.layout.dialog_incoming_calling, null);
		dialog.setView(view);
		view.findViewById(R.id.arrow_right).setVisibility(View.GONE);
		// Alpha 0 hides the price block but keeps its space in the layout.
		view.findViewById(R.id.container_price).setAlpha(0);
		if (companion.getTypeChatVideo() == Constants.TYPE_VIDEO_CHAT_VIDEO) {
			((TextView) view.findViewById(R.id.title_type_calling)).setText(R.string.title_type_calling_video_chat);
		} else if (companion.getTypeChatVideo() == Constants.TYPE_VIDEO_CHAT_AUDIO) {
			((TextView) view.findViewById(R.id.title_type_calling)).setText(R.string.title_type_calling_audio_chat);
		}



		((TextView) view.findViewById(R.id.title_ad)).setText(companion.getTitle());
		((TextView) view.findViewById(R.id.title_calling_user)).setText(getString(R.string.message_calling_user) + " " + companion.getAuthorName());

		ImageView imgAd = (ImageView) view.findViewById(R.id.img_ad);
		String urlAd = String.format("https://www.market.example/app/api-loadimage?obj=%d&key=%d", companion.getAdId(), 5);


		try {
			// Cancelling first keeps an earlier request for the same view from overwriting the new
			// image.
			Picasso.with(this).cancelRequest(imgAd);
			Picasso.with(this).load(urlAd).placeholder(R.drawable.placeholder_ad).into(imgAd);
		} catch (Exception e) {
			e.printStackTrace();
		}


		view.findViewById(R.id.btn_accept).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				answerToCall();
			}
		});


		// Reject stops the ringtone, then onBackPressed finishes the screen and runs
		// disconnectChat, which sends the cancel request.
		view.findViewById(R.id.btn_reject).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopPlayCalling();
				onBackPressed();
			}
		});

		// Not cancelable, so only the accept and reject buttons dismiss it; an exception while
		// creating or showing it is ignored.
		try {
			alertDialog = dialog.create();
			alertDialog.setCancelable(false);
			alertDialog.show();
		} catch (Exception ignored) {
		}
	}


	/**
	 * Marks this device as the one that answered so callbackCloseCurrentDevice leaves the screen
	 * open, and stops the ringtone before connecting.
	 */
	private void answerToCall() {
		isOpenFromCurrentDevice = true;
		stopPlayCalling();
		// setupConnect reads the room URI from this intent's data and calls toString() on it, so
		// the intent must carry a data URI.
		Intent intent = ManagerChats.createIntentVideoChat(ActivityCalling.this, companion.getRoomId(), companion.getTypeChat());
		setupStartCalling(intent);
		alertDialog.dismiss();
		// Passes the companion's ad, chat type, chat id, author id and media type to
		// ManagerNet.responseAdMedia; the reply only reaches the logging callbackAdMedia.
		ManagerNet.responseAdMedia(callbackAdMedia, companion.getAdId(), companion.getTypeChat(),
				(int) companion.getChatId(), companion.getAuthorUserPaspId(), companion.getTypeChatVideo());
		setupTimer();
	}


	/**
	 * setup interface.
	 */
	private void setupInterface() {
		titleStatus = (TextView)findViewById(R.id.title_status_calling);
		localVideoView = (SurfaceViewRenderer) findViewById(R.id.local_video_view);
		remoteVideoView = (SurfaceViewRenderer) findViewById(R.id.remote_video_view);
		viewNotLoadingVideo = findViewById(R.id.container_not_load_video);

		// One EGL context is shared by both renderers and later by createPeerConnection, and
		// onDestroy releases it.
		rootEglBase = EglBase.create();


		// Local preview is a square of a third of the screen width
		int widthLocalVideoView = ManagerApplication.getInstance().getWidthScreen() / 3;
		localVideoView.setLayoutParams(new RelativeLayout.LayoutParams(widthLocalVideoView, widthLocalVideoView));
		viewNotLoadingVideo.setLayoutParams(new RelativeLayout.LayoutParams(widthLocalVideoView, widthLocalVideoView));

		// Both renderers are initialized with no renderer events listener.
		localVideoView.init(rootEglBase.getEglBaseContext(), null);
		localVideoView.setZOrderMediaOverlay(true);

		remoteVideoView.init(rootEglBase.getEglBaseContext(), null);

		// If any listed permission is missing, the screen returns RESULT_CANCELED and finishes;
		// the renderers are already initialized and are released by the teardown in onDestroy.
		for (String permission : MANDATORY_PERMISSIONS) {
			if (checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				log("Permission " + permission + " is not granted");
				setResult(RESULT_CANCELED);
				finish();
				return;
			}
		}



	}




	private void setupConnect(Intent intent) {
		// Get Intent parameters.
		Uri roomUri = intent.getData();
		// Overrides the companion's room id; a missing extra leaves null, and that null is then
		// sent with the cancel request.
		roomName = intent.getStringExtra(EXTRA_ROOMID);


		commandLineRun = intent.getBooleanExtra(EXTRA_CMDLINE, false);

		chatTypeMedia = intent.getIntExtra(EXTRA_TYPE_CHAT, 2);
		// Create connection parameters.
		peerConnectionParameters = new PeerConnectionClient.PeerConnectionParameters(
				intent.getBooleanExtra(EXTRA_VIDEO_CALL, true), false, false,
				320/*videoWidth*/, 240/*videoHeight*/, 30/*videoFps*/,
				intent.getIntExtra(EXTRA_VIDEO_BITRATE, 0),
				"H264"/*videoCodec*/,
				intent.getBooleanExtra(EXTRA_HWCODEC_ENABLED, true),
				intent.getBooleanExtra(EXTRA_CAPTURETOTEXTURE_ENABLED, false),
				32,/*audio bitrate*/
				"OPUS"/*audio codec*/,
				intent.getBooleanExtra(EXTRA_NOAUDIOPROCESSING_ENABLED, false),
				false, true);


		// The executor passed here is the one the signalling client uses for its work; its events
		// come back through the SignalingEvents methods of this class.
		appRtcClient = new WebSocketRTCClient(ActivityCalling.this, new LooperExecutor());
		roomConnectionParameters = new AppRTCClient.RoomConnectionParameters(roomUri.toString(), roomName, false);

		// The peer connection client is one shared instance; creating its factory with this
		// activity as listener sends its callbacks to the current screen.
		peerConnectionClient = PeerConnectionClient.getInstance();
		peerConnectionClient.createPeerConnectionFactory(ActivityCalling.this, peerConnectionParameters, ActivityCalling.this);

		// The signalling client reports the remote side turning video on or off, or ending the
		// call, through callbackOnOffStateVideoAnswer using the ANSWER_* codes.
		appRtcClient.setCallbackAction(callbackOnOffStateVideoAnswer);
	}


	/**
	 * Type 2 presses the video toggle through onClickVideo, which flips whatever state its tag
	 * holds; types 1 and 3 do nothing.
	 */
	private void checkType() {
		switch (chatTypeMedia) {
			case 1:

				break;
			case 2:
				onClickVideo(findViewById(R.id.btn_toogle_video));
				break;
			case 3:

				break;

			default:
				break;
		}
	}


	/**
	 * Capture stops while the screen is hidden; onResume restarts it only if the video toggle is
	 * on.
	 */
	@Override
	public void onPause() {
		super.onPause();
		activityRunning = false;
		if (peerConnectionClient != null)
			peerConnectionClient.stopVideoSource();

	}


	@Override
	public void onResume() {
		super.onResume();
		activityRunning = true;
		// A connection exists only once a call has started, so resuming before an incoming call is
		// answered neither starts video nor the timer. Video the user turned off stays off.
		if (peerConnectionClient != null) {
			// Reads the same tag as onClickVideo, so a user who turned video off keeps it off
			// after returning.
			if (Integer.parseInt(findViewById(R.id.btn_toogle_video).getTag().toString()) == TAG_ON)
				peerConnectionClient.startVideoSource();
			setupTimer();
		}
	}


	@Override
	protected void onDestroy() {
		// activityCalling is cleared first so that the static handlers cannot finish a screen that
		// is being destroyed.
		Log.e(TAG, "On destroy: " + isClickChat);
		// The screen is gone even while the chat opened from the call is on top (isClickChat), so
		// the call, camera views, EGL context, ringtone and shared companion data are released in
		// every case.
		activityCalling = null;
		// disconnect nulls each resource it releases, so running it again here after onBackPressed
		// skips whatever is already gone.
		disconnectChat();
		stopPlayCalling();
		activityRunning = false;
		if (rootEglBase != null) {
			rootEglBase.release();

		}
		ManagerChats.getInstance().updateDataResponseNumMessage();
		// Reset here because the field is static and would otherwise keep the next incoming call's
		// screen open when it is answered elsewhere.
		isOpenFromCurrentDevice = false;
		companion.removeFromShared();
		super.onDestroy();
	}

	@Override
	public void onStop() {
		super.onStop();
		isOpenActivity = false;
	}

	/**
	 * super finishes the activity; disconnectChat then does the teardown and calls finish() again.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		disconnectChat();
	}


	/**
	 * Called from back, the disconnect button, the signalling close and ICE loss; it removes the
	 * stored companion, sends the cancel request if allowed and then releases everything.
	 */
	private void disconnectChat() {
		isClickChat = false;
		if (companion != null) companion.removeFromShared();
		// isSendCloseMedia is a static flag: callbackCloseCurrentDevice clears it so that closing
		// because the call was taken on another device sends no cancel request, and the next line
		// resets it so later disconnects send one again.
		if (isSendCloseMedia) ManagerNet.responseCancelMedia(null, roomName);
		isSendCloseMedia = true;
		disconnect();
	}

	// ------------------------------------------------------------------------------------------------
	//                                            CALL
	// ------------------------------------------------------------------------------------------------

	/**
	 * Applies scaling and z-order to the remote and local video views.
	 */
	private void updateVideoView() {
		// The remote view uses scalingType (aspect fill, set in onCreate), and the local preview
		// fits its whole frame into the square; the z-order keeps the preview above the remote
		// video.
		remoteVideoView.setScalingType(scalingType);
		remoteVideoView.setZOrderMediaOverlay(false);
		remoteVideoView.requestLayout();

		localVideoView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
		localVideoView.setZOrderMediaOverlay(true);
		localVideoView.requestLayout();
	}


	// Start call and PeerConnection initialization.
	private void startCall() {

		// Returns without connecting when setupConnect did not run, which is the case for an
		// incoming call before accept.
		if (appRtcClient == null) {
			Log.e(TAG, "AppRTC client is not allocated for a call.");
			return;
		}
		// The outcome comes back through onConnectedToRoom or onChannelError.
		appRtcClient.connectToRoom(roomConnectionParameters);
		// Create an audio manager that will take care of audio routing,
		// audio modes, audio device enumeration etc.
		audioManager = AppRTCAudioManager.create(this,
				// This method will be called each time the audio state (number and
				// type of devices) has been changed.
				new Runnable() {
					@Override
					public void run() {
					}
				}
		);

		audioManager.init();


	}


	// Called when connection is established.
	private void callConnected() {
		// Both a missing peer client and an earlier error leave the views as they are and only
		// log.
		if (peerConnectionClient == null || isError) {
			log("Ошибка звонка " + peerConnectionClient + "  " + isError);
		} else {
			log("ЗВОНОК обновление контейнеров видео, скрытие контейнера звонок");
			updateVideoView();
			containerAnswerOffVideo.setVisibility(View.GONE);
		}
	}

	// Disconnect from remote resources, dispose of local resources, and exit.
	private void disconnect() {

		// Releases signalling, peer connection, renderers and audio in that order and nulls each
		// one, so a second call does no double release.
		Log.e(TAG, "DISCONNECT");
		activityRunning = false;
		activityCalling = null;
		if (appRtcClient != null) {
			appRtcClient.disconnectFromRoom();
			appRtcClient = null;
		}
		if (peerConnectionClient != null) {
			peerConnectionClient.close();
			peerConnectionClient = null;
		}
		if (localVideoView != null) {
			localVideoView.release();
			localVideoView = null;
		}
		if (remoteVideoView != null) {
			remoteVideoView.release();
			remoteVideoView = null;
		}
		if (audioManager != null) {
			audioManager.close();
			audioManager = null;
		}
		// For example, a call that reached ICE connected without error returns RESULT_OK, while
		// one rejected while ringing returns RESULT_CANCELED.
		if (iceConnected && !isError)
			setResult(RESULT_OK);
		else
			setResult(RESULT_CANCELED);
		// The call timer is owned by ManagerChats, so it is stopped there rather than in this
		// class.
		ManagerChats.getInstance().stopTimerCalling();
		finish();
	}

	/**
	 * The message is only logged; the call is torn down only for a command-line run or when the
	 * activity is not running, and otherwise the screen stays open.
	 */
	private void disconnectWithErrorMessage(final String errorMessage) {
		Log.v(TAG, "[disconnectWithErrorMessage]  = " + errorMessage);

		if (commandLineRun || !activityRunning) {
			disconnect();
		}
	}

	private void log(String msg) {
		Log.v(TAG, msg);
	}

	/**
	 * Posted to the UI thread so that isError is read and set on one thread; the first error wins
	 * and later ones are ignored.
	 */
	private void reportError(final String description) {
		Log.e(TAG, "REPORT ERROR: " + description);


		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!isError) {
					isError = true;
					disconnectWithErrorMessage(description);
				}
			}
		});
	}


	/**
	 * Loops until stopPlayCalling, which the accept and reject buttons and onDestroy call.
	 */
	private void playCalling() {
		mpCalling = MediaPlayer.create(this, R.raw.calling);
		mpCalling.setLooping(true);
		mpCalling.start();
	}

	/**
	 * Clearing mpCalling makes later calls do nothing, so it may run several times during
	 * teardown.
	 */
	private void stopPlayCalling() {
		if (mpCalling != null) {
			mpCalling.stop();
			mpCalling.release();
			mpCalling = null;
		}
	}


	/**
	 * Finds the timer view once, then starts the ManagerChats timer that feeds callbackTimer; it
	 * runs on an outgoing start, on accept and on every resume with a live connection.
	 */
	public void setupTimer() {
		if (titleTimerCalling == null) titleTimerCalling = (TextView) findViewById(R.id.title_timer);
		ManagerChats.getInstance().startTimer(callbackTimer);
	}

	/**
	 * msg.what carries the elapsed seconds, which are formatted for the timer text; nothing is
	 * drawn before setupTimer has found the view.
	 */
	Handler callbackTimer = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (titleTimerCalling != null) {
				titleTimerCalling.setText(ManagerCalendar.convertSecondToMMSS(msg.what));
			}
		}
	};


	/**
	 * Leaves through onBackPressed, which sends the cancel request and releases the call.
	 */
	public void onClickDisconnect(View view) {
		isClickChat = false;
		onBackPressed();
	}


	/**
	 * TAG_ON means video is being sent: a press stops capture, shows the placeholder over the
	 * preview, tells the other side through sendTurnVideo and flips the tag. Both clients must
	 * exist, so this works only while a call is set up.
	 */
	public void onClickVideo(View view) {
		int tag = Integer.parseInt(view.getTag().toString());

		switch (tag) {
			case TAG_ON:
				((ImageView) view).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_video_on, null));
				view.setTag(TAG_OFF);
				peerConnectionClient.stopVideoSource();
				viewNotLoadingVideo.setVisibility(View.VISIBLE);
				appRtcClient.sendTurnVideo(false);
				break;
			case TAG_OFF:
				((ImageView) view).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_video_off, null));
				view.setTag(TAG_ON);
				peerConnectionClient.startVideoSource();
				viewNotLoadingVideo.setVisibility(View.GONE);
				appRtcClient.sendTurnVideo(true);
				break;

			default:
				break;
		}
	}


	/**
	 * Same tag scheme as onClickVideo; muting goes through audioManager, which startCall creates.
	 */
	public void onClickAudio(View view) {
		int tag = Integer.parseInt(view.getTag().toString());

		switch (tag) {
			case TAG_ON:
				((ImageView) view).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_audio_on, null));
				view.setTag(TAG_OFF);
				audioManager.setMicrophoneMute(true);
				break;
			case TAG_OFF:
				((ImageView) view).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_audio_off, null));
				view.setTag(TAG_ON);
				audioManager.setMicrophoneMute(false);
				break;

			default:
				break;
		}
	}


	/**
	 * Opens the chat for this call: the reason type is AD or FREE from the companion's chat type,
	 * and the reason is the ad id, or the author id when the ad id is 0.
	 */
	public void onClickChats(View view) {
		Intent intent = new Intent(ActivityCalling.this, ActivityChat.class);

		if (companion != null) {
			if (companion.getTypeChat() == Chat.REASON_TYPE.AD.getNumber()) {
				intent.putExtra(ActivityChat.KEY_REASON_TYPE, Chat.REASON_TYPE.AD);
			} else if (companion.getTypeChat() == Chat.REASON_TYPE.FREE.getNumber()) {
				intent.putExtra(ActivityChat.KEY_REASON_TYPE, Chat.REASON_TYPE.FREE);
			}

			if (companion.getAdId() != 0) {
				intent.putExtra(ActivityChat.KEY_REASON, companion.getAdId());
			} else {
				intent.putExtra(ActivityChat.KEY_REASON, companion.getAuthorUserPaspId());
			}
		}

		try {
			// A null from the lookup or from the chain is caught and printed, so the chat screen
			// still opens.
			ManagerChats.getInstance().setCurrentChat(Chat.find(Chat.class, companion.getChatId()));
		} catch (NullPointerException ex) {
			ex.printStackTrace();
		}

		// Marks that the chat screen is open on top of the call (onDestroy logs it).
		isClickChat = true;
		intent.putExtra(ActivityChat.KEY_OPEN_FROM_VIDEO_CHAT, true);
		startActivity(intent);
	}


	/**
	 * Ignored until a call has created the peer client.
	 */
	public void onClickCameraSwitch(View view) {
		if (peerConnectionClient != null) {
			peerConnectionClient.switchCamera();
		}
	}


	/**
	 * Only logs.
	 */
	public void onClickRefresh(View view) {
		Log.e(TAG, "Refresh");
	}

	// -----Implementation of AppRTCClient.SignalingEvents ---------------
	// Callbacks are routed to the UI thread.
	private void onConnectedToRoomInternal(final AppRTCClient.SignalingParameters params) {
		log("[onConnectedToRoomInternal] PARAMS= " + params.toString());

		// The call may already be torn down when the room reply arrives; the reply is then
		// dropped.
		if (peerConnectionClient == null) {
			Log.e(TAG, "Не создан пеер клиент");
			return;
		}
		signalingParameters = params;
		// Both renderers and the shared EGL context go to the peer connection, which draws local
		// and remote video into them.
		peerConnectionClient.createPeerConnection(rootEglBase.getEglBaseContext(), localVideoView, remoteVideoView, signalingParameters);

		if (signalingParameters.initiator) {
			peerConnectionClient.createOffer();
		} else {
			if (params.offerSdp != null) {
				peerConnectionClient.setRemoteDescription(params.offerSdp);
				peerConnectionClient.createAnswer();
			}


			if (params.iceCandidates != null) {
				// Add remote ICE candidates from room.
				for (IceCandidate iceCandidate : params.iceCandidates) {
					peerConnectionClient.addRemoteIceCandidate(iceCandidate);
				}
			}
		}
	}

	@Override
	public void onConnectedToRoom(final AppRTCClient.SignalingParameters params) {
		log("[onConnectedToRoom] PARAMS= " + params.toString());
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				onConnectedToRoomInternal(params);
			}
		});
	}


	@Override
	public void onRemoteDescription(final SessionDescription sdp) {
		Log.v(TAG, "[onRemoteDescription] = " + sdp);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (peerConnectionClient == null) {
					Log.e(TAG, "Не создан пеер клиент");
					return;
				}
				peerConnectionClient.setRemoteDescription(sdp);
				// Only the answering side creates an answer; for the initiator this description is
				// the answer to its own offer.
				if (!signalingParameters.initiator) {
					log("[onRemoteDescription] Созданеи Answer будет передан дальше");
					peerConnectionClient.createAnswer();
				}
			}
		});
	}


	@Override
	public void onRemoteIceCandidate(final IceCandidate candidate) {
		Log.v(TAG, "[onRemoteIceCandidate] = " + candidate);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A candidate that arrives after disconnect is dropped.
				if (peerConnectionClient == null) {

					Log.e(TAG, "Не создан пеер клиент");
					return;
				}
				peerConnectionClient.addRemoteIceCandidate(candidate);
			}
		});
	}


	/**
	 * Closing the channel ends the call through the same path as the disconnect button, including
	 * the cancel request unless it has been suppressed.
	 */
	@Override
	public void onChannelClose() {
		Log.v(TAG, "[onChannelClose]");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				disconnectChat();
			}
		});

	}

	@Override
	public void onChannelError(final String description) {
		Log.v(TAG, "[onChannelError]");
		reportError(description);
	}


	// -----Implementation of
	// PeerConnectionClient.PeerConnectionEvents.---------
	// Send local peer connection SDP and ICE candidates to remote party.
	// Callbacks are routed to the UI thread.
	@Override
	public void onLocalDescription(final SessionDescription sdp) {

		// The initiator sends its SDP as an offer and the other side as an answer; the preview
		// appears only after this first local description. A null appRtcClient means the call is
		// already over.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (appRtcClient != null) {
					log("[onLocalDescription] = Sending " + sdp.type);
					if (signalingParameters.initiator) {
						appRtcClient.sendOfferSdp(sdp);
					} else {
						appRtcClient.sendAnswerSdp(sdp);
					}
					progressBarLocal.setVisibility(View.GONE);
					localVideoView.setVisibility(View.VISIBLE);
				}
			}
		});

	}


	@Override
	public void onIceCandidate(final IceCandidate candidate) {
		log("[onIceCandidate] = " + candidate);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Local candidates produced after disconnect are not sent.
				if (appRtcClient != null) {
					appRtcClient.sendLocalIceCandidate(candidate);
				}
			}
		});
	}

	/**
	 * Sets the flag that makes disconnect return RESULT_OK, then shows the video views.
	 */
	@Override
	public void onIceConnected() {
		log("[onIceConnected]");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				iceConnected = true;
				callConnected();
			}
		});
	}


	/**
	 * Losing ICE ends the call, and the result becomes RESULT_CANCELED.
	 */
	@Override
	public void onIceDisconnected() {
		log("[onIceDisconnected]");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				iceConnected = false;
				disconnectChat();
			}
		});
	}


	@Override
	public void onPeerConnectionClosed() {
		log("[onPeerConnectionClosed]");
	}


	/**
	 * Logs every report between two marker lines.
	 */
	@Override
	public void onPeerConnectionStatsReady(final StatsReport[] reports) {
		Log.e(TAG, "************************");
		for (StatsReport r : reports) {
			Log.e(TAG, "" + r.toString());
		}
		Log.e(TAG, "************************");
	}


	@Override
	public void onPeerConnectionError(final String description) {
		Log.e(TAG, "On peer connection error");
		reportError(description);
	}


	/**
	 * Runs the ANSWER_* codes sent by the signalling client: video off shows the status cover with
	 * its text, video on hides the cover, and disconnect shows the end-of-call text and stops the
	 * timer while leaving the screen open until the user leaves.
	 */
	Handler callbackOnOffStateVideoAnswer = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case ANSWER_OFF_VIDEO:
					containerAnswerOffVideo.setVisibility(View.VISIBLE);
					titleStatus.setText(R.string.title_answer_off_video);
					titleStatus.setAlpha(1);
					progressBarRemoteUser.setVisibility(View.GONE);
					break;
				case ANSWER_ON_VIDEO:
					containerAnswerOffVideo.setVisibility(View.GONE);
					progressBarRemoteUser.setVisibility(View.GONE);
					break;
				case ANSWER_DISCONNECT:
					isClickChat = false;
					containerAnswerOffVideo.setVisibility(View.VISIBLE);
					titleStatus.setText(R.string.title_answer_end_calling);
					titleStatus.setAlpha(1);
					ManagerChats.getInstance().stopTimerCalling();


					break;

				default:
					break;
			}
		}
	};


}
