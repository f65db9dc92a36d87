/*
 * One fragment inside SettingsActivity serves two modes, chosen by the PASSWORD_SETUP argument:
 * setting a new password with a confirmation field, or entering the current password to turn
 * protection off. Hardware Enter, soft-keyboard actions and the toolbar buttons all lead to
 * savePassword or deletePassword. savePassword checks that both fields match, sets
 * Globals.USER_INFO to KeyHandler.hashString of the input and rekeys the Room database with it.
 * deletePassword compares the hash of the input with Globals.USER_INFO and, on a match, clears the
 * flags and rekeys with a fixed string. After either success, or cancelFragment, the fragment
 * hides SettingsActivity's container, resets its title and removes itself.
 */
package de.priraria.authenticator;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.commonsware.cwac.saferoom.SafeHelperFactory;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import de.priraria.authenticator.data.AppDatabase;

public class PasswordFragment extends Fragment {

    /**
     * Argument key for the mode: true means create a password, false means enter the existing one.
     */
    static final String PASSWORD_SETUP = "pwSetup";
    /**
     * Optional argument key whose string is put into the first field when present.
     */
    static final String PASSWORD_INPUT = "pwInput";
    static final String TAG = "PasswordFragment";

    private TextInputLayout textInputLayoutPassword;
    private TextInputEditText textInputEditTextPassword;
    private TextView errorTextView;
    private TextInputLayout textInputLayoutPassword2;
    private TextInputEditText textInputEditTextPassword2;
    /**
     * Read once from the arguments in onCreateView; a missing key leaves it false, which selects
     * input mode.
     */
    private boolean setupPassword;
    /**
     * The cast means this fragment only works when hosted by SettingsActivity; any other host
     * throws ClassCastException.
     */
    private SettingsActivity activity;
    private SharedPreferences sharedPreferences;
    private String mPWString;

    /**
     * Sets only PASSWORD_SETUP; a caller that wants prefilled text has to add PASSWORD_INPUT to
     * the arguments itself.
     */
    static PasswordFragment newInstance(boolean isPasswordSetup) {
        Bundle args = new Bundle();
        args.putBoolean(PASSWORD_SETUP, isPasswordSetup);

        PasswordFragment passwordFragment = new PasswordFragment();
        passwordFragment.setArguments(args);

        return passwordFragment;
    }

    public PasswordFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_password, container, false);
        // Needed so that onCreateOptionsMenu is called and the save or continue button appears in
        // the host's toolbar.
        setHasOptionsMenu(true);

        activity = (SettingsActivity) getActivity();
        if (activity != null) {
            // The preference file comes from User.getUserPreference(); the password and
            // fingerprint flags are read and written there.
            sharedPreferences = getActivity().getSharedPreferences(User.getUserPreference(), Context.MODE_PRIVATE);
        }

        if (getArguments() != null) {
            if (getArguments().containsKey(PASSWORD_INPUT)) {
                mPWString = getArguments().getString(PASSWORD_INPUT);
            }

            if (getArguments().containsKey(PASSWORD_SETUP)) { //always true
                setupPassword = getArguments().getBoolean(PASSWORD_SETUP);
            }
        }



        // All view lookups and listeners are set up only while the fragment is attached to a
        // context; otherwise the bare inflated view is returned.
        if (getContext() != null) {
            ColorStateList grayTextColor = ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.gray));
            ColorStateList greenTextColor = ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.colorText));

            // first password
            textInputLayoutPassword = view.findViewById(R.id.til_password);
            textInputEditTextPassword = view.findViewById(R.id.tiet_password);
            errorTextView = view.findViewById(R.id.tv_error_pw);
            errorTextView.setTextAlignment(View.TEXT_ALIGNMENT_INHERIT);

            // second password
            textInputLayoutPassword2 = view.findViewById(R.id.til_password2);
            textInputEditTextPassword2 = view.findViewById(R.id.tiet_password2);
            textInputEditTextPassword2.setImeActionLabel("Speichern", EditorInfo.IME_ACTION_DONE);

            if (!setupPassword) {
                // Input mode needs only one field, so the confirmation field is removed from the
                // layout and the hint asks for the current password.
                textInputLayoutPassword2.setVisibility(View.GONE);
                textInputLayoutPassword.setHint(getResources().getString(R.string.input_password_hint));
            } else {
                textInputLayoutPassword.setHint(getResources().getString(R.string.set_password_hint));
                errorTextView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                errorTextView.setText(" ");
            }

            // Prefills the first field with the PASSWORD_INPUT argument, if one was given.
            if (mPWString != null) {
                textInputEditTextPassword.setText(mPWString);
            }

            textInputLayoutPassword.requestFocus();
            // Focuses the first field and opens the soft keyboard, so the user can type at once.
            UIUtils.showKeyboard(activity);

            textInputEditTextPassword.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // remove error
                    textInputLayoutPassword.setErrorEnabled(false);
                    textInputLayoutPassword2.setErrorEnabled(false);
                    errorTextView.setVisibility(View.GONE);
                }
            });

            textInputEditTextPassword2.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // remove error
                    textInputLayoutPassword.setErrorEnabled(false);
                    textInputLayoutPassword2.setErrorEnabled(false);
                    errorTextView.setVisibility(View.GONE);
                }
            });

            textInputEditTextPassword.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    // The hint is shown in the text color while the field has focus and in gray
                    // otherwise; the second field below follows the same rule.
                    textInputLayoutPassword.setDefaultHintTextColor(greenTextColor);
                } else {
                    textInputLayoutPassword.setDefaultHintTextColor(grayTextColor);
                }
            });

            textInputEditTextPassword2.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    textInputLayoutPassword2.setDefaultHintTextColor(greenTextColor);
                } else {
                    textInputLayoutPassword2.setDefaultHintTextColor(grayTextColor);
                }
            });

            textInputEditTextPassword.setOnKeyListener((v, i, keyEvent) -> { // if Enter-Key of hardware-keyboard is pressed
                // Only ACTION_UP is handled, so one key press, which produces both a down and an
                // up event, triggers the action once. In setup mode Enter moves to the
                // confirmation field; in input mode it tries to disable the password.
                if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER && keyEvent.getAction() == KeyEvent.ACTION_UP ) {
                    if (setupPassword) {
                        textInputEditTextPassword2.requestFocus();
                    } else {
                        deletePassword();
                    }
                    return true;
                }
                return false;
            });

            textInputEditTextPassword2.setOnKeyListener((v, i, keyEvent) -> { // if Enter-Key of hardware-keyboard is pressed
                if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER && keyEvent.getAction() == KeyEvent.ACTION_UP ) {
                    // In setup mode Enter here submits both fields.
                    if (setupPassword) {
                        savePassword();
                    } else {
                        deletePassword();
                    }
                    return true;
                }
                return false;
            });

            textInputEditTextPassword.setOnEditorActionListener((v, actionId, event) -> { // if Enter-Key of soft-keyboard is pressed
                // The soft-keyboard action leads to the same steps as the hardware Enter key:
                // setup mode moves to the second field, input mode calls deletePassword.
                if (setupPassword && (actionId & EditorInfo.IME_ACTION_NEXT) != 0) {
                    textInputEditTextPassword2.requestFocus();
                    return true;
                } else if (!setupPassword && (actionId & EditorInfo.IME_ACTION_DONE) != 0) {
                    deletePassword();
                    return true;
                }
                return false;
            });

            textInputEditTextPassword2.setOnEditorActionListener((v, actionId, event) -> { // if Enter-Key of soft-keyboard is pressed
                // An action from the confirmation field submits both fields.
                if((actionId & EditorInfo.IME_ACTION_NEXT) != 0) {
                    savePassword();
                    return true;
                }
                return false;
            });

            // The action label of the first field depends on the mode; it is set only if the
            // layout holds focus at this point.
            if (textInputLayoutPassword.hasFocus()) {
                if (setupPassword) {
                    textInputEditTextPassword.setImeActionLabel("Weiter", EditorInfo.IME_ACTION_NEXT);
                } else {
                    textInputEditTextPassword.setImeActionLabel("Weiter", EditorInfo.IME_ACTION_DONE);
                }
            }

        }
        return view;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Setup mode shows a save button, input mode a continue button; onOptionsItemSelected maps
        // them to savePassword and deletePassword.
        if (setupPassword) inflater.inflate(R.menu.save_button, menu);
        else inflater.inflate(R.menu.continue_button, menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        // The home (up) button cancels the fragment; every item, handled or not, is reported as
        // consumed.
        switch (item.getItemId()) {

            case R.id.bt_action_continue:
                deletePassword();
                break;

            case R.id.bt_action_save:
                savePassword();
                break;

            case android.R.id.home:
                cancelFragment(activity);
                break;

            default:
                break;

        }
        return true;
    }

    /**
     * setChecked(!setupPassword) puts the password switch back to its state before the user
     * toggled it: unchecked after a cancelled setup, checked after a cancelled removal. Then the
     * container is hidden, the title restored and the fragment removed, and deleteFragment is
     * called on the activity.
     */
    void cancelFragment(SettingsActivity settingsActivity) {
        settingsActivity.getPasswordSwitch().setChecked(!setupPassword);
        settingsActivity.getContainer().setVisibility(View.GONE);
        settingsActivity.closeOptionsMenu();

        // reset ActionBar title
        if (settingsActivity.getSupportActionBar() != null) {
            settingsActivity.getSupportActionBar().setTitle(R.string.settings_title);
        }

        settingsActivity.getSupportFragmentManager().beginTransaction().remove(this).commit();
        settingsActivity.deleteFragment();
    }

    private void savePassword() {
        // Checks null text first, then emptiness, then equality. Example: "abc" and "abd" are both
        // non-empty but differ, so the mismatch branch marks and shakes both fields.
        if (textInputEditTextPassword.getText() != null && textInputEditTextPassword2.getText() != null) {
            // check whether both passwords are set
            if (!textInputEditTextPassword.getText().toString().isEmpty() && !textInputEditTextPassword2.getText().toString().isEmpty()) {
                // check if passwords match
                if (textInputEditTextPassword.getText().toString().equals(textInputEditTextPassword2.getText().toString())) {
                    // The flag is stored and USER_INFO is set before the rekey, because the
                    // database key is taken from Globals.USER_INFO: the KeyHandler.hashString
                    // result, not the typed text.
                    sharedPreferences.edit().putBoolean(getString(R.string.settings_password_bool), true).apply();
                    Globals.USER_INFO = KeyHandler.hashString(textInputEditTextPassword.getText().toString());
                    // rekey works on an open database handle, taken here from the Room open helper
                    // of the shared AppDatabase instance.
                    final SupportSQLiteDatabase db = AppDatabase.getInstance(getContext()).getOpenHelper().getWritableDatabase();
                    SafeHelperFactory.rekey(db, Globals.USER_INFO.toCharArray());
                    activity.getContainer().setVisibility(View.GONE);

                    // reset ActionBar title
                    if (activity.getSupportActionBar() != null) {
                        activity.getSupportActionBar().setTitle(R.string.settings_title);
                    }

                    // commit() only schedules the removal, so the fragment's view is still
                    // attached below and can host the snackbar.
                    activity.getSupportFragmentManager().beginTransaction().remove(this).commit();
                    activity.deleteFragment();

                    if (getView() != null) {
                        UIUtils.showCustomSnackbar(getView(), getContext(), getResources().getString(R.string.enable_password_protection_snackbar));
                    }
                } else {
                    errorTextView.setText(getResources().getString(R.string.pw_no_match_error));
                    errorTextView.setVisibility(View.VISIBLE);
                    textInputLayoutPassword2.setErrorEnabled(true);
                    textInputLayoutPassword.setError(" "); // only shows red color on underline and dynamically shows error-text due to method setErrorTextAppearance
                    textInputLayoutPassword2.setError(" ");
                    textInputLayoutPassword.setErrorTextAppearance(R.style.error_appearance);
                    textInputLayoutPassword2.setErrorTextAppearance(R.style.error_appearance);
                    errorTextView.startAnimation(UIUtils.shakeError());
                    textInputLayoutPassword.startAnimation(UIUtils.shakeError());
                    textInputLayoutPassword2.startAnimation(UIUtils.shakeError());
                }
            } else {
                // The three error branches cover first empty only, confirmation empty only, and
                // both empty. Each branch shows its own message and marks only the affected
                // fields.
                if (textInputEditTextPassword.getText().toString().isEmpty() && !textInputEditTextPassword2.getText().toString().isEmpty()) {
                    errorTextView.setVisibility(View.VISIBLE); // only shows red color on underline and dynamically shows EMPTY error-text due to method setErrorTextAppearance
                    errorTextView.setText(getResources().getString(R.string.error_no_password_create));
                    errorTextView.startAnimation(UIUtils.shakeError());
                    textInputEditTextPassword.requestFocus();
                    textInputLayoutPassword.setErrorTextAppearance(R.style.error_appearance);
                    textInputLayoutPassword2.setErrorEnabled(true);
                    textInputLayoutPassword.setError(" ");
                    textInputLayoutPassword.startAnimation(UIUtils.shakeError());
                } else if (textInputEditTextPassword2.getText().toString().equals("") && !textInputEditTextPassword.getText().toString().isEmpty()) {
                    errorTextView.setVisibility(View.VISIBLE); // only shows red color on underline and dynamically shows EMPTY error-text due to method setErrorTextAppearance
                    errorTextView.setText(getResources().getString(R.string.error_no_pw_confirm));
                    errorTextView.startAnimation(UIUtils.shakeError());
                    textInputEditTextPassword2.requestFocus();
                    textInputLayoutPassword2.setErrorTextAppearance(R.style.error_appearance);
                    textInputLayoutPassword2.setErrorEnabled(true);
                    textInputLayoutPassword2.setError(" ");
                    textInputLayoutPassword2.startAnimation(UIUtils.shakeError());
                } else {
                    errorTextView.setVisibility(View.VISIBLE); // only shows red color on underline and dynamically shows EMPTY error-text due to method setErrorTextAppearance
                    errorTextView.setText(getResources().getString(R.string.error_no_pw_input));
                    errorTextView.startAnimation(UIUtils.shakeError());
                    textInputLayoutPassword.setErrorTextAppearance(R.style.error_appearance);
                    textInputLayoutPassword2.setErrorTextAppearance(R.style.error_appearance);
                    textInputLayoutPassword.setError(" ");
                    textInputLayoutPassword2.setErrorEnabled(true);
                    textInputLayoutPassword2.setError(" ");
                    textInputLayoutPassword.startAnimation(UIUtils.shakeError());
                    textInputLayoutPassword2.startAnimation(UIUtils.shakeError());
                }
            }
        }
    }

    private void deletePassword() {
        // first: check if pw is correct
        // second: disable password in sharedpreferences, rekey DB and close this fragment
        textInputLayoutPassword.setErrorEnabled(true);
        if (textInputEditTextPassword.getText() != null && !textInputEditTextPassword.getText().toString().isEmpty()) {
            // The input is hashed with the same KeyHandler.hashString used by savePassword, so it
            // matches only when the same password was entered.
            String hashedPassword = KeyHandler.hashString(textInputEditTextPassword.getText().toString());
            if(hashedPassword.equals(Globals.USER_INFO)) {
                sharedPreferences.edit().putBoolean(getString(R.string.settings_password_bool), false).apply();
                // If fingerprint unlock is on (default taken from a boolean resource), it is
                // turned off together with the password, and the value stored under
                // settings_user_key is removed; putString with null removes the entry.
                if(sharedPreferences.getBoolean(getString(R.string.settings_fingerprint_bool), getResources().getBoolean(R.bool.default_settings_fingerprint))) {
                    sharedPreferences.edit().putString(getString(R.string.settings_user_key), null)
                            .putBoolean(getString(R.string.settings_fingerprint_bool), false).apply();
                }
                // Globals.USER_INFO is set to a fixed literal and the database is rekeyed with it,
                // so the database key no longer depends on the user's input.
                Globals.USER_INFO = "InformationUser";
                final SupportSQLiteDatabase db = AppDatabase.getInstance(getContext()).getOpenHelper().getWritableDatabase();
                SafeHelperFactory.rekey(db, Globals.USER_INFO.toCharArray());
                // The fingerprint switch is unchecked in every successful case, even if
                // fingerprint unlock was already off.
                activity.getFingerprintSwitch().setChecked(false);
                activity.getContainer().setVisibility(View.GONE);

                // reset ActionBar title
                if (activity.getSupportActionBar() != null) {
                    activity.getSupportActionBar().setTitle(R.string.settings_title);
                }

                activity.getSupportFragmentManager().beginTransaction().remove(this).commit();
                activity.deleteFragment();

                if (getView() != null) {
                    UIUtils.showCustomSnackbar(getView(), getContext(), getResources().getString(R.string.disable_password_protection_snackbar));
                }
            } else {
                textInputLayoutPassword.setError(getResources().getString(R.string.error_wrong_password));
                textInputLayoutPassword.startAnimation(UIUtils.shakeError());
            }
        } else {
            // Empty or null input never reaches the hash comparison; the error asks for a password
            // instead.
            textInputLayoutPassword.setError(getResources().getString(R.string.error_no_password));
            textInputLayoutPassword.startAnimation(UIUtils.shakeError());
        }
    }


}
