/*
 * Turns server JSON, received as byte arrays, JSONObjects or JSONArrays, into model objects, and
 * most of those objects are written to the local ActiveAndroid database through findOrCreate and
 * save. The byte-array entry points build a JSONObject from the raw text and usually check the
 * "status" field through checkStatus. They then pass nested objects to narrower parsers such as
 * parseAd, parseOrder, parseClubable, parseMessage and parseContur, which several sections share.
 * Several batch parsers wrap their writes in one ActiveAndroid transaction. Most methods catch
 * parse errors themselves and return an empty or partly filled result. Categories must be saved
 * before updateLevelCategories can compute their levels, and Adatr rows must be saved before
 * parseAtrValue can find them.
 */
package managers;

import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;

import http.ParamsHttp;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import model.Ad;
import model.Adatr;
import model.AdatrGroup;
import model.Adclass;
import model.AtrValue;
import model.Category;
import model.Chat;
import model.ChatMessage;
import model.Claim;
import model.ClaimType;
import model.Clubable;
import model.Companion;
import model.Contur;
import model.District;
import model.FreeAtrValue;
import model.ItemGalery;
import model.NumMessage;
import model.OrderMy;
import model.PayingProvider;
import model.PayingService;
import model.Period;
import model.PeriodPoint;
import model.Region;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.Constants;
import utils.SearchItem;
import utils.SearchResult;

public class ManagerJSONParsing {

    private static final String TAG = "BOARD [" + ManagerJSONParsing.class.getSimpleName() + "]";

    /******************************** CATEGORIES *******************************/

    public static void parseCategories(byte[] data) {
        // One transaction covers categories, adclasses, attributes and attribute groups, so all
        // their save calls are committed together when endTransaction runs.
        ActiveAndroid.beginTransaction();

        try {
            try {

                JSONObject obj = new JSONObject(new String(data));
                // When the status is not ok, this return leaves the try before
                // setTransactionSuccessful, so the finally block ends the transaction unmarked.
                // The method also returns before updateLevelCategories and the closing log line.
                if (!ManagerJSONParsing.checkStatus(obj.getString("status")))
                    return;

                JSONArray jsonCategory = obj.getJSONArray("category");
                JSONArray adclassArray = obj.getJSONArray("adclass");

                Log.i(TAG, "Количество категорий: " + jsonCategory.length());
                for (int i = 0; i < jsonCategory.length(); i++) {
                    JSONObject json = jsonCategory.getJSONObject(i);
                    // Each category is fetched or created under the server id taken from the JSON,
                    // then overwritten field by field; fields not assigned below keep whatever the
                    // object already held.
                    Category category = Category.findOrCreate(Category.class, json.getLong("id"));
                    category.setTitle(json.getString("title"));
                    category.setName(json.getString("name"));
                    category.setParent(json.getInt("parent"));
                    category.setAdClassId(json.getInt("adclass"));
                    // The show_* flags arrive as integers, and any non-zero value counts as true;
                    // a missing key throws into the catch below and stops the rest of the parse.
                    category.setIsShow3d(json.getInt("show_find3d") != 0);
                    category.setIsShowAuction(json.getInt("show_auction") != 0);
                    category.setIsShowFreeDelivery(json.getInt("show_freedelivery") != 0);
                    category.setIsShowTypeEbu(json.getInt("show_typebu") != 0);
                    category.setIsShowTypeNew(json.getInt("show_typenew") != 0);
                    category.setIsShowTypeSale(json.getInt("show_typesale") != 0);
                    category.setIsShowSort(json.getInt("show_sort") != 0);

                    // Photo and video flags are set to true for every category; the JSON is not
                    // consulted for them.
                    category.setIsShowFoto(true);
                    category.setIsShowVideo(true);

                    // all_title and img are optional, so a null or absent key leaves the object's
                    // previous title or image untouched.
                    if (!json.isNull("all_title"))
                        category.setAllTitle(json.getString("all_title"));

                    if (!json.isNull("img"))
                        category.setUrlImage(ParamsHttp.getUrlImageToPath(json
                                .getString("img")));
                    category.save();
                }

                for (int i = 0; i < adclassArray.length(); i++) {
                    JSONObject adclassJSONObject = adclassArray.getJSONObject(i);
                    // Adclasses are parsed only after every category. A category stores its
                    // adclass as a plain int id and holds no object link to these rows.
                    Adclass adclass = Adclass.findOrCreate(Adclass.class, adclassJSONObject.getLong("id"));
                    adclass.setTitle(adclassJSONObject.getString("title"));
                    adclass.setName(adclassJSONObject.getString("name"));
                    adclass.save();

                    // parse adatr
                    JSONArray adatrArray = adclassJSONObject.getJSONArray("adatr");
                    // Each top-level attribute goes to parseAdatr, which recurses into group
                    // members. The "adatr" key is required, so if it is missing the error lands in
                    // the catch below and the remaining adclasses are not parsed.
                    for (int j = 0; j < adatrArray.length(); j++) {
                        JSONObject o = adatrArray.getJSONObject(j);
                        parseAdatr(o, adclass);
                    }

                    // parse group addartr
                    if (!adclassJSONObject.isNull("adatrgrp")) {
                        // adatrgrp may be null or absent. Each group row is linked to the adclass
                        // object saved just above, so that adclass must be saved first.
                        JSONArray adatrgroup = adclassJSONObject.getJSONArray("adatrgrp");
                        for (int j = 0; j < adatrgroup.length(); j++) {
                            JSONObject adjson = adatrgroup.getJSONObject(j);
                            AdatrGroup adatrGroup = AdatrGroup.findOrCreate(AdatrGroup.class, adjson.getLong("id"));
                            adatrGroup.setAdClass(adclass);
                            adatrGroup.setTitle(adjson.getString("title"));
                            adatrGroup.save();
                        }
                    }

                }

            } catch (Exception e) {
                // A parse error is only printed, and control then reaches
                // setTransactionSuccessful. Rows saved before the failure are therefore committed,
                // and later rows are never written.
                e.printStackTrace();
            }

            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }

        // This runs after the transaction has ended and starts from parent 0 at level 0, so the
        // first layer of categories under parent 0 gets level 1.
        updateLevelCategories(0, 0);

        Log.v(TAG, "ЗАКОНЧИЛИ ПАРСИНГ КАТЕГОРИЙ");
    }

    /**
     * Saves one attribute under its adclass. When the attribute is flagged as a group, the method
     * recurses into its nested "adatr" array with the same adclass, so a tree of any depth becomes
     * flat rows that keep their parentId and groupId.
     */
    private static void parseAdatr(JSONObject o, Adclass adClass) throws JSONException {
        long id = o.getLong("id");
        // A zero id is replaced with ManagerApplication.getRandomLong(), so such an attribute gets
        // a key that differs on every parse and is created again rather than updated.
        if (id == 0)
            id = ManagerApplication.getRandomLong();

        Adatr adatr = Adatr.findOrCreate(Adatr.class, id);

        // is_grp counts as a group only when it equals exactly 1. A missing or null is_grp leaves
        // the group flag at whatever the found or new row already had.
        if (!o.isNull("is_grp"))
            adatr.setGroup(o.getInt("is_grp") == 1);

        if (!o.isNull("grp_id"))
            adatr.setGroupId(o.getInt("grp_id"));

        adatr.setAdclass(adClass);
        adatr.setHideAdatr(o.getInt("hideatr"));
        adatr.setSort(o.getInt("srt"));
        adatr.setTitle(o.getString("title"));
        adatr.setAtts(o.getString("atts"));
        adatr.setParentId(o.getLong("parent"));
        // Any reqatr value above zero marks the attribute as required, and zero or a negative
        // value marks it as optional.
        adatr.setReqAtr(o.getInt("reqatr") > 0);
        adatr.save();

        // The group flag is checked after save. A group without a nested "adatr" key throws
        // JSONException to the caller, and the group row itself stays saved.
        if (adatr.isGroup()) {
            JSONArray ar = o.getJSONArray("adatr");
            for (int i = 0; i < ar.length(); i++) {
                JSONObject obj = ar.getJSONObject(i);
                parseAdatr(obj, adClass);
            }
        }
    }

    /**
     * Walks the category tree depth-first from a parent id and stores each child's depth and
     * whether it has children. isSet raises level once per call, and only when that parent has at
     * least one child, so all siblings share one level. Starting from (0, 0), the first layer gets
     * 1 and their children get 2. Each recursive call receives the already raised level.
     */
    private static void updateLevelCategories(int parent, int level) {
        List<Category> listCategories = Category.getAllByParent(parent);

        boolean isSet = false;
        int countChild;

        for (Category f : listCategories) {
            // The child count is queried for every category, which costs one extra database query
            // per node; that count decides both hasChild and whether to recurse.
            countChild = Category.getCountChild(f.getServerId());

            if (!isSet) {
                isSet = true;
                level++;
            }

            f.setHasChild(countChild > 0);
            f.setLevel(level);
            f.save();

            // The recursion casts the long server id to int, because getAllByParent is called with
            // an int parent here.
            if (countChild > 0)
                updateLevelCategories((int) f.getServerId(), level);
        }
    }

    /**
     * Logs the category tree for debugging, indented by level. It reuses the same level rule as
     * updateLevelCategories and writes nothing to the database.
     */
    private static void readAllCategories(int parent, int level) {
        List<Category> listCategories = Category.getAllByParent(parent);
        boolean isSet = false;
        int countChild;

        for (Category f : listCategories) {
            countChild = Category.getCountChild(f.getServerId());
            Adclass adclass = Adclass.find(Adclass.class, f.getServerId());

            String space = "";

            if (!isSet) {
                isSet = true;
                level++;
            }

            // The indent is one space per level, so a level-3 category is prefixed with three
            // spaces before the level number.
            for (int i = 0; i < level; i++)
                space += " ";

            // Categories with children are logged at verbose level and expanded recursively, while
            // leaf categories are logged at info level.
            if (countChild > 0) {

                if (adclass != null)
                    Log.v(TAG, space + " " + level + "    " + f.getTitle() + "\n " + adclass.getTitle());
                else
                    Log.v(TAG, space + " " + level + "    " + f.getTitle());

                readAllCategories((int) f.getServerId(), level);
            } else
                Log.i(TAG, space + " " + level + "    " + f.getTitle());
        }
    }

    /**
     * Builds an unsaved SearchItem from one ad in a search response. Price and pubdatetext are
     * kept as the server's text, and title, id, price, pubdatetext, addr, lat and lon are all
     * required keys.
     */
    public static SearchItem parseSearchItem(JSONObject ad) throws JSONException {
        SearchItem item = new SearchItem();
        item.setTitle(ad.getString("title"));
        item.setId(ad.getLong("id"));

        String priceString = ad.getString("price");
        item.setPrice(priceString);

        item.setPubDate(ad.getString("pubdatetext"));
        item.setAddress(ad.getString("addr"));

        double lat;
        double lon;

        String latString = ad.getString("lat");
        String lonString = ad.getString("lon");

        // Both coordinates are parsed before either one is set. If lon fails, lat is also reset:
        // for example, lat "55.7" with lon "" gives 0.0, 0.0.
        try {
            lat = Double.valueOf(latString);
            lon = Double.valueOf(lonString);
            item.setLat(lat);
            item.setLon(lon);
        } catch (NumberFormatException e) {
            item.setLat(0.0);
            item.setLon(0.0);
        }

        // The picture URL defaults to an empty string. Any failure while reading adgallery.value
        // is swallowed, which leaves it empty.
        String picUrl = "";
        if (ad.has("adgallery")) {
            try {
                picUrl = ParamsHttp.getUrlImageToPath(ad.getJSONObject("adgallery")
                        .getString("value"));
            } catch (Exception e) { }
        }
        item.setPictureURL(picUrl);
        return item;
    }

    /******************************** PARSING LOGIN *******************************/

    public static long parseLogin(byte[] data, boolean isCheckStatus) {
        // Returns 0 when the bytes are not a JSON object. Other failures are handled inside the
        // JSONObject overload, which also returns 0 for them.
        long id = 0;
        try {
            id = parseLogin(new JSONObject(new String(data)), isCheckStatus);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * Upserts the logged-in user's Clubable from the "clubable" object and returns its id. It
     * returns 0 when the status check fails or when any field read before save throws, because id
     * is assigned only after the save.
     */
    public static long parseLogin(JSONObject obj, boolean isCheckStatus) {
        ActiveAndroid.beginTransaction();

        try {
            long id = 0;
            try {
                Log.v(TAG, "Parse login: " + obj);

                // The check matches checkStatus(String): case and surrounding spaces are ignored.
                // Returning here skips setTransactionSuccessful, so nothing is committed.
                if (isCheckStatus) {
                    if (!obj.getString("status").toLowerCase().trim()
                            .equals("ok"))
                        return 0;
                }

                JSONObject clubable = obj.getJSONObject("clubable");
                Clubable cl;

                long clubableId = clubable.getLong("id");
                cl = Clubable.findOrCreate(Clubable.class, clubableId);
                cl.setEmail(clubable.getString("email"));
                cl.setUserpaspId(clubable.getLong("usr_id"));
                // The phone is always overwritten, and an absent or null phone_xxx becomes an
                // empty string through parsePhoneFromObj.
                cl.setPhone(parsePhoneFromObj(clubable));

                if (!clubable.isNull("fname"))
                    cl.setFname(clubable.getString("fname"));

                if (!clubable.isNull("lname"))
                    cl.setLname(clubable.getString("lname"));

                if (!clubable.isNull("mname"))
                    cl.setMname(clubable.getString("mname"));

                // Only the first 10 characters of reg_date are kept. A shorter string throws
                // StringIndexOutOfBoundsException, which is caught below, so the Clubable is not
                // saved and 0 is returned.
                if (clubable.has("reg_date") &&
                        !clubable.isNull("reg_date")) {
                    cl.setRegdate(clubable.getString("reg_date").
                            substring(0, 10));
                }

                if (clubable.has("individ") &&
                        !clubable.isNull("individ"))
                    cl.setIndivid(clubable.getInt("individ"));

                if (!clubable.isNull("confirmphone"))
                    cl.setConfirmPhone(clubable.getInt("confirmphone") != 0);

                if (clubable.has("dublic") &&
                        !clubable.isNull("dublic")) {
                    // The dublic value maps to the email feedback flag: 0 gives false and any
                    // other integer gives true.
                    cl.setFeedbackEmail(clubable.getInt("dublic") == 0 ? false : true);
                }

                if (clubable.has("feedback") &&
                        !clubable.isNull("feedback")) {
                    // feedback is a string of digit codes. Containing "0" enables messenger
                    // contact and containing "1" enables phone contact, so "01" enables both and
                    // "1" enables only phone.
                    String feedbackString = clubable.getString("feedback");
                    cl.setFeedbackMessenger(feedbackString.contains("0"));
                    cl.setFeedbackPhone(feedbackString.contains("1"));
                }

                if (clubable.has("rating") &&
                        !clubable.isNull("rating")) {
                    cl.setRating(clubable.getDouble("rating"));
                }

                // A present but empty avatara leaves the stored avatar unchanged, while an absent
                // key clears it to null.
                if (clubable.has("avatara")) {
                    if (!clubable.getString("avatara").equals(""))
                        cl.setUrlAvatar(ParamsHttp.getUrlImageToPath(clubable.getString(
                                "avatara")));
                } else {
                    cl.setUrlAvatar(null);
                }

                cl.save();
                id = clubableId;

            } catch (Exception e) {
                e.printStackTrace();
            }

            // The transaction is marked successful even after a caught exception, so rows written
            // before the failure are kept.
            ActiveAndroid.setTransactionSuccessful();

            return id;
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    /**
     * Drops the text before the first '+' in phone_xxx, so "tel: +7 900" becomes "+7 900". When
     * '+' is the first character, cut is empty and the text is returned unchanged. A value without
     * '+', or a missing or null key, yields an empty string.
     */
    private static String parsePhoneFromObj(JSONObject obj) throws JSONException {
        String phone = "";

        if (obj.has("phone_xxx") &&
                !obj.isNull("phone_xxx")) {
            String phoneXXX = obj.getString("phone_xxx");
            int index = phoneXXX.indexOf("+");
            if (index > -1) {
                String cut = phoneXXX.substring(0, index);
                phone = phoneXXX.replace(cut, "");
            }
        }

        return phone;
    }

    /**
     * Turns a JSON array string of attribute values into AtrValue objects linked to Adatr rows
     * already in the database. An empty or null string yields an empty list, and invalid JSON or
     * any other escaping exception yields null.
     */
    public static ArrayList<AtrValue> parseAtrValue(String listAtrValue) {
        ArrayList<AtrValue> result = null;

        try {
            result = new ArrayList<>();

            if (!TextUtils.isEmpty(listAtrValue)) {
                JSONArray adatr = new JSONArray(listAtrValue);

                Log.v(TAG, "[parseAtrValue] adatr = " + adatr);

                AtrValue atrValue;
                for (int i = 0; i < adatr.length(); i++){
                    atrValue = new AtrValue();

                    JSONObject itemAdatr = adatr.getJSONObject(i);
                    // Entries without an atr key, or with a null one, are logged and skipped.
                    if(itemAdatr.isNull("atr")){
                        Log.e(TAG,"Locations: "+itemAdatr);
                        continue;
                    }

                    Log.e(TAG, "atrValue = " + itemAdatr);
                    Adatr atr = Adatr.find(Adatr.class, itemAdatr.getLong("atr"));
                    // get().toString() accepts any JSON type, so numbers, booleans and nested
                    // arrays are kept as their text form.
                    String value = itemAdatr.get("value").toString();

                    atrValue.setAdatr(atr);
                    atrValue.setValue(value);

                    // The group id is set only on the in-memory Adatr and is not saved. If the
                    // Adatr was not found, the call fails, the inner catch logs it and the entry
                    // is still processed.
                    if(!itemAdatr.isNull("grp"))
                        try {
                            atr.setGroupId(itemAdatr.getInt("grp"));
                        } catch (Exception e) {
                            Log.e(TAG, "Error parse");
                        }

                    // Entries with an empty value are dropped from the result, even though their
                    // Adatr lookup has already run.
                    if (!TextUtils.isEmpty(value))
                        result.add(atrValue);
                }
            }
            Log.v(TAG, "[parseAtrValue] result = " + result);
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }

        return result;
    }

    /******************************** PARSING SEARCH ADS *******************************/

    public static SearchResult parseSearch(byte[] data) {
        // The result stays empty when the status is not ok or when parsing fails. Nothing here
        // writes to the database, since parseSearchItem only builds objects.
        SearchResult result = new SearchResult();
        try {
            JSONObject obj = new JSONObject(new String(data));
            if (checkStatus(obj.getString("status"))) {

                if (!obj.isNull("searchid")) {
                    String searchIdString = obj.getString("searchid");
                    // searchid arrives as a string and is parsed to Long. A non-numeric value
                    // throws into the outer catch, and the items are then never set.
                    Long searchIdLong = Long.parseLong(searchIdString);
                    result.setSearchId(searchIdLong);
                }

                result.setPage(0L);
                if (!obj.isNull("navoptions")) {
                    JSONObject nav = obj.getJSONObject("navoptions");
                    if (!nav.isNull("q")) {
                        result.setSearchText(nav.getString("q"));
                    }
                }

                // The "ad" array is required. Items are set only after the whole loop finishes, so
                // one bad entry leaves the result without any items.
                JSONArray ads = obj.getJSONArray("ad");

                List<SearchItem> searchItems = new ArrayList<SearchItem>();

                Log.i(TAG, "Поиск: количество пришедших объявлений: " + ads.length());

                for (int i = 0; i < ads.length(); i++) {
                    JSONObject ad = ads.getJSONObject(i);
                    searchItems.add(parseSearchItem(ad));
                }

                result.setItems(searchItems);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Reads the list array without any status check. A missing list, or any failing entry, leaves
     * the result without items, because setItems runs only after the loop.
     */
    public static SearchResult parseFavourLists(byte[] data) {
        SearchResult result = new SearchResult();
        try {
            JSONObject obj = new JSONObject(new String(data));

            if (obj.has("list")) {
                JSONArray ads = obj.getJSONArray("list");
                List<SearchItem> searchItems = new ArrayList<SearchItem>();
                JSONObject ad;
                for (int i = 0; i < ads.length(); i++) {
                    ad = ads.getJSONObject(i);
                    searchItems.add(parseFavourItem(ad));
                }
                result.setItems(searchItems);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * This works like parseFavourLists, with no status check, but each entry goes through
     * parseSubscribeItem.
     */
    public static SearchResult parseSubscribeLists(byte[] data) {
        SearchResult result = new SearchResult();
        try {
            JSONObject obj = new JSONObject(new String(data));

            if (obj.has("list")) {
                JSONArray ads = obj.getJSONArray("list");
                List<SearchItem> searchItems = new ArrayList<SearchItem>();
                JSONObject ad;
                for (int i = 0; i < ads.length(); i++) {
                    ad = ads.getJSONObject(i);
                    searchItems.add(parseSubscribeItem(ad));
                }
                result.setItems(searchItems);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The picture URL is built from the ad id with the small-image key, not from img itself. img
     * only decides whether a picture exists, through the "noimage" check on its resolved path.
     */
    public static SearchItem parseFavourItem(JSONObject ad) throws JSONException {
        SearchItem item = new SearchItem();
        item.setTitle(ad.getString("title"));
        item.setId(ad.getLong("id"));

        String priceString = ad.getString("price");
        item.setPrice(priceString);

        String picUrl = "";

        if (ad.has("img")) {
            if (!ParamsHttp.getUrlImageToPath(ad.getString("img")).contains("noimage"))
                picUrl = String.format(Locale.ENGLISH, "https://www.market.example/app/api-loadimage?obj=%d&key=%d",
                        item.getId(), Constants.KEY_IMAGE_SMALL);
        }

        item.setPictureURL(picUrl);
        return item;
    }

    /**
     * Here "ad" holds the ad id and "id" holds the subscription id, which is the reverse of
     * parseFavourItem.
     */
    public static SearchItem parseSubscribeItem(JSONObject ad) throws JSONException {
        SearchItem item = new SearchItem();
        item.setTitle(ad.getString("title"));
        item.setId(ad.getLong("ad"));
        item.setSubscribeId(ad.getLong("id"));

        String priceString = ad.getString("price");
        // The price is cut at the first dot and reformatted with the default locale's grouping, so
        // "1500000.00" becomes "1,500,000" in an English locale. Values that are non-numeric or
        // too big for an int fall back to the raw string.
        try {
            String priceCopy = priceString.split("\\.")[0];
            int n = Integer.parseInt(priceCopy);
            NumberFormat nf = NumberFormat.getInstance();
            item.setPrice(nf.format(n));
        } catch (Exception e) {
            e.printStackTrace();
            item.setPrice(priceString);
        }

        String picUrl = "";
        // A missing img key leaves the picture URL empty, and the URL is otherwise built from the
        // ad id, the same way as in parseFavourItem.
        if (ad.has("img"))
            if (!ParamsHttp.getUrlImageToPath(ad.getString("img")).contains("noimage"))
                picUrl = String.format(Locale.ENGLISH, "https://www.market.example/app/api-loadimage?obj=%d&key=%d",
                        item.getId(), Constants.KEY_IMAGE_SMALL);

        item.setPictureURL(picUrl);
        return item;
    }

    /********************** ORDER **********************/

    public static ArrayList<OrderMy> parseOrders(byte[] data) {
        // All orders are saved in one transaction and tagged with the current user's id, which is
        // read once before the loop.
        ArrayList<OrderMy> list = new ArrayList<>();

        ActiveAndroid.beginTransaction();

        try {
            try {
                long userPaspId = ManagerApplication.getInstance().getUserPaspId();
                JSONArray arr = new JSONObject(new String(data)).getJSONArray("list");
                Log.v(TAG, "Пришло заказов: " + arr.length());
                for (int i = 0; i < arr.length(); i++) {
                    list.add(parseOrder(arr.getJSONObject(i), userPaspId));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }

        return list;
    }

    /**
     * Unlike parseOrders, this overload lets JSON errors reach the caller and opens no transaction
     * of its own.
     */
    public static OrderMy parseOrder(byte[] data, long userPaspId) throws JSONException {
        return parseOrder(new JSONObject(new String(data))
                .getJSONObject("order"), userPaspId);
    }

    /**
     * Upserts one OrderMy keyed by id. Most fields are copied only when present, so an existing
     * row keeps older values for keys a response leaves out. summa is the one required key besides
     * id.
     */
    public static OrderMy parseOrder(JSONObject obj, long userPaspId) throws JSONException {
        OrderMy orderMy = OrderMy.findOrCreate(OrderMy.class, obj.getLong("id"));

        orderMy.setUserPaspId(userPaspId);
        if (obj.has("laststatus")) {
            orderMy.setStatus(obj.getInt("laststatus"));
        }

        if (obj.has("id"))
            orderMy.setOrder(obj.getInt("id"));

        if (obj.has("seller"))
            orderMy.setSeller(obj.getLong("seller"));

        if (obj.has("seller_name"))
            orderMy.setSellerName(obj.getString("seller_name"));

        if (obj.has("agent"))
            orderMy.setAgent(obj.getString("agent"));

        if (obj.has("newdeal"))
            orderMy.setNewDeal(obj.getInt("newdeal"));

        if (obj.has("buyer_name"))
            orderMy.setBuyerName(obj.getString("buyer_name"));

        if (obj.has("buyer"))
            orderMy.setBuyer(obj.getLong("buyer"));

        if (obj.has("pubdate"))
            orderMy.setPubdate(obj.getString("pubdate"));

        if (obj.has("productid"))
            orderMy.setProductId(obj.getLong("productid"));

        if (obj.has("statustime"))
            orderMy.setTimeStatus(ManagerCalendar.convertStringtoCalendar(obj
                    .getString("statustime")));

        if (obj.has("title"))
            orderMy.setTitle(obj.getString("title"));

        if (obj.has("member"))
            orderMy.setMember(obj.getInt("member"));

        // A curendtimemillis value that is not a number is caught and printed, and the rest of the
        // order is still parsed.
        if (obj.has("curendtimemillis") &&
                !obj.isNull("curendtimemillis")) {
            try {
                long time = obj.getLong("curendtimemillis");
                orderMy.setCurendtimemillis(time);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The text is derived from whatever status time the row holds. When statustime is absent,
        // that time may come from an earlier parse.
        orderMy.setTimeStatusText(ManagerCalendar.getDateCreated(orderMy.getTimeStatus()));

        // Small, big and default image URLs are built only for a non-zero product id, each with
        // its own Constants image key.
        if (orderMy.getProductId() != 0 && orderMy.getProductId() != 0) {
            orderMy.setUrlPictureSmall(String.format("https://www.market.example/app/api-loadimage?obj=%d&key=%d",
                    orderMy.getProductId(), Constants.KEY_IMAGE_SMALL));
            orderMy.setUrlPictureBig(String.format("https://www.market.example/app/api-loadimage?obj=%d&key=%d",
                    orderMy.getProductId(), Constants.KEY_IMAGE_BIG));
            orderMy.setUrlPictureDefault(String.format("https://www.market.example/app/api-loadimage?obj=%d&key=%d",
                    orderMy.getProductId(), Constants.KEY_IMAGE_DEFAULT));
        }

        // Whitespace is stripped before parsing, so "12 500" becomes 12500. A fractional value
        // such as "99.50" fails Long.valueOf and is parsed as a double instead. A non-numeric
        // value throws NumberFormatException out of this method.
        String priceString = obj.getString("summa")
                .replaceAll("\\s", "");
        try {
            orderMy.setPrice(Long.valueOf(priceString));
        } catch (NumberFormatException e) {
            orderMy.setPrice(Double.parseDouble(priceString));
        }

        if (obj.has("basesumma")) {
            String priceClearString = obj.getString("basesumma")
                    .replaceAll("\\s", "");

            try {
                orderMy.setPriceBase(Long.valueOf(priceClearString));
            } catch (NumberFormatException e) {
                orderMy.setPriceBase(Double.parseDouble(priceClearString));
            }
        }

        // The buyer and seller sit one level deeper, under clbuyer.clubable and clseller.clubable.
        // Each is passed to parseClubable, which saves it before the order itself is saved.
        if (obj.has("clbuyer")) {
            JSONObject buyerObj = obj.getJSONObject("clbuyer");
            if (buyerObj.has("clubable")) {
                JSONObject clubableObj = buyerObj.getJSONObject("clubable");
                orderMy.setBuyerClubable(parseClubable(clubableObj));
            }
        }

        if (obj.has("clseller")) {
            JSONObject sellerObj = obj.getJSONObject("clseller");
            if (sellerObj.has("clubable")) {
                JSONObject clubableObj = sellerObj.getJSONObject("clubable");
                orderMy.setSellerClubable(parseClubable(clubableObj));
            }
        }

        if (obj.has("aviso")) {
            if (!obj.isNull("aviso"))
                orderMy.setAviso(obj.getString("aviso"));
        }

        orderMy.save();

        return orderMy;
    }

    /*********************** ADS ***************************/

    public static ArrayList<Ad> parseAdList(byte[] data) {
        // Bytes that are not a JSON object yield an empty list.
        ArrayList<Ad> list = new ArrayList<>();
        try {
            list.addAll(parseAdList(new JSONObject(new String(data))));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * On an ok status, the ads are added first and then the server's total goes into the shared
     * static ManagerAd.totalCountAds. If total is missing, the ads stay in the returned list and
     * the static count is not updated.
     */
    public static ArrayList<Ad> parseAdList(JSONObject obj) {
        ArrayList<Ad> list = new ArrayList<>();
        try {
            if (checkStatus(obj.getString("status"))) {
                list.addAll(parseAdList(obj.getJSONArray("list")));
                ManagerAd.totalCountAds = obj.getInt("total");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * One transaction covers all ads. An entry that fails stops the loop, but earlier ads stay in
     * the list and are committed.
     */
    public static ArrayList<Ad> parseAdList(JSONArray array) {
        ArrayList<Ad> list = new ArrayList<>();

        ActiveAndroid.beginTransaction();
        try {
            try {
                Log.v(TAG, "Количество объявлений: " + array.length());
                for (int i = 0; i < array.length(); i++) {
                    list.add(parseAd(array.getJSONObject(i)));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }

        return list;
    }

    /**
     * Returns null for a non-ok status, and the transaction then ends unmarked. A JSON error also
     * yields null, but in that case the transaction is still marked successful.
     */
    public static Ad parseAd(byte[] data) throws JSONException {
        Ad ad = null;

        ActiveAndroid.beginTransaction();
        try {
            try {
                JSONObject obj = new JSONObject(new String(data));

                if (!checkStatus(obj.getString("status")))
                    return null;

                ad = parseAd(obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ActiveAndroid.setTransactionSuccessful();

            return ad;
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    public static Ad parseAd(JSONObject obj) throws JSONException {
        return saveAdFromJSON(obj);
    }

    /**
     * Accepts two shapes: the ad's fields at the top level, or the fields wrapped in an "ad"
     * object. In both shapes, clubable, adgallery, claim_type and claim are read from the outer
     * object.
     */
    private static Ad saveAdFromJSON(JSONObject obj) throws JSONException {
        Ad ad = null;
        if (obj.isNull("ad")) {
            ad = Ad.findOrCreate(Ad.class, obj.getLong("id"));
            parseAdData(obj, ad);

            if (!obj.isNull("clubable"))
                ad.setClubable(parseClubable(obj.getJSONObject("clubable")));

            if (!obj.isNull("adgallery"))
                parseAdAdgallery(obj, ad);

            if (!obj.isNull("claim_type"))
                parseAdClaimType(obj, ad);

            if (!obj.isNull("claim"))
                parseAdClaim(obj, ad);
        } else {
            ad = Ad.findOrCreate(Ad.class,
                    obj.getJSONObject("ad").getLong("id"));
            parseAdData(obj.getJSONObject("ad"), ad);

            if (!obj.isNull("clubable"))
                ad.setClubable(parseClubable(obj.getJSONObject("clubable")));

            if (!obj.isNull("adgallery"))
                parseAdAdgallery(obj, ad);

            if (!obj.isNull("claim_type"))
                parseAdClaimType(obj, ad);

            if (!obj.isNull("claim"))
                parseAdClaim(obj, ad);
        }
        // The ad is saved after its related rows. Gallery items, free attributes and claims are
        // linked to the ad object or its server id before this save.
        ad.save();

        Log.v(TAG, "[parseAd] ad = " + ad);

        return ad;
    }

    private static void parseAdData(JSONObject obj, Ad ad) throws JSONException {
        // UUID, status, addr, usr, price, category, pubdatetext and pubdate are required. A
        // missing one throws before the ad is saved.
        ad.setUuid(obj.getString("UUID"));
        ad.setStatus(obj.getInt("status"));
        ad.setStatusSynchronize(Ad.SYNCHRONIZE);
        ad.setAddress(obj.getString("addr"));
        ad.setAuthorUserPaspId(obj.getLong("usr"));
        ad.setPriceText(obj.getString("price"));
        ad.setCategory(obj.getLong("category"));
        ad.setPubDate(obj.getString("pubdatetext"));
        ad.setPubDateCalendar(ManagerCalendar.convertStringtoCalendar(obj
                .getString("pubdate")));
        ad.setPhone(parsePhoneFromObj(obj));

        // All three image URLs are built from the server id already on the row, each with a
        // different Constants image key.
        ad.setPictureUrlSmall(String.format("https://www.market.example/app/api-loadimage?obj=%d&key=%d", ad.getServerId(), Constants.KEY_IMAGE_SMALL));
        ad.setPictureUrlBig(String.format("https://www.market.example/app/api-loadimage?obj=%d&key=%d", ad.getServerId(), Constants.KEY_IMAGE_BIG));
        ad.setPictureUrlDefault(String.format("https://www.market.example/app/api-loadimage?obj=%d&key=%d", ad.getServerId(), Constants.KEY_IMAGE_DEFAULT));

        if (!obj.isNull("phoneall"))
            ad.setStatPhoneAll(obj.getInt("phoneall"));

        if (!obj.isNull("phonenow"))
            ad.setStatPhoneNow(obj.getInt("phonenow"));

        if (obj.has("nosafe"))
            ad.setSafeDeal(obj.getInt("nosafe") != 0);

        if (!obj.isNull("nosafe"))
            ad.setNosafe(obj.getInt("nosafe"));

        if (!obj.isNull("online"))
            ad.setOnline(obj.getInt("online"));

        if (!obj.isNull("payed"))
            ad.setPayed(obj.getInt("payed"));

        if (obj.has("freedelivery"))
            ad.setFreedelivery(obj.getInt("freedelivery") != 0);

        if (!obj.isNull("view"))
            ad.setViews(obj.getInt("view"));

        if (!obj.isNull("dayview"))
            ad.setDayView(obj.getInt("dayview"));

        if (!obj.isNull("changedate"))
            ad.setChangeDateText(obj.getString("changedate"));

        if (!obj.isNull("adatr"))
            ad.setAdatr(obj.getString("adatr"));

        if (!obj.isNull("title"))
            ad.setTitle(obj.getString("title"));

        if (!obj.isNull("body"))
            ad.setBody(obj.getString("body"));

        // lat and lon are skipped when their text is empty. A non-empty value that is not a number
        // throws JSONException.
        if (obj.has("lat") &&
                !obj.isNull("lat") &&
                !obj.getString("lat").equals("")) {
            ad.setLat(obj.getDouble("lat"));
        }

        if (obj.has("lon") &&
                !obj.isNull("lon") &&
                !obj.getString("lon").equals("")) {
            ad.setLon(obj.getDouble("lon"));
        }

        // Region, district and metro are looked up in the local tables, and metro ids are resolved
        // against District rows as well.
        if (!obj.isNull("region"))
            ad.setRegion(Region.find(Region.class, obj.getLong("region")));

        if (!obj.isNull("district"))
            ad.setDistrict(District.find(District.class, obj.getLong("district")));

        if (!obj.isNull("metro"))
            ad.setMetro(District.find(District.class, obj.getLong("metro")));

        // parseAdPeriodList deletes every Period row, not only this ad's rows, before it inserts
        // the new list.
        if (!obj.isNull("period_list"))
            parseAdPeriodList(obj.getJSONArray("period_list"), ad.getServerId());

        if (obj.has("adfreeatr") &&
                !obj.isNull("adfreeatr"))
            parseAdAdfreeatr(obj, ad);

        if (!obj.isNull("stat_list"))
            parseAdStatList(obj, ad);

        if (obj.has("favour") &&
                !obj.isNull("favour"))
            ad.setFavour(obj.getInt("favour") > 0);

        if (obj.has("savead") &&
                !obj.isNull("savead"))
            ad.setSavead(obj.getInt("savead") > 0);

        if (obj.has("url") &&
                !obj.isNull("url"))
            ad.setUrl(obj.getString("url"));

        if (obj.has("locations") &&
                !obj.isNull("locations")) {
            ad.setLocations(obj.getString("locations"));
        }

        // This uses the same rule as order prices: whitespace is removed, integers are tried
        // first, and a fractional value falls back to double, so "1 200.5" gives 1200.5.
        String priceString = obj.getString("price")
                .replaceAll("\\s", "");
        try {
            ad.setPrice(Long.valueOf(priceString));
        } catch (NumberFormatException e) {
            ad.setPrice(Double.parseDouble(priceString));
        }
    }

    /**
     * Upserts each gallery item by id and links it to the ad object. Gallery items that are absent
     * from this response are not removed.
     */
    private static void parseAdAdgallery(JSONObject obj, Ad ad) throws JSONException {
        ItemGalery item;
        JSONArray gallery = obj.getJSONArray("adgallery");
        for (int i = 0; i < gallery.length(); i++) {
            JSONObject itemGal = gallery.getJSONObject(i);

            item = ItemGalery.findOrCreate(ItemGalery.class, itemGal
                    .getLong("id"));
            item.setUrlSmallPhoto(ParamsHttp.getUrlImageToPath(itemGal
                    .getString("value")));
            item.setUrlBigPhoto(ParamsHttp.getUrlImageToPath(itemGal
                    .getString("big")));

            if (itemGal.has("link"))
                item.setLink(itemGal.getString("link"));

            item.setParent(ad);
            item.setPosition(itemGal.getInt("position"));
            item.setTypeItem(itemGal.getInt("gtype"));

            item.save();
        }
    }

    /**
     * stat_list must contain countsavead, online and chats, and a missing one throws out of the ad
     * parse.
     */
    private static void parseAdStatList(JSONObject obj, Ad ad) throws JSONException {
        JSONObject stat = obj.getJSONObject("stat_list");

        ad.setStatCountSaveAd(stat.getInt("countsavead"));
        ad.setPersonsOnline(stat.getInt("online"));
        ad.setChats(stat.getInt("chats"));
    }

    /**
     * Upserts free-form attributes by id and links them to the ad. position is required, and rows
     * absent from this response stay in the database.
     */
    public static void parseAdAdfreeatr(JSONObject obj, Ad ad) throws JSONException {
        FreeAtrValue freeAtr;
        JSONArray freeatrArray = obj.getJSONArray("adfreeatr");

        String title;
        String value;
        JSONObject freeAtrObj;
        for (int i = 0; i < freeatrArray.length(); i++) {
            freeAtrObj = freeatrArray.getJSONObject(i);

            title = freeAtrObj.getString("title");
            value = freeAtrObj.getString("value");

            if (!TextUtils.isEmpty(title) || TextUtils.isEmpty(value)) {
                freeAtr = FreeAtrValue.findOrCreate(FreeAtrValue.class,
                        freeAtrObj.getLong("id"));

                freeAtr.setTitle(title);
                freeAtr.setValue(value);
                freeAtr.setAd(ad);
                freeAtr.setPosition(freeAtrObj.getInt("position"));

                freeAtr.save();
            }
        }
    }

    /**
     * Claim types get random keys, so findOrCreate cannot match earlier rows. Deleting them by ad
     * server id first keeps each parse from adding another full copy.
     */
    private static void parseAdClaimType(JSONObject obj, Ad ad) throws JSONException {
        JSONArray claimTypes = obj.getJSONArray("claim_type");
        ClaimType.deleteAllByAdId(ad.getServerId());
        for (int i = 0; i < claimTypes.length(); i++) {
            JSONObject ct = claimTypes.getJSONObject(i);
            ClaimType claimType = ClaimType.findOrCreate(ClaimType.class, ManagerApplication.getRandomLong());
            claimType.setAdServerId(ad.getServerId());
            claimType.setValue(ct.getString("value"));
            claimType.setText(ct.getString("text"));
            claimType.save();
        }
    }

    /**
     * Claims are upserted by their own id. pubdate is stored both as text and as a Calendar
     * converted from that text.
     */
    private static void parseAdClaim(JSONObject obj, Ad ad) throws JSONException {
        JSONArray claimTypes = obj.getJSONArray("claim");
        Claim claim;
        for (int i = 0; i < claimTypes.length(); i++) {
            JSONObject ct = claimTypes.getJSONObject(i);
            claim = Claim.findOrCreate(Claim.class,
                    ct.getLong("id"));
            claim.setClaimtype(ct.getInt("claimtype"));
            claim.setAdServerId(ad.getServerId());
            claim.setText(ct.getString("txt"));
            claim.setPubDateText(ct.getString("pubdate"));
            claim.setPubDate(ManagerCalendar.convertStringtoCalendar(claim.getPubDateText()));
            claim.save();
        }
    }

    /**
     * Period has no server key, so the whole table is cleared and rebuilt for this ad. Only the
     * periods of the last parsed ad remain.
     */
    private static void parseAdPeriodList(JSONArray arr, long idAd) throws JSONException {
        new Delete().from(Period.class).execute();

        JSONObject obj;
        Period period;
        for (int i = 0; i < arr.length(); i++) {
            obj = arr.getJSONObject(i);

            period = new Period();
            period.setAdId(idAd);
            period.setCur(obj.getInt("cur"));
            period.setTitle(obj.getString("text"));
            period.setName(obj.getString("name"));
            period.setValue(obj.getInt("value"));
            period.save();
        }
    }

    /**
     * Like the periods, every PeriodPoint row is deleted first, and then the points for this ad
     * are inserted. day is converted to a day-month label through ManagerCalendar.
     */
    public static ArrayList<PeriodPoint> parsePeriodPoints(JSONArray arr, long idAd) throws JSONException {
        new Delete().from(PeriodPoint.class).execute();

        ArrayList<PeriodPoint> points = new ArrayList<>();

        JSONObject obj;
        PeriodPoint point;
        for (int i = 0; i < arr.length(); i++) {
            obj = arr.getJSONObject(i);

            point = new PeriodPoint();
            point.setChat(obj.getInt("chat"));
            point.setCountCall(obj.getInt("call"));
            point.setCountPhone(obj.getInt("numb"));
            point.setDate(obj.getString("date"));
            point.setDay(ManagerCalendar.convertDateToDDMM(
                    ManagerCalendar.convertStringtoCalendar(obj.getString("day"))));
            point.setMax(obj.getInt("max"));
            point.setMess(obj.getInt("mess"));
            point.setView(obj.getInt("view"));
            point.setAdId(idAd);
            point.save();
            points.add(point);
        }

        return points;
    }

    /**
     * Chat.clearTable runs before any parsing, so a reply that fails to parse still leaves the
     * chat table empty. There is no transaction here. Entries with an id of zero or less are added
     * to the list as null.
     */
    public static ArrayList<Chat> parseChats(byte[] data, int isActual) {
        ArrayList<Chat> list = new ArrayList<>();

        try {
            Chat.clearTable();

            JSONArray listJSON = new JSONObject(new String(data)).getJSONArray("list");
            Log.v(TAG, "Количество полученных чатов: " + listJSON.length());
            for (int i = 0; i < listJSON.length(); i++) {
                JSONObject c = listJSON.getJSONObject(i);
                list.add(parseChat(c, isActual));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Returns null, and saves nothing, when the id is zero or negative.
     */
    public static Chat parseChat(JSONObject obj, int isActual) throws JSONException {
        if (obj.getLong("id") <= 0)
            return null;

        Chat chat = Chat.findOrCreate(Chat.class, obj.getLong("id"));
        // A reasontype equal to AD's number maps to AD, and any other value maps to FREE.
        chat.setReasonType(obj.getInt("reasontype") ==
                Chat.REASON_TYPE.AD.getNumber() ? Chat.REASON_TYPE.AD : Chat.REASON_TYPE.FREE);

        chat.setReason(obj.getInt("reason"));
        // The chat's user id comes from the current session, not from the JSON.
        chat.setUsrId(ManagerApplication.getInstance().getUserPaspId());
        chat.setStatus(obj.getInt("status"));
        chat.setTheme(obj.getString("theme"));
        chat.setActual(isActual);
        chat.setChatId(obj.getLong("id"));

        if (!obj.isNull("author"))
            chat.setAuthor(obj.getString("author"));

        if (!obj.isNull("crtime"))
            chat.setTime(ManagerCalendar.convertStringtoCalendar(obj
                    .getString("crtime")).getTimeInMillis());

        // The last message is saved through parseMessage before the chat itself is saved.
        if (!obj.isNull("message"))
            chat.setLastMessage(parseMessage(obj.getJSONObject("message")));

        if (!obj.isNull("clubable")) {
            JSONObject clubable = obj.getJSONObject("clubable");
            chat.setClubable(parseClubable(clubable));

            // The avatar and block state are copied from the companion Clubable at parse time, so
            // later changes to that Clubable do not reach the chat.
            chat.setUrlImage(chat.getClubable().getUrlAvatar());

            chat.setBlock(chat.getClubable().isBlockChat());
        }

        chat.save();

        return chat;
    }

    public static ArrayList<ChatMessage> parseMessages(byte[] data, Chat chat) {
        ArrayList<ChatMessage> list = new ArrayList<>();

        try {
            JSONObject obj = new JSONObject(new String(data));
            list.addAll(parseMessages(obj, chat));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * time_update is stored on the chat first, and then the messages with a non-empty body are
     * saved. Any error skips setTransactionSuccessful and so rolls back everything, including the
     * timestamp, yet the messages parsed so far are still returned.
     */
    public static ArrayList<ChatMessage> parseMessages(JSONObject obj, Chat chat) {
        ArrayList<ChatMessage> list = new ArrayList<>();

        ActiveAndroid.beginTransaction();
        try {
            Log.i(TAG, "" + obj);

            chat.setTimeUpdate(obj.getLong("time_update"));
            chat.save();

            JSONArray array = obj.getJSONArray("list");
            Log.i(TAG, "Time update: " + obj.get("time_update"));

            Log.i(TAG, "Пришло новых сообщений: " + array.length());

            JSONObject jsonMessage;
            for (int i = 0; i < array.length(); i++) {
                jsonMessage = array.getJSONObject(i);
                if (!TextUtils.isEmpty(jsonMessage
                        .getString("body")))
                    list.add(parseMessage(jsonMessage));
            }

            ActiveAndroid.setTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ActiveAndroid.endTransaction();
        }

        return list;
    }

    /**
     * time is read as milliseconds since the epoch and placed in a Calendar in the default time
     * zone.
     */
    public static ChatMessage parseMessage(JSONObject obj) throws JSONException {
        ChatMessage message = ChatMessage.findOrCreate(ChatMessage.class, obj.getLong("id"));

        message.setBody(obj.getString("body"));
        message.setChatId(obj.getLong("chat"));
        message.setAuthorId(obj.getLong("usr"));
        message.setTypeMessage(obj.getLong("type"));

        if (!obj.isNull("isread"))
            message.setIsRead(obj.getBoolean("isread"));

        if (!obj.isNull("auid"))
            message.setAuid(obj.getInt("auid"));

        if (!obj.isNull("author"))
            message.setAuthorName(obj.getString("author").trim());

        if (!obj.isNull("img"))
            message.setUrlAvatar(ParamsHttp.getUrlImageToPath(obj
                    .getString("img")));

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(obj.getLong("time"));
        message.setDate(c);

        message.save();

        return message;
    }

    /**
     * This reply uses a different status rule: "0" means success, "1" and "2" both mark the user
     * as blocked, and any other status leaves the defaults.
     */
    public static NumMessage parseNumMessage(byte[] data) {
        NumMessage numMessage = new NumMessage();
        try {
            JSONObject obj = new JSONObject(new String(data));
            Log.v(TAG, "NUMMESAGE: " + obj);

            if (obj.getString("status").equals("0")) {

                if (!obj.isNull("chat"))
                    numMessage.setCountMessage(obj.getInt("chat"));

                // number, video and client are required. A missing one throws into the outer
                // catch, which leaves the companion and vstatus unset.
                numMessage.setNumber(obj.getInt("number"));
                numMessage.setVideo(obj.getInt("video"));
                numMessage.setIsOnLine(obj.getInt("client") > 0);

                // The companion is attached to the result without a save call. If any companion
                // field is missing, the companion is dropped while the fields already filled in
                // numMessage stay.
                if (!obj.isNull("companion")) {
                    ActiveAndroid.beginTransaction();

                    try {

                        Companion companion = new Companion();
                        JSONObject objCompanion = obj.getJSONObject("companion");

                        companion.setAuthorUserPaspId(objCompanion.getLong("id"));
                        companion.setRoomId(objCompanion.getString("video"));
                        companion.setAuthorName(objCompanion.getString("author"));
                        companion.setAdr(objCompanion.getInt("adr"));
                        companion.setTitle(objCompanion.getString("title"));
                        companion.setBlockUser(objCompanion.getInt("block"));
                        companion.setAdId(objCompanion.getLong("ad"));
                        companion.setUrlAvatar(ParamsHttp.getUrlImageToPath(objCompanion
                                .getString("image")));
                        companion.setChatId(objCompanion.getLong("chat"));
                        companion.setRating(objCompanion.getInt("rating"));
                        companion.setTypeChatVideo(objCompanion.getInt("type_video"));
                        companion.setTypeChat(objCompanion.getInt("type"));
                        numMessage.setCompanion(companion);
                        ActiveAndroid.setTransactionSuccessful();

                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        ActiveAndroid.endTransaction();
                    }
                }

                if (!obj.isNull("vstatus"))
                    numMessage.setVstatus(obj.getInt("vstatus"));

            } else if (obj.getString("status").equals("1")) {
                // userIsBlocked
                numMessage.setUserIsBlocked(true);
            } else if (obj.getString("status").equals("2")) {
                // userIsBlocked
                numMessage.setUserIsBlocked(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return numMessage;
    }

    /************************ CLUBABLE **********************/

    private static Clubable parseClubable(JSONObject obj) {
        // Rows are keyed by usr_id here, while parseLogin keys them by the clubable id. If usr_id
        // is missing or not a number, findOrCreate gets 0, the next read throws, and the object is
        // returned unfilled and unsaved.
        long id = 0;
        try {
            id = obj.getLong("usr_id");
        } catch (Exception e) {
            e.printStackTrace();
        }

        Clubable clubable = Clubable.findOrCreate(Clubable.class, id);

        try {
            clubable.setUserpaspId(obj.getLong("usr_id"));

            clubable.setOnsite(obj.getInt("onsite") > 0);

            if (!obj.isNull("fname"))
                clubable.setFname(obj.getString("fname"));

            if (!obj.isNull("lname"))
                clubable.setLname(obj.getString("lname"));

            if (!obj.isNull("mname"))
                clubable.setMname(obj.getString("mname"));

            if (!obj.isNull("individ"))
                clubable.setIndivid(obj.getInt("individ"));

            if (!obj.isNull("confirmphone"))
                clubable.setConfirmPhone(obj.getInt("confirmphone") != 0);

            if (!obj.isNull("email"))
                clubable.setEmail(obj.getString("email"));

            // block counts as true only for the exact text "true".
            if (!obj.isNull("block"))
                clubable.setIsBlockChat(obj.getString("block").equals("true"));

            if (!obj.isNull("phone_xxx"))
                clubable.setPhone(parsePhoneFromObj(obj));

            if (!obj.isNull("avatara"))
                clubable.setUrlAvatar(ParamsHttp.getUrlImageToPath(obj
                        .getString("avatara")));

            if (!obj.isNull("company"))
                clubable.setCompanyName(obj.getString("company"));

            // reg_date gets the same 10-character cut. A shorter value throws
            // StringIndexOutOfBoundsException, which is caught below and skips the rating and the
            // save.
            if (!obj.isNull("reg_date")
                    && !TextUtils.isEmpty(obj.getString("reg_date")))
                clubable.setRegdate(obj.getString("reg_date")
                        .substring(0, 10));


            if (obj.has("rating") &&
                    !obj.isNull("rating"))
                clubable.setRating(obj.getDouble("rating"));


            clubable.save();
        } catch (StringIndexOutOfBoundsException e1) {
            e1.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return clubable;
    }

    /******************************************* PAYING ********************************/

    public static ArrayList<PayingProvider> parsePayingProviders(byte[] arrBytes) {
        // The top level is a bare JSON array with no status field. A broken entry stops the loop,
        // and the providers parsed before it are kept.
        ArrayList<PayingProvider> resultPayingProviders = new ArrayList<>();

        try {
            PayingProvider payingProvider;
            JSONObject providerObj;
            JSONArray arrayProviders = new JSONArray(new String(arrBytes));
            for (int i = 0; i < arrayProviders.length(); i++) {
                providerObj = arrayProviders.getJSONObject(i);
                payingProvider = parsePayingProvider(providerObj);
                if (payingProvider != null)
                    resultPayingProviders.add(payingProvider);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return resultPayingProviders;
    }

    /**
     * Returns a provider even when a field fails, with the fields after the failing one left
     * unset. The service list is attached only when it is non-empty.
     */
    public static PayingProvider parsePayingProvider(JSONObject providerObj) {
        PayingProvider resultProvider = null;
        try {
            resultProvider = new PayingProvider();

            if (providerObj.has("title") &&
                    !providerObj.isNull("title"))
                resultProvider.setTitle(providerObj.getString("title"));

            if (providerObj.has("name") &&
                    !providerObj.isNull("name"))
                resultProvider.setName(providerObj.getString("name"));

            if (providerObj.has("default") &&
                    !providerObj.isNull("default"))
                resultProvider.setDef(providerObj.getInt("default") > 0);

            if (providerObj.has("service") &&
                    !providerObj.isNull("service")) {
                ArrayList<PayingService> payingServices = new ArrayList<>();
                JSONArray arrayServices = providerObj.getJSONArray("service");
                for (int i = 0; i < arrayServices.length(); i++) {
                    payingServices.add(parsePayingService(arrayServices.getJSONObject(i)));
                }

                if (payingServices.size() > 0)
                    resultProvider.setService(payingServices);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return resultProvider;
    }

    /**
     * Every field is optional. A field of the wrong type stops parsing at that point, and the
     * partly filled service is returned.
     */
    public static PayingService parsePayingService(JSONObject serviceObj) {
        PayingService resultService = null;

        try {
            resultService = new PayingService();

            if (serviceObj.has("id") &&
                    !serviceObj.isNull("id"))
                resultService.setId(serviceObj.getInt("id"));

            if (serviceObj.has("external_id") &&
                    !serviceObj.isNull("external_id"))
                resultService.setExternalId(serviceObj.getInt("external_id"));

            if (serviceObj.has("account_regexp") &&
                    !serviceObj.isNull("account_regexp"))
                resultService.setAccountRegexp(serviceObj.getString("account_regexp"));

            if (serviceObj.has("title") &&
                    !serviceObj.isNull("title"))
                resultService.setTitle(serviceObj.getString("title"));

            if (serviceObj.has("currency_id") &&
                    !serviceObj.isNull("currency_id"))
                resultService.setCurrencyId(serviceObj.getInt("currency_id"));

            if (serviceObj.has("update_time") &&
                    !serviceObj.isNull("update_time"))
                resultService.setUpdateTime(serviceObj.getString("update_time"));

            if (serviceObj.has("serviceURL") &&
                    !serviceObj.isNull("serviceURL"))
                resultService.setServiceUrl(serviceObj.getString("serviceURL"));

            if (serviceObj.has("tag") &&
                    !serviceObj.isNull("tag"))
                resultService.setTag(serviceObj.getString("tag"));

            if (serviceObj.has("min_amount") &&
                    !serviceObj.isNull("min_amount")) {
                // min_amount and max_amount are read as strings and parsed as doubles, so "10.50"
                // gives 10.5. A non-number throws NumberFormatException, which is caught and
                // leaves the later fields unset.
                double min = Double.parseDouble(serviceObj.getString("min_amount"));
                resultService.setMinAmount(min);
            }

            if (serviceObj.has("max_amount") &&
                    !serviceObj.isNull("max_amount")) {
                double max = Double.parseDouble(serviceObj.getString("max_amount"));
                resultService.setMaxAmount(max);
            }

            if (serviceObj.has("active") &&
                    !serviceObj.isNull("active"))
                resultService.setActive(serviceObj.getInt("active") > 0);

            if (serviceObj.has("commission") &&
                    !serviceObj.isNull("commission"))
                resultService.setCommissionXml(serviceObj.getString("commission"));

            if (serviceObj.has("account_name") &&
                    !serviceObj.isNull("account_name"))
                resultService.setAccountName(serviceObj.getString("account_name"));

        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultService;
    }

    /******************** CHECKS *********************/

    public static boolean checkStatus(String status) {
        // Case and surrounding spaces are ignored, so " OK " passes and "error" does not.
        return status.toLowerCase().trim()
                .equals("ok");
    }

    public static boolean checkStatus(Message msg) {
        // msg.obj must be a byte array when it is set, or the cast throws ClassCastException. A
        // null obj returns false.
        return msg.obj != null ?
                ManagerJSONParsing.checkStatus((byte[]) msg.obj) : false;
    }

    public static boolean checkStatus(Message msg, boolean isShowJSONObject) {
        if (msg.obj != null) {

            if (isShowJSONObject) {
                try {
                    Log.v(TAG, "" + new JSONObject(new String((byte[]) msg.obj)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return ManagerJSONParsing.checkStatus((byte[]) msg.obj);
        }
        return false;
    }

    /**
     * Null or empty data, text that is not JSON, and a missing or null status all return false.
     */
    public static boolean checkStatus(byte[] data) {
        JSONObject obj;
        boolean isOk = false;
        try {
            if (data != null && data.length != 0) {
                obj = new JSONObject(new String(data));

                if (!obj.isNull("status"))
                    isOk = ManagerJSONParsing.checkStatus(obj.getString("status"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return isOk;
    }

    /**
     * Logs each key of the object. The value is fetched and then discarded.
     */
    private static void readAllKeys(JSONObject obj) {
        Iterator<String> iter = obj.keys();
        String key;
        while (iter.hasNext()) {
            key = iter.next();
            Log.i(TAG, "KEY: " + key);
            try {
                obj.get(key);
            } catch (JSONException e) { }
        }
    }

    /************************* LOCATIONS ***********************/

    public static List<Contur> parseLocation(Message msg) {
        // Reads the contour array and saves each entry through parseContur. A null msg.obj or a
        // parse failure returns an empty list.
        ArrayList<Contur> list = new ArrayList<>();
        if (msg.obj != null) {
            try {
                JSONObject o = new JSONObject(new String((byte[]) msg.obj));
                Log.v(TAG, "PArse location: " + o);
                list.addAll(parseLocation(o.getJSONArray("contour")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return list;
    }

    /**
     * The intown and metro arrays go through the same contour parser and are saved. The returned
     * lists are discarded, so only the database writes remain.
     */
    public static void parseDistrictMetros(Message msg) {
        if (msg.obj != null) {
            try {
                JSONObject obj = new JSONObject(new String((byte[]) msg.obj));

                if (!obj.isNull("intown")) {
                    JSONArray arr = obj.getJSONArray("intown");
                    parseLocation(arr);
                } else
                    Log.v(TAG, "Нет городов");

                if (!obj.isNull("metro")) {
                    JSONArray arr = obj.getJSONArray("metro");
                    parseLocation(arr);
                } else
                    Log.v(TAG, "Нет метро");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Bad entries are skipped one at a time, so a single malformed contour does not stop the rest.
     */
    public static List<Contur> parseLocation(JSONArray jsonArray) {
        List<Contur> list = new ArrayList<>();

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject obj = null;
            try {
                obj = jsonArray.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (obj != null) {
                try {
                    list.add(parseContur(obj, true));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return list;
    }

    /**
     * Every field except id is optional. When isSaveToDb is false, the object is filled but not
     * saved.
     */
    public static Contur parseContur(JSONObject obj, boolean isSaveToDb) throws JSONException {
        Contur contur = Contur.findOrCreate(Contur.class, obj.getLong("id"));

        if (obj.has("title") &&
                !obj.isNull("title"))
            contur.setTitle(obj.getString("title").trim());

        if (obj.has("parentname") &&
                !obj.isNull("parentname"))
            contur.setParentname(obj.getString("parentname".trim()));

        if (obj.has("shortname") &&
                !obj.isNull("shortname"))
            contur.setShortname(obj.getString("shortname").trim());

        if (obj.has("walias") &&
                !obj.isNull("walias"))
            contur.setWalias(obj.getString("walias"));

        if (obj.has("radius") &&
                !obj.isNull("radius"))
            contur.setRadius(obj.getInt("radius"));

        if (obj.has("lat") &&
                !obj.isNull("lat"))
            contur.setLatitude(obj.getDouble("lat"));

        // The longitude is read from the key "lag".
        if (obj.has("lag") &&
                !obj.isNull("lag"))
            contur.setLongitude(obj.getDouble("lag"));

        if (obj.has("sw_lat") &&
                !obj.isNull("sw_lat"))
            contur.setSwLat(obj.getDouble("sw_lat"));

        if (obj.has("sw_lon") &&
                !obj.isNull("sw_lon"))
            contur.setSwLon(obj.getDouble("sw_lon"));

        if (obj.has("parent") &&
                !obj.isNull("parent"))
            contur.setParentId(obj.getLong("parent"));

        // metro and intown count as true only when they equal exactly 1.
        if (obj.has("metro") &&
                !obj.isNull("metro"))
            contur.setMetro(obj.getInt("metro") == 1);

        if (obj.has("intown") &&
                !obj.isNull("intown"))
            contur.setIntown(obj.getInt("intown") == 1);

        if (isSaveToDb)
            contur.save();

        return contur;
    }
}
