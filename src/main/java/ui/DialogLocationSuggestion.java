/*
 * Shows a full-screen search dialog that suggests locations as the user types and returns the
 * chosen one to the caller. Each change of the query text sends a request through ManagerNet with
 * the dialog's geopoint mode. The reply goes to callbackContur, which parses the JSON array into
 * Contur objects, replaces the suggestions field and hands the new list to the adapter. Tapping a
 * row sends that Contur to the caller's Handler, then closes the dialog. The suggestions field and
 * the adapter's list must stay in step, because clicks look positions up in the field.
 */
package ui;

import activity.ActivityLocationSuggestion;

import adapter.AdapterSuggestion;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.mifors.akano.R;

import java.util.ArrayList;
import java.util.List;

import managers.ManagerJSONParsing;
import managers.ManagerNet;

import model.Contur;

import org.json.JSONArray;

public class DialogLocationSuggestion extends Dialog {

    //Выбранный режим геоточки
    private ActivityLocationSuggestion.MODE_GEOPOINT currentMode;

    //Контролируемые панели поиска
    SearchView searchView;
    InputMethodManager methodManager;

    //Данные списка предложений
    List<Contur> suggestions = new ArrayList<>();
    AdapterSuggestion adapter;

    //Обработчик результата callback
    private Handler callback;

    /**
     * The handler receives the picked Contur, and the mode is passed along with every suggestion
     * request.
     */
    public DialogLocationSuggestion( Context context, Handler callback, ActivityLocationSuggestion.MODE_GEOPOINT currentMode)
    {
        super(context);
        this.callback = callback;
        this.currentMode = currentMode;
    }

    @Override
    public void onAttachedToWindow() {
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        // Content view
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature above must come before setContentView, because Android rejects
        // window features requested after content is added.
        setContentView( R.layout.dialog_location_suggestion );
        // Stretches the dialog window to the full screen width and height instead of the default
        // dialog size.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        findViewById(R.id.dialog_suggestion_back).setOnClickListener(backListener);
        ( (ListView) findViewById(R.id.list_suggetsion)).setOnItemClickListener( listClickListener);

        // The adapter starts with the same list object as the suggestions field, and later replies
        // swap both together through adapter.setList.
        adapter = new AdapterSuggestion(getContext(), R.layout.item_deflocation, suggestions );
        ( (ListView) findViewById(R.id.list_suggetsion)).setAdapter(adapter);

        //панель поиска
        searchView = (SearchView) findViewById(R.id.search_suggestion);
        searchView.setFocusable(true);
        // Keeps the search field expanded instead of collapsed to an icon, so it can take input
        // straight away.
        searchView.setIconifiedByDefault(false);

        // Показываем клавиатуру
        methodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED opens the soft keyboard as soon as the dialog is created, without waiting
        // for a tap on the field.
        methodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        //Тригер введенных символов в строку
        SearchView.OnQueryTextListener onQueryTextListener = new SearchView.OnQueryTextListener()
        {
            //Когда пользователь жмет поиск
            @Override
            public boolean onQueryTextSubmit(String query)
            {
                // Returning false leaves submit handling to the SearchView, so suggestions come
                // only from text changes.
                return false;
            }

            //Вызывается при каждом изменении строки
            @Override
            public boolean onQueryTextChange(final String newText)
            {
                // Fires a network request on every keystroke, including an empty string after the
                // field is cleared; a reply is applied only while its text is still the query, so a
                // slower earlier reply cannot overwrite a later one.
                ManagerNet.responseGetContur( new Handler() {
                    public void handleMessage(Message msg) {
                        if (newText.equals(searchView.getQuery().toString()))
                            callbackContur.handleMessage(msg);
                    }
                }, newText, currentMode );
                // Returning true marks the change as handled by this listener.
                return true;
            }
        };
        searchView.setOnQueryTextListener(onQueryTextListener);
    }

    //Обработчик кнопки назад
    private View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The on-screen back button closes the dialog the same way as the system back key.
            onBackPressed();
        }
    };

    //Обработчик нажатий на список предложений
    private AdapterView.OnItemClickListener listClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            //Вернем выбраный объект
            Message msg = callback.obtainMessage(1, suggestions.get(position) );
            // The message has what 1 and carries the Contur at that position of the suggestions
            // field, so the field must match the list the adapter is showing.
            callback.sendMessage(msg);
            //Закрываем диалог
            onBackPressed();
        }
    };

    //Обработчик ответа подсказок
    private Handler callbackContur = new Handler() {
        // This handler is created when the dialog object is built, so it runs on that thread's
        // Looper. msg.obj must hold the raw response bytes, which are decoded with the platform
        // default charset and parsed as a JSON array.
        public void handleMessage(android.os.Message msg)
        {
            if (msg != null)
            {
                //Обрабатываем информацию из сообщения
                try{

                    JSONArray obj = new JSONArray( new String((byte[]) msg.obj));
                    Log.d( "Response countor", obj.toString() );
                    // The field is replaced rather than refilled, so the list object used before
                    // is left as it was.
                    suggestions = ManagerJSONParsing.parseLocation( obj );
                    adapter.setList( suggestions );

                } catch (Exception e) {
                    // A failure such as a payload that is not a byte array, or malformed JSON, is
                    // only logged, and the previous suggestions stay on screen.
                    e.printStackTrace();
                }
            }
            super.handleMessage(msg);
        }
    };

    //Закрыть наш диалог
    @Override
    public void onBackPressed() {
        // Closing only dismisses the dialog. No message goes to the caller, so a back press
        // returns nothing.
        dismiss();
    }
}
