/*
 * Shows one switch that stores the SCREENSHOT_ENABLED preference and then restarts the app from
 * MainActivity in a new task, so the new value applies from the first screen onward.
 */
package de.priraria.authenticator;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public class SecretSettingsFragment extends Fragment {

    /**
     * Preference key in the file given by User.getUserPreference(); it is false when never set.
     */
    static final String SCREENSHOT_ENABLED = "screenshot_enabled";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_secret_settings, container, false);

        Switch screenshotSwitch = view.findViewById(R.id.secret_setting_screenshot_switch);
        // Consuming ACTION_UP and calling performClick makes the click both toggle the switch and
        // run the click listener below.
        screenshotSwitch.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP){
                v.performClick();
                return true;
            }
            return false;
        });  // prevent automatic adjustment of his status checked/not checked

        SharedPreferences sharedPreferences = requireContext().getSharedPreferences(User.getUserPreference(), Context.MODE_PRIVATE);
        screenshotSwitch.setChecked(sharedPreferences.getBoolean(SCREENSHOT_ENABLED, false));

        // The preference is written from the switch's state after the toggle, then the task is
        // rebuilt.
        screenshotSwitch.setOnClickListener(v -> {
            Switch s = (Switch) v;
            if (s.isChecked()) {
                sharedPreferences.edit().putBoolean(SCREENSHOT_ENABLED, true).apply();
            } else {
                sharedPreferences.edit().putBoolean(SCREENSHOT_ENABLED, false).apply();
            }

            // restart from MainActivity in a fresh task
            Intent intent = new Intent(getContext(), MainActivity.class);
            // CLEAR_TASK with NEW_TASK removes every activity in the current task, so MainActivity
            // starts as the only screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

            getActivity().finish();
        });

        return view;
    }

}
