/*
 * Sends one GET for news and turns the answer's "news" array into a list of two-element arrays,
 * title first and text second, which goes to the consumer. A missing title or text becomes ""
 * through optString.
 */
package shared.terminal.app.tasks.requests;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** Fetches the server's news as {title, text} pairs (null when the call fails). */
public final class NewsRequest {
    public static void fetchNews(Context context, BooleanSupplier active, Consumer<ArrayList<String[]>> answer) {
        ApiRequest.send(context, "GET", "news", null, active, body -> {
            ArrayList<String[]> news = null;
            try {
                JSONArray array = new JSONObject(body).getJSONArray("news");
                news = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    news.add(new String[]{o.optString("title"), o.optString("text")});
                }
            } catch (Exception e) {
                // Any exception, such as a body that isn't JSON, lacks the array or holds a
                // non-object item, discards items already read and answers null, so callers get
                // all or nothing.
                news = null;
            }
            answer.accept(news);
        });
    }
}
