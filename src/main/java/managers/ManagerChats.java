package managers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import apprtc.ActivityCalling;

import com.mifors.akano.R;

import comparators.ComparatorChatByAuthor;
import comparators.ComparatorChatByBlocked;
import comparators.ComparatorChatByDate;
import comparators.ComparatorChatByReadingMessage;
import comparators.ComparatorChatByThemeTitle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Timer;
import java.util.TimerTask;

import model.Ad;
import model.Chat;
import model.ChatMessage;
import model.Clubable;
import model.NumMessage;

import org.json.JSONException;
import org.json.JSONObject;

import utils.Constants;

public class ManagerChats extends Observable{
	private static final int CONNECTION_REQUEST = 1;
	private	static ManagerChats instance;
	public static final int DELAY_TIMER = 1000; 
	public static final int DELAY_RESPONSE_PING_NUM_MESSAGE = 20000; //милисекунды
	public static final int DELAY_RESPONSE_PING_CHAT = 3000000; //милисекунды
	private final  int STATUS_NULL = -200;
	private int currentSortTypeChats = STATUS_NULL;
	private int currentSortVectorChats = STATUS_NULL;
	private ArrayList<Chat> chatsActual = new ArrayList<Chat>();
	private Chat currentChat;
	private Clubable currentClubable;
	private Ad currentAd;
	private Timer timerGetNum = null;
	private Timer timerGetChats = null;
	private TaskGetNumMessage taskGetNumMessage;
	private TaskGetChats taskGetChats;
	private Timer timerCalling = null;
	private TaskCalling taskCalling;
    private Handler callbackVideoChat;
    private static SharedPreferences sharedPref;
	
	public static ManagerChats getInstance(){
		if (instance==null){
			instance = new ManagerChats();
		}
		return instance;
	}

	/**
	 * The list is replaced rather than cleared, so references held to the old list keep the old
	 * contents.
	 */
	public void setupDataChats() {
		// обновляем список чатов из базы данных
		List<Chat> allChats = Chat.findByUserPaspId(ManagerApplication.getInstance().getUserPaspId());
		setChatsActual(new ArrayList<Chat>());
		getChatsActual().addAll(allChats);
		updateChatSort();
	}

	/**
	 * Only one poll timer exists. A second call retargets the running task instead of scheduling
	 * another one. The first request fires at once, then every 20000 ms (20 s).
	 */
	public void startResponseNumMessage(long userPaspId, long chatId, long adId) {
		if (timerGetNum==null){
			timerGetNum = new Timer();
			taskGetNumMessage = new TaskGetNumMessage(userPaspId, chatId, adId);
			timerGetNum.schedule(taskGetNumMessage, 0, DELAY_RESPONSE_PING_NUM_MESSAGE);
		} else {
			taskGetNumMessage.update(userPaspId, chatId, adId);
		}
	}
	
	public void stopTimerGetNumMessage(){
		Log.e("TAG", "Stop timer getNumMessage");
		if (timerGetNum!=null){
			timerGetNum.cancel();
			timerGetNum=null;
			// Observers get a zero-count, offline message so they clear their state once polling
			// stops. Nothing is sent if no timer was running.
			NumMessage dummyNumMessage = new NumMessage();
			dummyNumMessage.setCountMessage(0);
			dummyNumMessage.setIsOnLine(false);
			setChanged();
			notifyObservers(dummyNumMessage);
		}
	}

	public void resetTimerNumMessage(){
		Log.e("TAG", "Reset response ping num message");
		setCurrentClubable(null);
		updateDataResponseNumMessage();
	}

	public void resetTimerNumMessageChat(){
		Log.e("TAG", "Reset response ping num message chat");
		setCurrentAd(null);
		setCurrentChat(null);
		updateDataResponseNumMessage();
	}
	
	public void updateDataResponseNumMessageChatId(long chatId){
		if (taskGetNumMessage!=null){
			taskGetNumMessage.update(chatId);
		}
	}
	
	/**
	 * 0 stands for "none" in each id when no chat, club or ad is selected.
	 */
	public void updateDataResponseNumMessage(){
		if (taskGetNumMessage!=null){
			long chatId = 0;
			if (currentChat!=null){
				chatId = currentChat.getChatId();
			}
			long userPaspId = 0;
			if (getCurrentClubable()!=null){
				userPaspId = getCurrentClubable().getUserpaspId();
			}
			long adId = 0;
			if (getCurrentAd()!=null){
				adId = getCurrentAd().getServerId();
			}
			taskGetNumMessage.update(userPaspId, chatId, adId);
		}
	}
	
	/**
	 * Polls at once, then every 3000000 ms (50 min). If a timer already runs, the new handler is
	 * ignored and the old one keeps getting results.
	 */
	public void startTimerGetChats(Handler callbackUpdateChatsData){
		if (timerGetChats==null){
			timerGetChats = new Timer();
			taskGetChats = new TaskGetChats(callbackUpdateChatsData);
			timerGetChats.schedule(taskGetChats, 0, DELAY_RESPONSE_PING_CHAT);
		} 
		Log.e("TAG","Таймер для запросов чата уже запущен ");
	}
	
	/**
	 * Stopping first makes start build a new task with delay 0, so a request goes out immediately
	 * and the new handler is used.
	 */
	public void restartTimerGetChats(Handler callback){
		Log.e("TAG","Перезапуск таймера запроса чатов, делает новый запрос сразу");
		stopTimerGetChats();
		startTimerGetChats(callback);
	}
	
	public void stopTimerGetChats(){
		Log.e("TAG","Остановка таймера запроса чатов");
		if (timerGetChats!=null){
			timerGetChats.cancel();
			timerGetChats = null;
			taskGetChats = null;
		} 
	}
	
	/**
	 * With no stored sort, the default is type 0 (date) with vector 1; otherwise the list is sorted
	 * again with the stored pair.
	 */
	public boolean updateChatSort() {
		boolean result = false;
		if (getCurrentSortTypeChats() == STATUS_NULL && getCurrentSortVectorChats() == STATUS_NULL) {
			result = sortChatsByType(0, Constants.SORT_VECTOR_BOTTOM);
		} else {
			sort(getCurrentSortTypeChats(), getCurrentSortVectorChats());
			result = true;
		}
		return result;
	}

	/**
	 * Sorts only when the pair differs from the stored one, and returns true only then. The same
	 * pair twice leaves the list order unchanged.
	 */
	public boolean sortChatsByType(int typeSortingChat, int vectorSortingChat) {
		boolean resultSorting = false;
		if (!(typeSortingChat == getCurrentSortTypeChats() && vectorSortingChat == getCurrentSortVectorChats())) {
			resultSorting = true;
			setCurrentSortTypeChats(typeSortingChat);
			setCurrentSortVectorChats(vectorSortingChat);
			sort(getCurrentSortTypeChats(), getCurrentSortVectorChats());
		}
		return resultSorting;
	}

	/**
	 * Types 3 and 4 ignore the vector. Any other type leaves the list as it is.
	 */
	public void sort(int sortType, int sortVector) {
		switch (sortType) {
		case 0:
			Collections.sort(getChatsActual(), new ComparatorChatByDate(sortVector));
			break;
		case 1:
			Collections.sort(getChatsActual(), new ComparatorChatByThemeTitle(sortVector));
			break;
		case 2:
			Collections.sort(getChatsActual(), new ComparatorChatByAuthor(sortVector));
			break;
		case 3:
			Collections.sort(getChatsActual(), new ComparatorChatByReadingMessage());
			break;
		case 4:
			Collections.sort(getChatsActual(), new ComparatorChatByBlocked());
			break;
		}
	}
	
	/**
	 * Clears the stored pair so that the next updateChatSort sorts with the default again.
	 */
	public void resetSortVector(){
		currentSortVectorChats = STATUS_NULL;
		currentSortTypeChats = STATUS_NULL;
	}
	//видеосвязь
	
	public void startTimer(Handler callbackTimer) {
		if (timerCalling==null){
			taskCalling = new TaskCalling(callbackTimer);
			timerCalling = new Timer();
			timerCalling.schedule(taskCalling, 0, DELAY_TIMER);
		} else {
			updateTimerCalling( callbackTimer);
		}
	}
	
	public void updateTimerCalling(Handler callback){
		if (taskCalling!=null){
			taskCalling.setCallback(callback);
		}
	}
	
	public void stopTimerCalling(){
		if (timerCalling!=null){
			timerCalling.cancel();
			timerCalling=null;
			if (taskGetChats!=null){
				taskCalling.setCallback(null);
				taskGetChats = null;
			}
		}
	}

	public void createMessageVideoChat(Handler callback, int typeMedia, long adId, long clubableId, int typeChat, int idChat) {
		callbackVideoChat = callback;
		// Unauthenticated users only get a toast. Without a connection nothing is sent.
		if (ManagerApplication.getInstance().isAuthUser()) {
			if (ManagerApplication.getInstance().isConnectToInternet(true)) {
				ManagerNet.responseAdMedia(callbackMedia, adId, typeChat, idChat, clubableId, typeMedia);
			}
		} else {
			ManagerApplication.getInstance().showToast(R.string.message_please_auth);
		}
	}

	/**
	 * Opening and closing use the same action and extra key, told apart only by the value "open"
	 * or "close".
	 */
	public void openActivityCalling() {
		Intent intent = new Intent();
		intent.setAction(Constants.ACTION_ACTIVE_CALLING);
		intent.putExtra(Constants.ACTION_ACTIVE_CALLING, Constants.ACTION_CALLING_OPEN);
		ManagerApplication.getInstance().sendBroadcast(intent);
	}

	public void closeActivityCalling() {
		Intent intent = new Intent();
		intent.setAction(Constants.ACTION_ACTIVE_CALLING);
		intent.putExtra(Constants.ACTION_ACTIVE_CALLING, Constants.ACTION_CALLING_CLOSE);
		ManagerApplication.getInstance().sendBroadcast(intent);
	}

	Handler callbackMedia = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (msg.obj != null) {
				try {
					// The response is expected to be UTF-8 style JSON bytes. Status 0 carries a
					// message for the caller's handler. Any other status is an index into the
					// string array, so it must stay within that array's bounds.
					JSONObject obj = new JSONObject(new String((byte[]) msg.obj));
					Log.e("TAG", "obj: " + obj);
					int status = obj.getInt("status");
					if (status == 0) {
						ChatMessage message;
						message = ManagerJSONParsing.parseMessage(obj.getJSONObject("message"));
						Message m = callbackVideoChat.obtainMessage();
						m.obj = message;
						callbackVideoChat.sendMessage(m);
					} else {
						String[] arr = ManagerApplication.getInstance().getApplicationContext().getResources().getStringArray(R.array.message_result_open_video_chatt);
						ManagerApplication.getInstance().showToast(arr[status]);
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		}
	};
	
	/**
	 * The chat id is pushed to the poll task before the call starts. NEW_TASK lets this start from
	 * a non-Activity context.
	 */
	public static void connectToRoom(Context context, String roomId, int chatType, int chatId) {
		getInstance().updateDataResponseNumMessageChatId(chatId);
		Intent intent = createIntentVideoChat(context, roomId, chatType);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    intent.putExtra(Constants.EXTRA_KEY_CHAT_IS_OFFER_ANSWER, Constants.TYPE_CHAT_ANSWER);
		context.startActivity(intent);

	}
	
	public static Intent createIntentVideoChat(Context context, String roomId, int chatType) {
		// With false, defaults are written only if they were never set, so user changes survive.
		PreferenceManager.setDefaultValues(context, R.xml.preferences, false);
		sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		String keyprefVideoCallEnabled = context.getString(R.string.pref_videocall_key);
		String keyprefResolution = context.getString(R.string.pref_resolution_key);
		String keyprefFps = context.getString(R.string.pref_fps_key);
		String keyprefCaptureQualitySlider = context.getString(R.string.pref_capturequalityslider_key);
		String keyprefVideoBitrateType = context.getString(R.string.pref_startvideobitrate_key);
		String keyprefVideoBitrateValue = context.getString(R.string.pref_startvideobitratevalue_key);
		String keyprefVideoCodec = context.getString(R.string.pref_videocodec_key);
		String keyprefHwCodecAcceleration = context.getString(R.string.pref_hwcodec_key);
		String keyprefCaptureToTexture = context.getString(R.string.pref_capturetotexture_key);
		String keyprefAudioBitrateType = context.getString(R.string.pref_startaudiobitrate_key);
		String keyprefAudioBitrateValue = context.getString(R.string.pref_startaudiobitratevalue_key);
		String keyprefAudioCodec = context.getString(R.string.pref_audiocodec_key);
		String keyprefNoAudioProcessingPipeline = context.getString(R.string.pref_noaudioprocessing_key);
		String keyprefOpenSLES = context.getString(R.string.pref_opensles_key);

		String roomUrl = "https://webrtc.videochat.example:3030";

		// Video call enabled flag.
		boolean videoCallEnabled = sharedPref.getBoolean(keyprefVideoCallEnabled,
				Boolean.valueOf(context.getString(R.string.pref_videocall_default)));

		// Get video resolution from settings.
		int videoWidth = 0;
		int videoHeight = 0;
		String resolution = sharedPref.getString(keyprefResolution, context.getString(R.string.pref_resolution_default));
		// Splitting on spaces and x turns "1280 x 720" into 1280 and 720. Any other shape leaves
		// both at 0.
		String[] dimensions = resolution.split("[ x]+");
		if (dimensions.length == 2) {
			try {
				videoWidth = Integer.parseInt(dimensions[0]);
				videoHeight = Integer.parseInt(dimensions[1]);
			} catch (NumberFormatException e) {
				videoWidth = 0;
				videoHeight = 0;
				Log.e("TAG", "Wrong video resolution setting: " + resolution);
			}
		}

		// Get camera fps from settings.
		int cameraFps = 0;
		String fps = sharedPref.getString(keyprefFps, context.getString(R.string.pref_fps_default));
		// "30 fps" splits into "30" and "fps", giving 30. A single token leaves 0.
		String[] fpsValues = fps.split("[ x]+");
		if (fpsValues.length == 2) {
			try {
				cameraFps = Integer.parseInt(fpsValues[0]);
			} catch (NumberFormatException e) {
				Log.e("TAG", "Wrong camera fps setting: " + fps);
			}
		}

		// Check capture quality slider flag.
		boolean captureQualitySlider = sharedPref.getBoolean(keyprefCaptureQualitySlider,
				Boolean.valueOf(context.getString(R.string.pref_capturequalityslider_default)));

		// Get video and audio start bitrate.
		int videoStartBitrate = 0;
		String bitrateTypeDefault = context.getString(R.string.pref_startvideobitrate_default);
		String bitrateType = sharedPref.getString(keyprefVideoBitrateType, bitrateTypeDefault);
		// The stored value is read only when the type differs from its default, and it must parse
		// as an integer. Otherwise the bitrate stays 0.
		if (!bitrateType.equals(bitrateTypeDefault)) {
			String bitrateValue = sharedPref.getString(keyprefVideoBitrateValue,
					context.getString(R.string.pref_startvideobitratevalue_default));
			try {
				videoStartBitrate = Integer.parseInt(bitrateValue);
			} catch (NumberFormatException e) {
				Log.e("TAG", "Wrong video bitrate setting: " + bitrateValue);
			}
		}
		int audioStartBitrate = 0;
		bitrateTypeDefault = context.getString(R.string.pref_startaudiobitrate_default);
		bitrateType = sharedPref.getString(keyprefAudioBitrateType, bitrateTypeDefault);
		if (!bitrateType.equals(bitrateTypeDefault)) {
			String bitrateValue = sharedPref.getString(keyprefAudioBitrateValue,
					context.getString(R.string.pref_startaudiobitratevalue_default));
			try {
				audioStartBitrate = Integer.parseInt(bitrateValue);
			} catch (NumberFormatException e) {
				Log.e("TAG", "Wrong audio bitrate setting: " + bitrateValue);
			}
		}

		// Check Hardware Codec Acceleration Mode.
		boolean useHwCodec = sharedPref.getBoolean(keyprefHwCodecAcceleration,
				Boolean.valueOf(context.getString(R.string.pref_hwcodec_default)));

		// Check Capture to texture.
		boolean captureToTexture = sharedPref.getBoolean(keyprefCaptureToTexture,
				Boolean.valueOf(context.getString(R.string.pref_capturetotexture_default)));

		// Check Disable Audio Processing flag.
		boolean noAudioProcessing = sharedPref.getBoolean(keyprefNoAudioProcessingPipeline,
				Boolean.valueOf(context.getString(R.string.pref_noaudioprocessing_default)));

		// Check OpenSL ES enabled flag.
		boolean useOpenSLES = sharedPref.getBoolean(keyprefOpenSLES, Boolean.valueOf(context.getString(R.string.pref_opensles_default)));

		// Get video codec preference.
		String videoCodec = sharedPref.getString(keyprefVideoCodec, context.getString(R.string.pref_videocodec_default));

		// Get audio codec preference.
		String audioCodec = sharedPref.getString(keyprefAudioCodec, context.getString(R.string.pref_audiocodec_default));

		// Start activity_calling.

		Log.v("TAG", "Connecting to room " + roomId + " at URL " + roomUrl);
		Uri uri = Uri.parse(roomUrl);
		Intent intent = new Intent(context, ActivityCalling.class);
		intent.setData(uri);

		intent.putExtra(ActivityCalling.EXTRA_ROOMID, roomId);
		intent.putExtra(ActivityCalling.EXTRA_VIDEO_CALL, videoCallEnabled);
		intent.putExtra(ActivityCalling.EXTRA_VIDEO_WIDTH, videoWidth);
		intent.putExtra(ActivityCalling.EXTRA_VIDEO_HEIGHT, videoHeight);
		intent.putExtra(ActivityCalling.EXTRA_VIDEO_FPS, cameraFps);
		intent.putExtra(ActivityCalling.EXTRA_VIDEO_CAPTUREQUALITYSLIDER_ENABLED, captureQualitySlider);
		intent.putExtra(ActivityCalling.EXTRA_VIDEO_BITRATE, videoStartBitrate);
		intent.putExtra(ActivityCalling.EXTRA_VIDEOCODEC, videoCodec);
		intent.putExtra(ActivityCalling.EXTRA_HWCODEC_ENABLED, useHwCodec);
		intent.putExtra(ActivityCalling.EXTRA_CAPTURETOTEXTURE_ENABLED, captureToTexture);
		intent.putExtra(ActivityCalling.EXTRA_NOAUDIOPROCESSING_ENABLED, noAudioProcessing);
		intent.putExtra(ActivityCalling.EXTRA_OPENSLES_ENABLED, useOpenSLES);
		intent.putExtra(ActivityCalling.EXTRA_AUDIO_BITRATE, audioStartBitrate);
		intent.putExtra(ActivityCalling.EXTRA_AUDIOCODEC, audioCodec);
		intent.putExtra(ActivityCalling.EXTRA_CMDLINE, false);
		intent.putExtra(ActivityCalling.EXTRA_RUNTIME, 0);
		intent.putExtra(ActivityCalling.EXTRA_TYPE_CHAT, chatType);

		return intent;
	}

	class TaskCalling extends TimerTask {
    	private Handler callback;
    	int counter;
    	
    	public TaskCalling(Handler callback){
    		this.callback = callback;
    	}
    	
    	@Override
		public void run() {
    		Log.e("TAG", "Timer: "+counter);
			if (callback!=null){
				// The tick count goes out as the message what value: 0, 1, 2 and so on, one per
				// second.
				callback.sendEmptyMessage(counter);
			}
			counter++;
		}
    	
    	public void setCallback(Handler callback){
    		this.callback = callback;
    	}
    }
	
    class TaskGetNumMessage extends TimerTask{
    	private long userPaspId, chatId, adId;
		private int lastCountObservers = 0;
		private NumMessage lastNumMessage;
		
		public TaskGetNumMessage(long userPaspId, long chatId, long adId){
			this.userPaspId = userPaspId;
			this.chatId = chatId;
			this.adId = adId;
		}
		
		public void update(long userPaspId, long chatId, long adId){
			this.userPaspId = userPaspId;
			this.chatId = chatId;
			this.adId = adId;
		}
		
		public void update(long chatId) {
			this.chatId = chatId;
		}
		
		/**
		 * Catches every error from the request, so one failed tick does not cancel the Timer and
		 * polling continues on the next period.
		 */
		@Override
		public void run() {
			try{
				ManagerNet.responseChatGetNumMessage(callback, userPaspId, chatId, adId);
			} catch (NoClassDefFoundError no){
				no.printStackTrace();
			}catch (RuntimeException e){
				e.printStackTrace();
			} catch (ExceptionInInitializerError e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * A Handler built with no arguments binds to the looper of the thread creating the task,
		 * so the task must be built on a looper thread. run() executes on the Timer thread, and
		 * the reply comes back here.
		 */
		private Handler callback = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.obj!=null){
					checkNumMessage((byte[]) msg.obj);
				}
			}
		};
		
		/**
		 * Called on the thread that owns this handler with the raw response. Observers are
		 * notified on the first response, or when the number, message count, video flag or online
		 * state changes, or when observers were added or removed since the last check. An
		 * unchanged response from a blocked or unknown user goes to resetTask instead.
		 */
		private void checkNumMessage(byte[] msg){
			NumMessage numMessage = ManagerJSONParsing.parseNumMessage(msg);
			
			if (lastNumMessage!=null){
				if (numMessage.getNumber()!=lastNumMessage.getNumber()
						|| numMessage.getCountMessage()!=lastNumMessage.getCountMessage()
						|| numMessage.getVideo()!=lastNumMessage.getVideo()
						|| numMessage.isOnLine() != lastNumMessage.isOnLine()
						|| lastCountObservers!=countObservers()){
					
					setChanged();
					notifyObservers(numMessage);
					
				} else {
					if (numMessage.isUserIsBlocked() || numMessage.isUserIsNotFound()){
						ManagerApplication.getInstance().resetTask(numMessage);
					}
				}
			} else {
				setChanged();
				notifyObservers(numMessage);
			}
			
			// A positive video value with vstatus 0 is an incoming call. The calling screen opens
			// for the first response ever, for a new room id while no call screen is open, or when
			// the video value changed and a companion is missing. A vstatus of 2 or more closes
			// the current call device.
			if (numMessage.getVideo()>0){
				if (numMessage.getVstatus()==0){
					if (lastNumMessage==null){
						numMessage.getCompanion().saveToShared();
						openActivityCalling();
					} else  {
						if (lastNumMessage.getCompanion()!=null && numMessage.getCompanion()!=null){
							if (!TextUtils.equals(lastNumMessage.getCompanion().getRoomId(), numMessage.getCompanion().getRoomId())) {
								/// звонки в параллели- не обрабатываем
								if (!ActivityCalling.isOpenActivity) {
									numMessage.getCompanion().saveToShared();
									openActivityCalling();
								}
							}
							
						} else if (lastNumMessage.getVideo()==numMessage.getVideo()){
							
							
						}else {
							numMessage.getCompanion().saveToShared();
							openActivityCalling();
						}
						
					}
				} else if(numMessage.getVstatus()>=2){
					ActivityCalling.callbackCloseCurrentDevice.sendEmptyMessage(0);
				}
			} else {
				// Video dropping from positive to 0 between two responses closes the calling
				// screen. A first response with video 0 does nothing.
				if (lastNumMessage!=null){
					if (numMessage.getVideo()==0 && lastNumMessage.getVideo()>0){
						closeActivityCalling();
					}
				}
			}
			// Stored after the checks, so the next response is compared with this one and with the
			// observer count seen now.
			lastCountObservers = countObservers();
			lastNumMessage = numMessage;
		}
    }

	class TaskGetChats extends TimerTask {
		Handler callbackResult;
		
		public TaskGetChats(Handler callback) {
			callbackResult = callback;
		}
		
		@Override
		public void run() {
			ManagerNet.responseChatGetChats(callbackLocal, 0);
		}

		private Handler callbackLocal = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.obj != null) {
					// обновляем список чатов
					getInstance().setChatsActual(ManagerJSONParsing.parseChats((byte[]) msg.obj, 0));
					// The new list is re-sorted with the stored pair, so server order never
					// reaches the caller.
					sort(getCurrentSortTypeChats(), getCurrentSortVectorChats());
					if (callbackResult != null) {
						callbackResult.sendEmptyMessage(0);
					}
				}
			}
		};
	}

	public ArrayList<Chat> getChatsActual(){
		if (chatsActual==null){
			setChatsActual(new ArrayList<Chat>());
		}
		return chatsActual;
	}

	public void setChatsActual(ArrayList<Chat> chatsActual) {
		this.chatsActual = chatsActual;
	}

	public Chat getCurrentChat() {
		return currentChat;
	}

	public void setCurrentChat(Chat currentChat) {
		this.currentChat = currentChat;
	}
	
	public Clubable getCurrentClubable() {
		return currentClubable;
	}

	public void setCurrentClubable(Clubable currentClubable) {
		this.currentClubable = currentClubable;
	}

	public Ad getCurrentAd() {
		return currentAd;
	}

	public void setCurrentAd(Ad currentAd) {
		this.currentAd = currentAd;
	}

	public int getCurrentSortTypeChats() {
		return currentSortTypeChats;
	}

	public void setCurrentSortTypeChats(int currentSortTypeChats) {
		this.currentSortTypeChats = currentSortTypeChats;
	}

	public int getCurrentSortVectorChats() {
		return currentSortVectorChats;
	}

	public void setCurrentSortVectorChats(int currentSortVectorChats) {
		this.currentSortVectorChats = currentSortVectorChats;
	}

}
