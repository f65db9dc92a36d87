package de.priraria.authenticator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import androidkeystore.AndroidKeyStoreProvider;

import de.priraria.authenticator.data.AppDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The host of the tests: Robolectric stands in for the phone. It starts the manifest's providers
 * and the key-store stand-in, starts the app from the launcher activity of the manifest and then
 * runs the screens that the app starts, as the system would, one task of activities.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {

    protected Application app;
    private final List<Screen> task = new ArrayList<>();

    @Before
    public void startHost() {
        AndroidKeyStoreProvider.install();
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, "de.priraria.authenticator.lifecycle-process");
    }

    @After
    public void stopHost() throws InterruptedException {
        while (!task.isEmpty()) {
            close(task.remove(task.size() - 1));
        }
        idle(Duration.ofSeconds(1));
        ProcessLifecycleOwner.get().getLifecycle().removeObserver((App) app);
        waitForDiskIO();
        AppDatabase.closeDatabase();
        Globals.USER_INFO = "InformationUser";
        App.ignoreAutoLogoutOnce = true;
    }

    /**
     * Starts the launcher activity that the manifest names, then each screen that it starts.
     */
    protected Activity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        shadowOf(app).clearNextStartedActivities();
        start(launcher, -1);
        return settle();
    }

    /**
     * Runs what the app asked for since the last call: starts the screens of this app that were
     * started, and closes finished ones, handing their results back to the screens that asked for
     * them. Intents for other apps are left for the test to read. Returns the screen in front.
     */
    protected Activity settle() {
        while (true) {
            idle(Duration.ZERO);
            Intent next = shadowOf(app).peekNextStartedActivity();
            Screen caller = top();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getPackageName().equals(app.getPackageName())) {
                shadowOf(app).getNextStartedActivity();
                int requestCode = -1;
                if (caller != null) {
                    ShadowActivity.IntentForResult started;
                    do {
                        started = shadowOf(caller.activity()).getNextStartedActivityForResult();
                    } while (started != null && started.intent != next);
                    requestCode = started == null ? -1 : started.requestCode;
                }
                if ((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                    while (!task.isEmpty()) {
                        close(task.remove(task.size() - 1));
                    }
                    caller = null;
                }
                if (caller != null && !caller.activity().isFinishing()) {
                    caller.controller.pause();
                }
                start(next, requestCode);
                if (caller != null && !caller.activity().isFinishing()) {
                    caller.controller.stop();
                } else if (caller != null) {
                    // A screen that finished as it started this one is gone once this one shows.
                    task.remove(caller);
                    close(caller);
                }
            } else if (caller != null && caller.activity().isFinishing()) {
                Screen finished = task.remove(task.size() - 1);
                Screen below = top();
                finished.controller.pause();
                if (below != null && !below.activity().isFinishing()) {
                    if (finished.requestCode >= 0) {
                        shadowOf(below.activity()).callOnActivityResult(finished.requestCode,
                                shadowOf(finished.activity()).getResultCode(), shadowOf(finished.activity()).getResultIntent());
                    }
                    below.controller.restart().resume();
                }
                finished.controller.stop().destroy();
            } else {
                return caller == null ? null : caller.activity();
            }
        }
    }

    /**
     * Taps a menu button of the screen, then the item with this id in the popup menu that it
     * shows. Returns the screen then in front.
     */
    protected Activity menu(View button, int itemId) {
        button.performClick();
        idle(Duration.ZERO);
        ListView list = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        for (int i = 0; i < list.getCount(); i++) {
            if (((MenuItem) list.getItemAtPosition(i)).getItemId() == itemId) {
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
                return settle();
            }
        }
        throw new AssertionError("no popup menu with this item is shown");
    }

    /**
     * Closes every screen: the app goes to the background.
     */
    protected void background() {
        for (int i = task.size() - 1; i >= 0; i--) {
            stop(task.get(i));
        }
    }

    /**
     * Brings the screen in front back.
     */
    protected Activity foreground() {
        top().controller.restart().resume();
        return settle();
    }

    private void start(Intent intent, int requestCode) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            task.add(new Screen(Robolectric.buildActivity(screen, intent).setup(), requestCode));
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private Screen top() {
        return task.isEmpty() ? null : task.get(task.size() - 1);
    }

    private static void close(Screen screen) {
        if (!screen.activity().isDestroyed()) {
            stop(screen);
            screen.controller.destroy();
        }
    }

    /**
     * Pauses and stops a screen only as far as it is not yet, so that the process lifecycle
     * counts each screen once.
     */
    private static void stop(Screen screen) {
        Lifecycle.State state = ((LifecycleOwner) screen.activity()).getLifecycle().getCurrentState();
        if (state.isAtLeast(Lifecycle.State.RESUMED)) {
            screen.controller.pause();
        }
        if (state.isAtLeast(Lifecycle.State.STARTED)) {
            screen.controller.stop();
        }
    }

    /**
     * A running activity, and the request code of its caller (-1 when none waits for a result).
     */
    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        final int requestCode;

        Screen(ActivityController<? extends Activity> controller, int requestCode) {
            this.controller = controller;
            this.requestCode = requestCode;
        }

        Activity activity() {
            return controller.get();
        }
    }

    /**
     * Runs the main looper's due work, after moving its clock on by the given time.
     */
    protected static void idle(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /**
     * Lets the app's background work, such as Room's queries, run until the condition holds.
     */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            idle(Duration.ZERO);
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            Thread.sleep(10);
        }
    }

    /**
     * Waits until the app's database work queued so far is done, then runs what it posted to the
     * main thread.
     */
    protected static void waitForDiskIO() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AppExecutor.getInstance().getDiskIO().execute(done::countDown);
        if (!done.await(10, TimeUnit.SECONDS)) {
            throw new AssertionError("database work did not finish");
        }
        idle(Duration.ZERO);
    }
}
