// Stand-in for Android-Image-Cropper's CropImageActivity (com.theartofdev.edmodo, not served here): a
// small working replacement, not the real library. It shows no crop screen: it loads the image
// from the source Uri, turns it upright by its EXIF orientation (API 24 and up), cuts the largest
// centred frame of the requested aspect ratio (the whole image when the ratio is not fixed),
// writes it as a JPEG into the cache dir and returns it at once, as the real activity does after
// its crop button.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri source = getIntent().getParcelableExtra(CropImage.CROP_IMAGE_EXTRA_SOURCE);
        Bundle options = getIntent().getBundleExtra(CropImage.CROP_IMAGE_EXTRA_OPTIONS);
        Intent result = new Intent();
        try {
            Uri output = crop(source, options != null ? options : new Bundle());
            result.putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, new CropImage.ActivityResult(output));
            setResult(RESULT_OK, result);
        } catch (Exception e) {
            e.printStackTrace();
            result.putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, new CropImage.ActivityResult(null));
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, result);
        }
        finish();
    }

    private Uri crop(Uri source, Bundle options) throws IOException {
        Bitmap bitmap;
        InputStream in = getContentResolver().openInputStream(source);
        try {
            bitmap = BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
        if (bitmap == null) {
            throw new IOException("Failed to decode image: " + source);
        }
        int degrees = readRotation(source);
        if (degrees != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int cropWidth = width;
        int cropHeight = height;
        if (options.getBoolean(CropImage.OPTION_FIX_ASPECT_RATIO)) {
            int ratioX = options.getInt(CropImage.OPTION_ASPECT_RATIO_X, 1);
            int ratioY = options.getInt(CropImage.OPTION_ASPECT_RATIO_Y, 1);
            if ((long) width * ratioY > (long) height * ratioX) {
                cropWidth = Math.max(1, Math.round(height * (float) ratioX / ratioY));
            } else {
                cropHeight = Math.max(1, Math.round(width * (float) ratioY / ratioX));
            }
        }
        Bitmap cropped = Bitmap.createBitmap(bitmap, (width - cropWidth) / 2, (height - cropHeight) / 2, cropWidth, cropHeight);

        File file = File.createTempFile("cropped", ".jpg", getCacheDir());
        OutputStream out = new FileOutputStream(file);
        try {
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
        }
        return Uri.fromFile(file);
    }

    /**
     * Reading EXIF from a stream needs API 24; below it the image is taken as it is stored.
     */
    private int readRotation(Uri source) {
        if (Build.VERSION.SDK_INT < 24) {
            return 0;
        }
        try {
            InputStream in = getContentResolver().openInputStream(source);
            try {
                int orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        return 90;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        return 180;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        return 270;
                    default:
                        return 0;
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return 0;
        }
    }
}
