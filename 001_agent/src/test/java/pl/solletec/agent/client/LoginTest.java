/*
 * Exercises login through a started AgentClientApplication and directly through LoginController.
 * One administrator user is created before all tests and removed after them, so its name must not
 * clash with real data. The window test sets en_US before looking up the "Log in" button by its
 * English caption, then types into the first text and password fields. The controller tests expect
 * WrongLoginException for empty, null and unknown input.
 */
package pl.solletec.agent.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vaadin.ui.PasswordField;
import com.vaadin.ui.TextField;
import com.vaadin.ui.Window;

import java.util.Locale;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pl.solletec.agent.client.controllers.LoginController;
import pl.solletec.agent.client.exceptions.WrongLoginException;
import pl.solletec.agent.client.views.windows.LoginWindow;
import pl.solletec.agent.client.views.windows.MainWindow;
import pl.solletec.agent.entities.USERS_GROUP;
import pl.solletec.agent.entities.UserEntity;

public class LoginTest {

    /**
     * Set by createUser; its uid is compared with the user the application ends up holding.
     */
    private static UserEntity user;

    @BeforeClass
    public static void createUser() {
        user = WebTestSupport.user("webtest-login", "secret-1", USERS_GROUP.ADMINISTRATOR);
    }

    @AfterClass
    public static void removeUser() {
        WebTestSupport.removeUser("webtest-login");
    }

    /** The login window: a wrong password clears both fields; the right one logs in. */
    @Test
    public void logsInThroughTheLoginWindow() throws Exception {
        AgentClientApplication application = WebTestSupport.start(new AgentClientApplication(), WebTestSupport.baseDirectory());
        application.setLocale(new Locale("en", "US"));
        Window window = application.getMainWindow();
        assertTrue(window instanceof LoginWindow);
        TextField name = WebTestSupport.find(window, TextField.class).get(0);
        PasswordField password = WebTestSupport.find(window, PasswordField.class).get(0);

        // The first attempt uses a wrong password for an existing name, so refusal comes from the
        // password check and not from an unknown user.
        WebTestSupport.type(name, "webtest-login");
        WebTestSupport.type(password, "secret-2");
        WebTestSupport.click(WebTestSupport.button(window, "Log in"));
        assertNull(application.getUser());
        assertEquals("", name.getValue());
        assertEquals("", password.getValue());
        assertTrue(application.getMainWindow() instanceof LoginWindow);

        // The same LoginWindow fetched above is still the main window, so its cleared fields and
        // its button are reused.
        WebTestSupport.type(name, "webtest-login");
        WebTestSupport.type(password, "secret-1");
        WebTestSupport.click(WebTestSupport.button(window, "Log in"));
        assertEquals(user.getUid(), ((UserEntity) application.getUser()).getUid());
        // After a successful login the application replaces its main window with a MainWindow.
        assertTrue(application.getMainWindow() instanceof MainWindow);
    }

    @Test
    public void emptyFieldsAreRefused() {
        LoginController controller = new LoginController();
        // Covers both fields empty, both null, and a known name with an empty password; each must
        // throw before any login succeeds.
        for (Object[] fields : new Object[][] { { "", "" }, { null, null }, { "webtest-login", "" } }) {
            try {
                controller.login(fields[0], fields[1]);
                fail("logged in with " + fields[0] + "/" + fields[1]);
            } catch (WrongLoginException expected) {
            }
        }
    }

    @Test(expected = WrongLoginException.class)
    public void unknownUserIsRefused() {
        new LoginController().login("webtest-nobody", "secret-1");
    }
}
