/*
 * Checks AgentServerApplication.optimizeDatabaseIfNeeded against the two times it keeps in
 * optimizer.dat: the aggressive time first, then the plain one, each a millisecond timestamp
 * written with ObjectOutputStream. A single test walks three runs. The first run sets both times
 * and removes the optimizer.working marker. The second has neither optimisation due and must leave
 * the file untouched. The third has only the plain one due. writeTimes sets up the later runs, and
 * readTimes decodes the file in the same order.
 */
package pl.solletec.agent.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Before;
import org.junit.Test;

import pl.solletec.agent.server.models.ServerModel;

/** The database optimisation schedule kept in optimizer.dat: aggressive weekly, plain every 4 hours. */
public class OptimizerTest {

    /**
     * One hour in milliseconds, the unit the stored times use.
     */
    private static final long HOUR = 60 * 60 * 1000L;

    @Before
    public void setUp() throws Exception {
        ServerTestSupport.cleanWorkingDirectory();
    }

    @Test
    public void optimizeDatabaseIfNeededKeepsItsSchedule() throws Exception {
        long start = System.currentTimeMillis();
        ServerModel.FILE_OPTIMIZER_WORKING.createNewFile(); // left behind by an interrupted run

        // first run: aggressive, both times set
        AgentServerApplication.optimizeDatabaseIfNeeded();
        long[] times = readTimes();
        // No optimizer.dat existed, so both optimisations were due and took the same current time.
        assertTrue(times[0] >= start);
        assertEquals(times[0], times[1]);
        assertFalse(ServerModel.FILE_OPTIMIZER_WORKING.exists());

        // nothing due: the file stays as it is
        long aggressive = start - 6 * 24 * HOUR;
        // Six days back is still inside the weekly period, and three hours back is inside the
        // 4-hour one.
        writeTimes(aggressive, start - 3 * HOUR);
        // A rewrite would move the modification time, so an unchanged value shows the file was
        // left alone.
        long modified = ServerModel.FILE_OPTIMIZER.lastModified();
        AgentServerApplication.optimizeDatabaseIfNeeded();
        assertEquals(modified, ServerModel.FILE_OPTIMIZER.lastModified());
        assertEquals(start - 3 * HOUR, readTimes()[1]);

        // the plain one is due after 4 hours; the aggressive time is kept
        writeTimes(aggressive, start - 5 * HOUR);
        // Five hours back is past the 4-hour period.
        AgentServerApplication.optimizeDatabaseIfNeeded();
        times = readTimes();
        assertEquals(aggressive, times[0]);
        assertTrue(times[1] >= start);
    }

    /**
     * Reads the aggressive time, then the plain one, in the order writeTimes writes them.
     */
    private static long[] readTimes() throws Exception {
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(ServerModel.FILE_OPTIMIZER));
        try {
            return new long[] { in.readLong(), in.readLong() };
        } finally {
            in.close();
        }
    }

    private static void writeTimes(long aggressive, long plain) throws Exception {
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(ServerModel.FILE_OPTIMIZER));
        out.writeLong(aggressive);
        out.writeLong(plain);
        out.close();
    }
}
