/*
 * Pulls call recordings off a PBX's SD card into a local directory and database, checks the
 * product license against the PBX, and copies the PBX's number descriptions into subscriber rows.
 * getPbxRecords resumes from a sync point kept in ServerModel: the filesystem uid, the run id, the
 * last sequence and that sequence's CRC32. It downloads each sequence file, decrypts it with a
 * per-sequence RC4 key and splits its chunks into per-stream fragments of audio and metadata.
 * These become numbered audio files plus RecordEntity and RecordDetailsEntity rows. Around each
 * download the oldest and discardable recordings are deleted to stay under the configured
 * capacity, and open records are closed as corrupted when they time out or sync is lost. The
 * public methods other than the constructor are synchronized and share ServerModel's singleton
 * state.
 */
package pl.solletec.agent.server.controllers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.SocketTimeoutException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Logger;
import java.util.zip.CRC32;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.PersistenceException;
import javax.persistence.QueryTimeoutException;

import net.clarenceho.crypto.RC4;

import pl.solletec.agent.entities.CODEC;
import pl.solletec.agent.entities.LicenseEntity;
import pl.solletec.agent.entities.NUMBER_TYPE;
import pl.solletec.agent.entities.RECORD_TYPE;
import pl.solletec.agent.entities.RecordDetailsEntity;
import pl.solletec.agent.entities.RecordEntity;
import pl.solletec.agent.entities.SubscriberEntity;
import pl.solletec.agent.server.exceptions.EqualsMagicException;
import pl.solletec.agent.server.exceptions.LicenceException;
import pl.solletec.agent.server.exceptions.PbxAuthenticationException;
import pl.solletec.agent.server.exceptions.PbxFileNotFoundException;
import pl.solletec.agent.server.exceptions.PbxFileReceiveException;
import pl.solletec.agent.server.exceptions.PbxOperationException;
import pl.solletec.agent.server.exceptions.WrongLicenceException;
import pl.solletec.agent.server.models.Fragment;
import pl.solletec.agent.server.models.ServerModel;
import pl.solletec.agent.server.pbx.PbxConnection;
import pl.solletec.agent.server.pbx.VIRTUAL_NUMBER;
import pl.solletec.agent.server.pbx.sdcard.META_TYPE;
import pl.solletec.agent.server.pbx.sdcard.SD_STATUS;
import pl.solletec.agent.utils.ByteArraysUtils;
import pl.solletec.agent.utils.FileUtils;
import pl.solletec.agent.utils.SysUID;

/**
 * One instance carries the skip list and the running flag. Its synchronized public methods share
 * the instance monitor, so a license check, a recordings pass and a subscriber refresh on the same
 * controller never overlap. The protected helpers that take an EntityManager begin and commit
 * their own transactions on it. They must therefore be called while no transaction of that manager
 * is active.
 */
public class ServerController {
	/**
	 * Upper size in bytes (524288) of one numbered audio file. When appending a fragment would
	 * pass it, getPbxRecords fills the current file to exactly this size and writes the rest to
	 * the file with the next id.
	 */
	private static final int MAX_RECORD_FILE_LENGTH = 512 * 1024; //512 kB
	/**
	 * Time budget in milliseconds (600000) for one getPbxRecords pass. It is checked only after a
	 * whole sequence is processed, so a pass may run past it by the time one sequence takes.
	 */
	private static final int MAX_METHOD_RUN_TIME = 10 * 60 * 1000; // 600 sek
	private static final Logger LOGGER = Logger.getLogger(ServerController.class.getName());
	/**
	 * Chunks whose 3-byte seq equals this value carry encrypted type-length-value metadata instead
	 * of audio. It is also the largest value the 3-byte field can hold.
	 */
	private static final int META_HEADER = 0xFFFFFF; //16777215
	// Chunk header:
	//	int16_t  size;       // size of the chunk
	//	uint16_t id;         // ID of the stream to which chunk data belongs
	//	uint8_t  seq[3];     // stream seq, META_HEADER for a chunk with meta data
	
	private Boolean running;
	/**
	 * Filesystem sequences that getPbxRecords passes over without downloading. seqDownloadFailed
	 * adds entries, none is ever removed singly, and the whole set is emptied only when
	 * synchronization is lost. Being a plain field, it starts empty with each new controller.
	 */
	private HashSet<BigInteger> seqToSkip = new HashSet<BigInteger>();

	/**
	 * Decides what a missing sequence file means. The last sequence is simply not finished yet, a
	 * sequence within three of the end gets more time, and anything older goes on the skip list.
	 * With fs_seq_end 100, seq 100 only logs; seq 98 gives 98 + 3 = 101 >= 100 and waits; seq 96
	 * gives 99 < 100 and is skipped from then on. The addition wraps modulo UNSIGNED_LONG_MAX + 1
	 * like the other sequence arithmetic.
	 */
	private void seqDownloadFailed(BigInteger seq, BigInteger fs_seq_end) {
		if (seq.equals(fs_seq_end)) {
			LOGGER.info("LAST SEQ (" + seq + "): not finished yet");
			// normal situation while the call is still in progress
			// do nothing
		} else if (seq.add(BigInteger.valueOf(3)).mod(ServerModel.UNSIGNED_LONG_MAX.add(BigInteger.ONE)).compareTo(fs_seq_end) >= 0) {
			LOGGER.info("NEAR-LAST SEQ (" + seq + "): waiting");
			// close to the last seq
			// do nothing
		} else {
			// add seq to list to be skipped
			seqToSkip.add(seq);
			LOGGER.warning("SEQ " + seq + ": to be skipped");
		}
	}
	
	/**
	 * Only reports membership and logs it. The entry stays in the set, so the same seq is skipped
	 * on every later pass until the set is cleared.
	 */
	private boolean seqToBeSkipped(BigInteger seq) {
		boolean toBeSkipped = seqToSkip.contains(seq);
		if (toBeSkipped) {
			LOGGER.severe("SEQ " + seq + " skipped");
		}
		return toBeSkipped;
	}
	
	/**
	 * Tells whether a sequence lies in the PBX's current window, end points included, after first
	 * requiring it to be inside the unsigned range. When start <= end the window is [start, end].
	 * When start > end the counter has wrapped, and the window runs from start up to the maximum
	 * and from zero up to end. For start MAX-1 and end 2, seq MAX and seq 0 are valid, while seq 5
	 * fails both tests and is rejected. A null seq, as from an unset sync point, counts as
	 * invalid.
	 */
	private boolean isSeqValid(BigInteger fs_seq_current, BigInteger fs_seq_start, BigInteger fs_seq_end) throws PbxOperationException {
		if (fs_seq_current == null) return false;
		// check range first
		if (fs_seq_current.compareTo(ServerModel.UNSIGNED_LONG_MIN) < 0 || fs_seq_current.compareTo(ServerModel.UNSIGNED_LONG_MAX) > 0) {
			return false;
		}
		// check if seq is in the range of fs_seq_start <-> fs_seq_end
		if (fs_seq_start.compareTo(fs_seq_end) <= 0) {
			// handles while fs_seq_start is smaller
			if (fs_seq_current.compareTo(fs_seq_start) < 0 || fs_seq_current.compareTo(fs_seq_end) > 0) {
				// out of range
				return false;
			}
		} else {
			// handles while fs_seq_start is bigger
			if (fs_seq_current.compareTo(fs_seq_start) < 0 && fs_seq_current.compareTo(fs_seq_end) > 0) {
				// out of range
				return false;
			}
		}
		return true;
	}

	/**
	 * Measures the recordings directory once at construction, so getPbxRecords can add and
	 * subtract sizes instead of walking the tree. A failure is only logged. The capacity and
	 * discard helpers measure again whenever ServerModel still holds no size.
	 */
	public ServerController() {
		running = Boolean.FALSE;
		try {
			LOGGER.info("Calculating records directory size, this may take some time...");
			ServerModel.getInstance().setRecordsDirectorySize(FileUtils.sizeOfDirectoryAsBigInteger(ServerModel.FILE_RECORDS.getAbsoluteFile()));
			LOGGER.info("Calculating records directory size - done");
		} catch (PbxOperationException e) {
			LOGGER.severe(e.getMessage());
		}
	}

	/**
	 * Verifies the server serial stored in ServerModel against this machine and the connected PBX,
	 * and stores the licensed counts. When all tokens decode to in-range hex numbers, it returns
	 * the result of the checksum comparison. Out-of-range or non-hex values create the license
	 * marker file and throw WrongLicenceException. A serial with neither four nor five
	 * dash-separated tokens throws LicenceException. Authentication failures and timeouts create
	 * their own marker file; like crypto or PBX errors, they end in a false return.
	 */
	public synchronized boolean checkLicense() throws LicenceException {
		try {
			ServerModel serverModel = ServerModel.getInstance();
			PbxConnection connection = serverModel.getConnection();
			// get PBX serial number
			String queryPbxMisc = connection.queryPbxMisc();
			// The misc reply is parsed leniently and the serial is read from misc.serial. A reply
			// without those members raises a runtime exception that none of the catches below
			// handle.
			JsonReader reader = new JsonReader(new StringReader(queryPbxMisc));
			reader.setLenient(true);
			JsonParser jsonParser = new JsonParser();
			JsonObject json_root = jsonParser.parse(reader).getAsJsonObject();
			JsonObject json_misc = json_root.getAsJsonObject("misc");
			String pbxSerial = json_misc.get("serial").getAsString();
			
			// clean file markers
			try {
				// Markers left by an earlier run are removed once the PBX has answered, so a stale
				// marker does not outlive a call that gets this far. forceDelete throws when a
				// marker is absent, which is why each deletion ignores its IOException.
				org.apache.commons.io.FileUtils.forceDelete(ServerModel.FILE_AUTH_EXCEPTION);
			} catch (IOException e) {
			}
			try {
				org.apache.commons.io.FileUtils.forceDelete(ServerModel.FILE_TIMEOUT_EXCEPTION);
			} catch (IOException e) {
			}
			try {
				org.apache.commons.io.FileUtils.forceDelete(ServerModel.FILE_LICENSE_EXCEPTION);
			} catch (IOException e) {
			}

			// check if pbx serial has changed
			LOGGER.info("Current PBX serial no: \"" + pbxSerial + "\"");
			LOGGER.info("Stored PBX serial no: \"" + ServerModel.getInstance().getPbxSerial() + "\"");
			// A changed PBX serial replaces the stored one. The serial also feeds the RC4 key
			// below, so the same license serial decodes differently with another PBX.
			if (!pbxSerial.equals(ServerModel.getInstance().getPbxSerial())) {
				// set new serial
				ServerModel.getInstance().setPbxSerial(pbxSerial);
			}

			// get unique system serial number
			String uniqueNumber = SysUID.getUniqueSerialNumber();

			// create key for RC4
			MessageDigest md = MessageDigest.getInstance("MD5");
			// The MD5 of the machine's unique serial, the PBX serial and a fixed string constant,
			// each as ISO-8859-1 bytes, ties the license to this machine and PBX pair.
			md.reset();
			md.update((uniqueNumber.getBytes("ISO-8859-1")));
			md.update(pbxSerial.getBytes("ISO-8859-1"));
			byte[] mdKey = md.digest("8940ea0feb953f1354c142822c96abded80e8a17".getBytes("ISO-8859-1"));
			
			// The first token's RC4 key is the digest's even-indexed bytes 0, 2, ..., 14, giving 8
			// bytes.
			byte[] keyBuf = new byte[8];
			for (int i = 0; i < 8; ++i) {
				keyBuf[i] = mdKey[2*i];
			}

			// The same MessageDigest is reused for the chained keys and the checksum.
			// digest(byte[]) hashes only its argument here, because each digest call leaves the
			// instance reset.
			md.reset();

			// license serial is a list of dash-separated hex tokens (3 bytes each);
			// each token is RC4-decrypted with a key chained from the previous encrypted token,
			// the last token is a checksum of the encrypted tokens
			
			StringTokenizer tokenizer = new StringTokenizer(ServerModel.getInstance().getServerSerial(), "-");
			// The token count selects the layout. Only the first six hex digits of each token are
			// read. A shorter token raises StringIndexOutOfBoundsException, which is not among the
			// caught types.
			if (tokenizer.countTokens() == 4) {
				// 4 tokens - admin, supervisor, user, check
				String adminTok = tokenizer.nextToken();
				String suTok = tokenizer.nextToken();
				String userTok = tokenizer.nextToken();
				String crcTok = tokenizer.nextToken();

				// Each token becomes three bytes from its hex pairs. Integer.decode("0xC8") is
				// 200, and byteValue() keeps the low 8 bits, so the byte is stored as -56.
				byte[] adminEnc = {
						Integer.decode("0x" + adminTok.substring(0, 2)).byteValue(),
						Integer.decode("0x" + adminTok.substring(2, 4)).byteValue(),
						Integer.decode("0x" + adminTok.substring(4, 6)).byteValue()
					};
				
				// RC4 is a stream cipher, so three encrypted bytes decrypt to three bytes. The
				// admin token is the only one keyed from the machine and PBX digest.
				Key key = new SecretKeySpec(keyBuf, "RC4");
				Cipher cipher = Cipher.getInstance("RC4");
				cipher.init(Cipher.DECRYPT_MODE, key);
				byte[] adminDec = cipher.doFinal(adminEnc);
				
				byte[] suEnc = {
						Integer.decode("0x" + suTok.substring(0, 2)).byteValue(),
						Integer.decode("0x" + suTok.substring(2, 4)).byteValue(),
						Integer.decode("0x" + suTok.substring(4, 6)).byteValue()
					};

				// change key base on admin data
				keyBuf = md.digest(adminEnc);
				// From here on, each key is the full 16-byte MD5 of the previous token's encrypted
				// bytes. A token therefore decodes correctly only when the tokens before it are
				// intact.
				key = new SecretKeySpec(keyBuf, "RC4");
				cipher = Cipher.getInstance("RC4");
				cipher.init(Cipher.DECRYPT_MODE, key);
				byte[] suDec = cipher.doFinal(suEnc);

				byte[] userEnc = {
						Integer.decode("0x" + userTok.substring(0, 2)).byteValue(),
						Integer.decode("0x" + userTok.substring(2, 4)).byteValue(),
						Integer.decode("0x" + userTok.substring(4, 6)).byteValue()
					};

				// change key base on su data
				keyBuf = md.digest(suEnc);
				key = new SecretKeySpec(keyBuf, "RC4");
				cipher = Cipher.getInstance("RC4");
				cipher.init(Cipher.DECRYPT_MODE, key);
				byte[] userDec = cipher.doFinal(userEnc);

				byte[] crcEnc = {
						Integer.decode("0x" + crcTok.substring(0, 2)).byteValue(),
						Integer.decode("0x" + crcTok.substring(2, 4)).byteValue(),
						Integer.decode("0x" + crcTok.substring(4, 6)).byteValue()
					};

				// The check token must equal the first three bytes of the MD5 over all encrypted
				// value tokens in order. The loop compares every byte rather than stopping at the
				// first difference.
				md.reset();
				md.update(adminEnc);
				md.update(suEnc);
				md.update(userEnc);
				byte[] crcDec = md.digest();

				// check CRC
				boolean rVal = true;
				for (int index = 0; index < crcEnc.length; ++index) {
					rVal = (rVal && crcEnc[index] == crcDec[index]);
				}
				
				// check integer ranges
				try {
					// Each decrypted triple is read as text in the platform charset and parsed as
					// hex, so the bytes "7FF" give 2047. Anything that is not a hex number raises
					// NumberFormatException, which becomes WrongLicenceException below.
					int admin = Integer.parseInt(new String(adminDec), 16);
					int supervisor = Integer.parseInt(new String(suDec), 16);
					int user = Integer.parseInt(new String(userDec), 16);
					
					// Three hex digits top out at FFF = 4095, the supervisor and user ceiling.
					// admin must be between 1 and 2047.
					if (admin < 1 || admin > 2047 || supervisor < 0 ||
						supervisor > 4095 || user < 0 || user > 4095) {
						throw new WrongLicenceException();						
					} else {
						// save licence details in database
						EntityManager manager = null;
						Object result = null;
						try {
							// The counts go into the first LicenseEntity the named query returns,
							// updated in place. A new entity is created when the lookup finds
							// nothing or fails; failures are logged and treated as no row.
							manager = ServerModel.getInstance().getEntityManagerFactory().createEntityManager();
							manager.getTransaction().begin();
							try {
								result = manager.createNamedQuery("LicenseEntity.findAll").
									setMaxResults(1).
									getSingleResult();
							} catch (NoResultException e) {
								LOGGER.severe(e.getMessage());
							} catch (QueryTimeoutException e) {
								LOGGER.severe(e.getMessage());
							} catch (PersistenceException e) {
								LOGGER.severe(e.getMessage());
							}
							if (result != null && result instanceof LicenseEntity) {
								((LicenseEntity)result).setAdmin(admin);
								((LicenseEntity)result).setSupervisor(supervisor);
								((LicenseEntity)result).setUser(user);
								manager.merge((LicenseEntity)result);
							} else {
								LicenseEntity lic = new LicenseEntity();
								lic.setId(null);
								lic.setAdmin(admin);
								lic.setSupervisor(supervisor);
								lic.setUser(user);
								manager.persist(lic);
							}
						} finally {
							// The commit runs in finally, so the change is written on any exit
							// that leaves the transaction active. Commit and close errors are
							// logged, not thrown.
							if (manager != null) {
								try {
									if (manager.getTransaction().isActive()) {
										manager.getTransaction().commit();
									}
									manager.close();
								} catch (Exception e) {
									LOGGER.severe(e.getMessage());
								}
							}
						}
					}
				} catch (NumberFormatException e) {
					throw new WrongLicenceException();
				}
				// The counts are already stored at this point. The caller learns from this value
				// whether the check token matched.
				return rVal;

			} else if (tokenizer.countTokens() == 5) {
				// 5 tokens - admin, arv, supervisor, user, check
				String adminTok = tokenizer.nextToken();
				String arvTok = tokenizer.nextToken();
				String suTok = tokenizer.nextToken();
				String userTok = tokenizer.nextToken();
				String crcTok = tokenizer.nextToken();

				// The five-token layout puts the arv token between admin and supervisor. It is
				// decoded with the key chained from admin, and supervisor's key is chained from
				// arv instead.
				byte[] adminEnc = {
						Integer.decode("0x" + adminTok.substring(0, 2)).byteValue(),
						Integer.decode("0x" + adminTok.substring(2, 4)).byteValue(),
						Integer.decode("0x" + adminTok.substring(4, 6)).byteValue()
					};
				
				Key key = new SecretKeySpec(keyBuf, "RC4");
				Cipher cipher = Cipher.getInstance("RC4");
				cipher.init(Cipher.DECRYPT_MODE, key);
				byte[] adminDec = cipher.doFinal(adminEnc);

				byte[] arvEnc = {
						Integer.decode("0x" + arvTok.substring(0, 2)).byteValue(),
						Integer.decode("0x" + arvTok.substring(2, 4)).byteValue(),
						Integer.decode("0x" + arvTok.substring(4, 6)).byteValue()
					};

				// change key base on admin data
				keyBuf = md.digest(adminEnc);
				key = new SecretKeySpec(keyBuf, "RC4");
				cipher = Cipher.getInstance("RC4");
				cipher.init(Cipher.DECRYPT_MODE, key);
				byte[] arvDec = cipher.doFinal(arvEnc);
				
				byte[] suEnc = {
						Integer.decode("0x" + suTok.substring(0, 2)).byteValue(),
						Integer.decode("0x" + suTok.substring(2, 4)).byteValue(),
						Integer.decode("0x" + suTok.substring(4, 6)).byteValue()
					};
				
				// change key base on arv data
				keyBuf = md.digest(arvEnc);
				key = new SecretKeySpec(keyBuf, "RC4");
				cipher = Cipher.getInstance("RC4");
				cipher.init(Cipher.DECRYPT_MODE, key);
				byte[] suDec = cipher.doFinal(suEnc);

				byte[] userEnc = {
						Integer.decode("0x" + userTok.substring(0, 2)).byteValue(),
						Integer.decode("0x" + userTok.substring(2, 4)).byteValue(),
						Integer.decode("0x" + userTok.substring(4, 6)).byteValue()
					};

				// change key base on su data
				keyBuf = md.digest(suEnc);
				key = new SecretKeySpec(keyBuf, "RC4");
				cipher = Cipher.getInstance("RC4");
				cipher.init(Cipher.DECRYPT_MODE, key);
				byte[] userDec = cipher.doFinal(userEnc);

				byte[] crcEnc = {
						Integer.decode("0x" + crcTok.substring(0, 2)).byteValue(),
						Integer.decode("0x" + crcTok.substring(2, 4)).byteValue(),
						Integer.decode("0x" + crcTok.substring(4, 6)).byteValue()
					};

				// Here the checksum covers all four encrypted value tokens.
				md.reset();
				md.update(adminEnc);
				md.update(arvEnc);
				md.update(suEnc);
				md.update(userEnc);
				byte[] crcDec = md.digest();

				// check CRC
				boolean rVal = true;
				for (int index = 0; index < crcEnc.length; ++index) {
					rVal = (rVal && crcEnc[index] == crcDec[index]);
				}
				
				// check integer ranges
				try {
					int admin = Integer.parseInt(new String(adminDec), 16);
					int arv_id = Integer.parseInt(new String(arvDec), 16);
					int supervisor = Integer.parseInt(new String(suDec), 16);
					int user = Integer.parseInt(new String(userDec), 16);
					
					// arv shares the 0..4095 range of the other non-admin counts.
					if (admin < 1 || admin > 2047 || arv_id < 0 ||
						arv_id > 4095 || supervisor < 0 ||
						supervisor > 4095 || user < 0 || user > 4095) {
						throw new WrongLicenceException();						
					} else {
						// save licence details in database
						EntityManager manager = null;
						Object result = null;
						try {
							manager = ServerModel.getInstance().getEntityManagerFactory().createEntityManager();
							manager.getTransaction().begin();
							try {
								// Unlike the four-token path, lookup failures here are dropped
								// without a log and simply lead to a new entity.
								result = manager.createNamedQuery("LicenseEntity.findAll").
									setMaxResults(1).
									getSingleResult();
							} catch (NoResultException e) {
							} catch (QueryTimeoutException e) {
							} catch (PersistenceException e) {
							}
							// arv and supervisor share one stored value, with arv shifted above
							// the 12 supervisor bits. arv 3 with supervisor 5 is stored as 3 << 12
							// | 5 = 12293.
							if (result != null && result instanceof LicenseEntity) {
								((LicenseEntity)result).setAdmin(admin);
								((LicenseEntity)result).setSupervisor(arv_id << 12 | supervisor);
								((LicenseEntity)result).setUser(user);
								manager.merge((LicenseEntity)result);
							} else {
								LicenseEntity lic = new LicenseEntity();
								lic.setId(null);
								lic.setAdmin(admin);
								lic.setSupervisor(arv_id << 12 | supervisor);
								lic.setUser(user);
								manager.persist(lic);
							}
						} finally {
							if (manager != null) {
								if (manager.getTransaction().isActive()) {
									manager.getTransaction().commit();
								}
								manager.close();
							}
						}
					}
				} catch (NumberFormatException e) {
					throw new WrongLicenceException();
				}
				return rVal;				
			} else {
				throw new LicenceException();
			}
		} catch (WrongLicenceException e) {
			// touch file marker
			try {
				// A bad license always leaves a fresh license marker. Any older one is removed, a
				// new empty file is created, and the exception is passed on to the caller.
				org.apache.commons.io.FileUtils.forceDelete(ServerModel.FILE_LICENSE_EXCEPTION);
			} catch (IOException e1) {
			}
			try {
				ServerModel.FILE_LICENSE_EXCEPTION.createNewFile();
			} catch (IOException ee) {
				LOGGER.severe(ee.getMessage());
			}
			throw e;
		} catch (PbxAuthenticationException e) {
			// On a PBX authentication failure, the timeout marker is replaced by the auth marker
			// and the method falls through to return false.
			try {
				org.apache.commons.io.FileUtils.forceDelete(ServerModel.FILE_TIMEOUT_EXCEPTION);
			} catch (IOException e1) {
			}
			try {
				ServerModel.FILE_AUTH_EXCEPTION.createNewFile();
			} catch (IOException ee) {
				LOGGER.severe(ee.getMessage());
			}
		} catch (PbxOperationException e) {
			LOGGER.severe(e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			LOGGER.severe(e.getMessage());
		} catch (UnsupportedEncodingException e) {
			LOGGER.severe(e.getMessage());
		} catch (NoSuchPaddingException e) {
			LOGGER.severe(e.getMessage());
		} catch (InvalidKeyException e) {
			LOGGER.severe(e.getMessage());
		} catch (IllegalBlockSizeException e) {
			LOGGER.severe(e.getMessage());
		} catch (BadPaddingException e) {
			LOGGER.severe(e.getMessage());
		} catch (SocketTimeoutException e) {
			// A socket timeout swaps the auth marker for the timeout marker, the reverse of the
			// authentication case.
			try {
				org.apache.commons.io.FileUtils.forceDelete(ServerModel.FILE_AUTH_EXCEPTION);
			} catch (IOException e1) {
			}
			try {
				ServerModel.FILE_TIMEOUT_EXCEPTION.createNewFile();
			} catch (IOException ee) {
				LOGGER.severe(ee.getMessage());
			}
		}
		// Every caught failure other than WrongLicenceException ends here.
		return false;
	}

	/**
	 * Downloads and stores the PBX recordings written since the stored sync point. Each filesystem
	 * sequence file is fetched, decrypted with its own RC4 key and split into chunks, which are
	 * gathered per stream into Fragment objects. Their audio is appended to files under
	 * FILE_RECORDS, and their metadata creates or updates RecordEntity and RecordDetailsEntity
	 * rows. After each sequence the sync point and its CRC32 are saved, so an interrupted pass
	 * resumes where it stopped. A pass ends at the PBX's last sequence, on a failed download, or
	 * after MAX_METHOD_RUN_TIME.
	 */
	public synchronized void getPbxRecords() {
		long methodStartTime = new Date().getTime();
		EntityManager manager = null;
		try {
			manager = ServerModel.getInstance().getEntityManagerFactory().createEntityManager();

			// The SD reply supplies sd[0].status and, under fileSystem, the uid, the runId and the
			// start and end sequence numbers held on the card.
			JsonReader reader = new JsonReader(new StringReader(ServerModel.getInstance().getConnection().queryPbxSD()));
			reader.setLenient(true);
			JsonParser jsonParser = new JsonParser();
			JsonObject json_root = jsonParser.parse(reader).getAsJsonObject();
			JsonArray json_sd = json_root.getAsJsonArray("sd");
			JsonObject json_sdcard = json_sd.get(0).getAsJsonObject();
			// The status number is used as an SD_STATUS ordinal. A number outside the enum raises
			// ArrayIndexOutOfBoundsException, which passes out of this method after the finally
			// block.
			SD_STATUS sd_status = SD_STATUS.values()[json_sdcard.get("status").getAsInt()];

			if (sd_status == SD_STATUS.OK) {
				LOGGER.info("SD card OK");
				JsonObject json_filesystem = json_sdcard.getAsJsonObject("fileSystem");
				JsonObject json_start = json_filesystem.getAsJsonObject("start");
				JsonObject json_end = json_filesystem.getAsJsonObject("end");

				BigInteger fs_uid = json_filesystem.get("uid").getAsBigInteger();
				BigInteger fs_runid = json_filesystem.get("runId").getAsBigInteger();
				BigInteger fs_seq_start = json_start.get("seq").getAsBigInteger();
				// The first sequence to download. It starts as the PBX's oldest sequence unless
				// the stored sync point below allows a later one.
				BigInteger fs_seq_start_mod = fs_seq_start;
				BigInteger fs_seq_end = json_end.get("seq").getAsBigInteger();
				BigInteger fs_seq_current;
				BigInteger fs_seq_counter;
				
				long runid, magic;
				int size;
				
				// Resuming needs all four sync values. With any of them missing, the pass starts
				// at fs_seq_start and leaves the skip list and open records alone.
				if ( ServerModel.getInstance().getSyncFsUid() != null &&
					 ServerModel.getInstance().getSyncRunId() != null &&
					 ServerModel.getInstance().getSyncStreamSeq() != null &&
					 ServerModel.getInstance().getSyncStreamSeqCRC() != null) {
					// stored SyncSeq is one past the last seq on the PBX
					// this could happen after PBX restart
					if ( ServerModel.getInstance().getSyncStreamSeq().equals(fs_seq_end.add(BigInteger.ONE).mod(ServerModel.UNSIGNED_LONG_MAX.add(BigInteger.ONE))) ) {
						// With fs_seq_end 100 and a stored sync seq of 101, the stored value is
						// pulled back to 100. It then lies inside the window again and is checked
						// below instead of forcing a full resync.
						LOGGER.warning("SEQ " + ServerModel.getInstance().getSyncStreamSeq().toString() + " lost after PBX restart!");
						ServerModel.getInstance().setSyncStreamSeq(fs_seq_end);
					}
					LOGGER.info("FsUidChanged = " + !ServerModel.getInstance().getSyncFsUid().equals(fs_uid) +
								", RunIdChanged = " + !ServerModel.getInstance().getSyncRunId().equals(fs_runid) +
								", SyncSeq = " + ServerModel.getInstance().getSyncStreamSeq() +
								", SyncSeqOutOfRange = " + !isSeqValid(ServerModel.getInstance().getSyncStreamSeq(), fs_seq_start, fs_seq_end));
					// Same filesystem, same run, and a stored seq still on the card: resume. The
					// stored seq is the last one processed, so it is downloaded again and its
					// CRC32 compared with the stored one. A match moves the start one past it, so
					// stored 57 starts at 58; a mismatch or failed download processes 57 again.
					if ( ServerModel.getInstance().getSyncFsUid().equals(fs_uid) &&
						 ServerModel.getInstance().getSyncRunId().equals(fs_runid) &&
						 isSeqValid(ServerModel.getInstance().getSyncStreamSeq(), fs_seq_start, fs_seq_end) ) {
						fs_seq_start_mod = ServerModel.getInstance().getSyncStreamSeq();
						if (!seqToBeSkipped(fs_seq_start_mod)) {
							// check CRC
							try {
								CRC32 crc32 = new CRC32();
								byte[] syncBuf = receiveFile(fs_uid, fs_seq_start_mod, fs_seq_end);
								if (syncBuf != null) {
									crc32.update(syncBuf);
									if ( crc32.getValue() == ServerModel.getInstance().getSyncStreamSeqCRC().longValue() ) {
										fs_seq_start_mod = fs_seq_start_mod.add(BigInteger.ONE).mod(ServerModel.UNSIGNED_LONG_MAX.add(BigInteger.ONE));
									}
								}
							} catch (PbxOperationException e) {
								LOGGER.severe(e.getMessage());
							}
						} else {
							// A stored seq on the skip list is passed without a download.
							fs_seq_start_mod = fs_seq_start_mod.add(BigInteger.ONE).mod(ServerModel.UNSIGNED_LONG_MAX.add(BigInteger.ONE));
						}
					} else {
						// synchronization lost, need to go back and do it again
						LOGGER.info("Clearing list of seqs to be skipped.");
						// The filesystem or run changed, or the stored seq fell off the card. The
						// skip list and every unfinished record are reset, because neither can be
						// matched to the new state.
						seqToSkip.clear();
						// mark not completed records as completed and corrupted
						updateCorrupted(manager);
						// A new run on the same filesystem whose stored seq is still present
						// continues after it. Otherwise everything still on the card is fetched
						// again from fs_seq_start.
						if ( ServerModel.getInstance().getSyncFsUid().equals(fs_uid) &&
									 isSeqValid(ServerModel.getInstance().getSyncStreamSeq(), fs_seq_start, fs_seq_end) ) {
							fs_seq_start_mod = ServerModel.getInstance().getSyncStreamSeq().add(BigInteger.ONE).mod(ServerModel.UNSIGNED_LONG_MAX.add(BigInteger.ONE));
						} else {
							// set fs_seq_start_mod = fs_seq_start
							fs_seq_start_mod = fs_seq_start;
						}
					}
				}
				// The identifiers are held in memory here. They reach the sync file only through
				// saveSyncFile after a sequence is processed.
				ServerModel.getInstance().setSyncFsUid(fs_uid);
				ServerModel.getInstance().setSyncRunId(fs_runid);
				
				// A start outside the window means the stored seq was the last one and was
				// verified, e.g. start 101 with the card holding 0 to 100, so there is nothing
				// new. Otherwise the count of sequences to fetch includes both ends: start 58 and
				// end 100 give 43. With a wrap, start MAX-1 and end 1 give MAX - (MAX-1) + 1 + 2 =
				// 4, namely MAX-1, MAX, 0 and 1.
				if (!isSeqValid(fs_seq_start_mod, fs_seq_start, fs_seq_end)) {
					// nothing more to do now
					LOGGER.info("Nothing more to do");
					return;
				}

				// calculate number of FS
				if (fs_seq_start_mod.compareTo(fs_seq_end) <= 0) {
					// no wrap-around, fs_seq_end is also processed
					fs_seq_counter = fs_seq_end.subtract(fs_seq_start_mod).add(BigInteger.ONE);
				} else {
					// seq wrapped around UNSIGNED_LONG_MAX, fs_seq_end is also processed
					fs_seq_counter = ServerModel.UNSIGNED_LONG_MAX.subtract(fs_seq_start_mod).add(fs_seq_end).add(BigInteger.valueOf(2));
				}
				
				// Holds the fragments of the current sequence file, keyed by filesystem uid, run
				// id and stream id. The map is cleared for each file, so a call spread over
				// several files is continued through the database record restored below.
				Map<BigInteger, Fragment> map = new HashMap<BigInteger, Fragment>();

				for (BigInteger fs_seq_index = BigInteger.ZERO; fs_seq_index.compareTo(fs_seq_counter) < 0; fs_seq_index = fs_seq_index.add(BigInteger.ONE)) {
					// The index is added to the start and wrapped modulo UNSIGNED_LONG_MAX + 1, so
					// the walk goes MAX, 0, 1 when it crosses the top.
					fs_seq_current = fs_seq_start_mod.add(fs_seq_index).mod(ServerModel.UNSIGNED_LONG_MAX.add(BigInteger.ONE));
					if (!seqToBeSkipped(fs_seq_current)) {
						ByteArrayInputStream bis = null;
						byte[] recBuf;
						CRC32 crc32 = new CRC32();
						// A missing file ends the whole pass through PbxFileReceiveException
						// before the sync point moves. The next pass retries this seq unless
						// seqDownloadFailed has put it on the skip list.
						if ((recBuf = receiveFile(fs_uid, fs_seq_current, fs_seq_end)) == null) {
							throw new PbxFileReceiveException();
						}
						// The CRC32 is taken over the raw encrypted file and becomes the stored
						// sync CRC once this seq is done.
						crc32.update(recBuf);
						bis = new ByteArrayInputStream(recBuf);

						// Space for the whole file is made before anything is written, which may
						// delete the oldest recordings.
						updateRecordsDirectoryCapacity(manager, recBuf.length);

						try {
							// One RC4 instance decrypts this file's metadata, audio and end magic
							// as a single keystream in file order, so every encrypted byte must
							// pass through it, even one that is discarded. The 8-byte magic, the
							// 8-byte run id and each chunk's size, stream id and seq fields are
							// read as plain bytes.
							RC4 rc4 = new RC4(getRC4Key(fs_seq_current), 256);
							byte[] magicB = new byte[8];
							byte[] runidB = new byte[8];
							bis.read(magicB); //magic
							bis.read(runidB); //runid
							magic = ByteArraysUtils.ByteArray2Long(magicB);
							runid = ByteArraysUtils.ByteArray2Long(runidB);
							
							map.clear();

							while (true) {
								byte[] sizeB = new byte[2];
								// A zero size or the end of the buffer ends the chunk list.
								if (bis.read(sizeB) < 0 || sizeB[0] == 0 && sizeB[1] == 0) {
									break;
								}
								// The size counts the stream id, the seq and the payload, so after
								// the two subtractions below it is the payload length. A size of
								// 15 leaves 10 bytes of payload.
								size = ByteArraysUtils.ByteArray2Short(sizeB);
								byte[] streamIdB = new byte[2];
								
								bis.read(streamIdB); //stream id
								int streamId;
								size -= 2;
								streamId = ByteArraysUtils.ByteArray2Short(streamIdB);

								byte[] streamSeqB = new byte[3];
								
								bis.read(streamSeqB); //stream seq no
								int streamSeq;
								size -= 3;
								streamSeq = ByteArraysUtils.Bytes2Int(streamSeqB);

								// The key joins the three ids as 16, 16 and 8 hex digits. Fs uid
								// 1, run id 2 and stream 3 give 0000000000000001, then
								// 0000000000000002, then 00000003, read as one hex number. A
								// negative run id is formatted as its two's-complement hex.
								BigInteger hash = new BigInteger(String.format("%016x%016x%08x", fs_uid, runid, streamId), 16);
								// A stream seen for the first time in this file starts incomplete
								// and corrupted, on file id 0, with type NORMAL. META_SOS and
								// META_EOS entries change the flags later.
								if (!map.containsKey(hash)) {
									map.put(hash, new Fragment());
									map.get(hash).setCompleted(false);
									map.get(hash).setCorrupted(true);
									map.get(hash).setFsuid(fs_uid.longValue());
									map.get(hash).setRunid(runid);
									map.get(hash).setStreamid(streamId);
									//Restoring record data if record exists 
									map.get(hash).setLastFileId(0L);
									map.get(hash).setLastSeq(streamSeq);
									map.get(hash).setRecordtype(RECORD_TYPE.NORMAL);
									
									// An existing record for the same fs uid, run id and stream id
									// is continued only if it was last written no more than ten
									// sequences before this one, so a stream id reused by a later
									// call starts fresh. With lastfid 50, current 55 gives 60 >=
									// 55 and restores it, but current 70 does not. When lastfid is
									// not below current, lastfid - UNSIGNED_LONG_MAX >= current
									// holds only for lastfid MAX and current 0. Equal values, as
									// when a seq is processed again, restore nothing.
									try {
										manager.getTransaction().begin();
										RecordEntity entity = (RecordEntity) manager.createNamedQuery("RecordEntity.findAllById")
											.setParameter("fsuid", fs_uid)
											.setParameter("runid", runid)
											.setParameter("streamid", streamId)
											.setMaxResults(1)
											.getSingleResult();
										boolean update = false;
										if (entity.getLastfid().compareTo(fs_seq_current) < 0) {
											update = (entity.getLastfid().add(BigInteger.TEN).compareTo(fs_seq_current) >= 0);
										} else {
											//if lastfid is equal UNSIGNED_LONG_MAX and current is 0
											update = (entity.getLastfid().subtract(ServerModel.UNSIGNED_LONG_MAX).compareTo(fs_seq_current) >= 0);
										}
										if (update) {
											map.get(hash).setCallid(entity.getCallid());
											map.get(hash).setCodec(entity.getCodec());
											map.get(hash).setCompleted(entity.getCompleted());
											map.get(hash).setCorrupted(entity.getCorrupted());
											map.get(hash).setDatetime(entity.getRecordDetailsEntity().getDatetime());
											map.get(hash).setDest(entity.getRecordDetailsEntity().getDest());
											map.get(hash).setDestDesc(entity.getRecordDetailsEntity().getDestDesc());
											map.get(hash).setDestType(entity.getRecordDetailsEntity().getDestType());
											map.get(hash).setLastSeq(entity.getLastseq());
											map.get(hash).setSrc(entity.getRecordDetailsEntity().getSrc());
											map.get(hash).setSrcDesc(entity.getRecordDetailsEntity().getSrcDesc());
											map.get(hash).setSrcType(entity.getRecordDetailsEntity().getSrcType());
											map.get(hash).setLastFileId(entity.getLastfileid());
											map.get(hash).setFwd(entity.getRecordDetailsEntity().getFwd());
											map.get(hash).setFwdDesc(entity.getRecordDetailsEntity().getFwdDesc());
											map.get(hash).setFwdType(entity.getRecordDetailsEntity().getFwdType());
											map.get(hash).setRecordtype(entity.getRecordDetailsEntity().getRecordtype());
										}
									} catch (NoResultException e) {
									} catch (Exception e) {
									} finally {
										// No matching row, or any lookup error, leaves the
										// defaults set above. The lookup only reads, so the commit
										// just ends the transaction before the next begin.
										if (manager != null && manager.getTransaction().isActive()) {
											manager.getTransaction().commit();
										}
									}
								}
								// A metadata chunk holds encrypted entries of a 1-byte type, a
								// 2-byte length and that many data bytes. Entries are read until
								// the payload size is used up, with size shrinking by each field
								// read.
								if (streamSeq == META_HEADER) {
									int dataType = -1;
									int dataLen = -1;
									do {
										byte[] dataTypeB = new byte[1];
										byte[] dataLenB = new byte[2];
										bis.read(dataTypeB);
										dataTypeB = rc4.rc4(dataTypeB);
										--size;
										dataType = ByteArraysUtils.Bytes2Int(dataTypeB);
										bis.read(dataLenB);
										dataLenB = rc4.rc4(dataLenB);
										size -= 2;
										dataLen = ByteArraysUtils.ByteArray2Short(dataLenB);

										// A length that is negative or longer than what remains
										// ends this chunk's metadata.
										if (dataLen > size || dataLen < 0) {
											if (size > 0) {
												byte[] bb = new byte[size];
												int x = bis.read(bb);
												size -= x;
												// keep the RC4 stream in sync
												bb = rc4.rc4(bb);
											}
											break;
										}
										
										byte[] data = new byte[dataLen];
										int x = 0;
										// A read at the end of the buffer stops the entry loop.
										if ((x = bis.read(data)) < 0) {
											break;
										}
										size -= x;
										data = rc4.rc4(data);

										// If updateMetaData throws IllegalArgumentException, the
										// seq may go on the skip list and the exception is
										// rethrown. None of the catches in this method take it, so
										// it ends the pass before the sync point moves.
										try {
											updateMetaData(map.get(hash), dataType, data);
										} catch (IllegalArgumentException e) {
											seqDownloadFailed(fs_seq_current, fs_seq_end);
											throw e;
										}
									} while (size > 0);
									map.get(hash).setStreamid(streamId);

								} else {
									// Audio payload is decrypted and appended to the stream's
									// buffer, and the chunk seq becomes the fragment's last seq. A
									// negative size, from a size field under 5, stops reading
									// chunks from this file.
									if (size >= 0) {
										byte[] data = new byte[size];
										bis.read(data);
										data = rc4.rc4(data);
										map.get(hash).getStream().write(data);
										map.get(hash).setStreamid(streamId);
										map.get(hash).setLastSeq(streamSeq);
									} else {
										break;
									}
								}
							}
							

							// The encrypted 4-byte end magic after the chunks must equal the low
							// 32 bits of the leading magic: magic 0x1122334455667788 expects
							// 0x55667788. A mismatch, logged as a wrong password, skips writing
							// every fragment of this file.
							try {
								manager.getTransaction().begin();
								try {
									magicB = new byte[4];
									bis.read(magicB);
									magicB = rc4.rc4(magicB);
								} catch (Exception e) {
									throw new EqualsMagicException();
								}
	
								int end_magic = ByteArraysUtils.ByteArray2Int(magicB);
								if (end_magic != ((int)(magic & 0xFFFFFFFFL))) {
									throw new EqualsMagicException();
								}
	
								// %X prints a negative long in two's complement, so run id -1 is
								// stored as the unsigned value FFFFFFFFFFFFFFFF, 2^64 - 1.
								ServerModel.getInstance().setSyncRunId(new BigInteger(String.format("%X", runid), 16));
	
								for (BigInteger key : map.keySet()) {
									RecordEntity recordEntity = null;
									
									if (map.get(key).getCallid() == null) {
										continue; //filter out broken records
									}
									
									// Audio goes to FILE_RECORDS/fsuid/runid/streamid/callid/, in
									// files named by the 20-digit zero-padded file id, e.g.
									// 00000000000000000003. getRecordPath builds the same
									// directory.
									File recFile = new File(	ServerModel.FILE_RECORDS.getAbsolutePath() + File.separator
											+ map.get(key).getFsuid() + File.separator 
											+ map.get(key).getRunid() + File.separator 
											+ map.get(key).getStreamid() + File.separator
											+ map.get(key).getCallid(), 
											String.format("%020d", map.get(key).getLastFileId()));
									recFile.getParentFile().mkdirs();
									long length = recFile.length();
									// Appending stays within MAX_RECORD_FILE_LENGTH. With 512000
									// bytes already in the file and 20000 new, 12288 bytes fill it
									// to 524288, the file id moves on, and the other 7712 bytes
									// start the next file.
									if (length + map.get(key).getStream().size() <= MAX_RECORD_FILE_LENGTH) {
										try (FileOutputStream fos = new FileOutputStream(recFile, true)) {
											fos.write(map.get(key).getStream().toByteArray());
										}
									} else {
										try (FileOutputStream fos = new FileOutputStream(recFile, true)) {
											fos.write(map.get(key).getStream().toByteArray(), 0, (int)(MAX_RECORD_FILE_LENGTH - length));
										}
										map.get(key).setLastFileId(map.get(key).getLastFileId() + 1);
										try (FileOutputStream fos = new FileOutputStream(new File(recFile.getParentFile(), String.format("%020d", map.get(key).getLastFileId())))) {
											fos.write(map.get(key).getStream().toByteArray(), (int)(MAX_RECORD_FILE_LENGTH - length), map.get(key).getStream().size() - (int)(MAX_RECORD_FILE_LENGTH - length));
										}
									}
	
									// The tracked directory size grows by the whole buffer,
									// including any part written to the next file, instead of
									// rescanning the tree.
									ServerModel.getInstance().addToRecordsDirectorySize(new BigInteger(String.valueOf(map.get(key).getStream().size())));
	
									// Existing records are found by fs uid, run id, stream id and
									// call id. No row, or any other lookup error, leads to a new
									// record.
									try {
										
										recordEntity = (RecordEntity) manager.createNamedQuery(
															"RecordEntity.findAllByIds")
														           .setParameter("fsuid", map.get(key).getFsuid())
														           .setParameter("runid", map.get(key).getRunid())
														           .setParameter("streamid", map.get(key).getStreamid())
														           .setParameter("callid", map.get(key).getCallid())
														           .getSingleResult();
									} catch (NoResultException e) {
										recordEntity = null;
									} catch (Exception e) {
										recordEntity = null;
										LOGGER.severe("--> Strange exception: " + map.get(key).getFsuid() + ", " + map.get(key).getRunid() + ", " + map.get(key).getStreamid() + ", " + map.get(key).getCallid() );
										LOGGER.severe("--> Strange exception: " + map.get(key).getDest() + ", " + map.get(key).getSrc() + ", " + map.get(key).getDatetime());
									}
									if (recordEntity == null && map.get(key).getLastSeq() != null) {
										recordEntity = new RecordEntity();
										recordEntity.setRecordid(null);
										recordEntity.setCallid(map.get(key).getCallid());
										recordEntity.setCodec(map.get(key).getCodec());
										recordEntity.setCompleted(map.get(key).getCompleted());
										recordEntity.setCorrupted(map.get(key).getCorrupted());
										recordEntity.setFsuid(map.get(key).getFsuid());
										recordEntity.setLastfileid(map.get(key).getLastFileId());
										recordEntity.setLastseen(new Date());
										recordEntity.setLastseq(map.get(key).getLastSeq());
										recordEntity.setRunid(map.get(key).getRunid());
										recordEntity.setStreamid(map.get(key).getStreamid());
										// lastfid is the seq this record was last written from;
										// the restore window above compares against it.
										recordEntity.setLastfid(fs_seq_current);
	
										RecordDetailsEntity recordDetailsEntity = new RecordDetailsEntity();
										recordDetailsEntity.setRecordDetailsId(null);
										recordDetailsEntity.setDatetime(map.get(key).getDatetime());
										recordDetailsEntity.setDest((map.get(key).getDest() != null ? map.get(key).getDest() : ""));
										recordDetailsEntity.setDestDesc((map.get(key).getDestDesc() != null ? map.get(key).getDestDesc() : ""));
										recordDetailsEntity.setDestType(map.get(key).getDestType());
										// The duration starts at -1 until updateDuration measures
										// the files, and the forward count starts at 1.
										recordDetailsEntity.setDuration(-1);
										recordDetailsEntity.setForward(1);
										recordDetailsEntity.setSrc((map.get(key).getSrc() != null ? map.get(key).getSrc() : ""));
										recordDetailsEntity.setSrcDesc((map.get(key).getSrcDesc() != null ? map.get(key).getSrcDesc() : ""));
										recordDetailsEntity.setSrcType(map.get(key).getSrcType());
										recordDetailsEntity.setFwd((map.get(key).getFwd() != null ? map.get(key).getFwd() : ""));
										recordDetailsEntity.setFwdDesc((map.get(key).getFwdDesc() != null ? map.get(key).getFwdDesc() : ""));
										recordDetailsEntity.setFwdType(map.get(key).getFwdType() != null ? map.get(key).getFwdType() : NUMBER_TYPE.INTERNAL);
										recordDetailsEntity.setRecordtype((map.get(key).getRecordtype() != null ? map.get(key).getRecordtype() : RECORD_TYPE.NORMAL));
										recordEntity.setRecordDetailsEntity(recordDetailsEntity);
	
										recordDetailsEntity.setRecordEntity(recordEntity);
	
										manager.persist(recordEntity);
										manager.persist(recordDetailsEntity);
										
										//Updating file last seen
										try {
											// FILE_LAST_RECORD is overwritten with a serialized
											// Date whenever a record is added or updated.
											ObjectOutputStream stream = new ObjectOutputStream(new FileOutputStream(ServerModel.FILE_LAST_RECORD));
											stream.writeObject(new Date());
											stream.close();
										} catch (IOException e) {
											LOGGER.severe(e.getMessage());
										}
	
										
										LOGGER.info("--> Added: " + recordDetailsEntity.getDatetime() + " ; " + recordDetailsEntity.getSrc() + " ; " + recordDetailsEntity.getDest() + (recordDetailsEntity.getFwd().isEmpty() ? "" : " ; forwarded by " + recordDetailsEntity.getFwd()));
										
										//update forward numbers
										try {
											// RecordEntity.findAllForwards counts the records
											// sharing this fs uid, run id and call id. When the
											// count is above 1, RecordsDetails.updateForward
											// writes it with the same ids. Failures are printed
											// and do not stop the pass.
											Long count = (Long)manager.createNamedQuery("RecordEntity.findAllForwards")
											.setParameter("fsuid", map.get(key).getFsuid())
									        .setParameter("runid", map.get(key).getRunid())
									        .setParameter("callid", map.get(key).getCallid())
									        .getSingleResult();
											if (count > 10) {
												LOGGER.warning("Updating " + count + " forwarded calls!");
											}
											if (count > 1) {
												manager.createNamedQuery("RecordsDetails.updateForward")
												.setParameter("forward", count)
												.setParameter("fsuid", map.get(key).getFsuid())
										        .setParameter("runid", map.get(key).getRunid())
										        .setParameter("callid", map.get(key).getCallid())
										        .executeUpdate();
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
										
										// A new record is measured only if it has already ended;
										// an unfinished one keeps -1 until a later update.
										if (map.get(key).getCompleted()) {
											updateDuration(recordEntity);
										}
									} else {
										// An existing record keeps its call id, codec and numbers.
										// Only its flags, last seen time, last seq, file id,
										// lastfid and record type change.
										recordEntity.setCompleted(map.get(key).getCompleted());
										recordEntity.setCorrupted(map.get(key).getCorrupted());
										recordEntity.setLastseen(new Date());
										recordEntity.setLastseq(map.get(key).getLastSeq());
										recordEntity.setLastfileid(map.get(key).getLastFileId());
										//update last correctly received id
										recordEntity.setLastfid(fs_seq_current);
										
										RecordDetailsEntity recordDetailsEntity = recordEntity.getRecordDetailsEntity();
										recordDetailsEntity.setRecordtype(map.get(key).getRecordtype() != null ? map.get(key).getRecordtype() : RECORD_TYPE.NORMAL);
										
										// The duration is measured on every update and stays
										// negative while the record is incomplete.
										updateDuration(recordEntity);
	
										manager.merge(recordEntity);
										manager.merge(recordDetailsEntity);
										
										//Updating file last seen
										try {
											ObjectOutputStream stream = new ObjectOutputStream(new FileOutputStream(ServerModel.FILE_LAST_RECORD));
											stream.writeObject(new Date());
											stream.close();
										} catch (IOException e) {
											LOGGER.severe(e.getMessage());
										}
	
										
										LOGGER.info("--> Updated: " + recordEntity.getRecordDetailsEntity().getDatetime() + " ; " + recordEntity.getRecordDetailsEntity().getSrc() + " ; " + recordEntity.getRecordDetailsEntity().getDest() + (recordEntity.getRecordDetailsEntity().getFwd().isEmpty() ? "" : " ; forwarded by " + recordEntity.getRecordDetailsEntity().getFwd()));
										
									}
	
								}
							} catch (EqualsMagicException e) {
								// A wrong end magic is only logged. The seq still counts as
								// processed below, so this file is not fetched again.
								LOGGER.severe("Magic Exception - wrong password");
							} catch (IOException e) {
								// the recording files could not be written: the chunk is taken again on the next run
								LOGGER.severe(e.getMessage());
								throw new PbxFileReceiveException();
							} catch (Exception e) {
								// Any other failure is logged, and whatever this file's
								// transaction already holds is committed in finally.
								LOGGER.severe(e.getMessage());
								e.printStackTrace();
							} finally {
								if (manager != null && manager.getTransaction().isActive()) {
									manager.getTransaction().commit();
								}
							}

						} catch (FileNotFoundException e2) {
							// IO errors while parsing chunks are logged, and the seq still counts
							// as processed.
							LOGGER.severe(e2.getMessage());
						} catch (IOException e1) {
							LOGGER.severe(e1.getMessage());
						} finally {
							// save records directory size after every loop
							ServerModel.getInstance().saveRecordsDirectorySize();
							if (bis != null) {
								try {
									bis.close();
								} catch (IOException e) {
									LOGGER.severe(e.getMessage());
								}
							}
						}
						// The sync point advances and is saved after every seq, including one
						// whose contents were rejected. An interrupted pass therefore resumes
						// after the last seq handled and verifies that seq by CRC.
						ServerModel.getInstance().setSyncStreamSeq(fs_seq_current);
						ServerModel.getInstance().setSyncStreamSeqCRC(crc32.getValue());
						ServerModel.getInstance().saveSyncFile();
						// Housekeeping runs after each seq: records returned by the timeout and
						// session queries are closed, and up to 100 discardable recordings are
						// removed.
						updateTimedOut(manager, ServerModel.getInstance().getSyncRunId());
						removeDiscardableRecords(manager);
						// The sync point is already saved, so breaking here loses nothing; the
						// next pass continues from it.
						if (new Date().getTime() - methodStartTime >= MAX_METHOD_RUN_TIME) {
							LOGGER.info("Method getPbxRecords() is running for too long, let's make a break!");
							break;
						}
					}
				}
			} else {
				// SD card status is not OK
				LOGGER.warning("SD card status is not OK");
			}

		} catch (PbxFileReceiveException e2) {
			// A failed download ends the pass, and the sync point still names the last seq
			// handled.
			LOGGER.severe(e2.getMessage());
		} catch (PbxOperationException e) {
			LOGGER.severe(e.getMessage());
		} finally {
			// The directory size is saved, and any open transaction is committed before the
			// manager is closed, on every exit.
			try {
				ServerModel.getInstance().saveRecordsDirectorySize();
			} catch (PbxOperationException e) {
			}
			if (manager != null) {
				if (manager.getTransaction().isActive()) {
					manager.getTransaction().commit();
				}
				manager.close();
			}
		}
	}
	
	/**
	 * Copies PBX number descriptions into SubscriberEntity rows keyed by number. Subscribers and
	 * audio inputs take the description the PBX reports. Virtual numbers take the text of the
	 * VIRTUAL_NUMBER constant at the same position. Each number is looked up and changed in its
	 * own transaction, so one failing entry does not undo the others. An exception outside the
	 * per-entry handling, such as from a malformed reply, ends the remaining work.
	 */
	public synchronized void getPbxSubscribers() {
		EntityManager manager = null;
		try {
			manager = ServerModel.getInstance().getEntityManagerFactory().createEntityManager();
			JsonReader reader = new JsonReader(new StringReader(ServerModel.getInstance().getConnection().queryPbxSubscribers()));
			reader.setLenient(true);
			JsonParser jsonParser = new JsonParser();
			JsonObject json_root = jsonParser.parse(reader).getAsJsonObject();
			JsonObject json_descriptions = json_root.getAsJsonObject("descriptions");
			JsonArray json_subscribers = json_descriptions.getAsJsonArray("subscribers");
			JsonArray json_audioins = json_descriptions.getAsJsonArray("audioIn");
			for (JsonElement obj : json_subscribers) {
				JsonObject json_subscriber = obj.getAsJsonObject();
				String number = json_subscriber.get("number").getAsString();
				json_subscriber.get("description").toString();
				String desc = json_subscriber.get("description").getAsString();
				
				
				// Empty numbers are skipped, and an unchanged description causes no write.
				if (number != null && desc != null && number.length() > 0) {
					boolean createNew = false;
					SubscriberEntity subscriber = null;
					manager.getTransaction().begin();
					try {
						subscriber = (SubscriberEntity)manager.createNamedQuery("SubscriberEntity.findByNumber").
							setParameter("number", number).
							getSingleResult();
						if (subscriber != null && !desc.equals(subscriber.getDescription())) {
							subscriber.setDescription(desc);
							try {
								manager.merge(subscriber);
							} catch (Exception e) {
								LOGGER.severe(e.getMessage());
								e.printStackTrace();
								if (manager.getTransaction().isActive()) {
									manager.getTransaction().rollback();
								}
							}
						}
					} catch (NoResultException e) {
						// Both no row and more than one row with this number lead to inserting a
						// new row, so an existing duplicate gains one more.
						createNew = true;
					} catch (NonUniqueResultException e) {
						createNew = true;
					} catch (Exception e) {
						LOGGER.severe(e.getMessage());
						e.printStackTrace();
					} finally {
						// After a rollback the transaction is no longer active, so this commit
						// runs only when nothing failed.
						if (manager.getTransaction().isActive()) {
							manager.getTransaction().commit();
						}
					}
					// The insert needs its own transaction because the lookup transaction has
					// already been committed.
					if (createNew) {
						subscriber = new SubscriberEntity();
						subscriber.setSid(null);
						subscriber.setNumber(number);
						subscriber.setDescription(desc);
						try {
							manager.getTransaction().begin();
							manager.persist(subscriber);
							manager.getTransaction().commit();
						} catch (Exception e) {
							LOGGER.severe(e.getMessage());
							e.printStackTrace();
							if (manager.getTransaction().isActive()) {
								manager.getTransaction().rollback();
							}
						}
					}
				}
			}
			
			// Audio inputs get the same handling as subscribers.
			for (JsonElement obj : json_audioins) {
				JsonObject json_audioin = obj.getAsJsonObject();
				String number = json_audioin.get("number").getAsString();
				json_audioin.get("description").toString();
				String desc = json_audioin.get("description").getAsString();
				if (number != null && desc != null && number.length() > 0) {
					boolean createNew = false;
					SubscriberEntity subscriber = null;
					manager.getTransaction().begin();
					try {
						subscriber = (SubscriberEntity)manager.createNamedQuery("SubscriberEntity.findByNumber").
							setParameter("number", number).
							getSingleResult();
						if (subscriber != null && !desc.equals(subscriber.getDescription())) {
							subscriber.setDescription(desc);
							try {
								manager.merge(subscriber);
							} catch (Exception e) {
								LOGGER.severe(e.getMessage());
								e.printStackTrace();
								if (manager.getTransaction().isActive()) {
									manager.getTransaction().rollback();
								}
							}
						}
					} catch (NoResultException e) {
						createNew = true;
					} catch (NonUniqueResultException e) {
						createNew = true;
					} catch (Exception e) {
						LOGGER.severe(e.getMessage());
						e.printStackTrace();
					} finally {
						if (manager.getTransaction().isActive()) {
							manager.getTransaction().commit();
						}
					}
					if (createNew) {
						subscriber = new SubscriberEntity();
						subscriber.setSid(null);
						subscriber.setNumber(number);
						subscriber.setDescription(desc);
						try {
							manager.getTransaction().begin();
							manager.persist(subscriber);
							manager.getTransaction().commit();
						} catch (Exception e) {
							LOGGER.severe(e.getMessage());
							e.printStackTrace();
							if (manager.getTransaction().isActive()) {
								manager.getTransaction().rollback();
							}
						}
					}
				}
			}
			
			// Virtual numbers come from a second query. The position in virtualNumbers selects the
			// VIRTUAL_NUMBER constant, so entry 0 takes the first constant's description, and an
			// existing row is rewritten even if unchanged. A position past the enum's last
			// constant raises ArrayIndexOutOfBoundsException: during an update it is logged, but
			// during an insert it ends the method.
			reader = new JsonReader(new StringReader(ServerModel.getInstance().getConnection().queryPbxVirtualSubscribers()));
			reader.setLenient(true);
			jsonParser = new JsonParser();
			JsonObject json_virtual_root = jsonParser.parse(reader).getAsJsonObject();
			JsonArray json_virtual = json_virtual_root.getAsJsonArray("virtualNumbers");
			for (int i = 0; i < json_virtual.size(); ++i) {
				String number = json_virtual.get(i).getAsString();
				if (number != null && number.length() > 0) {
					boolean createNew = false;
					SubscriberEntity subscriber = null;
					manager.getTransaction().begin();
					try {
						subscriber = (SubscriberEntity)manager.createNamedQuery("SubscriberEntity.findByNumber").
							setParameter("number", number).
							getSingleResult();
						if (subscriber != null) {
							subscriber.setDescription(VIRTUAL_NUMBER.values()[i].getDesc());
							try {
								manager.merge(subscriber);
							} catch (Exception e) {
								LOGGER.severe(e.getMessage());
								e.printStackTrace();
								if (manager.getTransaction().isActive()) {
									manager.getTransaction().rollback();
								}
							}
						}
					} catch (NoResultException e) {
						createNew = true;
					} catch (NonUniqueResultException e) {
						createNew = true;
					} catch (Exception e) {
						LOGGER.severe(e.getMessage());
						e.printStackTrace();
					} finally {
						if (manager.getTransaction().isActive()) {
							manager.getTransaction().commit();
						}
					}
					if (createNew) {
						subscriber = new SubscriberEntity();
						subscriber.setSid(null);
						subscriber.setNumber(number);
						subscriber.setDescription(VIRTUAL_NUMBER.values()[i].getDesc());
						try {
							manager.getTransaction().begin();
							manager.persist(subscriber);
							manager.getTransaction().commit();
						} catch (Exception e) {
							LOGGER.severe(e.getMessage());
							e.printStackTrace();
							if (manager.getTransaction().isActive()) {
								manager.getTransaction().rollback();
							}
						}
					}
				}
			}
			
			
		} catch (Exception e) {
			// Anything not handled per entry is logged and stops the refresh, while entries
			// already committed stay.
			LOGGER.severe(e.getMessage());
			e.printStackTrace();
		} finally {
			// The manager is closed only if it was created and is still open.
			if (manager != null && manager.isOpen()) {
				if (manager.getTransaction().isActive()) {
					manager.getTransaction().commit();
				}
				manager.close();
			}
		}
	}

	/**
	 * The flag is stored for callers; no method in this class reads it.
	 */
	public synchronized boolean isRunning() {
		return running;
	}

	public synchronized void setRunning(boolean b) {
		running = b;
	}

	/**
	 * Runs ServerModel.checkModifications(false) under the controller lock. A
	 * PbxOperationException is only logged.
	 */
	public synchronized void checkPropertiesModification() {
		try {
			ServerModel.getInstance().checkModifications(false);
		} catch (PbxOperationException e) {
			LOGGER.severe("PbxOperationException while checkPropertiesModification");
		}
	}

	/**
	 * Applies one decrypted metadata entry to a fragment. The type is a 1-based META_TYPE
	 * position, so type 1 selects the first constant, and an unknown type is ignored. Most fields
	 * are set only while still null, so the first value seen, or one restored from the database,
	 * wins. META_SOS clears the corrupted flag and META_EOS marks the record completed.
	 */
	protected void updateMetaData(Fragment fragment, int dataType,
			byte[] data) {
		META_TYPE type;
		try {
			type = META_TYPE.values()[dataType - 1];
		} catch (Exception e) {
			return;
		}
		switch (type) {
		case META_DATETIME:
			if (fragment.getDatetime() == null) {
				// Six bytes give a two-digit year, month, day, hour, minute and second, which are
				// formatted and parsed with the yy pattern, so SimpleDateFormat's two-digit year
				// rule picks the century. That parser is lenient by default and rolls out-of-range
				// fields over. If parsing fails, the current time is used.
				int year = (int) data[0] & 0xFF;
				int month = (int) data[1] & 0xFF;
				int day = (int) data[2] & 0xFF;
				int hour = (int) data[3] & 0xFF;
				int min = (int) data[4] & 0xFF;
				int sec = (int) data[5] & 0xFF;
				SimpleDateFormat format = new SimpleDateFormat("yy MM dd HH mm ss");
				try {
					Date date = format.parse(String.format("%02d %02d %02d %02d %02d %02d", year, month, day, hour, min, sec));
					fragment.setDatetime(date);
				} catch (ParseException e) {
					fragment.setDatetime((new Date()));
				}
			}
			break;
		case META_NR_A:
			if (fragment.getSrc() == null) {
				// Numbers are decoded with the platform charset; the descriptions below use UTF-8.
				fragment.setSrc(new String(data));
			}
			break;
		case META_NR_B:
			if (fragment.getDest() == null) {
				fragment.setDest(new String(data));
			}
			break;
		case META_CALLID:
			if (fragment.getCallid() == null) {
				fragment.setCallid(ByteArraysUtils.ByteArray2Int(data));
			}
			break;
		case META_CODEC:
			if (fragment.getCodec() == null) {
				try {
					// The first byte indexes CODEC. A negative byte such as 0xFF (-1), or one past
					// the last constant, falls back to G711a.
					fragment.setCodec(CODEC.values()[(int)data[0]]);
				} catch (IndexOutOfBoundsException e) {
					fragment.setCodec(CODEC.G711a);
				}
			}
			break;
		case META_STREAM_SEQ:
			if (fragment.getStartSeq() == null) {
				fragment.setStartSeq(ByteArraysUtils.ByteArray2Int(data));
			}
			break;
		case META_SOS:
			fragment.setCorrupted(false);
			break;
		case META_EOS:
			fragment.setCompleted(true);
			break;
		case META_NR_TYPE_A:
			if (fragment.getSrcType() == null) {
				try {
					// Number types index NUMBER_TYPE in the same way and fall back to INTERNAL.
					fragment.setSrcType(NUMBER_TYPE.values()[(int)data[0]]);
				} catch (ArrayIndexOutOfBoundsException e) {
					fragment.setSrcType(NUMBER_TYPE.INTERNAL);
				}
			}
			break;
		case META_NR_TYPE_B:
			if (fragment.getDestType() == null) {
				try {
					fragment.setDestType(NUMBER_TYPE.values()[(int)data[0]]);
				} catch (ArrayIndexOutOfBoundsException e) {
					fragment.setDestType(NUMBER_TYPE.INTERNAL);
				}
			}
			break;
		case META_NR_DESC_A:
			if (fragment.getSrcDesc() == null) {
				try {
					fragment.setSrcDesc(new String(data, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					fragment.setSrcDesc(new String(data));
				}
			}
			break;
		case META_NR_DESC_B:
			if (fragment.getDestDesc() == null) {
				try {
					fragment.setDestDesc(new String(data, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					fragment.setDestDesc(new String(data));
				}
			}
			break;
		case META_NR_TYPE_FWD:
			if (fragment.getFwdType() == null) {
				try {
					fragment.setFwdType(NUMBER_TYPE.values()[(int)data[0]]);
				} catch (ArrayIndexOutOfBoundsException e) {
					fragment.setFwdType(NUMBER_TYPE.INTERNAL);
				}}
			break;
		case META_NR_FWD:
			if (fragment.getFwd() == null) {
				fragment.setFwd(new String(data));
			}
			break;
		case META_NR_DESC_FWD:
			if (fragment.getFwdDesc() == null) {
				try {
					fragment.setFwdDesc(new String(data, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					fragment.setFwdDesc(new String(data));
				}
			}
			break;
		// Recording-mode entries can change the type after it is set. NORMAL takes any mode,
		// ON_DEMAND_DISCARD can only become ON_DEMAND_RETAIN, and any other type stays, so DISCARD
		// followed by NORMAL stays DISCARD. A byte outside RECORD_TYPE counts as NORMAL.
		case META_ON_DEMAND_RECORDING_MODE: {
			LOGGER.info("META_ON_DEMAND_RECORDING_MODE = " + data[0]);
			RECORD_TYPE recordtype;
			try {
				recordtype = RECORD_TYPE.values()[data[0]];
			} catch (ArrayIndexOutOfBoundsException e) {
				recordtype = RECORD_TYPE.NORMAL;
			}
			if (fragment.getRecordtype() == null) {
				fragment.setRecordtype(recordtype);
			} else {
				switch (fragment.getRecordtype()) {
				case NORMAL:
					fragment.setRecordtype(recordtype);
					break;
				case ON_DEMAND_DISCARD:
					if (recordtype == RECORD_TYPE.ON_DEMAND_RETAIN) {
						fragment.setRecordtype(recordtype);
					}
					break;
				default:
					break;
				}
			}
			break;
		}
		}
	}
	
	/**
	 * Marks every record returned by RecordEntity.findAllNotCompleted as completed and corrupted,
	 * then measures it again. The query results are managed entities, so the commit writes the
	 * changes without a merge. The commit runs in finally even if the loop fails partway.
	 */
	protected void updateCorrupted(EntityManager manager) {
		try {
			manager.getTransaction().begin();

			@SuppressWarnings("unchecked")
			List<RecordEntity> result = manager.createNamedQuery("RecordEntity.findAllNotCompleted").
					getResultList();

			if (result != null && result.size() > 0) {
				for (RecordEntity entity : result) {
					entity.setCompleted(true);
					entity.setCorrupted(true);
					updateDuration(entity);
				}
			}

		} finally {
			if (manager != null && manager.getTransaction().isActive()) {
				manager.getTransaction().commit();
			}
		}

	}
	
	/**
	 * Closes open records as corrupted in two sweeps sharing one transaction. The first covers
	 * records returned for a cutoff 15 minutes (900000 ms) before now. The second covers those the
	 * session query returns for the given run id.
	 */
	protected void updateTimedOut(EntityManager manager, BigInteger runId) {
		try {
			manager.getTransaction().begin();

			long currentDate = System.currentTimeMillis();
			
			@SuppressWarnings("unchecked")
			List<RecordEntity> result = manager.createNamedQuery("RecordEntity.findAllTimeouted").
					setParameter("lastseen", new Date(currentDate - 15 * 60 * 1000)).
					getResultList();

			if (result != null && result.size() > 0) {
				for (RecordEntity entity : result) {
					entity.setCorrupted(true);
					entity.setCompleted(true);
					updateDuration(entity);
				}

			}

			
			// records not completed in the current session
			@SuppressWarnings("unchecked")
			List<RecordEntity> result2 = manager.createNamedQuery("RecordEntity.findAllNotCompletedSession").
					setParameter("runid", runId.longValue()).
					getResultList();

			// The session query got runId.longValue(), which keeps the low 64 bits to match the
			// signed long run ids stored by getPbxRecords, so 2^64 - 1 becomes -1.
			if (result2 != null && result2.size() > 0) {
				for (RecordEntity entity : result2) {
					entity.setCorrupted(true);
					entity.setCompleted(true);
					updateDuration(entity);
				}
			}

		} finally {
			if (manager != null && manager.getTransaction().isActive()) {
				manager.getTransaction().commit();
			}
		}

	}

	/**
	 * Derives the duration in seconds from the total size of the record's audio files, at 8000
	 * bytes per second for G711a and 1625 for GSM610. Files of 524288 and 100000 bytes give 624288
	 * / 8000 = 78 seconds, stored as 78 when the record is completed and -78 otherwise. With no
	 * directory or no files, the duration is left unchanged.
	 */
	protected void updateDuration(RecordEntity entity) {
		File path = getRecordPath(entity);
		BigInteger length = BigInteger.ZERO;
		File[] listFiles = path.listFiles();
		if (listFiles == null || listFiles.length == 0) {
			LOGGER.warning("No files in dir!");
			return;
		}
		
		Arrays.sort(listFiles);
		for (File file : listFiles) {
			length = length.add(new BigInteger(String.valueOf(file.length())));
		}

		switch (entity.getCodec()) {
		case G711a:
			length = length.divide(new BigInteger(String.valueOf(8000)));
			break;
		case GSM610:
			length = length.divide(new BigInteger(String.valueOf(1625)));
			break;
		}
		entity.getRecordDetailsEntity().setDuration((entity.getCompleted() ? 1 : -1) * length.intValue());

	}
	
	/**
	 * Makes room for recLen more bytes. The limit is the configured capacity in gigabytes, so
	 * capacity 4 gives 4 x 1073741824 = 4294967296 bytes. If the tracked size plus recLen exceeds
	 * it, the oldest record's files are deleted in name order until at least recLen bytes are
	 * freed. The record's start time moves forward by the deleted seconds, and a record with no
	 * files left is removed from the database.
	 */
	protected void updateRecordsDirectoryCapacity(EntityManager manager, int recLen) throws PbxOperationException {
		int dbEntriesWithNoFilesFound = 0;
			try {
				ServerModel.getInstance().checkModifications(false);
			} catch (PbxOperationException e) {
			}
		BigInteger recordsDirLimit = (org.apache.commons.io.FileUtils.ONE_GB_BI.multiply(new BigInteger(ServerModel.getInstance().getRecordsDirectoryCapacity())));
		int receiveLength = recLen;
		// calculate directory size for the first time
		if (ServerModel.getInstance().getRecordsDirectorySize() == null) {
			// This runs only while no directory measurement has succeeded, e.g. after the
			// constructor's attempt failed.
			LOGGER.info("Calculating records directory size, this may take some time...");
			ServerModel.getInstance().setRecordsDirectorySize(FileUtils.sizeOfDirectoryAsBigInteger(ServerModel.FILE_RECORDS.getAbsoluteFile()));
			LOGGER.info("Calculating records directory size - done");
		}
		// check if a new record will fit available space for recordings
		if (ServerModel.getInstance().getRecordsDirectorySize().add(new BigInteger(String.valueOf(receiveLength))).compareTo(recordsDirLimit) > 0) {
			try {
				// One transaction covers the whole freeing loop. When no record is left,
				// getSingleResult throws NoResultException, which leaves the method after the
				// finally block commits.
				manager.getTransaction().begin();
				// remove local data to free up some space
				while (receiveLength > 0) {
					// get the oldest record
					RecordDetailsEntity entity = (RecordDetailsEntity)manager.createNamedQuery("RecordDetailsEntity.findOldest").
							setMaxResults(1).
							getSingleResult();
					// get details of the file
					File recPath = getRecordPath(entity.getRecordEntity());
					// list() returns null when the record's directory does not exist. Such rows
					// are counted and deleted from the database only.
					String[] recPathList = recPath.list();
					if (recPathList != null) {
						List<String> files = Arrays.asList(recPathList);
						Collections.sort(files);
						for (String file : files) {
							File recFile = new File(recPath, file);
							try {
								long len = recFile.length();
								// remove file
								org.apache.commons.io.FileUtils.forceDelete(recFile);
								// update receive length
								receiveLength -= len;
								ServerModel.getInstance().subFromRecordsDirectorySize(new BigInteger(String.valueOf(len)));

								switch (entity.getRecordEntity().getCodec()) {
								case G711a:
									// len is reused as seconds, and the compound division
									// truncates back to long. 524288 bytes of G711a become 65
									// seconds, so the start time moves 65000 ms later.
									len /= 8000.0;
									break;
								case GSM610:
									len /= 1625.0;
									break;
								}
								// update record details to adjust the beginning date
								entity.setDatetime(new Date(entity.getDatetime().getTime() + len * 1000));
							} catch (Exception e) {
								// the file stays, so the same record would be the oldest again: stop freeing space
								receiveLength = 0;
							}
							// The loop stops once the freed bytes cover the request, and any
							// further files of this record stay.
							if (receiveLength <= 0) {
								break;
							}
						}
						// A record with files left is measured again; otherwise both of its rows
						// are removed.
						if (recPath.list().length > 0) {
							// update duration
							LOGGER.info("Cutting record: " + entity.getDatetime() + " " + entity.getSrc() + " - " + entity.getDest());
							updateDuration(entity.getRecordEntity());
						} else {
							// remove record completely
							LOGGER.info("Delete record: " + entity.getDatetime() + " " + entity.getSrc() + " - " + entity.getDest());
							manager.remove(entity.getRecordEntity());
							manager.remove(entity);							
						}
						
					} else {
						// remove db record completely	
						dbEntriesWithNoFilesFound++;
						LOGGER.info("Delete record [db]: " + entity.getDatetime() + " " + entity.getSrc() + " - " + entity.getDest());
						manager.remove(entity.getRecordEntity());
						manager.remove(entity);							
						// At most 100 database-only deletions are made per call. The loop then
						// ends even if the requested bytes were not freed.
						if (dbEntriesWithNoFilesFound >= 100) {
							LOGGER.info("Delete record [db]: commiting transaction");
							break;
						}
					}
				}
			} finally {
				// The commit and the size save run however the loop ends.
				manager.getTransaction().commit();
				ServerModel.getInstance().saveRecordsDirectorySize();
			}
		}
	}

	/**
	 * Deletes up to 100 records returned by RecordDetailsEntity.findOldestDiscardable, with their
	 * files, in one transaction. A file that cannot be deleted is passed over silently, but both
	 * rows are still removed. The tracked directory size drops only for files actually deleted.
	 */
	protected void removeDiscardableRecords(EntityManager manager) throws PbxOperationException {
		try {
			ServerModel.getInstance().checkModifications(false);
		} catch (PbxOperationException e) {
		}
		// calculate directory size for the first time
		if (ServerModel.getInstance().getRecordsDirectorySize() == null) {
			LOGGER.info("Calculating records directory size, this may take some time...");
			ServerModel.getInstance().setRecordsDirectorySize(FileUtils.sizeOfDirectoryAsBigInteger(ServerModel.FILE_RECORDS.getAbsoluteFile()));
			LOGGER.info("Calculating records directory size - done");
		}
		try {
			manager.getTransaction().begin();
			// remove discardable records
			List<RecordDetailsEntity> entities = (List<RecordDetailsEntity>)manager.createNamedQuery("RecordDetailsEntity.findOldestDiscardable").
					setMaxResults(100).
					getResultList();

			if (entities.size() > 0) {
				LOGGER.info("Deleting another " + entities.size() + " discardable records.");
			}

			for (RecordDetailsEntity entity : entities) {
				LOGGER.info("Deleting discardable record: " + entity.getDatetime() + " " + entity.getSrc() + " - " + entity.getDest());
				// get details of the file
				File recPath = getRecordPath(entity.getRecordEntity());
				String[] recPathList = recPath.list();
				if (recPathList != null) {
					List<String> files = Arrays.asList(recPathList);
					Collections.sort(files);
					for (String file : files) {
						File recFile = new File(recPath, file);
						try {
							long len = recFile.length();
							// remove file
							org.apache.commons.io.FileUtils.forceDelete(recFile);
							ServerModel.getInstance().subFromRecordsDirectorySize(new BigInteger(String.valueOf(len)));
						} catch (Exception e) {
						}
					}
				}
				manager.remove(entity.getRecordEntity());
				manager.remove(entity);		
			}			

		} finally {
			manager.getTransaction().commit();
			ServerModel.getInstance().saveRecordsDirectorySize();
		}
	}

	/**
	 * Must match the directory getPbxRecords writes audio to, because the duration, freeing and
	 * discard steps all read it.
	 */
	protected File getRecordPath(RecordEntity entity) {
		return new File(ServerModel.FILE_RECORDS.getAbsolutePath() + File.separator
				+ entity.getFsuid() + File.separator
				+ entity.getRunid() + File.separator 
				+ entity.getStreamid() + File.separator
				+ entity.getCallid());
	}

	/**
	 * Returns the file bytes, or null on failure. For a missing file, seqDownloadFailed decides
	 * whether to skip the seq later; that check is the only use of fs_seq_end. Other PBX errors
	 * are only logged.
	 */
	private byte[] receiveFile(BigInteger fs_uid, BigInteger seq, BigInteger fs_seq_end) {
		try {
			return ServerModel.getInstance().getConnection().queryPbxRecordFile(fs_uid, seq);
		} catch (PbxFileNotFoundException e) {
			LOGGER.severe(e.getMessage());
			seqDownloadFailed(seq, fs_seq_end);
		} catch (PbxOperationException e) {
			LOGGER.severe(e.getMessage());
		}
		return null;
	}
	
	/**
	 * Builds the key for one sequence file as the MD5 of the PBX password's MD5 followed by the
	 * seq's bytes, 16 bytes in all, so every file has its own key. Errors are logged and give
	 * null.
	 */
	private byte[] getRC4Key(BigInteger seq) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.reset();
			md.update(ServerModel.getInstance().getConnection().getPassword().getBytes("ISO-8859-1"));
			byte[] passwordMD5 = md.digest();
			md.reset();
			md.update(passwordMD5);
			md.update(ByteArraysUtils.BigInteger2ByteArray(seq));
			return md.digest();
		} catch (NoSuchAlgorithmException e) {
			LOGGER.severe(e.getMessage());
		} catch (PbxOperationException e) {
			LOGGER.severe(e.getMessage());
		} catch (UnsupportedEncodingException e) {
			LOGGER.severe(e.getMessage());
		}
		return null;
	}
	
}
