/*
 * Reports whether the active network is connected, answering false when there is no
 * ConnectivityManager or no active network.
 */
package shared.terminal.app.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {
    /** Whether the active network is connected. */
    public static boolean isConnected(Context context) {
        ConnectivityManager m = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo n = m == null ? null : m.getActiveNetworkInfo();
        return n != null && n.isConnected();
    }
}
