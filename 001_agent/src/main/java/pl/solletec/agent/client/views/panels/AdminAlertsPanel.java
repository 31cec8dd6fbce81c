/*
 * Builds a settings form for SMTP mail alerts and related alert options, loads its values from an
 * AdminAlertsController when the panel is attached, and hands edits back to that controller for
 * change tracking, saving and sending a test mail. Each input field keeps a string copy of its
 * text in the upper-case fields, updated on both committed value changes and lazy text-change
 * events. Each update goes through fieldChanged, which asks the controller whether anything
 * differs from the stored settings and enables Save and Discard to match. The test mail is sent
 * from those copies, and only when no unsaved change remains. While the panel is attached, a
 * Refresher polls the controller to show or hide the SMTP and PBX error labels, and disposeOccured
 * stops polling and closes the controller.
 */
package pl.solletec.agent.client.views.panels;

import com.github.wolfie.refresher.Refresher;
import com.github.wolfie.refresher.Refresher.RefreshListener;
import com.vaadin.data.Property.ValueChangeEvent;
import com.vaadin.data.Property.ValueChangeListener;
import com.vaadin.data.validator.AbstractStringValidator;
import com.vaadin.data.validator.IntegerValidator;
import com.vaadin.data.validator.StringLengthValidator;
import com.vaadin.event.FieldEvents.TextChangeEvent;
import com.vaadin.event.FieldEvents.TextChangeListener;
import com.vaadin.ui.AbstractTextField.TextChangeEventMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Button.ClickEvent;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.PasswordField;
import com.vaadin.ui.Select;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.util.Locale;
import java.util.ResourceBundle;

import pl.solletec.agent.client.controllers.AdminAlertsController;
import pl.solletec.agent.client.views.events.DisposeListener;
import pl.solletec.agent.utils.StringUtils;

public class AdminAlertsPanel extends Panel implements DisposeListener {

    private static final long serialVersionUID = -2557441426476866193L;

    // ENUMS
    private static enum Language {
        /**
         * Declaration order must match the Select item ids 0, 1 and 2 set up in initComponents,
         * because ids become names through Language.values()[id] and names become ids through
         * ordinal(). For example, item 2 maps to RU and RU maps back to 2. Reordering or inserting
         * a constant shifts every one of these mappings.
         */
        PL, EN, RU
    }

    // CONSTANTS
    private final long REFRESH_INTERVAL = 10000;

    /**
     * Loaded once in the constructor for the panel's locale and used for every caption, prompt,
     * validator message and notification. The test mail uses a separate bundle chosen by the
     * notification language.
     */
    private final ResourceBundle RESBUNDLE;

    // COMPONENTS
    private TextField textfieldSmtpHost;
    private TextField textfieldSmtpPort;
    private TextField textfieldSmtpUser;
    private PasswordField passwordfieldSmtp;
    private TextField textfieldSmtpFrom;
    private TextField textfieldSmtpRecipients;
    private Button buttonTest;
    private Label labelSmtpTestError;
    private TextField textfieldServerDescription;
    private Select selectLanguage;
    private CheckBox checkboxAlertOnNoRecords;
    private TextField textfieldAlertOnNoRecordsPeriod;
    private CheckBox checkboxAlertOnSDCard;
    private PasswordField passwordfieldPbx;
    private Label labelSmtpError;
    private Label labelPbxReportsError;
    private Button buttonSave;
    private Button buttonDiscard;
    private Button buttonRefresh;

    /**
     * Created with interval zero in initComponents and only given REFRESH_INTERVAL in attach, so
     * error polling starts when the panel is attached. disposeOccured and buttonRefreshClicked set
     * the interval back to zero.
     */
    private Refresher refresher;

    // LISTENERS
    private RefreshListener refreshListener = new RefreshListener() {
        private static final long serialVersionUID = -7019330805920946090L;

        // Runs on each Refresher poll, so the error labels follow the controller's flags without
        // any user action.
        public void refresh(Refresher source) {
            refreshErrorInfo();
        }
    };

    // CONTROLLERS
    private AdminAlertsController controller;

    // OPTION VALUES
    private String SMTPHOST;
    /**
     * Together with SMTPHOST, these strings mirror what the matching field currently shows. They
     * are written only by each field's listeners and read by fieldChanged,
     * enableTestButtonIfPossible and buttonTestClicked, not taken back from the widgets.
     */
    private String SMTPPORT;
    private String SMTPUSER;
    private String SMTPPASSWORD;
    private String SMTPFROM;
    private String SMTPRECIPIENTS;
    private String ALERTONNORECORDSPERIOD;
    private String PBXPASSWORD;

    /**
     * NOTIFICATIONSLANG holds a Language name, and the two checkbox flags hold "1" or "0", the
     * same encoding buttonSaveClicked sends. DESCRIPTION is not set in the constructor, so it
     * stays null until the description field raises its first event; fieldChanged and
     * buttonTestClicked both handle that null.
     */
    private String NOTIFICATIONSLANG;
    private String DESCRIPTION;
    private String ALERTONNORECORDS;
    private String ALERTONSDCARD;

    /**
     * Uses the JVM's default locale for captions and messages.
     */
    public AdminAlertsPanel() {
        this(Locale.getDefault());
    }
	
    /**
     * The resource bundle must be loaded before initComponents, which reads every caption from it.
     * The mirrored values start as empty strings (DESCRIPTION excepted), so the closing
     * enableTestButtonIfPossible call leaves the test button disabled until all six SMTP values
     * are filled in.
     */
    public AdminAlertsPanel(Locale locale) {
        // Panel settings
        this.controller = new AdminAlertsController();

        setStyleName("light");
        setSizeFull();
        this.RESBUNDLE = ResourceBundle.getBundle("pl.solletec.agent.client.i18n.messages", locale);
        this.SMTPHOST = "";
        this.SMTPPORT = "";
        this.SMTPUSER = "";
        this.SMTPPASSWORD = "";
        this.SMTPFROM = "";
        this.SMTPRECIPIENTS = "";
        this.ALERTONNORECORDSPERIOD = "";
        this.PBXPASSWORD = "";
        this.NOTIFICATIONSLANG = "";
        this.ALERTONNORECORDS = "";
        this.ALERTONSDCARD = "";
        // Init UI components
        initComponents();

        // Enable test button if possible
        enableTestButtonIfPossible();
    }

    private void initComponents() {

        //>>> UI - DEFINITIONS
        refresher = new Refresher();
        refresher.setRefreshInterval(0);

        textfieldSmtpHost = new TextField();
        textfieldSmtpHost.setCaption(RESBUNDLE.getString("AdminAlertsPanel.labelSmtpIP"));
        textfieldSmtpHost.setColumns(14);
        textfieldSmtpHost.setMaxLength(32);
        textfieldSmtpHost.setInputPrompt(RESBUNDLE.getString("AdminAlertsPanel.textfieldSmtpIP"));
        textfieldSmtpHost.setImmediate(true);
        textfieldSmtpHost.setNullSettingAllowed(true);
        // Invalid text is still committed as the field value, so the listeners and getValue see
        // whatever was typed. Validity is only enforced when buttonSaveClicked checks isValid. The
        // same settings are repeated for the other fields below.
        textfieldSmtpHost.setInvalidCommitted(true);
        textfieldSmtpHost.setInvalidAllowed(true);
        textfieldSmtpHost.setRequired(true);
        textfieldSmtpHost.setValidationVisible(true);
        // LAZY mode with a 250 timeout sends text-change events while the user types, after a
        // short pause. The mirrored value and the Save, Discard and Test buttons therefore update
        // before the field loses focus. The value-change listener covers setValue calls from
        // attach and discard, and covers commits.
        textfieldSmtpHost.setTextChangeEventMode(TextChangeEventMode.LAZY);
        textfieldSmtpHost.setTextChangeTimeout(250);
        textfieldSmtpHost.addListener(new ValueChangeListener() {
            private static final long serialVersionUID = 1921084287465263388L;

            public void valueChange(ValueChangeEvent event) {
                SMTPHOST = event.getProperty().getValue().toString();
                fieldChanged();
            }
        });
        textfieldSmtpHost.addListener(new TextChangeListener() {
            private static final long serialVersionUID = -5514899606978441022L;

            public void textChange(TextChangeEvent event) {
                SMTPHOST = event.getText();
                fieldChanged();
            }
        });

        textfieldSmtpPort = new TextField();
        textfieldSmtpPort.setCaption(RESBUNDLE.getString("AdminAlertsPanel.labelSmtpPort"));
        textfieldSmtpPort.setColumns(14);
        // Five characters fit every valid port, but five-digit values above the limit, such as
        // 70000, still pass the length cap and are rejected by the range validator below.
        textfieldSmtpPort.setMaxLength(5);
        textfieldSmtpPort.setInputPrompt(RESBUNDLE.getString("AdminAlertsPanel.textfieldSmtpPort"));
        textfieldSmtpPort.setImmediate(true);
        textfieldSmtpPort.setNullSettingAllowed(true);
        textfieldSmtpPort.setInvalidCommitted(true);
        textfieldSmtpPort.setInvalidAllowed(true);
        textfieldSmtpPort.setRequired(true);
        textfieldSmtpPort.setValidationVisible(true);
        // IntegerValidator rejects non-numeric text with the first message, and the second
        // validator adds the 1 to 65535 range with its own message, so the user sees which rule
        // failed.
        textfieldSmtpPort.addValidator(new IntegerValidator(RESBUNDLE.getString("AdminAlertsPanel.portValidator.1")));
        textfieldSmtpPort.addValidator(new AbstractStringValidator(RESBUNDLE.getString("AdminAlertsPanel.portValidator.2")) {
            private static final long serialVersionUID = 8792506319556995837L;

            @Override
            protected boolean isValidString(String value) {
                // Null and unparsable text both count as invalid. For example "0" and "65536" fail
                // the range test, while "25" and "587" pass.
                if (value != null) {
                    try {
                        int port = Integer.parseInt(value);
                        if (port < 1 || port > 65535) {
                            return false;
                        } else {
                            return true;
                        }
                    } catch (NumberFormatException e) {
                        return false;
                    }
                } else {
                    return false;
                }
            }
        });
        textfieldSmtpPort.setTextChangeEventMode(TextChangeEventMode.LAZY);
        textfieldSmtpPort.setTextChangeTimeout(250);
        textfieldSmtpPort.addListener(new ValueChangeListener() {
            private static final long serialVersionUID = 3232397638290892485L;

            public void valueChange(ValueChangeEvent event) {
                SMTPPORT = event.getProperty().getValue().toString();
                fieldChanged();
            }
        });
        textfieldSmtpPort.addListener(new TextChangeListener() {
            private static final long serialVersionUID = 6529177816715290166L;

            public void textChange(TextChangeEvent event) {
                SMTPPORT = event.getText();
                fieldChanged();
            }
        });

        textfieldSmtpUser = new TextField();
        textfieldSmtpUser.setCaption(RESBUNDLE.getString("AdminAlertsPanel.labelSmtpUser"));
        textfieldSmtpUser.setColumns(14);
        textfieldSmtpUser.setMaxLength(32);
        textfieldSmtpUser.setInputPrompt(RESBUNDLE.getString("AdminAlertsPanel.textfieldSmtpUser"));
        textfieldSmtpUser.setImmediate(true);
        textfieldSmtpUser.setNullSettingAllowed(true);
        textfieldSmtpUser.setInvalidCommitted(true);
        textfieldSmtpUser.setInvalidAllowed(true);
        textfieldSmtpUser.setRequired(true);
        textfieldSmtpUser.setValidationVisible(true);
        textfieldSmtpUser.setTextChangeEventMode(TextChangeEventMode.LAZY);
        textfieldSmtpUser.setTextChangeTimeout(250);
        textfieldSmtpUser.addListener(new ValueChangeListener() {
            private static final long serialVersionUID = -4223766868347385724L;

            public void valueChange(ValueChangeEvent event) {
                SMTPUSER = event.getProperty().getValue().toString();
                fieldChanged();
            }
        });
        textfieldSmtpUser.addListener(new TextChangeListener() {
            private static final long serialVersionUID = -8518952884143573027L;

            public void textChange(TextChangeEvent event) {
                SMTPUSER = event.getText();
                fieldChanged();
            }
        });

        passwordfieldSmtp = new PasswordField();
        passwordfieldSmtp.setCaption(RESBUNDLE.getString("AdminAlertsPanel.labelSmtpPassword"));
        // A null value is shown as an empty field, which matches the null handling in this field's
        // value listener and in buttonSaveClicked.
        passwordfieldSmtp.setNullRepresentation("");
        passwordfieldSmtp.setColumns(14);
        passwordfieldSmtp.setMaxLength(32);
        passwordfieldSmtp.setInputPrompt(RESBUNDLE.getString("AdminAlertsPanel.passwordfieldSmtpPassword"));
        passwordfieldSmtp.setImmediate(true);
        passwordfieldSmtp.setNullSettingAllowed(true);
        passwordfieldSmtp.setInvalidCommitted(true);
        passwordfieldSmtp.setInvalidAllowed(true);
        passwordfieldSmtp.setRequired(true);
        passwordfieldSmtp.setValidationVisible(true);
        passwordfieldSmtp.setTextChangeEventMode(TextChangeEventMode.LAZY);
        passwordfieldSmtp.setTextChangeTimeout(250);
        passwordfieldSmtp.addListener(new ValueChangeListener() {
            private static final long serialVersionUID = -8050668523185124374L;

            public void valueChange(ValueChangeEvent event) {
                Object value = event.getProperty().getValue();
                // A null value, as when the controller has no password, is stored as an empty
                // string so that the blank checks and getChangedState always receive a string.
                SMTPPASSWORD = (value != null) ? value.toString() : "";
                fieldChanged();
            }
        });
        passwordfieldSmtp.addListener(new TextChangeListener() {
            private static final long serialVersionUID = -7703291747985533313L;

            public void textChange(TextChangeEvent event) {
                SMTPPASSWORD = event.getText();
                fieldChanged();
            }
        });

        textfieldSmtpFrom = new TextField();
        textfieldSmtpFrom.setCaption(RESBUNDLE.getString("AdminAlertsPanel.labelSmtpFrom"));
        textfieldSmtpFrom.setColumns(14);
        textfieldSmtpFrom.setMaxLength(32);
        textfieldSmtpFrom.setInputPrompt(RESBUNDLE.getString("AdminAlertsPanel.textfieldSmtpFrom"));
        textfieldSmtpFrom.setImmediate(true);
        textfieldSmtpFrom.setNullSettingAllowed(true);
        textfieldSmtpFrom.setInvalidCommitted(true);
        textfieldSmtpFrom.setInvalidAllowed(true);
        textfieldSmtpFrom.setRequired(true);
        textfieldSmtpFrom.setValidationVisible(true);
        textfieldSmtpFrom.setTextChangeEventMode(TextChangeEventMode.LAZY);
        textfieldSmtpFrom.setTextChangeTimeout(250);
        textfieldSmtpFrom.addListener(new ValueChangeListener() {
            private static final long serialVersionUID = -8932281002104212706L;

            public void valueChange(ValueChangeEvent event) {
                SMTPFROM = event.getProperty().getValue().toString();
                fieldChanged();
            }
        });
        textfieldSmtpFrom.addListener(new TextChangeListener() {
            private static final long serialVersionUID = 6416334062950453568L;

            public void textChange(TextChangeEvent event) {
                SMTPFROM = event.getText();
                fieldChanged();
            }
        });

        textfieldSmtpRecipients = new TextField();
        textfieldSmtpRecipients.setCaption(RESBUNDLE.getString("AdminAlertsPanel.labelSmtpRecipients"));
        textfieldSmtpRecipients.setColumns(14);
        textfieldSmtpRecipients.setMaxLength(128);
        textfieldSmtpRecipients.setInputPrompt(RESBUNDLE.getString("AdminAlertsPanel.textfieldSmtpRecipients"));
        textfieldSmtpRecipients.setImmediate(true);
        textfieldSmtpRecipients.setNullSettingAllowed(true);
        textfieldSmtpRecipients.setInvalidCommitted(true);
        textfieldSmtpRecipients.setInvalidAllowed(true);
        textfieldSmtpRecipients.setRequired(true);
        textfieldSmtpRecipients.setValidationVisible(true);
        textfieldSmtpRecipients.setTextChangeEventMode(TextChangeEventMode.LAZY);
        textfieldSmtpRecipients.setTextChangeTimeout(250);
        textfieldSmtpRecipients.addListener(new ValueChangeListener() {
            private static final long serialVersionUID = -8739223700108537281L;

            public void valueChange(ValueChangeEvent event) {
                SMTPRECIPIENTS = event.getProperty().getValue().toString();
                fieldChanged();
            }
        });
        textfieldSmtpRecipients.addListener(new TextChangeListener() {
            private static final long serialVersionUID = 1730645614318922191L;

            public void textChange(TextChangeEvent event) {
                SMTPRECIPIENTS = event.getText();
                fieldChanged();
            }
        });

        textfieldServerDescription = new TextField();
        textfieldServerDescription.setCaption(RESBUNDLE.getString("AdminAlertsPanel.labelServerDescription"));
        textfieldServerDescription.setColumns(70);
        textfieldServerDescription.setMaxLength(128);
        textfieldServerDescription.setInputPrompt(RESBUNDLE.getString("AdminAlertsPanel.textfieldServerDescription"));
        textfieldServerDescription.setImmediate(true);
        textfieldServerDescription.setNullSettingAllowed(true);
        textfieldServerDescription.setInvalidCommitted(true);
        textfieldServerDescription.setInvalidAllowed(true);
        // The description is the only text field here not marked required. When it is empty, the
        // description part is dropped from the test-mail subject.
        textfieldServerDescription.setRequired(false);
        textfieldServerDescription.setValidationVisible(true);
        textfieldServerDescription.setTextChangeEventMode(TextChangeEventMode.LAZY);
        textfieldServerDescription.setTextChangeTimeout(250);
        textfieldServerDescription.addListener(new ValueChangeListener() {
            private static final long serialVersionUID = 7913307760971281095L;

            public void valueChange(ValueChangeEvent event) {
                DESCRIPTION = event.getProperty().getValue().toString();
                fieldChanged();
            }
        });
        textfieldServerDescription.addListener(new TextChangeListener() {
            private static final long serialVersionUID = 1806263102142364517L;

            public void textChange(TextChangeEvent event) {
                DESCRIPTION = event.getText();
                fieldChanged();
            }
        });

        selectLanguage = new Select(RESBUNDLE.getString("AdminAlertsPanel.comboboxLanguage"));
        selectLanguage.setImmediate(true);
        selectLanguage.setNullSelectionAllowed(false);
        selectLanguage.setNewItemsAllowed(false);
        // Item ids are the Integers 0, 1 and 2 in Language order, each with a localized caption.
        // The select stores the id, not the language name.
        selectLanguage.addItem(0);
        selectLanguage.setItemCaption(0, RESBUNDLE.getString("AdminAlertsPanel.comboboxLanguagePL"));
        selectLanguage.addItem(1);
        selectLanguage.setItemCaption(1, RESBUNDLE.getString("AdminAlertsPanel.comboboxLanguageEN"));
        selectLanguage.addItem(2);
        selectLanguage.setItemCaption(2, RESBUNDLE.getString("AdminAlertsPanel.comboboxLanguageRU"));
        selectLanguage.addListener(new ValueChangeListener() {
            private static final long serialVersionUID = -5079134244575104585L;

            public void valueChange(ValueChangeEvent event) {
                // Turns the selected id into its Language name; for example, id 1 becomes "EN".
                // The Integer cast relies on a value being selected, and null selection is
                // disallowed above.
                NOTIFICATIONSLANG = Language.values()[(Integer) event.getProperty().getValue()].toString();
                fieldChanged();
            }
        });

        buttonTest = new Button(RESBUNDLE.getString("AdminAlertsPanel.buttonTest"));
        buttonTest.setImmediate(true);
        buttonTest.setStyleName("default");
        buttonTest.addListener(new Button.ClickListener() {
            private static final long serialVersionUID = -6636956542887136413L;

            public void buttonClick(ClickEvent event) {
                buttonTestClicked();
            }
        });

        // The text is wrapped in markup and the label is switched to XHTML mode so the message
        // renders in red. It stays hidden until a test mail fails.
        labelSmtpTestError = new Label("<class style=\"color:red;\">" + RESBUNDLE.getString("AdminAlertsPanel.labelSmtpTestError") + "</class>");
        labelSmtpTestError.setImmediate(true);
        labelSmtpTestError.setContentMode(Label.CONTENT_XHTML);
        labelSmtpTestError.setVisible(false);

        checkboxAlertOnNoRecords = new CheckBox();
        checkboxAlertOnNoRecords.setImmediate(true);
        checkboxAlertOnNoRecords.setCaption(RESBUNDLE.getString("AdminAlertsPanel.alertOnNoRecords"));
        checkboxAlertOnNoRecords.addListener(new ValueChangeListener() {
            private static final long serialVersionUID = -6663605849403163551L;

            public void valueChange(ValueChangeEvent event) {
                Boolean alertOnNoRecords = (Boolean) event.getProperty().getValue();
                ALERTONNORECORDS = (alertOnNoRecords) ? "1" : "0";
                // Ticking the box makes the period field required, which shows its required marker
                // and makes buttonSaveClicked validate it. Unticking it drops that check. The
                // listener refers to the period field created further down, which works because it
                // only runs on events after initComponents has finished.
                textfieldAlertOnNoRecordsPeriod.setRequired(alertOnNoRecords);
                fieldChanged();
            }
        });

        textfieldAlertOnNoRecordsPeriod = new TextField();
        textfieldAlertOnNoRecordsPeriod.setColumns(6);
        textfieldAlertOnNoRecordsPeriod.setMaxLength(5);
        textfieldAlertOnNoRecordsPeriod.setInputPrompt(RESBUNDLE.getString("AdminAlertsPanel.textfieldAlertOnNoRecordsPeriod"));
        textfieldAlertOnNoRecordsPeriod.setImmediate(true);
        textfieldAlertOnNoRecordsPeriod.setNullSettingAllowed(true);
        textfieldAlertOnNoRecordsPeriod.setInvalidCommitted(true);
        textfieldAlertOnNoRecordsPeriod.setInvalidAllowed(true);
        textfieldAlertOnNoRecordsPeriod.setRequired(false);
        textfieldAlertOnNoRecordsPeriod.setValidationVisible(true);
        textfieldAlertOnNoRecordsPeriod.addValidator(new IntegerValidator(RESBUNDLE.getString("AdminAlertsPanel.numberValidator.1")));
        // Accepts whole numbers from 1 to 1000. With a maxLength of 5, text such as "5000" fits in
        // the field but fails here, and "0" fails as well.
        textfieldAlertOnNoRecordsPeriod.addValidator(new AbstractStringValidator(RESBUNDLE.getString("AdminAlertsPanel.numberValidator.2")) {
            private static final long serialVersionUID = -3312044036628810036L;

            @Override
            protected boolean isValidString(String value) {
                if (value != null) {
                    try {
                        int number = Integer.parseInt(value);
                        if (number < 1 || number > 1000) {
                            return false;
                        } else {
                            return true;
                        }
                    } catch (NumberFormatException e) {
                        return false;
                    }
                } else {
                    return false;
                }
            }
        });
        textfieldAlertOnNoRecordsPeriod.setTextChangeEventMode(TextChangeEventMode.LAZY);
        textfieldAlertOnNoRecordsPeriod.setTextChangeTimeout(250);
        textfieldAlertOnNoRecordsPeriod.addListener(new ValueChangeListener() {
            private static final long serialVersionUID = 2304865451490748544L;

            public void valueChange(ValueChangeEvent event) {
                ALERTONNORECORDSPERIOD = event.getProperty().getValue().toString();
                fieldChanged();
            }
        });
        textfieldAlertOnNoRecordsPeriod.addListener(new TextChangeListener() {
            private static final long serialVersionUID = 1446105110235504723L;

            public void textChange(TextChangeEvent event) {
                ALERTONNORECORDSPERIOD = event.getText();
                fieldChanged();
            }
        });

        checkboxAlertOnSDCard = new CheckBox();
        checkboxAlertOnSDCard.setImmediate(true);
        checkboxAlertOnSDCard.setCaption(RESBUNDLE.getString("AdminAlertsPanel.alertOnSDCard"));
        checkboxAlertOnSDCard.addListener(new ValueChangeListener() {
            private static final long serialVersionUID = 2619692877273863831L;

            public void valueChange(ValueChangeEvent event) {
                Boolean alertOnSDCard = (Boolean) event.getProperty().getValue();
                ALERTONSDCARD = (alertOnSDCard) ? "1" : "0";
                // Follows the same pattern as the no-records checkbox: the PBX password becomes
                // required, and so is validated on save, only while this box is ticked.
                passwordfieldPbx.setRequired(alertOnSDCard);
                fieldChanged();
            }
        });

        passwordfieldPbx = new PasswordField();
        passwordfieldPbx.setNullRepresentation("");
        passwordfieldPbx.setColumns(14);
        passwordfieldPbx.setMaxLength(16);
        passwordfieldPbx.setInputPrompt(RESBUNDLE.getString("AdminAlertsPanel.passwordfieldPbx"));
        passwordfieldPbx.setImmediate(true);
        passwordfieldPbx.setNullSettingAllowed(true);
        passwordfieldPbx.setInvalidCommitted(true);
        passwordfieldPbx.setInvalidAllowed(true);
        passwordfieldPbx.setRequired(false);
        passwordfieldPbx.setValidationVisible(true);
        // Requires 8 to 16 characters and rejects null through the last argument. The upper bound
        // equals the field's maxLength of 16, so in practice only short passwords fail; for
        // example, a 7-character password is rejected.
        passwordfieldPbx.addValidator(new StringLengthValidator(RESBUNDLE.getString("AdminAlertsPanel.passwordPbxValidator"), 8, 16, false));
        passwordfieldPbx.setTextChangeEventMode(TextChangeEventMode.LAZY);
        passwordfieldPbx.setTextChangeTimeout(250);
        passwordfieldPbx.addListener(new ValueChangeListener() {
            private static final long serialVersionUID = -7840002514408563870L;

            public void valueChange(ValueChangeEvent event) {
                Object value = event.getProperty().getValue();
                PBXPASSWORD = (value != null) ? value.toString() : "";
                fieldChanged();
            }
        });
        passwordfieldPbx.addListener(new TextChangeListener() {
            private static final long serialVersionUID = 418478355011867244L;

            public void textChange(TextChangeEvent event) {
                PBXPASSWORD = event.getText();
                fieldChanged();
            }
        });

        labelSmtpError = new Label("<class style=\"color:red;\">" + RESBUNDLE.getString("AdminAlertsPanel.labelSmtpError") + "</class>");
        labelSmtpError.setImmediate(true);
        labelSmtpError.setContentMode(Label.CONTENT_XHTML);
        labelSmtpError.setVisible(false);

        labelPbxReportsError = new Label("<class style=\"color:red;\">" + RESBUNDLE.getString("AdminAlertsPanel.labelPbxReportsError") + "</class>");
        labelPbxReportsError.setImmediate(true);
        labelPbxReportsError.setContentMode(Label.CONTENT_XHTML);
        labelPbxReportsError.setVisible(false);

        buttonSave = new Button(RESBUNDLE.getString("AdminAlertsPanel.buttonSave"));
        buttonSave.setImmediate(true);
        buttonSave.setStyleName("default");
        buttonSave.addListener(new Button.ClickListener() {
            private static final long serialVersionUID = -1107987418844267897L;

            public void buttonClick(ClickEvent event) {
                buttonSaveClicked();
            }
        });

        buttonDiscard = new Button(RESBUNDLE.getString("AdminAlertsPanel.buttonDiscard"));
        buttonDiscard.setImmediate(true);
        buttonDiscard.setStyleName("default");
        buttonDiscard.addListener(new Button.ClickListener() {
            private static final long serialVersionUID = -3412345387001173695L;

            public void buttonClick(ClickEvent event) {
                buttonDiscardClicked();
            }
        });

        buttonRefresh = new Button(RESBUNDLE.getString("AdminAlertsPanel.buttonRefresh"));
        buttonRefresh.setImmediate(true);
        buttonRefresh.setStyleName("default");
        buttonRefresh.addListener(new Button.ClickListener() {
            private static final long serialVersionUID = 7280468455248723917L;

            public void buttonClick(ClickEvent event) {
                buttonRefreshClicked();
            }
        });

        // Mark required fields with red asterisk
        Label labelReq = new Label("*");
        // This is the style Vaadin uses for required-field asterisks, so the legend matches the
        // markers that setRequired puts on the fields.
        labelReq.addStyleName("v-required-field-indicator");
        Label labelReqDesc = new Label(RESBUNDLE.getString("AdminAlertsPanel.labelReqDesc"));

        // Mark simple secondary labels
        Label labelAlertOnNoRecordsPeriod = new Label(RESBUNDLE.getString("AdminAlertsPanel.labelAlertOnNoRecordsPeriod"));
        Label labelPasswordfieldPbx = new Label(RESBUNDLE.getString("AdminAlertsPanel.labelPasswordPbx"));
        //<<< UI - DEFINITIONS

        //>>> UI - LAYOUTS
        HorizontalLayout layoutSmtpIpPort = new HorizontalLayout();
        layoutSmtpIpPort.setSpacing(true);
        layoutSmtpIpPort.addComponent(textfieldSmtpHost);
        layoutSmtpIpPort.setComponentAlignment(textfieldSmtpHost, Alignment.MIDDLE_LEFT);
        layoutSmtpIpPort.addComponent(textfieldSmtpPort);
        layoutSmtpIpPort.setComponentAlignment(textfieldSmtpPort, Alignment.MIDDLE_LEFT);

        HorizontalLayout layoutSmtpUserPass = new HorizontalLayout();
        layoutSmtpUserPass.setSpacing(true);
        layoutSmtpUserPass.addComponent(textfieldSmtpUser);
        layoutSmtpUserPass.setComponentAlignment(textfieldSmtpUser, Alignment.MIDDLE_LEFT);
        layoutSmtpUserPass.addComponent(passwordfieldSmtp);
        layoutSmtpUserPass.setComponentAlignment(passwordfieldSmtp, Alignment.MIDDLE_LEFT);

        HorizontalLayout layoutSmtpFromAndRecipients = new HorizontalLayout();
        layoutSmtpFromAndRecipients.setSpacing(true);
        layoutSmtpFromAndRecipients.addComponent(textfieldSmtpFrom);
        layoutSmtpFromAndRecipients.setComponentAlignment(textfieldSmtpFrom, Alignment.MIDDLE_LEFT);
        layoutSmtpFromAndRecipients.addComponent(textfieldSmtpRecipients);
        layoutSmtpFromAndRecipients.setComponentAlignment(textfieldSmtpRecipients, Alignment.MIDDLE_LEFT);

        HorizontalLayout layoutSmtpTest = new HorizontalLayout();
        layoutSmtpTest.setSpacing(true);
        layoutSmtpTest.addComponent(buttonTest);
        layoutSmtpTest.setComponentAlignment(buttonTest, Alignment.MIDDLE_LEFT);
        layoutSmtpTest.addComponent(labelSmtpTestError);
        layoutSmtpTest.setComponentAlignment(labelSmtpTestError, Alignment.MIDDLE_LEFT);

        HorizontalLayout layoutServerDescription = new HorizontalLayout();
        layoutServerDescription.setSpacing(true);
        layoutServerDescription.addComponent(textfieldServerDescription);
        layoutServerDescription.setComponentAlignment(textfieldServerDescription, Alignment.MIDDLE_LEFT);

        HorizontalLayout layoutAlertOnNoRecords = new HorizontalLayout();
        layoutAlertOnNoRecords.setSpacing(true);
        layoutAlertOnNoRecords.addComponent(checkboxAlertOnNoRecords);
        layoutAlertOnNoRecords.setComponentAlignment(checkboxAlertOnNoRecords, Alignment.MIDDLE_LEFT);

        HorizontalLayout layoutAlertOnNoRecordsPeriod = new HorizontalLayout();
        layoutAlertOnNoRecordsPeriod.setSpacing(true);
        layoutAlertOnNoRecordsPeriod.addComponent(labelAlertOnNoRecordsPeriod);
        layoutAlertOnNoRecordsPeriod.setComponentAlignment(labelAlertOnNoRecordsPeriod, Alignment.MIDDLE_LEFT);
        layoutAlertOnNoRecordsPeriod.addComponent(textfieldAlertOnNoRecordsPeriod);
        layoutAlertOnNoRecordsPeriod.setComponentAlignment(textfieldAlertOnNoRecordsPeriod, Alignment.MIDDLE_LEFT);

        HorizontalLayout layoutAlertOnSdCard = new HorizontalLayout();
        layoutAlertOnSdCard.setSpacing(true);
        layoutAlertOnSdCard.addComponent(checkboxAlertOnSDCard);
        layoutAlertOnSdCard.setComponentAlignment(checkboxAlertOnSDCard, Alignment.MIDDLE_LEFT);

        HorizontalLayout layoutAlertOnSdCardPbxPassword = new HorizontalLayout();
        layoutAlertOnSdCardPbxPassword.setSpacing(true);
        layoutAlertOnSdCardPbxPassword.addComponent(labelPasswordfieldPbx);
        layoutAlertOnSdCardPbxPassword.setComponentAlignment(labelPasswordfieldPbx, Alignment.MIDDLE_LEFT);
        layoutAlertOnSdCardPbxPassword.addComponent(passwordfieldPbx);
        layoutAlertOnSdCardPbxPassword.setComponentAlignment(passwordfieldPbx, Alignment.MIDDLE_LEFT);

        HorizontalLayout layoutReq = new HorizontalLayout();
        layoutReq.setSpacing(true);
        layoutReq.addComponent(labelReq);
        layoutReq.setComponentAlignment(labelReq, Alignment.MIDDLE_RIGHT);
        layoutReq.addComponent(labelReqDesc);
        layoutReq.setComponentAlignment(labelReqDesc, Alignment.MIDDLE_RIGHT);

        HorizontalLayout layoutButtons = new HorizontalLayout();
        layoutButtons.setSpacing(true);
        layoutButtons.addComponent(buttonSave);
        layoutButtons.addComponent(buttonDiscard);
        layoutButtons.addComponent(buttonRefresh);
        //<<< UI - LAYOUTS

        //>>> UI - MAIN LAYOUT
        VerticalLayout layoutOptions = new VerticalLayout();
        layoutOptions.setSpacing(true);
        // Arguments are top, right, bottom and left, so only the side margins are set.
        layoutOptions.setMargin(false, true, false, true);
        layoutOptions.setSizeUndefined();
        layoutOptions.addComponent(layoutSmtpIpPort);
        layoutOptions.setComponentAlignment(layoutSmtpIpPort, Alignment.TOP_LEFT);
        layoutOptions.addComponent(layoutSmtpUserPass);
        layoutOptions.setComponentAlignment(layoutSmtpUserPass, Alignment.TOP_LEFT);
        layoutOptions.addComponent(layoutSmtpFromAndRecipients);
        layoutOptions.setComponentAlignment(layoutSmtpFromAndRecipients, Alignment.TOP_LEFT);
        layoutOptions.addComponent(labelSmtpError);
        layoutOptions.setComponentAlignment(labelSmtpError, Alignment.TOP_CENTER);
        layoutOptions.addComponent(layoutSmtpTest);
        layoutOptions.setComponentAlignment(layoutSmtpTest, Alignment.TOP_LEFT);
        layoutOptions.addComponent(layoutServerDescription);
        layoutOptions.setComponentAlignment(layoutServerDescription, Alignment.TOP_LEFT);
        layoutOptions.addComponent(selectLanguage);
        layoutOptions.setComponentAlignment(selectLanguage, Alignment.TOP_LEFT);
        layoutOptions.addComponent(layoutAlertOnNoRecords);
        layoutOptions.setComponentAlignment(layoutAlertOnNoRecords, Alignment.TOP_LEFT);
        layoutOptions.addComponent(layoutAlertOnNoRecordsPeriod);
        layoutOptions.setComponentAlignment(layoutAlertOnNoRecordsPeriod, Alignment.TOP_LEFT);
        layoutOptions.addComponent(layoutAlertOnSdCard);
        layoutOptions.setComponentAlignment(layoutAlertOnSdCard, Alignment.TOP_LEFT);
        layoutOptions.addComponent(layoutAlertOnSdCardPbxPassword);
        layoutOptions.setComponentAlignment(layoutAlertOnSdCardPbxPassword, Alignment.TOP_LEFT);
        layoutOptions.addComponent(labelPbxReportsError);
        layoutOptions.setComponentAlignment(labelPbxReportsError, Alignment.TOP_CENTER);
        layoutOptions.addComponent(layoutReq);
        layoutOptions.setComponentAlignment(layoutReq, Alignment.TOP_LEFT);

        HorizontalLayout layoutHorizon = new HorizontalLayout();
        layoutHorizon.setSpacing(true);
        layoutHorizon.setSizeUndefined();
        layoutHorizon.setWidth("100%");
        layoutHorizon.addComponent(layoutOptions);
        // The options column sizes itself to its content, while the row around it spans the full
        // width and gives the column all the spare space.
        layoutHorizon.setExpandRatio(layoutOptions, 1.0f);

        VerticalLayout layoutMain = new VerticalLayout();
        layoutMain.setMargin(true);
        layoutMain.setSpacing(true);
        layoutMain.addComponent(layoutHorizon);
        layoutMain.setComponentAlignment(layoutHorizon, Alignment.TOP_LEFT);
        layoutMain.addComponent(layoutButtons);
        layoutMain.setComponentAlignment(layoutButtons, Alignment.TOP_RIGHT);
        // The Refresher is placed in the component tree so it is rendered with the panel and can
        // poll.
        layoutMain.addComponent(refresher);
        //<<< UI - MAIN LAYOUT

        //>>> ASSEMBLING
        this.setContent(layoutMain);
        //<<< ASSEMBLING
    }

    @Override
    public void attach() {
        // Runs when the panel joins an application, which is what makes getApplication() usable
        // for the base directory below. setFileRoot must come before the getters, which depend on
        // it.
        super.attach();
        // Continue only if controller exists
        if (controller != null) {
            // Update file paths of controller from attached application
            controller.setFileRoot(getApplication().getContext().getBaseDirectory());

            // Get current data from controller
            this.textfieldSmtpHost.setValue(controller.getSmtpHost());
            // Each setValue fires the field's value listener when the value changes. The mirrored
            // strings and the Save and Discard state are therefore updated as the fields are
            // filled.
            this.textfieldSmtpPort.setValue(String.valueOf(controller.getSmtpPort()));
            this.textfieldSmtpUser.setValue(controller.getSmtpUsername());
            this.passwordfieldSmtp.setValue(controller.getSmtpPassword());
            this.textfieldSmtpFrom.setValue(controller.getSmtpFrom());
            this.textfieldSmtpRecipients.setValue(controller.getSmtpRecipients());
            this.textfieldServerDescription.setValue(controller.getServerDescription());
            // valueOf needs the controller's language to be exactly PL, EN or RU; any other name
            // throws IllegalArgumentException. ordinal() then gives the matching Select item id.
            this.selectLanguage.setValue(Language.valueOf(controller.getNotificationsLanguage()).ordinal());
            // The checkbox is set before the period field, so the period field's required flag is
            // already correct when its value arrives.
            this.checkboxAlertOnNoRecords.setValue(controller.isAlertOnNoRecords());
            // Set directly because a checkbox setValue equal to its current value raises no change
            // event, which would leave this mirror at its initial empty string. The same holds for
            // ALERTONSDCARD below.
            this.ALERTONNORECORDS = (controller.isAlertOnNoRecords()) ? "1" : "0";
            this.textfieldAlertOnNoRecordsPeriod.setValue(String.valueOf(controller.getAlertOnNoRecordsPeriod()));
            this.checkboxAlertOnSDCard.setValue(controller.isAlertOnSDCard());
            this.ALERTONSDCARD = (controller.isAlertOnSDCard()) ? "1" : "0";
            this.passwordfieldPbx.setValue(controller.getPbxPassword());

            // Show current error info
            refreshErrorInfo();
            // Attach error info refresher
            refresher.setRefreshInterval(REFRESH_INTERVAL);
            // Removed first, so a panel attached more than once does not add the same listener
            // again.
            refresher.removeListener(refreshListener);
            refresher.addListener(refreshListener);
        }
    }

    /**
     * Shows each error label exactly while the controller reports the matching error and hides it
     * otherwise. It is called on attach, on each poll, after a successful save and from the
     * refresh button.
     */
    protected void refreshErrorInfo() {
        if (controller != null) {
            labelSmtpError.setVisible(controller.isSmtpError());
            labelPbxReportsError.setVisible(controller.isPbxReportError());
        }
    }

    protected void buttonSaveClicked() {
        if (controller != null) {
            // Make sure that every important field is valid
            boolean valid = true;
            // The port is always validated, while the period and the PBX password only count while
            // their checkbox has made them required. For example, with the no-records box
            // unticked, a period of "0" still lets the save go ahead. No other field is checked
            // here.
            valid &= textfieldSmtpPort.isValid();
            valid &= !textfieldAlertOnNoRecordsPeriod.isRequired() || textfieldAlertOnNoRecordsPeriod.isValid();
            valid &= !passwordfieldPbx.isRequired() || passwordfieldPbx.isValid();
            // Check and notify about result
            boolean saved = false;
            // Values are read from the widgets, not from the mirrored strings, in the same order
            // getChangedState uses. Checkbox states are sent as "1" or "0", the language as its
            // Language name, and a null password as an empty string.
            if (valid) {
                // Apply all changes - send them to controller for processing
                saved = controller.saveChanges(
                        textfieldSmtpHost.getValue().toString(),
                        textfieldSmtpPort.getValue().toString(),
                        textfieldSmtpUser.getValue().toString(),
                        (passwordfieldSmtp.getValue() != null) ? passwordfieldSmtp.getValue().toString() : "",
                        textfieldSmtpFrom.getValue().toString(),
                        textfieldSmtpRecipients.getValue().toString(),
                        textfieldServerDescription.getValue().toString(),
                        Language.values()[(Integer) selectLanguage.getValue()].toString(),
                        ((Boolean) checkboxAlertOnNoRecords.getValue()) ? "1" : "0",
                        textfieldAlertOnNoRecordsPeriod.getValue().toString(),
                        (passwordfieldPbx.getValue() != null) ? passwordfieldPbx.getValue().toString() : "",
                        ((Boolean) checkboxAlertOnSDCard.getValue()) ? "1" : "0");

                // On success the error labels are checked again at once instead of waiting for the
                // next poll.
                if (saved) {
                    getWindow().showNotification(RESBUNDLE.getString("AdminAlertsPanel.buttonSave.notif"));
                    // Refresh error info
                    refreshErrorInfo();
                } else {
                    // Print notification about failed save
                    getWindow().showNotification(RESBUNDLE.getString("AdminAlertsPanel.buttonSave.notif.excep"), Window.Notification.TYPE_WARNING_MESSAGE);
                }
            } else {
                // Print notification about validation errors
                getWindow().showNotification(RESBUNDLE.getString("AdminAlertsPanel.buttonSave.notif.excep.valid"), Window.Notification.TYPE_WARNING_MESSAGE);
            }
            // Disable discard and save buttons when the data was saved, keep them enabled otherwise
            buttonDiscard.setEnabled(!saved);
            // After a failed validation or a failed save, both buttons end up enabled so the user
            // can retry or discard.
            buttonSave.setEnabled(!saved);
        }
    }

    /**
     * Writes the controller's stored values back into every widget. Along the way the value
     * listeners update the mirrored strings and call fieldChanged. The explicit disabling comes
     * last so it overrides whatever those calls set.
     */
    protected void buttonDiscardClicked() {
        if (controller != null) {
            // Reset all fields with current data from controller
            this.textfieldSmtpHost.setValue(controller.getSmtpHost());
            this.textfieldSmtpPort.setValue(String.valueOf(controller.getSmtpPort()));
            this.textfieldSmtpUser.setValue(controller.getSmtpUsername());
            this.passwordfieldSmtp.setValue(controller.getSmtpPassword());
            this.textfieldSmtpFrom.setValue(controller.getSmtpFrom());
            this.textfieldSmtpRecipients.setValue(controller.getSmtpRecipients());
            this.textfieldServerDescription.setValue(controller.getServerDescription());
            this.selectLanguage.setValue(Language.valueOf(controller.getNotificationsLanguage()).ordinal());
            this.checkboxAlertOnNoRecords.setValue(controller.isAlertOnNoRecords());
            this.textfieldAlertOnNoRecordsPeriod.setValue(String.valueOf(controller.getAlertOnNoRecordsPeriod()));
            this.checkboxAlertOnSDCard.setValue(controller.isAlertOnSDCard());
            this.passwordfieldPbx.setValue(controller.getPbxPassword());
            // Disable discard and save buttons - no changes to discard or save yet
            buttonDiscard.setEnabled(false);
            buttonSave.setEnabled(false);
        }
    }

    /**
     * Setting the interval again after the manual check restarts polling at REFRESH_INTERVAL, even
     * if it had been zero before the click.
     */
    protected void buttonRefreshClicked() {
        if (controller != null) {
            // Turn off refresher temporarily
            refresher.setRefreshInterval(0);
            // Update error labels
            refreshErrorInfo();
            // Turn on refresher again
            refresher.setRefreshInterval(REFRESH_INTERVAL);
        }
    }

    /**
     * fieldChanged returns true while any value differs from the stored settings, so the test only
     * runs against saved settings. It also refreshes the Save and Discard states as a side effect.
     */
    protected void buttonTestClicked() {
        // Block test until new data is saved
        if (!fieldChanged()) {
            // Continue only if controller exists
            if (controller != null) {
                // Load resourcebundle according to current notification language
                Locale loc;
                // Chooses the bundle locale from the mirrored language name: PL gives pl_PL, RU
                // gives ru_RU, and EN or any other value gives en_US.
                if (NOTIFICATIONSLANG.equals("PL")) {
                    loc = new Locale("pl", "PL");
                } else if (NOTIFICATIONSLANG.equals("RU")) {
                    loc = new Locale("ru", "RU");
                } else {
                    loc = new Locale("en", "US");
                }
                ResourceBundle resourceBundle = ResourceBundle.getBundle("pl.solletec.agent.client.i18n.messages", loc);

                // Any earlier failure is hidden before the attempt, so the label only reflects
                // this send. Recipients are split on commas and semicolons, so "a;b,c" gives "a",
                // "b" and "c". The subject's " DESC" becomes " (description)", or is removed when
                // the description is null or empty. The body's "SERIAL" is replaced with the PBX
                // serial that the controller reads from its file.
                labelSmtpTestError.setVisible(false);
                // Try to send email and show error label on failure
                boolean rVal = controller.sendMail(
                        SMTPHOST,
                        SMTPPORT,
                        SMTPUSER,
                        SMTPPASSWORD,
                        SMTPFROM,
                        SMTPRECIPIENTS.split("[,;]"),
                        resourceBundle.getString("AdminAlertsPanel.testMailSubject").replace(" DESC", ((DESCRIPTION == null || DESCRIPTION.isEmpty()) ? "" : " (" + DESCRIPTION + ")")),
                        resourceBundle.getString("AdminAlertsPanel.testMailBody").replace("SERIAL", controller.getPbxSerialFromFile()));
                // The error label is visible exactly when sendMail returns false.
                labelSmtpTestError.setVisible(!rVal);
            }
        } else {
            // Notify user about saving changes first
            getWindow().showNotification(RESBUNDLE.getString("AdminAlertsPanel.buttonTest.notif.excep.unsaved"), Window.Notification.TYPE_WARNING_MESSAGE);
        }
    }

    /**
     * Enables the test button only when the host, port, user, password, sender and recipients
     * mirrors all hold non-blank text; the description, language and alert options play no part.
     * It reads the mirrors, not the widgets, and runs on every fieldChanged call.
     */
    private void enableTestButtonIfPossible() {
        this.buttonTest.setEnabled(!(StringUtils.isEmptyOrWhitespaceOrNull(SMTPHOST) || StringUtils.isEmptyOrWhitespaceOrNull(SMTPPORT) ||
                StringUtils.isEmptyOrWhitespaceOrNull(SMTPUSER) || StringUtils.isEmptyOrWhitespaceOrNull(SMTPPASSWORD) ||
                StringUtils.isEmptyOrWhitespaceOrNull(SMTPFROM) || StringUtils.isEmptyOrWhitespaceOrNull(SMTPRECIPIENTS)));
    }

    /**
     * Called by every field listener and by buttonTestClicked. Nulls are passed as empty strings
     * so the controller always compares strings. The result is true while something is unsaved and
     * drives both Save and Discard. Without a controller it reports no change and leaves the
     * buttons as they are.
     */
    protected boolean fieldChanged() {
        enableTestButtonIfPossible();
        if (controller != null) {
            boolean state = controller.getChangedState(
                    (SMTPHOST != null) ? SMTPHOST : "",
                    (SMTPPORT != null) ? SMTPPORT : "",
                    (SMTPUSER != null) ? SMTPUSER : "",
                    (SMTPPASSWORD != null) ? SMTPPASSWORD : "",
                    (SMTPFROM != null) ? SMTPFROM : "",
                    (SMTPRECIPIENTS != null) ? SMTPRECIPIENTS : "",
                    (DESCRIPTION != null) ? DESCRIPTION : "",
                    (NOTIFICATIONSLANG != null) ? NOTIFICATIONSLANG : "",
                    (ALERTONNORECORDS != null) ? ALERTONNORECORDS : "",
                    (ALERTONNORECORDSPERIOD != null) ? ALERTONNORECORDSPERIOD : "",
                    (PBXPASSWORD != null) ? PBXPASSWORD : "",
                    (ALERTONSDCARD != null) ? ALERTONSDCARD : "");
            buttonDiscard.setEnabled(state);
            buttonSave.setEnabled(state);
            return state;
        } else {
            return false;
        }
    }

    /**
     * Invoked through DisposeListener. Polling is stopped before the controller is closed, so no
     * further refresh queries it afterwards.
     */
    @Override
    public void disposeOccured() {
        if (refresher != null) {
            refresher.setRefreshInterval(0);
        }
        if (controller != null) {
            controller.close();
        }
    }

}
