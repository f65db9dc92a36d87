package de.priraria.authenticator;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import de.priraria.authenticator.data.AppDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * What the account jobs share: typing an account into the manual form, the toolbar's actions, a
 * row's menu, the snackbar and what the database holds.
 */
abstract class AccountScreens extends HostTest {

    /** On MainActivity: the add menu, "manually", the form filled in and saved. Returns the screen then in front. */
    protected Activity addAccount(Activity main, String service, String secret, String mail) throws InterruptedException {
        return fillAndSave(openForm(main), service, secret, mail);
    }

    /** Taps "manually" on a screen with the add buttons; returns the manual form it opens. */
    protected Activity openForm(Activity screen) {
        screen.findViewById(R.id.manually_entry).performClick();
        Activity form = settle();
        assertTrue(form instanceof AddAccountActivity);
        return form;
    }

    protected Activity fillAndSave(Activity form, String service, String secret, String mail) throws InterruptedException {
        ((EditText) form.findViewById(R.id.tiet_service_name)).setText(service);
        ((EditText) form.findViewById(R.id.tiet_security_key)).setText(secret);
        ((EditText) form.findViewById(R.id.tiet_account_name)).setText(mail);
        return toolbarAction(form, R.id.bt_action_save);
    }

    /** Taps an action of the screen's toolbar, then lets the app's work finish. */
    protected Activity toolbarAction(Activity screen, int id) throws InterruptedException {
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().performIdentifierAction(id, 0));
        waitForDiskIO();
        return settle();
    }

    /** The rows the list shows, once it shows the given number. */
    protected static RecyclerView rows(Activity main, int count) throws InterruptedException {
        RecyclerView list = main.findViewById(R.id.rv_accounts);
        waitUntil(() -> list.getAdapter().getItemCount() == count && list.getChildCount() == count);
        return list;
    }

    protected static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    protected static String snackbar(Activity screen) {
        TextView text = screen.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /** The given columns of the stored accounts, one line of comma-separated values each. */
    protected List<String> stored(String columns) {
        List<String> rows = new ArrayList<>();
        try (Cursor c = AppDatabase.getInstance(app).getOpenHelper().getReadableDatabase().query("SELECT " + columns + " FROM account")) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    row.append(i == 0 ? "" : ",").append(c.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }
}
