/*
 * Opens the settings screen through the main screen's menu and chooses Dark in the theme spinner.
 * It then checks that the choice is stored under theme_preference, applied as AppCompat's default
 * night mode, and shown in a recreated settings screen in night configuration. Finally it closes
 * the screens, resets the night mode as a new process would, relaunches, and expects the stored
 * choice to bring dark mode back.
 */
package de.priraria.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.Configuration;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceManager;

import org.junit.Test;


/**
 * Choosing the theme in the settings, stored and applied again on the next start.
 */
public class ThemeTest extends HostTest {

    @Test
    public void darkThemeIsStoredAppliedAndKeptForTheNextStart() throws InterruptedException {
        try {
            Activity main = launch();
            Activity settings = menu(main.findViewById(R.id.image_button_menu), R.id.action_settings);
            assertTrue(settings instanceof SettingsActivity);

            Spinner spinner = settings.findViewById(R.id.theme_spinner);
            assertEquals(3, spinner.getCount());
            assertEquals("Light", spinner.getItemAtPosition(0));
            assertEquals("Dark", spinner.getItemAtPosition(1));
            assertEquals("System", spinner.getItemAtPosition(2));
            // System is the selection while nothing is stored yet.
            assertEquals("System", spinner.getSelectedItem());

            spinner.setSelection(1);
            Activity recreated = settle();
            assertEquals("dark", PreferenceManager.getDefaultSharedPreferences(app).getString("theme_preference", null));
            assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
            // Applying a new night mode recreates the activity, so the screen that settle returns
            // must be a new instance.
            assertNotSame(settings, recreated);
            assertTrue(isNight(recreated));
            assertEquals("Dark", ((Spinner) recreated.findViewById(R.id.theme_spinner)).getSelectedItem());

            // The app is closed; a new process starts with the default mode and reads the stored one.
            recreated.finish();
            settle().finish();
            settle();
            // AppCompat's default night mode is static and outlives the closed activities in this
            // JVM, so without this reset the next check could pass on the old value.
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
            Activity next = launch();
            assertTrue(next instanceof MainActivity);
            assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
            assertTrue(isNight(next));
        } finally {
            // Restores the static mode even on failure, so that later tests in the same JVM do not
            // start in dark mode.
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        }
    }

    private static boolean isNight(Activity screen) {
        return (screen.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }
}
