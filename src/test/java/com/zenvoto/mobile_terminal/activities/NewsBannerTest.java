/*
 * Checks the news banner that the Alerter stub adds to the activity's content view under the tag
 * alerter_banner. When the server has news, the banner appears, and a tap on it starts
 * NewsActivity and removes it. After a visit to the filter screen and back, the banner stays away,
 * and the intent that was started builds a NewsActivity whose news_list fills with four children.
 * With an empty news list, no banner appears and has_news_flag stays false.
 */
package com.zenvoto.mobile_terminal.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import com.liquind.smartfuelling.R;
import com.zenvoto.mobile_terminal.activities.fragments.news.NewsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.locks.LockSupport;

import shared.terminal.app.utils.Preferences;

public class NewsBannerTest extends AppTestBase {

    View banner() {
        return activity.findViewById(android.R.id.content).findViewWithTag("alerter_banner");
    }

    @Test
    public void newsShowsTheBannerOnceAndItsTapOpensTheNewsScreen() {
        startWithFullList();
        waitFor(() -> banner() != null);
        banner().performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewsActivity.class.getName(), intent.getComponent().getClassName());
        assertNull(banner());
        activity.findViewById(R.id.nav_filter_btn).performClick();
        idle();
        back();
        waitFor(() -> !rows().isEmpty());
        assertNull(banner());

        NewsActivity news = Robolectric.buildActivity(NewsActivity.class, intent).setup().get();
        LinearLayout items = news.findViewById(R.id.news_list);
        waitFor(() -> items.getChildCount() == 4);
    }

    @Test
    public void withoutNewsNoBannerShows() throws Exception {
        restartServer(data("news", "[]"));
        startWithFullList();
        // No banner should appear, so there is nothing to wait for; the test sleeps a fixed 300 ms
        // and drains the looper before it checks.
        LockSupport.parkNanos(300_000_000);
        idle();
        assertNull(banner());
        assertFalse(Preferences.getBoolean(app, "has_news_flag"));
    }
}
