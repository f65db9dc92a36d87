/*
 * Checks deleting from a row's menu. deleteFirst adds two accounts, picks delete on the first row,
 * checks the confirmation text and answers it, then waits for the disk thread. Confirming must
 * leave only Other in the list and table; cancelling must keep both, in order.
 */
package de.priraria.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * Deleting an account from its row's menu, after a confirmation.
 */
public class DeleteAccountTest extends AccountScreens {

    /** Adds two accounts, opens the first one's delete and answers the confirmation. */
    private Activity deleteFirst(int answer) throws Exception {
        Activity main = launch();
        addAccount(main, "Example", "JBSWY3DPEHPK3PXP", "alice@example.org");
        addAccount(main, "Other", "MFRGGZDFMZTWQ2LK", "bob@example.org");
        // The menu must keep MainActivity in front, since delete asks in a dialog rather than
        // opening a screen.
        assertSame(main, menu(rows(main, 2).getChildAt(0).findViewById(R.id.image_button_menu), R.id.action_delete));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.confirmDelete), ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(answer).performClick();
        // The delete runs on the disk thread, so the wait comes before the list or table is read.
        waitForDiskIO();
        return settle();
    }

    @Test
    public void deletesConfirmedAccount() throws Exception {
        Activity main = deleteFirst(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Other", text(rows(main, 1).getChildAt(0), R.id.tv_service_name));
        assertEquals(List.of("Other"), stored("serviceName"));
        // With one account left, the list stays visible.
        assertEquals(View.VISIBLE, main.findViewById(R.id.rv_accounts).getVisibility());
    }

    @Test
    public void cancelKeepsAccount() throws Exception {
        Activity main = deleteFirst(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Example", text(rows(main, 2).getChildAt(0), R.id.tv_service_name));
        assertEquals(List.of("Example", "Other"), stored("serviceName"));
    }
}
