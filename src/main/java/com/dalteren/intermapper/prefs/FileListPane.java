/*
 * Shows the maps on a server in a tree table and turns each edit into a server request: a check
 * box starts or stops a map, and the tree groups maps into folders. refresh() opens the server's
 * file list and feeds its responses into FileList files through KaliResponseProxy, while
 * FileListModel builds the tree over that list. Model edits in setValueAt, removeNode and reparent
 * send load, kill, rename, delete and move requests. Their responder classes undo the optimistic
 * local change and show a dialog when the server refuses. Empty folders are kept in one server
 * property, and DnDHandler moves entries between folders with a live preview and imports dropped
 * files. refresh() must run before getChanges() writes folders, and dispose() closes what
 * refresh() opened.
 */
package com.dalteren.intermapper.prefs;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GenericTransferable;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.CGenericFrame;
import com.dalteren.gui.swing.GenericBooleanTableCellRenderer;
import com.dalteren.gui.swing.GenericScrollPane;
import com.dalteren.gui.swing.GenericTreeCellRenderer;
import com.dalteren.gui.swing.IMJFileDialog;
import com.dalteren.gui.swing.IconFactory;
import com.dalteren.gui.swing.JCheckList;
import com.dalteren.gui.swing.LabelPane;
import com.dalteren.gui.swing.ListToolBar;
import com.dalteren.gui.swing.MenuButton;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.gui.swing.SortedJTree;
import com.dalteren.gui.swing.WindowManager;
import com.dalteren.gui.swing.action.TableSelectionAction;
import com.dalteren.gui.swing.treetable.DefaultListTreeTableModel;
import com.dalteren.gui.swing.treetable.JTreeTable;
import com.dalteren.gui.swing.treetable.ListTreeTable;
import com.dalteren.gui.swing.treetable.ListTreeTableModel;
import com.dalteren.gui.swing.treetable.TreeTableModel;
import com.dalteren.intermapper.FileList;
import com.dalteren.intermapper.FileListEntry;
import com.dalteren.intermapper.FileNameDocument;
import com.dalteren.intermapper.ListEntry;
import com.dalteren.intermapper.MapListEntry;
import com.dalteren.intermapper.TreeListEntry;
import com.dalteren.intermapper.action.CloneMapAction;
import com.dalteren.intermapper.action.SaveMapOnServerAction;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.kali.KaliDebug;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliEventResponder;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceContext;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.dnd.InvalidDnDOperationException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageProducer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.CellEditor;
import javax.swing.DefaultCellEditor;
import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.plaf.FontUIResource;
import javax.swing.table.TableColumn;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Settings pane that owns the table, its toolbar and the key bindings. It tracks how many load,
 * kill and save requests still await an answer, so the caller can tell when the server has caught
 * up.
 */
public final class FileListPane extends ServerSettingsPane implements
		ActionListener {

	/**
	 * Toolbar label showing the map count. CountListener rewrites it on every change to files.
	 */
	private final JLabel mapCountLabel;
	/**
	 * Delete button. It carries a RemoveAction and also this pane as listener, so a click first
	 * cancels any open cell editor.
	 */
	private final JButton remove;
	private final JButton newFolder;

	/**
	 * Server property key for the empty-folder list, one path per line. refresh() reads it and
	 * getChanges() writes it.
	 */
	private static final String PATHS_PROPERTY = "emptyfolders";

	/**
	 * The tree table shown to the user. Its tree column renders and edits FileListModel nodes.
	 */
	private final FileListTable filelist;
	/**
	 * Tree model over files, splitting entry paths at the map separator into nested folder nodes.
	 */
	private final FileListModel model;
	/**
	 * Flat list of map entries filled by server responses and updates. DeleteListener removes
	 * entries from it by ID.
	 */
	private final FileList files;

	/**
	 * Created the first time refresh() runs and detached in dispose(). A null value means it is
	 * not attached, which keeps refresh() from adding a second copy.
	 */
	private ListDataListener countListener;

	/**
	 * Outstanding load, kill and save requests. Each listener constructor adds one and every exit
	 * path of its handler subtracts one. A kill that first needs a save keeps its count open until
	 * the second kill answer arrives.
	 */
	private int responses;
	/**
	 * Starts true and is switched by setFolderSupported once the empty-folder property has been
	 * read. It drives the new-folder button, dragging and whether getChanges() writes folders.
	 */
	private boolean foldersSupported;

	/**
	 * Builds the table, toolbar, key bindings and action menu. No server request is made until
	 * refresh().
	 */
	public FileListPane(IMConnection c) {
		super(null, c);
		foldersSupported = true;
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		files = new FileList();

		add(new LabelPane(GUIResources
				.getText("label",
						"Select a check box to enable a map; clear the box "
								+ "to disable it.\nUse the tools below to create folders, "
								+ "or to delete or perform other operations on selected "
								+ "maps. Drag maps into or out of folders.")));
		add(Box.createVerticalStrut(12));
		model = new FileListModel(files);
		filelist = new FileListTable(c, model);
		filelist.setColumnEditAllowed(false);
		GenericBooleanTableCellRenderer boolRenderer = new GenericBooleanTableCellRenderer();
		boolRenderer.setAllowsIndeterminate(true);
		filelist.setDefaultRenderer(Boolean.class, boolRenderer);
		filelist.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		filelist.getTree().getSelectionModel()
				.setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
		filelist.setTableHeader(null);
		filelist.setPreferredScrollableViewportSize(new Dimension(
				150, 125));
		// Fixes the check-box column to its minimum width plus 6 pixels. A minimum of 15, for
		// example, gives 21, and it cannot be resized.
		TableColumn column = filelist.getColumnModel().getColumn(0);
		int width = column.getMinWidth();
		width += 5; // border pixels
		width++; // cell renderer feedback border
		column.setWidth(width);
		column.setMaxWidth(width);
		column.setMinWidth(width);
		column.setResizable(false);
		JScrollPane sp = new GenericScrollPane(filelist);
		add(sp);
		ListToolBar toolbar = new ListToolBar(5);
		newFolder = toolbar.addButton(IconFactory.getFolderAddIcon());
		newFolder.setVisible(foldersSupported);
		remove = toolbar.addButton(IconFactory.getDeleteIcon());
		// setAction copies the action's own icon, possibly none, onto the button. The delete icon
		// is saved first and put back afterwards, while hideActionText keeps the action's name off
		// the toolbar button.
		Icon deleteIcon = remove.getIcon();
		remove.putClientProperty("hideActionText", Boolean.TRUE);
		remove.setAction(new RemoveAction(filelist, model, c));
		remove.setIcon(deleteIcon); // menu shows text & delete icon
		MenuButton actionmenu = toolbar.addMenu(IconFactory.getActionIcon());
		// Shows 0 maps until CountListener receives the first list event after refresh().
		mapCountLabel = toolbar.addLabel(GUIResources.getPlural("label", 0, "{0,number,integer} map", "{0,number,integer} maps", true));
		add(toolbar);
		toolbar.useAttachedBorder(sp);

		remove.addActionListener(this);
		newFolder.addActionListener(this);
		ActionMap actions = getActionMap();
		// Delete and Backspace anywhere in the window run ClickButtonAction. It is stored under
		// the remove action's name, so the menu can find it by that name as well.
		InputMap inputs = getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		Action action = new ClickButtonAction(filelist, remove);
		Object key = action.getValue(Action.NAME);
		actions.put(key, action);
		inputs.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), key);
		inputs.put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), key);

		// The same bindings go into the table's ancestor map. Swing consults that map before
		// window-level bindings when focus is inside the table.
		InputMap tableInputs = filelist.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		ActionMap tableActions = filelist.getActionMap();
		tableActions.put(key, action);
		tableInputs.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), key);
		tableInputs.put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), key);
		
		// Space toggles the check column of the selected rows, whether focus is in the pane or the
		// table.
		action = new JCheckList.ToggleBooleanAction(filelist, 0);
		key = action.getValue(Action.NAME);
		actions.put(key, action);
		tableActions.put(key, action);
		KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0);
		inputs.put(ks, key);
		tableInputs.put(ks, key);
		
		// The following actions go only into the pane's action map, keyed by their names. The
		// action menu below receives that map and binds menu items by name.
		action = new EnableMapAction(filelist);
		key = action.getValue(Action.NAME);
		actions.put(key, action);

		action = new DisableMapAction(filelist);
		key = action.getValue(Action.NAME);
		actions.put(key, action);

		action = new ImportMapAction(filelist, model, c);
		key = action.getValue(Action.NAME);
		actions.put(key, action);

		action = new ExportMapAction(filelist, model, c, this);
		key = action.getValue(Action.NAME);
		actions.put(key, action);

		action = new DuplicateMapAction(filelist, c);
		key = action.getValue(Action.NAME);
		actions.put(key, action);

		action = new RenameMapAction(filelist);
		key = action.getValue(Action.NAME);
		actions.put(key, action);

		// The menu is described by resource bundles under the "enabled_maps" key, with the default
		// bundle as fallback.
		actionmenu.setMenuFactory("enabled_maps", actions,
				"com/dalteren/resource/menu", "com/dalteren/resource/menu_default");

		// The handler installs itself on the table as drop target and, when folders are supported,
		// as drag source. The pane keeps no reference to it.
		new DnDHandler(this);
		// Pins the preferred size computed from the initial contents, so later list growth does
		// not resize the pane.
		setPreferredSize(getPreferredSize());

		remove.setToolTipText(GUIResources.getText("tooltip", "Delete selected maps"));
		newFolder.setToolTipText(GUIResources.getText("tooltip", "Create new folder"));
		actionmenu.setToolTipText(GUIResources.getText("tooltip", "Perform actions on selected maps"));
		filelist.setToolTipText(GUIResources.getText("tooltip",
				"Select box to enable map, Clear box to disable"));
	}

	/**
	 * Called once the empty-folder property has been read. A repeated value is ignored.
	 */
	protected void setFolderSupported(boolean enable) {
		if (enable == foldersSupported) {
			return;
		}
		// DnDHandler copies foldersSupported only in its constructor, so the flag must change
		// before the new handler is built.
		foldersSupported = enable;
		newFolder.setVisible(foldersSupported);
		// Removing and re-adding the handler installs/removes the
		// DragGestureRecognizer that's used for dragging things around in the
		// file list.
		new DnDHandler(this);
	}

	/**
	 * Closes the server-side file list only if refresh() opened it and the connection is still up.
	 * Clearing initialized lets a later refresh() reopen it.
	 */
	public void dispose() {
		if (initialized) {
			if (connection.isConnected()) {
				connection.closeFileList();
			}
			initialized = false;
		}
		if (countListener != null) {
			files.removeListDataListener(countListener);
			countListener = null;
		}
		super.dispose();
	}

	public String getName() {
		return "Enabled Maps";
	}

	/**
	 * Empty folders exist only on the client, so they are saved as a server property. Each path is
	 * XML-escaped and ends with a newline. No folders sends a single newline. Two folders A and B
	 * send "A\nB\n". A pane never shown (refresh() never ran) holds none read, so sends none.
	 */
	public Map<String, Object> getChanges(boolean apply) {
		// Writes nothing until refresh() has read the stored folders, so an unread list never
		// overwrites the server's copy. The request is asynchronous and this method always returns
		// null. PermanentPathsListener gets the folder count only to pick singular or plural
		// wording.
		if (foldersSupported && initialized) {
			String[] paths = model.getEmptyFolders();
			// Reserves about 20 characters per path, plus one for the lone newline of an empty
			// list.
			StringBuilder newProperty = new StringBuilder(paths.length * 20 + 1);
			if (paths.length > 0) {
				for (String path : paths) {
					newProperty.append(CUtils.escapeXML(path)).append('\n');
				}
			} else {
				newProperty.append('\n');
			}
			connection.setProperty(PATHS_PROPERTY, new String(
					newProperty), new PermanentPathsListener(paths.length));
		}
		return null;
	}

	@Override
	public final boolean updateImmediately() {
		return true;
	}

	/**
	 * Runs its body once until dispose(). The wait cursor set here is cleared by KaliResponseProxy
	 * when the server answers.
	 */
	public void refresh() {
		if (!initialized) {
			setCursor(CGenericFrame.DEFAULT_WAIT_CURSOR);
			connection.getProperty(PATHS_PROPERTY, new EmptyFoldersListener(), false);
			// The count listener is attached before the list is opened, so the label follows the
			// first batch of entries.
			if (countListener == null) {
				countListener = new CountListener(mapCountLabel);
				files.addListDataListener(countListener);
			}
			// Server responses and updates for the list reach files through this proxy.
			KaliEventListener proxy = new KaliResponseProxy(this, files,
					connection);
			connection.openFileList(proxy);
			connection.registerUpdater(null, FileList.KALI_UPDATES, files);
			// Marks the list open, which both stops a second refresh() and lets getChanges() and
			// dispose() act.
			initialized = true;
		}
	}

	@Override
	public int outstandingResponses() {
		return responses;
	}

	/**
	 * Makes the pane stretch to the viewport height rather than scroll vertically.
	 */
	public boolean getScrollableTracksViewportHeight() {
		return true;
	}

	/**
	 * Cancels any open cell edit first, so a half-typed name is not committed onto a node that is
	 * about to move or vanish. Only the new-folder button has further handling here.
	 */
	public void actionPerformed(ActionEvent evt) {
		Object source = evt.getSource();
		
		CellEditor editor = filelist.getCellEditor();
		if (editor != null) {
			editor.cancelCellEditing();
		}
		if (source == newFolder) {
			TreeNode parentNode;
			String parentPath;
			// Chooses where the new folder goes. No selection means the root. A selected folder
			// receives the new folder inside it. A selected map makes it a sibling in the map's
			// own folder, whose path is the map's path.
			TreePath selectionPath = filelist.getTree().getSelectionPath();
			if (selectionPath == null) {
				parentNode = (TreeNode) model.getRoot();
				parentPath = MapListEntry.ROOT_PATH;
			} else {
				parentNode = (TreeNode) selectionPath.getLastPathComponent();
				TreeListEntry parentEntry = (TreeListEntry) model
						.getListEntry(parentNode);
				parentPath = parentEntry.getPath();
				if (!(parentEntry instanceof FileListEntry)) {
					// A folder's own path is its parent's path, so the name is appended. With
					// separator "/", a folder "Net" at "/" gives "/Net".
					parentPath = model.getPath(parentPath, parentEntry.getName());
				} else {
					parentNode = parentNode.getParent();
					if (parentNode == null) {
						parentNode = (TreeNode) model.getRoot();
						parentPath = MapListEntry.ROOT_PATH;
					}
				}
			}
			// createNewChildName picks the first free "Untitled" name among the parent's children,
			// so two new folders in a row get distinct names.
			TreeNode newNode = model.addFolder(parentPath, model.createNewChildName(parentNode));
			final TreePath newPath = new TreePath(((DefaultMutableTreeNode) newNode).getPath());
			// Editing is deferred until the tree has processed the insertion, so the new node
			// already has a row when editPath looks it up.
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					filelist.editPath(newPath);
				}
			});
		}
	}

	/**
	 * Error dialogs are suppressed when more than 5 items are dropped at once. For example, 6
	 * files give no per-file dialogs and 5 files do, and null gives false.
	 */
	protected static void importFiles(File[] files, String dest,
			FileListModel model, IMConnection connection,
			List<String> illegalNames) {
		importFiles(files, dest, model, connection, (files
				!= null) && (files.length > 5), illegalNames);
	}

	/**
	 * Walks files and folders depth first. Each plain file is name-checked and imported into dest.
	 * Each folder is imported into dest plus its name, always with dialogs suppressed.
	 */
	protected static void importFiles(
			File[] files, String dest, FileListModel model,
			IMConnection connection, boolean suppressErrorDialog,
			List<String> illegalNames) {
		if (files != null && files.length > 0) {
			try {
				// Any exception ends the walk at this level after its stack trace is printed.
				// Files already sent before it stay imported.
				for (File f : files) {
					String name = f.getName();
					if (f.isFile()) {
						try {
							// checkFileName may return an adjusted name. An
							// IllegalArgumentException instead records the original name for the
							// caller's summary and skips the file.
							name = connection.checkFileName(name, false);
						} catch (IllegalArgumentException iae) {
							illegalNames.add(name);
							name = null;
						}
						if (name != null) {
							com.dalteren.intermapper.action.ImportMapAction.importMap(connection.checkFileName(
									name, false), dest, f, connection,
									suppressErrorDialog, false);
						}
					} else {
						// listFiles() returns null for an unreadable folder, which the null check
						// of the recursive call absorbs.
						importFiles(f.listFiles(), model.getPath(dest, name), model,
								connection, true, illegalNames);
					}
				}
			} catch (Throwable t) {
				CDebug.printStackTrace(t);
			}
		}
	}

	/**
	 * Handles the answer to one deleteMap request. The tree node was already removed by removeNode
	 * before the request was answered.
	 */
	private class DeleteListener implements KaliEventResponder {

		private final ListEntry file;

		DeleteListener(final ListEntry file) {
			this.file = file;
		}

		public void handleKaliResponse(KaliResponse evt) {
			int error = evt.getResponseCode();
			String reason = null;

			switch (error) {

			case KaliResponse.OK:
				// Removing the entry from files by ID drops it from the flat list on success.
				files.removeID(file.getID());
				break;

			// SERVER_ERROR sets its own reason and then falls through to the shared dialog, where
			// the other codes get "Access Denied". The server's value becomes the dialog's
			// secondary text.
			case KaliResponse.SERVER_ERROR:
				reason = GUIResources.getText("errors", "Server Error");
			case KaliResponse.UNAUTHORIZED:
			case KaliResponse.NOT_FOUND:
			case KaliResponse.UNKNOWN_USER:
			case KaliResponse.BAD_PARAMETER:
				if (reason == null) {
					reason = GUIResources.getText("errors", "Access Denied");
				}
				String str = GUIResources.getText("errors",
						"Unable to delete {0}.");
				OptionDialogFactory
						.showMessageDialogLater(SwingUtilities
								.windowForComponent(
										FileListPane.this), MessageFormat.format(str,
								file.getName()), (String) evt.getValue(), reason,
						JOptionPane.ERROR_MESSAGE);
				break;

			// UNIMPLEMENTED is ignored without a dialog. Unlisted codes go to the debug handler.
			case KaliResponse.UNIMPLEMENTED:
				break;

			default:
				KaliDebug.handleError(evt);
			}
		}
	}

	/**
	 * Reads the stored empty-folder list and decides whether folders are supported at all. Any
	 * code other than OK turns folder features off.
	 */
	private class EmptyFoldersListener implements KaliEventResponder {

		EmptyFoldersListener() {
		}

		public void handleKaliResponse(KaliResponse evt) {
			boolean enable = (evt.getResponseCode() == KaliResponse.OK);
			setFolderSupported(enable);
			if (enable) {
				Object o = evt.getValue();
				if (o != null) {
					// The value splits into lines at any run of CR or LF characters, so blank
					// lines between paths are skipped.
					String[] folders = o.toString().split("[\r\n]+");
					// Greedy match: group 1 is everything before the last slash, group 2 the final
					// name. "A/B/C" gives path "A/B" and name "C", while a line with no slash is
					// added under ROOT_PATH.
					Pattern p = Pattern.compile("(.*)/([^/]+)$");
					Matcher m = p.matcher("");
					for (String folder : folders) {
						String path = folder;
						String name;
						m.reset(path);
						if (m.matches()) {
							path = m.group(1);
							name = m.group(2);
						} else {
							name = path;
							path = MapListEntry.ROOT_PATH;
						}
						model.addFolder(path, name);
					}
				}
			}
		}
	}

	/**
	 * Handles the answer to one moveMap request. The tree already shows the map in its new folder,
	 * so success needs no work and failure moves it back under oldParent.
	 */
	private class MoveListener implements KaliEventResponder {

		private final TreeNode oldParent;
		private final TreeListEntry file;

		MoveListener(final TreeNode oldParent, final TreeListEntry file) {
			this.oldParent = oldParent;
			this.file = file;
		}

		public void handleKaliResponse(KaliResponse evt) {
			int error = evt.getResponseCode();
			String reason = null;

			switch (error) {

			case KaliResponse.OK:
				break;

			case KaliResponse.SERVER_ERROR:
				reason = GUIResources.getText("errors", "Server Error");
			case KaliResponse.UNAUTHORIZED:
			case KaliResponse.NOT_FOUND:
			case KaliResponse.UNKNOWN_USER:
			case KaliResponse.BAD_PARAMETER:
				if (reason == null) {
					reason = GUIResources.getText("errors", "Access Denied");
				}
				String str = GUIResources.getText("errors",
						"Unable to move {0}.");
				// The revert passes false, so putting the map back sends no second move request to
				// the server.
				model.reparent(oldParent, new TreeListEntry[] {file}, false);
				OptionDialogFactory
						.showMessageDialogLater(SwingUtilities
								.windowForComponent(
										FileListPane.this), MessageFormat.format(str,
								file.getName()), (String) evt.getValue(), reason,
						JOptionPane.ERROR_MESSAGE);
				break;

			case KaliResponse.UNIMPLEMENTED:
				// UNIMPLEMENTED reverts the move with only error feedback on the table, and no
				// dialog.
				CDebug.provideErrorFeedback(filelist);
				model.reparent(oldParent, new TreeListEntry[] {file}, false);
				break;

			default:
				KaliDebug.handleError(evt);
			}
		}
	}

	/**
	 * Handles the answer to one loadMap request. The check box was set before sending, so any
	 * non-OK answer first flips it back with toggle.
	 */
	private class LoadListener implements KaliEventResponder {
		private final FileListEntry file;

		LoadListener(final FileListEntry file) {
			this.file = file;
			responses++;
		}

		public void handleKaliResponse(KaliResponse evt) {
			int error = evt.getResponseCode();

			if (error != KaliResponse.OK) {
				model.toggle(file);
				String reason = null;

				switch (error) {

				// VERIFY and UNIMPLEMENTED revert silently. Each early return subtracts its own
				// count because the final decrement is skipped.
				case KaliResponse.VERIFY:
				case KaliResponse.UNIMPLEMENTED:
					responses--;
					return;

				case KaliResponse.UNAUTHORIZED:
				case KaliResponse.NOT_FOUND:
				case KaliResponse.UNKNOWN_USER:
				case KaliResponse.BAD_PARAMETER:
				// 408 is grouped with the access errors, so it gets the default "Access Denied"
				// reason.
				case 408:
					break;

				// SERVER_ERROR falls into the BAD_FILE case with its reason already set, so only
				// BAD_FILE itself reports "File Error".
				case KaliResponse.SERVER_ERROR:
					reason = GUIResources.getText("errors", "Server Error");
				case KaliResponse.BAD_FILE:
					if (reason == null) {
						reason = GUIResources.getText("errors", "File Error");
					}
					break;

				default:
					KaliDebug.handleError(evt);
					responses--;
					return;
				}
				if (reason == null) {
					reason = GUIResources
							.getText("errors", "Access Denied");
				}
				String str = GUIResources.getText("errors",
						"Unable to load {0}.");
				OptionDialogFactory.showMessageDialogLater(
						SwingUtilities.windowForComponent(FileListPane.this), MessageFormat.format(str,
								file.getName()), (String) evt.getValue(), reason,
						JOptionPane.ERROR_MESSAGE);
			}
			responses--;
		}
	}

	/**
	 * Handles the answer to one killMap request. VERIFY means the server wants a decision about
	 * unsaved changes before stopping the map.
	 */
	private class KillListener implements KaliEventResponder {
		private final FileListEntry file;

		KillListener(final FileListEntry file) {
			this.file = file;
			responses++;
		}

		public void handleKaliResponse(KaliResponse evt) {
			int error = evt.getResponseCode();

			if (error != KaliResponse.OK) {
				if (error == KaliResponse.VERIFY) {
					String message = evt.getValue() != null ? evt.getValue().toString()
							: null;
					String str;
					String secondaryText;
					// The server text's first line becomes the main message and the rest the
					// detail. "Save?\nDetails" gives "Save?" and "Details", while text starting
					// with a newline stays whole.
					if (message != null) {
						int index = message.indexOf('\n', 0);
						if (index > 0) {
							str = message.substring(0, index++);
							secondaryText = message.substring(index);
						} else {
							str = message;
							secondaryText = null;
						}
					} else {
						str = GUIResources
								.getText("errors", "Do you want to save changes to this map before closing?");
						secondaryText = null;
					}
					Object button = GUIResources.getText("button", "Save");
					Object cancel = GUIResources.getText("button", "Cancel");
					Object filler = Box.createHorizontalStrut(25);
					Object dont = GUIResources
							.getText("button", "Don't Save");
					Object[] options;
					int ind;
					// Button order and default follow the platform. On a Mac it is Save, Cancel,
					// gap, Don't Save with Save at index 0. Elsewhere the order is reversed with
					// Save last at index 3, and the strut separates Don't Save from the others.
					if (CUtils.isMac) {
						options = new Object[] {button, cancel, filler, dont};
						ind = 0;
					} else {
						options = new Object[] {dont, filler, cancel, button};
						ind = 3;
					}
					JOptionPane pane = new JOptionPane(OptionDialogFactory
							.constructMessageComponent(str, secondaryText),
							JOptionPane.WARNING_MESSAGE,
							JOptionPane.DEFAULT_OPTION, null,
							options, options[ind]);
					pane.setInitialValue(options[ind]);
					// createDialog returns a modal dialog, so setVisible(true) below blocks until
					// a button or KillAction closes it.
					JDialog dialog = pane.createDialog(SwingUtilities
							.windowForComponent(
									FileListPane.this), file
							.getName());
					if (CUtils.isMac) {
						// Command-D chooses "Don't Save"
						ActionMap am = pane.getActionMap();
						InputMap im = pane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
						String label = dont.toString();
						am.put(label, new KillAction(pane, dialog, dont));
						im.put(KeyStroke.getKeyStroke(KeyEvent.VK_D,
								InputEvent.META_MASK), label);
					}
					pane.selectInitialValue();
					dialog.setVisible(true);
					Object value = pane.getValue();
					dialog.dispose();
					// Save chains a save whose success kills the map again with this same
					// listener. That return skips the decrement, so the count stays open for the
					// second kill answer.
					if (value == button) {
						connection.saveMap(file.getID(),
								null, new SaveListener(file, this));
						return;
					}
					// Don't Save repeats the kill with true as its third argument and reuses this
					// listener. Its count likewise stays open until that answer.
					if (value == dont) {
						connection.killMap(file.getID(), this,
								true);
						return;
					}
				}

				// Cancel, closing the dialog or any other error flips the check box back. A VERIFY
				// that reaches the switch ends there silently.
				model.toggle(file);
				String reason = null;

				switch (error) {

				case KaliResponse.VERIFY:
				case KaliResponse.UNIMPLEMENTED:
					responses--;
					return;

				case KaliResponse.UNAUTHORIZED:
				case KaliResponse.NOT_FOUND:
				case KaliResponse.UNKNOWN_USER:
				case KaliResponse.BAD_PARAMETER:
				case 408:
					break;

				// SERVER_ERROR breaks here and does not fall through, unlike the other listeners.
				case KaliResponse.SERVER_ERROR:
					reason = GUIResources.getText("errors", "Server Error");
					break;

				default:
					KaliDebug.handleError(evt);
					responses--;
					return;
				}
				if (reason == null) {
					reason = GUIResources
							.getText("errors", "Access Denied");
				}
				String str = GUIResources.getText("errors", "Unable to kill {0}.");
				OptionDialogFactory.showMessageDialogLater(
						SwingUtilities.windowForComponent(FileListPane.this), MessageFormat.format(str,
								file.getName()), (String) evt.getValue(), reason,
						JOptionPane.ERROR_MESSAGE);
			}
			responses--;
		}
	}

	/**
	 * Keeps the map-count label equal to the size of the list model that sent the event. 1 shows
	 * "1 map" and 3 shows "3 maps".
	 */
	private static class CountListener implements ListDataListener {

		private final JLabel mapCountLabel;

		CountListener(JLabel mapCountLabel) {
			this.mapCountLabel = mapCountLabel;
		}

		public void intervalAdded(ListDataEvent e) {
			updateCountLabel(e.getSource());
		}

		public void intervalRemoved(ListDataEvent e) {
			updateCountLabel(e.getSource());
		}

		public void contentsChanged(ListDataEvent e) {
			updateCountLabel(e.getSource());
		}

		private void updateCountLabel(Object src) {
			if (src instanceof ListModel) {
				int mapCount = ((ListModel) src).getSize();
				mapCountLabel.setText(GUIResources.getPlural("label", mapCount, "{0,number,integer} map", "{0,number,integer} maps", true));
			}
		}
	}

	/**
	 * Command-D handler for the save prompt. Setting the pane's value and hiding the dialog ends
	 * its modal wait, so the caller reads the chosen option as if the button had been pressed.
	 */
	private static class KillAction extends AbstractAction {
		private final JOptionPane pane;
		private final Component comp;
		private final Object value;

		KillAction(JOptionPane pane, Component comp, Object value) {
			this.pane = pane;
			this.comp = comp;
			this.value = value;
		}

		public void actionPerformed(ActionEvent evt) {
			pane.setValue(value);
			comp.setVisible(false);
		}
	}

	/**
	 * Handles the answer to a saveMap request. On success it forwards to the pending kill, if one
	 * was given.
	 */
	private class SaveListener implements KaliEventResponder {

		private final ListEntry file;
		private final KaliEventListener killListener;

		SaveListener(final ListEntry file, final KaliEventListener killListener) {
			this.file = file;
			this.killListener = killListener;
			FileListPane.this.responses++;
		}

		public void handleKaliResponse(KaliResponse evt) {
			int error = evt.getResponseCode();
			String reason = null;

			switch (error) {

			case KaliResponse.OK:
				if (killListener != null) {
					connection.killMap(file.getID(), killListener, false);
				}
				break;

			// VERIFY asks for a save-as. When saveAs reports a new request using this listener,
			// the count is raised once more to balance the decrement at the end.
			case KaliResponse.VERIFY:
				if (SaveMapOnServerAction.saveAs(file.getID(),
						file.getName(), connection, FileListPane.this,
						this)) {
					FileListPane.this.responses++;
				}
				break;

			case KaliResponse.SERVER_ERROR:
				reason = GUIResources.getText("errors", "Server Error");
			case KaliResponse.UNAUTHORIZED:
			case KaliResponse.NOT_FOUND:
			case KaliResponse.UNKNOWN_USER:
			case KaliResponse.BAD_PARAMETER:
				if (reason == null) {
					reason = GUIResources.getText("errors", "Access Denied");
				}
				String str = GUIResources.getText("errors",
						"Unable to save {0}.");
				OptionDialogFactory
						.showMessageDialogLater(SwingUtilities
								.windowForComponent(
										FileListPane.this), MessageFormat.format(str,
								file.getName()), (String) evt.getValue(), reason,
						JOptionPane.ERROR_MESSAGE);
				break;

			case KaliResponse.UNIMPLEMENTED:
				break;

			default:
				KaliDebug.handleError(evt);
			}
			FileListPane.this.responses--;
		}

	}

	/**
	 * Imports into the folder implied by the selection. A folder means inside it, a map means that
	 * map's folder, and no selection means the top level.
	 */
	private static class ImportMapAction extends AbstractAction {
		private final FileListTable filelist;
		private final FileListModel model;
		private final IMConnection connection;

		public ImportMapAction(FileListTable filelist, FileListModel model,
				IMConnection connection) {
			super("import"); //$NON-NLS-1$
			this.filelist = filelist;
			this.model = model;
			this.connection = connection;
		}

		public void actionPerformed(ActionEvent evt) {
			TreePath selectionPath = filelist.getTree().getSelectionPath();
			String path;
			if (selectionPath == null) {
				path = null;
			} else {
				TreeNode parentNode = (TreeNode) selectionPath
						.getLastPathComponent();
				TreeListEntry parentEntry = (TreeListEntry) model
						.getListEntry(parentNode);
				path = parentEntry.getPath();
				if (!(parentEntry instanceof FileListEntry)) {
					path = model.getPath(path, parentEntry.getName());
				}
			}
			// A path equal to the bare separator is the root and is passed as null, the same as
			// having no selection. equalsIgnoreCase returns false for a null path.
			if (model.getNodeSeparator().equalsIgnoreCase(path)) {
				path = null;
			}
			com.dalteren.intermapper.action.ImportMapAction.importMap(connection, path, false);
		}
	}

	/**
	 * Exports selected maps. When any folder is selected, one directory chooser is shown and every
	 * map below the selection is written into matching subfolders. Otherwise each selected map is
	 * exported with its own prompt.
	 */
	private static class ExportMapAction extends TableSelectionAction {
		private final FileListTable filelist;
		private final FileListModel model;
		private final IMConnection connection;
		private final Component component;

		public ExportMapAction(FileListTable filelist, FileListModel model,
				IMConnection connection, Component component) {
			super("export", filelist); //$NON-NLS-1$
			this.filelist = filelist;
			this.model = model;
			this.connection = connection;
			this.component = component;
		}

		public void actionPerformed(ActionEvent evt) {
			JTree tree = filelist.getTree();
			TreePath[] paths = tree.getSelectionPaths();

			if (paths != null && paths.length > 0) {
				LinkedList<TreeNode> nodes = new LinkedList<TreeNode>();
				boolean folderIsSelected = false;
				boolean isEmpty = true;

				for (TreePath path : paths) {
					DefaultMutableTreeNode node = (DefaultMutableTreeNode) path
							.getLastPathComponent();
					nodes.add(node);
					// folderIsSelected becomes true if any selection is a folder. isEmpty stays
					// true only if every selection is an empty folder, and then nothing is
					// exported.
					folderIsSelected |= node.getAllowsChildren();
					isEmpty &= ((node.getAllowsChildren()) && (node.getChildCount() == 0));
				}
				if (!isEmpty && !nodes.isEmpty()) {
					if (folderIsSelected) {
						IMJFileDialog dialog = WindowManager.getFileDialog(component);
						dialog.setTitle(GUIResources.getText("title", "Export Map"));
						dialog.setMode(1);
						dialog.setDirectory(null);
						dialog.setVisible(true);
						if (dialog.getFile() != null) {
							// If the chooser reports a path that is not a directory, its parent is
							// used as the base.
							File baseDir = new File(dialog.getDirectory());
							if (!baseDir.isDirectory()) {
								baseDir = baseDir.getParentFile();
							}
							String mapSeparator = model.getNodeSeparator();
							String fileSeparator = File.separator;
							// quoteReplacement keeps a backslash separator from being read as an
							// escape in replaceAll.
							String replacement = Matcher.quoteReplacement(fileSeparator);
							component.setCursor(CGenericFrame.DEFAULT_WAIT_CURSOR);
							// Breadth-first walk over a queue. Folders enqueue their children and
							// maps are written out.
							while (!nodes.isEmpty()) {
								TreeNode node = nodes.removeFirst();
								if (node.getAllowsChildren()) {
									Enumeration<?> children = node.children();
									while (children.hasMoreElements()) {
										nodes.add((TreeNode) children.nextElement());
									}
								} else {
									TreeListEntry entry = (TreeListEntry) model.getListEntry(node);
									String name = entry.getName();
									String path = entry.getPath();
									// A map's server path becomes a relative local path. With "/"
									// as separator on Windows, a map "Core" at "/Net/Lab" goes to
									// base\Net\Lab\Core, creating missing directories first.
									if (path.startsWith(mapSeparator)) {
										path = path.substring(mapSeparator.length());
									}
									if (node.getAllowsChildren()) {
										path += fileSeparator + name;
									}
									path = path.replaceAll(mapSeparator, replacement);
									File destination = new File(baseDir, path);
									if (!destination.exists()) {
										destination.mkdirs();
									}
									destination = new File(destination, name);
									OutputStream os = null;
									// If the file cannot be opened, the stream stays null and is
									// still passed on to the export call.
									try {
										os = new FileOutputStream(destination);
									} catch (Throwable t) {
									}
									// The stream is closed once the server has sent the file.
									exportMapByPath(entry, destination, os, connection);
								}
							}
							component.setCursor(null);
						}
					} else {
						int[] rows = filelist.getSelectedRows();
						for (int row : rows) {
							ListEntry file = (ListEntry) filelist.getValueAt(row, 1);
							if (file != null) {
								exportMapByPrompt(file, connection);
							}
						}
					}
				}
			}
		}

		/*
		 * Exports the given map, prompting the user for where to put it
		 * locally.
		 */
		private void exportMapByPrompt(ListEntry filename,
				IMConnection connection) {
			com.dalteren.intermapper.action.ExportMapAction.exportMap(filename.getName(),
					filename.getID(), connection);
		}

		/*
		 * Exports the given map to the given destination.
		 */
		private void exportMapByPath(ListEntry filename, File dir, OutputStream os,
				IMConnection connection) {
			String type = null;
			com.dalteren.intermapper.action.ExportMapAction.exportMap(filename.getName(),
					dir, os, type, filename.getID(), connection);
		}
	}

	/**
	 * Duplicates each selected map on the server under the name "{0} Copy", so "Core" becomes
	 * "Core Copy". Folders are skipped.
	 */
	private static class DuplicateMapAction extends TableSelectionAction {
		private final JTree tree;
		private final IMConnection connection;

		DuplicateMapAction(JTreeTable t, IMConnection c) {
			super("duplicate", t); //$NON-NLS-1$
			connection = c;
			tree = t.getTree();
		}

		/**
		 * @see com.dalteren.gui.swing.action.TableSelectionAction#setEnabled(boolean)
		 */
		public void setEnabled(boolean newValue) {
			// Enabled only when the request allows it, the table is enabled and at least one
			// selected node is a map. The loop stops at the first map found.
			boolean enable = newValue;
			if (enable) {
				enable = table.isEnabled();
				if (enable) {
					enable = false;
					if (tree != null) {
						TreePath[] paths = tree.getSelectionPaths();
						if (paths != null) {
							int i = 0;
							while (!enable && i < paths.length) {
								enable = (!((DefaultMutableTreeNode) paths[i]
										.getLastPathComponent()).getAllowsChildren());
								i++;
							}
						}
					}
				}
			}
			super.setEnabled(enable);
		}

		public void actionPerformed(ActionEvent evt) {
			int[] rows = table.getSelectedRows();
			if (rows.length > 0) {
				for (int row : rows) {
					ListEntry file = (ListEntry) table.getValueAt(
							row, 1);
					if (file instanceof FileListEntry) {
						CloneMapAction.cloneMap(file.getID(), MessageFormat
								.format(GUIResources.getText("title",
										"{0} Copy"), file.getName()),
								false, connection, table, null);
					}
				}
			}
		}
	}

	/**
	 * Starts in-place editing of the name column for the one selected row. The edit ends in
	 * FileListModel.setValueAt.
	 */
	private static class RenameMapAction extends TableSelectionAction {

		RenameMapAction(JTable t) {
			super("rename", t); //$NON-NLS-1$
		}

		public void valueChanged(ListSelectionEvent evt) {
			// Enabled only when exactly one row is selected.
			setEnabled(table.getSelectedRowCount() == 1);
		}

		public void actionPerformed(ActionEvent evt) {
			int row = table.getSelectedRow();
			if (row >= 0) {
				table.editCellAt(row, table.convertColumnIndexToView(1));
			}
		}
	}

	/**
	 * Handles the answer to renameMap. The model already shows the new name, and name holds the
	 * old one to restore.
	 */
	private class RenameListener implements KaliEventResponder {

		private final FileListEntry file;
		private final String name;

		RenameListener(final FileListEntry file, final String name) {
			this.file = file;
			this.name = name;
		}

		public void handleKaliResponse(KaliResponse evt) {
			int error = evt.getResponseCode();
			String reason = null;

			if (error != KaliResponse.OK) {
				// Every non-OK answer puts the old name back before deciding whether to report it.
				// The dialog names the map by that old name.
				model.rename(file, name);

				switch (error) {

				case KaliResponse.UNAUTHORIZED:
				case KaliResponse.NOT_FOUND:
				case KaliResponse.UNKNOWN_USER:
				case KaliResponse.BAD_PARAMETER:
					break;

				case KaliResponse.SERVER_ERROR:
					reason = GUIResources.getText("errors", "Server Error");
					break;

				case KaliResponse.UNIMPLEMENTED:
					return;

				default:
					KaliDebug.handleError(evt);
					return;
				}
				if (reason == null) {
					reason = GUIResources
							.getText("errors", "Access Denied");
				}
				String str = GUIResources.getText("errors",
						"Unable to rename {0}.");
				OptionDialogFactory.showMessageDialogLater(
						SwingUtilities
								.windowForComponent(FileListPane.this), MessageFormat.format(str, name),
						(String) evt.getValue(), reason,
						JOptionPane.ERROR_MESSAGE);
			}
		}

	}

	/**
	 * Handles the answer to saving the empty-folder list. numPaths picks "Invalid Folder" or
	 * "Invalid Folders", for example 1 or 2.
	 */
	private class PermanentPathsListener implements KaliEventResponder {
		final int numPaths;

		PermanentPathsListener(final int numPaths) {
			this.numPaths = numPaths;
		}

		public void handleKaliResponse(KaliResponse evt) {
			int error = evt.getResponseCode();

			if (error != KaliResponse.OK) {
				String title = null;
				String str = null;
				String secondaryText = null;
				int errorType = JOptionPane.ERROR_MESSAGE;
				switch (error) {
				// OK_MESSAGE is a warning carrying the server's own text. Its first line is the
				// message and the rest the detail. A one-line text gets an empty detail so the raw
				// value is not shown twice.
				case KaliResponse.OK_MESSAGE:
					title = GUIResources.getPlural(
							"errors", numPaths, "Invalid Folder",
							"Invalid Folders");
					str = (String) evt.getValue();
					if (str != null) {
						String[] lines = str.split("[\r\n]", 2);
						str = lines[0];
						if (lines.length > 1) {
							secondaryText = lines[1];
						} else {
							secondaryText = ""; //$NON-NLS-1$
						}
					}
					errorType = JOptionPane.WARNING_MESSAGE;
				// OK_MESSAGE falls through here with its title already set. SERVER_ERROR alone
				// gets the "Server Error" title.
				case KaliResponse.SERVER_ERROR:
					if (title == null) {
						title = GUIResources.getText("errors", "Server Error");
					}
					break;

				case KaliResponse.UNAUTHORIZED:
				case KaliResponse.NOT_FOUND:
				case KaliResponse.UNKNOWN_USER:
				case KaliResponse.BAD_PARAMETER:
					break;

				case KaliResponse.UNIMPLEMENTED:
					return;

				default:
					KaliDebug.handleError(evt);
					return;
				}
				// The access errors keep the default title, message and the server value as
				// detail.
				if (title == null) {
					title = GUIResources
							.getPlural("errors", numPaths,
									"Invalid Folder", "Invalid Folders");
				}
				if (str == null) {
					str = GUIResources
							.getText("errors",
									"Unable to save list of empty folders.");
				}
				if (secondaryText == null) {
					secondaryText = (String) evt.getValue();
				}
				OptionDialogFactory.showMessageDialogLater(SwingUtilities
						.windowForComponent(FileListPane.this), str, secondaryText, title,
						errorType);
			}
		}
	}

	/**
	 * Key binding for Delete and Backspace that presses the delete button.
	 */
	private static class ClickButtonAction extends AbstractAction {
		private final JTable table;
		private final AbstractButton button;

		ClickButtonAction(JTable table, AbstractButton button) {
			// The button hides its text, so it has no action command: the name is its action's.
			super((String) button.getAction().getValue(Action.NAME));
			this.table = table;
			this.button = button;
		}

		public void actionPerformed(ActionEvent evt) {
			// Clicks only when no cell is being edited and a row is selected, because an idle
			// table reports editing row -1. Backspace during a rename therefore never deletes
			// maps, and a disabled button gives error feedback instead.
			if (button.isEnabled()) {
				if (!table.isEditing() && table.getEditingRow() != table.getSelectedRow()) {
					button.doClick();
				}
			} else {
				CDebug.provideErrorFeedback(button);
			}
		}
	}

	/**
	 * Tree table model over files with a Boolean check column and a name column. As an inner class
	 * it sends its server requests through the pane's connection and listeners.
	 */
	private class FileListModel extends DefaultListTreeTableModel {

		private final String[] COLUMNS = new String[] {
				GUIResources.getText("column", "Enabled"),
				GUIResources.getText("column", "Name")};

		public FileListModel(final FileList files) {
			super(files, MapListEntry.FILE_SEPARATOR_STR);
		}

		public int getColumnCount() {
			return 2;
		}

		public Class<?> getColumnClass(int idx) {
			return (idx == 0) ? Boolean.class : TreeTableModel.class;
		}

		public String getColumnName(int idx) {
			return COLUMNS[idx];
		}

		public boolean isCellEditable(Object node, int column) {
			// Both columns are editable for folders too, and checking a folder passes the value to
			// everything in it.
			return true;
		}

		/**
		 * Null or "" is ignored, so an emptied name or empty check value changes nothing.
		 */
		public void setValueAt(Object value, Object node, int column) {
			if (value == null || ("".equals(value))) {
				return;
			}
			TreeNode treenode = (TreeNode) node;
			if (column == 0) {
				if (!((TreeNode) node).getAllowsChildren()) {
					FileListEntry file = (FileListEntry) getListEntry(treenode);
					// The entry is updated first and then read back. A request is sent only if the
					// running state really changed, so setting a value it already has sends
					// nothing.
					boolean before = file.isRunning();
					boolean loaded = false;
					if (value instanceof Boolean) {
						loaded = ((Boolean) value).booleanValue();
					} else if (value instanceof String) {
						// A String value counts as true only for "true" in any case.
						loaded = Boolean.valueOf(String.valueOf(value))
								.booleanValue();
					}
					file.setRunning(loaded);
					if ((loaded = file.isRunning()) != before) {
						if (loaded) {
							connection.loadMap(file.getID(),
									new LoadListener(file));
						} else {
							connection.killMap(file.getID(),
									new KillListener(file), false);
						}
						// The parent is refreshed too because its check box summarizes its
						// children.
						nodeChanged(treenode);
						nodeChanged(treenode.getParent());
					}
				} else {
					// A folder passes the value to each child, recursively, so checking a folder
					// loads every map below it.
					int numChildren = getChildCount(node);
					for (int i = 0; i < numChildren; i++) {
						setValueAt(value, getChild(node, i), column);
					}
				}
			} else {
				TreeListEntry entry = (TreeListEntry) getListEntry(treenode);
				if (entry == null) {
					return;
				}
				String newValue = value.toString();
				String oldValue = entry.getName();
				if (newValue.equals(oldValue)) {
					return;
				}
				boolean isDirectory = treenode.getAllowsChildren();
				try {
					// checkFileName throws IllegalArgumentException for a name it rejects. The
					// catch below then beeps and explains, and the entry keeps its old name.
					connection.checkFileName(newValue, isDirectory);
					rename(entry, newValue);
					// Folders are renamed locally. Their ID is rebuilt from path and name, and
					// updatePath then moves every map inside on the server without revert
					// listeners. Maps are renamed on the server, with the old name kept for
					// revert.
					if (isDirectory) {
						entry.setID(getPath(entry.getPath(), entry.getName()));
						updatePath(treenode.getParent(), entry, true);
					} else {
						connection.renameMap(entry
								.getID(), newValue, new RenameListener(
								(FileListEntry) entry, oldValue));
					}
				} catch (IllegalArgumentException iae) {
					getToolkit().beep();
					OptionDialogFactory
							.showMessageDialog(SwingUtilities
									.windowForComponent(
											FileListPane.this), GUIResources
									.getText("errors",
											"Please choose a different name."), iae
									.getMessage(), GUIResources.getText(
									"errors", "Illegal Map Name"),
									JOptionPane.ERROR_MESSAGE);
				}
			}
		}

		/**
		 * Column 0 gives Boolean running for a map and a tri-state for a folder: TRUE if all
		 * children are TRUE, FALSE if none are TRUE and none are mixed, otherwise null.
		 */
		public Object getValueAt(Object node, int column) {
			Object value = super.getValueAt(node, column);
			if (column == 0) {
				if (value instanceof FileListEntry) {
					FileListEntry entry = (FileListEntry) value;
					value = Boolean.valueOf(entry.isRunning());
				} else if (node != null) {
					int numChildren = getChildCount(node);
					int numSelected = 0;
					int numHalfs = 0;
					// The loop stops as soon as a mix is certain. For children true, false, true
					// it counts 1, then 1, and stops at the third because 1 is neither 0 nor 2,
					// giving null. An empty folder has 0 of 0 set and shows TRUE.
					for (int i = 0; ((numSelected == i) || (numSelected == 0))
							&& (numHalfs == 0) && (i < numChildren); i++) {
						value = getValueAt(getChild(node, i), column);
						if (value == null) {
							numHalfs++;
						} else if (Boolean.TRUE.equals(value)) {
							numSelected++;
						}
					}
					if (numSelected == numChildren) {
						value = Boolean.TRUE;
					} else if ((numSelected == 0) && (numHalfs == 0)) {
						value = Boolean.FALSE;
					} else {
						value = null;
					}
				}
			}
			return value;
		}

		/**
		 * Sends a delete request for every map under node, then removes node from the tree at once
		 * without waiting for the answers.
		 */
		public void removeNode(DefaultMutableTreeNode node) {
			removeNodeImpl(node);
			((ListTreeTableModel.ListTreeRootNode) getRoot()).removeNode(node);
		}

		/**
		 * Walks folders recursively. Only FileListEntry leaves cause a server request, and folder
		 * nodes themselves have none.
		 */
		protected void removeNodeImpl(DefaultMutableTreeNode node) {
			if (node.getAllowsChildren()) {
				Enumeration<?> children = node.children();
				while (children.hasMoreElements()) {
					removeNodeImpl((DefaultMutableTreeNode) children.nextElement());
				}
			} else {
				ListEntry file = getListEntry(node);
				if (file instanceof FileListEntry) {
					connection.deleteMap(file.getID(), new DeleteListener(file));
				}
			}
		}

		/**
		 * Adds a new folder with the given name at the given path.
		 * 
		 * @return the node representing the new folder.
		 */
		public TreeNode addFolder(String path, String name) {
			// The folder's ID is its full path, path plus separator plus name, the same rule
			// reparent and updatePath use when rebuilding folder IDs.
			return ((DefaultListTreeRootNode) getRoot()).addNode(
					new TreeListEntry(getPath(path, name), name, path), false);
		}

		/**
		 * This routine returns a list of all paths that correspond to folders
		 * that are currently empty (have no deeper nested subfolders and
		 * contain no files).
		 */
		public String[] getEmptyFolders() {
			List<String> emptyFolders = new LinkedList<String>();
			Object rootNode = getRoot();
			// Starts from the root's children, so the root itself is never reported.
			int numChildren = getChildCount(rootNode);
			for (int i = 0; i < numChildren; i++) {
				getEmptyFolders(getChild(rootNode, i), emptyFolders);
			}
			return emptyFolders.toArray(new String[emptyFolders.size()]);
		}

		private void getEmptyFolders(Object node, List<String> emptyFolders) {
			// Maps are leaves and are skipped. A non-leaf with no children is an empty folder, and
			// its full path is recorded.
			if ((node != null) && (!isLeaf(node))) {
				int numChildren = getChildCount(node);
				if (numChildren > 0) {
					for (int i = 0; i < numChildren; i++) {
						getEmptyFolders(getChild(node, i), emptyFolders);
					}
				} else {
					if (node instanceof DefaultMutableTreeNode) {
						DefaultMutableTreeNode treenode = (DefaultMutableTreeNode) node;
						Object obj = treenode.getUserObject();
						if (obj instanceof TreeListEntry) {
							emptyFolders.add(getPath(
									((TreeListEntry) obj).getPath(),
									((TreeListEntry) obj).getName()));
						}
					}
				}
			}
		}

		/**
		 * Joins a parent path and a name, adding the separator only when the parent lacks a
		 * trailing one. With "/", ("/", "A") gives "/A", ("/A", "B") gives "/A/B", and (null, "A")
		 * gives "/A".
		 */
		public String getPath(String parentPath, String name) {
			String separator = getNodeSeparator();
			if (parentPath == null) {
				parentPath = ""; //$NON-NLS-1$
			}
			StringBuilder path = new StringBuilder(parentPath.length() + separator.length()
					+ name.length());
			path.append(parentPath);
			if (!parentPath.endsWith(separator)) {
				path.append(separator);
			}
			path.append(name);
			return new String(path);
		}

		/**
		 * Moves entries under parent without renaming them.
		 */
		public void reparent(TreeNode parent, TreeListEntry[] nodes, boolean fireUpdate) {
			reparent(parent, nodes, null, fireUpdate);
		}

		/**
		 * Moves each entry under parentTreeNode, skipping entries whose path already equals the
		 * new parent's full path. With update true, maps are moved on the server with a
		 * MoveListener that can undo the move.
		 */
		public void reparent(TreeNode parentTreeNode, TreeListEntry[] nodes,
				String newUniqueName, boolean update) {
			TreeListEntry parentEntry = (TreeListEntry) getListEntry(parentTreeNode);
			DefaultListTreeRootNode rootNode = (DefaultListTreeRootNode) getRoot();
			String newPath = getPath(parentEntry.getPath(), parentEntry.getName());
			for (TreeListEntry childEntry : nodes) {
				if (!newPath.equals(childEntry.getPath())) {
					TreeNode oldParent = getNode(childEntry);
					if (oldParent != null) {
						oldParent = oldParent.getParent();
						// The node leaves the root's index under its old path before the path
						// changes, then is re-added under the new path.
						MutableTreeNode node = rootNode.removeNode(childEntry);
						if (node != null) {
							childEntry.setPath(newPath);
							if (newUniqueName != null) {
								// A requested name is made unique among the target's children, so
								// a moved folder cannot take a name already used there.
								newUniqueName = getUniqueName(parentTreeNode, newUniqueName);
								childEntry.setName(newUniqueName);
							}
							if (!(childEntry instanceof FileListEntry)) {
								childEntry.setID(getPath(newPath, childEntry.getName()));
							}
							MutableTreeNode newNode = rootNode.addNode(node, newPath);
							if (newNode != null) {
								// addNode can return a different node than the one passed in. The
								// children are then carried over into it, from a copied list
								// because insert removes each child from its old parent during the
								// loop.
								if (!newNode.equals(node)) {
									Enumeration<?> children = Collections.enumeration(Collections.list(node.children()));
									while (children.hasMoreElements()) {
										newNode.insert((MutableTreeNode) children.nextElement(), newNode.getChildCount());
									}
								}
							}
							updatePath(oldParent, childEntry, update);
						}
					}
				}
			}
		}

		/**
		 * Moves maps on the server when update is set. The node passed in becomes the revert
		 * target of the MoveListener, and a null node means no listener. For folders, the ID is
		 * rebuilt and every child's path is reset to the folder's full path, recursively.
		 */
		public void updatePath(TreeNode newParentNode, TreeListEntry entry,
				boolean update) {
			if (entry instanceof FileListEntry) {
				if (update) {
					connection.moveMap(entry.getID(), entry
							.getPath(), (newParentNode != null) ? new MoveListener(
							newParentNode, entry) : null);
				}
			} else if (entry != null) {
				String newPath = getPath(entry.getPath(), entry.getName());
				entry.setID(newPath);
				TreeNode node = getNode(entry);
				if (node != null) {
					TreeListEntry childEntry;
					Enumeration<?> children = node.children();
					while (children.hasMoreElements()) {
						DefaultMutableTreeNode child = (DefaultMutableTreeNode) children.nextElement();
						childEntry = (TreeListEntry) getListEntry(child);
						childEntry.setPath(newPath);
						// Nested entries get a null node, so their server moves carry no revert
						// listener.
						updatePath(null, childEntry, update);
					}
				}
			}
		}

		/**
		 * Returns "Untitled" or the first free "Untitled N" counting from 1. With "Untitled" and
		 * "untitled 1" present, it gives "Untitled 2". The #### pattern prints the number without
		 * grouping.
		 */
		public String createNewChildName(TreeNode parentNode) {
			String newName = GUIResources.getText("title", "Untitled");
			if (contains(parentNode, newName)) {
				String format = GUIResources.getText("title", "Untitled {0,number,####}");
				int i = 1;
				do {
					newName = MessageFormat.format(format, new Object[] {Integer.valueOf(i++)});
				} while (contains(parentNode, newName));
			}
			return newName;
		}

		protected String getUniqueName(TreeNode parentNode, String originalName) {
			// Strips any trailing ".number" suffixes before numbering again, so "Lab.2.3" starts
			// from "Lab". If "Lab" and "Lab.1" are taken, the result is "Lab.2", and a free "Lab"
			// is kept as is.
			Matcher m = Pattern.compile("(.+?)(\\.\\d+)+$").matcher(originalName);
			if (m.matches()) {
				originalName = m.group(1);
			}
			String newName = originalName;
			if (contains(parentNode, newName)) {
				int i = 1;
				String basename = originalName + '.';
				do {
					newName = basename + i++;
				} while (contains(parentNode, newName));
			}
			return newName;
		}

		protected void nodeChanged(TreeNode node) {
			// Null-safe because toggle may pass an entry without a node and nodeChanged may be
			// handed the root's null parent.
			if (node != null) {
				fireTreeNodeChanged(node);
			}
		}

		/**
		 * Compares names case-insensitively against direct children only, so "untitled" collides
		 * with "Untitled".
		 */
		private boolean contains(TreeNode parentNode, String name) {
			Enumeration<?> children = parentNode.children();
			while (children.hasMoreElements()) {
				DefaultMutableTreeNode child = (DefaultMutableTreeNode) children.nextElement();
				if (name.equalsIgnoreCase(getListEntry(child).getName())) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Flips the running flag and repaints the node. The load and kill listeners use it to undo
		 * an optimistic check box change.
		 */
		void toggle(FileListEntry file) {
			file.setRunning(!file.isRunning());
			nodeChanged(getNode(file));
		}

		/**
		 * Sets the name and repaints. The same method applies a rename before its request and
		 * reverts it after a refused answer.
		 */
		void rename(ListEntry file, String newName) {
			file.setName(newName);
			if (file instanceof TreeListEntry) {
				nodeChanged(getNode((TreeListEntry) file));
			}
		}
	}

	/**
	 * Tree table with in-place name editing and drop-target rendering.
	 */
	private static final class FileListTable extends ListTreeTable {

		public FileListTable(IMConnection connection, FileListModel model) {
			super(model);
			JTree tree = getTree();
			tree.setEditable(true);
			// Three clicks expand a folder while two start editing, so a double-click renames
			// rather than expands.
			tree.setToggleClickCount(3);
			tree.setCellRenderer(new DnDFeedbackRenderer(model));
			setEditClickCount(2);
			// When the renderer is a DefaultTreeCellRenderer, maps are drawn without a leaf icon.
			TreeCellRenderer renderer = tree.getCellRenderer();
			if (renderer instanceof DefaultTreeCellRenderer) {
				((DefaultTreeCellRenderer) renderer).setLeafIcon(null);
			}
			CellEditor editor = getDefaultEditor(TreeTableModel.class);
			if (editor instanceof DefaultCellEditor) {
				Component comp = ((DefaultCellEditor) editor).getComponent();
				if (comp instanceof JTextComponent) {
					((JTextComponent) comp).setDocument(new FileNameDocument(
							connection));
				}
			}
		}

		/**
		 * Shows, selects and starts editing the name of the node at path. Both row lookups can
		 * give -1 when the node is not visible, and then nothing happens.
		 */
		public void editPath(TreePath path) {
			JTree tree = getTree();
			tree.makeVisible(path);
			int row = tree.getRowForPath(path);
			if (row >= 0) {
				row = convertRowIndexToView(row);
				if (row >= 0) {
					setRowSelectionInterval(row, row);
					scrollRectToVisible(getCellRect(row, 1, true));
					editCellAt(row, 1);
					Component editorComponent = getEditorComponent();
					if (editorComponent != null) {
						if (!editorComponent.hasFocus()) {
							editorComponent.requestFocus();
						}
					}
					// Selecting all text lets typing replace a default name such as "Untitled" at
					// once.
					if (editorComponent instanceof JTextComponent) {
						((JTextComponent) editorComponent).selectAll();
					}
				}
			}
		}

		/**
		 * Tree renderer that highlights the folder under a drag and dims entries marked open.
		 * DnDHandler stores the current drop target as the tree client property
		 * "FileListPane.dropTarget".
		 */
		private static final class DnDFeedbackRenderer extends JTreeTable.DefaultTreeColumnRenderer {

			private final FileListModel model;
			private boolean isDropTarget;

			DnDFeedbackRenderer(FileListModel model) {
				isDropTarget = false;
				this.model = model;
				setOpaque(false);
			}

			@Override
			public Component getTreeCellRendererComponent(
					JTree tree, Object value, boolean sel, boolean expanded,
					boolean leaf, int row, boolean hasFocus) {
				Component c = super.getTreeCellRendererComponent(tree, value, sel,
						expanded, leaf, row, hasFocus);
				// The renderer is reused for every row, so the flag is reset each call before
				// paintComponent reads it.
				isDropTarget = false;
				if (value instanceof TreeNode) {
					if (value == tree.getClientProperty("FileListPane.dropTarget")) {
						if (c == this) {
							isDropTarget = true;
						} else if (c instanceof JLabel) {
							JLabel label = (JLabel) c;
							Icon icon = label.getIcon();
							if (icon instanceof ImageIcon) {
								ImageProducer prod = new FilteredImageSource(
										((ImageIcon) icon).getImage().getSource(),
										new GrayFilter(true, 20));
								Image grayImage = Toolkit.getDefaultToolkit().createImage(prod);
								label.setIcon(new ImageIcon(grayImage));
							}
						}
					} else {
						value = model.getListEntry((TreeNode) value);
						// moveNodes marks entries open while a drag has moved them away from their
						// original folder, so a pending move shows dimmed and italic until the
						// drop or the restore clears it.
						if (((ListEntry) value).isOpen()) {
							Color textColor = c.getForeground();
							Color bgColor = c.getBackground();
							if (textColor == null) {
								if (sel) {
									textColor = UIManager.getColor("Tree.textSelectionColor");
									if (textColor == null) {
										textColor = UIManager
												.getColor("Tree.selectionForeground");
									}
								} else {
									textColor = UIManager.getColor("Tree.textNonSelectionColor");
									if (textColor == null) {
										textColor = UIManager.getColor("Tree.textForeground");
									}
								}
								if (textColor == null) {
									textColor = Color.BLACK;
								}
							}
							if (bgColor == null) {
								if (sel) {
									bgColor = UIManager.getColor("Tree.backgroundSelectionColor");
									if (bgColor == null) {
										bgColor = UIManager.getColor("Tree.selectionBackground");
									}
								} else {
									bgColor = UIManager.getColor("Tree.backgroundNonSelectionColor");
									if (bgColor == null) {
										bgColor = UIManager.getColor("Tree.textBackground");
									}
								}
								if (bgColor == null) {
									bgColor = Color.WHITE;
								}
							}
							// The text color is two thirds text and one third background. Black on
							// white gives (0*2+255)/3 = 85, a mid gray.
							textColor = new Color((textColor.getRed() * 2 + bgColor
									.getRed() * 1) / 3, (textColor.getGreen() * 2 + bgColor
									.getGreen() * 1) / 3, (textColor.getBlue() * 2 + bgColor
									.getBlue() * 1) / 3);
							c.setForeground(textColor);
							Font font = c.getFont();
							if (font != null) {
								font = font.deriveFont(Font.ITALIC);
								// A FontUIResource is swapped for a plain Font, because the look
								// and feel replaces UI resource values on update and would undo
								// the italic.
								if (font instanceof FontUIResource) {
									font = new Font(font.getAttributes());
								}
								c.setFont(font);
							}
						}
					}
				}
				if (c instanceof JLabel) {
					JLabel label = (JLabel) c;
					String text = label.getText();
					Font font = c.getFont();
					// canDisplayUpTo gives -1 when the font can draw the whole name. Otherwise the
					// logical SansSerif font of the same style and size is used.
					int ch = font.canDisplayUpTo(text);
					if (ch >= 0) {
						c.setFont(new Font("SansSerif", font.getStyle(), //$NON-NLS-1$
								font.getSize()));
					}
				}
				return c;
			}

			@Override
			protected void paintComponent(Graphics g) {
				// Runs before super paints the text, so the drop background and drop text color
				// sit under and in the label.
				if (isDropTarget) {
					GenericTreeCellRenderer.paintDropTargetBackground(0, 0,
							getWidth(), getHeight(), getBackground(), g);
					Color textColor = UIManager.getColor("Tree.dropCellForeground");
					if (textColor != null) {
						setForeground(textColor);
					} else {
						setForeground(getTextSelectionColor());
					}
				}
				super.paintComponent(g);
			}
		}
	}

	/**
	 * Removes the selected maps and folders, asking for confirmation unless every selected node is
	 * an empty folder.
	 */
	private static class RemoveAction extends TableSelectionAction {
		private final JTree tree;
		private final FileListModel model;
		private final IMConnection connection;

		RemoveAction(JTreeTable table, FileListModel model,
				IMConnection connection) {
			super("remove", table); //$NON-NLS-1$
			tree = table.getTree();
			this.model = model;
			this.connection = connection;
		}

		public void actionPerformed(ActionEvent evt) {
			TreePath[] paths = tree.getSelectionPaths();
			if (paths != null && paths.length > 0) {
				boolean folderSelected = false;
				boolean nonEmptyFolderSelected = true;

				for (TreePath path : paths) {
					DefaultMutableTreeNode node = (DefaultMutableTreeNode) path
							.getLastPathComponent();
					folderSelected |= node.getAllowsChildren();
					// The flag stays true only if every selected node is a folder with no
					// children. Deleting such folders needs no confirmation because no map is
					// lost.
					nonEmptyFolderSelected &= ((node.getAllowsChildren()) && (node
							.getChildCount() == 0));
				}
				boolean confirmed = true;
				if (!nonEmptyFolderSelected) {
					String question;
					String removeString;
					if (folderSelected) {
						question = GUIResources
								.getPlural("label", paths.length, "Are you sure you want to remove this folder and all that it contains?", "Are you sure you want to remove these folders and all that they contain?");
						removeString = GUIResources.getPlural(
								"button", paths.length, "Remove Folder", "Remove Folders");
					} else {
						question = GUIResources
								.getPlural("label", paths.length, "Are you sure you want to remove this file?", "Are you sure you want to remove these files?");
						removeString = GUIResources.getPlural(
								"button", paths.length, "Remove Map", "Remove Maps");
					}
					String explanation;
					// The explanation depends on the server's version, describing whether chart
					// files are moved as well.
					if (connection.isServerVersionNewerOrEqualTo("6.4")) { //$NON-NLS-1$
						explanation = GUIResources
								.getText(
										"errors",
										"Removed files will be moved to the 'Maps/Deleted' folder, and associated chart files will be moved to the 'Chart Data/Deleted' folder.");
					} else {
						explanation = GUIResources
								.getText("errors", "Removed files will be moved to the 'Maps/Deleted' folder.");
					}
					Object[] options;
					Object cancel = GUIResources
							.getText("button", "Cancel");
					int ind;
					// On a Mac the remove button is first at index 0. Elsewhere it is last, with
					// options Cancel and Remove at index 1. Cancel is the default, and only the
					// chosen remove index confirms.
					if (CUtils.isMac) {
						options = new Object[] {removeString, cancel};
						ind = 0;
					} else {
						options = new Object[] {cancel, removeString};
						ind = 1;
					}
					int option = OptionDialogFactory.getOptionNow(
							SwingUtilities.windowForComponent(table), question, explanation, null, -1,
							JOptionPane.WARNING_MESSAGE, options, cancel,
							CGenericDialog.DOCUMENT_MODAL, true);
					confirmed = option == ind;
				}
				if (confirmed) {
					table.setCursor(CGenericFrame.DEFAULT_WAIT_CURSOR);
					for (TreePath path : paths) {
						DefaultMutableTreeNode node = (DefaultMutableTreeNode) path
								.getLastPathComponent();
						model.removeNode(node);
					}
					table.setCursor(null);
				}
			}
		}
	}

	/**
	 * Drag source for moving entries between folders and drop target for those entries and for
	 * files from outside. While dragging, entries are moved locally into the hovered folder as a
	 * preview and moved back if the drag leaves or fails. Only a successful drop sends move
	 * requests to the server.
	 */
	private static class DnDHandler implements DragGestureListener,
			DropTargetListener, DragSourceListener, ActionListener {
		/**
		 * Carries the dragged TreeListEntry array within this program.
		 */
		private static final DataFlavor FILE_FLAVOR = new DataFlavor(
				com.dalteren.intermapper.TreeListEntry.class, "Map File"); //$NON-NLS-1$

		/**
		 * Names at drag start, used to give moved folders their original names back.
		 */
		private static final DataFlavor NAMES_FLAVOR = new DataFlavor(
				java.lang.String[].class, "Map Names"); //$NON-NLS-1$

		/**
		 * A collapsed folder must be hovered this many milliseconds before it expands and receives
		 * the preview move.
		 */
		private static final int EXPANSION_DELAY = 1000;

		/**
		 * Remembers per folder whether it should stay expanded: its state before auto-expansion,
		 * or TRUE once something is dropped into it. Folders not marked TRUE are collapsed again
		 * as the preview moves on.
		 */
		private final Map<TreeNode, Boolean> pathExpansion = new HashMap<TreeNode, Boolean>(10);
		private final IMConnection connection;
		private final FileListModel model;
		private final FileListTable table;
		private final Timer expansionTimer;
		private final boolean foldersSupported;
		/**
		 * Each dragged entry's parent at drag start, in the same order. A null value means the
		 * current drag did not start here, or has already been dropped.
		 */
		private TreeNode[] originalParents;
		/**
		 * Selection at drag start, reapplied after each preview move because reparenting changes
		 * it.
		 */
		private TreePath[] selectionPaths;

		private TreeNode dropTarget;

		/**
		 * Kept from drag start because the timer and setDropTarget have no event carrying it.
		 */
		private Transferable transferable;

		DnDHandler(FileListPane owner) {
			model = owner.model;
			table = owner.filelist;
			connection = owner.connection;
			foldersSupported = owner.foldersSupported;
			expansionTimer = new Timer(EXPANSION_DELAY, this);
			expansionTimer.setRepeats(false);
			try {
				DragSource dragSource = DragSource.getDefaultDragSource();
				if (dragSource != null) {
					if (foldersSupported) {
						// A drag can start from the table only when folders are supported. The
						// drop target below is installed in every case, so dropped files can still
						// be imported.
						DragGestureRecognizer dgr = dragSource
								.createDefaultDragGestureRecognizer(table, DnDConstants.ACTION_MOVE, this);
						dgr.setSourceActions(dgr.getSourceActions() & ~4);
					}
				}
			} catch (RuntimeException err) {
				CDebug.warn("FileListPane", //$NON-NLS-1$
						"Could not initialize File/Folder drag-and-drop handler.", //$NON-NLS-1$
						err);
			}
			new DropTarget(table, DnDConstants.ACTION_COPY_OR_MOVE, this);
		}

		public void dragGestureRecognized(DragGestureEvent evt) {
			pathExpansion.clear();
			selectionPaths = null;
			InputEvent trigger = evt.getTriggerEvent();
			// Drags made with the middle or right button are ignored.
			if ((trigger == null) || ((trigger.getModifiersEx() & (InputEvent.BUTTON2_DOWN_MASK | InputEvent.BUTTON3_DOWN_MASK)) == 0)) {
				table.removeEditor();
				JTree tree = table.getTree();
				// No drag starts while a cell or tree node is being edited or nothing is selected.
				if (table.isEditing() || tree.getSelectionCount() <= 0 || tree.isEditing()) {
					return;
				}
				List<TreePath> selection = new ArrayList<TreePath>(tree.getSelectionCount());
				TreeListEntry draggedNode;
				TreeNode parentNode;
				TreePath[] paths = tree.getSelectionPaths();
				if (paths != null && paths.length > 0) {
					selectionPaths = paths; // Save for later restoration.
					TreeListEntry[] nodes = new TreeListEntry[paths.length];
					originalParents = new TreeNode[paths.length];
					TreePath path;
					for (int i = 0; i < paths.length; i++) {
						selection.add(paths[i]);
						path = paths[i];
						draggedNode = (com.dalteren.intermapper.TreeListEntry) model
								.getListEntry((TreeNode) path
										.getLastPathComponent());
						path = path.getParentPath();
						if (path != null) {
							parentNode = (TreeNode) path
									.getLastPathComponent();
						} else {
							parentNode = null;
						}
						nodes[i] = draggedNode;
						originalParents[i] = parentNode;
					}
					transferable = createTransferable(nodes);
					// The drag image covers every row from the first to the last selected one.
					// Rows 2 and 5 selected give four rows, 2 to 5.
					int begin = tree.getSelectionModel().getMinSelectionRow();
					int end = tree.getSelectionModel().getMaxSelectionRow() + 1;
					int[] rows = new int[end - begin];
					for (int i = begin, j = 0; i < end; i++, j++) {
						rows[j] = table.convertRowIndexToModel(i);
					}
					// The offset is made relative to the left edge of the tree column cell in the
					// first selected row.
					Point offset = new Point(evt.getDragOrigin());
					if (begin >= 0) {
						Rectangle bounds = table.getCellRect(begin, table.getTreeColumn(), true);
						offset.x -= bounds.x;
					}
					final Image dragImage = SortedJTree.getDragImage(table, tree, rows, selection, offset, false);
					if (null == dragImage) {
						offset = null;
					}
					try {
						evt.getDragSource().startDrag(evt, null, dragImage, offset, transferable, this);
					} catch (InvalidDnDOperationException ignore) {
						// Dragging didn't begin.
					}
				}
			}
		}

		/**
		 * The drop target is cleared while transferable is still set, so entries left in a preview
		 * position are moved back before the drag state is forgotten.
		 */
		public void dragDropEnd(DragSourceDropEvent evt) {
			setDropTarget(null);
			transferable = null;
			originalParents = null;
		}

		public void dragEnter(DragSourceDragEvent evt) {
			dragOver(evt);
		}

		/**
		 * Outside the Mac, the drag cursor shows a move for this table's entries and a copy for
		 * external files, each with a no-drop form when no folder is under the pointer. On the Mac
		 * the drop target sets the cursor.
		 */
		public void dragOver(DragSourceDragEvent evt) {
			table.removeEditor();
			table.getTree().cancelEditing();
			if (!CUtils.isMac) {
				DragSourceContext ctx = evt.getDragSourceContext();
				Cursor dragCursor = DragSource.DefaultMoveNoDrop;
				if (transferable != null) {
					if (getDropTarget() != null) {
						if (transferable.isDataFlavorSupported(FILE_FLAVOR)) {
							dragCursor = DragSource.DefaultMoveDrop;
						} else if (transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
							dragCursor = DragSource.DefaultCopyDrop;
						}
					} else {
						if (transferable.isDataFlavorSupported(FILE_FLAVOR)) {
							dragCursor = DragSource.DefaultMoveNoDrop;
						} else if (transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
							dragCursor = DragSource.DefaultCopyNoDrop;
						}
					}
				}
				ctx.setCursor(dragCursor);
			}
		}

		public void dropActionChanged(DragSourceDragEvent evt) {
		}

		public void dragExit(DragSourceEvent evt) {
			if (!CUtils.isMac) {
				DragSourceContext ctx = evt.getDragSourceContext();
				ctx.setCursor(DragSource.DefaultMoveNoDrop);
			}
		}

		/**
		 * Finishes a drop. Entries from this table are already in their preview place, so the drop
		 * only confirms them on the server, while external files are imported.
		 */
		public void drop(DropTargetDropEvent evt) {
			boolean dropSuccessful = false;
			table.removeEditor();
			JTree tree = table.getTree();
			tree.cancelEditing();

			try {
				TreeNode target;
				if (foldersSupported) {
					target = getDropTarget(getClosestPath(evt.getLocation()));
					// A pending timer means the pointer rested on a collapsed folder for less than
					// the delay. The move is done now without expanding it, so the drop still
					// lands there.
					if (expansionTimer.isRunning()) {
						expansionTimer.stop();
						moveNodes(target, evt.getTransferable(), false);
					}
				} else {
					target = null;
				}
				if (evt.isDataFlavorSupported(FILE_FLAVOR)) {
					// Entries are accepted only onto a folder and only when the drag began in this
					// table.
					if ((null != target) && target.getAllowsChildren()
							&& (null != originalParents)) {
						evt.acceptDrop(DnDConstants.ACTION_MOVE);
						Transferable tr = evt.getTransferable();
						TreeListEntry nodes[] = (TreeListEntry[]) tr
								.getTransferData(FILE_FLAVOR);
						for (int i = 0; i < nodes.length; i++) {
							nodes[i].setOpen(false);
							TreeListEntry oldParentEntry = (TreeListEntry) model
									.getListEntry(originalParents[i]);
							String oldParentPath = model.getPath(oldParentEntry
									.getPath(), oldParentEntry.getName());
							// A server move is sent only for entries whose path differs from their
							// original parent's full path. The original parent is the revert
							// target if the server refuses.
							if (!oldParentPath.equals(nodes[i].getPath())) {
								model.updatePath(originalParents[i], nodes[i], true);
							}
						}
						pathExpansion.put(target, Boolean.TRUE);
						dropSuccessful = true;
						// Clearing originalParents here keeps the restore in setDropTarget(null)
						// below from moving the entries back.
						originalParents = null;
					} else {
						evt.rejectDrop();
					}
				} else if (evt.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
					String path;
					// External files go into the target folder, or into the folder of a targeted
					// map. The root separator or no target means null, the top level.
					if (null != target) {
						TreeListEntry entry = (TreeListEntry) model
								.getListEntry(target);
						if (target.getAllowsChildren()) {
							path = model.getPath(entry.getPath(), entry.getName());
						} else {
							path = entry.getPath();
						}
						if (model.getNodeSeparator().equalsIgnoreCase(path)) {
							path = null;
						}
					} else {
						path = null;
					}
					evt.acceptDrop(DnDConstants.ACTION_COPY);
					Transferable tr = evt.getTransferable();
					List<File> list = (List<File>) tr
							.getTransferData(DataFlavor.javaFileListFlavor);
					File[] files = list.toArray(new File[list.size()]);
					Component component = evt.getDropTargetContext().getComponent();
					// The import is deferred so the drop finishes before the imports and their
					// dialogs run.
					EventQueue.invokeLater(new FileImporter(files, path, model,
							component, connection));
					dropSuccessful = true;
				} else {
					evt.rejectDrop();
				}
			} catch (IOException io) {
				io.printStackTrace();
				evt.rejectDrop();
			} catch (UnsupportedFlavorException ufe) {
				ufe.printStackTrace();
				evt.rejectDrop();
			} finally {
				evt.dropComplete(dropSuccessful);
				// Clearing the target after a rejected or failed drop moves preview entries back
				// to their original folders.
				setDropTarget(null);
				dragExit(evt);
			}
		}

		public void dragEnter(DropTargetDragEvent evt) {
			dragOver(evt);
		}

		public void dragExit(DropTargetEvent evt) {
			if (CUtils.isMac) {
				Component comp = evt.getDropTargetContext().getComponent();
				comp.setCursor(null);
			}
		}

		public void dragOver(DropTargetDragEvent evt) {
			// External file lists are always accepted. This table's own entries are accepted only
			// when folders are supported and the drag began here.
			if (evt.isDataFlavorSupported(DataFlavor.javaFileListFlavor) ||
					(foldersSupported && evt.isDataFlavorSupported(FILE_FLAVOR) && (originalParents != null))) {
				setDropTarget(getDropTarget(getClosestPath(evt.getLocation())));
			} else {
				setDropTarget(null);
			}
			Component comp = evt.getDropTargetContext().getComponent();
			if (getDropTarget() != null) {
				int action = 0;
				Cursor dropCursor = DragSource.DefaultMoveNoDrop;
				if (getDropTarget() != null) {
					if (evt.isDataFlavorSupported(FILE_FLAVOR)) {
						dropCursor = DragSource.DefaultMoveDrop;
						action = DnDConstants.ACTION_MOVE;
					} else if (evt.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
						dropCursor = DragSource.DefaultCopyDrop;
						action = DnDConstants.ACTION_COPY;
					}
				} else {
					if (evt.isDataFlavorSupported(FILE_FLAVOR)) {
						dropCursor = DragSource.DefaultMoveNoDrop;
						action = DnDConstants.ACTION_MOVE;
					} else if (evt.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
						dropCursor = DragSource.DefaultCopyNoDrop;
						action = DnDConstants.ACTION_COPY;
					}
				}
				// On the Mac the table takes focus and shows the drop cursor itself.
				if (CUtils.isMac) {
					comp.requestFocus();
					comp.setCursor(dropCursor);
				}
				if (action != 0) {
					evt.acceptDrag(action);
				}
			} else {
				evt.rejectDrag();
				if (CUtils.isMac) {
					comp.setCursor(null);
				}
			}
		}

		public void dropActionChanged(DropTargetDragEvent evt) {
		}

		public TreeNode getDropTarget() {
			return dropTarget;
		}

		/**
		 * Timer callback: the pointer stayed on the collapsed folder for the delay, so the entries
		 * move in and the folder expands.
		 */
		public void actionPerformed(ActionEvent evt) {
			moveNodes(getDropTarget(), transferable, true);
		}

		protected Transferable createTransferable(TreeListEntry[] nodes) {
			GenericTransferable t = GenericTransferable.createTransferable(FILE_FLAVOR, nodes);
			if (nodes != null) {
				String[] names = new String[nodes.length];
				for (int i = 0; i < nodes.length; i++) {
					names[i] = nodes[i].getName();
				}
				t.addTransferData(NAMES_FLAVOR, names);
				// A plain-text form lists the names, for example "[Core, Lab]", for targets
				// outside this program.
				t.addTransferData(DataFlavor.stringFlavor, Arrays.toString(names));
			}
			return t;
		}

		/**
		 * Moves the dragged entries into target locally without server requests. With expand set,
		 * it also expands target and restores the selection.
		 */
		protected void moveNodes(TreeNode target, Transferable tr,
				boolean expand) {
			if (target != null && tr != null) {
				TreeListEntry[] nodes = null;
				String[] names = null;
				if (tr.isDataFlavorSupported(FILE_FLAVOR)) {
					try {
						nodes = (TreeListEntry[]) tr.getTransferData(FILE_FLAVOR);
					} catch (Exception ex) {
						nodes = null;
					}

					try {
						if (tr.isDataFlavorSupported(NAMES_FLAVOR)) {
							names = (String[]) tr.getTransferData(NAMES_FLAVOR);
						}
					} catch (Exception ex) {
						names = null;
					}
				}
				if (nodes != null) {
					int numChildren = nodes.length;
					JTree tree = table.getTree();
					for (int i = 0; i < numChildren; i++) {
						TreeListEntry draggedNode = nodes[i];
						// An entry is marked open, and drawn dimmed, when it now sits somewhere
						// other than its original parent.
						draggedNode.setOpen((originalParents != null)
								&& (originalParents[i] != target));
						String newName = null;
						if (names != null) {
							TreeNode draggedTreeNode = model.getNode(draggedNode);
							if (draggedTreeNode != null) {
								// Only folders get a name passed in, so reparent can make it
								// unique in the target, starting from the name at drag start.
								if (draggedTreeNode.getAllowsChildren()) {
									newName = names[i];
								}
								DefaultMutableTreeNode newParentTreeNode = (DefaultMutableTreeNode) draggedTreeNode
										.getParent();
								// The entry's current folder is collapsed when target does not lie
								// inside it, unless pathExpansion marks it TRUE. Folders opened by
								// an earlier hover close again as the pointer moves on.
								if (!newParentTreeNode.isNodeDescendant((DefaultMutableTreeNode) target)) {
									TreePath newParentPath = new TreePath(
											newParentTreeNode.getPath());
									if (!Boolean.TRUE.equals(pathExpansion
											.get(newParentTreeNode))) {
										tree.collapsePath(newParentPath);
									}
								}
							}
						}
						model.reparent(target, new TreeListEntry[] {draggedNode},
								newName, false);
					}
					if (expand) {
						TreePath targetPath = new TreePath(((DefaultMutableTreeNode) target)
								.getPath());
						// The state before the first auto-expansion is recorded once, so a folder
						// the user had open stays open.
						if (!pathExpansion.containsKey(target)) {
							pathExpansion.put(target, tree.isExpanded(targetPath));
						}
						tree.expandPath(targetPath);
						if (null != selectionPaths) {
							tree.setSelectionPaths(selectionPaths);
						}
					}
				}
			}
		}

		/**
		 * Acts only when the target changes. The tree client property drives the renderer
		 * highlight, and the timer restarts for each new folder.
		 */
		private void setDropTarget(TreeNode target) {
			TreeNode oldDropTarget = dropTarget;
			dropTarget = target;
			if (oldDropTarget != dropTarget) {
				expansionTimer.stop();
				JTree tree = table.getTree();
				tree.putClientProperty("FileListPane.dropTarget", dropTarget);
				TreeListEntry[] nodes = null;
				String[] names = null;
				if ((transferable != null)
						&& transferable.isDataFlavorSupported(FILE_FLAVOR)) {
					try {
						nodes = (TreeListEntry[]) transferable.getTransferData(FILE_FLAVOR);
					} catch (Exception ex) {
						nodes = null;
					}

					try {
						if (transferable.isDataFlavorSupported(NAMES_FLAVOR)) {
							names = (String[]) transferable.getTransferData(NAMES_FLAVOR);
						}
					} catch (Exception ex) {
						names = null;
					}
				}
				if (null != nodes) {
					int numChildren = nodes.length;
					if (dropTarget != null) {
						boolean expand = true;
						// No preview happens when the target is a dragged folder or lies inside
						// one. isNodeAncestor is true for the node itself too.
						for (int i = 0; expand && (i < numChildren); i++) {
							expand = !((DefaultMutableTreeNode) dropTarget)
									.isNodeAncestor(model.getNode(nodes[i]));
						}
						if (expand) {
							TreePath targetPath = new TreePath(
									((DefaultMutableTreeNode) dropTarget).getPath());
							// An open folder receives the entries at once. A collapsed one waits
							// for the timer.
							if (tree.isExpanded(targetPath)) {
								moveNodes(dropTarget, transferable, true);
							} else {
								expansionTimer.restart();
							}
						}
					} else {
						// With no target, each entry still away from its original parent is moved
						// back with its drag-start name. An entry already in place is only
						// repainted, because clearing open ends its dimming.
						for (int i = 0; i < numChildren; i++) {
							TreeListEntry draggedNode = nodes[i];
							draggedNode.setOpen(false);
							TreeNode draggedTreeNode = model.getNode(draggedNode);
							if (null != draggedTreeNode) {
								if ((originalParents != null) && (originalParents[i] != draggedTreeNode.getParent())) {
									String newName;
									if (names != null) {
										newName = names[i];
										if (draggedNode.getName().equals(
												newName)) {
											newName = null;
										}
									} else {
										newName = null;
									}
									model.reparent(originalParents[i], new TreeListEntry[] {draggedNode}, newName, false);
								} else {
									model.nodeChanged(draggedTreeNode);
								}
							}
						}
					}
					if (null != selectionPaths) {
						tree.setSelectionPaths(selectionPaths);
					}
				}
				// Repaints the rows of both the new and the old target, so the highlight moves
				// with the pointer.
				if (dropTarget != null) {
					Rectangle newDropTargetRect = table.getCellRect(tree
							.getRowForPath(new TreePath(((DefaultMutableTreeNode) dropTarget)
									.getPath())), table.getTreeColumn(), true);
					if (!newDropTargetRect.isEmpty()) {
						table.repaint(newDropTargetRect);
					}
				}
				if (oldDropTarget != null) {
					Rectangle oldDropTargetRect = table.getCellRect(tree
							.getRowForPath(new TreePath(((DefaultMutableTreeNode) oldDropTarget)
									.getPath())), table.getTreeColumn(), true);
					if (!oldDropTargetRect.isEmpty()) {
						table.repaint(oldDropTargetRect);
					}
				}
			}
		}

		/**
		 * Maps a pointer location to the path it means. Left of a row's text it means an ancestor,
		 * and at the outer edges of the list it means the root. A result of null means no target.
		 */
		private TreePath getClosestPath(Point location) {
			JTree tree = table.getTree();

			// Find path to row...
			int viewRow = table.rowAtPoint(location);
			// The top 20 percent of the first row counts as the root. With 20-pixel rows, y below
			// 4 drops at the top level, and the bottom 4 pixels of the last row do the same.
			if (viewRow == 0) {
				// Treat the top 20% of the first row like the top of the window
				int rowHeight = table.getRowHeight(viewRow);
				if (location.y < rowHeight * 0.2f) {
					viewRow = -1;
				}
			} else if (viewRow == table.getRowCount() - 1) {
				// Treat the bottom 20% of the last row like the bottom of the
				// window
				int rowHeight = table.getRowHeight(viewRow);
				if (location.y > (table.getHeight() - rowHeight * 0.2f)) {
					viewRow = -1;
				}
			}
			TreePath destinationPath = null;
			if (viewRow >= 0) {
				// viewRow is row of table, treeRow is row of tree.
				int treeRow = table.convertRowIndexToModel(viewRow);
				TreePath rowPath = tree.getPathForRow(treeRow);
				Rectangle cellBounds;
				if (tree instanceof JTreeTable.TreeTableCellRenderer) {
					cellBounds = ((JTreeTable.TreeTableCellRenderer) tree).getCellBounds(rowPath);
				} else {
					cellBounds = tree.getPathBounds(rowPath);
				}
				if ((cellBounds != null) && (!cellBounds.isEmpty())) {
					Rectangle viewRect = table.getCellRect(viewRow, table.convertColumnIndexToView(table
							.getTreeColumn()), true);
					// Left of the cell, each indent step to the left climbs one level. With the
					// cell at x 40 and depth 2, indent is 20, and a relative x of 5 climbs once:
					// 25 is below 40, but 45 is not.
					if (location.x < cellBounds.x) {
						// Assume the user intends the parent of rowPath
						int pathCount = rowPath.getPathCount() - 1;
						if (pathCount > 0) {
							int x = location.x - viewRect.x;
							int indent = cellBounds.x / pathCount;
							while ((rowPath != null) && ((x += indent) < cellBounds.x)) {
								rowPath = rowPath.getParentPath();
							}
							if (rowPath != null) {
								destinationPath = rowPath;
							} else {
								// Climbing past the root falls back to the root itself.
								viewRow = -1;
							}
						}
					}
				}
			}
			if (null == destinationPath) {
				if (viewRow >= 0) {
					viewRow = table.convertRowIndexToModel(viewRow);
					destinationPath = tree.getPathForRow(viewRow);
				} else {
					// A location outside every row, where rowAtPoint gives -1, targets the root.
					destinationPath = new TreePath(tree.getModel().getRoot());
				}
			}
			if (null != destinationPath) {
				TreePath editPath = tree.getEditingPath();
				// A destination containing the node being edited, or being that node, gives no
				// target.
				if ((editPath != null) && (destinationPath.isDescendant(editPath))) {
					destinationPath = null;
				}
			}
			return destinationPath;
		}

		/**
		 * A folder is its own target, while a map stands for the folder that holds it.
		 */
		private static TreeNode getDropTarget(TreePath path) {
			TreeNode target = null;
			if (path != null) {
				TreeNode treeNode = (TreeNode) path.getLastPathComponent();
				if (treeNode.getAllowsChildren()) {
					target = treeNode;
				} else {
					target = treeNode.getParent();
				}
			}
			return target;
		}

		/**
		 * Imports dropped files on the event thread after the drop completes, then lists any
		 * rejected names.
		 */
		private static class FileImporter implements Runnable {
			private final File[] files;
			private final String parentPath;
			private final FileListModel model;
			private final IMConnection connection;
			private final Component component;

			FileImporter(File[] files, String parentPath, FileListModel model,
					Component component, IMConnection connection) {
				this.files = files;
				this.parentPath = parentPath;
				this.model = model;
				this.connection = connection;
				Container parent = component.getParent();
				// Climbs to the enclosing FileListPane so the wait cursor and dialog belong to the
				// whole pane. Without one, the given component is used.
				while ((parent != null) && (!(parent instanceof FileListPane))) {
					parent = parent.getParent();
				}
				if (parent != null) {
					component = parent;
				}
				this.component = component;
			}

			public void run() {
				List<String> illegalNames = new LinkedList<String>();
				Cursor cursor = component.getCursor();
				component.setCursor(CGenericFrame.DEFAULT_WAIT_CURSOR);
				importFiles(files, parentPath, model, connection, illegalNames);
				component.setCursor(cursor);
				if (illegalNames.size() > 0) {
					StringBuilder filenames = new StringBuilder(
							illegalNames.size() * 8);
					Iterator<String> itr = illegalNames.iterator();
					// Shows at most five names and adds " . . ." when more remain, so seven
					// illegal names show five lines and the dots.
					filenames.append(itr.next());
					final int maxLines = 5;
					for (int i = 0; i < (maxLines - 1) && itr.hasNext(); i++) {
						filenames.append('\n').append(itr.next());
					}
					if (itr.hasNext()) {
						filenames.append("\n . . ."); //$NON-NLS-1$
					}
					component.getToolkit().beep();
					OptionDialogFactory
							.showMessageDialog(SwingUtilities
									.windowForComponent(component), GUIResources.getText(
									"errors",
									"Some file names contained illegal characters:"), new String(filenames),
									GUIResources.getText("errors",
											"Illegal File Name"),
									JOptionPane.ERROR_MESSAGE);
				}
			}
		}
	}

	/**
	 * Forwards file-list traffic to files. Every response also clears the wait cursor that
	 * refresh() set on the pane.
	 */
	private static class KaliResponseProxy implements KaliEventListener {
		private final Component component;
		private final KaliEventListener listener;
		private final IMConnection connection;

		KaliResponseProxy(Component comp, KaliEventListener listener,
				IMConnection connection) {
			this.component = comp;
			this.listener = listener;
			this.connection = connection;
		}

		public void handleKaliResponse(KaliResponse evt) {
			listener.handleKaliResponse(evt);
			component.setCursor(null);
		}

		public void handleKaliUpdate(KaliUpdate evt) {
			// Each update first registers files for that update's type on the connection, then is
			// passed on.
			connection.registerUpdater(null, new int[] {evt.getType()}, listener);
			listener.handleKaliUpdate(evt);
		}
	}

	private static class DisableMapAction extends TableSelectionAction {
		public DisableMapAction(JTable table) {
			super("disable", table); //$NON-NLS-1$
			// A check box ticked in a selected row changes no selection, so the state follows the values too.
			table.getModel().addTableModelListener(e -> setEnabled(true));
		}

		/**
		 * Enabled when the table is enabled, no other column is being edited, and some selected
		 * editable row is TRUE: a running map or a folder whose maps all run. A mixed folder does
		 * not enable it.
		 */
		public void setEnabled(boolean newValue) {
			boolean enable = newValue;
			if (enable) {
				enable = table.isEnabled();
				if (enable) {
					enable = false;
					int col = table.convertColumnIndexToView(0);
					if (!table.isEditing() || (table.getEditingColumn() == col)) {
						int[] rows = table.getSelectedRows();
						for (int i = 0; !enable && i < rows.length; i++) {
							int row = rows[i];
							if (table.isCellEditable(row, col)) {
								Object value = table.getValueAt(row, col);
								enable = Boolean.TRUE.equals(value);
							}
						}
					}
				}
			}
			super.setEnabled(enable);
		}

		/**
		 * Sets every selected editable row to FALSE, where folders pass the value to their maps.
		 * The same row indices are then reselected as one adjusting batch, with the caller's
		 * adjusting state restored afterwards.
		 */
		public void actionPerformed(ActionEvent evt) {
			if (table.isEnabled()) {
				int col = table.convertColumnIndexToView(0);
				if (!table.isEditing() || (table.getEditingColumn() == col)) {
					int[] rows = table.getSelectedRows();
					for (int row : rows) {
						if (table.isCellEditable(row, col)) {
							table.setValueAt(Boolean.FALSE, row, col);
						}
					}
					ListSelectionModel model = table.getSelectionModel();
					boolean selectionAdjusting = model.getValueIsAdjusting();
					model.setValueIsAdjusting(true);
					table.clearSelection();
					for (int row : rows) {
						table.addRowSelectionInterval(row, row);
					}
					model.setValueIsAdjusting(selectionAdjusting);
				}
			} else {
				CDebug.provideErrorFeedback(table);
			}
		}
	}

	/**
	 * Mirror of DisableMapAction. Its state is also recomputed on every table model change.
	 */
	private static class EnableMapAction extends TableSelectionAction {
		public EnableMapAction(JTable table) {
			super("enable", table); //$NON-NLS-1$
			table.getModel().addTableModelListener(e -> setEnabled(true));
		}

		/**
		 * Enabled when some selected editable row is not TRUE, which covers stopped maps and mixed
		 * folders.
		 */
		public void setEnabled(boolean newEnabled) {
			boolean enable = newEnabled;
			if (enable) {
				enable = table.isEnabled();
				if (enable) {
					enable = false;
					int col = table.convertColumnIndexToView(0);
					if (!table.isEditing() || (table.getEditingColumn() == col)) {
						int[] rows = table.getSelectedRows();
						for (int i = 0; !enable && i < rows.length; i++) {
							int row = rows[i];
							if (table.isCellEditable(row, col)) {
								Object value = table.getValueAt(row, col);
								enable = !Boolean.TRUE.equals(value);
							}
						}
					}
				}
			}
			super.setEnabled(enable);
		}

		/**
		 * Sets every selected editable row to TRUE and reselects the same rows in one adjusting
		 * batch.
		 */
		public void actionPerformed(ActionEvent evt) {
			if (table.isEnabled()) {
				int col = table.convertColumnIndexToView(0);
				if (!table.isEditing() || (table.getEditingColumn() == col)) {
					int[] rows = table.getSelectedRows();
					for (int row : rows) {
						if (table.isCellEditable(row, col)) {
							table.setValueAt(Boolean.TRUE, row, col);
						}
					}
					ListSelectionModel model = table.getSelectionModel();
					boolean selectionAdjusting = model.getValueIsAdjusting();
					model.setValueIsAdjusting(true);
					table.clearSelection();
					for (int row : rows) {
						table.addRowSelectionInterval(row, row);
					}
					model.setValueIsAdjusting(selectionAdjusting);
				}
			} else {
				CDebug.provideErrorFeedback(table);
			}
		}
	}
}
