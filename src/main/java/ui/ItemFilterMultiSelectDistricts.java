/*
 * Multi-select filter row for districts, built on ItemFilterMultiselect. The constructor stores
 * the list, sizes the selection array to it, initialises the view and title, and installs a click
 * handler that opens the selection dialog over the current list.
 */
package ui;

import android.content.Context;
import android.util.Log;
import android.view.View;

import java.util.List;

import model.Contur;

public class ItemFilterMultiSelectDistricts extends ItemFilterMultiselect {

    private String title;

    public ItemFilterMultiSelectDistricts( Context context, List<Contur> listValue, String title )
    {
        super( context );
        //Коллекция в основном классе
        super.setListDistricts( listValue );
        this.title = title;
        //Количество в выборе
        super.setSelectedMulti( new boolean[ getListDistricts().size() ] );
        init( context );
        initTitle( title );
        updateOnClickListener();
    }

    //Событие по клику на выборку
    private void updateOnClickListener(){

        this.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The size is read at click time, so a list replaced later by setListItems is
                // used.
                setupDataShowDialog(getListDistricts().size());
                showDialogMultiselect( null, getListDistricts(), title );
            }
        });
    }

    //Установить новые данные в список
    public void setListItems( List<Contur> listItems ){

        // listItems must not be null, because its size is logged before anything else.
        Log.e("TAG", "Ставим новые данные для районов: " + listItems.size());
        setListDistricts( listItems );
        updateOnClickListener();
        updateSelectedData();
    }
}
