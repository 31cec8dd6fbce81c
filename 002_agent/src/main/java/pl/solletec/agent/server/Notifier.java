/*
 * Checks two alert conditions and emails the configured recipients when either one holds: no call
 * record for a configured number of days, or an event of type 84 in the report queried from the
 * PBX. Settings come from the XML alerts config and the last record time from FILE_LAST_RECORD.
 * Three dates that limit repeated mails come from FILE_ALERTS_STATUS, which is rewritten at the
 * end of each check that found the config. sendMail sends one message over authenticated STARTTLS
 * SMTP, and its result decides whether a notification time is stored or the FILE_SMTP_ERROR marker
 * is created.
 */
package pl.solletec.agent.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.commons.io.FileUtils;

import pl.solletec.agent.server.exceptions.PbxOperationException;
import pl.solletec.agent.server.models.ServerModel;
import pl.solletec.agent.server.pbx.PbxConnection;
import pl.solletec.agent.utils.EncryptionUtils;

/**
 * Notifier.
 * 
 * 
 */
public class Notifier {

    /**
     * Logger.
     */
    private static final Logger LOGGER = Logger.getLogger(Notifier.class.getName());

    /**
     * Formats dates in mail bodies and also parses the dt values of the PBX report, so both work
     * to the minute.
     */
    private static final SimpleDateFormat REPORT_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    /**
     * Send an email with a report.
     * 
     * @param smtpHost
     *            SMTP host
     * @param smtpPort
     *            SMTP port
     * @param smtpUser
     *            SMTP user
     * @param smtpPass
     *            SMTP pass
     * @param smtpFrom
     *            SMTP from
     * @param recipients
     *            recipients
     * @param subject
     *            subject
     * @param body
     *            body
     * @return true if mail sent, false otherwise
     */
    private static boolean sendMail(
            String smtpHost,
            String smtpPort,
            final String smtpUser,
            final String smtpPass,
            String smtpFrom,
            String[] recipients,
            String subject,
            String body) {

        // The SMTP settings are put into the JVM system properties object that the session is
        // built from; connection and read timeouts are 15 seconds each.
        Properties props = System.getProperties();
        props.put("mail.smtp.host", smtpHost);
        props.put("mail.smtp.port", smtpPort);
        props.put("mail.smtp.auth", "true");
        props.put("mail.smtp.starttls.enable", "true");
        props.put("mail.smtp.connectiontimeout", 15000);
        props.put("mail.smtp.timeout", 15000);

        // The authenticator supplies the same credentials that transport.connect passes explicitly
        // below.
        Authenticator auth = new Authenticator() {
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(smtpUser, smtpPass);
            }
        };

        Session session = Session.getInstance(props, auth);

        MimeMessage msg = new MimeMessage(session);

        try {

            msg.setFrom(new InternetAddress(smtpFrom));

            // Each recipient is added as a TO address. An invalid address throws an
            // AddressException, caught below, so no mail is sent at all.
            for (int i = 0; i < recipients.length; i++) {
                msg.addRecipient(Message.RecipientType.TO, new InternetAddress(recipients[i]));
            }

            msg.setSubject(subject, "UTF-8");
            msg.setText(body, "UTF-8");

            Transport transport = session.getTransport("smtp");
            transport.connect(smtpHost, smtpUser, smtpPass);
            // The transport is closed in finally, so a failed send does not leave the SMTP
            // connection open.
            try {
                transport.sendMessage(msg, msg.getAllRecipients());
            } finally {
                transport.close();
            }

            return true;

        } catch (Exception e) {

            // Every failure, from address parsing to connecting or sending, is logged with its
            // exception class and reported as false, and the caller then creates the SMTP error
            // marker.
            LOGGER.severe(new StringBuilder(e.getClass().getName()).append(": ").append(e.getMessage()).toString());

            return false;
        }

    }

    /**
     * Notify about problems if needed, i.e. no record was found during the
     * configured number of days or SD card errors found.
     * 
     */
    static void notifyAboutProblemsIfNeeded() {

        ResourceBundle rb = ResourceBundle.getBundle("pl.solletec.agent.server.messages");

        Properties props = new Properties();

        // If the alerts config is missing, the FileNotFoundException handler at the end stops the
        // check early, so no mail is sent and no status file is written.
        try {

            // read alerts config
            props.loadFromXML(new FileInputStream(ServerModel.FILE_ALERTS_CONFIG));

            // One timestamp is taken for the whole check, so every comparison and every stored
            // notification time uses the same moment.
            Date NOW = new Date();

            // read last record
            Date lastRecord = new Date(0l);
            // All dates default to the epoch, so a missing or unreadable status file makes every
            // notification count as not yet sent.
            Date lastRecordNotification = new Date(0l);
            Date lastSdCardError = new Date(0l);
            Date lastSdCardErrorNotification = new Date(0l);

            // If the last record time cannot be read, the failure is logged and the time stays at
            // the epoch, which disables the no-record alert below.
            try (FileInputStream in = new FileInputStream(ServerModel.FILE_LAST_RECORD)) {

                ObjectInputStream ois = new ObjectInputStream(in);

                lastRecord = (Date) ois.readObject();

                ois.close();

            } catch (Exception ex) {
                LOGGER.severe(ex.getMessage());
            }

            // read statuses
            try (FileInputStream in = new FileInputStream(ServerModel.FILE_ALERTS_STATUS)) {

                // The three dates are read in the same order in which they are written at the end
                // of this method.
                ObjectInputStream ois = new ObjectInputStream(in);

                lastRecordNotification = (Date) ois.readObject();
                lastSdCardError = (Date) ois.readObject();
                lastSdCardErrorNotification = (Date) ois.readObject();

                ois.close();

            } catch (Exception ex) {
                LOGGER.severe(ex.getMessage());
            }

            // no record notification
            if ("1".equals(props.getProperty("alertOnNoRecords"))) {

                try {

                    // Three conditions must hold: a last record time is known, more than
                    // alertOnNoRecordsPeriod days have passed since it, and the last no-record
                    // mail is over a day old. For example, with a period of 3 days and the last
                    // record on day 1 at 10:00, a check on day 4 at 10:15 sends a mail, and
                    // further mails follow at most once every 24 hours. The 24L keeps the
                    // multiplication in long arithmetic.
                    if (lastRecord.getTime() > 0
                            // has passed the configured number of days since
                            // last record
                            && NOW.getTime() > lastRecord.getTime() + (Integer.parseInt(props.getProperty("alertOnNoRecordsPeriod")) * 24L * 60 * 60 * 1000)
                            // not yet notified during the last day
                            && NOW.getTime() > lastRecordNotification.getTime() + (24 * 60 * 60 * 1000)) {

                        LOGGER.info("Sending no record mail");

                        // The SMTP error marker is cleared before each attempt, so it reflects
                        // only the latest send.
                        try {
                            FileUtils.forceDelete(ServerModel.FILE_SMTP_ERROR);
                        } catch (IOException e) {
                        }

                        String smtpPass = props.getProperty("smtpPass");

                        // A password that starts with this fixed prefix is decrypted after the
                        // prefix is removed; any other password is used as it is.
                        if (smtpPass.startsWith("cGxhdGFu")) {
                            smtpPass = EncryptionUtils.decrypt(smtpPass.substring("cGxhdGFu".length()));
                        }

                        // Recipients may be separated by commas or semicolons, and the language
                        // property selects the subject and body keys. In the subject, the DESC
                        // placeholder with its leading space becomes the description in
                        // parentheses, or disappears when there is none. In the body, DATE becomes
                        // the last record time and SERIAL becomes the PBX serial.
                        boolean res = sendMail(
                                props.getProperty("smtpHost"),
                                props.getProperty("smtpPort"),
                                props.getProperty("smtpUser"),
                                smtpPass,
                                props.getProperty("smtpFrom"),
                                props.getProperty("smtpRecipients").split("[,;]"),
                                rb.getString(new StringBuilder("MSG_NORECORDS.").append(props.getProperty("language")).append(".subject").toString()).replace(" DESC",
                                        (props.getProperty("description") != null && !props.getProperty("description").isEmpty()) ? new StringBuilder(" (").append(props.getProperty("description")).append(")").toString() : ""),
                                rb.getString(new StringBuilder("MSG_NORECORDS.").append(props.getProperty("language")).append(".body").toString()).replace("DATE", REPORT_DATE_FORMAT.format(lastRecord))
                                        .replace("SERIAL", ServerModel.getInstance().getPbxSerial()));

                        // Only a successful send starts the 24-hour wait; after a failure, the
                        // next check may try again.
                        if (res) {
                            lastRecordNotification = NOW;
                        } else {
                            try {
                                ServerModel.FILE_SMTP_ERROR.createNewFile();
                            } catch (IOException e) {
                                LOGGER.severe(e.getMessage());
                            }
                        }
                    }

                } catch (Exception ex) {
                    // Errors such as a missing or non-numeric period are logged here, so the SD
                    // card check still runs.
                    LOGGER.severe(ex.getMessage());
                }

            }

            // SD Card errors notification
            if ("1".equals(props.getProperty("alertOnSDCard"))) {

                try {

                    // read PBX connection properties
                    Properties configProperties = new Properties();

                    configProperties.loadFromXML(new FileInputStream(ServerModel.FILE_PROPS));

                    // The PBX host and port come from the main properties file, while the PBX
                    // password is read from the alerts config and decrypted the same way as the
                    // SMTP password.
                    String pbxPass = props.getProperty("pbxPass");

                    if (pbxPass.startsWith("cGxhdGFu")) {
                        pbxPass = EncryptionUtils.decrypt(pbxPass.substring("cGxhdGFu".length()));
                    }

                    PbxConnection conn = new PbxConnection(configProperties.getProperty("pbxIP"), Integer.parseInt(configProperties.getProperty("pbxPort")), pbxPass);

                    // A failed query throws a PbxOperationException, which creates the report
                    // error marker below; the marker is deleted only after a report has been
                    // received.
                    String report = conn.queryPbxReport();

                    JsonReader jr = new JsonReader(new StringReader(report));

                    try {
                        FileUtils.forceDelete(ServerModel.FILE_PBX_REPORT_ERROR);
                    } catch (IOException e) {
                    }

                    // Lenient parsing accepts report text that is not strict JSON.
                    jr.setLenient(true);

                    JsonParser jp = new JsonParser();

                    JsonObject json_root = jp.parse(jr).getAsJsonObject();

                    // The report must be an object holding an array named raport, whose rows carry
                    // a date dt and an event type t.
                    JsonArray json_raport = json_root.getAsJsonArray("raport");

                    String dt = null;

                    Integer t = null;

                    // Rows are scanned in order, and the scan stops at the first row whose t is
                    // 84. If no row matches, dt and t hold the last row's values, and t stays null
                    // when the array is empty.
                    for (JsonElement raport_row : json_raport) {

                        JsonObject json_raport_row = (JsonObject) raport_row;

                        dt = json_raport_row.get("dt").getAsString();
                        t = json_raport_row.get("t").getAsInt();

                        // break at the first matched event
                        if (t == 84) {
                            LOGGER.info(new StringBuilder("Found event #84 at ").append(dt).toString());
                            break;
                        }
                    }

                    if (t != null && t == 84) {

                        // Only a matched row gets this far; its dt is parsed with the yyyy-MM-dd
                        // HH:mm report format, and a different format throws a ParseException,
                        // which is logged below.
                        Date sdCardError = REPORT_DATE_FORMAT.parse(dt);

                        // check against notification status
                        if (sdCardError.after(lastSdCardError) &&
                                NOW.getTime() > lastSdCardErrorNotification.getTime() + (24 * 60 * 60 * 1000)) {

                            // The event time is stored before sending, so an event already
                            // handled, even by a failed send, does not trigger another mail.
                            lastSdCardError = sdCardError;

                            LOGGER.info("Sending SD error mail");

                            try {
                                FileUtils.forceDelete(ServerModel.FILE_SMTP_ERROR);
                            } catch (IOException e) {
                            }

                            String smtpPass = props.getProperty("smtpPass");

                            if (smtpPass.startsWith("cGxhdGFu")) {
                                smtpPass = EncryptionUtils.decrypt(smtpPass.substring("cGxhdGFu".length()));
                            }

                            // Built like the no-record mail, except that the body has no last
                            // record date, only the PBX serial.
                            boolean res = sendMail(
                                    props.getProperty("smtpHost"),
                                    props.getProperty("smtpPort"),
                                    props.getProperty("smtpUser"),
                                    smtpPass,
                                    props.getProperty("smtpFrom"),
                                    props.getProperty("smtpRecipients").split("[,;]"),
                                    rb.getString(new StringBuilder("MSG_SDERRORS.").append(props.getProperty("language")).append(".subject").toString())
                                            .replace(" DESC", (props.getProperty("description") != null && !props.getProperty("description").isEmpty()) ? new StringBuilder(" (").append(props.getProperty("description")).append(")").toString() : ""),
                                    rb.getString(new StringBuilder("MSG_SDERRORS.").append(props.getProperty("language")).append(".body").toString())
                                            .replace("SERIAL", ServerModel.getInstance().getPbxSerial()));

                            if (res) {
                                lastSdCardErrorNotification = NOW;
                            } else {
                                try {
                                    ServerModel.FILE_SMTP_ERROR.createNewFile();
                                } catch (IOException e) {
                                    LOGGER.severe(e.getMessage());
                                }
                            }

                        }
                    }

                } catch (PbxOperationException ex) {
                    // Only PBX operation failures mark a report error; any other exception, such
                    // as an unparsable report, is just logged.
                    LOGGER.severe(ex.getMessage());
                    // mark a report error
                    try {
                        ServerModel.FILE_PBX_REPORT_ERROR.createNewFile();
                    } catch (IOException e) {
                        LOGGER.severe(e.getMessage());
                    }
                } catch (Exception ex) {
                    LOGGER.severe(ex.getMessage());
                }

            }

            // save notification statuses
            try (FileOutputStream out = new FileOutputStream(ServerModel.FILE_ALERTS_STATUS)) {

                // The three status dates are written back in the order they are read above,
                // whether or not this check changed any of them.
                ObjectOutputStream oos = new ObjectOutputStream(out);

                oos.writeObject(lastRecordNotification);
                oos.writeObject(lastSdCardError);
                oos.writeObject(lastSdCardErrorNotification);

                oos.close();

            } catch (IOException e) {
                LOGGER.severe(e.getMessage());
            }

        } catch (FileNotFoundException ex) {
            // Only the alerts config, which is opened first, can end up here; missing files
            // further on are handled by the inner handlers.
            LOGGER.warning("alerts-config.xml not found");
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        }

    }

}
