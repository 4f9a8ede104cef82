/*
 * Top-level category menu with six cells. Four of them look up a root category by its localized
 * title and ask the host to open FragmentCategory for it; one opens FragmentSearch with no
 * category, and one starts ActivityMyBookmarks directly. The host is reached through
 * InterfaceSelectCategory, which is taken from the inflated view's context in onCreateView and
 * cleared in onDetach.
 */
package fragments;

import activity.ActivityMyBookmarks;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mifors.akano.R;

import interfaces.InterfaceSelectCategory;

import model.Category;

public class FragmentMenuCategorys extends Fragment implements View.OnClickListener {

    public static final String TAG = "MenuCategorys";

    private View cell_latest,cell_lists, cell_transport, cell_property, cell_goods, cell_services;
    private Context context;
    private InterfaceSelectCategory listener;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with no parent, so the layout params of the layout's root element are not
        // applied from a container.
        View view = inflater.inflate(R.layout.fragment_menu_category, null,false);

        context = view.getContext();
        // The cast throws ClassCastException if that context does not implement
        // InterfaceSelectCategory.
        listener = (InterfaceSelectCategory)context;

        initInterface(view);

        return view;
    }

    private void initInterface(View view) {

        this.cell_latest = view.findViewById(R.id.menu_cell_latest);
        this.cell_lists = view.findViewById(R.id.menu_cell_lists);
        this.cell_transport = view.findViewById(R.id.menu_cell_transport);
        this.cell_property = view.findViewById(R.id.menu_cell_property);
        this.cell_goods = view.findViewById(R.id.menu_cell_goods);
        this.cell_services = view.findViewById(R.id.menu_cell_services);

        this.cell_latest.setOnClickListener(this);
        this.cell_lists.setOnClickListener(this);
        this.cell_transport.setOnClickListener(this);
        this.cell_property.setOnClickListener(this);
        this.cell_goods.setOnClickListener(this);
        this.cell_services.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {

        Category cat;

        switch (view.getId()) {

            case R.id.menu_cell_goods:

                // getByTitle is given the same string resource that buildFirstRow in
                // FragmentCategory compares against; when no category carries that title, the
                // click does nothing.
                cat = Category.getByTitle(getString(R.string.title_goods));
                if (cat != null) listener.changeFragment(FragmentCategory.TAG,false,cat,null);
            break;

            case R.id.menu_cell_latest:

                // No category and no grid status are passed for this cell.
                listener.changeFragment(FragmentSearch.TAG,false,null,null);
            break;

            case R.id.menu_cell_lists:

                // This cell leaves the host's fragment flow and opens a separate activity.
                Intent intent = new Intent(view.getContext(), ActivityMyBookmarks.class);
                startActivity(intent);
            break;

            case R.id.menu_cell_property:

                cat = Category.getByTitle(getString(R.string.title_property));
                if (cat != null) listener.changeFragment(FragmentCategory.TAG,false,cat,null);
            break;

            case R.id.menu_cell_services:

                cat = Category.getByTitle(getString(R.string.title_services));
                if (cat != null) listener.changeFragment(FragmentCategory.TAG,false,cat,null);
            break;

            case R.id.menu_cell_transport:

                cat = Category.getByTitle(getString(R.string.title_transport));
                if (cat != null) listener.changeFragment(FragmentCategory.TAG,false,cat,null);
            break;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference so clicks after detaching cannot reach a stale activity.
        listener = null;
    }
}
