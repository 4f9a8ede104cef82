/*
 * Shows a list of Chat objects as swipeable RecyclerView rows, with avatar, online dot, author,
 * theme, date, last-message preview and a read or unread indicator. Swiping a row reveals its
 * delete button, and swipeListener closes the previously opened row through binderHelper, keyed by
 * chat id. In edit mode, a tap on a row toggles its check mark and updates listCheck, a map from
 * chat id to adapter position; this also enables or dims the external delete button and calls back
 * the host through InterfaceActivityListChat. A delete sends listCheck to ManagerNet. When the
 * reply handled by callbackDeleteComplete has status 0, removeCheckList drops those chats from the
 * list and from local storage, and the list is rebound.
 */
package adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.chauthai.swipereveallayout.ViewBinderHelper;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;
import com.mifors.akano.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import managers.ManagerApplication;
import managers.ManagerCalendar;
import managers.ManagerNet;
import managers.ManagerProgressDialog;

import model.Chat;
import model.Clubable;

import org.json.JSONException;
import org.json.JSONObject;

import ui.CustomButton;

/**
 * The base swipe adapter gets its swipe view id from getSwipeLayoutResourceId; open and closed
 * rows are tracked separately by binderHelper.
 */
public class AdapterListChats extends RecyclerSwipeAdapter<AdapterListChats.SimpleViewHolder> {
    private ArrayList<Chat> chats;
    private boolean isEdit = false;
    /**
     * Holds the chat ids that are checked or about to be deleted, each mapped to its adapter
     * position. onBindViewHolder refreshes the positions, removeCheckList uses them to notify
     * removals, and the whole map is sent with each delete request.
     */
    private HashMap<Long, Integer> listCheck = new HashMap<>();
    private ArrayList<Long> checkPositions = new ArrayList<>();
    private LayoutInflater inflater;
    private Button btnDelete = null;
    private String titleNoName;
    private String titleMyMessage;
    private String titleFreeDialog;
    private Drawable drawableShapeGreen;
    private Drawable drawableCheckBlue;
    private Drawable drawableCheckGray;
    private Drawable drawableShapeRed;
    private Drawable drawableCheckBlueGray;
    private int colorGray;
    private int colorBlack;
    private long selectedChat;
    private Context context;
    private View.OnClickListener onClickListener;
    /**
     * Read once, when the adapter is created; onBindViewHolder compares each last message's author
     * against this user to add the "my message" prefix.
     */
    private Clubable currentClubable = ManagerApplication.getInstance().getCurrentUser();
    /**
     * Chat id of the row opened most recently; 0 means no row has been opened yet, so onOpened has
     * nothing to close.
     */
    private long lastSwipeId;
    /**
     * Keeps the open or closed state of each row under its chat id string, so a recycled view gets
     * back the state of the chat it now shows.
     */
    private final ViewBinderHelper binderHelper = new ViewBinderHelper();
    private InterfaceActivityListChat interfaceActivityListChat;

    /**
     * Hook on the host, called after each check toggle in edit mode and after each successful
     * delete.
     */
    public interface InterfaceActivityListChat {
        void checkInterface();
    }

    /**
     * Слушатель сдвига строки по которой мы сдвинули краснеем и закрывем предыдущую
     */
    SwipeRevealLayout.SwipeListener swipeListener = new SwipeRevealLayout.SwipeListener() {
        @Override
        public void onClosed(SwipeRevealLayout view) {

        }

        @Override
        public void onOpened(SwipeRevealLayout view) {
            // The tag is the chat id that onBindViewHolder set on the swipe layout.
            long id = Long.parseLong(view.getTag().toString());
            Log.v("TAG", "Open id=" + id + "  lstId= " + lastSwipeId);
            // Example: opening chat 7 while chat 3 is open closes "3" and stores 7; opening 7
            // again closes nothing.
            if (lastSwipeId != 0 && (lastSwipeId != id)) { //Смотрим на прежний сдвиг но только если мы еще не сдвинули этот элемент
                Log.e("TAG", "Close layout");
                binderHelper.closeLayout("" + lastSwipeId); // Закрываем последнее сдвинутое
            }
            lastSwipeId = id; // Запоминаем ид сдвига, что бы потом закрыть
        }

        @Override
        public void onSlide(SwipeRevealLayout view, float slideOffset) {

        }
    };

    /**
     * listChats is cast to ArrayList, so it must be one; the adapter keeps the same list object,
     * so clearData and removeCheckList also empty the caller's list. Strings, drawables and colors
     * are loaded here once rather than for each bound row. btnDelete may be null.
     */
    public AdapterListChats(Context context, List<Chat> listChats, View.OnClickListener onClickListener, Button btnDelete, InterfaceActivityListChat interfaceActivityListChat) {
        this.btnDelete = btnDelete;
        setChats((ArrayList<Chat>) listChats);
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.onClickListener = onClickListener;
        titleNoName = context.getString(R.string.title_no_name);
        titleMyMessage = context.getString(R.string.title_your_point);
        titleFreeDialog = context.getString(R.string.title_free_dialog);
        drawableShapeGreen = ResourcesCompat.getDrawable(context.getResources(), R.drawable.shape_circle_green, null);
        drawableShapeRed = ResourcesCompat.getDrawable(context.getResources(), R.drawable.shape_circle_red, null);
        drawableCheckBlueGray = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_icon_chat_delivered, null);
        drawableCheckBlue = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_icon_chat_reader_my_message, null);
        drawableCheckGray = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_icon_chat_send_complete, null);
        colorGray = ContextCompat.getColor(context, R.color.gray);
        colorBlack = ContextCompat.getColor(context, R.color.black);
        this.interfaceActivityListChat = interfaceActivityListChat;
    }

    /**
     * CREATE HOLDER AND SHAPE VIEW
     */
    @Override
    public SimpleViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = inflater.inflate(R.layout.item_chat, null);
        SimpleViewHolder viewHolder = new SimpleViewHolder(v);
        viewHolder.rootView.setOnClickListener(onClickChat);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(SimpleViewHolder h, int position) {
        Chat ch = chats.get(position);
        // The Chat stores its latest position, which selectedAll later puts into listCheck.
        ch.setPosition(position);
        if (getListCheck().containsKey(ch.getChatId())) {
            getListCheck().put(ch.getChatId(), position); // ШАМАНИМ ПРИ СДВИГЕ
        }
        // The delete button carries the position and the chat id so that onClickDeleteSwipe can
        // add this chat to listCheck.
        h.btnDeleteSwipe.setPosition(position);
        h.btnDeleteSwipe.setTag(ch.getChatId());
        h.rootView.setTag(ch.getChatId());
        // The position is stored as the view id; onClickChat reads it back with getId when a row
        // is checked.
        h.rootView.setId(position);
        h.rootView.setOnClickListener(onClickChat);
        h.swipeLayout.setTag(ch.getChatId());
        // The swipe state is keyed by the chat id, the same key swipeListener closes rows with.
        binderHelper.bind(h.swipeLayout, String.valueOf(ch.getChatId()));

        // With no image URL, the avatar request is cancelled and the placeholder shown, so a
        // recycled row does not keep the previous chat's picture.
        if (!TextUtils.isEmpty(ch.getUrlImage())) {
            Picasso.with(context).cancelRequest(h.avatar);
            Picasso.with(context).load(ch.getUrlImage()).placeholder(R.drawable.placeholder_seller).into(h.avatar);
        } else {
            Picasso.with(context).cancelRequest(h.avatar);
            h.avatar.setImageResource(R.drawable.placeholder_seller);
        }
        // Green dot when the author is on site, red otherwise.
        if (ch.getClubable().isOnsite()) {
            h.avatarIndicator.setImageDrawable(drawableShapeGreen);
        } else {
            h.avatarIndicator.setImageDrawable(drawableShapeRed);
        }
        h.titleDate.setText(ManagerCalendar.convertTimeStampToText(ch.getTime(), false, false));
        // With no last message, the text is cleared, so a recycled row shows no old preview.
        if (ch.getLastMessage() != null) {
            // The "my message" prefix is added only when currentClubable is known and wrote the
            // last message; otherwise the body is shown alone.
            if (currentClubable != null && (currentClubable.getUserpaspId() == ch.getLastMessage().getAuthorId()))
                h.titleLastMessage.setText(titleMyMessage + " " + ch.getLastMessage().getBody());
            else
                h.titleLastMessage.setText(ch.getLastMessage().getBody());
        } else {
            h.titleLastMessage.setText("");
        }
        // Both branches set all three views because rows are recycled. A blocked chat gets the
        // block icon, a translucent white filter over the avatar and a gray name.
        if (ch.getBlock()) {
            h.imgBlock.setVisibility(View.VISIBLE);
            h.avatar.setColorFilter(Color.parseColor("#B3FFFFFF"));
            h.titleFIO.setTextColor(colorGray);
        } else {
            h.imgBlock.setVisibility(View.GONE);
            h.avatar.setColorFilter(null);
            h.titleFIO.setTextColor(colorBlack);
        }
        // A blank author, or one equal to the no-name title (ignoring case and surrounding
        // spaces), shows the gray italic placeholder. This gray overrides the color chosen by the
        // block check above. A named author is bold while the chat has unread messages.
        if (!TextUtils.isEmpty(ch.getAuthor()) && !ch.getAuthor().trim().equalsIgnoreCase(titleNoName)) {
            h.titleFIO.setText(ch.getAuthor());
            if (ch.getStatus() > 0)
                h.titleFIO.setTypeface(null, Typeface.BOLD);
            else
                h.titleFIO.setTypeface(null, Typeface.NORMAL);
        } else {
            h.titleFIO.setText(titleNoName);
            h.titleFIO.setTextColor(colorGray);
            h.titleFIO.setTypeface(null, Typeface.ITALIC);
        }

        // Edit mode closes an open swipe without animation and swaps the online dot for the check.
        // The check's alpha is 1.0 when checked and 0.5 when not; onClickChat reads that alpha as
        // the toggle state.
        if (isEdit) {
            if (h.swipeLayout.isOpened())
                h.swipeLayout.close(false);
            h.avatarIndicator.setVisibility(View.GONE);
            h.imgListCheckBlueShape.setVisibility(View.VISIBLE);
            h.imgListCheck.setVisibility(View.VISIBLE);
            if (getListCheck().containsKey(ch.getChatId()))
                h.imgListCheckBlueShape.setAlpha(1.0f);
            else
                h.imgListCheckBlueShape.setAlpha(0.5f);
        } else {
            h.avatarIndicator.setVisibility(View.VISIBLE);
            h.imgListCheckBlueShape.setVisibility(View.GONE);
            h.imgListCheck.setVisibility(View.GONE);
        }
        // Only the text chosen here takes effect. The typeface is set again by setMessageIndicator
        // and, last, by the reason-type check at the end of the method.
        if (TextUtils.isEmpty(ch.getTheme())) {
            h.titleTheme.setText(titleFreeDialog);
            h.titleTheme.setTypeface(null, Typeface.ITALIC);
        } else {
            h.titleTheme.setText(ch.getTheme());
            h.titleTheme.setTypeface(null, Typeface.NORMAL);
        }
        // A positive status is an unread count: status 3 shows a fully opaque badge reading "3"
        // with a bold theme. Status 0 shows the gray check only when the last message's author is
        // the application user id; otherwise it shows nothing. Status -1 shows delivered, -2 shows
        // read, and any other value shows nothing.
        if (ch.getStatus() > 0) {
            /**
             * МЫ пришли не прочтенные
             */
            setMessageIndicator(h, 1.0f, String.valueOf(ch.getStatus()), View.GONE, Typeface.BOLD, null);
        } else if ((ch.getStatus() == 0) && ch.getLastMessage() != null && (ch.getLastMessage().getAuthorId() == ManagerApplication.getInstance().getUserPaspId())) {
            // Последнее сообщение наше, отправлено
            setMessageIndicator(h, 0.0f, "", View.VISIBLE, Typeface.NORMAL, drawableCheckGray);
        } else if (ch.getStatus() == 0) {
            /**
             * В четвертом если мы все прочитали, и последнее НЕ наше сообщение. тогда статус так же =0
             */
            setMessageIndicator(h, 0.0f, "", View.GONE, Typeface.NORMAL, null);
        } else if (ch.getStatus() == -1) {
            // Наше сообщение доставлено
            setMessageIndicator(h, 0.0f, "", View.VISIBLE, Typeface.NORMAL, drawableCheckBlueGray);
        } else if (ch.getStatus() == -2) {
            // Наше сообщение прочитано
            setMessageIndicator(h, 0.0f, "", View.VISIBLE, Typeface.NORMAL, drawableCheckBlue);
        } else {
            // Any other status value hides both the count and the check.
            setMessageIndicator(h, 0.0f, "", View.GONE, Typeface.NORMAL, null);
        }
        // Sets the theme's final typeface: italic only for the FREE reason type, replacing the
        // earlier choices.
        if (ch.getReasonType().getNumber() == Chat.REASON_TYPE.FREE.getNumber()) {
            h.titleTheme.setTypeface(null, Typeface.ITALIC);
        } else {
            h.titleTheme.setTypeface(null, Typeface.NORMAL);
        }
    }

    /**
     * Set value in indicator new message
     */
    private void setMessageIndicator(SimpleViewHolder h, float alpha, String textCountMessage, int visibilityCheck, int typefaceTitleTheme, Drawable drawableCheck) {
        // Alpha 0 hides the count but keeps its space in the layout.
        h.titleindicatorMessage.setAlpha(alpha);
        h.titleindicatorMessage.setText(textCountMessage);
        h.indicatorStatusMessage.setVisibility(visibilityCheck);
        h.titleTheme.setTypeface(null, typefaceTitleTheme);
        // Every call that passes a null drawable also passes GONE, so the icon a recycled row
        // keeps is never shown.
        if (drawableCheck != null)
            h.indicatorStatusMessage.setImageDrawable(drawableCheck);

    }

    /**
     *  При нажатии на элемент, квадрат и список
     */
    private View.OnClickListener onClickChat = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // In edit mode, v is the row root: its tag is the chat id and its view id is the
            // position, both set in onBindViewHolder. The check shape is looked up in v's parent.
            if (isEdit) {
                View blueShape = ((ViewGroup) v.getParent()).findViewById(R.id.img_list_check_blue_sharpe);
                long idchat = Long.parseLong(v.getTag().toString());
                int posChat = v.getId();
                // Alpha 0.5 becomes 1.0 and adds the chat; alpha 1.0 becomes 0.5 and removes it;
                // any other alpha leaves the selection unchanged.
                if (blueShape.getAlpha() == 0.5f) {
                    blueShape.setAlpha(1.0f);
                    Log.wtf("TAG", "ADD: " + idchat + "=" + posChat);
                    getListCheck().put(idchat, posChat);
                } else {
                    if (blueShape.getAlpha() == 1.0f) {
                        blueShape.setAlpha(0.5f);
                        Log.wtf("TAG", "REMOVE: " + idchat + "=" + posChat);
                        getListCheck().remove(idchat);
                    }
                }
                // The delete button is dimmed and made unclickable while nothing is checked, and
                // fully shown and clickable otherwise.
                if (getListCheck().size() == 0) {
                    if (btnDelete != null) {
                        btnDelete.setAlpha(0.5f);
                        btnDelete.setClickable(false);
                    }
                } else {
                    if (btnDelete != null) {
                        btnDelete.setAlpha(1.0f);
                        btnDelete.setClickable(true);
                    }
                }
                interfaceActivityListChat.checkInterface();
            } else {
                // Outside edit mode, the click goes to the host's listener with the row view,
                // whose tag holds the chat id.
                onClickListener.onClick(v);
            }
        }
    };

    /**
     * The swiped chat is added to listCheck next to any chats already checked, and the whole map
     * is sent. Nothing is sent when isConnectToInternet returns false.
     */
    private View.OnClickListener onClickDeleteSwipe = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.i("TAG", "Delete");
            if (ManagerApplication.getInstance().isConnectToInternet(true)) {
                long chatId = Long.parseLong(v.getTag().toString());
                int pos = ((CustomButton) v).getPosition();
                getListCheck().put(chatId, pos);
                ManagerNet.responseChatDelete(callbackDeleteComplete, listCheck);
                ManagerProgressDialog.showProgressBar(v.getContext(), R.string.title_deleteng, false);
            }
        }
    };

    /**
     * Created without a Looper, so it runs on the looper of the thread that creates the adapter.
     * msg.obj is read as the bytes of a JSON reply. The progress dialog is dismissed whatever the
     * reply is, but only status 0 changes the list. Any other status, a missing status or a JSON
     * error leaves listCheck and the chats unchanged.
     */
    private Handler callbackDeleteComplete = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ManagerProgressDialog.dismiss();
            if (msg.obj != null) {
                try {
                    JSONObject ob = new JSONObject(new String((byte[]) msg.obj));
                    if (!ob.isNull("status")) {
                        if (ob.getInt("status") == 0) { //Значит удалили удачно чат на сервере, теперь можем удалять на клиенте
                            // When every row is checked, removeCheckList takes the checked chats
                            // from storage and resets the check map, and the list is then emptied
                            // at once.
                            if (getListCheck().size() == getItemCount()) { //Удаляем все чаты
                                removeCheckList();
                                clearData();
                            } else {
                                removeCheckList();
                            }
                            // Called after either branch so the list is rebound in full even if
                            // the stored positions no longer match the rows; the screen then shows
                            // its empty placeholder when no chat is left.
                            notifyDataSetChanged();
                            interfaceActivityListChat.checkInterface();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Clear all in adapter
     */
    public void clearData() {
        // Removes the first item count times, then sends one range notification: with 5 chats, 5
        // removals and then notifyItemRangeRemoved(0, 5). An empty list sends no notification.
        int count = chats.size();
        if (count > 0) {
            for (int i = 0; i < count; i++)
                chats.remove(0);
            notifyItemRangeRemoved(0, count);
        }
    }

    /**
     * UPDSTE BD, AND LIST AND ADAPTER.
     */
    public void removeCheckList() {
        // For each entry, notifies removal at the stored position, then looks up the stored Chat
        // by id. If found, it is removed from the list and deleted from storage. If not, the list
        // item at the stored position is removed when that position is in range. Example: {42=1}
        // with chat 42 stored removes and deletes chat 42. Entries are visited in HashMap order.
        try {
            Iterator<Map.Entry<Long, Integer>> it = getListCheck().entrySet().iterator();
            while (it.hasNext())
                try {
                    Map.Entry<Long, Integer> pair = it.next();
                    long id = pair.getKey();
                    int position = pair.getValue();
                    notifyItemRemoved(position);
                    Log.w("TAG", "Удаление chatId= " + pair.getKey() + "   position=" + pair.getValue());
                    Chat ch = Chat.find(Chat.class, id);
                    if (ch != null) {
                        getChats().remove(ch);
                        ch.delete();
                    } else {
                        if (position < getChats().size())
                            getChats().remove(position);
                        else Log.e("TAG", "Error position: " + position);
                    }
                } catch (ConcurrentModificationException e) {
                    it.hasNext();
                    e.printStackTrace();
                }
            // A new empty map replaces the selection, so the next edit session or swipe delete
            // starts with nothing checked.
            setListCheck(new HashMap<Long, Integer>());
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i("TAG", "Завершили удаление");
        selectedChat = -200;
    }

    @Override
    public int getItemCount() {
        return chats.size();
    }

    @Override
    public int getSwipeLayoutResourceId(int i) {
        // Same id that SimpleViewHolder casts to SwipeRevealLayout.
        return R.id.swipe;
    }

    /**
     * Views are looked up once per holder. The delete and swipe listeners are attached here
     * because they do not depend on the chat; the chat id and position reach them through the tags
     * set in onBindViewHolder.
     */
    public class SimpleViewHolder extends RecyclerView.ViewHolder {
        private TextView titleTheme;
        private TextView titleFIO;
        private TextView titleDate;
        private TextView titleLastMessage;
        private TextView titleindicatorMessage;
        private ImageView avatar;
        private ImageView avatarIndicator;
        private SwipeRevealLayout swipeLayout;
        private View rootView;
        private View imgListCheckBlueShape;
        private View imgListCheck;
        private ImageView indicatorStatusMessage;
        private ImageView imgBlock;
        private CustomButton btnDeleteSwipe;

        public SimpleViewHolder(View itemView) {
            super(itemView);
            swipeLayout = (SwipeRevealLayout) itemView.findViewById(R.id.swipe);
            titleTheme = (TextView) itemView.findViewById(R.id.title_theme);
            avatar = (ImageView) itemView.findViewById(R.id.img_avatar);
            titleFIO = (TextView) itemView.findViewById(R.id.title_fio);
            titleDate = (TextView) itemView.findViewById(R.id.title_date_day);
            titleLastMessage = (TextView) itemView.findViewById(R.id.title_last_message);
            titleindicatorMessage = (TextView) itemView.findViewById(R.id.title_indicator_messages);
            avatarIndicator = (ImageView) itemView.findViewById(R.id.avatar_indicator);
            rootView = itemView.findViewById(R.id.root);
            imgListCheckBlueShape = itemView.findViewById(R.id.img_list_check_blue_sharpe);
            imgListCheck = itemView.findViewById(R.id.img_list_check);
            indicatorStatusMessage = (ImageView) itemView.findViewById(R.id.chat_status_maessage);
            imgBlock = (ImageView) itemView.findViewById(R.id.img_block);
            btnDeleteSwipe = (CustomButton) itemView.findViewById(R.id.btn_delete);
            btnDeleteSwipe.setOnClickListener(onClickDeleteSwipe);
            swipeLayout.setSwipeListener(swipeListener);
        }
    }

    /**
     * Adds each chat not yet checked with the position it stored at its last bind. No notification
     * is sent, so the check marks and the delete button change only after the rows are rebound.
     */
    public void selectedAll() {
        for (Chat ch : chats) {
            if (!listCheck.containsKey(ch.getChatId()))
                getListCheck().put(ch.getChatId(), ch.getPosition());
        }
    }

    /**
     * Leaves edit mode and drops the selection by replacing the map. No notification is sent here.
     */
    public void resetSelected() {
        setIsEdit(false);
        setListCheck(new HashMap<Long, Integer>());
    }

    /**
     * Keeps the given list object itself and sends no notification.
     */
    public void setChats(ArrayList<Chat> chats) {
        this.chats = chats;
    }

    public boolean isEdit() {
        return isEdit;
    }

    public void setIsEdit(boolean isEdit) {
        this.isEdit = isEdit;
    }

    /**
     * Creates an empty map again if the map was set to null, so callers always get a map.
     */
    public HashMap<Long, Integer> getListCheck() {
        if (listCheck == null)
            setListCheck(new HashMap<Long, Integer>());
        return listCheck;
    }

    public void setListCheck(HashMap<Long, Integer> listCheck) {
        this.listCheck = listCheck;
    }

    /**
     * Creates an empty list if none was set, so callers never get null.
     */
    public ArrayList<Chat> getChats() {
        if (chats == null) chats = new ArrayList<>();
        return chats;
    }
}
