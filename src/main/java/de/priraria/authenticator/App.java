package de.priraria.authenticator;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import de.priraria.authenticator.data.AppDatabase;

//The application controls the log-out process by observing the process lifecycle.

public class App extends Application implements LifecycleObserver {

    /**
     * Shared by the lifecycle callbacks and the timer runnable. onEnterForeground treats false as
     * "the timer ran out", and the runnable closes the database only while it is true.
     */
    public static boolean ignoreAutoLogoutOnce = true;
    /**
     * Created without a looper argument, so it binds to the looper of the thread that initializes
     * App, and the runnable runs there.
     */
    private static final Handler logOutHandler = new Handler();
    private static final Runnable logOutRunnable = () -> {
        if (ignoreAutoLogoutOnce) {
            // Auto-logout: close the database connection.
            AppDatabase.closeDatabase();
            ignoreAutoLogoutOnce = false;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        // The process lifecycle fires ON_START/ON_STOP for the app as a whole, not on every switch
        // between activities.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

    }

    //lifecycle method for returning to the app from a hidden/background state.
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onEnterForeground() {
        if (!ignoreAutoLogoutOnce) {
            //the logout timer has expired, so the user has to log in again.
            Intent i = new Intent(getApplicationContext(), LogInActivity.class);
            // NEW_TASK is required when starting from the application context. CLEAR_TASK drops
            // the existing back stack so Back cannot reach account screens without logging in.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
        } else {
            //the user returns to the app before the time has expired.
            resetLogoutTimer();
        }
    }

    //the timer is reset.
    private void resetLogoutTimer() {
        ignoreAutoLogoutOnce = false;
        // Cancels a pending close, so returning in time keeps the database open.
        logOutHandler.removeCallbacks(logOutRunnable);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onEnterBackground() { //"stop state"
        if (ignoreAutoLogoutOnce) {
            startLogoutTimer(this.getResources().getInteger(R.integer.logOutTimer)); //start the countdown.
        } else {
            AppDatabase.closeDatabase(); //if the time has expired anyway, then the DB can be locked immediately.
        }
    }

    //a timer is started. If it runs out, and if the user hasn't returned to the app, the DB is locked.
    private static void startLogoutTimer(int timerInMs) {
        ignoreAutoLogoutOnce = true;
        // Delay in milliseconds, taken from the logOutTimer resource.
        logOutHandler.postDelayed(logOutRunnable, timerInMs);
    }

}
