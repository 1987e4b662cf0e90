package com.dalteren.gui.swing;

import com.dalteren.gui.WindowPositioner;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

/*
  JOptionPane, JFileChooser, and other Swing dialogs don't give access
  to the dialog they create, so its modality type can't be set directly.
  To overcome this, we listen for when the component is added to the
  dialog's hierarchy - and then set the modality type on the dialog then.
*/
public class JOptionPaneModalityChanger implements HierarchyListener {
    /**
     * Passed through unchanged to CGenericDialog.setModality together with isSheet.
     */
    private final int modalityType;
    private final boolean isSheet;
    /**
     * Optional. When null, the dialog's position is left alone.
     */
    final Component parentWin;

    public JOptionPaneModalityChanger(int modType) {
        this(modType, false);
    }

    public JOptionPaneModalityChanger(int modType, boolean sheet) {
        this(modType, sheet, null);
    }

    public JOptionPaneModalityChanger(int modType, boolean sheet, Component parentComp) {
        modalityType = modType;
        isSheet = sheet;
        parentWin = parentComp;
    }

    // implementing HierarchyListener
    public void hierarchyChanged(HierarchyEvent e) {
        // only react to parent changes
        if((e.getChangeFlags() & HierarchyEvent.PARENT_CHANGED) != 0) {
            // look for the enclosing dialog
            Component c = e.getChangedParent();
            // Walks up from the new parent to the nearest enclosing Dialog. If there is none,
            // nothing happens and the listener stays attached.
            while(c != null && !(c instanceof Dialog))
                c = c.getParent();

            if(c != null) {
                // found the dialog
                e.getComponent().removeHierarchyListener(this);

                // c is the Dialog
                Dialog foundDialog = (Dialog)c;
                CGenericDialog.setModality(foundDialog, modalityType, isSheet);
                if(parentWin != null) {
                    WindowPositioner.setLocationRelativeTo(parentWin, foundDialog);
                }
            }
        }
    }
}
