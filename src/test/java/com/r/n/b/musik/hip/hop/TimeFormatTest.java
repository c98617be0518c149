/*
 * Pins TimeFormat.format on milliseconds: leftover milliseconds are dropped, and the output
 * switches from m:ss to h:mm:ss at exactly one hour.
 */
package com.r.n.b.musik.hip.hop;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatTest {
    @Test
    public void formatsMinutesUnderAnHourAndHoursFromOneHourOn() {
        assertEquals("0:00", TimeFormat.format(0));
        assertEquals("0:00", TimeFormat.format(999));
        assertEquals("0:05", TimeFormat.format(5000));
        assertEquals("1:05", TimeFormat.format(65000));
        assertEquals("59:59", TimeFormat.format(3599999));
        assertEquals("1:00:00", TimeFormat.format(3600000));
        // 36123000 ms is 10 h, 2 min and 3 s.
        assertEquals("10:02:03", TimeFormat.format(36123000));
    }
}
