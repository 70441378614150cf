/*
 * Lets screens set the header visibility, the screen title, which toolbar buttons show and which
 * navigation item is marked.
 */
package com.zenvoto.mobile_terminal.activities;

/** An activity with a header, a screen title and a navigation bar. */
public interface NavigationHost {
    void setHeaderVisibility(int visibility);

    void setScreenTitle(String title);

    void setToolbarButtons(boolean showFilter, boolean showNews);

    void selectNavigationItem(int index, boolean selected);
}
