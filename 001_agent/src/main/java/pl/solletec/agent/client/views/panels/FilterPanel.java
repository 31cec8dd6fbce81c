/*
 * A Vaadin panel that gathers the records' filter criteria and hands them to its subclass, which
 * does the filtering. The constructor loads the locale's messages and date-time format, then
 * builds the subscribers window and the field layout. The Filter button checks the date and
 * duration fields and passes their values, the two call-type checkboxes and the chosen numbers to
 * filter. The show-all button resets every criterion except the dates and calls showAll. The
 * chosen numbers live in the subscribers field; the subscribers window's callback and show-all
 * both set it, and showSubscribers mirrors it in the label.
 */
package pl.solletec.agent.client.views.panels;

import com.vaadin.data.validator.RegexpValidator;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.PopupDateField;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import pl.solletec.agent.client.views.windows.SubscribersWindow;
import pl.solletec.agent.entities.SubscriberEntity;

/**
 * The records' filter: dates, a phrase, a minimum duration, external/internal calls and (where
 * getSubscribers gives a list) chosen subscribers. The panels that use it do the filtering.
 */
public abstract class FilterPanel extends Panel {

	private static final long serialVersionUID = -3190546245301827744L;

	/**
	 * Set in the constructor before initComponents, which reads it for every caption, prompt and
	 * message.
	 */
	private final ResourceBundle RESBUNDLE;

	/**
	 * The locale's medium date and time format; its pattern is both the date fields' display
	 * format and part of their parse-error message.
	 */
	private final SimpleDateFormat DATE_FORMAT;

	private PopupDateField datefieldFrom;
	private PopupDateField datefieldTo;
	private TextField textfieldPhrase;
	private TextField textfieldDuration;
	private CheckBox checkboxExternal;
	private CheckBox checkboxInternal;
	private Button buttonSubscribers;
	private Label labelSubscribers;

	/**
	 * Created once and reused; whether it is showing is judged by whether it has a parent window.
	 */
	private final SubscribersWindow windowSubscribers;

	/** The numbers chosen in the subscribers window; null for all of them. */
	private String[] subscribers = null;

	public FilterPanel(Locale locale) {
		super();
		setStyleName("light");
		RESBUNDLE = ResourceBundle.getBundle("pl.solletec.agent.client.i18n.messages", locale);
		DATE_FORMAT = (SimpleDateFormat)SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.MEDIUM, SimpleDateFormat.MEDIUM, locale);
		// The override runs when the user confirms a choice in the window: an empty or null choice
		// is stored as null, meaning all subscribers, and the label is refreshed.
		windowSubscribers = new SubscribersWindow(locale) {

			private static final long serialVersionUID = 5316243938140232867L;

			@Override
			protected void setSelectedSubscribers(String[] numbers) {
				subscribers = (numbers == null || numbers.length == 0) ? null : numbers;
				showSubscribers();
			}
		};
		// Must follow the bundle and format assignments above.
		initComponents();
	}

	private PopupDateField createDateField() {
		PopupDateField datefield = new PopupDateField();
		datefield.setInputPrompt(RESBUNDLE.getString("FilterPanel.datefieldFrom"));
		// Second resolution, so a chosen date keeps its time part rather than being cut to the
		// day.
		datefield.setResolution(PopupDateField.RESOLUTION_SEC);
		datefield.setImmediate(true);
		datefield.setDateFormat(DATE_FORMAT.toPattern());
		datefield.setParseErrorMessage(RESBUNDLE.getString("FilterPanel.fromParser") + " (" + DATE_FORMAT.toPattern() + ")");
		return datefield;
	}

	private void initComponents() {
		datefieldFrom = createDateField();
		datefieldTo = createDateField();

		textfieldPhrase = new TextField();
		textfieldPhrase.setInputPrompt(RESBUNDLE.getString("FilterPanel.textfieldPhrase"));
		textfieldPhrase.setDescription(RESBUNDLE.getString("FilterPanel.textfieldPhrase.tooltip"));
		textfieldPhrase.setNullRepresentation("");

		// [[hh:]mm:]ss, as the duration column shows it
		textfieldDuration = new TextField();
		textfieldDuration.setInputPrompt(RESBUNDLE.getString("FilterPanel.textfieldDuration"));
		textfieldDuration.setDescription(RESBUNDLE.getString("FilterPanel.textfieldDuration.tooltip"));
		textfieldDuration.setNullRepresentation("");
		textfieldDuration.setColumns(6);
		textfieldDuration.setImmediate(true);
		// Accepts blank text or one to three colon-separated digit groups with optional
		// surrounding spaces: "90", "1:30" and " 1:02:05 " pass, "1:2:3:4" and "1:" fail.
		textfieldDuration.addValidator(new RegexpValidator("^\\s*((\\d+:){0,2}\\d+)?\\s*$", RESBUNDLE.getString("FilterPanel.textfieldDuration.validator")));

		// Both call types start checked, as show-all also leaves them.
		checkboxExternal = new CheckBox(RESBUNDLE.getString("FilterPanel.checkboxExternal"), true);
		checkboxInternal = new CheckBox(RESBUNDLE.getString("FilterPanel.checkboxInternal"), true);

		buttonSubscribers = new Button(RESBUNDLE.getString("FilterPanel.labelSubscribers"));
		buttonSubscribers.setStyleName("small");
		buttonSubscribers.addListener(new Button.ClickListener() {

			private static final long serialVersionUID = -4306470946911468353L;

			@Override
			public void buttonClick(Button.ClickEvent event) {
				buttonSubscribersClicked();
			}
		});
		labelSubscribers = new Label();
		labelSubscribers.setSizeUndefined();
		// Needs labelSubscribers, so it stays after the label is created; at this point
		// subscribers is null, so the label shows the all-subscribers text.
		showSubscribers();

		Button buttonFilter = new Button(RESBUNDLE.getString("FilterPanel.buttonFilter"));
		buttonFilter.addListener(new Button.ClickListener() {

			private static final long serialVersionUID = 2739946658392468421L;

			@Override
			public void buttonClick(Button.ClickEvent event) {
				buttonFilterClicked();
			}
		});
		Button buttonShowAll = new Button(RESBUNDLE.getString("FilterPanel.buttonShowAll"));
		buttonShowAll.addListener(new Button.ClickListener() {

			private static final long serialVersionUID = -1753166389417227436L;

			@Override
			public void buttonClick(Button.ClickEvent event) {
				buttonShowAllClicked();
			}
		});

		Label labelFrom = new Label(RESBUNDLE.getString("FilterPanel.labelFrom"));
		labelFrom.setSizeUndefined();
		Label labelTo = new Label(RESBUNDLE.getString("FilterPanel.labelTo"));
		labelTo.setSizeUndefined();

		HorizontalLayout layoutFirst = new HorizontalLayout();
		layoutFirst.setSpacing(true);
		layoutFirst.addComponent(labelFrom);
		layoutFirst.setComponentAlignment(labelFrom, Alignment.MIDDLE_LEFT);
		layoutFirst.addComponent(datefieldFrom);
		layoutFirst.addComponent(labelTo);
		layoutFirst.setComponentAlignment(labelTo, Alignment.MIDDLE_LEFT);
		layoutFirst.addComponent(datefieldTo);
		layoutFirst.addComponent(textfieldPhrase);
		layoutFirst.addComponent(textfieldDuration);

		HorizontalLayout layoutSecond = new HorizontalLayout();
		layoutSecond.setSpacing(true);
		layoutSecond.addComponent(checkboxExternal);
		layoutSecond.setComponentAlignment(checkboxExternal, Alignment.MIDDLE_LEFT);
		layoutSecond.addComponent(checkboxInternal);
		layoutSecond.setComponentAlignment(checkboxInternal, Alignment.MIDDLE_LEFT);
		layoutSecond.addComponent(buttonSubscribers);
		layoutSecond.setComponentAlignment(buttonSubscribers, Alignment.MIDDLE_LEFT);
		layoutSecond.addComponent(labelSubscribers);
		layoutSecond.setComponentAlignment(labelSubscribers, Alignment.MIDDLE_LEFT);
		layoutSecond.addComponent(buttonFilter);
		layoutSecond.addComponent(buttonShowAll);

		VerticalLayout layoutMain = new VerticalLayout();
		layoutMain.setSpacing(true);
		layoutMain.setMargin(true, false, false, false);
		layoutMain.addComponent(layoutFirst);
		layoutMain.setComponentAlignment(layoutFirst, Alignment.TOP_CENTER);
		layoutMain.addComponent(layoutSecond);
		layoutMain.setComponentAlignment(layoutSecond, Alignment.TOP_CENTER);
		setContent(layoutMain);
	}

	@Override
	public void attach() {
		super.attach();
		// The subscriber choice is offered only where the panel gives a list (the supervisors).
		labelSubscribers.setVisible(getSubscribers() != null);
		buttonSubscribers.setVisible(labelSubscribers.isVisible());
	}

	/**
	 * Called with the checked criteria: null dates and empty texts are not set, subscribers is
	 * null when none were chosen.
	 */
	protected abstract void filter(Date from, Date to, String phrase, String duration, boolean external, boolean internal, String[] subscribers);

	/**
	 * Called after the criteria are reset by the show-all button.
	 */
	protected abstract void showAll();

	/**
	 * The subscribers to choose from; null hides the choice.
	 */
	protected abstract List<SubscriberEntity> getSubscribers();

	/**
	 * From today's 00:00:00 to 23:59:59.
	 */
	public void setDateFilterToCurrentDay() {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		datefieldFrom.setValue(calendar.getTime());
		// Adding a day and then taking one second gives 23:59:59 of the same day; Calendar carries
		// over month and year ends, so 31 December ends on 31 December.
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		calendar.add(Calendar.SECOND, -1);
		datefieldTo.setValue(calendar.getTime());
	}

	public void setDateFrom(Date date) {
		datefieldFrom.setValue(date);
	}

	public void setDateTo(Date date) {
		datefieldTo.setValue(date);
	}

	/**
	 * Seconds, shown as hh:mm:ss; e.g. 3725 gives 01:02:05.
	 */
	public void setDuration(int duration) {
		// Hours are not capped at two digits: 360000 seconds gives 100:00:00, which the duration
		// validator still accepts.
		textfieldDuration.setValue(String.format("%02d:%02d:%02d", duration / 3600, duration % 3600 / 60, duration % 60));
	}

	public void setPhrase(String phrase) {
		textfieldPhrase.setValue(phrase);
	}

	/**
	 * Closes the subscribers window if it is open.
	 */
	public void dispose() {
		// The window's parent is the window it was added to; removing it there closes it.
		if (windowSubscribers.getParent() != null) {
			windowSubscribers.getParent().removeWindow(windowSubscribers);
		}
	}

	private void buttonSubscribersClicked() {
		// A second click while the window is open does nothing; each opening reloads the list from
		// getSubscribers.
		if (windowSubscribers.getParent() == null) {
			windowSubscribers.setSubscribersList(getSubscribers());
			getWindow().addWindow(windowSubscribers);
		}
	}

	private void buttonFilterClicked() {
		// An unparsable date or duration is refused with a notice; the fields show what is wrong.
		if (!datefieldFrom.isValid() || !datefieldTo.isValid() || !textfieldDuration.isValid()) {
			// filter is not called, so the previous result stays on screen.
			getWindow().showNotification(RESBUNDLE.getString("FilterPanel.notValid"), Window.Notification.TYPE_WARNING_MESSAGE);
			return;
		}
		// Null field values become empty strings and an unset checkbox counts as false; the dates
		// may still be null, meaning no bound.
		filter((Date)datefieldFrom.getValue(), (Date)datefieldTo.getValue(),
				textfieldPhrase.getValue() == null ? "" : textfieldPhrase.getValue().toString(),
				textfieldDuration.getValue() == null ? "" : textfieldDuration.getValue().toString(),
				Boolean.TRUE.equals(checkboxExternal.getValue()), Boolean.TRUE.equals(checkboxInternal.getValue()),
				subscribers);
	}

	/**
	 * Clears the criteria and lets the panel show all of today's records.
	 */
	private void buttonShowAllClicked() {
		// The date fields are left as they are.
		textfieldPhrase.setValue("");
		textfieldDuration.setValue("");
		checkboxExternal.setValue(true);
		checkboxInternal.setValue(true);
		// Reset here too, so a later Filter click no longer restricts by the numbers chosen
		// before.
		subscribers = null;
		showSubscribers();
		showAll();
	}

	private void showSubscribers() {
		if (subscribers == null) {
			labelSubscribers.setValue(RESBUNDLE.getString("FilterPanel.allSubscribers"));
		} else {
			StringBuilder text = new StringBuilder();
			for (String number : subscribers) {
				// Numbers are joined with a comma and space: 101 and 102 show as "101, 102".
				text.append(text.length() == 0 ? "" : ", ").append(number);
			}
			labelSubscribers.setValue(text.toString());
		}
	}
}
