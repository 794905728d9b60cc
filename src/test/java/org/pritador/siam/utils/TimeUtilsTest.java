/*
 * Checks parseDateTime on the date-only, minute and second forms as UTC, and its refusal of a
 * nonexistent day.
 */
package org.pritador.siam.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.text.ParseException;

import org.junit.Test;

public class TimeUtilsTest {

    @Test
    public void parsesTheUsageFormsAsUtcAndRefusesNoDate() throws ParseException {
        // A date alone is midnight: 1500000000000 less 2 h 40 min, or 9600000 ms, gives
        // 1499990400000.
        assertEquals(1499990400000L, TimeUtils.parseDateTime("07/14/2017"));
        assertEquals(1500000000000L, TimeUtils.parseDateTime("07/14/2017T02:40"));
        assertEquals(1500000005000L, TimeUtils.parseDateTime("07/14/2017T02:40:05"));
        assertThrows(ParseException.class, () -> TimeUtils.parseDateTime("02/30/2017"));
    }
}
