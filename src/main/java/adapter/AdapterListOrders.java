/*
 * Shows a list of OrderMy records as rows with a picture, title, date, price and status badge, and
 * keeps a list of checked server ids for an edit mode read from the ManagerOrders singleton.
 * onBindViewHolder stores each order's server id as the tag of the row's SwipeLayout. onClick
 * reads that tag back, so it does not depend on the adapter position. In edit mode a click toggles
 * the id in the checked list and tells the activity and the bottom panel. Otherwise it opens the
 * order's description. selectedAll, resetAll and setArrayCheckItemsServerId change only the id
 * list, so rows show the new check state when they are next bound.
 */
package adapter;

import android.content.Context;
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

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;
import com.mifors.akano.R;
import com.squareup.picasso.Picasso;

import interfaces.InterfaceActivityListAd;
import interfaces.InterfaceContainerListAdCheckBotomPanel;

import java.util.ArrayList;
import java.util.Locale;

import managers.ManagerOrders;

import model.OrderMy;

public class AdapterListOrders extends RecyclerSwipeAdapter<AdapterListOrders.SimpleViewHolder> implements View.OnClickListener{
    private LayoutInflater inflater;
    private ArrayList<OrderMy> listOrders;  // весь список в view
    /**
     * Server ids of checked rows. selectedAll and onClick test contains before adding, so an id is
     * held at most once by those paths.
     */
    private ArrayList<Long> arrayCheckItemsServerId = new ArrayList<>();
    private InterfaceActivityListAd interfaceActivity;
    private InterfaceContainerListAdCheckBotomPanel interfaceContainerListAdCheckBotomPanel;
    private Context context;
    private int currentTag;
    private int heightContainerDescription = 0;

    /**
     * Status labels are read from string resources once in the constructor and reused on every
     * bind.
     */
    private String statusBacket;
    private String statusProcesing;
    private String statusPrepayment;
    private String statusBuy;
    private String statusCancel;
    private String statusError;


    public AdapterListOrders(Context context, ArrayList<OrderMy> value, int tagFragment,
                             InterfaceActivityListAd interfaceActivity,
                             InterfaceContainerListAdCheckBotomPanel interfaceContainerListAdCheckBotomPanel) {
        listOrders = value;
        inflater = LayoutInflater.from(context);
        this.interfaceActivity= interfaceActivity;
        this.interfaceContainerListAdCheckBotomPanel = interfaceContainerListAdCheckBotomPanel;
        this.context = context;
        currentTag = tagFragment;


        statusBacket = context.getString(R.string.order_overall_basket);
        statusProcesing = context.getString(R.string.order_overall_proceeding);
        statusPrepayment = context.getString(R.string.order_overall_prepaid);
        statusBuy = context.getString(R.string.order_overall_paid);
        statusCancel = context.getString(R.string.order_overall_cancelled);
        statusError = context.getString(R.string.order_overall_error);
    }

    @Override
    public SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the list, so layout params from the item's root are applied.
        SimpleViewHolder viewHolder = new SimpleViewHolder(inflater.inflate(R.layout.item_list_order, parent, false));
        // The adapter itself is the single listener for every row; which order was tapped comes
        // from the row's tag, set in onBindViewHolder.
        viewHolder.swipeLayout.setOnClickListener(this);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(SimpleViewHolder holder, final int position) {
        OrderMy item = listOrders.get(position);
        // The tag is the order's Long server id; onClick turns it back into a Long through
        // toString and parseLong.
        holder.swipeLayout.setTag(item.getServerId());

        if (!TextUtils.isEmpty(item.getUrlPictureSmall())) {
            // A recycled ImageView may still have a load pending for the order it showed before,
            // so that request is cancelled before the new one starts.
            Picasso.with(holder.img.getContext()).cancelRequest(holder.img);
            Picasso.with(holder.img.getContext())
                    .load(item.getUrlPictureSmall())
                    .error(R.drawable.placeholder_ad)
                    .placeholder(R.drawable.placeholder_ad)
                    .into(holder.img);
        } else {
            // Without a URL the placeholder is set directly, which also replaces the picture left
            // over from the view's previous order.
            holder.img.setImageDrawable(ResourcesCompat.getDrawable(
                    holder.img.getContext().getResources(), R.drawable.placeholder_ad, null));
        }

        holder.titleDate.setText(item.getTimeStatusText());
        // Both branches set the text color, because a recycled row would otherwise keep the gray
        // or black color of its previous order.
        if ( TextUtils.isEmpty(item.getTitle()) ) {
            holder.titleTheme.setText(holder.titleTheme.getContext().getString(R.string.title_not_title));
            holder.titleTheme.setTextColor(ContextCompat.getColor(holder.titleTheme.getContext(), R.color.gray_chat_date_text));

        } else {
            holder.titleTheme.setText(item.getTitle());
            holder.titleTheme.setTextColor(ContextCompat.getColor(holder.titleTheme.getContext(), R.color.black));
        }
        // Locale.US keeps a dot as the decimal separator with two decimals, e.g. 12.5 becomes
        // "12.50" on any device locale.
        holder.titlePrice.setText( String.format(Locale.US, "%.2f", item.getPrice()) );
        holder.swipeLayout.setTag( item.getServerId() );
        // In edit mode the swipe is closed and the checkbox shows full alpha for checked ids and
        // 0.5 for unchecked ones, the same values onClick applies to the same check_delete view.
        if ( ManagerOrders.getInstance().isModeEdit() ) {
            holder.containerCheck.setVisibility(View.VISIBLE);
            holder.swipeLayout.close();
            if ( arrayCheckItemsServerId.contains(item.getServerId()) ) {
                holder.containerCheck.setAlpha(1);
            } else {
                holder.containerCheck.setAlpha(0.5f);
            }
        } else {
            holder.containerCheck.setVisibility(View.GONE);
        }


        // Status 0 with order 0 is the basket. Because && binds tighter than ||, the next test
        // reads (status 0 and order not 0) or status 1, 3 or 13; e.g. status 0 with order 7 shows
        // "processing". Any status not listed matches no branch, so the badge keeps the text and
        // background it already had.
        if (item.getStatus() == 0 && item.getOrder() == 0) {
            // Корзина
            holder.titleStatus.setText( statusBacket );
            holder.titleStatus.setBackgroundResource(R.drawable.bg_gray_black);

        } else if (item.getStatus() == 0 && item.getOrder() != 0 || item.getStatus() == 1 || item.getStatus() == 3 || item.getStatus() == 13) {
            // В обработке
            holder.titleStatus.setText( statusProcesing );
            holder.titleStatus.setBackgroundResource(R.drawable.bg_gray_black);

        } else if (item.getStatus() == 2) {
            // Предоплачен
            holder.titleStatus.setText( statusPrepayment );
            holder.titleStatus.setBackgroundResource(R.drawable.bg_blue);


        } else if (item.getStatus() == 4) {
            // Оплачен
            holder.titleStatus.setText(statusBuy);
            holder.titleStatus.setBackgroundResource( R.drawable.bg_gray_light );


        } else if (item.getStatus() == 5 || item.getStatus() == 6 || item.getStatus() == 16) {
            // Отменен
            holder.titleStatus.setText(statusCancel);
            holder.titleStatus.setBackgroundResource( R.drawable.bg_gray_light );


        } else if (item.getStatus() == 10) {
            // Ошибка
            holder.titleStatus.setText( statusError );
            holder.titleStatus.setBackgroundResource( R.drawable.bg_gray_light );

        }

    }

    @Override
    public int getItemCount() {
        return listOrders.size();
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        return 0;
    }

    /**
     * Adds the id of each order not yet checked, so calling it twice adds nothing new; it does not
     * refresh the rows.
     */
    public void selectedAll() {
        for (OrderMy item : listOrders) {
            if ( !arrayCheckItemsServerId.contains(item.getServerId()) ) {
                arrayCheckItemsServerId.add(item.getServerId());
            }
        }
    }

    /**
     * Swaps in a new empty list rather than clearing, so a list handed in earlier through
     * setArrayCheckItemsServerId keeps its contents.
     */
    public void resetAll() {
        setArrayCheckItemsServerId(new ArrayList<Long>());
    }

    /**
     * Keeps the caller's list by reference, so later toggles in onClick and selectedAll change
     * that same list.
     */
    public void setArrayCheckItemsServerId(ArrayList<Long> arrayCheckItemsServerId) {
        this.arrayCheckItemsServerId = arrayCheckItemsServerId;
    }

    public int getCountSelectedCell() {
        return arrayCheckItemsServerId.size();
    }

    /**
     * Compares sizes only; an empty order list with nothing checked also gives true (0 == 0).
     */
    public boolean isCheckAll() {
        return arrayCheckItemsServerId.size() == listOrders.size();
    }

    public boolean isCheckItems() {
        return arrayCheckItemsServerId.size() > 0;
    }

    /**
     * Replaces the list reference without notifying and without touching the checked ids.
     */
    public void setListOrders(ArrayList<OrderMy> listOrders) {
        this.listOrders = listOrders;
    }

    public ArrayList<OrderMy> getListOrders() {
        return listOrders;
    }

    @Override
    public void onClick(View v) {

        // v is the row's SwipeLayout, whose tag onBindViewHolder set to the server id.
        Long serverId = Long.parseLong(v.getTag().toString());

        // The looked-up order is used only outside edit mode; a null result opens nothing.
        OrderMy itemParent = OrderMy.find(OrderMy.class, serverId);
         if ( ManagerOrders.getInstance().isModeEdit() ) {
             // serverId is a Long object, so remove(Object) runs and deletes that id rather than
             // treating the value as an index.
             if ( arrayCheckItemsServerId.contains(serverId ) ) {
                 arrayCheckItemsServerId.remove(serverId);
                 // The alpha is changed on the clicked view in place, so the row reflects the
                 // toggle without a rebind.
                 v.findViewById(R.id.check_delete).setAlpha(0.5f);
             } else {
                 arrayCheckItemsServerId.add(serverId);
                 v.findViewById(R.id.check_delete).setAlpha(1);
             }
             // The activity and the bottom panel are told only after the checked list has changed.
             interfaceActivity.checkTextButtonActionBarSelectedAll();
             interfaceContainerListAdCheckBotomPanel.checkButtons();
         } else {
            // открываем активити с заказом
            if ( itemParent != null ) {
                interfaceActivity.openActivityDescription(itemParent.getServerId());
            }
         }
    }

    public class SimpleViewHolder extends RecyclerView.ViewHolder {
        private TextView titleTheme;
        private TextView titleDate;
        private TextView titleStatus;
        private TextView titlePrice;



        private SwipeLayout swipeLayout;
        private View containerDescription;
        private ImageView img;

        private boolean isOpenSwipeLayout;
        private View containerCheck;


        public SimpleViewHolder(View itemView) {
            super(itemView);
            titleTheme = (TextView) itemView.findViewById(R.id.title_theme);
            img = (ImageView) itemView.findViewById(R.id.img);
            titleDate = (TextView) itemView.findViewById(R.id.title_date);
            titlePrice = (TextView) itemView.findViewById(R.id.title_price);

            swipeLayout = (SwipeLayout) itemView.findViewById(R.id.root_view);
            containerCheck = itemView.findViewById(R.id.check_delete);
            titleStatus = (TextView) itemView.findViewById(R.id.title_is_publish);
            containerDescription = itemView.findViewById(R.id.container_description);
            // Swiping is off, so the row reacts only to clicks.
            swipeLayout.setSwipeEnabled(false);


            // The description block is measured unconstrained and the image is made a square half
            // its height; e.g. a measured height of 200 px gives a 100×100 image.
            containerDescription.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            img.setLayoutParams(new RelativeLayout.LayoutParams(containerDescription.getMeasuredHeight() / 2, containerDescription.getMeasuredHeight() / 2));
        }
    }

    private View.OnClickListener onClickCellDelete = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Long serverId = getServerIdClickAd(v);
            Log.i("TAG", "On click delete: " + serverId);

            if ( !arrayCheckItemsServerId.contains(serverId) ) {
                arrayCheckItemsServerId.add(serverId);
            }
            interfaceActivity.removeSelectedItems();
        }
    };

    private Long getServerIdClickAd(View view) {
        ViewGroup group = (ViewGroup) view.getParent();
        if (group instanceof SwipeLayout) {
            return (Long) group.getTag() ;
        } else {
            return getServerIdClickAd(group);
        }
    }
}
