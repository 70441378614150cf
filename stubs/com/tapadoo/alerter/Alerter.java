// A stand-in for the Alerter library (com.tapadoo.alerter), which no registry serves: a banner on top of the activity.
package com.tapadoo.alerter;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/** A TextView banner at the top of the activity's content, with text, colour and click, removed after the duration. */
public final class Alerter {
    private static final String TAG = "alerter_banner";
    private final Activity activity;
    private int text;
    private long duration = 3000;
    private int color = Color.DKGRAY;
    private View.OnClickListener click;

    private Alerter(Activity activity) {
        this.activity = activity;
    }

    public static Alerter create(Activity activity) {
        return new Alerter(activity);
    }

    public Alerter setText(int resId) {
        text = resId;
        return this;
    }

    public Alerter setDuration(long millis) {
        duration = millis;
        return this;
    }

    public Alerter setBackgroundColorInt(int colorInt) {
        color = colorInt;
        return this;
    }

    public Alerter setOnClickListener(View.OnClickListener listener) {
        click = listener;
        return this;
    }

    public void show() {
        if (activity == null) {
            return;
        }
        clearCurrent(activity);
        TextView banner = new TextView(activity);
        banner.setTag(TAG);
        banner.setText(text);
        banner.setTextColor(Color.WHITE);
        banner.setBackgroundColor(color);
        int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);
        banner.setPadding(pad, pad, pad, pad);
        banner.setOnClickListener(click);
        // The banner is a plain TextView added to the content FrameLayout with no enter or exit
        // animation, unlike Alerter, which animates its alert in and out.
        FrameLayout content = activity.findViewById(android.R.id.content);
        content.addView(banner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (banner.getParent() != null) {
                ((ViewGroup) banner.getParent()).removeView(banner);
            }
        }, duration);
    }

    /** Removes the banner shown on this activity, if any. */
    public static void clearCurrent(Activity activity) {
        ViewGroup content = activity == null ? null : activity.findViewById(android.R.id.content);
        View banner = content == null ? null : content.findViewWithTag(TAG);
        if (banner != null) {
            content.removeView(banner);
        }
    }
}
