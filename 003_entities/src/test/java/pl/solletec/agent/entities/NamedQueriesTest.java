/*
 * Runs the named queries of RecordDetailsEntity and RecordEntity against the PostgreSQL database
 * Solletec on localhost through the AgentPU persistence unit. One factory serves the whole class,
 * and each test gets its own EntityManager. Each test starts and ends with every Records and
 * RecordsDetails row in that database deleted. record() persists one record with its details row,
 * all under fsuid 7 and runid 9. The tests then check which rows the oldest-date,
 * oldest-discardable and forward-count queries pick.
 */
package pl.solletec.agent.entities;

import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The named queries that the server's pruning and the web client's header rest on, against the
 * real PostgreSQL database with the connection both programs use.
 */
public class NamedQueriesTest {

  /**
   * Opened once in openFactory and closed in closeFactory; the tests share it.
   */
  private static EntityManagerFactory emf;
  private EntityManager               em;

  @BeforeClass
  public static void openFactory() {
    Properties p = new Properties();
    p.put("openjpa.ConnectionDriverName", "org.postgresql.Driver");
    p.put("openjpa.ConnectionURL", "jdbc:postgresql://localhost:5432/Solletec");
    p.put("openjpa.ConnectionUserName", "agent");
    p.put("openjpa.ConnectionPassword", "DB_PASSWORD_PLACEHOLDER");
    // These properties supply the connection settings for the AgentPU unit.
    emf = Persistence.createEntityManagerFactory("AgentPU", p);
  }

  @AfterClass
  public static void closeFactory() {
    emf.close();
  }

  @Before
  public void emptyRecords() {
    em = emf.createEntityManager();
    // Deletes every record row in the database, not only rows from this class, so each test sees
    // exactly the rows it creates.
    deleteRecords();
  }

  @After
  public void close() {
    deleteRecords();
    em.close();
  }

  private void deleteRecords() {
    em.getTransaction().begin();
    // Details go first because each one refers to a RecordEntity.
    em.createQuery("DELETE FROM RecordDetailsEntity r").executeUpdate();
    em.createQuery("DELETE FROM RecordEntity r").executeUpdate();
    em.getTransaction().commit();
  }

  /**
   * Persists one record and its details row in a single transaction, the record first so the
   * details row can refer to it. Every row shares fsuid 7 and runid 9, so callid alone tells calls
   * apart. Returns the details row with its generated id.
   */
  private RecordDetailsEntity record(int callid, int streamid, long time, RECORD_TYPE type, boolean completed) {
    RecordEntity r = new RecordEntity();
    r.setFsuid(7L);
    r.setRunid(9L);
    r.setStreamid(streamid);
    r.setCallid(callid);
    r.setCodec(CODEC.G711a);
    r.setLastseen(new Date());
    r.setLastseq(0);
    r.setLastfileid(0L);
    r.setLastfid(BigInteger.ONE);
    r.setCorrupted(false);
    r.setCompleted(completed);
    RecordDetailsEntity d = new RecordDetailsEntity();
    d.setDatetime(new Date(time));
    d.setSrc("101");
    d.setDest("102");
    d.setFwd("");
    d.setSrcDesc("");
    d.setDestDesc("");
    d.setFwdDesc("");
    d.setSrcType(NUMBER_TYPE.INTERNAL);
    d.setDestType(NUMBER_TYPE.INTERNAL);
    d.setFwdType(NUMBER_TYPE.INTERNAL);
    d.setDuration(1);
    d.setForward(1);
    d.setRecordtype(type);
    d.setRecordEntity(r);
    em.getTransaction().begin();
    em.persist(r);
    em.persist(d);
    em.getTransaction().commit();
    return d;
  }

  @Test
  public void oldestDateIgnoresDiscardableRecords() {
    // The discardable row at 1000000 is ignored, so the oldest date is the retained row at
    // 2000000.
    record(1, 1, 1000000L, RECORD_TYPE.ON_DEMAND_DISCARD, true);
    record(2, 2, 2000000L, RECORD_TYPE.ON_DEMAND_RETAIN, true);
    record(3, 3, 3000000L, RECORD_TYPE.NORMAL, true);
    Date oldest = (Date) em.createNamedQuery("RecordDetailsEntity.findOldestDate").getSingleResult();
    assertEquals(2000000L, oldest.getTime());
  }

  @Test
  public void oldestDiscardableTakesOnlyCompletedOnesOldestFirst() {
    // Left out because it is not completed, although it is the oldest discardable row.
    record(1, 1, 1000000L, RECORD_TYPE.ON_DEMAND_DISCARD, false);
    RecordDetailsEntity older = record(2, 2, 2000000L, RECORD_TYPE.ON_DEMAND_DISCARD, true);
    RecordDetailsEntity newer = record(3, 3, 3000000L, RECORD_TYPE.ON_DEMAND_DISCARD, true);
    // Left out because it is NORMAL, although it is older than all the others.
    record(4, 4, 500000L, RECORD_TYPE.NORMAL, true);
    List<?> result = em.createNamedQuery("RecordDetailsEntity.findOldestDiscardable").getResultList();
    assertEquals(2, result.size());
    assertEquals(older.getRecordDetailsId(), ((RecordDetailsEntity) result.get(0)).getRecordDetailsId());
    assertEquals(newer.getRecordDetailsId(), ((RecordDetailsEntity) result.get(1)).getRecordDetailsId());
  }

  @Test
  public void updateForwardSetsTheCountOnEveryRowOfOneCall() {
    record(42, 1, 1000000L, RECORD_TYPE.NORMAL, true);
    record(42, 2, 1000000L, RECORD_TYPE.NORMAL, true);
    record(43, 3, 1000000L, RECORD_TYPE.NORMAL, true);
    record(0, 4, 1000000L, RECORD_TYPE.NORMAL, true);
    record(0, 5, 1000000L, RECORD_TYPE.NORMAL, true);
    // Call 0 is included to show that a call id of 0 groups its two rows like any other id.
    for (int callid : new int[] { 42, 0 }) {
      // COUNT returns a Long: here 2 for call 42 and 2 for call 0.
      Long count = (Long) em.createNamedQuery("RecordEntity.findAllForwards").setParameter("fsuid", 7L)
          .setParameter("runid", 9L).setParameter("callid", callid).getSingleResult();
      // A bulk update needs an active transaction.
      em.getTransaction().begin();
      em.createNamedQuery("RecordsDetails.updateForward").setParameter("forward", count.intValue())
          .setParameter("fsuid", 7L).setParameter("runid", 9L).setParameter("callid", callid).executeUpdate();
      em.getTransaction().commit();
    }
    // The bulk update bypasses the persistence context, so the cached entities still hold forward
    // 1 until they are cleared and read again.
    em.clear();
    for (Object o : em.createNamedQuery("RecordDetailsEntity.findAll").getResultList()) {
      RecordDetailsEntity d = (RecordDetailsEntity) o;
      // Call 42 has two rows; call 43 and the rows without a call id keep their own count.
      assertEquals(d.getRecordEntity().getCallid() == 42 ? 2 : 1, d.getForward().intValue());
    }
  }
}
