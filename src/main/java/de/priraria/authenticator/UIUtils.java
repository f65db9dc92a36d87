package de.priraria.authenticator;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;

import java.util.HashMap;
import java.util.Map;

final class UIUtils {

    /**
     * Static helpers only; the class is never instantiated.
     */
    private UIUtils() {}

    /**
     * Creates a custom snackbar in the primary dark color, displaying a message for a long duration.
     * @param view mostly context from a given view
     * @param context context of the requested activity
     * @param message the message which will be shown in the snackbar
     */
    static void showCustomSnackbar(View view, Context context, String message) {
        Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG);

        View snackBarView = snackbar.getView();
        // The cast assumes the snackbar view has FrameLayout params. Margins and padding are in
        // pixels, not dp.
        FrameLayout.LayoutParams params =(FrameLayout.LayoutParams) snackBarView.getLayoutParams();
        params.setMargins(36, 0, 36,0);
        snackBarView.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));
        snackBarView.setLayoutParams(params);
        snackBarView.setPadding(16,8,16,8);

        TextView textView = snackBarView.findViewById(R.id.snackbar_text);
        // The size is in sp, and text is capped at two centred lines.
        textView.setTextSize(16);
        textView.setTextColor(ContextCompat.getColor(context, R.color.white));
        textView.setMaxLines(2);
        textView.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);

        snackbar.show();
    }

    /**
     * Shows an alert that the input is not complete. On confirmation the given field requests focus.
     * @param context object from the current activity
     * @param tietToShowError the EditText Field which will get focus if an error occurs
     */
    static void showInputNotCompleteAlert(Context context, TextInputEditText tietToShowError) {
        // When the context is null, no dialog is shown.
        if (context != null) {
            new MaterialAlertDialogBuilder(context, R.style.MaterialAlertDialogStyle)
                    .setMessage(context.getText(R.string.manInputNotCompleteAlertText).toString())
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> tietToShowError.requestFocus())
                    .show();
        }
    }

    /**
     * Creates a horizontal shake animation for error feedback.
     *
     * @return TranslateAnimation object with offset and duration
     */
    static TranslateAnimation shakeError() {
        // Moves up to 10 px right and back. CycleInterpolator(7) repeats this seven times within
        // 500 ms, about 71 ms per cycle.
        TranslateAnimation shake = new TranslateAnimation(0, 10, 0, 0);
        shake.setDuration(500);
        shake.setInterpolator(new CycleInterpolator(7));

        return shake;
    }

    /**
     * Creates a service map which matches service.name and service logo.
     *
     * @return HashMap
     */
    static Map getServicesMap() {
        // Keys are lowercase service names and values are drawable resource names. The raw map is
        // built again on every call.
        Map services = new HashMap<>();
        services.put("amazon", "logo_amazon");
        services.put("buhl:konto", "logo_buhl");
        services.put("dropbox", "logo_dropbox");
        services.put("evernote", "logo_evernote");
        services.put("facebook", "logo_facebook");
        services.put("gmx", "logo_gmx");
        services.put("google", "logo_google");
        services.put("skype", "logo_skype");
        services.put("slack", "logo_slack");
        services.put("web.de", "logo_webde");
        services.put("xing", "logo_xing");
        services.put("yahoo", "logo_yahoo");
        services.put("youtube", "logo_youtube");

        return services;
    }

    /**
     * Forces the keyboard to appear.
     *
     * @param activity: the current activity
     */
    static void showKeyboard(Activity activity) {
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (keyboard != null) {
            // toggleSoftInput flips the keyboard state, so calling this while the keyboard is
            // already visible can hide it.
            keyboard.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    /**
     * Hides the keyboard.
     * @param activity the current activity
     */
    static void hideKeyboard(Activity activity) {
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (keyboard != null) {
            keyboard.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
        }
    }
}
