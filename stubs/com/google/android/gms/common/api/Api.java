// Stand-in for Google Play services' Api (no device Play services under Robolectric).
package com.google.android.gms.common.api;

public final class Api {
}
