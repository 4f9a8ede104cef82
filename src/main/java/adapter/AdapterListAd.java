/*
 * Lists the user's ads in a RecyclerView using one of three row layouts, chosen by
 * typeCurrentFragment, with swipe-to-reveal buttons for edit, delete and set-buy. Each row's
 * SwipeRevealLayout is bound in a ViewBinderHelper and tagged with the ad's server id, and the
 * click handlers climb from the pressed view to that tag to find which ad was hit. The server ids
 * in arrayCheckItemsServerId are the selection: in edit mode a tap on a row toggles it, and the
 * delete and set-buy buttons add their row before calling the activity, which reads the ids
 * through getArrayCheckItemsServerId. Ads under moderation are locked from swiping and kept out of
 * selection both by tap and by selectedAll.
 */
package adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.chauthai.swipereveallayout.ViewBinderHelper;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;
import com.mifors.akano.R;
import com.squareup.picasso.Picasso;

import interfaces.InterfaceActivityListAd;
import interfaces.InterfaceContainerListAdCheckBotomPanel;

import java.util.ArrayList;
import java.util.Locale;

import managers.ManagerAd;

import model.Ad;

public class AdapterListAd extends RecyclerSwipeAdapter<AdapterListAd.SimpleViewHolder> {
    /**
     * The caller's list, used as is; setListAd swaps it without refreshing the rows.
     */
    private ArrayList<Ad> listAd;
    /**
     * The selected server ids; every add path here checks for duplicates first. resetAll and
     * resetDataSelected replace this list rather than clear it, so a reference taken earlier
     * through the getter keeps the old ids.
     */
    private ArrayList<Long> arrayCheckItemsServerId = new ArrayList<>();
    private LayoutInflater inflater;
    /**
     * Picks the row layout: 0 draft, 1 actual, 2 sales.
     */
    private int currentTag;

    private InterfaceActivityListAd interfaceActivity;
    private InterfaceContainerListAdCheckBotomPanel interfaceContainerListAdCheckBotomPanel;
    /**
     * Server id of the last row opened by a swipe; 0 means none has been opened yet.
     */
    private long lastSwipeId;
    private Picasso picasso;

    public AdapterListAd(Context context, ArrayList<Ad> listAd, int typeCurrentFragment, InterfaceActivityListAd interfaceActivity, InterfaceContainerListAdCheckBotomPanel interfaceContainerListAdCheckBotomPanel) {
        this.listAd = listAd;
        inflater = LayoutInflater.from(context);
        currentTag = typeCurrentFragment;
        this.interfaceActivity = interfaceActivity;
        this.interfaceContainerListAdCheckBotomPanel = interfaceContainerListAdCheckBotomPanel;
        picasso = Picasso.with(context);
    }

    public class SimpleViewHolder extends RecyclerView.ViewHolder {
        private TextView titleTheme;
        private ImageView img;
        private TextView titleDate;
        private TextView titlePrice;
        private SwipeRevealLayout swipeLayout;
        private TextView titleIsPublish;
        private View containerCheck;
        private View containerDescriptionAd;
        private View containerDescription;

        public SimpleViewHolder(View itemView, View.OnClickListener onClickEdit, View.OnClickListener onClickSetBuy, View.OnClickListener onClickDelete) {
            super(itemView);
            titleTheme = (TextView) itemView.findViewById(R.id.title_theme);
            img = (ImageView) itemView.findViewById(R.id.img);
            titleDate = (TextView) itemView.findViewById(R.id.title_date);
            titlePrice = (TextView) itemView.findViewById(R.id.title_price);
            swipeLayout = (SwipeRevealLayout) itemView.findViewById(R.id.root_view);
            titleIsPublish = (TextView) itemView.findViewById(R.id.title_is_publish);
            containerCheck = itemView.findViewById(R.id.check_delete);
            containerDescriptionAd = itemView.findViewById(R.id.container_description_ad);
            containerDescription = itemView.findViewById(R.id.container_description);
            swipeLayout.setSwipeListener(swipeListener);
            View btnEdit = itemView.findViewById(R.id.btn_edit);
            View btnDelete = itemView.findViewById(R.id.btn_delete);
            View btnSetBuy = itemView.findViewById(R.id.btn_set_buy);
            // A button missing from a row layout is skipped, so the three layouts can offer
            // different sets of buttons.
            if (btnEdit != null)
                btnEdit.setOnClickListener(onClickEdit);
            if (btnDelete != null)
                btnDelete.setOnClickListener(onClickDelete);
            if (btnSetBuy != null)
                btnSetBuy.setOnClickListener(onClickSetBuy);
            // measure(0, 0) measures with an UNSPECIFIED spec, which gives the description block's
            // natural height; the image is then made a square of that height.
            containerDescription.measure(0, 0);
            img.setLayoutParams(new RelativeLayout.LayoutParams(containerDescription.getMeasuredHeight(), containerDescription.getMeasuredHeight()));
        }
    }

    SwipeRevealLayout.SwipeListener swipeListener = new SwipeRevealLayout.SwipeListener() {
        @Override
        public void onOpened(SwipeRevealLayout view) {
            // The tag is the server id set in onBindViewHolder.
            long id = Long.parseLong(view.getTag().toString());
            Log.v("TAG", "Open id=" + id + "  lstId= " + lastSwipeId);
            // Keeps one row open at a time: opening row 7 while row 5 was the last one opened
            // closes row 5 through the binder helper. lastSwipeId is not cleared on close, so it
            // may name a row that is already shut.
            if (lastSwipeId != 0 && lastSwipeId != id) {
                Log.e("TAG", "Close layout");
                binderHelper.closeLayout(lastSwipeId + "");
            }
            lastSwipeId = id;
        }

        @Override
        public void onClosed(SwipeRevealLayout view) {

        }

        @Override
        public void onSlide(SwipeRevealLayout view, float v) {

        }
    };

    @Override
    public SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int resCell = 0;
        if (currentTag == 1) {
            resCell = R.layout.item_list_my_ad_actual;
        } else if (currentTag == 0) {
            resCell = R.layout.item_list_my_ad_draft;
        } else if(currentTag == 2) {
            resCell = R.layout.item_list_my_ad_sales;
        }
        // Inflated against the list, so the row layout's root layout params are kept.
        SimpleViewHolder holder = new SimpleViewHolder(inflater.inflate(resCell, parent, false), onClickCellEdit, onClickCellSetBuy, onClickCellDelete);
        // Taps on the description block select or open the ad; the buttons got their listeners in
        // the holder.
        holder.containerDescriptionAd.setOnClickListener(onClickCell);
        return holder;
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        return 0;
    }

    @Override
    public void onBindViewHolder(SimpleViewHolder h, int position) {
        Ad ad = listAd.get(position);
        // Binding by server id lets the helper restore each row's open, closed or locked state
        // when views are recycled.
        binderHelper.bind(h.swipeLayout, String.valueOf(ad.getServerId()));
        h.swipeLayout.setTag(ad.getServerId());
        // Always two decimals with a dot: a price of 1500.5 shows as 1500.50.
        h.titlePrice.setText(String.format(Locale.US,"%.2f",ad.getPrice()));
        h.titleDate.setText(ad.getPubDate());
        if (!TextUtils.isEmpty(ad.getPictureUrlSmall())) {
            // Drops the cached image once; clearing and saving the flag makes later binds use the
            // cache again.
            if (ad.isNeedRefresh()) {
                picasso.invalidate(ad.getPictureUrlSmall());
                ad.setNeedRefresh(false);
                ad.save();
            }
            picasso.load(ad.getPictureUrlSmall()).placeholder(R.drawable.placeholder_ad).into(h.img);
        } else {
            h.img.setImageDrawable(ResourcesCompat.getDrawable(h.img.getContext().getResources(), R.drawable.placeholder_ad, null));
        }
        if (!TextUtils.isEmpty(ad.getTitle())) {
            h.titleTheme.setText(ad.getTitle());
            h.titleTheme.setTextColor(ContextCompat.getColor(h.titleTheme.getContext(), R.color.black));
        } else {
            h.titleTheme.setText(h.titleTheme.getContext().getString(R.string.title_not_title));
            h.titleTheme.setTextColor(ContextCompat.getColor(h.titleTheme.getContext(), R.color.gray_chat_date_text));
        }
        if (ad.getStatus() == Ad.STATUS_ACTIVE) {
            // The badge is hidden by alpha rather than by visibility, so a row rebound after being
            // hidden needs its alpha restored.
            if(h.titleIsPublish.getAlpha()==0){
                h.titleIsPublish.setAlpha(1);
            }
            h.titleIsPublish.setBackgroundResource(R.drawable.bg_blue);
            h.titleIsPublish.setText(h.titleIsPublish.getContext().getString(R.string.title_ad_publication));
        } else if (ad.getStatus() == Ad.STATUS_MODERATION) {
            if(h.titleIsPublish.getAlpha()==0){
                h.titleIsPublish.setAlpha(1);
            }
            h.titleIsPublish.setBackgroundResource(R.drawable.bg_gray);
            h.titleIsPublish.setText(h.titleIsPublish.getContext().getString(R.string.title_ad_for_moderation));
        } else{
            h.titleIsPublish.setAlpha(0);
        }
        // Drafts also get a grey placeholder price in normal weight when the price is 0, and bold
        // black text otherwise.
        if (ad.getStatus() == Ad.STATUS_DRAFT) {
            if (TextUtils.isEmpty(ad.getTitle())) {
                h.titleTheme.setTextColor(ContextCompat.getColor(h.titleTheme.getContext(), R.color.gray_chat_date_text));
            } else {
                h.titleTheme.setTextColor(ContextCompat.getColor(h.titleTheme.getContext(), R.color.black));
            }
            if (ad.getPrice() == 0) {
                h.titlePrice.setTextColor(ContextCompat.getColor(h.titleTheme.getContext(), R.color.gray_chat_date_text));
                h.titlePrice.setText(R.string.title_price);
                h.titlePrice.setTypeface(null, Typeface.NORMAL);
            } else {
                h.titlePrice.setTextColor(ContextCompat.getColor(h.titleTheme.getContext(), R.color.black));
                h.titlePrice.setTypeface(null, Typeface.BOLD);
            }
        }
        // In edit mode every row is shut without animation and the check mark shows the selection:
        // alpha 1 when selected, 0.5 when selectable but unselected, and 0 for moderation rows,
        // which are locked.
        if (ManagerAd.getInstance().isModeEdit()) {
            h.swipeLayout.close(false);
            if (ad.getStatus() == Ad.STATUS_MODERATION) {
                binderHelper.lockSwipe(String.valueOf(ad.getServerId()));
                h.containerCheck.setAlpha(0);
            } else {
                binderHelper.unlockSwipe(String.valueOf(ad.getServerId()));
                if (arrayCheckItemsServerId.contains(ad.getServerId())) {
                    h.containerCheck.setAlpha(1);
                } else {
                    h.containerCheck.setAlpha(0.5f);
                }
            }
        } else {
            // Outside edit mode moderation rows stay locked; other rows are unlocked and their
            // check mark is hidden.
            if (ad.getStatus() == Ad.STATUS_MODERATION) {
                binderHelper.lockSwipe(String.valueOf(ad.getServerId()));
            } else {
                binderHelper.unlockSwipe(String.valueOf(ad.getServerId()));
                h.swipeLayout.setLockDrag(false);
                h.containerCheck.setAlpha(0);
            }
        }
    }

    @Override
    public int getItemCount() {
        return listAd.size();
    }

    /*IN EDIT MODE*/
    public void selectedAll() {
        // Does not refresh the rows; they show the new check marks only after a rebind.
        for (Ad ad : listAd) {
            // Ads under moderation (101) cannot be selected.
            if (ad.getStatus() != Ad.STATUS_MODERATION && !arrayCheckItemsServerId.contains(ad.getServerId())) {
                arrayCheckItemsServerId.add(ad.getServerId());
            }
        }
    }

    public void resetAll() {
        setArrayCheckItemsServerId(new ArrayList<>());
    }

    public boolean isCheckAll() {
        // Compares counts only: with five ads, one of them under moderation, selectedAll leaves
        // four ids and this stays false.
        return arrayCheckItemsServerId.size() == listAd.size();
    }

    public boolean isCheckItems() {
        return arrayCheckItemsServerId.size() > 0;
    }

    private View.OnClickListener onClickCell = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tapped view is the description block; with close false, its row stays open or
            // shut as it was.
            Long serverId = getServerIdClickAd(v, false);
            Ad ad = Ad.find(Ad.class, serverId);
            if (ManagerAd.getInstance().isModeEdit()) {
                if (arrayCheckItemsServerId.contains(serverId)) {
                    // serverId is a Long, so this removes the matching id rather than the element
                    // at an index.
                    arrayCheckItemsServerId.remove(serverId);
                    v.findViewById(R.id.check_delete).setAlpha(0.5f);
                } else if (ad == null || ad.getStatus() != Ad.STATUS_MODERATION) {
                    arrayCheckItemsServerId.add(serverId);
                    v.findViewById(R.id.check_delete).setAlpha(1);
                }
                // Lets the activity and the bottom panel update their buttons for the new
                // selection.
                interfaceActivity.checkTextButtonActionBarSelectedAll();
                interfaceContainerListAdCheckBotomPanel.checkButtons();
            } else {
                if (ad != null)
                    interfaceActivity.openActivityDescription(ad.getId());
            }

        }
    };
    /**
     * Shared by binding, the lock calls and the one-open-row rule in swipeListener; the listeners
     * above only read it when they run, after it has been set.
     */
    private ViewBinderHelper binderHelper = new ViewBinderHelper();

    private View.OnClickListener onClickCellDelete = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Delete and set-buy mark the swiped row and then run the activity's action on every
            // selected id: in edit mode rows selected earlier are included, otherwise the swiped
            // row alone.
            Long id = getServerIdClickAd(v, true);
            if (!ManagerAd.getInstance().isModeEdit()) resetDataSelected();
            if (!arrayCheckItemsServerId.contains(id)) {
                arrayCheckItemsServerId.add(id);
            }
            interfaceActivity.removeSelectedItems();
        }
    };

    private View.OnClickListener onClickCellEdit = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Closes the swiped row before opening the editor.
            Long serverId = getServerIdClickAd(v, true);
            Ad ad = Ad.find(Ad.class, serverId);
            if (ad != null) {
                interfaceActivity.openActivityEdit(ad.getId());
            }
        }
    };
    private View.OnClickListener onClickCellSetBuy = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Long id = getServerIdClickAd(v, true);
            if (!ManagerAd.getInstance().isModeEdit()) resetDataSelected();
            if (!arrayCheckItemsServerId.contains(id)) {
                arrayCheckItemsServerId.add(id);
            }
            interfaceActivity.setSalesSelectedAds();
        }
    };

    public void resetDataSelected() {
        // Replaces the list rather than clearing it, so lists handed out earlier keep their ids.
        arrayCheckItemsServerId = new ArrayList<>();
    }

    // Walks up the view hierarchy to the enclosing swipe layout, whose tag holds the ad's server id
    private Long getServerIdClickAd(View
                                        v, boolean close) {
        ViewGroup viewGroup = (ViewGroup) v.getParent();
        Long serverId;
        if (viewGroup instanceof SwipeRevealLayout) {
            serverId = (Long) viewGroup.getTag();
            // With close set, the row snaps shut without animation before the action runs.
            if (close)
                ((SwipeRevealLayout) viewGroup).close(false);
        } else {
            serverId = getServerIdClickAd(viewGroup, close);
        }
        return serverId;
    }

    public ArrayList<Long> getArrayCheckItemsServerId() {
        return arrayCheckItemsServerId;
    }

    public ArrayList<Ad> getListAd() {
        return listAd;
    }

    public void setListAd(ArrayList<Ad> listAd) {
        this.listAd = listAd;
    }

    public void setArrayCheckItemsServerId(ArrayList<Long> arrayCheckItemsServerId) {
        this.arrayCheckItemsServerId = arrayCheckItemsServerId;
    }

    public int getCountSelectedCell() {
        return arrayCheckItemsServerId.size();
    }
}
