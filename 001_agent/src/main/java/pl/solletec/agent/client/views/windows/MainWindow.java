/*
 * Builds the window shown after login: a top bar with the logo, the user's name, a change-password
 * button and a logout button, set in a scrollable panel 1024 px wide. The content that depends on
 * the user is added only in attach, where the user's type picks an administrator, supervisor or
 * client panel, or an access message when the chosen panel hides itself. Logging out clears the
 * application user. disposeOccured passes the dispose signal on to each direct child of layoutMain
 * that listens for it.
 */
package pl.solletec.agent.client.views.windows;

import com.vaadin.terminal.ThemeResource;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Button.ClickEvent;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;
import com.vaadin.ui.themes.Reindeer;

import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;

import pl.solletec.agent.client.AgentClientApplication;
import pl.solletec.agent.client.views.events.DisposeListener;
import pl.solletec.agent.client.views.panels.AdminPanel;
import pl.solletec.agent.client.views.panels.SupervisorPanel;
import pl.solletec.agent.client.views.panels.UserPanel;
import pl.solletec.agent.entities.UserEntity;

/**
 * Main window.
 */
public class MainWindow extends Window implements DisposeListener {

	private static final long serialVersionUID = 7895013829412734282L;

	/**
	 * Fixed at construction, so this window does not follow later locale changes.
	 */
	private final ResourceBundle RESBUNDLE;

	// fields
	private Button  buttonLogout,
					buttonPassword;
	private Label   labelUsername;
	
	/**
	 * Holds the top bar first; attach adds the user-specific panel or access label below it.
	 */
	private VerticalLayout layoutMain;
	/**
	 * Created once and reused each time the password button is clicked.
	 */
	private PasswordWindow windowPassword;

	public MainWindow() {
		this(Locale.getDefault());
	}
	
	public MainWindow(Locale locale) {
		super();
		RESBUNDLE = ResourceBundle.getBundle(
				"pl.solletec.agent.client.i18n.messages",
				locale);
		initComponents();
	}

	private void initComponents() {
		// logout button
		buttonLogout = new Button();
		buttonLogout.setCaption(RESBUNDLE.getString("MainWindow.buttonLogout"));
		buttonLogout.setStyleName(Reindeer.BUTTON_SMALL);
		buttonLogout.addStyleName(Reindeer.BUTTON_DEFAULT);
		buttonLogout.addListener(new Button.ClickListener() {
			private static final long serialVersionUID = 8014999569025652045L;
			public void buttonClick(ClickEvent event) {
				buttonLogoutClicked();
			}
		});
		
		// password button
		buttonPassword = new Button();
		buttonPassword.setCaption(RESBUNDLE.getString("MainWindow.buttonPassword"));
		buttonPassword.setStyleName(Reindeer.BUTTON_SMALL);
		buttonPassword.addListener(new Button.ClickListener() {
			private static final long serialVersionUID = 7925033035508579707L;
			public void buttonClick(ClickEvent event) {
				buttonPasswordClicked();
			}
		});
		
		labelUsername = new Label();
		labelUsername.setStyleName(Reindeer.LABEL_SMALL);
		
		// The child window gets the same locale as the bundle this window loaded.
		windowPassword = new PasswordWindow(RESBUNDLE.getLocale());
		
		// logo
		Label labelLogo = new Label();
		labelLogo.setIcon(new ThemeResource("../agent/images/logo.png"));
		labelLogo.setWidth("285px");
		
		// layout top buttons
		HorizontalLayout layoutTopButtons = new HorizontalLayout();
		layoutTopButtons.setSpacing(true);
		layoutTopButtons.setMargin(false);
		layoutTopButtons.addComponent(labelUsername);
		layoutTopButtons.setComponentAlignment(labelUsername, Alignment.MIDDLE_CENTER);
		layoutTopButtons.addComponent(buttonPassword);
		layoutTopButtons.setComponentAlignment(buttonPassword, Alignment.MIDDLE_CENTER);
		layoutTopButtons.addComponent(buttonLogout);
		layoutTopButtons.setComponentAlignment(buttonLogout, Alignment.MIDDLE_CENTER);
		
		// layout top
		HorizontalLayout layoutTop = new HorizontalLayout();
		layoutTop.setSpacing(false);
		layoutTop.setMargin(true);
		layoutTop.setSizeUndefined();
		layoutTop.setWidth("100%");
		layoutTop.addComponent(labelLogo);
		layoutTop.setComponentAlignment(labelLogo, Alignment.TOP_LEFT);
		layoutTop.addComponent(layoutTopButtons);
		layoutTop.setComponentAlignment(layoutTopButtons, Alignment.TOP_RIGHT);

		// layout main (panels)
		layoutMain = new VerticalLayout();
		layoutMain.setMargin(false);
		layoutMain.setSpacing(true);
		layoutMain.setSizeUndefined();
		layoutMain.setWidth("1024px");
		layoutMain.addComponent(layoutTop);
		layoutMain.setComponentAlignment(layoutTop, Alignment.TOP_CENTER);

		// content in center
		VerticalLayout layout = new VerticalLayout();
		layout.setSizeUndefined();
		layout.addComponent(layoutMain);
		layout.setComponentAlignment(layoutMain, Alignment.TOP_CENTER);
		
		// content in panel
		Panel panel = new Panel();
		panel.setStyleName(Reindeer.PANEL_LIGHT);
		panel.setSizeFull();
		panel.addStyleName("mainwindow");
		panel.setScrollable(true);
		panel.setImmediate(true);
		panel.setContent(layout);
		
		// Assumes the window's default content is a VerticalLayout; any other content type would
		// make this cast throw ClassCastException.
		VerticalLayout content = (VerticalLayout) getContent();
		content.setMargin(false);
		content.setSizeFull();
		content.addComponent(panel);
		content.setComponentAlignment(panel, Alignment.TOP_CENTER);
	}
	
	/**
	 * On password button click, clear and show child window.
	 */
	protected void buttonPasswordClicked() {
		// Does nothing when the window is not attached or no user is logged in.
		if(getApplication()!=null && getApplication().getUser()!=null) {
			// Cleared first so input left from an earlier use of the shared child window does not
			// show again.
			windowPassword.clearFields();
			addWindow(windowPassword);
		}
	}
	
	/**
	 * Clear user object.
	 * Application's view will get user object change notification.
	 */
	protected void buttonLogoutClicked() {
		if(getApplication()!=null) getApplication().setUser(null);
	}

	@Override
	public void attach() {
		super.attach();
		if(getApplication()!=null){
			// Same caption rule as the login window: the version string when possible, otherwise
			// the fixed product name.
			if(getApplication() instanceof AgentClientApplication)
				setCaption(((AgentClientApplication) getApplication()).getVersionString());
			else setCaption("Solletec Agent 003 Client");
			if(getApplication().getUser()!=null) {
				// Assumes the application user is a UserEntity.
				UserEntity user = (UserEntity) getApplication().getUser();
				// The text goes into the label's caption, not its value.
				labelUsername.setCaption(RESBUNDLE.getString("MainWindow.labelUsername")+" "+user.getName());
				// Built every time but added to the layout only when a supervisor or client panel
				// hides itself.
				Label labelAccess = new Label(RESBUNDLE.getString("MainWindow.labelAccess"));
				labelAccess.setSizeUndefined();
				labelAccess.setStyleName("h1");
				AdminPanel panelAdmin;
				SupervisorPanel panelSu;
				UserPanel panelUser;
				switch(user.getType()) {
				case ADMINISTRATOR:
					panelAdmin = new AdminPanel(getApplication().getLocale());
					layoutMain.addComponent(panelAdmin);
					layoutMain.setComponentAlignment(panelAdmin, Alignment.TOP_CENTER);
					// An expand ratio of 1 lets the panel take any space layoutMain has left after
					// the top bar.
					layoutMain.setExpandRatio(panelAdmin, 1.0f);
					break;
				case SUPERVISOR:
					panelSu = new SupervisorPanel(getApplication().getLocale(), user.getName());
					layoutMain.addComponent(panelSu);
					layoutMain.setComponentAlignment(panelSu, Alignment.TOP_CENTER);
					layoutMain.setExpandRatio(panelSu, 1.0f);
					// The panel's visibility right after construction decides the outcome: a
					// hidden panel is removed and the access label takes its place.
					if(!panelSu.isVisible()) {
						layoutMain.removeComponent(panelSu);
						layoutMain.addComponent(labelAccess);
						layoutMain.setComponentAlignment(labelAccess, Alignment.TOP_CENTER);
						layoutMain.setExpandRatio(labelAccess, 1.0f);
					}
					break;
				case CLIENT:
					panelUser = new UserPanel(getApplication().getLocale(), user.getName());
					layoutMain.addComponent(panelUser);
					layoutMain.setComponentAlignment(panelUser, Alignment.TOP_CENTER);
					layoutMain.setExpandRatio(panelUser, 1.0f);
					if(!panelUser.isVisible()) {
						layoutMain.removeComponent(panelUser);
						layoutMain.addComponent(labelAccess);
						layoutMain.setComponentAlignment(labelAccess, Alignment.TOP_CENTER);
						layoutMain.setExpandRatio(labelAccess, 1.0f);
					}
					break;
				// Archiving supervisors get the same SupervisorPanel and the same fallback as
				// plain supervisors.
				case SUPERVISOR_ARCHIVER:
					panelSu = new SupervisorPanel(getApplication().getLocale(), user.getName());
					layoutMain.addComponent(panelSu);
					layoutMain.setComponentAlignment(panelSu, Alignment.TOP_CENTER);
					layoutMain.setExpandRatio(panelSu, 1.0f);
					if(!panelSu.isVisible()) {
						layoutMain.removeComponent(panelSu);
						layoutMain.addComponent(labelAccess);
						layoutMain.setComponentAlignment(labelAccess, Alignment.TOP_CENTER);
						layoutMain.setExpandRatio(labelAccess, 1.0f);
					}
					break;
				// Any other user type sees only the top bar.
				default:
					break;
				}
			}
		}
	}
	
	@Override
	public void disposeOccured() {
		// Only direct children are checked, so listeners nested deeper inside a panel are reached
		// only if that panel passes the call on.
		Iterator<Component> iterator = layoutMain.getComponentIterator();
		while(iterator.hasNext()) {
			Component component = iterator.next();
			if(component instanceof DisposeListener) ((DisposeListener) component).disposeOccured();
		}
	}
}
