/*
 * Multi-select filter row for metro stations, built on ItemFilterMultiselect the same way as the
 * districts row, except that it sets the key to metro.
 */
package ui;

import android.content.Context;
import android.util.Log;
import android.view.View;

import java.util.List;

import model.Contur;

public class ItemFilterMultiSelectMetro extends ItemFilterMultiselect {

    private String title;

    public ItemFilterMultiSelectMetro( Context context, List<Contur> listValue, String title )
    {
        super( context );
        //Коллекция в основном классе
        super.setListDistricts( listValue );
        this.title = title;
        //Количество в выборе
        super.setSelectedMulti( new boolean[ getListDistricts().size() ] );
        // The key is set before init and before any selection data is loaded.
        setKey( "metro" );
        init( context );
        initTitle( title );
        updateOnClickListener();
    }

    //Событие по клику на выборку
    private void updateOnClickListener(){

        this.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The snapshot is taken at the list size at click time, so the list from the
                // latest setListItems call is used.
                setupDataShowDialog(getListDistricts().size());
                showDialogMultiselect( null, getListDistricts(), title );
            }
        });
    }

    //Установить новые данные в список
    public void setListItems( List<Contur> listItems ){

        // listItems must not be null, because its size is logged before the list is replaced and
        // the selections are reloaded.
        Log.e("TAG", "Ставим новые данные для районов: " + listItems.size());
        setListDistricts( listItems );
        updateOnClickListener();
        updateSelectedData();
    }
}
