/*
 * Checks the editor opened from a row's menu. openEdit adds one account, opens its editor and
 * waits for the disk thread, then expects the form to show the stored name and mail. The main test
 * changes both, picks a picture through the picker and the crop screen, saves, and checks list,
 * table and saved file. It then renames again without storage permission. The other test checks
 * that an empty service name is refused with an alert and leaves the table unchanged.
 */
package de.priraria.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Editing an account's service name, mail and picture from its row's menu.
 */
public class EditAccountTest extends AccountScreens {

    private Activity openEdit(Activity main) throws Exception {
        addAccount(main, "Example", "JBSWY3DPEHPK3PXP", "alice@example.org");
        Activity edit = menu(rows(main, 1).getChildAt(0).findViewById(R.id.image_button_menu), R.id.action_edit);
        assertTrue(edit instanceof EditAccountActivity);
        // The editor loads the account on the disk thread, so its fields hold the stored values
        // only after this wait.
        waitForDiskIO();
        assertEquals("Example", ((EditText) edit.findViewById(R.id.tiet_service_name)).getText().toString());
        assertEquals("alice@example.org", ((EditText) edit.findViewById(R.id.tiet_account_name)).getText().toString());
        return edit;
    }

    @Test
    public void editsNameMailAndPicture() throws Exception {
        // Storage read permission is granted up front so the picked picture can be loaded and
        // shown.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity main = launch();
        Activity edit = openEdit(main);
        ((EditText) edit.findViewById(R.id.tiet_service_name)).setText("Changed");
        ((EditText) edit.findViewById(R.id.tiet_account_name)).setText("carol@example.org");

        edit.findViewById(R.id.constrain_edit_service_image).performClick();
        assertSame(edit, settle());
        // Tapping the picture fires an image pick intent, which Robolectric records rather than
        // runs; the test answers it below.
        Intent pick = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
        // A small PNG written to the cache directory gives the crop screen a real image to decode.
        File png = new File(app.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Returning the file's URI as the pick result opens ImageCropActivity; its continue action
        // returns to the editor with the picture set.
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        Activity crop = settle();
        assertTrue(crop instanceof ImageCropActivity);
        assertSame(edit, toolbarAction(crop, R.id.bt_action_continue));
        assertTrue(((ImageView) edit.findViewById(R.id.iv_edit_service_image)).getDrawable() instanceof BitmapDrawable);

        assertSame(main, toolbarAction(edit, R.id.bt_action_save));
        RecyclerView list = main.findViewById(R.id.rv_accounts);
        waitUntil(() -> list.getChildCount() == 1 && text(list.getChildAt(0), R.id.tv_service_name).equals("Changed"));
        View row = list.getChildAt(0);
        assertEquals("carol@example.org", text(row, R.id.tv_mail_account));
        File dir = app.getDir("imageDir", Context.MODE_PRIVATE);
        // imagePath holds the directory rather than the file; the picture itself is saved inside
        // it as profile_1 for this first account.
        assertEquals(List.of("Changed,carol@example.org," + dir.getAbsolutePath()), stored("serviceName,mail,imagePath"));
        assertTrue(new File(dir, "profile_1").isFile());
        assertTrue(((ImageView) row.findViewById(R.id.image_service)).getDrawable() instanceof BitmapDrawable);

        // Without the permission the picture is not shown, but saving a new name keeps it.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The menu is opened again from the same row view, which now shows the edited account.
        Activity again = menu(row.findViewById(R.id.image_button_menu), R.id.action_edit);
        waitForDiskIO();
        ((EditText) again.findViewById(R.id.tiet_service_name)).setText("Renamed");
        assertSame(main, toolbarAction(again, R.id.bt_action_save));
        waitUntil(() -> text(list.getChildAt(0), R.id.tv_service_name).equals("Renamed"));
        // Only serviceName and imagePath are compared; the path is the same directory as after the
        // first save.
        assertEquals(List.of("Renamed," + dir.getAbsolutePath()), stored("serviceName,imagePath"));
    }

    @Test
    public void emptyServiceNameIsRefused() throws Exception {
        Activity edit = openEdit(launch());
        ((EditText) edit.findViewById(R.id.tiet_service_name)).setText("");
        // The save is refused in place: the editor stays in front with the incomplete-input alert.
        assertSame(edit, toolbarAction(edit, R.id.bt_action_save));
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals(app.getString(R.string.manInputNotCompleteAlertText), ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        // The stored name is still the original one.
        assertEquals(List.of("Example"), stored("serviceName"));
    }
}
