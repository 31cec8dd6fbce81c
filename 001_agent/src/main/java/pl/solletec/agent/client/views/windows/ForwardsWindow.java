/*
 * Shows call records from an EntityContainer in a modal Vaadin table, with an audio player and
 * previous, next and download buttons below it. setDataSource binds the container and fixes the
 * column order and headers. setPrivNumbers supplies the phone numbers the user may access, and
 * these numbers decide which rows get a details button, play audio or can be downloaded. Selecting
 * rows runs tableForwardsValueChanged, which enables the buttons and rebuilds the player with a
 * stream from controller.getRecordFile. Subclasses supply the record lookup, moving to a record
 * and downloading, through the abstract methods.
 */
package pl.solletec.agent.client.views.windows;

import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.terminal.Resource;
import com.vaadin.terminal.ThemeResource;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Table;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Logger;

import org.vaadin.addons.lazyquerycontainer.EntityContainer;

import pl.solletec.agent.client.controllers.UserController;
import pl.solletec.agent.entities.RECORD_TYPE;
import pl.solletec.agent.entities.RecordDetailsEntity;
import pl.solletec.agent.entities.USERS_GROUP;
import pl.solletec.agent.entities.UserEntity;
import pl.solletec.agent.widgetset.client.ui.MyAudio;

public abstract class ForwardsWindow extends Window {

	private static final Logger LOGGER = Logger.getLogger(ForwardsWindow.class.getName());
	private static final long serialVersionUID = -4793704327154235395L;
	/**
	 * Loaded for the constructor's locale. initComponents and the column generators read it, so it
	 * is assigned before initComponents runs.
	 */
	private final ResourceBundle RESBUNDLE;
    /**
     * Also locale-dependent. It formats the datetime column and is passed to
     * controller.getRecordFile when a recording stream is built.
     */
    private final DateFormat DATE_FORMAT;
	private Table tableForwards;
	/**
	 * Replaces the raw Date in the datetime column with DATE_FORMAT text. Any failure, such as a
	 * missing item or a non-Date value, prints the trace and leaves the cell empty. The generator
	 * runs only when cells render, which happens after the constructor has set DATE_FORMAT.
	 */
	private Table.ColumnGenerator columngeneratorDate = new Table.ColumnGenerator() {
        private static final long serialVersionUID = -2737524743915023695L;

		@Override
        public Object generateCell(final Table source, final Object itemId,
                final Object columnId) {
            try {
                final Item item = source.getItem(itemId);
                final Date date = (Date) item.getItemProperty(columnId)
                        .getValue();
                return DATE_FORMAT.format(date);
            } catch (Exception e) {
            	e.printStackTrace();
            	return "";
            }
        }
    };
	/**
	 * Formats a duration in whole seconds as hh:mm:ss. For example, 3725 gives 3725/3600 = 1 hour,
	 * 125/60 = 2 minutes and 125%60 = 5 seconds, so "01:02:05". A negative value or any failure
	 * gives "-".
	 */
	private Table.ColumnGenerator columngeneratorDuration = new Table.ColumnGenerator() {
		private static final long serialVersionUID = -8932626400261340127L;

		@Override
        public Object generateCell(final Table source, final Object itemId,
                final Object columnId) {
            try {
                final Item item = source.getItem(itemId);
                final Integer duration = (Integer) item.getItemProperty(columnId)
                        .getValue();
                if ( duration < 0 )
                	return "-";
                else {
	                int hours = duration / 3600;
	                int mins = duration % 3600 / 60;
	                int secs = duration % 3600 % 60;
	                return String.format("%02d:%02d:%02d", hours, mins, secs);
                }
            } catch (Exception e) {
            	e.printStackTrace();
            	return "-";
            }
        }
    };
	/**
	 * Shows a filled circle only for ON_DEMAND_RETAIN records and leaves every other type, or a
	 * missing source, item or id, blank.
	 */
	private Table.ColumnGenerator columngeneratorRecordtype = new Table.ColumnGenerator() {
		private static final long serialVersionUID = -5274328503061604718L;

		@Override
        public Object generateCell(final Table source, final Object itemId,
                final Object columnId) {
            try {
            	if ( source == null || itemId == null )
            		return "";
            	final Item item = source.getItem(itemId);
            	if ( item == null )
            		return "";
                final RECORD_TYPE recordType = (RECORD_TYPE) item.getItemProperty(columnId)
                        .getValue();
                return recordType == RECORD_TYPE.ON_DEMAND_RETAIN ? "\u25CF" : ""; 
            	} catch (Exception e) {
            	e.printStackTrace();
            	return "";
            }
        }
    };
	/**
	 * Builds a details button only when the row's src or dest is in numbers and the subclass
	 * confirms the record through tableContainsRecord. Unlike playback and download, fwd is not
	 * checked here. While numbers is null, no row gets a button.
	 */
	private Table.ColumnGenerator columngeneratorForward = new Table.ColumnGenerator() {
		private static final long serialVersionUID = -3709121109034900582L;

		@Override
        public Object generateCell(final Table source, final Object itemId,
                final Object columnId) {
            try {
                final Item item = source.getItem(itemId);
                // Captured in the click listener, so each button moves to its own row's record.
                final long rid = (Long) item.getItemProperty("recordDetailsId").getValue();
                final String src = item.getItemProperty("src").getValue().toString();
                final String dest = item.getItemProperty("dest").getValue().toString();
	            if (numbers == null || !(numbers.contains(src) || numbers.contains(dest)))
	            	return "";
	            if (!tableContainsRecord(rid))
	            	return "";
	        	Button buttonDetails = new Button(RESBUNDLE.getString("ForwardsPanel.table.buttonDetails"));
	        	buttonDetails.setStyleName("small");
	        	buttonDetails.addListener(new Button.ClickListener() {
	        		private static final long serialVersionUID = 7510254601767133124L;

	        		@Override
	        		public void buttonClick(Button.ClickEvent event) {
	                    moveAndSelect(rid);
	        		}
	        	});
	        	return buttonDetails;
            } catch (Exception e) {
            	e.printStackTrace();
            	return "";
            }
        }
    };
	private MyAudio audioObj;
	private Button buttonNext;
	private Button buttonPrev;

	private Button buttonDownload;
	/**
	 * Stays null until setPrivNumbers is first called. The forward column treats null as "no
	 * numbers allowed".
	 */
	private List<String> numbers = null;

	private UserController controller;

	public ForwardsWindow(UserController controller) {
		this(controller, Locale.getDefault());
	}
	
    /**
     * The resource bundle must load before initComponents, because every button tooltip is read
     * from it.
     */
    public ForwardsWindow(UserController controller, Locale locale) {
    	super("");
        this.controller = controller;
    	setModal(true);
        setResizable(false);
        setTheme("agent");
        setSizeUndefined();
        DATE_FORMAT = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale);
        RESBUNDLE = ResourceBundle.getBundle("pl.solletec.agent.client.i18n.messages", locale);
    	initComponents();
    	setCaption(new StringBuilder(" ").append(RESBUNDLE.getString("ForwardsWindow.title")).toString());
    	setIcon(new ThemeResource("../agent/favicon.ico"));
    }

    /**
     * Builds the table, the audio player and the three control buttons. All three buttons start
     * disabled and are enabled only by a selection in tableForwardsValueChanged.
     */
    private void initComponents() {
    	audioObj = new MyAudio();
    	audioObj.setCaption(null);
    	audioObj.setShowControls(true);
    	
		tableForwards = new Table();
		tableForwards.setStyleName("small");
		tableForwards.setColumnCollapsingAllowed(false);
		tableForwards.setColumnReorderingAllowed(false);
		tableForwards.setEditable(false);
		tableForwards.setFooterVisible(false);
		// Immediate plus multi-select sends each selection change to the server straight away,
		// which fires the value-change listener below.
		tableForwards.setImmediate(true);
		tableForwards.setMultiSelect(true);
		tableForwards.setNullSelectionAllowed(true);
		tableForwards.setPageLength(10);
		tableForwards.setSelectable(true);
		tableForwards.setWriteThrough(true);
		tableForwards.addGeneratedColumn ("datetime", columngeneratorDate);
		tableForwards.addGeneratedColumn ("duration", columngeneratorDuration);
		tableForwards.addGeneratedColumn ("recordtype", columngeneratorRecordtype);
		tableForwards.addGeneratedColumn ("bforward", columngeneratorForward);
		tableForwards.setVisible(true);
		
		
		tableForwards.addListener(new Property.ValueChangeListener() {
			private static final long serialVersionUID = 1188528345303525246L;

			@Override
			public void valueChange(Property.ValueChangeEvent event) {
				tableForwardsValueChanged(event);
			}
		});
		
		buttonDownload = new Button();
		buttonDownload.setDescription(RESBUNDLE.getString("UserPanel.buttonDownload.tooltip"));
		buttonDownload.setStyleName("big");
		buttonDownload.setIcon(new ThemeResource("../agent/images/download.png"));
		buttonDownload.setEnabled(false);
		buttonDownload.addListener(new Button.ClickListener() {
			private static final long serialVersionUID = 5248641817373097800L;

			@Override
			public void buttonClick(Button.ClickEvent event) {
				buttonDownloadClicked(event);
			}
		});
		
		buttonNext = new Button();
		buttonNext.setDescription(RESBUNDLE.getString("UserPanel.buttonNext.tooltip"));
		buttonNext.setStyleName("big");
		buttonNext.setIcon(new ThemeResource("../agent/images/next.png"));
		buttonNext.setEnabled(false);
		buttonNext.addListener(new Button.ClickListener() {
			private static final long serialVersionUID = 7140580614385404446L;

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
			private static final long serialVersionUID = -6274059631770647837L;

			@Override
			public void buttonClick(Button.ClickEvent event) {
				buttonPrevClicked();
			}
		});

		HorizontalLayout layoutAudioObj = new HorizontalLayout();
		layoutAudioObj.setSpacing(true);
		layoutAudioObj.setImmediate(true);
		layoutAudioObj.addComponent(audioObj);
		layoutAudioObj.setComponentAlignment(audioObj, Alignment.MIDDLE_LEFT);

		HorizontalLayout layoutControls = new HorizontalLayout();
		layoutControls.setSpacing(true);
		layoutControls.addComponent(layoutAudioObj);
		layoutControls.setComponentAlignment(layoutAudioObj, Alignment.MIDDLE_LEFT);
		layoutControls.addComponent(buttonPrev);
		layoutControls.setComponentAlignment(buttonPrev, Alignment.MIDDLE_LEFT);
		layoutControls.addComponent(buttonNext);
		layoutControls.setComponentAlignment(buttonNext, Alignment.MIDDLE_LEFT);
		layoutControls.addComponent(buttonDownload);
		layoutControls.setComponentAlignment(buttonDownload, Alignment.MIDDLE_LEFT);

		GridLayout layoutGridControls = new GridLayout(1, 2);
		layoutGridControls.setMargin(true);
	    layoutGridControls.setSizeUndefined();
	    layoutGridControls.addComponent(layoutControls);
	    layoutGridControls.setComponentAlignment(layoutControls, Alignment.TOP_CENTER);

	    CssLayout layoutShadow = new CssLayout();
	    layoutShadow.setStyleName("box-shadow");
	    layoutShadow.setMargin(true);
	    layoutShadow.addComponent(layoutGridControls);

		final VerticalLayout layoutMain = new VerticalLayout();
		layoutMain.setMargin(true);
		layoutMain.setSpacing(true);
		layoutMain.setSizeUndefined();
		layoutMain.addComponent(tableForwards);
		layoutMain.setComponentAlignment(tableForwards, Alignment.TOP_CENTER);
		layoutMain.addComponent(layoutShadow);
		layoutMain.setComponentAlignment(layoutShadow, Alignment.TOP_CENTER);

		setContent(layoutMain);
    }
    
    public void setDataSource(EntityContainer<RecordDetailsEntity> container) {
    	tableForwards.setContainerDataSource(container);
    	// Mixes container properties with the four generated columns. The header array below must
    	// keep the same order and length, and the details-button column gets an empty header.
    	tableForwards.setVisibleColumns(	new Object[] {	"datetime", 
	    										"src", 
	    										"srcDesc", 
	    										"dest", 
	    										"destDesc", 
	    										"duration", 
	    										"fwd", 
	    										"recordtype",
	    										"bforward" });
    	tableForwards.setColumnHeaders(new String[] {	RESBUNDLE.getString("ForwardsPanel.tableheader.datetime"),
	    											RESBUNDLE.getString("ForwardsPanel.tableheader.src"),
	    											RESBUNDLE.getString("ForwardsPanel.tableheader.srcDesc"),
	    											RESBUNDLE.getString("ForwardsPanel.tableheader.dest"),
	    											RESBUNDLE.getString("ForwardsPanel.tableheader.destDesc"),
	    											RESBUNDLE.getString("ForwardsPanel.tableheader.duration"),
	    											RESBUNDLE.getString("ForwardsPanel.tableheader.fwd"),
	    											RESBUNDLE.getString("ForwardsPanel.tableheader.recordtype"),
	    											"" });
    	tableForwards.setColumnWidth("recordtype", 12);
    	tableForwards.setColumnWidth("bforward", 72);
    }
    
    /**
     * Clears the selection, then scans the items in order and selects only the first row whose
     * recordDetailsId equals recordId, scrolling it to the top of the page. If nothing matches,
     * the selection stays empty. Errors are printed and leave whatever selection was reached.
     */
    public void setRecordItem(long recordId) {
    	try {
    		tableForwards.setValue(Collections.emptySet());
	    	for (Object itemID : tableForwards.getItemIds()) {
	            if ((Long) tableForwards.getItem(itemID).getItemProperty("recordDetailsId").getValue() == recordId) {
	            	tableForwards.setValue(new HashSet<Object>(Arrays.asList( itemID )));
	            	tableForwards.setCurrentPageFirstItemId(itemID);
	            	break;
	            }
	        }
    	} catch ( Exception e ) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * Reuses one list, replacing its contents on each call. A null argument leaves an empty list
     * rather than null, so after the first call no row matches.
     */
    public void setPrivNumbers(String[] phoneNumbers) {
    	if ( numbers == null )
    		numbers = new ArrayList<String>();
    	numbers.clear();
    	if ( phoneNumbers != null )
    		numbers.addAll(Arrays.asList(phoneNumbers));
    }
    
    /**
     * The application and its user are only reachable once the window is attached, so the download
     * button's visibility is set here rather than in the constructor.
     */
    @Override
	public void attach() {
    	super.attach();
    	buttonDownload.setVisible(((UserEntity) getApplication().getUser()).getDownload());
	}
    
	/**
	 * Decides playback and button state from the new selection. contains becomes true at the first
	 * selected row whose src, dest or fwd is in numbers, and rid then holds that row's id. If no
	 * row matches, rid holds the last row examined.
	 */
	protected void tableForwardsValueChanged(Property.ValueChangeEvent event) {
		long rid = -1;
		boolean contains = false;
    	if ( event.getProperty().getValue() != null && event.getProperty().getValue() instanceof Set && ((Set<?>) event.getProperty().getValue()).size() > 0 ) {
    			for ( Object obj : (Set<?>) event.getProperty().getValue() ) {
		    		String src = tableForwards.getItem(obj).getItemProperty("src").getValue().toString();
		    		String dest = tableForwards.getItem(obj).getItemProperty("dest").getValue().toString();
		    		String fwd = tableForwards.getItem(obj).getItemProperty("fwd").getValue().toString();
		    		rid = (Long) tableForwards.getItem(obj).getItemProperty("recordDetailsId").getValue();
		    		contains = numbers.contains(src) || numbers.contains(dest) || numbers.contains(fwd);
		            if ( contains )
		            	break;
    			}
				// Supervisor archivers may use any selected row, whatever numbers holds.
				if (((UserEntity) getApplication().getUser()).getType() == USERS_GROUP.SUPERVISOR_ARCHIVER)
					contains = true;
				buttonDownload.setEnabled(((UserEntity) getApplication().getUser()).getDownload() && contains);
				// Only a single selection keeps rid, so only one record is ever streamed. For
				// example, selecting two rows sets rid to -1 and leaves the new player with no
				// source.
				if ( ((Set<?>) event.getProperty().getValue()).size() == 1 ) {
					buttonNext.setEnabled(true);
		    		buttonPrev.setEnabled(true);
				} else {
		    		rid = -1;
				}
		    } else {
		    	buttonDownload.setEnabled(false);
	    		buttonNext.setEnabled(false);
	    		buttonPrev.setEnabled(false);
		    }
			// The player is replaced on every change, even with no selection, so a previous
			// recording never stays loaded. The new player goes back into the same parent with the
			// same alignment.
			HorizontalLayout audioParent = (HorizontalLayout) audioObj.getParent();
			audioParent.removeComponent(audioObj);
	    	audioObj = new MyAudio();
	    	audioObj.setCaption(null);
	    	if (contains && rid != -1) {
	    		Resource streamResource = controller.getRecordFile(rid, getApplication(), DATE_FORMAT);
	    		audioObj.setSource(streamResource);
	    	}
			audioParent.addComponent(audioObj);
			audioParent.setComponentAlignment(audioObj, Alignment.MIDDLE_LEFT);
	}
    
	/**
	 * Collects the ids of selected rows the user may download and hands them to the subclass.
	 */
	protected void buttonDownloadClicked(Button.ClickEvent event) {
		LOGGER.info("buttonDownloadClicked: ENTER");
		UserEntity user = (UserEntity) getApplication().getUser();
		boolean isSuperVisorArchiver = (user.getType() == USERS_GROUP.SUPERVISOR_ARCHIVER) ? true : false;
		// If reading the download flag throws, the method goes on as if downloading were allowed.
		try {
			if (!user.getDownload())
				return;
		} catch (Exception ex) {
			// brak mozliwosci pobierania
		}
		Object value = tableForwards.getValue();
		if ( value != null && value instanceof Set ) {
			List<Long> recordDetailsId = new ArrayList<Long>();
			for ( Object val : (Set<?>) value ) {
	    		String src = tableForwards.getItem(val).getItemProperty("src").getValue().toString();
	    		String dest = tableForwards.getItem(val).getItemProperty("dest").getValue().toString();
	    		String fwd = tableForwards.getItem(val).getItemProperty("fwd").getValue().toString();
	    		// Other users keep only rows whose src, dest or fwd is in numbers. Rows that fail
	    		// this check are skipped silently, so downloadSelected can receive an empty array.
	    		if (!isSuperVisorArchiver) {
		    		if (!(numbers.contains(src) || numbers.contains(dest) || numbers.contains(fwd)))
		    			continue;
	    		}
	    		Long rid = (Long) tableForwards.getItem(val).getItemProperty("recordDetailsId").getValue();
	    		recordDetailsId.add(rid);
			}
			downloadSelected(recordDetailsId.toArray(new Long[] {}));
		}
	}
	
	/**
	 * Treats item ids as Integer positions and moves a single selection one item back from the
	 * first id the selection set yields. If that id is below zero or has no item, it undoes the
	 * step. For example, selecting id 0 gives -1, which rolls back to 0, so the selection stays
	 * put. Setting the new value fires tableForwardsValueChanged again.
	 */
	protected void buttonPrevClicked() {
		Object value = tableForwards.getValue();
		if ( value != null && value instanceof Set && ((Set<?>) value).size() > 0 ) {
			Integer firstItem = null;
			Iterator<?> iterator = ((Set<?>) value).iterator();
			if ( iterator.hasNext() ) {
				Object item = iterator.next(); 
				firstItem = (Integer) item;
			}
			if ( firstItem != null )
				firstItem -= 1;
    		if ( firstItem < 0 || tableForwards.getItem(firstItem) == null )
    			firstItem += 1;
			tableForwards.setValue(new HashSet<Integer>(Arrays.asList(new Integer[] { firstItem } )));
		}
	}
	
	/**
	 * Moves forward from the last id the selection set yields. If id+1 has no item, the step is
	 * undone, so selecting an id whose successor does not exist leaves the selection on that id.
	 */
	protected void buttonNextClicked() {
		Object value = tableForwards.getValue();
		if ( value != null && value instanceof Set && ((Set<?>) value).size() > 0 ) {
			Integer lastItem = null;
			for ( Object item : (Set<?>) value)
				lastItem = (Integer) item;
			if ( lastItem != null )
				lastItem += 1;
    		if ( tableForwards.getItem(lastItem) == null )
    			lastItem -= 1;
			tableForwards.setValue(new HashSet<Integer>(Arrays.asList(new Integer[] { lastItem } )));
		}
	}
	
	/**
	 * Asked by the details-button column for each row whose src or dest is in numbers. Returning
	 * false hides that row's button.
	 */
	public abstract boolean tableContainsRecord(long recordId);
	/**
	 * Called with the captured recordDetailsId when a row's details button is clicked.
	 */
	public abstract void moveAndSelect(long recordId);
	/**
	 * Receives the ids filtered in buttonDownloadClicked, which may be an empty array.
	 */
	public abstract void downloadSelected(Long[] recordDetailsIds);
	public abstract int getCodec(long recordId);
}
