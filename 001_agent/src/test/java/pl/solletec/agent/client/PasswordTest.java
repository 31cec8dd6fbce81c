/*
 * Exercises a password change through a PasswordWindow opened as a child of a bare Application
 * whose user is set directly, then confirms through LoginController that the new password works
 * and the old one is refused. The test user is removed in the finally of the last check.
 * PasswordController.changePassword is also expected to return false for an unknown or null user
 * id.
 */
package pl.solletec.agent.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vaadin.Application;
import com.vaadin.ui.Button;
import com.vaadin.ui.PasswordField;
import com.vaadin.ui.Window;

import java.util.List;
import java.util.Locale;

import org.junit.Test;

import pl.solletec.agent.client.controllers.LoginController;
import pl.solletec.agent.client.controllers.PasswordController;
import pl.solletec.agent.client.exceptions.WrongLoginException;
import pl.solletec.agent.client.views.windows.PasswordWindow;
import pl.solletec.agent.entities.USERS_GROUP;
import pl.solletec.agent.entities.UserEntity;

public class PasswordTest {

    /** The password window: Save stays off until the old password is right; the new one then logs in. */
    @Test
    public void changesPasswordThroughThePasswordWindow() throws Exception {
        UserEntity user = WebTestSupport.user("webtest-password", "old-pass", USERS_GROUP.SUPERVISOR);
        // A minimal Application with an empty main window is enough here because the login window
        // is not used.
        Application application = WebTestSupport.start(new Application() {
            private static final long serialVersionUID = 1L;

            @Override
            public void init() {
                setMainWindow(new Window());
            }
        }, WebTestSupport.baseDirectory());
        application.setUser(user);
        PasswordWindow window = new PasswordWindow(new Locale("en", "US"));
        window.clearFields();
        application.getMainWindow().addWindow(window);
        // Layout order gives old password, new password, then repeated new password, as the typing
        // below relies on.
        List<PasswordField> fields = WebTestSupport.find(window, PasswordField.class);
        Button save = WebTestSupport.button(window, "Save");

        WebTestSupport.type(fields.get(0), "wrong-pass");
        WebTestSupport.type(fields.get(1), "new-pass");
        WebTestSupport.type(fields.get(2), "new-pass");
        assertFalse(save.isEnabled());
        WebTestSupport.type(fields.get(0), "old-pass");
        // Once the old password is right, a one-character mismatch in the repeat still keeps Save
        // off, so the two conditions are checked separately.
        WebTestSupport.type(fields.get(2), "new-pas");
        assertFalse(save.isEnabled());
        WebTestSupport.type(fields.get(2), "new-pass");
        assertTrue(save.isEnabled());

        WebTestSupport.click(save);
        // Saving closes the dialog by removing it from the main window's child windows.
        assertFalse(application.getMainWindow().getChildWindows().contains(window));
        assertEquals(user.getUid(), new LoginController().login("webtest-password", "new-pass").getUid());
        try {
            new LoginController().login("webtest-password", "old-pass");
            fail("the old password still works");
        } catch (WrongLoginException expected) {
        } finally {
            // In finally so the user is removed whether the old-password check passes or fails.
            WebTestSupport.removeUser("webtest-password");
        }
    }

    @Test
    public void unknownUserIsNotChanged() {
        // An id of -1 is expected to match no stored user.
        assertFalse(new PasswordController().changePassword(-1L, "new-pass"));
        assertFalse(new PasswordController().changePassword(null, "new-pass"));
    }
}
