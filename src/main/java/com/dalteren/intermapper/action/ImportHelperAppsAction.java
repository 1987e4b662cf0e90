/*
 * Reads helper app definitions from a user-chosen XML file, adds them to the shared HelperAppList
 * and saves that list. The file dialog starts with "helpers.xml" as the suggested name, and a
 * shared instance is available through getInstance.
 */
package com.dalteren.intermapper.action;

import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.IMJFileDialog;
import com.dalteren.gui.swing.WindowManager;
import com.dalteren.intermapper.HelperAppList;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;

public class ImportHelperAppsAction extends AbstractAction {

	private final static ImportHelperAppsAction INSTANCE = new ImportHelperAppsAction();
	public final static ImportHelperAppsAction getInstance () { return INSTANCE; }

	@SuppressWarnings("serial")
	public ImportHelperAppsAction () {
		super("import-helperapps");
	}

	/** @see ActionListener */
	public void actionPerformed (ActionEvent e) {
		// -- choose file
		IMJFileDialog chooser = WindowManager.getFileDialog(null);
		chooser.setTitle(GUIResources.getText("title", "Import Helper Apps"));
		chooser.setMode(0);
		String fileName = "helpers.xml";
		chooser.setFile(fileName);
		chooser.setVisible(true);
		fileName = chooser.getFile();
		// A null file name leaves the helper list unchanged and unsaved.
		if (fileName != null) {
			File file = new File(chooser.getDirectory(), fileName);
			HelperAppList.getList().addAll(
					HelperAppList.importXML(file));
			// The list is saved right after the imported entries are added.
			HelperAppList.save();
		}
	}


}
