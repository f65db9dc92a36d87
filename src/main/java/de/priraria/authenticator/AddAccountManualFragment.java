/*
 * Collects a service name, secret key and optional account name typed by hand, then passes them to
 * AddAccountActivity.saveNewAccount with TOTP, the default algorithm, the default period and the
 * default digit count. onCreateView wires the three inputs into a chain: next actions move focus
 * from service to key to account. Done or Enter on the account field, like the menu's save item,
 * runs onSaveButtonClicked. The key is uppercased and checked by validatedSecret. A rejected key
 * sets error_key, styles the key field in error colours and focuses it; the next edit of the key
 * restores normal styling and clears the flag.
 */
package de.priraria.authenticator;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public class AddAccountManualFragment extends Fragment {
    /**
     * Bundle keys shared by the fragment arguments read in onCreateView and the saved state read
     * in onViewStateRestored.
     */
    final String SERVICE_NAME = "saved_serviceName";
    final String SECURITY_KEY = "saved_secret";
    final String ACCOUNT_NAME = "saved_accountName";

    private TextInputEditText textInputEditTextServiceName;
    private TextInputEditText textInputEditTextSecurityKey;
    private TextInputEditText textInputEditTextAccountName;
    private TextInputLayout textInputLayoutServiceName;
    private TextInputLayout textInputLayoutSecurityKey;
    private TextInputLayout textInputLayoutAccountName;
    /**
     * Last known input values; onCreateView writes each one into its field only when it is
     * non-null.
     */
    private String mServiceString;
    private String mSecretString;
    private String mAccountString;
    /**
     * Set when a save is rejected for a bad key; the key's focus and text listeners read it to
     * show or clear the error styling.
     */
    private boolean error_key = false;
    private boolean error_char = false;
    /**
     * Captured in onCreate and used for every colour lookup and for the incomplete-input alert.
     */
    private Context context;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu is called and the save item appears.
        setHasOptionsMenu(true);
        context = getContext();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout and get references to the input fields
        final View rootView = inflater.inflate(R.layout.add_account_manual_fragment, container, false);
        textInputEditTextServiceName = rootView.findViewById(R.id.tiet_service_name);
        textInputLayoutServiceName = rootView.findViewById(R.id.til_service_name);
        textInputEditTextSecurityKey = rootView.findViewById(R.id.tiet_security_key);
        textInputLayoutSecurityKey = rootView.findViewById(R.id.til_Security_Key);
        textInputEditTextAccountName = rootView.findViewById(R.id.tiet_account_name);
        textInputLayoutAccountName = rootView.findViewById(R.id.til_account_name);
        // Labels the keyboard action keys; the editor-action listeners below give those actions
        // their effect.
        textInputEditTextServiceName.setImeActionLabel("Weiter", EditorInfo.IME_ACTION_NEXT);
        textInputEditTextSecurityKey.setImeActionLabel("Weiter", EditorInfo.IME_ACTION_NEXT);
        // A raw input type changes the keyboard without filtering the text: it opens in capitals,
        // but lower-case input is still possible and is uppercased on save.
        textInputEditTextSecurityKey.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        textInputEditTextSecurityKey.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        textInputEditTextAccountName.setImeActionLabel("Speichern", EditorInfo.IME_ACTION_DONE);
        // Two hint colours are used: the text colour for a focused field and gray for an unfocused
        // one, and all three fields start gray.
        ColorStateList colorStateListHint = ColorStateList.valueOf(ContextCompat.getColor(context, R.color
                .colorText));
        ColorStateList grayColor = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.gray));

        textInputLayoutSecurityKey.setDefaultHintTextColor(grayColor);
        textInputLayoutAccountName.setDefaultHintTextColor(grayColor);
        textInputLayoutServiceName.setDefaultHintTextColor(grayColor);
        // Check, if there is a bundle attached and save the content.
        if (getArguments() != null) {
            // An argument only overrides a field when its key is present, so a value the fragment
            // already holds survives arguments that lack that key.
            if (getArguments().getString(SERVICE_NAME) != null) {
                mServiceString = getArguments().getString(SERVICE_NAME);
            }
            if (mServiceString != null) {
                textInputEditTextServiceName.setText(mServiceString);
            }
            if (getArguments().getString(SECURITY_KEY) != null) {
                mSecretString = getArguments().getString(SECURITY_KEY);
            }
            if (getArguments().getString(ACCOUNT_NAME) != null) {
                mAccountString = getArguments().getString(ACCOUNT_NAME);
            }
        }

        // Fill the input fields with the saved values
        if (mSecretString != null) {
            textInputEditTextSecurityKey.setText(mSecretString);
        }
        if (mAccountString != null) {
            textInputEditTextAccountName.setText(mAccountString);
        }
        //focus listener to reset the label color if view is not in focus
        textInputEditTextServiceName.setOnFocusChangeListener((v, hasFocus) -> {
            // On focus the label takes the text colour and a helper line appears; on blur it turns
            // gray and the helper is cleared and disabled, so it takes no space.
            if (hasFocus) {
                textInputLayoutServiceName.setDefaultHintTextColor(colorStateListHint);
                textInputLayoutServiceName.setHelperText(getString(R.string.man_ServiceHelperText));
                textInputLayoutServiceName.setHelperTextColor(colorStateListHint);
            } else {
                textInputLayoutServiceName.setDefaultHintTextColor(grayColor);
                textInputLayoutServiceName.setHelperText("");
                textInputLayoutServiceName.setHelperTextEnabled(false);
            }
        });

        textInputEditTextAccountName.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                textInputLayoutAccountName.setDefaultHintTextColor(colorStateListHint);
                textInputLayoutAccountName.setHelperText(getString(R.string.man_NameHelperText));
                textInputLayoutAccountName.setHelperTextColor(colorStateListHint);
            } else {
                textInputLayoutAccountName.setDefaultHintTextColor(grayColor);
                textInputLayoutAccountName.setHelperText("");
                textInputLayoutAccountName.setHelperTextEnabled(false);
            }
        });

        // Enter on the account field saves. Only the key-up event counts, so one press triggers
        // one save, and returning true consumes the event.
        textInputEditTextAccountName.setOnKeyListener((v, keyCode, event) -> {
            if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                onSaveButtonClicked();
                return true;
            }
            return false;
        });
        textInputEditTextSecurityKey.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                textInputLayoutSecurityKey.setHelperText(getString(R.string.man_KeyHelperText));
                textInputLayoutSecurityKey.setDefaultHintTextColor(colorStateListHint);
                textInputLayoutSecurityKey.setHelperTextColor(colorStateListHint);
                // Refocusing the key after a rejected save shows the wrong-key error text under
                // the field, keeps the helper text and uses the primary-dark outline.
                if (error_key || error_char) {
                    textInputLayoutSecurityKey.setError(getResources().getString(R.string.add_man_error_wrongKey));
                    textInputLayoutSecurityKey.setErrorTextAppearance(R.style.error_appearance);
                    textInputLayoutSecurityKey.setHelperText(getString(R.string.man_KeyHelperText));
                    textInputLayoutSecurityKey.setBoxStrokeColor(ContextCompat.getColor(context,
                            R.color.colorPrimaryDark));
                    textInputLayoutSecurityKey.setHelperTextColor(colorStateListHint);
                }
            } else {
                // Leaving the field clears any error message, but error_key stays set until the
                // key text is edited.
                textInputLayoutSecurityKey.setError(null);
                textInputLayoutSecurityKey.setDefaultHintTextColor(grayColor);
                textInputLayoutSecurityKey.setHelperTextEnabled(false);
                textInputLayoutSecurityKey.setHelperTextColor(grayColor);
            }
        });
        textInputEditTextSecurityKey.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The first edit after a rejected save swaps the error colours set by
                // onSaveButtonClicked back to normal and clears error_key, so later edits skip
                // this block.
                if (error_key || error_char) {
                    textInputEditTextSecurityKey.setHintTextColor(colorStateListHint);
                    textInputLayoutSecurityKey.setDefaultHintTextColor(colorStateListHint);
                    textInputLayoutSecurityKey.setBoxStrokeColor(ContextCompat.getColor(context,
                            R.color.colorPrimaryDark));
                    textInputLayoutServiceName.setHelperTextColor(colorStateListHint);
                    textInputLayoutSecurityKey.setHelperText(getString(R.string.man_KeyHelperText));
                    textInputLayoutSecurityKey.setHelperTextColor(colorStateListHint);
                    error_key = false;
                }
            }
        });
        textInputEditTextServiceName.setOnEditorActionListener((v, actionId, event) -> {
            boolean handled = false;
            // An action id sharing a bit with IME_ACTION_NEXT moves focus to the key field and
            // returns true, so the default handling is skipped.
            if ((actionId & EditorInfo.IME_ACTION_NEXT) != 0) {
                textInputEditTextSecurityKey.requestFocus();
                handled = true;
            }
            return handled;
        });
        textInputEditTextSecurityKey.setOnEditorActionListener((v, actionId, event) -> {
            boolean handled = false;
            // Same step one field later: from the key field, focus moves on to the account name.
            if ((actionId & EditorInfo.IME_ACTION_NEXT) != 0) {
                textInputEditTextAccountName.requestFocus();
                handled = true;
            }
            return handled;
        });
        textInputEditTextAccountName.setOnEditorActionListener((v, actionId, event) -> {
            boolean handled = false;
            // The done action on the last field saves, as the Enter key and the menu item do.
            if ((actionId & EditorInfo.IME_ACTION_DONE) != 0) {
                onSaveButtonClicked();
                handled = true;
            }
            return handled;
        });
        return rootView;
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Check if the activity has saved an instance state and retrieve user input from that bundle
        if (savedInstanceState != null) {
            // Bundle.getString returns null for a missing key, so a value absent from the state
            // resets its field to null; these values reach the inputs the next time onCreateView
            // runs.
            mAccountString = savedInstanceState.getString(ACCOUNT_NAME);
            mSecretString = savedInstanceState.getString(SECURITY_KEY);
            mServiceString = savedInstanceState.getString(SERVICE_NAME);
        } else {
            // With no saved state this is a fresh start, so the service field, the first in the
            // chain, takes focus.
            textInputEditTextServiceName.requestFocus();
        }

    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Adds the save item whose id onOptionsItemSelected matches.
        inflater.inflate(R.menu.save_button, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem menuItem) {
        // Consumes only the save item; any other item goes to the default handling.
        if (menuItem.getItemId() == R.id.bt_action_save) {
            onSaveButtonClicked();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    private void onSaveButtonClicked() {
        // Service name and key must be non-empty. The account name is optional and becomes an
        // empty string when its text is null.
        if (textInputEditTextServiceName.getText() != null &&
                textInputEditTextSecurityKey.getText() != null &&
                !textInputEditTextServiceName.getText().toString().isEmpty() &&
                !textInputEditTextSecurityKey.getText().toString().isEmpty()) {
            String serviceName = textInputEditTextServiceName.getText().toString();
            // The key is uppercased before validation and saving; for example "abcd2345" becomes
            // "ABCD2345".
            String secret = textInputEditTextSecurityKey.getText().toString().toUpperCase();
            String accountName;
            if (textInputEditTextAccountName.getText() != null) {
                accountName = textInputEditTextAccountName.getText().toString();
            } else {
                accountName = "";
            }
            // A valid key is saved as a TOTP entry with the default algorithm, period and digits
            // from resources. If the fragment is detached, nothing is saved and no message is
            // shown.
            if (validatedSecret(secret)) {
                if (getActivity() != null) {
                    ((AddAccountActivity) getActivity()).saveNewAccount(serviceName, secret, accountName,
                            getString(R.string.totp),
                            getString(R.string.defaultAlgorithm),
                            getResources().getInteger(R.integer.defaultSeconds),
                            getResources().getInteger(R.integer.defaultDigits));
                }
            } else {
                // error_key is set before focus is requested, so the key's focus listener, if
                // focus moves, already sees the error; the lines below then replace its colours
                // with the error colour.
                error_key = true;
                textInputEditTextSecurityKey.requestFocus();

                ColorStateList errorColor = ColorStateList.valueOf(ContextCompat.getColor(context, R.color
                        .colorError));
                textInputLayoutSecurityKey.setHelperText(getString(R.string.add_man_error_wrongKey));
                textInputLayoutSecurityKey.setBoxStrokeColor(ContextCompat.getColor(context, R.color.colorError));
                textInputLayoutSecurityKey.setHelperTextColor(errorColor);
                textInputLayoutSecurityKey.setDefaultHintTextColor(errorColor);

            }
        } else {
            // An empty service name or key shows the incomplete-input alert instead of saving.
            UIUtils.showInputNotCompleteAlert(context, textInputEditTextServiceName);
        }
    }

    //check that the secret contains none of the digits 0, 1, 8 and 9 and is long enough
    private boolean validatedSecret(String secret) {
        // Example: "ABCD2345" passes the digit test because it holds no 0, 1, 8 or 9, and it
        // passes overall only if minimumSecretLength is at most 8; "ABCD1234" fails on the 1. The
        // check runs on the uppercased key, so letters are never rejected for their case.
        return (!secret.contains("0") && !secret.contains("1") && !secret.contains("8")
                && !secret.contains("9") && secret.length() >= getResources().getInteger(R.integer
                .minimumSecretLength));

    }


}
