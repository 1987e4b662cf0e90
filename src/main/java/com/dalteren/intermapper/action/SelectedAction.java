/*
 * Base for actions that work on the doc panel's current selection. The constructor registers the
 * action as a selection listener. Selection, map and view changes each end in setEnabled(true);
 * subclasses narrow that request. This class narrows it further by rejecting collection-only
 * selections when collections are unsupported and by requiring a non-empty selection.
 * shouldOpenMultipleWindows lets subclasses ask before opening many windows at once.
 */
package com.dalteren.intermapper.action;

import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.vertexlist.DeviceListEntry;

import java.awt.Component;
import java.util.Iterator;

import javax.swing.JOptionPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class SelectedAction extends MapAction implements ChangeListener {

  /**
   * Threshold at which shouldOpenMultipleWindows asks for confirmation; at 10 or more windows the
   * user is prompted.
   */
  private static final int MAX_UNCONFIRMED_WINDOWS = 10;

  public SelectedAction(String name, CIMDocPanel docPanel) {
    super(name, docPanel);
    // Registration happens during construction, so docPanel must not be null, or this call throws
    // a NullPointerException.
    docPanel.addSelectionListener(this);
  }

  @Override
  public void setEnabled(boolean b) {
    // In icon view, enabling needs one selected vertex that is neither a real submap nor a
    // collection. In list view it needs an entry with no path or a member probe. Each loop stops
    // at its first match, and a false request stays false.
    if (b && !supportsCollections()) {
      if (this.docPanel.isIconView()) {
        Vertex2D vertex;
        Iterator<Vertex2D> itr = this.docPanel.getSelectedVertices();
        b = false;
        while (!b && itr.hasNext()) {
          vertex = itr.next();
          if (vertex != null && !vertex.isReallySubMap()) {
            b = !vertex.isCollection();
          }
        }
      } else {
        DeviceListEntry entry;
        Iterator<DeviceListEntry> itr = this.docPanel.getSelectedDevices();
        b = false;
        while (!b && itr.hasNext()) {
          entry = itr.next();
          if (entry != null) {
            b = ((entry.getPath() == null) || entry.isMemberProbe());
          }
        }
      }
    }
    // Whatever the checks above decide, an empty selection always disables the action.
    super.setEnabled(b && !this.docPanel.isSelectionEmpty());
  }

  @Override
  public void setMap(Map m) {
    if (this.map != m) {
      super.setMap(m);
      selectionChanged();
    }
  }

  public boolean supportsCollections() {
    return true;
  }

  @Override
  public void stateChanged(ChangeEvent evt) {
    // Ignores events while the selection is still being adjusted and whenever the map is missing
    // or disabled, so the enabled state is recomputed only once the selection settles. A view the
    // action does not support disables it outright.
    if (!this.docPanel.isSelectionAdjusting() && this.map != null && this.map.isEnabled()) {
      if (!supportsCurrentView()) {
        setEnabled(false);
      } else {
        selectionChanged();
      }
    }
  }

  @Override
  protected boolean isDocumentModal() {
    return true;
  }

  @Override
  protected void viewChanged() {
    super.viewChanged();
    selectionChanged();
  }

  protected void selectionChanged() {
    setEnabled(true);
  }

  /**
   * Fewer than MAX_UNCONFIRMED_WINDOWS windows open without asking: 9 returns true at once, while
   * 10 shows the prompt. The result is true only when the chosen index matches Open's position;
   * Cancel is the initial choice.
   */
  protected static boolean shouldOpenMultipleWindows(String errorStatus, int numWindows, Component component) {
    //True if the user hit Open and multiple windows should be opened.
    boolean openAllWindows = true;

    if (numWindows >= MAX_UNCONFIRMED_WINDOWS) {
      final String cancel = GUIResources.getText("button", "Cancel");
      final String open = GUIResources.getText("button", "Open");
      final Object[] choices = {open, cancel};
      int openAction;
      if (CUtils.isMac) {
        //Arrange Open and Cancel as Cancel and Open on the Mac
        int halfLen = choices.length / 2;
        for (int i = 0, j = choices.length - 1; i < halfLen; i++, j--) {
          Object temp = choices[i];
          choices[i] = choices[j];
          choices[j] = temp;
        }
        openAction = choices.length - 1;
      } else {
        openAction = 0;
      }
      final int action = OptionDialogFactory.getOptionNow(component, errorStatus, GUIResources.getText("errors", "The opened windows may fill the screen."), null, JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, choices, cancel, CGenericDialog.DOCUMENT_MODAL, true);
      openAllWindows = (action == openAction);
    }

    return openAllWindows;
  }

}
