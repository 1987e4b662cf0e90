/*
 * Lets the user choose a file in a save dialog and sends both System.out and System.err to it. The
 * dialog needs the parent frame given to setFrame, which is held only weakly. Any failure,
 * including opening the file, beeps and is logged with the chosen path.
 */
package com.dalteren.gui.swing.action;

import com.dalteren.CDebug;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.IMJFileDialog;
import com.dalteren.gui.swing.WindowManager;

import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

import javax.swing.AbstractAction;

public class RedirectStdOutAction
extends AbstractAction
{
	/** A Reference to the parent Frame. */
	private Reference<Frame> frame;

    /** Redirects System.out and System.err to a File. */
    public RedirectStdOutAction()
    {
        super("redirect-stdio");
    }

	/** Sets the parent frame. The Frame is only a Reference, so that the Reference can
	 * be cleared if the frame is garbage-collected.
	 */
	public void setFrame(Frame f)
	{
		// A null frame clears and drops the old reference, so no dialog can be shown until a new
		// frame is set.
		if (f != null)
			frame = new WeakReference<Frame>(f);
		else
		{
			if (frame != null)
				frame.clear();
			frame = null;
		}
	}

    public void actionPerformed(ActionEvent e)
    {
        String filename = null;
        try
        {
        	// If the frame has been garbage-collected, get returns null and the action does
        	// nothing.
        	final Frame f = frame.get();
        	if (f != null)
        	{
	            final IMJFileDialog chooser = WindowManager.FileDialogFactory.getDialog(f, 
	            		GUIResources.getText("title", "Redirect stdout/stderr to File"), java.awt.FileDialog.SAVE);
	            chooser.setModality(CGenericDialog.DOCUMENT_MODAL);
	            chooser.setVisible(true);
	            if (chooser.getFile() != null)
	            {
	                filename = new File(chooser.getDirectory(),chooser.getFile()).getPath();
	                // Autoflush is on, so each println reaches the file without an explicit flush;
	                // stdout and stderr share this one stream, so their output interleaves in call
	                // order.
	                final PrintStream ps = new PrintStream(new FileOutputStream(filename), true);
	                System.setOut(ps);
	                System.setErr(ps);
	        	}
	            chooser.dispose();
	        }
        }
        catch (Throwable t)
        {
            Toolkit.getDefaultToolkit().beep();
			// filename is still null when the failure came before a file was chosen, so the
			// message ends with a generic word instead.
			if (filename == null)
				filename = "file.";
            CDebug.error(null, "Unable to redirect stdio to " + filename, t);
            CDebug.printStackTrace(t);
        }
    }

}
