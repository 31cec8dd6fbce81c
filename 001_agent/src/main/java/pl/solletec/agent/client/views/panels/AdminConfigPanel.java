/*
 * Builds a Vaadin panel where an administrator edits the Pbx address, port and password, sets a
 * recording capacity with a slider, and enters a serial number, next to read-only license and disk
 * figures supplied by AdminConfigController. The constructor only builds widgets. attach() then
 * loads stored values from the controller and starts a Refresher that, every poll, reruns
 * refreshLicenseInfo and refreshCurrentRecordsSize. Field listeners copy the typed text into the
 * IP, PORT, PASSWORD and SERIAL strings and ask the controller whether it differs from the stored
 * settings, which enables or disables Save and Discard. Save validates all four fields before
 * writing, Discard reloads from the controller, and disposeOccured stops polling and closes the
 * controller.
 */
package pl.solletec.agent.client.views.panels;

import com.github.wolfie.refresher.Refresher;
import com.vaadin.data.Property;
import com.vaadin.data.validator.AbstractStringValidator;
import com.vaadin.data.validator.IntegerValidator;
import com.vaadin.data.validator.RegexpValidator;
import com.vaadin.data.validator.StringLengthValidator;
import com.vaadin.event.FieldEvents;
import com.vaadin.ui.AbstractTextField;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.PasswordField;
import com.vaadin.ui.ProgressIndicator;
import com.vaadin.ui.Slider;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.util.Locale;
import java.util.ResourceBundle;

import pl.solletec.agent.client.controllers.AdminConfigController;
import pl.solletec.agent.client.views.events.DisposeListener;

/**
 * Panel that owns every widget and the controller, and reacts to the dispose event so its polling
 * and controller resources end with the view.
 */
public class AdminConfigPanel extends Panel implements DisposeListener
{
    private static final long serialVersionUID = 8711893889503533429L;

    /**
     * Passed to Refresher.setRefreshInterval, which takes milliseconds, so the license and size
     * data are polled every 10 seconds once the panel is attached.
     */
    private final long REFRESH_INTERVAL = 10000;
    /**
     * Loaded once in the constructor for the chosen locale. Every caption, prompt and message
     * comes from it, and a missing key makes getString throw MissingResourceException.
     */
    private final ResourceBundle RESBUNDLE; 

    private TextField textfieldIpPbx;
    private TextField textfieldPortPbx;
    
    private TextField textfieldSerialNumber;
    
    private PasswordField passwordfieldPbx;
    
    /**
     * Holds the capacity in whole gigabytes, as the "GB" label and the Save call show. Its maximum
     * is replaced by the controller in attach and again on each size refresh.
     */
    private Slider sliderCapacity;
    private Label labelCapacityValue;
    private Label labelTotalDiskSize;
    private Label labelFreeDiskSize;
    private Label labelCurrentDiskSize;
    
    private Label labelProductNumber;
    private Label labelCurrentSerialNumber;
    
    private Label labelLicAdmin;
    private Label labelLicArchiver;
    private Label labelLicSupervisor;
    private Label labelLicUser;
    private Label labelLicNaso;
    
    /**
     * These four red warnings start hidden. Only refreshLicenseInfo toggles them, each from one
     * controller check.
     */
    private Label labelNoLicWarning;
    private Label labelWrongLicWarning;
    private Label labelWrongPasswordWarning;
    private Label labelTimeoutWarning;
    
    private Button buttonSave;
    private Button buttonDiscard;
    private Button buttonRefresh;
    
    private ProgressIndicator progressindicatorCurrentDiskSize;
    
    /**
     * Starts with interval 0, so it does not poll until attach gives it REFRESH_INTERVAL.
     */
    private Refresher refresher;
    /**
     * Kept as one field so attach can remove and re-add the same instance. A fresh anonymous
     * listener on each attach could not be removed.
     */
    private Refresher.RefreshListener refreshListener = new Refresher.RefreshListener() {
        private static final long serialVersionUID = -2851477125175784260L;
        public void refresh(Refresher source) {
            refreshLicenseInfo();
            refreshCurrentRecordsSize();
        }
    };
    
    /**
     * Assigned once in the constructor. Every handler still checks it for null before use.
     */
    private AdminConfigController controller;
    
    /**
     * These hold the latest text of each input. Both the value-change and text-change listeners
     * write them, so the changed-state check sees keystrokes before the field commits its value.
     * They start as "" so the comparisons and SERIAL.isEmpty() see a string from the start.
     */
    private String IP;
    private String PORT;
    private String PASSWORD;
    private String SERIAL;

    public AdminConfigPanel() {
        this(Locale.getDefault());
    }
    /**
     * RESBUNDLE has to be loaded before initComponents, because every widget built there reads its
     * captions from the bundle.
     */
    public AdminConfigPanel(Locale locale) {
        controller = new AdminConfigController();
        setStyleName("light");
        setSizeFull();
        RESBUNDLE = ResourceBundle.getBundle("pl.solletec.agent.client.i18n.messages", locale);
        
        IP = "";
        PORT = "";
        PASSWORD = "";
        SERIAL = "";
        
        initComponents();
    }
    
    /**
     * Creates and lays out the widgets and wires their listeners, without reading any stored data.
     * Values arrive later in attach, once the application context is available.
     */
    private void initComponents() {
        refresher = new Refresher();
        refresher.setRefreshInterval(0);
        
        textfieldIpPbx = new TextField();
        textfieldIpPbx.setCaption(RESBUNDLE.getString("AdminConfigPanel.labelIP"));
        textfieldIpPbx.setColumns(14);
        textfieldIpPbx.setMaxLength(16);
        textfieldIpPbx.setInputPrompt(RESBUNDLE.getString("AdminConfigPanel.textfieldIpPbx"));
        textfieldIpPbx.setImmediate(true);
        textfieldIpPbx.setNullSettingAllowed(true);
        // Invalid and invalid-committed are both allowed, so bad text still becomes the field
        // value and the listeners can track it. Validity is enforced only when Save calls isValid.
        textfieldIpPbx.setInvalidCommitted(true);
        textfieldIpPbx.setInvalidAllowed(true);
        textfieldIpPbx.setRequired(true);
        textfieldIpPbx.setValidationVisible(true);
        textfieldIpPbx.addValidator(new RegexpValidator("^(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$", false, RESBUNDLE.getString("AdminConfigPanel.ipPbxValidator")));
        // In LAZY mode a text change event is sent once typing pauses for the 250 ms timeout, so
        // the buttons follow the input without waiting for the field to lose focus.
        textfieldIpPbx.setTextChangeEventMode(AbstractTextField.TextChangeEventMode.LAZY);
        textfieldIpPbx.setTextChangeTimeout(250);
        // Fires on a committed value, which includes the setValue calls in attach and Discard.
        // This keeps IP in step with values set by code as well as typed ones.
        textfieldIpPbx.addListener(new Property.ValueChangeListener() {
            private static final long serialVersionUID = 5156160951348968124L;
            public void valueChange(Property.ValueChangeEvent event) {
                IP = event.getProperty().getValue().toString();
                textfieldIpPbxChanged();
            }
        });
        // Fires during typing with the not-yet-committed text, so the Save and Discard states
        // update as the user types.
        textfieldIpPbx.addListener(new FieldEvents.TextChangeListener() {
            private static final long serialVersionUID = -7942914165039941191L;
            public void textChange(FieldEvents.TextChangeEvent event) {
                IP = event.getText();
                textfieldIpPbxChanged();
            }
        });
        textfieldPortPbx = new TextField();
        textfieldPortPbx.setCaption(RESBUNDLE.getString("AdminConfigPanel.labelPort"));
        textfieldPortPbx.setColumns(6);
        // Five characters are enough for the largest port, 65535.
        textfieldPortPbx.setMaxLength(5);
        textfieldPortPbx.setInputPrompt(RESBUNDLE.getString("AdminConfigPanel.textfieldPortPbx"));
        textfieldPortPbx.setImmediate(true);
        textfieldPortPbx.setNullSettingAllowed(true);
        textfieldPortPbx.setInvalidCommitted(true);
        textfieldPortPbx.setInvalidAllowed(true);
        textfieldPortPbx.setRequired(true);
        textfieldPortPbx.setValidationVisible(true);
        // The integer check rejects non-numeric text with its own message. The next validator adds
        // the range check.
        textfieldPortPbx.addValidator(new IntegerValidator(RESBUNDLE.getString("AdminConfigPanel.portPbxValidator.1")));
        textfieldPortPbx.addValidator(new AbstractStringValidator(RESBUNDLE.getString("AdminConfigPanel.portPbxValidator.2")) {
            private static final long serialVersionUID = 2668212179649849199L;
            // Returns true only for an integer from 1 to 65535. For example "0" and "65536" give
            // false, "8080" gives true, and "abc" throws NumberFormatException, which is caught
            // and gives false. A null value also gives false.
            protected boolean isValidString(String value) {
            if (value != null) {
                try {
                    int port = Integer.parseInt(value);
                    return (port < 1 || port > 65535) ? false : true;
                } catch (NumberFormatException ex) {
                    return false;
                }
            }
            return false;
            }
        });
        textfieldPortPbx.setTextChangeEventMode(AbstractTextField.TextChangeEventMode.LAZY);
        textfieldPortPbx.setTextChangeTimeout(250);
        textfieldPortPbx.addListener(new Property.ValueChangeListener() {
            private static final long serialVersionUID = 1888048737820465511L;
            public void valueChange(Property.ValueChangeEvent event) {
                PORT = event.getProperty().getValue().toString();
                textfieldPortPbxChanged();
            }
        });
        textfieldPortPbx.addListener(new FieldEvents.TextChangeListener() {
            private static final long serialVersionUID = -4200680022255987243L;
            public void textChange(FieldEvents.TextChangeEvent event) {
                PORT = event.getText();
                textfieldPortPbxChanged();
            }
        });
        passwordfieldPbx = new PasswordField();
        passwordfieldPbx.setCaption(RESBUNDLE.getString("AdminConfigPanel.labelPassword"));
        // With null setting allowed, a cleared field holds null. This representation shows that
        // null as an empty box.
        passwordfieldPbx.setNullRepresentation("");
        passwordfieldPbx.setColumns(14);
        passwordfieldPbx.setMaxLength(16);
        passwordfieldPbx.setInputPrompt(RESBUNDLE.getString("AdminConfigPanel.passwordfieldPbx"));
        passwordfieldPbx.setImmediate(true);
        passwordfieldPbx.setNullSettingAllowed(true);
        passwordfieldPbx.setInvalidCommitted(true);
        passwordfieldPbx.setInvalidAllowed(true);
        passwordfieldPbx.setRequired(true);
        passwordfieldPbx.setValidationVisible(true);
        // The password must be 8 to 16 characters long. The upper bound equals the field's
        // maxLength, and null is not accepted.
        passwordfieldPbx.addValidator(new StringLengthValidator(RESBUNDLE.getString("AdminConfigPanel.passwordPbxValidator"), 8, 16, false));
        passwordfieldPbx.setTextChangeEventMode(AbstractTextField.TextChangeEventMode.LAZY);
        passwordfieldPbx.setTextChangeTimeout(250);
        passwordfieldPbx.addListener(new Property.ValueChangeListener() {
            private static final long serialVersionUID = -4334717794622441116L;
            public void valueChange(Property.ValueChangeEvent event) {
                // A cleared field holds null (null setting allowed, null representation "").
                Object value = event.getProperty().getValue();
                PASSWORD = (value != null) ? value.toString() : "";
                passwordfieldPbxChanged();
            }
        });
        passwordfieldPbx.addListener(new FieldEvents.TextChangeListener() {
            private static final long serialVersionUID = 334356853386869914L;
            public void textChange(FieldEvents.TextChangeEvent event) {
                PASSWORD = event.getText();
                passwordfieldPbxChanged();
            }
        });
        
        // This field is not required and gets no caption of its own; the labelSerialNumber grid
        // cell next to it acts as its caption.
        textfieldSerialNumber = new TextField();
        textfieldSerialNumber.setColumns(22);
        textfieldSerialNumber.setMaxLength(34);
        textfieldSerialNumber.setImmediate(true);
        textfieldSerialNumber.setNullSettingAllowed(true);
        textfieldSerialNumber.setInvalidAllowed(true);
        textfieldSerialNumber.setInputPrompt(RESBUNDLE.getString("AdminConfigPanel.textfieldSerialNumber"));
        textfieldSerialNumber.setValidationVisible(true);
        // Expects four or five groups of six hex digits joined by hyphens, such as
        // "0A1B2C-3D4E5F-000000-ABCDEF". Five groups make 34 characters, which matches the
        // maxLength above.
        textfieldSerialNumber.addValidator(new RegexpValidator("^(\\p{XDigit}{6}[-]\\p{XDigit}{6}[-]\\p{XDigit}{6}[-]\\p{XDigit}{6}([-]\\p{XDigit}{6})?)$", false, RESBUNDLE.getString("AdminConfigPanel.serialNumberValidator")));
        textfieldSerialNumber.setTextChangeEventMode(AbstractTextField.TextChangeEventMode.LAZY);
        textfieldSerialNumber.setTextChangeTimeout(250);
        textfieldSerialNumber.addListener(new Property.ValueChangeListener() {
            private static final long serialVersionUID = -3465093267841171082L;
            public void valueChange(Property.ValueChangeEvent event) {
                SERIAL = event.getProperty().getValue().toString();
                textfieldSerialNumberChanged();
            }
        });
        textfieldSerialNumber.addListener(new FieldEvents.TextChangeListener() {
            private static final long serialVersionUID = 7502763469915252324L;
            public void textChange(FieldEvents.TextChangeEvent event) {
                SERIAL = event.getText();
                textfieldSerialNumberChanged();
            }
        });
        
        // The dash is shown until refreshLicenseInfo fills in the controller's values.
        labelProductNumber = new Label("-");
        labelCurrentSerialNumber = new Label("-");
        labelLicAdmin = new Label();
        labelLicArchiver = new Label();
        labelLicSupervisor = new Label();
        labelLicUser = new Label();
        labelLicNaso = new Label();
        
        // The range starts at 1 to 1000 and is replaced in attach. Resolution 0 gives whole-number
        // steps, but the value is still a Double, which is why the listener casts it.
        sliderCapacity = new Slider(1, 1000);
        sliderCapacity.setResolution(0);
        sliderCapacity.setImmediate(true);
        sliderCapacity.setSizeUndefined();
        sliderCapacity.setWidth("80px");
        // Formats the value with no decimals, so 250.0 shows as "250 GB". It then reruns all four
        // change checks. The last of them, the serial check, sets only Save, so Save ends enabled
        // when the settings differ or a serial is typed, while Discard follows the settings alone.
        // The listener uses labelCapacityValue, which is assigned a few lines later; that works
        // because the first value change in the shown code comes from attach.
        sliderCapacity.addListener(new Property.ValueChangeListener() {
            private static final long serialVersionUID = 1225109756491645385L;
            public void valueChange(Property.ValueChangeEvent event) {
                if (event.getProperty() != null) {
                    double value = (Double) event.getProperty().getValue();
                    labelCapacityValue.setValue(String.format("%1.0f GB", value));
                    textfieldIpPbxChanged();
                    textfieldPortPbxChanged();
                    passwordfieldPbxChanged();
                    textfieldSerialNumberChanged();
                }
            }
        });
        sliderCapacity.setReadThrough(true);
        sliderCapacity.setWriteThrough(true);
        
        // Starts at "1 GB" to match the slider's minimum, until the stored capacity is loaded.
        labelCapacityValue = new Label("1 GB");
        labelCapacityValue.setSizeUndefined();
        labelCapacityValue.setWidth("56px");
        labelCapacityValue.setImmediate(true);
        
        labelTotalDiskSize = new Label();
        labelTotalDiskSize.setSizeUndefined();
        labelTotalDiskSize.setImmediate(true);
        labelFreeDiskSize = new Label();
        labelFreeDiskSize.setSizeUndefined();
        labelFreeDiskSize.setImmediate(true);
        
        labelCurrentDiskSize = new Label();
        labelCurrentDiskSize.setImmediate(true);
        
        // XHTML content mode makes the label render the wrapping markup as red text instead of
        // showing the tags.
        labelNoLicWarning = new Label("<class style=\"color:red;\">" + RESBUNDLE.getString("AdminConfigPanel.labelNoLicWarning") + "</class>");
        labelNoLicWarning.setImmediate(true);
        labelNoLicWarning.setContentMode(Label.CONTENT_XHTML);
        labelNoLicWarning.setVisible(false);
        
        labelWrongLicWarning = new Label("<class style=\"color:red;\">" + RESBUNDLE.getString("AdminConfigPanel.labelWrongLicWarning") + "</class>");
        labelWrongLicWarning.setImmediate(true);
        labelWrongLicWarning.setContentMode(Label.CONTENT_XHTML);
        labelWrongLicWarning.setVisible(false);
        
        labelWrongPasswordWarning = new Label("<class style=\"color:red;\">" + RESBUNDLE.getString("AdminConfigPanel.labelWrongPasswordWarning") + "</class>");
        labelWrongPasswordWarning.setImmediate(true);
        labelWrongPasswordWarning.setContentMode(Label.CONTENT_XHTML);
        labelWrongPasswordWarning.setVisible(false);
        
        labelTimeoutWarning = new Label("<class style=\"color:red;\">" + RESBUNDLE.getString("AdminConfigPanel.labelTimeoutWarning") + "</class>");
        labelTimeoutWarning.setImmediate(true);
        labelTimeoutWarning.setContentMode(Label.CONTENT_XHTML);
        labelTimeoutWarning.setVisible(false);
        
        buttonSave = new Button(RESBUNDLE.getString("AdminConfigPanel.buttonSave"));
        buttonSave.setImmediate(true);
        buttonSave.setStyleName("default");
        buttonSave.addListener(new Button.ClickListener() {
            private static final long serialVersionUID = 7182454427837684699L;
            public void buttonClick(Button.ClickEvent event) {
                buttonSaveClicked();
            }
        });
        
        buttonDiscard = new Button(RESBUNDLE.getString("AdminConfigPanel.buttonDiscard"));
        buttonDiscard.setImmediate(true);
        buttonDiscard.setStyleName("default");
        buttonDiscard.addListener(new Button.ClickListener() {
            private static final long serialVersionUID = -845542524251676860L;
            public void buttonClick(Button.ClickEvent event) {
                buttonDiscardClicked();
            }
        });
        
        buttonRefresh = new Button(RESBUNDLE.getString("AdminConfigPanel.buttonRefresh"));
        buttonRefresh.setImmediate(true);
        buttonRefresh.setStyleName("default");
        buttonRefresh.addListener(new Button.ClickListener() {
            private static final long serialVersionUID = -4213021587514950224L;
            public void buttonClick(Button.ClickEvent event) {
                buttonRefreshClicked();
            }
        });
        
        // An indeterminate animation shown while the current size is not yet known.
        // refreshCurrentRecordsSize hides it once a positive size arrives.
        progressindicatorCurrentDiskSize = new ProgressIndicator();
        progressindicatorCurrentDiskSize.setIndeterminate(true);
        progressindicatorCurrentDiskSize.setImmediate(true);
        progressindicatorCurrentDiskSize.setPollingInterval(1000);
        
        Label labelDisk1 = new Label(RESBUNDLE.getString("AdminConfigPanel.labelCurrentDiskSize"));
        Label labelDisk2 = new Label(RESBUNDLE.getString("AdminConfigPanel.labelTotalDiskSize"));
        Label labelDisk3 = new Label(RESBUNDLE.getString("AdminConfigPanel.labelFreeDiskSize"));
        
        Label labelCapacity = new Label(RESBUNDLE.getString("AdminConfigPanel.labelCapacity"));
        
        Label labelSerialNumber = new Label(RESBUNDLE.getString("AdminConfigPanel.labelSerialNumber"));
        Label labelPNumber = new Label(RESBUNDLE.getString("AdminConfigPanel.labelPNumber"));
        Label labelCSerialNumber = new Label(RESBUNDLE.getString("AdminConfigPanel.labelCSerialNumber"));
        // An asterisk styled as Vaadin's required-field indicator, paired with a text explaining
        // the marked fields.
        Label labelReq = new Label("*");
        labelReq.addStyleName("v-required-field-indicator");
        Label labelReqDesc = new Label(RESBUNDLE.getString("AdminConfigPanel.labelReqDesc"));
        
        HorizontalLayout layoutIpPort = new HorizontalLayout();
        layoutIpPort.setSpacing(true);
        layoutIpPort.addComponent(textfieldIpPbx);
        layoutIpPort.setComponentAlignment(textfieldIpPbx, Alignment.MIDDLE_LEFT);
        layoutIpPort.addComponent(textfieldPortPbx);
        layoutIpPort.setComponentAlignment(textfieldPortPbx, Alignment.MIDDLE_LEFT);
        
        HorizontalLayout layoutPassword = new HorizontalLayout();
        layoutPassword.setSpacing(true);
        layoutPassword.addComponent(passwordfieldPbx);
        layoutPassword.setComponentAlignment(passwordfieldPbx, Alignment.MIDDLE_LEFT);
        
        HorizontalLayout layoutReq = new HorizontalLayout();
        layoutReq.setSpacing(true);
        layoutReq.addComponent(labelReq);
        layoutReq.setComponentAlignment(labelReq, Alignment.MIDDLE_RIGHT);
        layoutReq.addComponent(labelReqDesc);
        layoutReq.setComponentAlignment(labelReqDesc, Alignment.MIDDLE_RIGHT);
        
        // Two columns: right-aligned captions in column 0 and left-aligned values in column 1, one
        // row each for product number, current serial and new serial.
        GridLayout layoutSerials = new GridLayout(2, 3);
        layoutSerials.setSpacing(true);
        layoutSerials.setMargin(true);
        layoutSerials.addComponent(labelPNumber, 0, 0);
        layoutSerials.setComponentAlignment(labelPNumber, Alignment.MIDDLE_RIGHT);
        layoutSerials.addComponent(labelProductNumber, 1, 0);
        layoutSerials.setComponentAlignment(labelProductNumber, Alignment.MIDDLE_LEFT);
        layoutSerials.addComponent(labelCSerialNumber, 0, 1);
        layoutSerials.setComponentAlignment(labelCSerialNumber, Alignment.MIDDLE_RIGHT);
        layoutSerials.addComponent(labelCurrentSerialNumber, 1, 1);
        layoutSerials.setComponentAlignment(labelCurrentSerialNumber, Alignment.MIDDLE_LEFT);
        layoutSerials.addComponent(labelSerialNumber, 0, 2);
        layoutSerials.setComponentAlignment(labelSerialNumber, Alignment.MIDDLE_RIGHT);
        layoutSerials.addComponent(textfieldSerialNumber, 1, 2);
        layoutSerials.setComponentAlignment(textfieldSerialNumber, Alignment.MIDDLE_LEFT);
        
        VerticalLayout layoutLic = new VerticalLayout();
        layoutLic.setSpacing(true);
        layoutLic.setMargin(true);
        layoutLic.setSizeUndefined();
        layoutLic.addComponent(labelLicAdmin);
        layoutLic.setComponentAlignment(labelLicAdmin, Alignment.MIDDLE_RIGHT);
        layoutLic.addComponent(labelLicArchiver);
        layoutLic.setComponentAlignment(labelLicArchiver, Alignment.MIDDLE_RIGHT);
        layoutLic.addComponent(labelLicSupervisor);
        layoutLic.setComponentAlignment(labelLicSupervisor, Alignment.MIDDLE_RIGHT);
        layoutLic.addComponent(labelLicUser);
        layoutLic.setComponentAlignment(labelLicUser, Alignment.MIDDLE_RIGHT);
        layoutLic.addComponent(labelLicNaso);
        layoutLic.setComponentAlignment(labelLicNaso, Alignment.MIDDLE_RIGHT);
        
        // Wraps the license list in a styled box with a caption, and sizes it to its content.
        CssLayout layoutLicCss = new CssLayout();
        layoutLicCss.setMargin(true);
        layoutLicCss.setCaption(RESBUNDLE.getString("AdminConfigPanel.layoutLicCss"));
        layoutLicCss.setSizeUndefined();
        layoutLicCss.setStyleName("box-shadow");
        layoutLicCss.addComponent(layoutLic);
        
        HorizontalLayout layoutCapacity = new HorizontalLayout();
        layoutCapacity.setSpacing(true);
        layoutCapacity.setMargin(true, false, false, false);
        layoutCapacity.addComponent(labelCapacity);
        layoutCapacity.setComponentAlignment(labelCapacity, Alignment.MIDDLE_LEFT);
        layoutCapacity.addComponent(sliderCapacity);
        layoutCapacity.setComponentAlignment(sliderCapacity, Alignment.MIDDLE_LEFT);
        layoutCapacity.addComponent(labelCapacityValue);
        layoutCapacity.setComponentAlignment(labelCapacityValue, Alignment.MIDDLE_LEFT);
        
        HorizontalLayout layoutButtons = new HorizontalLayout();
        layoutButtons.setSpacing(true);
        layoutButtons.addComponent(buttonSave);
        layoutButtons.addComponent(buttonDiscard);
        layoutButtons.addComponent(buttonRefresh); 
        
        HorizontalLayout layoutCurrentSize = new HorizontalLayout();
        layoutCurrentSize.setSizeUndefined();
        layoutCurrentSize.addComponent(labelCurrentDiskSize);
        layoutCurrentSize.addComponent(progressindicatorCurrentDiskSize);
        
        GridLayout layoutDisk = new GridLayout(2, 3);
        layoutDisk.setSpacing(true);
        layoutDisk.setMargin(true, false, false, false);        
        layoutDisk.addComponent(labelDisk1, 0, 0);
        layoutDisk.setComponentAlignment(labelDisk1, Alignment.MIDDLE_RIGHT);
        layoutDisk.addComponent(layoutCurrentSize, 1, 0);
        layoutDisk.setComponentAlignment(layoutCurrentSize, Alignment.MIDDLE_LEFT);
        layoutDisk.addComponent(labelDisk2, 0, 1);
        layoutDisk.setComponentAlignment(labelDisk2, Alignment.MIDDLE_RIGHT);
        layoutDisk.addComponent(labelTotalDiskSize, 1, 1);
        layoutDisk.setComponentAlignment(labelTotalDiskSize, Alignment.MIDDLE_LEFT);
        layoutDisk.addComponent(labelDisk3, 0, 2);
        layoutDisk.setComponentAlignment(labelDisk3, Alignment.MIDDLE_RIGHT);
        layoutDisk.addComponent(labelFreeDiskSize, 1, 2);
        layoutDisk.setComponentAlignment(labelFreeDiskSize, Alignment.MIDDLE_LEFT);
        
        VerticalLayout layoutOptions = new VerticalLayout();
        layoutOptions.setSpacing(true);
        layoutOptions.setMargin(false, true, false, true);
        layoutOptions.setSizeUndefined();
        layoutOptions.addComponent(layoutIpPort);
        layoutOptions.setComponentAlignment(layoutIpPort, Alignment.TOP_LEFT);
        layoutOptions.addComponent(layoutPassword);
        layoutOptions.setComponentAlignment(layoutPassword, Alignment.TOP_LEFT);
        layoutOptions.addComponent(layoutReq);
        layoutOptions.setComponentAlignment(layoutReq, Alignment.TOP_LEFT);
        layoutOptions.addComponent(labelNoLicWarning);
        layoutOptions.setComponentAlignment(labelNoLicWarning, Alignment.TOP_CENTER);
        layoutOptions.addComponent(labelWrongLicWarning);
        layoutOptions.setComponentAlignment(labelWrongLicWarning, Alignment.TOP_CENTER);
        layoutOptions.addComponent(labelWrongPasswordWarning);
        layoutOptions.setComponentAlignment(labelWrongPasswordWarning, Alignment.TOP_CENTER);
        layoutOptions.addComponent(labelTimeoutWarning);
        layoutOptions.setComponentAlignment(labelTimeoutWarning, Alignment.TOP_CENTER);
        layoutOptions.addComponent(layoutCapacity);
        layoutOptions.setComponentAlignment(layoutCapacity, Alignment.TOP_LEFT);
        layoutOptions.addComponent(layoutDisk);
        layoutOptions.setComponentAlignment(layoutDisk, Alignment.TOP_LEFT);
        
        VerticalLayout layoutLicenses = new VerticalLayout();
        layoutLicenses.setSpacing(true);
        layoutLicenses.setMargin(false, true, false, true);
        layoutLicenses.setSizeUndefined();
        layoutLicenses.addComponent(layoutSerials);
        layoutLicenses.setComponentAlignment(layoutSerials, Alignment.TOP_RIGHT);
        layoutLicenses.addComponent(layoutLicCss);
        layoutLicenses.setComponentAlignment(layoutLicCss, Alignment.TOP_CENTER);
        
        // The two columns have equal expand ratios, so they split the full width evenly.
        HorizontalLayout layoutHorizon = new HorizontalLayout();
        layoutHorizon.setSpacing(true);
        layoutHorizon.setSizeUndefined();
        layoutHorizon.setWidth("100%");
        layoutHorizon.addComponent(layoutOptions);
        layoutHorizon.setExpandRatio(layoutOptions, 1.0f);
        layoutHorizon.addComponent(layoutLicenses);
        layoutHorizon.setExpandRatio(layoutLicenses, 1.0f);
        
        VerticalLayout layoutMain = new VerticalLayout();
        layoutMain.setMargin(true);
        layoutMain.setSpacing(true);
        layoutMain.addComponent(layoutHorizon);
        layoutMain.setComponentAlignment(layoutHorizon, Alignment.TOP_LEFT);
        layoutMain.addComponent(layoutButtons);
        layoutMain.setComponentAlignment(layoutButtons, Alignment.TOP_RIGHT);
        // Refresher is itself a component, so it is added to the layout to become part of the page
        // it polls from.
        layoutMain.addComponent(refresher);
        
        setContent(layoutMain);
    }
    /**
     * Loading happens here rather than in the constructor, because getApplication() only returns
     * the application once the panel is attached. setFileRoot is called before any other
     * controller call.
     */
    @Override
    public void attach() {
        super.attach();
        
        if (controller != null) {
            controller.setFileRoot(getApplication().getContext().getBaseDirectory());
            
            // The maximum is raised before the value is set, so a stored capacity above the
            // default 1000 is not rejected. If the value is still out of bounds, the exception is
            // printed and the slider keeps its previous value.
            sliderCapacity.setMax(controller.getLongMaxCapacity(-1));
            try {
                final int cap = controller.getCapacity();
                sliderCapacity.setValue(cap);
            } catch (Slider.ValueOutOfBoundsException e) {
                e.printStackTrace();
            }
            
            // These setValue calls fire the value-change listeners, which fill IP, PORT and
            // PASSWORD and recompute the Save and Discard states.
            textfieldIpPbx.setValue(controller.getPbxIpAddress());
            textfieldPortPbx.setValue(String.valueOf(controller.getPbxPort()));
            passwordfieldPbx.setValue(controller.getPbxPassword());
            // The free and total sizes are read only here, while the current size is refreshed by
            // the Refresher.
            labelFreeDiskSize.setValue(controller.getFreeSize() + " GB");
            labelTotalDiskSize.setValue(controller.getTotalSize() + " GB");
            
            // License data is shown at once, but the current size first appears at the first poll
            // or on a Refresh click. Until then the progress indicator stays visible.
            refreshLicenseInfo();
            refresher.setRefreshInterval(REFRESH_INTERVAL);
            // Removed first, so attaching again does not register it twice.
            refresher.removeListener(refreshListener);
            refresher.addListener(refreshListener);
        }
    }
    /**
     * Reads the license state from the controller and shows it. The no-key warning appears when no
     * key exists; the wrong-key warning needs a key that exists and is incorrect, so the two never
     * show together. The password and timeout warnings are independent of them.
     */
    protected void refreshLicenseInfo() {
        if (controller != null) {
            final String serialCurrentNumber = controller.getCurrentSerialNumber();
            labelCurrentSerialNumber.setValue(serialCurrentNumber);
            final String productNumber = controller.getProductNumber();
            labelProductNumber.setValue(productNumber);
            
            labelNoLicWarning.setVisible(!controller.isLicenseKeyExists());
            labelWrongLicWarning.setVisible(controller.isLicenseKeyExists() && controller.isLicenseIncorrect());
            labelWrongPasswordWarning.setVisible(!controller.isPasswordCorrect());
            labelTimeoutWarning.setVisible(controller.isTimeoutAchieved());
            
            // The array needs at least nine entries. Each group label shows the odd entry, then a
            // slash, then the even entry before it, so {5, 2, ...} shows "…: 2/5" for the first
            // group.
            final short[] lic = controller.getLicenseLimits();
            labelLicAdmin.setValue(RESBUNDLE.getString("USERS_GROUP.ADMINISTRATOR") + ": " + lic[1] + "/" + lic[0]);
            labelLicArchiver.setValue(RESBUNDLE.getString("USERS_GROUP.SUPERVISOR_ARCHIVER") + ": " + lic[3] + "/" + lic[2]);
            labelLicSupervisor.setValue(RESBUNDLE.getString("USERS_GROUP.SUPERVISOR") + ": " + lic[5] + "/" + lic[4]);
            labelLicUser.setValue(RESBUNDLE.getString("USERS_GROUP.CLIENT") + ": " + lic[7] + "/" + lic[6]);
            // Any value of entry 8 above 1023 shows "API". 1023 or below leaves the label empty.
            if (lic[8] > 1023) {
                labelLicNaso.setValue("API");
            } else {
                labelLicNaso.setValue("");
            }
        }
    }
    /**
     * Shows the current recording size and lets it tighten the slider's maximum. A size of 0 or
     * below is treated as not yet known, so only the progress indicator is shown.
     */
    protected void refreshCurrentRecordsSize() {
        if (controller != null) {
            final long size = controller.getLongCurrentSize();
            
            if (size > 0) {
                
                // The capacity in gigabytes times 1073741824 gives bytes. The L suffix keeps this
                // in long, since 10 GB is 10737418240 and would overflow an int. With capacity 10
                // and size 10737000000, the remaining 418240 bytes are under 1 MiB, so the
                // overwrite text is shown.
                if ((controller.getCapacity() * 1073741824L) - size < 1048576L) {
                    labelCurrentDiskSize.setValue(RESBUNDLE.getString("AdminConfigPanel.labelCurrentDiskSize.overwrite"));
                } else if (size < 1000000000) {
                    // Below one billion bytes the size is shown in mebibytes with no decimals, so
                    // 524288000 gives "500 MB". At or above that it is shown in GB with two
                    // decimals, so 1000000000 gives "0.93 GB" and 2147483648 gives "2.00 GB".
                    labelCurrentDiskSize.setValue(String.format("%1.0f MB", (double) size / 1048576L));
                } else {
                    labelCurrentDiskSize.setValue(String.format("%1.2f GB", (double) size / 1073741824L));
                }
                // The maximum is recomputed from the measured size, unlike attach, which passes
                // -1.
                sliderCapacity.setMax(controller.getLongMaxCapacity(size));
                progressindicatorCurrentDiskSize.setEnabled(false);
                progressindicatorCurrentDiskSize.setVisible(false);
            } else {
                progressindicatorCurrentDiskSize.setEnabled(true);
                progressindicatorCurrentDiskSize.setVisible(true);
            }
        }
    }
    /**
     * The &= operator does not short-circuit, so isValid runs on all four fields even after one
     * fails.
     */
    protected void buttonSaveClicked() {
        if (controller != null) {
            boolean valid = false;
            valid = textfieldIpPbx.isValid();
            valid &= textfieldPortPbx.isValid();
            valid &= passwordfieldPbx.isValid();
            valid &= textfieldSerialNumber.isValid();
            
            boolean saved = false;
            if (valid) {
                // The slider value is passed as Double text, so a capacity of 250 arrives as
                // "250.0".
                saved = controller.saveChanges(
                        textfieldIpPbx.getValue().toString(),
                        textfieldPortPbx.getValue().toString(),
                        passwordfieldPbx.getValue().toString(),
                        sliderCapacity.getValue().toString());
                // The serial number is saved whenever validation passed, whatever saveChanges
                // returned. Only a successful save clears the serial field.
                controller.saveSerialNumber(textfieldSerialNumber.getValue().toString());
                if (saved) {
                    // Clearing the serial fires its listener, which recomputes Save. The
                    // setEnabled calls after this block run later and override that result.
                    textfieldSerialNumber.setValue("");
                    getWindow().showNotification(RESBUNDLE.getString("AdminConfigPanel.buttonSave.notif"));
                    // Re-reads the license data so a newly saved serial shows in the labels and
                    // warnings.
                    refreshLicenseInfo();
                } else {
                    getWindow().showNotification(RESBUNDLE.getString("AdminConfigPanel.buttonSave.notif.excep"), Window.Notification.TYPE_WARNING_MESSAGE);
                }
            } else {
                getWindow().showNotification(RESBUNDLE.getString("AdminConfigPanel.buttonSave.notif.excep.valid"), Window.Notification.TYPE_WARNING_MESSAGE);
            }
            // After a successful save both buttons are disabled; after an invalid or failed one they
            // stay enabled so the user can correct and retry or discard.
            buttonDiscard.setEnabled(!saved);
            buttonSave.setEnabled(!saved);
        }
    }
    /**
     * Reloads the capacity and the three settings from the controller and clears the serial. Each
     * setValue fires listeners that may re-enable the buttons, so both are disabled last.
     */
    protected void buttonDiscardClicked() {
        if (controller != null) {
            try {
                final int cap = controller.getCapacity();
                sliderCapacity.setValue(cap);
            } catch (Slider.ValueOutOfBoundsException e) {
                e.printStackTrace();
            }
            textfieldIpPbx.setValue(controller.getPbxIpAddress());
            textfieldPortPbx.setValue(String.valueOf(controller.getPbxPort()));
            passwordfieldPbx.setValue(controller.getPbxPassword());
            textfieldSerialNumber.setValue("");
            
            buttonDiscard.setEnabled(false);
            buttonSave.setEnabled(false);
        }
    }
    /**
     * Turns periodic polling off while both refreshes run, then back on at REFRESH_INTERVAL.
     */
    protected void buttonRefreshClicked() {
        if (controller != null) {
            refresher.setRefreshInterval(0);
            refreshLicenseInfo();
            refreshCurrentRecordsSize();
            refresher.setRefreshInterval(REFRESH_INTERVAL);
        }
    }
    /**
     * Sends the four current strings to the controller, with null replaced by "", and enables both
     * buttons when it reports a difference from the stored settings. The port and password
     * variants below are identical.
     */
    protected void textfieldIpPbxChanged() {
        if (controller != null) {
            boolean state = controller.getChangedState(
                    IP != null ? IP.toString() : "",
                    PORT != null ? PORT.toString() : "",
                    PASSWORD != null ? PASSWORD.toString() : "",
                    sliderCapacity.getValue() != null ? sliderCapacity.getValue().toString() : ""
                    );
            buttonDiscard.setEnabled(state);
            buttonSave.setEnabled(state);
        }
    }
    protected void textfieldPortPbxChanged() {
        if (controller != null) {
            boolean state = controller.getChangedState(
                    IP != null ? IP.toString() : "",
                    PORT != null ? PORT.toString() : "",
                    PASSWORD != null ? PASSWORD.toString() : "",
                    sliderCapacity.getValue() != null ? sliderCapacity.getValue().toString() : ""
                    );
            buttonDiscard.setEnabled(state);
            buttonSave.setEnabled(state);
        }
    }
    protected void passwordfieldPbxChanged() {
        if (controller != null) {
            boolean state = controller.getChangedState(
                    IP != null ? IP.toString() : "",
                    PORT != null ? PORT.toString() : "",
                    PASSWORD != null ? PASSWORD.toString() : "",
                    sliderCapacity.getValue() != null ? sliderCapacity.getValue().toString() : ""
                    );
            buttonDiscard.setEnabled(state);
            buttonSave.setEnabled(state);
        }
    }
    /**
     * Works like the other checks, but a non-empty serial also enables Save. Discard is left as
     * the settings checks set it, since discarding only clears the serial.
     */
    protected void textfieldSerialNumberChanged() {
        if (controller != null) {
            boolean state = controller.getChangedState(
                    IP != null ? IP.toString() : "",
                    PORT != null ? PORT.toString() : "",
                    PASSWORD != null ? PASSWORD.toString() : "",
                    sliderCapacity.getValue() != null ? sliderCapacity.getValue().toString() : ""
                    );
            // SERIAL starts as "" and is only assigned text, so isEmpty here is true exactly when
            // no serial has been typed.
            state |= !SERIAL.isEmpty();
            buttonSave.setEnabled(state);
        }
    }
    /**
     * Polling is stopped before the controller is closed, so the periodic refresh does not call it
     * afterwards.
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
