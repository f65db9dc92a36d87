/*
 * Shows the image whose URI is passed as an extra in a crop view. Continue saves the cropped
 * bitmap to private storage and returns its directory path with account -1. Home returns
 * RESULT_CANCELED. Any other menu item closes the screen without setting a result, so the caller
 * sees RESULT_CANCELED.
 */
package de.priraria.authenticator;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.oginotihiro.cropview.CropView;

public class ImageCropActivity extends BaseActivity {
    private static final String IMAGE_URL = "image_url";
    private CropView cropView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_crop);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.crop_image_title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        cropView = findViewById(R.id.cropView);

        if (getIntent() != null) {
            final Intent intent = getIntent();
            Uri imageUri = intent.getParcelableExtra(IMAGE_URL);
            cropView.of(imageUri).initialize(this);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.continue_button, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        if (id == R.id.bt_action_continue) {
            // Without a crop output the screen stays open and the tap is consumed.
            if (cropView.getOutput() == null)
                return true;
            Intent intent = new Intent();
            intent.putExtra("account", -1);
            // Account -1 makes the file profile_-1 in imageDir, so each crop overwrites the one
            // before. EditAccountActivity reads it back using the same -1.
            intent.putExtra("imagePath", EditAccountActivity.BitmapStorage.saveToInternalStorage(cropView.getOutput(), -1, this));
            setResult(RESULT_OK, intent);
            finish();
            return true;
        }

        finish();
        return true;
    }
}
