/*
 * Launches the app from its launcher entry and checks that it opens MainActivity, showing the
 * no-account views, the floating action button and a logo in the toolbar.
 */
package de.priraria.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;

/**
 * The start of the app from the manifest's launcher. The README's start command runs it.
 */
public class StartTest extends HostTest {

    @Test
    public void startsAtTheEmptyAccountScreenWithoutPassword() throws InterruptedException {
        Activity screen = launch();
        View emptyState = screen.findViewById(R.id.starting_screen_no_account_text_views);
        // The no-account views may become visible only after start-up work, so the test polls
        // until they do before it checks anything.
        waitUntil(() -> emptyState.getVisibility() == View.VISIBLE);
        System.out.println("Screen reached: " + screen.getClass().getSimpleName());

        assertTrue(screen instanceof MainActivity);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.fab).getVisibility());
        assertNotNull(((Toolbar) screen.findViewById(R.id.toolbar)).getLogo());
    }
}
