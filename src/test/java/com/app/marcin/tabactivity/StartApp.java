package com.app.marcin.tabactivity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.TabLayout;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start in its host, Robolectric (README: mvn test -Dtest=StartApp): a phone with the
 * stand-in probe switched on near it, MainActivity started, what the screen shows printed and a
 * picture of it written to target/start-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends AppDriver {

    @Test
    public void start() throws Exception {
        start("HBET0001");
        // The extra 300 ms let the start settle before the screen is read.
        Phone.run(300);

        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tab_layout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            System.out.println("Tab " + (i + 1) + ": " + tabs.getTabAt(i).getText());
        }
        System.out.println("Device: " + text(R.id.textViewDeviceName));
        System.out.println("Battery: " + text(R.id.textBatteryPercent) + " " + text(R.id.textBatteryState));

        View screen = activity.getWindow().getDecorView();
        // GraphicsMode NATIVE makes Robolectric really render the views, so drawing the decor view
        // into this bitmap gives a real picture.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The target folder must exist, as it does under Maven, or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/start-screen.png");
    }
}
