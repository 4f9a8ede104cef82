package ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.mifors.akano.R;

import interfaces.InterfaceItemFilter;

import java.util.ArrayList;
import java.util.List;

import managers.ManagerApplication;
import managers.ManagerLocation;

import model.Contur;

import org.json.JSONArray;

/**
 * Shows the chosen locations (a tap opens the location picker through onClickTown). With one
 * location chosen and district/metro drawing on, it adds the district and metro filters of that
 * location (filled by api-filterlocation), whose choices go into the filter request.
 */
public class ContainerLocations extends LinearLayout implements InterfaceItemFilter {

    private TextView titleLocations;
    private LinearLayout containerDistrictMetro;
    private List<Contur> locations = new ArrayList<>();
    private boolean isDrawDistrictMetro = true;
    /**
     * Server id of the single location whose districts are drawn; 0 when none are drawn.
     */
    private long drawnLocationId = 0;
    private ItemFilterMultiSelectDistricts itemDistricts;
    private ItemFilterMultiSelectMetro itemMetro;

    public ContainerLocations(Context context, View.OnClickListener onClickTown) {
        super(context);
        setOrientation(VERTICAL);
        addView(LayoutInflater.from(context).inflate(R.layout.item_container_locations, null));

        titleLocations = (TextView) findViewById(R.id.title_locations);
        containerDistrictMetro = (LinearLayout) findViewById(R.id.container_district_metro);
        findViewById(R.id.container_town).setOnClickListener(onClickTown);
        updateTitle();
    }

    public void setIsDrawDistrictMetro(boolean isDrawDistrictMetro) {
        this.isDrawDistrictMetro = isDrawDistrictMetro;
    }

    /**
     * Shows the locations stored as "id;id;". Ids found locally are shown at once; if some are
     * missing, the whole set is asked from the server and shown when it arrives.
     */
    public void checkLoadLocations(String ids, boolean isDrawDistrictMetro) {
        setIsDrawDistrictMetro(isDrawDistrictMetro);

        List<Contur> list = new ArrayList<>();
        boolean isAllFound = true;
        if (!TextUtils.isEmpty(ids)) {
            for (String id : ids.split(";")) {
                if (!TextUtils.isEmpty(id)) {
                    Contur contur = Contur.find(Contur.class, Long.parseLong(id));
                    if (contur != null) {
                        list.add(contur);
                    } else {
                        isAllFound = false;
                    }
                }
            }
        }
        update(list);

        if (!isAllFound && ManagerApplication.getInstance().isConnectToInternet(false)) {
            ManagerLocation.checkLoadLocations(callbackLoadLocations, ids);
        }
    }

    @SuppressWarnings("unchecked")
    private Handler callbackLoadLocations = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.obj != null) {
                update((List<Contur>) msg.obj);
            }
        }
    };

    /**
     * The list may hold nulls (ids with no local row); they are skipped.
     */
    @Override
    public void update(List<Contur> conturs) {
        locations = new ArrayList<>();
        if (conturs != null) {
            for (Contur contur : conturs) {
                if (contur != null) {
                    locations.add(contur);
                }
            }
        }
        updateTitle();
        drawDistrictMetro();
    }

    private void updateTitle() {
        if (locations.isEmpty()) {
            titleLocations.setText(R.string.title_location_not_selected);
        } else {
            StringBuilder builder = new StringBuilder();
            for (Contur contur : locations) {
                if (builder.length() > 0) {
                    builder.append(", ");
                }
                builder.append(contur.getTitle());
            }
            titleLocations.setText(builder.toString());
        }
    }

    private void drawDistrictMetro() {
        containerDistrictMetro.removeAllViews();
        itemDistricts = null;
        itemMetro = null;

        if (!isDrawDistrictMetro || locations.size() != 1) {
            return;
        }
        long locationId = locations.get(0).getServerId();
        // Saved choices are list positions of the previous location's districts, so they are
        // dropped when another location is chosen.
        if (drawnLocationId != 0 && drawnLocationId != locationId) {
            ManagerApplication.getInstance().getSharedManager().removeByTag("district");
            ManagerApplication.getInstance().getSharedManager().removeByTag("metro");
        }
        drawnLocationId = locationId;

        List<Contur> districts = Contur.getDistricts(locationId);
        if (districts != null && !districts.isEmpty()) {
            itemDistricts = new ItemFilterMultiSelectDistricts(getContext(), districts, getContext().getString(R.string.title_filter_district));
            containerDistrictMetro.addView(itemDistricts);
        }
        List<Contur> metro = Contur.getMetro(locationId);
        if (metro != null && !metro.isEmpty()) {
            itemMetro = new ItemFilterMultiSelectMetro(getContext(), metro, getContext().getString(R.string.title_filter_metro));
            containerDistrictMetro.addView(itemMetro);
        }
    }

    @Override
    public boolean isEdit() {
        return (itemDistricts != null && itemDistricts.isEdit()) || (itemMetro != null && itemMetro.isEdit());
    }

    /**
     * Adds the chosen districts ("district") and metro stations ("metro") to the given params.
     */
    @Override
    public RequestParams getBodyResponse(RequestParams params) {
        if (itemDistricts != null) {
            itemDistricts.getBodyResponse(params);
        }
        if (itemMetro != null) {
            itemMetro.getBodyResponse(params);
        }
        return params;
    }

    /**
     * Locations travel in the ad's own "locations" entry, so nothing is added here.
     */
    @Override
    public JSONArray getJSONArray(JSONArray jsonArray) {
        return jsonArray;
    }

    @Override
    public void restart() {
        if (itemDistricts != null) {
            itemDistricts.restart();
        }
        if (itemMetro != null) {
            itemMetro.restart();
        }
    }
}
