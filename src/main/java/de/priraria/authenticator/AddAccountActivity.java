/*
 * Hosts either the manual-entry form or the QR scanner in one fragment container, chosen by the
 * ADD_ACCOUNT_METHOD extra. The QR path first asks for camera permission and offers the manual
 * form if it is refused. Typed manual values are saved across recreation under the SAVED_* keys
 * and passed back to the manual fragment as arguments under different keys. saveNewAccount checks
 * for a duplicate by secret and service name on the disk executor, inserts the account otherwise,
 * sets the result for the caller and finishes.
 */
package de.priraria.authenticator;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import de.priraria.authenticator.data.Account;
import de.priraria.authenticator.data.AppDatabase;

public class AddAccountActivity extends BaseActivity {

    /**
     * Set to true in the result intent when a duplicate account blocks the insert.
     */
    public final static String IS_DUPLICATE_KEY = "is_duplicate_key";
    public final static int REQUEST_CODE_ADD_ACCOUNT = 1234;
    public static final String ADD_ACCOUNT_METHOD = "add_account_method";
    public static final String ADD_ACCOUNT_MAN = "add_account_method_man";
    public static final String ADD_ACCOUNT_QR = "add_account_method_qr";
    /**
     * Matched in onRequestPermissionsResult to tell this camera request apart.
     */
    private static final int MY_CAMERA_REQUEST_CODE = 100;
    // Fragment
    private final AddAccountManualFragment fragment_man = new AddAccountManualFragment();
    private final AddAccountQRFragment fragment_qr = new AddAccountQRFragment();
    private final String SAVED_SERVICE_NAME = "saved_serviceName";
    private final String SAVED_SECURITY_KEY = "saved_securityKey";
    private final String SAVED_ACCOUNT_NAME = "saved_AccountName";
    /**
     * Holds the restored values under the keys "saved_secret", "saved_serviceName" and
     * "saved_accountName"; it is set as arguments only on the manual launch path in onCreate.
     */
    private final Bundle savedArgs = new Bundle();
    private Toolbar mToolbar;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_account);

        if (savedInstanceState != null) {

            if (savedInstanceState.getString(SAVED_SECURITY_KEY) != null) {
                savedArgs.putString("saved_secret", savedInstanceState.getString(SAVED_SECURITY_KEY));
            }

            if (savedInstanceState.getString(SAVED_SERVICE_NAME) != null) {
                savedArgs.putString("saved_serviceName", savedInstanceState.getString(SAVED_SERVICE_NAME));
            }

            if (savedInstanceState.getString(SAVED_ACCOUNT_NAME) != null) {
                savedArgs.putString("saved_accountName", savedInstanceState.getString(SAVED_ACCOUNT_NAME));
            }
        }

        // Find the toolbar view inside the activity layout
        mToolbar = findViewById(R.id.toolbar);

        // Sets the toolbar to act as the ActionBar for this Activity window.
        setSupportActionBar(mToolbar);

        if (getSupportActionBar() != null) {
            // Show the Up button in the action bar.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Hidden and shrunk to zero size so it takes up no space in this screen's layout.
        View buttonContainer = findViewById(R.id.image_button_menu_container);
        if (buttonContainer != null) {
            buttonContainer.setVisibility(View.GONE);

            ViewGroup.LayoutParams buttonLayoutParams = buttonContainer.getLayoutParams();
            buttonLayoutParams.width = 0;
            buttonLayoutParams.height = 0;
            buttonContainer.setLayoutParams(buttonLayoutParams);
        }

        String launchMode = getIntent().getStringExtra(ADD_ACCOUNT_METHOD);

        // A missing or unknown mode opens the manual form.
        if (launchMode != null && launchMode.equals(ADD_ACCOUNT_QR)) {
            mToolbar.setTitle(R.string.qr_add_toolbar_title);

            // Without permission yet, the QR fragment is added only in the permission result
            // callback.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, MY_CAMERA_REQUEST_CODE);

            } else {
                replaceFragment(fragment_qr);
            }
        } else {
            mToolbar.setTitle(getString(R.string.man_add_toolbar_title));
            // Arguments are attached before the fragment is committed.
            fragment_man.setArguments(savedArgs);
            replaceFragment(fragment_man);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves only while the manual form is shown, reading its fields by id from the activity's
        // view hierarchy.
        if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof AddAccountManualFragment) {

            // Get save Manual Fragment values
            EditText serviceNameEditText = findViewById(R.id.tiet_service_name);
            EditText secretEditText = findViewById(R.id.tiet_security_key);
            EditText accountNameEditText = findViewById(R.id.tiet_account_name);

            outState.putString(SAVED_SERVICE_NAME, serviceNameEditText.getText().toString());
            outState.putString(SAVED_SECURITY_KEY, secretEditText.getText().toString());
            outState.putString(SAVED_ACCOUNT_NAME, accountNameEditText.getText().toString());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == MY_CAMERA_REQUEST_CODE) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                replaceFragment(fragment_qr);
            } else {
                showCameraPermissionDeniedAlert();
            }
        }
    }

    /**
     * Not cancelable, so the only way out is the button, which switches to the manual form;
     * fragment_man gets no saved arguments on this path.
     */
    private void showCameraPermissionDeniedAlert() {

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setCancelable(false)

                .setPositiveButton(R.string.qr_wrongCodeRetryButtonText, (dialog, which) -> {
                    mToolbar.setTitle(getString(R.string.man_add_toolbar_title));
                    replaceFragment(fragment_man);
                })
                .show();
    }


    // Inserting fragment in activity
    private void replaceFragment(Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.fragment_container, fragment);
        // The replace is not added to the back stack, so Back leaves the activity instead of
        // returning to the previous fragment.
        fm.popBackStack();
        transaction.commit();
    }

    public void saveNewAccount(final String accountServiceName, final String accountSecret, final String accountName, final String accountType, final String accountAlgorithm, final int accountSecond, final int accountDigit) {

        AppExecutor.getInstance().getDiskIO().execute(() -> {

            // The duplicate check, the insert, setResult and finish all run on the disk executor
            // thread, in that order.
            if (AppDatabase.getInstance(getBaseContext()).accountDao().findAccount(accountSecret, accountServiceName)) {
                Intent goToMainActivity = new Intent();
                goToMainActivity.putExtra(IS_DUPLICATE_KEY, true);
                setResult(Activity.RESULT_CANCELED, goToMainActivity);
            } else {
                AppDatabase.getInstance(getBaseContext()).accountDao().insertAccount(new Account(accountServiceName, accountSecret, accountName, accountType, accountAlgorithm, accountSecond, accountDigit));
                setResult(Activity.RESULT_OK, new Intent());
            }

            finish();
        });
    }
}
