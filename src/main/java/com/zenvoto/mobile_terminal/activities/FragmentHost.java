/*
 * Lets code ask the hosting activity to swap in a tagged fragment.
 */
package com.zenvoto.mobile_terminal.activities;

import androidx.fragment.app.Fragment;

/** An activity that shows screens in its content area. */
public interface FragmentHost {
    void showFragment(Fragment fragment, String tag);
}
