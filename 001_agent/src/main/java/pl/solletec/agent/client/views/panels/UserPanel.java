/*
 * Shows the logged-in user's call recordings in a lazily loaded table, with a filter panel above
 * it and an audio player, previous/next, download, ranged download and print controls below it.
 * The constructor builds the filter panel, the forwards window and the print window, then calls
 * initComponents; attach later binds the shared UserController to the application, loads today's
 * records and starts a 15-second Refresher that reloads the container while keeping the current
 * page and selection. Each selection change enables or disables the buttons and rebuilds the audio
 * player for a single chosen record. Context menu actions copy a cell value of the selected row
 * into the filter panel. disposeOccured detaches the refresher listener and closes the filter
 * panel and the controller, so it belongs after the panel is no longer used.
 */
package pl.solletec.agent.client.views.panels;

import com.github.wolfie.refresher.Refresher;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.validator.AbstractValidator;
import com.vaadin.event.Action;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.terminal.ExternalResource;
import com.vaadin.terminal.Resource;
import com.vaadin.terminal.StreamResource;
import com.vaadin.terminal.ThemeResource;
import com.vaadin.terminal.gwt.server.WebApplicationContext;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Link;
import com.vaadin.ui.Panel;
import com.vaadin.ui.PopupDateField;
import com.vaadin.ui.Table;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Logger;

import org.apache.openjpa.persistence.ArgumentException;
import org.vaadin.addons.lazyquerycontainer.EntityContainer;
import org.vaadin.hene.popupbutton.PopupButton;

import pl.solletec.agent.client.AgentClientApplication;
import pl.solletec.agent.client.controllers.UserController;
import pl.solletec.agent.client.views.events.DisposeListener;
import pl.solletec.agent.client.views.windows.ForwardsWindow;
import pl.solletec.agent.client.views.windows.NotificationComponent;
import pl.solletec.agent.client.views.windows.PrintWindow;
import pl.solletec.agent.entities.RECORD_TYPE;
import pl.solletec.agent.entities.RecordDetailsEntity;
import pl.solletec.agent.entities.SubscriberEntity;
import pl.solletec.agent.entities.UserEntity;
import pl.solletec.agent.widgetset.client.ui.MyAudio;

/**
 * Implements DisposeListener so its owner can call disposeOccured, which is where this panel
 * releases the refresher listener, the filter panel and the controller it created.
 */
public class UserPanel extends Panel implements DisposeListener {

	private static final long serialVersionUID = -1576913064890992570L;
	private static final Logger LOGGER = Logger.getLogger(UserPanel.class.getName());
	
	/**
	 * Milliseconds between refresher polls (15 s); attach starts polling with it and
	 * buttonPrintClicked restores it after pausing polling with 0.
	 */
	private final long REFRESH_INTERVAL = 15000L;
	/**
	 * Per-user cookie name built as userName + "_FNC", e.g. user "u1" gives "u1_FNC"; once set,
	 * the notice about current-day filtering stays hidden for that user.
	 */
	private final String COOKIE_FNC;

	/**
	 * Messages for the constructor's locale; the column generators, validators, action captions
	 * and notifications all read their texts from it.
	 */
	final ResourceBundle RESBUNDLE;
	
	/**
	 * Medium date and time format for the locale; initComponents casts it to SimpleDateFormat to
	 * reuse its pattern for the date fields, and it also builds download file names.
	 */
	private final DateFormat DATE_FORMAT;
	
	// Visual elements on the Panel...
	
	private Table tableRecords;
	/**
	 * Replaced by a new MyAudio on each single-row selection, so this field holds whichever player
	 * is currently in the layout.
	 */
	private MyAudio audioObj; 

	private Button buttonNext;
	private Button buttonPrev;
	private Button buttonDownload;
	private Button buttonDownloadOption;
	private Button buttonPrint;
	/**
	 * Popup next to buttonDownload whose content holds the from/to date fields for downloading
	 * part of one recording.
	 */
	private PopupButton buttonDownloadOptions;
	private PopupDateField datefieldPlayFrom;
	private PopupDateField datefieldDownloadFrom;
	private PopupDateField datefieldDownloadTo;
	
    /**
     * Polls the server periodically; its interval stays 0 until attach has loaded data, and
     * refreshingListener is attached only then.
     */
    private Refresher refresher; 

    /**
     * Anonymous FilterPanel subclass whose callbacks reapply the filter to the table's container
     * through the controller.
     */
    private final FilterPanel panelFilter;
    
    /**
     * Shown by the forward column's details button; its overrides search and select rows in
     * tableRecords.
     */
    final ForwardsWindow windowForwards;
	
	/**
	 * Reused for every print: buttonPrintClicked clears and refills its grid before opening it.
	 */
	private final PrintWindow windowPrint;
    
    // columns generators
	
	private Table.ColumnGenerator columngeneratorDate = new Table.ColumnGenerator() {

		private static final long serialVersionUID = 1186888345419765635L;

		// Formats the raw Date held under the same column id; a missing item yields an empty cell,
		// and any failure, such as a null date, is printed and also gives an empty cell.
		@Override
		public Object generateCell(Table source, Object itemId, Object columnId) {
			try {
				if (source == null || itemId == null) return "";
				Item item = source.getItem(itemId);
				if (item == null) return "";
				Date date = (Date)item.getItemProperty(columnId).getValue();
				return DATE_FORMAT.format(date);
			} catch (Exception e) {
				e.printStackTrace();
				return "";
			}
		}
	};
	/**
	 * Renders a duration in seconds as hh:mm:ss, or a localized text from the bundle when the
	 * value is negative.
	 */
	private Table.ColumnGenerator columngeneratorDuration = new Table.ColumnGenerator() {

		private static final long serialVersionUID = -483408080780445028L;

		@Override
		public Object generateCell(Table source, Object itemId, Object columnId) {
			try {
				// Get the object stored in the cell as a property
				if (source == null || itemId == null) return "";
				Item item = source.getItem(itemId);
				if (item == null) return "";
				Integer duration = (Integer)item.getItemProperty(columnId).getValue();
				// Worked example: 3725 gives hours 1, mins 125/60 = 2, secs 125%60 = 5, so
				// "01:02:05"; hours are not capped, so 90000 gives "25:00:00".
				if (duration >= 0) {
					int hours = duration / 3600;
					int mins = (duration % 3600) / 60;
					int secs = (duration % 3600) % 60;
					return String.format("%02d:%02d:%02d", hours, mins, secs);
				} else
					return RESBUNDLE.getString("UserPanel.table.duration");
			} catch (Exception e) {
				e.printStackTrace();
				return "";
			}
		}
	};
	/**
	 * Puts a single marker character in the cell for ON_DEMAND_RETAIN records and leaves every
	 * other record type blank.
	 */
	private Table.ColumnGenerator columngeneratorRecordtype = new Table.ColumnGenerator() {

		private static final long serialVersionUID = -1416855528812391671L;

		@Override
		public Object generateCell(Table source, Object itemId, Object columnId) {
			try {
				// Get the object stored in the cell as a property
				if (source == null || itemId == null) return "";
				Item item = source.getItem(itemId);
				if (item == null) return "";
				RECORD_TYPE recordType = (RECORD_TYPE)item.getItemProperty(columnId).getValue();
				if (recordType == RECORD_TYPE.ON_DEMAND_RETAIN) {
					return "\u25CF";
				} else {
					return "";
				}
			} catch (Exception e) {
				e.printStackTrace();
				return "";
			}
		}
	};
    /**
     * Renders a details button only when a record has more than one forward; the button opens
     * windowForwards for that record.
     */
    private Table.ColumnGenerator columngeneratorForward = new Table.ColumnGenerator() {

		private static final long serialVersionUID = 2323599665849921391L;

		@Override
		public Object generateCell(Table source, Object itemId, Object columnId) {
			try {
				// Get the object stored in the cell as a property
				if (source == null || itemId == null) return "";
				Item item = source.getItem(itemId);
				if (item == null) return "";
				Integer forwards = (Integer)item.getItemProperty(columnId).getValue();
				// Copied into a final local so the click listener created below can use the id of
				// this row after generateCell returns.
				final long recordDetailsId = (Long)item.getItemProperty("recordDetailsId").getValue();
				// Counts of 0 or 1 leave the cell blank; a null count fails on unboxing and is
				// caught below as an empty cell.
				if (forwards <= 1) {
					return "";
				} else {					
					Button buttonDetails = new Button(RESBUNDLE.getString("UserPanel.table.buttonDetails"));
					buttonDetails.setStyleName("small");
					buttonDetails.addListener(new Button.ClickListener() {

						private static final long serialVersionUID = 6853755959768744163L;

						@Override
						public void buttonClick(Button.ClickEvent event) {
							detailsClicked(recordDetailsId);
						}
					});
					return buttonDetails;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return "";
			}
		}
		
		// Opens the forwards window only when it is not already attached to a window, so repeated
		// clicks do not add it twice; the window is added first and then given the forwards data
		// for the record.
		protected void detailsClicked(long recordDetailsId) {
			try {
				if (windowForwards.getParent() == null) {
					getWindow().addWindow(windowForwards);				
					windowForwards.setDataSource(controller.createForwardsDataSource(recordDetailsId));
					windowForwards.setRecordItem(recordDetailsId);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	// variables for selection range on the dates at download range
	private Date dateMinOption;
	private Date dateMaxOption;
	
	private NotificationComponent filterNotification;
	
	// Actions
	private final Action actionDateFrom = new Action("data od");
	private final Action actionDateTo = new Action("data do");
	private final Action actionDuration = new Action("rozmowa d\ufffdu\ufffdsza ni\ufffd");
	private final Action actionSrcNr = new Action("numer wywo\ufffduj\ufffdcy");
	private final Action actionDestNr = new Action("numer wywo\ufffdywany");
	private final Action actionSrcDesc = new Action("opis nr wywo\ufffduj\ufffdcego");
	private final Action actionDestDesc = new Action("opis nr wywo\ufffduj\ufffdcego");
	/**
	 * Both header entries share the menu with the real actions; tableRecordsActionHandle has no
	 * branch for them, so choosing one only reselects the clicked row.
	 */
	private final Action actionHeader1 = new Action("<b><u>Wstaw jako kryterium filtru:</u></b>");
	private final Action actionHeader2 = new Action("<b><u>Wstaw kryterium numer lub opis:</u></b>");
	/**
	 * Order of this array is the order of the table's context menu; the handler compares actions
	 * by identity, so these exact instances must be the ones offered.
	 */
	private Action[] actions = new Action[] { 
			actionHeader1, actionDateFrom, actionDateTo, actionDuration,
			actionHeader2, actionSrcNr, actionSrcDesc, actionDestNr, actionDestDesc }; 
	
    /**
     * Shared by the panel, the filter callbacks and windowForwards; it is bound to the application
     * in attach and closed in disposeOccured.
     */
    UserController controller = new UserController();
    
	/**
	 * Reloads the table's EntityContainer on each refresher poll, then puts back the page position
	 * and selection the user had before the reload.
	 */
	private Refresher.RefreshListener refreshingListener = new Refresher.RefreshListener() {
		
		private static final long serialVersionUID = -8540786020938558225L;

		@Override
		public void refresh(final Refresher source) {
			// Only a container that is an EntityContainer can be refreshed, so a missing or other
			// data source makes the poll do nothing.
			if ( tableRecords != null && 
					tableRecords.getContainerDataSource() != null && 
					tableRecords.getContainerDataSource() instanceof EntityContainer ) {
				Object pageFirstItemId = null;
				Object selectedItemId = null;
				// Page position and selection are read before the reload so they can be restored
				// afterwards; a failure just leaves them null and that restore step is skipped.
				try {
					pageFirstItemId = tableRecords.getCurrentPageFirstItemId();
				} catch (Exception e) {}
				try {
					selectedItemId = tableRecords.getValue();
				} catch (Exception e) { }
				// An ArgumentException or NullPointerException from the reload is ignored so that
				// polling continues; other exceptions leave the listener.
				try {
					((EntityContainer<?>)tableRecords.getContainerDataSource()).refresh();
				} catch (ArgumentException e) {	
				} catch (NullPointerException e) {
				}
				// Restoring may fail when the remembered item is gone after the reload; such
				// failures are printed and the table keeps its new state.
				try {
					if (pageFirstItemId != null)
						tableRecords.setCurrentPageFirstItemId(pageFirstItemId);
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					if (selectedItemId != null)
						tableRecords.setValue(selectedItemId);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};
	
	/**
	 * Uses the default locale and an empty user name.
	 */
	public UserPanel() {
		// An empty user name gives the cookie name "_FNC".
		this(Locale.getDefault(), "");
	}
	/**
	 * COOKIE_FNC, DATE_FORMAT and RESBUNDLE are assigned first because initComponents and the
	 * anonymous collaborators read them; panelFilter and windowForwards are built before
	 * initComponents, which places panelFilter in the layout.
	 */
	public UserPanel(Locale locale, String userName) {
		super();
		COOKIE_FNC = userName + "_FNC";
		setStyleName("light");
		setSizeFull();
		
		DATE_FORMAT = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.MEDIUM, SimpleDateFormat.MEDIUM, locale);
		
		RESBUNDLE = ResourceBundle.getBundle("pl.solletec.agent.client.i18n.messages", locale);
		
		// Filter callbacks apply to whatever container the table holds at that moment and do
		// nothing while it has none, e.g. before attach has loaded data.
		panelFilter = new FilterPanel(locale) {

			private static final long serialVersionUID = 567648586355644747L;

			@SuppressWarnings("unchecked")
			@Override
			protected void filter(Date from, Date to, String phrase, String duration, boolean external, boolean internal, String[] subscribers) {
				if (tableRecords.getContainerDataSource() != null) {
					// The user id comes from the application's current user, and null is passed in
					// place of the subscribers argument.
					controller.filterDataSource((EntityContainer<RecordDetailsEntity>)tableRecords.getContainerDataSource(), 
							((UserEntity)getApplication().getUser()).getUid(),
							from, to, phrase, duration, external, internal, null);
					// Clearing the selection triggers tableRecordsValueChanged, which pauses
					// playback and disables the record buttons for the new result set.
					tableRecords.setValue(Collections.emptySet());
				}
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void showAll() {
				if (tableRecords.getContainerDataSource() != null) {
					// The date fields are reset to today before reloading, so the filter panel
					// shows the same range as the today-only data.
					panelFilter.setDateFilterToCurrentDay();
					controller.showTodayDataSource((EntityContainer<RecordDetailsEntity>)tableRecords.getContainerDataSource(), ((UserEntity)getApplication().getUser()).getUid());
					tableRecords.setValue(Collections.emptySet());
				}
			}

			@Override
			protected List<SubscriberEntity> getSubscribers() {
				// Returns null, so no subscriber list is supplied by this panel.
				return null;
			}
		};
		// Starts the filter on the current day, matching the today-only data that attach loads.
		panelFilter.setDateFilterToCurrentDay();
		
		windowForwards = new ForwardsWindow(controller, locale) {

			private static final long serialVersionUID = -7802665342959753023L;

			// Searches around the current page first, then the whole container
			@SuppressWarnings("unchecked")
			@Override
			public boolean tableContainsRecord(long recordDetailsId) {
				if (tableRecords != null && tableRecords.getContainerDataSource() != null) {
					int pageLength = tableRecords.getPageLength();
					final Object pageFirstItemId = tableRecords.getCurrentPageFirstItemId();
					Object currentItemId = pageFirstItemId;
					try {
						// from firstItem down
						for (int i = 0; i < 2*pageLength; i++) {
							// Unboxes the Long id before comparing with ==, so ids are compared by
							// value.
							if (((Long)tableRecords.getItem(currentItemId).getItemProperty("recordDetailsId").getValue()) == recordDetailsId) {
								return true;
							}
							currentItemId = tableRecords.nextItemId(currentItemId);
						}
					} catch (Exception e) { LOGGER.warning("tableContainsRecord1: " + e.getClass().getName() + "/" + e.getMessage()); }
					try {
						// from firstItem up
						currentItemId = pageFirstItemId;
						for (int i = 0; i < pageLength; i++) {
							if (((Long)tableRecords.getItem(currentItemId).getItemProperty("recordDetailsId").getValue()) == recordDetailsId) {
								return true;
							}
							currentItemId = tableRecords.prevItemId(currentItemId);
						}
					} catch (Exception e) { LOGGER.warning("tableContainsRecord2: " + e.getClass().getName() + "/" + e.getMessage()); }
					try {
						// through all
						for (final Object itemID : tableRecords.getContainerDataSource().getItemIds()) {
							if (((Long)tableRecords.getItem(itemID).getItemProperty("recordDetailsId").getValue()) == recordDetailsId) {
								return true;
							}
						}
					} catch (Exception e) { LOGGER.warning("tableContainsRecord3: " + e.getClass().getName() + "/" + e.getMessage()); }
				}
				return false;
			}

			@SuppressWarnings("unchecked")
			@Override
			public void moveAndSelect(long recordDetailsId) {
				if (tableRecords != null && tableRecords.getContainerDataSource() != null) {
					int pageLength = tableRecords.getPageLength();
					final Object pageFirstItemId = tableRecords.getCurrentPageFirstItemId();
					Object currentItemId = pageFirstItemId;
					try {
						// from firstItem down
						for (int i = 0; i < 2*pageLength; i++) {
							if (((Long)tableRecords.getItem(currentItemId).getItemProperty("recordDetailsId").getValue()) == recordDetailsId) {
								tableRecords.setValue(new HashSet<Object>(Arrays.asList(currentItemId)));
								tableRecords.setCurrentPageFirstItemId(currentItemId);
								// Removing the window from its parent closes it; the table
								// selection is already set by this point.
								windowForwards.getParent().removeWindow(windowForwards);
								return;
							} 
							currentItemId = tableRecords.nextItemId(currentItemId);
						}
					} catch (Exception e) { LOGGER.warning("moveAndSelect1: " + e.getClass().getName() + "/" + e.getMessage()); }
					try {
						// from firstItem up
						currentItemId = pageFirstItemId;
						for (int i = 0; i < pageLength; i++) {
							if (((Long)tableRecords.getItem(currentItemId).getItemProperty("recordDetailsId").getValue()) == recordDetailsId) {
								tableRecords.setValue(new HashSet<Object>(Arrays.asList(currentItemId)));
								tableRecords.setCurrentPageFirstItemId(currentItemId);
								windowForwards.getParent().removeWindow(windowForwards);
								return;
							}
							currentItemId = tableRecords.prevItemId(currentItemId);
						}
					} catch (Exception e) { LOGGER.warning("moveAndSelect2: " + e.getClass().getName() + "/" + e.getMessage()); }
					try {
						// through all
						for (final Object itemID : tableRecords.getContainerDataSource().getItemIds()) {
							if (((Long)tableRecords.getItem(itemID).getItemProperty("recordDetailsId").getValue()) == recordDetailsId) {
								tableRecords.setValue(new HashSet<Object>(Arrays.asList(itemID)));
								tableRecords.setCurrentPageFirstItemId(itemID);
								windowForwards.getParent().removeWindow(windowForwards);
								return;
							}
						}
					} catch (Exception e) { LOGGER.warning("moveAndSelect3: " + e.getClass().getName() + "/" + e.getMessage()); }
				}
			}

			@Override
			public void downloadSelected(Long[] rids) {
				// Firefox older than 18 gets the download in the same frame
				String frame = "_blank";
				if (((WebApplicationContext)getApplication().getContext()).getBrowser().isFirefox()) {
					if (((WebApplicationContext)getApplication().getContext()).getBrowser().getBrowserMajorVersion() < 18) {
						frame = "_self";
					}
				}
				for (final long recordId : rids) {
					StreamResource streamResource = new StreamResource(controller.downloadRecordFile(recordId, 0, -1),
					controller.getDownloadRecordFilename(recordId, DATE_FORMAT), getApplication());
					streamResource.setCacheTime(0);
					streamResource.setMIMEType("application/octet-stream");
					// Content-Disposition "attachment" makes the browser save the stream as a file
					// under the generated name instead of showing it.
					streamResource.getStream().setParameter("Content-Disposition", "attachment; filename="+ streamResource.getFilename());
					getParent().getWindow().open(streamResource, frame);
				}
			}

			@Override
			public int getCodec(long rid) {
				// Delegates to the controller.
				return controller.getCodec(rid);
			}
		};
		
		// Print window created once here and refilled on each print.
		windowPrint = new PrintWindow(locale);
		
		// Builds all widgets and the layout; it relies on the fields assigned above.
		initComponents();
		
		// Replaces the placeholder captions set at field initialisation with texts from the
		// locale's bundle.
		actionDateFrom.setCaption(RESBUNDLE.getString("UserPanel.actionDateFrom"));
		actionDateTo.setCaption(RESBUNDLE.getString("UserPanel.actionDateTo"));
		actionDuration.setCaption(RESBUNDLE.getString("UserPanel.actionDuration"));
		actionSrcNr.setCaption(RESBUNDLE.getString("UserPanel.actionSrcNr"));
		actionDestNr.setCaption(RESBUNDLE.getString("UserPanel.actionDestNr"));
		actionSrcDesc.setCaption(RESBUNDLE.getString("UserPanel.actionSrcDesc"));
		actionDestDesc.setCaption(RESBUNDLE.getString("UserPanel.actionDestDesc"));
		// Header captions are wrapped in bold/underline markup around the translated text.
		actionHeader1.setCaption("<b><u>" + RESBUNDLE.getString("UserPanel.actionHeader1") + "</u></b>");
		actionHeader2.setCaption("<b><u>" +RESBUNDLE.getString("UserPanel.actionHeader2") + "</u></b>");
	}

    // Initializations of all visual components
	private void initComponents() {

		// Created empty; tableRecordsValueChanged later swaps in a player bound to the selected
		// record.
		audioObj = new MyAudio();
		audioObj.setCaption(null);
		audioObj.setShowControls(true);

		tableRecords = new Table();
		tableRecords.setStyleName("small");
		tableRecords.setColumnCollapsingAllowed(false);
		tableRecords.setColumnReorderingAllowed(false);
		tableRecords.setEditable(false);
		tableRecords.setFooterVisible(false);
		tableRecords.setImmediate(true);
		// With multi-select the table value is a Set of item ids, which is why every handler below
		// checks for a Set.
		tableRecords.setMultiSelect(true);
		tableRecords.setNullSelectionAllowed(true);
		tableRecords.setPageLength(15);
		// Cache rate for rows the table loads beyond the visible page of 15.
		tableRecords.setCacheRate(1.5);
		tableRecords.setWidth("100%");
		tableRecords.setSelectable(true);
		tableRecords.setWriteThrough(true);
		// Each generated column has the same id as a container property, so the generators read
		// the raw value through that id and show the formatted form.
		tableRecords.addGeneratedColumn("datetime", columngeneratorDate);
		tableRecords.addGeneratedColumn("duration", columngeneratorDuration);
		tableRecords.addGeneratedColumn("recordtype", columngeneratorRecordtype);
		tableRecords.addGeneratedColumn("forward", columngeneratorForward);
		// Hidden until attach has successfully loaded data into the table.
		tableRecords.setVisible(false);
		tableRecords.addListener(new Property.ValueChangeListener() {

			private static final long serialVersionUID = 8288563462744278705L;

			@Override
			public void valueChange(Property.ValueChangeEvent event) {
				tableRecordsValueChanged(event);
			}
		});
		tableRecords.addActionHandler(new Action.Handler() {

			private static final long serialVersionUID = -2816125991627516892L;

			@Override
			public void handleAction(Action action, Object sender, Object target) {
				// The client's selection, sent with the action, undoes the right click's one.
				if (target != null) tableRecords.setValue(new HashSet<Object>(Arrays.asList(target)));
				tableRecordsActionHandle(action);
			}

			@Override
			public Action[] getActions(Object target, Object sender) {
				// Offers the same menu for every row and for empty space alike.
				return actions;
			}
		});
		tableRecords.addListener(new ItemClickEvent.ItemClickListener() {

			private static final long serialVersionUID = 1046020563867097449L;

			@Override
			public void itemClick(ItemClickEvent event) {
				tableRecordsItemClicked(event);
			}
		});
		
		datefieldPlayFrom = new PopupDateField();
		datefieldPlayFrom.setInputPrompt(RESBUNDLE.getString("FilterPanel.datefieldFrom"));
		datefieldPlayFrom.setResolution(PopupDateField.RESOLUTION_SEC);
		datefieldPlayFrom.setImmediate(true);
		datefieldPlayFrom.setDateFormat(((SimpleDateFormat)DATE_FORMAT).toPattern());
		datefieldPlayFrom.setParseErrorMessage(
				RESBUNDLE.getString("FilterPanel.fromParser") + " (" + ((SimpleDateFormat)DATE_FORMAT).toPattern() + ")");
		datefieldPlayFrom.addValidator(new AbstractValidator(RESBUNDLE.getString("UserPanel.datefieldPlayFrom.validator")) {

			private static final long serialVersionUID = 7778326826547654682L;

			@Override
			public boolean isValid(Object value) {
				// Accepts only dates within the selected record's range, with both ends included;
				// when either bound has not been set yet, or the value is not a Date, validation
				// fails.
				if (dateMinOption != null && dateMaxOption != null && value != null && value instanceof Date) {
					return ((Date)value).compareTo(dateMaxOption) <= 0 && ((Date)value).compareTo(dateMinOption) >= 0;
				} else
					return false;
			}
		});
		datefieldPlayFrom.setValidationVisible(true);
		
		// Start of the partial-download range; its three validators require it to lie within the
		// record, to be before the end field and to be at most three days before it.
		datefieldDownloadFrom = new PopupDateField();
		datefieldDownloadFrom.setInputPrompt(RESBUNDLE.getString("FilterPanel.datefieldFrom"));
		datefieldDownloadFrom.setResolution(PopupDateField.RESOLUTION_SEC);
		datefieldDownloadFrom.setImmediate(true);
		datefieldDownloadFrom.setDateFormat(((SimpleDateFormat)DATE_FORMAT).toPattern());
		datefieldDownloadFrom.setParseErrorMessage(
				RESBUNDLE.getString("FilterPanel.fromParser") + " (" + ((SimpleDateFormat)DATE_FORMAT).toPattern() + ")");
		datefieldDownloadFrom.addValidator(new AbstractValidator(RESBUNDLE.getString("UserPanel.datefieldDownloadFrom.validator.1")) {

			private static final long serialVersionUID = 1254092201027888444L;

			@Override
			public boolean isValid(Object value) {
				if (dateMinOption != null && dateMaxOption != null && value != null && value instanceof Date) {
					return ((Date)value).compareTo(dateMaxOption) <= 0 && ((Date)value).compareTo(dateMinOption) >= 0;
				} else
					return false;
			}
		});
		// Requires the start to be strictly earlier than the end field's date; equal dates fail.
		datefieldDownloadFrom.addValidator(new AbstractValidator(RESBUNDLE.getString("UserPanel.datefieldDownloadFrom.validator.2")) {

			private static final long serialVersionUID = -4010072260411451862L;

			@Override
			public boolean isValid(Object value) {
				if (datefieldDownloadTo.getValue() != null && datefieldDownloadTo.getValue() instanceof Date && value != null && value instanceof Date) {
					if (((Date)value).compareTo((Date)datefieldDownloadTo.getValue()) < 0)
						return true;
					else
						return false;
				} else
					return false;
			}
		});
		datefieldDownloadFrom.addValidator(new AbstractValidator(RESBUNDLE.getString("UserPanel.datefieldDownloadFrom.validator.3")) {

			private static final long serialVersionUID = 7988855048834574636L;

			@Override
			public boolean isValid(Object value) {
				if (datefieldDownloadTo.getValue() != null && datefieldDownloadTo.getValue() instanceof Date && value != null && value instanceof Date) {
					// 3*24*60*60*1000L is 259,200,000 ms, so a span of exactly three days passes
					// and one millisecond more fails.
					if ((((Date)datefieldDownloadTo.getValue()).getTime() - ((Date)value).getTime()) <= 3*24*60*60*1000L)
						return true;
					else
						return false;
				} else
					return false;
			}
		});
		datefieldDownloadFrom.setValidationVisible(true);
		
		// End of the partial-download range; it mirrors the start field's checks from the other
		// side.
		datefieldDownloadTo = new PopupDateField();
		datefieldDownloadTo.setInputPrompt(RESBUNDLE.getString("FilterPanel.datefieldFrom"));
		datefieldDownloadTo.setResolution(PopupDateField.RESOLUTION_SEC);
		datefieldDownloadTo.setImmediate(true);
		datefieldDownloadTo.setDateFormat(((SimpleDateFormat)DATE_FORMAT).toPattern());
		datefieldDownloadTo.setParseErrorMessage(
				RESBUNDLE.getString("FilterPanel.fromParser") + " (" + ((SimpleDateFormat)DATE_FORMAT).toPattern() + ")");
		datefieldDownloadTo.addValidator(new AbstractValidator(RESBUNDLE.getString("UserPanel.datefieldDownloadTo.validator.1")) {

			private static final long serialVersionUID = 280810573097247588L;

			@Override
			public boolean isValid(Object value) {
				if (dateMinOption != null && dateMaxOption != null && value != null && value instanceof Date) {
					return ((Date)value).compareTo(dateMaxOption) <= 0 && ((Date)value).compareTo(dateMinOption) >= 0;
				} else
					return false;
			}
		});
		datefieldDownloadTo.addValidator(new AbstractValidator(RESBUNDLE.getString("UserPanel.datefieldDownloadTo.validator.2")) {

			private static final long serialVersionUID = 7230657083146551867L;

			@Override
			public boolean isValid(Object value) {
				if (datefieldDownloadFrom.getValue() != null && datefieldDownloadFrom.getValue() instanceof Date && value != null && value instanceof Date) {
					// Requires the start field's date to be strictly before this value, so an
					// empty range is rejected.
					if (((Date)datefieldDownloadFrom.getValue()).compareTo((Date)value) < 0)
						return true;
					else
						return false;
				} else
					return false;
			}
		});
		datefieldDownloadTo.addValidator(new AbstractValidator(RESBUNDLE.getString("UserPanel.datefieldDownloadTo.validator.3")) {

			private static final long serialVersionUID = -1819916024306020864L;

			@Override
			public boolean isValid(Object value) {
				if (datefieldDownloadFrom.getValue() != null && datefieldDownloadFrom.getValue() instanceof Date && value != null && value instanceof Date) {
					if (((Date)value).getTime() - ((Date)datefieldDownloadFrom.getValue()).getTime() <= 3*24*60*60*1000L)
						return true;
					else
						return false;
				} else
					return false;
			}
		});
		datefieldDownloadTo.setValidationVisible(true);
		
		// Disabled until a single row is selected, and hidden in attach for users without download
		// rights.
		buttonDownload = new Button();
		buttonDownload.setDescription(RESBUNDLE.getString("UserPanel.buttonDownload.tooltip"));
		buttonDownload.setStyleName("big");
		buttonDownload.addStyleName("myPlayButtonRadius");
		buttonDownload.setIcon(new ThemeResource("../agent/images/download.png"));
		buttonDownload.setEnabled(false);
		buttonDownload.addListener(new Button.ClickListener() {
			
			private static final long serialVersionUID = -5947953444089928356L;

			@Override
			public void buttonClick(Button.ClickEvent event) {
				buttonDownloadClicked(event);
			}
		});
		buttonDownloadOptions = new PopupButton();
		buttonDownloadOptions.setStyleName("big");
		buttonDownloadOptions.addStyleName("myPopupButtonRadius");
		buttonDownloadOptions.setEnabled(false);
		// Opening the popup fills both date fields from the selected record, see
		// buttonDownloadOptionsPopupVisibility.
		buttonDownloadOptions.addPopupVisibilityListener(new PopupButton.PopupVisibilityListener() {
			
			private static final long serialVersionUID = 4430717131447433106L;

			@Override
			public void popupVisibilityChange(PopupButton.PopupVisibilityEvent event) {
				buttonDownloadOptionsPopupVisibility(event);
			}
		});
		buttonDownloadOptions.addListener(new Button.ClickListener() {
			
			private static final long serialVersionUID = 4415902065255782211L;

			@Override
			public void buttonClick(Button.ClickEvent event) {
				// A click on the popup button opens the popup.
				buttonDownloadOptions.setPopupVisible(true);
			}
		});
		
		Label labelFromDownload = new Label(RESBUNDLE.getString("FilterPanel.labelFrom"));
		Label labelToDownload = new Label(RESBUNDLE.getString("FilterPanel.labelTo"));
		// Confirms the range entered in the popup; buttonDownloadOptionClicked checks the fields
		// before downloading.
		buttonDownloadOption = new Button();
		buttonDownloadOption.setDescription(RESBUNDLE.getString("UserPanel.buttonDownload.tooltip"));
		buttonDownloadOption.setStyleName("big");
		buttonDownloadOption.setIcon(new ThemeResource("../agent/images/download.png"));
		buttonDownloadOption.setImmediate(true);
		buttonDownloadOption.addListener(new Button.ClickListener() {
			
			private static final long serialVersionUID = -2069778806561441847L;

			@Override
			public void buttonClick(Button.ClickEvent event) {
				buttonDownloadOptionClicked(event);
			}
		});
		// Popup content reads left to right: label, start field, label, end field, confirm button.
		HorizontalLayout popupDownloadLayout = new HorizontalLayout();
		popupDownloadLayout.setSizeUndefined();
		popupDownloadLayout.setSpacing(true);
		popupDownloadLayout.setMargin(true);
		popupDownloadLayout.addStyleName("popupContentButton");
		popupDownloadLayout.addComponent(labelFromDownload);
		popupDownloadLayout.setComponentAlignment(labelFromDownload, Alignment.MIDDLE_LEFT);
		popupDownloadLayout.addComponent(datefieldDownloadFrom);
		popupDownloadLayout.setComponentAlignment(datefieldDownloadFrom, Alignment.MIDDLE_LEFT);
		popupDownloadLayout.addComponent(labelToDownload);
		popupDownloadLayout.setComponentAlignment(labelToDownload, Alignment.MIDDLE_LEFT);
		popupDownloadLayout.addComponent(datefieldDownloadTo);
		popupDownloadLayout.setComponentAlignment(datefieldDownloadTo, Alignment.MIDDLE_LEFT);
		popupDownloadLayout.addComponent(buttonDownloadOption);
		popupDownloadLayout.setComponentAlignment(buttonDownloadOption, Alignment.MIDDLE_LEFT);
		buttonDownloadOptions.setComponent(popupDownloadLayout);
		// Puts the plain download button and its options popup side by side with no gap.
		HorizontalLayout layoutButtonDownload = new HorizontalLayout();
		layoutButtonDownload.setMargin(false);
		layoutButtonDownload.setSpacing(false);
		layoutButtonDownload.addComponent(buttonDownload);
		layoutButtonDownload.addComponent(buttonDownloadOptions);
		
		HorizontalLayout layoutAudioObj = new HorizontalLayout();
		layoutAudioObj.setSpacing(true);
		layoutAudioObj.setImmediate(true);
		layoutAudioObj.addComponent(audioObj);
		layoutAudioObj.setComponentAlignment(audioObj, Alignment.MIDDLE_LEFT);
		
		// Next and previous stay disabled until exactly one row is selected.
		buttonNext = new Button();
		buttonNext.setDescription(RESBUNDLE.getString("UserPanel.buttonNext.tooltip"));
		buttonNext.setStyleName("big");
		buttonNext.setIcon(new ThemeResource("../agent/images/next.png"));
		buttonNext.setEnabled(false);
		buttonNext.addListener(new Button.ClickListener() {
			
			private static final long serialVersionUID = 6760043297751547151L;

			@Override
			public void buttonClick(Button.ClickEvent event) {
				buttonNextClicked();
			}
		});

		buttonPrev = new Button();
		buttonPrev.setDescription(RESBUNDLE.getString("UserPanel.buttonPrev.tooltip"));
		buttonPrev.setStyleName("big");
		buttonPrev.setIcon(new ThemeResource("../agent/images/prev.png"));
		buttonPrev.setEnabled(false);
		buttonPrev.addListener(new Button.ClickListener() {
			
			private static final long serialVersionUID = -3708428002937989395L;

			@Override
			public void buttonClick(Button.ClickEvent event) {
				buttonPrevClicked();
			}
		});
		
		buttonPrint = new Button();
		buttonPrint.setDescription(RESBUNDLE.getString("UserPanel.buttonPrint.tooltip"));
		buttonPrint.setStyleName("big");
		buttonPrint.setIcon(new ThemeResource("../agent/images/print.png"));
		buttonPrint.setEnabled(true);
		// Disabled on click so a second click cannot start another print while one runs;
		// buttonPrintClicked re-enables it in its finally block.
		buttonPrint.setDisableOnClick(true);
		buttonPrint.setImmediate(true);
		buttonPrint.addListener(new Button.ClickListener() {
			
			private static final long serialVersionUID = 2884827348230528081L;

			@Override
			public void buttonClick(Button.ClickEvent event) {
				buttonPrintClicked();
			}
		});
		
		filterNotification = new NotificationComponent(RESBUNDLE.getString("UserPanel.warning"),
				"<class style=\"color:red;\">" + RESBUNDLE.getString("UserPanel.onlyCurrentDay") + "</class>",
				RESBUNDLE.getString("UserPanel.close")) {

			private static final long serialVersionUID = 2954652023521620842L;

			@Override
			public void buttonClicked(Button.ClickEvent event) {
				// Cookie lifetime is 365*24*60*60 = 31,536,000 seconds, so the notice stays hidden
				// for a year for this user.
				AgentClientApplication.setCookie(COOKIE_FNC, "1", 365*24*60*60);
				filterNotification.setVisible(false);
			}
		};
		filterNotification.setWidth("100%");
		// Shown only while this user's cookie is not set.
		filterNotification.setVisible(!AgentClientApplication.isCookieSet(COOKIE_FNC));

        refresher = new Refresher();
        // Polling stays off (interval 0) until attach has data to refresh.
        refresher.setRefreshInterval(0L);
		
        HorizontalLayout layoutControls = new HorizontalLayout();
        layoutControls.setSpacing(true);
        layoutControls.setImmediate(true);
        layoutControls.addComponent(layoutAudioObj);
        layoutControls.setComponentAlignment(layoutAudioObj, Alignment.MIDDLE_LEFT);
        layoutControls.addComponent(buttonPrev);
        layoutControls.setComponentAlignment(buttonPrev, Alignment.MIDDLE_LEFT);
        layoutControls.addComponent(buttonNext);
        layoutControls.setComponentAlignment(buttonNext, Alignment.MIDDLE_LEFT);
        layoutControls.addComponent(layoutButtonDownload);
        layoutControls.setComponentAlignment(layoutButtonDownload, Alignment.MIDDLE_LEFT);
        layoutControls.addComponent(buttonPrint);
        layoutControls.setComponentAlignment(buttonPrint, Alignment.MIDDLE_LEFT);
        // Grid with one column and two rows, of which only the first is filled.
        GridLayout layoutGridControls = new GridLayout(1, 2);
        layoutGridControls.setMargin(true);
        layoutGridControls.setSizeUndefined();
        layoutGridControls.addComponent(layoutControls);
        layoutGridControls.setComponentAlignment(layoutControls, Alignment.TOP_CENTER);
        CssLayout layoutShadow = new CssLayout();
        layoutShadow.setStyleName("box-shadow");
        layoutShadow.setMargin(true);
        layoutShadow.addComponent(layoutGridControls);
		
		// Titled panel wrapping the records table.
		Panel panelTable = new Panel(RESBUNDLE.getString("UserPanel.panelTable"));
		panelTable.setStyleName("light");
		panelTable.addComponent(tableRecords);
		// Footer row holding an external link that opens in a new window.
		HorizontalLayout layoutSolletec = new HorizontalLayout();
		layoutSolletec.setMargin(false, false, true, true);
		layoutSolletec.addComponent(new Link("\u00a9 ACME", new ExternalResource("http://www.vendor.example"), "_blank", -1, -1, Window.BORDER_DEFAULT));
		VerticalLayout layoutMain = new VerticalLayout();
		layoutMain.setSizeUndefined();
		layoutMain.setSpacing(true);
		layoutMain.setWidth("100%");
		layoutMain.setMargin(false, true, true, true);
		layoutMain.addComponent(panelFilter);
		layoutMain.setComponentAlignment(panelFilter, Alignment.TOP_CENTER);
		layoutMain.addComponent(filterNotification);
		layoutMain.setComponentAlignment(filterNotification, Alignment.TOP_CENTER);
		layoutMain.addComponent(panelTable);
		layoutMain.setComponentAlignment(panelTable, Alignment.TOP_CENTER);
		layoutMain.addComponent(layoutShadow);
		layoutMain.setComponentAlignment(layoutShadow, Alignment.TOP_CENTER);
        layoutMain.addComponent(layoutSolletec);
        // The refresher sits in the layout like any other component; its interval and listener are
        // set in attach.
        layoutMain.addComponent(refresher);
		
		setContent(layoutMain);
	}

	@Override
	public void attach() {
		super.attach();
		controller.setApplication(getApplication());
		controller.setFileRoot(getApplication().getContext().getBaseDirectory());
		if (!((UserEntity)(getApplication().getUser())).getDownload()) {
			buttonDownload.setVisible(false);
			buttonDownloadOptions.setVisible(false);
		}
		EntityContainer<RecordDetailsEntity> container = controller.createDataSource();
		if (container != null) {
			if (controller.showTodayDataSource(container, ((UserEntity)(getApplication().getUser())).getUid())) {
				tableRecords.setContainerDataSource(container);
				// The visible column ids must match the container's property ids and the generated
				// column ids; their order matches the headers below.
				tableRecords.setVisibleColumns(new Object[] { "datetime", "src", "srcDesc", "dest", "destDesc", "duration", "fwd", "recordtype", "forward" });
				tableRecords.setColumnHeaders(new String[] { 
						RESBUNDLE.getString("UserPanel.tableheader.datetime"), 
						RESBUNDLE.getString("UserPanel.tableheader.src"), 
						RESBUNDLE.getString("UserPanel.tableheader.srcDesc"),
						RESBUNDLE.getString("UserPanel.tableheader.dest"),
						RESBUNDLE.getString("UserPanel.tableheader.destDesc"),
						RESBUNDLE.getString("UserPanel.tableheader.duration"),
						RESBUNDLE.getString("UserPanel.tableheader.fwd"),
						RESBUNDLE.getString("UserPanel.tableheader.recordtype"),
						"" });
				tableRecords.setVisible(true);
				tableRecords.setColumnWidth("recordtype", 12);
				tableRecords.setColumnWidth("forward", 72);
				windowForwards.setPrivNumbers(controller.getSubscribersNumbers(((UserEntity)(getApplication().getUser())).getUid()));
				// Polling starts only after the table has a data source, which the refresh
				// listener needs.
				refresher.setRefreshInterval(REFRESH_INTERVAL);
				refresher.addListener(refreshingListener);
			} else {
				tableRecords.setContainerDataSource(null);
				setVisible(false);
			}
		} else {
			setVisible(false);
		}
	}
	
	@Override
	public void disposeOccured() {
		if (refresher != null) refresher.removeListener(refreshingListener);
		if (panelFilter != null) panelFilter.dispose();
		if (controller != null) controller.close();
	}
	
	/**
	 * Handles three cases of the selection set. Empty: playback pauses and the record buttons are
	 * disabled. One row: a notice is shown if the recording is damaged, the download buttons
	 * follow the user's download right, next/previous are enabled and the player is rebuilt for
	 * that record. Several rows: the options popup and next/previous are disabled, while
	 * buttonDownload keeps its previous state, so callDownload can fetch every selected row.
	 */
	protected void tableRecordsValueChanged(Property.ValueChangeEvent event) {
		if (event.getProperty().getValue() == null ||
				!(event.getProperty().getValue() instanceof Set) ||
				((Set<?>)event.getProperty().getValue()).size() <= 0) {
			audioObj.pause();
			buttonDownload.setEnabled(false);
			buttonDownloadOptions.setEnabled(false);
			buttonNext.setEnabled(false);
			buttonPrev.setEnabled(false);
		} else if (((Set<?>)event.getProperty().getValue()).size() == 1) {
			// The loop only takes the single element of the set and stops after it.
			for (Iterator<?> iterator = ((Set<?>)event.getProperty().getValue()).iterator(); iterator.hasNext();) {
				final Object itemId = iterator.next();				
				final long rid = ((Long)tableRecords.getItem(itemId).getItemProperty("recordDetailsId").getValue());
				if (controller.isCorrupted(rid)) {
					Window.Notification notification = new Window.Notification(RESBUNDLE.getString("UserPanel.notification.damaged"), Window.Notification.TYPE_TRAY_NOTIFICATION);
					notification.setDelayMsec(200);
					notification.setPosition(Window.Notification.POSITION_CENTERED);
					this.getWindow().showNotification(notification);
				}				
				buttonDownload.setEnabled(((UserEntity)(getApplication().getUser())).getDownload());
				buttonDownloadOptions.setEnabled(((UserEntity)(getApplication().getUser())).getDownload());
				buttonNext.setEnabled(true);
				buttonPrev.setEnabled(true);
				Resource streamResource = controller.getRecordFile(rid, getApplication(), DATE_FORMAT);
				// The old player is removed from its layout and a new MyAudio with the record's
				// stream is added to the same layout at the same alignment.
				HorizontalLayout audioParent = (HorizontalLayout)audioObj.getParent();
				audioParent.removeComponent(audioObj);
				audioObj = new MyAudio();
				audioObj.setCaption(null);
				audioObj.setSource(streamResource);
				audioParent.addComponent(audioObj);
				audioParent.setComponentAlignment(audioObj, Alignment.MIDDLE_LEFT);
				break;
			}
		} else {
			buttonDownloadOptions.setEnabled(false);
			buttonNext.setEnabled(false);
			buttonPrev.setEnabled(false);
		}
	}
	
	/**
	 * A right click selects only that row, so the context menu actions act on the row that was
	 * clicked.
	 */
	protected void tableRecordsItemClicked(ItemClickEvent event) {
		if (event.getButton() == ItemClickEvent.BUTTON_RIGHT && event.getItemId() != null) {
			tableRecords.setValue(new HashSet<Object>(Arrays.asList(event.getItemId())));			
		}
	}

	/**
	 * Each action needs exactly one selected row and copies one of its values into the filter
	 * panel: the start time to the from or to date, the duration, or a number or description as
	 * the search phrase. Other selections and the header actions change nothing.
	 */
	protected void tableRecordsActionHandle(Action action) {
		if (action == actionDateFrom) {
			Object value = tableRecords.getValue();
			if (value != null && value instanceof Set && ((Set<?>)value).size() == 1) {
				for (Iterator<?> iterator = ((Set<?>)value).iterator(); iterator.hasNext();) {
					final Object itemId = iterator.next();
					final Date date = (Date)tableRecords.getItem(itemId).getItemProperty("datetime").getValue();
					panelFilter.setDateFrom(date);
				    break;
				}
			}			
		} else if (action == actionDateTo) {
			Object value = tableRecords.getValue();
			if (value != null && value instanceof Set && ((Set<?>)value).size() == 1) {
				for (Iterator<?> iterator = ((Set<?>)value).iterator(); iterator.hasNext();) {
					final Object itemId = iterator.next();
					final Date date = (Date)tableRecords.getItem(itemId).getItemProperty("datetime").getValue();
					panelFilter.setDateTo(date);
				    break;
				}
			}			
		} else if (action == actionDuration) {
			Object value = tableRecords.getValue();
			if (value != null && value instanceof Set && ((Set<?>)value).size() == 1) {
				for (Iterator<?> iterator = ((Set<?>)value).iterator(); iterator.hasNext();) {
					final Object itemId = iterator.next();
					try {
						// A missing or non-integer duration is ignored and the filter is left as
						// it was.
						int duration = (Integer)tableRecords.getItem(itemId).getItemProperty("duration").getValue();
						panelFilter.setDuration(duration);
					} catch (Exception e) { }
				    break;
				}				
			}
		} else if (action == actionSrcNr) {
			Object value = tableRecords.getValue();
			if (value != null && value instanceof Set && ((Set<?>)value).size() == 1) {
				for (Iterator<?> iterator = ((Set<?>)value).iterator(); iterator.hasNext();) {
					final Object itemId = iterator.next();
					final String phrase = tableRecords.getItem(itemId).getItemProperty("src").getValue().toString();
					panelFilter.setPhrase(phrase);
				    break;
				}
			}			
		} else if (action == actionDestNr) {
			Object value = tableRecords.getValue();
			if (value != null && value instanceof Set && ((Set<?>)value).size() == 1) {
				for (Iterator<?> iterator = ((Set<?>)value).iterator(); iterator.hasNext();) {
					final Object itemId = iterator.next();
					final String phrase = tableRecords.getItem(itemId).getItemProperty("dest").getValue().toString();
					panelFilter.setPhrase(phrase);
				    break;
				}				
			}
		} else if (action == actionSrcDesc) {
			Object value = tableRecords.getValue();
			if (value != null && value instanceof Set && ((Set<?>)value).size() == 1) {
				for (Iterator<?> iterator = ((Set<?>)value).iterator(); iterator.hasNext();) {
					final Object itemId = iterator.next();
					final String phrase = tableRecords.getItem(itemId).getItemProperty("srcDesc").getValue().toString();
					panelFilter.setPhrase(phrase);
				    break;
				}
			}			
		} else if (action == actionDestDesc) {
			Object value = tableRecords.getValue();
			if (value != null && value instanceof Set && ((Set<?>)value).size() == 1) {
				for (Iterator<?> iterator = ((Set<?>)value).iterator(); iterator.hasNext();) {
					final Object itemId = iterator.next();
					final String phrase = tableRecords.getItem(itemId).getItemProperty("destDesc").getValue().toString();
					panelFilter.setPhrase(phrase);
				    break;
				}				
			}
		}
	}
	
	/**
	 * Polling is paused while the print window is filled so the container is not reloaded
	 * mid-iteration. The print window gets every item id of the table, is registered with the
	 * application and opened in a new browser window, and its script prints after 1.5 s and then
	 * closes it. The finally block restores polling and re-enables the button even when filling
	 * fails.
	 */
	protected void buttonPrintClicked() {
		refresher.setRefreshInterval(0);
		getWindow().showNotification(RESBUNDLE.getString("UserPanel.buttonPrint.tooltip"));
		try {
			windowPrint.clearGrid();
			for (Object itemId : tableRecords.getItemIds()) {
				windowPrint.addItem(tableRecords.getItem(itemId));
			}
			windowPrint.prepareGrid();
			getApplication().addWindow(windowPrint);
			getWindow().open(new ExternalResource(windowPrint.getURL()), "_blank");
			windowPrint.executeJavaScript("setTimeout(function(){ print(); self.close(); }, 1500);");
		} finally {
			refresher.setRefreshInterval(REFRESH_INTERVAL);
			buttonPrint.setEnabled(true);
		}		
	}
	
	protected void buttonDownloadClicked(Button.ClickEvent event) {
		// skip 0 and duration -1 request each selected record in full.
		callDownload(event, 0, -1);
	}

	/**
	 * skip is the offset in seconds from the start of the recording and duration the length in
	 * seconds, with -1 for the rest of the file. A failure while reading the user's right is
	 * ignored and the download goes ahead. Each selected row is opened as its own download stream.
	 */
	protected void callDownload(Button.ClickEvent event, int skip, int duration) {
		// Only users with download permission may download files
		try {
			if (!((UserEntity)(getApplication().getUser())).getDownload()) return;
		} catch (Exception e) { }

		Object value = tableRecords.getValue();
		if (value != null && value instanceof Set) {
			// One slot per selected row; the ids are collected before any stream is opened.
			long[] recordDetailsId = new long[((Set<?>)value).size()];
			int idx = 0;
			for (Iterator<?> iterator = ((Set<?>)value).iterator(); iterator.hasNext();) {
				final Object val = iterator.next();
				recordDetailsId[idx] = (Long)tableRecords.getItem(val).getItemProperty("recordDetailsId").getValue();
				idx++;
			}

			// Firefox older than 18 gets the download in the same frame
			String frame = "_blank";
			if (((WebApplicationContext)getApplication().getContext()).getBrowser().isFirefox()) {
				if (((WebApplicationContext)getApplication().getContext()).getBrowser().getBrowserMajorVersion() < 18) {
					frame = "_self";
				}
			}
			for (long recordId : recordDetailsId) {
				StreamResource streamResource = new StreamResource(controller.downloadRecordFile(recordId, skip, duration),
					controller.getDownloadRecordFilename(recordId, DATE_FORMAT), getApplication());
				streamResource.setCacheTime(0);
				streamResource.setMIMEType("application/octet-stream");
				streamResource.getStream().setParameter("Content-Disposition", "attachment; filename="+ streamResource.getFilename());
				// Streams open from the window of the clicked button, which works for both the
				// plain and the popup download button.
				event.getComponent().getWindow().open(streamResource, frame);
			}
		}
	}
	
	/**
	 * Fills the popup from the first row in the selection: the minimum is the record's start and
	 * the maximum is the start plus the absolute duration in seconds. Example: a record at
	 * 10:00:00 lasting 95 s gives 10:00:00 to 10:01:35, and both fields are set to these bounds.
	 * The range validators read dateMinOption and dateMaxOption, so they pass only after this has
	 * run.
	 */
	protected void buttonDownloadOptionsPopupVisibility(PopupButton.PopupVisibilityEvent event) {
		if (event.isPopupVisible()) {		
			Object value = tableRecords.getValue();
			if (value != null && value instanceof Set) {
				for (Iterator<?> iterator = ((Set<?>)value).iterator(); iterator.hasNext();) {
					final Object val = iterator.next();
					final Date date = (Date)tableRecords.getItem(val).getItemProperty("datetime").getValue();
					final Integer duration = (Integer)tableRecords.getItem(val).getItemProperty("duration").getValue();
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(date);
					calendar.add(Calendar.SECOND, Math.abs(duration));
					dateMinOption = date;
					dateMaxOption = calendar.getTime();
					datefieldDownloadFrom.setValue(dateMinOption);
					datefieldDownloadTo.setValue(dateMaxOption);
					break;
				}
			}
		}
	}
	
	/**
	 * When the fields still hold the record's full range, the whole file is downloaded; otherwise
	 * skip and duration are derived in seconds. Example: with the record starting at 10:00:00, a
	 * from of 10:00:30 and a to of 10:01:00 give skip 30 and duration 30. The int cast applies to
	 * the millisecond difference before the division; the three-day limit is 259,200,000 ms, which
	 * fits an int.
	 */
	protected void buttonDownloadOptionClicked(Button.ClickEvent event) {
		// Both dates must lie within the selected record, in order, and at most three days apart
		if ( datefieldDownloadFrom.isValid() && datefieldDownloadTo.isValid() && 
				datefieldDownloadFrom.getValue() != null && datefieldDownloadTo.getValue() != null) {
			if (!((Date)datefieldDownloadFrom.getValue()).equals(dateMinOption) || !((Date)datefieldDownloadTo.getValue()).equals(dateMaxOption)) {
				int skip = (int)(((Date)datefieldDownloadFrom.getValue()).getTime() - dateMinOption.getTime()) / 1000;
				int duration = (int)(((Date)datefieldDownloadTo.getValue()).getTime() - ((Date)datefieldDownloadFrom.getValue()).getTime()) / 1000;
				callDownload(event, skip, duration);
			} else
				callDownload(event, 0, -1);
			// The popup closes only after a download; with invalid or empty fields it stays open
			// and shows the validation messages.
			buttonDownloadOptions.setPopupVisible(false);
		}
	}
	
	/**
	 * Treats the item ids as consecutive Integer indices and selects the one before the first id
	 * in the set. Example: 5 becomes 4; 0 gives -1, which is put back to 0, so the selection stays
	 * on the first row.
	 */
	protected void buttonPrevClicked() {
		Object value = tableRecords.getValue();
		if (value != null && value instanceof Set) {
			if (((Set<?>)value).size() > 0) {
				Integer firstItem = null;
				for (Iterator<?> iterator = ((Set<?>)value).iterator(); iterator.hasNext();) {
					final Object item = iterator.next();
					firstItem = (Integer)item;
				    break;
				}
				if (firstItem != null) firstItem = firstItem-1;
				if (firstItem < 0 || tableRecords.getItem(firstItem) == null) firstItem = firstItem+1;
				tableRecords.setValue(new HashSet<Object>(Arrays.asList(firstItem)));
			}
		}
	}
	
	/**
	 * Takes the last id in the set's iteration order and selects the next index; when the table
	 * has no item with that id, the selection stays on the current row. Example: 7 becomes 8 if
	 * item 8 exists, otherwise stays 7.
	 */
	protected void buttonNextClicked() {
		Object value = tableRecords.getValue();
		if (value != null && value instanceof Set) {
			if (((Set<?>)value).size() > 0) {
				Integer lastItem = null;
				for (Iterator<?> iterator = ((Set<?>)value).iterator(); iterator.hasNext();) {
					final Object item = iterator.next();
					lastItem = (Integer)item;
				}
				if (lastItem != null) lastItem = lastItem+1;
				if (tableRecords.getItem(lastItem) == null) lastItem = lastItem-1;
				tableRecords.setValue(new HashSet<Object>(Arrays.asList(lastItem)));
			}
		}
	}
}
