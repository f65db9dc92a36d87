/*
 * Builds a popup with delete and edit entries for one account. Delete asks for confirmation in a
 * dialog and, on yes, removes the account through the account DAO on the disk IO executor, off the
 * main thread. Edit opens EditAccountActivity with the account id as an extra. Either choice
 * dismisses the popup at once, and the caller places and shows it.
 */
package de.priraria.authenticator;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import de.priraria.authenticator.data.Account;
import de.priraria.authenticator.data.AppDatabase;

/**
 * Custom Popup-Window, which contains a delete and an edit button for an account.
 */
class CustomPopupWindow extends PopupWindow {

    private final Account account;
    private final Context context;

    CustomPopupWindow(final Account account, final Context context) {
        this.account = account;
        this.context = context;

        // If the inflater service is unavailable, the popup gets no content view and no size.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            final View popupView = inflater.inflate(R.layout.custom_popup_window_account_menu, null);
            // Measuring with unspecified bounds gives the content its natural size, which can be
            // read before the popup is shown.
            popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            TextView deleteTextView = popupView.findViewById(R.id.delete_account_menu_item);
            TextView editTextView = popupView.findViewById(R.id.edit_account_menu_item);


            //show a dialog message when the user wants to delete an account.
            deleteTextView.setOnClickListener(v -> {
                DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
                    // Only the positive button deletes; cancel just closes the dialog.
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        AppExecutor.getInstance().getDiskIO().execute(() ->
                                AppDatabase.getInstance(this.context)
                                        .accountDao().deleteAccount(this.account));
                    }

                };

                MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(context,
                        R.style.MaterialAlertDialogStyle);
                alertDialog.setMessage(R.string.confirmDelete)
                        .setPositiveButton(R.string.yes, dialogClickListener)
                        .setNegativeButton(R.string.cancel, dialogClickListener).show();

                // The popup closes right away, while the confirmation dialog stays on screen.
                this.dismiss();
            });

            editTextView.setOnClickListener(v -> {
                Intent intent = new Intent(this.context, EditAccountActivity.class);
                // The extra's key comes from the account_id string resource, so the receiving
                // activity must read the same key.
                intent.putExtra(context.getResources().getString(R.string.account_id), this.account.getAccountId());
                this.context.startActivity(intent);

                this.dismiss();
            });

            this.setContentView(popupView);
            // Set height and width to the content view
            this.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            this.setElevation(10.0f);
            this.setBackgroundDrawable(AppCompatResources.getDrawable(context, R.drawable.list_item_selector));
            // With the background drawable set, a touch outside the popup closes it.
            this.setOutsideTouchable(true);
        }
    }


}
