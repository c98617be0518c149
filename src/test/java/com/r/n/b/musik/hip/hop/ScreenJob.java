package com.r.n.b.musik.hip.hop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import contentserver.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameter;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/**
 * Base of the job tests: each runs over every screen of Screens.IN_BUILD, opened from the launcher
 * with the content server running. The helpers act as the user and the system do.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public abstract class ScreenJob {
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Screens.parameters();
    }

    @Parameter(0)
    public String name;
    @Parameter(1)
    public Class<? extends Activity> screenClass;

    private static ContentServer server;
    Host host;
    ActivityController<? extends Activity> controller;
    Activity screen;

    /**
     * The content server is started once and kept for the whole run. While another run on this machine serves
     * the port, that one is used, and each test tries again to start its own, as the other may end.
     */
    @Before
    public void openScreen() throws Exception {
        if (server == null) {
            server = ContentServer.startOnDataPort();
        }
        host = new Host();
        controller = host.open(screenClass);
        screen = controller.get();
    }

    /** Ends the screen, the launcher and the service, so no receiver or static state reaches the next test. */
    @After
    public void closeScreen() {
        controller.pause().stop().destroy();
        host.close();
    }

    /** Closes the screen and opens it again from the launcher. */
    void restart() {
        controller.pause().stop().destroy();
        controller = host.open(screenClass);
        screen = controller.get();
    }

    /** The screen's resource array name_suffix, e.g. "track_titles". */
    String[] array(String suffix) {
        return screen.getResources().getStringArray(screen.getResources().getIdentifier(
                name + "_" + suffix, "array", screen.getPackageName()));
    }

    RecyclerView recycler() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    View row(int position) {
        RecyclerView recycler = recycler();
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(position);
        if (holder == null) {
            throw new AssertionError("no row " + position + " of " + recycler.getAdapter().getItemCount()
                    + "; services started: " + host.startedServices);
        }
        return holder.itemView;
    }

    String rowTitle(int position) {
        return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
    }

    void tapRow(int position) {
        row(position).performClick();
        host.run();
    }

    void click(int viewId) {
        screen.findViewById(viewId).performClick();
        host.run();
    }

    void clickMenu(int itemId) {
        shadowOf(screen).clickMenuItem(itemId);
        host.run();
    }

    /** Long-presses the row and picks the context menu entry with that title, as the window does. */
    void contextMenu(int position, int titleRes) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        String title = screen.getString(titleRes);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.contentEquals(item.getTitle())) {
                screen.onContextItemSelected(item);
                host.run();
                return;
            }
        }
        throw new AssertionError("no context menu entry " + title);
    }

    String shownTitle() {
        return ((TextView) screen.findViewById(R.id.track_title)).getText().toString();
    }

    Intent nextStartedActivity() {
        return shadowOf(screen).getNextStartedActivity();
    }
}
