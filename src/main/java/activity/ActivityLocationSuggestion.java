/*
 * Lets the user build a list of chosen locations and return their server ids to the caller. The
 * mode passed in the intent decides the starting list: with LOCATION_MY it is loaded from the
 * user's own stored locations, and with LOCATION_AD it comes from ids supplied by the caller, with
 * local rows used first and the rest requested by id. Default locations are loaded from the server
 * into a list, and tapping an item moves it between that list and the chosen RecyclerView. The
 * Handlers receive network responses on the thread that created them and update the shared lists
 * and adapters. Confirming writes the chosen ids to shared preferences and to the result intent.
 */
package activity;

import adapter.AdapterChosenLocation;
import adapter.AdapterDefLocation;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.WordsLayoutManager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.mifors.akano.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import managers.ManagerApplication;
import managers.ManagerJSONParsing;
import managers.ManagerLocation;
import managers.ManagerNet;
import managers.ManagerProgressDialog;

import model.Contur;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ui.DialogLocationSuggestion;
import ui.RecyclerItemClickListener;

public class ActivityLocationSuggestion extends AppCompatActivity {

    /**
     * Intent extra holding the MODE_GEOPOINT value; when it is absent, currentMode stays null and
     * neither starting list is loaded.
     */
    public static final String KEY_MODE = "mode";
    /**
     * Intent extra used both for the incoming ad location ids and for the long[] of chosen server
     * ids returned in the result.
     */
    public static final String KEY_IDS = "ids";
    private MODE_GEOPOINT currentMode;
    ListView defLocationListView;
    List<Contur> defLocation = new ArrayList<>();
    /**
     * Snapshot of the server's default list, taken when it loads. Items removed from defLocation
     * can be matched against it and put back when they are taken out of the chosen list.
     */
    List<Contur> defLocationOriginal;
    RecyclerView chosenLocationRecyclerView;
    AdapterDefLocation defLocationAdapter;
    AdapterChosenLocation chosenLocationAdapter;

    /**
     * Runs after the district/metro request made on confirm. A null payload only hides the
     * progress dialog, so the activity stays open; otherwise it parses the response and then
     * finishes with the result.
     */
    Handler callbackResponseDistrictMetro = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.obj != null) {
                ManagerJSONParsing.parseDistrictMetros(msg);
                closeActivity();
            }
            ManagerProgressDialog.dismiss();
        }
    };
    Handler callbackCheckLoadLocations = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The payload is cast to List<Contur> without checking, so checkLoadLocations must
            // post that type.
            if (msg.obj != null && chosenLocationAdapter != null) {
                chosenLocationAdapter.addManyLocations((List<Contur>) msg.obj);
            }
        }
    };


    private Handler callbackDefLocation = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg != null && msg.obj != null)
                try {
                    // The body is decoded with the platform default charset. A missing or
                    // JSON-null "contour" leaves both lists untouched.
                    JSONObject obj = new JSONObject(new String((byte[]) msg.obj));
                    if (!obj.has("contour")
                            || (obj.has("contour") && obj.isNull("contour"))) {

                    } else {
                        JSONArray jsonArray = obj.getJSONArray("contour");
                        defLocation = ManagerJSONParsing.parseLocation(jsonArray);
                        // The copy is taken before setDefLocation hands defLocation to the
                        // adapter, so later moves to the chosen list do not change the snapshot.
                        defLocationOriginal = new ArrayList<>(defLocation);
                        setDefLocation(defLocation);
                        ManagerProgressDialog.dismiss();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            else {
                ManagerApplication.getInstance().showToast(R.string.message_error_load_data_from_server);
                ManagerProgressDialog.dismiss();
            }
            super.handleMessage(msg);
        }
    };
    /**
     * Receives a single Contur picked in the search dialog and appends it to the chosen list.
     */
    private Handler suggestionCallback = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg != null) {
                Contur contur = (Contur) msg.obj;
                chosenLocationAdapter.addLocation(contur);
            }
            super.handleMessage(msg);
        }
    };
    /**
     * Adds the locations returned for ids that were not in the local database. A failed request
     * or a null "locations" adds nothing.
     */
    private Handler callbackCounterByIds = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg != null && msg.obj != null) {
                try {
                    JSONObject obj = new JSONObject(new String((byte[]) msg.obj));
                    if (!obj.isNull("locations")) {
                        JSONArray jsonArray = obj.getJSONArray("locations");
                        chosenLocationAdapter.addManyLocations(ManagerJSONParsing.parseLocation(jsonArray));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The layout is set before initView, which looks up its views and builds the chosen-list
        // adapter that the mode branches below fill.
        setContentView(R.layout.activity_location_suggestion);
        super.onCreate(savedInstanceState);
        initView();
        if (getIntent().hasExtra(KEY_MODE)) {
            currentMode = (MODE_GEOPOINT) getIntent().getSerializableExtra(KEY_MODE);
        }
        if (currentMode == MODE_GEOPOINT.LOCATION_MY) {
            addCurrentLocation();
        } else if (currentMode == MODE_GEOPOINT.LOCATION_AD) {
            if (getIntent().hasExtra(KEY_IDS) && getIntent().getLongArrayExtra(KEY_IDS) != null) {
                // Locations missing from the local database are requested from the server
                List<Long> missingIds = new ArrayList<>();
                long[] ids = getIntent().getLongArrayExtra(KEY_IDS);
                for (int i = 0; i < ids.length; i++) {
                    Contur c = Contur.find(Contur.class, ids[i]);
                    if (c != null) {
                        chosenLocationAdapter.addLocation(c);
                    } else {
                        missingIds.add(ids[i]);
                    }
                }
                // missingIds is never null here, so this always runs. When every id was found locally,
                // param is "" and the request is still sent with an empty id string.
                if (missingIds != null) {
                    // Ids are joined with ";" and no separator follows the last one, so missing
                    // ids 3 and 9 give "3;9".
                    String param = "";
                    for (Iterator<Long> i = missingIds.iterator(); i.hasNext(); ) {
                        param += i.next().toString();
                        if (i.hasNext())
                            param += ";";
                    }
                    addAdLocation(param);

                }
            }
        }
        // The default list and the search field only become active when a connection exists.
        // Offline, the screen shows just the chosen items.
        if (ManagerApplication.getInstance().isConnectToInternet(true)) {
            ManagerProgressDialog.showProgressBar(this, R.string.title_load, false);
            updateDefaultLocation();
            findViewById(R.id.search_layout).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        showSearchDialog();
                    }
                    // Returning true consumes every touch on the search layout, so it opens the
                    // dialog on ACTION_DOWN instead of taking focus itself.
                    return true;
                }
            });
        }

    }

    private void initView() {
        defLocationListView = (ListView) findViewById(R.id.listview_default_location);
        chosenLocationRecyclerView = (RecyclerView) findViewById(R.id.choosen_location_rv);
        WordsLayoutManager layoutManager = new WordsLayoutManager(this);
        chosenLocationRecyclerView.setLayoutManager(layoutManager);
        chosenLocationAdapter = new AdapterChosenLocation();
        chosenLocationRecyclerView.setAdapter(chosenLocationAdapter);
        chosenLocationRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, chosenLocationRecyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Tapping a chosen item removes it. If it came from the server's default list, it
                // goes back into defLocation unless it is already there, so the same item is never
                // listed twice.
                if (chosenLocationAdapter != null && chosenLocationAdapter.getItems() != null) {
                    if (defLocationOriginal != null && defLocationOriginal.contains(chosenLocationAdapter.getItems().get(position))) {
                        if (!defLocation.contains(chosenLocationAdapter.getItems().get(position))) {
                            defLocation.add(chosenLocationAdapter.getItems().get(position));
                        }
                        defLocationAdapter.notifyDataSetChanged();
                    }
                    chosenLocationAdapter.deleteItem(position);
                }
            }
        }));
        findViewById(R.id.location_btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityLocationSuggestion.this.onBackPressed();
            }
        });
        defLocationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The item is read from defLocation by the tapped position, so the adapter's rows
                // must follow the order of defLocation.
                chosenLocationAdapter.addLocation(defLocation.get(position));
                defLocationAdapter.remove(defLocation.get(position));
            }
        });
        findViewById(R.id.toolbar_btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty selection only shows a toast and keeps the activity open.
                if (chosenLocationAdapter.getItemCount() == 0) {
                    ManagerApplication.getInstance().showToast(R.string.nothing_to_chose);
                } else if (currentMode == MODE_GEOPOINT.LOCATION_MY) {
                    // In LOCATION_MY mode the selection is stored through ManagerLocation first.
                    // Exactly one item, when online, also fetches its district and metro data, and
                    // closing then waits for callbackResponseDistrictMetro. Otherwise the activity
                    // closes at once.
                    ManagerLocation.setCookiesContur(chosenLocationAdapter.getItems());
                    if (ManagerApplication.getInstance().isConnectToInternet(false)) {
                        if (chosenLocationAdapter.getItems().size() == 1) {
                            ManagerProgressDialog.showProgressBar(view.getContext(), R.string.title_save_changes, true);
                            ManagerNet.responseDistrictMetro(callbackResponseDistrictMetro);
                        } else {
                            closeActivity();
                        }
                    } else {
                        closeActivity();
                    }
                } else if (currentMode == MODE_GEOPOINT.LOCATION_AD) {
                    closeActivity();
                }
            }
        });
    }

    public enum MODE_GEOPOINT {
        LOCATION_MY, LOCATION_AD;
    }

    /**
     * Builds both outputs from the chosen adapter's server ids: a long[] for the result intent and
     * a string saved under "contur". Because i is always less than ids.length inside the loop,
     * every id, the last included, is followed by ";". For ids 4 and 8 the string is "4;8;".
     */
    private void closeActivity() {
        String s = "";
        Intent intent = new Intent();
        long[] ids = new long[chosenLocationAdapter.getItemCount()];
        for (int i = 0; i < chosenLocationAdapter.getItems().size(); i++) {
            ids[i] = chosenLocationAdapter.getItems().get(i).getServerId();
            s += ids[i];
            if (i < ids.length)
                s += ";";
        }
        ManagerApplication.getInstance().getSharedManager().putKeyString("contur", s);
        intent.putExtra(KEY_IDS, ids);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * The response arrives in callbackDefLocation, which fills the default list and hides the
     * progress dialog shown in onCreate.
     */
    public void updateDefaultLocation() {
        ManagerNet.responseDefLocation(callbackDefLocation);
    }

    /**
     * Joins the server ids of the user's own locations with a trailing ";" after each, so ids 5
     * and 7 give "5;7;". When there are some and a connection exists, ManagerLocation checks them
     * and posts the result to callbackCheckLoadLocations. Otherwise the local rows are added
     * directly.
     */
    public void addCurrentLocation() {
        StringBuilder builder = new StringBuilder();
        List<Contur> myConturs = Contur.getAllMyLocation(true);
        for (Contur c : myConturs) {
            builder.append(c.getServerId());
            builder.append(";");
        }
        if (!TextUtils.isEmpty(builder.toString()) && ManagerApplication.getInstance().isConnectToInternet(false)) {
            ManagerLocation.checkLoadLocations(callbackCheckLoadLocations, builder.toString());
        } else {
            chosenLocationAdapter.addManyLocations(myConturs);
        }
    }

    private void addAdLocation(String ids) {
        ManagerNet.responseConturById(callbackCounterByIds, ids);
    }

    /**
     * Each call builds a new adapter over the given list, so the ListView reflects that list
     * object until the next call.
     */
    private void setDefLocation(List<Contur> list) {
        if (list != null) {
            defLocationAdapter = new AdapterDefLocation(this, R.layout.item_deflocation, list);
            defLocationListView.setAdapter(defLocationAdapter);
        }
    }

    private void showSearchDialog() {
        // The dialog gets the current mode and posts each picked location to suggestionCallback.
        DialogLocationSuggestion dialog = new DialogLocationSuggestion(this, suggestionCallback, currentMode);
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
