/*
 * Stand-in for the CropView library's crop view, which no registry here serves: it loads the
 * image behind a Uri, shows it, and crops a square from the image's centre.
 */
package com.oginotihiro.cropview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

public class CropView extends ImageView {

    private Uri source;
    private Bitmap bitmap;

    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CropView of(Uri source) {
        this.source = source;
        return this;
    }

    /**
     * Loads and shows the image given to {@link #of}.
     */
    public void initialize(Activity activity) {
        try (InputStream in = activity.getContentResolver().openInputStream(source)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            bitmap = null;
        }
        setImageBitmap(bitmap);
    }

    /**
     * @return the square cut from the centre of the image, or null while no image is loaded
     */
    public Bitmap getOutput() {
        if (bitmap == null) {
            return null;
        }
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2, (bitmap.getHeight() - size) / 2, size, size);
    }
}
