/*
 * Lists the Activity classes the parameterized ScreenJob tests run over, and turns each into a
 * (simple name, class) pair for the runner.
 */
package com.r.n.b.musik.hip.hop;

import java.util.ArrayList;
import java.util.List;

/** The screens that every job test runs over. A screen joins the job tests with one line here. */
final class Screens {
    /**
     * The order here is the order of the parameter sets. Each simple name also prefixes that
     * screen's resource arrays, which ScreenJob reads as name + "_" + suffix.
     */
    static final Class<?>[] IN_BUILD = {
        Audio501626.class,
        Audio501627.class,
        Audio501630.class,
        Audio501632.class,
        Audio501633.class,
        Audio501635.class,
        Audio501636.class,
        Audio501637.class,
        Audio501638.class,
        Audio501639.class,
        Audio501641.class,
        Audio501644.class,
        Audio501645.class,
        Audio501646.class,
        Audio501647.class,
        Audio501648.class,
        Audio501650.class,
        Audio501652.class,
        Audio501653.class,
        Audio501654.class,
        Audio501655.class,
        Audio501656.class,
        Audio501659.class,
        Audio501660.class,
        Audio501664.class,
        Audio501667.class,
    };

    static List<Object[]> parameters() {
        List<Object[]> parameters = new ArrayList<>();
        for (Class<?> screen : IN_BUILD) {
            // The two elements fill @Parameter(0) name and @Parameter(1) screenClass in ScreenJob,
            // and the name also labels each run through "{0}".
            parameters.add(new Object[] {screen.getSimpleName(), screen});
        }
        return parameters;
    }
}
