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

/**
 * Lazy singleton holding the user's ad lists by status (0 drafts, 1/101 actual, 2 sold) and
 * notifying observers on changes.
 */
public class ManagerAd extends Observable {

    /*
        Класс для управления объектами Ad
     */

    public static final int PAGE_SIZE = 20;

    private static ManagerAd instance;
    private ArrayList<Ad> listAdActual = new ArrayList<>();
    private ArrayList<Ad> listAdDrafts = new ArrayList<>();
    private ArrayList<Ad> listAdSalles = new ArrayList<>();
    private boolean isModeEdit = false;
    private int currentSortType = 0;
    private int currentSortVector = 1;
    public static boolean IS_SEND_REUEST_LIST = false;
    /**
     * -200 marks "no status change pending"; the error handler skips toasts while it holds this
     * value.
     */
    private int lastChangeStatus = -200;


    public static int totalCountMessages = 0;


    /**
     * A guest user gets empty lists; the database is read only for an authorised user.
     */
    public ManagerAd() {
        if (ManagerApplication.getInstance().isAuthUser()) {
            resetListsFromDataBase();
        }
    }

    /**
     * Lazy creation is not synchronized, so it must be called from one thread.
     */
    public static ManagerAd getInstance() {
        if (instance == null) {
            instance = new ManagerAd();
        }
        return instance;
    }

    /**
     * Throws NullPointerException if no instance exists. The sold list is reset twice while the
     * actual list is left as is; the next getInstance reloads from the database.
     */
    public static void removeInstanse() {
        instance.setListAdSalles(new ArrayList<Ad>());
        instance.setListAdDrafts(new ArrayList<Ad>());
        instance.setListAdSalles(new ArrayList<Ad>());
        instance.setIsModeEdit(false);

        instance = null;
    }

    public void resetLists() {
        setListAdActual(new ArrayList<Ad>());
        setListAdDrafts(new ArrayList<Ad>());
        setListAdSalles(new ArrayList<Ad>());
    }

    private void resetListsFromDataBase() {

        setListAdActual((ArrayList<Ad>) Ad.getListByTypeActual(getUsrUserPasp(), 1, 101));
        setListAdDrafts((ArrayList<Ad>) Ad.getListByTypeActual(getUsrUserPasp(), 0));
        setListAdSalles((ArrayList<Ad>) Ad.getListByTypeActual(getUsrUserPasp(), 2));
    }

    /**
     * Tags 0, 1 and 2 match the status groups above; any other tag does nothing.
     */
    public void resetListByTag(int tag) {
        switch (tag) {
            case 0:
                setListAdDrafts((ArrayList<Ad>) Ad.getListByTypeActual(getUsrUserPasp(), 0));
                break;
            case 1:
                setListAdActual((ArrayList<Ad>) Ad.getListByTypeActual(getUsrUserPasp(), 1, 101));
                break;
            case 2:
                setListAdSalles((ArrayList<Ad>) Ad.getListByTypeActual(getUsrUserPasp(), 2));
                break;
        }
    }


    public boolean isExsistAd() {
        // Counts ads in every status group, so drafts count as existing ads.
        int count = Ad.getCountTypes(getUsrUserPasp(), 1, 101, 0, 2);

        return count > 0;
    }

    public boolean isSendToCurrentSessionByTag(int tag) {

        return ManagerApplication.getInstance()
                .getSharedManager()
                .getValueBoolean("list_sessions_reuest" + tag);
    }


    public void callingNotifyObservers() {
        setChanged();
        notifyObservers();
    }

    public void callingNotifyObserversTag(int tag) {
        setChanged();
        notifyObservers(tag);
    }

    public void callingNotifyObserversSorting() {
        // -186 and 151 are the tags observers check to tell a sort from a reload.
        callingNotifyObserversTag(-186);
    }

    public void callingNotifyObserversReloadData() {
        callingNotifyObserversTag(151);
    }

    public void responseChangeStatusAd(Handler callback, long serverIdAd, int status) {

        lastChangeStatus = status;

        ManagerNet.responseAdChangeStatus(callback, serverIdAd, status);

    }

    public void responseChangeStatusAd(ArrayList<Long> arrSarverIdAds, int status) {

        lastChangeStatus = status;

        // Only deletion (3) is applied to local rows before the server replies; other statuses
        // change locally only after a reload.
        if (status == 3) {
            for (Long l : arrSarverIdAds) {
                Ad ad = Ad.find(Ad.class, l);
                if (ad != null) {
                    ad.setStatus(status);
                    ad.save();
                }
            }
        }


        ManagerNet.responseAdChangeStatus(callbackChangeStatus, arrSarverIdAds, status);

    }


    /**
     * Created on the thread that first builds the manager, so that thread needs a Looper.
     */
    Handler callbackChangeStatus = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ManagerProgressDialog.dismiss();
            if (checkStatusByByteArau(msg)) {

                callingNotifyObserversReloadData();
            }else{
                ManagerProgressDialog.dismiss();
                if (lastChangeStatus != -200) {
                    if (lastChangeStatus == 3) {
                        ManagerApplication.getInstance().showToast(R.string.message_delete_ad_error);
                    }else if (lastChangeStatus == 2) {
                        ManagerApplication.getInstance().showToast(R.string.message_error_ad_set_buy);
                    } else if (lastChangeStatus == 0) {
                        ManagerApplication.getInstance().showToast(R.string.message_open_ad_error);
                    }
                }
                // Reset only on failure; after success the last status stays until the next call
                // overwrites it.
                lastChangeStatus = -200;
            }
        }
    };



    public void responseGetPage(Handler callback, int pageNumber, int status) {

        ManagerNet.responseAdGetMyAd(callback, pageNumber, PAGE_SIZE, status);

    }


    /**
     * True only when msg.obj is a byte[] of JSON whose "status" passes checkStatus; null,
     * malformed JSON or a missing key give false. A non-byte[] obj throws ClassCastException.
     */
    public boolean checkStatusByByteArau(Message msg) {

        String status ;


        if (msg.obj != null ) {

            try {
                // Decodes with the platform default charset.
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

    public void setCurrentSortType(int currentSortTypeChats) {
        this.currentSortType = currentSortTypeChats;
    }

    public int getCurrentSortVector() {
        return currentSortVector;
    }

    public void setCurrentSortVector(int currentSortVectorChats) {
        this.currentSortVector = currentSortVectorChats;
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

    public ArrayList<Ad> getListAdSalles() {
        return listAdSalles;
    }

    public void setListAdSalles(ArrayList<Ad> listAdSalles) {
        this.listAdSalles = listAdSalles;
    }

    public boolean isModeEdit() {
        return isModeEdit;
    }

    public void setIsModeEdit(boolean isModeEdit) {
        this.isModeEdit = isModeEdit;
    }

    public long getUsrUserPasp() {
        return ManagerApplication.getInstance().getUserPaspId();
    }
}
