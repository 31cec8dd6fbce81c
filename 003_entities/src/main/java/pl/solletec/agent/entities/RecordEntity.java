/*
 * Maps Records rows that track one recording stream while it is captured. A stream is identified
 * by fsuid, runid, streamid and callid. Each row carries the codec, the time last seen, the last
 * sequence number, the last file identifiers, and the corrupted and completed flags. A row stays
 * open while completed is false. The update queries close open rows by setting both completed and
 * corrupted to true. They act on all open rows, on rows whose lastseen is before a cutoff, or on
 * rows from any runid other than the given one. The matching find queries select the same rows
 * first. RecordDetailsEntity holds the descriptive data through the inverse one-to-one.
 */
package pl.solletec.agent.entities;

import java.io.Serializable;
import java.math.BigInteger;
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
@Table(name = "Records")
@NamedQueries({
    // findAllForwards returns a count (not entities) of rows in one fsuid/runid/callid, ignoring
    // callid 0. findAllByIds matches all four keys, while findAllById omits callid and puts the
    // most recently seen row first. The Timeouted pair uses a strict less-than. With a cutoff of
    // 12:00:00, a row last seen at 11:59:59 is closed and one seen at 12:00:00 is kept. The
    // Session pair closes rows of earlier runs. Passing runid 7 closes open rows of runs 5 and 6
    // but leaves run 7 untouched.
    @NamedQuery(name = "RecordEntity.findAll", query = "SELECT r FROM RecordEntity r"),
    @NamedQuery(name = "RecordEntity.findAllForwards", query = "SELECT count(r) FROM RecordEntity r WHERE r.fsuid = :fsuid AND r.runid = :runid AND r.callid = :callid AND r.callid <> 0"),
    @NamedQuery(name = "RecordEntity.findAllByIds", query = "SELECT r FROM RecordEntity r WHERE r.fsuid = :fsuid AND r.runid = :runid AND r.streamid = :streamid AND r.callid = :callid"),
    @NamedQuery(name = "RecordEntity.findAllById", query = "SELECT r FROM RecordEntity r WHERE r.fsuid = :fsuid AND r.runid = :runid AND r.streamid = :streamid ORDER BY r.lastseen DESC"),
    @NamedQuery(name = "RecordEntity.findAllNotCompleted", query = "SELECT r FROM RecordEntity r WHERE r.completed = FALSE"),
    @NamedQuery(name = "RecordEntity.findAllTimeouted", query = "SELECT r FROM RecordEntity r WHERE r.completed = FALSE AND r.lastseen < :lastseen"),
    @NamedQuery(name = "RecordEntity.findAllNotCompletedSession", query = "SELECT r FROM RecordEntity r WHERE r.completed = FALSE AND r.runid <> :runid"),
    @NamedQuery(name = "RecordEntity.updateNotCompleted", query = "UPDATE RecordEntity r SET r.corrupted = TRUE, r.completed = TRUE WHERE r.completed = FALSE"),
    @NamedQuery(name = "RecordEntity.updateTimeouted", query = "UPDATE RecordEntity r SET r.corrupted = TRUE, r.completed = TRUE WHERE r.completed = FALSE AND r.lastseen < :lastseen"),
    @NamedQuery(name = "RecordEntity.updateNotCompletedSession", query = "UPDATE RecordEntity r SET r.corrupted = TRUE, r.completed = TRUE WHERE r.completed = FALSE AND r.runid <> :runid") })
public class RecordEntity implements Serializable {

  private static final long      serialVersionUID = -4695826673255965973L;

  @Id
  @Basic(optional = false)
  @GeneratedValue(strategy = GenerationType.AUTO)
  private Long                   recordid;

  // Unlike runid, streamid and callid, this column has no index, although every lookup query
  // filters on it.
  @Basic(optional = false)
  @Column(nullable = false)
  private Long                   fsuid;

  @Basic(optional = false)
  @Column(nullable = false)
  @Index
  private Long                   runid;

  @Basic(optional = false)
  @Column(nullable = false)
  @Index
  private Integer                streamid;

  // Value 0 is excluded from the forward count and from RecordDetailsEntity.updateForward, so rows
  // with callid 0 are never grouped as one call.
  @Basic(optional = false)
  @Column(nullable = false)
  @Index
  private Integer                callid;

  // Ordinal mapping stores G711a as 0 and GSM610 as 1. Reordering CODEC would change the meaning
  // of stored rows.
  @Basic(optional = false)
  @Column(nullable = false, updatable = true)
  @Enumerated(EnumType.ORDINAL)
  private CODEC                  codec;

  // Indexed because the timeout queries compare it against a cutoff and findAllById sorts on it.
  // It must be refreshed as data arrives, or an active stream will be closed as timed out.
  @Basic(optional = false)
  @Column(nullable = false, updatable = true)
  @Index
  @Temporal(TemporalType.TIMESTAMP)
  private Date                   lastseen;

  @Basic(optional = false)
  @Column(nullable = false, updatable = true)
  private Integer                lastseq;

  @Basic(optional = false)
  @Column(nullable = false, updatable = true)
  private Long                   lastfileid;

  @Basic(optional = false)
  @Column(nullable = false, updatable = true)
  private BigInteger             lastfid;

  // Set only together with completed by the bulk closing queries. A row closed that way is both
  // completed and corrupted.
  @Basic(optional = false)
  @Column(nullable = false, updatable = true)
  private Boolean                corrupted;

  // Non-null, so new rows must start with an explicit false. Rows left null would match neither
  // completed = FALSE nor completed = TRUE.
  @Basic(optional = false)
  @Column(nullable = false, updatable = true)
  private Boolean                completed;

  // Inverse side (mappedBy), so setting only this field does not persist the link. The
  // recordEntity field of RecordDetailsEntity must be set.
  @OneToOne(mappedBy = "recordEntity", fetch = FetchType.LAZY)
  private RecordDetailsEntity        recordDetailsEntity;

  public Long getRecordid() {
    return recordid;
  }

  public void setRecordid(Long recordid) {
    this.recordid = recordid;
  }

  public Long getFsuid() {
    return fsuid;
  }

  public void setFsuid(Long fsuid) {
    this.fsuid = fsuid;
  }

  public Long getRunid() {
    return runid;
  }

  public void setRunid(Long runid) {
    this.runid = runid;
  }

  public Integer getStreamid() {
    return streamid;
  }

  public void setStreamid(Integer streamid) {
    this.streamid = streamid;
  }

  public Integer getCallid() {
    return callid;
  }

  public void setCallid(Integer callid) {
    this.callid = callid;
  }

  public CODEC getCodec() {
    return codec;
  }

  public void setCodec(CODEC codec) {
    this.codec = codec;
  }

  public Date getLastseen() {
    return lastseen;
  }

  public void setLastseen(Date lastseen) {
    this.lastseen = lastseen;
  }

  public Integer getLastseq() {
    return lastseq;
  }

  public void setLastseq(Integer lastseq) {
    this.lastseq = lastseq;
  }

  public RecordDetailsEntity getRecordDetailsEntity() {
    return recordDetailsEntity;
  }

  public void setRecordDetailsEntity(RecordDetailsEntity recordDetailsEntity) {
    this.recordDetailsEntity = recordDetailsEntity;
  }

  public Long getLastfileid() {
    return lastfileid;
  }

  public void setLastfileid(Long lastfileid) {
    this.lastfileid = lastfileid;
  }

  public Boolean getCorrupted() {
    return corrupted;
  }

  public void setCorrupted(Boolean corrupted) {
    this.corrupted = corrupted;
  }

  public Boolean getCompleted() {
    return completed;
  }

  public void setCompleted(Boolean completed) {
    this.completed = completed;
  }

  public BigInteger getLastfid() {
    return lastfid;
  }

  public void setLastfid(BigInteger lastfid) {
    this.lastfid = lastfid;
  }

}
