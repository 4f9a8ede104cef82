/*
 * Displays one item's position as a marker on a Google map, with its title in the action bar and
 * an optional address line, plus a marker for the user's position read from ManagerLocation once
 * at creation. Without Google Play services the screen closes with a toast. Coordinates and titles
 * come from intent extras read before the views are set up. The map arrives asynchronously, and
 * until then scrollToTovar and showMyLocation do nothing.
 */
package activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.mifors.akano.R;

import managers.ManagerApplication;
import managers.ManagerLocation;

import model.Contur;

public class ActivityLocation extends AppCompatActivity implements LocationSource{
    public final static String KEY_EXTRA_LATITUDE = "lat";
    public final static String KEY_EXTRA_LONGITUDE = "lon";
    public final static String KEY_EXTRA_TOVAR_TITLE = "tovar_title";
    public final static String KEY_EXTRA_ADRESS_TITLE = "adress_title";

    /**
     * Item coordinates from the extras; 0.0 when the extras are absent or lack them.
     */
    private double lat, lon;
    private String titleTovar, titleAdress;
    private LatLng markerLocation;
    private GoogleMap map;
    /**
     * User position read once in onCreate; when null, no user marker is added and the camera never
     * moves to it.
     */
    private Contur currentContur;
    /**
     * Null until the first showMyLocation that has both map and position; once set, later calls
     * move the camera instead of adding a marker.
     */
    private Marker markerCurrentLocation;
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location);
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // Ends the screen before any view is set up when Play services are not available.
        if (resultCode != ConnectionResult.SUCCESS) {
            finish();
            ManagerApplication.getInstance().showToast(R.string.message_not_google_play);
        }
        else {
            initData();
            initInterface();
            currentContur = ManagerLocation.getCurrentLocation();
        }

    }

    private void initData() {
        if (getIntent().getExtras() != null) {
            lat = getIntent().getExtras().getDouble(KEY_EXTRA_LATITUDE);
            lon = getIntent().getExtras().getDouble(KEY_EXTRA_LONGITUDE);
            titleTovar = getIntent().getExtras().getString(KEY_EXTRA_TOVAR_TITLE);
            titleAdress = getIntent().getExtras().getString(KEY_EXTRA_ADRESS_TITLE);
            // An empty or missing address hides the address container; initInterface also hides
            // the address text itself.
            if (TextUtils.isEmpty(titleAdress)) {
                findViewById(R.id.container_adress).setVisibility(View.GONE);
            }
        }
    }


    /**
     * Runs showMyLocation on any message it receives.
     */
    Handler callback = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            showMyLocation();

        }
    };



    private void initInterface() {
        findViewById(R.id.btn_my_location).setOnClickListener(onClickMyLocation);
        // When an address is present, tapping it scrolls the map back to the item.
        if(TextUtils.isEmpty(titleAdress)) {
            findViewById(R.id.title_adress).setVisibility(View.GONE);
        }
        else {
            View  view = findViewById(R.id.title_adress);
            view.setOnClickListener(onClickTitleAdress);
            ((TextView)view).setText(titleAdress);
        }
        ((TextView)findViewById(R.id.title_action_bar)).setText(titleTovar);
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        SupportMapFragment mySupportMapFragment = (SupportMapFragment)
                getSupportFragmentManager().findFragmentById(R.id.map);
        // The map is only set in this callback. scrollToTovar and showMyLocation do nothing before
        // it, and the callback then runs both.
        mySupportMapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
                markerLocation = new LatLng(lat, lon);
                Marker marker = map.addMarker(new MarkerOptions().position(markerLocation));
                marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_ad_location));
                scrollToTovar();
                showMyLocation();
            }
        });

    }


    private View.OnClickListener onClickTitleAdress = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            scrollToTovar();
        }
    };


    private View.OnClickListener onClickMyLocation = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showMyLocation();
        }
    };

    @Override
    public void activate(OnLocationChangedListener onLocationChangedListener) {

    }

    @Override
    public void deactivate() {

    }

    /**
     * Needs both the map and a position. The first call only places the "Я" marker without moving
     * the camera; later calls, such as from the my-location button, animate to currentContur's
     * position at zoom 15.
     */
    private void showMyLocation() {
        if (currentContur != null && map != null) {
            LatLng curLocation = new LatLng(currentContur.getLatitude(), currentContur.getLongitude());
            if (markerCurrentLocation != null) {
                CameraPosition.Builder builder = new CameraPosition.Builder();
                builder.zoom(15); // установите уровень масштабирования
                builder.target(curLocation);
                map.animateCamera(CameraUpdateFactory.newCameraPosition(builder.build()));
            }
            else {
                markerCurrentLocation = map.addMarker(new MarkerOptions().position(curLocation)
                        .title("Я")
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_my_location)));
            }
        }
    }

    /**
     * Animates to the item marker at zoom 15; markerLocation is set together with the map, so
     * checking map covers both.
     */
    private void scrollToTovar() {
        if (map != null)
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(markerLocation, 15));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
