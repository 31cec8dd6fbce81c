package pl.solletec.agent.server;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.persistence.EntityManager;

import org.apache.commons.io.FileUtils;

import pbxstandin.PbxStandIn;
import pl.solletec.agent.server.models.ServerModel;

/**
 * Shared set-up for the server tests. The server works with files relative to the JVM's working
 * directory (surefire runs the tests in target/test-run), keeps its state in the ServerModel
 * singleton and talks to the PBX, here the stand-in on a free port.
 */
final class ServerTestSupport {

    static final String PBX_PASS = "55555555";
    static final File PBX_DATA = new File("pbx-data");

    /**
     * Names relative to the working directory, as the server uses them.
     */
    private static final String[] WORK_FILES = { "agentsrv.xml", "alerts-config.xml", "alerts-status.dat",
            "lastrecord.dat", "pbxserial.dat", "synchro.dat", "dir.dat", "optimizer.dat", "optimizer.working",
            "exception.auth", "exception.timeout", "exception.license", "exception.smtp", "exception.pbxreport" };

    private ServerTestSupport() {
    }

    /** Removes what earlier tests left in the working directory: server files, records/, the PBX data. */
    static void cleanWorkingDirectory() throws IOException {
        // The model goes first, so the next getInstance() starts without state from the previous
        // test.
        resetModel();
        for (String name : WORK_FILES) {
            new File(name).delete();
        }
        FileUtils.deleteDirectory(ServerModel.FILE_RECORDS);
        // Only files go; database rows stay until deleteRecords.
        FileUtils.deleteDirectory(PBX_DATA);
        new File(PBX_DATA, "record_files").mkdirs();
    }

    /** Closes the singleton ServerModel and forgets it, so the next getInstance() reads the files anew. */
    static void resetModel() {
        try {
            // Tied to the private field name; renaming it makes every test fail with
            // IllegalStateException.
            Field field = ServerModel.class.getDeclaredField("instance");
            field.setAccessible(true);
            ServerModel model = (ServerModel) field.get(null);
            if (model != null) {
                model.destroy();
            }
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void writeAgentSrv(int pbxPort, String pbxPass, String serverSerial) throws IOException {
        Properties props = new Properties();
        props.put("pbxIP", "127.0.0.1");
        props.put("pbxPort", String.valueOf(pbxPort));
        props.put("pbxPass", pbxPass);
        props.put("serverCapacity", "1");
        props.put("serverSerial", serverSerial);
        File file = ServerModel.FILE_PROPS;
        // 0 when the file does not exist yet.
        long before = file.lastModified();
        FileOutputStream out = new FileOutputStream(file);
        props.storeToXML(out, "");
        out.close();
        // the server reloads only when the modification time differs
        if (before != 0 && file.lastModified() <= before) {
            file.setLastModified(before + 1000);
        }
    }

    static void writePbxFile(String name, String content) throws IOException {
        File file = new File(PBX_DATA, name);
        file.getParentFile().mkdirs();
        // UTF-8, so that Polish letters in the descriptions survive.
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /** A stand-in for the data folder (serial PBX-T-0042); the caller starts it on a free port. */
    static PbxStandIn newPbx(String password) throws IOException {
        writePbxFile("misc.json", "{\"misc\":{\"serial\":\"PBX-T-0042\"}}");
        return new PbxStandIn(PBX_DATA, password);
    }

    /**
     * The Date is stored as a serialised object, not as a long.
     */
    static void writeDate(File file, Date date) throws IOException {
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
        out.writeObject(date);
        out.close();
    }

    /** Removes the Records and RecordsDetails rows of one PBX file system (rows of others stay). */
    static void deleteRecords(long fsuid) throws Exception {
        EntityManager em = ServerModel.getInstance().getEntityManagerFactory().createEntityManager();
        try {
            em.getTransaction().begin();
            // Details go first because they refer to records.
            em.createQuery("DELETE FROM RecordDetailsEntity d WHERE d.recordEntity IN (SELECT r FROM RecordEntity r WHERE r.fsuid = ?1)")
                    .setParameter(1, fsuid).executeUpdate();
            em.createQuery("DELETE FROM RecordEntity r WHERE r.fsuid = ?1").setParameter(1, fsuid).executeUpdate();
            em.getTransaction().commit();
        } finally {
            em.close();
        }
    }

    @SuppressWarnings("unchecked")
    static <T> List<T> query(String jpql, Object... params) throws Exception {
        EntityManager em = ServerModel.getInstance().getEntityManagerFactory().createEntityManager();
        try {
            javax.persistence.Query query = em.createQuery(jpql);
            for (int i = 0; i < params.length; i++) {
                query.setParameter(i + 1, params[i]);
            }
            return query.getResultList();
        } finally {
            em.close();
        }
    }
}
