package de.priraria.authenticator;

import static org.robolectric.Shadows.shadowOf;

import android.view.MenuItem;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

/**
 * The popup menu that the app shows last, tapped as a user taps it.
 */
final class PopupMenus {

    private PopupMenus() {
    }

    /**
     * Taps the item with this id in the popup menu that is shown.
     */
    static void choose(int itemId) {
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < list.getCount(); i++) {
            if (((MenuItem) list.getItemAtPosition(i)).getItemId() == itemId) {
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
                return;
            }
        }
        throw new AssertionError("no popup menu with this item is shown");
    }
}
