/*
 * Lets code show or hide the host activity's progress view.
 */
package com.zenvoto.mobile_terminal.activities;

/** An activity that shows a progress view over its content. */
public interface LoadingHost {
    void showLoading();

    void hideLoading();
}
