/*
 * Shows or hides a view, using GONE so a hidden view takes no space; a null view is ignored.
 */
package shared.terminal.app.utils;

import android.view.View;

/** Small view helpers. */
public final class ViewUtils {

    private ViewUtils() {
    }

    public static void setVisible(boolean visible, View view) {
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
