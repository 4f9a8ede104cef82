/*
 * Supplies the option lists behind filter and profile pickers, built from string resources, and
 * manages the filter values kept in shared settings through ManagerShared. Reset methods clear
 * fixed filter keys, plus any key whose name contains a marker substring; read methods gather
 * those keys. Resetting the server-side filter goes through ManagerNet only when the device has a
 * connection and the category id is non-zero.
 */
package managers;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.loopj.android.http.RequestParams;
import com.mifors.akano.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import model.Option;
import model.Region;

import utils.SharedKeys;

public class ManagerLocalData {

    public final static String KEY_FILTER_WEAROUT_NEW = "new";
    public final static String KEY_FILTER_WEAROUT_USED = "used";

    /**
     * Sort keys come in pairs differing only in case: lowercase "date" and "price" go with the
     * "from" titles and capitalized ones with the "to" titles. The first option has an empty key
     * for no sort.
     */
    public static List<Option> getListOptionSort(Context context) {
        ArrayList<Option> list = new ArrayList<>();
        list.add(new Option("", context.getString(R.string.title_not_selected)));
        list.add(new Option("date", context.getString(R.string.title_sort_date_from)));
        list.add(new Option("Date", context.getString(R.string.title_sort_date_to)));
        list.add(new Option("price", context.getString(R.string.title_sort_price_from)));
        list.add(new Option("Price", context.getString(R.string.title_sort_price_to)));
        return list;
    }

    /**
     * Wear filter options: an empty key for all, then the two keys that the wearout filter value
     * uses.
     */
    public static List<Option> getListOptionTypeTovar(Context context) {
        ArrayList<Option> list = new ArrayList<>();
        list.add(new Option("", context.getString(R.string.title_all)));
        list.add(new Option(KEY_FILTER_WEAROUT_NEW, context.getString(R.string.title_new)));
        list.add(new Option(KEY_FILTER_WEAROUT_USED, context.getString(R.string.title_ebu)));
        return list;
    }


    public static List<String> getListPrivate(Context context) {
        ArrayList<String> list = new ArrayList<>();
        list.add(context.getResources().getString(R.string.profile_private));
        list.add(context.getResources().getString(R.string.profile_company));
        return list;
    }

    public static List<Option> getListAreas(Context context) {
        return createOptionsByStringArray(context.getResources().getStringArray(R.array.title_areas), context);
    }

    public static List<Option> getListMetroStation(Context context) {
        return createOptionsByStringArray(context.getResources().getStringArray(R.array.title_metro), context);
    }

    /**
     * Puts a "not selected" option with key key_empty_select_none first, then each array entry
     * with an empty key, so only titles tell these entries apart.
     */
    private static ArrayList<Option> createOptionsByStringArray(String[] arr, Context context) {
        ArrayList<Option> list = new ArrayList<>();
        list.add(new Option("key_empty_select_none", context.getString(R.string.title_not_selected)));
        for (String s : arr) {
            list.add(new Option("", s));
        }

        return list;
    }


    /**
     * Sends obj = categoryId and reset = 1 to ManagerNet.responseFilter, which reports back
     * through the handler; nothing is sent when offline or when categoryId is 0.
     */
    public static void responseResetFilterToServer(Handler handler, long categoryId) {
        if (ManagerApplication.getInstance().isConnectToInternet(false)) {
            //Сброс фильтра на сервере:
            if (categoryId == 0) {
                //Дополнительная страховка от ошибки: (если каким то случайным образом не определилась категория, то фильтр на сервере не очищается):
            } else {
                RequestParams p = new RequestParams();
                p.add("obj", String.valueOf(categoryId));
                p.add("reset", "1");

                ManagerNet.responseFilter(handler, p);
            }
        }
    }

    /**
     * Removes the fixed filter keys, then every stored key whose name contains adatr, district,
     * metro or filtergroup, e.g. a key named adatr12. Any exception stops the removal without
     * being reported.
     */
    public static void resetFilterShared() {
        try {
            ManagerShared sm = ManagerApplication.getInstance().getSharedManager();
            // price
            sm.removeKey("price_from");
            sm.removeKey("price_to");
            // ownertype
            sm.removeKey("ownertype");
            // wearout
            sm.removeKey("wearout");
            // has3d
            sm.removeKey("has3d");
            // hasvideo
            sm.removeKey("hasvideo");
            // hasfoto
            sm.removeKey("hasfoto");
            // region
            sm.removeKey("region");
            // sort
            sm.removeKey("sort");

            // и т.д Атрибуты:
            Map<String, ?> allEntries = sm.getSettings().getAll();
            for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
                if (entry.getKey().contains("adatr") ||
                        entry.getKey().contains("district")
                        || entry.getKey().contains("metro")
                        || entry.getKey().contains("filtergroup")) {
                    sm.removeKey(entry.getKey());
                }
            }
        } catch (Exception e) {
        }
    }

    public static void readAllKeysShared() {
        ManagerShared sm = ManagerApplication.getInstance().getSharedManager();
        ManagerShared.readAllKeyShared(sm.getSettings());
    }


    /**
     * Collects key names, not values, that contain the given text. Matching is case-sensitive but
     * the returned names are lowercased, so "metro" matches "metro5" but not "Metro5".
     */
    public static ArrayList<String> getListSelecteds(String key) {
        ManagerShared sm = ManagerApplication.getInstance().getSharedManager();
        ArrayList<String> array = new ArrayList<>();
        Map<String, ?> allEntries = sm.getSettings().getAll();
        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            if (entry.getKey().contains(key)) {
                array.add(entry.getKey().toLowerCase());
            }
        }
        return array;
    }

    /**
     * The stored FILTER_REGION value is used as the lookup id in Region.find.
     */
    public static Region getCurrentRegion() {
        long idCurrentRegion = ManagerApplication.getInstance().getSharedManager().getValueLong(SharedKeys.FILTER_REGION);
        return Region.find(Region.class, idCurrentRegion);
    }

    /**
     * Returns the region's server id, not the stored lookup id, or 0 when no region is found.
     */
    public static long getIdCurrentRegion() {
        Region r = getCurrentRegion();
        return (r == null) ? 0 : r.getServerId();
    }


    /**
     * Drops every stored key containing district or metro and logs each one before removal.
     */
    public static void removeDistrictsMetroCurrentRegion() {
        Log.e("TAG", "****************************");
        ManagerShared sm = ManagerApplication.getInstance().getSharedManager();
        Map<String, ?> allEntries = sm.getSettings().getAll();
        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            if ((entry.getKey().contains("district") ||
                    entry.getKey().contains("metro"))) {
                Log.v("TAG", "REMOVE DISTRICTS Key: " + entry.getKey() + ": " + entry.getValue().toString());
                sm.removeKey(entry.getKey());
            }
        }
        Log.e("TAG", "****************************");
    }


    // ***************************ПРИМЕНЕНИЕ ФИЛЬТРА*********************

    public static RequestParams getSavedSharedParams(RequestParams params) {
        ManagerShared sm = ManagerApplication.getInstance().getSharedManager();
        Map<String, ?> allEntries = sm.getSettings().getAll();

        // A key containing both district and metro is logged only under district, because that
        // branch is tested first.
        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            if (entry.getKey().contains("district")) {
                Log.v("TAG", "Prepare district: " + entry.getKey() + ": " + entry.getValue().toString());
            } else if (entry.getKey().contains("metro")) {
                Log.v("TAG", "Prepare metro: " + entry.getKey() + ": " + entry.getValue().toString());
            } else if (entry.getKey().contains("adatr")) {
                Log.v("TAG", "Prepare adatr: " + entry.getKey() + ": " + entry.getValue().toString());
            }
        }

        // The params object comes back as it was passed in; the loop above only writes to the log.
        return params;
    }

}
