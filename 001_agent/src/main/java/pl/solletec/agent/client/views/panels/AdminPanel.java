/*
 * Administration panel with three tabs and a status area showing the date of the oldest stored
 * record and a work-mode notice that appears when storage is nearly full. Data comes from an
 * AdminController created in the constructor. attach gives the controller the application's base
 * directory, then starts a Refresher that polls every 10 seconds and calls
 * refreshOldestRecordInfo, which also runs once straight away. disposeOccured removes that
 * listener and passes disposal on to the tabs.
 */
package pl.solletec.agent.client.views.panels;

import com.github.wolfie.refresher.Refresher;
import com.vaadin.terminal.ExternalResource;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Link;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.themes.Reindeer;

import java.text.DateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;

import pl.solletec.agent.client.controllers.AdminController;
import pl.solletec.agent.client.views.events.DisposeListener;

public class AdminPanel extends Panel implements DisposeListener {
    private static final long serialVersionUID = 6578279660801307542L;
    /**
     * Poll period in milliseconds, applied only in attach.
     */
    private final long REFRESH_INTERVAL = 10000;
    private final ResourceBundle RESBUNDLE;
    private final DateFormat DATE_FORMAT;
    private TabSheet tabsheetPanels;
    private Label labelOldestRecord, labelWorkMode;
    private Refresher refresher;
    /**
     * Invoked on each client poll; it reruns the same status update that attach performs.
     */
    private Refresher.RefreshListener refreshListener = new Refresher.RefreshListener() {
        private static final long serialVersionUID = -2851477125175784260L;

        public void refresh(final Refresher source) {
            refreshOldestRecordInfo();
        }
    };
    private final AdminController controller;


    public AdminPanel() {
        this(Locale.getDefault());
    }

    /**
     * The locale sets both the date-time format and the message bundle, and the tabs get it back
     * through the bundle's locale.
     */
    public AdminPanel(Locale locale) {
        super();
        this.controller = new AdminController();

        setStyleName(Reindeer.PANEL_LIGHT);
        setSizeFull();
        this.DATE_FORMAT = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale);
        // Must be set before initComponents, which reads every label and tab caption from this
        // bundle.
        this.RESBUNDLE = ResourceBundle.getBundle("pl.solletec.agent.client.i18n.messages", locale);
        initComponents();
    }

    private void initComponents() {
        this.tabsheetPanels = new TabSheet();
        this.tabsheetPanels.setWidth("100%");
        this.tabsheetPanels.addTab(new AdminUsersPanel(this.RESBUNDLE.getLocale()), this.RESBUNDLE.getString("AdminPanel.tabUsers"));
        this.tabsheetPanels.addTab(new AdminConfigPanel(this.RESBUNDLE.getLocale()), this.RESBUNDLE.getString("AdminPanel.tabConfig"));
        this.tabsheetPanels.addTab(new AdminAlertsPanel(this.RESBUNDLE.getLocale()), this.RESBUNDLE.getString("AdminPanel.tabNotifications"));

        this.labelOldestRecord = new Label();
        this.labelOldestRecord.setWidth("100%");
        this.labelOldestRecord.setStyleName(Reindeer.LABEL_SMALL);

        this.labelWorkMode = new Label(this.RESBUNDLE.getString("AdminPanel.labelWorkMode"));
        this.labelWorkMode.setWidth("100%");
        this.labelWorkMode.setStyleName(Reindeer.LABEL_SMALL);
        // Hidden until refreshOldestRecordInfo finds the storage near capacity.
        this.labelWorkMode.setVisible(false);

        HorizontalLayout layoutSolletec = new HorizontalLayout();
        layoutSolletec.setMargin(false, false, true, true);
        layoutSolletec.addComponent(new Link("© VENDOR", new ExternalResource("http://www.vendor.example"), "_blank", -1, -1, Link.TARGET_BORDER_DEFAULT));

        this.refresher = new Refresher();
        // Polling stays at 0 until the panel is attached, when the real interval and listener are
        // set.
        this.refresher.setRefreshInterval(0);

        VerticalLayout layoutMain = new VerticalLayout();
        layoutMain.setMargin(false, true, false, true);
        layoutMain.setSpacing(false);

        layoutMain.addComponent(this.labelOldestRecord);
        layoutMain.addComponent(this.labelWorkMode);
        layoutMain.addComponent(this.tabsheetPanels);
        layoutMain.setComponentAlignment(this.tabsheetPanels, Alignment.TOP_CENTER);
        layoutMain.addComponent(layoutSolletec);
        layoutMain.addComponent(this.refresher);
        setContent(layoutMain);
    }

    @Override
    public void attach() {
        super.attach();

        // getApplication() is reachable only once the panel is attached, so the file root is set
        // here rather than in the constructor.
        this.controller.setFileRoot(getApplication().getContext().getBaseDirectory());

        this.refresher.setRefreshInterval(REFRESH_INTERVAL);
        // The listener is removed again in disposeOccured.
        this.refresher.addListener(this.refreshListener);

        refreshOldestRecordInfo();
    }

    protected void refreshOldestRecordInfo() {
        if (this.controller != null) {
            Date oldestRecord = this.controller.findOldestRecord();
            // When there is no oldest record, the label keeps the text it had, which is empty at
            // first.
            if (oldestRecord != null) {
                this.labelOldestRecord.setValue(this.RESBUNDLE.getString("UserPanel.tablefooter.oldest") + " " + DATE_FORMAT.format(oldestRecord));
            }

            long currentSize = this.controller.getLongCurrentSize();
            // A size of zero or below leaves the work-mode label as it was.
            if (currentSize > 0l) {
                // capacity is in GB; show work mode when less than 1 MB remains
                if ((this.controller.getCapacity() * 1024L * 1024 * 1024) - currentSize < (1024 * 1024)) {
                    this.labelWorkMode.setVisible(true);
                } else {
                    this.labelWorkMode.setVisible(false);
                }
            }
        }
    }

    @Override
    public void disposeOccured() {
        // Removing the polling callback first means no further refresh updates this panel's
        // labels.
        if (refresher != null) refresher.removeListener(refreshListener);

        Iterator<Component> it = this.tabsheetPanels.getComponentIterator();
        while (it.hasNext()) {
            Component c = it.next();
            // Only tabs that implement DisposeListener are notified; the others are left as they
            // are.
            if (c instanceof DisposeListener) ((DisposeListener) c).disposeOccured();
        }
    }
}
