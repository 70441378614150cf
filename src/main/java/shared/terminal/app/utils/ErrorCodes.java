/*
 * Recognises the two server error code strings and maps a code to its user message.
 */
package shared.terminal.app.utils;

import android.content.Context;

import com.liquind.smartfuelling.R;

/** The server's error codes and their messages. */
public final class ErrorCodes {
    public static boolean isErrorCode(String text) {
        return "1001".equals(text) || "1002".equals(text);
    }

    public static String getMessage(int code, Context context) {
        // isErrorCode lets only 1001 and 1002 through.
        return context.getString(code == 1001 ? R.string.error_station_not_reservable : R.string.error_unknown_station);
    }
}
