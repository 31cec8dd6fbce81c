/*
 * Server-side Vaadin media component drawn by the MyVAudio client widget. Its constructors default
 * to an empty caption and no source, and all of them turn playback controls on.
 */
package pl.solletec.agent.widgetset.client.ui;

import com.vaadin.terminal.Resource;
import com.vaadin.ui.AbstractMedia;
import com.vaadin.ui.ClientWidget;

@ClientWidget(value = MyVAudio.class)
public class MyAudio extends AbstractMedia {

	private static final long serialVersionUID = -597091877334735120L;

	public MyAudio() {
		this("", null);
	}

	public MyAudio(String caption) {
		this(caption, null);
	}

	public MyAudio(String caption, Resource source) {
		super();
		setCaption(caption);
		setSource(source);
		setShowControls(true);
	}
}
