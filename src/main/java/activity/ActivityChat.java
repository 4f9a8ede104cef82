/*
 * Shows one conversation with another user, either about an ad or free-form, and lets the user
 * send text, open the ad, open the other user's profile and start a video call. The current chat,
 * other user (Clubable) and ad are not kept here but in ManagerChats, read and written through the
 * getters at the end. The activity also observes that manager and refetches messages when a
 * NumMessage with a positive count arrives. Intent extras give the reason and reason type; with no
 * chat yet, a fetch with chat id 0 may return one, or the first successful send creates it. Each
 * ManagerNet call answers on a Handler that parses the response bytes and redraws the whole
 * message list.
 */
package activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mifors.akano.R;
import com.squareup.picasso.Picasso;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Observable;
import java.util.Observer;

import managers.ManagerApplication;
import managers.ManagerCalendar;
import managers.ManagerChats;
import managers.ManagerJSONParsing;
import managers.ManagerNet;

import model.Ad;
import model.Chat;
import model.ChatMessage;
import model.Clubable;
import model.Companion;
import model.NumMessage;

import org.json.JSONException;
import org.json.JSONObject;

import ui.AvatarIndicator;

import utils.Constants;

/**
 * Added as an Observer of ManagerChats in onCreate and removed in onDestroy, so update is only
 * called while the activity exists.
 */
public class ActivityChat extends AppCompatActivity implements Observer {

    /**
     * Boolean extra; when true, onResume turns the action bar into a call bar with a running timer
     * and disables the ad banner. onNewIntent can change it.
     */
    public static final String KEY_OPEN_FROM_VIDEO_CHAT = "KEY_OPEN_FROM_VIDEO_CHAT";

    private ManagerChats managerChats;
    private Clubable currentUser;

    /**
     * Long extra: for an AD chat it is the ad id passed to Ad.find and responseGetAd; it is also
     * sent as the chat reason in fetches and sends.
     */
    public static final String KEY_REASON = "reason";
    /**
     * Extra holding a serialized Chat.REASON_TYPE (AD or FREE), which decides whether the ad
     * banner is shown and which id a send passes as reason.
     */
    public static final String KEY_REASON_TYPE = "reason_type";
    private Chat.REASON_TYPE reasonType;
    private long reason;

    private ImageView avatarSeller;
    private EditText editMessage;
    private LinearLayout containerMessages;
    private ScrollView scrollMessage;

    private AvatarIndicator indicatorSeller;

    private LayoutInflater inflater;

    private View bannerCurrentAd;
    private View shadowBannerCurrentAd;
    /**
     * Set to the measured height of the description block and used as both width and height of the
     * ad image, so the picture is square and as tall as the text beside it.
     */
    private int widthImageBannerAd;
    /**
     * Null until onResume runs in video-chat mode; callbackTimerCalling checks it so early timer
     * ticks are ignored.
     */
    private TextView titleTimerCalling;

    private boolean isOpenFromVideoChat;

    /**
     * Built in onClickCalling and read later by callbackCreateVideoChat to store the room id;
     * onResume uses its own local Companion instead.
     */
    private Companion companion;


    /**
     * Refetches the shown ad by its server id, stores it through parseAd, then reads it back with
     * Ad.find using reason and opens the description screen only if that lookup finds it.
     */
    private View.OnClickListener onClickBannerCurrentAd = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (getCurrentAd() != null) {
                // The response arrives as raw bytes in msg.obj; a null obj means nothing came back
                // and the click does nothing.
                ManagerNet.responseGetAd(new Handler() {

                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        if (msg.obj != null) {
                            try {
                                ManagerJSONParsing.parseAd((byte[]) msg.obj);
                                Ad ad = Ad.find(Ad.class, reason);
                                if (ad != null) {
                                    getManagerChats().setCurrentAd(ad);
                                    openActivityDescriptionAd();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    }
                }, getCurrentAd().getServerId());

            }
        }
    };

    /**
     * Lets the keyboard's Done key or a hardware Enter press send the message; returning true
     * consumes the action so the keyboard doesn't also handle it.
     */
    private TextView.OnEditorActionListener editMessageKeyboard = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // IME_ACTION_DONE is tested first, so the key event is only read when the action is
            // something else; other keyboard actions come without one.
            if ((actionId == EditorInfo.IME_ACTION_DONE) || (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN))) {
                onClickSendMessage(null);
                return true;
            }
            return false;
        }
    };

    /**
     * Reply to a send. The JSON carries status, message, chat_id and time_update. Success needs
     * status 0 and a non-null message; any other status is used as an index into
     * message_result_send_message_to_cht for the toast, so status 2 shows the third string.
     */
    private Handler callbackSendMessage = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.obj != null) {
                try {
                    String str = new String((byte[]) msg.obj);
                    JSONObject cmd = new JSONObject(str);

                    Log.i("TAG", "Отправили сообщение: " + cmd.toString());
                    String[] messages = getResources().getStringArray(R.array.message_result_send_message_to_cht);

                    if (!cmd.isNull("message") && cmd.getInt("status") == 0) {
                        completeSendChatMessage();
                        // The first message sent creates the chat on the server. The local Chat is
                        // built from the returned chat_id and tagged with this screen's reason,
                        // reason type and companion, so later fetches address the same conversation.
                        if (getCurrentChat() == null) {
                            Chat ch = Chat.findOrCreate(Chat.class, cmd.getLong("chat_id"));

                            getManagerChats().setCurrentChat(ch);

                            getCurrentChat().setReason(reason);
                            getCurrentChat().setReasonType(reasonType);
                            getCurrentChat().setClubable(getCurrentClubable());

                            getCurrentChat().setChatId(cmd.getInt("chat_id"));
                            getManagerChats().updateDataResponseNumMessage();
                        }

                        // The input is cleared only after success, so text from a failed send
                        // stays in the field to retry.
                        editMessage.setText("");

                        // time_update is stored on the chat and passed to later fetches; once it
                        // is nonzero, setDataFromIntent restores messages from the database
                        // instead of fetching.
                        getCurrentChat().setTimeUpdate(cmd.getLong("time_update"));
                        getCurrentChat().addMessage(ManagerJSONParsing.parseMessage(cmd.getJSONObject("message")));
                        // The new message is added locally and saved before the redraw, so the
                        // list shows it without waiting for a fetch.
                        getCurrentChat().save();
                        drawableMessages();
                    } else {
                        ManagerApplication.getInstance().showToast(messages[cmd.getInt("status")]);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Reply to a message fetch, in one of two shapes. With a current chat, the bytes are parsed
     * straight into its messages. Without one, the JSON status decides: 0 carries a chat object
     * that becomes the current chat together with its messages, while statuses 1 to 5 are only
     * logged and nothing is drawn.
     */
    private Handler callbackGetMessage = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.obj != null) {
                ArrayList<ChatMessage> newMessages = new ArrayList<>();
                if (getCurrentChat() != null) {
                    newMessages.addAll(ManagerJSONParsing.parseMessages((byte[]) msg.obj, getCurrentChat()));
                } else {
                    try {
                        String str = new String((byte[]) msg.obj);
                        JSONObject cmd = new JSONObject(str);
                        if (cmd.getInt("status") == 0) {
                            try {
                                JSONObject jsoChat = cmd.getJSONObject("chat");
                                // setCurrentChat also calls updateDataResponseNumMessage, so the
                                // manager works with the chat just received.
                                setCurrentChat(ManagerJSONParsing.parseChat(jsoChat, reasonType.getNumber()));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // The chat-parse exception is caught separately so that message
                            // parsing is still attempted with whatever getCurrentChat returns.
                            newMessages.addAll(ManagerJSONParsing.parseMessages(cmd, getCurrentChat()));
                        } else if (cmd.getInt("status") == 1) {
                            Log.i("TAG", "Собеседник офлайн");
                        } else if (cmd.getInt("status") == 2) {
                            Log.i("TAG", "Отправляем сообщени себе ");
                        } else if (cmd.getInt("status") == 3) {
                            Log.i("TAG", "Чата не существует со мной");
                        } else if (cmd.getInt("status") == 4) {
                            Log.i("TAG", "Чата не существует с продавцом");
                        } else if (cmd.getInt("status") == 5) {
                            Log.i("TAG", "Чата не существует от слова вообще");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }


                // Appends and redraws only when something new came back; an empty reply leaves the
                // list as it is.
                if (newMessages.size() > 0) {
                    getCurrentChat().addMessages(newMessages);
                    drawableMessages();
                }
            }
        }
    };

    /**
     * msg.what holds a count of seconds, converted by ManagerCalendar.convertSecondToMMSS;
     * ManagerChats posts the ticks after onResume registers this handler.
     */
    Handler callbackTimerCalling = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (titleTimerCalling != null) titleTimerCalling.setText(ManagerCalendar.convertSecondToMMSS(msg.what));
        }
    };

    /**
     * Answer to createMessageVideoChat: msg.obj is the ChatMessage made for the call. Its server
     * id becomes the room id and is saved with the Companion, messages are refetched so the call
     * message appears, then the call screen opens in that room.
     */
    private Handler callbackCreateVideoChat = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.obj != null) {
                ChatMessage chatMessage = (ChatMessage) msg.obj;
                companion.setRoomId("" + chatMessage.getServerId());
                companion.saveToShared();
                responseGetMessages();
                openActivityConnectionVideo("" + chatMessage.getServerId());
            }
        }
    };

    /**
     * Order matters: views are bound before setDataFromIntent, which shows or hides the banner,
     * and the inflater and current user are set first because drawableMessages may run from inside
     * setDataFromIntent. The header is filled last, after the intent may have set the other user.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        getManagerChats().addObserver(this);

        initInterface();
        inflater = LayoutInflater.from(this);
        currentUser = ManagerApplication.getInstance().getCurrentUser();
        indicatorSeller = (AvatarIndicator) findViewById(R.id.avatar_indicator_saller);

        Log.wtf("TAG", "=============================================");
        Log.i("TAG", "CURRENTUSER: " + currentUser.toString());

        // Crashlytics is set up only if Fabric isn't running yet; any analytics failure is caught
        // so it can't stop the chat screen from opening.
        try {
                if (!Fabric.isInitialized()) {
                    Fabric.with(this, new Crashlytics());
                }
                Answers.getInstance().logCustom(new CustomEvent("ActivityChat"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        setDataFromIntent();

        Log.wtf("TAG", "=============================================");

        updateInterfaceCubable();


    }

    /**
     * Banner: an ad already in the manager is reused; otherwise the local database is tried by
     * reason, and failing that the banner is hidden and the ad is fetched. Messages: with no chat,
     * or a chat whose timeUpdate is 0 (never synced), they are fetched; otherwise they come from
     * the database. onStart calls this again while no chat exists, so a fresh launch can send two
     * fetches.
     */
    private void setDataFromIntent() {
        Log.e("TAG", "Set data from intent");
        if (getIntent().getExtras() != null) {
            isOpenFromVideoChat = getIntent().getExtras().getBoolean(KEY_OPEN_FROM_VIDEO_CHAT);

            // get returns a Serializable, so the enum is cast back; getLong gives 0 if the reason
            // extra is absent.
            reasonType = (Chat.REASON_TYPE) getIntent().getExtras().get(KEY_REASON_TYPE);
            reason = getIntent().getExtras().getLong(KEY_REASON);

            Log.i("TAG", "TYPECHAT: " + Chat.getReasonText(reasonType, reason));

            if (reasonType == Chat.REASON_TYPE.AD) {
                if (getManagerChats().getCurrentAd() != null) {
                    Log.i("TAG", "Товара уже загружен " + getManagerChats().getCurrentAd().toString());
                    if(getCurrentAd().getClubable() != null) {
                        getManagerChats().setCurrentClubable(getCurrentAd().getClubable());
                    }
                    updateInterfaceCurrentAd();
                } else {
                    Ad ad = Ad.find(Ad.class, reason);
                    if (ad == null) {
                        Log.i("TAG", "Товара нет в базе делаем запрос для получение с сервера");
                        hideBannerCurrentAd();
                        responseGetAd(reason);
                    } else {
                        Log.i("TAG", "Товара был загружен ранее ставим в менеджер");
                        // The ad owner becomes the other user only when it isn't the signed-in
                        // user, so the header never shows the user themselves.
                        if (ad.getClubable() != null && ad.getClubable().getUserpaspId() != ManagerApplication.getInstance().getCurrentUser().getUserpaspId()) {
                            getManagerChats().setCurrentClubable(ad.getClubable());
                        }
                        setCurrentAd(ad);
                        updateInterfaceCurrentAd();
                    }
                }
            } else if (reasonType == Chat.REASON_TYPE.FREE) {
                Log.i("TAG", "Свободное общение, скрываем карточку товара");
                hideBannerCurrentAd();
            }
            if (getCurrentChat() == null) {
                Log.i("TAG", "Чата не существует делаем запрос на получение чата или ждем пока юзер отправит сообщение");
                responseGetMessages();
            } else {
                Log.i("TAG", "Чат существует " + getCurrentChat().toString());

                if (getCurrentChat().getTimeUpdate() == 0) {
                    responseGetMessages();
                } else {
                    getCurrentChat().restoreMessageFromDataBase();
                    drawableMessages();
                }
            }

            ManagerChats.getInstance().updateDataResponseNumMessage();
        }
    }

    /**
     * In video-chat mode the Companion saved by onClickCalling is read back to fill the bar: the
     * other user's name, the running timer, and a title and icon picked by call type (video,
     * audio, or anything else shown as ended). Outside that mode it calls
     * updateDataResponseNumMessage.
     */
    @Override
    protected void onResume() {
        Log.v("TAG", "On resume");
        if (isOpenFromVideoChat) {
            bannerCurrentAd.setEnabled(false);
            bannerCurrentAd.findViewById(R.id.arrow_right).setVisibility(View.GONE);
            View actionBar = findViewById(R.id.action_bar);
            actionBar.setBackgroundResource(R.color.blue);
            actionBar.setVisibility(View.VISIBLE);
            // A local restored from shared storage; it shadows the companion field, which is not
            // touched here.
            Companion companion = new Companion();
            companion.restoreFromShared();
            ((TextView) actionBar.findViewById(R.id.title_video_chat_companion_name)).setText(companion.getAuthorName());
            actionBar.findViewById(R.id.container_video_chat).setVisibility(View.VISIBLE);

            // The timer handler is passed to the manager on every resume, so the bar keeps
            // updating after returning from the call screen.
            getManagerChats().updateTimerCalling(callbackTimerCalling);
            titleTimerCalling = (TextView) actionBar.findViewById(R.id.title_time_video_chat);
            titleTimerCalling.setVisibility(View.VISIBLE);


            ((TextView) actionBar.findViewById(R.id.title_video_chat_companion_name)).setText(companion.getAuthorName());
            if (companion.getTypeChatVideo() == Constants.TYPE_VIDEO_CHAT_VIDEO) {
                ((TextView) actionBar.findViewById(R.id.title_video_chat_type)).setText(R.string.contact_title3);
                ((ImageView) actionBar.findViewById(R.id.image_action_bar_video_chat))
                        .setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_videocam_white_24dp, null));

            } else if (companion.getTypeChatVideo() == Constants.TYPE_VIDEO_CHAT_AUDIO) {
                ((TextView) actionBar.findViewById(R.id.title_video_chat_type)).setText(R.string.contact_title4);
                ((ImageView) actionBar.findViewById(R.id.image_action_bar_video_chat))
                        .setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_mic_white_24dp, null));

            } else {
                ((TextView) actionBar.findViewById(R.id.title_video_chat_type)).setText(R.string.title_calling_end);
                ((ImageView) actionBar.findViewById(R.id.image_action_bar_video_chat))
                        .setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_call_end_white_24dp, null));
            }

        } else {
            getManagerChats().updateDataResponseNumMessage();
        }
        super.onResume();
    }

    /**
     * With a current chat, its user becomes the manager's current user again, since another screen
     * may have changed it; without one the intent is processed again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Log.v("TAG", "On start");
        if (getCurrentChat() != null) {
            getManagerChats().setCurrentClubable(getCurrentChat().getClubable());
            getManagerChats().updateDataResponseNumMessage();
        } else {
            setDataFromIntent();
        }
    }

    /**
     * The observer is removed and the manager's timer reset here, so neither calls back into this
     * finished activity.
     */
    @Override
    protected void onDestroy() {
        getManagerChats().deleteObserver(this);
        getManagerChats().resetTimerNumMessageChat();
        super.onDestroy();
    }

    /**
     * measure(0, 0) measures with UNSPECIFIED in both directions, giving the description block's
     * natural height before layout; that height sizes the square ad image.
     */
    private void initInterface() {
        avatarSeller = (ImageView) findViewById(R.id.avatar_seller);
        containerMessages = (LinearLayout) findViewById(R.id.container_chat_messages);
        editMessage = (EditText) findViewById(R.id.edit_message);
        scrollMessage = (ScrollView) findViewById(R.id.scroll_message);
        bannerCurrentAd = findViewById(R.id.banner_description_ad);
        shadowBannerCurrentAd = findViewById(R.id.shadow_banner_chat_current_ad);

        View containerDescription = findViewById(R.id.container_description);
        containerDescription.measure(0, 0);
        widthImageBannerAd = containerDescription.getMeasuredHeight();
        editMessage.setOnEditorActionListener(editMessageKeyboard);
    }

    /**
     * Only a NumMessage with a count above zero triggers a fetch; a null argument or a zero count
     * is ignored.
     */
    @Override
    public void update(Observable observable, Object o) {
        if (o != null) {
            NumMessage numMessage = (NumMessage) o;
            if (numMessage.getCountMessage() > 0) {
                responseGetMessages();
            }
        }
    }

    /**
     * The extra marks the description screen as opened from a chat, next to the ad's server id.
     */
    private void openActivityDescriptionAd() {
        Intent intent = new Intent(this, ActivityDescriptionAd.class);
        intent.putExtra(ActivityDescriptionAd.TAG_AD_SERVER_ID, getCurrentAd().getServerId());
        intent.putExtra(ActivityDescriptionAd.TAG_OPEN_FROM_CHAT, true);
        startActivity(intent);
    }

    /**
     * Only the video-chat flag is read from the new intent. setIntent is not called, so
     * getIntent() in a later setDataFromIntent still returns the first intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.e("TAG", "NEW INTENT");
        if (intent.getExtras() != null) {
            isOpenFromVideoChat = intent.getExtras().getBoolean(KEY_OPEN_FROM_VIDEO_CHAT);
        }
    }

    /**
     * Rebuilds the whole list each time. A date divider goes before the first message and before
     * any message at least a day after the one before it. Bubble type: the user's own messages,
     * system messages (auid -1) and other messages (auid 0 or more). A message by the same author
     * as the one before gets half the default spacing, otherwise double: with a 16px default, 8px
     * or 32px.
     */
    private void drawableMessages() {
        Log.d("TAG", "============DRAWABLE MESSAGES========================");
        Log.i("TAG", getCurrentChat().toString());

        ChatMessage previousMessage = null;

        containerMessages.removeAllViews();

        int bottomPadding = (int) getResources().getDimension(R.dimen.default_padding_item);
        int bottomPaddingSmall = bottomPadding / 2;
        int bottomPaddingLarge = bottomPadding * 2;

        for (ChatMessage message : getCurrentChat().getMessages()) {

            if (previousMessage == null) {
                containerMessages.addView(createMessageDate(message.getDate()));
            } else if (ManagerCalendar.getBetweenDays(message.getDate(), previousMessage.getDate()) > 0) {
                containerMessages.addView(createMessageDate(message.getDate()));
            }

            if (message.getAuthorId() == currentUser.getUserpaspId()) {
                if (previousMessage != null && previousMessage.getAuthorId() == message.getAuthorId()) {
                    containerMessages.addView(createMessageUser(message, bottomPaddingSmall));
                } else {
                    containerMessages.addView(createMessageUser(message, bottomPaddingLarge));
                }
            } else if (message.getAuid() == -1) {
                // system message
                if (previousMessage != null && previousMessage.getAuthorId() == message.getAuthorId()) {
                    containerMessages.addView(createMessageSystem(message, bottomPaddingSmall));
                } else {
                    containerMessages.addView(createMessageSystem(message, bottomPaddingLarge));
                }
            } else if (message.getAuid() >= 0) {
                if (previousMessage != null && previousMessage.getAuthorId() == message.getAuthorId()) {
                    containerMessages.addView(createMessageSeller(message, bottomPaddingSmall));
                } else {
                    containerMessages.addView(createMessageSeller(message, bottomPaddingLarge));
                }
            }
            previousMessage = message;
        }

        // Posted so the scroll runs after the new views are laid out; scrolling at once would stop
        // short of the last message.
        scrollMessage.post(new Runnable() {
            @Override
            public void run() {
                scrollMessage.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
        Log.d("TAG", "===========================================");
    }

    /**
     * Own-message bubble; the spacing passed in becomes top padding, which separates it from the
     * item above.
     */
    private View createMessageUser(ChatMessage message, int bottomSpace) {
        View chatItem = inflater.inflate(R.layout.item_chat_dialog_buyer, null);

        chatItem.setPadding(0, bottomSpace, 0, 0);
        ((TextView) chatItem.findViewById(R.id.title)).setText(message.getBody());

        ((TextView) chatItem.findViewById(R.id.title_time)).setText(ManagerCalendar.getTime(message.getDate(), false));

        return chatItem;
    }

    /**
     * Other-user bubble; the avatar is loaded only when a URL exists, otherwise the image from the
     * layout stays.
     */
    private View createMessageSeller(ChatMessage message, int bottomSpace) {
        View chatItem = inflater.inflate(R.layout.item_chat_dialog_siller, null);
        chatItem.setPadding(0, bottomSpace, 0, 0);
        ImageView img = (ImageView) chatItem.findViewById(R.id.avatar);
        ((TextView) chatItem.findViewById(R.id.title_time)).setText(ManagerCalendar.getTime(message.getDate(), false));
        if (!TextUtils.isEmpty(message.getUrlAvatar())) {
            Picasso.with(this).load(message.getUrlAvatar()).placeholder(R.drawable.placeholder_seller).into(img);
        }
        ((TextView) chatItem.findViewById(R.id.title)).setText(message.getBody());
        return chatItem;
    }

    /**
     * Reuses the other-user layout: the bubble tail is made invisible with alpha 0, which keeps
     * its space, and the body gets the gray system background.
     */
    private View createMessageSystem(ChatMessage message, int bottomSpace) {
        View chatItem = inflater.inflate(R.layout.item_chat_dialog_siller, null);

        chatItem.setPadding(0, bottomSpace, 0, 0);

        chatItem.findViewById(R.id.buble).setAlpha(0f);
        chatItem.findViewById(R.id.container_message).setBackgroundResource(R.color.gray_bg_chat_message_system);
        ImageView img = (ImageView) chatItem.findViewById(R.id.avatar);
        ((TextView) chatItem.findViewById(R.id.title_time)).setText(ManagerCalendar.getTime(message.getDate(), false));
        if (!TextUtils.isEmpty(message.getUrlAvatar())) {
            Picasso.with(this).load(message.getUrlAvatar()).placeholder(R.drawable.placeholder_seller).into(img);
        }
        ((TextView) chatItem.findViewById(R.id.title)).setText(message.getBody());
        return chatItem;
    }

    /**
     * Divider that shows the message's calendar date as text, placed by drawableMessages between
     * days.
     */
    private View createMessageDate(Calendar date) {
        TextView chatItem = (TextView) inflater.inflate(R.layout.item_chat_divider_date, null);

        String dateString = ManagerCalendar.convertDateToText(date, true, true);
        chatItem.setText(dateString);

        return chatItem;
    }

    /**
     * Fills the header from the manager's current user: its name, or title_no_name if the name is
     * empty, plus an online indicator and avatar. With no current user the header keeps its layout
     * defaults.
     */
    private void updateInterfaceCubable() {
        if (getCurrentClubable() != null) {
            if (TextUtils.isEmpty(getCurrentClubable().getDisplayName())) {
                ((TextView) findViewById(R.id.title_seller_name)).setText(getString(R.string.title_no_name));
            } else {
                ((TextView) findViewById(R.id.title_seller_name)).setText(getCurrentClubable().getDisplayName());
            }
            indicatorSeller.checkIndicator(getCurrentClubable().isOnsite());
            if (!TextUtils.isEmpty(getCurrentClubable().getUrlAvatar())) {
                Picasso.with(this).load(getCurrentClubable().getUrlAvatar()).placeholder(R.drawable.placeholder_seller).into(avatarSeller);
            }

        }
    }

    /**
     * Shows the banner with the ad's picture, price, title and date when an ad exists; the square
     * image size is applied even when no ad is set.
     */
    private void updateInterfaceCurrentAd() {
        ImageView img = (ImageView) findViewById(R.id.img_ad);
        if (getCurrentAd() != null) {
            showBannerCurrentAd();
            Picasso.with(this).load(getCurrentAd().getPictureUrlSmall()).placeholder(R.drawable.placeholder_ad).into(img);
            ((TextView) findViewById(R.id.title_price)).setText("" + getCurrentAd().getPrice());
            ((TextView) findViewById(R.id.title_ad)).setText(getCurrentAd().getTitle());
            ((TextView) findViewById(R.id.title_date_created_ad)).setText(getCurrentAd().getPubDate());
            findViewById(R.id.arrow_right).setVisibility(View.VISIBLE);
        }
        img.setLayoutParams(new RelativeLayout.LayoutParams(widthImageBannerAd, widthImageBannerAd));
    }

    private void showBannerCurrentAd() {
        bannerCurrentAd.setVisibility(View.VISIBLE);
        bannerCurrentAd.setOnClickListener(onClickBannerCurrentAd);
        shadowBannerCurrentAd.setVisibility(View.VISIBLE);
    }

    private void hideBannerCurrentAd() {
        bannerCurrentAd.setVisibility(View.GONE);
        shadowBannerCurrentAd.setVisibility(View.GONE);
    }

    /**
     * chatId stays 0 until a chat exists. A FREE chat sends the other user's id both as reason and
     * as recipient; an AD chat sends the ad id as reason. Any exception, such as no current user,
     * falls back to the chat id and recipient stored in the shared Companion.
     */
    private void responseSendMessage(String message) {
        try {
            long chatId = 0;
            if (getCurrentChat() != null) {
                chatId = getCurrentChat().getChatId();
            }

            if (reasonType.getNumber() == Chat.REASON_TYPE.FREE.getNumber()) {
                ManagerNet.responseCreateMessage(callbackSendMessage, message, getCurrentClubable().getUserpaspId(), reasonType.getNumber(), chatId, getCurrentClubable().getUserpaspId());
            } else if (reasonType.getNumber() == Chat.REASON_TYPE.AD.getNumber()) {
                ManagerNet.responseCreateMessage(callbackSendMessage, message, reason, reasonType.getNumber(), chatId, getCurrentClubable().getUserpaspId());
            }
        } catch (Exception e) {

            Companion companion = new Companion();
            companion.restoreFromShared();
            ManagerNet.responseCreateMessage(callbackSendMessage, message, reason, reasonType.getNumber(), companion.getChatId(), companion.getAuthorUserPaspId());
            e.printStackTrace();
        }
    }

    /**
     * With a chat, its reason, type, id and timeUpdate are sent, and the recipient is the
     * manager's current user, or the chat's own user when the manager has none. With no chat, the
     * intent's reason and type go with chat id 0 and time 0. Exceptions are only logged.
     */
    private void responseGetMessages() {
        Log.i("TAG", "Запрос на  получение сообщений чата, текущий чат: " + getCurrentChat());

        if (getCurrentChat() != null) {
            try {
                if (getCurrentClubable() == null) {
                    ManagerNet.responseChatGetMessages(callbackGetMessage, getCurrentChat().getReason(), getCurrentChat().getReasonType().getNumber(),
                            getCurrentChat().getChatId(), getCurrentChat().getTimeUpdate(), getCurrentChat().getClubable().getUserpaspId());
                } else {
                    ManagerNet.responseChatGetMessages(callbackGetMessage, getCurrentChat().getReason(), getCurrentChat().getReasonType().getNumber(),
                            getCurrentChat().getChatId(), getCurrentChat().getTimeUpdate(), getCurrentClubable().getUserpaspId());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            try {
                ManagerNet.responseChatGetMessages(callbackGetMessage, reason, reasonType.getNumber(), 0L, 0L, getCurrentClubable().getUserpaspId());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Like the banner click, but it also sets the ad owner as the other user (unless that is the
     * signed-in user) and refills the banner instead of opening the ad.
     */
    private void responseGetAd(long id) {
        ManagerNet.responseGetAd(new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.obj != null) {
                    try {
                        ManagerJSONParsing.parseAd((byte[]) msg.obj);
                        Ad ad = Ad.find(Ad.class, reason);
                        if (ad != null) {
                            if (ad.getClubable() != null && ad.getClubable().getUserpaspId() != ManagerApplication.getInstance().getCurrentUser().getUserpaspId()) {
                                getManagerChats().setCurrentClubable(ad.getClubable());
                            }
                            getManagerChats().setCurrentAd(ad);
                            updateInterfaceCurrentAd();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, id);
    }

    /**
     * Opens the other user's profile with their id and online status; does nothing when no user is
     * set.
     */
    public void onClickCubable(View view) {
        if (getCurrentClubable() != null) {
            Intent intent = new Intent(this, ActivitySeller.class);
            intent.putExtra(ActivitySeller.KEY_SELLER_STATUS, getCurrentClubable().isOnsite());
            intent.putExtra(ActivitySeller.KEY_SELLERID, getCurrentClubable().getUserpaspId());
            startActivity(intent);
        }
    }

    /**
     * Empty text only shows a toast; non-empty text is sent only when isConnectToInternet(true)
     * says a connection exists.
     */
    public void onClickSendMessage(View view) {
        final String message = editMessage.getText().toString();
        if (!TextUtils.isEmpty(message)) {
            if (ManagerApplication.getInstance().isConnectToInternet(true)) {
                responseSendMessage(message);
            }
        } else {
            ManagerApplication.getInstance().showToast(R.string.message_empty_message);
        }
    }

    public void onClickBack(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Fills a Companion with the other user's id, avatar and name, the chat's type and id, and the
     * ad id when one exists, falling back to the companion's user id as that id. Any exception
     * only shows the calling-error toast.
     */
    public void onClickCalling(View view) {
        try {
            long adId;
            companion = new Companion();

            if (getCurrentClubable() != null) {
                companion.setAuthorUserPaspId(getCurrentClubable().getUserpaspId());
                companion.setUrlAvatar(getCurrentClubable().getUrlAvatar());

                if (TextUtils.isEmpty(getCurrentClubable().getDisplayName())) {
                    companion.setAuthorName(getString(R.string.title_no_name));
                } else {
                    companion.setAuthorName(getCurrentClubable().getDisplayName());
                }
            }
            if (getCurrentChat() != null) {
                companion.setTypeChat(getCurrentChat().getReasonType().getNumber());
                companion.setChatId(getCurrentChat().getChatId());
            }

            if (getCurrentAd() != null) {
                adId = getCurrentAd().getServerId();
                companion.setAdId(adId);
            } else {
                adId = companion.getAuthorUserPaspId();
            }

            // Saved before typeChatVideo is set to 1 (the video call asked for below), so the stored
            // copy does not carry that value until the callback saves again.
            companion.saveToShared();
            companion.setTypeChatVideo(Constants.TYPE_VIDEO_CHAT_VIDEO);

            // The chat id is cast to int here; the call message is created by ManagerChats, which
            // answers through callbackCreateVideoChat.
            getManagerChats().createMessageVideoChat(callbackCreateVideoChat, Constants.TYPE_VIDEO_CHAT_VIDEO, adId, companion.getAuthorUserPaspId(), reasonType.getNumber(), (int) companion.getChatId());
        } catch (Exception e) {
            ManagerApplication.getInstance().showToast(R.string.message_сcalling_error);
        }
    }

    /**
     * Opens the call screen in the given room, flagged with TYPE_CHAT_ANSWER under
     * EXTRA_KEY_CHAT_IS_OFFER_ANSWER.
     */
    private void openActivityConnectionVideo(String roomId) {
        Intent intentVideoChat = ManagerChats.createIntentVideoChat(this, roomId, 1);
        intentVideoChat.putExtra(Constants.EXTRA_KEY_CHAT_IS_OFFER_ANSWER, Constants.TYPE_CHAT_ANSWER);
        startActivity(intentVideoChat);
    }

    /**
     * Called only from the send callback on success, so the event counts delivered messages, not
     * attempts.
     */
    private void completeSendChatMessage() {

        // Implementation of firebase events
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.VALUE, "Send message to chat");
        FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.SHARE, bundle);
    }

    /**
     * Falls back to ManagerChats.getInstance() on first use; setManagerChats can put another
     * instance in its place.
     */
    public ManagerChats getManagerChats() {
        if (managerChats == null) {
            setManagerChats(ManagerChats.getInstance());
        }
        return managerChats;
    }

    public void setManagerChats(ManagerChats managerChats) {
        this.managerChats = managerChats;
    }

    public Chat getCurrentChat() {
        return getManagerChats().getCurrentChat();
    }

    /**
     * Also calls updateDataResponseNumMessage, as the send callback does after it sets a new chat.
     */
    public void setCurrentChat(Chat currentChat) {
        getManagerChats().setCurrentChat(currentChat);
        getManagerChats().updateDataResponseNumMessage();
    }

    /**
     * Reads from the manager each time, so another screen's changes to the current user show up
     * here.
     */
    public Clubable getCurrentClubable() {
        return getManagerChats().getCurrentClubable();
    }

    public Ad getCurrentAd() {
        return getManagerChats().getCurrentAd();
    }

    /**
     * Writes into the shared manager, so the ad set here stays current after this activity closes.
     */
    public void setCurrentAd(Ad currentAd) {
        getManagerChats().setCurrentAd(currentAd);
    }
}
