/*
 * Starts the agent server. It loads the version from the server resource bundle, opens the
 * ServerModel connection and registers a shutdown hook that destroys the model. With the single
 * argument test it fills the database with 500,000 synthetic records; otherwise it creates a
 * Server, whose timer task calls optimizeDatabaseIfNeeded before each synchronization. That method
 * keeps two timestamps in ServerModel.FILE_OPTIMIZER to choose between a full and a plain
 * PostgreSQL vacuum. optimizeDatabase marks its run with the FILE_OPTIMIZER_WORKING file while it
 * connects over JDBC, then vacuums and reindexes the records tables.
 */
package pl.solletec.agent.server;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.persistence.EntityManager;

import org.apache.commons.io.FileUtils;

import pl.solletec.agent.entities.CODEC;
import pl.solletec.agent.entities.NUMBER_TYPE;
import pl.solletec.agent.entities.RECORD_TYPE;
import pl.solletec.agent.entities.RecordDetailsEntity;
import pl.solletec.agent.entities.RecordEntity;
import pl.solletec.agent.server.exceptions.PbxOperationException;
import pl.solletec.agent.server.models.ServerModel;

/**
 * Solletec Agent Server Application main class.
 * 
 * 
 */
public class AgentServerApplication {

    /**
     * Logger.
     */
    private static final Logger LOGGER = Logger.getLogger(AgentServerApplication.class.getName());

    /**
     * Main method.
     * 
     * @param args
     *            arguments
     */
    public static void main(String[] args) {

        // The same bundle also supplies the database user and password that optimizeDatabase
        // reads.
        ResourceBundle rb = ResourceBundle.getBundle("pl.solletec.agent.server.server");

        String version = rb.getString("version");

        LOGGER.info(new StringBuilder("Agent Server v").append(version).toString());
        LOGGER.info("Server's starting...");

        try {

            // start model
            ServerModel.getInstance().getConnection();

            // shutdown hook
            Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {

                @Override
                public void run() {

                    try {
                        // Runs when the JVM exits, including after a normal end once no non-daemon
                        // thread remains; a failing destroy is only logged, so the final message
                        // is still written.
                        ServerModel.getInstance().destroy();
                    } catch (PbxOperationException e) {
                        LOGGER.severe(e.getMessage());
                    }

                    LOGGER.info("Server stopped");
                }

            }));

            // Test mode needs exactly one argument equal to test, in any letter case; any other
            // argument list, including none, creates a Server, whose non-daemon timer thread keeps
            // the process running after main returns.
            if (args != null && args.length == 1 && "test".equalsIgnoreCase(args[0])) {
                // test mode

                EntityManager em = null;

                try {

                    em = ServerModel.getInstance().getEntityManagerFactory().createEntityManager();

                    try {

                        // i counts all generated records, while j counts the records in the open
                        // transaction and restarts at 0 after each commit.
                        int i, j = 0;

                        // fsuid and runid are random but fixed for the whole run, so every
                        // generated record shares them.
                        long fsuid = Math.round(Math.random() * 10000000000000d);
                        long runid = Math.round(Math.random() * 10000000000d);

                        for (i = 0; i < 500000; i++) {

                            // A new transaction begins whenever the batch counter is 0, which is
                            // at the first record and right after each commit.
                            if (j == 0) {
                                em.getTransaction().begin();
                            }

                            RecordEntity recordEntity = new RecordEntity();
                            // callid cycles through 0 to 1023, every 47th record (i = 0, 47, 94,
                            // ...) is flagged corrupted, and streamid is i + 1, so it runs from 1
                            // to 500,000.
                            recordEntity.setCallid(i % 1024);
                            recordEntity.setCodec(CODEC.G711a);
                            recordEntity.setCompleted(true);
                            recordEntity.setCorrupted((i % 47) == 0);
                            recordEntity.setFsuid(fsuid);
                            recordEntity.setLastfid(BigInteger.TEN);
                            recordEntity.setLastfileid((long) 0);
                            recordEntity.setLastseen(new Date());
                            recordEntity.setLastseq(0);
                            recordEntity.setRecordid(null);
                            recordEntity.setRunid(runid);
                            recordEntity.setStreamid(i + 1);

                            RecordDetailsEntity recordDetailsEntity = new RecordDetailsEntity();

                            // Each call is dated one day (86,400,000 ms) before the moment it is
                            // generated.
                            recordDetailsEntity.setDatetime(new Date(System.currentTimeMillis() - (24 * 60 * 60 * 1000)));

                            // Four of every five records get an internal destination.
                            // Math.round(1000 * random) gives 0 to 1000, so the number lies
                            // between 2000 and 3000; for example, 0.4567 gives 457 and dest 2457.
                            if ((i % 5) != 0) {

                                String dest = String.valueOf(2000 + Math.round(1000 * (float) Math.random()));

                                recordDetailsEntity.setDest(dest);
                                recordDetailsEntity.setDestDesc(new StringBuilder("Extension No.: ").append(dest).toString());
                                recordDetailsEntity.setDestType(NUMBER_TYPE.INTERNAL);
                            } else {

                                // Every fifth record (i divisible by 5) gets an external
                                // destination between 600400000 and 600401000, with the fixed
                                // description PRA 1.
                                String dest = String.valueOf(600400000 + Math.round(1000 * (float) Math.random()));

                                recordDetailsEntity.setDest(dest);
                                recordDetailsEntity.setDestDesc("PRA 1");
                                recordDetailsEntity.setDestType(NUMBER_TYPE.COLINE);
                            }

                            recordDetailsEntity.setDuration((int) (Math.random() * 1000));
                            recordDetailsEntity.setForward(1);

                            // Every seventh record has a forward target in the internal range; the
                            // rest get empty strings instead of null.
                            if ((i % 7) == 0) {
                                String fwd = String.valueOf(2000 + Math.round(1000 * (float) Math.random()));

                                recordDetailsEntity.setFwd(fwd);
                                recordDetailsEntity.setFwdDesc(new StringBuilder("Extension No.: ").append(fwd).toString());
                            } else {
                                recordDetailsEntity.setFwd("");
                                recordDetailsEntity.setFwdDesc("");
                            }

                            recordDetailsEntity.setFwdType(NUMBER_TYPE.INTERNAL);
                            recordDetailsEntity.setRecordtype(RECORD_TYPE.NORMAL);

                            recordDetailsEntity.setRecordDetailsId(null);

                            // Every third record has an internal caller; the others get an
                            // external number in the same range as external destinations.
                            if ((i % 3) == 0) {
                                String src = String.valueOf(2000 + Math.round(1000 * (float) Math.random()));

                                recordDetailsEntity.setSrc(src);
                                recordDetailsEntity.setSrcDesc(new StringBuilder("Extension No.: ").append(src).toString());
                                recordDetailsEntity.setSrcType(NUMBER_TYPE.INTERNAL);
                            } else {
                                String src = String.valueOf(600400000 + Math.round(1000 * (float) Math.random()));

                                recordDetailsEntity.setSrc(src);
                                recordDetailsEntity.setSrcDesc("PRA 1");
                                recordDetailsEntity.setSrcType(NUMBER_TYPE.COLINE);
                            }

                            // Both sides of the record-to-details association are set before
                            // persisting, so each entity refers to the other in the persistence
                            // context.
                            recordEntity.setRecordDetailsEntity(recordDetailsEntity);
                            recordDetailsEntity.setRecordEntity(recordEntity);

                            em.persist(recordEntity);
                            em.persist(recordDetailsEntity);

                            // The commit happens on the iteration where j has already reached
                            // 1000, so each transaction holds 1001 records: j takes the values 0
                            // through 1000 before it is reset.
                            if (j < 1000) {
                                j++;
                            } else {

                                if (em != null && em.getTransaction().isActive()) {
                                    em.getTransaction().commit();
                                    j = 0;
                                }
                            }

                            // Prints progress for i = 0, 1000, 2000 and so on, to standard output
                            // rather than the logger.
                            if ((i % 1000) == 0) {
                                System.out.println(String.format("Progress: %d", i));

                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();

                    } finally {

                        // Tries to commit whatever batch is still open. This happens after a
                        // normal finish, since 500,000 is not a multiple of 1001 and about 500
                        // records remain, and also after an exception has stopped the loop.
                        if (em != null && em.getTransaction().isActive()) {
                            em.getTransaction().commit();
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {

                    // The entity manager is closed even when creating or using it failed.
                    if (em != null) {
                        em.close();
                    }
                }

            } else {
                // runtime
                new Server();
            }

        } catch (PbxOperationException e) {
            // Only a failure to obtain the model connection reaches this handler; it is logged and
            // main ends without starting a server.
            LOGGER.severe(e.getMessage());
        }

    }

    /**
     * Optimize database if needed.
     * 
     */
    static void optimizeDatabaseIfNeeded() {

        // Removes a working marker left by an interrupted earlier optimization; when the file is
        // missing, forceDelete throws an IOException, which is ignored.
        try {
            FileUtils.forceDelete(ServerModel.FILE_OPTIMIZER_WORKING);
        } catch (IOException e) {
            // do nothing
        }

        long now = new Date().getTime();

        long lastAggressive = 0, lastNonAggressive = 0;

        boolean optimizationPerformed = false;

        // Without the status file both timestamps stay 0, so the first run always performs the
        // aggressive optimization. An unreadable file is logged, and the timestamps keep whatever
        // was read before the failure, which is 0 by default.
        if (ServerModel.FILE_OPTIMIZER.exists()) {

            try (FileInputStream in = new FileInputStream(ServerModel.FILE_OPTIMIZER)) {

                ObjectInputStream ois = new ObjectInputStream(in);

                lastAggressive = ois.readLong();
                lastNonAggressive = ois.readLong();

                ois.close();

            } catch (IOException e) {
                LOGGER.severe(e.getMessage());
            }
        }

        // An aggressive pass is due once 7 days (604,800,000 ms) have passed since the last one;
        // otherwise a plain pass is due after 4 hours (14,400,000 ms). For example, with the last
        // aggressive pass 3 days ago and the last plain one 5 hours ago, only the plain vacuum
        // runs, even though this method is called on every timer tick.
        if ((now - lastAggressive) >= (7 * 24 * 60 * 60 * 1000)) {
            // an aggressive optimization needed AND a non-aggressive hopefully

            optimizeDatabase(true);
            optimizationPerformed = true;

            // The aggressive pass also vacuums, so it restarts the 4-hour interval as well.
            lastAggressive = lastNonAggressive = now;

        } else if ((now - lastNonAggressive) >= (4 * 60 * 60 * 1000)) {
            // non-aggressive only needed

            optimizeDatabase(false);
            optimizationPerformed = true;

            lastNonAggressive = now;
        }

        // The status file is rewritten only after a pass ran, as two longs in the order the reader
        // expects. A pass whose statements failed still counts, because optimizeDatabase logs its
        // errors instead of throwing them.
        if (optimizationPerformed) {

            try (FileOutputStream out = new FileOutputStream(ServerModel.FILE_OPTIMIZER)) {

                ObjectOutputStream oos = new ObjectOutputStream(out);

                oos.writeLong(lastAggressive);
                oos.writeLong(lastNonAggressive);

                oos.close();
            } catch (IOException e) {
                LOGGER.severe(e.getMessage());
            }
        }

    }

    private static void optimizeDatabase(boolean aggressively) {

        LOGGER.info("***** DB optimization initiated *****");

        try {
            // The working marker exists from here until the deletion at the end of this method; a
            // failure to create it is ignored.
            ServerModel.FILE_OPTIMIZER_WORKING.createNewFile();
        } catch (IOException e) {
        }

        Connection connection = null;

        try {

            // Loads the PostgreSQL JDBC driver; the target is always the local Solletec database
            // on port 5432.
            Class.forName("org.postgresql.Driver");

            ResourceBundle rb = ResourceBundle.getBundle("pl.solletec.agent.server.server");
            connection = DriverManager.getConnection("jdbc:postgresql://localhost:5432/Solletec", rb.getString("dbUser"), rb.getString("dbPassword"));

            try {

                // VACUUM FULL ANALYZE rewrites the tables to give space back and refreshes planner
                // statistics, while VACUUM ANALYZE only frees dead rows for reuse and refreshes
                // statistics. PostgreSQL rejects VACUUM inside a transaction block, and it works
                // here because a new JDBC connection starts in auto-commit mode.
                if (aggressively) {
                    LOGGER.info("Optimize DB: aggressive vacuuming");

                    connection.createStatement().execute("VACUUM FULL ANALYZE");
                } else {
                    LOGGER.info("Optimize DB: vacuuming");

                    connection.createStatement().execute("VACUUM ANALYZE");
                }

            } catch (SQLException e) {
                LOGGER.warning(e.getMessage());
            }

            // Each statement has its own try, so a failing vacuum or reindex is logged as a
            // warning and the remaining steps still run.
            try {

                LOGGER.info("Optimize DB: records");

                connection.createStatement().execute("REINDEX TABLE records");

            } catch (SQLException e) {
                LOGGER.warning(e.getMessage());
            }

            try {

                LOGGER.info("Optimize DB: recordsdetails");

                connection.createStatement().execute("REINDEX TABLE recordsdetails");

            } catch (SQLException e) {
                LOGGER.warning(e.getMessage());
            }

        } catch (Exception e) {
            // Catches driver-loading and connection failures; if a connection was opened, the
            // finally block closes it.
            LOGGER.severe(e.getMessage());
        } finally {

            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    LOGGER.severe(e.getMessage());
                }
            }

        }

        try {
            // The marker is deleted whether the optimization succeeded or failed.
            FileUtils.forceDelete(ServerModel.FILE_OPTIMIZER_WORKING);
        } catch (IOException e) {
            // do nothing
        }

        LOGGER.info("***** DB optimization finished *****");
    }

}
