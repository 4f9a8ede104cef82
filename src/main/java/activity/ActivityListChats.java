/*
 * Displays the chat list, which ManagerChats reloads on a timer while the screen is resumed, and
 * lets the user open a chat, sort the list, or select chats in an edit mode and delete them. Each
 * timer callback or resume rebuilds the adapter from getChatsActual(), carrying over its edit flag
 * and checked map. checkInterface then brings the select-all label, the delete button and the
 * empty-list text in line with that adapter. Sort rows carry their sort type as a tag, and
 * lastViewSort keeps the last picked row so a second tap can reverse the order. A successful
 * delete reply restarts the timer.
 */
package activity;

import adapter.AdapterListChats;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.mifors.akano.R;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;

import managers.ManagerApplication;
import managers.ManagerChats;
import managers.ManagerNet;
import managers.ManagerProgressDialog;

import model.Chat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Активити списка чатов
 */

public class ActivityListChats extends AppCompatActivity implements AdapterListChats.InterfaceActivityListChat {
    private SwipeRefreshLayout refreshLayout;
    private ManagerChats managerChats;

    private RecyclerView listViewActual;
    private RecyclerView.LayoutManager layoutManager;

    /**
     * Sort row chosen last; it stays null until the first pick, when onClickSelectedSort treats
     * selected_view_first as the current row.
     */
    private View lastViewSort = null;
    private View containerSelectedSort;


    /**
     * Replaced on every reload by fullInitChats and null until the first onResume; some handlers
     * check for null, while onBackPressed and onClickSelected expect it to exist.
     */
    private AdapterListChats adapter;

    /**
     * Tag values that onClickSelectedAll puts on the select-all view to record which action it
     * performed last.
     */
    public static final String TAG_SELECTED_ALL = "selected_all";
    public static final String TAG_UNSELECTED_ALL = "unselected_all";

    private Button btnDeleteChats;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lists_chats);
        // Analytics setup is wrapped so that a failure there is only printed and the screen still
        // opens.
        try {
            if(!Fabric.isInitialized()) {
                Fabric.with(this, new Crashlytics());
            }
            Answers.getInstance().logCustom(new CustomEvent("ActivityListChats"));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // The sort direction is reset and chat data prepared before the views are built;
        // checkInterface runs here with no adapter yet, so it only hides the empty-list text.
        getManagerChats().resetSortVector();
        getManagerChats().setupDataChats();
        initInterface();
        checkInterface();
    }

    private void initDialogChats() {

        LinearLayout container = (LinearLayout) findViewById(R.id.dialog_sort);
        for(int i = 0; i < container.getChildCount(); i++) {
            View v = container.getChildAt(i);
            if(v instanceof RelativeLayout) {
                switch (v.getId()) {
                    case R.id.selected_view_first:

                        break;
                }
            }
        }

    }


    private void initInterface() {
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_layout);
        listViewActual= (RecyclerView) findViewById(R.id.list_view_actual);
        listViewActual.setHasFixedSize(true);
        containerSelectedSort = findViewById(R.id.container_show_sort);
        btnDeleteChats = (Button) findViewById(R.id.btn_delete_chats);

        layoutManager = new LinearLayoutManager(this);
        listViewActual.setLayoutManager(layoutManager);
        // Tapping the open sort panel itself closes it without changing the sort.
        containerSelectedSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setVisibility(View.GONE);
            }
        });
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull reloads only outside edit mode; the spinner is stopped at once either
                // way, and the result arrives later through callbackGetChatsComplete.
                if (adapter != null && !adapter.isEdit()) {
                    getManagerChats().restartTimerGetChats(callbackGetChatsComplete);
                }
                refreshLayout.setRefreshing(false);
            }
        });

        refreshLayout.setColorSchemeResources(android.R.color.black);


    }

    /**
     * Runs when a timed chat load finishes: rebuilds the adapter and syncs the controls. initChats
     * already calls checkInterface, so it runs twice per load.
     */
    private Handler callbackGetChatsComplete = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            initChats();
            checkInterface();
        }
    };

    @Override
    protected void onPause() {
        // Stopping the timer here keeps load callbacks from rebuilding the list while another
        // screen is in front.
        getManagerChats().stopTimerGetChats();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Clearing the current chat and clubable marks that no chat is open, since
        // openActivityChat sets both. The timer is started before the first rebuild so reloads
        // continue while the screen stays visible.
        getManagerChats().setCurrentClubable(null);
        getManagerChats().setCurrentChat(null);
        getManagerChats().startTimerGetChats(callbackGetChatsComplete);
        initChats();
    }

    private void initChats() {
        fullInitChats();
        checkInterface();
    }


    /**
     * Builds a new adapter over the current chats instead of updating the old one. The old
     * adapter's edit flag and checked map are copied over first, so a reload during edit mode
     * keeps the selection, e.g. two checked rows stay checked.
     */
    private void fullInitChats() {
        Log.i("TAG", "Создание адаптера списка чатов");
        boolean isEdit = false;
        HashMap<Long, Integer> listCheck = new HashMap<>();
        if (adapter != null) {
            isEdit = adapter.isEdit();
            listCheck = adapter.getListCheck();
        }
        adapter = new AdapterListChats(this, getManagerChats().getChatsActual(), onClickChat, btnDeleteChats, this);
        adapter.setIsEdit(isEdit);
        adapter.setListCheck(listCheck);
        DefaultItemAnimator item = new DefaultItemAnimator();
        // The animator is replaced along with the adapter on each rebuild, with a 500 ms removal
        // animation.
        item.setRemoveDuration(500);
        listViewActual.setItemAnimator(item);
        listViewActual.setAdapter(adapter);
    }


    private View.OnClickListener onClickChat = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The row's tag holds the chat id as text; it is parsed to a long and the chat loaded
            // through Chat.find. A tag that is not a number throws NumberFormatException.
            if (v.getTag() != null) {
                Chat ch = Chat.find(Chat.class, Long.parseLong(v.getTag().toString()));
                openActivityChat(ch);
            }
        }
    };


    /**
     * Passes the chat on in two ways: reason and reason type go in the intent, while the chat and
     * its clubable are set on ManagerChats with the current ad cleared.
     */
    private void openActivityChat(Chat ch) {
        Intent intent = new Intent(this, ActivityChat.class);
        Log.i("TAG", "Открытие чата: " + ch.toString());
        intent.putExtra(ActivityChat.KEY_REASON, ch.getReason());
        intent.putExtra(ActivityChat.KEY_REASON_TYPE, ch.getReasonType());
        getManagerChats().setCurrentChat(ch);
        getManagerChats().setCurrentClubable(ch.getClubable());
        getManagerChats().setCurrentAd(null);
        startActivity(intent);
    }

    @Override
    public void checkInterface() {
        // In edit mode the select-all label follows the checked count: all rows checked, e.g. 3 of
        // 3, shows the reset text, fewer, e.g. 2 of 3, the select-all text. The delete button is
        // dimmed to half alpha and made unclickable while nothing is checked.
        if (adapter != null) {
            if (adapter.isEdit() && adapter.getListCheck().size() == adapter.getChats().size()) {
                ((TextView) findViewById(R.id.btn_selected_all)).setText(R.string.title_reset_all);
            } else if (adapter.isEdit() && adapter.getListCheck().size() < adapter.getChats().size()) {
                ((TextView) findViewById(R.id.btn_selected_all)).setText(R.string.title_selected_all);
            }

            if (adapter.getListCheck().size() == 0) {
                btnDeleteChats.setAlpha(0.5f);
                btnDeleteChats.setClickable(false);
            }
            else if (adapter.getListCheck().size() > 0) {
                btnDeleteChats.setAlpha(1.0f);
                btnDeleteChats.setClickable(true);
            }


        }
        // An empty list shows the no-chats text and falls back to normal mode, which also clears
        // any selection; with no adapter yet the text is hidden.
        if (adapter != null && adapter.getItemCount() == 0) {
            findViewById(R.id.title_not_hats).setVisibility(View.VISIBLE);
            setModeNormal();
        } else {
            findViewById(R.id.title_not_hats).setVisibility(View.GONE);
        }
    }

    public void onClickBack(View view) {
        onBackPressed();
    }

    public void onClickSelected(View view) {
        // Edit mode is entered only when there is at least one row.
        if (adapter.getItemCount() > 0) {
            setModeEdit();
        }
    }

    @Override
    public void onBackPressed() {
        // In edit mode Back only leaves edit mode instead of closing the screen.
        if (adapter.isEdit()) {
            setModeNormal();
        } else {
            super.onBackPressed();
        }
    }

    public void onClickActionBarEditBtnCancel(View view) {
        setModeNormal();
    }

    public void onClickSelectedAll(View view) {
        if (adapter != null) {
            // The checks decide, as they do for the label in checkInterface: all checked resets,
            // otherwise all are selected, which happens only when there is at least one row.
            if (adapter.getListCheck().size() == adapter.getChats().size()) {
                // Unchecking all replaces the map with a new empty one; the tag and label record
                // that the next tap will select all.
                view.setTag(TAG_UNSELECTED_ALL);
                ((TextView) view).setText(getString(R.string.title_selected_all));
                adapter.setListCheck(new HashMap<Long, Integer>());
                adapter.notifyDataSetChanged();
            } else {
                if (adapter.getItemCount() > 0) {
                    Log.e("TAG", "Not chats");
                    view.setTag(TAG_SELECTED_ALL);
                    ((TextView) view).setText(getString(R.string.title_reset_all));
                    adapter.selectedAll();
                    adapter.notifyDataSetChanged();
                }
            }
            // Rechecks the label and enables or dims the delete button from the new checked count.
            checkInterface();
        }
    }

    /**
     * Shows the edit action bar and delete banner, starts with nothing selected, and redraws every
     * row in edit state.
     */
    private void setModeEdit() {

        findViewById(R.id.action_bar_edit_chats).setVisibility(View.VISIBLE);
        findViewById(R.id.banner_btn_delete_list_chat).setVisibility(View.VISIBLE);
        findViewById(R.id.btn_delete_chats).setAlpha(0.5f);
        ((TextView) findViewById(R.id.btn_selected_all)).setText(getString(R.string.title_selected_all));


        adapter.resetSelected();
        adapter.setIsEdit(true);
        adapter.notifyDataSetChanged();

    }

    /**
     * Mirror of setModeEdit: hides the edit bars, clears the selection and redraws rows in normal
     * state. checkInterface also calls it when the list becomes empty.
     */
    private void setModeNormal() {
        findViewById(R.id.action_bar_edit_chats).setVisibility(View.GONE);
        findViewById(R.id.banner_btn_delete_list_chat).setVisibility(View.GONE);
        findViewById(R.id.btn_delete_chats).setAlpha(0.5f);
        ((TextView) findViewById(R.id.btn_selected_all)).setText(getString(R.string.title_selected_all));

        adapter.resetSelected();
        adapter.setIsEdit(false);
        adapter.notifyDataSetChanged();
    }


    public void onClickBannerEditDelete(View view) {
        // Deletion needs an adapter, a connection as ManagerApplication reports it, and at least
        // one checked chat; the whole checked map is sent and the reply arrives in
        // callbackCompleteDeleteChats.
        if (adapter != null && ManagerApplication.getInstance().isConnectToInternet(true) && adapter.getListCheck().size() > 0) {
            ManagerProgressDialog.showProgressBar(this, R.string.title_deleteng, false);
            ManagerNet.responseChatDelete(callbackCompleteDeleteChats, adapter.getListCheck());
        }
    }

    /**
     * The progress dialog is closed first in every case. The reply bytes are read as JSON in the
     * platform default charset: status 0 clears the checks and restarts the timer so the list
     * reloads, any other status shows an error toast, a missing status does nothing, and
     * unparsable JSON is only printed. A null body also shows the error toast.
     */
    private Handler callbackCompleteDeleteChats = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ManagerProgressDialog.dismiss();
            if (msg.obj != null) {
                String s = new String((byte[]) msg.obj);
                try {
                    JSONObject ob = new JSONObject(s);
                    if (!ob.isNull("status")) {
                        if (ob.getInt("status") == 0) {

                            adapter.setListCheck(new HashMap<Long, Integer>());
                            getManagerChats().restartTimerGetChats(callbackGetChatsComplete);
                            checkInterface();
                        }
                        else {
                            ManagerApplication.getInstance().showToast(R.string.message_error_delete_chats);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            else {
                ManagerApplication.getInstance().showToast(R.string.message_error_delete_chats);
            }
        }
    };

    /**
     * Pull handler for a SwipyRefreshLayout: it stops the spinner of refreshLayout, and only a
     * pull from the top outside edit mode reloads.
     */
    SwipyRefreshLayout.OnRefreshListener swipeRefreshAction = new SwipyRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh(SwipyRefreshLayoutDirection direction) {
            refreshLayout.setRefreshing(false);
            if (direction == SwipyRefreshLayoutDirection.TOP && !adapter.isEdit()) {
                getManagerChats().restartTimerGetChats(callbackGetChatsComplete);
            }
        }
    };

    /**
     * The sort panel opens only when there are chats to sort.
     */
    public void onClickShowSort(View view) {
        if (adapter != null && adapter.getItemCount() > 0) {
            containerSelectedSort.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Types up to 2 have a direction: tapping the current row reverses it, tapping another selects
     * it with a visible arrow and sorts in direction 1. Types above 2 have none: another row sorts
     * in direction 1 with the arrow hidden, and the current row changes nothing. Either way the
     * tapped row is remembered and the panel closes.
     */
    public void onClickSelectedSort(View v) {
        // Before any pick the first row counts as current, so tapping it first reverses its order.
        if (lastViewSort == null) {
            lastViewSort = findViewById(R.id.selected_view_first);
        }
        int typeSort = Integer.parseInt(v.getTag().toString());
        int lastTypeSort = Integer.parseInt(lastViewSort.getTag().toString());
        if (typeSort <= 2) {
            //Если нажали на ту же строку, обновляем сортировку в обратном направлении
            if(typeSort == lastTypeSort) {
                Log.i("TAG", "Нажали на текущую строку");
                // The list is rebuilt only when sortChatsByType reports true.
                if (reverseSort(v, typeSort)) {
                    initChats();
                }

            }
            //Если нажали на другую строку
            else {
                Log.i("TAG", "Нажали на другую строку");
                resetLastRow();
                selectedRow(v, 1.0f);
                getManagerChats().setCurrentSortTypeChats(typeSort);
                getManagerChats().setCurrentSortVectorChats(1);
                // On this path the list is rebuilt whatever sort returns.
                getManagerChats().sort(getManagerChats().getCurrentSortTypeChats(), getManagerChats().getCurrentSortVectorChats());
                initChats();
            }
        }
        else {
            if(typeSort != lastTypeSort) {
                Log.i("TAG", "Нажали на другую строку, делаем сортировку");
                resetLastRow();
                // selectedRow sets the header to the down arrow at full alpha; the call after it
                // replaces the text and hides the header arrow, so this order matters.
                selectedRow(v, 0.0f);
                updateButtonShowSortDialog(0, ((TextView)v.findViewById(R.id.title)).getText().toString(), 0.0f);

                if (getManagerChats().sortChatsByType(typeSort, 1)) {
                    initChats();
                }


            }
            else {
                Log.i("TAG", "Нажали на текущую строку ничего не делаем так как уже отсортировано");
            }
        }

        lastViewSort = v;
        containerSelectedSort.setVisibility(View.GONE);
    }



    /**
     * Flips the stored direction and returns what sortChatsByType reports: 1 becomes 0 with the up
     * arrow, 0 becomes 1 with the down arrow, on both the row and the header. The new direction is
     * also kept as the arrow's tag. Any other stored value logs an error and sorts with the
     * direction unchanged.
     */
    private boolean reverseSort(View v, int typeSort) {
        ImageView imgArrow = (ImageView)v.findViewById(R.id.img_type_sort);

        int currentVector = getManagerChats().getCurrentSortVectorChats();
        int resImage = 0;
        //Меняем направление сортировки на противоположное
        if(currentVector == 1) {
            currentVector = 0;
            resImage = R.drawable.ic_arrow_black_top;
        }
        else if(currentVector == 0) {
            currentVector = 1;
            resImage = R.drawable.ic_arrow_black_bottom;
        }
        imgArrow.setTag(currentVector);
        if (resImage == 0) {
            Log.e("TAG", "NOT RES IMAG");
        }
        else {
            imgArrow.setImageDrawable(ResourcesCompat.getDrawable(getResources(), resImage, null));
            updateButtonShowSortDialog(resImage, ((TextView)v.findViewById(R.id.title)).getText().toString(), 1.0f);
        }
        return getManagerChats().sortChatsByType(typeSort, currentVector);
    }

    /**
     * Marks a row as chosen with a check; alphaImg 1.0 shows its direction arrow, 0.0 hides it.
     */
    private void selectedRow(View v, float alphaImg) {
        v.findViewById(R.id.img_type_sort).setAlpha(alphaImg);
        v.findViewById(R.id.ic_check).setVisibility(View.VISIBLE);
        updateButtonShowSortDialog(R.drawable.ic_arrow_black_bottom, ((TextView)v.findViewById(R.id.title)).getText().toString(), 1.0f);

    }

    /**
     * Returns the previous row to its unpicked look: no check, hidden arrow, tag 0 and the down
     * arrow, so a later pick starts from a known state.
     */
    private void resetLastRow() {
        lastViewSort.findViewById(R.id.ic_check).setVisibility(View.GONE);
        lastViewSort.findViewById(R.id.img_type_sort).setAlpha(0.0f);
        ImageView imgArrow = (ImageView)lastViewSort.findViewById(R.id.img_type_sort);
        imgArrow.setTag(0);
        imgArrow.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_arrow_black_bottom, null));
    }


    /**
     * Updates the header that opens the sort panel; resImage 0 keeps its current image and changes
     * only the text and arrow alpha.
     */
    private void updateButtonShowSortDialog(int resImage, String text, float alpha) {
        ((TextView)findViewById(R.id.title_sort)).setText(text);
        ImageView imgArrow = (ImageView)findViewById(R.id.img_arrow_sort);
        if (resImage != 0) {
            imgArrow.setImageDrawable(ResourcesCompat.getDrawable(getResources(), resImage, null));
        }
        imgArrow.setAlpha(alpha);
    }


    /**
     * Takes the ManagerChats singleton on first use unless setManagerChats supplied one before.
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
}
