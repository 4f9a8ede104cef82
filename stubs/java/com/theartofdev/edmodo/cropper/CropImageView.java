// Stand-in for Android-Image-Cropper's CropImageView (com.theartofdev.edmodo, not served here): only
// the Guidelines option the callers pass; there is no crop view, the stand-in CropImageActivity
// crops without showing one. Not the real library.
package com.theartofdev.edmodo.cropper;

public class CropImageView {
    private CropImageView() {
    }

    public enum Guidelines {
        OFF, ON_TOUCH, ON
    }
}
