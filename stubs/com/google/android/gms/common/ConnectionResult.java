// Stand-in for Google Play services' ConnectionResult (no device Play services under Robolectric).
package com.google.android.gms.common;

public final class ConnectionResult {
}
