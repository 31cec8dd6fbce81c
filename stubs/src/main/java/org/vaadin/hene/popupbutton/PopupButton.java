/*
 * Stand-in for the PopupButton add-on (Vaadin 6), which no registry here serves, written from its
 * callers in UserPanel and SupervisorPanel and built from core Vaadin only: a Button that shows its
 * component in a small modal sub-window, opened by a click or setPopupVisible(true) and closed by
 * setPopupVisible(false) or the window's close button; each opening and closing fires a
 * PopupVisibilityEvent. Resources opened from inside the popup open in the browser window, so
 * closing the popup in the same request does not drop them.
 */
package org.vaadin.hene.popupbutton;

import java.io.Serializable;
import java.lang.reflect.Method;

import com.vaadin.terminal.Resource;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

public class PopupButton extends Button {

  private static final long serialVersionUID = -2541961574327613472L;

  private static final Method POPUP_VISIBILITY_METHOD;
  static {
    try {
      POPUP_VISIBILITY_METHOD = PopupVisibilityListener.class.getDeclaredMethod("popupVisibilityChange",
          PopupVisibilityEvent.class);
    } catch (NoSuchMethodException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  public interface PopupVisibilityListener extends Serializable {
    void popupVisibilityChange(PopupVisibilityEvent event);
  }

  public static class PopupVisibilityEvent extends Component.Event {
    private static final long serialVersionUID = 1L;
    private final boolean     popupVisible;

    public PopupVisibilityEvent(PopupButton source, boolean popupVisible) {
      super(source);
      this.popupVisible = popupVisible;
    }

    public boolean isPopupVisible() {
      return popupVisible;
    }
  }

  private final PopupWindow popup = new PopupWindow();

  public PopupButton() {
    // The add-on shows a drop-down arrow on the button.
    super("\u25BE");
    addListener(new Button.ClickListener() {
      private static final long serialVersionUID = 1L;

      public void buttonClick(ClickEvent event) {
        setPopupVisible(true);
      }
    });
    popup.addListener(new Window.CloseListener() {
      private static final long serialVersionUID = 1L;

      public void windowClose(Window.CloseEvent e) {
        fireEvent(new PopupVisibilityEvent(PopupButton.this, false));
      }
    });
  }

  public void setComponent(Component component) {
    VerticalLayout content = new VerticalLayout();
    content.setSizeUndefined();
    content.addComponent(component);
    popup.setContent(content);
  }

  public void addPopupVisibilityListener(PopupVisibilityListener listener) {
    addListener(PopupVisibilityEvent.class, listener, POPUP_VISIBILITY_METHOD);
  }

  public void setPopupVisible(boolean visible) {
    if (visible == (popup.getParent() != null)) {
      return;
    }
    if (visible) {
      Window window = getWindow();
      if (window == null) {
        return;
      }
      while (window.getParent() != null) {
        window = window.getParent();
      }
      window.addWindow(popup);
      popup.center();
      fireEvent(new PopupVisibilityEvent(this, true));
    } else {
      // The close listener fires the event.
      popup.getParent().removeWindow(popup);
    }
  }

  @Override
  public void detach() {
    setPopupVisible(false);
    super.detach();
  }

  /** The popup sub-window; opens resources in its browser window. */
  private static class PopupWindow extends Window {
    private static final long serialVersionUID = 1L;

    PopupWindow() {
      setModal(true);
      setResizable(false);
      setSizeUndefined();
      setStyleName("popupbutton-popup");
    }

    @Override
    public void open(Resource resource, String windowName) {
      if (getParent() != null) {
        getParent().open(resource, windowName);
      } else {
        super.open(resource, windowName);
      }
    }
  }
}
