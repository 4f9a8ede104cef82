/*
 * Shows a two-thumb slider and two text fields for choosing a numeric range between a given min
 * and max. init picks the number type by trying to parse the bounds as int, then float, then
 * double; for float and double the slider works in hundredths, so 1.5 becomes 150. Moving a thumb
 * updates the matching field, currentMin or currentMax, and lastMin or lastMax. Typed text goes
 * back to the slider when a field loses focus or Done is pressed, falling back to the last slider
 * value if it does not parse. getBodyResponse sends and stores "min - max", which
 * setValueSliderFromShared reads back on init.
 */
package ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.mifors.akano.R;

import interfaces.InterfaceItemFilter;

import java.util.List;
import java.util.Locale;

import managers.ManagerApplication;

import model.AdValue;
import model.Adatr;
import model.Contur;

import org.json.JSONArray;

/**
 * Итем диалога фильтра для выбора диапазона чисел.
 */
public class ItemFilterRange extends RelativeLayoutFilterEdit implements InterfaceItemFilter {

    /**
     * "adatr_" plus the attribute's server id; set only when the attribute is found.
     */
    private String key;
    private Adatr adatr;
    private MultiSlider slider;
    /**
     * Bounds as given; their toString form decides the number type in init.
     */
    private Object min;
    private Object max;
    private NumberType numberType;

    /**
     * Values sent by getBodyResponse: the bounds at first, numbers read from storage, or the
     * formatted strings that updateTitles sets after a thumb moves.
     */
    private Object currentMin;
    private Object currentMax;
    private TextView titleRangeStart;
    private TextView titleRangeEnd;
    private EditText editNumberStartSelected;
    private EditText editNumberEndSelected;
    /**
     * Last accepted text for each thumb, used by checkInputValue when a field holds text that does
     * not parse.
     */
    private String lastMin;
    private String lastMax;

    /**
     * Any touch on the slider or a field marks the item as edited; returning false leaves the
     * touch for the view's own handling.
     */
    OnTouchListener onTouchElement = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            setEdit(true);
            return false;
        }
    };

    /**
     * min, max and adatr are set before init because init reads all three.
     */
    public ItemFilterRange(Context context, Object min, Object max, AdValue advalue) {
        super(context);

        this.min = min;
        this.max = max;

        this.currentMin = min;
        this.currentMax = max;

        this.adatr = Adatr.find(Adatr.class, advalue.getAdatrId());

        init(context);
    }

    /**
     * Обрабатывает корректность значений в полях ввода.
     */
    private void checkInputValue(EditText v) {
        // The field's tag must parse as an int: 0 selects the start thumb and lastMin, any other
        // value the end thumb and lastMax.
        String value = v.getText().toString();
        int id = Integer.parseInt(v.getTag().toString());

        String last = id == 0 ? lastMin : lastMax;

        // Float and double text is scaled to hundredths and truncated, e.g. "12.345" becomes 1234;
        // integers are passed as they are. If the text does not parse, for example when empty, the
        // thumb is set from the last accepted value instead.
        if (numberType == NumberType.FLOAT) {
            try {
                float val = Float.parseFloat(value);
                slider.setThumbValue(id, (int) (100 * val), true);
            } catch (Exception e) {
                float val = Float.parseFloat(last);
                slider.setThumbValue(id, (int) (100 * val), true);
            }

        } else if (numberType == NumberType.DOUBLE) {
            try {
                double val = Double.parseDouble(value);
                slider.setThumbValue(id, (int) (100 * val), true);
            } catch (Exception e) {
                double val = Double.parseDouble(last);
                slider.setThumbValue(id, (int) (100 * val), true);
            }

        } else {
            try {
                int val = Integer.parseInt(value);
                slider.setThumbValue(id, val, true);
            } catch (Exception e) {
                int val = Integer.parseInt(last);
                slider.setThumbValue(id, val, true);
            }
        }
    }

    private void init(Context context) {
        // Clearing first lets restart call init again without stacking a second layout.
        removeAllViews();
        addView(LayoutInflater.from(context).inflate(R.layout.item_filter_range, null));

        slider = ((MultiSlider) findViewById(R.id.range_slider));
        slider.setOnTouchListener(onTouchElement);

        titleRangeStart = ((TextView) findViewById(R.id.title_range_start));
        titleRangeEnd = ((TextView) findViewById(R.id.title_range_end));

        // Typed text is checked only once the field loses focus.
        OnFocusChangeListener focusListener = new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus)
                    checkInputValue((EditText) v);
            }
        };

        TextView.OnEditorActionListener actionListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    checkInputValue((EditText) v);
                }
                // Returns false so the Done action is not consumed.
                return false;
            }
        };

        editNumberStartSelected = (EditText) findViewById(R.id.edit_number_start);
        editNumberStartSelected.setOnFocusChangeListener(focusListener);
        editNumberStartSelected.setOnEditorActionListener(actionListener);
        editNumberStartSelected.setOnTouchListener(onTouchElement);

        editNumberEndSelected = (EditText) findViewById(R.id.edit_number_end);
        editNumberEndSelected.setOnFocusChangeListener(focusListener);
        editNumberEndSelected.setOnEditorActionListener(actionListener);
        editNumberEndSelected.setOnTouchListener(onTouchElement);

        // Starting fallback values for checkInputValue, before any thumb has moved.
        lastMin = min.toString();
        lastMax = max.toString();

        // Both bounds must parse as int for INTEGER. Example: "10" and "500" give INTEGER with
        // slider 10 to 500; "1.5" and "9" fail the int parse and give FLOAT with slider 150 to
        // 900.
        try {
            int mi = Integer.parseInt(min.toString());
            int ma = Integer.parseInt(max.toString());

            this.numberType = NumberType.INTEGER;

            slider.setMin(mi);
            slider.setMax(ma,true);

            titleRangeStart.setText(mi + "");
            titleRangeEnd.setText(ma + "");

            editNumberEndSelected.setText(ma + "");
            editNumberStartSelected.setText(mi + "");
        } catch (NumberFormatException e) {
            try {
                float mi = Float.parseFloat(min.toString());
                float ma = Float.parseFloat(max.toString());

                this.numberType = NumberType.FLOAT;

                slider.setMin((int) (mi * 100));
                slider.setMax((int) (ma * 100));

                titleRangeStart.setText(mi + "");
                titleRangeEnd.setText(ma + "");

                editNumberEndSelected.setText(ma + "");
                editNumberStartSelected.setText(mi + "");
            } catch (NumberFormatException e1) {
                double mi = Double.parseDouble(min.toString());
                double ma = Double.parseDouble(max.toString());

                this.numberType = NumberType.DOUBLE;

                slider.setMin((int) (mi * 100));
                slider.setMax((int) (ma * 100));

                titleRangeStart.setText(mi + "");
                titleRangeEnd.setText(ma + "");

                editNumberEndSelected.setText(ma + "");
                editNumberStartSelected.setText(mi + "");
            }
        }

        // Only with an attribute does the item get its "title from" label, a key and the stored
        // range; without one the key stays null.
        if (adatr != null) {
            TextView title = (TextView) findViewById(R.id.title_text_start);
            title.setText(adatr.getTitle().trim() + " " + getContext().getString(R.string.title_from_point).toLowerCase());

            this.key = "adatr_" + adatr.getServerId();

            setValueSliderFromShared();
        }

        // Turns a slider value back into the field text: float and double divide by 100 and format
        // with two decimals under Locale.ROOT, so the separator is a dot in every locale, e.g. 150
        // becomes "1.50" while lastMin becomes "1.5". Integers are shown as they are.
        slider.setOnThumbValueChangeListener(new MultiSlider.OnThumbValueChangeListener() {
            @Override
            public void onValueChanged(MultiSlider multiSlider, MultiSlider.Thumb thumb, int thumbIndex, int value) {

                if (numberType == NumberType.FLOAT) {
                    float val = ((float) value) / 100;

                    updateTitles(thumbIndex, String.format(Locale.ROOT, "%.2f", val));

                    if (thumbIndex == 0) {
                        lastMin = String.valueOf(val);
                    } else {
                        lastMax = String.valueOf(val);
                    }
                } else if (numberType == NumberType.DOUBLE) {
                    double val = value / 100.0;

                    updateTitles(thumbIndex, String.format(Locale.ROOT, "%.2f", val));

                    if (thumbIndex == 0) {
                        lastMin = String.valueOf(val);
                    } else {
                        lastMax = String.valueOf(val);
                    }
                } else {
                    updateTitles(thumbIndex, value + "");

                    if (thumbIndex == 0) {
                        lastMin = String.valueOf(value);
                    } else {
                        lastMax = String.valueOf(value);
                    }
                }

            }
        });

    }

    /**
     * Reads the "min - max" string written by getBodyResponse, e.g. "10 - 500", parsing it with
     * the same int, float, double order as init. A stored value marks the item edited; none marks
     * it not edited.
     */
    private void setValueSliderFromShared() {
        String values = ManagerApplication.getInstance().getSharedManager().getValueString(key);
        if (!TextUtils.isEmpty(values)) {
            setEdit(true);
            String[] arr = values.split(" - ");

            try {
                int mi = Integer.parseInt(arr[0]);
                int ma = Integer.parseInt(arr[1]);
                editNumberEndSelected.setText(ma + "");
                editNumberStartSelected.setText(mi + "");

                slider.setThumbValue(0, mi, false);
                slider.setThumbValue(1, ma, false);

                currentMin = mi;
                currentMax = ma;
            } catch (NumberFormatException e) {
                try {
                    float mi = Float.parseFloat(arr[0]);
                    float ma = Float.parseFloat(arr[1]);

                    editNumberEndSelected.setText(ma + "");
                    editNumberStartSelected.setText(mi + "");

                    slider.setThumbValue(0, (int) (mi * 100), false);
                    slider.setThumbValue(1, (int) (ma * 100), false);

                    currentMin = mi;
                    currentMax = ma;
                } catch (NumberFormatException e1) {
                    double mi = Double.parseDouble(arr[0]);
                    double ma = Double.parseDouble(arr[1]);

                    editNumberEndSelected.setText(ma + "");
                    editNumberStartSelected.setText(mi + "");

                    slider.setThumbValue(0, (int) (mi * 100), false);
                    slider.setThumbValue(1, (int) (ma * 100), false);

                    currentMin = mi;
                    currentMax = ma;
                }
            }
        } else {
            setEdit(false);
        }
    }

    /**
     * Index 0 is the start thumb, any other index the end thumb.
     */
    private void updateTitles(int index, String value) {
        if (index == 0) {
            currentMin = value;
            editNumberStartSelected.setText(value);
        } else {
            currentMax = value;
            editNumberEndSelected.setText(value);
        }
    }

    /**
     * Resets the current values to the bounds, then re-runs init, which applies the stored range
     * again when an attribute is set.
     */
    @Override
    public void restart() {
        Log.i("TAG", "Restart range");
        currentMin = min;
        currentMax = max;
        init(getContext());
    }

    @Override
    public void update(List<Contur> districts) {

    }

    @Override
    public RequestParams getBodyResponse(RequestParams params) {
        String value = currentMin + " - " + currentMax;

        ManagerApplication.getInstance().getSharedManager().putKeyString(key, value);
        params.add(key, value);

        return params;
    }

    @Override
    public JSONArray getJSONArray(JSONArray jsonArray) {
        return null;
    }

    /**
     * Возвращает значение isEdit: существует ли значение в органе фильтра.
     */
    @Override
    public boolean isEdit() {
        return super.isEdit();
    }

    /**
     * Типы данных для установки диапазона слайдера.
     */
    enum NumberType {
        /**
         * INTEGER slider values are the numbers themselves; FLOAT and DOUBLE are held on the
         * slider as hundredths.
         */
        INTEGER(0),
        FLOAT(1),
        DOUBLE(2);

        private int number;

        NumberType(int type) {
            this.number = type;
        }

        public int getNumber() {
            return number;
        }
    }
}
