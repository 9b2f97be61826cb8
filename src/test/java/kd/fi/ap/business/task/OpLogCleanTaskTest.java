/*
 * Tests a task that deletes rows of ap_oplog, ap_rpa_settlelog and ar_rpa_settlelog whose time is
 * at or before a cutoff a given number of days back. setUp puts one row of each log on each side
 * of a 30-day cutoff measured from now.
 */
package kd.fi.ap.business.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.fi.ap.TestData;

public class OpLogCleanTaskTest {

    @Before
    public void setUp() throws Exception {
        TestData.load();
        Instant now = Instant.now();
        TestData.get("ap_oplog", 4501).set("optime", Date.from(now.minus(Duration.ofDays(31))));
        TestData.get("ap_oplog", 4502).set("optime", Date.from(now.minus(Duration.ofDays(29))));
        // Exactly 30 days back, so it is deleted because the cutoff includes its own moment.
        TestData.get("ap_rpa_settlelog", 4511).set("starttime", Date.from(now.minus(Duration.ofDays(30))));
        // One hour ahead of now, so no cutoff in the past can remove it.
        TestData.get("ap_rpa_settlelog", 4512).set("starttime", Date.from(now.plus(Duration.ofHours(1))));
        // A time stored as text rather than a Date, so both forms must be compared against the
        // cutoff.
        TestData.get("ar_rpa_settlelog", 4521).set("starttime", "2025-09-01 09:00:00");
        TestData.get("ar_rpa_settlelog", 4522).set("starttime", Date.from(now.minus(Duration.ofDays(1))));
    }

    @Test
    public void deletesRowsAtOrBeforeTheCutoffOfEachLog() {
        // days is passed as the text "30".
        new OpLogCleanTask().execute(new RequestContext(), new HashMap<>(Collections.singletonMap("days", "30")));

        assertEquals(Arrays.asList(4502L), TestData.ids("ap_oplog"));
        assertEquals(Arrays.asList(4512L), TestData.ids("ap_rpa_settlelog"));
        assertEquals(Arrays.asList(4522L), TestData.ids("ar_rpa_settlelog"));
    }

    @Test
    public void missingDaysThrowsBeforeAnyDelete() {
        // With no days entry, parsing the number fails before any log is touched.
        assertThrows(NumberFormatException.class,
                () -> new OpLogCleanTask().execute(new RequestContext(), new HashMap<>()));

        assertEquals(2, TestData.ids("ap_oplog").size());
        assertEquals(2, TestData.ids("ap_rpa_settlelog").size());
        assertEquals(2, TestData.ids("ar_rpa_settlelog").size());
    }
}
