/*
 * Fetches the news and adds a bold title row and a plain text row per item to news_list. The
 * supplier passed to the fetch reports whether this activity still exists.
 */
package com.zenvoto.mobile_terminal.activities.fragments.news;

import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.liquind.smartfuelling.R;

import shared.terminal.app.tasks.requests.NewsRequest;

/** Lists the server's news items, each a title and its text. */
public class NewsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);
        LinearLayout list = findViewById(R.id.news_list);
        NewsRequest.fetchNews(this, () -> !isDestroyed(), items -> {
            // There are two rows per item: i / 2 picks the item and i % 2 picks its entry, 0 for
            // the title and 1 for the text. With two items, i runs 0 to 3 and reads items[0][0],
            // items[0][1], items[1][0], items[1][1]. A null list adds nothing.
            for (int i = 0; items != null && i < items.size() * 2; i++) {
                TextView row = new TextView(this);
                row.setText(items.get(i / 2)[i % 2]);
                row.setTypeface(null, i % 2 == 0 ? Typeface.BOLD : Typeface.NORMAL);
                row.setPadding(32, i % 2 == 0 ? 24 : 0, 32, i % 2 == 0 ? 0 : 24);
                list.addView(row);
            }
        });
    }
}
