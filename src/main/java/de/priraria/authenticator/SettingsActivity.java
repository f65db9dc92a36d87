/*
 * Runs the settings screen, which turns password protection, fingerprint unlock and the app theme
 * on or off. Tapping the password switch opens a PasswordFragment in the fragment container,
 * either to set a password or to remove it. mFragment and isPwSetup track that fragment; they
 * survive recreation through saved instance state, and onResume adds the fragment again. The
 * fingerprint switch only works while the password switch is on. Turning it on starts a
 * FingerprintHandler, whose listener callbacks save the new state or undo it. The theme spinner
 * stores its choice in the default preferences and applies the night mode, recreating the screen
 * only when the mode changes.
 */
package de.priraria.authenticator;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.biometric.BiometricPrompt;
import androidx.preference.PreferenceManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * This class handles the Settings of the application which makes it possible to enable/disable a password and/or
 * fingerprint for the application.
 */
public class SettingsActivity extends BaseActivity implements FingerprintHandler.FingerprintListener {

    private static final String TAG = "Authenticate";
    /**
     * Alias of the Android keystore key that encrypts the user info stored under
     * settings_user_key. The key is removed when fingerprint unlock is turned off.
     */
    static final String PASSWORD_KEY = "password_key";
    /**
     * Instance-state keys; on restore their values are passed to the fragment as
     * PasswordFragment.PASSWORD_INPUT and PasswordFragment.PASSWORD_SETUP.
     */
    private static final String SAVED_PW_KEY = "saved_password";
    private static final String IS_SETUP_KEY = "is_setup_key";
    /**
     * Per-user preferences file named by User.getUserPreference(). It holds the password and
     * fingerprint flags; the theme is kept in the default preferences instead.
     */
    private SharedPreferences sharedPreferences;
    private SwitchCompat passwordSwitch;
    private FrameLayout container;
    private SwitchCompat fingerprintSwitch;
    /**
     * True when the fragment was opened to set a password and false when it was opened to remove
     * one. It selects the toolbar title in onResume and is written to saved state.
     */
    private boolean isPwSetup;
    /**
     * Non-null exactly while a password fragment is meant to be shown. onResume, onBackPressed and
     * onSaveInstanceState all branch on it.
     */
    private PasswordFragment mFragment;
    /**
     * Collects restored values so they can be handed to the recreated fragment as its arguments.
     */
    private final Bundle savedArgs = new Bundle();
    private Toolbar mToolbar;
    /**
     * These codes are only compared in onRequestPermissionsResult, to tell the two kinds of result
     * apart.
     */
    private static final int PERMISSION_REQUEST_CODE_BIOMETRIC = 100;
    private static final int PERMISSION_REQUEST_CODE_FINGERPRINT = 101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setTitle(R.string.settings_title);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        View menuContainer = findViewById(R.id.image_button_menu_container);
        if (menuContainer != null) {
            menuContainer.setVisibility(View.GONE);
            ViewGroup.LayoutParams params = menuContainer.getLayoutParams();
            params.width = 0;
            params.height = 0;
            menuContainer.setLayoutParams(params);
        }

        container = findViewById(R.id.fragment_container);
        passwordSwitch = findViewById(R.id.switch_password);
        fingerprintSwitch = findViewById(R.id.switch_fingerprint);
        // Must be assigned before the setup calls below, because they read the saved switch states
        // from it.
        sharedPreferences = getSharedPreferences(User.getUserPreference(), MODE_PRIVATE);

        setupPasswordSwitch();
        setupFingerprintSwitch();
        setupThemeSpinner();

        // On recreation, the typed password and the setup or removal mode are copied into
        // savedArgs. If the fragment manager restored the fragment, it receives them as arguments,
        // and onResume then adds it to the container again.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(SAVED_PW_KEY)) {
                savedArgs.putString(PasswordFragment.PASSWORD_INPUT, savedInstanceState.getString(SAVED_PW_KEY));
            }
            if (savedInstanceState.containsKey(IS_SETUP_KEY)) {
                isPwSetup = savedInstanceState.getBoolean(IS_SETUP_KEY);
                savedArgs.putBoolean(PasswordFragment.PASSWORD_SETUP, isPwSetup);
            }
            mFragment = (PasswordFragment) getSupportFragmentManager().findFragmentByTag(PasswordFragment.TAG);
            if (mFragment != null) {
                mFragment.setArguments(savedArgs);
            }
        }
    }

    /**
     * This method handles the password switch and opens the fragment to enable or disable the password.
     */
    private void setupPasswordSwitch() {
        // The switch is only set to checked here, never cleared. Its unchecked layout state stands
        // for "off" when the preference is false or missing, in which case the resource default
        // applies.
        if (sharedPreferences.getBoolean(getString(R.string.settings_password_bool), getResources().getBoolean(R.bool.default_settings_password))) {
            passwordSwitch.setChecked(true);
        }

        // A click listener fires only on user taps. The switch has already toggled when onClick
        // runs, so checked means the user is turning the password on.
        View.OnClickListener listener = view -> {
            if (((SwitchCompat) view).isChecked()) {
                setupPassword();
            } else {
                deletePassword();
            }
        };

        passwordSwitch.setOnClickListener(listener);
    }

    /**
     * This method handles the fingerprint switch and checks if a fingerprint reader is available on the users device.
     */
    private void setupFingerprintSwitch() {
            // Fingerprint settings need API 23 and fingerprint hardware. Otherwise the whole row
            // is hidden and no listener is attached.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)) {
                    // The saved state is set before the listener is attached, so restoring it does
                    // not run the toggle logic.
                    if (sharedPreferences.getBoolean(getString(R.string.settings_fingerprint_bool), getResources().getBoolean(R.bool.default_settings_fingerprint))) {
                        fingerprintSwitch.setChecked(true);
                    }

                    CompoundButton.OnCheckedChangeListener listener = (switchView, isChecked) -> {
                        // isPressed filters out programmatic setChecked calls, such as reverts
                        // after an error or the dialog's OK button, so they do not run this logic
                        // again.
                        if (switchView.isPressed()) {
                            if (passwordSwitch.isChecked()) {
                                // Turning off: the encrypted user info is cleared and the keystore
                                // key is deleted before false is written, so nothing remains that
                                // fingerprint unlock could decrypt.
                                if (!fingerprintSwitch.isChecked()) {
                                    sharedPreferences.edit().putString(getString(R.string.settings_user_key), null).apply();
                                    KeyHandler.getInstance().removeAndroidKeyStoreKey(PASSWORD_KEY);
                                    UIUtils.showCustomSnackbar(mToolbar, this, getString(R.string.fingerprint_snackbar_disable));
                                    sharedPreferences.edit().putBoolean(getString(R.string.settings_fingerprint_bool), fingerprintSwitch.isChecked()).apply();
                                    fingerprintSwitch.setChecked(isChecked); // Update the switch state

                                } else {
                                    try {
                                        // Turning on: nothing is saved yet. The handler reports
                                        // back through onAuthenticationSucceeded or
                                        // onAuthenticationError on this activity. If it cannot be
                                        // created, the switch flips back to off.
                                        new FingerprintHandler(this, isChecked);
                                    } catch (FingerprintHandler.BiometricException e) {
                                        // Handle biometric exception
                                        fingerprintSwitch.setChecked(!isChecked);
                                    }
                                }
                            } else {
                                // Fingerprint without a password is refused. The dialog cannot be
                                // dismissed without OK, and OK resets the switch, which the
                                // isPressed check then ignores.
                                new MaterialAlertDialogBuilder(this, R.style.MaterialAlertDialogStyle)
                                    .setCancelable(false)
                                    .setMessage(R.string.alert_no_password)
                                    .setPositiveButton(R.string.okay, (dialog, which) -> fingerprintSwitch.setChecked(false))
                                    .show();
                            }

                        }
                    };
                    fingerprintSwitch.setOnCheckedChangeListener(listener);
                } else {
                    // fingerprint feature is not available
                    LinearLayout fingerprintLayout = findViewById(R.id.linear_fingerprint);
                    fingerprintLayout.setVisibility(View.GONE);
                }
            } else {
                // android version is below marshmallow
                LinearLayout fingerprintLayout = findViewById(R.id.linear_fingerprint);
                fingerprintLayout.setVisibility(View.GONE);
            }
    }

    private void setupThemeSpinner() {
        Spinner themeSpinner = findViewById(R.id.theme_spinner);
        // The theme uses the default preferences under "theme_preference" with the values "light",
        // "dark" or "system". This local shadows the per-user field.
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Load current theme preference (default: system theme)
        String currentTheme = sharedPreferences.getString("theme_preference", "system");

        // Populate Spinner with themes
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.theme_entries, R.layout.theme_spinner_item);
        adapter.setDropDownViewResource(R.layout.theme_dropdown_item);
        themeSpinner.setAdapter(adapter);

        // Set selection based on current theme preference
        themeSpinner.setSelection(getSelectedIndex(currentTheme));

        // Handle theme selection
        themeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner also reports its selection once after setup, so this can run with
                // the value already stored; applyTheme then changes nothing.
                String selectedTheme = getThemeValue(position);
                sharedPreferences.edit().putString("theme_preference", selectedTheme).apply();
                applyTheme(selectedTheme);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // No action needed
            }
        });
    }

    /**
     * Maps a spinner position to the stored value: 0 is "light", 1 is "dark", and any other
     * position is "system". getSelectedIndex is the inverse mapping.
     */
    private String getThemeValue(int position) {
        switch (position) {
            case 0: return "light";
            case 1: return "dark";
            case 2:
            default: return "system";
        }
    }

    /**
     * Unknown stored strings select position 2, the system entry.
     */
    private int getSelectedIndex(String theme) {
        switch (theme) {
            case "light": return 0;
            case "dark": return 1;
            case "system":
            default: return 2;
        }
    }

    /**
     * Any string other than "light" or "dark" keeps the follow-system default.
     */
    private void applyTheme(String theme) {
        int mode = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
        switch (theme) {
            case "light":
                mode = AppCompatDelegate.MODE_NIGHT_NO;
                break;
            case "dark":
                mode = AppCompatDelegate.MODE_NIGHT_YES;
                break;
            case "system":
                mode = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
                break;
        }
        // The activity is recreated only when the mode really changes. Without this check, the
        // spinner's initial callback after each recreate would recreate again without end. For
        // example, with "dark" stored and the mode already MODE_NIGHT_YES, nothing happens.
        if (AppCompatDelegate.getDefaultNightMode() != mode) {
            AppCompatDelegate.setDefaultNightMode(mode);
            recreate();
        }
    }

    /**
     * on resuming the activity, set the password fragment and initiates a transaction.
     */
    @Override
    protected void onResume() {
        // Puts back a fragment found in onCreate after recreation, or one still set when the
        // screen returns. The title is restored from isPwSetup.
        if (mFragment != null) {
            mToolbar.setTitle(isPwSetup ? R.string.enable_password_protection : R.string.disable_password_protection);
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, mFragment, PasswordFragment.TAG)
                    .commit();
        }
        super.onResume();
    }

    /**
     * Handles the Backbutton for the fragment and sets it to null.
     */
    @Override
    public void onBackPressed() {
        // While a password fragment is open, back cancels it and clears the reference instead of
        // leaving. A second back press then leaves the screen.
        if (mFragment != null) {
            mFragment.cancelFragment(this);
            mFragment = null;
        } else {
            super.onBackPressed();
            finish();
        }
    }

    /**
     * This method sets up a new PasswordFragment and instantiates a transaction.
     */
    private void setupPassword() {
        // The container is shown and isPwSetup is set before the commit, so a later recreation
        // saves and restores setup mode.
        mToolbar.setTitle(R.string.enable_password_protection);
        container.setVisibility(View.VISIBLE);
        isPwSetup = true;
        mFragment = PasswordFragment.newInstance(true);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, mFragment, PasswordFragment.TAG)
                .commit();
    }

    /**
     * This method creates a new PasswordFragment and instantiates a transaction.
     */
    private void deletePassword() {
        // Same flow as setupPassword, but with isPwSetup false and the fragment created in removal
        // mode.
        mToolbar.setTitle(R.string.disable_password_protection);
        container.setVisibility(View.VISIBLE);
        isPwSetup = false;
        mFragment = PasswordFragment.newInstance(false);

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, mFragment, PasswordFragment.TAG)
                .commit();
    }

    // getter methods
    public SwitchCompat getFingerprintSwitch() {
        return fingerprintSwitch;
    }

    public FrameLayout getContainer() {
        return container;
    }

    public SwitchCompat getPasswordSwitch() {
        return passwordSwitch;
    }

    /**
     * Drops the reference to the current PasswordFragment and hides the keyboard.
     */
    public void deleteFragment() {
        // With the reference cleared, onResume no longer adds the fragment, and back leaves the
        // screen.
        mFragment = null;
        UIUtils.hideKeyboard(this);
    }

    /**
     * Handles permission requests for biometric authentication and fingerprint usage.
     *
     * @param requestCode  The request code passed in requestPermissions(android.app.Activity, String[], int).
     * @param permissions  The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions. Either {@link PackageManager#PERMISSION_GRANTED} or {@link PackageManager#PERMISSION_DENIED}. Never null.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CODE_BIOMETRIC) {
            // An empty result array counts as denied. Both branches only log.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "onRequestPermissionsResult: Biometric permission granted");
            } else {
                Log.d(TAG, "onRequestPermissionsResult: Biometric permission denied");
            }
        }
        if (requestCode == PERMISSION_REQUEST_CODE_FINGERPRINT) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "onRequestPermissionsResult: Fingerprint permission granted");
            } else {
                Log.d(TAG, "onRequestPermissionsResult: Fingerprint permission denied");
            }
        }
    }

    /**
     * Saves the current instance state.
     *
     * @param outState Bundle in which to place your saved state.
     * @see #onRestoreInstanceState
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The state is saved only while a fragment is showing and its password field exists. If
        // the field is missing, neither key is written, so on restore isPwSetup stays false and no
        // password text is passed on.
        if (mFragment != null) {
            EditText pwInput = findViewById(R.id.tiet_password);
            if (pwInput != null) {
                outState.putString(SAVED_PW_KEY, pwInput.getText().toString());
                outState.putBoolean(IS_SETUP_KEY, isPwSetup);
            }
        }
    }

    /**
     * Invoked when an unrecoverable error has been encountered and the operation is canceled..
     *
     * @param errorCode a integer ID associated with the error
     * @param errString a human-readable string describing the error
     */
    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        // The update is posted to the main looper, where view changes must happen.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            // The switch flips back to its state before the tap, for example from on to off after
            // a failed enable. Because the switch is not pressed, the listener ignores the change,
            // and the stored preference keeps its old value.
            fingerprintSwitch.setChecked(!fingerprintSwitch.isChecked());
            if (errorCode == BiometricPrompt.ERROR_LOCKOUT) {
                UIUtils.showCustomSnackbar(mToolbar, this, getString(R.string.too_many_attempts));
            }
        });
    }

    /**
     *Called when a biometric (e.g. fingerprint, face, etc.) is recognized.
     */
    @Override
    public void onAuthenticationSucceeded() {
        // The flag is saved only after a successful scan. When turning on, Globals.USER_INFO is
        // encrypted with the PASSWORD_KEY keystore key and stored under settings_user_key, the
        // value that is cleared when fingerprint unlock is turned off.
        sharedPreferences.edit().putBoolean(getString(R.string.settings_fingerprint_bool), fingerprintSwitch.isChecked()).apply();
        if (fingerprintSwitch.isChecked()) {
            sharedPreferences.edit().putString(getString(R.string.settings_user_key), KeyHandler.getInstance().encryptString(Globals.USER_INFO, KeyHandler.getInstance().getAndroidKeyStoreSymmetricKey(PASSWORD_KEY))).apply();
            UIUtils.showCustomSnackbar(mToolbar, this, getString(R.string.fingerprint_snackbar_enable));
        }
    }

    /**
     * Called when a biometric (e.g. fingerprint, face, etc.) is valid but not recognized.
     */

    @Override
    public void onAuthenticationFailed() {
        // not used in this activity.
    }
}
