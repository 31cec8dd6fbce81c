/*
 * Logs session creation. When an HTTP session ends, it looks up the Vaadin applications bound to
 * that session through WebApplicationContext and detaches the windows of the first one.
 */
package pl.solletec.agent.servlet;

import com.vaadin.Application;
import com.vaadin.terminal.gwt.server.WebApplicationContext;

import java.util.Iterator;
import java.util.logging.Logger;

import javax.servlet.annotation.WebListener;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import pl.solletec.agent.client.AgentClientApplication;

@WebListener
public class AgentClientSessionListener implements HttpSessionListener {

	private static final Logger LOGGER = Logger
			.getLogger(AgentClientSessionListener.class.getName());

	public void sessionCreated(HttpSessionEvent event) {
		LOGGER.info("AgentClientSessionListener created");
	}

	public void sessionDestroyed(HttpSessionEvent event) {

		/* Detach the windows of the first application bound to the session */
		Iterator<Application> iter = WebApplicationContext.getApplicationContext(
				event.getSession()).getApplications().iterator();
		// A session with no bound application gives an empty iterator, so the detach is skipped.
		// The cast expects the first application to be an AgentClientApplication.
		if (iter.hasNext()) {
			((AgentClientApplication) iter.next()).detachWindows();
		}

		LOGGER.info("AgentClientSessionListener destroyed");
	}
}
