/*
 * Shows files listed by one or more servers in a Swing tree table, grouped by server and
 * directory, with a check column whose ticks pick files for download or export. refresh() clears
 * the shared DefaultListModel and queues a placeholder row per server and directory. It then asks
 * each server for its file list through a parser and listener pair, or, when a local server is too
 * old or disconnected, scans a settings directory on a daemon thread. Results and error notes
 * arrive as RemoteFile entries, and a negative date marks an entry as a message. RemoteFileAdder
 * swaps a server's old messages for new entries on the event thread, while RemoteFileListModel
 * keeps tick state in a map keyed by RemoteFile that the selection and export methods read back.
 */
package com.dalteren.intermapper;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.DefaultTableListRenderer;
import com.dalteren.gui.swing.GenericBooleanTableCellRenderer;
import com.dalteren.gui.swing.JCheckList;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.gui.swing.treetable.DefaultListTreeTableModel;
import com.dalteren.gui.swing.treetable.JTreeTable;
import com.dalteren.gui.swing.treetable.ListTreeTable;
import com.dalteren.gui.swing.treetable.TreeTableModel;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.net.IMConnectionFactory;
import com.dalteren.io.PassthroughOutputStream;
import com.dalteren.kali.KaliAttributes;
import com.dalteren.kali.KaliDebug;
import com.dalteren.kali.KaliElementHandler;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;
import com.dalteren.kali.ParseException;
import com.dalteren.util.LocalizableString;
import com.dalteren.util.StringComparator;
import com.dalteren.util.ThreadPool;
import com.dalteren.util.Version;
import com.dalteren.xml.XMLName;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.swing.Action;
import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.ListModel;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.plaf.FontUIResource;
import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * A tree table that displays the list of files retrieved from the known
 * servers, grouped by server and directory, with a check column used to
 * select files.
 */
public class RemoteFileListTable
extends ListTreeTable {

	/**
	 * An object that returns a local list of RemoteFiles.
	 * This class is used to retrieve the files directly from a local
	 * InterMapper settings directory when the remote server is too old
	 * to support the <remotefilelist> command.
	 */
	public static interface LocalFileGetter {
		
		/**
		 * LocalFileGetterRunner passes the connection's settings.path client property here, so
		 * settingsPath may be null and the implementation must pick a default root.
		 */
		public List<File> getFiles(String settingsPath);
		/**
		 * The returned text is handed to addLocalFile for each file found, so it becomes that
		 * file's directory level in the tree.
		 */
		public String getDirectory();
		
	} 

	/**
	 * Each directory is queried on every server, and its index pairs it with the same slot of
	 * localGetters.
	 */
	private final LocalizableString[] remoteDirectories;
	/**
	 * Parallel to remoteDirectories: refresh writes a LocalFileListGetter into each null slot when
	 * it meets a local server, so the array passed in is modified and must be at least as long as
	 * remoteDirectories.
	 */
	private final LocalFileGetter[] localGetters;
	

	/**
	 * Create the table.
	 */
	public RemoteFileListTable(LocalizableString[] dirs, LocalFileGetter[] getters) {
		// The model wraps a DefaultListModel; refresh and addLocalFile later cast getListModel
		// back to DefaultListModel, so it must stay that type.
		super(new  RemoteFileListModel(new DefaultListModel()));
		
		remoteDirectories = dirs;
		localGetters = getters;
		
		JTree jtree = getTree();
		
		// Always show the expand handles.
		jtree.putClientProperty("JTree.alwaysShowHandles",Boolean.TRUE);
		// Turn off most of the icons.
		TreeCellRenderer treeRenderer = jtree.getCellRenderer();
		// Only the stock renderer exposes these icon setters; any other renderer keeps its icons.
		if (treeRenderer instanceof DefaultTreeCellRenderer) {
			DefaultTreeCellRenderer defaultRenderer = (DefaultTreeCellRenderer)treeRenderer;
			defaultRenderer.setLeafIcon(null);
			defaultRenderer.setOpenIcon(null);
			defaultRenderer.setClosedIcon(null);
		}
		
		// Comparators follow model column order: check, name, date, size. Date and size both hold
		// Long values from getValueAt, hence the two number comparators.
		setColumnComparators(new Comparator[] {
				com.dalteren.util.BooleanComparator.INSTANCE,
				StringComparator.INSTANCE,
				com.dalteren.util.NumberComparator.INSTANCE,
				com.dalteren.util.NumberComparator.INSTANCE
		});
		
		// Create a check column to toggle downloading.
		TableColumn checkColumn = getColumnModel().getColumn(0);
		// Make it as thin as possible.
		int width = checkColumn.getMinWidth() + 5 + 1;
		// Setting width, max and min to the same value pins the column so the table cannot widen
		// or shrink it.
		checkColumn.setWidth(width);
		checkColumn.setMaxWidth(width);
		checkColumn.setMinWidth(width);
		checkColumn.setResizable(false);
		// The identifier gets a localized label, while the model reports an empty name for this
		// column.
		checkColumn.setIdentifier(
			GUIResources.getText("column","Attach")
		);
		// TableColumn clamps a preferred width below the minimum up to the minimum, so this keeps
		// the preferred width at the pinned width.
		checkColumn.setPreferredWidth(0);
		
		
		// Configure the preferred sizes.
		TableColumn column = getColumnModel().getColumn(1);
		column.setPreferredWidth(200);
		column = getColumnModel().getColumn(2);
		column.setPreferredWidth(100);
		column = getColumnModel().getColumn(3);
		column.setPreferredWidth(25);
		// Sort by name, and then date.
		setSortedColumn(convertColumnIndexToView(1),false);
		setSortedColumn(convertColumnIndexToView(2),false);
		// Default scroll viewable size.
		setPreferredScrollableViewportSize(new Dimension(100, 50));

		// Turn on the top level by default.
		jtree.getModel().addTreeModelListener(new TopLevelExpander(jtree));

		// Make space toggle the selection.
		Action action = new JCheckList.ToggleBooleanAction(this,0);
		// The action's NAME is used as the shared key of the action map and input map, linking the
		// space key to the toggle on column 0.
		Object cmd = action.getValue(Action.NAME);
		getActionMap().put(cmd,action);
		// WHEN_ANCESTOR_OF_FOCUSED_COMPONENT keeps space working while a child of the table, such
		// as an editor, holds focus.
		getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
			KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0),cmd
		);
	}

	/**
	 * JTable calls this from its own constructor, so it runs before the RemoteFileListTable
	 * constructor body; the renderers are keyed by the classes RemoteFileListModel reports for
	 * each column.
	 */
	protected void initializeLocalVars() {
		super.initializeLocalVars();
		
		// Use custom renderers.
		setDefaultRenderer(Long.class,new SizeRenderer());
		setDefaultRenderer(Date.class,new DateRenderer());
		setDefaultRenderer(Boolean.class,new SelectedRenderer());
		
	}
	
	/**
	 * Supplies NameRenderer for the tree column so message rows render in italics.
	 */
	protected TreeCellRenderer createDefaultTreeColumnRenderer() {
		return( new NameRenderer() );
	}
	
	/**
	 * Expands each node inserted directly under the root the first time it appears, so the first
	 * level opens without user action.
	 */
	private static class TopLevelExpander implements TreeModelListener {

		private final JTree tree;
		
		TopLevelExpander(JTree t) {
			tree = t;
		}
		
		public void treeNodesChanged(TreeModelEvent e) {
		}
		
		public void treeNodesInserted(TreeModelEvent e) {
			TreePath path = e.getTreePath();
			List<TreePath> pathsToExpand = new LinkedList<TreePath>();
			
			// A path count of one means the event's parent is the root, so deeper inserts are
			// ignored; nodes already expanded once are skipped so a level the user collapsed stays
			// collapsed.
			if ((path != null) && (path.getPathCount() <= 1)) {
				for (Object child : e.getChildren()) {
					TreePath childPath = path.pathByAddingChild(child);
					if (!tree.hasBeenExpanded(childPath)) {
						pathsToExpand.add(childPath);
					}
				}
			}
			
			if (pathsToExpand.size() > 0) {
				// Can't modify tree in nodesInserted. Must invoke later.
				EventQueue.invokeLater(new NodeExpander(tree,pathsToExpand));
			}
		}
		
		public void treeNodesRemoved(TreeModelEvent e) {
		}
		
		public void treeStructureChanged(TreeModelEvent e) {
		}
		
	}
	
	/**
	 * Runs later on the event thread, after the insert event is finished, and expands the
	 * collected paths in list order.
	 */
	private static class NodeExpander implements Runnable {
		
		private final JTree tree;
		private final List<TreePath> pathsToExpand;
		
		NodeExpander(JTree t, List<TreePath> paths) {
			tree = t;
			pathsToExpand = paths;
		}
		
		public void run() {
			for (TreePath path : pathsToExpand) {
				tree.expandPath(path);
			}
		}
	}
	
	/**
	 * Draws the check box in column 0 and blanks cells whose value is null, which getValueAt
	 * returns for message rows.
	 */
	private static class SelectedRenderer
	extends GenericBooleanTableCellRenderer {
		
		SelectedRenderer() {
		}
		
		/**
		 * A disabled component fills its bounds with the background instead of painting a greyed
		 * box, so message rows show an empty cell.
		 */
		public void paint(Graphics g) {
			if (isEnabled()) {
				super.paint(g);
			} else {
				// Erase.
				g.setColor(getBackground());
				g.fillRect(0, 0, getWidth(), getHeight());
			}
		}
		
        public Component getTableCellRendererComponent(
							JTable table,
							Object value,
							boolean isSelected,
							boolean hasFocus,
							int row,
							int column
		) {
            Component c = super.getTableCellRendererComponent(table, value,
                    isSelected, hasFocus, row, column);
			// null means don't show anything.
			c.setEnabled( value != null );	
			return(c);
		}
	}
	
	/**
	 * Renders the date column, whose values are seconds since the epoch.
	 */
	private static class DateRenderer
	extends DefaultTableListRenderer {
		
		/**
		 * Static, so one formatter in the default locale and time zone is shared by all
		 * DateRenderer instances.
		 */
		static final DateFormat formatter
			= DateFormat.getDateTimeInstance();
		
		
		DateRenderer() {
		}
		
        /**
         * Caps the maximum at the preferred size so the label does not stretch.
         */
        public Dimension getMaximumSize() {
            return getPreferredSize();
        }
		
		public void setValue(Object value) {
			String str;
			if (value instanceof Number) {
				long timestamp = ((Number)value).longValue();
				// Timestamps are seconds and are scaled by 1000 to milliseconds; a negative value,
				// as on message rows, shows nothing. For example 60 renders as one minute past the
				// epoch.
				if (timestamp >= 0) {
					str = formatter.format(new Date(timestamp * 1000));
				} else {
					str = "";
				}
			} else if (value instanceof String) {
				str = (String)value;
			} else {
				str = "";
			}
			setText(str);
		}
	}
	
	/**
	 * Renders the size column with a binary-scaled unit, aligned to the trailing edge like a
	 * number.
	 */
	private static class SizeRenderer
	extends DefaultTableListRenderer {
		
		/**
		 * The index is how many times the size was divided by 1024; index 0 has no suffix, so
		 * plain byte counts show just the number.
		 */
		private final String[] SIZE_SUFFIXES =
		{ "",	// Bytes
			GUIResources.getText("label","KB"), // Kilo.
			GUIResources.getText("label","MB"), // Mega.
			GUIResources.getText("label","GB"), // Giga.
			GUIResources.getText("label","TB"), // Tera.
			GUIResources.getText("label","PB"), // Peta (beyond Tera).
			GUIResources.getText("label","EB"), // Exa
			GUIResources.getText("label","ZB"), // Zetta
			GUIResources.getText("label","YB")  // Yotta
		};
		
		SizeRenderer() {
			setHorizontalAlignment(DefaultTableListRenderer.TRAILING);
		}
		
		public void setValue(Object value) {
			String str;
			if (value instanceof Number) {
				long size = ((Number)value).longValue();
				if (size >= 0) {
					String suffix = "";
					double realSize = size;
					// Find suffix and change.
					int exponent = 0;
					// Divides only while the value exceeds 1024, so exactly 1024 stays 1024 with
					// no suffix. For 5,000,000 bytes: 4882.8 after one division, 4.77 after two,
					// so exponent 2 selects the MB label.
					while ((realSize > 1024) && (exponent < SIZE_SUFFIXES.length)) {
						realSize /= 1024;
						exponent++;
					}
					// The loop can leave exponent equal to the array length, so it is clamped to
					// keep the index in range.
					if (exponent >= SIZE_SUFFIXES.length) {
						exponent = SIZE_SUFFIXES.length - 1;
					}
					suffix = SIZE_SUFFIXES[exponent];
					// The pattern itself is localized; ##.# shows at most one decimal, so 4.768
					// prints as 4.8.
					str = MessageFormat.format(
						GUIResources.getText("label","{0,number,##.#} {1}"),
						new Object[] {
							new Double(realSize), suffix
						}
					);
				} else {
					str = "";
				}
			} else if (value instanceof String) {
				str = (String)value;
			} else {
				str = "";
			}
			setText(str);
		}
	}
	
	/**
	 * Render the name, italicizing message entries that have no date.
	 */
	private static class NameRenderer
	extends JTreeTable.DefaultTreeColumnRenderer {
		
		public NameRenderer() {
		}
		
        /**
         * Starts from the default tree cell component and changes only its font.
         */
        public Component getTreeCellRendererComponent(
				JTree tree, Object value, boolean sel, boolean expanded,
				boolean leaf, int row, boolean focused
		) {
			Component c = super.getTreeCellRendererComponent(
				tree, value, sel, expanded, leaf, row, focused
			);
			
			Font f = tree.getFont();
			
			// Tree nodes carry the list entry as their user object, so it is unwrapped before the
			// RemoteFile check.
			if (value instanceof DefaultMutableTreeNode) {
				value = ((DefaultMutableTreeNode)value).getUserObject();
			}
			if (value instanceof RemoteFileListTable.RemoteFile) {
				RemoteFileListTable.RemoteFile rf = (RemoteFileListTable.RemoteFile)value;
				// A negative date marks message rows such as loading and error notes.
				if (rf.getDate() < 0) {
					// Make italic.
					f = f.deriveFont(Font.ITALIC);
					// A font that is a UIResource can be replaced by the look and feel, so the
					// italic is rebuilt as a plain Font.
					if (f instanceof FontUIResource) {
						// Turn to default java font derivitive.
						f = new Font(f.getAttributes());
					}
				}
			}
			// The font is set on every call, including the plain tree font, because the component
			// is reused; without it italics would carry over onto file rows.
			c.setFont(f);
			
			return( c );
		}
		
	}
	
	/**
	 * One row in the list, either a real file or a message. The path handed to TreeListEntry is
	 * serverName/directory, which the model's / separator turns into tree levels.
	 */
	private static class RemoteFile
	extends TreeListEntry {
		
		private static final String FILE_SEPARATOR_STR = "/";
		
		/**
		 * Identifies the server; every creator in this class passes the connection's hash string.
		 */
		private final Object serverID;
		private final long date;
		private final long filesize;
		
		/**
		 * Absolute path of a file read from local disk, or null for files listed by a server; the
		 * selection and export methods branch on it.
		 */
		private final String localPath;
		
		RemoteFile(
				String name, String serverName, String remoteFilePath,
				Object serverHash, long timestamp, long size, String filePath
		) {
			// getPath joins server name and directory. A null directory, as from
			// RemoteFileListParser, gives serverName/, and RemoteFileListListener appends the
			// directory afterwards.
			super(
				name, name, getPath(serverName, remoteFilePath)
			);
			serverID = serverHash;
			date = timestamp;
			filesize = size;
			localPath = filePath;
		}
		
		RemoteFile(
				String name, String serverName, String remoteFilePath,
				Object serverHash, long timestamp, long size
		) {
			this(name, serverName, remoteFilePath, serverHash, timestamp, size, null);
		}
		
		public long getDate() {
			return( date );
		}
		
		public long getFileSize() {
			return( filesize );
		}
		
		public Object getServerID() {
			return( serverID );
		}
		
		public String getLocalPath() {
			return localPath;
		}
		
		/**
		 * Beyond the inherited name and path check, the server IDs must match, so equally named
		 * files on different servers stay distinct.
		 */
		public boolean equals(Object o) {
			// Make sure the name and path are equal.
			boolean equal = super.equals(o);
			if (equal) {
				Object otherID = ((RemoteFile)o).getServerID();
				// Make sure server hash is equal.
				equal = (serverID == null)
					? (otherID == null)
					: ((otherID != null) && serverID.equals(otherID) );
			}
			return( equal );
		}
		
		/**
		 * Mixes serverID into the inherited hash in step with equals, since RemoteFile is the key
		 * of the selection map.
		 */
		public int hashCode() {
			final int prime = 31;
			int result = super.hashCode();
			result = prime * result + ((serverID == null) ? 0 : serverID.hashCode());
			return result;
		}
		
		/**
		 * Joins with one /, adding it only when path does not already end in one. getPath("srv",
		 * "Logs") gives srv/Logs, getPath("srv/", null) gives srv/, and a null path gives /Logs.
		 */
		public static String getPath(String path, String name) {
			String separator = FILE_SEPARATOR_STR;
			if (path == null) {
				path = "";
			}
			// The capacity covers the longest possible result, so the builder never grows.
			int len = path.length() + FILE_SEPARATOR_STR.length();
			if (name != null) {
				len += name.length();
			}
			StringBuilder newPath = new StringBuilder( len );
			newPath.append( path );
			if (!path.endsWith( FILE_SEPARATOR_STR )) {
				newPath.append( FILE_SEPARATOR_STR );
			}
			if (name != null) {
				newPath.append( name );
			}
			return( new String( newPath ) );
		}
		
	}
	
	/**
	 * Adds a list of RemoteFiles to the model; removing any old file lists
	 * along the way as well as any associated "loading..." messages.
	 */
	private static class RemoteFileAdder
	implements Runnable {
		
		private final DefaultListModel fileListModel;
		private final List<RemoteFile> filesToAdd;
		
		RemoteFileAdder(DefaultListModel model, List<RemoteFile> files) {
			fileListModel = model;
			filesToAdd = files;
		}
		
		/**
		 * Edits the model behind the table, so callers post it with invokeLater or run it directly
		 * on the calling thread as refresh and addLocalFile do.
		 */
		public void run() {
			// Remove old list, if there.
			// Get a map of all old messages.
			Map<Object,List<RemoteFile>> oldMsgs = new HashMap<Object,List<RemoteFile>>(10);
			// Scans backwards collecting every current message row, one with a negative date,
			// grouped by server ID.
			for (int i = fileListModel.getSize() - 1; i >= 0; i--) {
				RemoteFile oldFile = (RemoteFile)fileListModel.get(i);
				if ((oldFile != null) && (oldFile.getDate() < 0)) {
					List<RemoteFile> filelist = oldMsgs.get( oldFile.getServerID() );
					if (filelist == null) {
						filelist = new LinkedList<RemoteFile>();
						oldMsgs.put(oldFile.getServerID(), filelist);
					}
					filelist.add( oldFile );
				}
			}
			// The first incoming entry for a server removes all of that server's old messages,
			// including those under other directories; later entries for the same server find
			// nothing left in the map. Messages in this batch are not in the map, so they survive.
			for (RemoteFile rf : filesToAdd) {
				// Remove any old error messages from this list.
				List<RemoteFile> filelist = oldMsgs.remove(rf.getServerID());
				if (filelist != null) {
					for (RemoteFile msg : filelist) {
						fileListModel.removeElement( msg );
					}
				}
				// Now add the file.
				fileListModel.addElement( rf );
			}
		}
	}
	
	/**
	 * A runnable class that invokes the getter and adds the files to the
	 * list of remote files.
	 */
	private static class LocalFileGetterRunner
	implements Runnable {
		
		private final RemoteFileListTable remoteFileListTable;
		private final LocalFileGetter getter;
		private final String path;
		
		LocalFileGetterRunner(RemoteFileListTable table, LocalFileGetter gets, String dir) {
			remoteFileListTable = table;
			getter = gets;
			path = dir;
		}
		
		/**
		 * Runs on a daemon thread. getFiles posts its own error row, and addLocalFile queues one
		 * RemoteFileAdder per file found.
		 */
		public void run() {
			// Get local files from disk.
			List<File> files = getter.getFiles(path);
			// Add each file to list.
			for (File f : files) {
				// Each file will be added by remote file adder later, which
				// also removes any loading messages.
				remoteFileListTable.addLocalFile(f, getter.getDirectory());
			}
		}
		
	}
	
	/**
	 * Lists files straight from a local settings directory for servers that cannot answer the list
	 * request.
	 */
	private static class LocalFileListGetter 
	implements LocalFileGetter {
		
		/**
		 * Default settings roots per platform, used only when getFiles receives a null
		 * settingsPath.
		 */
		private static final String MAC_SETTINGS_PATH = "/Library/Application Support/InterMapper Settings/";
		private static final String LINUX_SETTINGS_PATH = "/var/local/InterMapper_Settings/";
		private static final String WINDOWS_SETTINGS_PATH = "\\Program Files\\Intermapper\\InterMapper Settings\\";
		
		private final String serverName;
		private final Object serverID;
		
		private final LocalizableString directory;
		/**
		 * Error rows are posted straight into this model rather than through the table.
		 */
		private final DefaultListModel fileListModel;
		
		LocalFileListGetter(
				String server,
				Object serverHash,
				LocalizableString dir,
				DefaultListModel model
		) {
			serverName = server;
			serverID = serverHash;
			directory = dir;
			fileListModel = model;
		}
		
		public String getDirectory() {
			return directory.toString();
		}
		
		/**
		 * The result path is the settings root, with a separator ensured, followed by the
		 * directory's toString; for a settingsPath of /opt/s on a Unix system the root becomes
		 * /opt/s/.
		 */
		public List<File> getFiles(String settingsPath) {
			String settingsDirectory;
			if (settingsPath != null) {
				String path = settingsPath;
				if (!path.endsWith(File.separator)) {
					path = path + File.separator;
				}
				settingsDirectory = path;
			} else if (CUtils.isMac) {
				settingsDirectory = MAC_SETTINGS_PATH;
			} else if (CUtils.isWindows) {
				settingsDirectory = WINDOWS_SETTINGS_PATH;
			} else {
				settingsDirectory = LINUX_SETTINGS_PATH;
			}
			
			String error = null;
			
			File dir = new File(settingsDirectory + directory);
			File[] files;
			List<File> addedFiles = new LinkedList<File>();
			
			// listFiles can return null even after these checks, so it is assigned and tested
			// inside the same condition.
			if (dir.exists() && dir.isDirectory() && dir.canRead() && ((files = dir.listFiles()) != null)) {
				CDebug.info("RemoteFileListTable", "Scanning " + files.length + " files in " + dir);
				
				long start = System.currentTimeMillis();
				
				for (File f : files) {
					// Keeps only readable regular files with content; subdirectories and empty
					// files are dropped.
					if (f.isFile() && f.canRead() && (f.length() > 0)) {
						addedFiles.add(f);
					}
				}
				
				long end = System.currentTimeMillis();
				CDebug.info("RemoteFileListTable", "Scanning " + dir + "\n\ttook " + ((float)(end - start) / 1000.0f) + "s");
				
			} else {
				error = MessageFormat.format(
					GUIResources.getText("errors","Could not read {0}."),
					new Object[]{dir}
				);
			}
			
			if (addedFiles.size() == 0) {
				error = MessageFormat.format(
					GUIResources.getText("errors","No log files found in {0}."),
					new Object[]{dir}
				);
			}
			
			// The error row has date and size -1 so it renders as an italic message, and it is
			// posted to the event thread because this method runs on a worker thread.
			if (error != null) {
				List<RemoteFile> errors = new LinkedList<RemoteFile>();
				errors.add(new RemoteFile(
					error, serverName, directory.toString(), serverID, -1, -1
				));
				EventQueue.invokeLater(new RemoteFileAdder(fileListModel, errors));
			}
			
			return addedFiles;
		}
	}
	

	private static class RemoteFileListModel
	extends DefaultListTreeTableModel {
		
		/**
		 * Column 0 has an empty header; these indices must stay aligned with getColumnClass and
		 * getValueAt.
		 */
		private final String[] COLUMNS = {
			"",
			GUIResources.getText("column","Name"),
			GUIResources.getText("column","Date"),
			GUIResources.getText("column","Size")

		};
		
		/**
		 * Tick state is kept apart from the list, so an equal entry (same name, path and server)
		 * added back after a refresh keeps its tick.
		 */
		private final Map<RemoteFile,Boolean> selection
			= new HashMap<RemoteFile,Boolean>(20);
		
		/**
		 * The / separator makes each segment of an entry's path a tree level.
		 */
		public RemoteFileListModel(ListModel list) {
			super(list,"/");
		}
		
		public int getColumnCount() {
			return( COLUMNS.length );
		}
		
		/**
		 * Column 1 reports TreeTableModel.class, which marks it as the tree column; any index
		 * outside 0 to 3 gives null.
		 */
		public Class<?> getColumnClass(int index) {
			Class<?> clazz = null;
			switch (index) {
				case 0 : clazz = Boolean.class; break;
				case 1 : clazz = TreeTableModel.class; break;
				case 2 : clazz = Date.class; break;
				case 3 : clazz = Long.class; break;
			}
			return( clazz );
		}
		
		public String getColumnName(int column) {
			return( COLUMNS[column] );
		}
		
		/**
		 * Column 0 is also editable on leaves, so any file or message row can take a tick; message
		 * ticks are filtered out by the date checks in the readers.
		 */
		public boolean isCellEditable(Object node, int column) {
			TreeNode treenode = (TreeNode)node;
			return( super.isCellEditable(node,column) ||
				((column == 0) && (treenode != null) && !treenode.getAllowsChildren()) );
		}
		
		public void setValueAt(Object value, Object node, int column) {
			// Editors may send null or an empty string, and both leave the stored tick unchanged.
			if ((value == null) || "".equals(value)) {
				// Don't set null values.
				return;
			}
			TreeNode treenode = (TreeNode)node;
			if ((column == 0) && !treenode.getAllowsChildren()) {
				ListEntry entry = getListEntry(treenode);
				if (entry instanceof RemoteFile) {
					boolean selected = false;
					
					if (value instanceof Boolean) {
						selected = ((Boolean)value).booleanValue();
					} else if (value instanceof String) {
						// Text values count as ticked only when they read true in any case;
						// anything else clears the tick.
						selected = Boolean.valueOf( String.valueOf(value) ).booleanValue();
					}
					// The node change event fires on the first set for an entry or when the tick
					// actually flips, so repeated identical sets stay quiet.
					Boolean oldSelection = selection.put( (RemoteFile)entry, selected );
					
					if ((oldSelection == null) || !oldSelection.equals(selected)) {
						fireTreeNodeChanged(treenode);
					}
				}
			}
		}
		
		/**
		 * Leaf rows resolve to their RemoteFile through super. Directory nodes are plain ListEntry
		 * values and show only a name in column 1, and anything else gives null in every column.
		 */
		public Object getValueAt(Object node, int column) {
			Object value = super.getValueAt(node, column);
			if (value instanceof RemoteFile) {
				RemoteFile file = (RemoteFile)value;
				switch (column) {
					case 0 :
						// Message rows return null so SelectedRenderer draws no box; a file
						// without a tick reads as false.
						if (file.getDate() >= 0) {
							value = selection.get(file);
							if (value == null) {
								value = Boolean.FALSE;
							}
						} else {
							value = null;
						}
					break;
					case 1 : value = file.getName(); break;
					// Both are returned as Long: column 2 reports Date.class, so DateRenderer
					// formats it, and column 3 reports Long.class, so SizeRenderer does.
					case 2 : value = new Long(file.getDate()); break;
					case 3 : value = new Long(file.getFileSize()); break;
				}
				
			} else if ((column == 1) && (value instanceof ListEntry)) {
				value = ((ListEntry)value).getName();
				
			} else {
				value = null;
			}
			return( value );
		}
		
		/**
		 * Groups ticked files by server: server files are listed by name under their server ID,
		 * while local files are listed by absolute path under a null key. Ticking a.log from
		 * server S and a local b.log gives {S: [a.log], null: [/dir/b.log]}.
		 */
		public Map<Object,Iterable<String>> getSelectedFiles() {
			Map<Object,Iterable<String>> selectedFiles = new HashMap<Object,Iterable<String>>( ((TreeNode)getRoot()).getChildCount() );
			
			Iterator<java.util.Map.Entry<RemoteFile, Boolean>> selectionItr = selection.entrySet().iterator();
			java.util.Map.Entry<RemoteFile, Boolean> entry;
			while (selectionItr.hasNext()) {
				entry = selectionItr.next();
				if ((entry != null) && entry.getValue().booleanValue()) {
					RemoteFile file = entry.getKey();
					if (file.getDate() >= 0) {
						String localFilePath = file.getLocalPath();
						Object serverHash;
						if (localFilePath != null) {
							serverHash = null;
						} else {
							localFilePath = file.getName();
							serverHash = file.getServerID();
						}
						Iterable<String> filelist = selectedFiles.get( serverHash );
						if (filelist == null) {
							filelist = new LinkedList<String>();
							selectedFiles.put(serverHash, filelist);
						}
						((List<String>)filelist).add( localFilePath );
					}
				}
			}
			return selectedFiles;
		}
		
		/**
		 * Returns the absolute paths of ticked files that were read from local disk.
		 */
		public List<String> getSelectedLocalFiles() {
			List<String> selectedFiles = new LinkedList<String>();
			
			Iterator<java.util.Map.Entry<RemoteFile, Boolean>> selectionItr = selection.entrySet().iterator();
			java.util.Map.Entry<RemoteFile, Boolean> entry;
			while (selectionItr.hasNext()) {
				entry = selectionItr.next();
				if ((entry != null) && entry.getValue().booleanValue()) {
					RemoteFile file = entry.getKey();
					if (file.getDate() >= 0) {
						String localFilePath = file.getLocalPath();
						if (localFilePath != null) {
							selectedFiles.add( localFilePath );
						}
					}
				}
			}
			return selectedFiles;
		}
		
		/**
		 * Only ticked files that a server listed in this directory are exported; local files are
		 * skipped.
		 */
		public Map<String,OutputStream> exportSelectedRemoteFiles(LocalizableString remoteDirectory) {
			return exportSelectedFiles(remoteDirectory, true);
		}
		
		/**
		 * For each ticked file whose path ends with the directory's text, asks its server to
		 * export it into a new PassthroughOutputStream and maps a download name to that stream.
		 * The value is null when the server is missing or not connected.
		 */
		public Map<String,OutputStream> exportSelectedFiles(LocalizableString remoteDirectory, boolean remoteOnly) {
			Map<String,OutputStream> selectedFiles = new HashMap<String,OutputStream>();
			
			Iterator<java.util.Map.Entry<RemoteFile, Boolean>> selectionItr = selection.entrySet().iterator();
			java.util.Map.Entry<RemoteFile, Boolean> entry;
			StringBuilder nameBuilder = new StringBuilder(256);
			while (selectionItr.hasNext()) {
				entry = selectionItr.next();
				if ((entry != null) && entry.getValue().booleanValue()) {
					RemoteFile file = entry.getKey();
					if (file.getDate() >= 0) {
						if (remoteOnly && (file.getLocalPath() != null)) {
							// Do not re-export a local file.  Skip to next.
							continue;
						}
						// Matches on the directory's toString, the same text
						// RemoteFileListListener appended to the entry's path.
						if (!file.getPath().endsWith( remoteDirectory.toString() )) {
							// In a different directory.  Skip to next.
							continue;
						}
						String filename = file.getName();
						nameBuilder.setLength(0);
						nameBuilder.append(file.getServerID()).append('-').append(filename);
						// The name is serverID-filename, with every character other than letters,
						// digits, dot and dash replaced by a dash; ID abc:8080 and file a b.log
						// give abc-8080-a-b.log.
						String downloadName = nameBuilder.toString().replaceAll("[^0-9A-Za-z.-]", "-");
						
						// Instruct remote server to compress remote file.
						OutputStream out = null;
						IMConnection connection = IMConnectionFactory.getConnection(file.getServerID());
						if ((connection != null) && connection.isConnected()) {						
							out = new PassthroughOutputStream();
							
							String exportType;
							// Files already compressed, or no larger than 100 KB (102,400 bytes),
							// are sent raw; larger ones are gzip-compressed by the server and the
							// download name gets .gz.
							if (filename.endsWith(".gz") || filename.endsWith(".zip") || (file.getFileSize() <= (100 * 1024))) {
								exportType = "remotefile:raw";
							} else {
								exportType = "remotefile:gz";
								downloadName = downloadName + ".gz";
							}
							// ExportListener closes out once the server replies to this request.
							connection.export(
								filename,
								exportType,
								null, remoteDirectory.getValue(), null,
								new ExportListener( filename, out ),
								filename, null, out
							);
						}
						
						// Ensure that the filename is unique.
						while (selectedFiles.containsKey(downloadName)) {
							// Prefixing dashes resolves clashes: a second abc-a.log becomes
							// -abc-a.log and a third --abc-a.log.
							downloadName = "-" + downloadName;
						}
						// Store the OutputStream, or null if the server is not connected.
						selectedFiles.put(downloadName, out);
						
					}
				}
			}
			return selectedFiles;
		}
		
		
		
		
		/**
		 * Create a non-traditional root node so we can watch the tree structure
		 * to make sure we remove empty directories.
		 */
		protected TreeNode createRootNode(ListModel list, String sep) {
			return( new RemoteFileListTreeRootNode(list, sep) );
		}
		
		/**
		 * Root node that removes directories once they become empty.
		 */
		protected class RemoteFileListTreeRootNode
			extends DefaultListTreeTableModel.DefaultListTreeRootNode {
			
			public RemoteFileListTreeRootNode(final ListModel list, final String sep) {
				super(list, sep);
			}
			
			/**
			 * Removes the node, then, if its parent is left empty, queues a task on the event
			 * thread that removes the parent through this same method, so emptiness cascades
			 * upward one level per queued task.
			 */
			public MutableTreeNode removeNode(MutableTreeNode node) {
				// Don't hoard empty directories.
				if (node != null) {
					final MutableTreeNode parentNode = (MutableTreeNode)node.getParent();
					node = super.removeNode(node);
					if ((parentNode != null) && (parentNode.getChildCount() == 0)) {
						EventQueue.invokeLater(new Runnable() {
							public void run() {
								// Rechecked because entries may have been added under this
								// directory before the queued task ran.
								if (parentNode.getChildCount() == 0) {
									removeNode( parentNode );
								}
							}
						});
					}
				}
				return( node );
			}
		}
		
	}
	
	/**
	 * Listens for export command and instructs the associated
	 * OutputStream to be closed upon reception.
	 */
	private static class ExportListener
	implements KaliEventListener {

		private final String remoteFile;
		private final OutputStream outputStream;
		
		ExportListener(String file, OutputStream stream) {
			remoteFile = file;
			outputStream = stream;
		}
		
		public void handleKaliResponse(KaliResponse evt) {
			// The stream is closed first, whatever the response code.
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException ioerr) {
					CDebug.warn("RemoteFileListTable", "Could not close OutputStream for exported file: "
						+ remoteFile + "\n" + ioerr);
				}
			}
			int error = evt.getResponseCode();
			Object value = evt.getValue();
			switch (error) {
				// OK and UNIMPLEMENTED are silent; UNAUTHORIZED and NOT_FOUND show a deferred
				// error dialog with the server's text, and any other code goes to
				// KaliDebug.handleError.
				case KaliResponse.OK : break;
				case KaliResponse.UNIMPLEMENTED: break;
				case KaliResponse.UNAUTHORIZED:
				case KaliResponse.NOT_FOUND:
				{
					String errMsg;
					if (value != null) {
						errMsg = value.toString();
					} else {
						errMsg = null;
					}
					OptionDialogFactory.showMessageDialogLater(
						GUIResources.getText("errors","Unable to export remote file."),
						errMsg,
						GUIResources.getText("errors","Export Error"),
						JOptionPane.ERROR_MESSAGE
					);
				}
				break;
				default:
					KaliDebug.handleError(evt);
			}
		}
		
		public void handleKaliUpdate(KaliUpdate evt) {
		}
		
	}
	
	private static class RemoteFileListListener
	implements KaliEventListener {
		
		private final DefaultListModel fileListModel;
		private final IMConnection server;
		private final LocalizableString directory;
		
		RemoteFileListListener(LocalizableString dir, IMConnection conn, DefaultListModel listModel) {
			server = conn;
			fileListModel = listModel;
			directory = dir;
		}
		
		public void handleKaliResponse(KaliResponse evt) {
			// Unregisters the parser that refreshRemoteFileList set on this connection before the
			// reply is handled.
			server.removeTagParser( RemoteFileListParser.TAG );
			
			Object value = evt.getValue();
			List<RemoteFile> addedFiles = new LinkedList<RemoteFile>();
			RemoteFile file;
			// The value is the list built by RemoteFileListParser; each entry's path is
			// serverName/, and appending the directory's text places it under server, then
			// directory.
			if ((evt.getResponseCode() == KaliResponse.OK) && (value instanceof Iterable)) {
				for (Object o : (Iterable<?>)value) {
					if (o instanceof RemoteFile) {
						// add file to list.
						file = (RemoteFile)o;
						file.setPath(
							RemoteFile.getPath(file.getPath(), directory.toString())
						);
						addedFiles.add( file );
					}
				}
			} else if (evt.getResponseCode() == KaliResponse.BAD_PARAMETER) {
				// Not acceptable: nothing is added.
			} else {
				// Let the user know that an error has occurred.
				addedFiles.add(new RemoteFileListTable.RemoteFile(
					GUIResources.getText("errors",MessageFormat.format("Unable to retrieve list of {0} files.", directory)),
					server.getName(), directory.toString(), server.getHashString(), -1, -1
				));
			}
			// An empty successful list posts nothing, so this server's loading message stays in
			// place.
			if (addedFiles.size() > 0) {
				EventQueue.invokeLater(new RemoteFileAdder(fileListModel, addedFiles));
			}
		}
		
		public void handleKaliUpdate(KaliUpdate evt) {
		}
		
	}
	
	private static class RemoteFileListParser
	extends KaliElementHandler {
		
		public static final String TAG = "remotefilelist";
		
		/**
		 * Name IDs are looked up once, and elements are compared by uniqueID rather than by
		 * string.
		 */
		private static final int TAG_ID = getNameID(TAG);
		private static final int REMOTE_FILE_ID = getNameID("remotefile");
		
		private final String serverName;
		private final Object serverID;
		
		/**
		 * Replaced with a new list on each parse call and set to null by endParsing.
		 */
		private List<RemoteFile> files;
		
		public RemoteFileListParser(String connName, Object connID) {
			serverName = connName;
			serverID = connID;
		}
		
		public void parse(XMLName name, KaliAttributes attributes, Object obj)
		throws ParseException {
			files = new LinkedList<RemoteFile>();
			super.parse(name,attributes,obj);
		}
		
		/**
		 * Each <remotefile> element becomes a RemoteFile with a null directory. A date or size
		 * that does not parse as a long becomes -1, so a file without a valid date is treated like
		 * a message row.
		 */
		public void startElement(XMLName name, KaliAttributes attributes) {
			if (name.uniqueID == REMOTE_FILE_ID) {
				long timestamp;
				try {
					timestamp = Long.parseLong( attributes.getValue("date") );
				} catch (NumberFormatException ignore) {
					timestamp = -1;
				}
				long size;
				try {
					size = Long.parseLong( attributes.getValue("size") );
				} catch (NumberFormatException ignore) {
					size = -1;
				}
				files.add( new RemoteFile(
					attributes.getValue("name"),
					serverName, null,
					serverID,
					timestamp, size
				));
				
			} else {
				CDebug.warn("XML", " Unexpected tag in <"+TAG+">: "+name);
				parser.logBackTrace();
			}
		}
		
		public void endElement(XMLName name) {
			// The closing </remotefilelist> tag ends parsing; other end tags are ignored.
			if (name.uniqueID == TAG_ID) {
				endParsing();
			}
		}
		
		public Object getValue() {
			return( files );
		}
		
		protected void endParsing() {
			super.endParsing();
			
			// Clean up and free up memory.
			files = null;
		}
		
	}
	
	/**
	 * Standalone demo that shows the table in a frame and lists files from a connection to the
	 * local host.
	 */
	private static class Test {
		
		public static void main(String[] args) {
			JFrame f = new JFrame("InterMapper Logs");
			Container contentPane = f.getContentPane();

			LocalizableString[] logs = {new LocalizableString("InterMapper Logs", GUIResources.getText("label","InterMapper Logs"))};
			// One null getter slot, so refresh builds a LocalFileListGetter for the single
			// directory if the server is local.
			RemoteFileListTable serverLogList = new RemoteFileListTable(logs, new LocalFileGetter[] {null});
			
			contentPane.add(new JScrollPane(
				serverLogList,
				JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
				JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED)
			);
			
			f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			f.setSize(250,250);
			f.setVisible(true);
			
			IMConnectionFactory.createConnection( KaliURL.getLocalHost() );
			
			serverLogList.refresh();
		}
		

	}
	
	
	/**
	 * Rebuilds the list from scratch. It clears the model, gathers servers, decides for each
	 * server whether a local fallback applies, and starts one request or local scan per directory.
	 * Placeholder and error rows are collected in errors and added in one pass at the end; later
	 * replies replace them through RemoteFileAdder.
	 */
	public void refresh() {
		// Retrieve Servers + Connections.
		ConnectionList servers = new ConnectionList();
		// A connection to the local host is created if possible and added to the server list under
		// its name and hash string.
		IMConnection connection = IMConnectionFactory.createConnection( KaliURL.getLocalHost() );
		if (connection != null) {
			servers.add(connection.getName(), connection.getHashString(), null);
		}
		
		// First: create a list with loading messages in it for each remote directory from each server.
		DefaultListModel fileListModel = (DefaultListModel)((RemoteFileListModel)getTreeTableModel()).getListModel();
		// Clearing drops every row, but the model's tick map is kept, so files that reappear keep
		// their ticks.
		fileListModel.clear();
		List<RemoteFile> errors = new LinkedList<RemoteFile>();
		IMConnection localhostConn = null;
		
		// Look up the local host names (used to decide which servers are local).
		String localhostName;
		String localhostDNSName;
		String localhostAddress;
		try {
			InetAddress addr = InetAddress.getLocalHost();
			localhostName = addr.getHostName();
			localhostDNSName = addr.getCanonicalHostName();
			localhostAddress = addr.getHostAddress();
		} catch (UnknownHostException e) {
			// The marker text is not a host name, so when the lookup fails no server matches by
			// name or address and only the localhostConn identity check can mark one local.
			localhostName
			= localhostDNSName
			= localhostAddress
			= "<:none/none:>";
		}
		localhostConn = IMConnectionFactory.getConnection( KaliURL.getLocalHost() );
		
		// If no servers have been added or found, always add the local host so that the user can at least see their
		// set-up session files.
		if ((servers.getSize() == 0) && (localhostConn != null)) {
			servers.add( localhostConn );
		}
		
		// We will use this array as empty fall-backs if we are not fetching local files.
		LocalFileGetter[] emptyFallBacks = new LocalFileGetter[remoteDirectories.length];
		
		for (ListIterator<DefaultListEntry> serverItr = servers.iterator();
			serverItr.hasNext();
		) {
			ListEntry entry = serverItr.next();
			connection = servers.getConnection( entry.getID() );
			
			String host = connection.getHost();
			// Do we add a local fallback?
			LocalFileGetter[] localFallBacks;
			// A server counts as local if it is the local connection or its host equals the
			// machine's name, canonical name or address, ignoring case.
			if ((connection == localhostConn)
				|| (localhostName.equalsIgnoreCase(host)
					|| localhostDNSName.equalsIgnoreCase(host)
					|| localhostAddress.equalsIgnoreCase(host)
				)
			) {
				for (int i = 0; i < remoteDirectories.length; i++) {
					LocalFileGetter getter = localGetters[i];
					// Only empty slots are filled, so getters passed in or built on an earlier
					// refresh are kept; a getter built here records this server's name and ID for
					// its error rows.
					if (getter == null) {
						localGetters[i] = new LocalFileListGetter(
							entry.getName(),
							entry.getID(),
							remoteDirectories[i],
							fileListModel
						);
					}
				}
				localFallBacks = localGetters;
				
			} else {
				localFallBacks = emptyFallBacks;
			}
			
			// Each directory is requested separately, with the fallback getter at the same index.
			for (int i = 0; i < remoteDirectories.length; i++) {
				refreshRemoteFileList(
					remoteDirectories[i],
					connection,
					fileListModel,
					errors,
					localFallBacks[i]
				);
			}
		}
		
		// Added on the calling thread, like the clear above, rather than posted with invokeLater.
		if (errors.size() > 0) {
			// Force displaying of error messages.
			new RemoteFileAdder(fileListModel, errors).run();
		}
	}
	
	public void addLocalFile(File file, String directory) {
		// Files are attributed to the local server, so they land under its name and share its ID
		// in the selection map.
		IMConnection connection = getLocalConnection();
		// lastModified is in milliseconds and is divided by 1000 to match server dates; 1,000,500
		// ms becomes 1000 s.
		RemoteFile remFile = new RemoteFile(
			file.getName(), connection.getName(), directory,
			connection.getHashString(), (file.lastModified() / 1000), file.length(),
			file.getAbsolutePath()
		);
		List<RemoteFile> files = Collections.singletonList( remFile );
		RemoteFileAdder adder = new RemoteFileAdder(
			(DefaultListModel)((RemoteFileListModel)getTreeTableModel()).getListModel(),
			files
		);
		// Runs at once when already on the event thread, otherwise posts the adder there.
		if (EventQueue.isDispatchThread()) {
			adder.run();
		} else {
			EventQueue.invokeLater( adder );
		}
	}
	
	/**
	 * True when any node's name matches category as a regular expression, searched depth first.
	 */
	public boolean hasCategory(String category) {
		TreeModel treeModel = getTreeTableModel();
		return( findParentNode(treeModel.getRoot(), category, treeModel) != null );
	}
	
	/**
	 * Ticks or clears every node whose name matches the category pattern and every leaf below it;
	 * setValueAt ignores the matched node itself unless it is a leaf that disallows children.
	 */
	public void setCategorySelected(String category, boolean selected) {
		TreeTableModel treeModel = getTreeTableModel();
		Object root = treeModel.getRoot();
		List<Object> categoryNodes = new ArrayList<Object>( treeModel.getChildCount(root) );

		findParentNodes(root, category, categoryNodes, treeModel);
		for (Object node : categoryNodes) {
			treeModel.setValueAt(selected, node, 0);
			selectChildren(node, selected, treeModel);
		}
	}
	
	/**
	 * Within each matching category node, ticks or clears only the newest direct child whose name
	 * matches fileRegex.
	 */
	public void setLatestFilesSelected(String category, String fileRegex, boolean selected) {
		TreeTableModel treeModel = getTreeTableModel();
		Object root = treeModel.getRoot();
		List<Object> categoryNodes = new ArrayList<Object>( treeModel.getChildCount(root) );

		findParentNodes(root, category, categoryNodes, treeModel);
		for (Object node : categoryNodes) {
			setLatestFileSelected(node, fileRegex, selected, treeModel);
		}
	}
	
	/**
	 * Scans direct children only. latestDate starts at -1, so message rows never win, and the
	 * strict comparison keeps the first of equal dates: dates 10, 30, 30 pick the second child.
	 */
	private static void setLatestFileSelected(Object parent, String fileRegex, boolean selected, TreeTableModel treeModel) {
		Object latestMatchingChild = null;
		Object child;
		long date;
		long latestDate = -1;

		for (int i = 0, numChildren = treeModel.getChildCount(parent); i < numChildren; i++) {
			child = treeModel.getChild(parent, i);
			if (treeModel.isLeaf(child)) {
				ListEntry entry = getListEntry(child);
				if ((entry instanceof RemoteFile) && entry.getName().matches(fileRegex)) {
					date = ((RemoteFile)entry).getDate();
					if (date > latestDate) {
						latestDate = date;
						latestMatchingChild = child;
					}
				}
			}
		}
		
		if (latestMatchingChild != null) {
			treeModel.setValueAt(selected, latestMatchingChild, 0);
		}
	}
	
	/**
	 * Recurses into any child that has children and sets column 0 on each childless node.
	 */
	private static void selectChildren(Object parent, boolean selected, TreeTableModel treeModel) {
		Object child;
		for (int i = 0, numChildren = treeModel.getChildCount(parent); i < numChildren; i++) {
			child = treeModel.getChild(parent, i);
			if (treeModel.getChildCount(child) > 0) {
				selectChildren(child, selected, treeModel);
			} else {
				treeModel.setValueAt(selected, child, 0);
			}
		}
	}
	
	/**
	 * Recurses for first node matching regular expression.
	 */
	private static Object findParentNode(Object parent, String nodeName, TreeModel treeModel) {
		Object child;
		ListEntry entry;
		Object foundNode = null;
		// The loop stops at the first match in depth-first order, and a matching node's subtree is
		// not searched further.
		for (int i = 0, numChildren = treeModel.getChildCount(parent);
			(foundNode == null) && (i < numChildren);
			i++
		) {
			child = treeModel.getChild(parent, i);
			entry = getListEntry(child);
			if ((entry != null) && entry.getName().matches(nodeName)) {
				foundNode = child;
			} else if (treeModel.getChildCount(child) > 0) {
				foundNode = findParentNode(child, nodeName, treeModel);
			}
		}
		return( foundNode );
	}
	
	/**
	 * Stores every node matching the regular expression in foundNodes,
	 * without searching below a matching node.
	 */
	private static void findParentNodes(Object parent, String nodeName, List<Object> foundNodes, TreeModel treeModel) {
		Object child;
		ListEntry entry;
		// Children are visited in model order, so foundNodes lists matches depth first, and a
		// match's descendants are never added.
		for (int i = 0, numChildren = treeModel.getChildCount(parent); i < numChildren; i++) {
			child = treeModel.getChild(parent, i);
			entry = getListEntry(child);
			if ((entry != null) && entry.getName().matches(nodeName)) {
				foundNodes.add(child);
			} else if (treeModel.getChildCount(child) > 0) {
				findParentNodes(child, nodeName, foundNodes, treeModel);
			}
		}
		return;
	}
	
	/**
	 * Searches leaves only, depth first, returning the first childless node whose name matches
	 * nodeName as a regular expression, or null.
	 */
	private static Object findChildNode(Object parent, String nodeName, TreeModel treeModel) {
		Object child;
		ListEntry entry;
		Object foundNode = null;
		for (int i = 0, numChildren = treeModel.getChildCount(parent);
			(foundNode == null) && (i < numChildren);
			i++
		) {
			child = treeModel.getChild(parent, i);
			if (treeModel.getChildCount(child) > 0) {
				// Recurses down until it finds a leaf.
				foundNode = findChildNode(child, nodeName, treeModel);
			} else {
				entry = getListEntry(child);
				if ((entry != null) && entry.getName().matches(nodeName)) {
					foundNode = child;
				}
			}
		}
		return( foundNode );
	}
	
	/**
	 * Returns the ListEntry stored as a DefaultMutableTreeNode's user object, or null for any
	 * other node.
	 */
	private static ListEntry getListEntry(Object node) {
		ListEntry entry = null;
		if (node instanceof DefaultMutableTreeNode) {
			Object value = ((DefaultMutableTreeNode)node).getUserObject();
			if (value instanceof ListEntry) {
				entry = (ListEntry)value;
			}
		}
		return( entry );
	}
	
	/**
	 * Looks up the local server in three steps: by the local host URL, then by a hash of the
	 * machine address with the default port, then by scanning ConnectionList for a host matching
	 * the machine's name, canonical name or address. Returns null when all three fail.
	 */
	private IMConnection getLocalConnection() {
		IMConnection localhostConn = IMConnectionFactory.getConnection( KaliURL.getLocalHost() );
		if (localhostConn == null) {
			String localhostName;
			String localhostDNSName;
			String localhostAddress;
			try {
				InetAddress addr = InetAddress.getLocalHost();
				localhostName = addr.getHostName();
				localhostDNSName = addr.getCanonicalHostName();
				localhostAddress = addr.getHostAddress();
			} catch (UnknownHostException e) {
				localhostName
				= localhostDNSName
				= localhostAddress
				= "<:none/none:>";
			}
			localhostConn = IMConnectionFactory.getConnection(IMConnection.createHashString(localhostAddress, IMConnection.DEFAULT_PORT));
			
			if (localhostConn == null) {
				ConnectionList servers = new ConnectionList();
				ListEntry entry;
				IMConnection connection;
				ListIterator<DefaultListEntry> serverItr = servers.iterator();
				while ((localhostConn == null) && serverItr.hasNext()) {
					entry = serverItr.next();
					connection = servers.getConnection( entry.getID() );
					String host = connection.getHost();
					// Is this server on the local host?
					if ((localhostName.equalsIgnoreCase(host)
						|| localhostDNSName.equalsIgnoreCase(host)
						|| localhostAddress.equalsIgnoreCase(host)
					)
					) {
						localhostConn = connection;
					}
				}
			}
			
		}
		return localhostConn;
	}
	
	/**
	 * Chooses one path per server and directory: a list request when the protocol is new enough, a
	 * local scan when a fallback exists, or an error row when connected but neither applies. A
	 * null connection, or a disconnected one without a fallback, adds nothing.
	 */
	private void refreshRemoteFileList(LocalizableString path, IMConnection connection, DefaultListModel fileListModel, List<RemoteFile> errors, LocalFileGetter fallback) {
			if (connection != null) {
				String serverName = connection.getName();
				// The hash string becomes the server ID carried by every row for this server.
				String serverID = connection.getHashString();
				
				Version protocolVersion;
				if (connection.isConnected()) {
					protocolVersion = connection.getProtocolVersion();
				} else {
					// A disconnected server has no version, so the list request is never sent and
					// the fallback or error paths decide.
					protocolVersion = null;
				}
				
				// Get list of files asynchronously.
				String minVersion;
				// Compares getValue rather than the localized text, so the check does not depend
				// on the UI language.
				if ("InterMapper Logs".equalsIgnoreCase(path.getValue())) {
					minVersion = "1.1";
				} else if (path.getValue() == null) {
					// No server version is high enough for a null path.
					minVersion = "2147483647.2147483647.2147483647"; 
				} else {
					// This feature is only in 1.3 servers.
					minVersion = "1.3"; 
				}
				
				// A 1.2 server passes for the log directory, which needs 1.1, but not for other
				// directories, which need 1.3.
				if ((protocolVersion != null) && (protocolVersion.compareTo(minVersion) >= 0)) {
					RemoteFile placeholder
						= new RemoteFile(
							GUIResources.getText(
								"errors", "Loading list of files..."
							), serverName, path.toString(), serverID,
							-1,-1
					);
					// The placeholder shows as an italic row until the RemoteFileAdder queued by
					// the reply removes it.
					errors.add( placeholder );
					// The parser is registered before the request is sent so the reply's tag is
					// parsed into RemoteFile entries; RemoteFileListListener removes it when the
					// response arrives.
					connection.setTagParser(
						RemoteFileListParser.TAG,
						new RemoteFileListParser(serverName, serverID)
					);
					connection.getRemoteFileList(
						path.getValue(),
						new RemoteFileListListener(
							path, connection, fileListModel
						)
					);
				} else if (fallback != null) {
					// Tell user we are scanning the local log files
					// until we get a message.
					errors.add(
						new RemoteFile(
							MessageFormat.format(
								GUIResources.getText("errors", "Loading list of local ''{0}'' files..."),
								new Object[]{ path.toString() }
							),
							serverName, path.toString(), serverID, -1, -1
					));
					// Use callback to enumerate the actual local log files (outside
					// this thread).
					ThreadPool.runDaemon( new LocalFileGetterRunner(
							this, fallback,
							connection.getClientProperty("settings.path")
						), "Find local logs."
					);
				} else if (connection.isConnected()) {
					// Reached when the server is connected but its protocol is too old and no
					// local fallback exists.
					errors.add(
						new RemoteFile(
							GUIResources.getText(
								"errors","Unable to retrieve list of files."
							),
							serverName, path.toString(), serverID,-1,-1
					));
				}
			}
		}

	/**
	 * Delegates to the model; with no model, returns an empty immutable map.
	 */
	public Map<Object,Iterable<String>> getSelectedFiles() {
		RemoteFileListModel model = (RemoteFileListModel)getTreeTableModel();
		Map<Object,Iterable<String>> selectedFiles;
		if (model != null) {
			selectedFiles = model.getSelectedFiles();
		} else {
			selectedFiles = Collections.emptyMap();
		}
		return( selectedFiles );
	}
	
	/**
	 * Delegates to the model; with no model, returns an empty immutable list.
	 */
	public List<String> getSelectedLocalFiles() {
		RemoteFileListModel model = (RemoteFileListModel)getTreeTableModel();
		List<String> localFiles;
		if (model != null) {
			localFiles = model.getSelectedLocalFiles();
		} else {
			localFiles = Collections.emptyList();
		}
		return( localFiles );
	}
	
	/**
	 * Merges the export results of each listed directory into one map; local files are skipped by
	 * exportSelectedRemoteFiles.
	 */
	public Map<String,OutputStream> exportSelectedRemoteFiles() {
		RemoteFileListModel model = (RemoteFileListModel)getTreeTableModel();
		Map<String,OutputStream> selectedFiles;
		if (model != null) {
			selectedFiles = new HashMap<String,OutputStream>();
			for (LocalizableString remoteDirectory : remoteDirectories) {
				selectedFiles.putAll( model.exportSelectedRemoteFiles( remoteDirectory ) );
			}
		} else {
			selectedFiles = Collections.emptyMap();
		}
		return( selectedFiles );
	}

}
