/*
 * Runs the app once against the shipped server data with location granted, feeds it one GPS fix
 * and reports what appears. It lets the app work for about two seconds and prints the shown
 * fragment, the title and the list rows. It then draws the activity window and any open dialog
 * into one bitmap, saved as PNG.
 */
package com.zenvoto.mobile_terminal.activities;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.liquind.smartfuelling.R;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.util.concurrent.locks.LockSupport;

/**
 * The start (not part of the test suite): `mvn test -Dtest=AppStart -Dlatitude=.. -Dlongitude=..`.
 * Serves the shipped data, gives the GPS one fix, starts MainActivity, prints what the screen
 * shows and writes target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        restartServer(Paths.get("stubs/server-data.json"));
        start(true);
        // The system properties latitude and longitude override the default coordinates; the fix
        // accuracy is 5 m.
        fix(new double[]{Double.parseDouble(System.getProperty("latitude", "47.3769")),
                Double.parseDouble(System.getProperty("longitude", "8.5417"))}, 5);
        // Twenty rounds of a 100 ms sleep plus a looper idle give answers from other threads time
        // to arrive and their posted callbacks time to run.
        for (int i = 0; i < 20; i++) {
            LockSupport.parkNanos(100_000_000);
            idle();
        }
        System.out.println("Screen: " + shown().getClass().getSimpleName() + ", title: " + text(R.id.screen_title_tv));
        System.out.println("Rows: " + rows());
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        AlertDialog dialog = dialog();
        if (dialog != null) {
            System.out.println("Dialog: " + dialogTitle() + ": " + message());
            View window = dialog.getWindow().getDecorView();
            // A dialog has its own window outside the activity's decor view, so it is drawn
            // separately, centred on the screen.
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen shot: target/screen.png");
    }
}
