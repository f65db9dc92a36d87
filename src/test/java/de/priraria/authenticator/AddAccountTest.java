/*
 * Drives the manual add form end to end. Typed accounts must appear in MainActivity's list and in
 * the account table. An incomplete form or a malformed secret must keep the form open with an
 * alert or a helper message. A duplicate must return to the list with a snackbar and no second
 * row. Stored rows are compared as comma-joined values of the COLUMNS columns.
 */
package de.priraria.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * Adding an account by typing, from MainActivity's add menu.
 */
public class AddAccountTest extends AccountScreens {

    static final String COLUMNS = "serviceName,secret,mail,type,algorithm,seconds,digit";

    @Test
    public void addsTypedAccountsToTheList() throws Exception {
        Activity main = launch();
        assertSame(main, addAccount(main, "Example", "jbswy3dpehpk3pxp", "alice@example.org"));
        assertEquals("Example", text(rows(main, 1).getChildAt(0), R.id.tv_service_name));
        assertEquals("alice@example.org", text(rows(main, 1).getChildAt(0), R.id.tv_mail_account));
        // The lower-case secret comes back upper-cased. Type, algorithm, period and digits take
        // the form's defaults: totp, HmacSHA1, 30 and 6.
        assertEquals(List.of("Example,JBSWY3DPEHPK3PXP,alice@example.org,totp,HmacSHA1,30,6"), stored(COLUMNS));

        assertSame(main, addAccount(main, "Other", "MFRGGZDFMZTWQ2LK", "bob@example.org"));
        // The second account becomes the second row, after the first.
        assertEquals("Other", text(rows(main, 2).getChildAt(1), R.id.tv_service_name));
        assertEquals(2, stored(COLUMNS).size());
    }

    @Test
    public void refusesIncompleteFormAndWrongSecrets() throws Exception {
        Activity form = openForm(launch());
        assertEquals(app.getString(R.string.man_add_toolbar_title), ((Toolbar) form.findViewById(R.id.toolbar)).getTitle().toString());
        // Each pair leaves one required field empty: first the service name, then the secret.
        for (String[] input : new String[][]{{"", "JBSWY3DPEHPK3PXP"}, {"Example", ""}}) {
            assertSame(form, fillAndSave(form, input[0], input[1], "alice@example.org"));
            Dialog alert = ShadowDialog.getLatestDialog();
            assertTrue(alert.isShowing());
            assertEquals(app.getString(R.string.manInputNotCompleteAlertText), ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
            ((AlertDialog) alert).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            settle();
        }
        TextInputLayout keyField = form.findViewById(R.id.til_Security_Key);
        // 0, 1, 8 and 9 are outside the Base32 alphabet, and the last secret is one character
        // short. Each one must put the wrong-key helper text under the key field.
        for (String secret : new String[]{"JBQTW2PLTVFD7EG4", "JBRUF4RFHVWA9RB8", "JBGHM7CQUGMR3WK6", "JBKYB3RBGJKZ9IJ4", "JBSWY3DPEHPK3PX"}) {
            assertSame(form, fillAndSave(form, "Example", secret, "alice@example.org"));
            assertEquals(secret, app.getString(R.string.add_man_error_wrongKey), keyField.getHelperText().toString());
        }
        // None of the refused saves may reach the database.
        assertEquals(List.of(), stored(COLUMNS));
    }

    @Test
    public void sameAccountAgainShowsSnackbar() throws Exception {
        Activity main = launch();
        addAccount(main, "Example", "JBSWY3DPEHPK3PXP", "alice@example.org");
        // The same service and secret a second time still lands back on MainActivity, which shows
        // the existing-account snackbar instead of storing a copy.
        assertSame(main, addAccount(main, "Example", "JBSWY3DPEHPK3PXP", "alice@example.org"));
        assertEquals(app.getString(R.string.error_existing_account), snackbar(main));
        assertEquals(1, stored(COLUMNS).size());
    }
}
