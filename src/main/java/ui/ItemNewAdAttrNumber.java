/*
 * A form row for entering one numeric ad attribute, built from an Adatr and the edit settings of
 * its AdValue. The constructor reads min, max and the integer or double mode, inflates the layout,
 * and attaches a focus-loss listener and a Done-key listener. Both listeners call checkInputValue,
 * which clamps the typed number into [min, max] or blanks the field when the text does not parse.
 * setValue runs the same clamp after filling the field. The value is read back trimmed by
 * getValue, and untrimmed by getBodyResponse, which keys it as "adatr_" plus the attribute's
 * server id.
 */
package ui;

import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mifors.akano.R;

import http.ParamsHttp;

import interfaces.InterfaceItemNewAd;

import model.AdValue;
import model.Adatr;
import model.TypeAdValue;

public class ItemNewAdAttrNumber extends RelativeLayout implements InterfaceItemNewAd {
    private TextInputLayout inputNumberLayout;
    private EditText inputNumber;
    /**
     * min and max stay as Object and are parsed through toString on every check, as int or double
     * depending on numberType.
     */
    private Object min;
    private Object max;
    private TypeAdValue.TypeEdit numberType;
    private String title;
    private Adatr adatr;

    public ItemNewAdAttrNumber(Context context) {
        super(context);
    }

    public ItemNewAdAttrNumber(final Context context, final Adatr adatr, final AdValue adValue) {
        super(context);

        this.adatr = adatr;
        this.title = adatr.getTitle();
        TypeAdValue typeAdValue = adValue.getEdit();
        this.min = typeAdValue.getMin();
        this.max = typeAdValue.getMax();
        this.numberType = typeAdValue.getTypeEdit();

        setTag(adValue.getAdatrId());

        addView(LayoutInflater.from(context).inflate(R.layout.item_newad_range, this, false));
        inputNumberLayout = (TextInputLayout) findViewById(R.id.input_number_layout);
        inputNumber = (EditText) findViewById(R.id.input_number);

        // Required attributes get a trailing asterisk in the hint, so a title "Price" shows as
        // "Price*".
        inputNumberLayout.setHint(title + (adatr.isReqAtr() ? "*" : ""));
        // Only DOUBLE mode widens the keyboard to accept a decimal point; otherwise the input type
        // set by the layout is left unchanged.
        if (numberType.equals(TypeAdValue.TypeEdit.DOUBLE)) {
            ((EditText) findViewById(R.id.input_number)).setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        }

        // Validation runs when the field loses focus, not on each keystroke, so out-of-range text
        // can stay in the field while it is being edited.
        OnFocusChangeListener focusListener = new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    checkInputValue((EditText) v);
                }
            }
        };

        TextView.OnEditorActionListener actionListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    checkInputValue((EditText) v);
                }
                // Returning false leaves the Done action unconsumed, so the editor's default
                // handling still runs after the check.
                return false;
            }
        };

        inputNumber.setOnFocusChangeListener(focusListener);
        inputNumber.setOnEditorActionListener(actionListener);
    }


    private void checkInputValue(EditText editText) {
        // Without both bounds there is nothing to clamp against, and any text, including
        // non-numeric text, is kept as typed.
        if (min == null || max == null) {
            return;
        }

        if (numberType == TypeAdValue.TypeEdit.INTEGER) {
            // The bounds are parsed outside the try, so a bound that is not an int throws out of
            // this method instead of clearing the field.
            int mi = Integer.parseInt(min.toString());
            int ma = Integer.parseInt(max.toString());

            try {
                // With min 1 and max 10, "15" becomes "10", "0" becomes "1", and "abc" or empty
                // text throws and the field is cleared.
                int value = Integer.parseInt(editText.getText().toString());
                if (value < mi) {
                    editText.setText(mi + "");
                } else if (value > ma) {
                    editText.setText(ma + "");
                }
            } catch (Exception e) {
                editText.setText("");
            }

        } else if (numberType == TypeAdValue.TypeEdit.DOUBLE) {
            double mi = Double.parseDouble(min.toString());
            double ma = Double.parseDouble(max.toString());

            try {
                double value = Double.parseDouble(editText.getText().toString());
                if (value < mi) {
                    // mi + "" uses Double.toString, so a bound of 5 is written back as "5.0".
                    editText.setText(mi + "");
                } else if (value > ma) {
                    editText.setText(ma + "");
                }
            } catch (Exception e) {
                editText.setText("");
            }
        }
    }


    @Override
    public void updateViewWithRequired(boolean required) {

    }

    @Override
    public void updateViewWithTitles(String titleSelect, boolean visibleTopTitle) {
        // The titleSelect text is written into the number field itself; visibleTopTitle is not
        // used.
        EditText editText = (EditText) findViewById(R.id.input_number);

        editText.setText(titleSelect);
    }

    public void setValue(String value) {
        EditText editText = (EditText) findViewById(R.id.input_number);

        editText.setText(value);
        // The clamp also applies to values set from code, so an empty or non-numeric value becomes
        // "" when both bounds exist.
        checkInputValue(editText);
    }

    @Override
    public String getBodyResponse() {
        String currentValue = (((EditText) findViewById(R.id.input_number)).getText()).toString();
        String key = "adatr_" + adatr.getServerId();

        return ParamsHttp.generateResponseBodyPart(key, currentValue);
    }

    @Override
    public Adatr getAdatr() {
        return adatr;
    }

    @Override
    public String getValue() {
        return (((EditText) findViewById(R.id.input_number)).getText()).toString().trim();
    }

    @Override
    public boolean isRequired() {
        return adatr.isReqAtr();
    }
}
