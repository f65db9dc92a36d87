/*
 * Edits the service name, mail and picture of an account that is already stored. onCreate reads
 * the account id from the intent, and setupAccount loads that account on the disk executor before
 * filling the fields on the UI thread. Tapping the picture checks storage permission, opens an
 * image picker and passes the chosen URI to ImageCropActivity. The cropped image comes back as a
 * directory path that is read into tempBitmap. saveEditAccount copies the fields and tempBitmap
 * into editAccount and queues a database update. editAccount stays null until the background load
 * finishes, so a save before that does nothing.
 */
package de.priraria.authenticator;

import android.Manifest;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import de.priraria.authenticator.data.Account;
import de.priraria.authenticator.data.AppDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class EditAccountActivity extends BaseActivity {
    /**
     * Extra key for the picked image URI; ImageCropActivity reads the same string.
     */
    private static final String IMAGE_URL = "image_url";
    /**
     * The two request codes tell onActivityResult whether a result came from the picker or from
     * the crop screen.
     */
    private static final int REQUEST_CODE_PICK_PICTURE = 100;
    private static final int REQUEST_CODE_CROP_PICTURE = 101;
    private static final int PERMISSION_REQUEST_READ_STORAGE = 200;
    private TextInputEditText textInputEditTextServiceName, textInputEditTextAccountName;
    private TextInputLayout textInputLayoutServiceName, textInputLayoutAccountName;
    private ImageView imageViewServicePicture;
    private Account editAccount;
    /**
     * Picture to keep on save; when it is null, saving clears the account's image path.
     */
    private Bitmap tempBitmap;
    private int accountID;
    private boolean isDefaultPicture;
    private TextView textViewImageService;
    private ConstraintLayout constraintServiceImage;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_account);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.edit_account_title);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        textInputEditTextServiceName = findViewById(R.id.tiet_service_name);
        textInputLayoutServiceName = findViewById(R.id.til_service_name);
        textInputEditTextAccountName = findViewById(R.id.tiet_account_name);
        textInputLayoutAccountName = findViewById(R.id.til_account_name);
        constraintServiceImage = findViewById(R.id.constrain_edit_service_image);
        imageViewServicePicture = findViewById(R.id.iv_edit_service_image);
        textViewImageService = findViewById(R.id.tv_image_service);
        textInputEditTextServiceName.setImeActionLabel("Weiter", EditorInfo.IME_ACTION_NEXT);
        textInputEditTextAccountName.setImeActionLabel("Speichern", EditorInfo.IME_ACTION_DONE);
        // Hints start gray, and the focus listeners below switch them to colorText while their
        // field has focus.
        final ColorStateList gray = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.gray));
        final ColorStateList colorText = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorText));
        textInputLayoutServiceName.setDefaultHintTextColor(gray);
        textInputEditTextServiceName.setHintTextColor(gray);
        textInputLayoutAccountName.setDefaultHintTextColor(gray);
        textInputEditTextAccountName.setHintTextColor(gray);

        if (getIntent() != null) {
            final Intent intent = getIntent();
            // If the extra is missing the id is -1, setupAccount is skipped, and editAccount stays
            // null.
            accountID = intent.getIntExtra(this.getResources().getString(R.string.account_id), -1);
        }
        if (accountID > -1) {
            setupAccount(accountID);
        }
        // When permission is already granted the picker opens at once; otherwise the request
        // result arrives in onRequestPermissionsResult, which opens the picker if it was granted.
        constraintServiceImage.setOnClickListener(v -> {
            if (ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                startPickPictureIntent();
            else {
                ActivityCompat.requestPermissions(EditAccountActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_READ_STORAGE);
            }
        });

        textInputEditTextServiceName.setOnFocusChangeListener((v, hasFocus) ->
        {
            if (hasFocus) {
                textInputLayoutServiceName.setDefaultHintTextColor(colorText);
                textInputEditTextServiceName.setHintTextColor(colorText);
            } else {
                textInputLayoutServiceName.setDefaultHintTextColor(gray);
                textInputEditTextServiceName.setHintTextColor(gray);
            }
        });

        textInputEditTextAccountName.setOnFocusChangeListener((v, hasFocus) ->
        {
            if (hasFocus) {
                textInputLayoutAccountName.setDefaultHintTextColor(colorText);
                textInputEditTextAccountName.setHintTextColor(colorText);
            } else {
                textInputLayoutAccountName.setDefaultHintTextColor(gray);
                textInputEditTextAccountName.setHintTextColor(gray);
            }
        });

        // Reacting only to ACTION_UP means one Enter press saves once, not on both key down and
        // key up.
        textInputEditTextAccountName.setOnKeyListener((v, keyCode, event) -> {
            if ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP)) {
                saveEditAccount();
                return true;
            }
            return false;
        });

        textInputEditTextServiceName.setOnEditorActionListener((v, actionId, event) -> {
            // The test is bitwise: IME_ACTION_NEXT is 5, so IME_ACTION_DONE (6) also passes,
            // because 6 & 5 = 4.
            if ((actionId & EditorInfo.IME_ACTION_NEXT) != 0) {
                textInputEditTextAccountName.requestFocus();
                return true;
            }
            return false;
        });

        textInputEditTextAccountName.setOnEditorActionListener((v, actionId, event) -> {
            // The test is bitwise: IME_ACTION_DONE is 6, so IME_ACTION_NEXT (5) also saves here,
            // because 5 & 6 = 4.
            if ((actionId & EditorInfo.IME_ACTION_DONE) != 0) {
                saveEditAccount();
                return true;
            }
            return false;
        });
    }

    private void startPickPictureIntent() {
        // The flag is set just before the picker takes the foreground, so it is already in place
        // when this activity is left.
        App.ignoreAutoLogoutOnce = true;
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_CODE_PICK_PICTURE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Clearing focus on every resume also sends both hints back to gray through the focus
        // listeners.
        View currentFocus = getCurrentFocus();
        if (currentFocus != null) {
            currentFocus.clearFocus();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {

        // A cancelled result, or one without data, from either request skips this switch.
        if ((resultCode == RESULT_OK) && (data != null)) {
            switch (requestCode) {
                case REQUEST_CODE_PICK_PICTURE:
                    // Only a non-null URI goes on to cropping; otherwise the picture stays as it
                    // was.
                    if (data.getData() != null) {
                        Intent intent = new Intent(EditAccountActivity.this, ImageCropActivity.class);
                        intent.putExtra(IMAGE_URL, data.getData());
                        startActivityForResult(intent, REQUEST_CODE_CROP_PICTURE);
                    }
                    break;
                case REQUEST_CODE_CROP_PICTURE:
                    // The crop result gives a directory and an account id, and the file read is
                    // that directory plus profile_<id>. ImageCropActivity sends -1, so the file is
                    // profile_-1. The picture is only shown here; it is stored when
                    // saveEditAccount runs.
                    tempBitmap = BitmapStorage.loadImageFromStorage(data.getStringExtra("imagePath"), data.getIntExtra("account", -1));
                    if (tempBitmap != null) {
                        textViewImageService.setVisibility(View.INVISIBLE);
                        imageViewServicePicture.setImageBitmap(tempBitmap);
                        isDefaultPicture = false;
                    }

                    break;
            }
        } else {
            if (isDefaultPicture) {
                if (textInputEditTextServiceName.getText() != null)
                    textViewImageService.setText(textInputEditTextServiceName.getText().toString().substring(0, 1).toUpperCase());
                try {
                    final Drawable drawable = getDrawable(getResources().getIdentifier("logo_" + textInputEditTextServiceName.getText().toString().toLowerCase(),
                            "drawable", getPackageName()));
                    imageViewServicePicture.setImageDrawable(drawable);
                    isDefaultPicture = true;
                } catch (Exception e) {
                    textViewImageService.setVisibility(View.VISIBLE);
                    imageViewServicePicture.setImageDrawable(null);
                    e.printStackTrace();
                }
                tempBitmap = null;
                editAccount.setImagePath(null);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.save_button, menu);
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // These views come from a shared toolbar layout and may be absent, hence the null checks
        // before hiding them.
        ImageButton imageButtonMenu = findViewById(R.id.image_button_menu);
        if (imageButtonMenu != null) {
            imageButtonMenu.setVisibility(View.GONE);
        }
        FrameLayout imageButtonMenuContainer = findViewById(R.id.image_button_menu_container);
        if (imageButtonMenuContainer != null) {
            imageButtonMenuContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.bt_action_save) {
            saveEditAccount();
            return true;
        }
        return false;
    }

    /**
     * The fields and the picture file are written into editAccount before the empty-name check;
     * the check only decides whether the update is queued and the screen closes.
     */
    private void saveEditAccount() {
        // Until the account has loaded there is nothing to save.
        if (editAccount == null) return;
        editAccount.setServiceName(String.valueOf(textInputEditTextServiceName.getText()));
        editAccount.setMail(String.valueOf(textInputEditTextAccountName.getText()));
        // The picture is written as profile_<accountID> in the private imageDir, and the directory
        // path is what gets stored. For account 7 the file is imageDir/profile_7, and the stored
        // value is only the directory.
        if (tempBitmap != null)
            editAccount.setImagePath(BitmapStorage.saveToInternalStorage(tempBitmap, accountID, this.getBaseContext()));
        else editAccount.setImagePath(null);
        // String.valueOf of a null text gives the string "null", which passes this check.
        if (String.valueOf(textInputEditTextServiceName.getText()).equals("")) {
            UIUtils.showInputNotCompleteAlert(this, textInputEditTextServiceName);
        } else {
            // finish runs right after the update is queued and does not wait for the write.
            AppExecutor.getInstance().getDiskIO().execute(() -> {
                AppDatabase.getInstance(getBaseContext()).accountDao().updateAccount(editAccount);
            });
            finish();
        }
    }

    /**
     * The database read runs on the disk executor, and every view change goes through
     * runOnUiThread because views may only be touched on the UI thread.
     */
    private void setupAccount(int accountID) {
        AppExecutor.getInstance().getDiskIO().execute(() -> {
            editAccount = AppDatabase.getInstance(getBaseContext()).accountDao().findAccountById(accountID);

            runOnUiThread(() -> {
                Drawable drawable;
                // A stored picture path wins. Without one, a built-in logo is looked up by the
                // lower-cased service name, and if there is none the letter placeholder is shown.
                if ((editAccount.getImagePath() != null) && (!editAccount.getImagePath().isEmpty())) {

                    // Without this permission a stored custom picture is not shown; the letter
                    // placeholder is shown instead. The picture is still loaded, so saving keeps it.
                    tempBitmap = BitmapStorage.loadImageFromStorage(editAccount.getImagePath(), editAccount.getAccountId());
                    if (ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        imageViewServicePicture.setImageBitmap(tempBitmap);
                    } else {
                        textViewImageService.setVisibility(View.VISIBLE);
                    }

                } else {
                    tempBitmap = null;
                    // For example, a service name of "GitHub" is looked up as "github". The mapped
                    // value is a drawable name that is resolved through getIdentifier.
                    String serviceName = editAccount.getServiceName().toLowerCase();
                    if (UIUtils.getServicesMap().containsKey(serviceName)) {
                        drawable = getDrawable(getResources().getIdentifier(String.valueOf(UIUtils.getServicesMap().get(serviceName)),
                                "drawable", getPackageName()));
                        imageViewServicePicture.setImageDrawable(drawable);
                    } else {
                        textViewImageService.setVisibility(View.VISIBLE);
                    }

                }

                // The placeholder is the first character in upper case; an empty service name
                // makes substring(0, 1) throw StringIndexOutOfBoundsException.
                textViewImageService.setText(editAccount.getServiceName().substring(0, 1).toUpperCase());
                textInputEditTextServiceName.setText(editAccount.getServiceName());
                textInputEditTextAccountName.setText(editAccount.getMail());
            });

        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_READ_STORAGE) {
            // If permission is denied, tapping the picture does nothing for the rest of this
            // activity and the letter placeholder is shown.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startPickPictureIntent();
            } else {
                constraintServiceImage.setOnClickListener(null);
                textViewImageService.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Stores each picture as profile_<account> inside a directory. Saving returns the directory,
     * and loading needs that directory and the same account number to find the file.
     */
    static class BitmapStorage {

        static String saveToInternalStorage(Bitmap image, int account, Context context) {
            ContextWrapper cw = new ContextWrapper(context);
            // getDir creates the app-private directory if it does not exist yet.
            File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
            File path = new File(directory, "profile_" + account);
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(path);
                // PNG is lossless, so the quality value of 100 has no effect.
                image.compress(Bitmap.CompressFormat.PNG, 100, fos);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The directory path is returned even if writing the file failed.
            return directory.getAbsolutePath();
        }

        static Bitmap loadImageFromStorage(String path, int account) {
            File file = new File(path, "profile_" + account);
            // A missing file throws FileNotFoundException, which is an IOException, so loading
            // returns null.
            try (FileInputStream stream = new FileInputStream(file)) {
                return BitmapFactory.decodeStream(stream);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
    }
}
