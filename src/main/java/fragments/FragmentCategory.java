/*
 * Shows one level of the category tree as a vertical list of rows built in code: a header row for
 * the top-level category, rows for the open ancestors, an optional row for the current category
 * itself, and its children. onCreateView works out the starting point from the category id the
 * host reports as current, or from a category passed in the arguments, and then buildRows fills
 * the container. Clicks come back to onClick, which either leaves for the menu or search screens
 * through the host listener, or rebuilds the rows one level down or up. The host must implement
 * InterfaceSelectCategory, which is read in onAttach.
 */
package fragments;

import activity.ActivityMain;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mifors.akano.R;

import interfaces.InterfaceSelectCategory;

import java.util.ArrayList;
import java.util.List;

import model.Category;

import ui.LinearRowCategory;

public class FragmentCategory extends Fragment implements View.OnClickListener {

    public static final String TAG = "Categorys";

    /**
     * Categories listed below the header and ancestor rows; every buildRows call replaces this
     * list.
     */
    private List<Category> children;
    /**
     * Ancestors of currentCategory as computed in onCreateView; buildRows reads this field, not
     * its stack argument, to highlight child rows on the path to the saved category, and onClick
     * never updates it.
     */
    private List<Category> parentStack;
    /**
     * Children of mainCategory, loaded only when the arguments hold a category.
     */
    private List<Category> mainChildren;
    private Category currentCategory;
    /**
     * Category whose id the host reports as current; rows for it are drawn in the primary colour.
     */
    private Category savedCategory;
    /**
     * Top-level category whose title appears in the header row built by buildFirstRow.
     */
    private Category mainCategory;

    private LinearLayout container;
    private LayoutInflater inflater;
    private InterfaceSelectCategory listener;



    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_category, container, false);
        this.inflater = inflater;
        this.container = (LinearLayout) view.findViewById(R.id.container_categorys);

        // Fetched before the branches below so that both the restore path and the highlighting in
        // buildRows can use it; it is null when no stored category has that id.
        savedCategory = Category.find(Category.class, listener.getCurrentCategoryId());

        parentStack = new ArrayList<>();

        if (savedCategory != null) {

            // A saved category with children is shown open, listing its own children; a leaf is
            // shown inside its parent, so the user sees it among its siblings.
            if (savedCategory.isHasChild()) {

                currentCategory = savedCategory;
                parentStack = currentCategory.getParentsStack(Category.find(Category.class,currentCategory.getParent()));
                children = Category.getAllByParent(currentCategory.getServerId());

            } else {

                Category parentSavedCategory = Category.find(Category.class, savedCategory.getParent());
                if (parentSavedCategory != null) {

                    currentCategory = parentSavedCategory;

                    // For a level-1 parent, the stack is built from the parent itself rather than
                    // from its parent.
                    if (currentCategory.getLevel() == 1) {

                        parentStack = currentCategory.getParentsStack(currentCategory);

                    } else {

                        parentStack = currentCategory.getParentsStack(Category.find(Category.class,currentCategory.getParent()));

                    }

                    children = Category.getAllByParent(currentCategory.getServerId());
                }
            }
        }



        Bundle bundle = this.getArguments();
        // A category in the arguments overrides the restored position: currentCategory is cleared,
        // so the list starts at that category's direct children with no ancestor rows.
        if (bundle != null) {

            mainCategory = Category.find(Category.class, bundle.getLong(ActivityMain.KEY_CATEGORY));
            mainChildren = Category.getAllByParent(mainCategory.getServerId());
            currentCategory = null;

        } else {

            // Without arguments, the header category is derived from the saved category's
            // ancestors: when the first stack entry is at level 2, its parent becomes
            // mainCategory; otherwise mainCategory keeps whatever value the field already holds.
            List<Category> stack = savedCategory.getParentsStack(Category.find(Category.class,savedCategory.getParent()));

            if (stack.get(0).getLevel() == 2) mainCategory = Category.find(Category.class, stack.get(0).getParent());
        }


        // currentCategory stays null when arguments were given, or when the saved category or its
        // parent was not found; in both cases the list shows mainCategory's children.
        if (currentCategory == null) {
            buildRows(mainCategory,null,mainChildren);
        } else {
            buildRows(currentCategory,parentStack,children);
        }

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host activity does not implement
        // InterfaceSelectCategory.
        listener = (InterfaceSelectCategory) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }



    /**
     * Adds the header row for mainCategory; its level is set to 1, which onClick uses to send the
     * user back to the category menu.
     */
    private void buildFirstRow(boolean drawShadow) {

        LinearRowCategory row = (LinearRowCategory) inflater.inflate(R.layout.item_category, null);

        TextView titleView = (TextView) row.findViewById(R.id.title);
        titleView.setText(mainCategory.getTitle());
        titleView.setTextColor(Color.WHITE);

        RelativeLayout relativeLayout = (RelativeLayout) row.findViewById(R.id.container_header);
        row.setLevel(1);
        row.setOnClickListener(this);

        // The sticky tag is set only when no ancestor rows follow the header.
        if (drawShadow) row.setTag("sticky");

        relativeLayout.setBackgroundColor(Color.TRANSPARENT);

        ImageView bgImageView = (ImageView) row.findViewById(R.id.img_background);
        ImageView arrowImg = (ImageView) row.findViewById(R.id.img_right_arrow_up);
        arrowImg.setVisibility(View.VISIBLE);

        try {

            // Frees the bitmap of the previous background before a new one is set; the exception
            // is expected when the view holds no BitmapDrawable.
            try {
                Bitmap oldBitmap = ((BitmapDrawable)bgImageView.getDrawable()).getBitmap();
                oldBitmap.recycle();
            } catch (Exception e) {}// no bitmap to recycle

            // The background is chosen by comparing the title with four string resources; any
            // other title leaves the image view unchanged.
            if (mainCategory.getTitle().equals(getString(R.string.title_goods))) {
                Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.background_cell_goods, null);
                bgImageView.setImageDrawable(drawable);
            } else if (mainCategory.getTitle().equals(getString(R.string.title_services))) {
                Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.background_cell_services, null);
                bgImageView.setImageDrawable(drawable);
            } else if (mainCategory.getTitle().equals(getString(R.string.title_property))) {
                Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.background_cell_property, null);
                bgImageView.setImageDrawable(drawable);
            } else if (mainCategory.getTitle().equals(getString(R.string.title_transport))) {
                Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.background_cell_transport, null);
                bgImageView.setImageDrawable(drawable);
            }

        } catch (OutOfMemoryError e) {
            // A background that fails to load for lack of memory is skipped, and the row is still
            // added below.
            e.printStackTrace();
        }

        container.addView(row);
    }

    /**
     * Rebuilds the whole list: every existing row is removed, then the header, the stack rows, an
     * optional row for the category itself and the child rows are added, in that order.
     */
    private void buildRows(Category category, List<Category> stack, List<Category> child) {

        this.children = child;
        container.removeViews(0, container.getChildCount());
        boolean drawShadow = false;

        // Example: a null or empty stack, or a stack holding only one level-1 entry, gives true; a
        // stack of a level-1 and a level-2 entry gives false, and the last ancestor row carries
        // the sticky tag instead.
        if (stack == null || stack.size() == 0 || (stack.size() == 1 && stack.get(0).getLevel() == 1)) drawShadow = true;

        buildFirstRow(drawShadow);

        if (stack != null) {

            for (int i = 0; i < stack.size(); i++) {

                Category cat = stack.get(i);

                // Level-1 entries are skipped because the header row already stands for the top
                // level.
                if (cat.getLevel() != 1) {

                    LinearRowCategory row = (LinearRowCategory) inflater.inflate(R.layout.item_category, null);
                    row.setCategoryId(cat.getServerId());
                    row.setRowBackgroundColor(cat.getLevel());
                    row.setOnClickListener(this);
                    row.setHasChild(true);
                    // Ancestor rows are marked open, so clicking one in onClick moves up to that
                    // ancestor's parent.
                    row.setIsOpen(true);

                    if (i == stack.size() - 1) row.setTag("sticky");

                    TextView titleTextView = (TextView) row.findViewById(R.id.title);
                    titleTextView.setText(cat.getTitle());

                    ImageView arrowImg = (ImageView) row.findViewById(R.id.img_right_arrow_up);
                    arrowImg.setColorFilter(Color.GRAY);
                    arrowImg.setVisibility(View.VISIBLE);
                    container.addView(row);

                }
            }
        }

        // A row for the category itself, titled with getAllTitle and marked as having no children,
        // is added only when the host's tag equals ActivityMain.TAG and the category is below
        // level 1.
        if (listener.getTag().equals(ActivityMain.TAG) && category.getLevel() > 1) {

            LinearRowCategory row = (LinearRowCategory) inflater.inflate(R.layout.item_category, null);
            row.setCategoryId(category.getServerId());
            row.setBackgroundColor(Color.WHITE);
            row.setOnClickListener(this);
            row.setHasChild(false);
            if (Category.find(Category.class,row.getCategoryId()) == savedCategory)
                 ((TextView) row.findViewById(R.id.title)).setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
            row.findViewById(R.id.shadow).setVisibility(View.VISIBLE);
            TextView titleTextView = (TextView) row.findViewById(R.id.title);
            titleTextView.setText(category.getAllTitle());
            container.addView(row);
        }

        if (child != null) {

            for (int i = 0; i < child.size(); i++) {

                Category cat = child.get(i);

                LinearRowCategory row = (LinearRowCategory) inflater.inflate(R.layout.item_category, null);

                row.setCategoryId(cat.getServerId());
                row.setBackgroundColor(Color.WHITE);
                row.setOnClickListener(this);
                // Only the first child carries the shadow, and only when no ancestor rows were
                // drawn.
                if (i == 0 && drawShadow) row.findViewById(R.id.shadow).setVisibility(View.VISIBLE);

                ImageView arrowImg = (ImageView) row.findViewById(R.id.img_right_arrow_down);

                if (cat.isHasChild()) {

                    row.setHasChild(true);

                    // A child that is an ancestor of the saved category is drawn in the primary
                    // colour.
                    if (parentStack != null && parentStack.contains(Category.find(Category.class,row.getCategoryId()))) {
                        ((TextView) row.findViewById(R.id.title)).setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
                        arrowImg.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorPrimary));
                        arrowImg.setVisibility(View.VISIBLE);
                    }

                    // A child with children still gets a visible gray arrow when the highlight
                    // above did not show one.
                    if (arrowImg.getVisibility() == View.GONE) {
                        arrowImg.setColorFilter(Color.GRAY);
                        arrowImg.setVisibility(View.VISIBLE);
                    }

                } else {

                    row.setHasChild(false);

                    if (Category.find(Category.class,row.getCategoryId()) == savedCategory)
                        ((TextView) row.findViewById(R.id.title)).setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));

                }

                TextView titleTextView = (TextView) row.findViewById(R.id.title);
                titleTextView.setText(cat.getTitle());
                container.addView(row);
            }
        }
    }

    @Override
    public void onClick(View v) {

        LinearRowCategory row = (LinearRowCategory) v;

        // Level 1 marks the header row from buildFirstRow, the only row here on which setLevel is
        // called.
        if (row.getLevel() == 1) {

            listener.changeFragment(FragmentMenuCategorys.TAG,false,null,null);

        } else {

            Category cat = Category.find(Category.class,row.getCategoryId()),parent;

            // A row without children ends browsing and opens the search screen filtered by that
            // category.
            if (!row.isHasChild()) {

                listener.changeFragment(FragmentSearch.TAG, false, cat,FragmentSearch.StatusGrid.CATEGORY);

            } else {

                // An open row is an ancestor that is already shown, so clicking it moves the list
                // up one level and rebuilds it around the children of that ancestor's parent.
                if (row.isOpen()) cat = Category.find(Category.class,cat.getParent());

                List<Category> children = Category.getAllByParent(cat.getServerId());
                parent = Category.find(Category.class, cat.getParent());

                // A category without a parent is rebuilt with no ancestor rows.
                if (parent != null ) {

                    List<Category> stack = new ArrayList<Category>();
                    if (cat != null) stack = cat.getParentsStack(parent);

                    buildRows(cat,stack,children);

                } else {

                    buildRows(cat,null,children);
                }
            }
        }
    }
}
