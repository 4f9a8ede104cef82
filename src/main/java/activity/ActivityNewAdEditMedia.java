/*
 * Edits one media slot of a new ad. The screen previews the image from the "uri" extra and offers
 * to replace it from the camera or gallery, crop it, or delete it. Type 0 sends every new image
 * through the cropper first; other types return the picked image directly, and type 2 also
 * relabels the menu and hides cropping. On API 23 and later, runtime permissions are requested
 * first and the pick resumes in onRequestPermissionsResult. Every exit through closeMediaActivity
 * returns RESULT_OK with extras telling the caller what happened.
 */
package activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mifors.akano.R;
import com.squareup.picasso.Picasso;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.util.ArrayList;

import managers.ManagerFile;

public class ActivityNewAdEditMedia extends AppCompatActivity implements View.OnClickListener {
    /**
     * The four request codes keep activity results apart from permission results, which arrive
     * through different callbacks.
     */
    private final int REQUEST_CODE_GALLERY = 301;
    private final int REQUEST_CODE_CAMERA = 302;
    private final int REQUEST_CODE_ASK_PERMISSIONS_CAMERA = 123;
    private final int REQUEST_CODE_ASK_PERMISSIONS_GALLERY = 125;
    private int type = 0;
    /**
     * cameraUri is the file the camera app writes into, sourceUri is the incoming image, and
     * resultUri is the image handed back.
     */
    private Uri cameraUri, sourceUri, resultUri;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.newad_media_open);
        if (savedInstanceState != null) cameraUri = savedInstanceState.getParcelable("camera_uri");
        Intent i = getIntent();
        if (i != null) {
            String uriStr = i.getStringExtra(ActivityNewAd.KEY_EXTRA_URI);
            // A missing or empty extra leaves sourceUri null, so no preview loads and no
            // "urisource" is returned.
            if (!TextUtils.isEmpty(uriStr)) sourceUri = Uri.parse(uriStr);
            type = i.getIntExtra(ActivityNewAd.KEY_EXTRA_TYPE_MEDIA, 0);
        }
        findViewById(R.id.btn_media_close).setOnClickListener(this);
        findViewById(R.id.btn_media_more).setOnClickListener(this);
        findViewById(R.id.newad_media_edit).setOnClickListener(this);
        findViewById(R.id.newad_media_camera).setOnClickListener(this);
        findViewById(R.id.newad_media_gallery).setOnClickListener(this);
        findViewById(R.id.newad_media_delete).setOnClickListener(this);
        findViewById(R.id.newad_media_cancel).setOnClickListener(this);
        findViewById(R.id.newad_media_cancel_field).setOnClickListener(this);
        if (type == 2) {
            ((TextView) findViewById(R.id.newad_media_title_text)).setText(getResources().getString(R.string.newad_media_open_title_3d));
            ((TextView) findViewById(R.id.newad_media_camera_text)).setText(getResources().getString(R.string.newad_media_open_camera_3d));
            ((TextView) findViewById(R.id.newad_media_gallery_text)).setText(getResources().getString(R.string.newad_media_open_gallery_3d));
            findViewById(R.id.newad_media_edit).setVisibility(View.GONE);//v3d - cropp deactivate
        }
        ImageView img = findViewById(R.id.img_container);
        if (sourceUri != null) {
            try {
                // A load failure only prints a stack trace, and the screen stays usable without a
                // preview.
                Picasso.with(this).load(sourceUri).into(img);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.newad_media_edit:
                openCrop(sourceUri);
                break;
            case R.id.newad_media_camera:
                addMediaCamera();
                break;
            case R.id.newad_media_gallery:
                addMediaGallery();
                break;
            case R.id.newad_media_delete:
                closeMediaActivity(true);
                break;
            case R.id.newad_media_cancel:
                hideMenu();
                break;
            case R.id.newad_media_cancel_field:
                hideMenu();
                break;
            case R.id.btn_media_close:
                onBackPressed();
                break;
            case R.id.btn_media_more:
                showMenu();
                break;
        }
    }

    /**
     * Открытие обрезки изображения
     */
    private void openCrop(Uri uri) {
        // The crop frame is locked to a 932:558 ratio, and the result is at least 341 by 204
        // pixels. The result returns to onActivityResult under
        // CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE.
        CropImage.activity(uri)
                .setGuidelines(CropImageView.Guidelines.ON)
                .setFixAspectRatio(true)
                .setMinCropResultSize(341, 204)
                .setAspectRatio(932, 558)
                .start(this);
    }

    private void showMenu() {
        findViewById(R.id.container_show_media).setVisibility(View.VISIBLE);
    }

    private void hideMenu() {
        findViewById(R.id.container_show_media).setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //gallery or camera -> crop open
        if (resultCode == RESULT_OK) {
            // A gallery result needs a non-null data Uri. A camera result needs no data, because
            // EXTRA_OUTPUT already made the camera write to cameraUri.
            if (requestCode == REQUEST_CODE_GALLERY && data != null && data.getData() != null) {
                Uri uriNewIMG = data.getData();
                if (type == 0) {
                    openCrop(uriNewIMG);
                } else {
                    resultUri = uriNewIMG;
                    closeMediaActivity(false);
                }
            } else if (requestCode == REQUEST_CODE_CAMERA) {
                if (type == 0) {
                    openCrop(cameraUri);
                } else {
                    resultUri = cameraUri;
                    closeMediaActivity(false);
                }
            }
        }
        //crop close -> callback
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                resultUri = result.getUri();
                closeMediaActivity(false);
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Toast.makeText(this, "Ошибка изменения размера", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void addMediaCamera() {
        // Before API 23, permissions are granted at install, so the picker opens directly.
        if (Build.VERSION.SDK_INT >= 23) {
            checkPermissionsForCamera();
        } else {
            askForMediaCamera();
        }
    }

    public void addMediaGallery() {
        if (Build.VERSION.SDK_INT >= 23) {
            checkPermissionsForGallery();
        } else {
            askForMediaGallery();
        }
    }

    private void checkPermissionsForCamera() {
        // Only missing permissions are collected, so the system dialog asks for just those; when
        // none are missing, the camera opens at once.
        ArrayList<String> permissions = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(android.Manifest.permission.CAMERA);
        }
        if (permissions.size() > 0) {
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), REQUEST_CODE_ASK_PERMISSIONS_CAMERA);
        } else {
            askForMediaCamera();
        }
    }

    private void checkPermissionsForGallery() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_CODE_ASK_PERMISSIONS_GALLERY);
        } else {
            askForMediaGallery();
        }
    }

    private void askForMediaGallery() {
        // ACTION_GET_CONTENT with an image type and CATEGORY_OPENABLE asks for any app that can
        // return an image stream to open.
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, REQUEST_CODE_GALLERY);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera app may be in front while this screen is destroyed; its file is kept.
        outState.putParcelable("camera_uri", cameraUri);
    }

    private void askForMediaCamera() {
        // The Uri is cleared first, so if creating the file fails it stays null and the camera is
        // not launched. The file gets a unique .jpg name in the public Pictures directory.
        cameraUri = null;
        try {
            File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            root.mkdirs();
            String fname = ManagerFile.getUniqueFilename(".jpg");
            File sdImageMainDirectory = new File(root, fname);
            cameraUri = Uri.fromFile(sdImageMainDirectory);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (cameraUri != null) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
            // Capture starts only when some app can handle it; otherwise the tap does nothing.
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(intent, REQUEST_CODE_CAMERA);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The original action resumes only if the checked permissions are now granted; a denial
        // ends silently.
        if (requestCode == REQUEST_CODE_ASK_PERMISSIONS_CAMERA) {
            if ((ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                    && (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                    && (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)) {
                askForMediaCamera();
            }
        } else if (requestCode == REQUEST_CODE_ASK_PERMISSIONS_GALLERY) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                askForMediaGallery();
            }
        }
    }

    private void closeMediaActivity(boolean isDelete) {
        Intent intent = new Intent();
        // Example: a replacement sends "uri" with the new image, "delete" false and "replace"
        // true; a delete sends only "delete" true. In both cases "urisource" and "type" are added
        // when available.
        if (!isDelete) {
            if (resultUri != null) intent.putExtra(ActivityNewAd.KEY_EXTRA_URI, resultUri.toString());
            intent.putExtra(ActivityNewAd.KEY_EXTRA_DELETE, false);
            intent.putExtra(ActivityNewAd.KEY_EXTRA_REPLACE, true);
        } else {
            intent.putExtra(ActivityNewAd.KEY_EXTRA_DELETE, true);
        }
        if (sourceUri != null) intent.putExtra(ActivityNewAd.KEY_EXTRA_URI_SOURCE, sourceUri.toString());
        intent.putExtra(ActivityNewAd.KEY_EXTRA_TYPE_MEDIA, type);
        setResult(RESULT_OK, intent);
        finish();
    }
}
