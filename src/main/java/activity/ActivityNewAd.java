/*
 * Runs a three-step editor that creates a new ad draft or edits an existing one. The steps are:
 * main fields with category and locations, category-driven attributes with free-form key/value
 * rows, and a grid of up to ten photo, video and 3D items. onCreate takes the ad id from the
 * intent or from shared preferences, loads or creates the Ad row, builds the attribute views and
 * the media grid, then restores the step stored under KEY_CURRENT_STATE. Step changes, back
 * presses and most media edits call saveAdLocal to copy what is on screen into the Ad and its
 * gallery rows, then send a draft (status 0) to the server when online. Publishing sends status 1,
 * and callbackSaveAdOnServer finishes the activity when the server confirms. The grid list and the
 * gridCells view list are index-aligned, so item i is always drawn into cell i.
 */
package activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mifors.akano.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import comparators.CustomComparatorAdatrSort;

import fragments.FragmentDialogVideo;

import interfaces.InterfaceDialogClear;
import interfaces.InterfaceDialogClick;
import interfaces.InterfaceItemFilter;
import interfaces.InterfaceItemNewAd;
import interfaces.InterfaceUpdateItemNewad;

import io.fabric.sdk.android.Fabric;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import managers.ManagerAlertDialog;
import managers.ManagerApplication;
import managers.ManagerCalendar;
import managers.ManagerFile;
import managers.ManagerJSONParsing;
import managers.ManagerLocation;
import managers.ManagerNet;
import managers.ManagerProgressDialog;
import managers.ManagerXmlParser;

import model.Ad;
import model.AdValue;
import model.Adatr;
import model.AdatrGroup;
import model.Adclass;
import model.AtrValue;
import model.Category;
import model.Contur;
import model.FreeAtrValue;
import model.ItemGalery;
import model.ItemNewAdMedia;
import model.Option;
import model.TypeAdValue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ui.ContainerLocations;
import ui.ItemFilterAdatrGroup;
import ui.ItemNewAd;
import ui.ItemNewAdAttr;
import ui.ItemNewAdAttrMy;
import ui.ItemNewAdAttrNumber;

public class ActivityNewAd extends AppCompatActivity implements View.OnClickListener, InterfaceUpdateItemNewad, InterfaceDialogClick, InterfaceDialogClear
{
    /**
     * Intent extra holding the ad's local row id, which onCreate queries as "id=?"; a missing
     * extra or 0 makes onCreate create a fresh draft instead.
     */
    public static final String KEY_AD_LOCAL_ID = "ad_ecxtract_id";
    /**
     * Shared-preferences key for the visible step ("main", "attrs" or "media"); it is persisted so
     * the step survives recreation, and resetState writes "" to it.
     */
    public static final String KEY_CURRENT_STATE = "current_state";
    /**
     * Shared-preferences fallback for the ad id when the activity starts without extras; onDestroy
     * and resetState write 0 here, so a later plain launch starts a new draft.
     */
    public static final String KEY_SELECTED_AD = "selected_ad";
    /**
     * Result extras exchanged with ActivityNewAdEditMedia: the media type and uri are sent out,
     * and the delete/replace flags and source uri are read back in onActivityResult.
     */
    public static final String KEY_EXTRA_TYPE_MEDIA = "type";
    public static final String KEY_EXTRA_URI = "uri";
    public static final String KEY_EXTRA_URI_SOURCE = "urisource";
    public static final String KEY_EXTRA_DELETE = "delete";
    public static final String KEY_EXTRA_REPLACE = "replace";
    /**
     * Public request codes; REQUEST_CODE_OPEN_MEDIA is also used when the media editor is started
     * from targetBigUri.
     */
    public static final int REQUEST_CODE_CATEGORY = 400;
    public static final int REQUEST_CODE_OPEN_MEDIA = 401;
    public static final int REQUEST_CODE_LOCATION_CHECK = 402;
    private static final String TAG = "AKANO [" + ActivityNewAd.class.getSimpleName() + "]";

    /**
     * Private request codes for the gallery picker, camera capture and the two runtime-permission
     * prompts.
     */
    private final int REQUEST_CODE_GALLERY = 301;
    private final int REQUEST_CODE_GALLERY_KITKAT = 3015;
    private final int REQUEST_CODE_CAMERA = 302;
    private final int REQUEST_CODE_ASK_PERMISSIONS_CAMERA = 123;
    private final int REQUEST_CODE_ASK_PERMISSIONS_GALLERY = 125;

    /**
     * Cached copy of the current step; getCurrentState reads shared preferences rather than this
     * field, so setCurrentState keeps both in step.
     */
    private String currentState;
    private Ad currentAd;
    /**
     * Local row id of the ad being edited; 0 means no ad was passed in and createNewAd supplies
     * one.
     */
    private long currentAdId = 0;
    private Category currentCategory;

    private View btnAddAttrs, btnNextAttrs, btnNextMain, btnPublish;
    private View btnPhoto, btnVideo, btn3d, btnBack, btnClose;
    private LinearLayout containerMain, containerAttrs, containerMy;
    private RelativeLayout containerShowAddmedia;
    /**
     * Number given to the next free-attribute row; setAttrs resets it to the count loaded from the
     * database and each "add attribute" tap increments it first.
     */
    private int countFreeAtr = 0;
    private EditText description, name, cost;
    private TextView descriptionLeftSymbols;
    /**
     * Gallery rows loaded for the current ad in initGrid, including rows already marked deleted
     * (status 1), which initGrid filters out.
     */
    private ArrayList<ItemGalery> arrayItemsGallery;
    /**
     * Media items in display order; item i is drawn in gridCells.get(i), and the photo/video/3D
     * buttons refuse new items once it holds ten.
     */
    private ArrayList<ItemNewAdMedia> grid = new ArrayList<>();
    /**
     * Square cell views collected row by row in initGrid; the order of collection defines each
     * cell's index.
     */
    private ArrayList<RelativeLayout> gridCells;
    private List<FreeAtrValue> freeAtrs;
    private ContainerLocations containerLocations;
    /**
     * Side length in pixels of one square grid cell, computed in initGrid and reused for every
     * Picasso resize.
     */
    private int measuredWidth;
    private FragmentDialogVideo fragmentDialogVideo;
    /**
     * Kind of media being added: 0 photo, 1 video, 2 3D, set by the three media buttons and read
     * in onActivityResult and createMediaItem.
     */
    private int currentMediaType;
    /**
     * Thumbnail address and link of the video being added; the video handlers fill them in before
     * target is loaded, and target reads them to build the grid item.
     */
    private String addingThumbnail, addingUrl;
    /**
     * Remote grid item whose full-size image targetBigUri is downloading; targetBigUri rewrites
     * its uris to the local copy.
     */
    private ItemNewAdMedia openingMedia;

    /**
     * Destination the camera app writes the photo to; it is read back in the REQUEST_CODE_CAMERA
     * branch because that result carries no image data of its own.
     */
    private Uri outputFileUri;
    /**
     * Static flag set just before the camera is launched and cleared on every activity result; it
     * is only read for logging in onDestroy.
     */
    private static boolean isOpenCamera;    //открывали камеру

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        // setupInterface must run before the ad is loaded, because updateCategory and setAttrs
        // fill containers that it looks up.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_ad);
        Log.d(TAG, "[onCreate]");
        if (savedInstanceState != null)
        {
            outputFileUri = savedInstanceState.getParcelable("output_file_uri");
            currentMediaType = savedInstanceState.getInt("current_media_type");
        }

        // Analytics failures are caught here so that they can never stop the screen from opening.
        try
        {
            if (!Fabric.isInitialized())
            {
                Fabric.with(this, new Crashlytics());
            }
            Answers.getInstance().logCustom(new CustomEvent("ActivityNewAd"));
            Bundle bundle = new Bundle();
            bundle.putString("value", "Add new ad");
            FirebaseAnalytics.getInstance(this).logEvent("view_item", bundle);
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        // With extras present, a missing key still yields 0 through the default, which leads to a
        // new draft below.
        if (getIntent().getExtras() != null)
        {
            Log.d(TAG, "[onCreate] Получаем из интента выбранное объявление");
            currentAdId = getIntent().getExtras().getLong(KEY_AD_LOCAL_ID, 0);
        } else     //если вышли с этого окна а потом вернулись
        {
            Log.d(TAG, "[onCreate] Грузим из шаред выбранное объявление");
            currentAdId = ManagerApplication.getInstance().getSharedManager().getValueLong(KEY_SELECTED_AD);
        }

        Log.d(TAG, "[onCreate] currentAd = : " + currentAdId);
        setupInterface();

        // For an existing ad, updateCategory rebuilds the attribute views before setAttrs fills
        // them, since setAttrs finds those views by tag inside containerAttrs.
        if (currentAdId != 0)
        {
            currentAd = new Select().from(Ad.class).where("id=?", currentAdId).executeSingle();
            currentCategory = Category.find(Category.class, currentAd.getCategory());
            updateCategory();
            setAttrs();
        } else
        {
            createNewAd();
        }

        // The grid is built only after currentAd is known, because it loads the gallery rows whose
        // parent is that ad.
        initGrid();

        // The step comes from shared preferences, so returning to an unfinished ad reopens the
        // same step; a missing or empty value falls back to "main".
        currentState = getCurrentState();
        if (TextUtils.isEmpty(currentState))
        {
            setCurrentState("main");
        }
        Log.d(TAG, "[onCreate]  Текущее окно currentState = " + currentState);
        changeState(currentState);
        // Runs after changeState and needs currentAd set, since it copies the ad's saved title,
        // price, address, description and locations into the form.
        setupLastSelectionData();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The camera app may be in front while this screen is destroyed; its file and the kind
        // of media being added are kept.
        outState.putParcelable("output_file_uri", outputFileUri);
        outState.putInt("current_media_type", currentMediaType);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, "On configuration change");
        switch (newConfig.orientation)
        {
            case Configuration.ORIENTATION_LANDSCAPE:
                lockScreenRotation(Configuration.ORIENTATION_LANDSCAPE);
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                lockScreenRotation(Configuration.ORIENTATION_PORTRAIT);
                break;
        }
    }

    private void lockScreenRotation(int orientation)
    {
        switch (orientation)
        {
            case Configuration.ORIENTATION_PORTRAIT:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                //принудительно ставим портретную ориентацию
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        isOpenCamera = false;
        Log.d(TAG, "[onActivityResult] requestCode = " + requestCode + "  resultCode = " + resultCode);
        if (resultCode == RESULT_OK)
        {
            // A new category rebuilds containerAttrs from scratch in updateCategory, so attribute
            // choices made on screen for the old category are dropped.
            if (requestCode == REQUEST_CODE_CATEGORY && data != null)
            {
                Long categoryId = data.getLongExtra("categoryid", 0);
                currentCategory = Category.find(Category.class, categoryId);
                updateCategory();
            } else if (requestCode == REQUEST_CODE_GALLERY && data != null && data.getData() != null)
            {
                Uri mediaUri = data.getData();

                Log.d(TAG, "[onActivityResult] REQUEST_CODE_GALLERY  mediaUri= " + mediaUri);

                if (currentMediaType == 0)
                {
                    Log.d(TAG, "[onActivityResult] currentMediaType = " + currentMediaType + " ItemGalery.TYPE_PHOTO");
                    openCrop(mediaUri);
                } else
                {
                    Log.d(TAG, "[onActivityResult] currentMediaType = " + currentMediaType);
                    Uri newUri = createImageFileFromUri(mediaUri);
                    if (newUri != null)
                    {
                        createMediaItem(newUri);
                    }
                }
            } else if (requestCode == REQUEST_CODE_CAMERA)
            {
                if (currentMediaType == 0)
                {
                    Log.d(TAG, "[onActivityResult] REQUEST_CODE_CAMERA  currentMediaType = " + currentMediaType + "  ItemGalery.TYPE_PHOTO  ");
                    openCrop(outputFileUri);
                } else
                {
                    Log.d(TAG, "[onActivityResult] REQUEST_CODE_CAMERA  currentMediaType= " + currentMediaType);
                    Uri newUri = createImageFileFromUri(outputFileUri);
                    if (newUri != null)
                    {
                        createMediaItem(newUri);
                    }
                }
            } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE)
            {
                Log.d(TAG, "[onActivityResult] CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE");

                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                Uri resultUri = result.getUri();
                Log.d(TAG, "[onActivityResult] result.getUri() = " + resultUri);


                createMediaItem(resultUri);
                saveChangesAdToServerAndLocal(true, R.string.title_save_changes);
            } else if (requestCode == REQUEST_CODE_OPEN_MEDIA && data != null)
            {
                Log.d(TAG, "[onActivityResult] REQUEST_CODE_OPEN_MEDIA");

                boolean delete = data.getBooleanExtra(KEY_EXTRA_DELETE, false);
                boolean isReplace = data.getBooleanExtra(KEY_EXTRA_REPLACE, false);
                String uriSourceString = data.getStringExtra(KEY_EXTRA_URI_SOURCE);

                Log.d(TAG, "[onActivityResult] delete = " + delete + "  isReplace = " + isReplace + "  uri = " + uriSourceString);

                if (!TextUtils.isEmpty(uriSourceString))
                {
                    Uri uriSource = Uri.parse(uriSourceString);
                    Log.d(TAG, "[onActivityResult] uriSource = " + uriSource);
                    if (delete)
                    {
                        // Deletion is saved locally only; the server learns of it on the next full
                        // save.
                        deleteCellFromGridByUri(uriSource);
                        saveAdLocal();
                    } else if (isReplace)
                    {
                        // Replacement swaps both uris of the matching item to the new uri and then
                        // syncs with a progress dialog.
                        updateCellGridByUri(data.getStringExtra(KEY_EXTRA_URI), uriSource);
                        saveChangesAdToServerAndLocal(true, R.string.title_save_changes);
                    }
                }
            } else if (requestCode == REQUEST_CODE_LOCATION_CHECK)      //активити выбрать локацию
            {
                Log.d(TAG, "[onActivityResult] REQUEST_CODE_LOCATION_CHECK");

                if (containerLocations != null && data != null)
                {
                    long[] ids = data.getLongArrayExtra(ActivityLocationSuggestion.KEY_IDS);
                    List<Contur> conturs = new ArrayList<>();

                    StringBuilder builder = new StringBuilder();
                    for (int i = 0; i < ids.length; i++)
                    {
                        conturs.add(Contur.find(Contur.class, ids[i]));
                        builder.append(ids[i]);
                        builder.append(";");
                    }

                    if (containerLocations instanceof InterfaceItemFilter)
                    {
                        containerLocations.checkLoadLocations(builder.toString(), false);
                    }

                    if (currentAd != null)
                    {
                        currentAd.setLocations(builder.toString());
                        currentAd.save();
                    }
                }
            }
        }
    }

    /**
     * Only the first item whose big uri matches is removed. Server-backed items are marked status
     * 1 through updateLocalItemGallery, while local-only items have their row found by local id
     * and set to status 1. initGrid skips status-1 rows, so the item stays hidden on reload.
     */
    private void deleteCellFromGridByUri(Uri uriSource)
    {
        Log.d(TAG, "[deleteCellFromGridByUri] uri =  " + uriSource);
        int i = 0;
        for (; i < grid.size(); i++)
        {
            if (uriSource.equals(grid.get(i).getUriBig()))
            {
                if (grid.get(i).getServerId() != 0)
                {
                    updateLocalItemGallery(grid.get(i), 1);
                    grid.remove(i);
                } else
                {
                    ItemGalery itemToDel = ItemGalery.findById(ItemGalery.class, grid.get(i).getLocalId());
                    itemToDel.setStatus(1);
                    itemToDel.save();
                    grid.remove(i);
                }
                // Every later item shifted left by one, so the grid is redrawn from the freed
                // index onward; the return stops the loop before it reads a shifted index.
                updateGrid(i);
                return;
            }
        }
    }

    /**
     * An empty new uri does nothing. Otherwise the matching item takes the new uri as both its
     * small and big image and is persisted with status 2, the same status used for newly added
     * items.
     */
    private void updateCellGridByUri(String uriString, Uri uriSource)
    {
        if (!TextUtils.isEmpty(uriString))
        {
            Uri uri = Uri.parse(uriString);

            for (int i = 0; i < grid.size(); i++)
            {
                ItemNewAdMedia item = grid.get(i);
                if (uriSource.equals(item.getUriBig()))
                {
                    item.setUri(uri);
                    item.setUriBig(uri);

                    updateLocalItemGallery(item, 2);

                    grid.set(i, item);

                    // The cache entry is invalidated first, so an edited file written to the same
                    // uri is not served from Picasso's memory cache; only this one cell is
                    // reloaded.
                    Picasso.with(ActivityNewAd.this).invalidate(uri);
                    Picasso.with(ActivityNewAd.this)
                            .load(uri)
                            .resize(measuredWidth, measuredWidth)
                            .centerCrop()
                            .into((ImageView) gridCells.get(i).getChildAt(0));


                    return;
                }
            }
        }
    }

    @Override
    protected void onResume()
    {
        // Each resume asks the server for an id while the ad is still a local draft, so an offline
        // start is retried on the next resume.
        super.onResume();
        Log.d(TAG, "[onResume]");
        checkServerId();
    }

    @Override
    public void onDestroy()
    {
        // Cancels the video thumbnail load and drops pending messages from every handler, so no
        // callback touches this activity after it is destroyed. It also zeroes the stored ad id so
        // the next launch without extras starts a new ad.
        Log.d(TAG, "[onDestroy] isOpenCamera = " + isOpenCamera);
        //чтобы таргет не сработал на уничтоженном объекте
        Picasso.with(this).cancelRequest(target);

        ManagerApplication.getInstance().getSharedManager().putKeyLong(KEY_SELECTED_AD, 0);
        callbackCompleteLoadImage.removeCallbacksAndMessages(null);
        callbackRutube.removeCallbacksAndMessages(null);
        callbackSaveAdOnServer.removeCallbacksAndMessages(null);
        callbackVimeo.removeCallbacksAndMessages(null);

        super.onDestroy();
    }


    @Override
    protected void onPause()
    {
        super.onPause();
        Log.d(TAG, "[onPause]");
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        Log.d(TAG, "[onStop]");
    }

    @Override
    public void onStart()
    {
        super.onStart();
        Log.d(TAG, "[onStart]");
    }


    private void setupInterface()
    {
        btnBack = findViewById(R.id.newad_btn_back);
        btnBack.setOnClickListener(this);
        btnClose = findViewById(R.id.newad_btn_close);
        btnClose.setOnClickListener(this);
        btnNextMain = findViewById(R.id.newad_btn_next_main);
        btnNextMain.setOnClickListener(this);
        btnAddAttrs = findViewById(R.id.newad_btn_add_attrs);
        btnAddAttrs.setOnClickListener(this);
        btnNextAttrs = findViewById(R.id.newad_btn_next_attrs);
        btnNextAttrs.setOnClickListener(this);
        btnPublish = findViewById(R.id.newad_btn_publish);
        btnPublish.setOnClickListener(this);

        btnPhoto = findViewById(R.id.newad_btn_photo);
        btnPhoto.setOnClickListener(this);
        btnVideo = findViewById(R.id.newad_btn_video);
        btnVideo.setOnClickListener(this);
        btn3d = findViewById(R.id.newad_btn_3d);
        btn3d.setOnClickListener(this);

        findViewById(R.id.newad_addmedia_cancel).setOnClickListener(this);
        findViewById(R.id.newad_addmedia_cancel_field).setOnClickListener(this);
        findViewById(R.id.newad_addmedia_gallery).setOnClickListener(this);
        findViewById(R.id.newad_addmedia_camera).setOnClickListener(this);

        containerMain = findViewById(R.id.newad_container_main);
        containerAttrs = findViewById(R.id.newad_container_attrs);
        containerMy = findViewById(R.id.newad_container_my);
        containerShowAddmedia = findViewById(R.id.container_show_addmedia);

        ((TextInputLayout) findViewById(R.id.input_name_layout)).setHintAnimationEnabled(false);
        ((TextInputLayout) findViewById(R.id.input_cost_layout)).setHintAnimationEnabled(false);
        ((TextInputLayout) findViewById(R.id.input_address_layout)).setHintAnimationEnabled(false);
        ((TextInputLayout) findViewById(R.id.input_description_layout)).setHintAnimationEnabled(false);

        description = findViewById(R.id.input_description);
        descriptionLeftSymbols = (TextView) findViewById(R.id.newad_description_left_symbols);
        description.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Keeps the description under 350 characters. Text longer than 350 is cut from
                // index 349 to the end, so pasting 400 characters leaves 349, and the counter then
                // shows 350 - 349 = 1.
                if (s.toString().length() > 350)
                {
                    s.delete(349, s.toString().length());
                }

                // The counter reads "remaining" as 350 minus the current length, placed between
                // two localized words.
                String string = getResources().getString(R.string.newad_eshe) + " " + (350 - s.toString().length()) + " " + getResources().getString(R.string.newad_simvolov);
                descriptionLeftSymbols.setText(string);
            }
        });


        name = findViewById(R.id.input_name);
        name.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Over 70 characters, one character at index 69 is removed. Typing a 71st
                // character drops the 70th and keeps the new one at the end, and each deletion
                // re-enters this watcher until 70 remain.
                if (s.toString().length() > 70)
                {
                    s.delete(69, 70);
                }
            }
        });

        cost = findViewById(R.id.input_cost);
        cost.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(final Editable s)
            {
                // Safe deal is switched on and enabled when the price is at least 500, and
                // switched off and disabled below that or when the field is empty. For example
                // "499.99" turns it off and "500" turns it on; text that does not parse leaves the
                // switch as it was.
                try
                {
                    if (s.toString().length() == 0)
                    {
                        updateSafeDeal(false);
                    } else
                    {
                        if (Double.parseDouble(s.toString()) >= 500)
                        {
                            updateSafeDeal(true);
                        } else
                        {
                            updateSafeDeal(false);
                        }
                    }
                } catch (Exception e)
                {
                    //пользователь ввел невалидную строку а не число

                    Log.d(TAG, "Ошибка парсинга цены из поля!!");
                }
            }
        });
    }

    private void setupLastSelectionData()
    {
        if (currentAd != null)
        {
            ((EditText) findViewById(R.id.input_name)).setText(currentAd.getTitle());
            ((EditText) findViewById(R.id.input_cost)).setText(String.valueOf(currentAd.getPrice()));
            ((SwitchCompat) findViewById(R.id.switcher_safe_deal)).setChecked(currentAd.isSafeDeal());
            ((EditText) findViewById(R.id.input_address)).setText(currentAd.getAddress());
            ((EditText) findViewById(R.id.input_description)).setText(currentAd.getBody());

            // Setting the price text above fires the cost watcher, which overwrites the switch
            // from the price; this line then reapplies the stored safe-deal flag, both checked and
            // enabled state.
            updateSafeDeal(currentAd.isSafeDeal());
        }

        // Tapping the location view goes through onClickTown to the location picker, whose result
        // is handled under REQUEST_CODE_LOCATION_CHECK.
        containerLocations = new ContainerLocations(this, onClickTown);

        //если у объявления локации не заданы, то берем все свои текущие локации
        if (TextUtils.isEmpty(currentAd.getLocations()))
        {
            // With no stored locations, the user's own current locations are shown without
            // districts or metro and written into the ad, so the first save already carries them.
            Log.d(TAG, "Нет геолокации ставим свою текущую");
            containerLocations.setIsDrawDistrictMetro(false);

            containerLocations.update(Contur.getAllMyLocation(true));

            if (currentAd != null)
            {
                currentAd.setLocations(ManagerLocation.getCurrentLocations());
                currentAd.save();
            }
        } else
        {
            Log.d(TAG, "Есть геолокация: " + currentAd.getLocations());
            // Stored locations use the same semicolon-joined id string that onActivityResult
            // writes.
            containerLocations.checkLoadLocations(currentAd.getLocations(), false);
        }

        ((LinearLayout) findViewById(R.id.container_locations)).addView(containerLocations);
    }

    private void updateSafeDeal(boolean enabled)
    {
        findViewById(R.id.switcher_safe_deal).setEnabled(enabled);
        ((SwitchCompat) findViewById(R.id.switcher_safe_deal)).setChecked(enabled);
    }

    private void createNewAd()
    {
        Log.i(TAG, "[createNewAd]");
        Ad ad = new Ad();
        ad.setServerId(System.currentTimeMillis());
        ad.setLocalDraft(true);
        ad.setStatusSynchronize(Ad.NOT_SYNCHRONIZE);
        ad.setStatus(0);
        ad.save();
        currentAd = ad;

        Log.i(TAG, "[createNewAd] Result create ad: " + currentAd.toString());
    }

    private void checkServerId()
    {
        if (currentAd.isLocalDraft())
        {
            responseGetNewServerIdFromServer();
        }
    }

    public void chooseCategory(View v)
    {
        Intent intent = new Intent(this, ActivityChooseCategory.class);
        if (currentCategory != null)
        {
            intent.putExtra("categoryid", currentCategory.getServerId());
        }
        startActivityForResult(intent, REQUEST_CODE_CATEGORY);
    }

    private void changeState(String state)
    {
        findViewById(R.id.newad_main).setVisibility(View.GONE);
        findViewById(R.id.newad_attrs).setVisibility(View.GONE);
        findViewById(R.id.newad_media).setVisibility(View.GONE);
        if ("main".equals(state))
        {
            setCurrentState("main");
            findViewById(R.id.newad_main).setVisibility(View.VISIBLE);
        } else if ("attrs".equals(state))
        {
            setCurrentState("attrs");
            findViewById(R.id.newad_attrs).setVisibility(View.VISIBLE);
        } else if ("media".equals(state))
        {
            setCurrentState("media");
            findViewById(R.id.newad_media).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void updateSingle(LinearLayout container, ArrayList<String> stringArrayList, String tag)
    {

    }

    private void resetState()
    {
        setCurrentState("");
        ManagerApplication.getInstance().getSharedManager().putKeyLong(KEY_SELECTED_AD, 0);
    }

    private void updateCategory()
    {
        if (currentCategory != null)
        {
            updateAttrs();
            ((TextView) findViewById(R.id.newad_category)).setText(currentCategory.getTitle());
            findViewById(R.id.newad_category_title).setVisibility(View.VISIBLE);

            Category cat = currentCategory;
            // Every parent id must resolve to a category, otherwise cat becomes null and getParent
            // throws.
            while (cat.getParent() != 0)
            {
                cat = Category.find(Category.class, cat.getParent());
            }

            TextInputLayout addressLayout = (TextInputLayout) findViewById(R.id.input_address_layout);

            if (cat.getTitle().equals(getString(R.string.title_property)))
            {
                addressLayout.setHint(getString(R.string.newad_address) + "*");
                // Every child of containerMain is cast to ItemNewAd, so that container may hold
                // only such views.
                for (int i = 0; i < containerMain.getChildCount(); i++)
                {
                    ItemNewAd itemNewAd = (ItemNewAd) containerMain.getChildAt(i);
                    itemNewAd.updateViewWithRequired(true);
                }
            } else
            {
                addressLayout.setHint(getString(R.string.newad_address));
                for (int i = 0; i < containerMain.getChildCount(); i++)
                {
                    ItemNewAd itemNewAd = (ItemNewAd) containerMain.getChildAt(i);
                    itemNewAd.updateViewWithRequired(false);
                }
            }
        } else
        {
            ((TextView) findViewById(R.id.newad_category)).setText(getResources().getString(R.string.newad_category));
            findViewById(R.id.newad_category_title).setVisibility(View.GONE);
        }
    }

    private void updateAttrs()
    {
        containerAttrs.removeAllViews();
        if (currentCategory != null)
        {
            Adclass adclass = Adclass.find(Adclass.class, currentCategory.getAdClassId());
            if (adclass != null)
            {
                List<Adatr> listAdatr = Adatr.getAllByAdClass(adclass);

                Collections.sort(listAdatr, new CustomComparatorAdatrSort());

                Adatr adatr;
                AdValue adValue;
                for (int i = 0; i < listAdatr.size(); i++)
                {
                    adatr = listAdatr.get(i);
                    // Attributes with server ids 287 and 288 never get a view.
                    if (adatr.getServerId() != 287 && adatr.getServerId() != 288)  //исключаем атрибуты 287 и 288
                    {
                        adValue = null;
                        // An attribute without its own atts definition borrows its parent's parsed
                        // definition but keeps its own title; without a parent it is skipped.
                        if (TextUtils.isEmpty(adatr.getAtts()))
                        {
                            Adatr parent = Adatr.find(Adatr.class, adatr.getParentId());
                            if (parent != null)
                            {
                                adValue = ManagerXmlParser.parseAtts(parent.getAtts(), parent);
                                adValue.setTitle(adatr.getTitle());
                            }
                        } else
                        {
                            adValue = ManagerXmlParser.parseAtts(adatr.getAtts(), adatr);
                        }

                        try
                        {
                            if (adValue != null && adValue.getEdit() != null)
                            {
                                if (adValue.getEdit().getTypeEdit() == TypeAdValue.TypeEdit.SELECT || adValue.getEdit().getTypeEdit() == TypeAdValue.TypeEdit.SUBSELECT)
                                {
                                    ItemNewAdAttr itemNewAdAttr = new ItemNewAdAttr(this, adatr, adValue);
                                    containerAttrs.addView(itemNewAdAttr);
                                } else if (adValue.getEdit().getTypeEdit() == TypeAdValue.TypeEdit.INTEGER || adValue.getEdit().getTypeEdit() == TypeAdValue.TypeEdit.DOUBLE)
                                {
                                    ItemNewAdAttrNumber itemNewAdAttrNumber = new ItemNewAdAttrNumber(this, adatr, adValue);
                                    containerAttrs.addView(itemNewAdAttrNumber);
                                }
                            }
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                            ManagerApplication.getInstance().showToast("Ошибка");
                            finish();
                        }
                    }
                }
                List<AdatrGroup> adatrGroups = AdatrGroup.findByAdClass(adclass);
                if (adatrGroups.size() > 0)
                {
                    // Each group view is keyed by the ad's server id as a string; for a draft this
                    // is still the provisional millisecond value from createNewAd.
                    String key = String.valueOf(currentAd.getServerId());

                    ArrayList<AtrValue> savedValues = ManagerJSONParsing.parseAtrValue(currentAd.getAdatr());
                    for (AdatrGroup adatrGroup : adatrGroups)
                    {
                        List<Adatr> groupAdatr = Adatr.getAllByAdGroupAndAdClass(adclass, adatrGroup);
                        // The group view shows the selection stored under its key, so the values
                        // saved with the ad are stored there first.
                        for (int i = 0; savedValues != null && i < groupAdatr.size(); i++)
                        {
                            for (AtrValue savedValue : savedValues)
                            {
                                if (savedValue.getAdatr() != null && savedValue.getAdatr().getServerId() == groupAdatr.get(i).getServerId())
                                {
                                    ManagerApplication.getInstance().getSharedManager().putKeyString(key + "_" + adatrGroup.getServerId() + "_" + i, String.valueOf(i));
                                }
                            }
                        }
                        ItemFilterAdatrGroup itemFilterAdatr = new ItemFilterAdatrGroup(this, groupAdatr, adatrGroup, key);
                        containerAttrs.addView(itemFilterAdatr);
                    }
                }
            }
        } else
        {
            Log.d(TAG, "[updateAttrs] Not selected category");
        }
    }

    private void setAttrs()
    {
        freeAtrs = FreeAtrValue.getByAd(currentAd);
        countFreeAtr = freeAtrs.size();
        containerMy.removeAllViews();

        ArrayList<AtrValue> atrValueArray = ManagerJSONParsing.parseAtrValue(currentAd.getAdatr());
        if (atrValueArray != null)
        {
            AdValue adValue = null;
            AtrValue atrValue = null;
            Adatr adatrParent;
            int position;
            long id;
            for (int i = 0; i < atrValueArray.size(); i++)
            {
                position = -1;
                atrValue = atrValueArray.get(i);
                if (atrValue != null && atrValue.getAdatr() != null)
                {

                    // A child attribute (non-zero parent id) is interpreted through its parent's
                    // definition when the parent exists, matching how updateAttrs built its view.
                    id = atrValue.getAdatr().getParentId();
                    if (id != 0)     //необходимо получить id родителя у дочернего атрибута
                    {
                        adatrParent = Adatr.find(Adatr.class, id);
                        if (adatrParent != null)
                        {
                            adValue = ManagerXmlParser.parseAtts(adatrParent.getAtts(), adatrParent);
                        } else
                        {
                            adValue = ManagerXmlParser.parseAtts(atrValue.getAdatr().getAtts(), atrValue.getAdatr());
                        }
                    } else
                    {
                        adValue = ManagerXmlParser.parseAtts(atrValue.getAdatr().getAtts(), atrValue.getAdatr());
                    }

                    String value = "";
                    try
                    {
                        if (adValue != null)
                        {
                            if (adValue.getEdit().getTypeEdit() == TypeAdValue.TypeEdit.SELECT || adValue.getEdit().getTypeEdit() == TypeAdValue.TypeEdit.SUBSELECT)
                            {
                                // The lookup assumes select views are tagged with the edit title,
                                // and number views (below) with the attribute id; a view not found
                                // throws into the catch, which clears value.
                                ItemNewAdAttr itemNewAdAttr = (ItemNewAdAttr) containerAttrs.findViewWithTag(adValue.getEdit().getTitle());
                                ArrayList<Option> listValues = itemNewAdAttr.getListOptions();

                                // There is no break, so if several options share the stored value
                                // the last one is chosen.
                                for (int v = 0; v < listValues.size(); v++)
                                {
                                    if (listValues.get(v).getValue().equals(atrValue.getValue()))
                                    {
                                        position = v;
                                    }
                                }

                                if (position != -1)
                                {
                                    // Replaying the selection through onDialogClick, rather than
                                    // setting the option directly, also reloads and clears any
                                    // dependent sub-select.
                                    onDialogClick(adValue.getEdit().getTitle(), position);
                                }
                            } else if (adValue.getEdit().getTypeEdit() == TypeAdValue.TypeEdit.INTEGER || adValue.getEdit().getTypeEdit() == TypeAdValue.TypeEdit.DOUBLE)
                            {
                                ItemNewAdAttrNumber itemNewAdAttrNumber = (ItemNewAdAttrNumber) containerAttrs.findViewWithTag(adValue.getAdatrId());
                                itemNewAdAttrNumber.setValue(atrValue.getValue());
                                value = atrValue.getValue();
                            }
                        }
                    } catch (Exception e)
                    {
                        Log.d(TAG, "ERROR ADATR!!");
                        value = "";
                    }

                    // Only number attributes set value, so only they get a title refresh here;
                    // selects were refreshed inside onDialogClick.
                    if (!value.equals(""))
                    {
                        updateItemView(containerAttrs, adValue.getEdit().getTitle(), value);
                    }
                }
            }
        }

        FreeAtrValue freeAtrValue;
        if (freeAtrs != null && freeAtrs.size() > 0)
        {
            for (int i = 0; i < freeAtrs.size(); i++)
            {
                freeAtrValue = freeAtrs.get(i);

                // Rows with blank values are not shown, but numbering uses the list index plus
                // one, so a skipped blank row leaves a gap in the numbers.
                if (!freeAtrValue.getValue().trim().equals(""))
                {
                    ItemNewAdAttrMy itemNewAdAttrMy = new ItemNewAdAttrMy(this, freeAtrValue, i + 1);
                    containerMy.addView(itemNewAdAttrMy);
                }
            }
        }
    }

    private void openActivityLocation()
    {
        Intent intent = new Intent(this, ActivityLocationSuggestion.class);

        String contursID = ManagerApplication.getInstance().getSharedManager().getValueString("contur");
        Log.d(TAG, "[openActivityLocation] мои позиции contursID = " + contursID);
//разбираем строку с id контуров или пустую строку
        if (!TextUtils.isEmpty(contursID))
        {
            String[] s = contursID.split(";");
            long[] ids = new long[s.length];
            for (int i = 0; i < s.length; i++)
            {
                ids[i] = Long.parseLong(s[i]);
            }

            intent.putExtra(ActivityLocationSuggestion.KEY_IDS, ids);
            intent.putExtra(ActivityLocationSuggestion.KEY_MODE, ActivityLocationSuggestion.MODE_GEOPOINT.LOCATION_AD);
        }

        Log.d(TAG, "[openActivityLocation] startActivityForResult(intent, 402)");
        startActivityForResult(intent, REQUEST_CODE_LOCATION_CHECK);
    }

    private void openActivityEditFoto(ItemNewAdMedia item)
    {
        Intent intent = new Intent(ActivityNewAd.this, ActivityNewAdEditMedia.class);
        intent.putExtra(ActivityNewAd.KEY_EXTRA_URI, item.getUriBig().toString());
        intent.putExtra(ActivityNewAd.KEY_EXTRA_TYPE_MEDIA, item.getType());

        startActivityForResult(intent, ActivityNewAd.REQUEST_CODE_OPEN_MEDIA);
    }

    @Override
    public void onClick(View v)
    {
        // Single click handler for every button bound in setupInterface; the add-media sheet
        // buttons hide the sheet before acting.
        switch (v.getId())
        {
            case R.id.newad_addmedia_cancel_field:
                containerShowAddmedia.setVisibility(View.GONE);
                break;
            case R.id.newad_addmedia_camera:
                containerShowAddmedia.setVisibility(View.GONE);
                addMediaCamera();
                break;
            case R.id.newad_addmedia_gallery:
                containerShowAddmedia.setVisibility(View.GONE);
                addMediaGallery();
                break;
            case R.id.newad_addmedia_cancel:
                containerShowAddmedia.setVisibility(View.GONE);
                break;
            case R.id.newad_btn_add_attrs:
                // The counter is increased before the row is created, so a screen with 2 saved
                // free attributes numbers the next new row 3.
                countFreeAtr++;
                ItemNewAdAttrMy itemNewAdAttrMy = new ItemNewAdAttrMy(this, null, countFreeAtr);
                containerMy.addView(itemNewAdAttrMy);
                break;
            case R.id.newad_btn_next_attrs:
                // Each "next" saves and syncs only after that page passes checkAd, so an invalid
                // page keeps the user on it.
                if (checkAd(2))
                {
                    startSaveChangesAdToServerAndLocal();
                    changeState("media");
                }
                break;
            case R.id.newad_btn_next_main:
                if (checkAd(1))
                {
                    startSaveChangesAdToServerAndLocal();
                    changeState("attrs");
                }
                break;
            case R.id.newad_btn_photo:
                // Photo uses < 10 while video and 3D use != 10; the checks agree as long as the
                // grid never grows past ten.
                if (grid.size() < 10)
                {
                    // Photo and 3D share one add-media sheet; its three labels are rewritten each
                    // time to match the type being added.
                    currentMediaType = 0;
                    ((TextView) findViewById(R.id.newad_addmedia_title_text)).setText(getResources().getString(R.string.newad_addmedia_title));
                    ((TextView) findViewById(R.id.newad_addmedia_camera_text)).setText(getResources().getString(R.string.newad_addmedia_camera));
                    ((TextView) findViewById(R.id.newad_addmedia_gallery_text)).setText(getResources().getString(R.string.newad_addmedia_gallery));
                    containerShowAddmedia.setVisibility(View.VISIBLE);
                } else
                {
                    ManagerApplication.getInstance().showToastShort(R.string.newad_media_max10);
                }
                break;
            // Video is added by link through a dialog, not through the camera/gallery sheet.
            case R.id.newad_btn_video:
                if (grid.size() != 10)
                {
                    currentMediaType = 1;
                    addVideo();
                } else
                {
                    ManagerApplication.getInstance().showToastShort(R.string.newad_media_max10);
                }

                break;
            case R.id.newad_btn_3d:
                if (grid.size() != 10)
                {
                    currentMediaType = 2;
                    ((TextView) findViewById(R.id.newad_addmedia_title_text)).setText(getResources().getString(R.string.newad_addmedia_title_3d));
                    ((TextView) findViewById(R.id.newad_addmedia_camera_text)).setText(getResources().getString(R.string.newad_addmedia_camera_3d));
                    ((TextView) findViewById(R.id.newad_addmedia_gallery_text)).setText(getResources().getString(R.string.newad_addmedia_gallery_3d));
                    containerShowAddmedia.setVisibility(View.VISIBLE);
                } else
                {
                    ManagerApplication.getInstance().showToastShort(R.string.newad_media_max10);
                }
                break;
            case R.id.newad_btn_publish:
                // Publishing starts only when there is a connection at the moment of the tap.
                if (ManagerApplication.getInstance().isConnectToInternet(true))
                {
                    publishAd();
                }
                break;
            case R.id.newad_btn_back:
                onBackPressed();
                break;
            case R.id.newad_btn_close:
                // Closing saves and syncs first, then clears the stored step and ad id so the
                // draft is not reopened automatically.
                startSaveChangesAdToServerAndLocal();
                resetState();
                finish();
                break;
        }
    }

    @Override
    public void onBackPressed()
    {
        if (containerShowAddmedia.getVisibility() == View.VISIBLE)
        {
            containerShowAddmedia.setVisibility(View.GONE);
        } else if ("attrs".equals(getCurrentState()))
        {
            startSaveChangesAdToServerAndLocal();
            changeState("main");
        } else if ("media".equals(getCurrentState()))
        {
            startSaveChangesAdToServerAndLocal();
            changeState("attrs");
            setAttrs();
        } else
        {
            startSaveChangesAdToServerAndLocal();
            resetState();
            super.onBackPressed();
        }
    }

    private void initGrid()
    {
        Log.d(TAG, "[initGrid]");
        if (currentAd != null)
        {
            Log.d(TAG, "[initGrid] currentAd = " + currentAd.toString());
            arrayItemsGallery = (ArrayList<ItemGalery>) ItemGalery.getItemsByParent(currentAd);
        }

        String uriString, uriStringBig, link;
        // Cell side = (screen width - 8 tiny paddings - one side padding) / 4. For example a 1080
        // px screen with 8 px and 32 px paddings gives (1080 - 64 - 32) / 4 = 246 px.
        int valuesPadding = (int) getResources().getDimension(R.dimen.padding_side_tiny);
        int leftRight = (int) getResources().getDimension(R.dimen.padding_side);

        measuredWidth = (ManagerApplication.getInstance().getWidthScreen() - valuesPadding * 8 - leftRight) / 4;
        gridCells = new ArrayList<>();

        // Cells must be collected before items are added, because addItemToGrid draws into
        // gridCells by index.
        addCellToGrid(R.id.newad_grid_row1);
        addCellToGrid(R.id.newad_grid_row2);
        addCellToGrid(R.id.newad_grid_row3);

        if (arrayItemsGallery != null)
        {
            for (int i = 0; i < arrayItemsGallery.size(); i++)
            {
                ItemGalery itemGalery = arrayItemsGallery.get(i);
                // Rows with status 1 are deleted items and are not shown; all others fill the grid
                // in stored order.
                if (itemGalery.getStatus() != 1)
                {
                    uriString = itemGalery.getUrlSmallPhoto();
                    uriStringBig = itemGalery.getUrlBigPhoto();
                    link = itemGalery.getLink();

                    ItemNewAdMedia itemNewAdMedia = new ItemNewAdMedia(Uri.parse(uriString), Uri.parse(uriStringBig), link);
                    itemNewAdMedia.setServerId(itemGalery.getServerId());
                    // Keeping both ids lets later updates find the same gallery row: the server id
                    // first, then the local id.
                    itemNewAdMedia.setLocalId(itemGalery.getId());
                    itemNewAdMedia.setType(itemGalery.getTypeItem());

                    grid.add(itemNewAdMedia);
                    // addItemToGrid draws into cell grid.size() - 1, so it must come right after
                    // grid.add.
                    addItemToGrid(itemNewAdMedia);
                }
            }
        }
    }

    private void addCellToGrid(int idRow)
    {
        Log.d(TAG, "[addCellToGrid] idRow = " + idRow);
        LinearLayout row = (LinearLayout) findViewById(idRow);
        RelativeLayout cell;
        for (int i = 0; i < row.getChildCount(); i++)
        {
            cell = (RelativeLayout) row.getChildAt(i);
            if (cell.getChildAt(0) instanceof ImageView)
            {
                cell.setLayoutParams(new LinearLayout.LayoutParams(measuredWidth, measuredWidth));
                cell.setOnClickListener(onClickCellGalery);
                gridCells.add(cell);
            }
        }
    }

    View.OnClickListener onClickTown = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Log.d(TAG, "On click town");
            openActivityLocation();
        }
    };

    @Override
    public void onDialogClick(String tag, int position)
    {
        ItemNewAdAttr itemNewAdAttr = (ItemNewAdAttr) containerAttrs.findViewWithTag(tag);
        if (itemNewAdAttr != null)
        {
            itemNewAdAttr.setCurrentOption(itemNewAdAttr.getListOptions().get(position));
            Option option = itemNewAdAttr.getCurrentOption();

            updateItemView(containerAttrs, tag, option.getTitle());

            if (!TextUtils.isEmpty(option.getSubSelectName()))
            {
                ItemNewAdAttr itemDependent;
                for (int i = 0; i < containerAttrs.getChildCount(); i++)
                {
                    try
                    {
                        itemDependent = (ItemNewAdAttr) containerAttrs.getChildAt(i);

                        if (itemDependent.getAdValue().getEdit().getValue().equals(option.getSubSelectName()))
                        {
                            itemDependent.updateData(option.getSubSelect().getListOptions());
                            itemDependent.setCurrentOption(null);
                            itemNewAdAttr.setDependent(itemDependent.getTag().toString());

                            updateItemView(containerAttrs, itemDependent.getTag().toString(), "");
                        }
                    } catch (Exception e)
                    {
                    }
                }
            }
        }
    }

    @Override
    public void onDialogClear(String tag)
    {
        ItemNewAdAttr itemNewAdAttr = (ItemNewAdAttr) containerAttrs.findViewWithTag(tag);
        if (itemNewAdAttr != null)
        {
            itemNewAdAttr.setCurrentOption(null);
            updateItemView(containerAttrs, tag, "");

            ItemNewAdAttr itemDependent = (ItemNewAdAttr) containerAttrs.findViewWithTag(itemNewAdAttr.getDependent());
            if (itemDependent != null)
            {
                itemDependent.updateData(null);
                itemDependent.setCurrentOption(null);

                updateItemView(containerAttrs, itemDependent.getTag().toString(), "");
            }
        }
    }

    private void updateItemView(LinearLayout container, String tag, String titleSelect)
    {
        Log.d(TAG, "[updateItemView] Ищет в контейнере по тегу обновляет заголовок");
        InterfaceItemNewAd itemNewAd = (InterfaceItemNewAd) container.findViewWithTag(tag);
        if (itemNewAd != null)
        {
            if (itemNewAd instanceof ItemNewAdAttrNumber)
            {
                itemNewAd.updateViewWithTitles(titleSelect, false);
            } else
            {
                if (TextUtils.isEmpty(titleSelect))
                {
                    itemNewAd.updateViewWithTitles(tag, false);
                } else
                {
                    itemNewAd.updateViewWithTitles(titleSelect, true);
                }
            }
        }
    }

    private Uri createImageFileFromUri(Uri uri)
    {
        try
        {
            Log.d(TAG, "[createImageFileFromUri] uri = " + uri);
            InputStream inputStream = getContentResolver().openInputStream(uri);
            final String fileName = "JPEG_" + ManagerCalendar.getCurrentTimeMillisecond();
            final File root = getCacheDir();

            final String filePath = root + "/" + fileName + ".jpg";
            File image = new File(filePath);
            FileOutputStream fileOutputStream = new FileOutputStream(image);
            int bytesRead;
            byte[] buffer = new byte[1024];
            while ((bytesRead = inputStream.read(buffer)) != -1)
            {
                fileOutputStream.write(buffer, 0, bytesRead);
            }
            fileOutputStream.close();
            inputStream.close();
            Log.d(TAG, "[createImageFileFromUri] end create");
            return (Uri.fromFile(image));
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /*
    Метод вызывается,если поднято или полученное фото или видео
     */
    private void createMediaItem(Uri uri)
    {
        // The same uri serves as both thumbnail and full image, and the type comes from the button
        // that started the flow.
        Log.d(TAG, "[createMediaItem] uri = " + uri);
        ItemNewAdMedia itemNewAdMedia = new ItemNewAdMedia(uri, uri, null);
        itemNewAdMedia.setType(currentMediaType);
        Log.d(TAG, "[createMediaItem] itemNewAdMedia = " + itemNewAdMedia.toString());

        grid.add(itemNewAdMedia);
        addItemToGrid(itemNewAdMedia);

        //если фото или виде добавляется то сразу же добавляем в локальную фотогалерею
        updateLocalItemGallery(itemNewAdMedia, 2);
        saveAdLocal();
    }

    private void updateLocalItemGallery(ItemNewAdMedia item, int setStatus)
    {
        Log.d(TAG, "[updateLocalItemGallery] ItemNewAdMedia = " + item.toString());
        ItemGalery itemGalery;

        if (item.getServerId() != 0)
        {
            Log.d(TAG, "[updateLocalItemGallery] ItemGalery.findOrCreate(ItemGalery.class, item.getServerId())");
            itemGalery = ItemGalery.findOrCreate(ItemGalery.class, item.getServerId());
            if (itemGalery.isLocal())
            {
            }
        } else if (item.getLocalId() != 0)
        {
            Log.d(TAG, "[updateLocalItemGallery] ItemGalery.findById(ItemGalery.class, item.getLocalId())");
            itemGalery = ItemGalery.findById(ItemGalery.class, item.getLocalId());
        } else
        {
            Log.d(TAG, "[updateLocalItemGallery] ItemGalery.findOrCreate(ItemGalery.class, System.currentTimeMillis())");
            itemGalery = ItemGalery.findOrCreate(ItemGalery.class, System.currentTimeMillis());
            itemGalery.setLocal(true);
            itemGalery.save();
            item.setLocalId(itemGalery.getId());
        }

        if (setStatus > -1)
        {
            itemGalery.setStatus(setStatus);
        }
        itemGalery.setUrlSmallPhoto(item.getUri().toString());
        itemGalery.setUrlBigPhoto(item.getUriBig().toString());
        itemGalery.setParent(currentAd);
        itemGalery.setTypeItem(item.getType());

        // Only video items (type 1) carry a link; photos and 3D items keep whatever link the row
        // already had.
        if (item.getType() == 1)
        {
            //если это видео то вписываем ему ссылку
            itemGalery.setLink(item.getLink());
        }
        itemGalery.save();

        if (currentAd != null)
        {
            Log.d(TAG, "[updateLocalItemGallery] currentAd.setStatusSynchronize(Ad.NOT_SYNCHRONIZE)");
            // Any gallery change marks the ad as needing upload, using the same status value
            // createNewAd starts with.
            currentAd.setStatusSynchronize(Ad.NOT_SYNCHRONIZE);
            currentAd.save();
        }

        if (itemGalery != null)
        {
            Log.d(TAG, "[updateLocalItemGallery] itemGalery = " + itemGalery.toString());
        }
    }

    private void addVideo()
    {
        fragmentDialogVideo = FragmentDialogVideo.newInstance(null);
        fragmentDialogVideo.show(getSupportFragmentManager(), "dlg1");
    }

    private void openCrop(Uri uri)
    {
        Log.d(TAG, "[openCrop] uri = " + uri);
        if (uri != null)
        {
            CropImage.activity(uri)
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setFixAspectRatio(true)
                    .setMinCropResultSize(341, 204)
                    .setAspectRatio(932, 558)
                    .start(this);
        } else
        {
            Log.d(TAG, "[openCrop] не открыли картинку для обрезки" + uri);
        }
    }

    private void onClickCell(View v)
    {
        RelativeLayout cell = (RelativeLayout) v;
        int position = -1;

        for (int i = 0; i < gridCells.size(); i++)
        {
            if (gridCells.get(i).equals(cell))
            {
                position = i;
                break;
            }
        }

        if (position > -1 && position < grid.size())
        {
            ItemNewAdMedia item = grid.get(position);

            if (TextUtils.isEmpty(item.getLink()))
            {
                // The check matches both http and https. Remote images are downloaded first
                // through targetBigUri so the editor always receives a local file; local items
                // open the editor directly.
                if (item.getUriBig().toString().contains("http"))      //картинка по сети, сначала грузим большую
                {
                    ManagerProgressDialog.showProgressBar(v.getContext(), R.string.newad_addmedia_opening,true);
                    openingMedia = item;
                    Picasso.with(ActivityNewAd.this).load(item.getUriBig()).into(targetBigUri);
                } else
                {
                    openActivityEditFoto(item);
                }
            }
        }
    }

    /**
     * Used to check that a video thumbnail can be loaded: the bitmap itself is not kept, only the
     * address in addingThumbnail. The target is held in a field because Picasso keeps only a weak
     * reference to targets.
     */
    private Target target = new Target()
    {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from)
        {
            Log.d(TAG, "[target][onBitmapLoaded]");

            // The video item uses the thumbnail address as both images and the entered link as its
            // link, with type 1.
            ItemNewAdMedia itemNewAdMedia = new ItemNewAdMedia(Uri.parse(addingThumbnail), Uri.parse(addingThumbnail), addingUrl);
            itemNewAdMedia.setType(1);
            grid.add(itemNewAdMedia);
            addItemToGrid(itemNewAdMedia);

            //если видео добавляется то сразу же добавляем в локальную фотогалерею
            updateLocalItemGallery(itemNewAdMedia, 2);

            ManagerProgressDialog.dismiss();
            // Unlike photos, a new video is synced right away without a progress dialog, since the
            // adding dialog was just dismissed.
            startSaveChangesAdToServerAndLocal();
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable)
        {
            ManagerApplication.getInstance().showToast(R.string.newad_addmedia_video_error);
            ManagerProgressDialog.dismiss();
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable)
        {

        }
    };

    private Target targetBigUri = new Target()
    {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from)
        {
            Log.d(TAG, "[targetBigUri][onBitmapLoaded]");

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, bytes);
            String s = "";
            try
            {
                String name = "/" + System.currentTimeMillis() + ".jpg";
                File f = new File(getCacheDir(), name);
                FileOutputStream fo = new FileOutputStream(f);
                fo.write(bytes.toByteArray());
                fo.close();
                bytes.close();

                s = Uri.fromFile(f).toString();
            } catch (IOException e)
            {
                e.printStackTrace();
            }

            // When writing the file fails, s stays empty, the editor is not opened, and only the
            // progress dialog is closed.
            if (!s.equals(""))
            {
                openingMedia.setUri(Uri.parse(s));
                openingMedia.setUriBig(Uri.parse(s));
                updateLocalItemGallery(openingMedia, -1);

                Intent intent = new Intent(getApplicationContext(), ActivityNewAdEditMedia.class);
                intent.putExtra(ActivityNewAd.KEY_EXTRA_URI, s);

                startActivityForResult(intent, ActivityNewAd.REQUEST_CODE_OPEN_MEDIA);
            }

            ManagerProgressDialog.dismiss();
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable)
        {
            ManagerApplication.getInstance().showToast(R.string.newad_addmedia_biguri_get_error);
            ManagerProgressDialog.dismiss();
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable)
        {

        }
    };

    Handler callbackCompleteLoadImage = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            Log.d(TAG, "Complete sendImage");
        }
    };

    public void onDialogAddVideo(String url)
    {
        if (!TextUtils.isEmpty(url))
        {
            int position = url.indexOf("http");
            if (position > -1)
            {
                url = url.substring(position);
            }

            if (url.length() > 7 && (url.contains("http") || url.contains("https")))
            {
                //подготавливаем url адресс в https
                url = url.replace("https", "http");
                url = url.replace("http", "https");
                addingUrl = url;

                if (url.contains("youtube.com") || url.contains("youtu.be"))
                {
                    String id;
                    String thumbnail;
                    try
                    {
                        // Strips the known YouTube prefixes and takes the next 11 characters as
                        // the video id; for example "youtu.be/AAAAAAAAAAA?t=5" yields
                        // "AAAAAAAAAAA". A shorter remainder makes substring throw, which the
                        // catch reports as an invalid link.
                        id = url;
                        id = id.replace("https://", "");
                        id = id.replace("www.youtube.com/watch?v=", "");
                        id = id.replace("m.youtube.com/watch?v=", "");
                        id = id.replace("youtu.be/", "");
                        id = id.substring(0, 11);
                        thumbnail = "https://i.ytimg.com/vi/" + id + "/hqdefault.jpg";
                        addingThumbnail = thumbnail;

                        fragmentDialogVideo.dismiss();
                        ManagerProgressDialog.showProgressBar(ActivityNewAd.this, R.string.newad_addmedia_video_adding,true);
                        // The thumbnail address is built from the id, and loading it into target
                        // adds the video once the image has loaded.
                        Picasso.with(ActivityNewAd.this).load(thumbnail).into(target);
                    } catch (Exception e)
                    {
                        //неверная ссылка
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.newad_addmedia_video_error), Toast.LENGTH_SHORT).show();
                    }
                } else if (url.contains("vimeo"))
                {
                    // Vimeo needs a network lookup: ManagerNet fetches its oEmbed JSON, and
                    // callbackVimeo reads the thumbnail from it.
                    String s = "https://vimeo.com/api/oembed.json?url=" + url;
                    ManagerProgressDialog.showProgressBar(ActivityNewAd.this, R.string.newad_addmedia_video_adding,true);
                    fragmentDialogVideo.dismiss();
                    ManagerNet.responseVideo(callbackVimeo, s);
                } else
                {
                    ManagerApplication.getInstance().showToast(R.string.newad_addmedia_url_error);
                }
            } else
            {
                ManagerApplication.getInstance().showToast(R.string.newad_addmedia_url_error);
            }
        }
    }

    private Handler callbackVimeo = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            Log.i(TAG, "Complete Vimeo JSON");
            String thumbnail = "";

            if (msg.obj != null)
            {
                try
                {
                    JSONObject obj = new JSONObject(new String((byte[]) msg.obj));
                    Log.d(TAG, obj + "");
                    thumbnail = obj.getString("thumbnail_url");
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            if (!TextUtils.isEmpty(thumbnail))
            {
                addingThumbnail = thumbnail;
                Picasso.with(getApplicationContext()).load(thumbnail).into(target);
            } else
            {
                errorVideo();
            }
            super.handleMessage(msg);
        }
    };

    private Handler callbackRutube = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            Log.i(TAG, "Complete Rutube JSON");
            String thumbnail = "";

            if (msg.obj != null)
            {
                try
                {
                    JSONObject obj = new JSONObject(new String((byte[]) msg.obj));
                    thumbnail = obj.getString("thumbnail_url");
                    thumbnail = "https:" + thumbnail;
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            if (!TextUtils.isEmpty(thumbnail))
            {
                addingThumbnail = thumbnail;
                Picasso.with(getApplicationContext()).load(thumbnail).into(target);
            } else
            {
                errorVideo();
            }
            super.handleMessage(msg);
        }
    };

    private Handler callbackSaveAdOnServer = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            Log.d(TAG, "[callbackSaveAdOnServer] отправили данные на сервер результат msg.what = " + msg.what + "  msg.obj = " + msg.obj);
            ManagerProgressDialog.dismiss();

            if (msg.what == 200)
            {
                if (msg.obj != null)
                {
                    Integer statusAd = (Integer) msg.obj;
                    if (statusAd == 1)      //объявление опубликовано
                    {
                        if (currentAd != null)
                        {
                            currentAd.setNeedRefresh(true);
                            currentAd.save();
                        }
                        completePublishAd();
                        ManagerApplication.getInstance().showToast(R.string.newad_publish_done);

                        Intent intent = new Intent();
                        setResult(ActivityMyListAd.RESULT_CODE_PUBLISH_OK, intent);
                        finish();
                    }
                }
            } else
            {
                // Any non-200 code, including a failed draft autosave, shows an error to the user.
                errorSaveAdOnServer(msg.what);
            }
            super.handleMessage(msg);
        }
    };

    private View.OnClickListener onClickCellGalery = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            onClickCell(v);
        }
    };

    private void addItemToGrid(ItemNewAdMedia itemNewAdMedia)
    {
        Log.d(TAG, "[addItemToGrid] Добавление картинки  uri = " + itemNewAdMedia.getUri() + "   itemNewAdMedia = " + itemNewAdMedia);

        Uri uri = itemNewAdMedia.getUri();

        try
        {
            if (uri != null)
            {
                RelativeLayout cell = gridCells.get(grid.size() - 1);
                ImageView img = (ImageView) cell.getChildAt(0);

                // Local files are cropped to the square cell, while remote images load unresized,
                // as they will appear on the server.
                if (uri.getScheme().equals("file"))     //фотографии по файлу делаем обрезку
                {
                    Picasso.with(this).cancelRequest(img);
                    Picasso.with(this).invalidate(uri);
                    Picasso.with(this)
                            .load(uri)
                            .resize(measuredWidth, measuredWidth)
                            .centerCrop()
                            .into(img);
                } else       //если не файл то грузим фотку из интернета итак как она будет на сервере
                {
                    Picasso.with(this).invalidate(uri);
                    Picasso.with(this)
                            .load(uri)
                            .into(img);
                }
                // Cell children are used by position: 0 image, 1 empty placeholder, 2 type badge,
                // 3 shown only for filled cells (delBitmapFromGrid does the reverse).
                cell.getChildAt(1).setVisibility(View.GONE);
                cell.getChildAt(3).setVisibility(View.VISIBLE);
                ImageView imageSource = (ImageView) cell.getChildAt(2);

                if (itemNewAdMedia.getType() == 0)
                {
                    imageSource.setVisibility(View.GONE);
                } else if (itemNewAdMedia.getType() == 1)
                {
                    imageSource.setImageResource(R.drawable.ic_video_galery);
                    imageSource.setVisibility(View.VISIBLE);
                } else if (itemNewAdMedia.getType() == 2)
                {
                    imageSource.setImageResource(R.drawable.ic_3d);
                    imageSource.setVisibility(View.VISIBLE);
                }

                img.setVisibility(View.VISIBLE);
            }
        } catch (IndexOutOfBoundsException e)
        {
            e.printStackTrace();
        }
    }

    public void onClickDeleteGridCell(View v)
    {
        RelativeLayout cell = (RelativeLayout) v.getParent();
        int position = -1;

        for (int i = 0; i < gridCells.size(); i++)
        {
            if (gridCells.get(i).equals(cell))
            {
                position = i;
                break;
            }
        }

        if (position > -1)
        {
            if (grid.get(position).getServerId() != 0)
            {
                updateLocalItemGallery(grid.get(position), 1);

            } else
            {
                ItemGalery itemGalery = ItemGalery.findById(ItemGalery.class, grid.get(position).getLocalId());
                itemGalery.setStatus(1);
                itemGalery.save();
            }

            grid.remove(position);
            updateGrid(position);
        }

        startSaveChangesAdToServerAndLocal();
    }

    private void updateGrid(int position)
    {
        Log.d(TAG, "[updateGrid] Обновление grid начиная с удаленной позиции: " + position);
        for (int i = position; i < gridCells.size(); i++)
        {
            delBitmapFromGrid(i);
            //проверка на выход за диапазон размера
            if (i < grid.size())
            {
                Picasso.with(this)
                        .load(grid.get(i).getUri())
                        .resize(measuredWidth, measuredWidth)
                        .centerCrop()
                        .into((ImageView) gridCells.get(i).getChildAt(0));

                gridCells.get(i).getChildAt(1).setVisibility(View.GONE);
                gridCells.get(i).getChildAt(3).setVisibility(View.VISIBLE);

                if (grid.get(i).getType() == 0)
                {
                    gridCells.get(i).getChildAt(2).setVisibility(View.GONE);
                } else if (grid.get(i).getType() == 1)
                {
                    ImageView imageView = (ImageView) gridCells.get(i).getChildAt(2);
                    imageView.setImageResource(R.drawable.ic_video_galery);
                    imageView.setVisibility(View.VISIBLE);
                } else if (grid.get(i).getType() == 2)
                {
                    ImageView imageView = (ImageView) gridCells.get(i).getChildAt(2);
                    imageView.setImageResource(R.drawable.ic_3d);
                    imageView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private void delBitmapFromGrid(int position)
    {
        Log.d(TAG, "[delBitmapFromGrid] Удаление картинки по номеру position = " + position);
        if (gridCells.get(position).getChildAt(0) instanceof ImageView)
        {
            ((ImageView) gridCells.get(position).getChildAt(0)).setImageResource(R.drawable.newad_media_background);
            gridCells.get(position).getChildAt(1).setVisibility(View.VISIBLE);
            gridCells.get(position).getChildAt(2).setVisibility(View.GONE);
            gridCells.get(position).getChildAt(3).setVisibility(View.GONE);
            if (currentAd != null)
            {
                Log.d(TAG, "[delBitmapFromGrid] Установка статуса текущего объявления как не синхронизированное");
                currentAd.setStatusSynchronize(Ad.NOT_SYNCHRONIZE);
                currentAd.save();
            }
        }
    }

    public void addMediaCamera()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            checkPermissionsForCamera();
        } else
        {
            askForMediaCamera();         //можно а не нужно спрашивать разрешения ( ниже 6-й версии )
        }
    }

    public void addMediaGallery()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            checkPermissionsForGallery();
        } else
        {
            askForMediaGallery();       //можно а не нужно спрашивать разрешения  ( ниже 6-й версии )
        }
    }


    private void checkPermissionsForCamera()
    {
        ArrayList<String> permissionsList = new ArrayList<>();

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            permissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED)
        {
            permissionsList.add(Manifest.permission.CAMERA);
        }

        if (permissionsList.size() > 0)
        {
            ActivityCompat.requestPermissions(this, permissionsList.toArray(new String[permissionsList.size()]), REQUEST_CODE_ASK_PERMISSIONS_CAMERA);
        } else
        {
            askForMediaCamera();
        }
    }

    private void checkPermissionsForGallery()
    {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_CODE_ASK_PERMISSIONS_GALLERY);
        } else
        {
            askForMediaGallery();
        }
    }

    private void askForMediaGallery()
    {
        //для версий ниже KITKAT запрашиваем интент получение медиа
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
        {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(intent, REQUEST_CODE_GALLERY);
        } else        //для KITKAT отдельное поведение. Для версий ниже не работает
        {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            startActivityForResult(intent, REQUEST_CODE_GALLERY);
        }
    }


    private void askForMediaCamera()
    {
        outputFileUri = null;
        try
        {
            File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            root.mkdirs();
            final String fname = ManagerFile.getUniqueFilename(".jpg");
            final File sdImageMainDirectory = new File(root, fname);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            {
                outputFileUri = Uri.fromFile(sdImageMainDirectory);
            } else
            {
                //начиная с Android N передавать file:// URI в камеру нельзя, используем content:// URI через FileProvider
                outputFileUri = FileProvider.getUriForFile(ActivityNewAd.this, getApplicationContext().getPackageName() + ".provider", sdImageMainDirectory);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        if (outputFileUri != null)
        {
            Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
            // Ensure that there's a camera activity to handle the intent
            if (takePhotoIntent.resolveActivity(getPackageManager()) != null)
            {
                isOpenCamera = true;
                startActivityForResult(takePhotoIntent, REQUEST_CODE_CAMERA);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        if (requestCode == REQUEST_CODE_ASK_PERMISSIONS_CAMERA)
        {
            if (ContextCompat.checkSelfPermission(ActivityNewAd.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            {
                if (ContextCompat.checkSelfPermission(ActivityNewAd.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                {
                    if (ContextCompat.checkSelfPermission(ActivityNewAd.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                    {
                        askForMediaCamera();
                    }
                }
            }
        } else if (requestCode == REQUEST_CODE_ASK_PERMISSIONS_GALLERY)
        {
            if (ContextCompat.checkSelfPermission(ActivityNewAd.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            {
                askForMediaGallery();
            }
        }
    }


    private void responseGetNewServerIdFromServer()
    {
        Log.d(TAG, "[responseGetNewServerIdFromServer] Получение с сервера id для текущего объявления.");
        if (ManagerApplication.getInstance().isConnectToInternet(false))
        {
            ManagerNet.callbackCompleteUploadFinish = callbackSaveAdOnServer;
            ManagerNet.responseAddAd(ManagerNet.callbackAddAd, currentAd);
        }
    }

    private void responseSendToServerCurrentAD(final int status)
    {
        if (ManagerApplication.getInstance().isConnectToInternet(false))
        {
            Log.d(TAG, "[saveAdToServer] Начало отправки данных на сервер вхождение");
            ManagerNet.saveAdOnServer(callbackSaveAdOnServer, currentAd, status);
        }
    }

    private void errorVideo()
    {
        ManagerProgressDialog.dismiss();
        ManagerApplication.getInstance().showToast(R.string.newad_addmedia_video_error);
    }

    private void saveAdLocal()
    {
        Log.d(TAG, "[saveAdLocal]");
        if (currentAd != null)
        {
            JSONArray jsonPutArray = new JSONArray();

            currentAd.setTitle(((EditText) findViewById(R.id.input_name)).getText().toString());

            String costString = ((EditText) findViewById(R.id.input_cost)).getText().toString().trim();
            // An empty price is stored as 0 with the text "0.00"; otherwise the trimmed text is
            // kept as typed next to its parsed value, 0 when it does not parse (such as ".").
            if (!costString.equals(""))
            {
                double cost = 0;
                try
                {
                    cost = Double.parseDouble(costString);
                } catch (NumberFormatException e)
                {
                    e.printStackTrace();
                }
                currentAd.setPrice(cost);
                currentAd.setPriceText(costString);
            } else
            {
                currentAd.setPrice(0);
                currentAd.setPriceText("0.00");
            }

            if (currentCategory != null)
            {
                currentAd.setCategory(currentCategory.getServerId());
            }

            currentAd.setSafeDeal(((SwitchCompat) findViewById(R.id.switcher_safe_deal)).isChecked());
            currentAd.setAddress(((EditText) findViewById(R.id.input_address)).getText().toString());
            currentAd.setBody(description.getText().toString());
            currentAd.setAuthorUserPaspId(ManagerApplication.getInstance().getUserPaspId());

            if (containerLocations != null)
            {
                try
                {
                    JSONObject jsonLocations = new JSONObject();
                    jsonLocations.put("locations", currentAd.getLocations());

                    jsonPutArray.put(jsonLocations);                     //помещаем в массив джейсон объект с локациями объявления
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

            for (int i = 0; i < containerAttrs.getChildCount(); i++)
            {
                View view = containerAttrs.getChildAt(i);
                if (view instanceof ItemFilterAdatrGroup)
                {
                    InterfaceItemFilter item = (InterfaceItemFilter) view;
                    jsonPutArray = item.getJSONArray(jsonPutArray);
                } else if (view instanceof InterfaceItemNewAd)
                {
                    InterfaceItemNewAd item = (InterfaceItemNewAd) view;
                    JSONObject jo = new JSONObject();
                    try
                    {
                        jo.put("atr", "" + item.getAdatr().getServerId());
                        jo.put("value", item.getValue() == null ? "" : item.getValue());
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    jsonPutArray.put(jo);
                }
            }

            if (jsonPutArray.length() > 0)
            {
                currentAd.setAdatr(jsonPutArray.toString());
            }

            // Free attributes and the ad are saved in one transaction; if anything throws before
            // setTransactionSuccessful, endTransaction in finally rolls all of them back.
            ActiveAndroid.beginTransaction();
            try
            {
                ItemNewAdAttrMy itemNewAdAttrMy;
                FreeAtrValue freeAtrValue;

                for (int i = 0; i < containerMy.getChildCount(); i++)
                {
                    freeAtrValue = null;
                    itemNewAdAttrMy = (ItemNewAdAttrMy) containerMy.getChildAt(i);

                    if (itemNewAdAttrMy.getFreeAtrValue() != null)
                    {
                        // Rows that already have a record are found by that record's server id, so
                        // repeated saves update the same record.
                        freeAtrValue = FreeAtrValue.find(FreeAtrValue.class, itemNewAdAttrMy.getFreeAtrValue().getServerId());
                    } else if (!itemNewAdAttrMy.getValue().trim().equals(""))
                    {
                        // A new non-blank row gets a record keyed by the current time plus its
                        // position (rows saved in the same millisecond differ) and marked local;
                        // storing it back in the row view makes the next save update that record.
                        // Blank new rows are skipped.
                        freeAtrValue = FreeAtrValue.findOrCreate(FreeAtrValue.class, System.currentTimeMillis() + i);
                        freeAtrValue.setLocal(true);
                        itemNewAdAttrMy.setFreeAtrValue(freeAtrValue);
                    }

                    if (freeAtrValue != null)
                    {
                        freeAtrValue.setTitle(itemNewAdAttrMy.getKey());
                        freeAtrValue.setValue(itemNewAdAttrMy.getValue());
                        freeAtrValue.setAd(currentAd);
                        // Positions follow the current on-screen order, starting at 1.
                        freeAtrValue.setPosition(i + 1);
                        freeAtrValue.save();
                    }
                }

                currentAd.save();

                Intent intent = new Intent();
                // Result code 200 tells the caller that the ad was saved, even if the screen is
                // left without publishing.
                setResult(ActivityMyListAd.RESULT_CODE_UPDATE_OK, intent);
                ActiveAndroid.setTransactionSuccessful();
            } finally
            {
                ActiveAndroid.endTransaction();
            }
        }
    }

    private void publishAd()
    {
        Log.d(TAG, "[saveAdLocal]");
        ManagerProgressDialog.showProgressBar(this, R.string.message_publish_data,false);
        saveAdLocal();
        if (ManagerApplication.getInstance().isConnectToInternet(false))
        {
            responseSendToServerCurrentAD(1);
        }
    }

    private void saveChangesAdToServerAndLocal(boolean isShowProgress, int resStringTitle)
    {
        Log.d(TAG, "[saveChangesAdToServerAndLocal] isShowProgress = " + isShowProgress + "  resStringTitle = " + resStringTitle);
        if (currentAd != null)
        {
            if (isShowProgress && ManagerApplication.getInstance().isConnectToInternet(false))
            {
                ManagerProgressDialog.showProgressBar(this, resStringTitle,false);
            }
            startSaveChangesAdToServerAndLocal();
        }
    }

    private void startSaveChangesAdToServerAndLocal()
    {
        Log.d(TAG, "[startSaveChangesAdToServerAndLocal]");
        if (currentAd != null)
        {
            saveAdLocal();
            if (ManagerApplication.getInstance().isConnectToInternet(false))
            {
                responseSendToServerCurrentAD(0);
            }
        }
    }

    private boolean checkAd(int pageToCheck)
    {
        Log.d(TAG, "[checkAd] Валидация страницы pageToCheck = " + pageToCheck);
        List<String> errorFields;
        boolean result;
        if (pageToCheck == 1)       //проверяем страницу с рубрикатором и основными полями
        {
            String price;
            Category cat;
            errorFields = new ArrayList<>();
            if (currentCategory == null)
            {
                errorFields.add(getString(R.string.newad_no_category));
            } else
            {
                cat = currentCategory;
                while (cat.getParent() != 0)
                {
                    cat = Category.find(Category.class, cat.getParent());
                }

                if (cat.getTitle().equals(getString(R.string.title_property)))
                {
                    if (TextUtils.isEmpty(((EditText) findViewById(R.id.input_address)).getText().toString().trim()))
                    {
                        errorFields.add(getString(R.string.newad_no_address));
                    }
                }
            }

            if (TextUtils.isEmpty(((EditText) findViewById(R.id.input_name)).getText().toString().trim()))
            {
                errorFields.add(getString(R.string.newad_no_name));
            }

            // A price that does not parse, such as ".", throws inside this try and adds the same
            // error as a missing price.
            try
            {
                price = ((EditText) findViewById(R.id.input_cost)).getText().toString();
                if (TextUtils.isEmpty(price))
                {
                    errorFields.add(getString(R.string.newad_no_cost));
                } else if (Double.parseDouble(price) == 0)
                {
                    errorFields.add(getString(R.string.newad_no_cost));
                }
            } catch (Exception e)
            {
                e.printStackTrace();
                errorFields.add(getString(R.string.newad_no_cost));
            }
        } else if (pageToCheck == 2)        //проверяем на странице с атрибутами
        {
            errorFields = new ArrayList<>();
            View view;
            for (int i = 0; i < containerAttrs.getChildCount(); i++)
            {
                view = containerAttrs.getChildAt(i);
                if (view instanceof InterfaceItemNewAd)
                {
                    InterfaceItemNewAd item = (InterfaceItemNewAd) containerAttrs.getChildAt(i);
                    if (item.isRequired() && TextUtils.isEmpty(item.getValue()))
                    {
                        errorFields.add(item.getAdatr().getTitle());
                    }
                } else if (view instanceof ItemFilterAdatrGroup)
                {
                }
            }
        } else
        {
            errorFields = new ArrayList<>();
        }

        if (errorFields.size() == 0)
        {
            result = true;
        } else        //формируем строку ошибок
        {
            // Errors are joined with ", " and the final ", " is cut off; for example two missing
            // fields give "Не заполнено: A, B".
            String errorStr = "Не заполнено: ";
            for (String s : errorFields)
            {
                errorStr = errorStr + s + ", ";
            }
            errorStr = errorStr.substring(0, errorStr.length() - 2);

            ManagerApplication.getInstance().showToast(errorStr);
            result = false;
        }

        return result;
    }

    private void completePublishAd()
    {
        Log.d(TAG, "[completePublishAd] Опубликованно");
        resetState();

        Bundle bundle = new Bundle();
        bundle.putString("value", "Publish add");
        FirebaseAnalytics.getInstance(this).logEvent("share", bundle);
    }

    private void errorSaveAdOnServer(int statusError)
    {
        Log.d(TAG, "[errorSaveAdOnServer] Ошибка синхронизации");
        switch (statusError)
        {
            case 1:
                ManagerAlertDialog.showDialog(this, "Объявление с таким именем уже существует. Пожалуйста выберите другое название.");
                break;
            default:
                ManagerApplication.getInstance().showToast(getResources().getString(R.string.newad_error_save_ad));
                break;
        }
    }

    public void setCurrentState(String currentState)
    {
        this.currentState = currentState;
        ManagerApplication.getInstance().getSharedManager().putKeyString(KEY_CURRENT_STATE, currentState);
    }

    public String getCurrentState()
    {
        return ManagerApplication.getInstance().getSharedManager().getValueString(KEY_CURRENT_STATE);
    }
}
