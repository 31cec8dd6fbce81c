/*
 * Draws a titled light panel that holds a message and a close button side by side. The message is
 * shown as XHTML, so callers must pass valid markup. Each click is passed to the abstract
 * buttonClicked, so each subclass decides what closing does.
 */
package pl.solletec.agent.client.views.windows;

import com.vaadin.ui.Button;
import com.vaadin.ui.Button.ClickEvent;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.themes.Reindeer;

public abstract class NotificationComponent extends CustomComponent {

	private static final long serialVersionUID = 2206215076894177023L;
	
	public NotificationComponent(String title, String message, String closeButton) {
		super();
		// The message is not escaped, so any HTML it contains is rendered as markup.
		Label label = new Label(message);
		label.setContentMode(Label.CONTENT_XHTML);
		label.setSizeUndefined();
		Button button = new Button(closeButton);
		button.addListener(new Button.ClickListener() {
			private static final long serialVersionUID = -1219122724015339629L;
			public void buttonClick(ClickEvent event) {
				buttonClicked(event);
			}
		});
		HorizontalLayout layoutMain = new HorizontalLayout();
		layoutMain.setSpacing(true);
		layoutMain.setMargin(true);
		layoutMain.setSizeUndefined();
		layoutMain.addComponent(label);
		layoutMain.addComponent(button);
		Panel panel = new Panel(title);
		panel.setStyleName(Reindeer.PANEL_LIGHT);
		panel.setContent(layoutMain);
		panel.setSizeUndefined();
		setSizeUndefined();
		setCompositionRoot(panel);
	}
	
	/**
	 * Called on the server for each click of the close button and given the original click event.
	 */
	public abstract void buttonClicked(ClickEvent event);

}
