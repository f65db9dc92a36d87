package de.priraria.authenticator;

import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;

/**
 * The popup menu that the app shows, found among the windows on screen, as a user sees it.
 */
final class PopupMenus {

    private PopupMenus() {
    }

    /**
     * Taps the item with this id in the popup menu that is shown.
     */
    static void choose(int itemId) {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            ListView list = listIn(windows.getRootView(name));
            if (list != null && list.isShown()) {
                for (int i = 0; i < list.getCount(); i++) {
                    if (((MenuItem) list.getItemAtPosition(i)).getItemId() == itemId) {
                        list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
                        return;
                    }
                }
            }
        }
        throw new AssertionError("no popup menu with this item is shown");
    }

    private static ListView listIn(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = listIn(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }
}
