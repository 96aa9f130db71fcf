package eu.ralmetix.oraritrenitalia.mainactivity;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import backend.TimetableServer;
import eu.ralmetix.oraritrenitalia.ShadowGoogleApiAvailability;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the stand-in backend on 127.0.0.1, then TheApp and MainActivity on a phone under
 * Robolectric, and a picture of the screen in the build folder (start-screen.png). Run it with
 * mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ShadowGoogleApiAvailability.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        TimetableServer server = TimetableServer.start();
        try {
            // setup() runs create, start, resume and visible, so the decor view is attached and
            // laid out and has a real size by the time it is drawn.
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // sign-in, the app version check and the followed list answer on their own threads
            for (int i = 0; i < 20; i++) {
                // Twenty rounds of idle with a 50 ms sleep give the background threads about a
                // second. Each idle runs whatever they have posted to the main looper since the
                // previous round.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            View screen = activity.getWindow().getDecorView();
            // Uses the decor view's laid-out size; a width or height of 0 would make createBitmap
            // throw.
            Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(picture));
            // <build folder>/test-classes/... -> <build folder>/start-screen.png
            File classes = new File(AppStart.class.getResource("AppStart.class").toURI());
            // Climbs from the class file's folder to the nearest ancestor named test-classes, so
            // the class must be loaded from a directory under it.
            while (!classes.getName().equals("test-classes")) {
                classes = classes.getParentFile();
            }
            File out = new File(classes.getParentFile(), "start-screen.png");
            try (FileOutputStream stream = new FileOutputStream(out)) {
                // The quality argument has no effect for PNG, which is lossless.
                picture.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            System.out.println("Start screen: " + out);
        } finally {
            server.stop();
        }
    }
}
