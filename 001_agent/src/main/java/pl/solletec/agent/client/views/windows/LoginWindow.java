/*
 * Builds the login screen and handles sign-in and language switching. The constructor loads the
 * message bundle for the given locale, works out where the optimizer marker file lives, builds
 * every component through initComponents and only then creates the LoginController. The Enter key
 * and the login button both go through buttonLoginClicked, which passes the user that the
 * controller returns to the application. The three flag buttons change the application locale and
 * reload RESBUNDLE, and later lookups such as the wrong-login notification read that field. attach
 * sets the window caption once the window belongs to an application.
 */
package pl.solletec.agent.client.views.windows;

import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.service.ApplicationContext;
import com.vaadin.terminal.ThemeResource;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Button.ClickEvent;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.PasswordField;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;
import com.vaadin.ui.themes.BaseTheme;
import com.vaadin.ui.themes.Reindeer;

import java.io.File;
import java.util.Locale;
import java.util.ResourceBundle;

import pl.solletec.agent.client.AgentClientApplication;
import pl.solletec.agent.client.controllers.LoginController;
import pl.solletec.agent.client.exceptions.WrongLoginException;

/**
 * Login window.
 */
public class LoginWindow extends Window {

	private static final long serialVersionUID = 7135380606035033549L;
	
	/**
	 * Marker file whose existence turns on the red database-optimization warning; null when no
	 * application context was given, which hides the warning.
	 */
	private final File FILE_OPTIMIZER_WORKING;
	
	/**
	 * Not final because the language buttons replace it, so every later lookup uses the last
	 * chosen language.
	 */
	private ResourceBundle RESBUNDLE;
	
	// fields
	private TextField textfield;
	private PasswordField passwordfield;
	private Label labelUsername, labelPassword, labelLogoAddon, labelDbOptimization;
	private Button buttonLogin, buttonPl, buttonEn, buttonRu;
	
	/**
	 * Created after initComponents, so the login listener registered there refers to it only
	 * through the field.
	 */
	private final LoginController controller;
	
	public LoginWindow() {
		// Without a context there is no marker file, so the optimization warning never shows.
		this(Locale.getDefault(), null);
	}
	
	public LoginWindow(Locale locale, ApplicationContext context) {
		super();
		setSizeFull();
		RESBUNDLE = ResourceBundle.getBundle(
				"pl.solletec.agent.client.i18n.messages",
				locale);
		if(context!=null) {
			// Goes two directories up from the web application's base directory and then into
			// AgentServer; for example, a base of /srv/tomcat/webapps/agent gives
			// /srv/tomcat/AgentServer/optimizer.working.
			FILE_OPTIMIZER_WORKING = new File(context.getBaseDirectory().getParentFile().getParentFile(),
					"AgentServer"+File.separator+"optimizer.working");
		} else FILE_OPTIMIZER_WORKING = null;
		initComponents();
		controller = new LoginController();
	}

	/**
	 * Builds the nested layout from the inside out: the field rows and language bar go in a
	 * centered box with a shadow, which sits under the logo, and a full-size outer layout centers
	 * it all. Labels whose text depends on the language are kept in fields so the language
	 * handlers can rewrite them.
	 */
	protected void initComponents() {
		// field user
		textfield = new TextField();
		textfield.setColumns(12);
		textfield.setImmediate(true);
		// Input is capped at 32 characters, although the field is only 12 columns wide.
		textfield.setMaxLength(32);
		// A null value is shown as an empty box, not as the text "null".
		textfield.setNullRepresentation("");
		
		// field password
		passwordfield = new PasswordField();
		passwordfield.setColumns(12);
		passwordfield.setImmediate(true);
		passwordfield.setMaxLength(32);
		passwordfield.setNullRepresentation("");
		
		// login button
		buttonLogin = new Button();
		buttonLogin.setImmediate(true);
		buttonLogin.setCaption(RESBUNDLE.getString("LoginWindow.buttonLogin"));
		buttonLogin.setStyleName(Reindeer.BUTTON_DEFAULT);
		// With no modifier keys, pressing Enter anywhere in the window runs the same login as a
		// click.
		buttonLogin.setClickShortcut(KeyCode.ENTER, null);
		buttonLogin.addListener(new Button.ClickListener() {
			private static final long serialVersionUID = 1L;
			public void buttonClick(ClickEvent event) {
				buttonLoginClicked();
		    }
		});
		
		// lang buttons PL EN RU
		buttonPl = new Button();
		buttonPl.setDescription("Polski");
		buttonPl.setIcon(new ThemeResource("../agent/images/pl.gif"));
		buttonPl.setStyleName(BaseTheme.BUTTON_LINK);
		buttonPl.addListener(new Button.ClickListener() {
			private static final long serialVersionUID = -8555288051039764553L;
			public void buttonClick(ClickEvent event) {
				buttonPlClicked();
			}
		});
		buttonEn = new Button();
		buttonEn.setDescription("English");
		buttonEn.setIcon(new ThemeResource("../agent/images/en.gif"));
		buttonEn.setStyleName(BaseTheme.BUTTON_LINK);
		buttonEn.addListener(new Button.ClickListener() {
			private static final long serialVersionUID = 147516226715596340L;
			public void buttonClick(ClickEvent event) {
				buttonEnClicked();
			}
		});
		buttonRu = new Button();
		buttonRu.setDescription("русский");
		buttonRu.setIcon(new ThemeResource("../agent/images/ru.gif"));
		buttonRu.setStyleName(BaseTheme.BUTTON_LINK);
		buttonRu.addListener(new Button.ClickListener() {
			private static final long serialVersionUID = 2376838681284213401L;
			public void buttonClick(ClickEvent event) {
				buttonRuClicked();
			}
		});
		
		// labels
		labelUsername = new Label(RESBUNDLE.getString("LoginWindow.labelUsername"));
		labelUsername.setImmediate(true);
		labelPassword = new Label(RESBUNDLE.getString("LoginWindow.labelPassword"));
		labelPassword.setImmediate(true);
		// Rendered as XHTML (set two lines below), so the bundle text is placed inside the markup
		// without escaping.
		labelDbOptimization = new Label("<class style=\"color:red;\">"+RESBUNDLE.getString("LoginWindow.dbOptimization")+"</class>");
		labelDbOptimization.setImmediate(true);
		labelDbOptimization.setContentMode(Label.CONTENT_XHTML);
		// Visibility is checked only here, when the window is built, so a marker file that appears
		// or disappears later is not noticed until a new LoginWindow is made.
		labelDbOptimization.setVisible(FILE_OPTIMIZER_WORKING!=null && FILE_OPTIMIZER_WORKING.exists());
		
		// username layout
		HorizontalLayout layoutName = new HorizontalLayout();
		layoutName.setSpacing(true);
		layoutName.addComponent(labelUsername);
		layoutName.addComponent(textfield);
		
		// password layout
		HorizontalLayout layoutPass = new HorizontalLayout();
		layoutPass.setSpacing(true);
		layoutPass.setMargin(false, false, true, false);
		layoutPass.addComponent(labelPassword);
		layoutPass.addComponent(passwordfield);
		
		// lang buttons layout
		HorizontalLayout layoutLang = new HorizontalLayout();
		layoutLang.setSpacing(false);
		layoutLang.addComponent(buttonPl);
		layoutLang.addComponent(buttonEn);
		layoutLang.addComponent(buttonRu);
		
		// layout center
		VerticalLayout layoutCenter = new VerticalLayout();
		layoutCenter.setSpacing(true);
		layoutCenter.setMargin(true);
		layoutCenter.setSizeUndefined();
		layoutCenter.addComponent(layoutLang);
		layoutCenter.setComponentAlignment(layoutLang, Alignment.TOP_RIGHT);
		layoutCenter.addComponent(layoutName);
		layoutCenter.setComponentAlignment(layoutName, Alignment.MIDDLE_RIGHT);
		layoutCenter.addComponent(layoutPass);
		layoutCenter.setComponentAlignment(layoutPass, Alignment.MIDDLE_RIGHT);
		layoutCenter.addComponent(labelDbOptimization);
		layoutCenter.setComponentAlignment(labelDbOptimization, Alignment.MIDDLE_CENTER);
		layoutCenter.addComponent(buttonLogin);
		layoutCenter.setComponentAlignment(buttonLogin, Alignment.MIDDLE_CENTER);
		
		// logo
		Label labelLogo = new Label();
		labelLogo.setIcon(new ThemeResource("../agent/images/logo.png"));
		labelLogo.setSizeUndefined();
		// The trailing non-breaking space keeps a small gap at the right edge, since the text is
		// aligned right under the logo.
		labelLogoAddon = new Label("<div style=\"font-size: 15px;\">"+RESBUNDLE.getString("LoginWindow.labelLogoAddon")+"&nbsp;</div>");
		labelLogoAddon.setContentMode(Label.CONTENT_XHTML);
		labelLogoAddon.setSizeUndefined();
		
		// shadow box around the center layout
		CssLayout layoutShadow = new CssLayout();
		layoutShadow.setStyleName("box-shadow");
		layoutShadow.addComponent(layoutCenter);
		layoutShadow.setSizeUndefined();
		
		// logo layout
		VerticalLayout layoutLogo = new VerticalLayout();
		layoutLogo.setMargin(false);
		layoutLogo.setSpacing(false);
		layoutLogo.addComponent(labelLogo);
		layoutLogo.setComponentAlignment(labelLogo, Alignment.TOP_RIGHT);
		layoutLogo.addComponent(labelLogoAddon);
		layoutLogo.setComponentAlignment(labelLogoAddon, Alignment.TOP_RIGHT);

		// main layout
		VerticalLayout layoutMain = new VerticalLayout();
		layoutMain.setMargin(true);
		layoutMain.setSpacing(true);
		layoutMain.setSizeUndefined();
		layoutMain.addComponent(layoutLogo);
		layoutMain.setComponentAlignment(layoutLogo, Alignment.MIDDLE_CENTER);
		layoutMain.addComponent(layoutShadow);
		layoutMain.setComponentAlignment(layoutShadow, Alignment.MIDDLE_CENTER);

		// content
		VerticalLayout layout = new VerticalLayout();
		layout.setSizeFull();
		layout.addComponent(layoutMain);
		layout.setComponentAlignment(layoutMain, Alignment.MIDDLE_CENTER);
		setContent(layout);
	}
	
	/**
	 * The three language handlers share the same steps: set the application locale, reload the
	 * bundle for it and write new texts into the login button and the four language-dependent
	 * labels. The typed user name and password are left unchanged, and the optimization label
	 * keeps the visibility it was given at build time.
	 */
	protected void buttonRuClicked(){
		getApplication().setLocale(new Locale("ru", "RU"));
		RESBUNDLE = ResourceBundle.getBundle(
				"pl.solletec.agent.client.i18n.messages",
				getApplication().getLocale());
		buttonLogin.setCaption(RESBUNDLE.getString("LoginWindow.buttonLogin"));
		labelUsername.setValue(RESBUNDLE.getString("LoginWindow.labelUsername"));
		labelPassword.setValue(RESBUNDLE.getString("LoginWindow.labelPassword"));
		labelLogoAddon.setValue("<div style=\"font-size: 15px;\">"+RESBUNDLE.getString("LoginWindow.labelLogoAddon")+"&nbsp;</div>");
		labelDbOptimization.setValue("<class style=\"color:red;\">"+RESBUNDLE.getString("LoginWindow.dbOptimization")+"</class>");
		// Forces every component to be sent to the browser again so the new texts and captions
		// appear at once.
		requestRepaintAll();
	}
	
	protected void buttonEnClicked() {
		getApplication().setLocale(new Locale("en", "US"));
		RESBUNDLE = ResourceBundle.getBundle(
				"pl.solletec.agent.client.i18n.messages",
				getApplication().getLocale());
		buttonLogin.setCaption(RESBUNDLE.getString("LoginWindow.buttonLogin"));
		labelUsername.setValue(RESBUNDLE.getString("LoginWindow.labelUsername"));
		labelPassword.setValue(RESBUNDLE.getString("LoginWindow.labelPassword"));
		labelLogoAddon.setValue("<div style=\"font-size: 15px;\">"+RESBUNDLE.getString("LoginWindow.labelLogoAddon")+"&nbsp;</div>");
		labelDbOptimization.setValue("<class style=\"color:red;\">"+RESBUNDLE.getString("LoginWindow.dbOptimization")+"</class>");
		requestRepaintAll();
	}
	
	protected void buttonPlClicked() {
		getApplication().setLocale(new Locale("pl", "PL"));
		RESBUNDLE = ResourceBundle.getBundle(
				"pl.solletec.agent.client.i18n.messages",
				getApplication().getLocale());
		buttonLogin.setCaption(RESBUNDLE.getString("LoginWindow.buttonLogin"));
		labelUsername.setValue(RESBUNDLE.getString("LoginWindow.labelUsername"));
		labelPassword.setValue(RESBUNDLE.getString("LoginWindow.labelPassword"));
		labelLogoAddon.setValue("<div style=\"font-size: 15px;\">"+RESBUNDLE.getString("LoginWindow.labelLogoAddon")+"&nbsp;</div>");
		labelDbOptimization.setValue("<class style=\"color:red;\">"+RESBUNDLE.getString("LoginWindow.dbOptimization")+"</class>");
		requestRepaintAll();
	}
	
	/**
	 * Gets the user from the controller using the current field values and hands it to the
	 * application. Only WrongLoginException is caught: both fields are cleared and a message in
	 * the current language is shown. Any other exception from login goes back to the caller.
	 */
	protected void buttonLoginClicked() {
		if(controller!=null) try {
			getApplication().setUser(controller.login(
					textfield.getValue(),
					passwordfield.getValue()));
		} catch(WrongLoginException ex) {
			// wrong login -> clear fields
			textfield.setValue("");
			passwordfield.setValue("");
			// Notifications are shown only while the window is visible.
			if(isVisible()) showNotification(RESBUNDLE.getString("LoginWindow.notification.wronglogin"));
		}
	}
	
	/**
	 * The caption needs the application, which is not available until the window is attached.
	 */
	@Override
	public void attach() {
		super.attach();
		// With no braces, the else belongs to the inner if, so the fixed caption is used only when
		// there is an application but it is not an AgentClientApplication; with no application, no
		// caption is set.
		if(getApplication()!=null) if(getApplication() instanceof AgentClientApplication)
			setCaption(((AgentClientApplication) getApplication()).getVersionString());
		else setCaption("Solletec Agent 003 Client");
	}
}
