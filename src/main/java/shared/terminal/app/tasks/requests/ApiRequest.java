/*
 * send builds the URL, runs call on a shared thread pool and posts the result to the main looper.
 * There, the answer consumer runs only if active still holds. call does the blocking HTTP exchange
 * and turns every failure, including a non-2xx status, into null.
 */
package shared.terminal.app.tasks.requests;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.liquind.smartfuelling.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Sends one HTTP/JSON call to the app's server (string resource api_base_url) off the main thread
 * and hands the answer's body, or null when the call fails, to the main thread while active.
 */
final class ApiRequest {

    /**
     * A cached pool creates threads as calls need them and reuses idle ones, so parallel calls
     * never wait on one another.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private ApiRequest() {
    }

    static void send(Context context, String method, String path, String body,
                     BooleanSupplier active, Consumer<String> answer) {
        String url = context.getString(R.string.api_base_url) + path;
        Handler mainHandler = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(() -> {
            String result = call(method, url, body);
            mainHandler.post(() -> {
                // Checked at delivery, not at sending. When it is false, the answer is dropped and
                // no callback runs at all, not even with null.
                if (active.getAsBoolean()) {
                    answer.accept(result);
                }
            });
        });
    }

    private static String call(String method, String url, String body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            // Each limit is 10000 ms, so a dead server ends in null after about 10 seconds to
            // connect or 10 seconds of a stalled read.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // A null body sends no content, as for a GET; any other body goes out as UTF-8 JSON.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Integer division keeps only the status class: 204 / 100 is 2 and passes, while 404 /
            // 100 is 4 and gives null.
            if (connection.getResponseCode() / 100 != 2) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // read returns -1 at the end of the stream, which ends the loop.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                return bytes.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            return null;
        }
    }
}
