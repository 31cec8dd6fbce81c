/*
 * Tests the admin Configuration and Alerts tabs. Each test gets a fresh temp root with an
 * AgentServer folder and points the controllers at root/webapps/Agent; the settings then land as
 * XML property files in AgentServer, where saved() reads them back. Stored passwords are checked
 * both through the controller getters and through serverReads, which strips a fixed prefix and
 * decrypts the rest. Further tests drive the Configuration panel through a logged-in
 * AgentClientApplication and send mail to a local GreenMail SMTP server.
 */
package pl.solletec.agent.client.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.vaadin.ui.PasswordField;
import com.vaadin.ui.TextField;
import com.vaadin.ui.Window;

import pl.solletec.agent.client.AgentClientApplication;
import pl.solletec.agent.client.WebTestSupport;
import pl.solletec.agent.client.views.panels.AdminConfigPanel;
import pl.solletec.agent.entities.USERS_GROUP;
import pl.solletec.agent.utils.EncryptionUtils;

/**
 * Configuration and alerts tabs: the settings files written under a temporary root and read back
 * by the controllers and the way the server reads them, and the test mail through GreenMail.
 */
public class AdminSettingsTest {

    private File root;
    private File agentServer;
    /**
     * setUp does not create this folder; tests pass it to setFileRoot and use it as the
     * application's base directory, and the settings land in AgentServer beside webapps.
     */
    private File webapp;

    @Before
    public void setUp() throws IOException {
        root = Files.createTempDirectory("adminroot").toFile();
        agentServer = new File(root, "AgentServer");
        agentServer.mkdirs();
        // the web client's base directory sits two levels below the root
        webapp = new File(root, "webapps" + File.separator + "Agent");
    }

    @After
    public void tearDown() throws IOException {
        FileUtils.deleteDirectory(root);
    }

    /**
     * Reads a file the controllers wrote into AgentServer; it throws FileNotFoundException if the
     * file was never written.
     */
    private Properties saved(String name) throws IOException {
        Properties p = new Properties();
        FileInputStream in = new FileInputStream(new File(agentServer, name));
        try {
            p.loadFromXML(in);
        } finally {
            in.close();
        }
        return p;
    }

    /** As ServerModel and Notifier read a stored password. */
    private static String serverReads(String stored) {
        // The stored form must begin with the fixed prefix; the rest is what
        // EncryptionUtils.decrypt turns back into plain text.
        assertTrue(stored.startsWith("cGxhdGFu"));
        return EncryptionUtils.decrypt(stored.substring("cGxhdGFu".length()));
    }

    /**
     * Binding to port 0 makes the system choose an unused port; the socket is then closed so
     * GreenMail can bind that port.
     */
    private static int freePort() throws IOException {
        ServerSocket s = new ServerSocket(0);
        try {
            return s.getLocalPort();
        } finally {
            s.close();
        }
    }

    @Test
    public void pbxSettingsAreSavedForTheServerAndReadBack() throws IOException {
        AdminConfigController c = new AdminConfigController();
        c.setFileRoot(webapp);
        // Port and capacity are given as text; "7.0" is stored as serverCapacity "7" and read back
        // as 7.
        assertTrue(c.saveChanges("127.0.0.1", "18100", "pbxsecret", "7.0"));

        assertEquals("127.0.0.1", c.getPbxIpAddress());
        assertEquals(18100, c.getPbxPort());
        assertEquals("pbxsecret", c.getPbxPassword());
        assertEquals(7, c.getCapacity());
        // The same "7.0" compares equal to the stored 7, so the text form of the capacity alone
        // does not count as a change.
        assertFalse(c.getChangedState("127.0.0.1", "18100", "pbxsecret", "7.0"));
        assertTrue(c.getChangedState("127.0.0.1", "18101", "pbxsecret", "7.0"));
        assertTrue(c.getChangedState("127.0.0.1", "18100", "pbxsecret", "8.0"));

        Properties p = saved("agentsrv.xml");
        assertEquals("18100", p.getProperty("pbxPort"));
        assertEquals("7", p.getProperty("serverCapacity"));
        // The password is not stored as plain text, yet reading it the way the server does yields
        // the original.
        assertNotEquals("pbxsecret", p.getProperty("pbxPass"));
        assertEquals("pbxsecret", serverReads(p.getProperty("pbxPass")));
    }

    @Test
    public void serialThatDoesNotDecodeIsRefusedAndNotStored() throws IOException {
        AdminConfigController c = new AdminConfigController();
        c.setFileRoot(webapp);
        // Saved first so agentsrv.xml exists and the refused serial can be checked against its
        // stored entry.
        assertTrue(c.saveChanges("127.0.0.1", "18100", "pbxsecret", "7.0"));

        // This serial is expected not to decode; refusing it leaves the reported serial "-" and
        // the file entry empty.
        assertFalse(c.saveSerialNumber("0A1B2C-3D4E5F-000000-FFFFFF"));
        assertFalse(c.isLicenseKeyExists());
        assertEquals("-", c.getCurrentSerialNumber());
        assertEquals("", saved("agentsrv.xml").getProperty("serverSerial"));
    }

    @Test
    public void alertSettingsAreSavedForTheServerAndReadBack() throws IOException {
        AdminAlertsController c = new AdminAlertsController();
        c.setFileRoot(webapp);
        // nothing saved yet: defaults, and everything counts as changed
        assertEquals(587, c.getSmtpPort());
        assertEquals(3, c.getAlertOnNoRecordsPeriod());
        assertEquals("EN", c.getNotificationsLanguage());
        assertTrue(c.getChangedState("", "", "", "", "", "", "", "", "", "", "", ""));

        // Arguments in order: host, port, user name, password, sender address, recipients, a
        // label, language, the no-records flag "1", its period "5", the PBX password and the
        // SD-card flag "0"; flags travel as "1" or "0" text.
        assertTrue(c.saveChanges("127.0.0.1", "3125", "alerts", "smtpsecret", "agent@example.com",
                "a@example.com;b@example.com", "Office", "PL", "1", "5", "pbxsecret", "0"));

        assertEquals("127.0.0.1", c.getSmtpHost());
        assertEquals(3125, c.getSmtpPort());
        assertEquals("alerts", c.getSmtpUsername());
        assertEquals("smtpsecret", c.getSmtpPassword());
        assertEquals("a@example.com;b@example.com", c.getSmtpRecipients());
        assertEquals("PL", c.getNotificationsLanguage());
        // "1" reads back as true and "0" as false, matching the text stored in the file checked
        // below.
        assertTrue(c.isAlertOnNoRecords());
        assertEquals(5, c.getAlertOnNoRecordsPeriod());
        assertFalse(c.isAlertOnSDCard());
        assertEquals("pbxsecret", c.getPbxPassword());
        assertFalse(c.getChangedState("127.0.0.1", "3125", "alerts", "smtpsecret", "agent@example.com",
                "a@example.com;b@example.com", "Office", "PL", "1", "5", "pbxsecret", "0"));
        assertTrue(c.getChangedState("127.0.0.1", "3125", "alerts", "smtpsecret2", "agent@example.com",
                "a@example.com;b@example.com", "Office", "PL", "1", "5", "pbxsecret", "0"));

        Properties p = saved("alerts-config.xml");
        assertEquals("1", p.getProperty("alertOnNoRecords"));
        assertEquals("5", p.getProperty("alertOnNoRecordsPeriod"));
        // Both passwords use the same prefix-and-encrypt form as agentsrv.xml.
        assertEquals("smtpsecret", serverReads(p.getProperty("smtpPass")));
        assertEquals("pbxsecret", serverReads(p.getProperty("pbxPass")));
    }

    @Test
    public void alertFlagsMissingFromTheSettingsFileAreOff() throws IOException {
        // A hand-written file in the Properties XML format, with alertOnNoRecords absent and
        // alertOnSDCard empty, while smtpHost is still read.
        Files.write(new File(agentServer, "alerts-config.xml").toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n"
                + "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n"
                + "<properties>\n<entry key=\"smtpHost\">127.0.0.1</entry>\n<entry key=\"alertOnSDCard\"></entry>\n</properties>\n").getBytes("UTF-8"));
        AdminAlertsController c = new AdminAlertsController();
        c.setFileRoot(webapp);
        assertEquals("127.0.0.1", c.getSmtpHost());
        assertFalse(c.isAlertOnNoRecords());
        assertFalse(c.isAlertOnSDCard());
    }

    /** Clearing the PBX password on the Configuration tab counts as a change: Save is enabled. */
    @Test
    public void pbxPasswordFieldCanBeCleared() throws Exception {
        WebTestSupport.user("webtest-config", "secret-1", USERS_GROUP.ADMINISTRATOR);
        try {
            // Logging in as an administrator shows a main window that holds the AdminConfigPanel
            // found below.
            AgentClientApplication application = WebTestSupport.start(new AgentClientApplication(), webapp);
            application.setLocale(new Locale("en", "US"));
            Window window = application.getMainWindow();
            WebTestSupport.type(WebTestSupport.find(window, TextField.class).get(0), "webtest-config");
            WebTestSupport.type(WebTestSupport.find(window, PasswordField.class).get(0), "secret-1");
            WebTestSupport.click(WebTestSupport.button(window, "Log in"));
            AdminConfigPanel panel = WebTestSupport.find(application.getMainWindow(), AdminConfigPanel.class).get(0);
            // Save starts disabled, so its enabling below comes only from clearing the field.
            assertFalse(WebTestSupport.button(panel, "Save").isEnabled());

            // The panel's first password field is the PBX password; typing "" sends the empty
            // value that clearing it in the browser would send.
            WebTestSupport.type(WebTestSupport.find(panel, PasswordField.class).get(0), "");
            assertTrue(WebTestSupport.button(panel, "Save").isEnabled());
        } finally {
            // Runs even if login or a lookup fails, so the user does not linger into the next run.
            WebTestSupport.removeUser("webtest-config");
        }
    }

    @Test
    public void testMailReachesTheSmtpServerAndAFailureIsReported() throws Exception {
        int port = freePort();
        GreenMail greenMail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        // The GreenMail account matches the user name and password given to sendMail, so
        // authentication succeeds.
        greenMail.setUser("agent@example.com", "alerts", "smtpsecret");
        greenMail.start();
        AdminAlertsController c = new AdminAlertsController();
        try {
            assertTrue(c.sendMail("127.0.0.1", String.valueOf(port), "alerts", "smtpsecret", "agent@example.com",
                    "a@example.com;b@example.com".split("[,;]"), "Test mail (Office)", "Serial 1234"));
            // Waits up to 5000 ms for two deliveries, one for each recipient.
            assertTrue(greenMail.waitForIncomingEmail(5000, 2));
            MimeMessage m = greenMail.getReceivedMessages()[0];
            assertEquals("Test mail (Office)", m.getSubject());
            assertEquals(2, m.getRecipients(Message.RecipientType.TO).length);
            assertTrue(m.getContent().toString().contains("Serial 1234"));
        } finally {
            greenMail.stop();
        }
        // nothing listens there any more
        assertFalse(c.sendMail("127.0.0.1", String.valueOf(port), "alerts", "smtpsecret", "agent@example.com",
                new String[] { "a@example.com" }, "Test mail", "body"));
    }
}
