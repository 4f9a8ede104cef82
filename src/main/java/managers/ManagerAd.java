/*
 * Holds the signed-in user's ads in memory as three cached lists (active, drafts, sales) loaded
 * from the local database through Ad queries keyed by the user id. It is a lazily created
 * singleton and an Observable, so screens register as observers and receive either no argument or
 * an Integer tag such as the sort or reload constants. Status changes are sent through ManagerNet.
 * The shared callbackChangeStatus handler parses the JSON reply and, on success, sends a reload
 * notification. On failure it uses lastChangeStatus to pick an error toast.
 */
package managers;

import android.os.Handler;
import android.os.Message;

import com.mifors.akano.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Observable;

import model.Ad;

import org.json.JSONException;
import org.json.JSONObject;

import utils.Constants;
import utils.SharedKeys;

public class ManagerAd extends Observable {

    /*
        Класс для управления объектами Ad
     */

    public static final int PAGE_SIZE = 20;

    /**
     * Created on the first getInstance call and cleared by removeInstance, so the next getInstance
     * reloads the lists from the database.
     */
    private static ManagerAd instance;
    private ArrayList<Ad> listAdActual = new ArrayList<>();
    private ArrayList<Ad> listAdDrafts = new ArrayList<>();
    private ArrayList<Ad> listAdSales = new ArrayList<>();
    private boolean isModeEdit = false;
    private int currentSortType = Constants.SORT_BY_DATE;
    private int currentSortVector = Constants.SORT_VECTOR_BOTTOM;
    public static boolean IS_SEND_REQUEST_LIST = false;
    /**
     * Records the status of the most recent change request so that callbackChangeStatus can choose
     * the matching error message. It is reset to STATUS_NULL only after a failure.
     */
    private int lastChangeStatus = Constants.STATUS_NULL;


    public static int totalCountAds = 0;


    /**
     * The lists are loaded only for an authenticated user. Otherwise they stay as the empty lists
     * from the field initializers.
     */
    public ManagerAd() {
        if (ManagerApplication.getInstance().isAuthUser()) {
            resetListsFromDataBase();
        }
    }

    public static ManagerAd getInstance() {
        if (instance == null) {
            instance = new ManagerAd();
        }
        return instance;
    }

    /**
     * getInstance must have been called first, because instance is dereferenced here without a
     * null check.
     */
    public static void removeInstance() {
        instance.setListAdSales(new ArrayList<Ad>());
        instance.setListAdDrafts(new ArrayList<Ad>());
        instance.setListAdSales(new ArrayList<Ad>());
        instance.setIsModeEdit(false);

        instance = null;
    }

    public void resetLists() {
        setListAdActual(new ArrayList<Ad>());
        setListAdDrafts(new ArrayList<Ad>());
        setListAdSales(new ArrayList<Ad>());
    }

    private void resetListsFromDataBase() {

        // The active list is queried with the extra 101 argument. resetListByTag case 1 and
        // isExsistAd pass the same value, so any change here has to be matched in both places.
        setListAdActual((ArrayList<Ad>) Ad.getListByTypeActual(getUsrUserPasp(), Ad.STATUS_ACTIVE, 101));
        setListAdDrafts((ArrayList<Ad>) Ad.getListByTypeActual(getUsrUserPasp(), Ad.STATUS_DRAFT));
        setListAdSales((ArrayList<Ad>) Ad.getListByTypeActual(getUsrUserPasp(), Ad.STATUS_SALES));
    }

    /**
     * Tag 0 reloads drafts, 1 reloads active and 2 reloads sales. Any other tag leaves all three
     * lists unchanged.
     */
    public void resetListByTag(int tag) {
        switch (tag) {
            case 0:
                setListAdDrafts((ArrayList<Ad>) Ad.getListByTypeActual(getUsrUserPasp(), Ad.STATUS_DRAFT));
                break;
            case 1:
                setListAdActual((ArrayList<Ad>) Ad.getListByTypeActual(getUsrUserPasp(), Ad.STATUS_ACTIVE, 101));
                break;
            case 2:
                setListAdSales((ArrayList<Ad>) Ad.getListByTypeActual(getUsrUserPasp(), Ad.STATUS_SALES));
                break;
        }
    }


    /**
     * Counts the active (with 101), draft and sales groups in one query. Returns true when at
     * least one ad exists.
     */
    public boolean isExsistAd() {
        int count = Ad.getCountTypes(getUsrUserPasp(), Ad.STATUS_ACTIVE, 101, Ad.STATUS_DRAFT, Ad.STATUS_SALES);

        return count > 0;
    }

    public boolean isSendToCurrentSessionByTag(int tag) {

        // The shared-preferences key is LIST_SESSION_REQUEST followed by the tag, so tag 1 reads
        // the key ending in "1".
        return ManagerApplication.getInstance()
                .getSharedManager()
                .getValueBoolean(SharedKeys.LIST_SESSION_REQUEST + tag);
    }


    public void callingNotifyObservers() {
        // setChanged must come first, because Observable only delivers notifyObservers when the
        // changed flag is set.
        setChanged();
        notifyObservers();
    }

    public void callingNotifyObserversTag(int tag) {
        setChanged();
        // The int tag is autoboxed, so observers receive it as an Integer argument in update().
        notifyObservers(tag);
    }

    public void callingNotifyObserversSorting() {
        callingNotifyObserversTag(Constants.SORT_DATA);
    }

    public void callingNotifyObserversReloadData() {
        callingNotifyObserversTag(Constants.NOTIFICATION_RELOAD_DATA);
    }

    /**
     * This overload hands the reply to the caller's handler, not to callbackChangeStatus, but it
     * still records lastChangeStatus.
     */
    public void responseChangeStatusAd(Handler callback, long serverIdAd, int status) {

        lastChangeStatus = status;

        ManagerNet.responseAdChangeStatus(callback, serverIdAd, status);

    }

    public void responseChangeStatusAd(ArrayList<Long> arrServerIdAds, int status) {

        lastChangeStatus = status;

        // Before a delete request is sent, each ad that exists locally is marked deleted and
        // saved. Ids with no local record are skipped.
        if (status == Ad.STATUS_DELETE) {
            for (Long l : arrServerIdAds) {
                Ad ad = Ad.find(Ad.class, l);
                if (ad != null) {
                    ad.setStatus(status);
                    ad.save();
                }
            }
        }


        ManagerNet.responseAdChangeStatus(callbackChangeStatus, arrServerIdAds, status);

    }


    /**
     * The no-argument Handler constructor binds to the Looper of the thread that creates the
     * ManagerAd, so the instance must be created on a thread that has a Looper.
     */
    Handler callbackChangeStatus = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ManagerProgressDialog.dismiss();
            // On a successful status, observers get the reload tag, and lastChangeStatus keeps its
            // value.
            if (checkStatusByByteArray(msg)) {

                callingNotifyObserversReloadData();
            }else{
                ManagerProgressDialog.dismiss();
                // Only the delete, sales and draft statuses have a toast. Any other status fails
                // without a message.
                if (lastChangeStatus != Constants.STATUS_NULL) {
                    if (lastChangeStatus == Ad.STATUS_DELETE) {
                        ManagerApplication.getInstance().showToast(R.string.message_delete_ad_error);
                    }else if (lastChangeStatus == Ad.STATUS_SALES) {
                        ManagerApplication.getInstance().showToast(R.string.message_error_ad_set_buy);
                    } else if (lastChangeStatus == Ad.STATUS_DRAFT) {
                        ManagerApplication.getInstance().showToast(R.string.message_open_ad_error);
                    }
                }
                lastChangeStatus = Constants.STATUS_NULL;
            }
        }
    };



    /**
     * Requests one page of the user's ads, always with PAGE_SIZE (20) items per page.
     */
    public void responseGetPage(Handler callback, int pageNumber, int status) {

        ManagerNet.responseAdGetMyAd(callback, pageNumber, PAGE_SIZE, status);

    }


    /**
     * msg.obj is expected to be a byte[] JSON reply containing a "status" string. The bytes are
     * decoded with the platform default charset. A null obj, invalid JSON or a missing "status"
     * key returns false. ManagerJSONParsing.checkStatus decides whether the status counts as
     * success.
     */
    public boolean checkStatusByByteArray(Message msg) {

        String status ;


        if (msg.obj != null ) {

            try {
                String s = new String((byte[]) msg.obj);
                status = new JSONObject(s).getString("status");
                if (ManagerJSONParsing.checkStatus(status)) {
                    return true;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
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

    public ArrayList<Ad> getListAdActual() {
        return listAdActual;
    }

    public void setListAdActual(ArrayList<Ad> listAdActual) {
        this.listAdActual = listAdActual;
    }

    public ArrayList<Ad> getListAdDrafts() {
        return listAdDrafts;
    }

    public void setListAdDrafts(ArrayList<Ad> listAdDrafts) {
        this.listAdDrafts = listAdDrafts;
    }

    public ArrayList<Ad> getListAdSales() {
        return listAdSales;
    }

    public void setListAdSales(ArrayList<Ad> listAdSales) {
        this.listAdSales = listAdSales;
    }

    public boolean isModeEdit() {
        return isModeEdit;
    }

    public void setIsModeEdit(boolean isModeEdit) {
        this.isModeEdit = isModeEdit;
    }

    /**
     * This user id is the key for every local Ad query in this class.
     */
    public long getUsrUserPasp() {
        return ManagerApplication.getInstance().getUserPaspId();
    }
}
