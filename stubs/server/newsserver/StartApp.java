package newsserver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command (README): runs the app under Robolectric against the server stand-in,
 * prints the activity that shows and the texts of its visible views, and writes
 * target/screen.png. Not a test: Maven runs it only when named (-Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppDriver app = new AppDriver();
        try {
            app.launch();
            System.out.println("Showing: " + app.current().getClass().getName());
            for (String text : app.texts()) {
                System.out.println("  " + text);
            }
            new File("target").mkdirs();
            app.screenshot("target/screen.png");
            System.out.println("Screen written to target/screen.png");
        } finally {
            app.stop();
        }
    }
}
