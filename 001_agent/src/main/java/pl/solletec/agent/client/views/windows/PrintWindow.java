/*
 * Builds a printable, monospaced text table of history items inside a fixed-width window. Calls
 * must come in order: clearGrid first, which empties the layout, adds the logo and starts
 * rowsBuilder with a localized header line. Then addItem is called once per Item. Finally
 * prepareGrid wraps the accumulated text in one preformatted Label. Header and rows use the same
 * format string, so their columns line up.
 */
package pl.solletec.agent.client.views.windows;

import com.vaadin.data.Item;
import com.vaadin.terminal.ThemeResource;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Embedded;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Printer-friendly history panel.
 */
public class PrintWindow extends Window {

    /** serialVersionUID */
    private static final long serialVersionUID = 9058381085345486254L;

    /** Resource bundle from properties file */
    private final ResourceBundle RESBUNDLE;

    /** Date and time format */
    private final DateFormat DATE_FORMAT;

    /** Main vertical layout */
    private VerticalLayout layout;

    /**
     * The builder used to create the printed page.
     */
    private StringBuilder rowsBuilder = new StringBuilder();

    /**
     * Creates a new instance of PrintWindow with system default locale.
     */
    public PrintWindow() {
        this(Locale.getDefault());
    }

    /**
     * Creates a new instance of PrintWindow.
     *
     * @param locale the locale to use
     */
    public PrintWindow(Locale locale) {
        // Both the date and the time part use MEDIUM style for the given locale.
        this.DATE_FORMAT = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale);
        this.RESBUNDLE = ResourceBundle.getBundle("pl.solletec.agent.client.i18n.messages", locale);

        initComponents();

        setCaption(new StringBuilder("Solletec Agent 003 Client - ").append(RESBUNDLE.getString("UserPanel.buttonPrint.tooltip")).toString());
        addStyleName("printBackground");
        setSizeUndefined();
    }

    /**
     * Construction of the GUI.
     */
    private void initComponents() {

        layout = new VerticalLayout();
        layout.addStyleName("printBackground");
        layout.setSizeUndefined();
        // A fixed width keeps the wide preformatted lines from wrapping.
        layout.setWidth("1200px");

        setContent(layout);
    }

    /**
     * Clears the grid and sets the header row.
     */
    public void clearGrid() {

        layout.removeAllComponents();

        Embedded embeddedLogo = new Embedded("", new ThemeResource("../agent/images/logo.png"));
        layout.addComponent(embeddedLogo);
        layout.setComponentAlignment(embeddedLogo, Alignment.TOP_LEFT);

        // Each column is right-aligned and padded with spaces to its width. Longer text is not
        // cut, which pushes the later columns to the right.
        String headerLine = String.format("%1$24s | %2$16s | %3$32s | %4$16s | %5$24s | %6$16s | %7$12s",
                RESBUNDLE.getString("UserPanel.tableheader.datetime"),
                RESBUNDLE.getString("UserPanel.tableheader.src"),
                RESBUNDLE.getString("UserPanel.tableheader.srcDesc"),
                RESBUNDLE.getString("UserPanel.tableheader.dest"),
                RESBUNDLE.getString("UserPanel.tableheader.destDesc"),
                RESBUNDLE.getString("UserPanel.tableheader.fwd"),
                RESBUNDLE.getString("UserPanel.tableheader.duration"));

        // A fresh builder discards rows from any earlier print.
        rowsBuilder = new StringBuilder();
        rowsBuilder.append(new StringBuilder(headerLine).append("\n").toString());
    }

    /**
     * Adds the entity to the grid.
     *
     * @param item the item to add
     */
    public void addItem(Item item) {

        // The property is cast to Integer and unboxed in the comparison below.
        Integer duration = (Integer) item.getItemProperty("duration").getValue();

        String dur = "";
        if (duration >= 0) {
            // The duration is split into hours, minutes and seconds. For example, 3725 gives 1
            // hour, 125 % 3600 / 60 = 2 minutes and 5 seconds, printed as "01:02:05".
            int hours = duration / 3600,
                    mins = duration % 3600 / 60,
                    secs = duration % 3600 % 60;
            dur = String.format("%02d:%02d:%02d", hours, mins, secs);
        } else {
            // A negative duration prints the localized text from the bundle instead of a time.
            dur = RESBUNDLE.getString("UserPanel.table.duration");
        }

        String rowLine = String.format("%1$24s | %2$16s | %3$32s | %4$16s | %5$24s | %6$16s | %7$12s",
                DATE_FORMAT.format((Date) item.getItemProperty("datetime").getValue()),
                item.getItemProperty("src").getValue().toString(),
                item.getItemProperty("srcDesc").getValue().toString(),
                item.getItemProperty("dest").getValue().toString(),
                item.getItemProperty("destDesc").getValue().toString(),
                item.getItemProperty("fwd").getValue(),
                dur);

        rowsBuilder.append(new StringBuilder(rowLine).append("\n").toString());
    }

    /**
     * Creates a label with generated table.
     */
    public void prepareGrid() {

        // Two padded blank lines are added after the last row.
        rowsBuilder.append("  \n  \n");
        // CONTENT_PREFORMATTED keeps the spaces and newlines, so the padded columns stay aligned.
        Label row = new Label(rowsBuilder.toString(), Label.CONTENT_PREFORMATTED);
        row.addStyleName("printRow");

        layout.addComponent(row);
        layout.setComponentAlignment(row, Alignment.TOP_LEFT);
    }
}
