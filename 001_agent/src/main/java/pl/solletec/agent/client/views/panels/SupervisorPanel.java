/*
 * A Vaadin panel that lists the logged-in user's call recordings in a paged, multi-select table,
 * plays the selected one and offers download, partial download, print, previous/next stepping and
 * filtering. The constructor sets the locale-dependent fields, then builds the filter panel and
 * forwards window as anonymous subclasses whose callbacks reach back into the shared table and
 * UserController, then lays out every component in initComponents. attach, which runs once the
 * panel has an application, binds the controller, loads today's records into an EntityContainer
 * and starts a 15-second Refresher. Selection changes decide which buttons are enabled and which
 * audio source is loaded, while the refresh listener reloads the container and keeps the page
 * position and selection. disposeOccured removes the refresh listener and closes the filter panel
 * and controller.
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
import java.util.logging.Level;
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
 * Supervisor view of the recordings: table, player, download and print controls, plus a filter
 * panel above them; it also receives the dispose notification so it can release its controller.
 */
@SuppressWarnings("serial")
public class SupervisorPanel extends Panel implements DisposeListener{
	
	private static final long serialVersionUID = 5649710893480685040L;
	
	private static final Logger LOGGER = Logger.getLogger(SupervisorPanel.class.getName());
	
	/**
	 * 15 * 1000 = 15000 ms between refreshes; the refresher runs at 0 (idle) until attach sets
	 * this value, and printing drops it to 0 for the length of the print.
	 */
	private final long REFRESH_INTERVAL = 15*1000l;
	
	/**
	 * Per-user cookie name, e.g. user name "u1" gives "u1_FNC"; while that cookie exists the
	 * filter notification stays hidden.
	 */
	private final String COOKIE_FNC; // filter_notification_closed
	
	/**
	 * Bundle for the constructor's locale; every caption, header, tooltip and notification text in
	 * this panel comes from it.
	 */
	final ResourceBundle RESBUNDLE;
	
	/**
	 * Medium date and time format for the locale, used for table cells, file names and the
	 * oldest-record label; initComponents casts it to SimpleDateFormat to reuse its pattern in the
	 * date fields.
	 */
	private final DateFormat DATE_FORMAT;
	
	/**
	 * Multi-select table whose value is a Set of item ids; most handlers below act only when that
	 * set holds exactly one id.
	 */
	private Table tableRecords;
	private MyAudio audioObj;
	private Button buttonNext;
	private Button buttonPrev;
	private Button buttonDownload;
	private Button buttonDownloadOption;
	private Button buttonPrint;
	private PopupButton buttonDownloadOptions;
	private PopupDateField datefieldPlayFrom;
	private PopupDateField datefieldDownloadFrom;
	private PopupDateField datefieldDownloadTo;
	private Label labelOldestRecord;
	private Label labelWorkMode;
	private Refresher refresher;
	
	/**
	 * Filter panel whose callbacks, overridden in the constructor, rewrite the query of the
	 * table's container.
	 */
	private final FilterPanel panelFilter;
	
	/**
	 * Forwards window for a record; getParent() == null means it is not currently shown.
	 */
	final ForwardsWindow windowForwards;
	
	/**
	 * Single print window that buttonPrintClicked clears and refills on each print.
	 */
	private final PrintWindow windowPrint;
	
	/**
	 * Shows the "datetime" property through DATE_FORMAT; any exception, for instance from a null
	 * or non-Date value, gives an empty cell instead of breaking the table render.
	 */
	private Table.ColumnGenerator columngeneratorDate = new Table.ColumnGenerator() {
		@Override
		public Object generateCell(Table source, Object itemId, Object columnId) {
			try {
				if (source == null || itemId == null)
					return "";
				Item item = source.getItem(itemId);
				if (item == null)
					return "";
				Date date = (Date) item.getItemProperty(columnId).getValue();
				return DATE_FORMAT.format(date);
			} catch (Exception e) {
				e.printStackTrace();
				return "";
			}
		}
	};
	
	/**
	 * Renders a duration in seconds as hh:mm:ss, or a localized text for negative values; a null
	 * value fails on unboxing and ends in the catch as an empty cell.
	 */
	private Table.ColumnGenerator columngeneratorDuration = new Table.ColumnGenerator() {
		@Override
		public Object generateCell(Table source, Object itemId, Object columnId) {
			try {
				if (source == null || itemId == null)
					return "";
				Item item = source.getItem(itemId);
				if (item == null)
					return "";
				Integer duration = (Integer) item.getItemProperty(columnId).getValue();
				// Worked example: 3725 s gives hours 3725/3600 = 1, mins (3725%3600)/60 = 125/60 =
				// 2, secs 125%60 = 5, so "01:02:05"; 0 gives "00:00:00".
				if (duration >= 0) {
					int hours = duration / 3600;
					int mins = (duration % 3600) / 60;
					int secs = (duration % 3600) % 60;
					return String.format("%02d:%02d:%02d", hours, mins, secs);
				} else {
					return RESBUNDLE.getString("UserPanel.table.duration");
				}
			} catch (Exception e) {
				e.printStackTrace();
				return "";
			}
		}
	};
	
	/**
	 * Marks only ON_DEMAND_RETAIN records with a dot; every other type, or a missing item, gets an
	 * empty cell.
	 */
	private Table.ColumnGenerator columngeneratorRecordtype = new Table.ColumnGenerator() {
		@Override
		public Object generateCell(Table source, Object itemId, Object columnId) {
			try {
				if (source == null || itemId == null)
					return "";
				Item item = source.getItem(itemId);
				if (item == null)
					return "";
				RECORD_TYPE recordType = (RECORD_TYPE) item.getItemProperty(columnId).getValue();
				if (recordType == RECORD_TYPE.ON_DEMAND_RETAIN)
					return "●";
				return "";
			} catch (Exception e) {
				e.printStackTrace();
				return "";
			}
		}
	};
	
	/**
	 * Adds a Details button only for records with more than one forward (0 or 1 leaves the cell
	 * empty); the record's recordDetailsId is captured as a final local so the click handler can
	 * use it later.
	 */
	private Table.ColumnGenerator columngeneratorForward = new Table.ColumnGenerator() {
		@Override
		public Object generateCell(Table source, Object itemId, Object columnId) {
			try {
				if (source == null || itemId == null)
					return "";
				Item item = source.getItem(itemId);
				if (item == null)
					return "";
				Integer forwards = (Integer) item.getItemProperty(columnId).getValue();
				final long recordDetailsId = (Long) item.getItemProperty("recordDetailsId").getValue();
				if (forwards <= 1) {
					return "";
				} else {
					Button buttonDetails = new Button(RESBUNDLE.getString("UserPanel.table.buttonDetails"));
					buttonDetails.setStyleName("small");
					buttonDetails.addListener(new Button.ClickListener() {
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
		// Opens the forwards window only if it is not already open, so repeated clicks do not add
		// it twice; it is attached first and then given its data source and record id.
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
	
	/**
	 * Start and end of the recording chosen when the download-options popup opens; the date field
	 * validators accept only values in this inclusive range and reject everything while either is
	 * still null.
	 */
	private Date dateMinOption;
	private Date dateMaxOption;
	
	/**
	 * Warning that the table starts with only the current day's records; its close button stores
	 * the cookie that keeps it hidden.
	 */
	private NotificationComponent filterNotification;
	
	/**
	 * Context menu actions; these captions are replaced with bundle texts at the end of the
	 * constructor.
	 */
	private final Action actionDateFrom    = new Action("data od");
	private final Action actionDateTo      = new Action("data do");
	private final Action actionDuration    = new Action("rozmowa d\ufffdu\ufffdsza ni\ufffd");
	private final Action actionSrcNr       = new Action("numer wywo\ufffduj\ufffdcy");
	private final Action actionDestNr      = new Action("numer wywo\ufffdywany");
	private final Action actionSrcDesc     = new Action("opis nr wywo\ufffduj\ufffdcego");
	private final Action actionDestDesc    = new Action("opis nr wywo\ufffduj\ufffdcego");
	
	private final Action actionHeader1 = new Action("<b><u>Wstaw jako kryterium filtru:</u></b>");
	private final Action actionHeader2 = new Action("<b><u>Wstaw kryterium numer lub opis:</u></b>");

	/**
	 * Menu order: each header action comes before its group; tableRecordsActionHandle has no
	 * branch for the headers, so choosing one does nothing.
	 */
	private Action[] actions = new Action[] {actionHeader1, actionDateFrom, actionDateTo, actionDuration,
			actionHeader2, actionSrcNr, actionSrcDesc, actionDestNr, actionDestDesc};
	
	/**
	 * One controller per panel, shared by the table container, the filter callbacks and the
	 * forwards window; disposeOccured closes it.
	 */
	UserController controller = new UserController();
	
	/**
	 * Reloads the EntityContainer on every refresher tick. The first item of the current page and
	 * the selection are read before refresh() and written back after it, so the user stays on the
	 * same page with the same rows selected; each step has its own try so one failure does not
	 * stop the others.
	 */
	private Refresher.RefreshListener refreshListener = new Refresher.RefreshListener() {
		@Override
		public void refresh(Refresher source) {
			if (tableRecords != null && tableRecords.getContainerDataSource() != null
					&& tableRecords.getContainerDataSource() instanceof EntityContainer<?>) {
				Object pageFirstItemId = null;
				Object selectedItemId = null;
				try {
					pageFirstItemId = tableRecords.getCurrentPageFirstItemId();
				} catch (Exception e) {
				}
				try {
					selectedItemId = tableRecords.getValue();
				} catch (Exception e) {
				}
				// ArgumentException and NullPointerException from the reload are swallowed, and
				// the table keeps what it last showed until the next tick.
				try {
					((EntityContainer<?>)tableRecords.getContainerDataSource()).refresh();
				} catch (ArgumentException e) {
				} catch (NullPointerException e) {
				}
				try {
					if (pageFirstItemId != null) {
						tableRecords.setCurrentPageFirstItemId(pageFirstItemId);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					if (selectedItemId != null) {
						tableRecords.setValue(selectedItemId);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Runs on every tick, even when the table has no EntityContainer, so the oldest-record
			// and work-mode labels keep updating.
			refreshOldestRecordInfo();
		}
	};
	
	/* simple constructor */
	public SupervisorPanel() {
		// Default locale and empty user name, which makes the cookie name just "_FNC".
		this(Locale.getDefault(),"");
	}
	
	/* build initial layout */
	public SupervisorPanel(Locale locale, String userName) {
		// Must be set before initComponents, which reads the cookie to decide whether the
		// notification is shown.
		COOKIE_FNC = userName + "_FNC";
		setStyleName("light");
		setSizeFull();
		// DATE_FORMAT and RESBUNDLE must exist before initComponents runs, since it reads both
		// while building the date fields and labels.
		DATE_FORMAT = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.MEDIUM, SimpleDateFormat.MEDIUM, locale);
		RESBUNDLE = ResourceBundle.getBundle("pl.solletec.agent.client.i18n.messages", locale);
		// Filter callbacks push the criteria into the controller, which rewrites the container
		// query; they do nothing before attach has set a container.
		panelFilter = new FilterPanel(locale) {
			@Override
			protected void filter(Date from, Date to, String phrase, String duration, boolean external,
					boolean internal, String[] subscribers) {
				if (tableRecords.getContainerDataSource() != null) {
					controller.filterDataSource((EntityContainer<?>) tableRecords.getContainerDataSource(),
							((UserEntity)getApplication().getUser()).getUid(), from, to, phrase, duration, external, internal, subscribers);
					// Clearing the selection fires tableRecordsValueChanged with an empty set,
					// which pauses the audio and disables the record buttons, so no button points
					// at a row that the new filter may have dropped.
					tableRecords.setValue(Collections.EMPTY_SET);
				}
			}
			@Override
			protected void showAll() {
				if (tableRecords.getContainerDataSource() != null) {
					// Show-all resets the date filter to today so the filter panel matches what
					// showTodayDataSource loads.
					panelFilter.setDateFilterToCurrentDay();
					controller.showTodayDataSource((EntityContainer<?>) tableRecords.getContainerDataSource(),
							((UserEntity)getApplication().getUser()).getUid());
					tableRecords.setValue(Collections.EMPTY_SET);
				}
			}
			@Override
			protected List<SubscriberEntity> getSubscribers() {
				if (controller != null) {
					// Subscribers are looked up by the logged-in user's uid; the array is wrapped
					// with Arrays.asList for the filter panel.
					return Arrays.asList(controller.getSubscribersEntities(((UserEntity)getApplication().getUser()).getUid()));
				} else
					return null;
			}
		};
		// Starts on the current day to match the today-only data that attach loads.
		panelFilter.setDateFilterToCurrentDay();
		// The forwards window calls back into this panel to check for, jump to and download
		// records shown in the table.
		windowForwards = new ForwardsWindow(controller,locale) {
			@Override
			public boolean tableContainsRecord(long recordDetailsId) {
				if (tableRecords == null || tableRecords.getContainerDataSource() == null)
					return false;
				else {
					int pageLength = tableRecords.getPageLength();
					Object pageFirstItemId = tableRecords.getCurrentPageFirstItemId();
					Object currentItemId = pageFirstItemId;
					try {
						for (int i=0; i<2*pageLength; i++) {
							if (((Long) tableRecords.getItem(currentItemId).
									getItemProperty("recordDetailsId").getValue()).longValue() == recordDetailsId) {
								return true;
							} else {
								currentItemId = tableRecords.nextItemId(currentItemId);
							}
						}
					} catch (Exception e) {
						LOGGER.warning("tableContainsRecord1: "+e.getClass().getName()+"/"+e.getMessage());
					}
					try {
						currentItemId = pageFirstItemId;
						for (int i=0; i<pageLength; i++) {
							if (((Long) tableRecords.getItem(currentItemId).
									getItemProperty("recordDetailsId").getValue()).longValue() == recordDetailsId) {
								return true;
							} else {
								currentItemId = tableRecords.prevItemId(currentItemId);
							}
						}
					} catch (Exception e) {
						LOGGER.warning("tableContainsRecord2: "+e.getClass().getName()+"/"+e.getMessage());
					}
					try {
						for (Object itemID : tableRecords.getContainerDataSource().getItemIds()) {
							if (((Long) tableRecords.getItem(itemID).
									getItemProperty("recordDetailsId").getValue()).longValue() == recordDetailsId) {
								return true;
							}
						}
						return false;
					} catch (Exception e) {
						LOGGER.warning("tableContainsRecord3: "+e.getClass().getName()+"/"+e.getMessage());
						return false;
					}
				}
			}
			@Override
			public void moveAndSelect(long recordDetailsId) {
				if (tableRecords == null || tableRecords.getContainerDataSource() == null)
					return;
				else {
					int pageLength = tableRecords.getPageLength();
					Object pageFirstItemId = tableRecords.getCurrentPageFirstItemId();
					Object currentItemId = pageFirstItemId;
					try {
						for (int i=0; i<2*pageLength; i++) {
							if (((Long) tableRecords.getItem(currentItemId).
									getItemProperty("recordDetailsId").getValue()).longValue() == recordDetailsId) {
								tableRecords.setValue(new HashSet<Object>(Arrays.asList(currentItemId)));
								tableRecords.setCurrentPageFirstItemId(currentItemId);
								windowForwards.getParent().removeWindow(windowForwards);
								return;
							} else {
								currentItemId = tableRecords.nextItemId(currentItemId);
							}
						}
					} catch (Exception e) {
						LOGGER.warning("moveAndSelect1: "+e.getClass().getName()+"/"+e.getMessage());
					}
					try {
						currentItemId = pageFirstItemId;
						for (int i=0; i<pageLength; i++) {
							if (((Long) tableRecords.getItem(currentItemId).
									getItemProperty("recordDetailsId").getValue()).longValue() == recordDetailsId) {
								tableRecords.setValue(new HashSet<Object>(Arrays.asList(currentItemId)));
								tableRecords.setCurrentPageFirstItemId(currentItemId);
								windowForwards.getParent().removeWindow(windowForwards);
								return;
							} else {
								currentItemId = tableRecords.prevItemId(currentItemId);
							}
						}
					} catch (Exception e) {
						LOGGER.warning("moveAndSelect2: "+e.getClass().getName()+"/"+e.getMessage());
					}
					try {
						for (Object itemID : tableRecords.getContainerDataSource().getItemIds()) {
							if (((Long) tableRecords.getItem(itemID).
									getItemProperty("recordDetailsId").getValue()).longValue() == recordDetailsId) {
								tableRecords.setValue(new HashSet<Object>(Arrays.asList(itemID)));
								tableRecords.setCurrentPageFirstItemId(itemID);
								windowForwards.getParent().removeWindow(windowForwards);
								return;
							}
						}
					} catch (Exception e) {
						LOGGER.warning("moveAndSelect3: "+e.getClass().getName()+"/"+e.getMessage());
					}
				}
			}
			@Override
			public void downloadSelected(Long[] rids) {
				String frame = "_blank";
				// Firefox below major version 18 gets the stream in "_self"; Firefox 18 and later
				// and other browsers get "_blank". Example: Firefox 17 gives "_self", Firefox 20
				// gives "_blank".
				if (((WebApplicationContext)getApplication().getContext()).getBrowser().isFirefox()
						&& (((WebApplicationContext)getApplication().getContext()).getBrowser().getBrowserMajorVersion() < 18)) {
					frame = "_self";
				}
				for (long recordId : rids) {
					StreamResource streamResource = new StreamResource(
							controller.downloadRecordFile(recordId, 0, -1),
								controller.getDownloadRecordFilename(recordId, DATE_FORMAT),
									getApplication());
					// Cache time 0, the octet-stream type and an attachment Content-Disposition
					// header make the browser save the file under the controller's file name
					// instead of showing it.
					streamResource.setCacheTime(0);
					streamResource.setMIMEType("application/octet-stream");
					streamResource.getStream().setParameter(
							"Content-Disposition", "attachment; filename="+streamResource.getFilename());
					getParent().getWindow().open(streamResource, frame);
				}
			}
			@Override
			public int getCodec(long rid) {
				return controller.getCodec(rid);
			}
		};
		// Created once here and reused for every print.
		windowPrint = new PrintWindow(locale);
		// Components are built before the action captions are replaced; the Action objects already
		// exist as fields, so the order between these two steps does not matter to the menu.
		initComponents();
		actionDateFrom.setCaption(RESBUNDLE.getString("UserPanel.actionDateFrom"));
		actionDateTo.setCaption(RESBUNDLE.getString("UserPanel.actionDateTo"));
		actionDuration.setCaption(RESBUNDLE.getString("UserPanel.actionDuration"));
		actionSrcNr.setCaption(RESBUNDLE.getString("UserPanel.actionSrcNr"));
		actionDestNr.setCaption(RESBUNDLE.getString("UserPanel.actionDestNr"));
		actionSrcDesc.setCaption(RESBUNDLE.getString("UserPanel.actionSrcDesc"));
		actionDestDesc.setCaption(RESBUNDLE.getString("UserPanel.actionDestDesc"));
		// Headers keep the bold, underlined HTML wrapping of their initial captions.
		actionHeader1.setCaption("<b><u>"+RESBUNDLE.getString("UserPanel.actionHeader1")+"</u></b>");
		actionHeader2.setCaption("<b><u>"+RESBUNDLE.getString("UserPanel.actionHeader2")+"</u></b>");
	}
	
	/**
	 * Builds every component and the layout tree. Nothing here touches the application, which is
	 * available only from attach: the table stays hidden and the refresher idle until attach gives
	 * them data and an interval.
	 */
	private void initComponents() {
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
		// Multi-select with null selection allowed makes the table value a Set of item ids,
		// possibly empty, which every handler below checks.
		tableRecords.setMultiSelect(true);
		tableRecords.setNullSelectionAllowed(true);
		// Page length 15 also bounds the forwards window search: 30 items forward and 15 back.
		tableRecords.setPageLength(15);
		tableRecords.setCacheRate(1.5);
		tableRecords.setWidth("100%");
		tableRecords.setSelectable(true);
		tableRecords.setWriteThrough(true);
		// Generated columns whose ids match container properties show formatted values in place of
		// the raw ones.
		tableRecords.addGeneratedColumn("datetime", columngeneratorDate);
		tableRecords.addGeneratedColumn("duration", columngeneratorDuration);
		tableRecords.addGeneratedColumn("recordtype", columngeneratorRecordtype);
		tableRecords.addGeneratedColumn("forward", columngeneratorForward);
		// Table is set to visible after sorting columns properly
		tableRecords.setVisible(false);
		tableRecords.addListener(new Table.ValueChangeListener() {
			@Override
			public void valueChange(Property.ValueChangeEvent event) {
				tableRecordsValueChanged(event);
			}
		});
		// Every row gets the same context menu.
		tableRecords.addActionHandler(new Action.Handler() {
			@Override
			public void handleAction(Action action, Object sender, Object target) {
				// The client's selection, sent with the action, undoes the right click's one.
				if (target != null) tableRecords.setValue(new HashSet<Object>(Arrays.asList(target)));
				tableRecordsActionHandle(action);
			}
			@Override
			public Action[] getActions(Object target, Object sender) {
				return actions;
			}
		});
		// A right click selects only the clicked row, so the context menu actions, which need
		// exactly one selected item, have a single target.
		tableRecords.addListener(new ItemClickEvent.ItemClickListener() {
			@Override
			public void itemClick(ItemClickEvent event) {
				tableRecordsItemClicked(event);
			}
		});
		
		// Start field for playback, limited by its validator to the selected recording's time
		// span.
		datefieldPlayFrom = new PopupDateField();
		datefieldPlayFrom.setInputPrompt(RESBUNDLE.getString("FilterPanel.datefieldFrom"));
		datefieldPlayFrom.setResolution(PopupDateField.RESOLUTION_SEC);
		datefieldPlayFrom.setImmediate(true);
		// The field pattern comes from DATE_FORMAT so typed dates use the same format as the table
		// cells.
		datefieldPlayFrom.setDateFormat(((SimpleDateFormat) DATE_FORMAT).toPattern());
		datefieldPlayFrom.setParseErrorMessage(RESBUNDLE.getString("FilterPanel.fromParser")+" ("+((SimpleDateFormat) DATE_FORMAT).toPattern()+")");
		datefieldPlayFrom.addValidator(new AbstractValidator(RESBUNDLE.getString("UserPanel.datefieldPlayFrom.validator")) {
			@Override
			public boolean isValid(Object value) {
				// Inclusive range check, e.g. with a record from 10:00:00 to 10:02:05 both ends
				// pass and 10:02:06 fails; false while the bounds are unset.
				if (dateMinOption != null && dateMaxOption != null
						&& value != null && value instanceof Date) {
					return ((Date) value).compareTo(dateMaxOption) <= 0
							&& ((Date) value).compareTo(dateMinOption) >= 0;
				} return false;
			}
		});
		datefieldPlayFrom.setValidationVisible(true);
		
		// Start of a partial download. Three validators must all pass: the date lies inside the
		// recording, it is strictly before the end field, and it is at most 72 hours before it.
		datefieldDownloadFrom = new PopupDateField();
		datefieldDownloadFrom.setInputPrompt(RESBUNDLE.getString("FilterPanel.datefieldFrom"));
		datefieldDownloadFrom.setResolution(PopupDateField.RESOLUTION_SEC);
		datefieldDownloadFrom.setImmediate(true);
		datefieldDownloadFrom.setDateFormat(((SimpleDateFormat) DATE_FORMAT).toPattern());
		datefieldDownloadFrom.setParseErrorMessage(RESBUNDLE.getString("FilterPanel.fromParser")+" ("+((SimpleDateFormat) DATE_FORMAT).toPattern()+")");
		datefieldDownloadFrom.addValidator(new AbstractValidator(RESBUNDLE.getString("UserPanel.datefieldDownloadFrom.validator.1")) {
			@Override
			public boolean isValid(Object value) {
				if (dateMinOption != null && dateMaxOption != null
						&& value != null && value instanceof Date) {
					return ((Date) value).compareTo(dateMaxOption) <= 0
							&& ((Date) value).compareTo(dateMinOption) >= 0;
				} return false;
			}
		});
		// Equal start and end fail here; an empty end field also makes the start invalid.
		datefieldDownloadFrom.addValidator(new AbstractValidator(RESBUNDLE.getString("UserPanel.datefieldDownloadFrom.validator.2")) {
			@Override
			public boolean isValid(Object value) {
				if (datefieldDownloadTo.getValue() != null && datefieldDownloadTo.getValue() instanceof Date
						&& value != null && value instanceof Date) {
					if (((Date) value).compareTo((Date) datefieldDownloadTo.getValue()) < 0) {
						return true;
					} return false;
				} return false;
			}
		});
		datefieldDownloadFrom.addValidator(new AbstractValidator(RESBUNDLE.getString("UserPanel.datefieldDownloadFrom.validator.3")) {
			@Override
			public boolean isValid(Object value) {
				if (datefieldDownloadTo.getValue() != null && datefieldDownloadTo.getValue() instanceof Date
						&& value != null && value instanceof Date) {
					// At most 72 hours between "from" and "to": 72 * 3600 * 1000 = 259200000 ms,
					// which still fits in int.
					if (((Date) datefieldDownloadTo.getValue()).getTime() - ((Date) value).getTime() <= 72 * 3600 * 1000) {
						return true;
					} return false;
				} return false;
			}
		});
		datefieldDownloadFrom.setValidationVisible(true);
		
		// End of a partial download, validated to mirror the start field: inside the recording,
		// strictly after the start and within 72 hours of it.
		datefieldDownloadTo = new PopupDateField();
		datefieldDownloadTo.setInputPrompt(RESBUNDLE.getString("FilterPanel.datefieldFrom"));
		datefieldDownloadTo.setResolution(PopupDateField.RESOLUTION_SEC);
		datefieldDownloadTo.setImmediate(true);
		datefieldDownloadTo.setDateFormat(((SimpleDateFormat) DATE_FORMAT).toPattern());
		datefieldDownloadTo.setParseErrorMessage(RESBUNDLE.getString("FilterPanel.fromParser")+" ("+((SimpleDateFormat) DATE_FORMAT).toPattern()+")");
		datefieldDownloadTo.addValidator(new AbstractValidator(RESBUNDLE.getString("UserPanel.datefieldDownloadTo.validator.1")) {
			@Override
			public boolean isValid(Object value) {
				if (dateMinOption != null && dateMaxOption != null
						&& value != null && value instanceof Date) {
					return ((Date) value).compareTo(dateMaxOption) <= 0
							&& ((Date) value).compareTo(dateMinOption) >= 0;
				} return false;
			}
		});
		datefieldDownloadTo.addValidator(new AbstractValidator(RESBUNDLE.getString("UserPanel.datefieldDownloadTo.validator.2")) {
			@Override
			public boolean isValid(Object value) {
				if (datefieldDownloadFrom.getValue() != null && datefieldDownloadFrom.getValue() instanceof Date
						&& value != null && value instanceof Date) {
					if (((Date) datefieldDownloadFrom.getValue()).compareTo((Date) value) < 0) {
						return true;
					} return false;
				} return false;
			}
		});
		datefieldDownloadTo.addValidator(new AbstractValidator(RESBUNDLE.getString("UserPanel.datefieldDownloadTo.validator.3")) {
			@Override
			public boolean isValid(Object value) {
				if (datefieldDownloadFrom.getValue() != null && datefieldDownloadFrom.getValue() instanceof Date
						&& value != null && value instanceof Date) {
					// Example: start 10:00:00 and end exactly three days later differ by 259200000
					// ms and pass; one second later fails.
					if (((Date) value).getTime() - ((Date) datefieldDownloadFrom.getValue()).getTime() <= 72 * 3600 * 1000) {
						return true;
					} return false;
				} return false;
			}
		});
		datefieldDownloadTo.setValidationVisible(true);
		
		// Plain download of every selected record; disabled until a selection enables it.
		buttonDownload = new Button();
		buttonDownload.setDescription(RESBUNDLE.getString("UserPanel.buttonDownload.tooltip"));
		buttonDownload.setStyleName("big");
		buttonDownload.addStyleName("myPlayButtonRadius");
		buttonDownload.setIcon(new ThemeResource("../agent/images/download.png"));
		buttonDownload.setEnabled(false);
		buttonDownload.addListener(new Button.ClickListener() {
			@Override
			public void buttonClick(Button.ClickEvent event) {
				buttonDownloadClicked(event);
			}
		});
		
		// Popup for a partial download; opening it fills the two date fields from the selected
		// record through buttonDownloadOptionsPopupVisibility.
		buttonDownloadOptions = new PopupButton();
		buttonDownloadOptions.setStyleName("big");
		buttonDownloadOptions.addStyleName("myPopupButtonRadius");
		buttonDownloadOptions.setEnabled(false);
		buttonDownloadOptions.addPopupVisibilityListener(new PopupButton.PopupVisibilityListener() {
			@Override
			public void popupVisibilityChange(PopupButton.PopupVisibilityEvent event) {
				buttonDownloadOptionsPopupVisibility(event);
			}
		});
		// A click on the button itself also opens the popup.
		buttonDownloadOptions.addListener(new Button.ClickListener() {			
			@Override
			public void buttonClick(Button.ClickEvent event) {
				buttonDownloadOptions.setPopupVisible(true);
			}
		});
		Label labelFromDownload = new Label(RESBUNDLE.getString("FilterPanel.labelFrom"));
		Label labelToDownload = new Label(RESBUNDLE.getString("FilterPanel.labelTo"));
		// Confirms the partial download; buttonDownloadOptionClicked turns the chosen range into a
		// skip and duration in seconds.
		buttonDownloadOption = new Button();
		buttonDownloadOption.setDescription(RESBUNDLE.getString("UserPanel.buttonDownload.tooltip"));
		buttonDownloadOption.setStyleName("big");
		buttonDownloadOption.setIcon(new ThemeResource("../agent/images/download.png"));
		buttonDownloadOption.setImmediate(true);
		buttonDownloadOption.addListener(new Button.ClickListener() {
			@Override
			public void buttonClick(Button.ClickEvent event) {
				buttonDownloadOptionClicked(event);
			}
		});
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
		HorizontalLayout layoutButtonDownload = new HorizontalLayout();
		layoutButtonDownload.setMargin(false);
		layoutButtonDownload.setSpacing(false);
		layoutButtonDownload.addComponent(buttonDownload);
		layoutButtonDownload.addComponent(buttonDownloadOptions);
		
		// Next and previous move a single selection by one item id; both stay disabled unless
		// exactly one row is selected.
		buttonNext = new Button();
		buttonNext.setDescription(RESBUNDLE.getString("UserPanel.buttonNext.tooltip"));
		buttonNext.setStyleName("big");
		buttonNext.setIcon(new ThemeResource("../agent/images/next.png"));
		buttonNext.setEnabled(false);
		buttonNext.addListener(new Button.ClickListener() {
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
		// The button disables itself on click, which blocks a second print while one is running;
		// buttonPrintClicked enables it again in its finally block.
		buttonPrint.setDisableOnClick(true);
		buttonPrint.setImmediate(true);
		buttonPrint.addListener(new Button.ClickListener() {
			@Override
			public void buttonClick(Button.ClickEvent event) {
				buttonPrintClicked();
			}
		});

		labelOldestRecord = new Label();
		labelOldestRecord.setWidth("100%");
		labelOldestRecord.setStyleName("small");
		
		labelWorkMode = new Label(RESBUNDLE.getString("AdminPanel.labelWorkMode"));
		labelWorkMode.setWidth("100%");
		labelWorkMode.setStyleName("small");
		labelWorkMode.setVisible(false);
		
		// The message text is HTML styled red.
		filterNotification = new NotificationComponent(RESBUNDLE.getString("UserPanel.warning"),
				"<class style=\"color:red;\">"+RESBUNDLE.getString("UserPanel.onlyCurrentDay")+"</class>",
				RESBUNDLE.getString("UserPanel.close"))
		{
			@Override
			public void buttonClicked(Button.ClickEvent event) {
				// 365 * 24 * 60 * 60 = 31536000 seconds; once the cookie is set, later panels for
				// the same user start with the notification hidden.
				AgentClientApplication.setCookie(COOKIE_FNC,"1",365*24*60*60); // 1 year
				filterNotification.setVisible(false);
			}
		};
		filterNotification.setWidth("100%");
		filterNotification.setVisible(!AgentClientApplication.isCookieSet(COOKIE_FNC));
		
		// Interval 0 keeps the refresher idle until attach sets REFRESH_INTERVAL and adds the
		// listener.
		refresher = new Refresher();
		refresher.setRefreshInterval(0l);
		
		HorizontalLayout layoutAudioObj = new HorizontalLayout();
		layoutAudioObj.setSpacing(true);
		layoutAudioObj.setImmediate(true);
		layoutAudioObj.addComponent(audioObj);
		layoutAudioObj.setComponentAlignment(audioObj, Alignment.MIDDLE_LEFT);
		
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
		
		GridLayout layoutGridControls = new GridLayout(1,2);
		layoutGridControls.setMargin(true);
		layoutGridControls.setSizeUndefined();
		layoutGridControls.addComponent(layoutControls);
		layoutGridControls.setComponentAlignment(layoutControls, Alignment.TOP_CENTER);
		
		CssLayout layoutShadow = new CssLayout();
		layoutShadow.setStyleName("box-shadow");
		layoutShadow.setMargin(true);
		layoutShadow.addComponent(layoutGridControls);
		
		// The oldest-record and work-mode labels sit above the table in the same panel.
		Panel panelTable = new Panel(RESBUNDLE.getString("UserPanel.panelTable"));
		panelTable.setStyleName("light");
		panelTable.addComponent(labelOldestRecord);
		panelTable.addComponent(labelWorkMode);
		panelTable.addComponent(tableRecords);
		
		HorizontalLayout layoutSolletec = new HorizontalLayout();
		layoutSolletec.setMargin(false,false,true,true);
		layoutSolletec.addComponent(new Link("© ACME", new ExternalResource("http://www.acme.example"),
				"_blank",-1,-1,Link.TARGET_BORDER_NONE));
		
		// Order from top to bottom: filter, notification, table panel, controls, footer link,
		// refresher.
		VerticalLayout layoutMain = new VerticalLayout();
		layoutMain.setSizeUndefined();
		layoutMain.setSpacing(true);
		layoutMain.setWidth("100%");
		layoutMain.setMargin(false,true,true,true);
		layoutMain.addComponent(panelFilter);
		layoutMain.setComponentAlignment(panelFilter, Alignment.TOP_CENTER);
		layoutMain.addComponent(filterNotification);
		layoutMain.setComponentAlignment(filterNotification, Alignment.TOP_CENTER);
		layoutMain.addComponent(panelTable);
		layoutMain.setComponentAlignment(panelTable, Alignment.TOP_CENTER);
		layoutMain.addComponent(layoutShadow);
		layoutMain.setComponentAlignment(layoutShadow, Alignment.TOP_CENTER);
		layoutMain.addComponent(layoutSolletec);
		// The refresher is added to the layout so its client side is rendered and can poll.
		layoutMain.addComponent(refresher);
		
		setContent(layoutMain);
	}
	
	@Override
	public void attach() {
		super.attach();
		controller.setApplication(getApplication());
		controller.setFileRoot(getApplication().getContext().getBaseDirectory());
		if (!((UserEntity)getApplication().getUser()).getDownload()) {
			buttonDownload.setVisible(false);
			buttonDownloadOptions.setVisible(false);
		}
		EntityContainer<RecordDetailsEntity> container = controller.createDataSource();
		if (container != null) {
			if (controller.showTodayDataSource(container,((UserEntity)getApplication().getUser()).getUid())) {
				tableRecords.setContainerDataSource(container);
				// The nine visible columns and the nine headers below must match one to one; the
				// last header is empty because that column only holds the Details buttons.
				tableRecords.setVisibleColumns(new Object[]{
						"datetime",
						"src",
						"srcDesc",
						"dest",
						"destDesc",
						"duration",
						"fwd",
						"recordtype",
						"forward"
				});
				tableRecords.setColumnHeaders(new String[]{
						RESBUNDLE.getString("UserPanel.tableheader.datetime"),
						RESBUNDLE.getString("UserPanel.tableheader.src"),
						RESBUNDLE.getString("UserPanel.tableheader.srcDesc"),
						RESBUNDLE.getString("UserPanel.tableheader.dest"),
						RESBUNDLE.getString("UserPanel.tableheader.destDesc"),
						RESBUNDLE.getString("UserPanel.tableheader.duration"),
						RESBUNDLE.getString("UserPanel.tableheader.fwd"),
						RESBUNDLE.getString("UserPanel.tableheader.recordtype"),
						""
				});
				// Shown only now that columns and headers are set.
				tableRecords.setVisible(true);
				tableRecords.setColumnWidth("recordtype", 12);
				tableRecords.setColumnWidth("forward", 72);
				// The forwards window gets the numbers of the user's subscribers.
				windowForwards.setPrivNumbers(controller.getSubscribersNumbers(((UserEntity)getApplication().getUser()).getUid()));
				// Refreshing starts only when the container loaded; on failure the refresher stays
				// at 0.
				refresher.setRefreshInterval(REFRESH_INTERVAL);
				refresher.addListener(refreshListener);
			} else {
				LOGGER.log(Level.WARNING,"LOG1");
				tableRecords.setContainerDataSource(null);
				setVisible(false);
			}
		} else {
			LOGGER.log(Level.WARNING,"LOG2");
			setVisible(false);
		}
		// Runs in every case, even when the panel was hidden above.
		refreshOldestRecordInfo();
	}
	
	@Override
	public void disposeOccured() {
		if (refresher != null)
			refresher.removeListener(refreshListener);
		if (panelFilter != null)
			panelFilter.dispose();
		if (controller != null)
			controller.close();
	}

	/**
	 * Three cases. Exactly one row: warn if the recording is corrupted, enable the download
	 * buttons according to the user's right, enable next and previous, and load the recording into
	 * a new player. Several rows: disable the options popup and next/previous but leave the plain
	 * download button as it was, so it can fetch all of them. Empty or null: pause playback and
	 * disable all four buttons.
	 */
	protected void tableRecordsValueChanged(Property.ValueChangeEvent event) {
		if (event.getProperty().getValue() != null && event.getProperty().getValue() instanceof Set<?>
				&& ((Set<?>)event.getProperty().getValue()).size() > 0) {
			if (((Set<?>)event.getProperty().getValue()).size() == 1) {
				for (Iterator<?> iterator = ((Set<?>)event.getProperty().getValue()).iterator(); iterator.hasNext();) {
					Object itemId = iterator.next();
					long rid = (Long) tableRecords.getItem(itemId).getItemProperty("recordDetailsId").getValue();
					if (controller.isCorrupted(rid)) {
						// Tray notification, shown centered after a 200 ms delay.
						Window.Notification notification = new Window.Notification(RESBUNDLE.getString("UserPanel.notification.damaged"),
								Window.Notification.TYPE_TRAY_NOTIFICATION);
						notification.setDelayMsec(200);
						notification.setPosition(Window.Notification.POSITION_CENTERED);
						getWindow().showNotification(notification);
					}
					buttonDownload.setEnabled(((UserEntity)getApplication().getUser()).getDownload());
					buttonDownloadOptions.setEnabled(((UserEntity)getApplication().getUser()).getDownload());
					buttonNext.setEnabled(true);
					buttonPrev.setEnabled(true);
					Resource streamResource = controller.getRecordFile(rid, getApplication(), DATE_FORMAT);
					// The old player is taken out of its HorizontalLayout parent and a new one
					// with the new source goes back into the same layout; this needs audioObj to
					// always sit in a HorizontalLayout, as initComponents sets up.
					HorizontalLayout audioParent = (HorizontalLayout) audioObj.getParent();
					audioParent.removeComponent(audioObj);
					audioObj = new MyAudio() ;
					audioObj.setCaption(null);
					audioObj.setSource(streamResource);
					audioParent.addComponent(audioObj);
					audioParent.setComponentAlignment(audioObj, Alignment.MIDDLE_LEFT);
				}
			} else {
				buttonDownloadOptions.setEnabled(false);
				buttonNext.setEnabled(false);
				buttonPrev.setEnabled(false);
			}
		} else {
			audioObj.pause();
			buttonDownload.setEnabled(false);
			buttonDownloadOptions.setEnabled(false);
			buttonNext.setEnabled(false);
			buttonPrev.setEnabled(false);
		}
	}
	
	/**
	 * Right-click selection, whose reason is given where the listener is registered.
	 */
	protected void tableRecordsItemClicked(ItemClickEvent event) {
		if (event.getButton() == ItemClickEvent.BUTTON_RIGHT && event.getItemId() != null) {
			tableRecords.setValue(new HashSet<Object>(Arrays.asList(event.getItemId())));
		}
	}
	
	/**
	 * Each action copies one field of the single selected row into the filter panel: dates into
	 * from and to, duration into the duration criterion, numbers or descriptions into the phrase.
	 * With zero or several rows selected it returns without changes.
	 */
	protected void tableRecordsActionHandle(Action action) {
		if (action == actionDateFrom) {
			Object value = tableRecords.getValue();
			if (value != null && value instanceof Set<?>
					&& ((Set<?>)value).size() == 1) {
				for (Iterator<?> iterator = ((Set<?>)value).iterator(); iterator.hasNext();) {
					Object itemId = iterator.next();
					Date date = (Date) tableRecords.getItem(itemId).getItemProperty("datetime").getValue();
					panelFilter.setDateFrom(date);
				}
			} else
				return;
		} else if (action == actionDateTo) {
			Object value = tableRecords.getValue();
			if (value != null && value instanceof Set<?>
					&& ((Set<?>)value).size() == 1) {
				for (Iterator<?> iterator = ((Set<?>)value).iterator(); iterator.hasNext();) {
					Object itemId = iterator.next();
					Date date = (Date) tableRecords.getItem(itemId).getItemProperty("datetime").getValue();
					panelFilter.setDateTo(date);
				}
			} else
				return;
		} else if (action == actionDuration) {
			Object value = tableRecords.getValue();
			if (value != null && value instanceof Set<?>
					&& ((Set<?>)value).size() == 1) {
				for (Iterator<?> iterator = ((Set<?>)value).iterator(); iterator.hasNext();) {
					Object itemId = iterator.next();
					try {
						// A duration that cannot be read as an Integer, for example null, is
						// skipped quietly.
						int duration = (Integer) tableRecords.getItem(itemId).getItemProperty("duration").getValue();
						panelFilter.setDuration(duration);
					} catch (Exception e) {
					}
				}
			} else
				return;
		} else if (action == actionSrcNr) {
			Object value = tableRecords.getValue();
			if (value != null && value instanceof Set<?>
					&& ((Set<?>)value).size() == 1) {
				for (Iterator<?> iterator = ((Set<?>)value).iterator(); iterator.hasNext();) {
					Object itemId = iterator.next();
					String phrase = tableRecords.getItem(itemId).getItemProperty("src").getValue().toString();
					panelFilter.setPhrase(phrase);
				}
			} else
				return;
		} else if (action == actionDestNr) {
			Object value = tableRecords.getValue();
			if (value != null && value instanceof Set<?>
					&& ((Set<?>)value).size() == 1) {
				for (Iterator<?> iterator = ((Set<?>)value).iterator(); iterator.hasNext();) {
					Object itemId = iterator.next();
					String phrase = tableRecords.getItem(itemId).getItemProperty("dest").getValue().toString();
					panelFilter.setPhrase(phrase);
				}
			} else
				return;
		} else if (action == actionSrcDesc) {
			Object value = tableRecords.getValue();
			if (value != null && value instanceof Set<?>
					&& ((Set<?>)value).size() == 1) {
				for (Iterator<?> iterator = ((Set<?>)value).iterator(); iterator.hasNext();) {
					Object itemId = iterator.next();
					String phrase = tableRecords.getItem(itemId).getItemProperty("srcDesc").getValue().toString();
					panelFilter.setPhrase(phrase);
				}
			} else
				return;
		} else if (action == actionDestDesc) {
			Object value = tableRecords.getValue();
			if (value != null && value instanceof Set<?>
					&& ((Set<?>)value).size() == 1) {
				for (Iterator<?> iterator = ((Set<?>)value).iterator(); iterator.hasNext();) {
					Object itemId = iterator.next();
					String phrase = tableRecords.getItem(itemId).getItemProperty("destDesc").getValue().toString();
					panelFilter.setPhrase(phrase);
				}
			} else
				return;
		}
	}
	
	/**
	 * Pauses the refresher so the container does not reload while the rows are copied, fills the
	 * print window with every item id the table holds, adds it to the application, opens its URL
	 * in a new browser window and runs a script there that prints after 1.5 s and then closes the
	 * window. The finally block restores the interval and re-enables the button even if any step
	 * throws.
	 */
	protected void buttonPrintClicked() {
		refresher.setRefreshInterval(0l);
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

	/**
	 * Full download of the selection: skip 0 and duration -1 are passed through to
	 * downloadRecordFile unchanged.
	 */
	protected void buttonDownloadClicked(Button.ClickEvent event) {
		callDownload(event, 0, -1);
	}

	/**
	 * Reads recordDetailsId from every selected row and opens one download per id, with skip and
	 * duration passed to the controller; the frame choice and stream headers are the same as in
	 * the forwards window's downloadSelected.
	 */
	protected void callDownload(Button.ClickEvent event, int skip, int duration) {
		try {
			// Returns at once for users without the download right.
			if (!((UserEntity)getApplication().getUser()).getDownload())
				return;
		} catch (Exception e) {
		}
		Object value = tableRecords.getValue();
		if (value != null && value instanceof Set<?>) {
			long[] recordDetailsId = new long[((Set<?>)value).size()];
			int idx = 0;
			for (Object val : ((Set<?>)value)) {
				recordDetailsId[idx] = (Long) tableRecords.getItem(val).getItemProperty("recordDetailsId").getValue();
				idx++;
			}
			String frame = "_blank";
			if (((WebApplicationContext)getApplication().getContext()).getBrowser().isFirefox()
					&& (((WebApplicationContext)getApplication().getContext()).getBrowser().getBrowserMajorVersion() < 18)) {
				frame = "_self";
			}
			for (long recordId : recordDetailsId) {
				StreamResource streamResource = new StreamResource(
						controller.downloadRecordFile(recordId, skip, duration),
							controller.getDownloadRecordFilename(recordId, DATE_FORMAT),
								getApplication());
				streamResource.setCacheTime(0);
				streamResource.setMIMEType("application/octet-stream");
				streamResource.getStream().setParameter(
						"Content-Disposition", "attachment; filename="+streamResource.getFilename());
				// Each download opens in the window of the button that was clicked.
				event.getComponent().getWindow().open(streamResource, frame);
			}
		}
	}

	/**
	 * When the popup opens, the bounds are taken from the first item the selection set returns;
	 * the break stops the loop after one item. The end is start + |duration| seconds, e.g. start
	 * 10:00:00 and duration 125 give 10:02:05; the absolute value also handles the negative
	 * durations the table shows as text.
	 */
	protected void buttonDownloadOptionsPopupVisibility(PopupButton.PopupVisibilityEvent event) {
		if (event.isPopupVisible()) {
			Object value = tableRecords.getValue();
			if (value != null && value instanceof Set<?>) {
				for (Iterator<?> iterator = ((Set<?>)value).iterator(); iterator.hasNext();) {
					Object val = iterator.next();
					Date date = (Date) tableRecords.getItem(val).getItemProperty("datetime").getValue();
					Integer duration = (Integer) tableRecords.getItem(val).getItemProperty("duration").getValue();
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
	 * Acts only when both date fields pass all their validators and are non-null. An unchanged
	 * range downloads the whole file; otherwise skip and duration are whole seconds, e.g. bounds
	 * start 10:00:00, from 10:00:30 and to 10:01:30 give a skip of 30000 ms / 1000 = 30 and a
	 * duration of 60000 ms / 1000 = 60.
	 */
	protected void buttonDownloadOptionClicked(Button.ClickEvent event) {
		if (datefieldDownloadFrom.isValid() && datefieldDownloadTo.isValid()
				&& datefieldDownloadFrom.getValue() != null && datefieldDownloadTo.getValue() != null) {
			if (((Date) datefieldDownloadFrom.getValue()).equals(dateMinOption) &&
					((Date) datefieldDownloadTo.getValue()).equals(dateMaxOption)) {
				callDownload(event, 0, -1);
			} else {
				int skip = (int) (((Date) datefieldDownloadFrom.getValue()).getTime() - dateMinOption.getTime()) / 1000;
				int duration = (int) (((Date) datefieldDownloadTo.getValue()).getTime() - ((Date) datefieldDownloadFrom.getValue()).getTime()) / 1000;
				callDownload(event, skip, duration);
			}
			// The popup closes only after a request was sent; invalid input leaves it open with
			// the validation messages showing.
			buttonDownloadOptions.setPopupVisible(false);
		}
	}

	/**
	 * Treats item ids as Integer positions. It takes the first id from the selection, selects the
	 * id one lower, and stays on the same id when that would be negative or has no item, e.g. 0
	 * gives -1, which falls back to 0.
	 */
	protected void buttonPrevClicked() {
		Object value = tableRecords.getValue();
		if (value != null && value instanceof Set<?>
				&& ((Set<?>)value).size() > 0) {
			Integer firstItem = null;
			for (Iterator<?> iterator = ((Set<?>)value).iterator(); iterator.hasNext();) {
				Object item = iterator.next();
				firstItem = (Integer) item;
				break;
			}
			if (firstItem != null)
				firstItem = --firstItem;
			if (firstItem < 0 || tableRecords.getItem(firstItem) == null)
				firstItem = ++firstItem;
			tableRecords.setValue(new HashSet<Object>(Arrays.asList(firstItem)));
		}
	}

	/**
	 * Selects the id one above the last id in the selection; if no item exists there, e.g. at the
	 * end of the loaded items, the selection stays on the same id.
	 */
	protected void buttonNextClicked() {
		Object value = tableRecords.getValue();
		if (value != null && value instanceof Set<?>
				&& ((Set<?>)value).size() > 0) {
			Integer lastItem = null;
			for (Object item : (Set<?>)value) {
				lastItem = (Integer) item;
			}
			if (lastItem != null)
				lastItem = ++lastItem;
			if (tableRecords.getItem(lastItem) == null)
				lastItem = --lastItem;
			tableRecords.setValue(new HashSet<Object>(Arrays.asList(lastItem)));
		}
	}
	
	/**
	 * Runs from attach and on every refresh. The oldest-record text changes only when a date is
	 * found, and the low-space label is re-evaluated only when the current size is positive, so
	 * otherwise both labels keep their previous state.
	 */
	protected void refreshOldestRecordInfo() {
		if (controller != null) {
			Date oldest = controller.findOldestRecord();
			if (oldest != null) {
				labelOldestRecord.setValue(RESBUNDLE.getString("UserPanel.tablefooter.oldest")+" " +
						DATE_FORMAT.format(oldest));
			}
			long size = controller.getLongCurrentSize();
			if (size > 0) {
				// Low-space mode: capacity is taken as gigabytes (x 1073741824) and the label
				// shows when under 1 MiB (1048576 bytes) remains; e.g. capacity 10 with
				// 10737418240 - 1048575 bytes used shows it. The long literal keeps the product from
				// overflowing int.
				if (controller.getCapacity() * 1073741824l - size < 1048576) {
					labelWorkMode.setVisible(true);
				} else {
					labelWorkMode.setVisible(false);
				}
			}
		}
	}
}
