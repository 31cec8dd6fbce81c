/*
 * Stand-in for the Refresher add-on (Vaadin 6), which no registry here serves, written from its
 * callers in the web client's panels and built from core Vaadin only: while the component is
 * attached and the refresh interval is above 0, the RefreshListeners run on the server every
 * interval (under the application's lock, from a timer thread), and the browser polls at the same
 * interval (the component is an indeterminate, zero-sized ProgressIndicator), so it picks up what
 * the listeners changed. Interval 0 stops both; detaching or closing the application ends the
 * timer thread.
 */
package com.github.wolfie.refresher;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.vaadin.Application;
import com.vaadin.ui.ProgressIndicator;

public class Refresher extends ProgressIndicator {

  private static final long   serialVersionUID = 2745437442412585341L;
  private static final Logger LOG              = Logger.getLogger(Refresher.class.getName());

  /** Called on the server every refresh interval while the refresher is attached. */
  public interface RefreshListener extends Serializable {
    void refresh(Refresher source);
  }

  private final Set<RefreshListener> listeners       = new LinkedHashSet<RefreshListener>();
  private long                       refreshInterval = 1000L;
  private transient Timer            timer;

  public Refresher() {
    setIndeterminate(true);
    setWidth("0px");
    setHeight("0px");
    setStyleName("refresher");
    setPollingInterval((int) refreshInterval);
  }

  public void addListener(RefreshListener listener) {
    listeners.add(listener);
  }

  public void removeListener(RefreshListener listener) {
    listeners.remove(listener);
  }

  /** Milliseconds between refreshes; 0 stops refreshing and polling. */
  public void setRefreshInterval(long intervalMillis) {
    refreshInterval = Math.max(0L, intervalMillis);
    if (refreshInterval > 0) {
      setPollingInterval((int) Math.min(refreshInterval, Integer.MAX_VALUE));
    }
    // A disabled progress indicator does not poll.
    setEnabled(refreshInterval > 0);
    stopTimer();
    if (getApplication() != null) {
      startTimer();
    }
  }

  @Override
  public void attach() {
    super.attach();
    startTimer();
  }

  @Override
  public void detach() {
    stopTimer();
    super.detach();
  }

  private void startTimer() {
    if (refreshInterval <= 0 || timer != null) {
      return;
    }
    final Timer t = new Timer("Refresher", true);
    timer = t;
    t.schedule(new TimerTask() {
      @Override
      public void run() {
        runListeners(t);
      }
    }, refreshInterval, refreshInterval);
  }

  private void stopTimer() {
    if (timer != null) {
      timer.cancel();
      timer = null;
    }
  }

  private void runListeners(Timer t) {
    final Application application = getApplication();
    if (application == null || !application.isRunning()) {
      t.cancel();
      return;
    }
    synchronized (application) {
      if (timer != t || getApplication() != application) {
        t.cancel();
        return;
      }
      for (RefreshListener listener : new ArrayList<RefreshListener>(listeners)) {
        try {
          listener.refresh(this);
        } catch (RuntimeException e) {
          LOG.log(Level.WARNING, "Refresh listener failed", e);
        }
      }
    }
  }
}
