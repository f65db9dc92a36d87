/*
 * Shows the stored accounts in a list, or a tinted logo and empty-state views when there are none,
 * and offers a floating menu to add an account manually or by QR code through AddAccountActivity.
 * onCreate sets up the views and registers a Room LiveData observer. Each list the observer
 * receives goes into AccountAdapter, then updateUI switches between list and empty state, then
 * saveAccountsExist stores in SharedPreferences whether any accounts exist. checkToolbarTitle
 * reads that stored flag to pick the toolbar look before the first query result arrives. A toolbar
 * button opens a popup menu that leads to the settings and information screens.
 */
package de.priraria.authenticator;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import de.priraria.authenticator.data.AppDatabase;

import java.util.List;

public class MainActivity extends BaseActivity {

    /**
     * Preference key under which saveAccountsExist records whether the adapter held at least one
     * account after the latest database update; hasAccounts reads it back, defaulting to false on
     * a first run.
     */
    private static final String HAS_ACCOUNTS = "has_accounts";
    private FloatingActionMenu floatingActionMenu;
    private LinearLayout noAccountStartingScreenViews;
    private RecyclerView mAccountList;
    private Toolbar mToolbar;
    private AccountAdapter mAccountAdapter;
    private SharedPreferences sharedPreferences;

    /**
     * Registered in onCreate because an activity-result launcher has to be registered before the
     * activity is started; both add-account buttons launch through it.
     */
    private ActivityResultLauncher<Intent> addAccountLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        sharedPreferences = getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE);

        setContentView(R.layout.activity_main);

        // Reacts only to a cancelled result whose data carries IS_DUPLICATE_KEY set to true. Any
        // other result shows nothing here, because a newly added account reaches the list through
        // the database observer instead.
        addAccountLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == RESULT_CANCELED && result.getData() != null &&
                    result.getData().getBooleanExtra(AddAccountActivity.IS_DUPLICATE_KEY, false)) {
                // mAccountList is assigned further down in onCreate, but this callback only runs
                // after a launch, so the anchor view exists by then.
                UIUtils.showCustomSnackbar(mAccountList, getApplicationContext(),
                        getResources().getString(R.string.error_existing_account));
            }
        });

        mAccountList = findViewById(R.id.rv_accounts);
        // Stays hidden until the first observer callback, where updateUI chooses between list and
        // empty state.
        mAccountList.setVisibility(View.GONE);
        // LayoutManager
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        mAccountList.setLayoutManager(linearLayoutManager);
        // The divider follows the layout manager's orientation and uses the custom list_divider
        // drawable instead of the default.
        DividerItemDecoration decoration = new DividerItemDecoration(mAccountList.getContext(), linearLayoutManager.getOrientation());
        Drawable dividerDrawable = ContextCompat.getDrawable(this, R.drawable.list_divider);
        decoration.setDrawable(dividerDrawable);
        mAccountList.addItemDecoration(decoration);

        // Adapter
        mAccountAdapter = new AccountAdapter(this);
        mAccountList.setAdapter(mAccountAdapter);

        // The observer is registered before mToolbar, noAccountStartingScreenViews and
        // floatingActionMenu are assigned. LiveData delivers values only once the lifecycle owner
        // is started, which is after onCreate returns, so updateUI finds those fields set.
        retrieveAccountsAndInitializeObserver();

        mToolbar = findViewById(R.id.toolbar);
        // Uses the flag stored by the previous run, so the title or logo already matches the
        // expected state while the query is pending; updateUI overrides it once data arrives.
        checkToolbarTitle();
        setSupportActionBar(mToolbar);

        // Layout wird angezeigt, wenn keine Accounts angelegt sind
        noAccountStartingScreenViews = findViewById(R.id.starting_screen_no_account_text_views);
        // Hidden at first, so neither the empty state nor the list shows before the first query
        // result.
        noAccountStartingScreenViews.setVisibility(View.GONE);

        View popupButton = findViewById(R.id.image_button_menu);
        popupButton.setOnClickListener(view -> {
            int popupMenuStyle = R.style.PopupMenuCustom1;
            Context wrapper = new ContextThemeWrapper(MainActivity.this, popupMenuStyle);
            // The style is applied both through the ContextThemeWrapper and as the popup's style
            // resource, so the popup and its inflated items use the same custom look.
            PopupMenu popup = new PopupMenu(wrapper, view, 0, 0, popupMenuStyle);
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.toolbar_menu, popup.getMenu());
            popup.setOnMenuItemClickListener (item -> {
                int id = item.getItemId();

                if(id == R.id.action_settings) {
                    Intent settingsActivityIntent = new Intent(MainActivity.this, SettingsActivity.class);
                    startActivity(settingsActivityIntent);
                    return true;
                }

                if(id == R.id.action_information) {
                    Intent informationActivityIntent = new Intent(MainActivity.this, InformationActivity.class);
                    startActivity(informationActivityIntent);
                    return true;
                }

                // Returning false for any other id leaves the click unhandled.
                return false;
            });
            popup.show();
        });

        TextView toFunctionActivityButton = findViewById(R.id.tv_function);
        floatingActionMenu = findViewById(R.id.fab);
        // A tap outside the expanded floating menu collapses it.
        floatingActionMenu.setClosedOnTouchOutside(true);
        FloatingActionButton manuallyEntry = findViewById(R.id.manually_entry);
        FloatingActionButton qrCodeEntry = findViewById(R.id.qr_code_entry);

        manuallyEntry.setOnClickListener(view -> {
            Intent intent = new Intent(MainActivity.this, AddAccountActivity.class);
            intent.putExtra(AddAccountActivity.ADD_ACCOUNT_METHOD, AddAccountActivity.ADD_ACCOUNT_MAN);
            // Both add buttons start the same activity and differ only in the ADD_ACCOUNT_METHOD
            // extra, manual or QR.
            addAccountLauncher.launch(intent);
        });

        qrCodeEntry.setOnClickListener(view -> {
            Intent intent = new Intent(MainActivity.this, AddAccountActivity.class);
            intent.putExtra(AddAccountActivity.ADD_ACCOUNT_METHOD, AddAccountActivity.ADD_ACCOUNT_QR);
            addAccountLauncher.launch(intent);
        });

        toFunctionActivityButton.setOnClickListener(view -> {
            Intent functionIntent = new Intent(this, FunctionActivity.class);
            startActivity(functionIntent);
        });

        mAccountList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Scrolling down (dy > 0) hides the menu button and scrolling up shows it again.
                // Checking isMenuButtonHidden first avoids restarting the animation on every
                // scroll event.
                if (dy > 0 && !floatingActionMenu.isMenuButtonHidden()) {
                    floatingActionMenu.hideMenuButton(true);
                }
                if (dy < 0 && floatingActionMenu.isMenuButtonHidden()) {
                    floatingActionMenu.showMenuButton(true);
                }
            }
        });

    }

    /**
     * With no accounts on record, the title is cleared and a tinted logo is shown; otherwise the
     * account title is used. mutate() gives this drawable its own state, so the tint does not
     * change the shared drawable that other users of the resource see.
     */
    private void checkToolbarTitle() {
        if (!hasAccounts()) {
            mToolbar.setTitle("");
            Drawable wrappedDrawable;
            Drawable logo = ResourcesCompat.getDrawable(getResources(), R.drawable.buhlauthenticator, null);
            if (logo != null) {
                wrappedDrawable = DrawableCompat.wrap(logo.mutate());
                DrawableCompat.setTint(wrappedDrawable, ContextCompat.getColor(MainActivity.this, R.color.colorLogo));
                mToolbar.setLogo(wrappedDrawable);
            }
        } else {
            mToolbar.setTitle(R.string.your_account_title);
        }
    }

    private void saveAccountsExist() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Stores true exactly when the adapter's current item count is above zero; apply() writes
        // in the background without blocking the UI thread.
        editor.putBoolean(HAS_ACCOUNTS, (mAccountAdapter.getItemCount() > 0));
        editor.apply();
    }

    private boolean hasAccounts() {
        return sharedPreferences.getBoolean(HAS_ACCOUNTS, false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        //make sure FAM is always closed when returning
        floatingActionMenu.close(false);
    }

    private void retrieveAccountsAndInitializeObserver() {
        AppDatabase db = AppDatabase.getInstance(getBaseContext());
        // Bound to this activity's lifecycle, so updates stop when it is destroyed. setAccountData
        // must run first, because updateUI and saveAccountsExist both read getItemCount. Example:
        // an empty list gives a count of 0, so the empty state is shown and false is stored.
        db.accountDao().loadAllAccounts().observe(this, accounts -> {
            mAccountAdapter.setAccountData(accounts);
            updateUI();
            saveAccountsExist();
        });
    }

    private void updateUI() {
        if (mAccountAdapter.getItemCount() > 0) {
            // Clearing the logo is needed because checkToolbarTitle or an earlier empty state may
            // have set it.
            mToolbar.setLogo(null);
            mToolbar.setTitle(R.string.your_account_title);
            noAccountStartingScreenViews.setVisibility(View.GONE);
            mAccountList.setVisibility(View.VISIBLE);
            // Both branches show the menu button, so a button hidden by scrolling reappears after
            // every data change.
            floatingActionMenu.showMenuButton(true);
        } else {
            Drawable logo = ResourcesCompat.getDrawable(getResources(), R.drawable.buhlauthenticator, null);
            if (logo != null) {
                Drawable wrappedDrawable = DrawableCompat.wrap(logo.mutate());
                DrawableCompat.setTint(wrappedDrawable, ContextCompat.getColor(MainActivity.this, R.color.colorLogo));
                mToolbar.setLogo(wrappedDrawable);
            }
            mToolbar.setTitle("");
            mAccountList.setVisibility(View.GONE);
            noAccountStartingScreenViews.setVisibility(View.VISIBLE);
            floatingActionMenu.showMenuButton(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating a menu; the toolbar actions come from the popup built in
        // onCreate.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Get the ID of the clicked item
        int id = item.getItemId();

        // Settings-Activity
        if (id == R.id.action_settings) {
            Intent settingsActivityIntent = new Intent(MainActivity.this, SettingsActivity.class);
            startActivity(settingsActivityIntent);
        }

        // Information-Activity
        if (id == R.id.action_information) {
            // Check if there is an activity available for this intent
            Intent informationActivityIntent = new Intent(MainActivity.this, InformationActivity.class);
            PackageManager packageManager = getPackageManager();
            // The information screen starts only if at least one activity resolves for the intent;
            // the settings screen starts without that check. The method returns true for every
            // item.
            List<ResolveInfo> activities = packageManager.queryIntentActivities(informationActivityIntent,
                    PackageManager.MATCH_DEFAULT_ONLY);
            boolean isIntentSafe = activities.size() > 0;

            if (isIntentSafe) {
                startActivity(informationActivityIntent);
            }
        }

        return true;
    }

}
