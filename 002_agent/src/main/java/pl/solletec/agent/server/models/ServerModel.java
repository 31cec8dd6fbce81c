/*
 * Lazily created singleton that holds the agent server's runtime state. This state covers
 * configuration loaded from agentsrv.xml on top of built-in defaults, the PBX connection, a JPA
 * EntityManagerFactory for a local PostgreSQL database, sync counters persisted in synchro.dat,
 * and the records-directory size. The constructor estimates free space, loads the configuration
 * and the PBX serial, tries to connect, builds the factory and restores the sync data. A failed
 * connection is only logged and leaves connection null. checkModifications reloads the
 * configuration when the file's timestamp changes or a reload is forced, and getConnection forces
 * such a reload while no connection exists. Only getInstance is synchronized; the other methods
 * share state without locking.
 */
package pl.solletec.agent.server.models;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.net.SocketTimeoutException;
import java.util.InvalidPropertiesFormatException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import pl.solletec.agent.server.exceptions.PbxOperationException;
import pl.solletec.agent.server.pbx.PbxConnection;
import pl.solletec.agent.utils.EncryptionUtils;

public class ServerModel {
	private static final Logger LOGGER = Logger.getLogger(ServerModel.class.getName());

	/**
	 * The constructor seeds defaults before loading the XML file. pbxSerial is then overwritten
	 * with whatever pbxserial.dat holds, or with an empty string if that file is missing.
	 */
	private final Properties properties;
	/**
	 * Assigned only when the required keys exist; otherwise the constructor throws before this
	 * field is set.
	 */
	private final EntityManagerFactory managerFactory;

	/**
	 * Stays null when the constructor's or a reload's connection attempt fails. getConnection then
	 * triggers a forced reload that tries again.
	 */
	private PbxConnection connection = null;

	/**
	 * The four sync values are read from FILE_SYNC in the order fsuid, run id, stream sequence,
	 * then the CRC as a primitive long. saveSyncFile writes the same order, so the two must change
	 * together.
	 */
	private BigInteger syncFsUid = null;
	private BigInteger syncRunId = null;
	private BigInteger syncStreamSeq = null;
	/**
	 * Starts null; addToRecordsDirectorySize and subFromRecordsDirectorySize throw
	 * NullPointerException until setRecordsDirectorySize provides a value.
	 */
	private BigInteger recordsDirectorySize = null;
	private Long syncStreamSeqCRC = null;

	/**
	 * Czas ostatniej modyfikacji pliku z config'iem
	 */
	private long propertiesLastModif;

	/**
	 * Wolna przestrzeń w GB (liczona na starcie serwera)
	 */
	private long freeSpace;

	private static ServerModel instance;

	/**
	 * Plik z konfiguracją
	 */
	public static final File FILE_PROPS = new File("agentsrv.xml");
	/**
	 * Plik z numerem seryjnym PBX
	 */
	public static final File FILE_PBXSERIAL = new File("pbxserial.dat");
	/**
	 * Plik z danymi synchronizacyjnymi
	 */
	public static final File FILE_SYNC = new File("synchro.dat");
	/**
	 * Katalog, w którym będą zapisywane rekordy
	 */
	public static final File FILE_RECORDS = new File("records");
	/**
	 * Plik z aktualną zajętością katalogu {@link #FILE_RECORDS}
	 */
	public static final File FILE_DIRECTORY_SIZE = new File("dir.dat");
	/**
	 * Plik podkładany w przypadku błędnych danych dostępowych do PBX.
	 */
	public static final File FILE_AUTH_EXCEPTION = new File("exception.auth");
	/**
	 * Plik podkładany w przypadku problemów z łącznością z PBX.
	 */
	public static final File FILE_TIMEOUT_EXCEPTION = new File("exception.timeout");
	/**
	 * Plik podkładany w przypadku błędnej licencji.
	 */
	public static final File FILE_LICENSE_EXCEPTION = new File("exception.license");
	/**
	 * Plik Optimizera
	 */
	public static final File FILE_OPTIMIZER = new File("optimizer.dat");
	/**
	 * Plik roboczy Optimizera
	 */
	public static final File FILE_OPTIMIZER_WORKING = new File("optimizer.working");
	/**
	 * Plik z ustawieniami alertów
	 */
	public static final File FILE_ALERTS_CONFIG = new File("alerts-config.xml");
	/**
	 * Plik ze stanami alertów
	 */
	public static final File FILE_ALERTS_STATUS = new File("alerts-status.dat");
	/**
	 * Plik z datą ostatniego rekordu
	 */
	public static final File FILE_LAST_RECORD = new File("lastrecord.dat");
	/**
	 * Plik podkładany w przypadku błędu serwera SMTP.
	 */
	public static final File FILE_SMTP_ERROR = new File("exception.smtp");
	/**
	 * Plik podkładany w przypadku błędu PBXLicenceReport.
	 */
	public static final File FILE_PBX_REPORT_ERROR = new File("exception.pbxreport");
	/**
	 * Stała minimalnej wartości unsigned long.
	 */
	public static final BigInteger UNSIGNED_LONG_MIN = BigInteger.ZERO;
	/**
	 * Stała maksymalnej wartości unsigned long.
	 */
	public static final BigInteger UNSIGNED_LONG_MAX = new BigInteger("18446744073709551615");

	/**
	 * The lock ensures that concurrent first calls build only one instance. If the constructor
	 * throws, instance stays null and the next call tries again.
	 */
	public final static synchronized ServerModel getInstance() throws PbxOperationException {
		if (instance == null) {
			instance = new ServerModel();
		}
		return instance;
	}

	private ServerModel() throws PbxOperationException {
		// Sprawdzanie wolnej przestrzeni
		FILE_RECORDS.mkdirs();
		try {
			// Whole GiB by integer division, minus one, with a floor of 1. For example, 10.5 GiB
			// free becomes 10 - 1 = 9, and 0.5 GiB becomes 0 - 1 = -1, which is then raised to 1.
			freeSpace = (FILE_RECORDS.getFreeSpace() / (1024 * 1024 * 1024)) - 1;
			if (freeSpace < 1) {
				freeSpace = 1;
			}
		} catch (Exception e) {
			freeSpace = 1;
		}

		// Defaults that the XML file may override. serverCapacity defaults to the free space just
		// computed.
		properties = new Properties();
		properties.put("pbxIP", "192.168.1.250");
		properties.put("pbxPort", "80");
		// The default password is stored as the prefix followed by the EncryptionUtils.encrypt
		// output, which is the form the prefix check below strips and decrypts.
		properties.put("pbxPass", new StringBuilder("cGxhdGFu").append(EncryptionUtils.encrypt("55555555")).toString());
		properties.put("pbxSerial", "");
		properties.put("serverSerial", "");
		properties.put("serverCapacity", String.valueOf(freeSpace));
		try {
			// The timestamp is captured before loading so that checkModifications can later detect
			// edits. For a missing file, lastModified returns 0.
			propertiesLastModif = FILE_PROPS.lastModified();
			properties.loadFromXML(new FileInputStream(FILE_PROPS));
			properties.put("pbxSerial", "");
		} catch (FileNotFoundException e) {
			LOGGER.warning("agentsrv.xml not found");
		} catch (InvalidPropertiesFormatException e) {
			LOGGER.severe(e.getMessage());
		} catch (IOException e) {
			LOGGER.severe(e.getMessage());
		}
		// The serial always comes from pbxserial.dat. Because getPbxSerialFromFile returns an
		// empty string on any failure, the key is always present.
		properties.put("pbxSerial", getPbxSerialFromFile());

		// All six keys must exist; otherwise the constructor throws "No properties" and no
		// instance is created.
		if (properties.containsKey("pbxIP") && properties.containsKey("pbxPort") && properties.containsKey("pbxPass")
				&& properties.containsKey("serverCapacity") && properties.containsKey("pbxSerial")
				&& properties.containsKey("serverSerial")) {
			try {
				String pbxPass = properties.getProperty("pbxPass");
				// A value starting with the prefix is decrypted after the prefix is stripped; any
				// other value is used as plain text.
				if (pbxPass.startsWith("cGxhdGFu")) {
					pbxPass = EncryptionUtils.decrypt(pbxPass.substring("cGxhdGFu".length()));
				}
				// A non-numeric pbxPort throws NumberFormatException, which none of these catch
				// clauses handles, so it leaves the constructor.
				connection = new PbxConnection(properties.getProperty("pbxIP"),
						Integer.parseInt(properties.getProperty("pbxPort")), pbxPass);
			} catch (SocketTimeoutException e) {
				LOGGER.warning(new StringBuilder("Couldn't connect to PBX @ ").append(properties.getProperty("pbxIP"))
						.append(": ").append(e.getMessage()).toString());
				// Oznaczam błąd połączenia plikiem
				try {
					// Marks the timeout with a file. createNewFile leaves an existing file
					// untouched, and failure to create it is ignored.
					FILE_TIMEOUT_EXCEPTION.createNewFile();
				} catch (IOException ee) {
				}
			} catch (PbxOperationException e) {
				// This failure is only logged; no marker file is created and connection stays
				// null.
				LOGGER.warning(new StringBuilder("Couldn't connect to PBX @ ").append(properties.getProperty("pbxIP"))
						.append(": ").append(e.getMessage()).toString());
			}

			Properties propEntity = new Properties();
			// PostgreSQL
			propEntity.put("openjpa.ConnectionDriverName", "org.postgresql.Driver");
			propEntity.put("openjpa.ConnectionFactoryProperties", "autoReconnect=true");
			propEntity.put("openjpa.ConnectionURL", "jdbc:postgresql://localhost:5432/Solletec");
			// Database credentials come from this resource bundle. A missing bundle or key throws
			// MissingResourceException out of the constructor.
			ResourceBundle rb = ResourceBundle.getBundle("pl.solletec.agent.server.server");
			propEntity.put("openjpa.ConnectionUserName", rb.getString("dbUser"));
			propEntity.put("openjpa.ConnectionPassword", rb.getString("dbPassword"));

			managerFactory = Persistence.createEntityManagerFactory("AgentPU", propEntity);

			// Ładuję dane synchronizacyjne
			if (FILE_SYNC.exists()) {
				try (FileInputStream in = new FileInputStream(FILE_SYNC)) {
					ObjectInputStream stream = new ObjectInputStream(in);
					syncFsUid = (BigInteger) stream.readObject();
					syncRunId = (BigInteger) stream.readObject();
					syncStreamSeq = (BigInteger) stream.readObject();
					syncStreamSeqCRC = stream.readLong();
					stream.close();
				} catch (Exception ee) {
					syncFsUid = null;
					syncRunId = null;
					syncStreamSeq = null;
					syncStreamSeqCRC = null;
				}
			} else {
				syncFsUid = null;
				syncRunId = null;
				syncStreamSeq = null;
				syncStreamSeqCRC = null;
			}
		} else {
			// Brak kluczy - wyjątek
			throw new PbxOperationException("No properties");
		}
	}

	/**
	 * Returns true only when all four values are written. syncStreamSeqCRC must not be null,
	 * because unboxing it throws NullPointerException, which these catch clauses do not handle.
	 * destroy checks all four before calling this method.
	 */
	public boolean saveSyncFile() {
		ObjectOutputStream oos = null;
		try {
			oos = new ObjectOutputStream(new FileOutputStream(FILE_SYNC));
			oos.writeObject(syncFsUid);
			oos.writeObject(syncRunId);
			oos.writeObject(syncStreamSeq);
			oos.writeLong(syncStreamSeqCRC);
			oos.close();
			// Clearing the reference stops the finally block from closing the stream a second
			// time.
			oos = null;
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (oos != null) {
				try {
					oos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}

	/**
	 * Sprawdza, czy nie zostały wprowadzone zmiany w plikach konfiguracyjnych.
	 * 
	 * @param forceReload
	 *            true jeśli wymuszony reload
	 */
	public void checkModifications(boolean forceReload) {
		// Compared against the stored timestamp, which is updated only after a successful reload.
		// A reload that fails is therefore attempted again on the next call.
		long lastModif = FILE_PROPS.lastModified();
		if (!forceReload) {
			LOGGER.info(new StringBuilder(FILE_PROPS.getName()).append(" changed? ")
					.append((lastModif != propertiesLastModif) ? "Yes" : "No").toString());
		}
		if (forceReload || lastModif != propertiesLastModif) {
			try {
				LOGGER.info(new StringBuilder("Reloading config from ").append(FILE_PROPS.getName())
						.append(forceReload ? " (forced)" : "").toString());

				// Loading merges into the existing properties, so keys removed from the file keep
				// their previous values.
				properties.loadFromXML(new FileInputStream(FILE_PROPS));
				properties.put("pbxSerial", getPbxSerialFromFile());

				// A missing key jumps to the PbxOperationException handler below, and
				// propertiesLastModif stays unchanged.
				if (!properties.containsKey("pbxIP") || !properties.containsKey("pbxPort")
						|| !properties.containsKey("pbxPass") || !properties.containsKey("serverCapacity")
						|| !properties.containsKey("pbxSerial") || !properties.containsKey("serverSerial")) {
					// Brak kluczy - wyjątek
					throw new PbxOperationException("No properties");
				}

				String pbxPass = properties.getProperty("pbxPass");
				if (pbxPass.startsWith("cGxhdGFu")) {
					pbxPass = EncryptionUtils.decrypt(pbxPass.substring("cGxhdGFu".length()));
				}

				// Aktualizuję istniejące lub tworzę nowe połączenie z PBXem
				if (connection != null) {
					connection.setAddress(properties.getProperty("pbxIP"));
					connection.setPassword(pbxPass);
					connection.setPort(Integer.parseInt(properties.getProperty("pbxPort")));
				} else {
					try {
						connection = new PbxConnection(properties.getProperty("pbxIP"),
								Integer.parseInt(properties.getProperty("pbxPort")), pbxPass);
					} catch (SocketTimeoutException e) {
						LOGGER.warning(new StringBuilder("Couldn't connect to PBX @ ")
								.append(properties.getProperty("pbxIP")).append(": ").append(e.getMessage())
								.toString());
						// Oznaczam błąd połączenia plikiem
						try {
							FILE_TIMEOUT_EXCEPTION.createNewFile();
						} catch (IOException ee) {
						}
					} catch (PbxOperationException e) {
						LOGGER.warning(new StringBuilder("Couldn't connect to PBX @ ")
								.append(properties.getProperty("pbxIP")).append(": ").append(e.getMessage())
								.toString());
					}
				}

				propertiesLastModif = lastModif;
			} catch (FileNotFoundException e) {
				LOGGER.warning("agentsrv.xml not found");
			} catch (InvalidPropertiesFormatException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (PbxOperationException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Closes the factory only if it is open, ignoring IllegalStateException, and then saves the
	 * sync position only when all four values are set.
	 */
	public void destroy() {
		if (managerFactory != null && managerFactory.isOpen()) {
			try {
				managerFactory.close();
			} catch (IllegalStateException e) {
			}
		}
		if (syncFsUid != null && syncStreamSeq != null && syncRunId != null && syncStreamSeqCRC != null) {
			saveSyncFile();
		}
	}

	/**
	 * Can still return null when the forced reload cannot read the file or cannot connect.
	 */
	public PbxConnection getConnection() {
		if (connection == null) {
			LOGGER.warning("PbxConnection == null!");
			checkModifications(true);
		}
		return connection;
	}

	public EntityManagerFactory getEntityManagerFactory() {
		return managerFactory;
	}

	public BigInteger getSyncStreamSeq() {
		return syncStreamSeq;
	}

	public void setSyncStreamSeq(BigInteger syncLastStreamSeq) {
		this.syncStreamSeq = syncLastStreamSeq;
	}

	public BigInteger getSyncFsUid() {
		return syncFsUid;
	}

	public void setSyncFsUid(BigInteger syncFsUid) {
		this.syncFsUid = syncFsUid;
	}

	public BigInteger getSyncRunId() {
		return syncRunId;
	}

	public void setSyncRunId(BigInteger syncRunId) {
		this.syncRunId = syncRunId;
	}

	public Long getSyncStreamSeqCRC() {
		return syncStreamSeqCRC;
	}

	public void setSyncStreamSeqCRC(Long syncStreamSeqCRC) {
		this.syncStreamSeqCRC = syncStreamSeqCRC;
	}

	/**
	 * Throws NumberFormatException if serverCapacity is not an integer. freeSpace is used only
	 * when the key is absent.
	 */
	public int getIntRecordsDirectoryCapacity() {
		return Integer.parseInt(properties.getProperty("serverCapacity", String.valueOf(freeSpace)));
	}

	public String getRecordsDirectoryCapacity() {
		return properties.getProperty("serverCapacity", String.valueOf(freeSpace));
	}

	/**
	 * Metoda zwraca numer seryjny PBXa
	 * 
	 * @return numer seryjny PBXa
	 */
	public String getPbxSerial() {
		return properties.getProperty("pbxSerial", "");
	}

	/**
	 * Returns an empty string when the file is missing or unreadable, so callers always receive a
	 * non-null serial unless the file holds a null.
	 */
	private String getPbxSerialFromFile() {
		String pbxSerial = "";
		ObjectInputStream stream = null;
		try {
			stream = new ObjectInputStream(new FileInputStream(FILE_PBXSERIAL));
			pbxSerial = (String) stream.readObject();
		} catch (FileNotFoundException e) {
			LOGGER.warning("pbxserial.dat not found");
		} catch (IOException ee) {
			LOGGER.severe("Error while reading pbxserial.dat");
			LOGGER.severe(ee.getMessage());
		} catch (ClassNotFoundException eee) {
			LOGGER.severe("Error while reading pbxserial.dat");
			LOGGER.severe(eee.getMessage());
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
				}
			}
		}

		return pbxSerial;
	}

	/**
	 * Any write failure is logged and not propagated, so callers cannot tell whether the serial
	 * was saved.
	 */
	private void savePbxSerialToFile(String pbxSerial) {
		ObjectOutputStream stream = null;
		try {
			stream = new ObjectOutputStream(new FileOutputStream(FILE_PBXSERIAL));
			stream.writeObject(pbxSerial);
		} catch (Exception ee) {
			LOGGER.severe("Error while writing to pbxserial.dat");
			LOGGER.severe(ee.getMessage());
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Metoda ustawia numer seryjny PBXa i zapisuje go do pliku.
	 * 
	 * @param serial
	 *            Numer seryjny PBXa
	 */
	public void setPbxSerial(String serial) {
		// The in-memory value changes even when saving to the file fails. A null serial makes
		// Properties.put throw NullPointerException before anything is written.
		properties.put("pbxSerial", serial);
		// Zapis serial do pliku
		savePbxSerialToFile(serial);
	}

	public String getServerSerial() {
		return properties.getProperty("serverSerial", "");
	}

	/**
	 * @return {@link #recordsDirectorySize}
	 */
	public BigInteger getRecordsDirectorySize() {
		return recordsDirectorySize;
	}

	/**
	 * @param recordsDirectorySize
	 *            zajętość katalogu rekordów
	 */
	public void setRecordsDirectorySize(BigInteger recordsDirectorySize) {
		this.recordsDirectorySize = recordsDirectorySize;
	}

	/**
	 * Dodaje pojemność do {@link #recordsDirectorySize}
	 * 
	 * @param value
	 *            dodawana pojemność
	 */
	public void addToRecordsDirectorySize(BigInteger value) {
		this.recordsDirectorySize = this.recordsDirectorySize.add(value);
	}

	/**
	 * Odejmuje pojemność od {@link #recordsDirectorySize}, nie schodząc poniżej zera
	 * 
	 * @param value
	 *            odejmowana pojemność
	 */
	public void subFromRecordsDirectorySize(BigInteger value) {
		// Subtracts and clamps the result to zero; for example, 100 - 150 = -50 becomes 0.
		this.recordsDirectorySize = this.recordsDirectorySize.subtract(value);
		if (this.recordsDirectorySize.compareTo(BigInteger.ZERO) < 0) {
			this.recordsDirectorySize = BigInteger.ZERO;
		}
	}

	/**
	 * Zapisuje pojemność katalogu {@link #FILE_RECORDS} do {@link #FILE_DIRECTORY_SIZE}.
	 */
	public void saveRecordsDirectorySize() {
		RandomAccessFile file = null;
		try {
			// Mode "rwd" writes file content synchronously to storage. writeLong writes eight
			// bytes at offset 0, and longValue keeps only the low 64 bits of the BigInteger.
			file = new RandomAccessFile(FILE_DIRECTORY_SIZE, "rwd");
			file.writeLong(recordsDirectorySize.longValue());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (file != null) {
				try {
					file.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
