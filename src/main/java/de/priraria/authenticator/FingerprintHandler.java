/*
 * Opens a biometric prompt from its constructor and reports the outcome to the context, if the
 * context implements FingerprintListener. The prompt needs a secure lock screen and biometrics
 * that can authenticate. Its title depends on whether the caller is LogInActivity or
 * SettingsActivity and, for settings, on activeAdd. When there is no biometric hardware, the
 * hardware is unavailable, or nothing is enrolled, the constructor shows a dialog and throws
 * BiometricException, so callers create it inside a try.
 */
package de.priraria.authenticator;

import android.app.KeyguardManager;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

class FingerprintHandler extends BiometricPrompt.AuthenticationCallback {

    /**
     * Set only when the context implements FingerprintListener.
     */
    private FingerprintListener fingerprintListener;

    FingerprintHandler(final Context context, boolean activeAdd) throws BiometricException {
        if (context instanceof FingerprintListener) {
            fingerprintListener = (FingerprintListener) context;
        }

        final KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        BiometricManager biometricManager = BiometricManager.from(context);
        // isDeviceSecure requires a PIN, pattern or password to be set on the device.
        if ((keyguardManager != null) && (keyguardManager.isDeviceSecure()) && (biometricManager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS)) {
            // For any other context type promptInfo stays null, so no prompt appears and nothing
            // is thrown.
            BiometricPrompt.PromptInfo promptInfo = null;
            if (context instanceof LogInActivity) {
                promptInfo = new BiometricPrompt.PromptInfo.Builder()
                        .setTitle(context.getString(R.string.fingerprint_login_title))
                        .setNegativeButtonText(context.getString(R.string.cancel_fingerprint_login))
                        .build();
            } else if (context instanceof SettingsActivity) {
                if (activeAdd) {
                    promptInfo = new BiometricPrompt.PromptInfo.Builder()
                            .setTitle(context.getString(R.string.fingerprint_setup_title))
                            .setNegativeButtonText(context.getText(R.string.cancel))
                            .build();
                } else {
                    promptInfo = new BiometricPrompt.PromptInfo.Builder()
                            .setTitle(context.getString(R.string.fingerprint_delete_title))
                            .setNegativeButtonText(context.getText(R.string.cancel))
                            .build();
                }

            }

            // The context must be a FragmentActivity. Callbacks run on the main thread.
            BiometricPrompt biometricPrompt = new BiometricPrompt((FragmentActivity) context, ContextCompat.getMainExecutor(context), new BiometricPrompt.AuthenticationCallback() {
                // Every error code reaches the listener.
                @Override
                public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                    // For example 10: canceled by the user, 13: negative button pressed, 7 and 9:
                    // too many attempts
                    super.onAuthenticationError(errorCode, errString);
                    fingerprintListener.onAuthenticationError(errorCode, errString);
                }

                @Override
                public void onAuthenticationSucceeded(
                        @NonNull BiometricPrompt.AuthenticationResult result) {
                    super.onAuthenticationSucceeded(result);
                    fingerprintListener.onAuthenticationSucceeded();
                }

                @Override
                public void onAuthenticationFailed() {
                    super.onAuthenticationFailed();
                    fingerprintListener.onAuthenticationFailed();
                }
            });
            // authenticate is only called when one of the branches above chose a title.
            if (promptInfo != null) {
                biometricPrompt.authenticate(promptInfo);
            }

        } else {
            // canAuthenticate is checked again here. A result that matches none of the branches
            // ends the constructor quietly. For example, on a device without a secure lock screen
            // but with working, enrolled biometrics, the result is success and neither a dialog
            // nor an exception follows.
            if (biometricManager.canAuthenticate() == BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE) {
                new MaterialAlertDialogBuilder(context, R.style.MaterialAlertDialogStyle)
                        .setMessage(R.string.no_hardware)
                        .setPositiveButton(R.string.okay, (dialog, id) -> {
                            dialog.dismiss();
                        }).show();
                // The dialog is shown before the throw, so the user sees the reason even if the
                // caller only catches the exception.
                throw new BiometricException(new Exception("No Hardware Biometric"));
            } else if (biometricManager.canAuthenticate() == BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE) {

                new MaterialAlertDialogBuilder(context, R.style.MaterialAlertDialogStyle)
                        .setMessage(R.string.no_hardware_available)
                        .setPositiveButton(R.string.okay, (dialog, id) -> {
                            dialog.dismiss();
                        }).show();
                throw new BiometricException(new Exception("No Hardware available Biometric"));
            } else if (biometricManager.canAuthenticate() == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED) {

                new MaterialAlertDialogBuilder(context, R.style.MaterialAlertDialogStyle)
                        .setMessage(R.string.no_fingerprint_enrolled)
                        .setPositiveButton(R.string.okay, (dialog, id) -> {
                            dialog.dismiss();
                        }).show();
                throw new BiometricException(new Exception("No Biometric enrolled"));
            }
        }
    }

    /**
     * An inner non-static class, so it needs an enclosing FingerprintHandler; the constructor
     * throws it with this as that instance.
     */
    class BiometricException extends Exception {
        BiometricException(Exception e) {
            super(e);
        }
    }

    /**
     * Implemented by the activity that creates the handler, so it can react to each prompt
     * outcome.
     */
    public interface FingerprintListener {
        void onAuthenticationFailed();

        void onAuthenticationSucceeded();

        void onAuthenticationError(int errorCode, @NonNull CharSequence errString);
    }
}
