/*
 * Checks that opening a screen started its playlist manager and lists the playlist, starting with
 * the first title from the resources and including the remote tracks that expanding adds. Refresh
 * must start the manager again with an EXPAND action and replace the adapter's items.
 */
package com.r.n.b.musik.hip.hop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

/** Opening a screen loads or expands its playlist through its manager and lists it; refresh expands it again. */
public class PlaylistJobTest extends ScreenJob {
    /**
     * The manager class is named from the screen's class, e.g. Audio501626 gives
     * Audio501626_PlaylistManager.
     */
    private Class<?> manager() throws ClassNotFoundException {
        return Class.forName(screenClass.getName() + "_PlaylistManager");
    }

    /**
     * A row titled Remote clip one can only come from the expanded remote playlist, so it marks
     * that expansion happened.
     */
    private boolean listsRemoteTracks() {
        for (int i = 0; i < recycler().getAdapter().getItemCount(); i++) {
            if (rowTitle(i).equals("Remote clip one")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void openingListsTheExpandedPlaylist() throws Exception {
        assertTrue(host.lastStarted(manager()) != null);
        // The first row comes from the screen's track_titles array.
        assertEquals(array("track_titles")[0], rowTitle(0));
        assertTrue(listsRemoteTracks());
    }

    @Test
    public void refreshExpandsAgain() throws Exception {
        AudioItem before = ((PlaylistAdapter) recycler().getAdapter()).getItem(0);
        // Cleared so that lastStarted finds only intents sent by the refresh.
        host.startedServices.clear();
        clickMenu(R.id.refresh);
        Intent expand = host.lastStarted(manager());
        assertTrue(expand.getAction().endsWith("PlaylistManager.action.EXPAND"));
        // A different item object at row 0 shows the adapter was filled again, not merely redrawn.
        assertNotSame(before, ((PlaylistAdapter) recycler().getAdapter()).getItem(0));
        assertTrue(listsRemoteTracks());
    }
}
