/*
 * Builds and runs an administration screen for user accounts, with a top row for creating users, a
 * table listing them and a bottom form for editing the selected one. A row selection runs
 * tableUsersSelected, which fills the form and marks the user's subscribers. Changing the group
 * combo runs comboboxGroupSelected, which puts the matching subscriber widget into the right grid.
 * Save and remove send the form's values to the AdminUsersController, then refresh the table
 * container and select a row again. The panel owns its controller, which disposeOccured closes,
 * and keeps the supervisor's chosen subscriber ids in setTwinCol between selection changes and
 * saving.
 */
package pl.solletec.agent.client.views.panels;

import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.event.FieldEvents;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.event.ShortcutAction.ModifierKey;
import com.vaadin.terminal.ThemeResource;
import com.vaadin.terminal.gwt.server.WebApplicationContext;
import com.vaadin.ui.AbstractField;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Embedded;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.PasswordField;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;
import com.vaadin.ui.TwinColSelect;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;

import org.vaadin.addons.lazyquerycontainer.EntityContainer;
import org.vaadin.dialogs.ConfirmDialog;

import pl.solletec.agent.client.controllers.AdminUsersController;
import pl.solletec.agent.client.views.events.DisposeListener;
import pl.solletec.agent.entities.SubscriberEntity;
import pl.solletec.agent.entities.USERS_GROUP;
import pl.solletec.agent.entities.UserEntity;

/**
 * Every data source the widgets use comes from the single controller created in the constructor,
 * so that controller's lifetime bounds the panel's usefulness.
 */
@SuppressWarnings("serial")
public class AdminUsersPanel extends Panel implements DisposeListener {

    private static final long serialVersionUID = -7136167895604556774L;

    /**
     * Message bundle for the constructor's locale. It is final and assigned before initComponents
     * runs, because every caption, table header and the type column generator read it.
     */
    private final ResourceBundle RESBUNDLE;

    private Table tableUsers;
    private TextField textfieldNewUsername;
    private PasswordField passwordfieldNewUserpass;
    private ComboBox comboboxNewUserGroup;
    private TextField textfieldUsername;
    private PasswordField passwordfieldUserpass;
    private ComboBox comboboxUserGroup;
    private CheckBox checkboxDownload;
    private ComboBox comboboxSubscribersNumbers;
    private TwinColSelect twincolselectSubscribersNumbers;
    private GridLayout layoutGridRight;
    private Button buttonAdd, buttonRemove, buttonSave;
    
    /**
     * Replaces the raw type value with its localised label, looked up under the key "USERS_GROUP."
     * plus the constant's name. A value outside the four cases gives a null, empty cell. The
     * stored value must not be null, since a switch on a null enum throws NullPointerException.
     */
    private Table.ColumnGenerator columngeneratorType = new Table.ColumnGenerator() {
        private static final long serialVersionUID = 7715147221258391917L;

        @Override
        public Object generateCell(final Table source, final Object itemId, final Object columnId) {
            final Item item = source.getItem(itemId);
            final USERS_GROUP type = (USERS_GROUP) item.getItemProperty(columnId).getValue();
            switch (type) {
                case ADMINISTRATOR:
                    return RESBUNDLE.getString("USERS_GROUP.ADMINISTRATOR");
                case SUPERVISOR:
                    return RESBUNDLE.getString("USERS_GROUP.SUPERVISOR");
                case CLIENT:
                    return RESBUNDLE.getString("USERS_GROUP.CLIENT");
                case SUPERVISOR_ARCHIVER:
                    return RESBUNDLE.getString("USERS_GROUP.SUPERVISOR_ARCHIVER");
                default:
                    return null;
            }
        }
    };

    /**
     * Shows the download flag as a yes or no image from the theme folder. The property must hold a
     * non-null Boolean, because the if unboxes it.
     */
    private Table.ColumnGenerator columngeneratorDownload = new Table.ColumnGenerator() {
        private static final long serialVersionUID = -7461845104737308230L;

        @Override
        public Object generateCell(final Table source, final Object itemId, final Object columnId) {
            final Item item = source.getItem(itemId);
            final Boolean value = (Boolean) item.getItemProperty(columnId).getValue();
            if (value) {
                return new Embedded("", new ThemeResource("../agent/images/yes.png"));
            }
            return new Embedded("", new ThemeResource("../agent/images/no.png"));
        }
    };
    
    /**
     * Holds subscriber sids, not container item ids, for the current twin-column selection.
     * twincolselectSubscribersNumbersChanged rebuilds it on every change, and buttonSaveClicked
     * copies it into the save request for SUPERVISOR users.
     */
    private Set<Long> setTwinCol = new HashSet<Long>();
    private AdminUsersController controller;

    /**
     * Falls back to the JVM default locale for all messages.
     */
    public AdminUsersPanel() {
        this(Locale.getDefault());
    }

    public AdminUsersPanel(final Locale locale) {
        super();
        controller = new AdminUsersController();
        setStyleName("light");
        setSizeFull();
        // Must come before initComponents: with the two lines swapped, the first caption lookup
        // would read a null bundle.
        RESBUNDLE = ResourceBundle.getBundle("pl.solletec.agent.client.i18n.messages", locale);
        initComponents();
    }
    
    /**
     * Creates all widgets first and nests them into layouts at the end. Every edit control and the
     * save and remove buttons start disabled, and only a table selection enables them.
     */
    private void initComponents() {

        // Main
        // Center - tableUsers
        tableUsers = new Table();
        tableUsers.setStyleName("small");
        tableUsers.setColumnCollapsingAllowed(false);
        tableUsers.setColumnReorderingAllowed(false);
        tableUsers.setEditable(false);
        tableUsers.setFooterVisible(false);
        // Immediate mode sends each selection change to the server at once, so the edit form
        // follows the clicked row.
        tableUsers.setImmediate(true);
        tableUsers.setMultiSelect(false);
        tableUsers.setNullSelectionAllowed(false);
        tableUsers.setPageLength(10);
        tableUsers.setWidth("100%");
        tableUsers.setSelectable(true);
        tableUsers.setWriteThrough(true);
        // Besides the three visible columns, the container must also provide a "uid" property,
        // which the handlers read from hidden data to identify a user.
        tableUsers.setContainerDataSource(controller.createUsersDataSource());
        tableUsers.setVisibleColumns(new Object[] { "name", "type", "download" });
        // The generated columns use the same ids as the container properties, so each generator
        // reads the real value through columnId and only its display changes.
        tableUsers.addGeneratedColumn("type", columngeneratorType);
        tableUsers.addGeneratedColumn("download", columngeneratorDownload);
        tableUsers.setColumnHeaders(new String[] { RESBUNDLE.getString("AdminUsersPanel.tableheader.name"),
                RESBUNDLE.getString("AdminUsersPanel.tableheader.type"),
                RESBUNDLE.getString("AdminUsersPanel.tableheader.download") });
        tableUsers.addListener(new Property.ValueChangeListener() {
            private static final long serialVersionUID = -5917997348336190510L;

            @Override
            public void valueChange(final Property.ValueChangeEvent event) {
                tableUsersSelected(event);
            }
        });

        // Left
        // North - Top Panel
        textfieldNewUsername = new TextField();
        textfieldNewUsername.setNullRepresentation("");
        textfieldNewUsername.setMaxLength(32);
        // Text-change events fire while the user types, so buttonAdd is enabled without the field
        // losing focus. Each of the two listeners checks the other field as well.
        textfieldNewUsername.addListener(new FieldEvents.TextChangeListener() {
            private static final long serialVersionUID = -1301741339039863196L;

            @Override
            public void textChange(final FieldEvents.TextChangeEvent event) {
                textfieldNewUsernameChanged(event.getText());
            }
        });

        passwordfieldNewUserpass = new PasswordField();

        passwordfieldNewUserpass.setNullRepresentation("");
        passwordfieldNewUserpass.setMaxLength(32);
        passwordfieldNewUserpass.addListener(new FieldEvents.TextChangeListener() {
            private static final long serialVersionUID = 6310005939408997932L;

            @Override
            public void textChange(final FieldEvents.TextChangeEvent event) {
                passwordfieldNewUserpassChanged(event.getText());
            }
        });

        // Null selection is disallowed and ADMINISTRATOR is preset, so buttonAddClicked normally
        // receives a USERS_GROUP.
        comboboxNewUserGroup = new ComboBox();
        comboboxNewUserGroup.addItem(USERS_GROUP.ADMINISTRATOR);
        comboboxNewUserGroup.addItem(USERS_GROUP.SUPERVISOR_ARCHIVER);
        comboboxNewUserGroup.addItem(USERS_GROUP.SUPERVISOR);
        comboboxNewUserGroup.addItem(USERS_GROUP.CLIENT);
        comboboxNewUserGroup.setItemCaption(USERS_GROUP.ADMINISTRATOR,
                RESBUNDLE.getString("USERS_GROUP.ADMINISTRATOR"));
        comboboxNewUserGroup.setItemCaption(USERS_GROUP.SUPERVISOR_ARCHIVER,
                RESBUNDLE.getString("USERS_GROUP.SUPERVISOR_ARCHIVER"));
        comboboxNewUserGroup.setItemCaption(USERS_GROUP.SUPERVISOR,
                RESBUNDLE.getString("USERS_GROUP.SUPERVISOR"));
        comboboxNewUserGroup.setItemCaption(USERS_GROUP.CLIENT, RESBUNDLE.getString("USERS_GROUP.CLIENT"));
        comboboxNewUserGroup.setImmediate(true);
        comboboxNewUserGroup.setNullSelectionAllowed(false);
        comboboxNewUserGroup.setValue(USERS_GROUP.ADMINISTRATOR);

        buttonAdd = new Button();
        // Stays disabled until both the new name and the password are non-empty, as decided by the
        // two text-change handlers.
        buttonAdd.setEnabled(false);
        buttonAdd.setStyleName("small");
        buttonAdd.setCaption(RESBUNDLE.getString("AdminUsersPanel.buttonAdd"));
        buttonAdd.addListener(new Button.ClickListener() {
            private static final long serialVersionUID = 8483539717954906182L;

            @Override
            public void buttonClick(final Button.ClickEvent event) {
                buttonAddClicked();
            }
        });

        buttonRemove = new Button();
        buttonRemove.setEnabled(false);
        buttonRemove.setStyleName("small");
        buttonRemove.setCaption(RESBUNDLE.getString("AdminUsersPanel.buttonRemove"));
        buttonRemove.addListener(new Button.ClickListener() {
            private static final long serialVersionUID = 4400446821396980321L;

            @Override
            public void buttonClick(final Button.ClickEvent event) {
                buttonRemoveClicked();
            }
        });
        

        // Center - Bottom Panel
        // Left
        // North
        textfieldUsername = new TextField(RESBUNDLE.getString("AdminUsersPanel.textfieldUsername"));
        textfieldUsername.setColumns(14);
        // Enabled only by tableUsersSelected, and only for rows other than the signed-in user.
        textfieldUsername.setEnabled(false);

        passwordfieldUserpass = new PasswordField(RESBUNDLE.getString("AdminUsersPanel.passwordfieldUserpass"));
        passwordfieldUserpass.setColumns(14);
        passwordfieldUserpass.setEnabled(false);

        // Right
        // North
        comboboxUserGroup = new ComboBox(RESBUNDLE.getString("AdminUsersPanel.comboboxUserGroup"));
        comboboxUserGroup.setEnabled(false);
        comboboxUserGroup.addItem(USERS_GROUP.ADMINISTRATOR);
        comboboxUserGroup.addItem(USERS_GROUP.SUPERVISOR_ARCHIVER);
        comboboxUserGroup.addItem(USERS_GROUP.SUPERVISOR);
        comboboxUserGroup.addItem(USERS_GROUP.CLIENT);
        comboboxUserGroup.setItemCaption(USERS_GROUP.ADMINISTRATOR,
                RESBUNDLE.getString("USERS_GROUP.ADMINISTRATOR"));
        comboboxUserGroup.setItemCaption(USERS_GROUP.SUPERVISOR_ARCHIVER,
                RESBUNDLE.getString("USERS_GROUP.SUPERVISOR_ARCHIVER"));
        comboboxUserGroup.setItemCaption(USERS_GROUP.SUPERVISOR,
                RESBUNDLE.getString("USERS_GROUP.SUPERVISOR"));
        comboboxUserGroup.setItemCaption(USERS_GROUP.CLIENT, RESBUNDLE.getString("USERS_GROUP.CLIENT"));
        comboboxUserGroup.setImmediate(true);
        comboboxUserGroup.setNullSelectionAllowed(false);
        // This listener also fires when tableUsersSelected sets the combo programmatically, so
        // loading a row rebuilds the right grid and resets the download checkbox before the row's
        // own values are applied.
        comboboxUserGroup.addListener(new Property.ValueChangeListener() {
            private static final long serialVersionUID = 1L;

            @Override
            public void valueChange(final Property.ValueChangeEvent event) {
                comboboxGroupSelected(event);
            }
        });

        // Left
        // Center
        checkboxDownload = new CheckBox(RESBUNDLE.getString("AdminUsersPanel.checkboxDownload"), false);
        checkboxDownload.setEnabled(false);

        // Left
        // South
        buttonSave = new Button();
        buttonSave.setEnabled(false);
        buttonSave.setStyleName("default");
        buttonSave.setCaption(RESBUNDLE.getString("AdminUsersPanel.buttonSave"));
        buttonSave.addListener(new Button.ClickListener() {
            private static final long serialVersionUID = 554422265155745653L;

            @Override
            public void buttonClick(final Button.ClickEvent event) {
                buttonSaveClicked();
            }
        });

        // Right
        // South, shown for CLIENT users
        comboboxSubscribersNumbers = new ComboBox(RESBUNDLE.getString("AdminUsersPanel.comboboxSubscribersNumbers"));
        // Its item ids are Integer indexes, as the casts elsewhere assume. The subscriber's sid is
        // read from the "sid" property, and the caption comes from "numdesc". It gets its own
        // container, separate from the twin-column select's.
        comboboxSubscribersNumbers.setContainerDataSource(controller.createSubscribersDataSource());
        comboboxSubscribersNumbers.setColumns(24);
        comboboxSubscribersNumbers.setImmediate(true);
        comboboxSubscribersNumbers.setNullSelectionAllowed(true);
        // Contains filtering matches typed text anywhere in the caption, not only at the start.
        comboboxSubscribersNumbers.setFilteringMode(AbstractSelect.Filtering.FILTERINGMODE_CONTAINS);
        comboboxSubscribersNumbers.setMultiSelect(false);
        comboboxSubscribersNumbers.setScrollToSelectedItem(true);
        comboboxSubscribersNumbers.setItemCaptionMode(AbstractSelect.ITEM_CAPTION_MODE_PROPERTY);
        comboboxSubscribersNumbers.setItemCaptionPropertyId("numdesc");

        // Right
        // South, shown for SUPERVISOR users
        twincolselectSubscribersNumbers = new TwinColSelect(RESBUNDLE.getString("AdminUsersPanel.twincolselectSubscribersNumbers"));
        twincolselectSubscribersNumbers.setRows(6);
        twincolselectSubscribersNumbers.setColumns(24);
        // The value of this select is a Set of Integer item ids, which the change handler turns
        // into sids.
        twincolselectSubscribersNumbers.setContainerDataSource(controller.createSubscribersDataSource());
        twincolselectSubscribersNumbers.setImmediate(true);
        twincolselectSubscribersNumbers.setItemCaptionMode(AbstractSelect.ITEM_CAPTION_MODE_PROPERTY);
        twincolselectSubscribersNumbers.setItemCaptionPropertyId("numdesc");
        twincolselectSubscribersNumbers.addListener(new Property.ValueChangeListener() {
            private static final long serialVersionUID = -6033500734223445024L;

            @Override
            public void valueChange(final Property.ValueChangeEvent event) {
            	twincolselectSubscribersNumbersChanged(event);
            }
        });
        
        // horizontal layout for textfields, passwordfields and combobox with add button and remove button
        // the add button adds a new user to the system
        // this layout is above the Table
        final HorizontalLayout layoutUser = new HorizontalLayout();
        layoutUser.setSizeUndefined();
        layoutUser.setSpacing(true);
        layoutUser.setMargin(true, false, true, false);
        layoutUser.addComponent(new Label(RESBUNDLE.getString("AdminUsersPanel.label.username")));
        layoutUser.addComponent(textfieldNewUsername);
        layoutUser.addComponent(new Label(RESBUNDLE.getString("AdminUsersPanel.label.password")));
        layoutUser.addComponent(passwordfieldNewUserpass);
        layoutUser.addComponent(new Label(RESBUNDLE.getString("AdminUsersPanel.comboboxUserGroup")));
        layoutUser.addComponent(comboboxNewUserGroup);
        layoutUser.addComponent(buttonAdd);
        layoutUser.addComponent(buttonRemove);

        // Centres every component of the row vertically, including the labels, so labels and
        // fields line up.
        for (int i = 0; i < layoutUser.getComponentCount(); i++) {
            layoutUser.setComponentAlignment(layoutUser.getComponent(i), Alignment.MIDDLE_LEFT);
        }

        // left grid: user data
        // textfieldusername, passwordfieldpass
        // checkboxcanDownload
        // right grid: combobox for switching group (ADMIN, ARCHIVE, SUPERVISOR, CLIENT)
        // and, below it, the subscriber selection for the chosen group
        final GridLayout layoutGridLeft = new GridLayout(1, 3);
        layoutGridLeft.setSpacing(true);
        layoutGridLeft.setMargin(false, true, false, false);
        layoutGridLeft.addComponent(textfieldUsername, 0, 0);
        layoutGridLeft.addComponent(passwordfieldUserpass, 0, 1);
        layoutGridLeft.addComponent(checkboxDownload, 0, 2);
        // Right grid, one column by two rows: row 0 always holds the group combo.
        // comboboxGroupSelected fills row 1 with a subscriber widget or leaves it empty, which is
        // why this grid is a field.
        layoutGridRight = new GridLayout(1, 2);
        layoutGridRight.setSpacing(true);
        layoutGridRight.setMargin(false, false, false, true);
        layoutGridRight.addComponent(comboboxUserGroup, 0, 0);

        final VerticalLayout layoutLeft = new VerticalLayout();
        layoutLeft.setSpacing(true);
        layoutLeft.addComponent(layoutGridLeft);
        layoutLeft.addComponent(buttonSave);
        layoutLeft.setComponentAlignment(buttonSave, Alignment.TOP_LEFT);

        final VerticalLayout layoutRight = new VerticalLayout();
        layoutRight.setSpacing(true);
        layoutRight.addComponent(layoutGridRight);

        final HorizontalLayout layoutOpts = new HorizontalLayout();
        layoutOpts.setSizeUndefined();
        layoutOpts.setSpacing(true);
        layoutOpts.setMargin(true, false, false, false);
        layoutOpts.addComponent(layoutLeft);
        layoutOpts.addComponent(layoutRight);

        final Panel panelTop = new Panel();
        panelTop.setSizeFull();
        panelTop.setStyleName("light");
        panelTop.setContent(layoutUser);

        final Panel panelBottom = new Panel();
        panelBottom.setCaption(RESBUNDLE.getString("AdminUsersPanel.panelBottom"));
        panelBottom.setSizeFull();
        panelBottom.setStyleName("light");
        panelBottom.setContent(layoutOpts);

        final VerticalLayout layoutMain = new VerticalLayout();
        layoutMain.setMargin(true);
        layoutMain.addComponent(panelTop); // layoutUser
        layoutMain.setComponentAlignment(panelTop, Alignment.TOP_LEFT);
        layoutMain.addComponent(tableUsers); // Table
        layoutMain.setComponentAlignment(tableUsers, Alignment.TOP_LEFT);
        layoutMain.addComponent(panelBottom); // layoutOpts
        layoutMain.setComponentAlignment(panelBottom, Alignment.TOP_LEFT);

        setContent(layoutMain);
    }
    
    /**
     * Registers a Ctrl+A shortcut that focuses the twin-column select, only when the browser is
     * Firefox or Internet Explorer. Any exception, such as a context that is not a
     * WebApplicationContext, is ignored, so attach still completes.
     */
    @Override
    public void attach() {
        super.attach();
        if(getApplication() != null) {
            try {
                if(((WebApplicationContext) getApplication().getContext()).getBrowser().isFirefox()
                        || ((WebApplicationContext) getApplication().getContext()).getBrowser().isIE()) {
                    twincolselectSubscribersNumbers.addShortcutListener(new AbstractField.FocusShortcut(twincolselectSubscribersNumbers, KeyCode.A, ModifierKey.CTRL));
                }
            }catch (Exception e) {}
        }
    }

	/**
	 * Turns the selected item ids into sids. For example, selecting items 0 and 3 whose sids are
	 * 17 and 42 leaves setTwinCol as {17, 42}. The set is cleared first so that deselected
	 * subscribers drop out.
	 */
	protected void twincolselectSubscribersNumbersChanged(Property.ValueChangeEvent event) {
		if(event.getProperty() != null) {
			final java.util.Set<Integer> selected = (java.util.Set<Integer>) event.getProperty().getValue();
			setTwinCol.clear();
			for (Integer index : selected) {
				setTwinCol.add((Long) twincolselectSubscribersNumbers.getItem(index).getItemProperty("sid").getValue());
			}
			((EntityContainer)twincolselectSubscribersNumbers.getContainerDataSource()).refresh();		
		}
	}

	/**
	 * Saves the selected row only if the controller allows its new group. The subscriber list
	 * depends on the group: CLIENT sends at most one sid from the combo, SUPERVISOR sends every
	 * sid in setTwinCol, and the other groups send an empty list.
	 */
	protected void buttonSaveClicked() {
		Object value = tableUsers.getValue();
		if (value != null) {
			long uid = (Long) tableUsers.getItem(value).getItemProperty("uid").getValue();
        	final ArrayList<Long> subscribersIds = new ArrayList<Long>();
            final Object usersgroup = comboboxUserGroup.getValue();
        	if (controller.canChangeUserType(uid, (USERS_GROUP)usersgroup)) {
            	if ((USERS_GROUP)usersgroup == USERS_GROUP.CLIENT) {
            		// The value variable is reused here to hold the combo's item id, not the
            		// table's.
            		value = comboboxSubscribersNumbers.getValue();
            		if (value != null) {
            			subscribersIds.add((Long) comboboxSubscribersNumbers.getItem(value)
            					.getItemProperty("sid").getValue()); 
                	}
            	} else if ((USERS_GROUP)usersgroup == USERS_GROUP.SUPERVISOR) {
            		subscribersIds.addAll(setTwinCol);
            	}
            	// For ADMINISTRATOR the checkbox was forced unchecked by comboboxGroupSelected, so
            	// false is sent.
            	final boolean download = checkboxDownload.booleanValue();
            	if (controller.changeUser(uid,
            			textfieldUsername.getValue().toString(),
            			passwordfieldUserpass.getValue().toString(),
            			(USERS_GROUP)usersgroup, download, subscribersIds)) {
            		((EntityContainer)tableUsers.getContainerDataSource()).refresh();
            		getWindow().showNotification(RESBUNDLE.getString("AdminUsersPanel.buttonSave.notif"));
                	// After the refresh, the saved user is found again by comparing each row's
                	// uid. It is then selected and scrolled to the top of the page. If no row
                	// matches, the selection is left as it is.
                	for (final Object itemId : tableUsers.getItemIds()) {
                		if (((Long) tableUsers.getItem(itemId).getItemProperty("uid").getValue())
                				.longValue() == uid) {
                			tableUsers.setValue(itemId);
                			tableUsers.setCurrentPageFirstItemId(itemId);                			
                			break;
                		}
                	}
            	}
            } else {
            	// Shown when canChangeUserType refuses the group; it uses the same licence message
            	// key as creating a user.
            	getWindow().showNotification(
            			RESBUNDLE.getString("AdminUsersPanel.buttonAdd.excep.lic"),
                        Window.Notification.TYPE_WARNING_MESSAGE);
            }
    	}
		
	}

	/**
	 * Checks in this order, stopping at the first failure: name already taken, group not a
	 * USERS_GROUP, group not allowed by the controller, then createUser itself. Each failure shows
	 * its own notification.
	 */
	protected void buttonAddClicked() {
        final Object o = comboboxNewUserGroup.getValue();
        if (controller.isUsernameExists(textfieldNewUsername.getValue().toString())) {
        	getWindow().showNotification(RESBUNDLE.getString("AdminUsersPanel.buttonAdd.excep.exists"));
        } else {
	    	if (o != null && o instanceof USERS_GROUP) {
	        	if(controller.canCreateUserType((USERS_GROUP)o)) {
	                if (controller.createUser(
	                		textfieldNewUsername.getValue().toString(),
	                		passwordfieldNewUserpass.getValue().toString(),
	                		(USERS_GROUP)o)) {
	                	// The user's name passes through escapeHtml before it is joined to the
	                	// message, so characters such as < in the name show as text.
	                	getWindow().showNotification(
	                			RESBUNDLE.getString("AdminUsersPanel.buttonAdd.notif") + " " + escapeHtml(textfieldNewUsername.getValue().toString()));
	                	((EntityContainer)tableUsers.getContainerDataSource()).refresh();
	                	// setValue does not raise the text-change events that normally drive
	                	// buttonAdd, so the button is disabled here by hand after the fields are
	                	// cleared.
	                	textfieldNewUsername.setValue("");
	                	passwordfieldNewUserpass.setValue("");
	                	buttonAdd.setEnabled(false);
	                } else {
	                	getWindow().showNotification(
	                			RESBUNDLE.getString("AdminUsersPanel.buttonAdd.excep") + " " + escapeHtml(textfieldNewUsername.getValue().toString()));
	                }
	        	} else {
	            	getWindow().showNotification(
                			RESBUNDLE.getString("AdminUsersPanel.buttonAdd.excep.lic"),
	        				Window.Notification.TYPE_WARNING_MESSAGE);
	        	}
            }
        }
    }

    /**
     * Nothing is removed until the user confirms in the dialog, and removal happens inside its
     * onClose callback. The uid and name are captured before the dialog opens, so the callback
     * uses them even if the selection changes meanwhile.
     */
    protected void buttonRemoveClicked() {
    	final Object value = tableUsers.getValue();
    	if (value != null) {
    		final long uid = (Long) tableUsers.getItem(value).getItemProperty("uid").getValue();
    		final String name = tableUsers.getItem(value).getItemProperty("name").getValue().toString();
            final ConfirmDialog dialog = ConfirmDialog.show(getWindow(), "",
                RESBUNDLE.getString("AdminUsersPanel.buttonRemove.confirm") + " " + escapeHtml(name) + "?</p>",
                RESBUNDLE.getString("AdminUsersPanel.buttonRemove.confirm.yes"),
                RESBUNDLE.getString("AdminUsersPanel.buttonRemove.confirm.no"), new ConfirmDialog.Listener() {
    				private static final long serialVersionUID = 8018579891385426266L;

    				public void onClose(final ConfirmDialog cd) {
                        if (cd.isConfirmed()) {
                        	if (controller.removeUser(uid)) {
                        		((EntityContainer)tableUsers.getContainerDataSource()).refresh();
            					// Clearing the selection first resets the form, then the first
            					// item on the current page is selected. If the page is now empty,
            					// that id is null and the form stays cleared.
            					tableUsers.setValue(null);
            					/* Get the page first ID and set it */
            					final Object o = tableUsers.
            							getCurrentPageFirstItemId();
            					tableUsers.setValue(o);
                        	} else {
                        		getWindow().showNotification(
                        				RESBUNDLE.getString("AdminUsersPanel.buttonRemove.excep"));
                        	}
                        }
    				}
                });

    		dialog.setStyleName("dialog");
    		// Raw content mode renders the message as markup, which is why the name was escaped
    		// when the message was built.
    		dialog.setContentMode(Label.CONTENT_RAW);
    	}
    }

    /**
     * Fills the edit form from the selected row, or clears and disables it when nothing is
     * selected.
     */
    protected void tableUsersSelected(final Property.ValueChangeEvent event) {
        if (event.getProperty().getValue() != null) {
            final Object name = tableUsers.getItem(event.getProperty().getValue()).getItemProperty("name").getValue();
            final Object type = tableUsers.getItem(event.getProperty().getValue()).getItemProperty("type").getValue();
            final Object download = tableUsers.getItem(event.getProperty().getValue()).getItemProperty("download").getValue();
            final Long uid = (Long) tableUsers.getItem(event.getProperty().getValue()).getItemProperty("uid").getValue();
            // When the selected row is the signed-in user's own account, the name, password,
            // group, save and remove controls are disabled, so that row can only be viewed here.
            textfieldUsername.setEnabled(!((UserEntity) getApplication().getUser()).getUid().equals(uid));
            passwordfieldUserpass.setEnabled(!((UserEntity) getApplication().getUser()).getUid().equals(uid));
            comboboxUserGroup.setEnabled(!((UserEntity) getApplication().getUser()).getUid().equals(uid));
            buttonSave.setEnabled(!((UserEntity) getApplication().getUser()).getUid().equals(uid));
            buttonRemove.setEnabled(!((UserEntity) getApplication().getUser()).getUid().equals(uid));
            // The password field is always emptied, because stored passwords are never loaded into
            // the form.
            textfieldUsername.setValue(name);
            passwordfieldUserpass.setValue("");
            // Must come before the checkbox line: setting the group runs comboboxGroupSelected,
            // which overwrites the checkbox with the group's default, and the next line restores
            // the row's stored value.
            comboboxUserGroup.setValue(type);
            checkboxDownload.setValue(download);
            // Empties the twin select before the subscribers load. Its change handler then clears
            // setTwinCol, so a CLIENT or ADMINISTRATOR row leaves no supervisor sids from the
            // previous row.
            twincolselectSubscribersNumbers.setValue(Collections.emptySet());

            // Overrides the enabled state that comboboxGroupSelected set: download can be edited
            // for every group except ADMINISTRATOR.
            checkboxDownload.setEnabled(((USERS_GROUP) type) != USERS_GROUP.ADMINISTRATOR);
            
            // A null result skips marking any subscriber, so both selectors keep the values set
            // above.
            final Set<SubscriberEntity> set = controller.getSubscribers(uid);
            if (set != null) {
                // A CLIENT row uses only the first subscriber of the set. It is matched by sid
                // against each combo item; for example, a subscriber with sid 42 stored at item 5
                // selects item 5. If no item matches, the combo keeps its previous value.
                if (((USERS_GROUP) type) == USERS_GROUP.CLIENT) {
                	SubscriberEntity s = null;
                	if (set.iterator().hasNext()) {
                		s = set.iterator().next();
                	}
                    if (s != null) {
                    	for (Integer index : (Collection<Integer>) comboboxSubscribersNumbers.getItemIds()) {
                    		if (((Long)comboboxSubscribersNumbers.getItem(index).
                    				getItemProperty("sid").getValue()).equals(s.getSid())) {
                    			comboboxSubscribersNumbers.setValue(index);
                    			break;
                    		}
                    	}
                    } else {
                        comboboxSubscribersNumbers.setValue(null);
                    }
                } else if (((USERS_GROUP) type) == USERS_GROUP.SUPERVISOR) {
                	// Collects the twin-select item ids whose sid appears in the user's set. The
                	// nested loops cost items times subscribers, ending each inner loop at the
                	// first match.
                	final Set<Integer> selected = new HashSet<Integer>();
                	for (Integer indexTwin : (Collection<Integer>) twincolselectSubscribersNumbers.getItemIds()) {
                		long sid = (Long)twincolselectSubscribersNumbers.getItem(indexTwin).
                				getItemProperty("sid").getValue();
                    	for (SubscriberEntity s : set) {
                    		if (s.getSid().longValue() == sid) {
                    			selected.add(indexTwin);
                    			break;
                    		}
                    	}
                	}
                	// This setValue runs twincolselectSubscribersNumbersChanged, which rebuilds
                	// setTwinCol from these ids, so a save without further edits sends the loaded
                	// subscribers back.
                	twincolselectSubscribersNumbers.setValue(selected);
                }
            }
        } else {
    		textfieldUsername.setEnabled(false);
    		passwordfieldUserpass.setEnabled(false);
    		checkboxDownload.setEnabled(false);
    		comboboxUserGroup.setEnabled(false);
            buttonSave.setEnabled(false);
            buttonRemove.setEnabled(false);
            textfieldUsername.setValue("");
            passwordfieldUserpass.setValue("");
            checkboxDownload.setValue(false);
            // Setting the group to null makes comboboxGroupSelected clear row 1 of the right grid.
            comboboxUserGroup.setValue(null);
            comboboxSubscribersNumbers.setValue(null);
            twincolselectSubscribersNumbers.setValue(Collections.emptySet());
        }
    }

    /**
     * Applies each group's download default and puts the matching subscriber widget in row 1 of
     * the right grid. SUPERVISOR gets the twin select, CLIENT the single combo, and ADMINISTRATOR
     * and SUPERVISOR_ARCHIVER get none. Row 1 is always cleared first, so only one widget is ever
     * there.
     */
    protected void comboboxGroupSelected(final Property.ValueChangeEvent event) {
        if (event.getProperty().getValue() != null) {
            final USERS_GROUP type = (USERS_GROUP) event.getProperty().getValue();
            switch (type) {
                case ADMINISTRATOR:
                    checkboxDownload.setValue(false);
                    checkboxDownload.setEnabled(false);
                    layoutGridRight.removeComponent(0, 1);
                    break;
                case SUPERVISOR:
                    checkboxDownload.setValue(false);
                    checkboxDownload.setEnabled(true);
                    layoutGridRight.removeComponent(0, 1);
                    layoutGridRight.addComponent(twincolselectSubscribersNumbers, 0, 1);
                    break;
                case CLIENT:
                    checkboxDownload.setValue(false);
                    checkboxDownload.setEnabled(true);
                    layoutGridRight.removeComponent(0, 1);
                    layoutGridRight.addComponent(comboboxSubscribersNumbers, 0, 1);
                    break;
                case SUPERVISOR_ARCHIVER:
                    // SUPERVISOR_ARCHIVER is the only group whose download flag starts checked;
                    // every other case starts it unchecked.
                    checkboxDownload.setValue(true);
                    checkboxDownload.setEnabled(true);
                    layoutGridRight.removeComponent(0, 1);
                    break;
                default:
                    break;
            }
        } else {
            layoutGridRight.removeComponent(0, 1);
        }
    }
    
    /**
     * Escapes the five HTML-significant characters so a user name is shown as text inside markup.
     * For example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
     */
    private static String escapeHtml(final String text) {
        // The capacity starts at the input length, and each escaped character adds three to five
        // more, which StringBuilder grows for. A null argument fails here with a
        // NullPointerException.
        final StringBuilder sb = new StringBuilder(text.length());
        for (final char c : text.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c); break;
            }
        }
        return sb.toString();
    }

    /**
     * The typed text comes from the event, because during a text-change event the field's own
     * value may not be updated yet. The password is read from its field, and both must be
     * non-empty to enable buttonAdd.
     */
    protected void textfieldNewUsernameChanged(final String text) {
        final Object value = passwordfieldNewUserpass.getValue();
        final boolean uname = text != null && !text.isEmpty();
        final boolean pass = value != null && !value.toString().isEmpty();
        buttonAdd.setEnabled(uname && pass);
    }
    
    /**
     * Mirrors textfieldNewUsernameChanged with the roles of the two fields swapped.
     */
    protected void passwordfieldNewUserpassChanged(final String text) {
        final Object value = textfieldNewUsername.getValue();
        final boolean pass = text != null && !text.isEmpty();
        final boolean uname = value != null && !value.toString().isEmpty();
        buttonAdd.setEnabled(uname && pass);
    }
    
    /**
     * Runs through the DisposeListener interface and closes the controller created in the
     * constructor. Nothing reopens it, so any handler that runs afterwards would call the closed
     * controller.
     */
    @Override
    public void disposeOccured() {
    	if (controller != null) {
    		controller.close();
    	}
    }
}
