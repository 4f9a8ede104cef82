/*
 * Builds an editable free-form attribute row with key and value text fields. An existing
 * FreeAtrValue prefills both fields. A new row is identified by its position. getBodyResponse
 * reads both fields, trimmed, and builds two body parts: free_title_/free_value_ with the server
 * id for an existing value, or new_free_title_/new_free_value_ with the position for a new one.
 */
package ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.mifors.akano.R;

import http.ParamsHttp;

import interfaces.InterfaceItemNewAdMy;

import model.FreeAtrValue;

public class ItemNewAdAttrMy extends RelativeLayout implements InterfaceItemNewAdMy {

    private FreeAtrValue freeAtrValue;

    /**
     * Numbers new rows in the "new_free_*" keys, so each unsaved row needs a distinct position.
     */
    private int position;

    /**
     * Cached copies of the inputs; getBodyResponse overwrites them from the fields before use.
     */
    private String key = "";
    private String value = "";



    public ItemNewAdAttrMy(Context context, FreeAtrValue freeAtrValue, int position) {
        super(context);

        View v = LayoutInflater.from(context).inflate(R.layout.item_newad_my, null);
        addView(v);

        // Without a FreeAtrValue both fields start empty and the row counts as new.
        if (freeAtrValue != null) {
            this.freeAtrValue = freeAtrValue;
            setValue(freeAtrValue.getTitle(), freeAtrValue.getValue());

        }
        this.position = position;

        // On focus changes, the listener reads the field's current text into the cache; v is the
        // EditText itself, so findViewById returns it.
        findViewById(R.id.input_key).setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                key = ((EditText) v.findViewById(R.id.input_key)).getText().toString();
            }
        });
        findViewById(R.id.input_value).setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                value = ((EditText) v.findViewById(R.id.input_value)).getText().toString();
            }
        });
    }


    public void setValue(String key, String value) {
        this.key = key;
        this.value = value;
        ((EditText)findViewById(R.id.input_key)).setText(key);
        ((EditText)findViewById(R.id.input_value)).setText(value);
    }


    public String getBodyResponse() {

        key = ((EditText)findViewById(R.id.input_key)).getText().toString().trim();
        value = ((EditText)findViewById(R.id.input_value)).getText().toString().trim();

        String response = null;
        // An existing value is always sent, even when blank. A new row is sent only when both
        // fields are non-empty, e.g. position 2 with "Color"/"Red" gives new_free_title_2 and
        // new_free_value_2. A new row with either field empty yields null.
        if(freeAtrValue != null) {
            String key_title = "free_title_" + freeAtrValue.getServerId();
            String key_value = "free_value_" + freeAtrValue.getServerId();
            response = ParamsHttp.generateResponseBodyPart(key_title, this.key);
            response += ParamsHttp.generateResponseBodyPart(key_value, this.value);
        }else if(!this.key.equals("") && !this.value.equals("")){
            String key_title = "new_free_title_" + this.position;
            String key_value = "new_free_value_" + this.position;
            response = ParamsHttp.generateResponseBodyPart(key_title, this.key);
            response += ParamsHttp.generateResponseBodyPart(key_value, this.value);
        }

        return response;
    }



    /**
     * Reads the field directly instead of the cached key.
     */
    public String getKey() {
        return ((EditText) findViewById(R.id.input_key)).getText().toString().trim();
    }

    public String getValue() {
        return ((EditText)findViewById(R.id.input_value)).getText().toString().trim();
    }

    /**
     * Updates only the cache, not the text field, so getBodyResponse will replace it with the
     * field's text.
     */
    public void setKey(String key) {
        this.key = key;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public FreeAtrValue getFreeAtrValue() {
        return freeAtrValue;
    }

    public void setFreeAtrValue(FreeAtrValue freeAtrValue) {
        this.freeAtrValue = freeAtrValue;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
