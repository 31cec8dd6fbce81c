/*
 * Mutable bean describing one fragment: its numeric identifiers, a timestamp, source, destination
 * and forwarded parties with descriptions and number types, the codec, a start and last sequence
 * number, the last file id, two status flags, the record type, and an in-memory byte buffer. Every
 * field uses a wrapper or reference type, so each starts as null until a setter runs. The only
 * exception is stream, which starts as an empty buffer. The class performs no validation and no
 * copying, so it holds whatever callers put into it.
 */
package pl.solletec.agent.server.models;

import java.io.ByteArrayOutputStream;
import java.util.Date;

import pl.solletec.agent.entities.CODEC;
import pl.solletec.agent.entities.NUMBER_TYPE;
import pl.solletec.agent.entities.RECORD_TYPE;

public class Fragment {
	private Long fsuid;
	private Long runid;
	private Integer streamid;
	private Integer callid;
	private Date datetime;

	private String src;
	private String dest;
	private String srcDesc;
	private String destDesc;
	private NUMBER_TYPE srcType;
	private NUMBER_TYPE destType;
	private CODEC codec;
	/**
	 * startSeq and lastSeq are independent values, and nothing here checks how they relate to each
	 * other.
	 */
	private Integer startSeq;
	private Integer lastSeq;
	private Long lastFileId;
	/**
	 * These are Boolean wrappers, so they start as null rather than false. Unboxing them in an if
	 * statement throws NullPointerException until a setter has run.
	 */
	private Boolean corrupted;
	private Boolean completed;
	private NUMBER_TYPE fwdType;
	private String fwd;
	private String fwdDesc;
	private RECORD_TYPE recordtype;

	/**
	 * Starts empty, so a new fragment already has a buffer that callers can write into.
	 */
	private ByteArrayOutputStream stream = new ByteArrayOutputStream();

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

	public CODEC getCodec() {
		return codec;
	}

	public void setCodec(CODEC codec) {
		this.codec = codec;
	}

	public Integer getLastSeq() {
		return lastSeq;
	}

	public void setLastSeq(Integer lastSeq) {
		this.lastSeq = lastSeq;
	}

	/**
	 * Returns the live buffer rather than a copy, so bytes a caller writes into it accumulate
	 * inside this fragment.
	 */
	public ByteArrayOutputStream getStream() {
		return stream;
	}

	/**
	 * Replaces the buffer, and any earlier bytes are discarded. After a null argument, getStream
	 * returns null.
	 */
	public void setStream(ByteArrayOutputStream stream) {
		this.stream = stream;
	}

	public Integer getStartSeq() {
		return startSeq;
	}

	public void setStartSeq(Integer startSeq) {
		this.startSeq = startSeq;
	}

	public Boolean getCorrupted() {
		return corrupted;
	}

	public void setCorrupted(Boolean corrupted) {
		this.corrupted = corrupted;
	}

	public Long getLastFileId() {
		return lastFileId;
	}

	public void setLastFileId(Long lastFileId) {
		this.lastFileId = lastFileId;
	}

	public Boolean getCompleted() {
		return completed;
	}

	public void setCompleted(Boolean completed) {
		this.completed = completed;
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
