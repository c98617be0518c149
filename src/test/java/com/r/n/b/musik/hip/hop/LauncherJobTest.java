package com.r.n.b.musik.hip.hop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The launcher lists the screen by its title and a tap opens it (Host.open taps the row). */
public class LauncherJobTest extends ScreenJob {
    @Test
    public void launcherOpensTheScreen() {
        assertTrue(screenClass.isInstance(screen));
        assertEquals(screen.getString(screen.getResources().getIdentifier(
                name + "_activity_title", "string", screen.getPackageName())), screen.getTitle().toString());
    }
}
