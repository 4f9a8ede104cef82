/*
 * Lets the user pick a category and hands its server id back to the activity that started it. The
 * starting id comes from the "categoryid" intent extra or from saved state. A non-zero id opens
 * the category fragment and zero opens the category menu. changeFragment runs here at start and is
 * also reachable through the implemented selection interface, together with the getter and setter
 * for the current id. The "Search" target ends the activity with RESULT_OK and the id in the
 * "categoryid" extra.
 */
package activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.mifors.akano.R;

import fragments.FragmentCategory;
import fragments.FragmentMenuCategorys;
import fragments.FragmentSearch;

import interfaces.InterfaceSelectCategory;

import managers.ManagerApplication;
import managers.ManagerShared;

import model.Category;

public class ActivityChooseCategory extends AppCompatActivity implements InterfaceSelectCategory, View.OnClickListener {

    public static final String TAG = "ActivityChooseCategory";
    public static final int REQUEST_CODE_CATEGORY = 400;

    /**
     * Server id of the chosen category, where 0 means none. It is returned to the caller when the
     * activity closes.
     */
    private Long currentCategoryId;
    private FragmentManager fragmentManager;
    private ManagerShared sharedManager;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_category);

        // A missing extra gives 0, which selects the category menu below.
        currentCategoryId = getIntent().getLongExtra("categoryid", 0);

        findViewById(R.id.toolbar_img).setOnClickListener(this);

        // After recreation the saved id replaces the intent value, so the choice made before a
        // rotation is kept.
        if (savedInstanceState != null) {
            currentCategoryId = savedInstanceState.getLong("categoryid");
        }

        fragmentManager = getSupportFragmentManager();
        sharedManager = ManagerApplication.getInstance().getSharedManager();

        if(currentCategoryId!=0) {
            changeFragment("Categorys", true, null, null);
        } else {
            changeFragment("MenuCategorys", true, null, null);
        }
    }

    @Override
    public void changeFragment(@NonNull String fragTag, @NonNull boolean addToBackStack, @Nullable Category category, @Nullable FragmentSearch.StatusGrid status) {
        FragmentTransaction ft = fragmentManager.beginTransaction();

        Fragment fragment = null;

        switch (fragTag) {
            case "Search":

                // With neither a category nor a status the id is reset to 0. With only a status
                // the current id is kept unchanged.
                if(category==null && status==null){
                    setCurrentCategoryId(0L);
                }

                if(category!=null){
                    setCurrentCategoryId(category.getServerId());
                }

                closeChooseCategoryActivity(true);
                break;
            case "Categorys":

                fragment = new FragmentCategory();

                Bundle args = new Bundle();
                if (category != null) {
                    args.putLong("key_category", category.getServerId());
                }

                // Arguments are attached only when something was passed. With only a status the
                // fragment gets an empty bundle, and "key_category" is absent.
                if(category!=null || status!=null) {
                    fragment.setArguments(args);
                }
                break;
            default:
                fragment = new FragmentMenuCategorys();
                break;
        }

        if (fragment != null) {
            ft.replace(R.id.container_fragment, fragment);
            // commitAllowingStateLoss does not throw if the activity state has already been saved.
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.toolbar_img:
                onBackPressed();
                break;
        }
    }

    /**
     * Passing false does nothing and leaves the activity open.
     */
    private void closeChooseCategoryActivity(boolean isSuccessful){
        if(isSuccessful) {
            Intent intent = new Intent();
            intent.putExtra("categoryid", currentCategoryId);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void setCurrentCategoryId(Long categoryId) {
        currentCategoryId = categoryId;
    }

    @Override
    public Long getCurrentCategoryId() {
        return currentCategoryId;
    }

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The current id is saved so onCreate can restore it in preference to the intent extra.
        outState.putLong("categoryid", currentCategoryId);
        super.onSaveInstanceState(outState);
    }
}
