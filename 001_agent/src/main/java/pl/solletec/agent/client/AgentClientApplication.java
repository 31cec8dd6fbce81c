/*
 * Runs a Vaadin web application that shows a login window first, then swaps in a main window with
 * a streaming handler once a user logs in, and ends the session on logout. At the start of each
 * request, onRequestStart binds the application to the serving thread through a ThreadLocal,
 * records the cookies the browser sent and writes out the queued response cookies; onRequestEnd
 * clears that binding. The static setCookie and isCookieSet helpers read the binding, so they only
 * act between those two calls. The class also builds a version string from servlet init parameters
 * and a JSON file, limits locales to a fixed set, and supplies trilingual error messages.
 */
package pl.solletec.agent.client;

import com.vaadin.Application;
import com.vaadin.terminal.gwt.server.HttpServletRequestListener;
import com.vaadin.terminal.gwt.server.WebApplicationContext;
import com.vaadin.ui.Window;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import pl.solletec.agent.client.views.events.DisposeListener;
import pl.solletec.agent.client.views.events.StreamingListener;
import pl.solletec.agent.client.views.windows.LoginWindow;
import pl.solletec.agent.client.views.windows.MainWindow;

/**
 * Agent003's main {@link com.vaadin.Application}.
 */
public class AgentClientApplication extends Application implements HttpServletRequestListener {

	private static final long serialVersionUID = -3755554400769835280L;

	private static final Logger LOGGER = Logger.getLogger(AgentClientApplication.class.getName()); 

	/**
	 * Lets the static cookie helpers find the application serving the current thread. It is
	 * removed at request end so a pooled thread does not keep a stale application.
	 */
	private static final ThreadLocal<AgentClientApplication> currentApplication = new ThreadLocal<AgentClientApplication>();

	/**
	 * Replaced on every request with the cookies the browser sent.
	 */
	private final ArrayList<Cookie> requestCookies = new ArrayList<Cookie>();
	/**
	 * Accumulates for the life of the application and is never emptied here, so every later
	 * response carries each queued cookie again.
	 */
	private final ArrayList<Cookie> responseCookies = new ArrayList<Cookie>();

	/**
	 * Adds a {@link Cookie} to be sent with responses, or updates the one with the same name.
	 * 
	 * @param name
	 * @param value
	 * @param maxAge
	 */
	public static void setCookie(String name, String value, int maxAge) {
		// When no request is bound to this thread, the call silently does nothing.
		final AgentClientApplication application = currentApplication.get();
		if (application == null) {
			return;
		}
		final ArrayList<Cookie> responseCookies = application.responseCookies;
		// Matches by name only and changes an existing entry in place, keeping its path, so the
		// list holds at most one cookie per name.
		for (Cookie cookie : responseCookies) {
			if (name.equals(cookie.getName())) {
				cookie.setValue(value);
				cookie.setMaxAge(maxAge);
				return;
			}
		}

		// The cookie reaches the browser only at the next onRequestStart, because addCookie is
		// called there rather than here.
		final Cookie cookie = new Cookie(name, value);
		cookie.setMaxAge(maxAge);
		cookie.setPath("/Agent/");
		responseCookies.add(cookie);
	}
	
	/**
	 * Returns true if cookie is set within current request.
	 * 
	 * @param name
	 * @return true if such cookie is set
	 */
	public static boolean isCookieSet(String name) {
		final AgentClientApplication application = currentApplication.get();
		if (application == null) {
			return false;
		}
		// Checks only cookies sent by the browser with the current request, not those queued
		// through setCookie.
		for (Cookie cookie: application.requestCookies) {
			if (name.equals(cookie.getName())) return true;
		}
		return false;
	}

	/**
	 * Returns application version string constructed using server metadata available.
	 * 
	 * @return Application version specification
	 */
	public String getVersionString() {
		// Init parameters come from the servlet context of the HTTP session behind this
		// application.
		final ServletContext servletContext = ((WebApplicationContext)getContext()).getHttpSession().getServletContext();
		String verStr = "Solletec: Agent 003 Client";
		final String appVerStr = servletContext.getInitParameter("release");
		if (appVerStr != null) {
			String sysVerStr = null;
			// The system version is appended only when a release init parameter exists, e.g.
			// release "1.2" and file version "3.0" give "Solletec: Agent 003 Client v.1.2 (system
			// v.3.0)".
			final String systemConfigFileURI = servletContext.getInitParameter("systemConfigFileURI");
			if (systemConfigFileURI != null) {
				// Try-with-resources closes the reader, and an IOException leaves sysVerStr null,
				// so the string then shows only the release.
				try (final FileReader reader = new FileReader(new File(systemConfigFileURI))) {
					final JSONObject json = (JSONObject)JSONValue.parse(reader);
					if (json != null) {
						// toString makes a numeric JSON value, which json-simple parses as a Long
						// or Double, usable as well as a string.
						sysVerStr = json.get("version").toString();
					}
				} catch (IOException e) { }
			}			
			verStr += " v." + appVerStr;
			if (sysVerStr != null) {
				verStr += " (system v." + sysVerStr + ")";
			}
		}
		return verStr;
	}
	
	/**
	 * Kept in a field so userChanged can remove this same instance on logout.
	 */
	private final UserChangeListener userChangeListener = new UserChangeListener() {
		private static final long serialVersionUID = 9167990839772566718L;

		@Override
		public void applicationUserChanged(UserChangeEvent event) {
			userChanged();
		}
	};
	
	/**
	 * Builds the initial state: the locale from the browser, the theme, the login window and the
	 * user-change listener.
	 */
	public void init() {
		try {
			// Goes through the overridden setLocale, so an unsupported browser locale falls back
			// to en_US; any exception leaves the default locale in place.
			setLocale(((WebApplicationContext)getContext()).getBrowser().getLocale());
		} catch (Exception ex) { }

		setTheme("agent");
		setMainWindow(new LoginWindow(getLocale(), getContext()));

		addListener(userChangeListener);
	}
	
    /**
	 * Sets the locale. Falls back to EN_US for unsupported locales.
	 * 
	 * @see com.vaadin.Application#setLocale(java.util.Locale)
	 */
	@Override
	public void setLocale(Locale locale) {
		// Locale.equals compares language, country and variant, so plain "pl" is listed separately
		// from pl_PL. For example, en_GB or plain "ru" is not in the list and becomes en_US.
		final Locale SUPPORTED_LOCALES[] = { new Locale("en", "US"), new Locale("pl", "PL"), new Locale("pl"), new Locale("ru", "RU") };
		final Locale DEFAULT_LOCALE = new Locale("en", "US");
		// Fallback to default locale if non-supported locale is set
		if (!Arrays.asList(SUPPORTED_LOCALES).contains(locale)) {
			LOGGER.warning("Unsupported locale " + locale.toString() + ". Switching to en_US.");
			locale = DEFAULT_LOCALE;
		}
		super.setLocale(locale);
	}

	/**
	 * @see com.vaadin.Application#setMainWindow(com.vaadin.ui.Window)
	 */
	@Override
	public void setMainWindow(Window mainWindow) {
		// Removes the previous main window, such as the login window after login, so it does not
		// stay registered with the application.
		if (getMainWindow() != null) {
			removeWindow(getMainWindow());
		}
		super.setMainWindow(mainWindow);
	}

	/**
	 * Returns system messages for this application.
	 * 
	 * @return customized system messages
	 */
	public static SystemMessages getSystemMessages() {
		// Each caption and message joins Polish, English and Russian text with slashes or HTML
		// line breaks, because this static method has no locale to choose from.
		final CustomizedSystemMessages messages = new CustomizedSystemMessages();
		messages.setAuthenticationErrorCaption("Problem z identyfikacją autoryzowanego połączenia / Authentication problem / " +
				"Проблема с аутентификацией соединения<br/>");
		messages.setAuthenticationErrorMessage("Zanotuj niezapisane dane i <u>kliknij tu</u>, aby kontynuować.<br/>" +
			"Take note of any unsaved data, and <u>click here</u> to continue.<br/>" + 
			"Записать несохраненные данные и <u>нажать здесь</u>, чтобы продолжить.");

		messages.setCommunicationErrorCaption("Problem z łącznością / Communication problem / Проблема со связью<br/>");
		messages.setCommunicationErrorMessage("Zanotuj niezapisane dane i <u>kliknij tu</u>, aby kontynuować.<br/>" +
			"Take note of any unsaved data, and <u>click here</u> to continue.<br/>" + 
			"Записать несохраненные данные и <u>нажать здесь</u>, чтобы продолжить.");

		messages.setCookiesDisabledCaption("Wyłączone pliki cookies / Cookies disabled / Файлы cookies выключены<br/>");
		messages.setCookiesDisabledMessage("Do prawid\ufffdowego działania aplikacja wymaga plików cookies.<br/>Włacz je w przeglądarce i " +
			"<u>kliknij tu</u>, aby spróbować ponownie.<br/>" +
			"This application requires cookies to function.<br/>Please enable cookies in your browser and <u>click here</u> to try again.<br/>" +
			"Для корректной работы приложение требует файлов cookies.<br/>Включить в браузере и <u>нажать здесь</u>, чтобы повторить.");

		messages.setInternalErrorCaption("Błąd wewnętrzny / Internal error / Внутренняя ошибка<br/>");
		messages.setInternalErrorMessage("Proszę poinformować administratora. <br/>Zanotuj niezapisane dane i <u>kliknij tu </u>, aby kontynuow" +
			"ać.<br/>" +
			"Please notify the administrator.<br/>Take note of any unsaved data, and <u>click here</u> to continue.<br/>" + 
			"Просьба связаться с администратором. <br/>Записать несохраненные данные и <u>нажать здесь</u>, чтобы продолжить.");

		messages.setOutOfSyncCaption("Brak synchronizacji / Out of sync / Отсутствие синхронизации<br/>");
		messages.setOutOfSyncMessage("Utracono synchronizację z serwerem.<br/>Zanotuj niezapisane dane i <u>kliknij tu</u>, aby zsynchronizować.<br" +
			"/>" +
			"Something has caused us to be out of sync with the server.<br/>Take note of any unsaved data, and <u>click here</u> to re-sync.<br/>" + 
			"Отсутствие синхронизации с сервером. <br/>Записать несохраненные данные и <u>нажать здесь</u>, чтобы синхронизировать.");
		// With the notification disabled, this out-of-sync caption and message are not shown to
		// the user.
		messages.setOutOfSyncNotificationEnabled(false);

		messages.setSessionExpiredCaption("Sesja wygasła / Session Expired / Сессия истекла<br/>");
		messages.setSessionExpiredMessage("Zanotuj niezapisane dane i <u>kliknij tu</u>, aby kontynuować.<br/>Take note of any unsaved data, " +
			"and <u>click here</u> to continue.<br/>" + 
			"Записать несохраненные данные и <u>нажать здесь</u>, чтобы продолжить.");
		// The same applies to session expiry.
		messages.setSessionExpiredNotificationEnabled(false);
		
		return messages;
	}

	/**
	 * Calls disposeOccured() method on all windows attached to this application.
	 */
	public void detachWindows() {
		// Only windows that implement DisposeListener are told; other windows are skipped.
		final Iterator<Window> iter = getWindows().iterator();
		while (iter.hasNext()) {
			final Window win = iter.next();
			if (win instanceof DisposeListener) {
				((DisposeListener)win).disposeOccured();
			}
		}
	}

	/**
	 * Routine that handles login/logout change.
	 */
	protected void userChanged() {
		// A non-null user means a login has happened, and a fresh MainWindow is built for it.
		if (getUser() != null) {
			final MainWindow mainWindow = new MainWindow(getLocale());
			// streaming?recordid=&skip= streams a record's files from the given second
			final StreamingListener streamingListener = new StreamingListener();
			// Streamed files are resolved against the application context's base directory.
			streamingListener.setFileRoot(getContext().getBaseDirectory());
			// Registered both as a parameter handler and as a URI handler, so it sees both the
			// query parameters and the path of requests to the main window.
			mainWindow.addParameterHandler(streamingListener);
			mainWindow.addURIHandler(streamingListener);
			setMainWindow(mainWindow);
		} else {
			try {
				// Failures while removing the listener are ignored so that the session is still
				// invalidated and the application closed on logout.
				removeListener(userChangeListener);
			} catch (Exception e) { }
			((WebApplicationContext)getContext()).getHttpSession().invalidate();
			close();
		}
	}

	/**
	 * @see com.vaadin.terminal.gwt.server.HttpServletRequestListener#onRequestStart(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override	
	public void onRequestStart(HttpServletRequest request, HttpServletResponse response) {
		// Bound first so that setCookie and isCookieSet work for the rest of this request.
		currentApplication.set(this);
		// Cleared so cookies from an earlier request are not reported. getCookies returns null
		// when the request carries none, hence the check.
		requestCookies.clear();
		
		final Cookie cookies[] = request.getCookies();
		if (cookies != null) {
			requestCookies.addAll(Arrays.asList(cookies));
		}
		
		// Each queued cookie, including any changed in place by setCookie, is added to this
		// response.
		for (Cookie cookie : responseCookies) {
			response.addCookie(cookie);
		}
	    // Tests a query parameter named "Range", not the HTTP Range header; for example, a request
	    // for x.wav?Range=... gets status 206 Partial Content.
	    if (request.getRequestURI().endsWith(".wav") && request.getParameter("Range") != null) {
	    	response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
	    }
	}

	/**
	 * @see com.vaadin.terminal.gwt.server.HttpServletRequestListener#onRequestEnd(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	public void onRequestEnd(HttpServletRequest request, HttpServletResponse response) {
		// Unbinds the thread so a later request on the same pooled thread does not see this
		// application.
		currentApplication.remove();
	}

}
