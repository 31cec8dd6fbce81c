package pl.solletec.agent.widgetset.client.ui;

import com.vaadin.terminal.gwt.client.ui.VAudio;

/**
 * Client side of {@link MyAudio}: an HTML5 audio element. Vaadin's VAudio already renders what AbstractMedia
 * sends (sources, controls shown, pause).
 */
public class MyVAudio extends VAudio {
}
