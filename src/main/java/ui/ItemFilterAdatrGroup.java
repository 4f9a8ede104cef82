/*
 * Builds one filter row for an attribute group: a title, a count of selected attributes and, on
 * tap, a dialog with one switch per attribute. Selections are kept in two parallel forms: the
 * boolean array selectedMulti, indexed by position, and the list selectedItems of positions.
 * Snapshot copies are taken before the dialog opens so that Cancel can roll back. Each switch
 * change is written straight to shared storage under the key plus the position, and saved entries
 * are read back when the row is built or restarted. The selected positions are later turned into
 * request parameters or JSON attribute objects.
 */
package ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.mifors.akano.R;

import interfaces.InterfaceItemFilter;

import java.util.ArrayList;
import java.util.List;

import managers.ManagerApplication;
import managers.ManagerLocalData;

import model.Adatr;
import model.AdatrGroup;
import model.Contur;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemFilterAdatrGroup extends RelativeLayout implements InterfaceItemFilter {

    //Список элементов (адаптер для списка)
    private ArrayAdapterSelect adapterSelect;

    //Список атрибутов для фильтра
    private List<Adatr> items;
    private AdatrGroup adatrGroup;

    /**
     * Отметки мультивыбора
     */
    private boolean[] selectedMulti = null;
    /**
     * Copies taken by setupDataShowDialog. The Cancel button restores selectedMulti and
     * selectedItems from them.
     */
    private boolean[] lastSelectedMulti = null;

    /**
     * Массив выбранных позиций
     */
    private ArrayList<Integer> selectedItems = new ArrayList<Integer>();
    private ArrayList<Integer> lastSelectedItems = new ArrayList<Integer>();

    //Количество выбранных элементов оповещение
    private TextView titleCountSelected;

    /**
     * Storage prefix. Each selected position p is saved under key_p, for example group_7_3 for
     * position 3 in group 7.
     */
    private String key = "";


    public ItemFilterAdatrGroup( Context context, List<Adatr> items, AdatrGroup adatrGroup)
    {
        super( context );
        // The default prefix is group_ plus the server id, for example group_7.
        key = "group_" + adatrGroup.getServerId();
        setup( context, items, adatrGroup );
    }

    public ItemFilterAdatrGroup( Context context, List<Adatr> items, AdatrGroup adatrGroup, String key)
    {
        super( context );
        // With a caller prefix, the id is appended to it, for example search_7 for prefix search
        // and id 7.
        this.key = key + "_" + adatrGroup.getServerId();
        setup( context, items, adatrGroup );
    }

    private void setup(Context context, List<Adatr> items, AdatrGroup adatrGroup )
    {
        // With a null group, nothing is inflated and no click listener is set.
        if ( adatrGroup != null )
        {
            addView( LayoutInflater.from(context).inflate( R.layout.item_filter_multiselect, null ));
            this.items = items;
            this.adatrGroup = adatrGroup;
            ( (TextView) findViewById( R.id.title )).setText( adatrGroup.getTitle() );
            setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { showDialogMultiselect(); } });
            // The array is allocated before updateSelectedData, because that method sets its
            // entries by saved position.
            setSelectedMulti( new boolean[items.size()] );

            updateSelectedData();
        }
    }


    private void updateSelectedData()
    {
        //Количество элементов в панели
        titleCountSelected = ( (TextView) findViewById( R.id.title_select ));
        // Snapshots the selection before the saved entries are applied to it.
        setupDataShowDialog();

        //Сохранённые выбранные позиции
        List<String> listSelecteds = ManagerLocalData.getListSelecteds( key );
        //Заполняем данные для списка выбранных значений
        try {

            // Each saved string is split on underscores, with the server id in the second part and
            // the position in the third. For example, group_7_3 gives id 7 and position 3, so it
            // is applied only to group 7.
            for ( String atr : listSelecteds ){
                String[] arr = atr.split("_");
                if ( arr[1].equals( "" + adatrGroup.getServerId() ))
                {
                    int positionSelected = Integer.parseInt( arr[2] );
                    selectedMulti[ positionSelected ] = true;
                    selectedItems.add( positionSelected );
                }
            }
        } catch ( Exception e ){
            // A bad entry, such as a non-numeric or out-of-range position, ends the loop here, so
            // entries after it are not applied.
            e.printStackTrace();
        }

        updateTitleCountSelected();
    }

    /**
     * Выведем список атрибутов группы
     */
    public void showDialogMultiselect()
    {
        ListView list = new ListView( getContext() );
        // A new adapter is built each time the dialog opens, and it reads the current
        // selectedMulti.
        adapterSelect = new ArrayAdapterSelect( getContext(), R.layout.item_row_multiselect, items, listenerCheck );
        list.setAdapter( adapterSelect );

        //Стилизуем по версии
        AlertDialog.Builder builder;
        // On Lollipop and later the dialog uses the Material light alert theme, while older
        // versions use the default.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
            builder = new AlertDialog.Builder( getContext(), android.R.style.Theme_Material_Light_Dialog_Alert);
        else
            builder = new AlertDialog.Builder( getContext() );


        //Подготовим данные для диалогового окна с множественным выбором
        setupDataShowDialog();


        //Диалоговое окно с интерфейсом заполнения данных
        AlertDialog dialog = builder.setTitle( adatrGroup.getTitle() )
                .setPositiveButton( R.string.title_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id)
                    {
                        // Switch changes were already applied and saved as they happened, so
                        // confirming only refreshes the count.
                        updateTitleCountSelected();
                    }
                })
                .setNegativeButton( R.string.title_cancel, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog,int id)
                   {
                       //Восстанавливаем предыдущую выборку
                       for ( int i = 0; i < selectedMulti.length ; i++ )
                       {
                           // Cancel rewrites storage for every position, so keys saved or removed
                           // while the dialog was open match the snapshot again.
                           selectedMulti[i] = lastSelectedMulti[ i ];
                           if ( selectedMulti[ i ] )
                           {
                               //Сохраняем выбранный элемент
                               ManagerApplication.getInstance().getSharedManager().putKeyString( key + "_" + i, String.valueOf( i ));

                           } else {

                               ManagerApplication.getInstance().getSharedManager().removeKey( key + "_" + i );
                           }
                       }

                       //Возвращаем список, как было
                       selectedItems = new ArrayList<>();
                       selectedItems.addAll( lastSelectedItems );
                       // The snapshot is emptied after restoring, and the next opening takes a
                       // fresh one.
                       lastSelectedItems = new ArrayList<>();
                   }
                }).create();
        // Because the dialog cannot be cancelled, back presses and outside taps do not close it,
        // and each close goes through one of the two buttons.
        dialog.setCancelable(false);
        dialog.setView(list);
        dialog.show();
    }

    /**
     * Отметки мультивыбора
     */
    public void setupDataShowDialog()
    {
        // After restart the array is null, so it is recreated with one slot per item.
        if ( selectedMulti == null )
            selectedMulti = new boolean[items.size()];

        //Заполним списоки для множественного выбора
        lastSelectedItems = new ArrayList<>();
        lastSelectedItems.addAll( selectedItems );

        // The snapshot is a copy rather than a reference, so later switch changes do not alter it.
        lastSelectedMulti = new boolean[items.size()];
        for ( int i = 0; i < selectedMulti.length ; i++ )
            lastSelectedMulti[i] = selectedMulti[i];
    }

    /**
     * Установим заголовок нашей кнопки. Зависимость от количества
     * выбранных элементов в списке
     */
    public void updateTitleCountSelected()
    {
        // Shows the size of selectedItems, so three selected positions give the title string
        // followed by (3).
        this.titleCountSelected.setText( getContext().getString( R.string.title_selected ) + " (" + selectedItems.size() + ")" );
    }

    /**
     * Собтие кнопки выбрано
     */
    private CompoundButton.OnCheckedChangeListener listenerCheck = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
            if ( buttonView.getTag() != null )
            {
                // The tag holds the row position that getView set.
                int position = Integer.parseInt( buttonView.getTag().toString() );
                selectedMulti[ position ] = isChecked;
                //Сохраняем или удаляем отметку
                if ( isChecked )
                {
                    //Сохраняем выбранный элемент
                    selectedItems.add( position );
                    ManagerApplication.getInstance().getSharedManager().putKeyString( key + "_" + position, String.valueOf( position ));

                } else if ( selectedItems.contains( position ) ) {
                    // The cast makes remove take the value as an object. Called with an int,
                    // remove would work by index instead and drop the element at index 5 rather
                    // than the value 5.
                    selectedItems.remove( (Integer) position );
                    ManagerApplication.getInstance().getSharedManager().removeKey( key + "_" + position );
                }
            }
        }
    };

    /**
     * Адаптер списка с переключателями
     */
    private class ArrayAdapterSelect extends ArrayAdapter<Adatr>
    {
        //Инфлейтер для создания вью
        private LayoutInflater inflater;
        //листенер
        private CompoundButton.OnCheckedChangeListener listener;

        public ArrayAdapterSelect(Context context, int resource, List<Adatr> objects, CompoundButton.OnCheckedChangeListener listener )
        {
            super(context, resource, objects);
            inflater = LayoutInflater.from(context);
            this.listener = listener;
        }

        @Override
        public View getView( int position, View convertView, ViewGroup parent)
        {
            Adatr item = getItem( position );
            // A fresh row is inflated on every call, so each switch starts with no listener
            // attached.
            View view = inflater.inflate(R.layout.item_row_multiselect, null );
            ( (TextView) view.findViewById( R.id.title )).setText( item.getTitle() );

            //Отмечаем (позицию)
            SwitchCompat box = ( (SwitchCompat) view.findViewById( R.id.checkbox ));
            box.setTag( position );
            // setChecked runs before the listener is attached, so filling a row neither reports a
            // change nor adds a duplicate position.
            box.setChecked( selectedMulti[ position ] );
            box.setOnCheckedChangeListener( listener );
            return view;
        }
    }

    @Override
    public void update(List<Contur> countours) {

    }

    @Override
    public RequestParams getBodyResponse(RequestParams queryObject) {
        // A null params object is returned unchanged.
        if ( queryObject != null )
        {
            for( Integer selectedIndex : selectedItems )
            {
                // Positions index items, and each selected one adds adatr_ plus the item's server
                // id with value 1. For example, an item with id 15 gives adatr_15=1.
                Adatr item = items.get( selectedIndex );
                if ( item != null )
                    queryObject.add("adatr_" + item.getServerId(), "1");
            }
        }
        return queryObject;
    }

    @Override
    public JSONArray getJSONArray(JSONArray attrs) {
        if ( attrs != null )
        {
            for( Integer selectedIndex : selectedItems )
            {
                try {

                    Adatr item = items.get( selectedIndex );
                    if ( item != null )
                    {
                        JSONObject obj = new JSONObject();
                        // Each selected item appends an object with atr set to its server id as
                        // text, for example 15, and value set to 1.
                        obj.put("atr", "" + item.getServerId() );
                        obj.put("value", "1");
                        attrs.put( obj );
                    }
                } catch (JSONException e) {
                    // A JSON error skips only that item.
                    e.printStackTrace();
                }
            }
        }

        return attrs;
    }

    @Override
    public void restart() {
        this.selectedItems = new ArrayList<>();
        this.lastSelectedItems = new ArrayList<>();
        // Set to null so that setupDataShowDialog reallocates the array at the current item count.
        this.selectedMulti = null;
        this.lastSelectedMulti = null;

        // Reloads whatever ManagerLocalData still returns for the key, so saved selections come
        // back after a restart.
        updateSelectedData();
    }

    @Override
    public boolean isEdit() {
        // Always reports the row as editable.
        return true;
    }

    public void setSelectedMulti(boolean[] selectedMulti) {
        // Stores the given array itself. Its length must match the item count, because positions
        // index it directly.
        this.selectedMulti = selectedMulti;
    }
}
