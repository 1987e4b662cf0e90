/*
 * Defines what the program needs from a file dialog: title, mode, file and directory accessors,
 * filter, visibility and modality, plus extra flags. getPathFile joins the chosen directory and
 * file name into one File. DialogResult carries that file, whether the dialog was cancelled and
 * any streams the caller opens on it, and closes them together.
 */
package com.dalteren.gui.swing;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Common interface for file dialogs.
 */
public interface IMJFileDialog
   {
		/**
		 * Selected file together with optional opened streams.
		 */
		public final static class DialogResult  implements AutoCloseable
		 {
			private File file = null;
			private InputStream	inputStream = null;
			private OutputStream outputStream = null;
			private final boolean cancelled;

			public DialogResult (final File file, final InputStream in, final OutputStream out, final boolean cancelled)
			{
				this.file = file;
				this.inputStream = in;
				this.outputStream = out;
				this.cancelled = cancelled;
			} // DialogResult

			/**
			 * The file comes from getPathFile, so it is null when no name was chosen; the result
			 * always counts as not cancelled.
			 */
			public DialogResult (final IMJFileDialog dialog)
			{
				file = dialog.getPathFile ();
				inputStream = null;
				outputStream = null;
				cancelled = false;
			} // DialogResult

			@SuppressWarnings("resource")
			public final void openIn () throws IOException
			{
				// The file must be set; FileInputStream throws if it is missing or cannot be read.
				inputStream = new FileInputStream (file);
			} // openIn

			@SuppressWarnings("resource")
			public final void openOut () throws IOException
			{
				// FileOutputStream creates the file or truncates an existing one.
				outputStream = new FileOutputStream (file);
			} // openOut

			public final File getFile ()
			{
				return file;
			} // getFile

			public final String getBaseName ()
			{
				return file != null ? file.getName () : null;
			} // getBaseName

			public final String getDirName ()
			{
				return file != null ? file.getParent () : null;
			} // getDirName

			public final OutputStream getOutputStream ()
			{
				return outputStream;
			} // getOutput

			public final InputStream getInputStream ()
			{
				return inputStream;
			} // getInput

			public final boolean isCancelled ()
			{
				return cancelled;
			} // isCancelled

			@Override
			public final void close ()
			{
				// Close errors are swallowed and both fields are cleared, so a second close does
				// nothing.
				if (inputStream != null)
				{
					try
					{
						inputStream.close ();
					}
					catch (@SuppressWarnings("unused") final Throwable ex)
					{

					}
					inputStream = null;
				} /* if (inputStream != null) */
				if (outputStream != null)
				{
					try
					{
						outputStream.close ();
					}
					catch (@SuppressWarnings("unused") final Throwable ex)
					{

					}
					outputStream = null;
				} /* if (outputStream != null) */
			} // close

		} // DialogResult

		public void setTitle (String title);
		public void setMode (int mode);

		public String getFile();
		public void setFile (String file);
		public String getDirectory ();
		public void setDirectory (String directory);

		/**
		 * Example: file "a.txt" in directory "/tmp" gives /tmp/a.txt. An absolute file name is
		 * kept as is, a blank directory gives the bare name, and a null or blank file name gives
		 * null.
		 */
		public default File getPathFile ()
		{
			final String d = getDirectory();
			final String f = getFile();
			if (f == null || f.isBlank())
				return null;
			else if (d == null || d.isBlank())
				return new File (f);
				
			final File candidate = new File (f);
			return candidate.isAbsolute() ? candidate : new File (d, f);			
		} // getPathFile
		
		public void setFilenameFilter (FilenameFilter filter);
		public void setVisible (boolean visible);
		public Container getParent ();
		public Component getComponent ();
   	public void dispose ();
   	public void cancelSelection ();
   	public boolean hasInternalValidation ();
   	public boolean hasGrandParentBug ();
   	/**
   	 * Implementations that pick directories override this; by default the dialog picks files.
   	 */
   	public default boolean isGettingDirectory ()
   	{
   		return false;
   	} // isGettingDirectory
   	public void setModality (int modality);
   } // IMJFileDialog
