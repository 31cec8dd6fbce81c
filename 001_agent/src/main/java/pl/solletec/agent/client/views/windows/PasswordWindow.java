/*
 * Modal dialog that changes the logged-in user's password. Each keystroke in the three password
 * fields copies the field's current text into a helper string and reruns validateFields. That
 * method enables Save only when three things hold: the new password passes the length rule, the
 * confirmation matches it, and the hash of the typed old password equals the hash stored on the
 * session's UserEntity. Save hands the user id and new password to PasswordController, updates the
 * stored hash on success, shows a localized notification either way and closes the window.
 * clearFields resets fields, helper strings and the Save button so one instance can be shown
 * again.
 */
package pl.solletec.agent.client.views.windows;

import com.vaadin.data.Validator;
import com.vaadin.data.validator.AbstractStringValidator;
import com.vaadin.data.validator.StringLengthValidator;
import com.vaadin.event.FieldEvents;
import com.vaadin.ui.AbstractTextField;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.PasswordField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.util.Locale;
import java.util.ResourceBundle;

import pl.solletec.agent.client.controllers.PasswordController;
import pl.solletec.agent.entities.UserEntity;
import pl.solletec.agent.utils.PasswordUtils;

/**
 * Panel used to change password of the user.
 */
public class PasswordWindow extends Window {

    /** serialVersionUID */
    private static final long serialVersionUID = -8778932423680730852L;

    /** Resource bundle from properties file */
    private final ResourceBundle RESBUNDLE;

    /** Fields */
    private PasswordField passwordfieldOld;
    /**
     * All three fields share the same 12 columns and 32-character limit, so the right-aligned rows
     * below line up.
     */
    private PasswordField passwordfieldNew;
    private PasswordField passwordfieldConfirm;

    /** Buttons */
    private Button buttonSave;
    private Button buttonCancel;

    /** Helper text */
    private String oldPassword;
    /**
     * Current text of each field, taken from text change events rather than from the field values.
     * Validation and saving read only these strings. They are set to empty strings in the
     * constructor and in clearFields, and are otherwise replaced only by event text.
     */
    private String newPassword;
    private String confirmPassword;

    /** Related controller */
    private final PasswordController controller = new PasswordController();

    /**
     * Creates a new instance of PasswordWindow with system default locale.
     */
    public PasswordWindow() {
        this(Locale.getDefault());
    }

    /**
     * Creates a new instance of PasswordWindow.
     *
     * @param locale the locale to use
     */
    public PasswordWindow(Locale locale) {
        super("");

        setModal(true);
        setClosable(false);
        setResizable(false);
        setStyleName("dialog");
        setSizeUndefined();

        // The bundle must be loaded before initComponents, because every caption and validator
        // message built there is read from it.
        this.RESBUNDLE = ResourceBundle.getBundle("pl.solletec.agent.client.i18n.messages", locale);

        initComponents();

        // These must be non-null before the first text change, since the confirm validator and
        // validateFields call equals on them.
        oldPassword = "";
        newPassword = "";
        confirmPassword = "";
    }

    /**
     * Construction of GUI.
     */
    private void initComponents() {

        // Fields

        passwordfieldOld = new PasswordField();
        passwordfieldOld.setColumns(12);
        passwordfieldOld.setNullSettingAllowed(false);
        passwordfieldOld.setImmediate(true);
        // The limit of 32 matches the upper bound of the length validator on the new password
        // field.
        passwordfieldOld.setMaxLength(32);
        // EAGER mode fires a text change on each keystroke, so Save is enabled or disabled while
        // typing, without leaving the field.
        passwordfieldOld.setTextChangeEventMode(AbstractTextField.TextChangeEventMode.EAGER);
        passwordfieldOld.setWriteThrough(true);
        passwordfieldOld.addListener(new FieldEvents.TextChangeListener() {

            /** serialVersionUID */
            private static final long serialVersionUID = 2183484095685557721L;

            @Override
            public void textChange(FieldEvents.TextChangeEvent event) {
                // The event carries the text the browser holds at that moment, which may not yet
                // be the field's committed value, so it is stored here for validateFields.
                oldPassword = event.getText();
                event.getComponent().requestRepaint();
                validateFields();
            }
        });

        passwordfieldNew = new PasswordField();
        passwordfieldNew.setColumns(12);
        passwordfieldNew.setNullSettingAllowed(false);
        passwordfieldNew.setImmediate(true);
        passwordfieldNew.setMaxLength(32);
        passwordfieldNew.setTextChangeEventMode(AbstractTextField.TextChangeEventMode.EAGER);
        passwordfieldNew.setWriteThrough(true);
        passwordfieldNew.setValidationVisible(true);
        // Accepts 4 to 32 characters and rejects null. For example, "abc" fails and "abcd" passes;
        // an empty new password also fails, so Save stays disabled.
        passwordfieldNew.addValidator(new StringLengthValidator(RESBUNDLE.getString("PasswordWindow.lengthValidator"), 4, 32, false));
        passwordfieldNew.addListener(new FieldEvents.TextChangeListener() {

            /** serialVersionUID */
            private static final long serialVersionUID = 435002863236268672L;

            @Override
            public void textChange(FieldEvents.TextChangeEvent event) {
                newPassword = event.getText();
                event.getComponent().requestRepaint();
                validateFields();
            }
        });

        passwordfieldConfirm = new PasswordField();
        passwordfieldConfirm.setColumns(12);
        passwordfieldConfirm.setNullSettingAllowed(false);
        passwordfieldConfirm.setImmediate(true);
        passwordfieldConfirm.setMaxLength(32);
        passwordfieldConfirm.setTextChangeEventMode(AbstractTextField.TextChangeEventMode.EAGER);
        passwordfieldConfirm.setWriteThrough(true);
        passwordfieldConfirm.setValidationVisible(true);
        passwordfieldConfirm.addValidator(new AbstractStringValidator(RESBUNDLE.getString("PasswordWindow.equalsValidator")) {

            /** serialVersionUID */
            private static final long serialVersionUID = -8329429227613344185L;

            @Override
            protected boolean isValidString(String value) {
                // The value argument is ignored; the check compares the two helper strings. The
                // result is therefore the same whatever value validateFields passes in. For
                // example, new "secret1" with confirm "secret" gives false.
                return newPassword.equals(confirmPassword);
            }
        });
        passwordfieldConfirm.addListener(new FieldEvents.TextChangeListener() {

            /** serialVersionUID */
            private static final long serialVersionUID = 3994945508164315335L;

            @Override
            public void textChange(FieldEvents.TextChangeEvent event) {
                confirmPassword = event.getText();
                event.getComponent().requestRepaint();
                validateFields();
            }
        });

        // Buttons

        buttonSave = new Button(RESBUNDLE.getString("PasswordWindow.buttonSave"));
        // Save stays disabled until validateFields finds the length, match and old-password checks
        // all satisfied.
        buttonSave.setEnabled(false);
        buttonSave.setImmediate(true);
        buttonSave.addListener(new Button.ClickListener() {

            /** serialVersionUID */
            private static final long serialVersionUID = 5116396822460641087L;

            @Override
            public void buttonClick(Button.ClickEvent event) {
                buttonSaveClicked();
            }
        });

        buttonCancel = new Button(RESBUNDLE.getString("PasswordWindow.buttonCancel"));
        buttonCancel.addListener(new Button.ClickListener() {

            /** serialVersionUID */
            private static final long serialVersionUID = -1804854463203824972L;

            @Override
            public void buttonClick(Button.ClickEvent event) {
                buttonCancelClicked();
            }
        });

        // Labels

        Label label1 = new Label(RESBUNDLE.getString("PasswordWindow.labelOldPass"));
        Label label2 = new Label(RESBUNDLE.getString("PasswordWindow.labelNewPass"));
        Label label3 = new Label(RESBUNDLE.getString("PasswordWindow.labelConPass"));

        // Layouts

        HorizontalLayout layoutOld = new HorizontalLayout();
        layoutOld.setSpacing(true);
        layoutOld.addComponent(label1);
        layoutOld.addComponent(passwordfieldOld);
        // Each label and its field are right-aligned and vertically centred within their row.
        for (int i = 0; i < layoutOld.getComponentCount(); i++) {
            layoutOld.setComponentAlignment(layoutOld.getComponent(i), Alignment.MIDDLE_RIGHT);
        }

        HorizontalLayout layoutNew1 = new HorizontalLayout();
        layoutNew1.setSpacing(true);
        layoutNew1.addComponent(label2);
        layoutNew1.addComponent(passwordfieldNew);
        for (int i = 0; i < layoutNew1.getComponentCount(); i++) {
            layoutNew1.setComponentAlignment(layoutNew1.getComponent(i), Alignment.MIDDLE_RIGHT);
        }

        HorizontalLayout layoutNew2 = new HorizontalLayout();
        layoutNew2.setSpacing(true);
        layoutNew2.addComponent(label3);
        layoutNew2.addComponent(passwordfieldConfirm);
        for (int i = 0; i < layoutNew2.getComponentCount(); i++) {
            layoutNew2.setComponentAlignment(layoutNew2.getComponent(i), Alignment.MIDDLE_RIGHT);
        }

        HorizontalLayout layoutButtons = new HorizontalLayout();
        layoutButtons.setSpacing(true);
        layoutButtons.addComponent(buttonSave);
        layoutButtons.setComponentAlignment(buttonSave, Alignment.MIDDLE_CENTER);
        layoutButtons.addComponent(buttonCancel);
        layoutButtons.setComponentAlignment(buttonCancel, Alignment.MIDDLE_CENTER);

        VerticalLayout layoutMain = new VerticalLayout();
        // Arguments are top, right, bottom, left, so only the side margins are set.
        layoutMain.setMargin(false, true, false, true);
        layoutMain.setSpacing(true);
        layoutMain.setSizeUndefined();
        layoutMain.addComponent(layoutOld);
        layoutMain.setComponentAlignment(layoutOld, Alignment.TOP_RIGHT);
        layoutMain.addComponent(layoutNew1);
        layoutMain.setComponentAlignment(layoutNew1, Alignment.TOP_RIGHT);
        layoutMain.addComponent(layoutNew2);
        layoutMain.setComponentAlignment(layoutNew2, Alignment.TOP_RIGHT);
        layoutMain.addComponent(layoutButtons);
        layoutMain.setComponentAlignment(layoutButtons, Alignment.TOP_RIGHT);

        setContent(layoutMain);
    }

    /**
     * Sets the fields to defaults, ready for editing.
     */
    public void clearFields() {
        // Setting values on the server does not pass through the text change listeners above, so
        // the helper strings are reset explicitly below.
        passwordfieldOld.setValue("");
        passwordfieldNew.setValue("");
        passwordfieldConfirm.setValue("");

        oldPassword = "";
        newPassword = "";
        confirmPassword = "";

        // Save becomes enabled again only after later keystrokes rerun validateFields.
        buttonSave.setEnabled(false);
    }

    /**
     * Validates a password.
     */
    private void validateFields() {

        // Check form validity
        boolean valid = true;
        // Both loops run over every validator on each field but test the helper strings, not the
        // field values. Once valid is false, the && skips the remaining isValid calls.
        for (Validator v : passwordfieldNew.getValidators()) {
            valid = valid && v.isValid(newPassword);
        }
        for (Validator v : passwordfieldConfirm.getValidators()) {
            // Passing newPassword here still works, because the confirm validator ignores its
            // argument.
            valid = valid && v.isValid(newPassword);
        }

        // Check old password
        boolean old = ((UserEntity) getApplication().getUser()).getPassword().equals(PasswordUtils.getHashCode(oldPassword));

        // The typed old password is hashed with PasswordUtils.getHashCode and compared with the
        // hash held by the session's UserEntity. This requires the window to be attached to an
        // application whose user is a UserEntity.
        buttonSave.setEnabled(valid && old);
    }

    /**
     * Event handler for clicking the save button.
     */
    protected void buttonSaveClicked() {
        // Without an application or a user, the click does nothing and the window stays open.
        if (getApplication() != null && getApplication().getUser() != null) {
            // On success, the session user's stored hash is replaced, so later old-password checks
            // in this session compare against the new password.
            if (controller.changePassword(((UserEntity) getApplication().getUser()).getUid(), newPassword)) {
                ((UserEntity) getApplication().getUser()).setPassword(PasswordUtils.getHashCode(newPassword));

                getParent().showNotification(RESBUNDLE.getString("PasswordWindow.notificationChanged"));
                getParent().removeWindow(this);

            } else {

                // A failed change also closes the window; the user has to open it again to retry.
                getParent().showNotification(RESBUNDLE.getString("PasswordWindow.notificationNotChanged"));
                getParent().removeWindow(this);
            }
        }
    }

    /**
     * Event handler for clicking the cancel button.
     */
    protected void buttonCancelClicked() {
        // Closing does not clear the fields; callers reuse the window through clearFields.
        getParent().removeWindow(this);
    }
}
