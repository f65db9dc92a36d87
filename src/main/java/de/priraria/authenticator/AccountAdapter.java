/*
 * Shows each stored account as a list row with a live one-time code, a countdown, a service image
 * or initial letter, and a menu to edit or delete it. onBindViewHolder fills a row from
 * mAccountList and starts a per-row Timer whose task posts to the main thread once a second to
 * move the countdown and recompute the code when a new period begins; onViewRecycled cancels that
 * Timer. Tapping a row copies the shown code to the clipboard. Deleting runs the database call on
 * the disk executor, then removes the account from mAccountList on the UI thread.
 */
package de.priraria.authenticator;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;

import de.priraria.authenticator.data.Account;
import de.priraria.authenticator.data.AppDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AccountAdapter extends RecyclerView.Adapter<AccountAdapter.AccountViewHolder> {

    private final Context mContext;
    private List<Account> mAccountList;
    /**
     * Replaced on every bind; the timer tasks read this field each time they run, so every row's
     * task uses the most recently created Token.
     */
    private Token token;

    AccountAdapter(Context context) {
        mContext = context;
        // Initialize accounts to an empty list
        mAccountList = new ArrayList<>();
    }

    @Override
    public AccountViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.account_list_item, parent, false);
        return new AccountViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final AccountViewHolder holder, int position) {

        // The account fetched here is captured by the listeners and timer task below, so they keep
        // acting on it until the row is rebound.
        int currentPosition = holder.getAdapterPosition();
        Account account = mAccountList.get(currentPosition);

        // Service Name
        holder.listItemServiceName.setText(account.getServiceName());

        // Service First Letter
        holder.listItemImageText.setText(account.getServiceName().substring(0, 1).toUpperCase());

        // Email
        holder.listItemMailView.setText(account.getMail());

        // Max Second
        holder.listItemProgressBar.setMax(account.getSeconds());

        // A stored image path takes precedence over the built-in service drawables. The bitmap is
        // loaded only with read-storage permission; otherwise the initial letter is made visible
        // instead.
        if (account.getImagePath() != null && !account.getImagePath().isEmpty()) {

            // Service Image
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Bitmap bitmap = EditAccountActivity.BitmapStorage.loadImageFromStorage(account.getImagePath(), account.getAccountId());
                holder.listItemServiceImage.setImageBitmap(bitmap);
            } else {
                // Service First Letter
                holder.listItemImageText.setVisibility(View.VISIBLE);
            }
        } else {
            // The lower-cased name is the key into the services map; its value is used as a
            // drawable resource name and resolved against this package.
            String serviceName = account.getServiceName().toLowerCase();

            if (UIUtils.getServicesMap().containsKey(serviceName)) {
                String imageId = String.valueOf(UIUtils.getServicesMap().get(serviceName));
                int id = mContext.getResources().getIdentifier(imageId, "drawable", mContext.getPackageName());

                Drawable drawable = AppCompatResources.getDrawable(mContext, id);
                holder.listItemServiceImage.setImageDrawable(drawable);
            } else {
                // Service First Letter
                holder.listItemImageText.setVisibility(View.VISIBLE);
            }
        }

        // The popup's edit and delete actions act on the account captured at bind time.
        holder.listItemImageButton.setOnClickListener(view -> {
            ContextThemeWrapper ctw = new ContextThemeWrapper(mContext, R.style.PopupMenuCustom1);

            PopupMenu popup = new PopupMenu(ctw, view, 0, 0, R.style.PopupMenuCustom1);
            popup.getMenuInflater()
                    .inflate(R.menu.item_menu, popup.getMenu());

            // registering popup with OnMenuItemClickListener
            popup.setOnMenuItemClickListener(item -> {
                int itemId = item.getItemId();
                if (itemId == R.id.action_edit) {
                    editItem(account);
                    return true;
                } else if (itemId == R.id.action_delete) {
                    deleteItem(account);
                    return true;
                }
                // Any other item id is reported as unhandled.
                return false;
            });
            popup.show();
        });

        holder.itemView.setOnClickListener(view -> {
            ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);

            // Hide white spaces
            String copyTokenText = holder.listItemTokenView.getText().toString().replace(" ", "");

            // The clip's label is the service name and its text is the code without its grouping
            // space.
            ClipData clipData = ClipData.newPlainText(holder.listItemServiceName.getText().toString(), copyTokenText);

            // If no clipboard service is returned, nothing is copied and no snackbar is shown.
            if (clipboard != null) {
                clipboard.setPrimaryClip(clipData);
                // The snackbar is attached to the view with the fab id, looked up from the row's
                // root view.
                Snackbar snack = Snackbar.make(view.getRootView().findViewById(R.id.fab), mContext.getResources().getString(R.string.copy_token), Snackbar.LENGTH_LONG);
                View snackView = snack.getView();
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) snackView.getLayoutParams();

                snackView.setBackgroundColor(mContext.getResources().getColor(R.color.colorPrimaryDark));
                snackView.setLayoutParams(params);
                snack.show();
            }
        });

        // Generate OTP Code
        token = new Token();

        holder.timerTask = new TimerTask() {
            // The second of the period at the last tick (at first, that of the code set below).
            private int lastTime = token.secondsInPeriod(account.getSeconds());

            @Override
            public void run() {
                // Timer runs its tasks on a background thread, so the view updates are posted to
                // the main looper.
                new Handler(Looper.getMainLooper()).post(() -> {
                    int oldTime = token.secondsInPeriod(account.getSeconds());
                    // Seconds left in the period. With a 30 second period and 12 seconds elapsed,
                    // the label shows 18; at elapsed 0 it shows 30, which triggers a new code
                    // below.
                    int sInPeriod = account.getSeconds() - oldTime;

                    holder.listItemTextProgress.setText(String.valueOf(sInPeriod));
                    // Division runs first: the max was set to the period length, so max / seconds
                    // is 1 and the progress equals the seconds left, e.g. 30 / 30 * 18 = 18.
                    holder.listItemProgressBar.setProgress(holder.listItemProgressBar.getMax() / account.getSeconds() * sInPeriod);

                    // A new token is computed only when a new period has begun: oldTime is 0, or
                    // smaller than at the last tick when a late tick skipped that second. Other
                    // ticks only move the countdown.
                    if (sInPeriod == account.getSeconds() || oldTime < lastTime) {
                        String tokenUpdate = String.valueOf(token.getTOTPToken(account.getSecret(), account.getAlgorithm(), account.getSeconds(), account.getDigit()));
                        holder.listItemTokenView.setText(getFormatToken(tokenUpdate, account.getDigit()));
                    }
                    // Stored after the check so the next tick compares against this tick's elapsed
                    // second.
                    lastTime = oldTime;
                });
            }
        };

        // A new Timer per bind; the first run is immediate, then every 1000 ms.
        holder.timer = new Timer();
        holder.timer.schedule(holder.timerTask, 0, 1000);

        // Set synchronously so the row shows a code before the first posted tick runs.
        String tokenValue = String.valueOf(token.getTOTPToken(account.getSecret(), account.getAlgorithm(), account.getSeconds(), account.getDigit()));
        holder.listItemTokenView.setText(getFormatToken(tokenValue, account.getDigit()));
    }

    @Override
    public void onViewRecycled(AccountViewHolder holder) {
        // The initial letter is hidden again because binding only makes it visible in its fallback
        // branches.
        holder.listItemServiceImage.setImageDrawable(null);
        holder.listItemImageText.setVisibility(View.INVISIBLE);
        holder.listItemMailView.setText(null);

        // Stops this row's task so it no longer writes into a holder that may be bound to another
        // account, and ends its timer's thread.
        holder.timerTask.cancel();
        holder.timer.cancel();
    }

    /**
     * Cache of the children views for a list item.
     */
    public static class AccountViewHolder extends RecyclerView.ViewHolder {
        final TextView listItemServiceName;
        final TextView listItemMailView;
        final TextView listItemTokenView;
        final ImageView listItemServiceImage;
        final ProgressBar listItemProgressBar;
        final ImageButton listItemImageButton;
        final TextView listItemImageText;
        final TextView listItemTextProgress;
        /**
         * Assigned in onBindViewHolder and cancelled in onViewRecycled.
         */
        TimerTask timerTask;
        Timer timer;

        public AccountViewHolder(View itemView) {
            super(itemView);

            listItemServiceName = itemView.findViewById(R.id.tv_service_name);
            listItemMailView = itemView.findViewById(R.id.tv_mail_account);
            listItemTokenView = itemView.findViewById(R.id.tv_token_account);
            listItemServiceImage = itemView.findViewById(R.id.image_service);
            listItemProgressBar = itemView.findViewById(R.id.loading_indicator);
            listItemImageButton = itemView.findViewById(R.id.image_button_menu);
            listItemImageText = itemView.findViewById(R.id.tv_image_service);
            listItemTextProgress = itemView.findViewById(R.id.tv_progress_bar);

        }
    }

    private void editItem(Account account) {

        Intent goToEditAccountActivityIntent = new Intent(mContext, EditAccountActivity.class);
        // The account id travels under a key read from a string resource, which the edit screen
        // must use too.
        goToEditAccountActivityIntent.putExtra(mContext.getResources().getString(R.string.account_id), account.getAccountId());
        mContext.startActivity(goToEditAccountActivityIntent);
    }

    private void deleteItem(Account account) {
        // The cast below needs this adapter to be built with a MainActivity context.
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(mContext, R.style.MaterialAlertDialogStyle);
        builder.setMessage(R.string.confirmDelete)
                .setPositiveButton(R.string.yes, (dialog, id) -> {
                    AppExecutor.getInstance().getDiskIO().execute(() -> {
                        AppDatabase.getInstance(mContext).accountDao().deleteAccount(account);

                        ((MainActivity) mContext).runOnUiThread(() -> {
                            // Removes by Account equality from the list handed to setAccountData,
                            // then redraws every row.
                            mAccountList.remove(account);
                            notifyDataSetChanged();
                        });
                    });

                })
                .setNegativeButton(R.string.cancel, (dialog, id) -> dialog.dismiss()).show();
    }


    /**
     * Left-pads with zeros to the digit count, then splits at digit / 2. For "12345" with 6
     * digits, the format "%01d%s" gives "012345" and the result is "012 345"; with 7 digits,
     * "1234567" becomes "123 4567".
     */
    private String getFormatToken(String tokenUpdate, int digit) {
        String formattedTokenUpdater = tokenUpdate;

        if (formattedTokenUpdater.length() < digit) {
            int missingZeroCount = digit - formattedTokenUpdater.length();
            formattedTokenUpdater = String.format("%0" + missingZeroCount + "d%s", 0, formattedTokenUpdater);
        }

        String firstPart = formattedTokenUpdater.substring(0, digit / 2);
        String secondPart = formattedTokenUpdater.substring(digit / 2);

        return firstPart.concat(" ") + secondPart;
    }

    @Override
    public int getItemCount() {
        // The constructor starts with an empty list, but setAccountData may store null.
        if (null == mAccountList) return 0;
        return mAccountList.size();
    }

    void setAccountData(List<Account> accountList) {
        // The adapter keeps the caller's list itself, so later deletions also change that list.
        mAccountList = accountList;
        notifyDataSetChanged();
    }
}
