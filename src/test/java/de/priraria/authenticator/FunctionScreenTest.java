/*
 * Checks that an account added through the form opened from the function screen reaches the main
 * list: the function screen finishes with RESULT_OK and the main screen shows the new row.
 */
package de.priraria.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;

/**
 * The function screen, reached from the empty list, with its own add button.
 */
public class FunctionScreenTest extends AccountScreens {

    @Test
    public void addsAccountFromFunctionScreen() throws Exception {
        Activity main = launch();
        main.findViewById(R.id.tv_function).performClick();
        Activity function = settle();
        assertTrue(function instanceof FunctionActivity);

        Activity form = openForm(function);
        // After saving, the screen in front must be the very same main activity, so the function
        // screen closed back to it rather than starting another main screen.
        assertSame(main, fillAndSave(form, "Example", "JBSWY3DPEHPK3PXP", "alice@example.org"));
        assertTrue(function.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(function).getResultCode());
        assertEquals("Example", text(rows(main, 1).getChildAt(0), R.id.tv_service_name));
    }
}
