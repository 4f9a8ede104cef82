/*
 * Shows a line chart of per-day statistics for one stored ad, chosen by the server id passed in
 * the intent; the screen closes at once if no such ad is found. A spinner lists the ad's periods.
 * Picking one, when online, asks the network manager for that period's points; the reply reaches
 * callbackGetPoints, is parsed into stored PeriodPoint records, and is then read back and drawn by
 * setData. Four checkboxes choose which of four series appear, and toggling any of them redraws
 * from stored points without a request. currentAd must be set before initInterface or any listener
 * runs, since each of them reads its server id.
 */
package activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.mifors.akano.R;

import interfaces.InterfaceMyActivity;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.List;

import managers.ManagerApplication;
import managers.ManagerJSONParsing;
import managers.ManagerNet;
import managers.ManagerProgressDialog;

import model.Ad;
import model.Period;
import model.PeriodPoint;

import org.json.JSONArray;
import org.json.JSONException;

import utils.Constants;

public class ActivityPeriods extends Activity implements InterfaceMyActivity {
    private CheckBox checkBoxView;
    private Spinner spinnerPeriod;
    private CheckBox checkBoxCountPhone;
    private CheckBox checkBoxChatCubable;
    private CheckBox checkBoxCountCallingFromSite;
    private Ad currentAd;
    private LineChart viewGraphic;
    private ArrayList<PeriodPoint> arrPoints = new ArrayList<PeriodPoint>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_periods);
        // Crashlytics setup and the custom event run inside a try block, so any exception there is
        // only printed and the screen still opens.
        try {
            if (!Fabric.isInitialized()) {
                Fabric.with(this, new Crashlytics());
            }
            Answers.getInstance().logCustom(new CustomEvent("ActivityPeriods"));

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (getIntent().getExtras() != null) {
            // If the extras exist but lack the key, Bundle.getLong returns 0, and 0 is the id
            // looked up.
            long currentIdAd = getIntent().getExtras().getLong(Constants.EXTRA_KEY_AD_SERVER_ID);
            currentAd = Ad.find(Ad.class, currentIdAd);
        }

        if (currentAd == null) {
            // initInterface is skipped here, so no view field is bound and no listener is
            // registered before the activity closes.
            finish();
        } else {
            initInterface();
        }
    }

    private void initInterface() {
        ((TextView) findViewById(R.id.title_action_bar)).setText(R.string.title_period);

        viewGraphic = (LineChart) this.findViewById(R.id.chart);
        spinnerPeriod = (Spinner) this.findViewById(R.id.spinner_period);
        checkBoxView = (CheckBox) findViewById(R.id.check_box_graphic_view);
        checkBoxCountPhone = (CheckBox) findViewById(R.id.check_box_graphic_calling_phone);
        checkBoxChatCubable = (CheckBox) findViewById(R.id.check_box_graphic_chat_cubable);
        checkBoxCountCallingFromSite = (CheckBox) findViewById(R.id.check_box_graphic_count_call_from_site);

        // The four checkboxes share one listener, because any toggle needs the same full redraw.
        checkBoxView.setOnCheckedChangeListener(checkShowLine);
        checkBoxCountPhone.setOnCheckedChangeListener(checkShowLine);
        checkBoxChatCubable.setOnCheckedChangeListener(checkShowLine);
        checkBoxCountCallingFromSite.setOnCheckedChangeListener(checkShowLine);

        List<Period> periods = Period.getPeriodsByAdId(currentAd.getServerId());
        // The adapter and selection listener are attached only when the ad has at least one
        // period. With none, the spinner has no selected item, so checkbox toggles find no period
        // and draw nothing.
        if (periods!=null&&periods.size()>0) {
            // This is the same view already held in spinnerPeriod.
            Spinner spinner = (Spinner) findViewById(R.id.spinner_period);
            StopArrayAdapter adapter = new StopArrayAdapter(ActivityPeriods.this, periods);
            spinner.setAdapter(adapter);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (view != null && view.getTag() != null) {
                        // The tag is set in createCustomView to the period's value, so parsing its
                        // text gives the value back; a tag of 7 becomes "7" and then 7.
                        int value = Integer.parseInt(view.getTag().toString());
                        if (ManagerApplication.getInstance().isConnectToInternet(true)) {
                            responseGetStat(value);
                        }
                        // The period is looked up again by ad id and value only to show its title,
                        // and the title is updated even when no request was made.
                        Period period = Period.getPeriodByAdIdAndValue(currentAd.getServerId(), value);

                        ((TextView) findViewById(R.id.title_period)).setText(period.getTitle());
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
    }

    /**
     * Redraws from points already stored for the selected period's value, so the lines follow the
     * checkboxes without a new request.
     */
    CompoundButton.OnCheckedChangeListener checkShowLine = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Period period = getCurrentSelectedPeriod();
            if (period != null) {
                setData(PeriodPoint.getPeriodsPointByAdIdAndValue(currentAd.getServerId(), period.getValue()));
            }
        }
    };

    @Override
    public void onClickBack(View view) {
        onBackPressed();
    }

    private Period getCurrentSelectedPeriod() {
        // Returns the spinner's selected item, or null when nothing is selected. The cast holds
        // because StopArrayAdapter only contains Period items.
        Object obj = spinnerPeriod.getSelectedItem();
        if (obj != null) {
            obj = (Period) obj;
        } else {
            obj = null;
        }

        return (Period) obj;
    }

    /**
     * Runs with the network reply for responseGetStat. msg.what is used as the period value when
     * stored points are read back, so it decides which period is drawn.
     */
    Handler callbackGetPoints = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // A null or unreadable body only closes the progress dialog, so the chart keeps its
            // previous lines.
            if (msg.obj != null) {
                try {
                    // The bytes are decoded with the platform's default charset before being
                    // parsed as a JSON array.
                    String s = new String((byte[]) msg.obj);
                    JSONArray arr = new JSONArray(s);
                    // The parsed points are stored for this ad first, and the following query
                    // reads them back from storage rather than from the array.
                    ManagerJSONParsing.parsePeriodPoints(arr, currentAd.getServerId());
                    setData(PeriodPoint.getPeriodsPointByAdIdAndValue(currentAd.getServerId(), msg.what));

                } catch (JSONException e) {
                    e.printStackTrace();
                    ManagerProgressDialog.dismiss();
                }
            } else {
                ManagerProgressDialog.dismiss();
            }
        }
    };

    /**
     * Online, points are fetched for this period and drawn when callbackGetPoints runs; offline,
     * every stored point for the ad is drawn, whatever period is selected.
     */
    private void responseGetStat(int value) {
        if (ManagerApplication.getInstance().isConnectToInternet(false)) {
            ManagerNet.responseAdGetStatPoints(callbackGetPoints, currentAd.getServerId(), value);
        } else {
            setData(PeriodPoint.getPeriodsPointByAdId(currentAd.getServerId()));
        }
    }

    /**
     * The progress dialog is dismissed first, so every drawing path closes it. Each point becomes
     * one entry per series, with its list index as x and its day string as the axis label. For
     * example, three points give x values 0, 1 and 2 and labels[0] to labels[2].
     */
    private void setData(List<PeriodPoint> arr) {
        ManagerProgressDialog.dismiss();
        ArrayList<Entry> arrEntriesEmpty = new ArrayList<Entry>();
        ArrayList<Entry> arrEntriesView = new ArrayList<Entry>();
        ArrayList<Entry> arrEntriesChat = new ArrayList<Entry>();
        ArrayList<Entry> arrEntriesCountPhone = new ArrayList<Entry>();
        ArrayList<Entry> arrEntriesCountCall = new ArrayList<Entry>();
        String[] labels = new String[arr.size()];
        for (int i = 0; i < arr.size(); i++) {
            PeriodPoint p = arr.get(i);
            arrEntriesChat.add(new Entry(i, p.getChat()));
            arrEntriesView.add(new Entry(i, p.getView()));
            arrEntriesCountPhone.add(new Entry(i, p.getCountPhone()));
            arrEntriesCountCall.add(new Entry(i, p.getCountCall()));
            labels[i] = p.getDay();
        }

        ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
        // A series is drawn only if its box is checked and it has at least one nonzero y. A
        // checked chat series that is all zeros is therefore hidden.
        if (checkBoxView.isChecked()&&isNotZeroY(arrEntriesView)) {
            dataSets.add(createLineDataSet(arrEntriesView, "#dadada"));
        }
        if (checkBoxCountPhone.isChecked()&&isNotZeroY(arrEntriesCountPhone)) {
            dataSets.add(createLineDataSet(arrEntriesCountPhone, "#cfddf1"));
        }
        if (checkBoxChatCubable.isChecked()&&isNotZeroY(arrEntriesChat)) {
            dataSets.add(createLineDataSet(arrEntriesChat, "#f2d1d2"));
        }
        if (checkBoxCountCallingFromSite.isChecked()&&isNotZeroY(arrEntriesCountCall)) {
            dataSets.add(createLineDataSet(arrEntriesCountCall, "#afc7e7"));
        }

        // Nothing to show: add a transparent line so the chart still draws its axes
        if (dataSets.size() == 0) {
            // All three placeholder points sit at x 0 with y values 0, 1 and 2, so the left axis
            // spans 0 to 2. The colour #00000000 has zero alpha, so the line is invisible.
            arrEntriesEmpty.add(new Entry(0, 0));
            arrEntriesEmpty.add(new Entry(0, 1));
            arrEntriesEmpty.add(new Entry(0, 2));
            dataSets.add(createLineDataSet(arrEntriesEmpty, "#00000000"));
        }

        LineData data = new LineData(dataSets);
        data.setValueTextColor(Color.WHITE);
        data.setValueTextSize(9f);
        data.setDrawValues(false);

        XAxis x = viewGraphic.getXAxis();
        x.setPosition(XAxis.XAxisPosition.BOTTOM);
        x.setDrawGridLines(false);
        // Forces exactly one x label per point; for an empty list the count is 0.
        x.setLabelCount(arr.size(), true);
        x.setGranularityEnabled(true);
        x.setGranularity(1f);
        x.setLabels(labels);
        // Matches the first entry index, so the axis starts at the first day.
        x.setAxisMinimum(0f);

        YAxis y = viewGraphic.getAxisLeft();
        y.setDrawGridLines(false);

        y.setGranularityEnabled(true);
        // A granularity of 1 keeps the y labels at whole-number steps, which suits counts.
        y.setGranularity(1);

        viewGraphic.setData(data);
        // An animation duration of 0 shows the new data without a visible transition.
        viewGraphic.animateY(0);
        viewGraphic.setPinchZoom(false);
        viewGraphic.invalidate();
    }

    /**
     * Returns true at the first entry whose y is not zero, and false for an empty list or an
     * all-zero list.
     */
    private boolean isNotZeroY(ArrayList<Entry> arr){
        for (Entry e : arr){
            if (e.getY()!=0){
                return true;
            }
        }
        return false;
    }
    /**
     * Every set is drawn against the left axis, the only axis configured in setData.
     * Color.parseColor accepts #RRGGBB or #AARRGGBB strings.
     */
    private LineDataSet createLineDataSet(ArrayList<Entry> arrEntries, String color) {

        LineDataSet lineDataSet = new LineDataSet(arrEntries);
        lineDataSet.setLineWidth(2f);
        lineDataSet.setCircleRadius(3f);
        lineDataSet.setFillAlpha(65);
        lineDataSet.setDrawCircles(false);
        lineDataSet.setColor(Color.parseColor(color));
        lineDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);

        return lineDataSet;
    }

    /**
     * Shows the progress dialog before the request; the dialog is closed later in setData or in
     * the handler's error branches.
     */
    public void onClcikRefresh(View view) {
        // Any exception thrown in this block is caught and dropped, so a failed refresh leaves the
        // screen unchanged.
        try {
            Period period = getCurrentSelectedPeriod();
            if (ManagerApplication.getInstance().isConnectToInternet(true)) {
                // With no selected period nothing is requested and no dialog is shown.
                if (period != null) {
                    ManagerProgressDialog.showProgressBar(ActivityPeriods.this, R.string.title_update_load, false);
                    responseGetStat(period.getValue());
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Spinner adapter over the ad's periods. Each row view carries its period's value as a tag,
     * which onItemSelected reads back.
     */
    public class StopArrayAdapter extends ArrayAdapter<Period> {
        private Activity activity;
        private List<Period> items;

        public StopArrayAdapter(Activity activity, List<Period> items) {
            super(activity, R.layout.item_spinner_period, items);
            this.items = items;
            this.activity = activity;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // The drop-down rows and the closed spinner use the same row layout.
            return createCustomView(this.items.get(position), convertView);
        }

        @Override
        public Period getItem(int position) {
            // Reads from the list passed to the constructor, the same list the row views are built
            // from.
            return this.items.get(position);
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            return createCustomView(this.items.get(pos), convertView);
        }

        private View createCustomView(Period period, View convertView) {
            LayoutInflater inflater = this.activity.getLayoutInflater();
            // A new row is inflated on every call and convertView is ignored, so rows are never
            // reused.
            View v = inflater.inflate(R.layout.item_spinner_period, null);
            v.setTag(period.getValue());
            TextView lbl = (TextView) v.findViewById(R.id.title);
            lbl.setTextColor(Color.BLACK);
            if (period != null) {
                lbl.setText(period.getName());
            }
            return v;
        }
    }
}
