/*
 * Stand-in for the ConfirmDialog add-on (Vaadin 6), which no registry here serves, written from its
 * caller in AdminUsersPanel and built from core Vaadin only: a modal sub-window with the message
 * and OK/Cancel buttons; closing it in any way calls the listener once, and isConfirmed() tells
 * whether OK closed it.
 */
package org.vaadin.dialogs;

import java.io.Serializable;

import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

public class ConfirmDialog extends Window {

  private static final long serialVersionUID = -3172632946254873218L;

  /** Called once when the dialog closes (OK, Cancel or the window's close button). */
  public interface Listener extends Serializable {
    void onClose(ConfirmDialog dialog);
  }

  private final Label message;
  private boolean     confirmed;

  private ConfirmDialog(String caption, String messageText, String okCaption, String cancelCaption,
      final Listener listener) {
    super(caption);
    setModal(true);
    setResizable(false);
    setWidth("25em");

    message = new Label(messageText);
    message.setWidth("100%");

    Button ok = new Button(okCaption, new Button.ClickListener() {
      private static final long serialVersionUID = 1L;

      public void buttonClick(Button.ClickEvent event) {
        confirmed = true;
        close();
      }
    });
    Button cancel = new Button(cancelCaption, new Button.ClickListener() {
      private static final long serialVersionUID = 1L;

      public void buttonClick(Button.ClickEvent event) {
        confirmed = false;
        close();
      }
    });
    HorizontalLayout buttons = new HorizontalLayout();
    buttons.setSpacing(true);
    buttons.addComponent(ok);
    buttons.addComponent(cancel);

    VerticalLayout layout = new VerticalLayout();
    layout.setMargin(true);
    layout.setSpacing(true);
    layout.addComponent(message);
    layout.addComponent(buttons);
    layout.setComponentAlignment(buttons, Alignment.BOTTOM_RIGHT);
    setContent(layout);

    addListener(new Window.CloseListener() {
      private static final long serialVersionUID = 1L;

      public void windowClose(Window.CloseEvent e) {
        if (listener != null) {
          listener.onClose(ConfirmDialog.this);
        }
      }
    });
  }

  /** Opens the dialog as a modal sub-window of parentWindow and returns it. */
  public static ConfirmDialog show(Window parentWindow, String windowCaption, String message,
      String okCaption, String cancelCaption, Listener listener) {
    ConfirmDialog dialog = new ConfirmDialog(windowCaption, message, okCaption, cancelCaption, listener);
    parentWindow.addWindow(dialog);
    dialog.center();
    return dialog;
  }

  public boolean isConfirmed() {
    return confirmed;
  }

  /** How the message is shown: one of the Label.CONTENT_* modes (5 = Label.CONTENT_RAW, HTML as is). */
  public void setContentMode(int contentMode) {
    message.setContentMode(contentMode);
  }
}
