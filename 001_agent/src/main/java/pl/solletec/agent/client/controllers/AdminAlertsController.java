/*
 * Reads and writes the alert settings of an agent server, which are kept in an XML properties
 * file. It also reads a serialized serial-number string, sends mail over SMTP and reports error
 * flags by checking whether marker files exist. Every path resolves under the AgentServer folder
 * of fileRoot, so each reader returns its default until setFileRoot has run. Each getter reloads
 * the whole XML file on its own call and falls back to a fixed default when the file is absent or
 * unreadable. Passwords are stored as a fixed prefix followed by EncryptionUtils output:
 * saveChanges adds the prefix, and the password getters and getChangedState strip it and decrypt.
 */
package pl.solletec.agent.client.controllers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.InvalidPropertiesFormatException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import pl.solletec.agent.utils.EncryptionUtils;

/**
 * Keeps no state besides fileRoot, so one instance serves every call once setFileRoot has been
 * called.
 */
public class AdminAlertsController {

    /** logger */
    private static final Logger LOGGER = Logger.getLogger(AdminAlertsController.class.getName());

    /** root path */
    private File fileRoot = null;

    /**
     * Only the file names of these constants are used; each name is joined to fileRoot plus
     * AgentServer before the file is opened.
     */
    private static final File FILE_PBXSERIAL = new File("pbxserial.dat");
    private static final File FILE_ALERTS_CONFIG = new File("alerts-config.xml");
    private static final File FILE_SMTP_ERROR = new File("exception.smtp");
    private static final File FILE_PBX_REPORT_ERROR = new File("exception.pbxreport");

    public void setFileRoot(File root) {
        // Steps up two directory levels, so a root of /a/b/c gives /a and files are then looked up
        // in /a/AgentServer.
        this.fileRoot = root.getParentFile().getParentFile();
    }

    public String getPbxSerialFromFile() {
        // Returned unchanged when fileRoot is unset or the file cannot be opened, read or
        // deserialized.
        String pbxSerial = "<unknown>";

        if (fileRoot != null) {
            ObjectInputStream stream = null;
            try {
                stream = new ObjectInputStream(new FileInputStream(new File(fileRoot,"AgentServer" + File.separator + FILE_PBXSERIAL.getName())));
                // Expects the first serialized object in the file to be a String, which becomes
                // the result.
                pbxSerial = (String)stream.readObject();
            } catch (FileNotFoundException e) {
                LOGGER.warning("pbxserial.dat not found");
            } catch (IOException e) {
                LOGGER.severe("Error while reading " + FILE_PBXSERIAL.getName());
                LOGGER.severe(e.getMessage());
            } catch (ClassNotFoundException e) {
                LOGGER.severe("Error while reading " + FILE_PBXSERIAL.getName());
                LOGGER.severe(e.getMessage());
            } finally {
                // Closing in finally releases the file even when reading fails; a failure to close
                // is ignored because the result is already settled.
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        return pbxSerial;
    }

    /**
     * Returns true only after the transport has sent the message. Any exception raised inside the
     * try while building, connecting or sending is logged and reported as false instead of being
     * thrown.
     */
    public boolean sendMail(final String smtpHost, final String smtpPort, final String smtpUser, final String smtpPass, final String smtpFrom, final String[] recipients, final String subject, final String body) {
        LOGGER.info("Sending test mail");
        // The settings go into the JVM-wide system properties, so they stay set after this call
        // for later sessions and for any other code that reads them.
        Properties props = System.getProperties();
        props.put("mail.smtp.host", smtpHost);
        props.put("mail.smtp.port", smtpPort);
        props.put("mail.smtp.auth", "true");
        // Authentication is always on, and STARTTLS is used when the server offers it.
        props.put("mail.smtp.starttls.enable", "true");
        // Both timeouts are in milliseconds: 15 seconds for connecting and 15 seconds for each
        // read.
        props.put("mail.smtp.connectiontimeout", 15000);
        props.put("mail.smtp.timeout", 15000);
        // The authenticator returns the same user and password that were passed in.
        Session session = Session.getInstance(props, new Authenticator() {
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(smtpUser, smtpPass);
            }
        });
        MimeMessage message = new MimeMessage(session);
        try {
            message.setFrom(new InternetAddress(smtpFrom));
            // Each recipient becomes a TO address; a malformed address throws AddressException,
            // which aborts the whole send and returns false.
            for(int i = 0; i < recipients.length; i++) {
                message.addRecipient(Message.RecipientType.TO, new InternetAddress(recipients[i]));
            }
            // Subject and body are both set with the UTF-8 charset so non-ASCII text is encoded
            // correctly.
            message.setSubject(subject, "UTF-8");
            message.setText(body, "UTF-8");

            Transport t = session.getTransport("smtp");
            // Connects with an explicit host and credentials; the port comes from the
            // mail.smtp.port value set above.
            t.connect(smtpHost, smtpUser, smtpPass);
            try {
                t.sendMessage(message, message.getAllRecipients());
            } finally {
                // Closing in finally frees the connection even when sending throws.
                t.close();
            }
        } catch (Exception e) {
            LOGGER.severe(e.getClass().getName() + ": " + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Gives null when the file exists but has no smtpHost key, and an empty string when fileRoot
     * is unset or the file is missing or unreadable.
     */
    public String getSmtpHost() {
        if (fileRoot != null) {
            Properties properties = new Properties();
            try {
                File file = new File(fileRoot, "AgentServer" + File.separator + FILE_ALERTS_CONFIG.getName());
                // The file is read afresh on each call, so values written by saveChanges are seen
                // at once.
                properties.loadFromXML(new FileInputStream(file));
                return properties.getProperty("smtpHost");
            } catch (FileNotFoundException e) {
                // ignore configuration not yet saved
            } catch (InvalidPropertiesFormatException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Falls back to 587 when the file is missing or unreadable, or when smtpPort is absent or not
     * an integer. An absent key passes null to parseInt, which throws NumberFormatException,
     * caught below.
     */
    public int getSmtpPort() {
        if (fileRoot != null) {
            Properties properties = new Properties();
            try {
                File file = new File(fileRoot, "AgentServer" + File.separator + FILE_ALERTS_CONFIG.getName());
                properties.loadFromXML(new FileInputStream(file));
                return Integer.parseInt(properties.getProperty("smtpPort"));
            } catch (FileNotFoundException e) {
                // ignore configuration not yet saved
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (InvalidPropertiesFormatException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return 587;
    }

    public String getSmtpUsername() {
        if (fileRoot != null) {
            Properties properties = new Properties();
            try {
                File file = new File(fileRoot, "AgentServer" + File.separator + FILE_ALERTS_CONFIG.getName());
                properties.loadFromXML(new FileInputStream(file));
                // An absent key gives null here, not the empty-string default.
                return properties.getProperty("smtpUser");
            } catch (FileNotFoundException e) {
                // ignore configuration not yet saved
            } catch (InvalidPropertiesFormatException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    public String getSmtpPassword() {
        if (fileRoot != null) {
            Properties properties = new Properties();
            try {
                File file = new File(fileRoot, "AgentServer" + File.separator + FILE_ALERTS_CONFIG.getName());
                properties.loadFromXML(new FileInputStream(file));
                String pass = properties.getProperty("smtpPass");
                // A value that starts with the marker prefix is decrypted after the prefix is cut
                // off. Any other value is returned as stored, so a plain-text password still reads
                // back.
                return pass.startsWith("cGxhdGFu") ? EncryptionUtils.decrypt(pass.substring("cGxhdGFu".length())) : pass;
            } catch (FileNotFoundException e) {
                // ignore configuration not yet saved
            } catch (InvalidPropertiesFormatException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    public String getSmtpFrom() {
        if (fileRoot != null) {
            Properties properties = new Properties();
            try {
                File file = new File(fileRoot, "AgentServer" + File.separator + FILE_ALERTS_CONFIG.getName());
                properties.loadFromXML(new FileInputStream(file));
                return properties.getProperty("smtpFrom");
            } catch (FileNotFoundException e) {
                // ignore configuration not yet saved
            } catch (InvalidPropertiesFormatException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    public String getSmtpRecipients() {
        if (fileRoot != null) {
            Properties properties = new Properties();
            try {
                File file = new File(fileRoot, "AgentServer" + File.separator + FILE_ALERTS_CONFIG.getName());
                properties.loadFromXML(new FileInputStream(file));
                // The recipients come back as one stored string; sendMail takes an array, so the
                // string has to be split into addresses before sending.
                return properties.getProperty("smtpRecipients");
            } catch (FileNotFoundException e) {
                // ignore configuration not yet saved
            } catch (InvalidPropertiesFormatException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    public String getServerDescription() {
        if (fileRoot != null) {
            Properties properties = new Properties();
            try {
                File file = new File(fileRoot, "AgentServer" + File.separator + FILE_ALERTS_CONFIG.getName());
                properties.loadFromXML(new FileInputStream(file));
                // Unlike the other string getters, a missing description key gives an empty string
                // instead of null.
                return properties.getProperty("description") != null ? properties.getProperty("description") : "";
            } catch (FileNotFoundException e) {
                // ignore configuration not yet saved
            } catch (InvalidPropertiesFormatException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    public String getNotificationsLanguage() {
        if (fileRoot != null) {
            Properties properties = new Properties();
            try {
                File file = new File(fileRoot, "AgentServer" + File.separator + FILE_ALERTS_CONFIG.getName());
                properties.loadFromXML(new FileInputStream(file));
                return properties.getProperty("language");
            } catch (FileNotFoundException e) {
                // ignore configuration not yet saved
                return "EN";
            } catch (InvalidPropertiesFormatException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return "EN";
    }

    /**
     * Any non-zero integer counts as enabled, so "1" and "2" both give true; "0", an absent or a
     * non-integer value give false.
     */
    public Boolean isAlertOnNoRecords() {
        if (fileRoot != null) {
            Properties properties = new Properties();
            try {
                File file = new File(fileRoot, "AgentServer" + File.separator + FILE_ALERTS_CONFIG.getName());
                properties.loadFromXML(new FileInputStream(file));
                int value = Integer.parseInt(properties.getProperty("alertOnNoRecords"));
                if (value != 0) {
                    return true;
                } else {
                    return false;
                }
            } catch (FileNotFoundException e) {
                // ignore configuration not yet saved
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (InvalidPropertiesFormatException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public int getAlertOnNoRecordsPeriod() {
        if (fileRoot != null) {
            Properties properties = new Properties();
            try {
                File file = new File(fileRoot, "AgentServer" + File.separator + FILE_ALERTS_CONFIG.getName());
                properties.loadFromXML(new FileInputStream(file));
                // Defaults to 3 when the file is missing or unreadable, or when the key is absent
                // or not an integer.
                return Integer.parseInt(properties.getProperty("alertOnNoRecordsPeriod"));
            } catch (FileNotFoundException e) {
                // ignore configuration not yet saved
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (InvalidPropertiesFormatException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return 3;
    }


    /**
     * Same rule as isAlertOnNoRecords: only a non-zero integer enables the alert.
     */
    public Boolean isAlertOnSDCard() {
        if (fileRoot != null) {
            Properties properties = new Properties();
            try {
                File file = new File(fileRoot, "AgentServer" + File.separator + FILE_ALERTS_CONFIG.getName());
                properties.loadFromXML(new FileInputStream(file));
                int value = Integer.parseInt(properties.getProperty("alertOnSDCard"));
                if (value != 0) {
                    return true;
                } else {
                    return false;
                }
            } catch (FileNotFoundException e) {
                // ignore configuration not yet saved
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (InvalidPropertiesFormatException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public String getPbxPassword() {
        if (fileRoot != null) {
            Properties properties = new Properties();
            try {
                File file = new File(fileRoot, "AgentServer" + File.separator + FILE_ALERTS_CONFIG.getName());
                properties.loadFromXML(new FileInputStream(file));
                String pass = properties.getProperty("pbxPass");
                // Same prefix-and-decrypt rule as getSmtpPassword.
                return pass.startsWith("cGxhdGFu") ? EncryptionUtils.decrypt(pass.substring("cGxhdGFu".length())) : pass;
            } catch (FileNotFoundException e) {
                // ignore configuration not yet saved
            } catch (InvalidPropertiesFormatException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * The flag depends only on whether the marker file exists; its contents are never read.
     */
    public boolean isSmtpError() {
        if (fileRoot != null) {
            File file = new File(fileRoot, "AgentServer" + File.separator + FILE_SMTP_ERROR.getName());
            return file.exists();
        }
        return false;
    }

    /**
     * Same existence-only check as isSmtpError, applied to the PBX report marker file.
     */
    public boolean isPbxReportError() {
        if (fileRoot != null) {
            File file = new File(fileRoot, "AgentServer" + File.separator + FILE_PBX_REPORT_ERROR.getName());
            return file.exists();
        }
        return false;
    }

    /**
     * Compares each submitted value with the saved one. Stored passwords are decrypted first, so a
     * plain-text input is compared with plain text. A missing key counts as an empty string, so an
     * empty input matches it. A missing or unreadable file, or an unset fileRoot, also returns
     * true, so the form is treated as changed.
     */
    public boolean getChangedState(final String smtpHost, final String smtpPort, final String smtpUser, final String smtpPass, final String smtpFrom, final String smtpRecipients, final String description, String language, String alertOnNoRecords, String alertOnNoRecordsPeriod, String pbxPass, String alertOnSDCard) {
        if (fileRoot != null) {
            Properties properties = new Properties();
            try {
                File file = new File(fileRoot, "AgentServer" + File.separator + FILE_ALERTS_CONFIG.getName());
                properties.loadFromXML(new FileInputStream(file));
                boolean bsmtpHost = smtpHost.equals(properties.getProperty("smtpHost", ""));
                boolean bsmtpPort = smtpPort.equals(properties.getProperty("smtpPort", ""));
                boolean bsmtpUser = smtpUser.equals(properties.getProperty("smtpUser", ""));
                String oldSmtpPass = properties.getProperty("smtpPass", "");
                if (oldSmtpPass.startsWith("cGxhdGFu")) {
                    oldSmtpPass = EncryptionUtils.decrypt(oldSmtpPass.substring("cGxhdGFu".length()));
                }
                boolean bsmtpPass = smtpPass.equals(oldSmtpPass);
                boolean bsmtpFrom = smtpFrom.equals(properties.getProperty("smtpFrom", ""));
                boolean bsmtpRecipients = smtpRecipients.equals(properties.getProperty("smtpRecipients", ""));
                boolean bdescription = description.equals(properties.getProperty("description", ""));
                boolean blanguage = language.equals(properties.getProperty("language", ""));
                boolean balertOnNoRecords = alertOnNoRecords.equals(properties.getProperty("alertOnNoRecords", ""));
                boolean balertOnNoRecordsPeriod = alertOnNoRecordsPeriod.equals(properties.getProperty("alertOnNoRecordsPeriod", ""));
                String oldPbxPass = properties.getProperty("pbxPass", "");
                if (oldPbxPass.startsWith("cGxhdGFu")) {
                    oldPbxPass = EncryptionUtils.decrypt(oldPbxPass.substring("cGxhdGFu".length()));
                }
                boolean bpbxPass = pbxPass.equals(oldPbxPass);
                boolean balertOnSDCard = alertOnSDCard.equals(properties.getProperty("alertOnSDCard", ""));
                // True if at least one field differs: a submitted smtpPort of 25 against a saved
                // 587 makes bsmtpPort false and the result true, while identical values in all
                // twelve fields give false.
                return (bsmtpHost == false || bsmtpPort == false || bsmtpUser == false || bsmtpPass == false || bsmtpFrom == false || bsmtpRecipients == false || bdescription == false || blanguage == false || balertOnNoRecords == false || balertOnNoRecordsPeriod == false || bpbxPass == false || balertOnSDCard == false);
            } catch (FileNotFoundException e) {
                // ignore configuration not yet saved
                return true;
            } catch (InvalidPropertiesFormatException e) {
                e.printStackTrace();
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return true;
            }
        }
        return true;
    }

    /**
     * Merges the given values into whatever the file already holds, so keys not set here survive,
     * then rewrites the whole file. Returns true once the file is written, and false when fileRoot
     * is unset or writing fails.
     */
    public boolean saveChanges(final String smtpHost, final String smtpPort, final String smtpUser, final String smtpPass, final String smtpFrom, final String smtpRecipients, final String description, String language, String alertOnNoRecords, String alertOnNoRecordsPeriod, String pbxPass, String alertOnSDCard) {
        if (fileRoot != null) {
            Properties properties = new Properties();
            try {
                File file = new File(fileRoot, "AgentServer" + File.separator + FILE_ALERTS_CONFIG.getName());

                try {
                    // A missing file is expected on the first save and leaves the properties
                    // empty. Any other load error is printed and the save still goes ahead with
                    // the keys set below.
                    properties.loadFromXML(new FileInputStream(file));
                } catch (FileNotFoundException e){
                    // first time? it's okay
                } catch (Exception e) {
                    e.printStackTrace();
                }
                properties.put("smtpHost", smtpHost);
                properties.put("smtpPort", smtpPort);
                properties.put("smtpUser", smtpUser);
                // Passwords are stored as the marker prefix plus EncryptionUtils output, which the
                // getters recognise and decrypt. Every save re-encrypts them, even when they are
                // unchanged.
                properties.put("smtpPass", "cGxhdGFu" + EncryptionUtils.encrypt(smtpPass));
                properties.put("smtpFrom", smtpFrom);
                properties.put("smtpRecipients", smtpRecipients);
                properties.put("description", description);
                properties.put("language", language);
                properties.put("alertOnNoRecords", alertOnNoRecords);
                properties.put("alertOnNoRecordsPeriod", alertOnNoRecordsPeriod);
                properties.put("alertOnSDCard", alertOnSDCard);
                properties.put("pbxPass", "cGxhdGFu" + EncryptionUtils.encrypt(pbxPass));
                // try-with-resources closes the stream after storeToXML, so the file is complete
                // before true is returned. If the file cannot be opened for writing, for example
                // when the AgentServer folder does not exist, FileNotFoundException is caught
                // below and the method returns false.
                try (FileOutputStream out = new FileOutputStream(file)) {
                    properties.storeToXML(out, "");
                }
                return true;
            } catch (FileNotFoundException e) {
                // ignore configuration not yet saved
            } catch (InvalidPropertiesFormatException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Does nothing, because the class keeps no open resources between calls.
     */
    public void close() {
    }
}
