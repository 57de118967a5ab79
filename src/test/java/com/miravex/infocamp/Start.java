/*
 * The app's start (the README's start command): runs the API stand-in server, starts MainActivity
 * under Robolectric pointed at it, waits for the dashboard's grid, prints the texts that the screen
 * shows and writes a PNG screenshot to target/screenshot.png. The normal test run skips it.
 */
package com.miravex.infocamp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.junit.Assert.assertTrue;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTestBase {
    @Test
    public void start() throws Exception {
        MainActivity activity = startMain();
        idleUntil(() -> {
            GridView grid = activity.findViewById(R.id.mainGrid);
            return grid != null && grid.getAdapter() != null && grid.getChildCount() > 0;
        });
        View screen = screen(activity);
        System.out.println("The screen shows:");
        for (String text : texts(screen)) System.out.println("  " + text);

        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        System.out.println("Screenshot: target/screenshot.png");
    }
}
