/*
 * Drives ServerController's synchronisation and licence jobs against a PbxStandIn that serves JSON
 * and record files from pbx-data, then checks the database, the files under records/ and the
 * exception marker files. Each test starts from a cleaned working directory and a fresh PBX on a
 * free port, with agentsrv.xml pointing at it. The clean-up does not touch database rows, so each
 * test deletes its own subscribers or fsuid 7001 records. meta() assembles record-file text, and
 * writeSd() sets the sd.json sequence window that tells getPbxRecords which record files to read.
 */
package pl.solletec.agent.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static pl.solletec.agent.server.ServerTestSupport.PBX_PASS;
import static pl.solletec.agent.server.ServerTestSupport.query;
import static pl.solletec.agent.server.ServerTestSupport.writeAgentSrv;
import static pl.solletec.agent.server.ServerTestSupport.writePbxFile;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

import pbxstandin.PbxStandIn;
import pl.solletec.agent.entities.CODEC;
import pl.solletec.agent.entities.NUMBER_TYPE;
import pl.solletec.agent.entities.RECORD_TYPE;
import pl.solletec.agent.entities.RecordDetailsEntity;
import pl.solletec.agent.entities.RecordEntity;
import pl.solletec.agent.entities.SubscriberEntity;
import pl.solletec.agent.server.controllers.ServerController;
import pl.solletec.agent.server.exceptions.LicenceException;
import pl.solletec.agent.server.exceptions.WrongLicenceException;
import pl.solletec.agent.server.models.ServerModel;
import pl.solletec.agent.server.pbx.VIRTUAL_NUMBER;

/**
 * The controller's jobs as Server runs them, against the PBX stand-in. The licence never passes
 * here (no key is made), so the synchronisation jobs are called directly, as Server does after a
 * passing check.
 */
public class ServerControllerTest {

    /**
     * Serves pbx-data; started in setUp on the port start(0) returns and stopped in tearDown.
     */
    private PbxStandIn pbx;
    /**
     * Written into agentsrv.xml so the controller connects to this PBX; tests that rewrite
     * agentsrv.xml reuse it.
     */
    private int port;

    @Before
    public void setUp() throws Exception {
        ServerTestSupport.cleanWorkingDirectory();
        // newPbx writes misc.json with serial PBX-T-0042, so it must run after the clean-up, which
        // deletes pbx-data.
        pbx = ServerTestSupport.newPbx(PBX_PASS);
        port = pbx.start(0);
        // An empty server serial, since the synchronisation jobs are called without a licence
        // check.
        writeAgentSrv(port, PBX_PASS, "");
    }

    @After
    public void tearDown() {
        // Forgets the singleton so the next test's ServerModel reads its files anew instead of
        // keeping this test's settings.
        ServerTestSupport.resetModel();
        pbx.stop();
    }

    @Test
    public void getPbxSubscribersStoresSubscribersAudioInputsAndVirtualNumbers() throws Exception {
        // Two subscribers, one entry with an empty number that must not be stored, and one audio
        // input. All numbers start with 7781, so subscribers() and deleteSubscribers() touch only
        // test rows.
        writePbxFile("descriptions.json", "{\"descriptions\":{\"subscribers\":[{\"number\":\"7781101\",\"description\":\"Jan Kowalski\"},"
                + "{\"number\":\"7781102\",\"description\":\"Anna Nowak\"},{\"number\":\"\",\"description\":\"skipped\"}],"
                + "\"audioIn\":[{\"number\":\"7781201\",\"description\":\"Linia radiowa\"}]}}");
        // Slots 0, 2 and 6 hold numbers and the empty slots are skipped. Each stored number takes
        // the description of the VIRTUAL_NUMBER constant at its slot's index.
        writePbxFile("virtual_numbers.json", "{\"virtualNumbers\":[\"7781900\",\"\",\"7781902\",\"\",\"\",\"\",\"7781906\"]}");
        // Rows left by an earlier run would upset the count of six and the duplicate check.
        deleteSubscribers();

        ServerController controller = new ServerController();
        controller.getPbxSubscribers();

        Map<String, String> stored = subscribers();
        assertEquals("Jan Kowalski", stored.get("7781101"));
        assertEquals("Anna Nowak", stored.get("7781102"));
        assertEquals("Linia radiowa", stored.get("7781201"));
        assertEquals(VIRTUAL_NUMBER.values()[0].getDesc(), stored.get("7781900"));
        assertEquals(VIRTUAL_NUMBER.values()[2].getDesc(), stored.get("7781902"));
        assertEquals(VIRTUAL_NUMBER.values()[6].getDesc(), stored.get("7781906"));
        // Six rows: two subscribers, one audio input and three virtual numbers. The empty-number
        // entry and the four empty slots add none.
        assertEquals(6, stored.size());

        // a changed description is updated in place, not added again
        writePbxFile("descriptions.json", "{\"descriptions\":{\"subscribers\":[{\"number\":\"7781101\",\"description\":\"Jan Wiśniewski\"}],"
                + "\"audioIn\":[]}}");
        controller.getPbxSubscribers();

        // Counted by query rather than through subscribers(), so a second row for the number would
        // show up as a size of 2.
        assertEquals(1, query("SELECT s FROM SubscriberEntity s WHERE s.number = ?1", "7781101").size());
        assertEquals("Jan Wiśniewski", subscribers().get("7781101"));
        // Removed here too, because the database is not reset between tests.
        deleteSubscribers();
    }

    @Test
    public void getPbxRecordsStoresCallsFromRecordFiles() throws Exception {
        // Record file 0 of file system 7001, run 9001, with four streams: a normal call, a
        // forwarded call split over two streams, and a call whose start is missing.
        writePbxFile("record_files/7001/0.txt", "magic 0x5A5A0000000AA000\nrunid 9001\n"
                + meta(1, "2024-05-01 12:00:00", 501, "G711a", "8101", "INTERNAL", "0601234567", "COLINE")
                // a recording mode the server does not know counts as normal
                + "    nr_desc_a Jan\n    nr_desc_b Łódź\n    on_demand 3\n    sos\naudio 1 0 bytes 16500\nmeta 1\n    eos\n"
                // call 502 is forwarded: 8102 answers (stream 2), then forwards it to 8103 (stream 3)
                + meta(2, "2024-05-01 13:00:00", 502, "G711a", "0221112233", "COLINE", "8102", "INTERNAL")
                + "    sos\n    eos\naudio 2 0 bytes 8000\n"
                + meta(3, "2024-05-01 13:00:05", 502, "G711a", "0221112233", "COLINE", "8103", "INTERNAL")
                + "    nr_fwd 8102\n    nr_type_fwd INTERNAL\n    nr_desc_fwd Anna\n    sos\n    eos\naudio 3 0 bytes 24000\n"
                // no start of stream: the beginning is missing
                + meta(4, "2024-05-01 14:00:00", 503, "G711a", "8103", "INTERNAL", "8101", "INTERNAL")
                + "    eos\naudio 4 0 bytes 8000\n");
        // File 1 opens call 504 in GSM610 with 650-byte chunks, and holds call 505, recorded on
        // demand with DISCARD.
        writePbxFile("record_files/7001/1.txt", "magic 0x5A5A0000000AA001\nrunid 9001\n"
                + meta(5, "2024-05-02 08:00:00", 504, "GSM610", "0601234567", "COLINE", "8101", "INTERNAL")
                + "    sos\naudio 5 0 bytes 3250 chunk 650\n"
                + meta(6, "2024-05-02 09:00:00", 505, "G711a", "8102", "INTERNAL", "0227654321", "COLINE")
                + "    on_demand DISCARD\n    sos\naudio 6 0 bytes 8000\nmeta 6\n    eos\n");
        // call 504 goes on in the next file
        writePbxFile("record_files/7001/2.txt", "magic 0x5A5A0000000AA002\nrunid 9001\naudio 5 5 bytes 3250 chunk 650\nmeta 5\n    eos\n");
        // The window 0..1 covers files 0 and 1 only, so 2.txt stays unread on the first run.
        writeSd(1);
        ServerTestSupport.deleteRecords(7001L);

        ServerController controller = new ServerController();
        controller.getPbxRecords();

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        RecordDetailsEntity d501 = details(501).get(0);
        RecordEntity r501 = d501.getRecordEntity();
        assertEquals(format.parse("2024-05-01 12:00:00"), d501.getDatetime());
        assertEquals("8101", d501.getSrc());
        assertEquals("Jan", d501.getSrcDesc());
        assertEquals(NUMBER_TYPE.INTERNAL, d501.getSrcType());
        assertEquals("0601234567", d501.getDest());
        assertEquals("Łódź", d501.getDestDesc());
        assertEquals(NUMBER_TYPE.COLINE, d501.getDestType());
        assertEquals("", d501.getFwd());
        assertEquals(NUMBER_TYPE.INTERNAL, d501.getFwdType());
        assertEquals(RECORD_TYPE.NORMAL, d501.getRecordtype());
        // The expected 2 fits G711a's 8000 bytes per second: 16500 / 8000 = 2.06, rounded down.
        assertEquals(2, d501.getDuration().intValue()); // 16500 bytes of G711a
        // Forward holds the number of streams of the call, and call 501 has one.
        assertEquals(1, d501.getForward().intValue());
        assertTrue(r501.getCompleted());
        assertFalse(r501.getCorrupted());
        assertEquals(CODEC.G711a, r501.getCodec());
        assertEquals(20, r501.getLastseq().intValue()); // 21 chunks of 800 bytes
        // All of stream 1's audio came from record file 0, so both last-file fields are 0.
        assertEquals(0L, r501.getLastfileid().longValue());
        assertEquals(0, r501.getLastfid().intValue());
        // All 16500 bytes end up in one recording file under fsuid 7001, run 9001, stream 1, call
        // 501.
        assertEquals(16500, recording(1, 501).length());

        List<RecordDetailsEntity> d502 = details(502);
        // Call 502 has one row per stream: 8102's stream 2 and 8103's stream 3.
        assertEquals(2, d502.size());
        for (RecordDetailsEntity d : d502) {
            assertEquals(2, d.getForward().intValue());
        }
        // The query gives no fixed row order, so the forwarded row is picked by its stream id.
        RecordDetailsEntity forwarded = d502.get(0).getRecordEntity().getStreamid() == 3 ? d502.get(0) : d502.get(1);
        assertEquals("8102", forwarded.getFwd());
        assertEquals("Anna", forwarded.getFwdDesc());
        // 24000 bytes of G711a at 8000 bytes per second give 3 seconds.
        assertEquals(3, forwarded.getDuration().intValue());

        RecordEntity r503 = details(503).get(0).getRecordEntity();
        assertTrue(r503.getCompleted());
        // An eos without an sos leaves the stream completed but corrupted.
        assertTrue(r503.getCorrupted());

        // the call of file 1 is still going on
        RecordDetailsEntity d504 = details(504).get(0);
        assertFalse(d504.getRecordEntity().getCompleted());
        assertFalse(d504.getRecordEntity().getCorrupted());
        // The details row of a call that has not completed carries a duration of -1.
        assertEquals(-1, d504.getDuration().intValue());
        // a completed on-demand-discard record is removed with its audio
        assertTrue(details(505).isEmpty());
        assertFalse(recording(6, 505).exists());

        // Widening the window to 0..2 lets the next run read 2.txt, where stream 5 continues and
        // ends.
        writeSd(2);
        controller.getPbxRecords();

        List<RecordDetailsEntity> d504s = details(504);
        // The continuation updates the existing row instead of adding a second one.
        assertEquals(1, d504s.size());
        RecordEntity r504 = d504s.get(0).getRecordEntity();
        assertTrue(r504.getCompleted());
        assertFalse(r504.getCorrupted());
        assertEquals(CODEC.GSM610, r504.getCodec());
        // The value 4 fits GSM610's 1625 bytes per second: 6500 / 1625 = 4.
        assertEquals(4, d504s.get(0).getDuration().intValue()); // 6500 bytes of GSM610
        // Two files of 3250 bytes in 650-byte chunks make 10 chunks, numbered 0 to 9.
        assertEquals(9, r504.getLastseq().intValue());
        // The last chunk came from record file 2.
        assertEquals(2, r504.getLastfid().intValue());
        assertEquals(6500, recording(5, 504).length());
        // The sync position has reached the window's end seq of 2.
        assertEquals(2, ServerModel.getInstance().getSyncStreamSeq().intValue());
        ServerTestSupport.deleteRecords(7001L);
    }

    @Test
    public void aChunkWhoseRecordingCannotBeWrittenIsTakenAgainOnTheNextRun() throws Exception {
        // A single call, 511, in file 0; writeSd(0) limits the window to that file.
        writePbxFile("record_files/7001/0.txt", "magic 0x5A5A0000000AA000\nrunid 9001\n" + meta(1, "2024-05-03 10:00:00", 511, "G711a", "8101", "INTERNAL", "8102", "INTERNAL")
                + "    sos\n    eos\naudio 1 0 bytes 8000\n");
        writeSd(0);
        ServerTestSupport.deleteRecords(7001L);
        // the recording's folder cannot be made
        File blocker = new File(ServerModel.FILE_RECORDS, "7001/9001/1");
        blocker.getParentFile().mkdirs();
        blocker.createNewFile();
        ServerController controller = new ServerController();
        controller.getPbxRecords();
        // Because the audio was not written, no details row for the call is stored either.
        assertTrue(details(511).isEmpty());

        blocker.delete();
        // The same window is read again, so the chunk that failed must still be pending; this time
        // it is stored in full.
        controller.getPbxRecords();
        assertEquals(8000, recording(1, 511).length());
        assertEquals(1, details(511).size());
        ServerTestSupport.deleteRecords(7001L);
    }

    /**
     * The time limit fails the test rather than letting it hang if the sync keeps trying to free
     * space.
     */
    @Test(timeout = 60000)
    public void aRecordingThatCannotBeRemovedDoesNotStopTheSync() throws Exception {
        // The 1950 date makes call 521 the oldest recording when space has to be freed.
        writePbxFile("record_files/7001/0.txt", "magic 0x5A5A0000000AA000\nrunid 9001\n" + meta(1, "1950-01-01 00:00:00", 521, "G711a", "8101", "INTERNAL", "8102", "INTERNAL")
                + "    sos\n    eos\naudio 1 0 bytes 8000\n");
        writeSd(0);
        ServerTestSupport.deleteRecords(7001L);
        ServerController controller = new ServerController();
        controller.getPbxRecords();
        File oldest = recording(1, 521);
        // a file that even root cannot delete
        Assume.assumeTrue(new ProcessBuilder("chattr", "+i", oldest.getPath()).start().waitFor() == 0);
        try {
            // the recordings fill their space, so the oldest must go before the next chunk is stored
            ServerModel.getInstance().setRecordsDirectorySize(FileUtils.ONE_GB_BI);
            writePbxFile("record_files/7001/1.txt", "magic 0x5A5A0000000AA001\nrunid 9001\n" + meta(2, "2024-05-03 11:00:00", 522, "G711a", "8103", "INTERNAL", "8101", "INTERNAL")
                    + "    sos\n    eos\naudio 2 0 bytes 8000\n");
            writeSd(1);
            controller.getPbxRecords();
            // The new call is stored even though the oldest recording could not be removed, and
            // call 521 keeps its details row.
            assertEquals(1, details(522).size());
            assertEquals(1, details(521).size());
        } finally {
            // Lifted in finally so the clean-up can delete records/ afterwards.
            new ProcessBuilder("chattr", "-i", oldest.getPath()).start().waitFor();
            ServerTestSupport.deleteRecords(7001L);
        }
    }

    @Test
    public void checkLicenseStoresThePbxSerialAndRefusesAMalformedSerial() throws Exception {
        // Three dash-separated tokens, where the next case uses the well-formed count of four.
        writeAgentSrv(port, PBX_PASS, "ABCDEF-123456-ABCDEF");
        ServerController controller = new ServerController();
        try {
            controller.checkLicense();
            fail("three tokens accepted");
        } catch (LicenceException e) {
            // A malformed serial raises a LicenceException that is not a WrongLicenceException.
            assertFalse(e instanceof WrongLicenceException);
        }
        // The PBX serial is read and saved to pbxserial.dat before the serial check fails, and a
        // malformed serial writes no licence marker.
        assertEquals("PBX-T-0042", ServerModel.getInstance().getPbxSerial());
        assertTrue(ServerModel.FILE_PBXSERIAL.exists());
        assertFalse(ServerModel.FILE_LICENSE_EXCEPTION.exists());

        // well-formed tokens whose values do not decode
        writeAgentSrv(port, PBX_PASS, "000000-000000-000000-000000");
        // writeAgentSrv moved the file's modification time, so this reload picks up the new
        // serial.
        controller.checkPropertiesModification();
        try {
            controller.checkLicense();
            fail("a serial made of zeros accepted");
        } catch (WrongLicenceException e) {
            // A serial that is well formed but does not decode leaves the exception.license
            // marker.
            assertTrue(ServerModel.FILE_LICENSE_EXCEPTION.exists());
        }
    }

    @Test
    public void checkLicenseMarksAWrongPbxPassword() throws Exception {
        writeAgentSrv(port, "wrong-password", "000000-000000-000000-000000");
        // A leftover timeout marker that this run must remove.
        new File("exception.timeout").createNewFile();
        ServerController controller = new ServerController();

        // A refused password makes checkLicense return false instead of throwing.
        assertFalse(controller.checkLicense());

        assertTrue(ServerModel.FILE_AUTH_EXCEPTION.exists());
        assertFalse(ServerModel.FILE_TIMEOUT_EXCEPTION.exists());
        assertFalse(ServerModel.FILE_LICENSE_EXCEPTION.exists());
    }

    @Test
    public void checkLicenseMarksATimeoutWhenThePbxDoesNotAnswer() throws Exception {
        ServerController controller = new ServerController();
        // A leftover auth marker that this run must clear.
        new File("exception.auth").createNewFile();
        // a socket that accepts connections but never answers, as a PBX that hangs
        ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        try {
            writeAgentSrv(silent.getLocalPort(), PBX_PASS, "000000-000000-000000-000000");
            // Reloads agentsrv.xml, because the controller was created before the port changed.
            controller.checkPropertiesModification();

            assertFalse(controller.checkLicense());

            assertTrue(ServerModel.FILE_TIMEOUT_EXCEPTION.exists());
            assertFalse(ServerModel.FILE_AUTH_EXCEPTION.exists());
        } finally {
            // Closed in finally so the port is released even when an assertion fails.
            silent.close();
        }
    }

    /**
     * Builds one meta block of the record-file text: the "meta <stream>" line, then indented
     * fields for time, call id, codec and both numbers with their types. Callers append further
     * fields and audio lines.
     */
    private static String meta(int stream, String datetime, int callid, String codec, String a, String typeA, String b, String typeB) {
        return "meta " + stream + "\n    datetime " + datetime + "\n    callid " + callid + "\n    codec " + codec
                + "\n    nr_a " + a + "\n    nr_type_a " + typeA + "\n    nr_b " + b + "\n    nr_type_b " + typeB + "\n";
    }

    /**
     * Writes sd.json with one file system, uid 7001 and run 9001, whose sequence window runs from
     * 0 to end.
     */
    private static void writeSd(int end) throws Exception {
        writePbxFile("sd.json", "{\"sd\":[{\"status\":0,\"fileSystem\":{\"uid\":7001,\"runId\":9001,\"start\":{\"seq\":0},\"end\":{\"seq\":" + end + "}}}]}");
    }

    private static List<RecordDetailsEntity> details(int callid) throws Exception {
        // JOIN FETCH loads each row's RecordEntity, because query() closes its EntityManager
        // before the tests call getRecordEntity().
        return query("SELECT d FROM RecordDetailsEntity d JOIN FETCH d.recordEntity WHERE d.recordEntity.fsuid = ?1 AND d.recordEntity.callid = ?2", 7001L, callid);
    }

    private static File recording(int stream, int callid) {
        // Path of the recording file of one stream and call under records/<fsuid>/<runid>/.
        return new File(ServerModel.FILE_RECORDS, "7001/9001/" + stream + "/" + callid + "/00000000000000000000");
    }

    private static Map<String, String> subscribers() throws Exception {
        Map<String, String> map = new HashMap<String, String>();
        for (Object o : query("SELECT s FROM SubscriberEntity s WHERE s.number LIKE ?1", "7781%")) {
            SubscriberEntity s = (SubscriberEntity) o;
            // map.put returns the earlier description when a number repeats, which fails the test.
            assertNull("duplicate " + s.getNumber(), map.put(s.getNumber(), s.getDescription()));
        }
        return map;
    }

    /**
     * The bulk delete runs in its own transaction and removes only the 7781 test numbers.
     */
    private static void deleteSubscribers() throws Exception {
        javax.persistence.EntityManager em = ServerModel.getInstance().getEntityManagerFactory().createEntityManager();
        em.getTransaction().begin();
        em.createQuery("DELETE FROM SubscriberEntity s WHERE s.number LIKE ?1").setParameter(1, "7781%").executeUpdate();
        em.getTransaction().commit();
        em.close();
    }
}
