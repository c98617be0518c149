/*
 * Brings up the content server and a Host, then picks a screen class from the launcher's list. It
 * prints the launcher entries, taps the screen's first row and lays the window out again. Then it
 * prints the laid-out rows and a now-playing line with the audio service state. Each window is
 * drawn at a fixed 480 by 800 before it is saved. The server is stopped in finally, so it goes
 * down even when a step throws.
 */
package com.r.n.b.musik.hip.hop;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import contentserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start in its host (PROJECT.md decision 9), not a test: README's start command runs it.
 * It starts the content server and the launcher, opens the screen named by -Dscreen (the first the
 * launcher lists by default), plays its first track, prints what the screens show and saves PNGs
 * of them to target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRunner {
    @Test
    public void start() throws Exception {
        ContentServer server = ContentServer.startOnDataPort();
        try {
            Host host = new Host();
            // With no property, the name is empty and no class name ends with a bare ".", so the
            // first listed screen is kept.
            String name = System.getProperty("screen", "");
            Class<? extends Activity> screenClass = null;
            for (android.content.pm.ActivityInfo info : MainActivity.findScreens(host.app)) {
                // With a name given, the last matching screen is chosen, and if none matches the
                // first one stays.
                if (screenClass == null || info.name.endsWith("." + name)) {
                    screenClass = Class.forName(info.name).asSubclass(Activity.class);
                }
            }
            Activity screen = host.open(screenClass).get();
            // The launcher shows its screens in a ListView, and each entry is printed through its
            // toString.
            ListView list = (ListView) host.launcher.get().findViewById(android.R.id.list);
            System.out.println("== " + host.launcher.get().getTitle());
            for (int i = 0; i < list.getCount(); i++) {
                System.out.println("  " + list.getItemAtPosition(i));
            }
            save(host.launcher.get(), "launcher");

            RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
            // RecyclerView makes view holders only during layout, so the screen is laid out before
            // row 0's holder is looked up. It is laid out again after the click so the activated
            // row and the playing text show the new state.
            layOut(screen);
            recycler.findViewHolderForAdapterPosition(0).itemView.performClick();
            host.run();
            layOut(screen);
            System.out.println("== " + screen.getTitle());
            // Only the attached rows, those within the 800 pixel height, are printed, and "> "
            // marks the activated one.
            for (int i = 0; i < recycler.getChildCount(); i++) {
                View row = recycler.getChildAt(i);
                System.out.println((row.isActivated() ? "> " : "  ") + text(row, R.id.row_title) + " - " + text(row, R.id.row_description));
            }
            System.out.println("Now playing: " + text(screen.getWindow().getDecorView(), R.id.track_title) + "  "
                    + text(screen.getWindow().getDecorView(), R.id.time_current) + " / "
                    + text(screen.getWindow().getDecorView(), R.id.time_total)
                    + "  (" + host.audioService.getState() + ")");
            save(screen, screenClass.getSimpleName());
        }
        finally {
            if (server != null) {
                server.stop();
            }
        }
    }

    private static String text(View parent, int id) {
        // String.valueOf prints "null" for a missing text instead of throwing.
        return String.valueOf(((TextView) parent.findViewById(id)).getText());
    }

    private static void layOut(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // This is the same 480 by 800 size the bitmap in save uses, so the drawing fills it
        // exactly.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }

    private static void save(Activity activity, String name) throws Exception {
        layOut(activity);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        // Under the NATIVE graphics mode, drawing the decor view puts real pixels in the bitmap.
        activity.getWindow().getDecorView().draw(new Canvas(bitmap));
        // The target directory must already exist, or FileOutputStream throws.
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file.getAbsolutePath());
    }
}
