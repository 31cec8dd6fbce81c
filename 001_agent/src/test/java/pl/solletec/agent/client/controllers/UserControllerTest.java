/*
 * Exercises the call-recording controller end to end. It checks which records each user group may
 * list and how dates, phrase, minimum duration, direction and chosen subscribers narrow them. It
 * also checks how forwards group by call, and how recorded audio files are joined into a WAVE
 * stream, whole or cut by seconds. setUp builds subscribers A and C, a client owning A, an
 * archiver and a supervisor without subscribers, plus four records placed at offsets from today's
 * midnight. The audio tests write raw files under a temporary folder and compare each download
 * byte for byte with a WaveUtils header followed by the expected slice. Every row made is tracked
 * in created and removed in reverse order.
 */
package pl.solletec.agent.client.controllers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import javax.persistence.EntityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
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
 * UserController against the shared database: rows get this run's own fsuid, runid, numbers and
 * user names, and are removed afterwards.
 */
public class UserControllerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * A random eight-digit number starting with 7; A, B and C append one digit each, so filtering
	 * by the phrase N narrows the shared tables to this run's numbers.
	 */
	private final String N = "7" + (1000000 + new Random().nextInt(8999999));
	private final String A = N + "1", B = N + "2", C = N + "3";
	/**
	 * fsuid and runid are set on every record and form part of the directory path that files()
	 * writes, keeping this run's audio apart from other runs.
	 */
	private final long FSUID = 700000000L + new Random().nextInt(99999999), RUNID = System.nanoTime();

	/** (class, id) of the rows made, removed in reverse order */
	private final List<Object[]> created = new ArrayList<Object[]>();
	/**
	 * JUnit makes a new instance for each test, so each test gets its own controller, and tearDown
	 * closes it.
	 */
	private final UserController controller = new UserController();
	/**
	 * Local midnight of the day the test runs; every record time is an offset in seconds from it.
	 */
	private Date today;
	/**
	 * uids of the client owning A, the archiver, and a supervisor with no subscribers.
	 */
	private Long client, archiver, nobody;
	/**
	 * recordDetailsIds of the four setUp records.
	 */
	private long r1, r2, r3, r4;

	@Before
	public void setUp() {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		today = calendar.getTime();
		// All setUp rows share one transaction; each helper flushes so generated ids exist before
		// they go into created.
		EntityManager em = AgentClientEntityManager.getInstance().getEntityManager();
		try {
			em.getTransaction().begin();
			SubscriberEntity a = subscriber(em, A);
			subscriber(em, C);
			client = user(em, USERS_GROUP.CLIENT, a).getUid();
			archiver = user(em, USERS_GROUP.SUPERVISOR_ARCHIVER).getUid();
			nobody = user(em, USERS_GROUP.SUPERVISOR).getUid();
			// r1 A->B, r2 C->B (not A's), r3 B->C forwarded by A, r4 yesterday from outside to A
			r1 = record(em, 1, 0, CODEC.G711a, 10, A, B, "", 30, NUMBER_TYPE.INTERNAL, "Front desk");
			r2 = record(em, 2, 0, CODEC.G711a, 20, C, B, "", 90, NUMBER_TYPE.COLINE, "Front desk");
			r3 = record(em, 3, 0, CODEC.G711a, 30, B, C, A, 5, NUMBER_TYPE.INTERNAL, "Front desk");
			// An offset of -3600 puts r4 at 23:00 of the previous day, so a from of today leaves
			// it out and a to of today keeps it.
			r4 = record(em, 4, 0, CODEC.G711a, -3600, N + "5", A, "", 120, NUMBER_TYPE.COLINE, "Sales Desk");
			em.getTransaction().commit();
		} finally {
			em.close();
		}
	}

	@After
	public void tearDown() {
		controller.close();
		EntityManager em = AgentClientEntityManager.getInstance().getEntityManager();
		try {
			em.getTransaction().begin();
			// Walking backwards removes details before records, records before users and users
			// before subscribers, so each row goes before the rows it refers to.
			for (int i = created.size() - 1; i >= 0; i--) {
				Object found = em.find((Class<?>) created.get(i)[0], created.get(i)[1]);
				if (found != null) em.remove(found);
			}
			em.getTransaction().commit();
		} finally {
			em.close();
		}
	}

	@Test
	public void clientSeesOwnNumbersArchiverAll() {
		EntityContainer<RecordDetailsEntity> container = controller.createDataSource();
		// Today's view for the client holds r1 and r3, where A is source or forwarder; r2 runs
		// only between C and B, and r4 is from yesterday.
		assertTrue(controller.showTodayDataSource(container, client));
		assertEquals(set(r1, r3), ids(container));
		// With no dates and phrase N, the client also gets r4, and the archiver then gets all
		// four, r2 included, although no subscriber is assigned to it.
		filter(container, client, null, null, N, "", true, true, null);
		assertEquals(set(r1, r3, r4), ids(container));
		filter(container, archiver, null, null, N, "", true, true, null);
		assertEquals(set(r1, r2, r3, r4), ids(container));
		// A supervisor without subscribers has no access
		assertFalse(controller.showTodayDataSource(container, nobody));
		// The refused call also empties the container instead of leaving the earlier rows in it.
		assertEquals(0, container.size());
	}

	@Test
	public void filterCriteria() {
		EntityContainer<RecordDetailsEntity> container = controller.createDataSource();
		// A from of today drops r4 at yesterday 23:00.
		filter(container, client, today, null, "", "", true, true, null);
		assertEquals(set(r1, r3), ids(container));
		// A to of today's midnight keeps only r4, the one record before it.
		filter(container, client, null, today, "", "", true, true, null);
		assertEquals(set(r4), ids(container));
		// The phrase matches r4's destination description despite the different letter case.
		filter(container, client, null, null, "sales desk", "", true, true, null);
		assertEquals(set(r4), ids(container));
		// The duration acts as a minimum: 00:00:30 keeps r1 (30 s) and r4 (120 s) but not r3 (5
		// s), and 1:00 keeps only r4.
		filter(container, client, null, null, "", "00:00:30", true, true, null);
		assertEquals(set(r1, r4), ids(container));
		filter(container, client, null, null, "", "1:00", true, true, null);
		assertEquals(set(r4), ids(container));
		// External only keeps r4, whose source type is COLINE; internal only keeps r1 and r3; both
		// off leaves nothing.
		filter(container, client, null, null, "", "", true, false, null);
		assertEquals(set(r4), ids(container));
		filter(container, client, null, null, "", "", false, true, null);
		assertEquals(set(r1, r3), ids(container));
		filter(container, client, null, null, "", "", false, false, null);
		assertEquals(set(), ids(container));
		// Chosen subscribers narrow down what the user may see
		filter(container, client, null, null, "", "", true, true, new String[] { C });
		assertEquals(set(r3), ids(container));
		filter(container, archiver, null, null, "", "", true, true, new String[] { C });
		assertEquals(set(r2, r3), ids(container));
	}

	@Test
	public void forwardsAreTheRecordsOfTheSameCall() {
		EntityManager em = AgentClientEntityManager.getInstance().getEntityManager();
		long f1, f2, other;
		try {
			em.getTransaction().begin();
			// f1 and f2 share call id 7 and other has call id 8, so f2's forwards are f1 and f2,
			// and other stands alone.
			f1 = record(em, 5, 7, CODEC.G711a, 40, A, B, "", 10, NUMBER_TYPE.INTERNAL, "");
			f2 = record(em, 6, 7, CODEC.G711a, 41, B, C, A, 10, NUMBER_TYPE.INTERNAL, "");
			other = record(em, 7, 8, CODEC.G711a, 42, A, C, "", 10, NUMBER_TYPE.INTERNAL, "");
			em.getTransaction().commit();
		} finally {
			em.close();
		}
		assertEquals(set(f1, f2), ids(controller.createForwardsDataSource(f2)));
		assertEquals(set(other), ids(controller.createForwardsDataSource(other)));
	}

	@Test
	public void wholeRecordIsAWaveOfItsFiles() throws Exception {
		// The test relies on the controller finding the AgentServer/records tree that files()
		// writes under the same temporary root as this webapps/Agent directory.
		controller.setFileRoot(new File(folder.getRoot(), "webapps" + File.separator + "Agent"));
		// Stream 1 in two files of 12000 bytes; r1 has stream id and call id 1, matching the
		// stream/call directory.
		byte[] alaw = files(1, 12000, 12000);
		// A start of 0 with a length of -1 asks for the whole record.
		byte[] whole = read(controller.downloadRecordFile(r1, 0, -1).getStream());
		assertArrayEquals(concat(WaveUtils.generateG711aHeader(24000), alaw), whole);
		// The player gets the same file, and a source gives it again on every call
		assertArrayEquals(whole, read(((com.vaadin.terminal.StreamResource) controller.getRecordFile(r1,
				new com.vaadin.Application() {
					private static final long serialVersionUID = 1L;
					@Override
					public void init() {
					}
				}, java.text.DateFormat.getDateTimeInstance())).getStreamSource().getStream()));
		// 24000 one-byte a-law frames at 8000 frames per second give exactly 3.0 s.
		assertEquals(3.0f, javax.sound.sampled.AudioSystem.getAudioInputStream(new ByteArrayInputStream(whole)).getFrameLength() / 8000f, 0.0f);

		long gsm = gsmRecord();
		// 4875 GSM bytes for a record of 3 s, so 1625 bytes stand for one second.
		byte[] gsmData = files(8, 3250, 1625);
		assertArrayEquals(concat(WaveUtils.generateGSM610Header(4875), gsmData), read(controller.downloadRecordFile(gsm, 0, -1).getStream()));
	}

	@Test
	public void partSkipsAndCutsWholeSeconds() throws Exception {
		controller.setFileRoot(new File(folder.getRoot(), "webapps" + File.separator + "Agent"));
		byte[] alaw = files(1, 12000, 12000);
		// 1 s from the 1st second: bytes 8000..16000, across the two files
		assertArrayEquals(concat(WaveUtils.generateG711aHeader(8000), Arrays.copyOfRange(alaw, 8000, 16000)),
				read(controller.downloadRecordFile(r1, 1, 1).getStream()));
		long gsm = gsmRecord();
		byte[] gsmData = files(8, 3250, 1625);
		// Starting at second 1 with no length skips 1625 bytes and keeps the remaining 3250.
		assertArrayEquals(concat(WaveUtils.generateGSM610Header(3250), Arrays.copyOfRange(gsmData, 1625, 4875)),
				read(controller.downloadRecordFile(gsm, 1, -1).getStream()));
		// A part running past the end stops at the end
		assertArrayEquals(concat(WaveUtils.generateGSM610Header(1625), Arrays.copyOfRange(gsmData, 3250, 4875)),
				read(controller.downloadRecordFile(gsm, 2, 5).getStream()));
	}

	/**
	 * A 3 s GSM 6.10 record on stream 8, committed in its own transaction after setUp.
	 */
	private long gsmRecord() {
		EntityManager em = AgentClientEntityManager.getInstance().getEntityManager();
		try {
			em.getTransaction().begin();
			long id = record(em, 8, 0, CODEC.GSM610, 50, A, B, "", 3, NUMBER_TYPE.INTERNAL, "");
			em.getTransaction().commit();
			return id;
		} finally {
			em.close();
		}
	}

	/** Writes the stream's files (records/fsuid/runid/streamid/callid/%020d) and gives their bytes in a row. */
	private byte[] files(int streamid, int... lengths) throws IOException {
		// The records using these files have call id equal to stream id, hence streamid appears
		// twice in the path.
		File dir = new File(folder.getRoot(), "AgentServer/records/" + FSUID + "/" + RUNID + "/" + streamid + "/" + streamid);
		dir.mkdirs();
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		for (int f = 0; f < lengths.length; f++) {
			byte[] data = new byte[lengths[f]];
			// Each byte is its offset across all files modulo 251, so a slice taken from the wrong
			// place or files joined in the wrong order change the compared bytes.
			for (int i = 0; i < data.length; i++) data[i] = (byte) ((all.size() + i) % 251);
			// Zero-padding names to 20 digits makes their name order match their file order.
			FileOutputStream out = new FileOutputStream(new File(dir, String.format("%020d", f)));
			out.write(data);
			out.close();
			all.write(data);
		}
		return all.toByteArray();
	}

	private void filter(EntityContainer<RecordDetailsEntity> container, Long uid, Date from, Date to, String phrase,
			String duration, boolean external, boolean internal, String[] subscribers) {
		assertTrue(controller.filterDataSource(container, uid, from, to, phrase, duration, external, internal, subscribers));
	}

	private SubscriberEntity subscriber(EntityManager em, String number) {
		SubscriberEntity s = new SubscriberEntity();
		s.setNumber(number);
		s.setDescription("test " + number);
		em.persist(s);
		// The flush assigns the generated sid before it is added to created.
		em.flush();
		created.add(new Object[] { SubscriberEntity.class, s.getSid() });
		return s;
	}

	private UserEntity user(EntityManager em, USERS_GROUP type, SubscriberEntity... subscribers) {
		UserEntity u = new UserEntity();
		// One user per group per run, named with N so names differ between runs.
		u.setName("usertest-" + N + "-" + type);
		u.setPassword("x");
		u.setType(type);
		u.setDownload(true);
		u.setSubscribers(new HashSet<SubscriberEntity>(Arrays.asList(subscribers)));
		em.persist(u);
		em.flush();
		created.add(new Object[] { UserEntity.class, u.getUid() });
		return u;
	}

	/** A record at today's 00:00 plus seconds (the stream id doubles as the call id unless callid given). */
	private long record(EntityManager em, int streamid, int callid, CODEC codec, int seconds, String src, String dest,
			String fwd, int duration, NUMBER_TYPE srcType, String destDesc) {
		RecordEntity r = new RecordEntity();
		r.setFsuid(FSUID);
		r.setRunid(RUNID);
		r.setStreamid(streamid);
		// A call id of 0 means the stream id is used, giving each setUp record a call of its own.
		r.setCallid(callid == 0 ? streamid : callid);
		r.setCodec(codec);
		r.setLastseen(new Date());
		r.setLastseq(1);
		r.setLastfileid(0L);
		r.setLastfid(BigInteger.ONE);
		r.setCorrupted(false);
		r.setCompleted(true);
		RecordDetailsEntity d = new RecordDetailsEntity();
		// Multiplying by 1000L turns the seconds into milliseconds in long arithmetic.
		d.setDatetime(new Date(today.getTime() + seconds * 1000L));
		d.setSrc(src);
		d.setDest(dest);
		d.setFwd(fwd);
		d.setSrcDesc("");
		d.setDestDesc(destDesc);
		d.setFwdDesc("");
		d.setSrcType(srcType);
		d.setDestType(NUMBER_TYPE.INTERNAL);
		d.setFwdType(NUMBER_TYPE.INTERNAL);
		d.setDuration(duration);
		d.setForward(1);
		d.setRecordtype(RECORD_TYPE.NORMAL);
		d.setRecordEntity(r);
		r.setRecordDetailsEntity(d);
		em.persist(r);
		em.persist(d);
		em.flush();
		// Both ids are tracked, and the reverse walk in tearDown removes the details row first.
		created.add(new Object[] { RecordEntity.class, r.getRecordid() });
		created.add(new Object[] { RecordDetailsEntity.class, d.getRecordDetailsId() });
		return d.getRecordDetailsId();
	}

	private static Set<Long> ids(EntityContainer<RecordDetailsEntity> container) {
		Set<Long> ids = new HashSet<Long>();
		// Reads entities by index up to size, so the whole filtered result is compared as a set.
		for (int i = 0; i < container.size(); i++) ids.add(container.getEntity(i).getRecordDetailsId());
		return ids;
	}

	private static Set<Long> set(Long... ids) {
		return new HashSet<Long>(Arrays.asList(ids));
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Reads until read returns no more bytes, then closes the stream.
		for (int n; (n = in.read(buffer)) > 0;) out.write(buffer, 0, n);
		in.close();
		return out.toByteArray();
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] c = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}
}
