/*
 * Exercises the QR path. openScanner launches MainActivity, taps the QR button, answers the camera
 * permission request on AddAccountActivity and returns the screen then in front. scan hands
 * decoded text straight to the fragment's result handler, with no camera involved. firstStored
 * reads the table on the app's disk thread. The tests check three things: a valid otpauth URI is
 * stored and listed, unusable codes show a dialog and restart the scanner, and a refused camera
 * falls back to the manual form.
 */
package de.priraria.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import de.priraria.authenticator.data.Account;
import de.priraria.authenticator.data.AppDatabase;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * Adding an account by QR code, from MainActivity's "QR" button through the camera permission
 * to the scanner fragment.
 */
public class AddByQrCodeTest extends HostTest {

    private Activity openScanner(boolean grant) throws InterruptedException {
        Activity main = launch();
        // Waiting for the no-account views shows MainActivity has loaded its empty list before the
        // button is tapped.
        waitUntil(() -> main.findViewById(R.id.starting_screen_no_account_text_views).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.qr_code_entry).performClick();
        Activity add = settle();
        assertTrue(add instanceof AddAccountActivity);
        // Robolectric records the request instead of showing a system prompt. The test reads it
        // back and delivers the answer itself through onRequestPermissionsResult.
        ShadowActivity.PermissionsRequest asked = shadowOf(add).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        if (grant) {
            // Granting on the application as well makes later permission checks agree with the
            // answer passed in below.
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        }
        add.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        return settle();
    }

    private static Fragment shown(Activity add) {
        return ((AppCompatActivity) add).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static ZXingScannerView scannerOf(Fragment fragment) {
        // The scanner view is the first child of the qr_test container in the fragment's layout.
        return (ZXingScannerView) ((ViewGroup) fragment.requireView().findViewById(R.id.qr_test)).getChildAt(0);
    }

    /**
     * Feeds decoded text to the fragment as if the camera had read a QR code; the cast needs the
     * fragment to implement ZXingScannerView.ResultHandler.
     */
    private static void scan(Fragment fragment, String text) {
        ((ZXingScannerView.ResultHandler) fragment).handleResult(new Result(text, null, null, BarcodeFormat.QR_CODE));
    }

    /** The account stored first, read on the app's disk thread; null when none is stored. */
    private Account firstStored() throws InterruptedException {
        // A one-element array lets the lambda hand its result back to this thread.
        Account[] account = new Account[1];
        // The lookup runs on the app's own single disk thread, queued after any pending writes; id
        // 1 is the first id generated in an empty table.
        AppExecutor.getInstance().getDiskIO().execute(() -> account[0] = AppDatabase.getInstance(app).accountDao().findAccountById(1));
        // Draining the disk thread guarantees account[0] has been set before it is read.
        waitForDiskIO();
        return account[0];
    }

    @Test
    public void scannedTotpUriIsStoredAndListed() throws InterruptedException {
        Activity add = openScanner(true);
        Fragment fragment = shown(add);
        assertTrue(fragment instanceof AddAccountQRFragment);
        assertEquals(add.getString(R.string.qr_add_toolbar_title), ((Toolbar) add.findViewById(R.id.toolbar)).getTitle().toString());
        ZXingScannerView scanner = scannerOf(fragment);
        // Two children mean the preview and the CustomQRScannerView on top of it are in place, so
        // the scanner has started.
        waitUntil(() -> scanner.getChildCount() == 2);
        assertTrue(scanner.getChildAt(1) instanceof CustomQRScannerView);

        scan(fragment, "otpauth://totp/Example:alice@example.org?secret=JBFHX9CSUMMI2IFV&issuer=Example");
        waitForDiskIO();
        Activity main = settle();

        assertTrue(main instanceof MainActivity);
        RecyclerView list = main.findViewById(R.id.rv_accounts);
        waitUntil(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() == 1);
        View row = list.getChildAt(0);
        assertEquals("Example", ((TextView) row.findViewById(R.id.tv_service_name)).getText().toString());
        assertEquals("alice@example.org", ((TextView) row.findViewById(R.id.tv_mail_account)).getText().toString());
        Account account = firstStored();
        // With no period or digits in the URI, 30 seconds and 6 digits are stored. The type is the
        // upper-case TOTP here, unlike the manual form's totp.
        assertEquals("TOTP", account.getType());
        assertEquals(30, account.getSeconds());
        assertEquals(6, account.getDigit());
    }

    @Test
    public void codeThatIsNoTotpUriShowsWrongCodeDialogAndScansAgain() throws InterruptedException {
        Activity add = openScanner(true);
        Fragment fragment = shown(add);
        ZXingScannerView scanner = scannerOf(fragment);
        // Three failures in turn: no URI at all, a URI without a secret, and one whose digits
        // value is not a number.
        for (String code : new String[]{"plain text", "otpauth://totp/Example:alice@example.org?issuer=Example",
                "otpauth://totp/Example:alice@example.org?secret=JBFHX9CSUMMI2IFV&issuer=Example&digits=six"}) {
            waitUntil(() -> scanner.getChildCount() == 2);
            // The current preview is kept so the wait below can tell that the scanner built a new
            // one after the retry.
            View preview = scanner.getChildAt(0);
            scan(fragment, code);
            idle(Duration.ZERO);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            // While the dialog shows, the scanner is hidden.
            assertEquals(View.INVISIBLE, scanner.getVisibility());

            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // A short idle lets the dismissal and the scanner's restart run on the main looper.
            idle(Duration.ofMillis(200));
            assertFalse(dialog.isShowing());
            assertEquals(View.VISIBLE, scanner.getVisibility());
            waitUntil(() -> scanner.getChildCount() == 2 && scanner.getChildAt(0) != preview);
        }
        // After all three codes the add screen is still in front and nothing was stored.
        assertSame(add, settle());
        assertNull(firstStored());
    }

    @Test
    public void deniedCameraLeadsToTheManualForm() throws InterruptedException {
        Activity add = openScanner(false);
        // The refused camera shows a dialog; its positive button swaps in the manual fragment
        // within the same AddAccountActivity.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(Duration.ZERO);
        assertTrue(shown(add) instanceof AddAccountManualFragment);
        assertEquals(add.getString(R.string.man_add_toolbar_title), ((Toolbar) add.findViewById(R.id.toolbar)).getTitle().toString());
    }
}
