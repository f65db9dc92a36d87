/*
 * Gives activities that extend it a shared setup. On creation it applies the stored theme, colours
 * the status and navigation bars, and locks devices whose isTablet resource is false to portrait.
 * On every resume it marks the window secure when the user's screenshot preference is off.
 */
package de.priraria.authenticator;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

public abstract class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        applyStartupTheme();
        setSystemBarColors();

        if (!getResources().getBoolean(R.bool.isTablet))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onResume() {
        super.onResume();

        //block screenshots if the user disabled them
        if (!getSharedPreferences(User.getUserPreference(), MODE_PRIVATE).getBoolean(SecretSettingsFragment.SCREENSHOT_ENABLED, true) && getWindow() != null) {
            // FLAG_SECURE keeps the window out of screenshots and screen recordings. The
            // preference comes from the per-user preferences file and, when unset, counts as
            // screenshots allowed.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * Applies the theme stored in the preferences
     */
    private void applyStartupTheme() {

        // A missing theme preference falls back to "system".
        ThemeHelper.applyTheme(PreferenceManager.getDefaultSharedPreferences(this).getString("theme_preference", "system"));
    }

    /**
     * Sets the colors of the system bars and the color of the status bar icons
     */
    private void setSystemBarColors() {
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorStatusBar));

        getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.colorNavBar));

        // Contrast & Divider
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // From Android P the navigation bar divider uses the black_30_transparent colour on
            // light themes and black_50_transparent otherwise.
            getWindow().setNavigationBarDividerColor(isLightTheme()
                    ? ContextCompat.getColor(this, R.color.black_30_transparent)
                    : ContextCompat.getColor(this, R.color.black_50_transparent));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android Q the system is told not to add its own contrast scrim, so the
            // navigation bar colour set above shows as is.
            getWindow().setNavigationBarContrastEnforced(false);
        }

        // Icon Colors
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // The current flags are read and only the light-status-bar bit is changed, so other
            // visibility flags survive; the bit gives dark status icons on a light theme.
            int flags = getWindow().getDecorView().getSystemUiVisibility();

            if (isLightTheme()) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            getWindow().getDecorView().setSystemUiVisibility(flags);
        }
    }

    private boolean isLightTheme() {
        // Only an explicit night-no mode counts as light; an undefined night mode is treated as
        // dark.
        return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_NO;
    }
}
