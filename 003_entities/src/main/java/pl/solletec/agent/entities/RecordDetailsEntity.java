/*
 * Maps RecordsDetails rows, which hold the descriptive data of one recording: time, source,
 * destination and forward numbers with their descriptions and kinds, plus duration, a forward
 * counter and the record type. Each row points one-to-one at a RecordEntity. This side owns the
 * foreign key, so the link is persisted only through setRecordEntity here. The named queries serve
 * listing and cleanup. They find the oldest or longest rows, find discardable rows whose recording
 * is completed, list rows from a start time onward, and bulk-set the forward value for every row
 * of one call.
 */
package pl.solletec.agent.entities;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.apache.openjpa.persistence.jdbc.Index;

@Entity
@Table(name = "RecordsDetails")
@NamedQueries({
    // findOldestDate skips ON_DEMAND_DISCARD rows. MIN over no rows yields null, so callers must
    // handle an empty table. findOldestDiscardable returns discard rows only once their
    // RecordEntity is completed, oldest first, so unfinished recordings are not picked. findAll
    // and findNotOlderThan break equal datetimes by recordDetailsId, giving a repeatable order.
    // updateForward skips callid 0. As a JPQL bulk update, it bypasses entities already loaded in
    // the persistence context.
    @NamedQuery(name = "RecordDetailsEntity.findOldestDate", query = "SELECT MIN(r.datetime) FROM RecordDetailsEntity r WHERE r.recordtype <> pl.solletec.agent.entities.RECORD_TYPE.ON_DEMAND_DISCARD"),
    @NamedQuery(name = "RecordDetailsEntity.findOldestDiscardable", query = "SELECT r FROM RecordDetailsEntity r WHERE r.recordtype = pl.solletec.agent.entities.RECORD_TYPE.ON_DEMAND_DISCARD AND r.recordEntity.completed = TRUE ORDER BY r.datetime"),
    @NamedQuery(name = "RecordDetailsEntity.findOldest", query = "SELECT r FROM RecordDetailsEntity r ORDER BY r.datetime"),
    @NamedQuery(name = "RecordDetailsEntity.findLongest", query = "SELECT r FROM RecordDetailsEntity r ORDER BY r.duration DESC"),
    @NamedQuery(name = "RecordDetailsEntity.findAll", query = "SELECT r FROM RecordDetailsEntity r ORDER BY r.datetime ASC, r.recordDetailsId ASC"),
    @NamedQuery(name = "RecordsDetails.updateForward", query = "UPDATE RecordDetailsEntity x SET x.forward = :forward WHERE x.recordEntity IN (SELECT r FROM RecordEntity r WHERE r.fsuid = :fsuid AND r.runid = :runid AND r.callid = :callid AND r.callid <> 0)"),
    @NamedQuery(name = "RecordDetailsEntity.findNotOlderThan", query = "SELECT r FROM RecordDetailsEntity r WHERE r.datetime >= :datetime ORDER BY r.datetime ASC, r.recordDetailsId ASC") })
public class RecordDetailsEntity implements Serializable {

  private static final long serialVersionUID  = -6998008740846396926L;

  @Id
  @GeneratedValue(strategy = GenerationType.AUTO)
  private Long                recordDetailsId;

  // Indexed because every time-ordered query and findNotOlderThan filter or sort on it.
  // findNotOlderThan is inclusive: a row stamped exactly at the :datetime value is returned.
  @Basic(optional = false)
  @Column(nullable = false, updatable = true)
  @Temporal(TemporalType.TIMESTAMP)
  @Index
  private Date                datetime;                // Date & time of call

  @Basic(optional = false)
  @Column(nullable = false, updatable = true)
  @Index
  private String              src;                     // Call Source

  @Basic(optional = false)
  @Column(nullable = false, updatable = true)
  @Index
  private String              dest;                    // Call Destination

  @Basic(optional = false)
  @Column(nullable = false, updatable = true)
  private String              srcDesc;

  @Basic(optional = false)
  @Column(nullable = false, updatable = true)
  private String              destDesc;

  // Ordinal mapping stores INTERNAL as 0 and COLINE as 1. Reordering or inserting constants in
  // NUMBER_TYPE would silently reinterpret existing rows. The same holds for destType and fwdType.
  @Basic(optional = false)
  @Column(nullable = false, updatable = true)
  @Enumerated(EnumType.ORDINAL)
  private NUMBER_TYPE         srcType;

  @Basic(optional = false)
  @Column(nullable = false, updatable = true)
  @Enumerated(EnumType.ORDINAL)
  private NUMBER_TYPE         destType;

  @Basic(optional = false)
  @Column(nullable = false, updatable = true)
  @Enumerated(EnumType.ORDINAL)
  private NUMBER_TYPE         fwdType;

  // Indexed, like src and dest, and never null. A call without a forward must still store some
  // string here.
  @Basic(optional = false)
  @Column(nullable = false, updatable = true)
  @Index
  private String              fwd;                     // Info o forwardzie

  @Basic(optional = false)
  @Column(nullable = false, updatable = true)
  private String              fwdDesc;

  // Indexed because findLongest sorts by it in descending order.
  @Basic(optional = false)
  @Column(nullable = false, updatable = true)
  @Index
  private Integer             duration;

  // Usually written in bulk by updateForward for all rows sharing fsuid, runid and callid. Values
  // read from entities loaded earlier may therefore be stale until they are refreshed.
  @Basic(optional = false)
  @Column(nullable = false, updatable = true)
  private Integer             forward;

  // Ordinal storage: NORMAL is 0, ON_DEMAND_DISCARD is 1 and ON_DEMAND_RETAIN is 2. The named
  // queries compare against the enum constant, so the JPA provider translates it to the matching
  // ordinal.
  @Basic(optional = false)
  @Column(nullable = false, updatable = true)
  @Enumerated(EnumType.ORDINAL)
  private RECORD_TYPE         recordtype;

  // Owning side of the one-to-one, loaded lazily. findOldestDiscardable navigates it in JPQL
  // (r.recordEntity.completed), which joins Records without loading the entity.
  @OneToOne(fetch = FetchType.LAZY)
  private RecordEntity        recordEntity;

  public Long getRecordDetailsId() {
    return recordDetailsId;
  }

  public void setRecordDetailsId(Long recordDetailsId) {
    this.recordDetailsId = recordDetailsId;
  }

  public Date getDatetime() {
    return datetime;
  }

  public void setDatetime(Date datetime) {
    this.datetime = datetime;
  }

  public String getSrc() {
    return src;
  }

  public void setSrc(String src) {
    this.src = src;
  }

  public String getDest() {
    return dest;
  }

  public void setDest(String dest) {
    this.dest = dest;
  }

  public String getSrcDesc() {
    return srcDesc;
  }

  public void setSrcDesc(String srcDesc) {
    this.srcDesc = srcDesc;
  }

  public String getDestDesc() {
    return destDesc;
  }

  public void setDestDesc(String destDesc) {
    this.destDesc = destDesc;
  }

  public NUMBER_TYPE getSrcType() {
    return srcType;
  }

  public void setSrcType(NUMBER_TYPE srcType) {
    this.srcType = srcType;
  }

  public NUMBER_TYPE getDestType() {
    return destType;
  }

  public void setDestType(NUMBER_TYPE destType) {
    this.destType = destType;
  }

  public Integer getDuration() {
    return duration;
  }

  public void setDuration(Integer duration) {
    this.duration = duration;
  }

  public Integer getForward() {
    return forward;
  }

  public void setForward(Integer forward) {
    this.forward = forward;
  }

  public RecordEntity getRecordEntity() {
    return recordEntity;
  }

  public void setRecordEntity(RecordEntity record) {
    this.recordEntity = record;
  }

  public NUMBER_TYPE getFwdType() {
    return fwdType;
  }

  public void setFwdType(NUMBER_TYPE fwdType) {
    this.fwdType = fwdType;
  }

  public String getFwd() {
    return fwd;
  }

  public void setFwd(String fwd) {
    this.fwd = fwd;
  }

  public String getFwdDesc() {
    return fwdDesc;
  }

  public void setFwdDesc(String fwdDesc) {
    this.fwdDesc = fwdDesc;
  }

  public RECORD_TYPE getRecordtype() {
    return recordtype;
  }

  public void setRecordtype(RECORD_TYPE recordtype) {
    this.recordtype = recordtype;
  }

}
