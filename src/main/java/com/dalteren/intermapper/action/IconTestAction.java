/*
 * Lets the user pick an open server connection and whether to include background images, then
 * opens an EditIconDialog to test icons from that server. When the user chooses an icon,
 * iconSelected reports its cached file to the debug output: whether it exists, directory and file
 * permissions, size and modification time. With no open connections, an error dialog is shown and
 * nothing else happens.
 */
package com.dalteren.intermapper.action;

import com.dalteren.CDebug;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.GenericComboBox;
import com.dalteren.gui.swing.ListComboBoxModel;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.gui.swing.WindowManager;
import com.dalteren.intermapper.EditIconDialog;
import com.dalteren.intermapper.GenericIcon;
import com.dalteren.intermapper.ListEntry;
import com.dalteren.intermapper.OpenConnectionList;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.net.IMConnectionFactory;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.ListModel;

@SuppressWarnings("serial")
public class IconTestAction extends AbstractAction
							implements EditIconDialog.IconSelectionListener {

	public IconTestAction () {
		super("icon-test");
	}

	public void actionPerformed (ActionEvent evt) {
		IMConnection server = null;
		boolean useBackgroundSet = false;
		//check for open connections
		ListModel connList = new OpenConnectionList();
		// server stays null on this path, so the icon dialog below is skipped.
		if (connList.getSize() == 0) {
			CDebug.provideErrorFeedback(null);
			OptionDialogFactory.showMessageDialog(
				GUIResources.getText("errors", "Cannot test icons."),
				GUIResources.getText("errors", "Not connected to an InterMapper server."),
				GUIResources.getText("errors", "Icon Test Error"),
				JOptionPane.ERROR_MESSAGE);
		} else {
			// The combo box lists the same open connections, each as a ListEntry whose ID
			// identifies the connection.
			JComboBox serverChoice = new GenericComboBox<ListEntry>(new ListComboBoxModel(connList));
			JCheckBox testBackgrounds = new JCheckBox(GUIResources.getText("button", "Test Background images"), false);
			Container pane = new Box(BoxLayout.PAGE_AXIS);
			pane.add(OptionDialogFactory.constructMessageComponent(
				GUIResources.getText("errors", "Choose a server."),
				GUIResources.getText("errors", "Different icons may be available on different servers.")));
			pane.add(Box.createVerticalStrut(10));
			Container row = new Box(BoxLayout.LINE_AXIS);
			row.add(serverChoice);
			row.add(Box.createHorizontalGlue());
			pane.add(row);
			pane.add(Box.createVerticalStrut(14));
			row = new Box(BoxLayout.LINE_AXIS);
			row.add(testBackgrounds);
			row.add(Box.createHorizontalGlue());
			pane.add(row);
			pane.add(Box.createVerticalStrut(12));
			// The current combo selection is passed as the dialog's initial value; only OK_OPTION
			// proceeds, and cancelling leaves server null.
			int option = OptionDialogFactory.getOptionNow(
				null,
				pane,
				GUIResources.getText("errors", "Test Icon"),
				JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE,
				null,
				serverChoice.getSelectedItem(),
				CGenericDialog.DOCUMENT_MODAL,
				true);
			if (option == JOptionPane.OK_OPTION) {
				ListEntry entry = (ListEntry) serverChoice.getSelectedItem();
				if (entry != null) {
					// The connection is looked up again by the entry's ID rather than taken from
					// the list model.
					server = IMConnectionFactory.getConnection(
						entry.getID());
					useBackgroundSet = testBackgrounds.isSelected();
				} else {
					//this can only happen by mistake
					CDebug.provideErrorFeedback(null);
				}
			}
		}
		if (server != null) {
			Window win = WindowManager.getActiveWindow(null);
			// EditIconDialog takes a Frame, so an active dialog is replaced by the frame that
			// JOptionPane.getFrameForComponent finds for it.
			if (win instanceof Dialog) {
				win = JOptionPane.getFrameForComponent(win);
			}
			EditIconDialog iconChooser = new EditIconDialog((Frame)win);
			// This action is the selection listener, so the chosen icon arrives in iconSelected.
			iconChooser.editIcon(server, null, null, useBackgroundSet, this);
		}
	}

	public void iconSelected (Icon icon, String iconsetID) {
		// A null icon is ignored, and non-GenericIcon icons are only printed.
		if (icon != null) {
			if (icon instanceof GenericIcon) {
				((GenericIcon) icon).debug();
				String localPath = ((GenericIcon)icon).getFileName();
				try {
					File iconFile = new File(localPath);
					if (!iconFile.exists()) {
						CDebug.out("Icon does not exist in local cache.");
					} else {
						File cacheDir = iconFile.getParentFile();
						// Prints lines such as "cache - can READ and NOT WRITE", where NOT appears
						// for each permission the check denies.
						CDebug.out("cache - can " + (cacheDir.canRead() ? "" : "NOT ") + "READ and " + (cacheDir.canWrite() ? "" : "NOT ") + "WRITE");
						CDebug.out("icon  - can " + (iconFile.canRead() ? "" : "NOT ") + "READ and " + (iconFile.canWrite() ? "" : "NOT ") + "WRITE");
						CDebug.out(iconFile.getName() + " is " + iconFile.length() + " bytes.");
						CDebug.out("Last modified at " + new Date(iconFile.lastModified()));
					}
				} catch (Throwable t) {
					CDebug.out("Error while checking icon cache file: " + t);
					t.printStackTrace();
				}
			} else {
				CDebug.out("test icon = " + icon);
			}
		}
	}
}
