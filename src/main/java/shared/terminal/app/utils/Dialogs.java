/*
 * Inflates the shared dialog layout, fills in its title, message and buttons, and wraps it in an
 * AlertDialog that the caller still has to show.
 */
package shared.terminal.app.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.liquind.smartfuelling.R;

/** Builds the app's dialogs on the dialog_custom layout. */
public final class Dialogs {

    private Dialogs() {
    }

    /** A null negative text leaves out the negative button. */
    public static AlertDialog create(Activity activity, String title, CharSequence message,
                                     String positiveText, View.OnClickListener positiveListener,
                                     String negativeText, View.OnClickListener negativeListener) {
        // Inflated without a parent, because setView makes the AlertDialog its container.
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_custom, null);
        ((TextView) view.findViewById(R.id.dialog_title_tv)).setText(title);
        ((TextView) view.findViewById(R.id.dialog_message_tv)).setText(message);
        Button positiveButton = view.findViewById(R.id.dialog_positive_btn);
        positiveButton.setText(positiveText);
        // These are plain layout buttons, not AlertDialog buttons, so a click doesn't dismiss the
        // dialog; the listeners must do that when it is wanted.
        positiveButton.setOnClickListener(positiveListener);
        Button negativeButton = view.findViewById(R.id.dialog_negative_btn);
        if (negativeText == null) {
            // GONE takes the button out of the layout, and negativeListener is then ignored.
            negativeButton.setVisibility(View.GONE);
        } else {
            negativeButton.setText(negativeText);
            negativeButton.setOnClickListener(negativeListener);
        }
        return new AlertDialog.Builder(activity).setView(view).create();
    }
}
