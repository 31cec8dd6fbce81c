package pl.solletec.agent.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static pl.solletec.agent.server.ServerTestSupport.PBX_PASS;
import static pl.solletec.agent.server.ServerTestSupport.writeDate;
import static pl.solletec.agent.server.ServerTestSupport.writePbxFile;

import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import pbxstandin.PbxStandIn;
import pl.solletec.agent.server.models.ServerModel;
import pl.solletec.agent.utils.EncryptionUtils;

/** Alert mails: no recordings for N days, and an SD card event 84 in the PBX report. */
public class NotifierTest {

    private PbxStandIn pbx;
    private GreenMail greenMail;

    @Before
    public void setUp() throws Exception {
        // Clears files an earlier test left behind, such as marker files and the last-record date.
        ServerTestSupport.cleanWorkingDirectory();
        pbx = ServerTestSupport.newPbx(PBX_PASS);
        ServerTestSupport.writeAgentSrv(pbx.start(0), PBX_PASS, "");
        greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP)); // a free port
        greenMail.start();
        // This account matches smtpUser and the password that writeAlertsConfig encrypts into
        // smtpPass.
        greenMail.setUser("alerts@example.com", "alerts", "secret");
        // The serial appears in the alert bodies, as the asserts below check.
        ServerModel.getInstance().setPbxSerial("PBX-T-0042");
    }

    @After
    public void tearDown() {
        greenMail.stop();
        ServerTestSupport.resetModel();
        pbx.stop();
    }

    @Test
    public void sendsBothAlertsOnceADay() throws Exception {
        // newest first, as the PBX reports
        writePbxFile("report.json", "{\"raport\":[{\"dt\":\"2024-05-02 08:15\",\"t\":84},{\"dt\":\"2024-05-01 07:00\",\"t\":12}]}");
        // Three days back exceeds the two-day alertOnNoRecordsPeriod.
        Date lastRecord = new Date(System.currentTimeMillis() - 3 * 24 * 60 * 60 * 1000L);
        writeDate(ServerModel.FILE_LAST_RECORD, lastRecord);
        writeAlertsConfig("EN", "Office 7");

        Notifier.notifyAboutProblemsIfNeeded();

        MimeMessage[] messages = greenMail.getReceivedMessages();
        assertEquals(4, messages.length); // two mails for each of two recipients
        MimeMessage noRecords = find(messages, "Solletec Agent (Office 7): no recordings");
        assertEquals("No call has been recorded since " + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(lastRecord)
                + ".\nPBX serial number: PBX-T-0042", GreenMailUtil.getBody(noRecords).trim().replace("\r\n", "\n"));
        assertEquals(2, noRecords.getAllRecipients().length);
        MimeMessage sd = find(messages, "Solletec Agent (Office 7): SD card error");
        assertTrue(GreenMailUtil.getBody(sd).contains("PBX serial number: PBX-T-0042"));
        // A successful send leaves no SMTP error marker.
        assertFalse(ServerModel.FILE_SMTP_ERROR.exists());

        // both were sent within the last day, and the SD event is not newer
        Notifier.notifyAboutProblemsIfNeeded();
        // No new mails: the last-record alert was sent within the day, and no SD event is newer
        // than the one already reported.
        assertEquals(4, greenMail.getReceivedMessages().length);
    }

    @Test
    public void marksSmtpAndReportErrorsAndKeepsSilentWithinThePeriod() throws Exception {
        writeAlertsConfig("PL", ""); // the PBX has no report.json here
        // within the period of 2 days: no mail
        writeDate(ServerModel.FILE_LAST_RECORD, new Date(System.currentTimeMillis() - 24 * 60 * 60 * 1000L));
        Notifier.notifyAboutProblemsIfNeeded();
        // One day back is still within the two-day period.
        assertEquals(0, greenMail.getReceivedMessages().length);
        assertTrue(ServerModel.FILE_PBX_REPORT_ERROR.exists());

        writeDate(ServerModel.FILE_LAST_RECORD, new Date(System.currentTimeMillis() - 3 * 24 * 60 * 60 * 1000L));
        // With GreenMail stopped, the send fails, and the check must record the failure in a
        // marker file rather than throw.
        greenMail.stop();
        Notifier.notifyAboutProblemsIfNeeded();
        assertTrue(ServerModel.FILE_SMTP_ERROR.exists());
    }

    private void writeAlertsConfig(String language, String description) throws Exception {
        Properties props = new Properties();
        props.put("smtpHost", "127.0.0.1");
        // The port GreenMail bound when it started.
        props.put("smtpPort", String.valueOf(greenMail.getSmtp().getPort()));
        props.put("smtpUser", "alerts");
        // encrypted as the web client writes it
        props.put("smtpPass", "cGxhdGFu" + EncryptionUtils.encrypt("secret"));
        props.put("smtpFrom", "agent@example.com");
        // Recipients are separated by semicolons; with two of them, every mail sent counts twice
        // among the received messages.
        props.put("smtpRecipients", "admin@example.com;ops@example.com");
        props.put("description", description);
        props.put("language", language);
        // A value of 1 switches an alert on, and the period counts days, as the one-day and
        // three-day cases show.
        props.put("alertOnNoRecords", "1");
        props.put("alertOnNoRecordsPeriod", "2");
        props.put("alertOnSDCard", "1");
        props.put("pbxPass", "cGxhdGFu" + EncryptionUtils.encrypt(PBX_PASS));
        FileOutputStream out = new FileOutputStream(ServerModel.FILE_ALERTS_CONFIG);
        props.storeToXML(out, "");
        out.close();
    }

    private static MimeMessage find(MimeMessage[] messages, String subject) throws Exception {
        for (MimeMessage message : messages) {
            if (subject.equals(message.getSubject())) {
                return message;
            }
        }
        // Fails the test with the subject that was not found.
        throw new AssertionError("no mail \"" + subject + "\"");
    }
}
