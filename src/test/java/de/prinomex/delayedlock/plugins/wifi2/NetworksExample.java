/*
 * Renders the plugin's settings screen to a PNG under Robolectric, as a manual aid rather than a
 * check. It first makes the trial host's preferences action resolvable, so the screen takes its
 * host-present layout. It then lays out the decor view at a fixed phone size and draws it into a
 * bitmap. NetworksTest reuses installHost to open the same screen.
 */
package de.prinomex.delayedlock.plugins.wifi2;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The start, not a test: opens the settings screen as the launcher does on a phone with the trial
 * lock app, and writes a picture of it to target/networks.png.
 * Run it with: mvn -q test -Dtest=NetworksExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NetworksExample {

    /**
     * The host's part: an activity for the host's PREFERENCES action, as the lock app has.
     */
    static void installHost(final String hostPackage, final String action) {
        // Registers an activity for the action with the DEFAULT category, which implicit activity
        // intents need in order to resolve. addActivityIfNotPresent lets a test call this more
        // than once without failing.
        final ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        final ComponentName preferences = new ComponentName(hostPackage, hostPackage + ".Preferences");
        pm.addActivityIfNotPresent(preferences);
        final IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(preferences, filter);
    }

    @Test
    public void show() throws Exception {
        installHost("de.exampledev.delayedlock2.trial", "de.exampledev.delayedlock.trial.PREFERENCES");
        // setup() drives the activity through create, start and resume, so the layout is inflated
        // and filled from stored settings before it is drawn.
        final Networks networks = Robolectric.buildActivity(Networks.class).setup().get();
        final View root = networks.getWindow().getDecorView();
        // The activity has no real window under Robolectric, so the size is fixed here. The
        // measure and layout calls below are what give the views non-zero bounds; without them
        // draw would paint nothing.
        final int width = 720;
        final int height = 1280;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        // Pixels only come out of drawing because the class runs in NATIVE graphics mode.
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, which under Maven is the module root.
        // FileOutputStream throws if the target directory does not exist.
        final File file = new File("target/networks.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote the settings screen to " + file.getAbsolutePath());
    }
}
