/*
 * Opens the information screen from the main menu and checks three things. Its impress text
 * carries a tappable link. Each of the three buttons starts exactly one view intent meant for
 * another app. The toolbar's back button returns to the main screen.
 */
package de.priraria.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;


/**
 * The information screen with its impress text and its support, data protection and licence
 * links.
 */
public class InformationTest extends HostTest {

    @Test
    public void informationShowsImpressAndOpensItsLinks() {
        Activity main = launch();
        Activity information = menu(main.findViewById(R.id.image_button_menu), R.id.action_information);
        assertTrue(information instanceof InformationActivity);

        TextView impress = information.findViewById(R.id.tv_impress);
        assertTrue(impress.getText().toString().startsWith("Imprint"));
        // links[0] is the first URL span in the impress text, and LinkMovementMethod is what lets
        // such spans react to taps.
        URLSpan[] links = ((Spanned) impress.getText()).getSpans(0, impress.length(), URLSpan.class);
        assertEquals("https://example.org/contact", links[0].getURL());
        assertTrue(impress.getMovementMethod() instanceof LinkMovementMethod);

        assertOpens(information, R.id.support_button, "https://example.org/support", null);
        assertOpens(information, R.id.data_protection_button, "https://example.org/data-protection", null);
        // No PDF viewer is installed: the browser opens the licence.
        assertOpens(information, R.id.license_button, "https://example.org/licenses.pdf", null);

        // Registers a PDF viewer for a view intent with the licence address and the PDF type, so
        // the package manager now resolves it and the licence button is expected to send the typed
        // intent instead.
        Intent pdf = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("https://example.org/licenses.pdf"), "application/pdf");
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "org.example.pdf";
        viewer.activityInfo.name = "org.example.pdf.Viewer";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(pdf, viewer);
        assertOpens(information, R.id.license_button, "https://example.org/licenses.pdf", "application/pdf");

        ViewGroup toolbar = information.findViewById(R.id.toolbar);
        // Clicks each ImageButton child of the toolbar, where its navigation button sits; settle
        // then closes the finished information screen and returns the screen below.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(settle() instanceof MainActivity);
    }

    /**
     * The screen must stay in front, because settle leaves intents for other apps queued; this
     * method then reads and removes that intent, so it never blocks later intents of the app.
     */
    private void assertOpens(Activity screen, int button, String url, String type) {
        screen.findViewById(button).performClick();
        assertEquals(screen, settle());
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(url, opened.getDataString());
        assertEquals(type, opened.getType());
        // A null next intent shows that the click started only one activity and leaves the queue
        // empty for the next check.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
