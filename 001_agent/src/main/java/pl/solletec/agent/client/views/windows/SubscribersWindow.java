package pl.solletec.agent.client.views.windows;

import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.event.ShortcutAction.ModifierKey;
import com.vaadin.terminal.ThemeResource;
import com.vaadin.terminal.gwt.server.WebApplicationContext;
import com.vaadin.ui.AbstractField;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TwinColSelect;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;

import pl.solletec.agent.entities.SubscriberEntity;

/**
 * This is the dialog window where user selects a list of subscribers.
 */
public abstract class SubscribersWindow extends Window {

    /** serialVersionUID */
    private static final long serialVersionUID = 4930526254641901715L;

    /** Resource bundle from properties file */
    private final ResourceBundle RESBUNDLE;

    /** Twin select component */
    private TwinColSelect twincolselectSubscribers;

    /** Buttons */
    private Button buttonOk;
    private Button buttonCancel;

    /**
     * Creates a new instance of SubscribersWindow with system default locale.
     */
    public SubscribersWindow() {
        this(Locale.getDefault());
    }

    /**
     * Creates a new instance of SubscribersWindow.
     *
     * @param locale the locale to use
     */
    public SubscribersWindow(Locale locale) {
        super("");

        setModal(true);
        setClosable(false);
        setResizable(false);
        setSizeUndefined();

        this.RESBUNDLE = ResourceBundle.getBundle("pl.solletec.agent.client.i18n.messages", locale);

        initComponents();

        // The leading space separates the caption text from the icon.
        setCaption(new StringBuilder(" ").append(RESBUNDLE.getString("FilterPanel.labelSubscribers")).toString());
        setIcon(new ThemeResource("../agent/favicon.ico"));
    }

    /**
     * Construction of GUI.
     */
    private void initComponents() {

        // Select

        twincolselectSubscribers = new TwinColSelect();
        twincolselectSubscribers.setRows(12);
        twincolselectSubscribers.setColumns(24);
        twincolselectSubscribers.setImmediate(true);
        // Captions taken from an item property
        twincolselectSubscribers.setItemCaptionMode(AbstractSelect.ITEM_CAPTION_MODE_PROPERTY);
        // The "numdesc" property must exist on SubscriberEntity, because captions and sorting both
        // read it.
        twincolselectSubscribers.setItemCaptionPropertyId("numdesc");
        twincolselectSubscribers.addListener(new Property.ValueChangeListener() {

            /** serialVersionUID */
            private static final long serialVersionUID = -2994761278886962011L;

            @Override
            public void valueChange(Property.ValueChangeEvent event) {
                twincolselectSubscribersChanged(event);
            }
        });

        // Buttons

        buttonOk = new Button(RESBUNDLE.getString("SubscribersWindow.buttonOk"));
        buttonOk.setImmediate(true);
        buttonOk.addListener(new Button.ClickListener() {

            /** serialVersionUID */
            private static final long serialVersionUID = -6790575214522291788L;

            @Override
            public void buttonClick(Button.ClickEvent event) {
                buttonSaveClicked();
            }
        });

        buttonCancel = new Button(RESBUNDLE.getString("SubscribersWindow.buttonCancel"));
        buttonCancel.addListener(new Button.ClickListener() {

            /** serialVersionUID */
            private static final long serialVersionUID = -7881570029216886810L;

            @Override
            public void buttonClick(Button.ClickEvent event) {
                buttonCancelClicked();
            }
        });

        // Labels

        Label labelSubscribers = new Label(RESBUNDLE.getString("SubscribersWindow.labelSubscribers"));

        // Layouts

        VerticalLayout layoutSubscribers = new VerticalLayout();
        layoutSubscribers.setSpacing(true);
        layoutSubscribers.setSizeUndefined();
        layoutSubscribers.addComponent(labelSubscribers);
        layoutSubscribers.setComponentAlignment(labelSubscribers, Alignment.TOP_LEFT);
        layoutSubscribers.addComponent(twincolselectSubscribers);
        layoutSubscribers.setComponentAlignment(twincolselectSubscribers, Alignment.TOP_CENTER);

        HorizontalLayout layoutButtons = new HorizontalLayout();
        layoutButtons.setSpacing(true);
        layoutButtons.addComponent(buttonOk);
        layoutButtons.setComponentAlignment(buttonOk, Alignment.MIDDLE_CENTER);
        layoutButtons.addComponent(buttonCancel);
        layoutButtons.setComponentAlignment(buttonCancel, Alignment.MIDDLE_CENTER);

        VerticalLayout layoutMain = new VerticalLayout();
        layoutMain.setMargin(false, true, false, true);
        layoutMain.setSpacing(true);
        layoutMain.setSizeUndefined();
        layoutMain.addComponent(layoutSubscribers);
        layoutMain.setComponentAlignment(layoutSubscribers, Alignment.TOP_CENTER);
        layoutMain.addComponent(layoutButtons);
        layoutMain.setComponentAlignment(layoutButtons, Alignment.TOP_RIGHT);

        setContent(layoutMain);
    }

    @Override
    public void attach() {
        super.attach();

        if (getApplication() != null) {
            try {
                // The Ctrl+A focus shortcut is added only for Firefox
                // and IE. Any exception from the context cast is swallowed so attaching never
                // fails.
                if (((WebApplicationContext) getApplication().getContext()).getBrowser().isFirefox() || ((WebApplicationContext) getApplication().getContext()).getBrowser().isIE()) {
                    // Ctrl+A focuses the select
                    twincolselectSubscribers.addShortcutListener(new AbstractField.FocusShortcut(twincolselectSubscribers, KeyCode.A, ModifierKey.CTRL));
                }
            } catch (Exception ex) {
                // Do nothing
            }
        }
    }

    /**
     * Event handler for the subscriber selection change.
     *
     * @param event the value change event to handle
     */
    protected void twincolselectSubscribersChanged(Property.ValueChangeEvent event) {
        // Re-sorts by numdesc after each selection change. Failures are ignored, for example when
        // the data source is not a BeanItemContainer.
        if (event.getProperty() != null) {
            try {
                BeanItemContainer c = (BeanItemContainer) twincolselectSubscribers.getContainerDataSource();
                c.sort(new Object[]{"numdesc"}, new boolean[]{true});
            } catch (Exception e) {
                // Do nothing
            }
        }
    }

    /**
     * Event handler for the Ok button.
     */
    protected void buttonSaveClicked() {

        List<String> numbers = new ArrayList<String>();
        // The TwinColSelect value is the set of selected beans. The numbers are then sorted as
        // strings, so "10" comes before "9".
        for (SubscriberEntity entity : (Set<SubscriberEntity>) twincolselectSubscribers.getValue()) {
            numbers.add(entity.getNumber());
        }
        Collections.sort(numbers);
        // The subclass receives the numbers before the window is removed. An empty selection
        // passes an empty array.
        setSelectedSubscribers(numbers.toArray(new String[0]));

        getParent().removeWindow(this);
    }

    /**
     * Event handler for the Cancel button.
     */
    protected void buttonCancelClicked() {
        getParent().removeWindow(this);
    }

    /**
     * Fills the TwinColSelect with the given list of subscribers.
     *
     * @param list the list of subscribers to display
     */
    public void setSubscribersList(List<SubscriberEntity> list) {

        // A null list leaves the current container and any selection unchanged.
        if (list != null) {
            BeanItemContainer<SubscriberEntity> cont = new BeanItemContainer<SubscriberEntity>(SubscriberEntity.class);
            cont.addAll(list);
            // Sorted ascending by the caption property, so the entries appear in the order of
            // their shown captions.
            cont.sort(new Object[]{"numdesc"}, new boolean[]{true});
            twincolselectSubscribers.setContainerDataSource(cont);
        }
    }

    /**
     * Receives the sorted numbers of the selected subscribers.
     *
     * @param numbers the selected subscriber numbers
     */
    protected abstract void setSelectedSubscribers(String[] numbers);
}
