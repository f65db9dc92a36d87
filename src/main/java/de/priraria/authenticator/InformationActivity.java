package de.priraria.authenticator;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

/**
 * Shows the information of the app.
 * The information contain the licence, the data protection and a link for support.
 * <br> A secret settings activity is called from here.
 *
 **/
public class InformationActivity extends BaseActivity {

    /**
     * Helper because of some error in the flow.
     * It can be, that the license fragment is opened.
     * If now the app goes to the home screen and open again, the license fragment was in the history.
     * To fix that, and quit the app, if the license fragment is still open after a new start,
     * this helper is introduced
     */
    private boolean helperDisableFragmentOnBackPressed;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_information);
        final Toolbar mToolbar = findViewById(R.id.toolbar);
        mToolbar.setTitle(R.string.information_title);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Hide menu item container from base class to handle the Information appropriately
        View menuContainer = findViewById(R.id.image_button_menu_container);
        if (menuContainer != null) {
            menuContainer.setVisibility(View.GONE);
            ViewGroup.LayoutParams layoutParams = menuContainer.getLayoutParams();
            layoutParams.width = 0;
            layoutParams.height = 0;
            menuContainer.setLayoutParams(layoutParams);
        }

        FrameLayout supportButton = findViewById(R.id.support_button);
        FrameLayout dataProtectionButton = findViewById(R.id.data_protection_button);
        FrameLayout licenseButton =  findViewById(R.id.license_button);
        TextView tvImpress = findViewById(R.id.tv_impress);
        TextView versionCode = findViewById(R.id.version_code);

        tvImpress.setText(Html.fromHtml(getResources().getString(R.string.information_impress)));
        tvImpress.setMovementMethod(LinkMovementMethod.getInstance());

        supportButton.setOnClickListener(v -> {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_support))));
            App.ignoreAutoLogoutOnce = true;
        });
        dataProtectionButton.setOnClickListener(v -> {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_data_protection))));
            App.ignoreAutoLogoutOnce = true;
        });
        licenseButton.setOnClickListener( v -> showLicense());
        // A long press on the version code opens the SecretSettingsActivity
        versionCode.setOnTouchListener(new View.OnTouchListener() {
            int longClickDuration = 6000;

            public boolean onTouch(View v, MotionEvent event) {
                long time = event.getEventTime() - event.getDownTime();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (time > longClickDuration) {
                        Intent intent = new Intent(InformationActivity.this, SecretSettingsActivity.class);
                        startActivity(intent);
                        return true;
                    } else {
                        return v.performClick();
                    }
                } else {
                    return true;
                }
            }
        });
    }

    private void showLicense() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(getString(R.string.url_licenses)), "application/pdf");
        App.ignoreAutoLogoutOnce = true;
        PackageManager pm = getPackageManager();
        if (pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty()) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_licenses))));
        }
        else {
            startActivity(intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onStart() {

        super.onStart();
        if (helperDisableFragmentOnBackPressed) {
            onBackPressed();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof LicenseFragment ) {
            helperDisableFragmentOnBackPressed = true;
        }
    }
}
