/*
 * Drives the app's security features through its real screens: setting and removing the password
 * that encrypts the database, logging in by password or fingerprint, allowing or blocking
 * screenshots from a hidden settings screen, and logging out while the app is in the background.
 * Tests build their state either by tapping through SettingsActivity or with givenPassword, which
 * writes the database and preferences directly and then closes the database. Checks read the
 * preference flags, whether the database opens with a given passphrase through opensWith, and
 * widgets or snackbars on screen. Globals.USER_INFO holds the passphrase in use; opensWith and
 * givenPassword change it, and the host restores DEFAULT after each test.
 */
package de.priraria.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.biometric.BiometricPrompt;
import androidx.biometric.BiometricViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.test.platform.app.InstrumentationRegistry;

import com.commonsware.cwac.saferoom.SafeHelperFactory;
import com.google.android.material.textfield.TextInputLayout;

import de.priraria.authenticator.data.Account;
import de.priraria.authenticator.data.AppDatabase;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.security.KeyStore;
import java.time.Duration;
import java.util.function.Predicate;

import javax.crypto.SecretKey;

/**
 * The security jobs: password, fingerprint, screenshots, automatic log-out, and the key handler
 * under them.
 */
public class SecurityTest extends HostTest {

    /**
     * The password typed into the forms; the database is checked with its hash,
     * KeyHandler.hashString(PW), never with the plain text.
     */
    private static final String PW = "s3cret!";
    /**
     * The passphrase that opens the database while no password is set; the host puts the same
     * value back after each test.
     */
    private static final String DEFAULT = "InformationUser";

    /**
     * Setting a password re-keys the database from DEFAULT to the hash of PW; removing it re-keys
     * it back and also turns off fingerprint unlock with its stored key.
     */
    @Test
    public void setsAndRemovesThePassword() {
        fingerprintDevice(true);
        SettingsActivity settings = settings();
        setPassword(settings);
        assertTrue(((CompoundButton) settings.findViewById(R.id.switch_password)).isChecked());
        assertTrue(flag(R.string.settings_password_bool));
        assertTrue(shows(settings, R.string.enable_password_protection_snackbar));
        assertFalse(opensWith(DEFAULT));
        assertTrue(opensWith(KeyHandler.hashString(PW)));
        // Fingerprint unlock is turned on here so that removing the password can be seen to switch
        // it off as well.
        fingerprintOn(settings);

        // With a password set, the switch opens the form with only one field, the current
        // password, which confirms the removal.
        passwordSwitch(settings);
        assertEquals(View.GONE, settings.findViewById(R.id.til_password2).getVisibility());
        type(settings, R.id.tiet_password, PW);
        action(settings, R.id.bt_action_continue);
        assertFalse(((CompoundButton) settings.findViewById(R.id.switch_password)).isChecked());
        assertFalse(flag(R.string.settings_password_bool));
        assertFalse(flag(R.string.settings_fingerprint_bool));
        // The encrypted copy of the password hash kept for fingerprint unlock is removed too.
        assertNull(prefs().getString(app.getString(R.string.settings_user_key), null));
        assertFalse(((CompoundButton) settings.findViewById(R.id.switch_fingerprint)).isChecked());
        assertFalse(opensWith(KeyHandler.hashString(PW)));
        assertTrue(opensWith(DEFAULT));
    }

    @Test
    public void refusesMismatchEmptyFieldsAndAWrongPassword() {
        SettingsActivity settings = settings();
        passwordSwitch(settings);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.til_password2).getVisibility());
        // Pairs of first and confirming password, matched by index with the error each must show:
        // a mismatch, an empty first field, an empty second field, both empty.
        String[][] typed = {{PW, "other"}, {"", PW}, {PW, ""}, {"", ""}};
        int[] errors = {R.string.pw_no_match_error, R.string.error_no_password_create,
                R.string.error_no_pw_confirm, R.string.error_no_pw_input};
        for (int i = 0; i < typed.length; i++) {
            savePassword(settings, typed[i][0], typed[i][1]);
            assertEquals(app.getString(errors[i]), ((TextView) settings.findViewById(R.id.tv_error_pw)).getText().toString());
            // A refused save changes neither the password flag nor the passphrase in use.
            assertFalse(flag(R.string.settings_password_bool));
            assertEquals(DEFAULT, Globals.USER_INFO);
        }
        assertFalse(opensWith(KeyHandler.hashString(PW)));
        assertTrue(opensWith(DEFAULT));

        // A valid save follows, then a removal attempt with the wrong current password, which must
        // leave the password in place.
        savePassword(settings, PW, PW);
        passwordSwitch(settings);
        type(settings, R.id.tiet_password, "wrong");
        action(settings, R.id.bt_action_continue);
        assertEquals(app.getString(R.string.error_wrong_password), ((TextInputLayout) settings.findViewById(R.id.til_password)).getError());
        assertTrue(flag(R.string.settings_password_bool));
        assertFalse(opensWith(DEFAULT));
        assertTrue(opensWith(KeyHandler.hashString(PW)));

        // Back, once the keyboard is put away, closes only the form, and the keyboard stays hidden.
        InputMethodManager keyboard = app.getSystemService(InputMethodManager.class);
        keyboard.hideSoftInputFromWindow(settings.getWindow().getDecorView().getWindowToken(), 0);
        settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Gives the back key's handling time to run before the checks.
        idle(Duration.ofMillis(100));
        assertFalse(settings.isFinishing());
        // The fragment container being gone means the password form closed, while the settings
        // screen itself stays open.
        assertEquals(View.GONE, settings.findViewById(R.id.fragment_container).getVisibility());
        assertTrue(((CompoundButton) settings.findViewById(R.id.switch_password)).isChecked());
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }

    /**
     * With a password set, the launcher lands on LogInActivity, whose toolbar shows a logo and no
     * title; the right password opens the main list with the stored account.
     */
    @Test
    public void logsInWithThePassword() throws InterruptedException {
        givenPassword(false);
        Activity login = launch();
        assertTrue(login instanceof LogInActivity);
        Toolbar toolbar = login.findViewById(R.id.toolbar);
        assertEquals("", toolbar.getTitle().toString());
        assertNotNull(toolbar.getLogo());
        assertListsTheAccount(logIn(login, PW));
    }

    /**
     * An empty and a wrong password each leave the login screen in front with its own error.
     */
    @Test
    public void refusesAnEmptyOrWrongPassword() throws InterruptedException {
        givenPassword(false);
        Activity login = launch();
        TextInputLayout field = login.findViewById(R.id.til_log_in_password);
        assertEquals(login, logIn(login, ""));
        assertEquals(app.getString(R.string.error_no_password), field.getError());
        assertEquals(login, logIn(login, "wrong"));
        assertEquals(app.getString(R.string.error_wrong_password), field.getError());
        // A null sInstance shows that neither failed attempt left the database open.
        assertNull(ReflectionHelpers.getStaticField(AppDatabase.class, "sInstance"));
    }

    /**
     * Turning fingerprint unlock on stores the password hash encrypted with the key-store key
     * named PASSWORD_KEY; turning it off removes both the stored value and that key.
     */
    @Test
    public void turnsFingerprintUnlockOnAndOff() throws Exception {
        fingerprintDevice(true);
        SettingsActivity settings = settings();
        setPassword(settings);
        fingerprintOn(settings);
        assertTrue(flag(R.string.settings_fingerprint_bool));
        // Decrypting the stored preference with the same alias must give back exactly the hash the
        // database is keyed with.
        assertEquals(KeyHandler.hashString(PW), KeyHandler.getInstance().decryptString(
                prefs().getString(app.getString(R.string.settings_user_key), null),
                KeyHandler.getInstance().getAndroidKeyStoreSymmetricKey(SettingsActivity.PASSWORD_KEY)));
        assertTrue(shows(settings, R.string.fingerprint_snackbar_enable));

        press(settings.findViewById(R.id.switch_fingerprint));
        assertFalse(flag(R.string.settings_fingerprint_bool));
        assertNull(prefs().getString(app.getString(R.string.settings_user_key), null));
        // A KeyStore must be loaded before it can be queried; load(null) is how the Android key
        // store is loaded.
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        assertFalse(keyStore.containsAlias(SettingsActivity.PASSWORD_KEY));
        assertTrue(shows(settings, R.string.fingerprint_snackbar_disable));
    }

    /**
     * The fingerprint switch refuses twice and stays off each time: first because no password is
     * set, then because no usable biometric hardware is reported.
     */
    @Test
    public void refusesFingerprintWithoutPasswordOrHardware() {
        // The device reports the fingerprint feature and a secure lock screen, but
        // BiometricManager says it cannot authenticate.
        fingerprintDevice(false);
        SettingsActivity settings = settings();
        CompoundButton fingerprint = settings.findViewById(R.id.switch_fingerprint);
        press(fingerprint);
        answerDialog(R.string.alert_no_password);
        assertFalse(fingerprint.isChecked());

        setPassword(settings);
        press(fingerprint);
        answerDialog(R.string.no_hardware);
        assertFalse(fingerprint.isChecked());
        assertFalse(flag(R.string.settings_fingerprint_bool));
    }

    /**
     * With fingerprint unlock on, the login screen shows the biometric prompt at once, and a match
     * must lead to the main list without typing.
     */
    @Test
    public void logsInWithTheFingerprint() throws InterruptedException {
        fingerprintDevice(true);
        givenPassword(true);
        LogInActivity login = (LogInActivity) launch();
        assertNotNull(login.getSupportFragmentManager().findFragmentByTag("androidx.biometric.BiometricFragment"));
        // Calls the screen's success callback directly, as the prompt does on a match.
        login.onAuthenticationSucceeded();
        assertListsTheAccount(settle());
    }

    @Test
    public void cancelGoesBackToThePassword() throws InterruptedException {
        fingerprintDevice(true);
        givenPassword(true);
        // With touch mode on, the password field does not take focus when the screen starts, so
        // the focus checked below comes from the prompt's error.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        LogInActivity login = (LogInActivity) launch();
        assertFalse(login.findViewById(R.id.tiet_log_in_password).hasFocus());
        login.onAuthenticationError(13, "Use password");
        idle(Duration.ZERO);
        assertTrue(login.findViewById(R.id.tiet_log_in_password).hasFocus());
        // Too many attempts: the prompt's error reaches the screen.
        BiometricPrompt.AuthenticationCallback prompt = ReflectionHelpers.callInstanceMethod(
                new ViewModelProvider(login).get(BiometricViewModel.class), "getClientCallback");
        // The lockout goes through the callback held by the prompt's view model, the path the
        // prompt itself uses, rather than through the screen's method.
        prompt.onAuthenticationError(BiometricPrompt.ERROR_LOCKOUT, "Too many attempts");
        idle(Duration.ZERO);
        assertTrue(shows(login, R.string.too_many_attempts_try_passwort));
        // After the lockout, the typed password still logs in.
        assertListsTheAccount(logIn(login, PW));
    }

    /**
     * Two passes, allow then block. Each opens the information screen and long-presses the version
     * to reach the secret settings. It checks FLAG_SECURE and the switch, flips the switch, then
     * follows the app's restart to MainActivity. Pass one: unchecked, unsecured; the click stores
     * SCREENSHOT_ENABLED true and the main screen stays unsecured. Pass two: checked; the click
     * stores false and the restarted main screen has FLAG_SECURE.
     */
    @Test
    public void allowsAndBlocksScreenshots() {
        Activity main = launch();
        // The FLAG_SECURE state the screens should show, carried from one pass to the next;
        // screenshots start allowed.
        boolean blocked = false;
        for (boolean allow : new boolean[]{true, false}) {
            Activity info = menu(main, R.id.action_information);
            Activity secret = longPress(info, 6500);
            assertEquals(blocked, secure(info));
            assertEquals(blocked, secure(secret));
            CompoundButton screenshots = secret.findViewById(R.id.secret_setting_screenshot_switch);
            assertEquals(!allow, screenshots.isChecked());
            screenshots.performClick();
            idle(Duration.ZERO);
            Intent restart = shadowOf(app).peekNextStartedActivity();
            // The switch restarts the app in a fresh task, and settle, seeing CLEAR_TASK, closes
            // every open screen before starting the main screen again.
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
            main = settle();
            assertTrue(main instanceof MainActivity);
            // The default given is the opposite of the expected value, so the check passes only if
            // the switch really wrote the preference.
            assertEquals(allow, prefs().getBoolean(SecretSettingsFragment.SCREENSHOT_ENABLED, !allow));
            blocked = !allow;
            assertEquals(blocked, secure(main));
        }
        // Once blocked, screens opened later are secured too, the secret settings included.
        Activity info = menu(main, R.id.action_information);
        assertTrue(secure(info));
        assertTrue(secure(longPress(info, 6500)));
    }

    /**
     * A 2000 ms hold on the version does not open the secret settings: the information screen
     * stays in front and no activity was started.
     */
    @Test
    public void shortPressOnTheVersionIsOnlyAClick() {
        Activity info = menu(launch(), R.id.action_information);
        assertEquals(info, longPress(info, 2000));
        assertNull(shadowOf(app).peekNextStartedActivity());
    }

    /**
     * With a password set, moving every screen to the background logs out: a second later the
     * database is closed, and bringing the app back shows the login screen.
     */
    @Test
    public void logsOutInTheBackground() throws InterruptedException {
        givenPassword(false);
        logIn(launch(), PW);
        background();
        idle(Duration.ofSeconds(1));
        assertNull(ReflectionHelpers.getStaticField(AppDatabase.class, "sInstance"));
        assertTrue(foreground() instanceof LogInActivity);
    }

    /**
     * Leaving the app through an outside link keeps the session for up to logOutTimer ms. Back
     * within the timer minus one second, the information screen returns with the database open;
     * away for the timer plus one second, the app logs out.
     */
    @Test
    public void keepsTheSessionAfterALinkUntilTheTimer() throws InterruptedException {
        givenPassword(false);
        Activity info = menu(logIn(launch(), PW), R.id.action_information);
        int timer = app.getResources().getInteger(R.integer.logOutTimer);
        info.findViewById(R.id.support_button).performClick();
        // Takes the browser intent off the queue; settle only peeks at the head of the queue, so a
        // foreign intent left there would hide later intents of the app.
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
        background();
        idle(Duration.ofMillis(timer - 1000));
        assertEquals(info, foreground());
        assertNotNull(ReflectionHelpers.getStaticField(AppDatabase.class, "sInstance"));

        info.findViewById(R.id.support_button).performClick();
        background();
        idle(Duration.ofMillis(timer + 1000));
        assertNull(ReflectionHelpers.getStaticField(AppDatabase.class, "sInstance"));
        assertTrue(foreground() instanceof LogInActivity);
    }

    // Issue 4: the key handler with the key-store stand-in
    @Test
    public void keyHandlerDecryptsWhatItEncryptedAndRenewsItsKey() {
        // The same alias gives back a key that decrypts what it encrypted; once removed, asking
        // for the alias makes a new key that differs from the old one.
        KeyHandler keys = KeyHandler.getInstance();
        SecretKey key = keys.getAndroidKeyStoreSymmetricKey("password_key");
        String sealed = keys.encryptString(PW, key);
        assertEquals(PW, keys.decryptString(sealed, keys.getAndroidKeyStoreSymmetricKey("password_key")));
        keys.removeAndroidKeyStoreKey("password_key");
        assertNotEquals(key, keys.getAndroidKeyStoreSymmetricKey("password_key"));
    }

    /**
     * The state the app leaves when the password was set (and fingerprint unlock turned on), with
     * one account stored, made with the calls the app makes; then the app's process ends.
     */
    private void givenPassword(boolean fingerprint) throws InterruptedException {
        AppDatabase db = AppDatabase.getInstance(app);
        // The insert runs on the app's disk executor, and waitForDiskIO waits until it has
        // finished.
        AppExecutor.getInstance().getDiskIO().execute(() -> db.accountDao().insertAccount(
                new Account("Example", "JBSWY3DPEHPK3PXP", "me@example.org", "totp", "HmacSHA1", 30, 6)));
        waitForDiskIO();
        Globals.USER_INFO = KeyHandler.hashString(PW);
        // Re-keys the open database from the default passphrase to the hash of PW.
        SafeHelperFactory.rekey(db.getOpenHelper().getWritableDatabase(), Globals.USER_INFO.toCharArray());
        SharedPreferences.Editor editor = prefs().edit().putBoolean(app.getString(R.string.settings_password_bool), true);
        if (fingerprint) {
            // For fingerprint unlock, the hash is stored encrypted with the key-store key the
            // settings screen uses.
            editor.putBoolean(app.getString(R.string.settings_fingerprint_bool), true)
                    .putString(app.getString(R.string.settings_user_key), KeyHandler.getInstance().encryptString(
                            Globals.USER_INFO, KeyHandler.getInstance().getAndroidKeyStoreSymmetricKey(SettingsActivity.PASSWORD_KEY)));
        }
        // apply updates the in-memory preferences at once, so reads later in this process already
        // see the new values.
        editor.apply();
        // Closing the database and restoring DEFAULT leaves what a fresh process finds: a locked
        // database and no passphrase in memory.
        AppDatabase.closeDatabase();
        Globals.USER_INFO = DEFAULT;
    }

    /**
     * Always reports a fingerprint feature and a secure lock screen; hardware decides only whether
     * BiometricManager reports that it can authenticate.
     */
    private void fingerprintDevice(boolean hardware) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(hardware);
    }

    /**
     * Turns fingerprint unlock on: the switch shows the setup prompt, then the finger matches.
     */
    private void fingerprintOn(SettingsActivity settings) {
        press(settings.findViewById(R.id.switch_fingerprint));
        // The attached prompt fragment shows that the switch asked for a finger instead of turning
        // on directly.
        assertNotNull(settings.getSupportFragmentManager().findFragmentByTag("androidx.biometric.BiometricFragment"));
        settings.onAuthenticationSucceeded();
        idle(Duration.ofMillis(100));
    }

    /**
     * Works only while no password is set, since the launcher must land on the main screen, whose
     * menu button leads to the settings.
     */
    private SettingsActivity settings() {
        return (SettingsActivity) menu(launch(), R.id.action_settings);
    }

    /**
     * Clicks the password switch, which opens the password form.
     */
    private static void passwordSwitch(Activity settings) {
        settings.findViewById(R.id.switch_password).performClick();
        // Lets the form open before fields are typed or actions picked.
        idle(Duration.ofMillis(100));
    }

    private static void setPassword(Activity settings) {
        passwordSwitch(settings);
        savePassword(settings, PW, PW);
    }

    /**
     * The password form must already be open; both fields are filled, then save is picked from the
     * toolbar.
     */
    private static void savePassword(Activity settings, String first, String second) {
        type(settings, R.id.tiet_password, first);
        type(settings, R.id.tiet_password2, second);
        action(settings, R.id.bt_action_save);
    }

    /**
     * Returns the screen in front after the tap: the login screen on failure, the main screen on
     * success.
     */
    private Activity logIn(Activity login, String password) {
        type(login, R.id.tiet_log_in_password, password);
        login.findViewById(R.id.log_in_btn).performClick();
        return settle();
    }

    private void assertListsTheAccount(Activity main) throws InterruptedException {
        assertTrue(main instanceof MainActivity);
        // The list fills from a background query, so the test waits until a row's service name
        // view exists.
        waitUntil(() -> main.findViewById(R.id.tv_service_name) != null);
        assertEquals("Example", ((TextView) main.findViewById(R.id.tv_service_name)).getText().toString());
    }

    /**
     * Picks an item of the menu that MainActivity's menu button shows.
     */
    private Activity menu(Activity main, int item) {
        return menu(main.findViewById(R.id.image_button_menu), item);
    }

    /**
     * Depth-first search of the view tree that returns the first matching view, the root included,
     * or null when none matches.
     */
    private static View find(View view, Predicate<View> match) {
        if (match.test(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Sets the text directly, without key events.
     */
    private static void type(Activity screen, int field, String text) {
        ((TextView) screen.findViewById(field)).setText(text);
    }

    /**
     * Picks an action of the screen's toolbar menu.
     */
    private static void action(Activity screen, int item) {
        // The first wait lets pending work, such as a form just opened, run before the menu is
        // used; the second lets the action's effects show.
        idle(Duration.ofMillis(100));
        // performIdentifierAction returns false when no item has this id, so a missing action
        // fails the test here.
        assertTrue(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(item, 0));
        idle(Duration.ofMillis(100));
    }

    /**
     * Touches a switch, as a finger does.
     */
    private static void press(View view) {
        // The pressed state is held during the click, so code that tells taps from changes made in
        // code by isPressed sees a tap.
        view.setPressed(true);
        view.performClick();
        view.setPressed(false);
        idle(Duration.ofMillis(100));
    }

    /**
     * Sends a down and an up touch event to the version text with event times time ms apart, then
     * returns the screen in front: 6500 reaches the secret settings, and 2000 leaves the
     * information screen.
     */
    private Activity longPress(Activity info, long time) {
        View version = info.findViewById(R.id.version_code);
        long down = SystemClock.uptimeMillis();
        version.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 0, 0, 0));
        version.dispatchTouchEvent(MotionEvent.obtain(down, down + time, MotionEvent.ACTION_UP, 0, 0, 0));
        return settle();
    }

    private void answerDialog(int message) {
        // Takes the most recent dialog, checks its message, and confirms it with the positive
        // button.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(Duration.ofMillis(100));
    }

    /**
     * Searches the whole window for a snackbar text view showing this string.
     */
    private static boolean shows(Activity screen, int text) {
        return find(screen.getWindow().getDecorView(), view -> view.getId() == R.id.snackbar_text
                && ((TextView) view).getText().toString().equals(screen.getString(text))) != null;
    }

    private static boolean secure(Activity screen) {
        return (screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    /**
     * Reads a boolean preference whose key is a string resource; a missing key counts as false.
     */
    private boolean flag(int key) {
        return prefs().getBoolean(app.getString(key), false);
    }

    private SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE.
        return app.getSharedPreferences(User.getUserPreference(), 0);
    }

    /**
     * Whether the database opens with this passphrase, as the app opens it.
     */
    private boolean opensWith(String passphrase) {
        // Closes first so that the database is opened again with this passphrase; USER_INFO then
        // keeps the passphrase tried.
        AppDatabase.closeDatabase();
        Globals.USER_INFO = passphrase;
        return AppDatabase.tryToOpenDatabase(app);
    }
}
