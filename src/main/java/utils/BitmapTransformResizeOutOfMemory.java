package utils;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that scales a picture down to fit inside maxWidth x maxHeight, keeping
 * its aspect ratio, so large pictures do not run out of memory. Smaller pictures pass unchanged.
 */
public class BitmapTransformResizeOutOfMemory implements Transformation {

    private int maxWidth;
    private int maxHeight;

    public BitmapTransformResizeOutOfMemory(int maxWidth, int maxHeight) {
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        if (width <= maxWidth && height <= maxHeight) {
            return source;
        }
        // The smaller ratio keeps both sides inside the box. Example: 2048x1024 into 1024x768
        // gives 0.5, so 1024x512.
        float ratio = Math.min((float) maxWidth / width, (float) maxHeight / height);
        int targetWidth = Math.max(1, Math.round(width * ratio));
        int targetHeight = Math.max(1, Math.round(height * ratio));
        Bitmap result = Bitmap.createScaledBitmap(source, targetWidth, targetHeight, true);
        // Picasso requires the source to be recycled when a new bitmap is returned.
        if (result != source) {
            source.recycle();
        }
        return result;
    }

    @Override
    public String key() {
        // The size is part of the key, so differently sized results are cached apart.
        return "resize_out_of_memory_" + maxWidth + "x" + maxHeight;
    }
}
