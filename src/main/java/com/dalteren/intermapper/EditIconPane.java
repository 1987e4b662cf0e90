/*
 * Builds the icon-picking panel, which has three parts: a combo box of icon sets read from the
 * server, a scrollable grid of toggle buttons for the icons of the chosen set, and a preview that
 * shows the selected icon with its name, pixel size, file size and a size slider. editIcon gives
 * the pane a connection, colors and a starting icon, then asks the server for the set list. When
 * the list arrives, IconSelector attaches the combo listener and selects the starting set and
 * icon. Choosing a set fetches an IconSet through a cache shared with the parser, and IconPane
 * rebuilds its buttons and fires item events that IconPreview follows. Server replies come in on
 * Kali listeners and are passed to the event thread with invokeLater; imports come from the import
 * button or from files dropped on the grid.
 */
package com.dalteren.intermapper;

import com.dalteren.AppInfo;
import com.dalteren.BoundPropertyChanges;
import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GraphicsUtilities;
import com.dalteren.gui.VerticalFlowLayout;
import com.dalteren.gui.image.ImageObservable;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.gui.swing.CircularProgressIcon;
import com.dalteren.gui.swing.CircularProgressIndicator;
import com.dalteren.gui.swing.EnablePane;
import com.dalteren.gui.swing.GenericComboBox;
import com.dalteren.gui.swing.GenericComboBoxModel;
import com.dalteren.gui.swing.GenericScrollPane;
import com.dalteren.gui.swing.IMJFileDialog;
import com.dalteren.gui.swing.IconFactory;
import com.dalteren.gui.swing.ListComboBoxModel;
import com.dalteren.gui.swing.ListToolBar;
import com.dalteren.gui.swing.LoweredRoundRectBorder;
import com.dalteren.gui.swing.MigLayoutRow;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.gui.swing.RoundRectBorder;
import com.dalteren.gui.swing.RoundRectSelectionBackground;
import com.dalteren.gui.swing.SortedMutableComboBoxModel;
import com.dalteren.gui.swing.StatusOverlay;
import com.dalteren.gui.swing.WindowManager;
import com.dalteren.intermapper.action.URLHandler;
import com.dalteren.intermapper.graph.graph2d.BackgroundImage;
import com.dalteren.intermapper.graph.graph2d.ColorDefinitions;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.graph.graph2d.Wire;
import com.dalteren.intermapper.graph.graph2d.shape.Vertex2DShape;
import com.dalteren.intermapper.graph.graph2d.shape.Vertex2DShapeIcon;
import com.dalteren.intermapper.graph.graph2d.shape.Vertex2DShapeWire;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.text.IMEditorKit;
import com.dalteren.intermapper.xml.IconSetParser;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;
import com.dalteren.util.Version;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Insets;
import java.awt.ItemSelectable;
import java.awt.KeyboardFocusManager;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Transparency;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ComboBoxModel;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ListModel;
import javax.swing.MutableComboBoxModel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.plaf.ComponentUI;
import javax.swing.text.Caret;
import javax.swing.text.StyledEditorKit;

import net.miginfocom.layout.PlatformDefaults;
import net.miginfocom.swing.MigLayout;

/**
 * Panel that is also the action listener for its import, refresh and reload buttons and the
 * hyperlink listener for the set description; most widgets are created in field initializers,
 * which run before the constructor body.
 */
public class EditIconPane extends EnablePane implements ActionListener, HyperlinkListener {

	/**
	 * Configures and lays out the widgets but contacts no server. The pane shows no icons until
	 * editIcon has supplied a connection.
	 */
	public EditIconPane() {
		super(null);

		// The combo stores raw set ids; iconSubstituion only changes the text shown for the
		// default sets, so getSelectedSet still returns the raw id.
		iconSets.setUseSeparator(true);
		iconSets.setValueDisplayMapping(iconSubstituion);
		iconSets.setToolTipText(GUIResources.getText("tooltip", "Choose an Icon Set"));

		// The description is a read-only, transparent text pane coloured like a label, so the
		// description of a set reads as part of the dialog rather than as an input field.
		description.setEditorKit(IMEditorKit.defaultKit);
		description.setOpaque(false);
		description.setEditable(false);
		description.setForeground(UIManager.getColor("Label.foreground"));
		description.setDisabledTextColor(UIManager.getColor("Label.foreground"));
		Font f = UIManager.getFont("Label.font");
		description.setFont(f);
		description.setCursor(null); // Ensure the shown cursor is the default one, as we handle link changes in the hyperlinkupdate listener

		// Give our JTextPane a 2pix margin and keep any larger previous margins as well.
		final Insets minMargin = new Insets(2, 2, 2, 2);
		// Each side takes the larger of 2 and the pane's existing margin; for example an old
		// margin of top 0, left 5, bottom 3, right 1 becomes 2, 5, 3, 2.
		Insets margin = minMargin;
		Insets oldMargin = description.getMargin();
		if (oldMargin != null) {
			margin.top = Math.max(minMargin.top, oldMargin.top);
			margin.left = Math.max(minMargin.left, oldMargin.left);
			margin.bottom = Math.max(minMargin.bottom, oldMargin.bottom);
			margin.right = Math.max(minMargin.right, oldMargin.right);
		}
		// The merged values are copied into a fresh Insets before they are handed to the pane.
		margin = new Insets(margin.top, margin.left, margin.bottom, margin.right);
		description.setMargin(margin);

		// Make sure the viewport inherits its coloring from the text pane, which
		// inherits from the dialogs background.
		descScrollPane.getViewport().setOpaque(false);
		descScrollPane.setOpaque(false);

		// Stays hidden until setIconSetDescription finds non-blank text; getPreferredSize still
		// reserves its height, so showing it later does not enlarge the dialog.
		descScrollPane.setVisible(false);

		// Only vertical scrolling is allowed; IconPane tracks the viewport width, so icons wrap
		// into rows instead of running off to the right.
		final JScrollPane iconScrollPane = new GenericScrollPane(iconPane, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		iconScrollPane.setBackground(iconPane.getBackground());

		// Toolbar under the grid with the add and refresh buttons; editIcon hides the refresh
		// button when the server cannot send the set list.
		final ListToolBar toolbar = new ListToolBar(5);
		importButton = toolbar.addButton(IconFactory.getAddIcon());
		importButton.setToolTipText(GUIResources.getText("tooltip", "Import icon or Icon Set"));
		refreshButton = toolbar.addButton(IconFactory.getRefreshIcon());
		refreshButton.setToolTipText(GUIResources.getText("tooltip", "Scan Custom Icon directory for new icons"));
		toolbar.addFiller();

		toolbar.useAttachedBorder(iconScrollPane);

		// The initial label texts only give the layout a realistic size; displayIcon replaces them
		// with the selected icon's name, pixel dimensions and file size.
		final JLabel fileName = new JLabel("filename.ext", SwingConstants.CENTER);
		final JLabel dimension = new JLabel(MessageFormat.format(GUIResources.getText("label", "{0,number} x {1,number} pixels"), Integer.valueOf(999), Integer.valueOf(999)), SwingConstants.CENTER);
		final JLabel fileSize = new JLabel(MessageFormat.format(GUIResources.getText("label", "{0,number,##.#} {1}"), Integer.valueOf(1024), GUIResources.getText("label", "bytes")), SwingConstants.CENTER);
		final JSlider iconSize = new JSlider();
		iconSize.setOpaque(false);
		iconSize.setToolTipText(GUIResources.getText("tooltip", "Choose icon size"));
		// IconPreview registers itself as an item listener of iconPane, so each grid selection is
		// shown in it; it also drives the three labels, the slider and the reload button passed in
		// here.
		iconPreview = new IconPreview(iconPane, fileName, dimension, fileSize, iconSize, reloadButton);
		iconPreview.setBorder(new LoweredRoundRectBorder(getBackground().darker(), 8));
		iconPreview.setVisible(true);

		// The group keeps exactly one status button pressed; each button's action command is its
		// status name, which IconPreviewColorActionListener passes to the preview.
		final ButtonGroup colors = new ButtonGroup();
		upColor.setToolTipText(GUIResources.getText("tooltip", "Preview as OK device."));
		colors.add(upColor);
		warnColor.setToolTipText(GUIResources.getText("tooltip", "Preview as device in WARNING state"));
		colors.add(warnColor);
		alarmColor.setToolTipText(GUIResources.getText("tooltip", "Preview as device in ALARM state"));
		colors.add(alarmColor);
		downColor.setToolTipText(GUIResources.getText("tooltip", "Preview as DOWN device"));
		colors.add(downColor);

		// Two columns, grid and preview, with rows for combo, description, preview, color buttons,
		// reload, three labels and slider; hidemode 0 treats invisible components as visible
		// unless a component overrides it, as the description does with hidemode 2 so it collapses
		// along with its gaps.
		MigLayout layout = new MigLayout("insets 0, fill, hidemode 0", "[]unrelated[]", "[]unrelated[]0[]related[]unrelated[]unrelated[]related[]related[]0[]");
		setLayout(layout);

		add(iconSets, "alignX leading, spanx, wmax pref, growy 0, wrap");
		add(descScrollPane, "alignX leading, spanx, growx, wmin 340, hidemode 2, wrap related");
		final Container leftColumn = new CGenericPanel(null);
		leftColumn.setLayout(new javax.swing.BoxLayout(leftColumn, javax.swing.BoxLayout.PAGE_AXIS));
		leftColumn.add(iconScrollPane);
		leftColumn.add(toolbar);
		// The left column spans every row and takes all spare space, so resizing the dialog only
		// changes the grid.
		add(leftColumn, "alignX leading, aligny top, spany, grow, push");

		// Keep the preview column at a fixed width regardless of the size of
		// the dialog (note the use of '!' on the width)
		final String fixedColumnWidth = "width " + IconPreview.MAX_SIZE.width + "!,";
		// With MAX_SIZE 200 pixels wide the constraint reads "width 200!,", and it is reused for
		// the labels and slider so the whole right column has the preview's width.
		add(iconPreview, "aligny top,alignx center,growy 0,growx 0,hmax pref," + fixedColumnWidth + "wrap");
		// The four color buttons share one row through split; the push gaps around them spread
		// them evenly across the fixed column.
		add(upColor, "split,gapbefore related:unrelated:push,gapafter related:unrelated:push");
		add(warnColor, "gapafter related:unrelated:push");
		add(alarmColor, "gapafter related:unrelated:push");
		add(downColor, "gapbefore related:unrelated:push,gapafter related:unrelated:push,wrap");
		add(reloadButton, "alignx center,growx 0,wrap");
		add(fileName, "alignx center,growx 0," + fixedColumnWidth + "wrap");
		add(dimension, "alignx center,growx 0," + fixedColumnWidth + "wrap");
		// The growing gap after the file size label pushes the slider down when the column has
		// extra height.
		add(fileSize, "alignx center,growx 0," + fixedColumnWidth + "wrap unrelated:unrelated:push");
		add(iconSize, "alignx center,growx 0,hidemode 0," + fixedColumnWidth + "wrap 0:related:push");

		// Set all of the listeners
		description.addHyperlinkListener(this);
		importButton.addActionListener(this);
		refreshButton.addActionListener(this);
		reloadButton.addActionListener(this);

		// Starts 500 pixels wide and 495 pixels plus the description's preferred height tall.
		setSize(500, (495 + descScrollPane.getPreferredSize().height));
	}

	/**
	 * Drops listeners and references so the pane and its icon data can be collected. The icon
	 * shown in the preview is saved into newIcon before the preview is disposed, so
	 * getSelectedIcon still answers after this call.
	 */
	public void dispose() {
		iconPane.dispose();
		colorTable = null;
		selectedIcon = null;
		imserver = null;

		// Without a color table each status button paints only its black square.
		upColor.setColorTable(null);
		warnColor.setColorTable(null);
		alarmColor.setColorTable(null);
		downColor.setColorTable(null);

		// Setting the description to an StyledEditorKit leaves the JTextPane's
		// document empty, so no IconSet data is kept by it.
		description.setEditorKit(new StyledEditorKit());

		// Resetting the model drops the list of IconSets.
		iconSets.setModel(new SortedMutableComboBoxModel());

		// Removing the children happens before the preview is disposed; the preview's own dispose
		// clears its renderer and listeners.
		removeAll();

		if (iconPreview != null) {
			// Must come before iconPreview is set to null, because getSelectedIcon reads the
			// preview while it still exists.
			newIcon = getSelectedIcon();
			iconPreview.dispose();
			iconPreview = null;
		}

		iconSets.removeActionListener(iconsetActionListener);
	}

	@Override
	public void setEnabled(boolean b) {
		// The grid and toolbar buttons follow the pane's enabled state; the combo box follows
		// through IconSetComboBox.canBeEnabled, which asks this pane.
		super.setEnabled(b);
		iconPane.setEnabled(b);
		importButton.setEnabled(b);
		refreshButton.setEnabled(b);
	}

	/**
	 * @see Component#getPreferredSize()
	 */
	@Override
	public Dimension getPreferredSize() {
		// Even while the description is hidden its preferred height is added, so the dialog keeps
		// room for it.
		Dimension size = super.getPreferredSize();

		// Always account for the height of the description, even while it
		// is not visible.
		if (!descScrollPane.isVisible()) {
			size.height += descScrollPane.getPreferredSize().height;
		}

		return size;
	}

	public String getKey() {
		return "windows/editicon";
	}

	/**
	 * @see ActionEvent
	 */
	@Override
	public void actionPerformed(ActionEvent evt) {
		// Dispatches on the button that fired; any other source is ignored.
		Object source = evt.getSource();
		if (source == importButton) {
			// A null selection becomes the empty id, which is the id that getIconSet also uses for
			// the traditional set.
			String iconset = (String) iconSets.getSelectedItem();
			if (iconset == null) {
				iconset = "";
			}

			// Collect the icon(s) to import
			final IMJFileDialog chooser = WindowManager.getFileDialog(this);
			chooser.setTitle(GUIResources.getText("title", "Import Icon"));
			chooser.setMode(0);
			chooser.setFilenameFilter(MediaManager.IMAGE_FILE_FILTER);
			chooser.setVisible(true);
			String fileName = chooser.getFile();

			if (fileName != null) {
				final File file = new File(chooser.getDirectory(), fileName);
				// A plain file is imported into the selected set. A directory is also handled this
				// way when the Backgrounds set is selected; otherwise it becomes a new icon set.
				if (!file.isDirectory() || "Backgrounds".equals(getSelectedSet())) {
					// Only a file ending in a supported extension is a valid import
					if (MediaManager.IMAGE_FILE_FILTER.accept(file, file.getName())) {
						final MediaManager mediaManager = getMediaManager();
						if (mediaManager != null) {
							// ImportIconKaliListener handles the server's answer by adding the new
							// icon to its set and selecting it; nothing is imported while no media
							// manager exists.
							mediaManager.importImage(file, iconset, new ImportIconKaliListener(iconset, this));
						}
					}
				} else {
					// A directory with acceptable images becomes a new icon set
					final File[] acceptableFiles = file.listFiles(MediaManager.IMAGE_FILE_FILTER);
					// A directory with no acceptable images is skipped silently. Otherwise the
					// directory name, passed through checkFileName, is the id of the new set, and
					// ImportIconSetKaliListener imports every acceptable file into it once the set
					// exists.
					if (acceptableFiles != null && acceptableFiles.length > 0) {
						imserver.createIconSet(imserver.checkFileName(file.getName(), true), new ImportIconSetKaliListener(acceptableFiles, this));
					}
				}
			}
		} else if (source == refreshButton) {
			// Deactivate the button to indicate an active refresh operation.
			refreshButton.setEnabled(false);
			// The button stays disabled with a wait cursor until RefreshIconSetsListener receives
			// the server's reply and restores both.
			refreshButton.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

			// Set up the callback.
			final Component glassPane = getRootPane().getGlassPane();
			// The root pane's glass pane is used as a busy overlay only when it is a
			// StatusOverlay; otherwise the listener gets null and skips the overlay.
			final StatusOverlay statusPane;
			if (glassPane instanceof StatusOverlay) {
				statusPane = (StatusOverlay) glassPane;
			} else {
				statusPane = null;
			}

			// Needs a connection, so it may only run after editIcon has set imserver.
			imserver.refreshIconSets(new RefreshIconSetsListener(statusPane, refreshButton));

		} else if (source == reloadButton) {
			// Reload the currently displayed icon
			final Object selected = iconPreview.getDisplayedIcon();
			// Only GenericIcons can be reloaded. Anything thrown by reload is shown in an error
			// dialog with its message, and built-in shapes only give error feedback.
			if (selected instanceof GenericIcon) {
				try {
					((GenericIcon) selected).reload();
				} catch (Throwable t) {
					OptionDialogFactory.showMessageDialog(
							this,
							MessageFormat.format(GUIResources.getText("label", "Unable to reload {0}."), ((GenericIcon) selected).getName()),
							t.getMessage(),
							GUIResources.getText("errors", "Reload Error"),
							JOptionPane.ERROR_MESSAGE);
				}
			} else {
				CDebug.provideErrorFeedback(iconPane);
			}
		}
	}

	@Override
	public void hyperlinkUpdate(HyperlinkEvent e) {
		// A link without a URL is parsed from its description. ENTERED and EXITED only change the
		// cursor; every other event type, such as activation, goes to the shared URL handler.
		Object url = e.getURL();

		if (url == null && e.getDescription() != null) {
			url = URLHandler.parseLink(e);
		}

		if (url != null) {
			HyperlinkEvent.EventType type = e.getEventType();
			if (type == HyperlinkEvent.EventType.ENTERED) {
				// The link cursor is set only while the pane shows the default cursor, so a wait
				// cursor is not replaced.
				if (Cursor.getDefaultCursor().equals(getCursor())) {
					description.setCursor(GraphicsUtilities.LINK_CURSOR);
				}
			} else if (type == HyperlinkEvent.EventType.EXITED) {
				description.setCursor(getCursor());
			} else {
				URLHandler.getHandler().hyperlinkUpdate(e);
			}
		} else if (e.getEventType() == HyperlinkEvent.EventType.EXITED) {
			// Even a link without a usable URL resets the cursor on exit, so a link cursor cannot
			// remain.
			description.setCursor(getCursor());
		}
	}

	/**
	 * Must be called in EventDispatch thread.
	 */
	public void editIcon(final IMConnection server, final ColorDefinitions colorDefs, final Iterator<Vertex2D> vertices) {
		// First: get the list of vertices, determine type
		Icon icon = null;
		// Picks the starting set and icon from the selected vertices. If every vertex with a UI
		// has the same UI class, an icon vertex supplies its icon and the set named by it, and a
		// shape vertex supplies the matching built-in shape. Mixed classes or no usable vertex
		// leave both null, so the general editIcon falls back to its defaults.
		String selectedSet = null;
		Vertex2D vertex;
		// The loop has no body: it calls next until it reaches a non-null vertex or the iterator
		// runs out, so vertex stays null only when every entry was null.
		for (vertex = null; (vertex == null) && vertices.hasNext(); vertex = vertices.next()) {
			// Skip null entries in the list of vertices
		}
		if (vertex != null) {
			ComponentUI vertexUI = vertex.getUI();
			if (vertexUI != null) {
				Class<?> uiClass = vertexUI.getClass();
				// Vertices without a UI are skipped. After the loop, vertex and vertexUI describe
				// the last vertex read, and the choice below is based on them.
				while ((uiClass != null) && vertices.hasNext()) {
					vertex = vertices.next();
					if (vertex != null) {
						vertexUI = vertex.getUI();
						if (vertexUI != null && vertexUI.getClass() != uiClass) {
							// There is more than one class of vertex in the
							// selection, just fall through to default selection
							// behavior
							uiClass = null;
						}
					}
				}

				// Second: re-configure the editor to suit this vertex's expectations
				if (uiClass != null) {
					// A set is derived only when the icon is a GenericIcon whose name can be
					// parsed; every other single-class selection is handled as a Vertex2DShape.
					if (uiClass == Vertex2DShapeIcon.class && vertex != null) {
						icon = vertex.getIcon();
						if (icon instanceof GenericIcon) {
							selectedSet = getIconSetForIcon(((GenericIcon) icon).getName());
						}
					} else {
						selectedSet = BUILTIN_SHAPES;
						IconSet iconset = getBuiltinIconSet();
						Vertex2DShape.Shape shape;
						// vertexUI can be null only when the last vertex read had no UI, and then
						// the rectangle is used.
						if (vertexUI == null) {
							shape = Vertex2DShape.Shape.rect;
						} else {
							shape = ((Vertex2DShape) vertexUI).getType();
						}
						// The built-in set is looked up by the shape's enum name, which is the id
						// ShapeIconSet.addImpl stores each shape under.
						icon = iconset.getIcon(shape.toString());
					}
				}
			}
		}

		editIcon(server, colorDefs, selectedSet, icon, false);
	}

	/**
	 * Must be called in EventDispatch thread.
	 */
	public void editIcon(final IMConnection server, final ColorDefinitions colorDefs, final Icon icon, final boolean useBackgroundSet) {
		// The set is taken from the icon name only for GenericIcons; for other icons, and for
		// names that do not parse, the general editIcon chooses the set.
		String selectedSet = null;
		if (icon instanceof GenericIcon) {
			selectedSet = getIconSetForIcon(((GenericIcon) icon).getName());
		}
		editIcon(server, colorDefs, selectedSet, icon, useBackgroundSet);
	}

	/**
	 * Must be called in EventDispatch thread.
	 */
	public void editIcon(final IMConnection server, ColorDefinitions colorDefs, String selectedSet, Icon selIcon, final boolean useBackgroundSet) {
		// Without any color table, fall back to a standard set of colors for
		// the status buttons and the preview.
		if (colorTable == null && colorDefs == null) {
			// Entries 3, 4, 5 and 7 of STATUSTYPES are the statuses the four ColorFilterButtons
			// stand for, so each button and the preview get a color, along with the preview
			// background and label color.
			ColorDefinitions standardColors = new ColorDefinitions();
			standardColors.setColor(Vertex2D.STATUSTYPES[3], new Color(31, 194, 98));
			standardColors.setColor(Vertex2D.STATUSTYPES[4], new Color(191, 197, 23));
			standardColors.setColor(Vertex2D.STATUSTYPES[5], new Color(226, 140, 25));
			standardColors.setColor(Vertex2D.STATUSTYPES[7], new Color(219, 21, 21));
			standardColors.setColor("background", new Color(153, 204, 255));
			standardColors.setColor("labels", Color.black);

			colorDefs = standardColors;
		}
		// colorTable is read by createIconRenderer for every button built afterwards, so it must
		// be set before any set is installed in the grid.
		colorTable = colorDefs;

		imserver = server;

		// Tell the display mapping whether the server is 6.6 or newer, which
		// picks the names shown for the default icon sets.
		if (iconSubstituion != null) {
			// server must not be null: it is dereferenced here and again further down.
			boolean newerTnan66 = imserver.isServerVersionNewerOrEqualTo("6.6");
			iconSubstituion.setIMNewerThanThan66(newerTnan66);
		}

		// default to the icon's set OR "Backgrounds" OR a hard-coded choice
		if (selectedSet == null || selectedSet.trim().length() == 0) {
			// Fallback order: Backgrounds in background mode, the traditional set when an icon was
			// given but its set is unknown, and otherwise the IM6 default set.
			if (useBackgroundSet) {
				selectedSet = "Backgrounds";
			} else if (selIcon != null) {
				selectedSet = EditIconPane.OLD_DEFAULT_SET;
			} else {
				selectedSet = EditIconPane.IM6_DEFAULT_SET;
			}
		}

		// The parser's cache becomes this pane's iconsetCache and is shared with the parser, so
		// every access locks it. The built-in shapes are put in on every call so getIconSet never
		// asks the server for them.
		final MediaManager mediaManager = getMediaManager();
		final IconSetParser parser = IconSetParser.getParser(imserver, mediaManager);
		iconsetCache = parser.getIconSetCache();
		synchronized (iconsetCache) {
			iconsetCache.put(BUILTIN_SHAPES, getBuiltinIconSet());
		}

		// The parser is registered for "iconset" tags only when a different one is installed.
		if (server.getTagParser("iconset") != parser) {
			server.setTagParser("iconset", parser);
		}

		final IconSet iconset;
		if (selectedSet != null && mediaManager != null) {
			// The traditional set's display name maps to the empty id; getIconSet creates and
			// requests the set if it is not cached. Without a media manager no set is fetched.
			iconset = getIconSet((EditIconPane.OLD_DEFAULT_SET.equals(selectedSet)) ? "" : selectedSet);
		} else {
			iconset = null;
		}

		// The first call is recognised by the combo model's type, because the model is replaced
		// only once; later calls reuse the list, the listeners and the color button wiring.
		boolean hasIconSets = iconSets.getModel() instanceof IconSetComboBoxModel;
		if (!hasIconSets) {
			// The background flag is stored in the model at this point, so the filtering chosen on
			// the first call stays in force for later calls.
			MutableComboBoxModel model = new IconSetComboBoxModel(useBackgroundSet);
			iconsetActionListener = new IconSetActionListener();
			iconSets.setModel(model);
		}

		// Read by IconPane.setIconSet and createIconRenderer to preselect the button for this
		// icon.
		selectedIcon = selIcon;

		if (!hasIconSets) {
			Version protocolVersion = server.getProtocolVersion();
			// A protocol version of 1.3 or later allows live list updates, for example 1.4; a
			// server that reports no version is treated as too old.
			boolean cacheIconSets = ((protocolVersion != null) && (protocolVersion.compareTo("1.3") >= 0));
			// Asks the server for the set list; the IconSelector built inside refreshIconSets runs
			// once the list has been put into the combo model.
			refreshIconSets(selectedSet, iconsetActionListener, cacheIconSets);

			// IconSetListChangeListener holds this pane only weakly and removes itself once the
			// pane is gone or not showing.
			if (cacheIconSets) {
				// Set a listener on the connection so we can dynamically update the
				// list of possible IconSet's
				server.addPropertyChangeListener("iconsets", new IconSetListChangeListener(this));
			} else {
				// Disable (and hide) the refresh button for servers that
				// can't provide the list of IconSets.
				refreshButton.setEnabled(false);
				refreshButton.setVisible(false);
			}
		}

		// The live preview is used again from here on; only dispose fills newIcon.
		newIcon = null;

		// The other properties of the Icon Preview need to be updated first
		iconPreview.setColorTable(colorDefs);
		// If the IconPreview handles it's own background, pass on the information
		iconPreview.setPreviewBackgroundImage(useBackgroundSet);
		// When the starting icon belongs to the set, the preview receives its ScalableIcon so the
		// slider offers its sizes; displayIcon below then shows the exact starting icon.
		if (iconset != null) {
			ScalableIcon scalableIcon = iconset.getScalableIcon(selIcon);
			if (scalableIcon != null) {
				iconPreview.setScalableIcon(scalableIcon);
			}
		}

		iconPreview.displayIcon(selIcon); // show the icon in the preview

		// Background mode hides the set combo and the status buttons and uses 64-pixel grid cells;
		// icon mode uses 40-pixel cells.
		int defaultIconSize;
		if (useBackgroundSet) {
			iconSets.setVisible(false);
			defaultIconSize = 64;
			upColor.setVisible(false);
			warnColor.setVisible(false);
			alarmColor.setVisible(false);
			downColor.setVisible(false);
		} else {
			defaultIconSize = 40;
			// Listeners are added only on the first call, so calling editIcon again does not stack
			// duplicates on the status buttons.
			if (!hasIconSets) {
				ActionListener actionListener = new IconPreviewColorActionListener(iconPreview);
				upColor.setColorTable(colorDefs);
				upColor.addActionListener(actionListener);
				warnColor.setColorTable(colorDefs);
				warnColor.addActionListener(actionListener);
				alarmColor.setColorTable(colorDefs);
				alarmColor.addActionListener(actionListener);
				downColor.setColorTable(colorDefs);
				downColor.addActionListener(actionListener);

				// This fires the listener setup above
				upColor.setSelected(true);
			}
		}
		
		// The size is stored here and applied the next time setIconSet installs a set, which
		// copies it into IconRenderer.ICON_SIZE.
		iconPane.setDefaultIconSize(defaultIconSize, defaultIconSize);
		// The wait cursor is reset to the default by IconSelector or IconSetKaliListener once the
		// set is shown.
		iconPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		// On later calls the list already exists, so the selector runs at once instead of waiting
		// for a server reply.
		if (hasIconSets) {
			new IconSelector(iconSets, iconsetActionListener, iconSets.getModel(), iconPane, iconPreview, selectedSet, iconPreview.getDisplayedIcon()).run();
		}
	}

	public Icon getSelectedIcon() {
		final Icon icon;
		if (iconPreview != null) {
			icon = iconPreview.getDisplayedIcon();
		} else {
			icon = newIcon;
		}
		return icon;
	}

	/**
	 * Returns the raw set id, or null while nothing is selected.
	 */
	public String getSelectedSet() {
		return (String) iconSets.getSelectedItem();
	}

	/**
	 * True only for the built-in shapes, whose icons are ShapeIcons.
	 */
	public boolean isShape() {
		final Icon icon = getSelectedIcon();
		return icon instanceof ShapeIcon;
	}

	/**
	 * Null whenever the selection is not a built-in shape.
	 */
	public Vertex2DShape.Shape getSelectedShape() {
		final Icon icon = getSelectedIcon();
		final Vertex2DShape.Shape shape;
		if (isShape() && icon instanceof ShapeIcon) {
			shape = ((ShapeIcon) icon).getShape();
		} else {
			shape = null;
		}
		return shape;
	}

	/**
	 * Must be called in EventDispatch thread.
	 */
	protected MediaManager getMediaManager() {
		// Null until editIcon sets imserver and again after dispose, so every caller checks for
		// null.
		final MediaManager mediaManager;
		if (imserver != null) {
			mediaManager = imserver.getMediaManager();
		} else {
			mediaManager = null;
		}
		return mediaManager;
	}

	/**
	 * Must be called in EventDispatch thread.
	 */
	private void refreshIconSets(String selectedSet, ActionListener actionListener, boolean cacheIconSets) {
		// While the list of IconSets is still empty, keep the listener off
		// the combo box until the selector puts it back.
		if (iconSets.getItemCount() == 0) {
			iconSets.removeActionListener(actionListener);
		}

		// IconSetListKaliListener fills the combo model from the reply and then runs the
		// IconSelector, which puts the combo listener back and selects selectedSet.
		imserver.getProperty("iconsets", new IconSetListKaliListener((MutableComboBoxModel) iconSets.getModel(), new IconSelector(iconSets, actionListener, iconSets.getModel(), iconPane, iconPreview, selectedSet, iconPreview.getDisplayedIcon())), false);
	}

	/**
	 * Returns the cached set, or creates an empty one for the id and caches it at once, inside the
	 * lock, so all callers share one object. The returned set can still be unloaded (its name is
	 * null), which IconSelector and setIconSetDescription both check for.
	 */
	private IconSet getIconSet(final String id) {
		boolean loadSet = false;
		IconSet iconset;
		synchronized (iconsetCache) {
			iconset = iconsetCache.get(id);
			if (iconset == null) {
				iconset = new IconSet(id);
				CDebug.debug("EditIconPane", "Created new IconSet: '" + id + "'");
				iconsetCache.put(id, iconset);
				loadSet = true;
			}
		}

		// Only the caller that created the placeholder sends the request, so each id is asked for
		// once until IconSetListChangeListener clears the cache.
		if (loadSet && imserver != null) {
			iconPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			imserver.getIconSet(id, new IconSetKaliListener(this));
		}

		return iconset;
	}

	/**
	 * Must be called in EventDispatch thread.
	 */
	private void setIconSetDescription(IconSet iconset) {
		// Shows the set's description in the text pane, or clears it, and then decides whether the
		// description area is visible.
		String iconSetDescription;
		if (iconset != null) {
			iconSetDescription = iconset.getDescription();
		} else {
			iconSetDescription = null;
		}

		if (iconSetDescription != null) {
			String imml;
			// Text that does not match the escape pattern gets the "\G\" prefix before it is
			// passed to the IMEditorKit document; matching text is used as it is.
			if (!iconSetDescription.matches("([^\\\\]*(\\\\[nr]|([^\\\\]+\\\\))+[^\\\\]*)*")) {
				StringBuilder builder = new StringBuilder(2 + iconSetDescription.length());
				builder.append('\\');
				builder.append('G');
				builder.append('\\');
				builder.append(iconSetDescription);
				imml = builder.toString();
			} else {
				imml = iconSetDescription;
			}

			if (description != null) {
				description.setText(imml);
				// Make sure that line wraps fit the width of the dialog.
				if (descScrollPane != null && descScrollPane.getParent() != null) {
					// The text is laid out at the parent's width minus 2, for example 498 for a
					// 500-pixel parent; the unlimited height lets every wrapped line be measured.
					int w = descScrollPane.getParent().getWidth() - 2;
					description.setSize(w, Integer.MAX_VALUE);
					descScrollPane.setSize(w, 300);
				}

				// Always ensure that the text is scrolled to the top.
				Caret caret = description.getCaret();
				// Moving the caret to 0 scrolls the text to its top; without a caret or document
				// the pane scrolls its top-left corner into view.
				if (caret != null && description.getDocument() != null) {
					caret.setDot(0);
				} else {
					description.scrollRectToVisible(new Rectangle(0, 0, 1, 1));
				}
			}
		}else{
			// A set without a description leaves no old text behind.
			description.setText("");
		}

		// Visibility changes only for a loaded set or a set with a description, so an unloaded
		// placeholder leaves the area as it was; whitespace-only text counts as blank and hides
		// it.
		if ((iconset != null) && (iconset.getName() != null || iconSetDescription != null)) {
			final boolean nowVisible = (iconSetDescription != null) && (iconSetDescription.trim().length() != 0);
			if (nowVisible) {
				Dimension size = descScrollPane.getPreferredSize();
				// The description area is at most 300 pixels high; longer text scrolls.
				size.height = Math.min(size.height, 300);
				descScrollPane.setSize(size);
			}
			descScrollPane.setVisible(nowVisible);
		}
	}

	/**
	 * Returns the first part of the parsed icon name, or null when the name cannot be parsed.
	 */
	protected static String getIconSetForIcon(String name) {
		String[] pieces = IconSet.parseIconName(name);
		String iconset;
		if (pieces != null) {
			iconset = pieces[0];
		} else {
			iconset = null;
		}
		return iconset;
	}

	/**
	 * The built-in shape set is held only weakly and rebuilt after it has been collected; the lock
	 * makes sure only one thread builds it. Each ShapeIcon paints the renderer into its own image
	 * once, so one renderer is reused for all five shapes.
	 */
	protected static IconSet getBuiltinIconSet() {
		IconSet builtins;
		synchronized (BUILTIN_SET_LOCK) {
			if (builtinRef != null) {
				builtins = builtinRef.get();
			} else {
				builtins = null;
			}

			if (builtins == null) {
				builtins = new ShapeIconSet(BUILTIN_SHAPES);

				final VertexPreview thumbnailGraph = new VertexPreview("shape_thumbnail_preview");
				thumbnailGraph.getColorTable().setColor("labels", Color.black);
				// An alpha of zero gives the shape images a transparent background instead of a
				// fill.
				thumbnailGraph.setBackground(new Color(0xFF, 0xFF, 0xFF, 0x00));
				thumbnailGraph.setOpaque(false);
				final IconPreviewRenderer thumbnailRenderer = new IconPreviewRenderer(thumbnailGraph);
				thumbnailGraph.setVertexRenderer(thumbnailRenderer);

				builtins.addIcon(new ShapeIcon(thumbnailRenderer, Vertex2DShape.Shape.rect, GUIResources.getText("label", "Rectangle")));
				builtins.addIcon(new ShapeIcon(thumbnailRenderer, Vertex2DShape.Shape.oval, GUIResources.getText("label", "Oval")));
				builtins.addIcon(new ShapeIcon(thumbnailRenderer, Vertex2DShape.Shape.wire, GUIResources.getText("label", "Wire")));
				builtins.addIcon(new ShapeIcon(thumbnailRenderer, Vertex2DShape.Shape.cloud, GUIResources.getText("label", "Cloud")));
				builtins.addIcon(new ShapeIcon(thumbnailRenderer, Vertex2DShape.Shape.text, GUIResources.getText("label", "Text")));

				builtinRef = new WeakReference<IconSet>(builtins);
			}
		}

		return builtins;
	}

	/**
	 * Raw set ids as the server lists them; DefaultIconSetSubstitution maps them to display names,
	 * and IconSetListKaliListener puts the IM5 and IM6 sets at the top of the list.
	 */
	public static final String IM5_DEFAULT_SET = "Default";
	public static final String IM5_DEFAULT_GREYSCALE_SET = "DefaultIcons-greyscale";
	public static final String IM6_DEFAULT_SET = "InterMapper 6";

	/**
	 * Icon set that is never offered in the list of icon sets.
	 */
	public static final String DEMO_BUTTONS_SET = "demo-buttons";

	/**
	 * Display name of the icon set with the empty id.
	 */
	static final String OLD_DEFAULT_SET = GUIResources.getText("label", "Traditional Icons");

	/**
	 * A localized label that is both the built-in set's id and its combo entry; IconPane compares
	 * set ids with it to switch to a single vertical column.
	 */
	static final String BUILTIN_SHAPES = GUIResources.getText("label", "Built-in Shapes");
	/**
	 * Guards builtinRef, so concurrent callers of getBuiltinIconSet get the same set.
	 */
	protected final static Object BUILTIN_SET_LOCK = new Object();
	protected static Reference<IconSet> builtinRef;

	/**
	 * A list of names of known IconSets and a special shape IconSet
	 */
	protected final GenericComboBox iconSets = new IconSetComboBox(this);
    /**
     * Never takes keyboard focus, so the arrow keys stay with the icon grid.
     */
    protected final JTextPane description = new FocusFreeTextPane();
	protected final JScrollPane descScrollPane = new GenericScrollPane(description, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
	protected final JButton reloadButton = new JButton(GUIResources.getText("button", "Reload"));
	/**
	 * The grid gets a DropListener for file drops and a null mouse listener.
	 */
	protected final IconPane iconPane = new IconPane(new DropListener(this), null);
	/**
	 * Indexes 3, 4, 5 and 7 of STATUSTYPES match the colors editIcon falls back to, so each button
	 * always finds its color in the table.
	 */
	protected final ColorFilterButton upColor = new ColorFilterButton(Vertex2D.STATUSTYPES[3]);
	protected final ColorFilterButton warnColor = new ColorFilterButton(Vertex2D.STATUSTYPES[4]);
	protected final ColorFilterButton alarmColor = new ColorFilterButton(Vertex2D.STATUSTYPES[5]);
	protected final ColorFilterButton downColor = new ColorFilterButton(Vertex2D.STATUSTYPES[7]);

	protected final List<MigLayoutRow> rowConstraints = new LinkedList<MigLayoutRow>();

	/**
	 * The icon the dialog opened with; IconSetListChangeListener replaces it with the displayed
	 * icon before a refresh so the selection survives a reload.
	 */
	protected volatile Icon selectedIcon;
	/** @see #getSelectedIcon() */
	protected volatile Icon newIcon; // see getSelectedIcon()
	protected JButton importButton;
	protected JButton refreshButton;

	/**
	 * This map may be accessed from multiple threads.
	 */
	protected java.util.Map<Object, IconSet> iconsetCache;
	protected IconPreview iconPreview;
	protected ColorDefinitions colorTable;
	protected IMConnection imserver;

	/**
	 * Created on the first editIcon; refreshIconSets detaches it while the combo is empty and
	 * IconSelector attaches it again exactly once.
	 */
	protected ActionListener iconsetActionListener;
	/**
	 * Switched by editIcon between older and newer display names according to the server version.
	 */
	protected final DefaultIconSetSubstitution iconSubstituion = new DefaultIconSetSubstitution();

	/**
	 * Text pane for set descriptions that never takes focus, shows five lines of text in its
	 * viewport, scrolls by lines and pages, and always wraps to the viewport width.
	 */
	private static class FocusFreeTextPane extends JTextPane {
		FocusFreeTextPane() {
			setFocusable(false);
		}

		@Override
		public Dimension getPreferredSize() {
			// A UI is installed first if missing, because a JTextPane gets its preferred size from
			// its UI.
			if (this.getUI() == null) {
				updateUI();
			}

			return super.getPreferredSize();
		}

		@Override
		public Dimension getPreferredScrollableViewportSize() {
			// Asks for five lines of height plus insets; for example a 16-pixel line height with
			// 2-pixel insets at top and bottom gives 84. The width stays the text's preferred
			// width.
			Dimension size = getPreferredSize();

			FontMetrics fontMetrics = getFontMetrics(getFont());
			int lineHeight = fontMetrics.getHeight();

			size.height = (lineHeight * 5);

			Insets insets = getInsets();
			if (insets != null) {
				size.height += (insets.top + insets.bottom);
			}

			return size;
		}

		/**
		 * One unit is the width of an "m" horizontally and one line vertically; any other
		 * orientation is rejected.
		 */
		public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
			FontMetrics metrics = getFontMetrics(getFont());

			switch (orientation) {
				case SwingConstants.HORIZONTAL:
					return metrics.charWidth('m');
				case SwingConstants.VERTICAL:
					return metrics.getHeight();
				default:
					throw new IllegalArgumentException("Invalid orientation: " + orientation);
			}
		}

		public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
			int increment;
			if (orientation == SwingConstants.VERTICAL) {
				Insets insets = getInsets();
				// A page is the visible height minus the insets, for example 84 minus 4, which is
				// 80.
				increment = (visibleRect.height - (insets.top + insets.bottom));
			} else {
				increment = super.getScrollableBlockIncrement(visibleRect, orientation, direction);
			}
			return increment;
		}

		/**
		 * Tracking the viewport width makes the text wrap instead of scrolling sideways.
		 */
		public boolean getScrollableTracksViewportWidth() {
			return true;
		}

		/**
		 * Height tracking is decided by the superclass only inside a viewport; elsewhere the pane
		 * never stretches to fill.
		 */
		public boolean getScrollableTracksViewportHeight() {
			boolean tracksHeight;
			if (getParent() instanceof JViewport) {
				if (getUI() == null) {
					updateUI();
				}

				tracksHeight = super.getScrollableTracksViewportHeight();
			} else {
				tracksHeight = false;
			}
			return tracksHeight;
		}
	}

	/**
	 * Runs when the combo selection changes: maps the traditional set to the empty id, fetches or
	 * creates the set, installs it in the grid and shows its description. It does nothing before
	 * editIcon has supplied a connection.
	 */
	private class IconSetActionListener implements ActionListener {
		public void actionPerformed(ActionEvent evt) {
			doAction();
		}

		public void doAction() {
			Object selectedSet = iconSets.getSelectedItem();
			if (selectedSet != null && getMediaManager() != null) {
				if (OLD_DEFAULT_SET.equals(selectedSet)) {
					selectedSet = "";
				}

				IconSet set = getIconSet(selectedSet.toString());

				iconPane.setIconSet(set);
				setIconSetDescription(set);
			}
		}

	}

	/**
	 * Grid of IconRenderer toggle buttons, one for each ScalableIcon of the current set, under a
	 * transparent glass panel that covers the pane. Component 0 is always the glass panel, so the
	 * button for set element i sits at index i + 1. As an ItemSelectable it fires item events when
	 * the selection in iconSetSelectionModel changes, and as a ListDataListener it follows icons
	 * being added to or removed from the set.
	 */
	@SuppressWarnings("serial")
	private class IconPane extends EnablePane implements ItemSelectable, ListDataListener, Scrollable, ItemListener, ContainerListener, PropertyChangeListener {

		/**
		 * Both the horizontal and vertical gaps between icons, used by the layout and by the size
		 * and scrolling arithmetic below.
		 */
		protected static final int ICON_GAP = 12;

		public IconPane(final DropTargetListener dropListener, final MouseListener mListener) {
			super(new FlowLayout(FlowLayout.LEADING, ICON_GAP, ICON_GAP));
			mouseListener = mListener;
			glass.setOpaque(false);
			glass.setFocusable(false);
			// Added through super.addImpl to bypass the override below, which would read
			// buttonGroup, still null here, and would end the busy state.
			super.addImpl(glass, null, -1);

			setBackground(Color.white);
			setOpaque(true);
			addContainerListener(this);
			setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));

			// The arrow keys work whenever focus is in the pane or one of its children.
			final InputMap inputMap = getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), "selectNext");
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "selectNextRow");
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), "selectPrevious");
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "selectPreviousRow");

			final ActionMap actionMap = getActionMap();
			// Definition for the action used by keyboard actions
			actionMap.put("selectNext", new SelectNextItemAction());
			actionMap.put("selectNextRow", new SelectNextRowAction());
			actionMap.put("selectPrevious", new SelectPreviousItemAction());
			actionMap.put("selectPreviousRow", new SelectPreviousRowAction());

			// Starts busy: the glass panel shows a spinner and takes mouse clicks until addImpl
			// adds the first icon.
			setBusy(true);

			// The drop target is on the glass panel because that panel covers the whole grid.
			new DropTarget(glass, dropListener);
			setFocusable(true);

			// Listens for window focus changes so the selected button can switch between its
			// focused and unfocused backgrounds; dispose removes the listener.
			KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener("focusedWindow", this);
		}

		/**
		 * Each renderer is disposed so it stops animating and detaches from its icon;
		 * setIconSet(null) stores the current selection and clears the selection model.
		 */
		public void dispose() {
			KeyboardFocusManager.getCurrentKeyboardFocusManager().removePropertyChangeListener("focusedWindow", this);

			for (Component c : getComponents()) {
				if (c instanceof IconRenderer) {
					((IconRenderer) c).dispose();
				}
			}

			setIconSet(null);
			removeAll();
		}

		@Override
		public void doLayout() {
			// Hiding the glass panel keeps FlowLayout from placing it as an icon; afterwards it is
			// shown again and stretched over the whole pane.
			glass.setVisible(false);
			super.doLayout();
			glass.setVisible(true);

			// Keep the glass layer covering the whole pane
			glass.setBounds(0, 0, getWidth(), getHeight());
		}

		protected final JPanel glass = new CGenericPanel(new VerticalFlowLayout(0));

		/**
		 * An empty listener still makes the glass panel the target of mouse events, so clicks do
		 * not reach the buttons underneath while the pane is busy.
		 */
		private final MouseListener mouseEventEater = new MouseAdapter() {
			// Empty implementation
		};

		/**
		 * The last selected icon of each icon set.
		 */
		protected final java.util.Map<IconSet, Object> iconSetSelections = new HashMap<IconSet, Object>(4);
		/**
		 * Selection model over the current set's list; its selected item is what getSelectedItem
		 * returns.
		 */
		protected final IconSetModel iconSetSelectionModel = new IconSetModel();

		/**
		 * Copied into the shared IconRenderer.ICON_SIZE every time a set is installed.
		 */
		protected final Dimension defaultIconSize = new Dimension();
		protected final MouseListener mouseListener;

		protected IconSet iconSet;
		protected ButtonGroup buttonGroup;
		/**
		 * The last selection announced by selectedItemChanged; it is kept so the matching
		 * DESELECTED event can be fired later.
		 */
		protected Object selectedItemReminder;

		/**
		 * The mouse blocker is removed first, so repeated busy calls never attach it twice; the
		 * spinner is added only while the glass panel is empty.
		 */
		public void setBusy(final boolean b) {
			glass.removeMouseListener(mouseEventEater);
			if (b) {
				glass.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				if (glass.getComponentCount() == 0) {
					final CircularProgressIndicator indicator = new CircularProgressIndicator();
					glass.add(indicator);
				}
				glass.addMouseListener(mouseEventEater);
			} else {
				glass.setCursor(null);
				glass.removeAll();
			}
		}

		@Override
		public void paint(Graphics g) {
			super.paint(g);
			// When disabled, the painted area is covered with the disabled color.
			if (!isEnabled()) {
				Shape clip = g.getClip();
				g.setColor(GraphicsUtilities.DISABLED_COLOR);
				((Graphics2D) g).fill(clip);
			}
		}

		@Override
		protected void addImpl(Component comp, Object constraints, int index) {
			// An index past the end of the current components is logged and
			// replaced by adding at the end.
			if ((index < -1) || (index > getComponentCount())) {
				CDebug.warn("EditIconPane", "Invalid index for IconPane.addimpl: " + index + " >? " + getComponentCount(), new Exception("Stack trace"));
				index = -1;
			}
			super.addImpl(comp, constraints, index);
			// Any added child ends the busy state. addIcons registers the item listener before
			// adding, so the automatic first selection below also updates the selection model.
			setBusy(false);

			// We always want the first icon to be selected.
			if (buttonGroup.getSelection() == null && comp instanceof AbstractButton) {
				((AbstractButton) comp).setSelected(true);
			}
		}

		/**
		 * The border is drawn around the visible part only, so it stays at the viewport edges
		 * while the content scrolls.
		 */
		@Override
		protected void paintBorder(Graphics g) {
			Border border = getBorder();
			if (border != null) {
				Rectangle rect = getVisibleRect();
				border.paintBorder(this, g, rect.x, rect.y, rect.width, rect.height);
			}
		}

		@Override
		public Dimension getMinimumSize() {
			// The minimum size is the 5 by 7 icon viewport, so the grid never shrinks below it.
			return getPreferredScrollableViewportSize();
		}

		@Override
		public Dimension getPreferredSize() {
			// With 40-pixel icons and a gap of 12, a column is 52 wide; at width 0 with no parent
			// the width is 52 × 5 + 12 + 2 = 274, which gives 5 per row, so 23 icons need 5 rows
			// and the height is 52 × 5 + 12 + 2 = 274.
			final Dimension size;

			// IconRenderer will prefer the ICON_SIZE preference.
			final LayoutManager layout = getLayout();
			if (layout instanceof FlowLayout) {
				final FlowLayout flowLayout = (FlowLayout) getLayout();
				final int totalIcons = getComponentCount() - 1; // - 1 for the
				// GlassPane
				final int iconWidth = IconRenderer.ICON_SIZE.width + flowLayout.getHgap();

				final Insets insets = getInsets();
				int width = getWidth();
				if (width == 0) {
					// Before the pane has a size, use the parent's width or
					// room for 5 columns of icons
					Container parent = getParent();
					if (parent != null) {
						width = parent.getWidth();
					}
					if (width == 0) {
						width = iconWidth * 5 + flowLayout.getHgap() + (insets.left + insets.right);
					}
				}

				// The row count comes from the icon count without the glass panel; an empty set
				// gives 0 rows and a height of one gap plus the insets.
				final int iconsPerRow = (int) Math.floor((float) (width - (insets.left + insets.right)) / iconWidth);
				final int rows = (int) Math.ceil((float) totalIcons / iconsPerRow);

				final int height = ((IconRenderer.ICON_SIZE.height + flowLayout.getVgap()) * rows) + flowLayout.getVgap() + (insets.top + insets.bottom);

				size = new Dimension(width, height);
			} else {
				size = super.getPreferredSize();
			}
			return size;
		}

		public void removeDropListener() {
			glass.setDropTarget(null);
		}

		public void setDefaultIconSize(final int width, final int height) {
			defaultIconSize.setSize(width, height);
		}

		/**
		 * Must be called in EventDispatch thread.
		 */
		public void setIconSet(final IconSet set) {
			// Only a different set causes a rebuild. Under the tree lock the old set's selection
			// is stored, the buttons and group are replaced, the icon size and layout are set, the
			// glass panel and the new buttons are added, the selection model is rebound and a
			// selection is chosen.
			if (set != iconSet) {
				synchronized (getTreeLock()) {

					if (iconSet != null) {
						iconSetSelections.put(iconSet, iconSetSelectionModel.getSelectedItem());
					}
					iconSet = set;

					removeAll();
					buttonGroup = new ButtonGroup();
					// Applied before the buttons are created, because each IconRenderer sizes
					// itself and its thumbnail from ICON_SIZE.
					IconRenderer.ICON_SIZE.setSize(defaultIconSize);

					if (iconSet != null) {
						final LayoutManager newLayout;
						if (BUILTIN_SHAPES.equals(iconSet.getID())) {
							// The shapes are laid out in a single column
							final int shapeHGap = 10;
							final int shapeVGap = 1;
							final int hGap = ICON_GAP;
							final boolean equibWidth = true;
							newLayout = new VerticalFlowLayout(shapeHGap, shapeVGap, hGap, equibWidth);
						} else {
							newLayout = new FlowLayout(FlowLayout.LEADING, ICON_GAP, ICON_GAP);
						}
						setLayout(newLayout);

						// restore glass layer and add the icons
						super.addImpl(glass, null, -1);
						// For an empty set lastIcon is clamped to 0, and getList still returns
						// nothing because it stops at the set size.
						int lastIcon = iconSet.getSize() - 1;
						if (lastIcon < 0) {
							lastIcon = 0;
						}
						addIcons(getList(iconSet, 0, lastIcon), false);
					}
					// Detached while the list model is swapped so the swap does not reach this
					// pane's ListDataListener methods; attached again for later changes to the new
					// set.
					iconSetSelectionModel.removeListDataListener(this);
					iconSetSelectionModel.setListModel(iconSet);
					iconSetSelectionModel.addListDataListener(this);

					// Select the dialog's icon if it is in this set, otherwise
					// the previous selection for this set
					final Object oldSelection = getSelectedItem();
					ScalableIcon scalableIcon;
					if (iconSet != null) {
						scalableIcon = iconSet.getScalableIcon(EditIconPane.this.selectedIcon);
						if (scalableIcon == null) {
							final Object icon = iconSetSelections.get(iconSet);
							if ((icon instanceof ScalableIcon)) {
								scalableIcon = (ScalableIcon) icon;
							}
						}
					} else {
						scalableIcon = null;
					}
					setSelectedScalableIcon(scalableIcon);
					// When the selected object did not change, for example null before and after,
					// no model event announces it, so the change is fired here so the preview
					// still updates.
					if (oldSelection == getSelectedItem()) {
						selectedItemChanged();
					}

					// Focus moves to the grid so the arrow keys work as soon as a set is shown.
					this.requestFocus();
					this.revalidate();
				}
			}
		}

		public IconSet getIconSet() {
			return iconSet;
		}

		/**
		 * Must be called in EventDispatch thread.
		 */
		public void setSelectedScalableIcon(final ScalableIcon icon) {
			// Selects every button whose icon equals the given one and scrolls it into view; a
			// null icon changes nothing. A non-button found after index 0 is logged together with
			// the full list of children.
			if (icon != null) {
				int numComponents = getComponentCount();
				// Keep the loop variable starting at 1 because 0 is the GlassPane.
				for (int i = 1; i < numComponents; ++i) {
					final Component c = getComponent(i);
					if (c instanceof AbstractButton) {
						AbstractButton button = (AbstractButton) getComponent(i);
						if (icon.equals(button.getIcon())) {
							button.setSelected(true);
							scrollRectToVisible(button.getBounds());
						}
					} else {
						CDebug.error("EditIconPane", "GlassPane no longer in position 0 of IconPane: " + i);
						StringBuilder debugStr = new StringBuilder(256);
						debugStr.append("IconPane components:");
						for (int j = 0; j < numComponents; ++j) {
							debugStr.append('\n').append(getComponent(j));
						}
						CDebug.error("EditIconPane", debugStr.toString());
					}
				}
			}
		}

		private void setSelectedItem(Icon icon) {
			iconSetSelectionModel.setSelectedItem(icon);
		}

		public Object getSelectedItem() {
			return (iconSet != null) ? iconSetSelectionModel.getSelectedItem() : null;
		}

		/**
		 * The position of the selected icon in the set, or -1 when no set is installed.
		 */
		private int getSelectedIndex() {
			final int index;
			if (iconSet != null) {
				index = iconSet.indexOf((Icon) iconSetSelectionModel.getSelectedItem());
			} else {
				index = -1;
			}
			return index;
		}

		/**
		 * Selection goes through the button, whose item event then updates the selection model; an
		 * index outside the set throws.
		 */
		private void setSelectedIndex(int index) {
			if (iconSet != null) {
				if (index <= -1 || index >= iconSet.getSize()) {
					throw new IllegalArgumentException("setSelectedIndex: " + index + " out of bounds");
				}
				setSelectedScalableIcon((ScalableIcon) iconSet.getElementAt(index));
			}
		}

		/**
		 * Returns an array with zero or one element, as ItemSelectable expects.
		 */
		public Object[] getSelectedObjects() {
			Object selectedObject = getSelectedItem();
			if (selectedObject == null) {
				return new Object[0];
			} else {
				Object[] result = new Object[1];
				result[0] = selectedObject;
				return result;
			}
		}

		public void addItemListener(ItemListener aListener) {
			listenerList.add(ItemListener.class, aListener);
		}

		public void removeItemListener(ItemListener aListener) {
			listenerList.remove(ItemListener.class, aListener);
		}

		@Override
		public void propertyChange(PropertyChangeEvent e) {
			// Repaint the selected renderer when this pane's window gains or
			// loses focus.
			final Window win;
			if (isShowing()) {
				win = SwingUtilities.windowForComponent(this);
			} else {
				win = null;
			}

			// Only acts while showing and only when this pane's window is the one gaining or
			// losing focus; then it repaints the selected button, which is at index selectedIndex
			// + 1 because of the glass panel.
			if (win == null || (win != e.getNewValue() && win != e.getOldValue())) {
				// skip this property change
			} else {
				final int selectedIndex = getSelectedIndex();
				if (selectedIndex >= 0 && selectedIndex + 1 < getComponentCount()) {
					final Component c = getComponent(selectedIndex + 1);
					if (c != null) {
						c.repaint();
					}
				}
			}
		}

		// Scrollable methods

		/**
		 * The scroll size is made up of 5 columns and 7 rows of icons with
		 * some buffer between the icons.
		 */
		public Dimension getPreferredScrollableViewportSize() {
			// With 40-pixel icons: (40 + 12) × 5 + 12 = 272 wide and (40 + 12) × 7 + 12 = 376
			// high, plus the insets, plus the width of the vertical scroll bar when inside a
			// scroll pane.
			final int iconsPerRow = 5;
			final int iconRows = 7;
			final int prefWidth = ((IconRenderer.ICON_SIZE.width + ICON_GAP) * 5) + ICON_GAP;
			final int prefHeight = ((IconRenderer.ICON_SIZE.height + ICON_GAP) * iconRows) + ICON_GAP;
			Insets insets = getInsets();
			Dimension size = new Dimension(prefWidth + insets.left + insets.right, prefHeight + insets.top + insets.bottom);

			JScrollPane scrollPaneAncestor = (JScrollPane) SwingUtilities.getAncestorOfClass(JScrollPane.class, this);
			if (scrollPaneAncestor != null) {
				Component vsb = scrollPaneAncestor.getVerticalScrollBar();
				if (vsb != null) {
					size.width += vsb.getPreferredSize().width;
				}
			}
			return size;
		}

		/**
		 * The size of one icon plus the gap between icons
		 */
		public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
			// One step is one icon plus one gap, for example 52 pixels with 40-pixel icons.
			int block;
			if (orientation == SwingConstants.VERTICAL) {
				block = IconRenderer.ICON_SIZE.height + ICON_GAP;
			} else {
				block = IconRenderer.ICON_SIZE.width + ICON_GAP;
			}
			return block;
		}

		/**
		 * The size of the visible area (will result in a full page scrolling)
		 */
		public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
			int block;
			if (orientation == SwingConstants.VERTICAL) {
				block = visibleRect.height;
			} else {
				block = visibleRect.width;
			}
			return block;
		}

		/**
		 * Disallows horizontal scrolling, since the icons flow in that direction.
		 */
		public boolean getScrollableTracksViewportWidth() {
			return true;
		}

		/**
		 * Allows scrolling, since more icons will be on the bottom. Only if
		 * there is extra vertical space does this return true to prevent
		 * scrolling.
		 */
		public boolean getScrollableTracksViewportHeight() {
			// The pane stretches to the viewport height only when the viewport is taller than the
			// content, so the white background fills short grids.
			if (getParent() instanceof JViewport) {
				return (((JViewport) getParent()).getHeight() > getPreferredSize().height);
			}
			return false;
		}

		// Base implementations of factory methods for easy overiding
		protected AbstractButton createIconRenderer(Icon icon) {
			// The button starts selected only when its icon is the very object the dialog opened
			// with.
			return new IconRenderer(icon, EditIconPane.this.colorTable, (EditIconPane.this.selectedIcon == icon));
		}

		/**
		 * Going through null forces a rebuild, because setIconSet ignores the set it already has;
		 * on the way the current selection is stored for the set and restored afterwards.
		 */
		protected void syncWithIconSet() {
			IconSet currentIconSet = this.iconSet;
			setIconSet(null);
			setIconSet(currentIconSet);
		}

		/**
		 * Implementation of ItemListener. Makes newly selected icons the
		 * selection.
		 */
		public void itemStateChanged(ItemEvent evt) {
			// Only SELECTED events are handled; in a button group each deselection comes with a
			// selection of another button.
			if (evt.getStateChange() == ItemEvent.SELECTED) {
				AbstractButton button = (AbstractButton) evt.getSource();
				setSelectedItem(button.getIcon());
			}
		}

		/**
		 * Implementation of ContainerListener; nothing to do when an icon is added.
		 */
		public void componentAdded(ContainerEvent e) {
		}

		/**
		 * Implementation of ContainerListener to keep track of removing Icons
		 * from the IconPane. Removes the item listener from a button which was
		 * removed from the pane. This "disconnects" an instance from the
		 * selection model.
		 */
		public void componentRemoved(ContainerEvent e) {
			Component comp = e.getChild();
			if (comp instanceof ItemSelectable) {
				((ItemSelectable) comp).removeItemListener(this);
			}
		}

		/**
		 * Implementation of ListDataListener. Adds renderers for the icons
		 * added to the IconSet.
		 */
		public void intervalAdded(ListDataEvent e) {
			// The icon list is taken from the set now, while the event's indexes are valid; the
			// adder runs on the event thread and discards the work if the set has changed in the
			// meantime.
			Runnable adder = new IconAdder(iconSet, getList(iconSet, e.getIndex0(), e.getIndex1()), e);
			if (!SwingUtilities.isEventDispatchThread()) {
				SwingUtilities.invokeLater(adder);
			} else {
				adder.run();
			}

		}

		/**
		 * Implementation of ListDataListener. Rebuilds the pane from the
		 * IconSet.
		 */
		public void intervalRemoved(ListDataEvent e) {
			// A removal rebuilds every button from the set and then checks the selection again.
			syncWithIconSet();
			contentsChanged(e);
		}

		/**
		 * Implementation of ListDataListener. Updates the selection after the
		 * contents of the IconSet changed.
		 */
		public void contentsChanged(ListDataEvent e) {
			// Fires the item change when the model's selection differs from the last one
			// announced; for example, from no selection to any icon fires SELECTED.
			Object newSelectedItem = iconSetSelectionModel.getSelectedItem();
			if (selectedItemReminder == null) {
				if (newSelectedItem != null) {
					selectedItemChanged();
				}
			} else if (!selectedItemReminder.equals(newSelectedItem)) {
				selectedItemChanged();
			}

			// If the selectedIcon is not in the current IconSet (IE, it has been
			// removed) then it shouldn't be selected
			if (newSelectedItem != null) {
				// A selected icon that is no longer in the set is cleared from the selection.
				final int index = iconSet.indexOf((Icon) iconSetSelectionModel.getSelectedItem());
				if (index < 0) {
					setSelectedItem(null);
				}
			}

			revalidate();
			repaint();
		}

		/**
		 * Moves to the next icon and wraps from the last to the first; with no selection it starts
		 * at 0. An empty set or no set only gives error feedback.
		 */
		protected void selectNextPossibleValue() {
			if (iconSet != null && iconSet.getSize() > 0) {
				final int si = getSelectedIndex();
				if (si >= 0 && si < iconSet.getSize() - 1) {
					setSelectedIndex(si + 1);
				} else {
					setSelectedIndex(0);
				}
			} else {
				CDebug.provideErrorFeedback(this);
			}
		}

		/**
		 * Moves to the previous icon; from the first icon or from no selection it goes to the last
		 * one.
		 */
		protected void selectPreviousPossibleValue() {
			if (iconSet != null && iconSet.getSize() > 0) {
				final int si = getSelectedIndex();
				if (si > 0 && si < iconSet.getSize()) {
					setSelectedIndex(si - 1);
				} else {
					setSelectedIndex(iconSet.getSize() - 1);
				}

			} else {
				CDebug.provideErrorFeedback(this);
			}
		}

		/**
		 * Moves one row down in the grid; in the vertical shape layout a row is a single item.
		 */
		protected void selectNextRow() {
			if (iconSet != null && iconSet.getSize() > 0) {
				final int si = getSelectedIndex();
				if (si < 0) {
					setSelectedIndex(0);
				} else {
					final LayoutManager layout = getLayout();
					if (layout instanceof FlowLayout) {
						final FlowLayout flowLayout = (FlowLayout) getLayout();

						final Insets insets = getInsets();
						final int width = getWidth() - (insets.left + insets.right);
						// Icons per row come from the inner width; for example 272 pixels with
						// 52-pixel cells gives 5. With 23 icons, index 7 goes to 12, and index 20
						// gives 25, which wraps to 25 % 5 = 0.
						final int rowSize = width / (IconRenderer.ICON_SIZE.width + flowLayout.getHgap());

						int newIndex = rowSize + si;
						if (newIndex >= iconSet.getSize()) {
							// wrap around to the first row
							newIndex = newIndex % rowSize;
						}

						setSelectedIndex(newIndex);
					} else if (layout instanceof VerticalFlowLayout) {
						selectNextPossibleValue();
					}
				}
			} else {
				CDebug.provideErrorFeedback(this);
			}
		}

		/**
		 * Moves one row up in the grid; in the vertical shape layout a row is a single item.
		 */
		protected void selectPreviousRow() {
			if (iconSet != null && iconSet.getSize() > 0) {
				final int si = getSelectedIndex();
				if (si < 0) {
					setSelectedIndex(0);
				} else {
					final LayoutManager layout = getLayout();
					if (layout instanceof FlowLayout) {
						final FlowLayout flowLayout = (FlowLayout) getLayout();

						final Insets insets = getInsets();
						final int width = getWidth() - (insets.left + insets.right);
						final int rowSize = width / (IconRenderer.ICON_SIZE.width + flowLayout.getHgap());

						// Above the first row the selection moves to the same column in the last
						// row, or the row above it if the last row is too short: with 23 icons and
						// 5 per row the last row holds 3, so index 2 goes to 22, while index 4
						// gives 24 and then 19.
						int newIndex = si - rowSize;
						if (newIndex < 0) {
							/*
							 * subtract the remainder from the number, and add the
							 * selection index... if the remainder is longer then
							 * back up a "row" to arrive at the last column (next
							 * up the column)
							 */
							int numIcons = iconSet.getSize();
							int row = numIcons % rowSize;
							newIndex = (numIcons - row) + si; // ends up in the
														// last row
							if (row <= si) {
								newIndex -= rowSize;
							}

						}
						setSelectedIndex(newIndex);
					} else if (layout instanceof VerticalFlowLayout) {
						selectPreviousPossibleValue();
					}
				}
			} else {
				CDebug.provideErrorFeedback(this);
			}
		}

		/**
		 * Fires a DESELECTED event for the previous selection and a SELECTED
		 * event for the current selection of the selection model.
		 */
		protected void selectedItemChanged() {
			if (selectedItemReminder != null) {
				fireItemStateChanged(new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, selectedItemReminder, ItemEvent.DESELECTED));
			}

			// Remember the new item before firing, so the event carries the
			// selected object
			selectedItemReminder = iconSetSelectionModel.getSelectedItem();
			if (selectedItemReminder != null) {
				fireItemStateChanged(new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, selectedItemReminder, ItemEvent.SELECTED));
			}
		}

		/**
		 * Notifies all registered ItemListeners of the event.
		 * 
		 * @param e
		 *            the event to deliver
		 */
		protected void fireItemStateChanged(ItemEvent e) {
			// Listeners are called from last registered to first, the same order Swing's own fire
			// methods use.
			Object[] listeners = listenerList.getListenerList();
			for (int i = listeners.length - 2; i >= 0; i -= 2) {
				if (listeners[i] == ItemListener.class) {
					((ItemListener) listeners[i + 1]).itemStateChanged(e);
				}
			}
		}

		/**
		 * Creates a button for each non-null icon and adds it at the end, or, when inserting, at
		 * its set index plus one for the glass panel. Afterwards it fires the "contents" property,
		 * which IconSelector waits for.
		 */
		protected void addIcons(final List<ScalableIcon> icons, final boolean insert) {
			Iterator<ScalableIcon> itr = icons.iterator();
			Insets shapeInsets = null;
			while (itr.hasNext()) {
				final ScalableIcon scalableIcon = itr.next();
				if (scalableIcon != null) {
					// Thumbnails always use the 40 by 40 default, even when the grid uses 64-pixel
					// cells.
					scalableIcon.setThumbnailSize(IconRenderer.DEFAULT_ICON_SIZE.width, IconRenderer.DEFAULT_ICON_SIZE.height);
					final Icon icon;
					icon = scalableIcon;

					AbstractButton iconButton = createIconRenderer(icon);

					// The built-in shapes get a preferred size that fits the
					// whole shape plus the selection border.
					if (BUILTIN_SHAPES.equals(scalableIcon.getIconSet()) && (scalableIcon.getIcon(0) instanceof ShapeIcon)) {
						final Icon shapeIcon = scalableIcon.getIcon(0);
						// A built-in shape's button is as large as its shape image plus the button
						// insets and the selection border insets; the Insets object is reused
						// across the loop.
						shapeInsets = iconButton.getInsets(shapeInsets);
						Insets borderInsets = IconRenderer.SELECTED_BORDER.getBorderInsets(iconButton);
						iconButton.setPreferredSize(new Dimension(shapeIcon.getIconWidth() + shapeInsets.left + shapeInsets.right + borderInsets.left + borderInsets.right, shapeIcon.getIconHeight() + shapeInsets.top + shapeInsets.bottom + borderInsets.top + borderInsets.bottom));
					}

					// Listeners are attached before the button is added, so the first-selection
					// step in addImpl already reaches the selection model.
					buttonGroup.add(iconButton);
					iconButton.addItemListener(this);
					iconButton.addMouseListener(mouseListener);

					int index;
					// An index of -1 from the set means the icon is not in it; otherwise the
					// position is shifted by one because the glass panel is at index 0.
					if (insert && (iconSet != null)) {
						index = iconSet.indexOf(scalableIcon);
						if (index < -1) {
							index = -1; // Add at the end
						} else {
							// Increment by 1, because IconPane has a glassLayer
							// "icon"
							index++;
						}
					} else {
						index = -1; // Add at the end
					}

					super.add(iconButton, index);
				}
			}

			// The event carries the list of icons just handled.
			firePropertyChange("contents", null, icons);
		}

		/**
		 * Reversed bounds are swapped, a negative start becomes 0, and the end is capped at the
		 * set size; for example (5, 2) on a set of 4 icons yields elements 2 and 3.
		 */
		protected List<ScalableIcon> getList(IconSet set, int index0, int index1) {
			List<ScalableIcon> icons = new LinkedList<ScalableIcon>();
			final int numIcons = set.getSize();

			if (index0 > index1) {
				// swap
				int tmp = index0;
				index0 = index1;
				index1 = tmp;
			}
			for (int i = ((index0 >= 0) ? index0 : 0); (i <= index1 && i < numIcons); i++) {
				icons.add((ScalableIcon) set.getElementAt(i));
			}
			return icons;
		}

		/**
		 * Carries the set that was current when the change arrived, so icons are not added if the
		 * grid has switched sets since then.
		 */
		protected class IconAdder implements Runnable {

			private final IconSet currentSet;
			private final ListDataEvent event;
			private final List<ScalableIcon> icons;

			IconAdder(final IconSet set, final List<ScalableIcon> list, final ListDataEvent e) {
				currentSet = set;
				event = e;
				icons = list;
			}

			public void run() {
				synchronized (IconPane.this.getTreeLock()) {
					// We'll only add if the set has not changed while this
					// listener was waiting to be run.
					if (currentSet == getIconSet()) {
						addIcons(icons, true);
						IconPane.this.contentsChanged(event);
					}
				}
			}

		}

	}

	/**
	 * The event source is the IconPane, because the action is bound in its ActionMap; nothing
	 * happens while the pane is disabled or hidden.
	 */
	private static class SelectNextItemAction extends AbstractAction {
		SelectNextItemAction() {
			super("selectNext");
		}

		public void actionPerformed(ActionEvent evt) {
			IconPane pane = (IconPane) evt.getSource();
			if (pane.isEnabled() && pane.isShowing()) {
				pane.selectNextPossibleValue();
			}
		}
	}

	private static class SelectPreviousItemAction extends AbstractAction {
		SelectPreviousItemAction() {
			super("selectPrevious");
		}

		public void actionPerformed(ActionEvent evt) {
			IconPane pane = (IconPane) evt.getSource();
			if (pane.isEnabled() && pane.isShowing()) {
				pane.selectPreviousPossibleValue();
			}
		}
	}

	private static class SelectNextRowAction extends AbstractAction {
		SelectNextRowAction() {
			super("selectNextRow");
		}

		public void actionPerformed(ActionEvent evt) {
			IconPane pane = (IconPane) evt.getSource();
			if (pane.isEnabled() && pane.isShowing()) {
				pane.selectNextRow();
			}
		}
	}

	private static class SelectPreviousRowAction extends AbstractAction {
		SelectPreviousRowAction() {
			super("selectPreviousRow");
		}

		public void actionPerformed(ActionEvent evt) {
			IconPane pane = (IconPane) evt.getSource();
			if (pane.isEnabled() && pane.isShowing()) {
				pane.selectPreviousRow();
			}
		}
	}

	/**
	 * Accepts file lists as copy drops while a set is selected and a media manager exists,
	 * outlining the grid in blue during the drag. A drop imports the files like the import button:
	 * images go into the selected set and directories become new sets.
	 */
	private static class DropListener implements DropTargetListener {

		private final EditIconPane dialog;
		private Border defaultBorder;

		DropListener(EditIconPane d) {
			dialog = d;
		}

		public void dragEnter(DropTargetDragEvent e) {
			boolean dropSupported = false;
			try {
				dropSupported = supportedIconSet() && e.isDataFlavorSupported(DataFlavor.javaFileListFlavor);
			} catch (NullPointerException e1) {
				// The drop target context may be missing; treat as unsupported
			}

			JComponent iconPane = dialog.iconPane;
			if (dropSupported) {
				iconPane.setCursor(DragSource.DefaultCopyDrop);
				// The original border is saved when a drag is accepted and restored on exit or
				// rejection.
				defaultBorder = iconPane.getBorder();
				iconPane.setBorder(BorderFactory.createLineBorder(Color.blue));
				e.acceptDrag(DnDConstants.ACTION_COPY);
			} else {
				// On Mac the default cursor is shown instead of the no-drop cursor.
				iconPane.setCursor(CUtils.isMac ? Cursor.getDefaultCursor() : DragSource.DefaultCopyNoDrop);
				iconPane.setBorder(defaultBorder);
				e.rejectDrag();
			}
		}

		public void dropActionChanged(DropTargetDragEvent e) {
		}

		public void dragExit(DropTargetEvent e) {
			dialog.iconPane.setCursor(Cursor.getDefaultCursor());
			dialog.iconPane.setBorder(defaultBorder);
		}

		public void dragOver(DropTargetDragEvent e) {
		}

		public void drop(DropTargetDropEvent e) {
			boolean success = false;
			try {
				if (supportedIconSet() && e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
					String iconset = dialog.getSelectedSet();
					// The drop is accepted before the transfer data is read.
					e.acceptDrop(e.getDropAction());
					Transferable tr = e.getTransferable();

					// Grab the files that were dropped
					@SuppressWarnings("unchecked")
					final List<File> fileList = (List<File>) tr.getTransferData(DataFlavor.javaFileListFlavor);

					// Dropped files are imported like the import button does:
					// images go into the current set, directories become
					// new icon sets.
					final Iterator<File> iterator = fileList.iterator();
					File file = null;
					boolean isBGSet = "Backgrounds".equals(iconset);
					while (iterator.hasNext()) {
						file = iterator.next();
						if (!file.isDirectory() || isBGSet) {
							// Only a file ending in a supported extension is a
							// valid import
							if (MediaManager.IMAGE_FILE_FILTER.accept(file, file.getName())) {
								final MediaManager mediaManager = dialog.getMediaManager();
								if (mediaManager != null) {
									mediaManager.importImage(file, iconset, new ImportIconKaliListener(iconset, dialog));
								}
								success = true;
							}
						} else {
							final File[] acceptableFiles = file.listFiles(MediaManager.IMAGE_FILE_FILTER);
							if (acceptableFiles != null && acceptableFiles.length > 0) {
								dialog.imserver.createIconSet(dialog.imserver.checkFileName(file.getName(), true), new ImportIconSetKaliListener(acceptableFiles, dialog));
								success = true;
							}
						}
					}

					// When nothing was imported the message explains why: "no supported images"
					// for several files or a directory, otherwise an unsupported format. Only the
					// last file in the list is checked for being a directory.
					if (!success) {
						final String reason;
						if (fileList.size() > 1 || (file != null && file.isDirectory())) {
							reason = GUIResources.getText("errors", "No images in a supported format were found.");
						} else {
							reason = MessageFormat.format(GUIResources.getText("errors", "{0} does not support this image format."), AppInfo.getAppName());
						}

						final String imageType;
						if (isBGSet) {
							imageType = GUIResources.getText("errors", "a background image");
						} else {
							imageType = GUIResources.getText("errors", "an icon");
						}
						final String status = GUIResources.getText("errors", "The dragged file can not be used as {0}.");
						OptionDialogFactory.showMessageDialogLater(dialog.iconPane, MessageFormat.format(status, imageType), reason, GUIResources.getText("errors", "Unable to Import Icons"), JOptionPane.WARNING_MESSAGE);
					}
				} else {
					e.rejectDrop();
				}
			} catch (IOException io) {
				e.rejectDrop();
			} catch (UnsupportedFlavorException ufe) {
				e.rejectDrop();
			} finally {
				// The drag source always gets an answer; success means at least one file or
				// directory was sent to the server.
				e.dropComplete(success);
			}

			// Restores the cursor and the border on every drop, successful or not.
			dragExit(e);
		}

		private boolean supportedIconSet() {
			final Object selectedSet = dialog.iconSets.getSelectedItem();
			return dialog.getMediaManager() != null && selectedSet != null;
		}

	};

	/**
	 * A JCheckBox that is used as a renderer for separate Icons to make them
	 * selectable on a scrollable pane.
	 * <p>
	 * This class uses different backgrounds to show state: one for the
	 * selected icon in a focused window, one for the selected icon otherwise,
	 * and one while the mouse is over the icon.
	 * </p>
	 */
	private static class IconRenderer extends JCheckBox implements PropertyChangeListener {

		/**
		 * The three selection backgrounds are painted in paintComponent rather than used as
		 * borders, since getBorder returns null.
		 */
		private static final int CORNER_RADIUS = 3;
		private static final Border SELECTED_BORDER = new RoundRectSelectionBackground(new Color(0x7d, 0xa2, 0xce), CORNER_RADIUS, new Color(0xeb, 0xf4, 0xfd), new Color(0xdb, 0xea, 0xfd), new Color(0xdd, 0xec, 0xfd), new Color(0xc2, 0xdc, 0xfd));
		private static final Border SELECTED_NO_FOCUS_BORDER = new RoundRectSelectionBackground(new Color(0xda, 0xda, 0xda), CORNER_RADIUS, new Color(0xfb, 0xfb, 0xfc), new Color(0xf1, 0xf1, 0xf1), new Color(0xf9, 0xf9, 0xf9), new Color(0xe6, 0xe6, 0xe6));
		private static final Border ROLLOVER_BORDER = new RoundRectSelectionBackground(new Color(0xb9, 0xd7, 0xfc), CORNER_RADIUS, new Color(0xfd, 0xfe, 0xff), new Color(0xf3, 0xf8, 0xff), new Color(0xfc, 0xfd, 0xff), new Color(0xed, 0xf5, 0xff));
		private static final Dimension DEFAULT_ICON_SIZE = new Dimension(40, 40);
		/**
		 * A single shared size for every renderer; IconPane.setIconSet overwrites it when it
		 * installs a set.
		 */
		private static final Dimension ICON_SIZE = new Dimension(DEFAULT_ICON_SIZE);
		private static final Color DEFAULT_COLOR = new Color(31, 200, 95);

		/**
		 * The spinner icon is held weakly and recreated by getLoadingIcon after it has been
		 * collected.
		 */
		private static Reference<CircularProgressIcon> LOADING_ICON;

		private ColorDefinitions colorTable;

		// The thumbnail painted in place of the full size icon.
		private GenericIcon.Thumbnail thumbnail;
		// Whether to paint the thumbnail rather than the full size icon
		private boolean useThumbnail;
		private boolean mouseOver;

		/**
		 * Tracks mouse-over itself, because rollover is switched off in the button model.
		 */
		private static class RolloverListener extends MouseAdapter {
			private final IconRenderer button;

			RolloverListener(IconRenderer ir) {
				button = ir;
			}

			public void mouseEntered(MouseEvent e) {
				button.setMouseOver(true);
			}

			public void mouseExited(MouseEvent e) {
				button.setMouseOver(false);
			}
		}

		/**
		 * Not focusable, so keyboard focus and the arrow keys stay with the IconPane.
		 */
		public IconRenderer(Icon icon, ColorDefinitions table, boolean selected) {
			super(icon, selected);
			colorTable = table;
			setOpaque(false);
			setBorderPainted(true);
			setFocusable(false);
			setFocusPainted(false);
			setRolloverEnabled(false);
			setHorizontalAlignment(SwingConstants.CENTER);

			addMouseListener(new RolloverListener(this));
		}

		public void dispose() {
			setIcon(null);
			colorTable = null;
			stopAnimating(this);
		}

		/**
		 * Detaches from the old icon and disposes its thumbnail. A single-size built-in shape is
		 * then painted directly; every other GenericIcon gets a thumbnail and is observed so the
		 * button updates when its image loads.
		 */
		public void setIcon(Icon newIcon) {
			Icon oldIcon = getIcon();

			if (newIcon != oldIcon) {
				if (oldIcon instanceof GenericIcon) {
					GenericIcon genericIcon = (GenericIcon) oldIcon;
					genericIcon.removeImageObserver(this);
					genericIcon.removePropertyChangeListener(this);
				}

				if (thumbnail != null) {
					thumbnail.dispose();
					thumbnail = null;
				}

				if (newIcon instanceof ScalableIcon && ((ScalableIcon) newIcon).getSizeCount() == 1) {
					// A scalable icon with a single size; shapes are painted
					// directly rather than as a thumbnail.
					Icon innerIcon = ((ScalableIcon) newIcon).getIcon(0);
					useThumbnail = !(innerIcon instanceof ShapeIcon);
				} else {
					useThumbnail = true;
				}

				if (useThumbnail && newIcon instanceof GenericIcon) {
					GenericIcon genericIcon = (GenericIcon) newIcon;
					genericIcon.addImageObserver(this);
					genericIcon.addPropertyChangeListener(this);

					int left = 0;
					int top = 0;
					int right = 0;
					int bottom = 0;
					Insets insets = SELECTED_BORDER.getBorderInsets(this);
					if (insets != null) {
						left = insets.left;
						top = insets.top;
						bottom = insets.bottom;
						right = insets.right;
					}

					// The thumbnail fits inside the selection border: with 40 by 40 cells and
					// borders 3 pixels wide on every side, it would be 34 by 34.
					int w = ICON_SIZE.width;
					int h = ICON_SIZE.height;
					int w_i = w - (left + right);
					int h_i = h - (top + bottom);
					thumbnail = ((GenericIcon) newIcon).getThumbnail(w_i, h_i);
				}

				super.setIcon(newIcon);
			}
		}

		/**
		 * Override to ensure that the proper icon is used.
		 * 
		 * @see javax.swing.AbstractButton#getSelectedIcon()
		 */
		public Icon getSelectedIcon() {
			// The selected and pressed states show the same icon as the normal state.
			return getIcon();
		}

		/**
		 * Override to ensure that the proper icon is used.
		 * 
		 * @see javax.swing.AbstractButton#getPressedIcon()
		 */
		public Icon getPressedIcon() {
			return getIcon();
		}

		/**
		 * 
		 * @see java.awt.Component#getBackground()
		 */
		public Color getBackground() {
			// The "up" color from the table, or the default green, is darkened when selected.
			Color bg = null;
			if (colorTable != null) {
				bg = colorTable.getColor("up");
			}
			if (bg == null) {
				bg = DEFAULT_COLOR;
			}

			if (isSelected()) {
				bg = bg.darker();
			}

			return bg;
		}

		public Color getForeground() {
			Color fg = null;
			if (colorTable != null) {
				fg = colorTable.getColor("labels");
			}
			if (fg == null) {
				fg = Color.black;
			}

			if (isSelected()) {
				fg = fg.brighter();
			}

			return fg;
		}

		/**
		 * Without a border the button insets do not shrink the icon; the selection backgrounds are
		 * painted in paintComponent instead.
		 */
		public Border getBorder() {
			return null;
		}

		/**
		 * Forces this component to maintain its preferred size.
		 * 
		 * @see java.awt.Component#reshape(int, int, int, int)
		 */
		@Deprecated
		public void reshape(int x, int y, int w, int h) {
			// setBounds ends up here, so the layout can place the button but never resize it away
			// from its preferred size.
			Dimension size = getPreferredSize();
			reshapeImpl(x, y, size.width, size.height);
		}

		protected final void reshapeImpl(int x, int y, int w, int h) {
			super.reshape(x, y, w, h);
		}

		/**
		 * @see java.awt.Component#getPreferredSize()
		 */
		public Dimension getPreferredSize() {
			final Dimension size;
			// A preferred size set explicitly, as for the built-in shapes, is used; otherwise the
			// shared ICON_SIZE object itself is returned.
			if (isPreferredSizeSet()) {
				size = super.getPreferredSize();
			} else {
				size = ICON_SIZE;
			}
			return size;
		}

		public Dimension getMaximumSize() {
			return getPreferredSize();
		}

		public Dimension getMinimumSize() {
			return getPreferredSize();
		}

		/**
		 * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
		 */
		public void propertyChange(PropertyChangeEvent evt) {
			// Any change should result in the thumbnail changing.
			revalidate();

			// Registers the observer on the current icon again so updates for its new image data
			// reach the button.
			Object source = evt.getSource();
			if (source == getIcon()) {
				Icon icon = getIcon();
				if (icon instanceof GenericIcon) {
					GenericIcon gIcon = (GenericIcon) icon;
					gIcon.removeImageObserver(this);
					gIcon.addImageObserver(this);
				}
			}
		}

		/**
		 * @see ImageObserver#imageUpdate(Image, int, int, int, int, int)
		 */
		public boolean imageUpdate(Image img, int flags, int x, int y, int w, int h) {
			// New frames or complete images cause a relayout and repaint, and known dimensions
			// cause a relayout; false is returned once the image is complete or aborted, which
			// stops further updates.
			if ((flags & (ImageObserver.FRAMEBITS | ImageObserver.ALLBITS)) != 0) {
				revalidate();
				repaint();
			} else {
				int size = (ImageObserver.WIDTH | ImageObserver.HEIGHT);
				if ((flags & size) == size) {
					revalidate();
				}
			}
			return (flags & (ImageObserver.ALLBITS | ImageObserver.ABORT)) == 0;
		}

		protected void paintComponent(Graphics g) {
			final Border backgroundBorder;
			final int w = getWidth();
			final int h = getHeight();

			// The background depends on state: blue when selected in the focused window, grey when
			// selected elsewhere, light blue on mouse-over while enabled, and none otherwise.
			if (isSelected()) {
				if (isShowing() && KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow() == SwingUtilities.windowForComponent(this)) {
					backgroundBorder = SELECTED_BORDER;
				} else {
					backgroundBorder = SELECTED_NO_FOCUS_BORDER;
				}

			} else {
				if (mouseOver && isEnabled()) {
					backgroundBorder = ROLLOVER_BORDER;
				} else {
					backgroundBorder = null;
				}

			}

			if (backgroundBorder != null) {
				backgroundBorder.paintBorder(this, g, 0, 0, w, h);
			}

			Icon renderedIcon;
			// The spinner is shown while the thumbnail is missing or still loading, and the button
			// joins the animation set; once the thumbnail has loaded it leaves the set.
			if (useThumbnail && (thumbnail == null || !thumbnail.isLoaded())) {
				Icon progressIcon = getLoadingIcon();
				startAnimating(this);
				renderedIcon = progressIcon;
			} else {
				stopAnimating(this);

				if (useThumbnail) {
					renderedIcon = thumbnail;
				} else {
					renderedIcon = getIcon();
				}
			}

			int top = 0;
			int left = 0;
			Insets insets = SELECTED_BORDER.getBorderInsets(this);
			if (insets != null) {
				left = insets.left;
				top = insets.top;
			}

			final int iconWidth = renderedIcon.getIconWidth();
			final int iconHeight = renderedIcon.getIconHeight();

			// The icon is centred but never placed inside the top or left border inset; for
			// example a 22-pixel icon in a 40-pixel cell starts at x = 9.
			renderedIcon.paintIcon(this, g, Math.max(left, (w - iconWidth) / 2), Math.max(top, (h - iconHeight) / 2));
		}

		/**
		 * Sets whether the mouse is over this renderer and repaints on change.
		 * 
		 * @param b
		 *            truth value to put into mouseOver
		 */
		public void setMouseOver(boolean b) {
			if (mouseOver != b) {
				mouseOver = b;
				repaint();
			}
		}

		/**
		 * One spinner icon is shared by all renderers, so the timer advances them all together.
		 */
		protected static CircularProgressIcon getLoadingIcon() {
			CircularProgressIcon icon;
			if (LOADING_ICON != null) {
				icon = LOADING_ICON.get();
			} else {
				icon = null;
			}
			if (icon == null) {
				icon = new CircularProgressIcon(22, 10);
				LOADING_ICON = new WeakReference<CircularProgressIcon>(icon);
			}
			return icon;
		}

		/**
		 * Weak keys let collected renderers drop out; the animator receives the live key set, so
		 * it sees later additions.
		 */
		private final static java.util.Map<Component, Boolean> animatedComponents = new WeakHashMap<Component, Boolean>(64);
		private static Timer animationTimer;

		/**
		 * The 150 ms timer starts only when the set goes from empty to one member, and it is
		 * created on first use.
		 */
		protected static void startAnimating(final Component c) {
			int oldCount = animatedComponents.size();
			if (animatedComponents.put(c, Boolean.TRUE) == null && oldCount == 0) {
				if (animationTimer == null) {
					animationTimer = new Timer(150, new IconAnimator(getLoadingIcon(), animatedComponents.keySet()));
				}
				if (!animationTimer.isRunning()) {
					animationTimer.start();
				}
			}
		}

		/**
		 * @param c
		 *            The Component to remove from being animated. If indeed the
		 *            last animated renderer, also stop the animation
		 */
		protected static void stopAnimating(Component c) {
			// The set is changed only on the event thread; a call from elsewhere is posted there.
			// When the last member leaves, the timer is stopped and discarded.
			if (EventQueue.isDispatchThread()) {
				if (animatedComponents.remove(c) != null && animatedComponents.isEmpty() && animationTimer != null) {
					animationTimer.stop();
					animationTimer = null;
				}
			} else {
				EventQueue.invokeLater(new AnimationEnder(c));
			}
		}

		private static class AnimationEnder implements Runnable {
			private final Component component;

			AnimationEnder(Component c) {
				component = c;
			}

			public void run() {
				stopAnimating(component);

			}
		}

	}

	/**
	 * On every tick the spinner advances and each showing renderer repaints; renderers that are no
	 * longer showing are removed from animation.
	 */
	private static class IconAnimator implements ActionListener {

		private final Set<Component> components;
		private final CircularProgressIcon icon;

		IconAnimator(final CircularProgressIcon cpi, final Set<Component> cSet) {
			components = cSet;
			icon = cpi;
		}

		/**
		 * Advances the shared spinner once per tick, before any renderer repaints.
		 */
		public void actionPerformed(ActionEvent e) {
			icon.incrementProgress();
			List<Component> componentsToStopAnimating = new LinkedList<Component>();
			for (Component c : components) {
				if (c != null) {
					if (c.isShowing()) {
						c.repaint();
					} else {
						componentsToStopAnimating.add(c);
					}
				}
			}

			// We cannot alter components during the iteration, so we need to
			// stop them all after the iteration is complete
			for (Component c : componentsToStopAnimating) {
				IconRenderer.stopAnimating(c);
			}
		}

	}

	/**
	 * Re-attaches the combo listener and selects the starting set, then waits until the grid is
	 * complete. An unloaded set (null name) is watched for list changes, and a grid with fewer
	 * buttons than icons is watched for "contents"; each time it re-runs itself later, and once
	 * complete it selects and previews the icon and clears the wait cursor.
	 */
	private static class IconSelector implements Runnable, PropertyChangeListener, ListDataListener {

		private final JComboBox iconSetComboBox;
		private final ActionListener iconSetActionListener;

		private final ComboBoxModel iconSetModel;
		private final IconPane iconPane;
		private final IconPreview iconPreview;

		private final String selectedSet;
		private final Icon selectedIcon;

		IconSelector(final JComboBox combobox, final ActionListener listener, final ComboBoxModel model, final IconPane pane, final IconPreview preview, final String set, final Icon icon) {
			iconSetComboBox = combobox;
			iconSetActionListener = listener;

			iconSetModel = model;
			iconPane = pane;
			iconPreview = preview;

			selectedSet = set;
			selectedIcon = icon;

		}

		public void run() {
			if (iconSetComboBox != null && iconSetActionListener != null) {
				// Removing before adding makes sure the listener is attached exactly once.
				iconSetComboBox.removeActionListener(iconSetActionListener);
				iconSetComboBox.addActionListener(iconSetActionListener);

				if (selectedSet != null) {
					if (selectedSet.equals(iconSetModel.getSelectedItem())) {
						// The selection didn't change, so the listener needs
						// to be notified directly to show the iconSet
						iconSetActionListener.actionPerformed(new ActionEvent(iconSetComboBox, ActionEvent.ACTION_FIRST, iconSetComboBox.getActionCommand()));
					} else {
						iconSetModel.setSelectedItem(selectedSet);
					}
				}
			} else {
				// Without a combo, as on the import path, only the model selection is set; the
				// JComboBox reacts to that change through its own model listener.
				iconSetModel.setSelectedItem(selectedSet);
			}

			// Reads the set the grid shows after the selection above, which may still be an
			// unloaded placeholder.
			IconSet iconset = iconPane.getIconSet();
			if (iconset != null) {
				String set = iconset.getName();
				if (set == null) {
					// The set isn't loaded yet; wait for its contents
					iconset.addListDataListener(this);
				} else if (iconset.getSize() > iconPane.getComponentCount() - 1) {
					// Not all icons are in the pane yet (- 1 for the glass
					// pane); wait for them
					iconPane.addPropertyChangeListener("contents", this);
				} else {
					Icon icon = selectedIcon;
					iconPane.setSelectedScalableIcon(iconset.getScalableIcon(icon));
					if (icon != null) {
						iconPreview.displayIcon(icon);
					}

					iconPane.setCursor(Cursor.getDefaultCursor());
				}
			}

		}

		public void propertyChange(PropertyChangeEvent e) {
			// Continues once every icon has a button, for example 10 icons and 11 components
			// including the glass panel.
			if (iconPane.getIconSet().getSize() < iconPane.getComponentCount()) {
				iconPane.removePropertyChangeListener("contents", this);
				SwingUtilities.invokeLater(this);
			}
		}

		/**
		 * Waits for a single change only: it detaches itself and re-runs later; a removal is
		 * handled the same way.
		 */
		public void intervalAdded(ListDataEvent e) {
			((ListModel) e.getSource()).removeListDataListener(this);
			SwingUtilities.invokeLater(this);
		}

		public void intervalRemoved(ListDataEvent e) {
			intervalAdded(e);
		}

		/**
		 * A contents change only detaches the listener and does not re-run the selector.
		 */
		public void contentsChanged(ListDataEvent e) {
			((ListModel) e.getSource()).removeListDataListener(this);
		}

	}

	/**
	 * Single-vertex graph that previews the selected icon at up to 200 pixels with the chosen
	 * status color. It follows grid selection through item events, drives the size slider for
	 * icons with several sizes, and keeps the name, dimension and file size labels current.
	 */
	private static class IconPreview extends VertexPreview implements ItemListener, MouseListener, ChangeListener {

		/**
		 * Fixes the preview area, and through the constraint built from it, the width of the whole
		 * right column.
		 */
		private static final Dimension MAX_SIZE = new Dimension(200, 200);

		private final JLabel fileName;
		private final JLabel dimension;
		private final JLabel fileSize;
		private final JSlider iconSize;
		private final JButton reloadButton;

		private boolean previewBackgroundImage;
		/**
		 * Starts with status name 3, the same status upColor selects first.
		 */
		private String status = Vertex2D.STATUSTYPES[3];
		private ScalableIcon scalableIcon;

		IconPreview(ItemSelectable selectable, JLabel name, JLabel dim, JLabel size, final JSlider slider, final JButton reload) {
			super("<iconpreview_id_placeholder>");
			getColorTable().setColor("labels", Color.black);
			fileName = name;
			dimension = dim;
			fileSize = size;
			iconSize = slider;
			reloadButton = reload;

			// The slider starts hidden with three positions and is shown only for an icon with
			// several sizes.
			iconSize.setVisible(false);
			iconSize.setMinimum(0);
			iconSize.setMaximum(2);
			iconSize.setValue(0);
			iconSize.setMajorTickSpacing(1);
			iconSize.setPaintTicks(true);
			iconSize.setSnapToTicks(true);
			iconSize.setPaintLabels(true);
			iconSize.setRequestFocusEnabled(false);
			iconSize.addChangeListener(this);

			// Follow the selection in the icon list
			selectable.addItemListener(this);

			// The preview background is the "background" entry of the color table.
			setBackground("background");

			addMouseListener(this);

			// Plus and keypad add zoom in, minus and keypad subtract zoom out, anywhere in the
			// window.
			final InputMap inputMap = getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
			final ActionMap actionMap = getActionMap();

			// Definition for the action used by keyboard actions
			Action action = new ZoomInAction(iconSize);
			Object cmd = action.getValue(Action.NAME);
			actionMap.put(cmd, action);
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PLUS, 0), cmd);
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ADD, 0), cmd);

			action = new ZoomOutAction(iconSize);
			cmd = action.getValue(Action.NAME);
			actionMap.put(cmd, action);
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, 0), cmd);
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SUBTRACT, 0), cmd);
		}

		/**
		 * @see VertexPreview#dispose()
		 */
		@Override
		public void dispose() {
			// Displaying null first disposes the thumbnail and detaches from the old icon before
			// the graph is torn down.
			displayIcon(null);
			super.dispose();
			removeMouseListener(this);
		}

		public Dimension getPreferredSize() {
			final Dimension size = new Dimension(MAX_SIZE);
			final Insets insets = getInsets();
			size.width += (insets.left + insets.right);
			size.height += (insets.top + insets.bottom);
			return size;
		}

		public void stateChanged(ChangeEvent evt) {
			// Once the slider settles on an index the icon has, the icon of that size is shown.
			if (iconSize.isVisible() && !iconSize.getValueIsAdjusting() && scalableIcon != null) {
				final int value = iconSize.getValue();
				if (value >= 0 && value < scalableIcon.getSizeCount()) {
					final Icon icon = scalableIcon.getIcon(value);
					if (icon != null) {
						displayIcon(icon);
					}
				}
			}
		}

		/**
		 * The first selected object from the grid is previewed as a ScalableIcon.
		 */
		public void itemStateChanged(ItemEvent evt) {
			if (evt.getStateChange() == ItemEvent.SELECTED) {
				ItemSelectable iconselection = (ItemSelectable) evt.getSource();
				Object[] selection = iconselection.getSelectedObjects();
				if (selection != null && selection.length > 0) {
					setScalableIcon((ScalableIcon) selection[0]);
				}
			}
		}

		public void propertyChange(PropertyChangeEvent evt) {
			// A changed source or file means new image data, so the current icon is shown again.
			if ("source".equals(evt.getPropertyName()) || "file".equals(evt.getPropertyName())) {
				// The image changed, show it again
				displayIcon(getDisplayedIcon());
			} else {
				super.propertyChange(evt);
			}
		}

		public boolean imageUpdate(Image img, int flags, int x, int y, int w, int h) {
			boolean done = (flags & (ImageObserver.ALLBITS | ImageObserver.ABORT)) != 0;
			// Complete images, new frames or known dimensions cause the current icon to be shown
			// again; updates keep coming until the image is complete or aborted.
			if (((flags & (ImageObserver.ALLBITS | ImageObserver.FRAMEBITS)) != 0 || (flags & (ImageObserver.WIDTH | ImageObserver.HEIGHT)) == (ImageObserver.WIDTH | ImageObserver.HEIGHT)) && (renderer != null) && (renderer.getIcon() instanceof GenericIcon)) {
				GenericIcon genIcon = (GenericIcon) renderer.getIcon();
				if (genIcon != null) {
					displayIcon(getDisplayedIcon()); // force a re-evaluation of the image
				}
			}
			return !done;
		}

		public void setPreviewBackgroundImage(boolean b) {
			// Changing mode drops the renderer so that the next displayIcon creates the matching
			// kind of renderer.
			if (previewBackgroundImage != b) {
				previewBackgroundImage = b;
				if (renderer != null) {
					removeVertex(renderer);
					renderer = null;
				}
			}
		}

		public Icon getDisplayedIcon() {
			Icon icon;
			// A thumbnail is unwrapped to its full-size icon.
			if (renderer != null) {
				icon = renderer.getIcon();

				if ((icon instanceof GenericIcon.Thumbnail)) {
					icon = ((GenericIcon.Thumbnail) icon).getFullSizeIcon();
				}
				// A built-in shape sets no icon on the renderer, or shows a wire, so the shape's
				// own icon is returned instead.
				if ((icon == null || icon instanceof Wire) && scalableIcon != null && BUILTIN_SHAPES.equals(scalableIcon.getIconSet())) {
					// A built-in shape shows no icon of its own
					icon = scalableIcon.getIcon(0);
				}
			} else {
				icon = null;
			}
			return icon;
		}

		/**
		 * Displays the given ScalableIcon in the preview and shows the size
		 * slider when it has more than one size.
		 * 
		 * @param newScalableIcon
		 *  Scalable icon to display in the main preview
		 */
		public void setScalableIcon(ScalableIcon newScalableIcon) {
			scalableIcon = newScalableIcon;
			Icon icon;
			if (scalableIcon != null) {
				// The slider index is clamped to the icon's sizes, for example position 2 becomes
				// 1 for an icon with 2 sizes; the labels show each size value.
				int numSizes = scalableIcon.getSizeCount();
				int iconIndex = iconSize.getValue();
				if (iconIndex >= numSizes) {
					iconIndex = numSizes - 1;
				}
				if (iconIndex < 0) {
					iconIndex = 0;
				}
				icon = scalableIcon.getIcon(iconIndex);
				if (numSizes > 1) {
					iconSize.setMaximum(numSizes - 1);
					final Dictionary<Integer, JLabel> sizeLabels = new Hashtable<Integer, JLabel>(numSizes);
					for (int i = 0; i < numSizes; ++i) {
						sizeLabels.put(i, new JLabel(String.valueOf(scalableIcon.getSize(i))));
					}

					iconSize.setLabelTable(sizeLabels);
					iconSize.setVisible(true);
				} else {
					iconSize.setVisible(false);
				}
			} else {
				// scalableIcon is null on this branch, so nothing is displayed.
				icon = scalableIcon;
				iconSize.setVisible(false);
			}

			displayIcon(icon);
		}

		/**
		 * Shows the icon in the preview along with its name, dimensions and
		 * file size.
		 * 
		 * @param newIcon
		 */
		public void displayIcon(Icon newIcon) {
			// Disposes the old thumbnail, detaches from the old icon, fills the labels, moves the
			// slider, creates the renderer if needed, and then sets the shape or a preview-sized
			// thumbnail on it.
			int iconSizeIndex = 0;

			if (renderer != null) {
				Icon rendererIcon = renderer.getIcon();
				if (rendererIcon instanceof GenericIcon.Thumbnail) {
					((GenericIcon.Thumbnail) rendererIcon).dispose();
				}
			}

			// Detached before the new icon is shown, so updates from the old image no longer reach
			// the preview.
			Icon oldIcon = getDisplayedIcon();
			if (oldIcon instanceof GenericIcon) {
				((GenericIcon) oldIcon).removePropertyChangeListener(this);
				((GenericIcon) oldIcon).removeImageObserver(this);
			}

			final GenericIcon genIcon;
			final String name;
			final String size;
			if (newIcon instanceof GenericIcon) {
				genIcon = (GenericIcon) newIcon;
				final String path = genIcon.getFileName();

				String iname = genIcon.getName();
				String namePieces[] = IconSet.parseIconName(iname);
				// Drops the set part from the name: parts 1 and 2 are joined with '_' and parts 3
				// and 4 with '.', so parts a, b, c, d give a_b.c.d.
				if (namePieces != null) {
					// Rebuild the image name without the icon set name
					final StringBuilder nameBuff = new StringBuilder(iname.length());
					if (namePieces[1] != null) {
						nameBuff.append(namePieces[1]);
					}
					if (namePieces[2] != null) {
						if (nameBuff.length() > 0) {
							nameBuff.append('_');
						}
						nameBuff.append(namePieces[2]);
					}
					if (namePieces[3] != null) {
						if (nameBuff.length() > 0) {
							nameBuff.append('.');
						}
						nameBuff.append(namePieces[3]);
					}
					if (namePieces[4] != null) {
						if (nameBuff.length() > 0) {
							nameBuff.append('.');
						}
						nameBuff.append(namePieces[4]);
					}
					iname = nameBuff.toString();
				}

				String fsize = "";

				if (path != null) {
					File f = new File(path);
					if (f.exists()) {
						float len = (float) f.length();
						String suffix;
						// Uses the largest unit the size exceeds: 1536 bytes shows as 1.5 KB,
						// while exactly 1024 stays in bytes.
						if (len > 1024 * 1024 * 1024) {
							len /= (1024 * 1024 * 1024);
							suffix = GUIResources.getText("label", "GB");
						} else if (len > 1024 * 1024) {
							len /= (1024 * 1024);
							suffix = GUIResources.getText("label", "MB");
						} else if (len > 1024) {
							len /= 1024;
							suffix = GUIResources.getText("label", "KB");
						} else {
							suffix = GUIResources.getText("label", "bytes");
						}

						fsize = MessageFormat.format(GUIResources.getText("label", "{0,number,##.#} {1}"), Float.valueOf(len), suffix);
					} else {
						fsize = " "; // separate from f's default of ""
					}
				}

				name = iname;
				size = fsize;

				// Move the size slider to the size of this icon
				if (iconSize.isVisible() && (scalableIcon != null)) {
					if (namePieces != null) {
						String sizeStr = namePieces[2];
						// Part 2 of the name is read as a pixel size, and the slider moves to the
						// entry of that size; a non-number or an unknown size leaves it at 0.
						if (sizeStr != null && sizeStr.length() > 0) {
							try {
								int sizeID = Integer.parseInt(sizeStr);
								int numSizes = scalableIcon.getSizeCount();
								for (int i = 0; i < numSizes; ++i) {
									if (scalableIcon.getSize(i) == sizeID) {
										iconSizeIndex = i;
										break;
									}
								}
							} catch (NumberFormatException nfe) {
								// Not the right size string
								iconSizeIndex = 0;
							}
						}
					}
				}
			} else {
				genIcon = null;
				if (newIcon instanceof ShapeIcon) {
					name = ((ShapeIcon) newIcon).getLabel();
				} else {
					name = "";
				}
				size = "";
				iconSizeIndex = 0;
			}

			fileName.setText(name);
			fileSize.setText(size);

			// The slider is moved only while visible, so it stays unchanged for single-size icons.
			if (iconSize.isVisible()) {
				iconSize.setValue(iconSizeIndex);
			}

			if ((newIcon != null) && !(newIcon instanceof ShapeIcon)) {
				final int w = newIcon.getIconWidth();
				final int h = newIcon.getIconHeight();

				// Images still loading are observed, so the preview and labels update once they
				// arrive.
				if (genIcon != null && !genIcon.isLoaded()) {
					genIcon.addImageObserver(this);
					genIcon.addPropertyChangeListener(this);
				}

				setIconSize(w, h);
			} else {
				dimension.setVisible(false);
			}

			// The renderer is created lazily, of the kind that matches the current background
			// mode.
			if (renderer == null) {
				setVertexRenderer(createIconPreviewRenderer());
			}
			if (newIcon instanceof ShapeIcon) {
				final Vertex2DShape.Shape shape = ((ShapeIcon) newIcon).getShape();
				renderer.setShape(shape);
				renderer.setText(name);
				// Only a wire keeps its label; other shapes hide both the label and the icon.
				if (!(renderer.getUI() instanceof Vertex2DShapeWire)) {
					renderer.setLabelVisible(false);
					renderer.setIcon(null);
				} else {
					renderer.setLabelVisible(true);
				}
				reloadButton.setVisible(false);
				reloadButton.setToolTipText(GUIResources.getText("tooltip", "Built-in shapes cannot be reloaded"));
			} else {
				renderer.setShape(Vertex2DShape.Shape.icon);
				renderer.setText("");
				renderer.setLabelVisible(false);

				final Icon previewIcon;
				if (newIcon instanceof GenericIcon) {
					final Dimension viewSize = getSize();
					// The thumbnail uses the current size, or the preferred size when the preview
					// is not shown and is at most 1 pixel in either direction, for example 0 by 0
					// before the first layout.
					if (isShowing() || viewSize.width > 1 && viewSize.height > 1) {
						// use the current view size
					} else {
						// The preview is not displayed, use the preferred
						// size
						viewSize.setSize(getPreferredSize());
					}
					previewIcon = ((GenericIcon) newIcon).getThumbnail(viewSize.width, viewSize.height);
				} else {
					previewIcon = newIcon;
				}
				renderer.setIcon(previewIcon);
				reloadButton.setVisible(true);
				reloadButton.setToolTipText(GUIResources.getText("tooltip", "Reload this icon from the server"));
			}

			if (!renderer.isValid()) {
				repaint();
			}

			// The first time the renderer becomes visible it is repainted in a later event.
			final boolean rendererWasVisible = renderer.isVisible();
			renderer.setVisible(newIcon != null);
			if (!rendererWasVisible && renderer.isVisible()) {
				// Repaint to refresh the preview image, which should be
				// drawn over the background of this preview panel.
				EventQueue.invokeLater(new Runnable() {
					public void run() {
						renderer.repaint();
					}
				});
			}
		}

		@Override
		public void addVertex(Vertex2D vertex) {
			super.addVertex(vertex);
			// Background vertices never receive mouse presses, so they cannot be selected;
			// removeVertex always detaches the listener.
			if (vertex.getType() != Vertex2D.BACKGROUND) {
				vertex.addMouseListener(this);
			}
		}

		@Override
		public void removeVertex(Vertex2D vertex) {
			vertex.removeMouseListener(this);
			super.removeVertex(vertex);
		}

		/**
		 * Sets the status the preview is shown with and applies it to the
		 * renderer if there is one.
		 */
		public void setStatus(final String s) {
			// The status is stored so renderers created later start with it.
			status = s;

			if (renderer != null) {
				renderer.setStatus(Vertex2D.getStatus(s));
				repaint();
			}
		}

		private void setIconSize(int w, int h) {
			String sizeStr = MessageFormat.format(GUIResources.getText("label", "{0,number} x {1,number} pixels"), w, h);
			dimension.setText(sizeStr);
			dimension.setVisible(true);
		}

		protected Vertex2D createIconPreviewRenderer() {
			Vertex2D v;
			if (previewBackgroundImage) {
				v = new BackgroundPreviewRenderer(this);
			} else {
				v = new IconPreviewRenderer(this);
			}
			v.setStatus(Vertex2D.getStatus(status));
			return v;
		}

		public void mousePressed(MouseEvent e) {
			final Object source = e.getSource();
			// A press on a vertex selects it and a press anywhere else clears the selection; the
			// renderer repaints only when the selected count changed.
			final int numSelectedVertices = getSelectedVertexCount();
			if (source instanceof Vertex2D) {
				selectVertex((Vertex2D) source, false);
			} else {
				selectNone();
			}

			if (numSelectedVertices != getSelectedVertexCount()) {
				renderer.repaint();
			}
		}

		public void mouseReleased(MouseEvent e) {
			// Not implemented
		}

		public void mouseClicked(MouseEvent e) {
			// Not implemented
		}

		public void mouseEntered(MouseEvent e) {
			// Not implemented
		}

		public void mouseExited(MouseEvent e) {
			// Not implemented
		}

		/**
		 * The disabled paint is filled in with a slightly different color.
		 */
		protected void paintDisabledFilter(final Graphics g) {
			if (!isEnabled()) {
				Border border = getBorder();
				// With a rounded border only the rounded shape is tinted, not the square corners.
				if (border instanceof RoundRectBorder) {
					final Shape clip = ((RoundRectBorder) border).getClipShape(this, 0, 0, getWidth(), getHeight());
					g.setColor(GraphicsUtilities.DISABLED_COLOR);
					((Graphics2D) g).fill(clip);
				} else {
					super.paintDisabledFilter(g);
				}
			}
		}

		/**
		 * Steps the slider up one position and beeps at the maximum; the slider's change listener
		 * then shows the new size.
		 */
		private static class ZoomInAction extends AbstractAction {

			private final JSlider slider;

			ZoomInAction(final JSlider slider) {
				super("zoom-in-preview");
				this.slider = slider;
			}

			public void actionPerformed(ActionEvent evt) {
				if (slider.isVisible() && slider.isEnabled()) {
					final int value = slider.getValue();
					final int max = slider.getMaximum();
					if (value >= max) {
						slider.getToolkit().beep();
					} else {
						slider.setValue(value + 1);
					}
				}
			}
		}

		private static class ZoomOutAction extends AbstractAction {

			private final JSlider slider;

			ZoomOutAction(final JSlider slider) {
				super("zoom-out-preview");
				this.slider = slider;
			}

			public void actionPerformed(ActionEvent evt) {
				if (slider.isVisible() && slider.isEnabled()) {
					final int value = slider.getValue();
					final int min = slider.getMinimum();
					if (value <= min) {
						slider.getToolkit().beep();
					} else {
						slider.setValue(value - 1);
					}
				}
			}
		}

	}

	/**
	 * Vertex used by the preview and the shape thumbnails: it observes its icon's image, falls
	 * back to default colors, and repaints the whole graph instead of only itself.
	 */
	private static class IconPreviewRenderer extends Vertex2D {

		public IconPreviewRenderer(VertexPreview ip) {
			super(ip, "iconpreview_renderer", "iconpreview_renderer");
			setForeground("labels");
			setStatus(3);
			setLabelVisible(false);
			setShape(Vertex2DShape.Shape.icon);
		}

		public void setIcon(Icon icon) {
			Icon oldIcon = getIcon();
			if (icon != oldIcon) {
				if (oldIcon instanceof ImageObservable) {
					((ImageObservable) oldIcon).removeImageObserver(this);
				}
				if (icon instanceof ImageObservable) {
					((ImageObservable) icon).addImageObserver(this);
				}
				super.setIcon(icon);
			}
		}

		/**
		 * Without a status color the default green from IconRenderer is used.
		 */
		public Color getUnshadowedBackground() {
			Color bg = super.getUnshadowedBackground();
			if (bg == null) {
				bg = IconRenderer.DEFAULT_COLOR;
			}
			return bg;
		}

		public Color getForeground() {
			Color fg = super.getForeground();
			if (fg == null) {
				fg = Color.black;
			}
			return fg;
		}

		/**
		 * The background color name follows the status, so status 3 uses the color named
		 * STATUSTYPES[3].
		 */
		public void setStatus(final int s) {
			if (getStatus() != s) {
				super.setStatus(s);
				setBackground(STATUSTYPES[getStatus()]);
			}
		}

		public boolean imageUpdate(Image image, int infoflags, int x, int y, int width, int height) {
			if ((infoflags & (ALLBITS | FRAMEBITS)) != 0 || (infoflags & (WIDTH | HEIGHT)) == (WIDTH | HEIGHT)) {
				getPreferredSize(); // recompute the size for the new image data
			}
			return super.imageUpdate(image, infoflags, x, y, width, height);
		}

		/**
		 * Any repaint request, whatever its area, repaints the whole preview graph.
		 */
		public void repaint(long tm, int x, int y, int width, int height) {
			// Repaint the whole preview graph rather than just this vertex
			if (isVisible()) {
				if (mGraph2D != null) {
					mGraph2D.repaint();
				}
			}
		}
	}

	/**
	 * Renderer used in background mode; it observes its image like IconPreviewRenderer but draws
	 * as a background image.
	 */
	private static class BackgroundPreviewRenderer extends BackgroundImage {

		public BackgroundPreviewRenderer(IconPreview ip) {
			super(ip, "backgroundimage_preview_renderer", null);
			setShape(Vertex2DShape.Shape.icon);
		}

		public void setIcon(Icon icon) {
			Icon oldIcon = getIcon();
			if (icon != oldIcon) {
				if (oldIcon instanceof ImageObservable) {
					((ImageObservable) oldIcon).removeImageObserver(this);
				}
				if (icon instanceof ImageObservable) {
					((ImageObservable) icon).addImageObserver(this);
				}
				super.setIcon(icon);
			}
		}

		public boolean imageUpdate(Image img, int flags, int x, int y, int w, int h) {
			// A relayout and repaint happen only while the renderer belongs to a graph; the return
			// value stops updates once the image is complete or aborted.
			if (mGraph2D != null && (flags & (ImageObserver.FRAMEBITS | ImageObserver.ALLBITS)) != 0) {
				revalidate();
				repaint();
			} else {
				int size = (ImageObserver.WIDTH | ImageObserver.HEIGHT);
				if ((flags & size) == size) {
					revalidate();
				}
			}
			return (flags & (ImageObserver.ALLBITS | ImageObserver.ABORT)) == 0;
		}
	}

	/**
	 * Icon set for the built-in shapes, keyed by the shape's enum name rather than by an image
	 * name.
	 */
	private static class ShapeIconSet extends IconSet {

		ShapeIconSet(Object id) {
			super(id);
			if (id != null) {
				setName(id.toString());
			}
		}

		/**
		 * ShapeIcons are found by their shape name; other icons use the superclass lookup.
		 */
		public int indexOf(Icon icon) {
			int index;
			if (icon instanceof ShapeIcon) {
				index = indexOf(((ShapeIcon) icon).getShape().toString());
			} else {
				index = super.indexOf(icon);
			}
			return index;
		}

		public ScalableIcon getScalableIcon(Icon icon) {
			ScalableIcon scalableIcon = null;
			if (icon instanceof ShapeIcon) {
				int index = indexOf(icon);
				if (index >= 0) {
					scalableIcon = (ScalableIcon) getElementAt(index);
				}
			} else {
				scalableIcon = super.getScalableIcon(icon);
			}
			return scalableIcon;
		}

		/**
		 * Wraps each ShapeIcon in a ScalableIcon whose id is the set id, the shape name and
		 * ".shp", and adds the icon with size -1.
		 */
		protected int addImpl(Icon icon) {
			int index;
			if (icon instanceof ShapeIcon) {
				final String iconid = ((ShapeIcon) icon).getShape().toString();
				final String iconName = ((ShapeIcon) icon).getLabel();
				final int size = -1;

				// A negative findID result marks where the id would go: -3 means insert at 2, and
				// for a newly added shape the returned index is then 2.
				index = findID(iconid);
				final ScalableIcon scalableIcon;
				if (index >= 0) {
					scalableIcon = icons.get(index);
				} else {
					scalableIcon = new ScalableIcon(getID() + "." + iconid + ".shp", iconName, getID(), iconid);
					icons.add(-(index + 1), scalableIcon);
				}
				index = -(index + 1);

				scalableIcon.addIcon(icon, size);
			} else {
				index = super.addImpl(icon);
			}

			return index;
		}

		/**
		 * Falls back to findID when the name lookup fails; a negative result from both means the
		 * shape is not in the set.
		 */
		public int indexOf(String iconName) {
			int index = super.indexOf(iconName);
			if (index < 0) {
				index = findID(iconName);
			}
			return index;
		}

	}

	/**
	 * Snapshot of a shape vertex: the vertex is configured, laid out and painted once into an
	 * image, so the same renderer can be reused for every shape.
	 */
	private static class ShapeIcon implements Icon {

		private final Vertex2DShape.Shape type;
		private final String label;
		private final Image img;
		private final int width;
		private final int height;

		/**
		 * Reconfigures the shared vertex completely, since it still holds the previous shape's
		 * settings.
		 */
		ShapeIcon(Vertex2D v, Vertex2DShape.Shape type, String label) {
			this.type = type;
			this.label = label;

			v.setLabelVisible(true);
			v.setText(label);
			v.setShape(type);
			// All four badge slots are emptied so no badges appear in the snapshot.
			v.setBadge(null, 8);
			v.setBadge(null, 2);
			v.setBadge(null, 4);
			v.setBadge(null, 6);
			// Rectangles get no fill color; the other shapes use the "networks" color.
			if (type == Vertex2DShape.Shape.rect) {
				v.setBackground((String) null);
			} else {
				v.setBackground("networks");
			}
			v.setVisible(true);
			// Forces layout so the vertex's width and height are real before they are read.
			v.invalidate();
			v.doLayout();
			v.getGraph2D().doLayout();
			width = v.getWidth();
			height = v.getHeight();

			// A vertex that is not on a screen has no configuration, so the default screen's
			// configuration is used.
			GraphicsConfiguration gc = v.getGraphicsConfiguration();
			if (gc == null) {
				GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
				GraphicsDevice gs = ge.getDefaultScreenDevice();
				gc = gs.getDefaultConfiguration();
			}

			// Paint the vertex once into an image that is drawn as the icon
			img = gc.createCompatibleImage(width, height, Transparency.BITMASK);
			// The vertex is painted into the compatible image once, with the application's
			// rendering hints if there are any.
			Graphics g = ((BufferedImage) img).createGraphics();

			RenderingHints hints = GraphicsUtilities.getRenderingHints();
			if (hints != null && !hints.isEmpty()) {
				((Graphics2D) g).addRenderingHints(hints);
			}

			v.paintComponent(g);
			g.dispose();
		}

		/**
		 * Draws the stored snapshot; the shape is not rendered again.
		 */
		public void paintIcon(Component c, Graphics g, int x, int y) {
			g.drawImage(img, x, y, null);
		}

		public int getIconWidth() {
			return width;
		}

		public int getIconHeight() {
			return height;
		}

		public Vertex2DShape.Shape getShape() {
			return type;
		}

		public String getLabel() {
			return label;
		}

	}

	/**
	 * Toggle button that is its own 10 by 10 icon: a black square filled, inside a 1-pixel edge,
	 * with the color of its status. The action command is the status name.
	 */
	private static class ColorFilterButton extends JToggleButton implements Icon {

		private final String color;
		private ColorDefinitions colorTable;

		ColorFilterButton(String colorName) {
			color = colorName;

			setActionCommand(color);
			setIcon(this);
			putClientProperty(PlatformDefaults.VISUAL_PADDING_PROPERTY, GraphicsUtilities.EMPTY_INSETS);
		}

		public void setColorTable(ColorDefinitions table) {
			colorTable = table;
		}

		/**
		 * Without a color table only the black square is drawn.
		 */
		public void paintIcon(Component c, Graphics g, int x, int y) {
			int w = getIconWidth();
			int h = getIconHeight();
			g.setColor(Color.black);
			g.fillRect(x, y, w, h);
			if (colorTable != null) {
				g.setColor(colorTable.getColor(color));
				g.fillRect(x + 1, y + 1, w - 2, h - 2);
			}
		}

		public int getIconWidth() {
			return 10;
		}

		public int getIconHeight() {
			return 10;
		}

	}

	/**
	 * Forwards the pressed button's status name to the preview.
	 */
	private static class IconPreviewColorActionListener implements ActionListener {
		private final IconPreview iconPreview;

		IconPreviewColorActionListener(final IconPreview preview) {
			iconPreview = preview;
		}

		public void actionPerformed(ActionEvent evt) {
			final AbstractButton button = (AbstractButton) evt.getSource();
			if (button != null) {
				iconPreview.setStatus(button.getActionCommand());
			}
		}
	}

	/**
	 * Clicks an AbstractButton when a double click is received.
	 * 
	 * @see MouseAdapter#mouseClicked(MouseEvent)
	 */
	private static class DoubleClickListener extends MouseAdapter implements Runnable {

		private final AbstractButton button;

		DoubleClickListener(AbstractButton b) {
			button = b;
		}

		/**
		 * A double click triggers doClick in a later event, after the current mouse event has been
		 * handled.
		 */
		public void mouseClicked(MouseEvent evt) {
			if (evt.getClickCount() == 2) {
				SwingUtilities.invokeLater(this);
			}
		}

		public void run() {
			button.doClick();
		}

	};

	/**
	 * Receives the server's comma-separated set list and fills the combo model from it on the
	 * event thread, then runs the selector.
	 */
	private static class IconSetListKaliListener implements KaliEventListener, Runnable {

		private final MutableComboBoxModel model;
		private final Runnable selector;
		private String setList;

		public IconSetListKaliListener(MutableComboBoxModel model, Runnable runnable) {
			this.model = model;
			this.selector = runnable;
		}

		/**
		 * Only the value is kept; parsing and model changes happen in run on the event thread.
		 */
		public void handleKaliResponse(KaliResponse evt) {
			setList = (String) evt.getValue();
			EventQueue.invokeLater(this);
			evt.dispose();
		}

		public void handleKaliUpdate(KaliUpdate evt) {
			// Not implemented
		}

		public void run() {
			boolean haveIM6Icons = false;
			if (setList != null) {
				int index = 0;
				// Only names followed by a comma are taken: "A,B,C," gives A, B and C, "A,B" gives
				// only A, and a list that starts with a comma yields nothing.
				for (int comma = setList.indexOf(',', index); comma > 0; comma = setList.indexOf(',', index)) {
					String set = setList.substring(index, comma++);
					// The IM6 set is only noted here and the IM5 set is skipped, because both are
					// inserted at the top below.
					if (set.equals(IM6_DEFAULT_SET)) {
						haveIM6Icons = true;
					} else if (!set.equals(IM5_DEFAULT_SET)) {
						model.addElement(set);
					}
					index = comma;
				}
			}

			// Each insert goes to index 0, so the entries end up in reverse order: built-in
			// shapes, IM5, IM6 if present, separator, then the listed sets, and the traditional
			// set is appended last.
			model.insertElementAt(GenericComboBoxModel.SEPARATOR, 0);

			if (haveIM6Icons) {
				model.insertElementAt(IM6_DEFAULT_SET, 0);
			}

			model.insertElementAt(IM5_DEFAULT_SET, 0);
			model.insertElementAt(BUILTIN_SHAPES, 0);
			model.addElement(OLD_DEFAULT_SET);
			// The selector runs only after the model has been filled.
			selector.run();
		}

	}

	/**
	 * Shows the busy overlay as soon as it is created and hides it again on any reply; the reply's
	 * content is not read.
	 */
	private static class RefreshIconSetsListener implements KaliEventListener {

		private final StatusOverlay glassPane;
		private final JButton button;

		RefreshIconSetsListener(StatusOverlay glass, JButton b) {
			glassPane = glass;
			button = b;

			if (glassPane != null) {
				glassPane.setBusy(true);
				glassPane.setVisible(true);
			}
		}

		/**
		 * Re-enables the refresh button and resets its cursor whatever the result of the refresh.
		 */
		public void handleKaliResponse(KaliResponse evt) {
			if (glassPane != null) {
				glassPane.setVisible(false);
				glassPane.setBusy(false);
			}
			button.setEnabled(true);
			button.setCursor(null);
			evt.dispose();
		}

		public void handleKaliUpdate(KaliUpdate evt) {
			// Not implemented
		}

	}

	/**
	 * Reloads the set list when the connection reports a change, holding the pane only weakly.
	 */
	private static class IconSetListChangeListener implements PropertyChangeListener, Runnable {

		private final Reference<EditIconPane> paneRef;

		IconSetListChangeListener(EditIconPane eid) {
			paneRef = new WeakReference<EditIconPane>(eid);
		}

		/**
		 * Once the pane has been collected or is not showing, the listener removes itself from the
		 * source that called it.
		 */
		public void propertyChange(PropertyChangeEvent evt) {
			EditIconPane pane = paneRef.get();
			if (pane != null && pane.isShowing()) {
				// Reread the list of IconSet's from the server
				EventQueue.invokeLater(this);
			} else {
				// The pane is gone or hidden, stop listening
				Object source = evt.getSource();
				if (source instanceof IMConnection) {
					((IMConnection) source).removePropertyChangeListener("iconsets", this);
				} else if (source instanceof BoundPropertyChanges) {
					((BoundPropertyChanges) source).removePropertyChangeListener(this);
				}
			}
		}

		public void run() {
			EditIconPane pane = paneRef.get();
			if (pane != null && pane.isShowing()) {
				// Clearing the cache makes getIconSet ask the server for every set again.
				synchronized (pane.iconsetCache) {
					pane.iconsetCache.clear();
				}

				// The displayed icon becomes the starting icon, so the same icon is selected again
				// after the list reloads.
				pane.selectedIcon = pane.iconPreview.getDisplayedIcon();
				pane.refreshIconSets(pane.getSelectedSet(), pane.iconsetActionListener, true);
			}
		}

	}

	/**
	 * Loads one set's details from the server and shows its description; a failed reply is logged
	 * and leaves the wait cursor.
	 */
	private static class IconSetKaliListener implements KaliEventListener, Runnable {

		private final EditIconPane dialog;
		private IconSet iconset;

		public IconSetKaliListener(EditIconPane d) {
			dialog = d;

		}

		public void handleKaliResponse(KaliResponse evt) {
			// Only OK replies are shown; the set is taken from the reply's value.
			if (evt.getResponseCode() == KaliResponse.OK) {
				iconset = (IconSet) evt.getValue();
				if (iconset != null) {
					Object id = iconset.getID();
					// The set with an empty or null id is given the traditional display name.
					if (id == null || "".equals(id)) {
						iconset.setName(OLD_DEFAULT_SET);
					}
				}
				EventQueue.invokeLater(this);
			} else {
				CDebug.warn("EditIconPane", "Unable to load IconSet: " + evt);
			}
			evt.dispose();
		}

		public void handleKaliUpdate(KaliUpdate evt) {
			// Ignored
		}

		/**
		 * Runs on the event thread: shows the description and resets the wait cursor from
		 * getIconSet.
		 */
		public void run() {
			dialog.setIconSetDescription(iconset);
			dialog.iconPane.setCursor(Cursor.getDefaultCursor());
		}

	}

	/**
	 * Handles the reply to a single image import: failures show an error dialog, and a success
	 * selects the new icon if the dialog is still visible.
	 */
	private static class ImportIconKaliListener implements KaliEventListener, Runnable {

		private final String iconsetID;
		private final EditIconPane dialog;
		private String iconID;

		public ImportIconKaliListener(String iconset, EditIconPane dialog) {
			iconsetID = iconset;
			this.dialog = dialog;
		}

		public void handleKaliResponse(KaliResponse evt) {
			int error = evt.getResponseCode();
			// A failure shows the server's message in an error dialog; a success is ignored once
			// the dialog is hidden.
			if (error != KaliResponse.OK)
			{
				OptionDialogFactory.showMessageDialogLater(GUIResources.getText("errors", "Unable to import icon."), (String) evt.getValue(), GUIResources.getText("errors", "Icon Import Failed"), JOptionPane.ERROR_MESSAGE);
			} else if (dialog.isVisible()) {
				iconID = (String) evt.getValue();
				EventQueue.invokeLater(this);
			}
			evt.dispose();
		}

		public void handleKaliUpdate(KaliUpdate evt) {
			// Ignored
		}

		public void run() {
			// The set comes from the new icon's name; if the name has none, Backgrounds is used
			// when the combo is hidden (background mode), otherwise the set the import was made
			// for.
			String setID = getIconSetForIcon(iconID);
			if (setID == null || setID.trim().length() == 0) {
				// Background favoring mode
				setID = !dialog.iconSets.isVisible() ? "Backgrounds" : iconsetID;
			}
			final IconSet iconset = dialog.getIconSet(setID);
			boolean found = iconset.getIcon(iconID) != null;
			final MediaManager mediaManager = dialog.getMediaManager();
			if (mediaManager != null) {
				final Icon newIcon = mediaManager.getIcon(iconID);

				// add the new icon to a loaded icon set
				if (!found && iconset.getName() != null) {
					iconset.addIcon(newIcon);
				}

				final ScalableIcon scalableIcon = iconset.getScalableIcon(newIcon);
				// If the new icon is already selected, only the preview is refreshed; otherwise an
				// IconSelector without a combo selects its set and the icon.
				if ((scalableIcon != null) && scalableIcon.equals(dialog.iconPane.getSelectedItem())) {
					dialog.iconPreview.setScalableIcon(scalableIcon);
				} else {
					new IconSelector(null, null, dialog.iconSets.getModel(), dialog.iconPane, dialog.iconPreview, setID, newIcon).run();
				}
			}
		}

	}

	/**
	 * Handles the reply to creating a set from a directory: on success the new id is added to the
	 * combo and each image file is imported into it.
	 */
	private static class ImportIconSetKaliListener implements KaliEventListener, Runnable {

		private final File[] iconFiles;
		private final EditIconPane dialog;
		private String iconsetID;

		public ImportIconSetKaliListener(File[] icons, EditIconPane dialog) {
			this.dialog = dialog;
			iconFiles = icons;
		}

		public void handleKaliResponse(KaliResponse evt) {
			int error = evt.getResponseCode();
			if (error != KaliResponse.OK)
			{
				final String reason;
				// A server without this feature gets an explanation with the upgrade version; any
				// other error shows the server's message.
				if (error == KaliResponse.UNIMPLEMENTED) {
					String unimplementedMsg = GUIResources.getText("errors", "This feature is not implemented in this version of the InterMapper server software.");
					String upgradeMsg = GUIResources.getText("errors", "Please upgrade the server to {0} or later.");

					reason = unimplementedMsg + "\n" + MessageFormat.format(upgradeMsg, "4.5");
				} else {
					reason = (String) evt.getValue();
				}
				OptionDialogFactory.showMessageDialogLater(GUIResources.getText("errors", "Unable to create icon set."), reason, GUIResources.getText("errors", "Icon Import Failed"), JOptionPane.ERROR_MESSAGE);
			} else {
				iconsetID = (String) evt.getValue();
				EventQueue.invokeLater(this);
			}
			evt.dispose();
		}

		public void handleKaliUpdate(KaliUpdate evt) {
			// Ignored
		}

		public void run() {
			// The new id is added to the combo, then each file is imported into it; every import
			// reply is handled by ImportIconKaliListener.
			final ComboBoxModel model = dialog.iconSets.getModel();
			if (model instanceof MutableComboBoxModel) {
				((MutableComboBoxModel) model).addElement(iconsetID);
			}

			int numIcons = iconFiles.length;
			final MediaManager mediaManager = dialog.getMediaManager();
			if (mediaManager != null)
				for (int i = 0; i < numIcons; ++i) {
					mediaManager.importImage(iconFiles[i], iconsetID, new ImportIconKaliListener(iconsetID, dialog));
				}
		}
	}

	/**
	 * Sorted combo model that hides the demo set and, once the Backgrounds set appears, keeps only
	 * Backgrounds in background mode or only the other sets otherwise.
	 */
	private static class IconSetComboBoxModel extends SortedMutableComboBoxModel {

		private boolean hasBackgroundSet;
		private final boolean useBackgroundSet;

		IconSetComboBoxModel(boolean useBackgroundSet) {
			this.useBackgroundSet = useBackgroundSet;
		}

		public void addElement(Object obj) {
			if (shouldAdd(obj)) {
				super.addElement(obj);
			}
		}

		public void insertElementAt(Object obj, int index) {
			if (shouldAdd(obj)) {
				super.insertElementAt(obj, index);
			}
		}

		/**
		 * @param obj
		 *  Object to add to the list. Once the "Backgrounds" set is seen,
		 *         only the background set is kept when backgrounds are
		 *         used, and only the other sets otherwise.
		 * @return true if this should be added to the list
		 */
		private boolean shouldAdd(Object obj) {
			// The demo button set is never listed.
			if (DEMO_BUTTONS_SET.equals(obj)) {
				return false;
			}

			boolean isBGSet = "Backgrounds".equals(obj);
			// In normal mode the first Backgrounds entry is rejected and sets added earlier
			// remain; in background mode that first entry clears everything before it and is then
			// kept.
			if (!hasBackgroundSet && isBGSet) {
				hasBackgroundSet = isBGSet;
				// In background mode, drop the sets added so far
				if (useBackgroundSet) {
					removeAll();
				}
			}

			return !hasBackgroundSet || (useBackgroundSet == isBGSet);
		}

		/**
		 * Clears the list and reports the removed range, if there was one, to the model's
		 * listeners.
		 */
		private void removeAll() {
			final int prevSize = items.size();
			items.clear();
			if (prevSize > 0) {
				fireIntervalRemoved(this, 0, prevSize - 1);
			}
		}

		public String toString() {
			return items.toString();
		}

	}

	/**
	 * Maps the raw ids of the default sets to display names, choosing the names for newer or older
	 * servers; other values pass through unchanged.
	 */
	private static class DefaultIconSetSubstitution implements GenericComboBox.ValueDisplayMapping {

		// Display names of the default icon sets
		private static final String IM5_DEFAULT_SET_NAME = GUIResources.getText("label", "IM 5 Icons");
		private static final String IM5_DEFAULT_GREYSCALE_SET_NAME = GUIResources.getText("label", "IM 5 Greyscale Icons");
		private static final String IM6_DEFAULT_SET_NAME = GUIResources.getText("label", "Flat Icons");

		private static final String IM5_DEFAULT_SET_NAME_66 = GUIResources.getText("label", "Intermapper 5 Icons");
		private static final String IM5_DEFAULT_GREYSCALE_SET_NAME_66 = GUIResources.getText("label", "Intermapper 5 Greyscale Icons");
		private static final String IM6_DEFAULT_SET_NAME_66 = GUIResources.getText("label", "Intermapper Standard Icons");

		// Used to determine whether we show the older (IM5 icons) or the renamed
		// names (Intermapper 5 icons)
		private boolean isServerNewerThan6_6 = true;

		/**
		 * Newer names are used until editIcon reports an older server.
		 */
		public Object getDisplayValue(Object value) {
			if (IM5_DEFAULT_SET.equals(value)) {
				return isServerNewerThan6_6 ? IM5_DEFAULT_SET_NAME_66 : IM5_DEFAULT_SET_NAME;
			} else if (IM5_DEFAULT_GREYSCALE_SET.equals(value)) {
				return isServerNewerThan6_6 ? IM5_DEFAULT_GREYSCALE_SET_NAME_66 : IM5_DEFAULT_GREYSCALE_SET_NAME;
			} else if (IM6_DEFAULT_SET.equals(value)) {
				return isServerNewerThan6_6 ? IM6_DEFAULT_SET_NAME_66 : IM6_DEFAULT_SET_NAME;
			}

			return value;
		}

		void setIMNewerThanThan66(boolean isNewer) {
			this.isServerNewerThan6_6 = isNewer;
		}
	}

	/**
	 * Combo box that is enabled only while the given component, the EditIconPane, is enabled too.
	 */
	private static class IconSetComboBox extends GenericComboBox {

		private final Component otherComponent;

		public IconSetComboBox(Component c) {
			otherComponent = c;
		}

		/**
		 * @see com.dalteren.gui.swing.GenericComboBox#canBeEnabled()
		 */
		protected boolean canBeEnabled() {
			return super.canBeEnabled() && otherComponent != null && otherComponent.isEnabled();
		}

	}

}
