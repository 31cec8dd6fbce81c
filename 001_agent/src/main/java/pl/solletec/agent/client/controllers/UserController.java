package pl.solletec.agent.client.controllers;

import com.vaadin.Application;
import com.vaadin.terminal.Resource;
import com.vaadin.terminal.StreamResource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Logger;

import javax.persistence.EntityManager;

import org.apache.commons.io.input.BoundedInputStream;
import org.vaadin.addons.lazyquerycontainer.EntityContainer;

import pl.solletec.agent.entities.CODEC;
import pl.solletec.agent.entities.NUMBER_TYPE;
import pl.solletec.agent.entities.RECORD_TYPE;
import pl.solletec.agent.entities.RecordDetailsEntity;
import pl.solletec.agent.entities.RecordEntity;
import pl.solletec.agent.entities.SubscriberEntity;
import pl.solletec.agent.entities.USERS_GROUP;
import pl.solletec.agent.entities.UserEntity;
import pl.solletec.agent.servlet.AgentClientEntityManager;
import pl.solletec.agent.utils.WaveUtils;

/**
 * Lists, filters, plays and downloads the recordings for the user and supervisor panels. A user sees
 * the records where one of his own subscribers' numbers is the source, destination or forward; a
 * SUPERVISOR_ARCHIVER sees all of them.
 */
public class UserController {

    /** logger */
    private static final Logger LOGGER = Logger.getLogger(UserController.class.getName());

    /** Condition no persisted row meets: shown when the user has no access. */
    private static final String NO_RECORDS = "e.recordDetailsId IS NULL";

    /** The oldest record, the records' size and the capacity are read as the admin view reads them. */
    private final AdminController adminController = new AdminController();

    /** root path (the folder that holds AgentServer) */
    private File fileRoot = null;

    /**
     * Used for the resource when getRecordFile gets a null application.
     */
    private Application application = null;

    /** The containers' manager; closed by close(). */
    private EntityManager manager = null;

    public void setApplication(Application application) {
        this.application = application;
    }

    /**
     * Same root rule as AdminController: the root is two levels above the given file.
     */
    public void setFileRoot(File root) {
        adminController.setFileRoot(root);
        // The grandparent of the given file; for example, a/b/c gives a.
        this.fileRoot = root.getParentFile().getParentFile();
    }

    /**
     * The records' container, sorted by date then id; nothing is shown until showTodayDataSource or
     * filterDataSource sets its condition.
     */
    public EntityContainer<RecordDetailsEntity> createDataSource() {
        EntityContainer<RecordDetailsEntity> container = newContainer();
        // Without a condition the container would list records before any access check.
        container.filter(NO_RECORDS, null);
        return container;
    }

    /**
     * Shows today's records the user may see; false (and no records) when the user has no access.
     */
    public boolean showTodayDataSource(EntityContainer<?> container, Long uid) {
        Map<String, Object> parameters = new HashMap<String, Object>();
        // Fills parameters with "numbers" when it returns a condition. The same map must therefore
        // go to filter.
        String access = accessCriteria(uid, parameters);
        if (access == null) {
            container.filter(NO_RECORDS, null);
            return false;
        }
        // Today's local midnight. There is no upper bound, so records dated later today are
        // included too.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        parameters.put("from", calendar.getTime());
        // For a SUPERVISOR_ARCHIVER, access is "" and only the date condition remains.
        container.filter(join(access, "e.datetime >= :from"), parameters);
        return true;
    }

    /**
     * Shows the records the user may see that meet every given criterion: null dates, an empty
     * phrase or duration and null or empty subscribers leave that criterion out. The phrase is looked
     * for in the numbers and descriptions; duration is the minimum length, in seconds or as
     * [hh:]mm:ss; external keeps calls with an outside line as source or destination, internal those
     * between internal numbers.
     */
    public boolean filterDataSource(EntityContainer<?> container, Long uid, Date from, Date to, String phrase,
            String duration, boolean external, boolean internal, String[] subscribers) {
        Map<String, Object> parameters = new HashMap<String, Object>();
        String where = accessCriteria(uid, parameters);
        if (where == null) {
            container.filter(NO_RECORDS, null);
            return false;
        }
        if (from != null) {
            where = join(where, "e.datetime >= :from");
            parameters.put("from", from);
        }
        if (to != null) {
            where = join(where, "e.datetime <= :to");
            parameters.put("to", to);
        }
        // The phrase is trimmed, lowercased and wrapped in %, so " Ab " becomes "%ab%" and matches
        // anywhere. A % or _ typed by the user still acts as a wildcard.
        if (phrase != null && phrase.trim().length() > 0) {
            where = join(where, "(LOWER(e.src) LIKE :phrase OR LOWER(e.dest) LIKE :phrase OR LOWER(e.fwd) LIKE :phrase"
                    + " OR LOWER(e.srcDesc) LIKE :phrase OR LOWER(e.destDesc) LIKE :phrase OR LOWER(e.fwdDesc) LIKE :phrase)");
            parameters.put("phrase", "%" + phrase.trim().toLowerCase() + "%");
        }
        // An unreadable duration leaves that criterion out instead of refusing the filter.
        Integer seconds = parseDuration(duration);
        if (seconds != null) {
            where = join(where, "e.duration >= :duration");
            parameters.put("duration", seconds);
        }
        // With both boxes checked there is no type condition. With neither checked, NO_RECORDS
        // shows nothing.
        if (external && !internal) {
            where = join(where, "(e.srcType = :coline OR e.destType = :coline)");
            parameters.put("coline", NUMBER_TYPE.COLINE);
        } else if (internal && !external) {
            where = join(where, "(e.srcType = :internal AND e.destType = :internal)");
            parameters.put("internal", NUMBER_TYPE.INTERNAL);
        } else if (!internal && !external) {
            where = join(where, NO_RECORDS);
        }
        // ANDed with the access condition, so the chosen numbers narrow what the user may already
        // see.
        if (subscribers != null && subscribers.length > 0) {
            where = join(where, "(e.src IN :chosen OR e.dest IN :chosen OR e.fwd IN :chosen)");
            parameters.put("chosen", Arrays.asList(subscribers));
        }
        container.filter(where, parameters);
        return true;
    }

    /**
     * The records of the same call (same fsuid, runid and callid, callid not 0), as
     * RecordEntity.findAllForwards counts them.
     */
    public EntityContainer<RecordDetailsEntity> createForwardsDataSource(long recordDetailsId) {
        EntityContainer<RecordDetailsEntity> container = newContainer();
        RecordEntity record = findRecord(recordDetailsId);
        if (record == null) {
            container.filter(NO_RECORDS, null);
        } else {
            Map<String, Object> parameters = new HashMap<String, Object>();
            parameters.put("fsuid", record.getFsuid());
            parameters.put("runid", record.getRunid());
            parameters.put("callid", record.getCallid());
            // A record with callid 0 gives an empty list, itself included.
            parameters.put("zero", 0);
            container.filter("e.recordEntity.fsuid = :fsuid AND e.recordEntity.runid = :runid"
                    + " AND e.recordEntity.callid = :callid AND e.recordEntity.callid <> :zero", parameters);
        }
        return container;
    }

    /**
     * The numbers of the user's own subscribers; empty when there are none.
     */
    public String[] getSubscribersNumbers(Long uid) {
        // getSubscribersEntities never returns null, so no check is needed.
        SubscriberEntity[] subscribers = getSubscribersEntities(uid);
        String[] numbers = new String[subscribers.length];
        for (int i = 0; i < subscribers.length; i++) {
            numbers[i] = subscribers[i].getNumber();
        }
        return numbers;
    }

    /**
     * The user's own subscribers; never null.
     */
    public SubscriberEntity[] getSubscribersEntities(Long uid) {
        EntityManager em = AgentClientEntityManager.getInstance().getEntityManager();
        try {
            UserEntity user = (uid == null) ? null : em.find(UserEntity.class, uid);
            if (user == null || user.getSubscribers() == null) {
                return new SubscriberEntity[0];
            }
            return user.getSubscribers().toArray(new SubscriberEntity[0]);
        } finally {
            em.close();
        }
    }

    /**
     * True when the server marked the record corrupted.
     */
    public boolean isCorrupted(long recordDetailsId) {
        RecordEntity record = findRecord(recordDetailsId);
        // A null corrupted flag counts as not corrupted.
        return record != null && Boolean.TRUE.equals(record.getCorrupted());
    }

    /**
     * The record's CODEC ordinal, -1 when the record is unknown.
     */
    public int getCodec(long recordDetailsId) {
        RecordEntity record = findRecord(recordDetailsId);
        // The ordinal depends on CODEC's declaration order, so reordering the enum changes what
        // callers get.
        return (record == null || record.getCodec() == null) ? -1 : record.getCodec().ordinal();
    }

    /**
     * The whole record as a .wav for the player.
     */
    public Resource getRecordFile(long recordDetailsId, Application application, DateFormat dateFormat) {
        // Skip 0 and duration -1 give the whole record.
        StreamResource resource = new StreamResource(downloadRecordFile(recordDetailsId, 0, -1),
                getDownloadRecordFilename(recordDetailsId, dateFormat),
                application != null ? application : this.application);
        // A cache time of 0, so the browser fetches the stream anew each time.
        resource.setCacheTime(0);
        return resource;
    }

    /**
     * The record as a .wav from skipSeconds on, durationSeconds long (-1: to the end). Each getStream
     * reads the files anew; null when the record or its files are missing.
     */
    public StreamResource.StreamSource downloadRecordFile(final long id, final int skipSeconds, final int durationSeconds) {
        // Captured now; a later setFileRoot does not change sources already handed out.
        final File root = fileRoot;
        return new StreamResource.StreamSource() {

            private static final long serialVersionUID = -2185394624761318530L;

            @Override
            public InputStream getStream() {
                // Looked up on each getStream, so a record deleted since creation gives null.
                RecordEntity record = findRecord(id);
                if (record == null) {
                    return null;
                }
                // The files lie under root/AgentServer/records/fsuid/runid/streamid/callid.
                File dir = new File(root, "AgentServer" + File.separator + "records" + File.separator
                        + record.getFsuid() + File.separator + record.getRunid() + File.separator
                        + record.getStreamid() + File.separator + record.getCallid());
                File[] files = dir.listFiles();
                if (files == null) {
                    LOGGER.warning("No files for record " + id + " in " + dir);
                    return null;
                }
                // The parts are joined in path-name order, so their names must sort in playing
                // order.
                Arrays.sort(files);
                long total = 0;
                for (File file : files) {
                    total += file.length();
                }
                // Bytes per second: 8000 for A-law, 1625 (65 bytes every 0.04 s) for GSM 6.10
                long perSecond = (record.getCodec() == CODEC.GSM610) ? 1625L : 8000L;
                // A negative skip counts as 0, and skip never passes the end. For GSM, 10 s gives
                // 16250 bytes, a whole number of 65-byte frames (1625 = 25 * 65). If total is
                // 10000, skip clamps to 10000 and length becomes 0.
                long skip = Math.min(total, Math.max(0, skipSeconds) * perSecond);
                long length = total - skip;
                if (durationSeconds >= 0) {
                    // int times long is computed as long, so 30 s of A-law caps length at 240000
                    // bytes without int overflow.
                    length = Math.min(length, durationSeconds * perSecond);
                }
                // The header declares length bytes of data; the BoundedInputStream below keeps the
                // body to that same count.
                byte[] header = (record.getCodec() == CODEC.GSM610)
                        ? WaveUtils.generateGSM610Header(length) : WaveUtils.generateG711aHeader(length);
                Vector<InputStream> streams = new Vector<InputStream>();
                try {
                    for (File file : files) {
                        streams.add(new FileInputStream(file));
                    }
                    InputStream data = new SequenceInputStream(streams.elements());
                    long skipped = 0;
                    // skip may move fewer bytes than asked, so it is repeated. A result of 0 or
                    // less means the data ended, and the loop stops.
                    while (skipped < skip) {
                        long n = data.skip(skip - skipped);
                        if (n <= 0) {
                            break;
                        }
                        skipped += n;
                    }
                    return new SequenceInputStream(new ByteArrayInputStream(header), new BoundedInputStream(data, length));
                } catch (FileNotFoundException e) {
                    LOGGER.warning("Record " + id + ": " + e.getMessage());
                } catch (IOException e) {
                    LOGGER.warning("Record " + id + ": " + e.getMessage());
                }
                // Reached only after an exception; it closes the files already opened.
                for (InputStream stream : streams) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                    }
                }
                return null;
            }
        };
    }

    /**
     * date_source_destination.wav, with every run of characters other than ASCII letters and digits
     * made one underscore (the name goes unquoted into Content-Disposition).
     */
    public String getDownloadRecordFilename(long recordDetailsId, DateFormat dateFormat) {
        EntityManager em = AgentClientEntityManager.getInstance().getEntityManager();
        try {
            RecordDetailsEntity details = em.find(RecordDetailsEntity.class, recordDetailsId);
            // An unknown id gives record<id>.wav.
            String name = "record" + recordDetailsId;
            if (details != null) {
                // For example, source 101 and destination 202 end in _101_202.wav.
                name = dateFormat.format(details.getDatetime()) + "_" + details.getSrc() + "_" + details.getDest();
            }
            return name.replaceAll("[^A-Za-z0-9]+", "_") + ".wav";
        } finally {
            em.close();
        }
    }

    public Date findOldestRecord() {
        return adminController.findOldestRecord();
    }

    public long getLongCurrentSize() {
        return adminController.getLongCurrentSize();
    }

    public int getCapacity() {
        return adminController.getCapacity();
    }

    /**
     * Closes the containers' EntityManager.
     */
    public void close() {
        // Only the containers' manager. The other methods close the managers they open themselves.
        if (manager != null && manager.isOpen()) {
            manager.close();
        }
        manager = null;
    }

    private EntityContainer<RecordDetailsEntity> newContainer() {
        // Opened anew after close(), so containers made later work. Containers made before still
        // hold the closed manager.
        if (manager == null || !manager.isOpen()) {
            manager = AgentClientEntityManager.getInstance().getEntityManager();
        }
        EntityContainer<RecordDetailsEntity> container = new EntityContainer<RecordDetailsEntity>(manager,
                RecordDetailsEntity.class, 100, new Object[] { "datetime", "recordDetailsId" }, new boolean[] { true, true });
        container.addContainerProperty("recordDetailsId", Long.class, null);
        container.addContainerProperty("datetime", Date.class, null);
        container.addContainerProperty("src", String.class, "");
        container.addContainerProperty("srcDesc", String.class, "");
        container.addContainerProperty("dest", String.class, "");
        container.addContainerProperty("destDesc", String.class, "");
        container.addContainerProperty("duration", Integer.class, 0);
        container.addContainerProperty("fwd", String.class, "");
        container.addContainerProperty("recordtype", RECORD_TYPE.class, RECORD_TYPE.NORMAL);
        container.addContainerProperty("forward", Integer.class, 1);
        return container;
    }

    /**
     * The condition on e that the user's access sets (with its parameters put into parameters): ""
     * for a SUPERVISOR_ARCHIVER, the own numbers as src, dest or fwd for the others; null when the
     * user is unknown or has no subscribers.
     */
    private String accessCriteria(Long uid, Map<String, Object> parameters) {
        EntityManager em = AgentClientEntityManager.getInstance().getEntityManager();
        try {
            UserEntity user = (uid == null) ? null : em.find(UserEntity.class, uid);
            if (user == null) {
                return null;
            }
            if (user.getType() == USERS_GROUP.SUPERVISOR_ARCHIVER) {
                // An empty condition means no restriction; join then keeps only the next
                // condition.
                return "";
            }
            List<String> numbers = new ArrayList<String>();
            for (SubscriberEntity subscriber : user.getSubscribers()) {
                numbers.add(subscriber.getNumber());
            }
            if (numbers.isEmpty()) {
                // A user with no subscribers sees nothing, the same as an unknown user.
                return null;
            }
            parameters.put("numbers", numbers);
            return "(e.src IN :numbers OR e.dest IN :numbers OR e.fwd IN :numbers)";
        } finally {
            em.close();
        }
    }

    private static String join(String where, String condition) {
        // An empty where takes the condition alone, without a leading AND.
        return where.length() == 0 ? condition : where + " AND " + condition;
    }

    /**
     * Seconds from "ss", "mm:ss" or "hh:mm:ss"; null when empty or unreadable.
     */
    private static Integer parseDuration(String duration) {
        if (duration == null || duration.trim().length() == 0) {
            return null;
        }
        try {
            int seconds = 0;
            for (String part : duration.trim().split(":")) {
                // Each part shifts the total by 60, so "1:02:05" gives 3725 and "90" gives 90.
                // More than three parts are also accepted here.
                seconds = seconds * 60 + Integer.parseInt(part.trim());
            }
            return seconds;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private RecordEntity findRecord(long recordDetailsId) {
        EntityManager em = AgentClientEntityManager.getInstance().getEntityManager();
        try {
            RecordDetailsEntity details = em.find(RecordDetailsEntity.class, recordDetailsId);
            if (details == null || details.getRecordEntity() == null) {
                return null;
            }
            RecordEntity record = details.getRecordEntity();
            // Read while em is still open, so the codec is available on the returned record after
            // close.
            record.getCodec();
            return record;
        } finally {
            em.close();
        }
    }
}
