/*
 * Holds the signed-in user's orders as buyer and as seller, with the edit mode and sort settings
 * the order screens read, and fetches single orders from the server. Lists are loaded from the
 * local database through resetDataFromBaseByTag. responseGetOrder and callbackGetOrderComplete
 * share isRunNetwork and avisoForSeller to run one request at a time, then tell observers to open
 * the order. Every notification goes through callingNotifyObserversByObject.
 */
package managers;

import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.mifors.akano.R;

import java.util.ArrayList;
import java.util.Observable;

import model.OrderMy;

import org.json.JSONException;

import utils.Constants;
import utils.ObserverObjectCalling;

/**
 * Модуль обработки заказов
 */
public class ManagerOrders extends Observable {

    private static ManagerOrders instance;
    private final int PAGE_SIZE = 20;

    private boolean isModeEdit = false;
    private boolean isRunNetwork = false;

    private ArrayList<OrderMy> listSeller = new ArrayList<>();
    private ArrayList<OrderMy> listBuyer = new ArrayList<>();

    private int currentSortType = Constants.SORT_BY_DATE;
    private int currentSortVector = Constants.SORT_VECTOR_BOTTOM;

    private String avisoForSeller;

    /**
     * Creates the instance on first use, which also loads both lists from the database for the
     * current user.
     */
    public static ManagerOrders getInstance() {
        if (instance == null) instance = new ManagerOrders();
        return instance;
    }

    /**
     * Loads for the user id ManagerApplication holds at that moment; resetDataFromBaseByTag must
     * run again after that id changes.
     */
    public ManagerOrders() {
        resetDataFromBaseByTag(OrderMy.TAG_MEMBER_BUYER);
        resetDataFromBaseByTag(OrderMy.TAG_MEMBER_SELLER);
    }

    /**
     * Обновляет данные из базы по тегу
     */
    public void resetDataFromBaseByTag(int tagCalling) {
        // The buyer tag reloads the buyer list and the seller tag the seller list. Any other tag is
        // ignored.
        switch (tagCalling) {
            case OrderMy.TAG_MEMBER_BUYER: {
                // The query result is copied into a new list, so the stored list is not the one
                // the database helper returned.
                ArrayList<OrderMy> list = new ArrayList<>(OrderMy.getOrdersByUserPaspIdAndMembers(ManagerApplication.getInstance().getUserPaspId(), OrderMy.TAG_MEMBER_BUYER));
                setListBuyer(list);
                break;
            }
            case OrderMy.TAG_MEMBER_SELLER: {
                ArrayList<OrderMy> list = new ArrayList<>(OrderMy.getOrdersByUserPaspIdAndMembers(ManagerApplication.getInstance().getUserPaspId(), OrderMy.TAG_MEMBER_SELLER));
                setListSeller(list);
                break;
            }
        }
    }

    /**
     * Сбрасывает значения всех объектов
     */
    public void reset() {
        // Only the edit mode and both lists are cleared; sort settings, isRunNetwork and
        // avisoForSeller keep their values.
        setIsModeEdit(false);
        setListBuyer(new ArrayList<>());
        setListSeller(new ArrayList<>());
    }

    /**
     * Запросить заказ с сервера
     */
    public void responseGetOrder(long orderId, @Nullable String aviso) {
        // While a request is running the call does nothing, so its aviso is not stored either;
        // with no connection the busy flag is cleared.
        if (ManagerApplication.getInstance().isConnectToInternet(true)) {
            if (!isRunNetwork) {
                // Kept in a field because the shared callback reads it when the reply arrives.
                avisoForSeller = aviso;
                isRunNetwork = true;
                ManagerNet.responseGetOrder(callbackGetOrderComplete, orderId);
            }
        } else {
            isRunNetwork = false;
        }
    }

    /**
     * Колбек запросов заказа с сервера
     */
    Handler callbackGetOrderComplete = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // On a good status the order is parsed and observers get TAG_OPEN_ACTIVITY with its
            // server id, plus the aviso when one was given; a null order sends nothing. A parse
            // error or bad status shows message_error_open_order and closes the progress dialog.
            if (ManagerJSONParsing.checkStatus(msg)) {
                // The flag is cleared whatever the parse gives, so a reply that does not parse
                // does not block further requests.
                isRunNetwork = false;
                try {
                    OrderMy order = ManagerJSONParsing.parseOrder((byte[]) msg.obj, ManagerApplication.getInstance().getUserPaspId());
                    if (order != null) {
                        // avisoForSeller is not cleared here; the next call to responseGetOrder
                        // replaces it.
                        if (!TextUtils.isEmpty(avisoForSeller)) {
                            callingNotifyObserversByObject(new ObserverObjectCalling(ObserverObjectCalling.TAG_OPEN_ACTIVITY, order.getServerId(),
                                    avisoForSeller));
                        } else {
                            callingNotifyObserversByObject(new ObserverObjectCalling(ObserverObjectCalling.TAG_OPEN_ACTIVITY, order.getServerId()));
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    ManagerApplication.getInstance().showToast(R.string.message_error_open_order);
                    ManagerProgressDialog.dismiss();
                }
            } else {
                isRunNetwork = false;
                ManagerApplication.getInstance().showToast(R.string.message_error_open_order);
                ManagerProgressDialog.dismiss();
            }
        }
    };

    /**
     * Бросить нотификацию обсерверу с тегом
     *
     * @param valueTag тег
     */
    public void callingNotifyObserversUpdateObservers(int valueTag) {
        Log.i("TAG", "Нотификация по тегу: " + valueTag);
        // valueTag goes into the object as its second argument, telling observers which data to
        // update.
        ObserverObjectCalling object = new ObserverObjectCalling(ObserverObjectCalling.TAG_OBJECT_UPDATE, valueTag);
        callingNotifyObserversByObject(object);
    }

    /**
     * Бросить нотификацию обсерверу об пересортировке списка заказов
     */
    public void callingNotifyObserversSorting() {
        // Sorting and reload notices carry 0 in place of an id.
        ObserverObjectCalling object = new ObserverObjectCalling(ObserverObjectCalling.TAG_SORT_DATA, 0L);
        callingNotifyObserversByObject(object);
    }

    /**
     * Бросить нотификацию обсерверу об загрузке данных с сервера
     */
    public void callingNotifyObserversUploadingDataFromServer() {
        ObserverObjectCalling object = new ObserverObjectCalling(ObserverObjectCalling.TAG_RELOAD_DATA_FROM_SERVER, 0L);
        callingNotifyObserversByObject(object);
    }

    /**
     * Бросить нотификацию обсерверу с произвольным объектом
     *
     * @param object объект
     */
    public void callingNotifyObserversByObject(Object object) {
        Log.i("TAG", "Нотификация по объекту: " + object);
        // java.util.Observable delivers nothing unless the changed flag is set; notifyObservers
        // clears it again after calling the observers.
        setChanged();
        notifyObservers(object);
    }

    /**
     * Returns the stored list itself, so changes made by the caller show up here.
     */
    public ArrayList<OrderMy> getListSeller() {
        return listSeller;
    }

    public void setListSeller(ArrayList<OrderMy> listSeller) {
        this.listSeller = listSeller;
    }

    public ArrayList<OrderMy> getListBuyer() {
        return listBuyer;
    }

    public void setListBuyer(ArrayList<OrderMy> listBuyer) {
        this.listBuyer = listBuyer;
    }

    public boolean isModeEdit() {
        return isModeEdit;
    }

    public void setIsModeEdit(boolean isEditMode) {
        this.isModeEdit = isEditMode;
    }

    public int getCurrentSortType() {
        return currentSortType;
    }

    public void setCurrentSortType(int currentSortType) {
        this.currentSortType = currentSortType;
    }

    public int getCurrentSortVector() {
        return currentSortVector;
    }

    public void setCurrentSortVector(int currentSortVector) {
        this.currentSortVector = currentSortVector;
    }

    /**
     * True from the start of responseGetOrder until its reply is handled.
     */
    public boolean isRunNetwork() {
        return isRunNetwork;
    }

    public void setIsRunNetwork(boolean isRunNetwork) {
        this.isRunNetwork = isRunNetwork;
    }
}
