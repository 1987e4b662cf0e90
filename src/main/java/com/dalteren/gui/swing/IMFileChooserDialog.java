package com.dalteren.gui.swing;

import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.MessageDisplayer;
import com.dalteren.gui.OptionDisplayer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.regex.PatternSyntaxException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * {@link JFileChooser} implementing {@link IMJFileDialog}, with some additions:
 * <p></p>
 * An accept validator and a running validator can check the file name, the
 * latter on the data Document object of the JTextField that is part of the
 * dialog. Furthermore, {@link #setApproveButtonToolTipText(String)} actually works.
 * <p></p>
 * The dialog supports both directory choosing and file choosing (see
 * {@link #setMode(int)} and {@link #getFile()}).
 */
public class IMFileChooserDialog extends JFileChooser implements IMJFileDialog
{
	/** Consumer of a file filter; it throws itself as a control-flow shortcut
	 * when it is passed the application's glob file filter instance.
	 */
	public static final Consumer<FileFilter> GLOB_FILTER_VETOER = new GlobFilterVetoerException();
	
	private static final class GlobFilterVetoerException extends
											PatternSyntaxException implements Consumer<FileFilter>
	{
		private static final String MESSAGE = "This exception is for control"
										   + " flow *only* - you should not see it";

		private GlobFilterVetoerException()
		{
			// PatternSyntaxException is unchecked, so this instance can be thrown out of accept(),
			// which declares nothing. An index of -1 means no position in the pattern.
			super(MESSAGE, "", -1);
		}

		@Override
		public final GlobFilterVetoerException fillInStackTrace()
		{
			// Returning this without recording a stack keeps the one shared instance cheap to
			// throw again and again, and it carries no stack of whichever call threw it first.
			return this;
		}

		@Override
		public final void accept(FileFilter t)
		{
			if(t != null)
			{
				String className = t.getClass().getSimpleName();
				// The match is on the simple class name only, so a class named GlobFilter in any
				// package is vetoed. Null filters and all other filters pass through.
				if("GlobFilter".equals(className))
					throw this;
			}
		}
	}

	private boolean globFilterEnabled = true;
	
	/** Attempt to dynamically validate the data Document, instead of not
	 * allowing the user to press the approve button at all
	 */
	private JButton approveButton;
	private JTextField fileField;
	private final DocumentListener dialogDocumentListener = new DocumentListener()
	{
		@Override
		public void insertUpdate(DocumentEvent e)
		{
			updateDialog();
		}

		@Override
		public void removeUpdate(DocumentEvent e)
		{
			updateDialog();
		}

		@Override
		public void changedUpdate(DocumentEvent e)
		{
			updateDialog();
		}
	};

	/** Dynamically figure out the approve button so that we can use a
	 * DocumentListener to install our dialog validator on the data Document
	 */
	private final ComponentAdapter runningValidationListener = new ComponentAdapter()
	{
		@Override
		public final void componentShown(ComponentEvent e)
		{
			if(dialog != null)
			{
				approveButton = getButton(dialog, getApproveButtonText());
				fileField = getField(dialog);
				if(fileField != null)
					fileField.getDocument().addDocumentListener(dialogDocumentListener);
			}
		}

		@Override
		public final void componentHidden(ComponentEvent e)
		{
			if(fileField != null)
			{
				fileField.getDocument().removeDocumentListener(dialogDocumentListener);
				fileField = null;
			}
			approveButton = null;
			if(dialog != null)
				dialog.removeComponentListener(this);
		}
	};

	private static final boolean READONLY_VALUE = false;
	private static final String READONLY_KEY = "FileChooser.readOnly";

	private static Boolean previous;
	/**
	 * This is static because it runs as the super(...) argument, before the instance exists. It
	 * forces FileChooser.readOnly to false while the superclass builds its UI. Returning null
	 * gives JFileChooser its default starting directory.
	 */
	private static String save()
	{
		previous = UIManager.getBoolean(READONLY_KEY);
		if(previous != null)
			UIManager.put(READONLY_KEY, READONLY_VALUE);
		return null;
	}
	private void restore()
	{
		if(previous != null)
		{
			UIManager.put(READONLY_KEY, previous);
			previous = null;
		}
	}

	public IMFileChooserDialog(Dialog parent, String title, int mode)
	{
		// Boxing the mode selects the private constructor. A null mode keeps the default mode 0.
		this(parent, title, Integer.valueOf(mode));
	}
	public IMFileChooserDialog(Dialog parent, String title)
	{
		this(parent, title, (Integer)null);
	}
	public IMFileChooserDialog(Dialog parent)
	{
		this(parent, null, (Integer)null);
	}

	public IMFileChooserDialog(Frame parent, String title, int mode)
	{
		this(parent, title, Integer.valueOf(mode));
	}
	public IMFileChooserDialog(Frame parent, String title)
	{
		this(parent, title, (Integer)null);
	}
	public IMFileChooserDialog(Frame parent)
	{
		this(parent, null, (Integer)null);
	}

	/** Determines whether a file name, ignoring case, contains one of the
	 * given extension settings as a suffix.
	 * <P />
	 * @param f - the file name
	 * <P />
	 * @param extensions - the filter extensions to consider
	 * <P />
	 * @return whether or not the file name ends with any of the extension settings
	 */
	private static boolean matchesExtension(String f, String[] extensions)
	{
		for(String e : extensions)
		{
			// The "." prefix stops "mytxt" from matching "txt". Case is ignored, so "Report.TXT"
			// matches.
			if(f.toLowerCase().endsWith("." + e.toLowerCase()))
				return true;
		}
		return false;
	}

	private static class FileValidationFilter implements
										BiFunction<String, FileNameExtensionFilter, Boolean>
	{
		private final boolean allowDotInName;
		private final boolean isAlways;

		private FileValidationFilter(Boolean allowDotInName)
		{
			if(allowDotInName != null)
			{
				this.allowDotInName = allowDotInName.booleanValue();
				isAlways = false;
			}
			else
			{
				this.allowDotInName = true;
				isAlways = true;
			}
		}

		@Override
		public final Boolean apply(String f, FileNameExtensionFilter e)
		{
			if(f == null || f.isBlank())
				return false;
			
			// The always filter accepts any non-blank text without checking it against the host
			// OS.
			if(isAlways)
				return true;

			if(!CUtils.isValidFileForHostOS(f))
				return false;
			
			if(e == null)
				return true;
			
			// In lenient mode a name such as "a.b" passes, but "a." does not. In strict mode with
			// extensions {"csv"}, "data" and "data.csv" pass, while "data.v2" and ".csv" fail.
			if(allowDotInName && f.contains("."))
				// in lenient mode, periods are allowed but can't be the last char
				return !f.endsWith(".");

			return !f.contains(".") || (
								f.charAt(0) != '.' && matchesExtension(f, e.getExtensions()));
		}
	}

	/** File name filter which allows file names that have dots in them.
	 */
	public static final BiFunction<String, FileNameExtensionFilter, Boolean> IS_ACCEPTABLE_FILE_NAME_LENIENT =
															new FileValidationFilter(true);

	/** Strict variant of the other validation filter which requires that the
	 * file name does not contain periods, unless it matches a filter extension 
	 *
	 */
	public static final BiFunction<String, FileNameExtensionFilter, Boolean> IS_ACCEPTABLE_FILE_NAME_STRICT =
															new FileValidationFilter(false);
	
	public static final BiFunction<String, FileNameExtensionFilter, Boolean> IS_ACCEPTABLE_FILE_NAME_ALWAYS =
															new FileValidationFilter(null);
	
	/** Characters that are checked as invalid in file names in windows */
	static final String invalidWinFileChars = "\\/:\"<>|?*";

	private BiFunction<String, JDialog, MessageDisplayer> acceptValidator;
	public final void setValidator(BiFunction<String, JDialog, MessageDisplayer> validator)
	{
		acceptValidator = validator;
	}

	public final BiFunction<String, JDialog, MessageDisplayer> getValidator()
	{
		return acceptValidator;
	}

	/** Running validator, receiving current JTextField contents and extension filter */
	private BiFunction<String, FileNameExtensionFilter, Boolean> runningValidator;
	public final void setRunningValidator(BiFunction<String, FileNameExtensionFilter,
																	Boolean> runningValidator)
	{
		// Only a change between having and not having a running validator forces a new dialog,
		// because the document listener is installed only when the dialog is created. Swapping one
		// validator for another takes effect on the next edit, since updateDialog() reads the
		// field each time.
		boolean hadRunningValidator = this.runningValidator != null;
		this.runningValidator = runningValidator;
		
		boolean haveRunningValidator = runningValidator != null;
		if(dialog != null && haveRunningValidator != hadRunningValidator)
		{
			if(showing)
				throw new IllegalStateException("Cannot change running validator"
														+ " while dialog is showing");
			
			// force a re-creation of the dialog so validation is installed or removed
			dispose();
		}
	}

	public final BiFunction<String, FileNameExtensionFilter, Boolean> getRunningValidator()
	{
		return runningValidator;
	}

	/** Returns whether the "Glob file filter" is enabled or not.
	 * See {@link #GLOB_FILTER_VETOER}.
	 */
	public final boolean isGlobFilterEnabled()
	{
		return globFilterEnabled;
	}

	/** Control whether the "Glob file filter" is enabled or not.
	 * See {@link #GLOB_FILTER_VETOER}.
	 */
	public final void setGlobFilterEnabled(boolean b)
	{
		globFilterEnabled = b;
	}

	/**
	 * A null valid is a warning: the button stays enabled, with orange text when coloured. TRUE is
	 * green and FALSE is red, and FALSE disables the button. A null tooltip leaves the tooltip
	 * unchanged, and a blank one clears it.
	 */
	private void updateDialog(Boolean valid, boolean setColor, String tooltip)
	{
		boolean isWarning = valid == null;
		boolean isValid = !Boolean.FALSE.equals(valid);

		if(approveButton != null)
			approveButton.setEnabled(isValid);

		if(fileField != null)
		{
			Color c;
			if(!setColor)
				c = null;
			else if(isWarning)
				c = Color.ORANGE;
			else if(isValid)
				c = Color.GREEN;
			else
				c = Color.RED;

			fileField.setForeground(c != null ? c : Color.BLACK);
		}

		if(tooltip != null)
		{
			String t = tooltip.isBlank() ? null : tooltip;
			SwingUtilities.invokeLater(() -> setApproveButtonToolTipText(t));;
		}
	}

	private static boolean checkProtection(String s, int slash, boolean forDirectory)
	{
		// trim redundant ending slashes
		int p = s.length();
		// For example, "a/b//" trims to residue "a/b". In file mode the pivot is 1, the last
		// slash, and with no slash the name is not checked here.
		while(p > 0 && s.charAt(p - 1) == slash)
			p--;

		// form the residue and find where last slash is
		String residue = s.substring(0, p);

		// in directory mode the whole residue is the directory part
		int pivot = forDirectory ? residue.length() : residue.lastIndexOf(slash);
		if(pivot < 0)
			return false;

		char firstChar = residue.charAt(0);
	
		if(forDirectory)
		{
			if(CUtils.isWindows && residue.endsWith("."))
				return true;	// a trailing period is always flagged
	
			// evaluate remaining directory for invalid characters
			int query = residue.lastIndexOf('?');
			int star = residue.lastIndexOf('*');
			if(query > pivot || star > pivot || (query < 0 && star < 0))
			{
				int k = 0;
				for(char c : residue.toCharArray())
				{
					if(k == pivot)
						break;
					
					switch(c)
					{
					case '"':
					case '<':
					case '>':
					case '|':
						return true;

					case ':':
						// A colon is accepted only at index 1 after a letter, as in a drive prefix
						// like "C:".
						if(k != 1 || !Character.isAlphabetic(firstChar))
							return true;
					}
					k++;
				}
			}
		}

		if(CUtils.isWindows)
		{
			if(s.startsWith("."))
				return true;

			// evaluate remainder for invalid characters other than safe windows use
			// of subdirectory slashes
			int k = s.indexOf(":");
			if((k >= 0 && k != 1) || (k == 1 && !Character.isAlphabetic(firstChar)))
				return true;

			// The scan starts just after a drive colon, or at 0 when there is no colon, because k
			// is -1 then.
			k++;
			for( ; k < s.length(); k++)
			{
				char ch = s.charAt(k);
				if(ch == '\\')
					continue;

				int index = invalidWinFileChars.indexOf(ch);
				if(index >= 0 && k < pivot)
					return true;
			}

			return false;
		}
		
		int query = residue.indexOf('?');
		int star = residue.indexOf('*');

		return (query >= 0 && query < pivot) || (star >= 0 && star < pivot);
	}

	/** Query whether we should warn the user that the paths contain characters which
	 * are invalid for Windows; set forDirectory to true if we are only
	 * concerned with directories.
	 */
	private static boolean needsWindowsProtection(String s, boolean forDirectory)
	{
		if(s == null || s.isEmpty())
			return false;

		boolean haveSlash = s.indexOf('/') >= 0;
		boolean haveSlosh = s.indexOf('\\') >= 0;
		if(haveSlash || haveSlosh)
		{
			// With mixed separators the text is checked once per separator, and either check flags
			// it.
			if(!haveSlash)
				return checkProtection(s, '\\', forDirectory);

			if(!haveSlosh)
				return checkProtection(s, '/', forDirectory);

			return    checkProtection(s, '/', forDirectory)
				   || checkProtection(s, '\\', forDirectory);
		}

		if(CUtils.isWindows)
		{
			if(s.startsWith("."))
				return true;

			for(int k = 0; k < s.length(); k++)
			{
				char ch = s.charAt(k);
				if(invalidWinFileChars.indexOf(ch) >= 0)
					return true;
			}
		}

		return false;
	}


	/** Return the appropriate parent directory of a file entered into the editor,
	 * in the case where the file itself may not exist yet.
	 */
	private static File getParentDirectory(File cwd, String text)
	{
		File result;

		// Blank text, or a bare name on Windows, or only slashes elsewhere, resolves to the
		// current directory. Otherwise a relative path is resolved against cwd, so cwd "/home/u"
		// with "docs/a.txt" gives "/home/u/docs". A path with no parent falls back to cwd.
		if(text == null || text.isBlank() || text.trim().matches(CUtils.isWindows
															  ? "[^/\\\\]+"
															  : "/+"))
		{
			result = cwd;
		}
		else
		{
			File f = new File(text);
			f = f.isAbsolute() ? f : new File(cwd, text);

			result = f.getParentFile();

			if(result == null)
				result = cwd;
		}

		return result;
	}

	private void updateDialog()
	{
		final JTextField f = fileField;
		final BiFunction<String, FileNameExtensionFilter, Boolean> v = runningValidator;
		if(f != null && v != null)
		{
			// defer to the event queue
			SwingUtilities.invokeLater(() ->
			{
				// first query if we are getting a directory or file
				boolean isDirectoryMode = isGettingDirectory();

				// Ask about the current editor state; is the file/dir acceptable to save to?
				String content = f.getText();
				Boolean valid = v.apply(content, getExtensionFilter());

				// dissect the input content into the directory and file parts
				String parentPath = "";
				String leafFileName = "";
				// For example, "C:\dir\a.txt" gives parent "C:\dir" and leaf "a.txt". A trailing
				// separator makes the whole text the leaf, and a separator at index 0 leaves the
				// parent empty.
				int k = content.lastIndexOf(File.separatorChar);
				if(k < 0 || k + 1 >= content.length())
					leafFileName = content;
				else
				{
					leafFileName = content.substring(k + 1);
					if(k > 0)
						parentPath = content.substring(0, k);
				}

				boolean dirNeedsProtection = !parentPath.isEmpty()
										   ? CUtils.isWindows && needsWindowsProtection(content, true)
										   : false;
				boolean fileNeedsProtection = !leafFileName.isEmpty()
										    ? CUtils.isWindows && needsWindowsProtection(leafFileName, false)
										    : false;

				File cwd = getCurrentDirectory();
				File parentDirectory;
				if(isDirectoryMode)
				{
					// directory mode; if no ':' characters, we have an ordinary editor entry
					if(!content.contains(":"))
						parentDirectory = getParentDirectory(cwd, content);
					else
						parentDirectory = new File(content);
				}
				else
					parentDirectory = dirNeedsProtection || fileNeedsProtection
									? null
									: getParentDirectory(cwd, content);

				String realParent = parentDirectory != null ? parentDirectory.getAbsolutePath() : "";

				// a "::{" sequence marks a Windows shell object path rather than a real directory
				boolean dirHasNoRoot = isDirectoryMode && realParent != null
									 && realParent.contains("::{");

				boolean dirEndsWithSpace = false;
				boolean leftFileWithSpace = false;

				// detect leading or trailing whitespace around path components
				if(CUtils.isWindows && !content.isEmpty() && realParent != null && !dirHasNoRoot)
				{
					if(!realParent.isEmpty() && realParent.contains(" "))
						dirEndsWithSpace = realParent.endsWith(" ") || realParent.contains(" \\") ||
										   realParent.contains("\\ ");

					if(!dirEndsWithSpace)
					{
						dirEndsWithSpace = content.endsWith(" ") || content.startsWith(" ") ||
										   content.contains(" \\") || content.contains("\\ ");

						if(!isDirectoryMode && dirEndsWithSpace && leafFileName.contains(" "))
							leftFileWithSpace = leafFileName.endsWith(" ") || leafFileName.startsWith(" ") ||
												leafFileName.contains(" \\") || leafFileName.contains("\\ ");
						else
							leftFileWithSpace = dirEndsWithSpace;
					}
				}

				// check whether the parent directory is writable
				int writable = CUtils.isWritableDirectory(parentDirectory);

				String tip;
				boolean setColor = false;
				boolean innocuous;

				// The first matching case wins: spaces, then invalid characters, then writability,
				// then the remaining parent states. A case may force valid to false but never to
				// true, so the validator's result otherwise stands.
				if(dirEndsWithSpace)
				{
					tip = leftFileWithSpace
						? GUIResources.getText("tooltip", "File name may not start or end with space")
						: GUIResources.getText("tooltip", "Parent directory may not start or end with space");
					innocuous = false;
					valid = false;
				}
				else if(dirNeedsProtection || fileNeedsProtection)
				{
					tip = dirNeedsProtection
						? GUIResources.getText("tooltip", "Parent directory contains invalid character(s)")
						: GUIResources.getText("tooltip", "File name contains invalid character(s)");

					if(dirNeedsProtection && !fileNeedsProtection)
					{
						// An invalid directory character is tolerated when the file name ends with
						// a period. The button keeps the validator's result, and the tooltip is
						// cleared.
						if(leafFileName.endsWith("."))
						{
							// tolerated when the file name ends with a period
							innocuous = true;
						}
						else
						{
							innocuous = false;
							valid = false;
						}
					}
					else
						innocuous = true;
				}
				else if(writable > 0)
				{
					tip = "";
					innocuous = true;
				}
				else if(CUtils.isNonDirectoryFolder(parentDirectory))
				{
					tip = GUIResources.getText("tooltip", "Cannot write to non-directory folder");
					innocuous = false;
					valid = false;
				}
				else if(writable == 0)
				{
					tip = GUIResources.getText("tooltip", "Parent directory is not writable");
					innocuous = true;
				}
				else if(isDirectoryMode && content.isEmpty())
				{
					innocuous = false;
					valid = false;
					tip = GUIResources.getText("tooltip", "Parent directory may not be empty");
				}
				else if(dirHasNoRoot && writable < 0)
				{
					innocuous = false;
					valid = false;
					tip = GUIResources.getText("tooltip", "Parent directory is non-directory folder");
				}
				else
				{
					tip = GUIResources.getText("tooltip", "Parent directory does not exist");
					innocuous = true;
				}

				// setColor is false on every path here, so the field text goes back to black. An
				// innocuous case passes "", which clears the approve tooltip.
				updateDialog(valid, setColor, innocuous ? "" : tip);
			});
		}
	}

	private void enableRunningValidation()
	{
		// initialize the approve button text so the button can be found by its text
		setApproveButtonText(null);
		// componentShown finds the approve button by its text and the first unnamed editable text
		// field. componentHidden removes this listener again, so it runs once per dialog instance.
		dialog.addComponentListener(runningValidationListener);

		// register the titler for property changes of this chooser
		addTitlerAsListener();
	}

	private JDialog dialog = null;
	private final ResizeTracker rt = new ResizeTracker()
	{
		@Override
		public void resizeCompleted()
		{
			// The cursor is restored only after the resize has completed.
			ResizeTracker.defer(() -> restoreCursor());
		}
	};
	private Cursor savedCursor = null;

	@Override
	protected final JDialog createDialog(Component dialogParent)
	{
		// The dialog is cached until dispose() or the end of setVisible(true) clears it. The next
		// call then builds a new one and reinstalls validation.
		if(dialog == null)
		{
			// make sure the approve button has its open/save text
			setApproveButtonText(null);

			JDialog result = super.createDialog(dialogParent);
			CGenericFrame.trackResize(result, rt);
			savedCursor = result.getCursor();
			rt.attach(result);
			result.addWindowListener(new WindowAdapter()
			{
				@Override public void windowClosing(WindowEvent we)
				{
					// Closing the window goes through cancelSelection(), so approved is cleared.
					cancelSelection();
				}
			});

			dialog = result;
			if(runningValidator != null)
				enableRunningValidation();
		}
		return dialog;
	}

	private JButton getButton(Component c, String text)
	{
		if(c instanceof JButton)
		{
			JButton b = (JButton)c;
			// The button text is matched ignoring case, and the first match in depth-first order
			// wins.
			return text != null && text.equalsIgnoreCase(b.getText()) ? b : null;
		}
		else if(c instanceof Container)
		{
			Container p = (Container)c;

			for(Component e : p.getComponents())
			{
				JButton b = getButton(e, text);
				if(b != null)
					return b;
			}
			return null;
		}
		return null;
	}

	private JTextField getField(Component c)
	{
		if(c instanceof JTextField)
		{
			JTextField b = (JTextField)c;
			String text = b.getName();
			// Named text fields are skipped, and the search is depth-first, so the first unnamed
			// editable field is used.
			return b.isEditable() && (text == null || text.isBlank()) ? b : null;
		}
		else if(c instanceof Container)
		{
			Container p = (Container)c;

			for(Component e : p.getComponents())
			{
				JTextField f = getField(e);
				if(f != null)
					return f;
			}
			return null;
		}
		return null;
	}

	/** Return default file extension: the first extension of the list in lower
	 * case without a leading period, or null if there is none.
	 */
	protected static String getDefaultExtension(String[] extensions)
	{
		if(extensions == null || extensions.length == 0)
			return null;

		String e = extensions[0];
		if(e == null || e.isBlank())
			return null;
	
		// For example, ".TXT" becomes "txt". A null, empty or blank first entry gives null.
		return e.substring(e.charAt(0) == '.' ? 1 : 0).toLowerCase();
	}

	/** Return default application file extension; this just drills down to the
	 * static getDefaultExtension(String[]).
	 *
	 */
	protected static String getDefaultExtension(FileNameExtensionFilter f)
	{
		return getDefaultExtension(f.getExtensions());
	}

	/**
	 * When the glob filter is disabled on Windows or Linux, selecting it throws the shared
	 * GLOB_FILTER_VETOER out of the filter-change listener, and the rest of that listener does not
	 * run.
	 */
	private void possiblyVetoGlobFilterSelection(Object filter) throws GlobFilterVetoerException
	{
		if(!isGlobFilterEnabled())
			// the glob filter is only vetoed on Windows and Linux
			if(filter instanceof FileFilter)
				if(CUtils.isWindows || CUtils.isLinux)
					GLOB_FILTER_VETOER.accept((FileFilter)filter);
	}

	/** Property change listener which keeps the dialog title and the selected file
	 * name in step with the selected file filter, and which deregisters itself when
	 * the dialog is closing.
	 */
	public static abstract class DialogTitler implements PropertyChangeListener
	{
		/** Property whose change from a value to null deregisters this listener.
		 */
		public static final String POSTED_DIALOG_PROPERTY = "JFileChooserDialogIsClosingProperty";

		protected final JFileChooser chooser;
		public DialogTitler(JFileChooser chooser)
		{
			this.chooser = chooser;

			// register on the event queue thread
			final Runnable r;
			if(chooser instanceof IMFileChooserDialog)
			{
				final IMFileChooserDialog d = (IMFileChooserDialog)chooser;
				// Registering goes through setTitler on the event queue, so it replaces any titler
				// already on this dialog and does not add a second one.
				r = () ->  d.setTitler(this);
			}
			else if(chooser != null)
				r = () ->  chooser.addPropertyChangeListener(this);
			else
				r = null;

			if(r != null)
				SwingUtilities.invokeLater(r);
		}

		/** Returns the text of the dialog's file field if available, else the
		 * path of the selected file.
		 */
		protected final String getFilePath()
		{
			if(chooser instanceof IMFileChooserDialog)
			{
				final IMFileChooserDialog d = (IMFileChooserDialog)chooser;
				final JTextField f = d.fileField;
				if(f != null)
					return f.getText();
			}
			final File f = chooser.getSelectedFile();
			return f != null ? f.getPath() : null;
		}

		/** Updates the dialog. This does nothing if the chooser is not an
		 * IMFileChooserDialog.
		 *
		 */
		protected final void update()
		{
			if(chooser instanceof IMFileChooserDialog)
				((IMFileChooserDialog)chooser).updateDialog();
		}

		private void deregister()
		{
			chooser.removePropertyChangeListener(this);
		}

		/** Override this to add custom checks.
		 */
		@Override
		public void propertyChange(PropertyChangeEvent event)
		{
			String property = event.getPropertyName();
			final IMFileChooserDialog d = chooser instanceof IMFileChooserDialog
										? (IMFileChooserDialog)chooser : null;
			boolean needUpdate = false;

			if(POSTED_DIALOG_PROPERTY.equals(property))
			{
				// The titler removes itself only when the closing property goes from a value to
				// null.
				if(event.getOldValue() != null && event.getNewValue() == null)
					deregister();
			}
			else if(JFileChooser.DIRECTORY_CHANGED_PROPERTY.equals(property))
			{
				// in Mac directory mode, clear the file name text when it names the new
				// directory or does not denote a directory under the new directory
				Object newValue = event.getNewValue();
				needUpdate = true;

				if(CUtils.isMac && d != null && d.isGettingDirectory())
				{
					boolean clearField = false;
					String oldText = d != null && d.fileField != null
								   ? d.fileField.getText()
								   : null;
					String newText = newValue != null ? newValue.toString() : null;
					// This applies only to a plain name without "/". For example, after moving
					// into "/x/foo", the text "foo" is cleared.
					if(newText != null && oldText != null && !oldText.isEmpty() && !oldText.contains("/"))
					{
						if(newText.endsWith("/" + oldText))
						{
							// the new directory ends with the file name text
							clearField = true;
						}
						else
						{
							// the file name text is not a directory under the new directory
							File parent = new File(newText);
							if(parent.isDirectory())
							{
								File dir = new File(parent, oldText);
								if(!dir.isDirectory())
									clearField = true;
							}
						}
					}
	
					if(clearField)
						SwingUtilities.invokeLater(() -> d.fileField.setText(""));
				}
			}
			else if(JFileChooser.FILE_FILTER_CHANGED_PROPERTY.equals(property))
			{
				// swap the extension of the file name and update the title for the new filter
				Object oldValue = event.getOldValue();
				Object newValue = event.getNewValue();

				// adjust to title and default file path extension
				String oldPath = getFilePath();
				String newPath = null;
				String newTitle = null;
				// The veto is checked before the path or title is touched, so a vetoed selection
				// leaves both as they were.
				if(d != null)
					d.possiblyVetoGlobFilterSelection(newValue);

				// get previous extension from filter or file path
				if(oldValue instanceof FileNameExtensionFilter)
				{
					FileNameExtensionFilter of = (FileNameExtensionFilter)oldValue;
					String defaultExtension = getDefaultExtension(of);
					int length = defaultExtension.length() + 1;
					// For example, with old filter {"csv"} and text "data.csv", the text becomes
					// "data", and a new {"txt"} filter then selects "data.txt". Text with some
					// other extension, such as "data.xml", is dropped and not renamed.
					if(oldPath != null && oldPath.endsWith("." + defaultExtension))
						oldPath = oldPath.substring(0, oldPath.length() - length);
					else if(oldPath != null && oldPath.contains("."))
					{
						// some other extension is in use; drop the path
						oldPath = null;
					}
				}
				else if(oldPath != null && oldPath.contains("."))
					oldPath = oldPath.substring(0, oldPath.lastIndexOf('.'));

				// make path with new extension (if we know it)
				if(newValue instanceof FileNameExtensionFilter)
				{
					FileNameExtensionFilter nf = (FileNameExtensionFilter)newValue;
					String defaultExtension = getDefaultExtension(nf);
					if(defaultExtension != null)
					{
						newTitle = getTitleFromExtension(defaultExtension);
						if(oldPath != null)
							newPath = oldPath.trim() + "." + defaultExtension;
					}
				}
				else if(d != null)
					// return to the initial dialog title
					newTitle = d.initialTitle;

				// The selected file is rewritten only when choosing files, so directory mode keeps
				// its text.
				if(chooser.getFileSelectionMode() == JFileChooser.FILES_ONLY &&
				   	newPath != null && !newPath.isBlank())
				{
					chooser.setSelectedFile(new File(newPath));
				}
				if(newTitle != null && !newTitle.isBlank())
					chooser.setDialogTitle(newTitle);
				needUpdate = true;
			}

			if(needUpdate)
				update();
		}

		protected abstract String getTitleFromExtension(String extension);
	}

	private String title = null;
	private String initialTitle = null;
	private IMFileChooserDialog(Component parent, String title, Integer mode)
	{
		// save() must run inside the super call and restore() right after it, so the forced
		// readOnly value is seen only while the superclass constructor runs.
		super(save());
		restore();

		this.parent = parent;
		if(mode != null)
			setMode(mode.intValue());
		if(title != null && !title.isBlank())
		{
			this.initialTitle = title;

			// The title is applied later on the event queue, after construction has finished.
			SwingUtilities.invokeLater(() -> setTitle(title));
		}
	}

	private final Component parent;
	private int mode = 0;
	@Override
	public final void setMode(int mode)
	{
		// Mode 0 is open and mode 1 is save, matching getApproveButtonText().
		switch(mode)
		{
		case 0:
		case 1:
			this.mode = mode;
			break;

		default:
			throw new IllegalArgumentException("Argument \"mode\" must be" +
											   " \"LOAD\" or \"SAVE\"");
		}
	}

	private boolean showing = false;
	private boolean approved = false;

	@Override
	public final void approveSelection()
	{
		if(acceptValidator != null)
		{
			int selectionMode = getFileSelectionMode();
			// In file mode the filter's extension is added before validation. approved is not set
			// yet, so the unconditional variant is used.
			final File candidate = selectionMode == FILES_ONLY
								 ? getSelectedFileWithExtension(false)
								 : getSelectedFile();
			if(candidate == null)
			{
				Toolkit.getDefaultToolkit().beep();
				return;
			}

			String path = candidate.isAbsolute()
						? candidate.toString()
						: candidate.getAbsolutePath();

			MessageDisplayer error = acceptValidator.apply(path, dialog);
			boolean okay;
			// The validator returns null to accept. An OptionDisplayer accepts only when its
			// result is 0, and any other displayer rejects once it has run.
			approved = okay = error == null;
			if(error != null)
			{
				error.run();
				if(error instanceof OptionDisplayer)
				{
					OptionDisplayer o = (OptionDisplayer)error;
					int result = o.getResult();
					approved = okay = result == 0;
				}
				if(!okay)
					return;
			}
		}
		super.approveSelection();
	}

	@Override
	public final void cancelSelection()
	{
		super.cancelSelection();
		approved = false;
	}

	@Override
	public final boolean hasInternalValidation()
	{
		return true;
	}

	@Override
	public final boolean hasGrandParentBug()
	{
		return false;
	}

	@Override
	public final boolean isGettingDirectory()
	{
		return getFileSelectionMode() == JFileChooser.DIRECTORIES_ONLY;
	}

	@Override
	public final String getFile()
	{
		int selectionMode = getFileSelectionMode();
		switch(selectionMode)
		{
		// Directory mode returns the full path, but only after approval. File mode returns only
		// the name with its extension, and getDirectory() gives the directory.
		case DIRECTORIES_ONLY:
			File d = approved ? getSelectedFile() : null;
			return d != null ? d.toString() : null;

		case FILES_ONLY:
			boolean onlyIfApproved = true;
			File f = getSelectedFileWithExtension(true);
			return f != null ? f.getName() : null;

		default:
			final String message = "Method \"getFile()\" not implemented"
								 + " for mixed selection mode";
			throw new UnsupportedOperationException(message);
		}
	}

	@Override
	public final void setFile(String file)
	{
		// new File(null) throws NullPointerException, so a null name is not accepted.
		setSelectedFile(new File(file));
	}

	@Override
	public String getDirectory()
	{
		File d = getCurrentDirectory();
		if(d == null)
			return null;
		
		if(d.isAbsolute())
			return d.toString();
		else
			return d.getAbsolutePath();
	}

	@Override
	public void setDirectory(String directory)
	{
		// A null or blank directory sends the chooser to its default directory.
		if(directory == null || directory.isBlank())
			setCurrentDirectory(null);
		else
			setCurrentDirectory(new File(directory));
	}

	private static class DialogFileFilter extends FileFilter
	{
		private final FilenameFilter nameFilter;
		private DialogFileFilter(FilenameFilter nameFilter)
		{
			this.nameFilter = nameFilter;
		}

		@Override
		public boolean accept(File file)
		{
			// Directories always pass, so the user can still move between folders under a name
			// filter.
			return file != null && (file.isDirectory()
				|| nameFilter.accept(file.getParentFile(), file.getName())
				 );
		}

		@Override
		public String getDescription()
		{
			return "Filter by name";
		}
	}

	@Override
	public void setFilenameFilter(FilenameFilter filter)
	{
		setFileFilter(new DialogFileFilter(filter));
	}

	/** Returns current extension filter from associated file chooser filter.
	 *
	 */
	protected final FileNameExtensionFilter getExtensionFilter()
	{
		FileFilter filter = getFileFilter();
		return filter instanceof FileNameExtensionFilter
			 ? (FileNameExtensionFilter)filter
			 : null;
	}

	public final String getSelectedExtensionSuffix()
	{
		FileNameExtensionFilter f = getExtensionFilter();
		String[] e = f != null ? f.getExtensions() : null;
		// Unlike getDefaultExtension(), this keeps the stored case and any leading period of the
		// first extension.
		return e == null || e.length == 0 || e[0] == null || e[0].isBlank()
			 ? ""
			 : '.' + e[0];
	}

	protected final boolean isAllFileFilterSelected()
	{
		return Objects.equals(getAcceptAllFileFilter(), getFileFilter());
	}

	/** Returns selected file with setting of extension if set and
	 * filter is not the "All files" filter.
	 * <p>
	 * @return the selected file or the selected file with extension added
	 * if approved. Either or both may be null.
	 */
	public final File getSelectedFileWithExtension()
	{
		boolean onlyIfApproved = true;
		return isGettingDirectory()
			 ? (!approved ? null : getSelectedFile())
			 : getSelectedFileWithExtension(true);
	}

	private static String sanitizeName(String s)
	{
		if(s != null)
		{
			// strip trailing spaces, then trailing periods
			final int length = s.length();
			int k = length;
			// Trailing spaces are removed first, then trailing periods, one pass each. For
			// example, "a.txt. " becomes "a.txt", while "a . " becomes "a ".
			for( ; k > 0 && s.charAt(k - 1) == ' '; k--);
			for( ; k > 0 && s.charAt(k - 1) == '.'; k--);
			if(k != length)
				s = s.substring(0, k);
		}
		return s;
	}
	
	/** Returns selected file with setting of extension if set and
	 * filter is not the "All files" filter.
	 * 
	 * @return the selected file or the selected file with extension added
	 * if approved. Either or both may be null.
	 */
	private File getSelectedFileWithExtension(boolean onlyIfApproved)
	{
		File f = getSelectedFile();
		if(f == null || (onlyIfApproved && !approved))
			return null;
		
		// TODO - get better rules for trailing or internal spaces in GUI-collected filenames
		String base = sanitizeName(f.getName());
		String dir = f.getParent();
		
		FileNameExtensionFilter filter = getExtensionFilter();
		if(filter != null)
		{
			String[] extensionsForCurrentFilter = filter.getExtensions();
			String lowerCurrentFileName = base.toLowerCase();
			
			// A name ending in any of the filter's extensions is kept as it is. Otherwise the
			// first extension is added, so "report" with {"csv","txt"} becomes "report.csv".
			for(String e : extensionsForCurrentFilter)
			{
				if(lowerCurrentFileName.endsWith("." + e.toLowerCase()))
					return new File(dir, base);
			}
			
			String defaultExtensionForCurrentFilter = extensionsForCurrentFilter[0];
			return new File(dir, base + "." + defaultExtensionForCurrentFilter);
		}
		
		return f;
	}

	private static final String OPEN_TEXT = GUIResources.getText("button", "Open");
	private static final String SAVE_TEXT = GUIResources.getText("button", "Save");

	/** Returns the localized open or save text, according to the dialog mode.
	 */
	@Override
	public final String getApproveButtonText()
	{
		return mode == 0 ? OPEN_TEXT : SAVE_TEXT;
	}

	/** A null or blank text is replaced by the localized open or save text.
	 */
	@Override
	public final void setApproveButtonText(String text)
	{
		if(text == null || text.isBlank())
		{
			String s = super.getApproveButtonText();
			if(s == null || s.isBlank() || !s.equalsIgnoreCase("save") || !s.equalsIgnoreCase("open"))
				super.setApproveButtonText(getApproveButtonText());
		}
		else
			super.setApproveButtonText(text);
	}

	@Override
	public final void setVisible(boolean b)
	{
		// The showing flag makes a repeated setVisible(true) do nothing while the dialog is up.
		if(b != showing)
		{
			if(b)
			{
				try
				{
					showing = b;
					switch(mode)
					{
					case 0:
						// showOpenDialog and showSaveDialog return only after the dialog closes.
						// The finally block then disposes the dialog, so every showing gets a new
						// one.
						approved = showOpenDialog(parent) == JFileChooser.APPROVE_OPTION;
						break;

					case 1:
						approved = showSaveDialog(parent) == JFileChooser.APPROVE_OPTION;
						break;

					default:
						throw new IllegalStateException("Instance variable" +
														" \"mode\" is neither" +
														" \"LOAD\" nor \"SAVE\"");
					}
				}
				finally
				{
					showing = false;
					if(dialog != null)
					{
						dialog.dispose();
						dialog = null;
					}
				}
			}
			else if(dialog != null)
			{
				if(dialog.isShowing())
					dialog.setVisible(b);
				showing = b;
				dialog.dispose();
				dialog = null;
			}
			else
				showing = b;
		}
	}

	@Override
	public final Component getComponent()
	{
		return createDialog(parent);
	}

	@Override
	public final void setModality(int modality)
	{
		CGenericDialog.setModality(dialog, modality);
	}

	private String toolTipText = null;
	@Override
	public final void setApproveButtonToolTipText(String tip)
	{
		String oldValue = getApproveButtonToolTipText();
		if(oldValue == null)
			oldValue = "";
		
		toolTipText = tip;

		String newValue = toolTipText;
		if(newValue == null)
			newValue = "";
		
		// A null tooltip and "" count as equal, so clearing an empty tooltip fires no event. The
		// event is what makes the UI update the button tooltip.
		if(!Objects.equals(oldValue, newValue))
			firePropertyChange(JFileChooser.APPROVE_BUTTON_TOOL_TIP_TEXT_CHANGED_PROPERTY,
							   oldValue,
							   newValue);
	}

	@Override
	public final String getApproveButtonToolTipText()
	{
		return toolTipText != null ? toolTipText : super.getApproveButtonToolTipText();
	}

	/** Returns the title saved by setDialogTitle, reapplying it to the chooser
	 * and the dialog; else the superclass title.
	 */
	@Override
	public final String getDialogTitle()
	{
		String result;
		// A saved title is reapplied to the chooser and the dialog on every read, so a title reset
		// by the UI is put back.
		if(title == null || title.isBlank())
			result = super.getDialogTitle();
		else
		{
			super.setDialogTitle(title);
			if(dialog != null)
				dialog.setTitle(title);
			result = title;
		}
		return result;
	}

	@Override
	public final void setDialogTitle(String title)
	{
		// Blank titles are ignored so they never overwrite the saved title.
		if(title == null || title.isBlank())
			return;

		this.title = title;
		super.setDialogTitle(title);

		if(dialog != null)
			dialog.setTitle(title);
	}

	/// the first non-blank title is kept as the initial title
	@Override
	public final void setTitle(String title)
	{
		if(title != null)
		{
			if(initialTitle == null && !title.isBlank())
				initialTitle = title;
			setDialogTitle(title);
		}
	}
 
	private DialogTitler titler = null;

	private void addTitlerAsListener()
	{
		// This check stops the same titler from being registered twice when a dialog is created
		// again.
		if(titler != null && !Arrays.asList(getPropertyChangeListeners()).contains(titler))
			addPropertyChangeListener(titler);
	}

	protected final void setTitler(DialogTitler titler)
	{
		if(!Objects.equals(this.titler, titler))
		{
			if(this.titler != null)
				removePropertyChangeListener(this.titler);

			this.titler = titler;
			addTitlerAsListener();
		}
	}

	protected final DialogTitler getTitler()
	{
		return titler;
	}

	@Override
	public final void dispose()
	{
		if(dialog != null)
		{
			dialog.dispose();
			dialog = null;
		}
	}
	
	public final void restoreCursor()
	{
		dialog.setCursor(savedCursor);
		super.setCursor(savedCursor);
	}
	
	@Override
	public final void setCursor(Cursor cursor)
	{
		// remember non-resize cursors for restoreCursor()
		if(WindowManager.usingLAFDecoration() &&
		   !WindowManager.isResizeCursor(cursor))
			savedCursor = cursor;
		
		super.setCursor(cursor);
	}
}
