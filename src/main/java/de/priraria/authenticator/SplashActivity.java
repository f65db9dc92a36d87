package de.priraria.authenticator;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The SplashActivity starts the LogInActivity and finishes itself.
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Always start LogInActivity to handle the login process
        Intent signInIntent = new Intent(SplashActivity.this, LogInActivity.class);
        startActivity(signInIntent);
        // Finishing means back from the login screen does not return to the splash screen.
        finish();
    }
}
