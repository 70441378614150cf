package shared.terminal.app.utils;

import android.content.Context;

import com.liquind.smartfuelling.R;

/** The server's error codes and their messages. */
public final class ErrorCodes {
    public static boolean isErrorCode(String text) {
        return "1001".equals(text) || "1002".equals(text);
    }

    public static String getMessage(int code, Context context) {
        switch (code) {
            case 1001: return context.getString(R.string.error_station_not_reservable);
            case 1002: return context.getString(R.string.error_unknown_station);
            default: return context.getString(R.string.error_unknown);
        }
    }
}
