/*
 * Login screen that unlocks the app's database with a password or a fingerprint. When the password
 * setting is off it opens MainActivity at once and finishes. Otherwise a typed password is hashed
 * with KeyHandler.hashString into Globals.USER_INFO, and AppDatabase.tryToOpenDatabase decides
 * between MainActivity and an error on the field. If the fingerprint setting is on, a
 * FingerprintHandler is created with this activity as its FingerprintListener. A successful
 * fingerprint decrypts a stored value from the preferences with a keystore key into
 * Globals.USER_INFO, and that value goes through the same database check.
 */
package de.priraria.authenticator;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import de.priraria.authenticator.data.AppDatabase;

/**
 * Authenticates the given user password with a password on the device.
 * The hashed password is kept in {@link Globals#USER_INFO} while the app is running.
 *
 **/
public class LogInActivity extends BaseActivity implements FingerprintHandler.FingerprintListener {
    private Toolbar mToolbar;
    private TextInputEditText textInputEditTextPassword;
    /**
     * Private error code passed into onAuthenticationError by onAuthenticationSucceeded. It is
     * compared there next to BiometricPrompt codes, so a platform code with the same value would
     * also show errString.
     */
    private static final int DATABASE_OPEN_ERROR = 15;
    private TextInputLayout tilPassword;
    private SharedPreferences sharedPreferences;

    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log_in);
        // Every later settings read in this class uses this preference file, named by
        // User.getUserPreference().
        sharedPreferences = getSharedPreferences(User.getUserPreference(), MODE_PRIVATE);

        // The boolean falls back to the resource default when it was never saved; a false value
        // skips the whole login UI.
        if (sharedPreferences.getBoolean(getString(R.string.settings_password_bool),
                this.getResources().getBoolean(R.bool.default_settings_password))) {
            mToolbar = findViewById(R.id.toolbar);
            setSupportActionBar(mToolbar);
            mToolbar.setTitle("");
            Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.buhlauthenticator, null);
            drawable = DrawableCompat.wrap(drawable);
            DrawableCompat.setTint(drawable, ContextCompat.getColor(this, R.color.colorLogo));
            mToolbar.setLogo(drawable);

            final LogInActivity activity = this;
            textInputEditTextPassword = findViewById(R.id.tiet_log_in_password);
            tilPassword = findViewById(R.id.til_log_in_password);
            final ColorStateList colorStateListBlack =
                    ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorText));
            final ColorStateList colorStateListGray =
                    ColorStateList.valueOf(ContextCompat.getColor(this, R.color.gray));

            // Clearing the error on any edit removes a "wrong/no password" message as soon as the
            // user types again.
            textInputEditTextPassword.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    tilPassword.setErrorEnabled(false);
                }
            });

            // Gaining focus shows the helper text and keyboard; losing it hides the keyboard and
            // resets hint and helper so the field looks inactive.
            textInputEditTextPassword.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    tilPassword.setDefaultHintTextColor(colorStateListBlack);
                    tilPassword.setHelperTextColor(colorStateListBlack);
                    UIUtils.showKeyboard(activity);
                    tilPassword.setHelperText(getResources().getString(R.string.give_password_helper));
                } else {
                    UIUtils.hideKeyboard(activity);
                    tilPassword.setDefaultHintTextColor(colorStateListGray);
                    tilPassword.setHelperText("");
                    tilPassword.setHelperTextEnabled(false);
                    tilPassword.setHint("");
                    tilPassword.setDefaultHintTextColor(colorStateListGray);
                }
            });
            final Button button = findViewById(R.id.log_in_btn);

            button.setOnClickListener(view -> {
                if (textInputEditTextPassword.getText() == null || textInputEditTextPassword.getText().toString().isEmpty()) {
                    tilPassword.startAnimation(UIUtils.shakeError());
                    tilPassword.setErrorEnabled(true);
                    tilPassword.setError(
                            getString(R.string.error_no_password));
                } else if (textInputEditTextPassword.getText() == null || textInputEditTextPassword.getText().toString().isEmpty()) {
                    tilPassword.startAnimation(UIUtils.shakeError());
                    tilPassword.setErrorEnabled(true);
                    tilPassword.setError(
                            getString(R.string.error_no_password));
                } else {
                    // The hash is stored before AppDatabase.tryToOpenDatabase is called with this
                    // activity; only a true result moves on to MainActivity.
                    Globals.USER_INFO = KeyHandler.hashString(textInputEditTextPassword.getText().toString());
                    if (AppDatabase.tryToOpenDatabase(this)) {
                        UIUtils.hideKeyboard(this);
                        startActivity(new Intent(getBaseContext(), MainActivity.class));
                        // Finishing removes the login screen from the back stack, so Back from
                        // MainActivity does not return here.
                        finish();
                    } else {
                        tilPassword.startAnimation(UIUtils.shakeError());
                        tilPassword.setErrorEnabled(true);
                        tilPassword.setError(
                                getString(R.string.error_wrong_password));
                    }
                }

            });

            textInputEditTextPassword.setImeActionLabel("Anmelden", EditorInfo.IME_ACTION_DONE);

            textInputEditTextPassword.setOnEditorActionListener((v, actionId, event) -> {
                // This is a bit test, not an equality test: IME_ACTION_DONE is 6, so for example
                // IME_ACTION_NEXT (5) gives 5 & 6 = 4, which is non-zero and also submits.
                if (0 != (actionId & EditorInfo.IME_ACTION_DONE)) {
                    button.performClick();
                    return true;
                }
                return false;
            });

            // Needed for hardware keyboard
            textInputEditTextPassword.setOnKeyListener((v, keyCode, event) -> {
                // Reacting only to ACTION_UP submits once per Enter press rather than on both key
                // down and key up.
                if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    button.performClick();
                    return true;
                }
                    return false;
                }
            );

            if (sharedPreferences.getBoolean(
                    this.getString(R.string.settings_fingerprint_bool),
                    this.getResources().getBoolean(R.bool.default_settings_fingerprint))) {
                try {
                    // Below API 23 neither the handler is created nor focus requested, so the
                    // password field is not focused automatically.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        new FingerprintHandler(this, false);
                    }
                } catch (FingerprintHandler.BiometricException e) {
                    // If the handler cannot be set up, login falls back to the password field.
                    e.printStackTrace();
                    textInputEditTextPassword.requestFocus();
                }
            } else {
                textInputEditTextPassword.requestFocus();
            }
        } else {
            startActivity(new Intent(getBaseContext(), MainActivity.class));
            finish();
        }
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        // Each lockout code only shows a hint to use the password; any error still ends with the
        // focus step below.
        if (errorCode == BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT) {
            UIUtils.showCustomSnackbar(
                    mToolbar, this, getString(R.string.too_many_attempts_try_passwort));
        }
        if (errorCode == BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT_PERMANENT) {
            UIUtils.showCustomSnackbar(
                    mToolbar,
                    this,
                    getString(R.string.too_many_attempts_try_passwort_permanent));
        }
        // For this private code errString carries the message, which onAuthenticationSucceeded
        // supplies from fatalFingerprintErrorText.
        if (errorCode == DATABASE_OPEN_ERROR) {
            // The database could not be opened with the decrypted password
            UIUtils.showCustomSnackbar(
                    mToolbar,
                    this,
                    errString.toString());
        }
        // Posted with runOnUiThread so the focus request runs on the UI thread whichever thread
        // delivers the callback.
        runOnUiThread(this::setFocusOnPasswordField);
    }

    public void setFocusOnPasswordField() {
        textInputEditTextPassword.requestFocus();
    }

    @Override
    public void onAuthenticationSucceeded() {
        // The stored value has the form IV, ']' and ciphertext as written by
        // KeyHandler.encryptString. If nothing is stored, the default passed here contains no ']',
        // so decryptString returns an empty string and that becomes Globals.USER_INFO.
        Globals.USER_INFO = KeyHandler.getInstance().decryptString(
                sharedPreferences.getString(getString(R.string.settings_user_key), ""),
                KeyHandler.getInstance().getAndroidKeyStoreSymmetricKey(SettingsActivity.PASSWORD_KEY));
        if (AppDatabase.tryToOpenDatabase(this)) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        } else {
            // A failed open is reported through the error callback, which shows the message and
            // moves focus to the password field.
            onAuthenticationError(DATABASE_OPEN_ERROR, getString(R.string.fatalFingerprintErrorText));
        }
    }

    /**
     * A fingerprint that does not match gives no feedback in this activity.
     */
    @Override
    public void onAuthenticationFailed() {

    }
}
