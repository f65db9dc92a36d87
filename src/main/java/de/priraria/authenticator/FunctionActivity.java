/*
 * Shows a floating action menu with two entries, manual entry and QR code entry. Each one starts
 * AddAccountActivity with the matching method extra. The result AddAccountActivity returns is
 * passed unchanged to this activity's own caller, and this activity then finishes. Scrolling the
 * content down hides the menu button, and scrolling up shows it again.
 */
package de.priraria.authenticator;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

public class FunctionActivity extends BaseActivity {
    private FloatingActionMenu fam;
    private ActivityResultLauncher<Intent> addAccountLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_function);

        // AndroidX requires the launcher to be registered before the activity is started, which is
        // why it is created in onCreate. The result code, including a cancel, and the data are
        // forwarded as they are.
        addAccountLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), result -> {
                    setResult(result.getResultCode(), result.getData());
                    finish();
                });

        Toolbar toolbar = findViewById(R.id.toolbar);

        NestedScrollView nestedScrollView = findViewById(R.id.sv_function);
        fam = findViewById(R.id.fab);
        fam.setClosedOnTouchOutside(true);
        FloatingActionButton fabManually = findViewById(R.id.manually_entry);
        FloatingActionButton fabQrCode = findViewById(R.id.qr_code_entry);

        fabManually.setOnClickListener(view -> {
            Intent intent = new Intent(FunctionActivity.this, AddAccountActivity.class);
            intent.putExtra(AddAccountActivity.ADD_ACCOUNT_METHOD, AddAccountActivity.ADD_ACCOUNT_MAN);
            addAccountLauncher.launch(intent);
        });

        fabQrCode.setOnClickListener(view -> {
            Intent intent = new Intent(FunctionActivity.this, AddAccountActivity.class);
            intent.putExtra(AddAccountActivity.ADD_ACCOUNT_METHOD, AddAccountActivity.ADD_ACCOUNT_QR);
            addAccountLauncher.launch(intent);
        });

        toolbar.setTitle(R.string.function_title);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The shared toolbar's menu container is hidden and sized 0×0 on this screen.
        View menuButtonContainer = findViewById(R.id.image_button_menu_container);
        if (menuButtonContainer != null) {
            menuButtonContainer.setVisibility(View.GONE);
            ViewGroup.LayoutParams params = menuButtonContainer.getLayoutParams();
            params.width = 0;
            params.height = 0;
            menuButtonContainer.setLayoutParams(params);
        }

        // For example, moving scrollY from 300 to 420 hides the button with animation, and moving
        // from 420 to 380 shows it again without animation.
        nestedScrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            if (scrollY > oldScrollY) {
                if (!fam.isMenuButtonHidden()) {
                    fam.hideMenuButton(true);
                }
            }
            if (scrollY <= oldScrollY) {
                if (fam.isMenuButtonHidden()) {
                    fam.showMenuButton(false);
                }
            }
        });
    }

}
