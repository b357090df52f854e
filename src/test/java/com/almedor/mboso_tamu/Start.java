/*
 * Prints and captures every launcher screen of the app. main starts the stream server, runs the
 * nested Screens class through JUnitCore, prints the trace of each failure and exits with 0 or 1.
 * Screens.launch asks the package manager for this package's MAIN/LAUNCHER activities and builds
 * each one with an explicit launch intent. After each list fills, it prints the title, the rows
 * and the control texts, then draws the decor view into a bitmap and writes it as a PNG.
 */
package com.almedor.mboso_tamu;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches, in Robolectric (the Android host here), each MAIN/LAUNCHER activity of the
 * manifest, prints what it shows and writes target/screens/&lt;Activity&gt;.png. The live stream
 * stand-in (stubs/StreamServer.java) serves stubs/media on port 8000 meanwhile.
 * Run: mvn -q test-compile exec:java
 */
public class Start {
    public static void main(String[] args) throws Exception {
        Host.streamServer();
        // Running through JUnitCore lets the Robolectric runner set up the Android environment
        // that a plain main method does not have.
        Result r = JUnitCore.runClasses(Screens.class);
        r.getFailures().forEach(f -> System.out.println(f.getTrace()));
        // Robolectric's main thread is no daemon: exec:java would wait for it forever.
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    /**
     * NATIVE graphics lets draw produce real pixels. The qualifiers fix a 360 by 640 dp screen at
     * xhdpi (2x), which gives 720 by 1280 pixel pictures.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public static class Screens {
        @Test
        public void launch() throws Exception {
            // setPackage limits the query to this app's own activities.
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0)) {
                // Host.install runs again before each screen is built, as it does before every
                // build in the tests.
                Host.install();
                Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
                // The intent copies the MAIN/LAUNCHER intent and names the component, so the
                // screen receives what a launcher tap would send.
                Activity activity = Robolectric.buildActivity(type, new Intent(main).setClassName(info.activityInfo.packageName, info.activityInfo.name)).setup().get();
                RecyclerView list = activity.findViewById(R.id.recycler);
                // The await result is ignored: a screen whose list never fills is still printed
                // and pictured, just without rows.
                Host.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
                Host.settle();
                System.out.println("== " + type.getSimpleName() + ": " + activity.getTitle());
                // The adapter is checked for null on every pass, so a screen without one prints no
                // rows.
                for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
                    AudioItem item = (AudioItem) ((AudioListAdapter) list.getAdapter()).getItem(i);
                    System.out.println("  row " + (i + 1) + ": " + item.title + " | " + item.description);
                }
                System.out.println("  controls: " + text(activity, R.id.track_title) + " | " + text(activity, R.id.time_current)
                        + " / " + text(activity, R.id.time_total));
                View root = activity.getWindow().getDecorView();
                // createBitmap needs a width and height above zero, so the decor view must already
                // be laid out.
                Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(shot));
                File file = new File("target/screens/" + type.getSimpleName() + ".png");
                // mkdirs creates target/screens relative to the working directory when it is
                // missing.
                file.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(file)) {
                    // PNG is lossless, so the quality value of 100 has no effect.
                    shot.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("  picture: " + file);
            }
        }

        /**
         * A screen whose layout lacks the view prints "-" instead of failing.
         */
        private static CharSequence text(Activity activity, int id) {
            TextView view = activity.findViewById(id);
            return view == null ? "-" : view.getText();
        }
    }
}
