/*
 * Reads and writes the agent server's settings, kept as an XML properties file in an AgentServer
 * folder under the base directory set by setFileRoot, and reports disk space for that volume.
 * getAppProperties builds defaults and then overlays the file on every call. Because of that, each
 * getter sees current data, and fileRoot is the only state the class holds. License keys of four
 * or five dash-separated tokens are checked with an MD5 checksum and decrypted through chained RC4
 * keys; their limits are stored in the license table through JPA, and the key is then written to
 * the properties file. setFileRoot must run first, because while fileRoot is null most methods
 * return fixed fallbacks instead of reading disk.
 */
package pl.solletec.agent.client.controllers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.InvalidPropertiesFormatException;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;
import javax.persistence.EntityManager;

import pl.solletec.agent.entities.LicenseEntity;
import pl.solletec.agent.entities.USERS_GROUP;
import pl.solletec.agent.entities.UserEntity;
import pl.solletec.agent.servlet.AgentClientEntityManager;
import pl.solletec.agent.utils.EncryptionUtils;
import pl.solletec.agent.utils.SysUID;

/**
 * Controller responsible for accessing administrative configuration file and 
 * storing it locally. Provides information about program configuration.
 * 
 */
public class AdminConfigController {

	private static final Logger	LOGGER	= Logger.getLogger(AdminConfigController.class.getName());

	/**
	 * Grandparent of the file passed to setFileRoot; null until then. Every data file is resolved
	 * as fileRoot/AgentServer/<name>.
	 */
	private File						fileRoot						= null;
	/**
	 * These constants supply only getName(), so their own relative paths are never opened against
	 * the working directory.
	 */
	private static final File	FILE_PROPS					= new File("agentsrv.xml");
	private static final File	FILE_PBXSERIAL				= new File("pbxserial.dat");
	private static final File	FILE_DIRECTORY_SIZES		= new File("dir.dat");
	private static final File	FILE_AUTH_EXCEPTION		= new File("exception.auth");
	private static final File	FILE_TIMEOUT_EXCEPTION	= new File("exception.timeout");
	private static final File	FILE_LICENSE_EXCEPTION	= new File("exception.license");

	/**
	 * Keys absent from the XML file keep the defaults set here. The default capacity is free GiB
	 * minus one, never below 1. For example, 10.5 GiB free becomes 10 after integer division and
	 * then 9; 0 GiB free becomes -1 and is raised to 1. If fileRoot is null, the exception is
	 * caught and 1 is kept.
	 */
	private Properties getAppProperties() {
		long freeSpace = 1;
		try {
			freeSpace = fileRoot.getFreeSpace() / (1024 * 1024 * 1024);
			freeSpace--;
			if (freeSpace < 1) {
				freeSpace = 1;
			}
		} catch (Exception ex) {

		}

		Properties properties = new Properties();
		properties.put("pbxIP", "192.168.1.250");
		properties.put("pbxPort", "80");
		// The default password uses the same prefixed, encrypted form that saveChanges writes, so
		// getPbxPassword and getChangedState decode it the same way as a stored one.
		properties.put("pbxPass", "cGxhdGFu" + EncryptionUtils.encrypt("55555555"));
		properties.put("serverSerial", "");
		properties.put("serverCapacity", String.valueOf(freeSpace));

		if (fileRoot != null) {
			try {
				// A missing file is only logged as a warning, and other read errors print a stack
				// trace. In every case the properties built so far are still returned.
				properties.loadFromXML(new FileInputStream(new File(fileRoot, "AgentServer" + File.separator + FILE_PROPS.getName())));
			} catch (InvalidPropertiesFormatException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				LOGGER.warning("agentsrv.xml not found");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return properties;
	}

	public void setFileRoot(File root) {
		// Two parent steps: for a root of /a/b/c the base becomes /a. For /a the grandparent does
		// not exist, so fileRoot becomes null. A root with no parent at all makes the second call
		// throw NullPointerException.
		this.fileRoot = root.getParentFile().getParentFile();
	}
	
	public int getCapacity(){
		// Throws NumberFormatException if the file holds a non-integer capacity; saveChanges
		// always stores truncated integers.
		return Integer.parseInt(this.getAppProperties().getProperty("serverCapacity"));
	}
	
	public String getPbxIpAddress(){
		return this.getAppProperties().getProperty("pbxIP");
	}

  public int getPbxPort(){
    return Integer.parseInt(this.getAppProperties().getProperty("pbxPort"));
  }

	
	/**
	 * A value with the prefix is stripped and decrypted; a value without it is returned as it is,
	 * so a plain-text password in the file also works.
	 */
	public String getPbxPassword(){
		String pass = this.getAppProperties().getProperty("pbxPass");
		if(pass.startsWith("cGxhdGFu")) {
			return EncryptionUtils.decrypt(pass.substring("cGxhdGFu".length()));
		}
		else {
			return pass;
		}
	}
	
	/**
	 * Expects one serialized String in the file. A missing file or a read failure is logged and
	 * leaves the result as "", which getProductNumber and the key check then use.
	 */
	private String getPbxSerialFromFile(){
		String pbxSerial = "";
		if(this.fileRoot != null){
			ObjectInputStream ois = null;
			try {
				ois = new ObjectInputStream(new FileInputStream(new File(fileRoot, "AgentServer" + File.separator + FILE_PBXSERIAL.getName())));
				pbxSerial = (String)ois.readObject();
			} catch (FileNotFoundException e) {
				LOGGER.warning("pbxserial.dat not found");
			} catch (IOException e) {
				LOGGER.severe("Error while reading " + FILE_PBXSERIAL.getName());
				LOGGER.severe(e.getMessage());
			} catch (ClassNotFoundException e) {
				LOGGER.severe("Error while reading " + FILE_PBXSERIAL.getName());
				LOGGER.severe(e.getMessage());
			}
			finally{
				if(ois!=null){
					try {
						ois.close();
					} catch (IOException e) {}
				}
			}
		}
		return pbxSerial;
	}
	
	/**
	 * Whole GiB free on the base volume, truncated; returns "" when fileRoot is null.
	 */
	public String getFreeSize(){
		try{
		long freeSpace = this.fileRoot.getFreeSpace() / (1024 * 1024 * 1024);
		return String.valueOf(freeSpace);
		}
		catch(Exception ex){
			return "";
		}
	}
	
	/**
	 * Adds the bytes already used (taken from the argument, or from dir.dat when the argument is
	 * not positive) to the free bytes, then converts to GiB minus one. For example, 20 GiB free
	 * plus 5 GiB used gives 24. The -1 that getLongCurrentSize returns for a missing file is not
	 * added. The result can be -1 below 1 GiB, and any exception gives 1.
	 */
	public long getLongMaxCapacity(long currentSize){
		try{
			long maxCapacity = this.fileRoot.getFreeSpace();
			long currentSizeLocal = 0;
			if(currentSize > 0) {
				currentSizeLocal = currentSize;
			}
			else {
				currentSizeLocal = getLongCurrentSize();
			}
			if(currentSizeLocal > 0) {
				maxCapacity += currentSizeLocal;
			}
			maxCapacity = maxCapacity / (1024 * 1024 * 1024) - 1;
			return maxCapacity;
		}
		catch(Exception ex){
			return 1;
		}
	}
	
	/**
	 * Same truncated GiB figure as getFreeSize, but returns 0 instead of "" when fileRoot is null.
	 */
	public long getLongFreeSize(){
		try{
		return this.fileRoot.getFreeSpace() / (1024 * 1024 * 1024);
		}
		catch(Exception ex){
			return 0;
		}
	}
	
	/**
	 * Total volume size in whole GiB as text, or "" when the size cannot be read.
	 */
	public String getTotalSize(){
		try{
		long totalSpace = this.fileRoot.getTotalSpace() / (1024 * 1024 * 1024);
		return String.valueOf(totalSpace);
		}
		catch(Exception ex){
			return "";
		}
	}
	
	public long getLongTotalSize(){
		try{
			return this.fileRoot.getTotalSpace() / (1024 * 1024 * 1024);
		}
		catch(Exception ex){
			return 0;
		}
	}
	
	/**
	 * Reads the first eight bytes of dir.dat as a big-endian long. Returns -1 when the file is
	 * missing or shorter than eight bytes, because the EOFException is an IOException.
	 */
	public long getLongCurrentSize(){
		File file = new File(this.fileRoot, "AgentServer" + File.separator + FILE_DIRECTORY_SIZES.getName());
		RandomAccessFile rfile = null;
		try {
			rfile = new RandomAccessFile(file, "r");
			return rfile.readLong();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		} finally{
			if(rfile!=null){
				try {
					rfile.close();
				} catch (IOException e) {}
			}
		}
		return -1;
	}
	
	/**
	 * Both an absent and an empty serverSerial give "-"; the default set in getAppProperties is
	 * empty, so "-" is returned until a key is saved.
	 */
	public String getCurrentSerialNumber() {
		Properties properties = this.getAppProperties();
		return properties.getProperty("serverSerial", "-").isEmpty() ? "-" : properties.getProperty("serverSerial", "-");
	}
	
	/**
	 * A product number is produced only when fileRoot is set and both the machine serial and the
	 * PBX serial are non-empty; every other case, including a digest failure, gives "-".
	 */
	public String getProductNumber(){
		if(this.fileRoot!=null){
			String uniqueSerial = SysUID.getUniqueSerialNumber();
			String pbxSerial = this.getPbxSerialFromFile();
			if(!uniqueSerial.isEmpty() && !pbxSerial.isEmpty()){
				try {
					return generateProductNumber(pbxSerial, uniqueSerial);
				} catch (UnsupportedEncodingException e) {
				} catch (NoSuchAlgorithmException e) {
				}
			}
		}
		return "-";
	}

  /**
   * Returns nine shorts: the limit and the current user count for admin, archiver, supervisor and
   * client, followed by the raw admin limit. The transaction is only read from, and the finally
   * block commits and closes it on every path. With no license row, getSingleResult throws
   * NoResultException to the caller.
   */
  public short[] getLicenseLimits() {
    EntityManager em = null;
    try {
      em = AgentClientEntityManager.getInstance().getEntityManager();
      em.getTransaction().begin();
      LicenseEntity resultL = em.createNamedQuery("LicenseEntity.findAll", LicenseEntity.class).setMaxResults(1).getSingleResult();
      List<UserEntity> resultAdmin = em.createNamedQuery("UserEntity.findByType")
          .setParameter("type", USERS_GROUP.ADMINISTRATOR)
          .getResultList();
      List<UserEntity> resultArv = em.createNamedQuery("UserEntity.findByType")
          .setParameter("type", USERS_GROUP.SUPERVISOR_ARCHIVER)
          .getResultList();
      List<UserEntity> resultSu = em.createNamedQuery("UserEntity.findByType")
          .setParameter("type", USERS_GROUP.SUPERVISOR)
          .getResultList();
      List<UserEntity> resultUser = em.createNamedQuery("UserEntity.findByType")
          .setParameter("type", USERS_GROUP.CLIENT)
          .getResultList();

      // The supervisor column packs two 12-bit limits. A stored 12298 splits into archiver 12298
      // >> 12 = 3 and supervisor 12298 & 0xFFF = 10. The first slot keeps only 10 bits of the
      // admin limit, so a stored 1025 shows as 1 there but as 1025 in the last slot.
      if (resultL != null && resultL instanceof LicenseEntity) {
        // Starts at 1, so a null admin list still reports one administrator.
        int cntAdmin = 1;
        int cntArv = 0;
        int cntSu = 0;
        int cntUser = 0;

        // admin count is kept to the low 10 bits, like the admin limit
        if(resultAdmin != null){
          cntAdmin = resultAdmin.size() & 0x3FF;
        }
        if(resultArv != null){
          cntArv = resultArv.size();
        }
        if(resultSu != null){
          cntSu = resultSu.size();
        }
        if(resultUser != null){
          cntUser = resultUser.size();
        }
        // supervisor limit packs the archiver limit in bits 12-23 and the supervisor limit in bits 0-11
        return new short[] { 
            (short) (resultL.getAdmin() & 0x3FF), 
            (short) cntAdmin,
            (short) ((resultL.getSupervisor() >> 12) & 0xFFF),
            (short) cntArv,
            (short) (resultL.getSupervisor() & 0xFFF), 
            (short) cntSu, 
            resultL.getUser().shortValue(), 
            (short) cntUser, 
            resultL.getAdmin().shortValue() 
        };
      }
    } finally {
      if (em != null) {
        if (em.getTransaction().isActive()) {
          em.getTransaction().commit();
        }
        em.close();
      }
    }
    // Fallback slots: admin limit 1 with count 1, archivers 0 and 0, supervisors 1 and 1, clients
    // 0 and 0, raw admin 1.
    return new short[] { 1, 1, 0, 0, 1, 1, 0, 0, 1 };
  }
	
	/**
	 * True for any non-empty stored key. An absent key yields "-", which is also true, but
	 * getAppProperties always sets the key, so the result is false until a key is saved.
	 */
	public boolean isLicenseKeyExists(){
		Properties properties = this.getAppProperties();
		return properties.getProperty("serverSerial", "-").isEmpty() ? false : true;
	}
	
	/**
	 * False when fileRoot is null or when exception.auth exists next to the settings file.
	 */
	public boolean isPasswordCorrect(){
		if(this.fileRoot != null){
			File file = new File(fileRoot, "AgentServer" + File.separator + FILE_AUTH_EXCEPTION.getName());
			if(file.exists()) {
				return false;
			}
		}
		return !(this.fileRoot==null);
	}
	
	/**
	 * Unlike isTimeoutAchieved, a null fileRoot counts here as no license problem.
	 */
	public boolean isLicenseIncorrect(){
		if(this.fileRoot != null){
			File file = new File(fileRoot, "AgentServer" + File.separator + FILE_LICENSE_EXCEPTION.getName());
			return file.exists();
		}
		return false;
	}
	
	/**
	 * Returns true when fileRoot is null, so an unconfigured controller reports a timeout.
	 */
	public boolean isTimeoutAchieved(){
		if(this.fileRoot != null){
			File file = new File(fileRoot, "AgentServer" + File.separator + FILE_TIMEOUT_EXCEPTION.getName());
			return file.exists();
		}
		return true;
	}
	
	/**
	 * Accepts only a non-empty key while fileRoot is set. Any token count other than four or five
	 * falls through the try block to the final false.
	 */
	public boolean saveSerialNumber(String serial){
		if(this.fileRoot != null && serial != null && !serial.isEmpty()){
			try {
				String uniqueNumber = SysUID.getUniqueSerialNumber();
				String pbxSerial = this.getPbxSerialFromFile();
				MessageDigest md = MessageDigest.getInstance("MD5");
				byte[] mdKey = null;
				md.reset();
				md.update(uniqueNumber.getBytes("ISO-8859-1"));
				md.update(pbxSerial.getBytes("ISO-8859-1"));
				// digest(input) adds the constant as a final update and finishes the hash. The
				// even-indexed bytes 0, 2, ..., 14 of the 16-byte result then form the 8-byte
				// first RC4 key, the same derivation that generateProductNumber uses.
				mdKey = md.digest("8940ea0feb953f1354c142822c96abded80e8a17".getBytes("ISO-8859-1"));
				byte[] keyBuf = new byte[8];
				md.reset();
				for(int i=0;i<8;++i){
					keyBuf[i] = mdKey[2*i];
				}
				// Four tokens are a v1 key (admin, supervisor, users, checksum); five are a v2
				// key, with an archiver token after admin. Each token must have at least six hex
				// digits, and only the first six are read.
				StringTokenizer st = new StringTokenizer(serial, "-");
				if(st.countTokens() == 4){
					String adminTok = st.nextToken();
					String supervisorTok = st.nextToken();
					String usersTok = st.nextToken();
					String checksumTok = st.nextToken();
					// Each pair of hex digits becomes one byte. For example, "0A1B2C" gives 0x0A,
					// 0x1B, 0x2C, and "FF" becomes byte -1 with the same bits.
					byte[] adminEnc = new byte[]{Integer.decode("0x" + adminTok.substring(0,2)).byteValue(),
							                         Integer.decode("0x" + adminTok.substring(2,4)).byteValue(),
							                         Integer.decode("0x" + adminTok.substring(4,6)).byteValue()};
					Key key = new SecretKeySpec(keyBuf, "RC4");
					Cipher c = Cipher.getInstance("RC4");
					c.init(Cipher.DECRYPT_MODE, key);
					// RC4 is a stream cipher, so three encrypted bytes decrypt to three plaintext
					// bytes. These are later read as hex text; for example, "3FF" gives 1023.
					byte[] adminDec = c.doFinal(adminEnc);
					byte[] supervisorEnc = new byte[]{Integer.decode("0x" + supervisorTok.substring(0,2)).byteValue(),
							                              Integer.decode("0x" + supervisorTok.substring(2,4)).byteValue(),
							                              Integer.decode("0x" + supervisorTok.substring(4,6)).byteValue()};
					// Each later token is decrypted with a 16-byte key equal to the MD5 of the
					// previous token's encrypted bytes. This works because the earlier digest call
					// left md reset.
					keyBuf = md.digest(adminEnc);
					key = new SecretKeySpec(keyBuf, "RC4");
					c = Cipher.getInstance("RC4");
					c.init(Cipher.DECRYPT_MODE, key);
					byte[] supervisorDec = c.doFinal(supervisorEnc);
					byte[] usersEnc = new byte[]{Integer.decode("0x" + usersTok.substring(0,2)).byteValue(),
							                         Integer.decode("0x" + usersTok.substring(2,4)).byteValue(),
							                         Integer.decode("0x" + usersTok.substring(4,6)).byteValue()};
					keyBuf = md.digest(supervisorEnc);
					key = new SecretKeySpec(keyBuf, "RC4");
					c = Cipher.getInstance("RC4");
					c.init(Cipher.DECRYPT_MODE, key);
					byte[] usersDec = c.doFinal(usersEnc);
					byte[] checksumEnc = new byte[]{Integer.decode("0x" + checksumTok.substring(0,2)).byteValue(),
							                            Integer.decode("0x" + checksumTok.substring(2,4)).byteValue(),
							                            Integer.decode("0x" + checksumTok.substring(4,6)).byteValue()};
					// The checksum is not decrypted. The first three MD5 bytes over the encrypted
					// data tokens, in key order, must match it.
					md.reset();
					md.update(adminEnc);
					md.update(supervisorEnc);
					md.update(usersEnc);
					byte[] checksumDec = md.digest();
					boolean rVal = true;
					// All three bytes are compared, and rVal stays true only if every one matches.
					for(int j=0;j<checksumEnc.length;j++){
						rVal &= checksumEnc[j]==checksumDec[j];
					}
					if(rVal){
						try{
					  // Decrypted text is parsed as hex. Admin must be 1 to 2047, and supervisor
					  // and user 0 to 4095 so that each fits in 12 bits. Non-hex text returns
					  // false before anything is stored.
					  int admin = Integer.parseInt(new String(adminDec),16);
					  int supervisor = Integer.parseInt(new String(supervisorDec),16);
					  int user = Integer.parseInt(new String(usersDec),16);
					  if(admin < 1 || admin > 2047){
							return false;
						}
					  if(supervisor < 0 || supervisor > 4095){
							return false;
						}
					  if(user < 0 || user > 4095){
							return false;
						}
					  EntityManager em = null;
						try {
							em = AgentClientEntityManager.getInstance().getEntityManager();
							em.getTransaction().begin();
							// Updates the first license row, or creates one in the else branch;
							// the finally block commits the transaction and closes the manager.
							Object object = em.createNamedQuery("LicenseEntity.findAll").setMaxResults(1).getSingleResult();
							if (object != null && object instanceof LicenseEntity) {
								((LicenseEntity)object).setAdmin(admin);
								((LicenseEntity)object).setSupervisor(supervisor);
								((LicenseEntity)object).setUser(user);
								em.merge((LicenseEntity)object);
							} else {
								LicenseEntity lic = new LicenseEntity();
								lic.setId(null);
								lic.setAdmin(admin);
								lic.setSupervisor(supervisor);
								lic.setUser(user);
								em.persist(lic);
							}
						} finally {
							if (em != null) {
								if (em.getTransaction().isActive()) {
									em.getTransaction().commit();
								}
								em.close();
							}
						}
					  }
					  catch(NumberFormatException ex){
					  	return false;
					  }
					  rVal &= true;
					  // The database row is already committed when the XML file is written, so an
					  // IOException here returns false through the outer catch while the new
					  // limits stay stored.
					  Properties properties = this.getAppProperties();
					  properties.put("serverSerial", serial);
					  properties.remove("pbxSerial");
					  LOGGER.info("Saving license key v1 to " + FILE_PROPS.getName());
					  properties.storeToXML(new FileOutputStream(new File(fileRoot, "AgentServer" + File.separator + FILE_PROPS.getName())), "");
					}
					return rVal;
				}
        else if(st.countTokens() == 5){
          // The v2 key chain runs admin, archiver, supervisor, users, so each key comes from the
          // token just before it in this order.
          String adminTok = st.nextToken();
          String arvTok = st.nextToken();
          String supervisorTok = st.nextToken();
          String usersTok = st.nextToken();
          String checksumTok = st.nextToken();
          byte[] adminEnc = new byte[]{Integer.decode("0x" + adminTok.substring(0,2)).byteValue(),
                                       Integer.decode("0x" + adminTok.substring(2,4)).byteValue(),
                                       Integer.decode("0x" + adminTok.substring(4,6)).byteValue()};
          Key key = new SecretKeySpec(keyBuf, "RC4");
          Cipher c = Cipher.getInstance("RC4");
          c.init(Cipher.DECRYPT_MODE, key);
          byte[] adminDec = c.doFinal(adminEnc);
          byte[] arvEnc = new byte[]{Integer.decode("0x" + arvTok.substring(0,2)).byteValue(),
                                     Integer.decode("0x" + arvTok.substring(2,4)).byteValue(),
                                     Integer.decode("0x" + arvTok.substring(4,6)).byteValue()};
          keyBuf = md.digest(adminEnc);
          key = new SecretKeySpec(keyBuf, "RC4");
          c = Cipher.getInstance("RC4");
          c.init(Cipher.DECRYPT_MODE, key);
          byte[] arvDec = c.doFinal(arvEnc);
          byte[] supervisorEnc = new byte[]{Integer.decode("0x" + supervisorTok.substring(0,2)).byteValue(),
                                            Integer.decode("0x" + supervisorTok.substring(2,4)).byteValue(),
                                            Integer.decode("0x" + supervisorTok.substring(4,6)).byteValue()};
          keyBuf = md.digest(arvEnc);
          key = new SecretKeySpec(keyBuf, "RC4");
          c = Cipher.getInstance("RC4");
          c.init(Cipher.DECRYPT_MODE, key);
          byte[] supervisorDec = c.doFinal(supervisorEnc);
          byte[] usersEnc = new byte[]{Integer.decode("0x" + usersTok.substring(0,2)).byteValue(),
                                       Integer.decode("0x" + usersTok.substring(2,4)).byteValue(),
                                       Integer.decode("0x" + usersTok.substring(4,6)).byteValue()};
          keyBuf = md.digest(supervisorEnc);
          key = new SecretKeySpec(keyBuf, "RC4");
          c = Cipher.getInstance("RC4");
          c.init(Cipher.DECRYPT_MODE, key);
          byte[] usersDec = c.doFinal(usersEnc);
          byte[] checksumEnc = new byte[]{Integer.decode("0x" + checksumTok.substring(0,2)).byteValue(),
                                          Integer.decode("0x" + checksumTok.substring(2,4)).byteValue(),
                                          Integer.decode("0x" + checksumTok.substring(4,6)).byteValue()};
          // The v2 checksum covers all four encrypted data tokens in key order.
          md.reset();
          md.update(adminEnc);
          md.update(arvEnc);
          md.update(supervisorEnc);
          md.update(usersEnc);
          byte[] checksumDec = md.digest();
          boolean rVal = true;
          for(int j=0;j<checksumEnc.length;j++){
            rVal &= checksumEnc[j]==checksumDec[j];
          }
          if(rVal){
            try{
              int admin = Integer.parseInt(new String(adminDec),16);
              int arv = Integer.parseInt(new String(arvDec),16);
              int supervisor = Integer.parseInt(new String(supervisorDec),16);
              int user = Integer.parseInt(new String(usersDec),16);
              if(admin < 1 || admin > 2047){
                return false;
              }
              // The archiver limit is checked against 12 bits because it is shifted into the upper
              // half of the supervisor column.
              if(arv < 0 || arv > 4095){
                return false;
              }
              if(supervisor < 0 || supervisor > 4095){
                return false;
              }
              if(user < 0 || user > 4095){
                return false;
              }
              EntityManager em = null;
              try {
                em = AgentClientEntityManager.getInstance().getEntityManager();
                em.getTransaction().begin();
                Object object = em.createNamedQuery("LicenseEntity.findAll").setMaxResults(1).getSingleResult();
                if (object != null && object instanceof LicenseEntity) {
                  ((LicenseEntity)object).setAdmin(admin);
                  ((LicenseEntity)object).setSupervisor((arv << 12) | supervisor);
                  ((LicenseEntity)object).setUser(user);
                  em.merge((LicenseEntity)object);
                } else {
                  LicenseEntity lic = new LicenseEntity();
                  lic.setId(null);
                  lic.setAdmin(admin);
                  lic.setSupervisor((arv << 12) | supervisor);
                  lic.setUser(user);
                  em.persist(lic);
                }
              } finally {
                if (em != null) {
                  if (em.getTransaction().isActive()) {
                    em.getTransaction().commit();
                  }
                  em.close();
                }
              }
            }
            catch(NumberFormatException ex){
              return false;
            }
            rVal &= true;
            Properties properties = this.getAppProperties();
            properties.put("serverSerial", serial);
            properties.remove("pbxSerial");
            LOGGER.info("Saving license key v2 to " + FILE_PROPS.getName());
            // Written with the same key-order rule as v1: the license row is committed before this
            // file write.
            properties.storeToXML(new FileOutputStream(new File(fileRoot, "AgentServer" + File.separator + FILE_PROPS.getName())), "");
          }
          return rVal;
        }
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return false;
			} catch (InvalidPropertiesFormatException e) {
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			} catch (NumberFormatException e) {
				e.printStackTrace();
				return false;
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
				return false;
			} catch (NoSuchPaddingException e) {
				e.printStackTrace();
				return false;
			} catch (InvalidKeyException e) {
				e.printStackTrace();
				return false;
			} catch (IllegalBlockSizeException e) {
				e.printStackTrace();
				return false;
			} catch (BadPaddingException e) {
				e.printStackTrace();
				return false;
			}
		}
		return false;
	}
	
	/**
	 * Returns true when any field differs from the stored value, or when fileRoot is null.
	 * Capacity is compared as a truncated integer, so "12.7" matches a stored "12"; text that
	 * cannot be parsed is compared as it is.
	 */
	public boolean getChangedState(String ip,String port,String pass, String capacity){
		if(this.fileRoot != null){
			Properties properties = this.getAppProperties();
			try{
				capacity = String.valueOf((int)Double.parseDouble(capacity));
			}
			catch(Exception ex){
			}
			boolean bip = true;
			boolean bport = true;
			boolean bpass = true;
			boolean bcap = true;
			bip = ip.equals(properties.getProperty("pbxIP", ""));
			bport = port.equals(properties.getProperty("pbxPort", ""));
			String oldPbxPass = properties.getProperty("pbxPass", "");
			// The stored password is decrypted first, so the plain argument is compared with plain
			// text.
			if(oldPbxPass.startsWith("cGxhdGFu")) {
				oldPbxPass = EncryptionUtils.decrypt(oldPbxPass.substring("cGxhdGFu".length()));
			}
			bpass = pass.equals(oldPbxPass);
			bcap = capacity.equals(properties.getProperty("serverCapacity", ""));
			return !(bip && bport && bpass && bcap);
		}
		return true;
	}
	
	/**
	 * The capacity is parsed before any property is changed. Input such as "abc" returns false and
	 * leaves the file untouched, while "12.7" is saved as "12". The password is always
	 * re-encrypted with the prefix.
	 */
	public boolean saveChanges(String ip,String port,String pass, String capacity){
		if(this.fileRoot != null){
			Properties properties = this.getAppProperties();
			try{
				capacity = String.valueOf((int)Double.parseDouble(capacity));
				properties.put("pbxIP", ip);
				properties.put("pbxPort", port);
				properties.put("pbxPass", "cGxhdGFu" + EncryptionUtils.encrypt(pass));
				properties.put("serverCapacity", capacity);
				properties.remove("pbxSerial");
				LOGGER.info("Saving server configuration to " + FILE_PROPS.getName());
				// try-with-resources closes the stream even when storeToXML fails; the IOException
				// is then caught below and returns false.
				try (FileOutputStream out = new FileOutputStream(new File(fileRoot, "AgentServer" + File.separator + FILE_PROPS.getName()))) {
					properties.storeToXML(out, "");
				}
				return true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return false;
			} catch (InvalidPropertiesFormatException e) {
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			} catch (NumberFormatException e) {
				e.printStackTrace();
				return false;
			}
		}
		return false;
	}
	
	/**
	 * Holds no resources, so there is nothing to release.
	 */
	public void close(){}
	
	/**
	 * Uses the same key derivation as saveSerialNumber. The eight key bytes become sixteen hex
	 * digits with a dash after the eighth, uppercased, giving a form like XXXXXXXX-XXXXXXXX.
	 */
	protected String generateProductNumber(String pbxSerial, String uniqueSerial) throws NoSuchAlgorithmException, UnsupportedEncodingException{
		MessageDigest md = MessageDigest.getInstance("MD5");
		byte[] mdKey = null;
		md.reset();
		md.update(uniqueSerial.getBytes("ISO-8859-1"));
		md.update(pbxSerial.getBytes("ISO-8859-1"));
		mdKey = md.digest("8940ea0feb953f1354c142822c96abded80e8a17".getBytes("ISO-8859-1"));
		byte[] keyBuf = new byte[8];
		md.reset();
		for(int i=0;i<8;++i){
			keyBuf[i] = mdKey[2*i];
		}
		StringBuilder pcode = new StringBuilder();
		for(byte b : keyBuf){
      // With %02x a negative byte is formatted unsigned in eight bits, so byte -1 gives "ff" and
      // every byte adds exactly two digits.
      pcode = pcode.append(String.format("%02x", b));
		}
    // Position 8 falls after the fourth key byte, since each byte adds two characters.
    pcode = pcode.insert(8,'-');
		return pcode.toString().toUpperCase();
	}
	
}
